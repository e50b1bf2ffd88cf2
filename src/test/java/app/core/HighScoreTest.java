/*
 * Plays games to game over with a chosen score, then checks name entry by multi-tap keys, the
 * place the score takes in the table, the records written to the store and reading them back on
 * the high-score screen. It also checks replay after a game over and a plain round trip through
 * SaveStore. The game is started once for the class, and each test goes back to the main menu
 * because Phone.play waits for it.
 */
package app.core;

import static app.core.Phone.flag;
import static app.core.Phone.get;
import static app.core.Phone.menu;
import static app.core.Phone.press;
import static app.core.Phone.pressUntil;
import static app.core.Phone.set;
import static app.core.Phone.waitFor;
import static app.core.Phone.waitForMenuLayer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import Main.GameCanvas;
import Main.SaveStore;

public class HighScoreTest {

    static GameCanvas canvas;
    BubbleGame game;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.start();
    }

    /** Pauses, gives the game the score and a board one row from full, and resumes until game over. */
    void gameOverWith(int score) {
        press("SOFT1");
        waitForMenuLayer(10);
        // The ten-row board, with the drop timer set to its full interval, makes the row drop due
        // as soon as play resumes; an eleventh row ends the game.
        Phone.setBoard(game, Phone.almostFullBoard());
        set(game, "dropTimer", get(game, "dropInterval"));
        // Set while paused so that the game ends with exactly this score.
        GameMenuScreen.score = score;
        press("SELECT");
        waitFor("game over", () -> flag(game, "gameOver"), 2000);
    }

    @Test
    public void aScoreThatMakesTheTableIsNamedStoredAndReadBackByTheHighScores() {
        game = Phone.play();
        gameOverWith(5000);
        // Name entry opens only for a score that makes the table.
        waitFor("name entry", () -> flag(game, "nameEntryOpen"), 6000);
        // Two taps on 2 give B, and 3 starts a new letter, lower case after the first, giving Bd;
        // SOFT2 erases the d and 5 adds j, so the name becomes Bj.
        press("2");
        press("2");
        press("3");
        assertEquals("Bd", GameMenuScreen.playerName);
        press("SOFT2");
        assertEquals("B", GameMenuScreen.playerName);
        press("5");
        // SELECT confirms the name, which closes the entry and inserts it into the table.
        press("SELECT");
        assertFalse(flag(game, "nameEntryOpen"));

        // 5000 falls between 5330 and 4300, so it takes index 6, the entries below move down one
        // place and the old last entry drops out.
        assertEquals(6, GameMenuScreen.highlightIndex);
        assertArrayEquals(new int[] {19045, 13435, 12324, 7005, 5670, 5330, 5000, 4300, 4002, 3353},
                GameMenuScreen.scores);
        assertArrayEquals(new String[] {"ACE", "Morgan", "Quiet", "Marble", "Robin", "Nina", "Bj", "Tess", "Oz",
                "UserMan"}, GameMenuScreen.names);
        // The test expects the score at table index i in record 2i + 1 and its name in record 2i +
        // 2; index 6 uses records 13 and 14, and the name at index 8 is in record 18.
        SaveStore store = new SaveStore("MyGameRMS");
        assertEquals(5000, store.readIntRecord(13));
        assertEquals("Bj", store.readStringRecord(14));
        assertEquals("Oz", store.readStringRecord(18));

        Phone.quitGame();
        // Blanking index 6 in memory proves that the values asserted next come from the store when
        // the high-score screen loads them.
        GameMenuScreen.scores[6] = 0;
        GameMenuScreen.names[6] = "";
        // Main entry 1 opens the high-score screen at layer 6, which sets recordsLoaded once it
        // has read the store.
        pressUntil("RIGHT", () -> Phone.number(menu(), "selected") == 1);
        press("SELECT");
        waitForMenuLayer(6);
        waitFor("the table read", () -> flag(menu(), "recordsLoaded"), 2000);
        assertEquals(5000, GameMenuScreen.scores[6]);
        assertEquals("Bj", GameMenuScreen.names[6]);
        // SOFT2 leaves the table, so the next test starts from the main menu.
        press("SOFT2");
    }

    @Test
    public void rightSoftAfterAGameOverReplaysFromScoreZero() {
        game = Phone.play();
        gameOverWith(1000);
        waitFor("the game-over banner", () -> game.frame > 101, 6000);
        // A score of 1000 is below every entry in the table, so no name entry opens.
        assertFalse("too low for the table", flag(game, "nameEntryOpen"));
        // Layer 3 is the in-play layer that Phone.play waits for; the new game must start with the
        // game-over flag cleared and the score at 0.
        press("SOFT2");
        waitFor("a new game", () -> game.getLayer() == 3, 10000);
        assertFalse(flag(game, "gameOver"));
        assertEquals(0, GameMenuScreen.score);
        Phone.quitGame();
    }

    @Test
    public void saveStoreReadsBackIntAndStringRecords() {
        // This uses its own store name, so the high-score records stay untouched; each add returns
        // the record number to read back, and -42 checks that a negative int survives.
        SaveStore store = new SaveStore("RulesRMS");
        int number = store.addIntRecord(-42);
        int name = store.addStringRecord("Nina");
        assertTrue(store.hasRecords());
        assertEquals(-42, store.readIntRecord(number));
        assertEquals("Nina", store.readStringRecord(name));
    }
}
