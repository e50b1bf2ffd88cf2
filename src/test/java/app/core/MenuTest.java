/*
 * Drives the main menu and its screens on the emulated phone by key presses and checks their state
 * by reflection. The game is started once for the class; each test begins at the main menu (layer
 * 2) and must end there, because the next test's setup waits for it. The selection moves with
 * RIGHT through pressUntil, so a missing entry fails after twenty presses instead of looping
 * forever. Static settings changed here are restored, since all tests in this JVM share them.
 */
package app.core;

import static app.core.Phone.get;
import static app.core.Phone.menu;
import static app.core.Phone.number;
import static app.core.Phone.press;
import static app.core.Phone.pressUntil;
import static app.core.Phone.waitForMenuLayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.GameCanvas;

public class MenuTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.start();
    }

    @Before
    public void atMainMenu() {
        waitForMenuLayer(2);
    }

    static int selected() {
        return number(menu(), "selected");
    }

    /**
     * RIGHT wraps from entry 5 back to 0, so any entry can be reached from any start.
     */
    static void choose(int entry) {
        pressUntil("RIGHT", () -> selected() == entry);
    }

    static void open(int entry, int layer) {
        choose(entry);
        press("SELECT");
        waitForMenuLayer(layer);
    }

    @Test
    public void startsThroughTheLogosAndLoadingToTheMainMenu() {
        // The canvas is expected in state 4 once the logos and loading have finished and the first
        // logo image has been released.
        assertEquals(4, number(canvas, "state"));
        assertNull("the logos are released", get(canvas, "logoFirst"));
        assertEquals(2, menu().getLayer());
    }

    @Test
    public void mainMenuWrapsOverSixEntriesOpensEachAndBackReturns() {
        choose(0);
        press("LEFT");
        assertEquals(5, selected());
        press("RIGHT");
        assertEquals(0, selected());

        // The layer each main-menu entry opens, by index; entry 0 starts play and is checked
        // separately through Phone.play.
        int[] layers = {0, 6, 5, 3, 4, 7};
        for (int entry = 1; entry < layers.length; entry++) {
            open(entry, layers[entry]);
            press("SOFT2");
            waitForMenuLayer(2);
        }

        // The test leaves through the pause menu so that it ends on the main menu.
        Phone.play();
        Phone.quitGame();
    }

    static int level() {
        return GameMenuScreen.level;
    }

    static int cursor() {
        return number(menu(), "cursor");
    }

    @Test
    public void optionsKeepLevelAndVolumeInRangeSetSoundAndBackRestores() {
        // Entry 2 opens options (layer 5); SELECT on its first item opens the level screen (layer
        // 9).
        open(2, 5);
        press("SELECT");
        waitForMenuLayer(9);
        // LEFT at level 0 stays at 0, and 17 RIGHT presses stop at 15, so the level is clamped to
        // 0..15.
        press("LEFT");
        assertEquals(0, level());
        for (int i = 0; i < 17; i++) {
            press("RIGHT");
        }
        assertEquals(15, level());
        // SOFT2 cancels and brings the level back to its value on entry; on the next visit SOFT1
        // keeps the two steps, which gives 2.
        press("SOFT2");
        waitForMenuLayer(5);
        assertEquals(0, level());
        press("SELECT");
        press("RIGHT");
        press("RIGHT");
        press("SOFT1");
        waitForMenuLayer(5);
        assertEquals(2, level());

        // The second option opens the sound screen (layer 8) with the cursor on the current
        // setting; off is at 2 and on is one place above, so UP turns sound on and DOWN turns it
        // off again.
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(8);
        assertEquals("off is marked", 2, cursor());
        press("UP");
        press("SELECT");
        waitForMenuLayer(5);
        assertTrue(GameCanvas.soundOn);
        press("SELECT");
        waitForMenuLayer(8);
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(5);
        assertFalse(GameCanvas.soundOn);

        // The third option opens volume (layer 11), which moves in steps of 10: four RIGHT presses
        // from 90 stop at 120 rather than reaching 130, SOFT2 restores 90, ten LEFT presses stop
        // at 0, and one RIGHT gives 10.
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(11);
        for (int i = 0; i < 4; i++) {
            press("RIGHT");
        }
        assertEquals(120, GameCanvas.volume);
        press("SOFT2");
        waitForMenuLayer(5);
        assertEquals(90, GameCanvas.volume);
        press("SELECT");
        for (int i = 0; i < 10; i++) {
            press("LEFT");
        }
        assertEquals(0, GameCanvas.volume);
        press("RIGHT");
        press("SELECT");
        waitForMenuLayer(5);
        assertEquals(10, GameCanvas.volume);
        // Restores the shared statics for the tests that follow.
        GameMenuScreen.level = 0;
        GameCanvas.volume = 90;
        press("SOFT2");
    }

    /**
     * Checks that a text screen scrolls from 0 up to last, the number of wrapped lines minus the
     * visible ones, and no further: UP at the top stays at 0, two extra DOWN presses leave it at
     * last, UP steps back by one, and leaving resets the offset to 0.
     */
    static void scrollsWithin(int entry, int layer, String lines) {
        open(entry, layer);
        press("UP");
        assertEquals(0, number(menu(), "scrollOffset"));
        int last = ((Vector) get(menu(), lines)).size() - number(menu(), "visibleLines");
        assertTrue("the text is longer than the screen", last > 0);
        for (int i = 0; i < last + 2; i++) {
            press("DOWN");
        }
        assertEquals(last, number(menu(), "scrollOffset"));
        press("UP");
        assertEquals(last - 1, number(menu(), "scrollOffset"));
        press("SOFT2");
        waitForMenuLayer(2);
        assertEquals(0, number(menu(), "scrollOffset"));
    }

    @Test
    public void aboutAndHelpScrollWithinTheirText() {
        scrollsWithin(3, 3, "aboutLines");
        scrollsWithin(4, 4, "helpLines");
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidthAndHonoursNewlines() {
        // The width fits "Bubble shooter" exactly, so the text must split over several lines; each
        // line fits once its trailing space is trimmed, every line but the last keeps the space it
        // broke at, and joining the lines gives the text back unchanged.
        Font font = GameCanvas.mediumFont;
        int width = font.stringWidth("Bubble shooter");
        Vector lines = GameCanvas.wrapText("Bubble shooter game for phones", font, width, " ");
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            assertTrue(line, font.stringWidth(line.trim()) <= width);
            assertTrue(line, i == lines.size() - 1 || line.endsWith(" "));
            joined.append(line);
        }
        assertTrue(lines.size() > 1);
        assertEquals("Bubble shooter game for phones", joined.toString());

        // With a width no line reaches, only the newline splits the text, and the newline itself
        // is dropped from both lines.
        lines = GameCanvas.wrapText("Tip:\nShoot", font, 1000, " ");
        assertEquals(2, lines.size());
        assertEquals("Tip:", lines.elementAt(0));
        assertEquals("Shoot", lines.elementAt(1));
    }
}
