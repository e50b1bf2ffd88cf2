package app.core;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Represents an animated sprite.
 */
public final class AnimatedSprite 
{
    /** The Random number generator for the blinking period. */
    private Random rng = new Random();
    private Image  sheet;
    private int    frameIndex, x, y, frameWidth, frameHeight,
                   row, columns, velX, velY, gridRow, gridColumn;
    public boolean playingOnce /* = false */;
    /**
     * These are the blinking frames of each ball colour.
     */
    private static int[][] blinkFrames =
    {
        {0, 1},
        {4, 5},
        {8, 9},
        {12, 13},
        {16, 17},
        {20, 21},
        {24, 25},
        {28, 29} 
    };

    /**
     * Frames for the downed rows.
     */
    private static int[][] downFrames =
    {
        {2, 3},
        {6, 7},
        {10, 11},
        {14, 15},
        {18, 19},
        {22, 23},
        {26, 27},
        {30, 31} 
    };

    /**
     * Frames for explosion.
     */
    private static int[] explodeFrames =
    {
        32, 33, 34, 35
    };

    /**
     * Frames for rows that flip.
     */
    private static int[][] flipFrames =
    {
        {0, 0, 1, 1, 2, 2}, 
        {3, 3, 4, 4, 5, 5}, 
        {6, 6, 7, 7, 8, 8},
        {9, 9, 10, 10, 11, 11},
        {12, 12, 13, 13, 14, 14},
        {15, 15, 16, 16, 17, 17},
        {18, 18, 19, 19, 20, 20},
        {21, 21, 22, 22, 23, 23}
    };

    /**
     * The frame table in use, one array of frames per row.  The constructor
     * loads the blinking frames.
     */
    private int [][] frameTable;

    /**
     * The period for blinking is between 50 and 700.
     */
    private int period, tick, centerX, centerY;

    /**
     * Constructor takes the Image to use as the sprite, the x and y position
     * to start at, the columns and rows that the sprites are laid out in the
     * image itself, the row to start on and the board cell returned by
     * <code>getGridRow()</code> and <code>getGridColumn()</code>.
     */
    public AnimatedSprite(Image sheet, int x, int y, int columns, int rows, 
                          int row, int gridRow, int gridColumn)
    {
        this.x = x;
        this.y = y;
        this.sheet = sheet;
        this.columns = columns;
        this.gridRow = gridRow;
        this.gridColumn = gridColumn;
        // Integer division: a 256 pixel wide sheet with 8 columns gives 32 pixel frames. Any
        // leftover pixels are never drawn.
        frameWidth  = sheet.getWidth() / columns;
        frameHeight = sheet.getHeight() / rows;
        this.row = row;
        // Every frame table holds eight arrays, so row must stay between 0 and 7.
        frameTable = blinkFrames;
        centerX = this.x + (frameWidth / 2);
        centerY = this.y + (frameHeight / 2);
        period = Main.GameCanvas.randomRange(rng, 50, 700);
    }
    
    /**
     * Returns the board column of the sprite.
     */
    public final int getGridColumn() {
        return gridColumn;
    }
    
    /**
     * Returns the board row of the sprite.
     */
    public final int getGridRow() {
        return gridRow;
    }
    
    /**
     * Makes the sprite use the alternate (downed) animation frames found in
     * <code>downFrames</code>.  The flag is ignored.
     */
    public final void useAltFrames(boolean enabled)
    {
            frameTable = downFrames;
    }

    /**
     * Moves the <code>AnimatedSprite</code>.  If the sprite reaches the
     * left or right border of the game area it bounces back.
     */
    public final void move(int borderX, int width)
    {
        // Only the edge the sprite moves toward is checked. After a reversal the sprite is clamped
        // inside the area before this step's velocity is added.
        if (velX < 0) 
        {
            if (borderX >= x) 
            {
                velX = -velX;
                x = borderX;
            }
        }
        else if (borderX + width <= x + frameWidth)
        {
            // A velX of 0 also lands here and stays 0, so a resting sprite at the right edge is
            // only clamped.
            velX = -velX;
            x = borderX + width - frameWidth;
        }

        x = x + velX;
        y = y + velY;

        centerX = x + (frameWidth / 2);
        centerY = y + (frameHeight / 2);
    }

    /**
     * Sets the <code>AnimatedSprite</code>'s velocities in 
     * <code>velX</code> and <code>velY</code>.
     */
    public final void setVelocity(int theta, int v_0)
    {
        // Both products are truncated toward zero. For example, a cosine of 5000 at v_0 40 gives
        // velX -20, and small speeds can round to 0.
        velX = - (Trig.cos(theta) * v_0 / 10000);
        velY = - (Trig.sin(theta) * v_0 / 10000);
    }

