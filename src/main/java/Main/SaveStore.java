/*
 * Wraps one MIDP record store, opened or created by name at construction, to save and load single
 * int or string values, each as its own record. The add methods encode the value with
 * DataOutputStream and return the record ID the store assigns. The read methods decode a record by
 * that ID, so a caller must read it with the same type it was written with. Every checked failure
 * is printed and swallowed: an add returns 0 when the store rejects the record, and a read returns
 * 0 or null.
 */
package Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SaveStore {

    /**
     * Null when openStore failed.
     */
    public RecordStore store;
    private String name;

    public SaveStore(String rsName) {
        this.name = rsName;

        this.store = openStore();
    }

    public final RecordStore openStore() {
        RecordStore result = null;

        try {
            // Passing true creates the store when none of this name exists yet.
            result = RecordStore.openRecordStore(this.name, true);

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return result;
    }

    public final int addIntRecord(int value) {
        int id = 0;
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);
        try {
            dos.writeInt(value);
            byte[] data = boas.toByteArray();
            // The record holds exactly the four big-endian bytes of the int; RMS record IDs start
            // at 1, so 0 can signal that nothing was added.
            id = this.store.addRecord(data, 0, data.length);
            dos.close();
            boas.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return id;
    }

    public final int addStringRecord(String string) {
        int id = 0;

        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(boas);
        try {
            // writeUTF prefixes a two-byte length, so a string encoding to more than 65535 bytes
            // throws UTFDataFormatException, an IOException, and no record is added.
            dos.writeUTF(string);
            byte[] bytes = boas.toByteArray();
            id = this.store.addRecord(bytes, 0, bytes.length);
            dos.close();
            boas.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * True when the store holds at least one record; false also when the store is not open.
     */
    public final boolean hasRecords() {
        boolean result = false;
        try {
            System.out.println("rs.getNumRecords()   " + this.store.getNumRecords());
            if (this.store.getNumRecords() > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public final int readIntRecord(int id) {
        int result = 0;
        try {
            // readInt needs at least four bytes, or it throws EOFException and the method returns
            // 0.
            byte[] bytes = this.store.getRecord(id);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            result = dis.readInt();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public final String readStringRecord(int id) {
        String result = null;
        try {
            byte[] bytes = this.store.getRecord(id);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            // Expects a record from addStringRecord; other records decode wrongly or fail, giving
            // null.
            result = dis.readUTF();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }
}
