package app.core;

import javax.microedition.lcdui.Canvas;

/**
 * This class represents multi-tap text input, where each keypress of a 
 * numeric key moves to another letter.
 */
public final class MultiTapInput
{    
    private int     pressCount,
                    lastKey         = -1;
    private boolean firstPress      = true,
                    pending;
    private long    lastKeyTime;
    
    /**
     * Holds the characters for each key from 0-9.
     */
    private static char[][] keyChars =
        { {'0', '\u3000'}, {'.', ',', '?', '!', '1'}, {'a', 'b', 'c', '2'}, 
          {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'},
          {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, 
          {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'},
        };

    /**
     * The type of <code>MultiTapInput</code> casing: 0 capitalizes the first
     * letter, 1 makes the text all lowercase and 2 makes it all uppercase.
     */
    private byte               caseMode             = 0;
    
    /**
     * The actual text that the <code>MultiTapInput</code> has gotten.
     */
    private String             text                 = "";
    
    /**
     * Makes a new <code>MultiTapInput</code> and starts its timeout watcher.
     */
    public MultiTapInput()
    {
        // Each instance gets one polling thread. It holds the instance weakly and ends once the
        // instance is collected.
        Thread thread = new Thread(new TimeoutWatcher(this));
        thread.start();
    }
    
    /**
     * Removes a character from the string and returns the new string.
     */
    public final synchronized String backspace()
    {
        // Empty text stays empty. The reset makes the next press append a new letter instead of
        // replacing the last one.
        if (text.length() > 1)
            text = text.substring(0, text.length() - 1);
        else
            text = "";
        reset();
        return text;
    }

    /**
     * Simulates pressing the key with character code <code>key</code>
     * ('0' to '9') and returns the string inside the
     * <code>MultiTapInput</code>.  Basically implements a multi-tap to 
     * text entry device: pressing the same key again cycles through its
     * letters, pressing another key starts a new letter.  The first letter
     * of the text is capitalized.
     */
    public final synchronized String press(int key)
    {
        // Codes below KEY_NUM0 throw an undeclared checked Exception. Codes above KEY_NUM9 fail on
        // the keyChars index.
        if ((key - Canvas.KEY_NUM0) < 0) throw sneakyThrow(new Exception());
        
        lastKeyTime = System.currentTimeMillis();
        if (lastKey == key - Canvas.KEY_NUM0)
        {
            // Repeated presses cycle and wrap, so key 2 gives a, b, c, 2, then a again.
            pressCount++;
            if (pressCount >= keyChars[key - Canvas.KEY_NUM0].length)
            {
                pressCount = 0;
            }
        }
        else
        {
            pressCount = 0;

            /* 
               This resets the line, if you press a different key than the 
               current letter is on, the line jumps to the next letter.
               Except when you type another key multiple times as the first
               one ever, this doesn't happen. 
             */
            if (!firstPress) pending = true;
            // Only the first press of an instance replaces instead of appending. After a timeout
            // reset lastKey is -1, so the next press appends.
            firstPress = false;
        }

        char currentLetter = keyChars[key - Canvas.KEY_NUM0][pressCount];
        
        /* A new letter was started: append it and reset the key state. */
        if (pending)
        {
            text = text + String.valueOf(currentLetter);
            reset();
        }
        else
        {
            if (text == "")
            {
               text = String.valueOf(currentLetter); 
            }
            else
            {
                text = text.substring(0, (text.length() - 1)) 
                     + String.valueOf(currentLetter);
            }
        }

        // This is set after the reset, so pressing the same key again cycles the letter just
        // appended.
        lastKey = key - Canvas.KEY_NUM0;
        
        // The case rule runs over the whole text on every press. Backspace does not reapply it.
        switch (caseMode)
        {
            case 2:                text = text.toUpperCase();
                                   break;
            case 1:                text = text.toLowerCase();
                                   break;
            // The text has at least one character here. Only the first letter is raised, and the
            // rest is left as typed.
            case 0:                String initials = text.substring(0, 1);
                                   text            = text.substring(1);
                                   initials        = initials.toUpperCase();
                                   text            = initials + text;
                                   break;
        }


        return text;
    }

    /**
     * Resets the key state.
     */
    public final synchronized void reset()
    {
        pressCount = 0;
        lastKey = -1;
        pending = false;
    }
    
    /**
     * Returns the last time that a key was pressed.
     */
    static long getLastKeyTime(MultiTapInput obj)
    {
        // Read this while holding the input's lock, as the watcher does, since a plain long field
        // is not read atomically otherwise.
        return obj.lastKeyTime;
    }

    /**
     * Throws the given throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the checked exception escapes undeclared. This
        // method never returns.
        throw (T) thrown;
    }
}