    /**
     * Gets the upper left corner x coordinate of the 
     * <code>AnimatedSprite</code>.
     */
    public final int getPosX() { return x; }
    
    /**
     * Gets the upper left corner y coordinate of the 
     * <code>AnimatedSprite</code>.
     */
    public final int getPosY() { return y; }

    /**
     * Returns the width of the frames.
     */
    public final int getFrameWidth() { return frameWidth; }

    /**
     * Returns the height of the frames.
     */
    public final int getFrameHeight() { return frameHeight; }

    /**
     * Basically pauses the <code>AnimatedSprite</code>'s movement.
     */
    public final void stop()
    {
        velX = 0;
        velY = 0;
    }

    /**
     * Returns true if the two sprites collide.
     */
    public final boolean collidesWith(AnimatedSprite other)
    {
        /* Use carefully, heavy math here! */
        int x_separation = Math.abs(centerX - other.centerX),
            y_separation = Math.abs(centerY - other.centerY),
            radius       = frameWidth - 2;
        // Sprites count as circles. Centers closer than frameWidth - 2 collide, so with 16 pixel
        // frames a squared distance up to 196 hits. Squaring avoids a square root, and the frame
        // height is ignored.
        if ((x_separation * x_separation) + (y_separation * y_separation) 
            <= (radius * radius)) 
            return true;
        else
            return false;
    }

    /**
     * Returns the center of the <code>AnimatedSprite</code>.
     */
    public final int[] getCenter()
    {
        // A new array is made on each call, so callers may change it without moving the sprite.
        int[] center = new int[2];
        center[0] = centerX;
        center[1] = centerY;
        return center;
    }

    /**
     * Returns the row that the <code>AnimatedSprite</code> is on.
     */
    public final int getRow() { return row; }

    /**
     * Advances the animation one frame ignoring time.
     */
    public final void advanceFrame()
    {
        // The explosion plays once through explodeFrames. Then it clears playingOnce and goes back
        // to the current table at frame 0.
        frameIndex++;
        if (playingOnce)
        {
            if (frameIndex >= explodeFrames.length)
            {
                frameIndex = 0;
                playingOnce = false;
            }
        }
        else if (frameIndex >= frameTable[row].length) frameIndex = 0;
    }

    /**
     * Makes the <code>AnimatedSprite</code> use flipping frames for colliding
     * sprites.
     */
    public final void useFlipFrames()
    {
        // Each flip image appears twice, so a flip takes six advances for three images.
        frameTable = flipFrames;
    }

    /**
     * Sets the <code>AnimatedSprite</code>'s position and recalculates its
     * center.
     */
    public final void setPosition(int newX, int newY)
    {
        x = newX;
        y = newY;
        centerX = x + (frameWidth / 2);
        centerY = y + (frameHeight / 2);
    }

    /**
     * Sets the row of the <code>AnimatedSprite</code>.
     */
    public final void setRow(int newRow) { row = newRow; }
    
    /**
     * Draws the <code>AnimatedSprite</code> considering its position and
     * frame from <code>frameTable[][]</code>.
     */
    public final void draw(Graphics g, int offsetX, int offsetY)
    {
            // Kept in step with x and y, so collidesWith sees the drawn position.
            centerX = x + (frameWidth / 2);
            centerY = y + (frameHeight / 2);

            tick++;
            
            // There are two advances per period. With a two frame blink table the second image
            // shows for one draw, then the next draw goes back; for a period of 300 that is ticks
            // 300 and 301. An explosion advances on every draw.
            if ((tick % period < 2) || playingOnce)
            {
                /* Switch the sprite for a blink */
                advanceFrame();
            }

            // The whole sheet is drawn shifted so that only the wanted cell falls inside this
            // clip. The clip stays set after drawing.
            g.setClip(x + offsetX, y + offsetY, frameWidth, frameHeight);
            
            if (playingOnce)
            {
                // Frame n sits at column n % columns and row n / columns, so with 4 columns frame
                // 33 is column 1, row 8. Anchor 0 means the top left corner.
                g.drawImage(sheet, ((x - 
                        (((explodeFrames[frameIndex] % columns)) 
                        *  frameWidth)) + offsetX),
                       ((y - ((explodeFrames[frameIndex] / columns) 
                       * frameHeight)) + offsetY), 0);
            }
            else
            {
                g.drawImage(sheet, ((x - 
                            (((frameTable[row][frameIndex] % columns)) 
                            *  frameWidth)) + offsetX),
                            ((y - ((frameTable[row][frameIndex] / columns) 
                            * frameHeight)) + offsetY), 0);
            }
    }
}
