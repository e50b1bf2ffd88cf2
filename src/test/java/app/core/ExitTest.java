/*
 * Starts the game on the emulated phone, opens the screen at menu layer 7 with LEFT and SELECT,
 * and checks that its left soft key ends the MIDlet.
 */
package app.core;

import static app.core.Phone.press;
import static app.core.Phone.waitFor;
import static app.core.Phone.waitForMenuLayer;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

import Main.GameMID;

public class ExitTest {

    @Test
    public void theExitScreensLeftSoftEndsTheMidlet() {
        Phone.start();
        assertSame(GameMID.instance, MIDletBridge.getCurrentMIDlet());
        press("LEFT");
        press("SELECT");
        waitForMenuLayer(7);
        press("SOFT1");
        // Ending shows as the emulator's current MIDlet no longer being the game's instance, which
        // must happen within three seconds.
        waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != GameMID.instance, 3000);
    }
}
