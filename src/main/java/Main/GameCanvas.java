/*
 * Runs a double-buffered MIDP game canvas at a fixed frame rate. The constructor starts a thread
 * whose run loop waits about frameDelay ms, passes the last pressed key to the menu or the game
 * according to state, then repaints and waits for that paint to finish. paint copies the
 * off-screen buffer to the screen, clears the buffer to white and draws the current state into it,
 * so each frame shows what the previous paint drew. The state goes 1 (first logo revealed tile by
 * tile), then 10 (second logo over the first), then 2 (logos dropped), then 4 (menu); state 9, the
 * game, is set only through setState. Static helpers draw digit strips, arrows, a progress bar,
 * sprite cells and side indicators, and wrap text into lines.
 */
package Main;

import app.core.BubbleGame;
import app.core.GameMenuScreen;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Off-screen image of fixed 176x208 size; all drawing goes through graphics into it, and paint
     * shows it on the next frame.
     */
    private Image buffer;
    public Graphics graphics;
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Written by key events and read by the run loop each frame; only one key is held at a time.
     */
    private static int lastKey;
    /**
     * While false the run loop spins on yield and never advances a frame.
     */
    private boolean running = true;
    private boolean loaded;
    /**
     * Milliseconds per frame, also used to turn logo frame counts into time.
     */
    private int frameDelay = 30;
    private int state = 1;
    /**
     * Permutation of tile indices 0..23, built once and shared by both logo reveals.
     */
    private int[] tileOrder;
    private int frameCounter;
    /**
     * Milliseconds a logo stays fully shown: with 30 ms frames, (count - 24) * 30 > 1000 first
     * holds at count 58, 34 frames after the last tile.
     */
    private int displayTime = 1000;
    private Image logoFirst;
    private Image logoSecond;
    public GameMenuScreen menuScreen;
    public BubbleGame gameScreen;
    public static boolean soundOn;
    public static int volume = 90;
    public static boolean active = true;
    public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public GameCanvas() {
        super();
        setFullScreenMode(true);
        buffer = Image.createImage(screenWidth, screenHeight);
        graphics = buffer.getGraphics();

        logoFirst = loadImage(logoFirst, "/logo1.png");
        logoSecond = loadImage(logoSecond, "/logo2.png");

        loaded = false;

        // Started last so the buffer and logos exist before the loop's first paint.
        Thread mainThread = new Thread(this);
        mainThread.start();
    }

    public final void setState(int state) {
        this.state = state;
    }

    protected final void paint(Graphics g) {
        // Shows the frame drawn last time before the buffer is cleared for this one.
        g.drawImage(buffer, 0, 0, 0);

        graphics.setColor(0xFFFFFF);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        switch (this.state) {
            case 1:

                // One more tile appears each frame, so the logo is complete after 24 frames.
                this.frameCounter++;
                drawTransition(graphics, this.logoFirst, 4, 6, this.frameCounter);

                if (this.frameCounter >= 24) {
                    if ((this.frameCounter - 24) * this.frameDelay > this.displayTime) {
                        this.state = 10;
                        this.frameCounter = 0;
                    }
                }
                break;

            case 2:
                // Lasts a single frame: the logos are freed and the menu follows on the next
                // paint.
                this.logoFirst = null;
                this.logoSecond = null;
                System.gc();

                this.state = 4;
                break;

            case 4:

                // The menu is built on first use, at layer 1, and reused afterwards.
                if (this.menuScreen == null) {
                    this.menuScreen = new GameMenuScreen(this);
                    this.menuScreen.setLayer(1);
                }
                this.menuScreen.renderScreen();
                break;

            case 9:

                // The game is built when first needed; the run loop nulls it when its layer
                // reaches 5, so a later state 9 builds a new one.
                if (this.gameScreen == null) {
                    this.gameScreen = new BubbleGame(this);
                    this.gameScreen.setLayer(1);
                }

                this.gameScreen.render();
                break;

            case 10:

                this.frameCounter++;

                // The first logo stays whole and centred as the backdrop while the second is
                // revealed in the same tile order.
                int x = GameCanvas.screenWidth / 2 - this.logoFirst.getWidth() / 2;
                int y = GameCanvas.screenHeight / 2 - this.logoFirst.getHeight() / 2;

                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.drawImage(this.logoFirst, x, y, 0);

                drawTransition(graphics, this.logoSecond, 4, 6, this.frameCounter);

                if (this.frameCounter >= 24) {
                    if ((this.frameCounter - 24) * this.frameDelay > this.displayTime) {
                        this.state = 2;
                        this.frameCounter = 0;
                    }
                }
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    /**
     * Any release clears the key, even if another key is still held.
     */
    public final void keyReleased(int keyCode) {
        lastKey = 0;
    }

    /**
     * Returns a value in [lowerLimit, upperLimit); >>> 1 clears the sign bit so the remainder is
     * never negative. Example: 3 and 7 give 3 + n % 4, so 3 to 6. If lowerLimit is not below
     * upperLimit, a stack trace is printed and 0 is returned.
     */
    public static int randomRange(Random rand, int lowerLimit, int upperLimit) {
        int result = 0;
        if (lowerLimit < upperLimit) {
            result = lowerLimit + (rand.nextInt() >>> 1) % (upperLimit - lowerLimit);
        } else {
            try {
                throw new IllegalAccessException();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * imgNum is a strip of ten equal-width glyphs for 0 to 9; the number is drawn centred on midx,
     * one clipped glyph per digit, leaving the clip on the last digit.
     */
    public static void drawNumber(Graphics g, Image imgNum, int num, int midx, int posy) {
        int letterWidth = imgNum.getWidth() / 10;
        int letterHeight = imgNum.getHeight();
        int temp = num;
        int numLength = 1;

        // Counts digits; 0 still counts as one digit. Example: 305 gives 3.
        while (true) {

            temp /= 10;
            if (temp > 0) {
                numLength++;
            } else {
                break;
            }
        }

        int posx = midx - numLength * letterWidth / 2;
        for (int i = numLength; i > 0; i--) {
            int pow = 1;

            for (int j = 1; j < i; j++) {
                pow *= 10;
            }
            g.setClip(posx, posy, letterWidth, letterHeight);

            // Shifts the strip left by digit * letterWidth so the clip shows that glyph; for 305
            // the first pass uses pow 100, digit 3.
            int nx = posx - num / pow % 10 * letterWidth;
            g.drawImage(imgNum, nx, posy, 0);
            posx += letterWidth;
        }
    }

    /**
     * Fills a triangle inside the box x, y, width, height, pointing left, right, up or down for
     * direction 0 to 3; other directions draw nothing.
     */
    public static void drawArrow(Graphics g, int x, int y, int width, int height, int color, int direction) {
        int xt = x;
        int yt = y;
        int wt = width;
        int ht = height;

        g.setColor(color);

        // Half sizes and the box centre give the triangle corners.
        wt /= 2;
        ht /= 2;
        xt += wt;
        yt += ht;
        switch (direction) {
            case 0:
                // tip on the left
                g.fillTriangle(xt + wt, yt - ht, xt - wt, yt, xt + wt, yt + ht);
                break;

            case 1:
                // tip on the right
                g.fillTriangle(xt - wt, yt - ht, xt + wt, yt, xt - wt, yt + ht);
                break;

            case 2:
                // tip on top
                g.fillTriangle(xt, yt - ht, xt - wt, yt + ht, xt + wt, yt + ht);
                break;

            case 3:
                // tip at the bottom
                g.fillTriangle(xt, yt + ht, xt - wt, yt - ht, xt + wt, yt - ht);
                break;
        }
    }

    /**
     * Draws a grey rounded frame 12 px high with a red bar of progress pixels, capped at width -
     * 12, and a 10 px dot at each end of the bar. Returns true once progress reaches width.
     * Example: width 100, progress 150 draws an 88 px bar and returns true.
     */
    public static boolean drawProgressBar(Graphics g, int x, int y, int width, int height, int progress) {

        int xt = x;
        int yt = y;
        int wt = width;
        int ht;
        int xsub = 12;

        int ytop;
        int ybot;
        int xleft;
        int xright;
        int barLength = progress;
        boolean returnVal = false;

        if (progress >= width) {

            returnVal = true;
        }

        g.setColor(0xc7c7c7);
        g.fillRoundRect(xt, yt, wt, 12, 10, 10);

        wt -= xsub;
        ht = 12 - 2;
        yt++;
        xt++;
        g.setColor(0xff0000);
        if (barLength > wt) {
            barLength = wt;
        }
        g.fillRect(xt + 2, yt + 3, barLength, 4);

        ytop = yt;
        ybot = yt + ht;
        xleft = xt;
        xright = xt;

        ht = 10;
        wt = 10;

        g.fillArc(xleft, ytop, wt, ht, 0, 360);
        // ybot - ht equals ytop, so both dots share one row; the right dot follows the bar's end.
        g.fillArc(xright + barLength, ybot - ht, wt, ht, 0, 360);

        return returnVal;
    }

    /**
     * Splits text into lines no wider than textWidth in font, ending each line at a newline if the
     * text before it fits, otherwise at the longest prefix that fits, moved back to the last break
     * character. j carries the previous line's length as the starting guess for the next. On any
     * exception the lines gathered so far are returned.
     */
    public static Vector wrapText(String text, Font font, int textWidth, String breakChars) {

        Vector lines = new Vector();

        try {

            for (int j = 1; !text.equals("");) {

                // a newline is used as the break only when the text before it fits
                int currentCursor = text.indexOf("\n");

                // A newline at index 0 is kept as the break and produces an empty line.
                if ((currentCursor > 0) && (font.stringWidth(text.substring(0, currentCursor)) > textWidth)) {
                    currentCursor = -1;
                }

                if (currentCursor == -1) {
                    // If the remaining text is shorter than the previous line, all of it becomes
                    // the last line without a width check.
                    if (j > text.length()) {
                        currentCursor = text.length();
                    } else {
                        // start from the previous line length and step to the longest prefix that fits
                        currentCursor = j;
                        // Steps back while the prefix is too wide, forward while it fits.
                        int step = font.stringWidth(text.substring(0, currentCursor)) > textWidth ? -1 : 1;
                        if (currentCursor < text.length()) {
                            // Stops when the prefix fits and one more character would not, or when
                            // the cursor reaches the end of the text.
                            while (((font.stringWidth(text.substring(0, currentCursor)) > textWidth)
                                    || (font.stringWidth(text.substring(0, currentCursor + 1)) <= textWidth))
                                    && ((currentCursor += step) != text.length())) {
                            }
                        }
                    }

                    // Moves the cut left until the character before it is a break character; if it
                    // reaches the start, as with a word wider than the line, the width-based cut
                    // is kept.
                    if (!breakChars.equals("")) {
                        int lastBreak = currentCursor;
                        while ((currentCursor < text.length())
                                && (breakChars.indexOf(text.substring(currentCursor - 1, currentCursor)) == -1)) {
                            currentCursor--;
                            if (currentCursor == 0) {
                                currentCursor = lastBreak;
                                break;
                            }

                        }
                    }
                }

                j = currentCursor;
                String wrappedLine = text.substring(0, currentCursor);
                lines.addElement(wrappedLine);

                if (currentCursor == text.length()) {
                    text = "";
                } else {
                    text = text.substring(currentCursor);
                    // Drops the newline that ended this line so the next line does not begin with
                    // it.
                    if (text.substring(0, 1).equals("\n")) {
                        text = text.substring(1);
                    }
                }
            }

        } catch (Exception e) {
            System.out.println("getSubsection:" + e);
        }

        return lines;
    }

    /**
     * Draws two frame-strip images at the bottom corners, 2 px from the edges; imgLeftSide holds
     * two stacked frames and imgRightSide three. With left true, imgLeftSide goes bottom-left and
     * imgRightSide bottom-right; false swaps them. A negative frame skips that image.
     */
    public static void drawSideIndicators(Graphics g, boolean left, Image imgLeftSide, Image imgRightSide, int leftFrame, int rightFrame) {

        int anchorX;
        int w = imgLeftSide.getWidth();
        int h = imgLeftSide.getHeight() / 2;
        int posx;

        if (left) {
            anchorX = 2;
        } else {
            anchorX = screenWidth - w - 2;
        }

        posx = anchorX;


        int posy = screenHeight - h - 2;

        if (leftFrame >= 0) {
            g.setClip(posx, posy, w, h);

            // Moves the image up so only the chosen frame falls inside the clip.
            int ny = posy - leftFrame * h;
            g.drawImage(imgLeftSide, posx, ny, 0);

        }

        h = imgRightSide.getHeight() / 3;
        w = imgRightSide.getWidth();
        posy = screenHeight - h - 2;

        if (left) {
            anchorX = screenWidth - w - 2;
        } else {
            anchorX = 2;
        }
        posx = anchorX;

        if (rightFrame >= 0) {
            g.setClip(posx, posy, w, h);

            int ny = posy - rightFrame * h;
            g.drawImage(imgRightSide, posx, ny, 0);
        }
    }

    /**
     * Reveals image, centred on screen, as a 4 by 6 grid, drawing the first count tiles of
     * tileOrder; the col and row arguments are reused as loop variables, so the grid is always 4
     * by 6.
     */
    private void drawTransition(Graphics g, Image image, int col, int row, int count) {
        int x = GameCanvas.screenWidth / 2 - image.getWidth() / 2;
        int y = GameCanvas.screenHeight / 2 - image.getHeight() / 2;

        // Builds the shuffle by random picks; temp holds j + 1 so a zero marks a slot already
        // taken, and picks repeat until all 24 are placed.
        if (this.tileOrder == null) {
            // random order of the 4x6 tiles
            int i = 0;
            Random rand = new Random();
            int[] temp = new int[4 * 6];
            int[] result = new int[4 * 6];

            for (int j = 0; j < temp.length; j++) {
                temp[j] = j + 1;
            }

            while (i < result.length) {
                int rn = (rand.nextInt() >>> 1) % result.length;

                if (temp[rn] != 0) {
                    result[i++] = temp[rn] - 1;
                    temp[rn] = 0;
                }
            }
            this.tileOrder = result;
        }
        int tileWidth = image.getWidth() / 4;
        int tileHeight = image.getHeight() / 6;

        // Caps the tile count at 24, so later frames redraw the complete image.
        col = count < 24 ? count : 24;

        for (row = 0; row < col; row++) {
            // Tile index to grid cell: 13 gives column 1, row 3.
            int tileCol = this.tileOrder[row] % 4;
            int tileRow = this.tileOrder[row] / 4;

            // Clipping to one tile and drawing the whole image shows just that tile.
            g.setClip(x + tileCol * tileWidth, y + tileRow * tileHeight, tileWidth, tileHeight);
            g.drawImage(image, x, y, 0);
        }
    }

    /**
     * Loads only when image is null, so an image already loaded is returned as is; on IOException
     * the message is printed and the image passed in is returned.
     */
    public static Image loadImage(Image image, String resource) {
        if (image == null) {
            try {
                image = Image.createImage(resource);
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("IOE from " + resource);
            }
        }
        return image;
    }

    /**
     * Treats sprite as 2 columns by 7 rows and shows one cell at x, y for the given row; mirror
     * shifts the image left one cell to show the right-hand column. col is not used.
     */
    public static void drawSlice(Graphics graphics, Image sprite, int x, int y, int col, int row, boolean mirror) {
        int clipWidth = sprite.getWidth() / 2;
        int clipHeight = sprite.getHeight() / 7;
        graphics.setClip(x, y, clipWidth, clipHeight);

        if (mirror) {
            graphics.drawImage(sprite, x - clipWidth, y - row * clipHeight, 0);
        } else {
            graphics.drawImage(sprite, x, y - row * clipHeight, 0);
        }
    }

    /**
     * When the canvas is hidden while the game is at layer 3, the game moves to layer 4, the menu
     * to layer 10 and the state to the menu; this needs menuScreen to exist.
     */
    public final void hideNotify() {

        if (gameScreen != null) {
            int layer = gameScreen.getLayer();

            if (layer == 3) {
                gameScreen.setLayer(4);

                menuScreen.setLayer(10);

                state = 4;
            }
        }
    }

    public final void run() {
        long t1;

        while (true) {
            // Deadline for this frame; the wait below also holds while running is false.
            t1 = System.currentTimeMillis() + this.frameDelay;

            while ((System.currentTimeMillis() < t1) || (!running)) {

                Thread.yield();
            }
            switch (this.state) {
                case 4:

                    // The held key reaches the menu every frame it stays down.
                    if (this.menuScreen != null) {
                        this.menuScreen.onKeyPressed(GameCanvas.lastKey);
                    }

                    if (this.gameScreen != null) {

                        if (this.gameScreen.getLayer() == 5) {
                            this.gameScreen = null;
                            System.gc();
                        }
                    }
                    break;
                case 9:

                    // In game state the menu's images are released on every frame.
                    if (this.menuScreen != null) {
                        this.menuScreen.releaseImages();
                    }

                    if (this.gameScreen != null) {
                        this.gameScreen.handleKey(GameCanvas.lastKey);
                    }
                    break;
            }
            System.gc();
            // serviceRepaints blocks until paint has run, so drawing and the next loop step never
            // overlap.
            repaint(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            serviceRepaints();
        }
    }
}
