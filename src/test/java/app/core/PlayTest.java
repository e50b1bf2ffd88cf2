/*
 * Plays the game on the emulated phone through keys and reflection: aiming and firing, matches and
 * balls that drop, the timed new row, rising levels, game over, pausing and the music. A game is
 * started before each test and quit through the pause menu after it, which must drop the game
 * screen and turn sound off again. Tests that need a set position pause, rewrite the board and
 * timers with arrange, and then resume. Grid rows alternate between eight and seven cells, as
 * almostFullBoard builds them.
 */
package app.core;

import static app.core.Phone.flag;
import static app.core.Phone.get;
import static app.core.Phone.hold;
import static app.core.Phone.menu;
import static app.core.Phone.number;
import static app.core.Phone.press;
import static app.core.Phone.pressUntil;
import static app.core.Phone.set;
import static app.core.Phone.waitFor;
import static app.core.Phone.waitForMenuLayer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import Main.GameCanvas;
import Main.GameMID;

public class PlayTest {

    static GameCanvas canvas;
    BubbleGame game;

    @BeforeClass
    public static void startGame() {
        canvas = Phone.start();
    }

    @Before
    public void inPlay() {
        game = Phone.play();
    }

    @After
    public void backToMainMenu() {
        Phone.quitGame();
        assertNull("the game is dropped", canvas.gameScreen);
        // soundOn is static and shared with the other test classes, so it is reset here.
        GameCanvas.soundOn = false;
    }

    /**
     * Pauses, sets the board to rows (grid values: colour + 1, 0 empty), aims up, restarts the drop
     * timer, runs alsoWhilePaused, and resumes.
     */
    void arrange(int[][] rows, int ballColour, Runnable alsoWhilePaused) {
        press("SOFT1");
        waitForMenuLayer(10);
        // The board is replaced only while the pause menu is open, and SELECT then resumes play on
        // it.
        Phone.setBoard(game, rows);
        set(game, "aimAngle", Integer.valueOf(90));
        set(game, "dropTimer", Integer.valueOf(0));
        ((AnimatedSprite) get(game, "currentBall")).setRow(ballColour - 1);
        alsoWhilePaused.run();
        press("SELECT");
        waitFor("play", () -> game.getLayer() == 3, 2000);
    }

    @Test
    public void aimStaysWithinItsBoundsAndFireSendsTheBall() {
        // Two seconds of LEFT push the aim to its lower bound of 21, and three and a half seconds
        // of RIGHT reach the upper bound of 159, so the aim stays within 21..159 around straight
        // up at 90.
        hold("LEFT", 2000);
        assertEquals(21, number(game, "aimAngle"));
        hold("RIGHT", 3500);
        assertEquals(159, number(game, "aimAngle"));
        AnimatedSprite ball = (AnimatedSprite) get(game, "currentBall");
        int y = ball.getPosY();
        press("SELECT");
        assertTrue(flag(game, "ballInFlight"));
        // Firing moves the ball upward at once, so its y is smaller right after the press.
        assertTrue(ball.getPosY() < y);
    }

    @Test
    public void aBallLandingBesideTwoOfItsColourClearsThemScoresAndDropsWhatHangs() {
        // Row 0 holds colour 2 at the left and a pair of colour 1 in columns 3 and 4; row 1 holds
        // colour 2 in columns 0 and 4. Fired straight up, the colour-1 ball is expected to land in
        // row 1 next to the pair and clear all three, and the colour-2 ball in row 1, column 4,
        // then has nothing holding it and falls, so only the left column is left.
        arrange(new int[][] {{2, 0, 0, 1, 1, 0, 0, 0}, {2, 0, 0, 0, 2, 0, 0}}, 1, () -> { });
        press("SELECT");
        waitFor("the ball to land", () -> !flag(game, "ballInFlight"), 3000);
        int[][] grid = (int[][]) get(game, "grid");
        assertArrayEquals("the pair cleared", new int[] {2, 0, 0, 0, 0, 0, 0, 0}, grid[0]);
        assertArrayEquals("the shot cleared, the hanging ball fell", new int[] {2, 0, 0, 0, 0, 0, 0}, grid[1]);
        assertEquals(36, GameMenuScreen.score);
    }

    @Test
    public void aBallMatchingTooFewIsShownWhereItLanded() {
        // Instead of a flight, targetCell with shotPending has the game place the colour-1 ball at
        // row 0, column 2; it touches only one other colour-1 ball, so nothing clears.
        arrange(new int[][] {{2, 0, 0, 2, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0, 0}}, 1, () -> {
            set(game, "targetCell", new int[] {0, 2, 1});
            set(game, "shotPending", Boolean.TRUE);
        });
        waitFor("the ball to be placed", () -> !flag(game, "shotPending"), 2000);
        int[][] grid = (int[][]) get(game, "grid");
        assertEquals("no match cleared", 1, grid[1][2]);
        assertEquals(1, grid[0][2]);
        // The last sprite in balls is the one just placed, so its grid position must match the
        // target cell.
        AnimatedSprite placed = (AnimatedSprite) ((Vector) get(game, "balls")).lastElement();
        assertEquals(0, placed.getGridRow());
        assertEquals(2, placed.getGridColumn());
    }

