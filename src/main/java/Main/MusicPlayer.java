/*
 * Wraps one MIDP Player for MIDI resources. loadMidi has to come first: it stops and closes any
 * previous player, then creates, realizes and prefetches a new one and looks up its volume
 * control. playAtVolume starts playback only after it has been called more than interval times
 * while the player was not started, and stopPlayer stops a started player. Listener events are
 * received but ignored.
 */
package Main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener {

    private Player player;
    private VolumeControl volumeControl;
    /**
     * Calls to playAtVolume made while the player was not started; reset to 0 on each start.
     */
    private int playCount;

    public final void loadMidi(String location) {
        try {

            InputStream input = getClass().getResourceAsStream(location);

            if (input == null) {
                System.out.println("Error happens: InputStream not found " + location);
                return;
            }

            if (this.player == null) {
                this.player = Manager.createPlayer(input, "audio/midi");
            } else {

                // The old player is stopped and closed before a new one replaces it.
                this.player.stop();
                this.player.close();
                this.player = null;

                this.player = Manager.createPlayer(input, "audio/midi");
            }

            if (this.player == null) {
                System.out.println("Error handler happens: InputStream " + location);
            } else {
                this.player.addPlayerListener(this);
                this.player.realize();
                this.player.prefetch();
                System.out.println("Realized Player: " + location);
            }


            // May be null where volume control is unsupported; playAtVolume checks before use.
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e);
        } catch (MediaException e) {
            e.printStackTrace();
            System.out.println(e);
        }
    }

    /**
     * Example: interval 2 starts playback on the third call made while stopped, at the given
     * volume level.
     */
    public final void playAtVolume(int volume, int interval) {
        try {

            if (this.player != null) {

                // Counting only while stopped means calls during playback do not build up toward
                // the next start.
                if (this.player.getState() != Player.STARTED) {
                    this.playCount++;
                }

                if (this.playCount > interval) {

                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(volume);
                    }

                    this.player.start();

                    this.playCount = 0;
                }
            }
        } catch (MediaException e) {
            e.printStackTrace();
        }
    }

    public final void stopPlayer() {

        if (this.player != null) {
            if (this.player.getState() == Player.STARTED) {

                try {
                    this.player.stop();

                    System.out.println("The Player stoped here:" + this.player.getMediaTime() + "State " + this.player.getState());
                } catch (MediaException e) {
                    e.printStackTrace();
                    System.out.println(e);
                }
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