    @Test
    public void aLandingBallIsDrawnAtTheBoardsWobbleOffset() {
        // Builds a 14x12 sheet of 42 frames, each a 2x2 block, seven per row, each in its own grey
        // from colourOf, so a pixel's colour tells which frame was drawn.
        Image sheet = Image.createImage(14, 12);
        Graphics g = sheet.getGraphics();
        for (int frame = 0; frame < 42; frame++) {
            g.setColor(colourOf(frame));
            g.fillRect(frame % 7 * 2, frame / 7 * 2, 2, 2);
        }
        // With playingOnce set and drawn at offset (3, 2), the pixel at (7, 6) must carry frame
        // 33's colour.
        AnimatedSprite ball = new AnimatedSprite(sheet, 4, 4, 7, 6, 0, 0, 0);
        ball.playingOnce = true;
        Image screen = Image.createImage(20, 20);
        ball.draw(screen.getGraphics(), 3, 2);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 7, 6, 1, 1);
        assertEquals("the second explosion frame", colourOf(33), pixel[0] & 0xFFFFFF);
    }

    static int colourOf(int frame) {
        // Frame 0 gets 0x050505 and each later frame adds the same amount, up to 0xD2D2D2 for
        // frame 41, so all 42 colours differ and none is black.
        return (frame + 1) * 0x050505;
    }

    @Test
    public void aNewRowComesAfterTheDropIntervalAndTheLevelRisesWithTheScore() {
        // With the drop timer two short of its interval, the next row comes almost at once; it
        // enters at the top, so the old top row moves to row 1 and the new row 0 is seven wide. A
        // score of 240 is expected to give level 1 and a drop interval of 950.
        int[] top = {1, 2, 3, 1, 2, 3, 1, 2};
        arrange(new int[][] {top}, 1, () -> {
            set(game, "dropTimer", Integer.valueOf(number(game, "dropInterval") - 2));
            GameMenuScreen.score = 240;
        });
        waitFor("a new row", () -> number(game, "rowCount") == 2, 2000);
        int[][] grid = (int[][]) get(game, "grid");
        assertEquals(7, grid[0].length);
        assertArrayEquals(top, grid[1]);
        assertEquals(1, GameMenuScreen.level);
        assertEquals(950, number(game, "dropInterval"));
    }

    @Test
    public void aFullBoardEndsTheGame() {
        // Ten rows with the timer at its full interval: the next drop makes eleven rows, which
        // ends the game.
        arrange(Phone.almostFullBoard(), 2,
                () -> set(game, "dropTimer", Integer.valueOf(number(game, "dropInterval"))));
        waitFor("game over", () -> flag(game, "gameOver"), 2000);
        assertEquals(11, number(game, "rowCount"));
    }

    @Test
    public void pauseResumesSetsTheSoundAndOpensWhenTheGameIsHidden() {
        // SOFT1 shows the pause menu (layer 10) and moves the game to layer 4, and SELECT on the
        // first item resumes.
        press("SOFT1");
        waitForMenuLayer(10);
        assertEquals(4, game.getLayer());
        press("SELECT");
        waitFor("resume", () -> game.getLayer() == 3 && number(canvas, "state") == 9, 2000);

        // The pause menu's second item opens the sound screen; UP and SELECT turn sound on and
        // return to the pause menu, and then the cursor is walked back to item 0 to resume.
        press("SOFT1");
        waitForMenuLayer(10);
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(8);
        press("UP");
        press("SELECT");
        waitForMenuLayer(10);
        assertTrue(GameCanvas.soundOn);
        pressUntil("UP", () -> number(menu(), "cursor") == 0);
        press("SELECT");
        waitFor("resume", () -> game.getLayer() == 3, 2000);

        // Showing another screen must pause the game by itself; the finally block puts the canvas
        // back even if the wait fails, so later tests still drive the game.
        Display display = Display.getDisplay(GameMID.instance);
        display.setCurrent(new Form("call"));
        try {
            waitFor("pause", () -> game.getLayer() == 4, 2000);
        } finally {
            display.setCurrent(canvas);
        }
        // Hiding leaves the pause menu open with the canvas in state 4, so quitGame in the After
        // step skips its own SOFT1.
        assertEquals(10, menu().getLayer());
        assertEquals(4, number(canvas, "state"));
    }

    @Test
    public void soundOnLoadsAndStartsTheTuneAndSoundOffStopsIt() {
        press("SOFT1");
        waitForMenuLayer(10);
        // Sound is set directly while paused; resuming is expected to create the music object and
        // start its player within five seconds.
        GameCanvas.soundOn = true;
        press("SELECT");
        waitFor("the music", () -> get(game, "music") != null, 5000);
        // The Player is read from a field of the music object, which is itself a field of the
        // game.
        Player player = (Player) get(get(game, "music"), "player");
        assertNotNull(player);
        waitFor("the tune to start", () -> player.getState() == Player.STARTED, 5000);

        press("SOFT1");
        waitForMenuLayer(10);
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(8);
        // On the sound screen DOWN and SELECT turn sound off; back in the pause menu, one UP is
        // expected to reach resume, after which the music object is dropped and its player is no
        // longer started.
        press("DOWN");
        press("SELECT");
        waitForMenuLayer(10);
        press("UP");
        press("SELECT");
        waitFor("no music", () -> get(game, "music") == null, 2000);
        assertTrue(player.getState() != Player.STARTED);
    }
}
