/*
 * Runs one round of a bubble-shooter game on a hexagonal board, with the inherited Widget layer
 * picking the phase: 1 is the loading bar, 2 is the ready banner and 3 is play. The constructor
 * picks a fixed layout for the screen size, handleKey acts as the per-tick update for keys,
 * aiming, shots and row drops, and render draws the matching phase. The board is grid, a jagged
 * array whose rows alternate between columnCount and columnCount - 1 cells, with 0 for empty and k
 * for colour k, and balls is a sprite list rebuilt from it. A flying ball is tested by
 * checkCollision, which fills targetCell and sets shotPending. On the next tick placeBall writes
 * the ball, flood-fills its colour group with searchMatches, clears groups of at least
 * minMatchCount and moves unsupported balls into fallingGrid. While the blast plays, the inherited
 * busy flag pauses updates until render clears it; score, level, player name and the high-score
 * table live on the shared menu screen.
 */
package app.core;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Relies on state inherited from Main.Widget: canvas, graphics, font, screenWidth, screenHeight,
 * keyCode, and the frame counter with the busy and handledKey flags. frame is advanced both by
 * handleKey and at the end of render, and gameplay code resets it to 0 to time delays.
 */
public final class BubbleGame extends Main.Widget {
    /**
     * Row capacity of grid. handleKey ends the game as soon as rowCount reaches this value, so
     * addRow never builds more rows than the array holds.
     */
    private int maxRows;
    /**
     * Number of rows in use, counted down from row 0 at the ceiling. Loops over the board stop
     * here, and rows beyond it are null or ignored.
     */
    private int rowCount;
    /**
     * Board cells indexed [row][col]. A row with columnCount cells starts at boardLeft, and a row
     * with one cell fewer is shifted right by half a cell. fillInitialRows, addRow and placeBall
     * build neighbouring rows with different widths so the balls interlock.
     */
    private int[][] grid;
    private int columnCount;
    /**
     * Board rectangle in screen pixels. Ball sprites are laid out from boardLeft and boardTop, and
     * the flying ball and the aiming guide bounce between boardLeft and boardLeft + boardWidth.
     */
    private int boardLeft;
    private int boardWidth;
    private int boardTop;
    private int boardHeight;
    /**
     * Resting position of the ball about to be fired. startGame recomputes it from the board and
     * the shooter image, so the constructor values only last until the first game starts.
     */
    private int shooterX;
    private int shooterY;
    /**
     * Screen position of the preview ball that becomes the next shot.
     */
    private int nextX;
    private int nextY;
    /**
     * Pixels per tick passed to setVelocity for a shot. The aiming guide uses it as its step
     * length, and the falling-ball animation uses it as its speed cap.
     */
    private int shotSpeed;
    /**
     * Per-frame vertical speed of the falling-ball animation. 0 means no fall is in progress, and
     * render starts the next fall from there.
     */
    private int dropSpeed;
    /**
     * Aim in degrees, where 90 is straight up. The 3-degree key steps keep it between 21 and 159,
     * and values under 90 point left because the guide negates the cosine.
     */
    private int aimAngle;
    /**
     * Diameter of the dots in the aiming guide, also used to keep those dots inside the board
     * walls.
     */
    private int ballSize;
    private int scoreX;
    private int scoreY;
    private int levelX;
    private int levelY;
    /**
     * Top-left of the arrowhead sprite. arrowOffset moves it when the mirrored frames are drawn
     * for angles above 90.
     */
    private int arrowX;
    private int arrowY;
    private Image backgroundImage;
    private Image loadingImage1;
    private Image loadingImage2;
    private Image ballSprites;
    private Image blastImage;
    /**
     * Ball on the shooter, which becomes the flying ball when fired. Its sprite-sheet row is its
     * colour index, which is the grid colour minus 1.
     */
    private AnimatedSprite currentBall;
    private AnimatedSprite nextBall;
    private Random random;
    /**
     * AnimatedSprite objects for every occupied grid cell, each carrying its grid row and column.
     * checkCollision reads those coordinates back to place a shot.
     */
    private Vector balls;
    private boolean gameOver;
    /**
     * Shared animation coordinate. In layer 2 it is the y of the first ready-banner frame, and
     * after game over it is the reveal width of the game-over image. A value of 0 makes the ready
     * banner restart above the screen.
     */
    private int animX;
    /**
     * y of the second ready-banner frame, which slides down after the first one has stopped.
     */
    private int animY;
    /**
     * Tick counter used for the ready banner's pause and for the level-up banner's lifetime. Each
     * of them resets it to 0 when it ends.
     */
    private int animFrame;
    private boolean ballInFlight;
    /**
     * Update ticks since the last new row. It is compared with dropInterval and also drives the
     * board shake before a row drops.
     */
    private int dropTimer;
    /**
     * Ticks between new rows, lowered by 50 for each level in updateDifficulty.
     */
    private int dropInterval;
    /**
     * Number of colours used for new balls. Grid colours run from 1 to colorCount, and sprite rows
     * from 0 to colorCount - 1.
     */
    private int colorCount;
    /**
     * Three values filled by checkCollision: the row, the column and the 1-based colour of the
     * cell where the shot will settle.
     */
    private int[] targetCell;
    /**
     * Set when checkCollision has fixed targetCell. The next update tick places the ball, reloads
     * the shooter from nextBall and clears the flag.
     */
    private boolean shotPending;
    private Main.MusicPlayer music;
    private int maxColorCount;
    /**
     * Flood-fill marks for one placement, shaped like grid. A cell holds the shot colour once
     * searchMatches has joined it to the group, and 0 otherwise. It is set back to null after each
     * placement.
     */
    private int[][] visitedGrid;
    /**
     * Blast sprites for the last cleared group. render animates them and drops the array after
     * four frames.
     */
    private AnimatedSprite[] blastEffects;
    /**
     * How many of the starting rows get coloured balls; startGame sets it equal to rowCount.
     */
    private int filledRows;
    /**
     * Horizontal correction applied to the mirrored arrowhead frames.
     */
    private int arrowOffset;
    private int blastTimer;
    /**
     * Balls cut loose by the last placement, stored by row and column with their colours. render
     * draws them sliding off the screen and then sets the array to null.
     */
    private int[][] fallingGrid;
    /**
     * Accumulated vertical offset added when the falling balls are drawn.
     */
    private int dropOffset;
    /**
     * True from the moment a group reaches minMatchCount until placeBall returns. It turns the
     * counting pass into a clearing pass and enables scoring, blasts, drops and trimming.
     */
    private boolean dropMode;
    /**
     * Smallest connected same-colour group that gets cleared, counting the shot ball.
     */
    private int minMatchCount;
    private Image chooseSettingImage;
    private Image scoreStrImage1;
    private Image scoreStrImage2;
    /**
     * True while the player types a name for the high-score table. It diverts key handling to
     * textEntry.
     */
    private boolean nameEntryOpen;
    private MultiTapInput textEntry;
    private Image shooterImage;
    /**
     * Toggle that fillInitialRows flips after each row to alternate widths. It stays set between
     * games, so the width of the first row depends on where the previous fill left it.
     */
    private boolean oddRowShifted;
    /**
     * One-pixel shake offsets applied to the board sprites while a new row is close. Each flips
     * sign during short windows and is 0 otherwise.
     */
    private int wobbleX;
    private int wobbleY;
    /**
     * Selects the second shooter frame after the fire key. It goes back to the first frame when
     * the key code returns to 0.
     */
    private boolean shooterFlipped;
    private Image digitImage;
    private Image leftSoftKeyImage;
    private Image rightSoftKeyImage;
    private Image readyImage;
    private Image gameOverImage;
    /**
     * Shows the level-up banner until animFrame passes 35.
     */
    private boolean levelUpVisible;
    /**
     * Size of the last cleared group, drawn as "nX" at comboPosition for about 20 frames.
     */
    private int comboCount;
    private int[] comboPosition;
    private int comboTimer;
    private Image levelUpImage;
    private boolean comboVisible;
    /**
     * After name entry is closed, keeps the high-score table on screen and stops name entry from
     * reopening.
     */
    private boolean scoresShown;
    private Image arrowheadImage;
    private Image menuBackgroundImage;
    private Image menuTitleImage;
    /**
     * Number of high-score lines that fit in the panel, worked out each time the table is drawn.
     */
    private int visibleLines;
    /**
     * Shared menu screen holding score, level, player name and the high-score table. This
     * initializer runs after the Widget constructor, so the inherited canvas is already set.
     */
    private GameMenuScreen menu = canvas.menuScreen;

    /**
     * Sets the rule and tuning defaults, then picks a hard-coded layout for the exact screen size.
     * For a size not listed, every layout field stays 0.
     */
    public BubbleGame(Main.GameCanvas canvas) {
        super(canvas);
        this.aimAngle = 90;
        this.filledRows = 3;
        this.minMatchCount = 3;
        this.comboPosition = new int[2];
        this.targetCell = new int[3];
        // Placeholder two-row board; startGame replaces it through fillInitialRows before any ball
        // is drawn or shot.
        this.grid = new int[][]{{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1, 1}};
        this.dropInterval = 1000;
        this.maxColorCount = 8;
        this.colorCount = 4;
        // Each branch sets the board rectangle, grid size, sprite positions and speeds for one
        // screen size. Here a 168-pixel board with 7 columns gives 24 pixels per column.
        if (this.screenWidth == 240 && this.screenHeight == 320) {
            this.boardLeft = 10;
            this.boardTop = 20;
            this.boardWidth = 168;
            this.boardHeight = 223;
            this.columnCount = 7;
            this.maxRows = 10;
            this.shooterX = 85;
            this.shooterY = 243;
            this.nextX = 206;
            this.nextY = 262;
            this.arrowX = 58;
            this.arrowY = 214;
            this.shotSpeed = 16;
            this.dropSpeed = 0;
            this.scoreX = 5;
            this.scoreY = 260;
            this.levelX = 196;
            this.levelY = 25;
            this.ballSize = 7;
            this.arrowOffset = 20;
        } else if (this.screenWidth == 240 && this.screenHeight == 299) {
            this.boardLeft = 10;
            this.boardTop = 19;
            this.boardWidth = 168;
            this.boardHeight = 223;
            this.columnCount = 7;
            this.maxRows = 10;
            this.shooterX = 84;
            this.shooterY = 243;
            this.nextX = 205;
            this.nextY = 243;
            this.arrowX = 58;
            this.arrowY = 195;
            this.shotSpeed = 16;
            this.dropSpeed = 0;
            this.scoreX = 5;
            this.scoreY = 240;
            this.levelX = 196;
            this.levelY = 25;
            this.ballSize = 7;
            this.arrowOffset = 20;
        } else if (this.screenWidth == 480 && this.screenHeight == 742) {
            // This layout and the smaller ones leave shooterX and shooterY at 0, which startGame
            // overwrites before the first shot.
            this.boardLeft = 21;
            this.boardTop = 46;
            this.boardWidth = 340;
            this.boardHeight = 478;
            this.columnCount = 7;
            this.maxRows = 12;
            this.nextX = 408;
            this.nextY = 565;
            this.arrowX = 115;
            this.arrowY = 485;
            this.shotSpeed = 36;
            this.dropSpeed = 0;
            this.scoreX = 16;
            this.scoreY = 585;
            this.levelX = 400;
            this.levelY = 38;
            this.ballSize = 10;
            this.arrowOffset = 41;
        } else if (this.screenWidth == 176 && this.screenHeight == 220) {
            // Some small screens use 8 columns, so their rows alternate between 8 and 7 cells
            // instead of 7 and 6.
            this.boardLeft = 6;
            this.boardTop = 14;
            this.boardWidth = 130;
            this.boardHeight = 144;
            this.columnCount = 8;
            this.maxRows = 11;
            this.nextX = 151;
            this.nextY = 180;
            this.arrowX = 46;
            this.arrowY = 148;
            this.shotSpeed = 12;
            this.dropSpeed = 0;
            this.scoreX = 4;
            this.scoreY = 178;
            this.levelX = 148;
            this.levelY = 17;
            this.ballSize = 5;
            this.arrowOffset = 13;
        } else if (this.screenWidth == 176 && this.screenHeight == 208) {
            this.boardLeft = 6;
            this.boardTop = 8;
            this.boardWidth = 130;
            this.boardHeight = 144;
            this.columnCount = 8;
            this.maxRows = 11;
            this.nextX = 149;
            this.nextY = 170;
            this.arrowX = 47;
            this.arrowY = 136;
            this.shotSpeed = 12;
            this.dropSpeed = 0;
            this.scoreX = 5;
            this.scoreY = 168;
            this.levelX = 148;
            this.levelY = 19;
            this.ballSize = 5;
            this.arrowOffset = 13;
        } else if (this.screenWidth == 128 && this.screenHeight == 160) {
            this.boardLeft = 3;
            this.boardTop = 12;
            this.boardWidth = 94;
            this.boardHeight = 109;
            this.columnCount = 7;
            this.maxRows = 10;
            this.nextX = 110;
            this.nextY = 130;
            this.arrowX = 54;
            this.arrowY = 122;
            this.shotSpeed = 9;
            this.dropSpeed = 0;
            this.scoreX = 1;
            this.scoreY = 130;
            this.levelX = 104;
            this.levelY = 14;
            this.ballSize = 5;
            this.arrowOffset = 13;
        } else if (this.screenWidth == 128 && this.screenHeight == 149) {
            this.boardLeft = 5;
            this.boardTop = 9;
            this.boardWidth = 94;
            this.boardHeight = 109;
            this.columnCount = 7;
            this.maxRows = 10;
            this.nextX = 110;
            this.nextY = 121;
            this.arrowX = 54;
            this.arrowY = 110;
            this.shotSpeed = 9;
            this.dropSpeed = 0;
            this.scoreX = 2;
            this.scoreY = 121;
            this.levelX = 106;
            this.levelY = 12;
            this.ballSize = 5;
            this.arrowOffset = 13;
        } else if (this.screenWidth == 128 && this.screenHeight == 128) {
            this.boardLeft = 5;
            this.boardTop = 8;
            this.boardWidth = 94;
            this.boardHeight = 109;
            this.columnCount = 7;
            this.maxRows = 8;
            this.nextX = 108;
            this.nextY = 105;
            this.arrowX = 54;
            this.arrowY = 93;
            this.shotSpeed = 9;
            this.dropSpeed = 0;
            this.scoreX = 2;
            this.scoreY = 102;
            this.levelX = 106;
            this.levelY = 9;
            this.ballSize = 5;
            this.arrowOffset = 13;
        } else if (this.screenWidth == 128 && this.screenHeight == 116) {
            this.boardLeft = 5;
            this.boardTop = 7;
            this.boardWidth = 94;
            this.boardHeight = 109;
            this.columnCount = 8;
            this.maxRows = 7;
            this.nextX = 109;
            this.nextY = 92;
            this.arrowX = 54;
            this.arrowY = 80;
            this.shotSpeed = 9;
            this.dropSpeed = 0;
            this.scoreX = 2;
            this.scoreY = 91;
            this.levelX = 108;
            this.levelY = 10;
            this.ballSize = 5;
            this.arrowOffset = 13;
        }

        // One generator serves every random colour: initial rows, new top rows, the shot and the
        // preview.
        this.random = new Random();
    }

    /**
     * Picks the font for the exact screen size and installs it on the shared Graphics. The
     * high-score table and the name entry measure text with this font.
     */
    public final void layout(int width, int height) {
        if (width == 240 && height == 320) {
            this.font = Main.GameCanvas.largeFont;
        } else if (width == 240 && height == 299) {
            this.font = Main.GameCanvas.largeFont;
        } else if (width == 176 && height == 208) {
            this.font = Main.GameCanvas.mediumFont;
        } else if ((width != 120 || height != 160) && (width != 128 || height != 128)) {
            if (width == 480 && height == 742) {
                this.font = Main.GameCanvas.largeFont;
            } else {
                this.font = Main.GameCanvas.smallFont;
            }
        } else {
            this.font = Main.GameCanvas.smallFont;
        }

        this.graphics.setFont(this.font);
    }

    /**
     * Resets everything for a new round. It needs ballSprites and shooterImage, which render's
     * loading layer loads once while backgroundImage is still null.
     */
    private void startGame() {
        this.menu.score = 0;
        // The starting depth comes from the level: level 0 gives 1 row, level 4 gives 5 and level
        // 7 gives 3. Because rowCount equals filledRows, every starting row is filled.
        this.rowCount = this.filledRows = this.menu.level % 5 + 1;
        // Runs before the board is filled so the new rows use this level's colour count.
        this.updateDifficulty();
        this.balls = new Vector();
        // The grid must exist before rebuildBalls turns it into sprites.
        this.fillInitialRows();
        this.rebuildBalls();
        // Clearing animX lets the ready banner in layer 2 restart from above the screen.
        this.animX = 0;
        this.animY = 0;
        this.animFrame = 0;
        this.gameOver = false;
        // Restarts the shared frame counter that times the loading bar, the ready banner and the
        // game-over delay.
        frame = 0;
        this.dropTimer = 0;
        this.scoresShown = false;
        this.ballInFlight = false;
        // The sheet holds 7 frames across and 6 rows down. The colour row is drawn from 0 to
        // colorCount - 1, so adding 1 gives the grid colour.
        this.currentBall =
                new AnimatedSprite(this.ballSprites, this.shooterX, this.shooterY, 7, 6, Main.GameCanvas.randomRange(this.random, 0, this.colorCount - 1), 0, 0);
        this.nextBall =
                new AnimatedSprite(this.ballSprites, this.nextX, this.nextY, 7, 6, Main.GameCanvas.randomRange(this.random, 0, this.colorCount - 1), 0, 0);
        // Centres the ball over the board and stands it on top of the shooter image with a margin
        // of one hundredth of the screen height; on a 320-pixel screen that margin is 3 pixels. It
        // needs the ball's frame size, so it must follow the sprite creation.
        this.shooterX = this.boardLeft + this.boardWidth / 2 - this.currentBall.getFrameWidth() / 2;
        this.shooterY = this.screenHeight - this.shooterImage.getHeight() - this.screenHeight / 100 - this.currentBall.getFrameHeight();
        this.currentBall.setPosition(this.shooterX, this.shooterY);
    }

    private void fillInitialRows() {
        // Allocates maxRows row slots but fills only the first rowCount. Later slots stay null
        // until addRow or placeBall creates them.
        this.grid = new int[this.maxRows][];

        for (int row = 0; row < this.rowCount; ++row) {
            // Rows alternate between columnCount - 1 and columnCount cells, and the toggle flips
            // after each row to keep that pattern.
            if (this.oddRowShifted) {
                this.grid[row] = new int[this.columnCount - 1];

                for (int col = 0; col < this.grid[row].length; ++col) {
                    if (row < this.filledRows) {
                        // Colours start at 1 because 0 marks an empty cell everywhere else in this
                        // class.
                        int color = Main.GameCanvas.randomRange(this.random, 1, this.colorCount);
                        this.grid[row][col] = color;
                    } else {
                        this.grid[row][col] = 0;
                    }
                }

                this.oddRowShifted = false;
            } else {
                this.grid[row] = new int[this.columnCount];

                for (int col = 0; col < this.grid[row].length; ++col) {
                    if (row < this.filledRows) {
                        int color = Main.GameCanvas.randomRange(this.random, 1, this.colorCount);
                        this.grid[row][col] = color;
                    } else {
                        this.grid[row][col] = 0;
                    }
                }

                this.oddRowShifted = true;
            }
        }

    }

    /**
     * Recreates one sprite per non-empty cell from grid. It is called after any change that moves
     * or removes many balls at once.
     */
    private void rebuildBalls() {
        if (this.balls.size() > 0) {
            this.balls.removeAllElements();
        }

        for (int row = 0; row < this.rowCount; ++row) {
            if (this.grid[row] != null) {
                for (int col = 0; col < this.grid[row].length; ++col) {
                    if (this.grid[row][col] != 0) {
                        // The cell size is one frame of the 7x6 ball sheet, so the board scale
                        // follows the sprite image.
                        int cellWidth = this.ballSprites.getWidth() / 7;
                        int cellHeight = this.ballSprites.getHeight() / 6;
                        AnimatedSprite ball;
                        if (this.grid[row].length == this.columnCount) {
                            // Rows step down by cellHeight - 2, so neighbouring rows overlap by 2
                            // pixels. With 24-pixel cells, row 3 sits at boardTop + 66 and column
                            // 2 at boardLeft + 48.
                            ball = new AnimatedSprite(this.ballSprites, col * cellWidth + this.boardLeft, row * (cellHeight - 2) + this.boardTop, 7, 6,
                                                       this.grid[row][col] - 1, row, col);
                        } else {
                            // A short row is drawn half a cell to the right. With 24-pixel cells,
                            // its column 2 sits at boardLeft + 60, between columns 2 and 3 of the
                            // full rows.
                            ball = new AnimatedSprite(this.ballSprites, col * cellWidth + this.boardLeft + cellWidth / 2, row * (cellHeight - 2) + this.boardTop, 7, 6,
                                                       this.grid[row][col] - 1, row, col);
                        }

                        this.balls.addElement(ball);
                    }
                }
            }
        }

    }

    /**
     * Pushes the whole board down one row and adds a random row at the ceiling, then rebuilds the
     * sprites. handleKey ends the game right after any call that brings rowCount to maxRows.
     */
    private void addRow() {
        // Incremented first, so the loop below also copies the old bottom row into its new place.
        ++this.rowCount;
        // The new array has the same number of slots as grid, so maxRows still bounds the board.
        int[][] shifted = new int[this.grid.length][];

        for (int row = 0; row < this.rowCount; ++row) {
            // The new top row takes the width opposite to the old top row, so rows still alternate
            // after the shift.
            if (row == 0) {
                if (this.grid[row].length == this.columnCount) {
                    shifted[row] = new int[this.columnCount - 1];
                }

                if (this.grid[row].length == this.columnCount - 1) {
                    shifted[row] = new int[this.columnCount];
                }
            } else {
                // Every other row copies the row that was above it, keeping that row's width and
                // colours.
                shifted[row] = new int[this.grid[row - 1].length];
            }

            for (int col = 0; col < shifted[row].length; ++col) {
                if (row == 0) {
                    shifted[row][col] = Main.GameCanvas.randomRange(this.random, 1, this.colorCount);
                } else {
                    shifted[row][col] = this.grid[row - 1][col];
                }
            }
        }

        // The rebuild is needed because every sprite's position and stored grid row change with
        // the shift.
        this.grid = shifted;
        this.rebuildBalls();
    }

    /**
     * Writes the shot's colour at targetCell, then clears its group if it is large enough. The
     * order matters: mark the group, clear it, score it, start the blasts, detach unsupported
     * balls, then trim the empty rows at the bottom. The second argument is the targetCell array
     * itself, which searchMatches moves and then restores.
     */
    private void placeBall(int[] cell) {
        // A shot that settles just below the last row gets a new row whose width is the opposite
        // of the row above it, and rowCount grows by one.
        if (this.grid[cell[0]] == null) {
            if (this.grid[cell[0] - 1].length == this.columnCount) {
                this.grid[cell[0]] = new int[this.columnCount - 1];
            } else {
                this.grid[cell[0]] = new int[this.columnCount];
            }

            ++this.rowCount;
        }

        this.grid[cell[0]][cell[1]] = cell[2];
        int matched = 0;
        // The flood-fill map matches the current row widths so searchMatches can index it like
        // grid.
        if (this.visitedGrid == null) {
            this.visitedGrid = new int[this.grid.length][];

            for (int row = 0; row < this.rowCount; ++row) {
                if (this.grid[row] != null) {
                    this.visitedGrid[row] = new int[this.grid[row].length];
                }
            }
        }

        System.out.println("search");
        this.searchMatches(cell);

        // The first pass only counts group cells, without clearing, so a group under the threshold
        // leaves the board untouched.
        for (int row = 0; row < this.visitedGrid.length; ++row) {
            if (this.visitedGrid[row] != null) {
                for (int col = 0; col < this.visitedGrid[row].length; ++col) {
                    // A cell counts when searchMatches marked it and it still holds the shot
                    // colour.
                    if (this.visitedGrid[row][col] != 0 && this.visitedGrid[row][col] == this.grid[row][col]) {
                        if (!this.dropMode) {
                            ++matched;
                            // Once the count reaches minMatchCount, the scan restarts from row 0
                            // in drop mode: row becomes -1 and the outer loop's increment brings
                            // it to 0. The second pass then clears every marked cell and ends with
                            // matched equal to the full group size.
                            if (matched >= this.minMatchCount) {
                                // enough matches: restart the scan and clear them this time
                                row = -1;
                                matched = 0;
                                this.dropMode = true;
                                // Leaves the column loop at once so the restarted row index takes
                                // effect.
                                break;
                            }
                        } else {
                            ++matched;
                            this.grid[row][col] = 0;
                        }
                    }
                }
            }
        }

        if (this.dropMode) {
            // The score adds 12 per ball, an extra (n - 3)(n - 1) for larger groups and 8 per
            // level. For example, 3 balls at level 2 give 36 + 0 + 16 = 52, and 5 balls at level 0
            // give 60 + 8 = 68.
            this.menu.score += matched * 12 + (matched - 3) * (matched + 2 - 3) + (this.menu.level << 3);
            if (this.visitedGrid != null) {
                // The blast array is sized by this group when none is playing. Extra blasts beyond
                // its length are skipped by the bounds check below.
                if (this.blastEffects == null) {
                    this.blastEffects = new AnimatedSprite[matched];
                }

                int blastIndex = 0;

                for (int row = 0; row < this.visitedGrid.length; ++row) {
                    if (this.visitedGrid[row] != null) {
                        for (int col = 0; col < this.visitedGrid[row].length; ++col) {
                            if (this.visitedGrid[row][col] != 0) {
                                // A blast frame is a third of the sheet width and is centred on
                                // the cell. The cell position uses currentBall's frame width as
                                // both the column width and the row step plus 2.
                                int blastWidth = this.blastImage.getWidth() / 3;
                                int blastHeight = this.blastImage.getHeight();
                                AnimatedSprite blast;
                                // Short rows get the same half-cell shift that rebuildBalls uses,
                                // so each blast lands over its ball.
                                if (this.visitedGrid[row].length == this.columnCount) {
                                    blast = new AnimatedSprite(this.blastImage, col * this.currentBall.getFrameWidth() + this.boardLeft + (this.currentBall.getFrameWidth() / 2 - blastWidth / 2),
                                                               row * (this.currentBall.getFrameWidth() - 2) + this.boardTop + (this.currentBall.getFrameWidth() / 2 - blastHeight / 2), 3, 1, 0,
                                                               row, col);
                                } else {
                                    blast = new AnimatedSprite(this.blastImage, col * this.currentBall.getFrameWidth() + this.boardLeft +
                                                               this.currentBall.getFrameWidth() / 2 + (this.currentBall.getFrameWidth() / 2 - blastWidth / 2),
                                                               row * (this.currentBall.getFrameWidth() - 2) + this.boardTop + (this.currentBall.getFrameWidth() / 2 - blastHeight / 2), 3, 1, 0,
                                                               row, col);
                                }

                                blast.useFlipFrames();
                                if (blastIndex < this.blastEffects.length) {
                                    this.blastEffects[blastIndex] = blast;
                                }

                                ++blastIndex;
                            }
                        }
                    }
                }
            }

            // busy pauses handleKey's game logic until render has played the blasts and clears it.
            busy = true;
            this.comboVisible = true;
            this.comboCount = matched;
            // currentBall still rests where it hit, because handleKey resets it to the shooter
            // only after placeBall returns.
            this.comboPosition[0] = this.currentBall.getPosX() + 3;
            this.comboPosition[1] = this.currentBall.getPosY();
        }

        // Dropping the map makes the next placement build a fresh one that matches the new row
        // widths.
        this.visitedGrid = null;
        if (this.dropMode) {
            System.out.println("处理泡泡掉落");
            // The floating check starts three rows above currentBall's recorded grid row, clamped
            // at row 0, and runs down to the bottom row.
            int firstRow = this.currentBall.getGridRow() - 3 <= 0 ? 0 : this.currentBall.getGridRow() - 3;

            for (int row = this.rowCount - 1; row >= firstRow; --row) {
                if (this.grid[row] != null) {
                    for (int col = 0; col < this.grid[row].length; ++col) {
                        // isFloating looks only at rows above, so clearing a cell here does not
                        // change the answer for the rows still to be checked above it.
                        if (this.grid[row][col] != 0 && this.isFloating(row, col)) {
                            // Allocated on first use with the current row widths, so falling
                            // colours keep their columns for drawing.
                            if (this.fallingGrid == null) {
                                this.fallingGrid = new int[this.rowCount][];

                                for (int fallingRow = 0; fallingRow < this.rowCount; ++fallingRow) {
                                    this.fallingGrid[fallingRow] = new int[this.grid[fallingRow].length];
                                }
                            }

                            // Moving the colour out of grid and into fallingGrid makes the ball
                            // leave the board and appear in the falling animation.
                            this.fallingGrid[row][col] = this.grid[row][col];
                            this.grid[row][col] = 0;
                        }
                    }
                }
            }
        }

        System.out.println("finsh search");
        boolean found = false;
        // After a clear, the sprites are rebuilt from grid. Otherwise only the new ball needs a
        // sprite, because nothing else moved.
        if (this.dropMode) {
            this.rebuildBalls();
        } else {
            int[] target = this.targetCell;
            int cellWidth = this.ballSprites.getWidth() / 7;
            int cellHeight = this.ballSprites.getHeight() / 6;
            AnimatedSprite ball;
            if (this.grid[target[0]].length == this.columnCount) {
                ball = new AnimatedSprite(this.ballSprites, target[1] * cellWidth + this.boardLeft, target[0] * (cellHeight - 2) + this.boardTop, 7, 6, target[2] - 1,
                                          target[0], target[1]);
            } else {
                ball = new AnimatedSprite(this.ballSprites, target[1] * cellWidth + this.boardLeft + cellWidth / 2, target[0] * (cellHeight - 2) + this.boardTop, 7, 6, target[2] - 1,
                                          target[0], target[1]);
            }

            // The new ball is marked with playingOnce, the same flag checkCollision sets on the
            // shot ball when it settles.
            ball.playingOnce = true;
            this.balls.addElement(ball);
        }

        if (this.dropMode) {
            // trim empty rows at the bottom
            for (int row = this.grid.length - 1; row >= 0; --row) {
                if (this.grid[row] != null) {
                    for (int col = 0; col < this.grid[row].length; ++col) {
                        if (this.grid[row][col] != 0) {
                            found = true;
                            break;
                        }
                    }

                    // rowCount becomes one past the lowest row that still holds a ball, and every
                    // slot below is set to null. If no ball remains at all, rowCount and the rows
                    // stay as they are.
                    if (found) {
                        this.rowCount = row + 1;

                        for (int emptyRow = this.rowCount; emptyRow < this.grid.length; ++emptyRow) {
                            this.grid[emptyRow] = null;
                        }
                        break;
                    }
                }
            }
        }

        // Reset here so the next placement starts in counting mode.
        this.dropMode = false;
    }

    /**
     * Reports whether a ball is disconnected from the ceiling, following only its two upper
     * neighbours. An empty or off-board side counts as free, and an occupied side is free only if
     * that ball is itself floating. Row 0 is never floating, so any chain of occupied upper
     * neighbours that reaches the ceiling holds the ball up.
     */
    private boolean isFloating(int row, int col) {
        boolean leftFree = false;
        boolean rightFree = false;

        for (int side = 0; side < 2; ++side) {
            if (side == 0) {
                // In row 0 the sides stay false, which anchors every ball in the top row.
                if (row - 1 >= 0) {
                    // For a full-width row, the upper-left neighbour is column col - 1 in the
                    // shorter row above. Column 0 has no such neighbour and counts as free.
                    if (this.grid[row].length == this.columnCount) {
                        if (col - 1 >= 0) {
                            if (this.grid[row - 1][col - 1] != 0) {
                                leftFree = this.isFloating(row - 1, col - 1);
                            } else {
                                leftFree = true;
                            }
                        } else {
                            leftFree = true;
                        }
                    } else if (col < this.grid[row - 1].length) {
                        // For a short row, the upper-left neighbour is the same column in the full
                        // row above.
                        if (this.grid[row - 1][col] != 0) {
                            leftFree = this.isFloating(row - 1, col);
                        } else {
                            leftFree = true;
                        }
                    } else {
                        leftFree = true;
                    }
                }
            } else if (row - 1 >= 0) {
                // For a full-width row, the upper-right neighbour is the same column in the short
                // row above. The last column falls outside that row and counts as free.
                if (this.grid[row].length == this.columnCount) {
                    if (col < this.grid[row - 1].length) {
                        if (this.grid[row - 1][col] != 0) {
                            rightFree = this.isFloating(row - 1, col);
                        } else {
                            rightFree = true;
                        }
                    } else {
                        rightFree = true;
                    }
                } else if (col + 1 < this.grid[row - 1].length) {
                    // For a short row, the upper-right neighbour is column col + 1 in the full row
                    // above.
                    if (this.grid[row - 1][col + 1] != 0) {
                        rightFree = this.isFloating(row - 1, col + 1);
                    } else {
                        rightFree = true;
                    }
                } else {
                    rightFree = true;
                }
            }
        }

        // For example, a row-2 ball whose two row-1 neighbours are empty is floating. If one of
        // those neighbours is occupied and touches an occupied row-0 cell, the ball is held.
        if (leftFree && rightFree) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Recursive flood fill that marks every cell connected to cell with the colour cell[2] in
     * visitedGrid. The start cell is marked only when it has at least one matching neighbour, so a
     * lone ball leaves the map all zero. It moves cell[0] and cell[1] as it walks and puts them
     * back before returning.
     */
    private void searchMatches(int[] cell) {
        int startRow = cell[0];
        int startCol = cell[1];

        // Checks the six hex neighbours in order: left, right, upper-left, upper-right,
        // lower-left, lower-right. The row offsets depend on whether the current row is full
        // width.
        for (int direction = 0; direction < 6; ++direction) {
            // A recursive call leaves cell at the neighbour it started from, so each direction
            // first resets it to this call's start.
            cell[0] = startRow;
            cell[1] = startCol;
            switch (direction) {
                case 0:
                    System.out.println("向左搜索");
                    // A neighbour already marked with this colour is skipped, which stops the
                    // recursion from going round in loops.
                    if (cell[0] >= 0 && cell[1] - 1 >= 0 && this.visitedGrid[cell[0]][cell[1] - 1] != cell[2]) {
                        System.out.println("没向左搜索");
                        if (this.grid[cell[0]][cell[1] - 1] == cell[2]) {
                            // The neighbour and the current cell are both marked before recursing,
                            // so the current cell is never revisited.
                            this.visitedGrid[cell[0]][cell[1] - 1] = cell[2];
                            this.visitedGrid[cell[0]][cell[1]] = cell[2];
                            --cell[1];
                            System.out.println("向左搜索 有结果");
                            this.searchMatches(cell);
                        }
                    }
                    break;
                case 1:
                    System.out.println("向右搜索");
                    if (cell[0] >= 0 && cell[1] + 1 < this.grid[cell[0]].length && this.visitedGrid[cell[0]][cell[1] + 1] != cell[2]) {
                        System.out.println("没向右搜索");
                        if (this.grid[cell[0]][cell[1] + 1] == cell[2]) {
                            this.visitedGrid[cell[0]][cell[1] + 1] = cell[2];
                            this.visitedGrid[cell[0]][cell[1]] = cell[2];
                            ++cell[1];
                            System.out.println("向右搜索 有结果");
                            this.searchMatches(cell);
                        }
                    }
                    break;
                case 2:
                    System.out.println("向左上搜索");
                    if (cell[0] - 1 >= 0) {
                        // From a full row, upper-left is column col - 1 of the shorter row above.
                        if (this.grid[cell[0]].length == this.columnCount) {
                            if (cell[1] - 1 >= 0 && this.visitedGrid[cell[0] - 1][cell[1] - 1] != cell[2]) {
                                System.out.println("8列 没 向左上搜索");
                                if (this.grid[cell[0] - 1][cell[1] - 1] == cell[2]) {
                                    this.visitedGrid[cell[0] - 1][cell[1] - 1] = cell[2];
                                    this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                    --cell[0];
                                    --cell[1];
                                    System.out.println("8列 向左上搜索  有结果");
                                    this.searchMatches(cell);
                                }
                            }
                        } else if (this.visitedGrid[cell[0] - 1][cell[1]] != cell[2]) {
                            System.out.println("7列  没向左上搜索");
                            // From a short row, upper-left is the same column of the full row
                            // above.
                            if (this.grid[cell[0] - 1][cell[1]] == cell[2]) {
                                this.visitedGrid[cell[0] - 1][cell[1]] = cell[2];
                                this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                --cell[0];
                                System.out.println("7列  向左上搜索 有结果");
                                this.searchMatches(cell);
                            }
                        }
                    }
                    break;
                case 3:
                    System.out.println("向右上搜索");
                    if (cell[0] - 1 >= 0) {
                        if (this.grid[cell[0]].length == this.columnCount) {
                            // From a full row, upper-right is the same column above. The last
                            // column is excluded because the shorter row has no cell there.
                            if (cell[1] < this.columnCount - 1 && this.visitedGrid[cell[0] - 1][cell[1]] != cell[2]) {
                                System.out.println("8列  没向右上搜索");
                                if (this.grid[cell[0] - 1][cell[1]] == cell[2]) {
                                    this.visitedGrid[cell[0] - 1][cell[1]] = cell[2];
                                    this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                    --cell[0];
                                    System.out.println("8列  向右上搜索  有结果");
                                    this.searchMatches(cell);
                                }
                            }
                        } else if (cell[1] + 1 < this.columnCount && this.visitedGrid[cell[0] - 1][cell[1] + 1] != cell[2]) {
                            System.out.println("7列 没 向右上搜索");
                            // From a short row, upper-right is column col + 1 of the full row
                            // above.
                            if (this.grid[cell[0] - 1][cell[1] + 1] == cell[2]) {
                                this.visitedGrid[cell[0] - 1][cell[1] + 1] = cell[2];
                                this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                --cell[0];
                                ++cell[1];
                                System.out.println("7列 向右上搜索 有结果");
                                this.searchMatches(cell);
                            }
                        }
                    }
                    break;
                case 4:
                    System.out.println("向左下搜索");
                    // Downward moves need an existing row below, within rowCount.
                    if (cell[0] >= 0 && cell[0] + 1 < this.rowCount) {
                        if (this.grid[cell[0]].length == this.columnCount) {
                            // From a full row, lower-left is column col - 1 of the shorter row
                            // below.
                            if (cell[1] - 1 >= 0 && this.visitedGrid[cell[0] + 1][cell[1] - 1] != cell[2]) {
                                System.out.println("8列  没向左下搜索");
                                if (this.grid[cell[0] + 1][cell[1] - 1] == cell[2]) {
                                    this.visitedGrid[cell[0] + 1][cell[1] - 1] = cell[2];
                                    this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                    ++cell[0];
                                    --cell[1];
                                    System.out.println("8列  向左下搜索  有结果");
                                    this.searchMatches(cell);
                                }
                            }
                        } else if (cell[1] < this.grid[cell[0] + 1].length && this.visitedGrid[cell[0] + 1][cell[1]] != cell[2]) {
                            System.out.println("7列  没 向左下搜索");
                            // From a short row, lower-left is the same column of the full row
                            // below.
                            if (this.grid[cell[0] + 1][cell[1]] == cell[2]) {
                                this.visitedGrid[cell[0] + 1][cell[1]] = cell[2];
                                this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                ++cell[0];
                                System.out.println("7列   向左下搜索 有结果");
                                this.searchMatches(cell);
                            }
                        }
                    }
                    break;
                case 5:
                    System.out.println("向右下搜索");
                    if (cell[0] >= 0 && cell[0] + 1 < this.rowCount) {
                        if (this.grid[cell[0]].length == this.columnCount) {
                            // From a full row, lower-right is the same column below, again leaving
                            // out the last column.
                            if (cell[1] < this.columnCount - 1 && this.visitedGrid[cell[0] + 1][cell[1]] != cell[2]) {
                                System.out.println("8列  没向右下搜索");
                                if (this.grid[cell[0] + 1][cell[1]] == cell[2]) {
                                    this.visitedGrid[cell[0] + 1][cell[1]] = cell[2];
                                    this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                    ++cell[0];
                                    System.out.println("8列  向右下搜索 有结果");
                                    this.searchMatches(cell);
                                }
                            }
                        } else if (cell[1] + 1 < this.grid[cell[0] + 1].length && this.visitedGrid[cell[0] + 1][cell[1] + 1] != cell[2]) {
                            System.out.println("7列  没向右下搜索");
                            // From a short row, lower-right is column col + 1 of the full row
                            // below.
                            if (this.grid[cell[0] + 1][cell[1] + 1] == cell[2]) {
                                this.visitedGrid[cell[0] + 1][cell[1] + 1] = cell[2];
                                this.visitedGrid[cell[0]][cell[1]] = cell[2];
                                ++cell[0];
                                ++cell[1];
                                System.out.println("7列  向右下搜索 有结果");
                                this.searchMatches(cell);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Restores the caller's coordinates so targetCell is unchanged after the whole search.
        cell[0] = startRow;
        cell[1] = startCol;
    }

    /**
     * Decides where the flying ball settles: next to the first board ball it overlaps, or in row 0
     * once it rises above boardTop. The chosen cell goes into targetCell and shotPending is set.
     * The ball is checked against the list from the end, and the first overlap found wins.
     */
    private void checkCollision() {
        boolean placed = false;
        if (this.balls.size() > 0) {
            for (int index = this.balls.size() - 1; index >= 0; --index) {
                AnimatedSprite ball = (AnimatedSprite) this.balls.elementAt(index);
                if (this.currentBall.collidesWith(ball)) {
                    System.out.println("Collision");
                    // Centres are compared to pick the side of the hit. The hit counts as below
                    // when the vertical gap is at least the horizontal one and the shot is lower
                    // than the ball.
                    int shotX = this.currentBall.getCenter()[0];
                    int shotY = this.currentBall.getCenter()[1];
                    int ballX = ball.getCenter()[0];
                    int ballY = ball.getCenter()[1];
                    int distanceX = Math.abs(shotX - ballX);
                    int distanceY = Math.abs(shotY - ballY);
                    // The shot is left of the ball's centre.
                    if (shotX < ballX) {
                        System.out.println("*****在泡泡左边");
                        // Lower-left hit: the target goes to the row below the ball.
                        if (distanceX <= distanceY && shotY > ballY) {
                            System.out.println("*********在左下角");
                            this.targetCell[0] = ball.getGridRow() + 1;
                            // Below a full row, the lower-left cell is column col - 1, clamped to
                            // 0 at the wall.
                            if (this.grid[ball.getGridRow()].length == this.columnCount) {
                                if (ball.getGridColumn() - 1 < 0) {
                                    this.targetCell[1] = 0;
                                } else {
                                    this.targetCell[1] = ball.getGridColumn() - 1;
                                }
                            } else if (ball.getGridRow() + 1 >= this.rowCount ||
                                       this.grid[ball.getGridRow() + 1][ball.getGridColumn()] == 0) {
                                // Below a short row, the lower-left cell has the same column, used
                                // only when the row below is missing or that cell is empty.
                                this.targetCell[1] = ball.getGridColumn();
                            }
                        } else {
                            System.out.println("*********在左边");
                            // Side hit from the left: the target is the empty cell to the left in
                            // the same row, if there is one.
                            this.targetCell[0] = ball.getGridRow();
                            // At the left wall the ball goes to column 0, one row lower when
                            // column 0 of this row is occupied.
                            if (ball.getGridColumn() - 1 < 0) {
                                if (this.grid[ball.getGridRow()][0] != 0) {
                                    this.targetCell[0] = ball.getGridRow() + 1;
                                }

                                this.targetCell[1] = 0;
                            } else if (this.grid[ball.getGridRow()][ball.getGridColumn() - 1] == 0) {
                                this.targetCell[1] = ball.getGridColumn() - 1;
                            } else {
                                // When the left cell is taken, the ball drops to the lower-left
                                // cell: column col - 1 under a full row, the same column under a
                                // short row.
                                this.targetCell[0] = ball.getGridRow() + 1;
                                if (this.grid[ball.getGridRow()].length == this.columnCount) {
                                    this.targetCell[1] = ball.getGridColumn() - 1;
                                } else {
                                    this.targetCell[1] = ball.getGridColumn();
                                }
                            }
                        }

                        // Ends the loop at the first overlapping ball, so the right-side code
                        // below is not reached.
                        placed = true;
                        break;
                    }

                    System.out.println("*********在泡泡右边");
                    // Lower-right hit: the target goes to the row below the ball.
                    if (distanceX <= distanceY && shotY > ballY) {
                        System.out.println("*********在右下角");
                        this.targetCell[0] = ball.getGridRow() + 1;
                        if (this.grid[ball.getGridRow()].length == this.columnCount) {
                            // Under a full row, the lower-right cell has the same column, used
                            // when it is inside the short row and the row below is missing or that
                            // cell is empty.
                            if (ball.getGridColumn() <= this.columnCount - 2 &&
                                (ball.getGridRow() + 1 >= this.rowCount || this.grid[ball.getGridRow() + 1][ball.getGridColumn()] == 0)) {
                                this.targetCell[1] = ball.getGridColumn();
                            } else if (ball.getGridRow() + 1 < this.rowCount &&
                                       this.grid[ball.getGridRow() + 1][ball.getGridColumn() - 1] != 0) {
                                // When the lower-left cell below is already taken, the ball goes
                                // two rows down in the same column.
                                this.targetCell[0] = ball.getGridRow() + 2;
                                this.targetCell[1] = ball.getGridColumn();
                            } else {
                                this.targetCell[1] = ball.getGridColumn() - 1;
                            }
                        } else if (ball.getGridRow() + 1 >= this.rowCount ||
                                   this.grid[ball.getGridRow() + 1][ball.getGridColumn() + 1] == 0) {
                            // Under a short row, the lower-right cell is column col + 1 of the
                            // full row below, used when it is free.
                            this.targetCell[1] = ball.getGridColumn() + 1;
                        }
                    } else {
                        System.out.println("*********在右边");
                        // Side hit from the right: the target is the free cell to the right in the
                        // same row.
                        this.targetCell[0] = ball.getGridRow();
                        // When that cell is taken, the ball goes to the lower-right cell: the same
                        // column under a full row, or col + 1 under a short row.
                        if (ball.getGridColumn() + 1 < this.grid[ball.getGridRow()].length) {
                            if (this.grid[ball.getGridRow()][ball.getGridColumn() + 1] == 0) {
                                this.targetCell[1] = ball.getGridColumn() + 1;
                            } else if (this.grid[ball.getGridRow()].length == this.columnCount) {
                                this.targetCell[0] = ball.getGridRow() + 1;
                                this.targetCell[1] = ball.getGridColumn();
                            } else {
                                this.targetCell[0] = ball.getGridRow() + 1;
                                this.targetCell[1] = ball.getGridColumn() + 1;
                            }
                        } else if (this.grid[ball.getGridRow()].length == this.columnCount) {
                            // At the right wall, the ball goes to the last column of the row
                            // below: columnCount - 2 under a full row, columnCount - 1 under a
                            // short row.
                            this.targetCell[0] = ball.getGridRow() + 1;
                            this.targetCell[1] = this.columnCount - 2;
                        } else {
                            this.targetCell[0] = ball.getGridRow() + 1;
                            this.targetCell[1] = this.columnCount - 1;
                        }
                    }

                    placed = true;
                    break;
                }
            }
        }

        // A shot that misses every ball and rises above boardTop sticks to row 0.
        if (this.currentBall.getPosY() < this.boardTop && !placed) {
            System.out.println("第一行  " + this.currentBall.getPosY());
            placed = true;
            int frameWidth = this.currentBall.getFrameWidth();
            int centerX = this.currentBall.getPosX() + frameWidth / 2;
            if (this.grid[0].length == this.columnCount) {
                // The column comes from the ball's centre. With boardLeft 10, 24-pixel frames and
                // centre x 70, it is (70 - 10) / 24 = 2.
                int col = (centerX - this.boardLeft) / frameWidth;
                System.out.println("t " + col);
                this.targetCell[0] = 0;
                if (this.grid[0][col] == 0) {
                    this.targetCell[1] = col;
                }
            } else {
                int col;
                // For a short top row, half a frame is taken off first and the column is clamped
                // to the last short cell. The same centre gives (70 - 10 - 12) / 24 = 2.
                if ((col = (centerX - this.boardLeft - frameWidth / 2) / frameWidth) > this.columnCount - 2) {
                    col = this.columnCount - 2;
                }

                this.targetCell[0] = 0;
                if (this.grid[0][col] == 0) {
                    this.targetCell[1] = col;
                }

                System.out.println("t " + col);
            }
        }

        // Stops the ball where it is. The actual placement waits for the next update tick.
        if (placed) {
            this.currentBall.stop();
            this.shotPending = true;
            this.currentBall.playingOnce = true;
            // The sprite row is 0-based and grid colours are 1-based, so 1 is added.
            this.targetCell[2] = this.currentBall.getRow() + 1;
            System.out.println("add_Ball_Station[0]   " + this.targetCell[0]);
            System.out.println("add_Ball_Station[1]   " + this.targetCell[1]);
        }

    }

    /**
     * Sets the row-drop interval and the colour count from menu.level.
     */
    private void updateDifficulty() {
        // Each level shortens the interval by 50 ticks; level 4 gives 800.
        this.dropInterval = 1000 - this.menu.level * 50;
        // Levels 0-1 use 4 colours, 2-3 use 5, 4-5 use 6 and 6-9 use 7. Any level above 9 uses
        // maxColorCount.
        switch (this.menu.level) {
            case 0:
            case 1:
                this.colorCount = 4;
                break;
            case 2:
            case 3:
                this.colorCount = 5;
                break;
            case 4:
            case 5:
                this.colorCount = 6;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                this.colorCount = 7;
                break;
            default:
                break;
        }

        if (this.menu.level > 9) {
            this.colorCount = this.maxColorCount;
        }

    }

    /**
     * Per-tick update, fed the current key code, with 0 meaning no key. It handles aiming, firing,
     * restart and quit in layer 3, or typing while name entry is open. In layer 3 it then runs
     * music, the score check, level-up, row drops, the shake, ball flight and placement.
     */
    public final void handleKey(int keyCode) {
        // The shared frame counter also advances here, so gameplay timings count both updates and
        // renders.
        frame++;
        this.keyCode = keyCode;
        // Releasing all keys clears handledKey, so a key that was locked out below can act again
        // on its next press.
        if (this.keyCode == 0) {
            handledKey = 0;
        }

        // Requests a garbage collection every 200 frames.
        if (frame % 200 == 0) {
            System.gc();
        }

        // handledKey blocks only the press that was recorded. Aim and fire presses are not
        // recorded, so holding an aim key keeps turning by 3 degrees per tick.
        if (this.keyCode != handledKey && !this.nameEntryOpen) {
            switch (this.getLayer()) {
                case 3:
                    if (!this.gameOver) {
                        // Fires only when no ball is flying. The shot takes the current aimAngle
                        // and shotSpeed.
                        if ((this.keyCode == -5 || this.keyCode == Canvas.KEY_NUM5) &&
                            !this.gameOver && !this.ballInFlight) {
                            this.shooterFlipped = true;
                            this.ballInFlight = true;
                            this.currentBall.setVelocity(this.aimAngle, this.shotSpeed);
                        }

                        // The angle moves in steps of 3 from 90, so it stops at exactly 21 going
                        // left and 159 going right.
                        if ((this.keyCode == Canvas.KEY_NUM4 || this.keyCode == -3) && this.aimAngle > 21) {
                            this.aimAngle -= 3;
                        }

                        if ((this.keyCode == Canvas.KEY_NUM6 || this.keyCode == -4) && this.aimAngle < 159) {
                            this.aimAngle += 3;
                        }
                    } else if (this.keyCode == -203) {
                        // After game over this code restarts the round through the ready banner in
                        // layer 2.
                        this.startGame();
                        this.setLayer(2);
                    }

                    // Stops the music and hands control back to the menu screen. The key is
                    // recorded in handledKey so the same press is not handled again.
                    if (this.keyCode == -202) {
                        if (this.music != null) {
                            this.music.stopPlayer();
                        }

                        this.setLayer(4);
                        this.canvas.menuScreen.setLayer(10);
                        this.canvas.setState(4);
                        handledKey = this.keyCode;
                    }
                    break;
                default:
                    break;
            }
        } else if (this.nameEntryOpen) {
            // The multi-tap helper is created on the first key while name entry is open.
            if (this.textEntry == null) {
                this.textEntry = new MultiTapInput();
            }

            try {
                if (this.keyCode != 0) {
                    switch (this.keyCode) {
                        case -203:
                            // This code removes the last character of the name.
                            this.menu.playerName = this.textEntry.backspace();
                            this.canvas.keyReleased(0);
                            break;
                        case -202:
                        case -5:
                            // Either code closes name entry and shows the table. The score is
                            // inserted once, as soon as it is at least one existing entry, and the
                            // table is rebuilt.
                            this.nameEntryOpen = false;
                            this.scoresShown = true;
                            this.canvas.keyReleased(0);
                            for (int index = 0; index < this.menu.scores.length; ++index) {
                                if (this.menu.score >= this.menu.scores[index]) {
                                    this.menu.insertScore();
                                    this.menu.initHighScores();
                                    break;
                                }
                            }
                            break;
                        default:
                            // Names are capped at 6 characters; longer input is ignored.
                            if (this.menu.playerName.length() < 6) {
                                this.menu.playerName = this.textEntry.press(this.keyCode);
                            }

                            // Every handled key in name entry ends with keyReleased(0) on the
                            // canvas, the same call the shooter reload uses.
                            this.canvas.keyReleased(0);
                            break;
                    }
                }
            } catch (Exception ex) {
            }
        } else if (this.textEntry != null) {
            // The helper is dropped once name entry is over, so the next entry starts fresh.
            this.textEntry = null;
            System.gc();
        }

        // Releasing the key returns the shooter to its normal frame.
        if (this.keyCode == 0) {
            this.shooterFlipped = false;
        }

        switch (this.getLayer()) {
            case 3:
                // Music is created and started on the first tick with sound on. Later ticks call
                // playAtVolume again with the current volume, and turning sound off releases the
                // player.
                if (Main.GameCanvas.soundOn) {
                    if (this.music == null) {
                        this.music = new Main.MusicPlayer();
                        this.music.loadMidi("/Music/MusicSetting.mid");
                        this.music.playAtVolume(Main.GameCanvas.volume, -1);
                    } else {
                        this.music.playAtVolume(Main.GameCanvas.volume, 500);
                    }
                } else if (this.music != null) {
                    this.music.stopPlayer();
                    this.music = null;
                    System.gc();
                }

                // frame is reset to 0 at game over, so name entry opens about 100 frames later,
                // and only when the score is at least one table entry.
                if (this.gameOver && frame > 100 && !this.scoresShown) {
                    for (int index = 0; index < this.menu.scores.length; ++index) {
                        if (this.menu.score >= this.menu.scores[index]) {
                            this.nameEntryOpen = true;
                        }
                    }
                }

                // All game logic waits while busy is set by a blast or while the game is over.
                if (!busy && !this.gameOver) {
                    ++this.dropTimer;
                    byte level = this.menu.level;
                    byte maxLevel = this.menu.maxLevel;
                    int nextLevel = level;
                    ++nextLevel;
                    int gained;
                    // The level rises by score / (240 × (level + 1)²). At level 0, 250 points
                    // gives 1 level; at level 1 the next one needs 960.
                    if ((gained = this.menu.score / (nextLevel * 240 * nextLevel)) > 0) {
                        this.levelUpVisible = true;
                        System.out.println("level " + (level + gained));
                    }

                    int newLevel;
                    // The level is clamped at the menu's maximum before it is stored back as a
                    // byte.
                    if ((newLevel = level + gained) >= maxLevel) {
                        newLevel = maxLevel;
                    }

                    this.menu.level = (byte) newLevel;
                    this.updateDifficulty();
                    // When the interval runs out, a new row is pushed in at the ceiling and the
                    // timer restarts.
                    if (this.dropTimer > this.dropInterval) {
                        this.dropTimer = 0;
                        this.addRow();
                    }

                    // The game ends once rowCount reaches maxRows. Every sprite switches to its
                    // alternate frames, and frame and animX reset for the game-over delay and the
                    // image reveal.
                    if (this.rowCount > this.maxRows - 1) {
                        this.gameOver = true;
                        this.animX = 0;
                        frame = 0;

                        for (int index = 0; index < this.balls.size(); ++index) {
                            ((AnimatedSprite) this.balls.elementAt(index)).useAltFrames(true);
                        }

                        this.currentBall.useAltFrames(true);
                        return;
                    }

                    // shake the board as the next row drop comes close
                    if (this.dropTimer > this.dropInterval / 10 << 3) {
                        // The shake starts after 8/10 of the interval, at tick 800 of 1000.
                        // wobbleX flips sign during the first 5 ticks of every 50, and wobbleY
                        // during the first 5 of every 60.
                        if (this.dropTimer % 50 < 5) {
                            if (this.wobbleX == 0) {
                                this.wobbleX = 1;
                            }

                            this.wobbleX = -this.wobbleX;
                        } else {
                            this.wobbleX = 0;
                        }

                        if (this.dropTimer % 60 < 5) {
                            if (this.wobbleY == 0) {
                                this.wobbleY = 1;
                            }

                            this.wobbleY = -this.wobbleY;
                        } else {
                            this.wobbleY = 0;
                        }
                    }

                    // The ball moves inside the board walls, then is checked for hits; a hit sets
                    // shotPending for the block below.
                    if (this.ballInFlight && this.currentBall != null) {
                        this.currentBall.move(this.boardLeft, this.boardWidth);
                        this.checkCollision();
                    }

                    // placeBall runs before the shooter is reset, because it reads currentBall's
                    // landing position for the combo text and its grid row for the floating check.
                    if (this.shotPending) {
                        this.placeBall(this.targetCell);
                        // The shooter takes the preview's colour, and the preview gets a new
                        // random colour within the current colour count.
                        this.currentBall.setRow(this.nextBall.getRow());
                        this.currentBall.setPosition(this.shooterX, this.shooterY);
                        this.ballInFlight = false;
                        this.nextBall.setRow(Main.GameCanvas.randomRange(this.random, 0, this.colorCount - 1));
                        this.nextBall.setPosition(this.nextX, this.nextY);
                        this.shotPending = false;
                        this.canvas.keyReleased(0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the high-score panel centred on screen. It has a title frame, three column headers and
     * as many rank, name and score lines as fit. It is called from render every frame while
     * scoresShown is set.
     */
    private void drawHighScores() {
        this.menuBackgroundImage = Main.GameCanvas.loadImage(this.menuBackgroundImage, "/MenuRes/MenuSetting1.png");
        this.menuTitleImage = Main.GameCanvas.loadImage(this.menuTitleImage, "/MenuRes/MenuStr.png");
        int panelX = this.screenWidth / 2 - this.menuBackgroundImage.getWidth() / 2;
        int panelY = this.screenHeight / 2 - this.menuBackgroundImage.getHeight() / 2;
        Main.GameCanvas.resetClip(this.graphics);
        this.graphics.drawImage(this.menuBackgroundImage, panelX, panelY, 0);
        int titleWidth = this.menuTitleImage.getWidth();
        // The title sheet stacks 6 frames vertically. The clip and the -titleHeight offset show
        // only the second frame.
        int titleHeight = this.menuTitleImage.getHeight() / 6;
        int titleX = this.screenWidth / 2 - titleWidth / 2;
        panelY += 5;
        this.graphics.setClip(titleX, panelY, titleWidth, titleHeight);
        this.graphics.drawImage(this.menuTitleImage, titleX, panelY - titleHeight * 1, 0);
        Main.GameCanvas.resetClip(this.graphics);
        this.graphics.setColor(0xFF000000);
        int headerY = panelY + (titleHeight + 2);
        // The table spans the screen minus 15 pixels on each side, in three equal columns. A
        // 240-pixel screen gives 70-pixel columns starting at x 15.
        int tableWidth = this.screenWidth - 30;
        int columnWidth = tableWidth / 3;

        for (int header = 0; header < this.menu.scoreHeaders.length; ++header) {
            int textWidth = this.font.stringWidth(this.menu.scoreHeaders[header]);
            int textX = 15 + header * columnWidth + columnWidth / 2 - textWidth / 2;
            this.graphics.drawString(this.menu.scoreHeaders[header], textX, headerY, 0);
        }

        // Room for lines is the panel height minus two font lines and the title. Dividing it by
        // the font height gives visibleLines.
        int listHeight = this.menuBackgroundImage.getHeight() - (this.font.getHeight() << 1) - titleHeight - 2;
        int panelWidth = this.menuBackgroundImage.getWidth();
        this.visibleLines = listHeight / this.font.getHeight();
        int lineY = headerY + this.font.getHeight();
        // Lines are capped at the table size, so a tall panel never reads past the scores array.
        int lineCount = this.visibleLines > this.menu.scores.length ? this.menu.scores.length : this.visibleLines;

        for (int line = 0; line < lineCount; ++line) {
            // The line at menu.highlightIndex is drawn on a green band.
            if (line == this.menu.highlightIndex) {
                this.graphics.setColor(0xFF00FF00);
                this.graphics.fillRect(15, lineY, panelWidth - 2, this.font.getHeight());
            }

            this.graphics.setColor(0xFFFF0000);
            int rankWidth = this.font.stringWidth(line + 1 + "");
            int rankX = 15 + columnWidth / 2 - rankWidth / 2;
            this.graphics.drawString(line + 1 + "", rankX, lineY, 0);
            int nameWidth = this.font.stringWidth(this.menu.names[line]);
            int nameX = columnWidth + 15 + columnWidth / 2 - nameWidth / 2;
            this.graphics.drawString(this.menu.names[line], nameX, lineY, 0);
            int scoreWidth = this.font.stringWidth(this.menu.scores[line] + "");
            int scoreTextX = 15 + (columnWidth << 1) + columnWidth / 2 - scoreWidth / 2;
            this.graphics.drawString(this.menu.scores[line] + "", scoreTextX, lineY, 0);
            lineY += this.font.getHeight();
        }

    }

    /**
     * Draws the current layer. Layer 1 shows the loading bar and loads the game images. Layers 2
     * and 3 draw the board, the guide, the effects, the overlays and, in layer 2, the ready banner
     * that leads into layer 3.
     */
    public final void render() {
        switch (this.getLayer()) {
            case 1: {
                // Progress grows by 8 for each frame counted since the last reset.
                int progress = frame << 3;
                this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                this.graphics.setColor(0xFFFFFF);
                this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                this.loadingImage1 = Main.GameCanvas.loadImage(this.loadingImage1, "/Loading1.png");
                this.loadingImage2 = Main.GameCanvas.loadImage(this.loadingImage2, "/Loading2.png");
                int imageX = this.screenWidth / 2 - this.loadingImage1.getWidth() / 2;
                int imageY = this.screenHeight / 2 - this.loadingImage1.getHeight();
                this.graphics.drawImage(this.loadingImage1, imageX, imageY, 0);
                int barY = this.screenHeight / 2 + 5;
                // When drawProgressBar reports completion, the ready phase begins and a new round
                // starts.
                boolean loaded = Main.GameCanvas.drawProgressBar(this.graphics, imageX, barY, this.loadingImage1.getWidth(), 12, progress);
                barY += 12;
                int textX = this.screenWidth / 2 - this.loadingImage2.getWidth() / 2;
                this.graphics.drawImage(this.loadingImage2, textX, barY, 0);
                if (loaded) {
                    this.setLayer(2);
                    frame = 0;
                    busy = false;
                    this.startGame();
                }

                // The game images load once, on the first loading frame, because backgroundImage
                // is null only then.
                if (this.backgroundImage == null) {
                    this.backgroundImage = Main.GameCanvas.loadImage(this.backgroundImage, "/GameRes/GameSetting.png");
                    this.ballSprites = Main.GameCanvas.loadImage(this.ballSprites, "/GameRes/Balles.png");
                    this.shooterImage = Main.GameCanvas.loadImage(this.shooterImage, "/GameRes/FireRole.png");
                    this.digitImage = Main.GameCanvas.loadImage(this.digitImage, "/GameRes/Number.png");
                    this.blastImage = Main.GameCanvas.loadImage(this.blastImage, "/GameRes/BallBast.png");
                    this.leftSoftKeyImage = Main.GameCanvas.loadImage(this.leftSoftKeyImage, "/MenuRes/LeftSoftIm.png");
                    this.rightSoftKeyImage = Main.GameCanvas.loadImage(this.rightSoftKeyImage, "/MenuRes/RightSoftIm.png");
                    this.arrowheadImage = Main.GameCanvas.loadImage(this.arrowheadImage, "/GameRes/Arrowhead.png");
                }
                break;
            }
            case 2:
            case 3: {
                // The loading images are released on the first frame after loading ends.
                if (this.loadingImage1 != null) {
                    this.loadingImage1 = null;
                    this.loadingImage2 = null;
                    System.gc();
                }

                this.graphics.drawImage(this.backgroundImage, 0, 0, 0);
                if (!this.gameOver) {
                    this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // flashing red border when the board is nearly full
                    if (this.rowCount >= this.maxRows - 3 && frame % 50 <= 10) {
                        // Four 3-pixel red strips frame the screen. They show for 11 of every 50
                        // frames while the board is within 3 rows of full.
                        this.graphics.setColor(0xFFFF0000);
                        this.graphics.fillRect(0, 0, this.screenWidth, 3);
                        this.graphics.fillRect(0, this.screenHeight - 3, this.screenWidth, 3);
                        this.graphics.fillRect(0, 0, 3, this.screenHeight);
                        this.graphics.fillRect(this.screenWidth - 3, 0, 3, this.screenHeight);
                    }
                }

                // The score is drawn as five sprite digits.
                drawScore(this.graphics, this.digitImage, 5, this.menu.score, this.scoreX, this.scoreY);
                // The dotted aiming guide appears only below level 3 and while the ball waits on
                // the shooter.
                if (!this.ballInFlight && this.menu.level < 3) {
                    Main.GameCanvas.resetClip(this.graphics);
                    int angle = this.aimAngle;
                    int dotX = this.shooterX + this.currentBall.getFrameWidth() / 2 - this.ballSize / 2;
                    int dotY = this.shooterY;
                    int left = this.boardLeft;
                    int right = this.boardLeft + this.boardWidth;
                    int top = this.boardTop + 20;
                    int step = this.shotSpeed;
                    int dotSize = this.ballSize;
                    // Grid cells are tested only while a dot is no lower than rowCount frame
                    // heights below boardTop.
                    int bottom = this.boardTop + this.rowCount * this.currentBall.getFrameHeight();
                    boolean tracing = true;
                    int steps = 0;
                    // The division by 10000 turns the Trig results into pixel steps. If
                    // Trig.sin(90) returns 10000 as that scaling implies, aim 90 with step 16
                    // gives stepX 0 and stepY -16.
                    int stepX = -(Trig.cos(angle) * step / 10000);
                    int stepY = -(Trig.sin(angle) * step / 10000);
                    // Adding 2 makes each dot rise 2 pixels less than the raw step, so aim 90 with
                    // step 16 climbs 14 pixels per dot.
                    stepY += 2;

                    // trace the aiming guide until it reaches the top or a ball
                    while (tracing) {
                        // Each pass moves one step. The loop ends at boardTop + 20 or on reaching
                        // an occupied cell.
                        dotX += stepX;
                        dotY += stepY;
                        ++steps;
                        if (dotY <= top) {
                            tracing = false;
                        }

                        if (dotY <= bottom) {
                            int col = (dotX - this.boardLeft) / this.currentBall.getFrameWidth();
                            // Two columns are tested, one as for a full row and one with a
                            // half-cell shift as for a short row, so a ball in either kind of row
                            // stops the guide.
                            int shiftedCol = (dotX - this.boardLeft + this.currentBall.getFrameWidth() / 2) / this.currentBall.getFrameWidth();
                            int row;
                            // The row uses the same frameHeight - 2 step as the board sprites.
                            if ((row = (dotY - this.boardTop) / (this.currentBall.getFrameHeight() - 2)) < this.rowCount) {
                                // Both columns are clamped to the row's width because a short row
                                // has one cell fewer.
                                if (col >= this.grid[row].length) {
                                    col = this.grid[row].length - 1;
                                }

                                if (shiftedCol >= this.grid[row].length) {
                                    shiftedCol = this.grid[row].length - 1;
                                }

                                // A hit undoes the last step, so the final dot stays just short of
                                // the ball.
                                if (this.grid[row][col] != 0 || this.grid[row][shiftedCol] != 0) {
                                    tracing = false;
                                    dotX -= stepX;
                                    dotY -= stepY;
                                }
                            }
                        }

                        // At a wall the horizontal step reverses and the dot is clamped inside,
                        // matching the flying ball's bounce.
                        if (dotX <= left || dotX + dotSize >= right) {
                            stepX = -stepX;
                        }

                        if (dotX <= left) {
                            dotX = left;
                        }

                        if (dotX + dotSize >= right) {
                            dotX = right - dotSize;
                        }

                        // Only every second step after the second gets a yellow dot, which leaves
                        // gaps and keeps clear of the shooter.
                        if (steps % 2 == 0 && steps > 2) {
                            this.graphics.setColor(0xFFFFFF00);
                            this.graphics.fillArc(dotX, dotY, dotSize, dotSize, 0, 360);
                        }
                    }
                }

                // The digit strip holds 10 glyphs side by side. Each digit is drawn by clipping to
                // one glyph and shifting the strip left; level 12 shows glyph 1 and then glyph 2.
                int digitWidth = this.digitImage.getWidth() / 10;
                int digitHeight = this.digitImage.getHeight();
                this.graphics.setClip(this.levelX, this.levelY, digitWidth, digitHeight);
                this.graphics.drawImage(this.digitImage, this.levelX - this.menu.level / 10 % 10 * digitWidth, this.levelY, 0);
                int secondDigitX = this.levelX + digitWidth;
                this.graphics.setClip(secondDigitX, this.levelY, digitWidth, digitHeight);
                this.graphics.drawImage(this.digitImage, secondDigitX - this.menu.level % 10 * digitWidth, this.levelY, 0);
                // Board balls take the shake offsets; the shot and the preview are drawn later
                // without them.
                if (this.balls != null && this.balls.size() > 0) {
                    for (int index = 0; index < this.balls.size(); ++index) {
                        ((AnimatedSprite) this.balls.elementAt(index)).draw(this.graphics, this.wobbleX, this.wobbleY);
                    }
                }

                // The shooter image holds two frames side by side. Shifting it left by one frame
                // width shows the second frame after firing.
                int shooterWidth = this.shooterImage.getWidth() / 2;
                int shooterHeight = this.shooterImage.getHeight();
                int shooterImageX = this.boardLeft + this.boardWidth / 2 - shooterWidth / 2;
                int shooterImageY = this.screenHeight - shooterHeight - this.screenHeight / 100;
                this.graphics.setClip(shooterImageX, shooterImageY, shooterWidth, shooterHeight);
                if (this.shooterFlipped) {
                    this.graphics.drawImage(this.shooterImage, shooterImageX - shooterWidth, shooterImageY, 0);
                } else {
                    this.graphics.drawImage(this.shooterImage, shooterImageX, shooterImageY, 0);
                }

                Main.GameCanvas.resetClip(this.graphics);
                // The arrow is hidden while a ball is flying.
                if (!this.ballInFlight) {
                    boolean mirrored = false;
                    int arrowFrame;
                    if (this.aimAngle <= 90) {
                        // Each 3 degrees away from straight up is one frame. Aim 60 gives frame
                        // 10, and aim 120 gives frame 10 mirrored.
                        arrowFrame = (90 - this.aimAngle) / 3;
                    } else {
                        arrowFrame = (this.aimAngle - 90) / 3;
                        mirrored = true;
                    }

                    // The arrowhead sheet holds 24 frames, enough for 23 steps each side of 90
                    // degrees.
                    int arrowWidth = this.arrowheadImage.getWidth() / 24;
                    int arrowHeight = this.arrowheadImage.getHeight();
                    if (!mirrored) {
                        this.graphics.setClip(this.arrowX, this.arrowY, arrowWidth, arrowHeight);
                        this.graphics.drawImage(this.arrowheadImage, this.arrowX - arrowFrame * arrowWidth, this.arrowY, 0);
                    } else {
                        // Right-pointing angles reuse the same frames with a horizontal mirror,
                        // shifted by arrowWidth - arrowOffset.
                        this.graphics.drawRegion(this.arrowheadImage, arrowWidth * arrowFrame, 0, arrowWidth, arrowHeight, Sprite.TRANS_MIRROR, this.arrowX + (arrowWidth - this.arrowOffset), this.arrowY, 0);
                    }
                }

                // Each blast is drawn and advanced once per frame. After the fourth frame the
                // effects are dropped and busy is cleared, which resumes gameplay in handleKey.
                if (this.blastEffects != null) {
                    ++this.blastTimer;

                    for (int index = 0; index < this.blastEffects.length; ++index) {
                        this.blastEffects[index].draw(this.graphics, 0, 0);
                        this.blastEffects[index].advanceFrame();
                    }

                    if (this.blastTimer > 3) {
                        System.out.println(" drawBlast");
                        this.blastEffects = null;
                        System.gc();
                        busy = false;
                        this.blastTimer = 0;
                    }
                }

                // Counts the falling balls drawn this frame. Only the first one drawn is tested
                // for the end of the animation.
                int drawnCount = 0;
                if (this.fallingGrid != null) {
                    int cellWidth = this.ballSprites.getWidth() / 7;
                    int cellHeight = this.ballSprites.getHeight() / 6;
                    // One sprite is repositioned and recoloured for every falling ball instead of
                    // building one per cell.
                    AnimatedSprite fallingBall = new AnimatedSprite(this.ballSprites, cellWidth * 1 + this.boardLeft, 1 * (cellHeight - 2) + this.boardTop, 7, 6, 1, 1, 1);
                    // The speed starts at -1 and doubles each frame, so the balls first rise. Once
                    // it goes below minus half a ball height it restarts at 1 and keeps doubling
                    // downward. Whenever it exceeds shotSpeed it is pulled back to shotSpeed.
                    if (this.dropSpeed == 0) {
                        this.dropSpeed = -1;
                    }

                    if (this.dropSpeed < -this.currentBall.getFrameHeight() / 2) {
                        this.dropSpeed = 1;
                    }

                    if (this.dropSpeed > this.shotSpeed) {
                        this.dropSpeed = this.shotSpeed;
                    } else {
                        this.dropSpeed += this.dropSpeed;
                    }

                    this.dropOffset += this.dropSpeed;

                    fallLoop:
                    for (int row = 0; row < this.fallingGrid.length; ++row) {
                        // Rows are scanned from the top, so the first ball drawn is the highest of
                        // the falling ones.
                        for (int col = 0; col < this.fallingGrid[row].length; ++col) {
                            if (this.fallingGrid[row][col] != 0) {
                                // Short rows get the half-cell shift, as in rebuildBalls.
                                if (this.fallingGrid[row].length == this.columnCount) {
                                    fallingBall.setPosition(col * cellWidth + this.boardLeft, row * (cellHeight - 2) + this.boardTop);
                                } else {
                                    fallingBall.setPosition(col * cellWidth + this.boardLeft + cellWidth / 2, row * (cellHeight - 2) + this.boardTop);
                                }

                                fallingBall.setRow(this.fallingGrid[row][col] - 1);
                                fallingBall.draw(this.graphics, 0, this.dropOffset);
                                // The highest falling ball is tested; once it passes the bottom of
                                // the screen, every other falling ball is below it too. The
                                // animation state is then cleared so the next drop starts fresh.
                                if (++drawnCount <= 1 && this.dropOffset + fallingBall.getPosY() > this.screenHeight) {
                                    System.out.println("drawDownBall finsh ");
                                    this.fallingGrid = null;
                                    this.dropOffset = 0;
                                    this.dropSpeed = 0;
                                    break fallLoop;
                                }
                            }
                        }
                    }
                }

                this.currentBall.draw(this.graphics, 0, 0);
                this.nextBall.draw(this.graphics, 0, 0);
                // The "nX" combo text shows in the latter 4 of every 8 frames and disappears after
                // 21 frames.
                if (this.comboVisible) {
                    if (this.comboTimer % 8 > 3) {
                        Main.GameCanvas.resetClip(this.graphics);
                        this.graphics.setColor(0xFFFF0000);
                        this.graphics.drawString(this.comboCount + "X", this.comboPosition[0], this.comboPosition[1], 0);
                    }

                    ++this.comboTimer;
                    if (this.comboTimer > 20) {
                        this.comboTimer = 0;
                        this.comboVisible = false;
                    }
                }

                // The level-up image is loaded on demand, shown centred on the board for 36
                // frames, then released.
                if (this.levelUpVisible) {
                    this.levelUpImage = Main.GameCanvas.loadImage(this.levelUpImage, "/GameRes/UpLevelIm.png");
                    int levelUpWidth = this.levelUpImage.getWidth();
                    int levelUpHeight = this.levelUpImage.getHeight();
                    int levelUpX = this.boardLeft + (this.boardWidth / 2 - levelUpWidth / 2);
                    int levelUpY = this.screenHeight / 2 - levelUpHeight / 3;
                    this.graphics.setClip(levelUpX, levelUpY, levelUpWidth, levelUpHeight);
                    this.graphics.drawImage(this.levelUpImage, levelUpX, levelUpY, 0);
                    ++this.animFrame;
                    if (this.animFrame > 35) {
                        this.levelUpVisible = false;
                        this.animFrame = 0;
                        this.levelUpImage = null;
                        System.gc();
                    }
                }

                // The game-over image is revealed from the left, 6 pixels wider each frame, by
                // clipping to animX. The width is capped at the image width.
                if (this.gameOver && !this.nameEntryOpen) {
                    this.animX += 6;
                    this.gameOverImage = Main.GameCanvas.loadImage(this.gameOverImage, "/GameRes/GameOver.png");
                    int gameOverWidth = this.gameOverImage.getWidth();
                    int gameOverHeight = this.gameOverImage.getHeight();
                    int gameOverX = this.boardLeft + (this.boardWidth / 2 - gameOverWidth / 2);
                    int gameOverY = this.screenHeight / 2 - gameOverHeight / 2;
                    if (this.animX > gameOverWidth) {
                        this.animX = gameOverWidth;
                    }

                    this.graphics.setClip(gameOverX, gameOverY, this.animX, gameOverHeight);
                    this.graphics.drawImage(this.gameOverImage, gameOverX, gameOverY, 0);
                } else if (this.gameOverImage != null) {
                    this.gameOverImage = null;
                    System.gc();
                }

                // The menu images loaded by drawHighScores are released once the table is no
                // longer shown.
                if (this.scoresShown) {
                    this.drawHighScores();
                } else if (this.menuBackgroundImage != null) {
                    this.menuTitleImage = null;
                    this.menuBackgroundImage = null;
                    System.gc();
                }

                // Draws the name-entry panel: a title image, a score label with the five-digit
                // score, and a name label with the typed name and a cursor.
                if (this.nameEntryOpen) {
                    this.chooseSettingImage = Main.GameCanvas.loadImage(this.chooseSettingImage, "/MenuRes/ChooseSetting.png");
                    this.scoreStrImage1 = Main.GameCanvas.loadImage(this.scoreStrImage1, "/GameRes/ScoreStr1.png");
                    this.scoreStrImage2 = Main.GameCanvas.loadImage(this.scoreStrImage2, "/GameRes/ScoreStr2.png");
                    int panelX = this.screenWidth / 2 - this.chooseSettingImage.getWidth() / 2;
                    int panelY = this.screenHeight / 2 - this.chooseSettingImage.getHeight() / 2;
                    Main.GameCanvas.resetClip(this.graphics);
                    this.graphics.drawImage(this.chooseSettingImage, panelX, panelY, 0);
                    int titleWidth = this.scoreStrImage1.getWidth();
                    int titleHeight = this.scoreStrImage1.getHeight();
                    int titleY = panelY + this.screenHeight / 10;
                    int titleX = this.screenWidth / 2 - titleWidth / 2;
                    this.graphics.drawImage(this.scoreStrImage1, titleX, titleY, 0);
                    int scoreLineY = titleY + (titleHeight + this.screenHeight / 15);
                    int labelWidth = this.scoreStrImage2.getWidth();
                    // The label sheet stacks two frames: the score label on top and the name label
                    // below it.
                    int labelHeight = this.scoreStrImage2.getHeight() / 2;
                    // The label and the five score digits are centred together as one line, with a
                    // gap of one fifteenth of the screen height between them.
                    int labelX = this.screenWidth / 2 - (labelWidth + this.digitImage.getWidth() / 10 * 5 + this.screenHeight / 15) / 2;
                    this.graphics.setClip(labelX, scoreLineY, labelWidth, labelHeight);
                    this.graphics.drawImage(this.scoreStrImage2, labelX, scoreLineY, 0);
                    int valueX = labelX + (labelWidth + this.screenHeight / 15);
                    drawScore(this.graphics, this.digitImage, 5, this.menu.score, valueX, scoreLineY);
                    int nameLineY = scoreLineY + (labelHeight + 15);
                    this.graphics.setClip(labelX, nameLineY, labelWidth, labelHeight);
                    // The -labelHeight offset inside the clip shows the second label frame.
                    this.graphics.drawImage(this.scoreStrImage2, labelX, nameLineY - labelHeight, 0);
                    Main.GameCanvas.resetClip(this.graphics);
                    this.graphics.setColor(0xFFFF0000);
                    this.graphics.drawString(this.menu.playerName, valueX, nameLineY, 0);
                    int cursorX = valueX + this.font.stringWidth(this.menu.playerName);
                    // The cursor blinks, shown in 9 of every 20 frames.
                    if (frame % 20 > 10) {
                        this.graphics.drawString("|", cursorX, nameLineY, 0);
                    }
                } else if (this.chooseSettingImage != null) {
                    this.chooseSettingImage = null;
                    this.scoreStrImage1 = null;
                    this.scoreStrImage2 = null;
                    System.gc();
                }

                // Ready banner. The first frame slides down to the centre. The second frame then
                // slides to just above it and waits 25 frames while the first moves on down. Then
                // it falls off the screen and play begins in layer 3.
                if (this.getLayer() == 2) {
                    boolean arrived = false;
                    boolean leaving = false;
                    this.readyImage = Main.GameCanvas.loadImage(this.readyImage, "/GameRes/Ready.png");
                    int readyWidth = this.readyImage.getWidth();
                    int readyHeight = this.readyImage.getHeight() / 2;
                    // firstStopY centres one frame; secondStopY is one frame height above it.
                    int firstStopY = this.screenHeight / 2 - readyHeight / 2;
                    int secondStopY = this.screenHeight / 2 - readyHeight / 2 - readyHeight;
                    // animX at 0 means a fresh start, so both frames begin one frame height above
                    // the screen.
                    if (this.animX == 0) {
                        this.animX = -readyHeight;
                        this.animY = -readyHeight;
                    }

                    int readyX = this.boardLeft + (this.boardWidth / 2 - readyWidth / 2);
                    // The first frame holds at the centre until the second frame arrives at its
                    // stop.
                    if (this.animX >= firstStopY && this.animY < secondStopY) {
                        this.animX = firstStopY;
                        arrived = true;
                    } else {
                        // After that the first frame keeps falling 8 pixels per frame, and the
                        // 25-frame pause of the second frame is counted here.
                        this.animX += 8;
                        if (this.animY >= secondStopY) {
                            arrived = true;
                            ++this.animFrame;
                            if (this.animFrame >= 25) {
                                leaving = true;
                            }
                        }
                    }

                    this.graphics.setClip(readyX, this.animX, readyWidth, readyHeight);
                    this.graphics.drawImage(this.readyImage, readyX, this.animX, 0);
                    if (arrived) {
                        if (this.animY >= secondStopY && !leaving) {
                            this.animY = secondStopY;
                        } else {
                            // The second frame moves 8 pixels per frame, both on its way in and
                            // when leaving after the pause.
                            this.animY += 8;
                            if (this.animY > this.screenHeight) {
                                // When the second frame has left the screen, play begins, and the
                                // banner image and its counter are released.
                                this.setLayer(3);
                                this.animFrame = 0;
                                this.readyImage = null;
                            }
                        }

                        if (this.readyImage != null) {
                            this.graphics.setClip(readyX, this.animY, readyWidth, readyHeight);
                            // The clip window starts at animY and the image is drawn one frame
                            // higher, so only the second frame shows.
                            this.graphics.drawImage(this.readyImage, readyX, this.animY - readyHeight, 0);
                        }
                    }
                }

                // Which soft-key indicators show depends on the state: name entry after game over,
                // game over alone, or normal play.
                if (this.gameOver) {
                    if (this.nameEntryOpen) {
                        Main.GameCanvas.drawSideIndicators(this.graphics, Main.GameCanvas.active, this.leftSoftKeyImage, this.rightSoftKeyImage, 0, 2);
                    } else {
                        Main.GameCanvas.drawSideIndicators(this.graphics, Main.GameCanvas.active, this.leftSoftKeyImage, this.rightSoftKeyImage, 1, 1);
                    }
                } else {
                    Main.GameCanvas.drawSideIndicators(this.graphics, Main.GameCanvas.active, this.leftSoftKeyImage, this.rightSoftKeyImage, 1, -1);
                }
                break;
            }
            default:
                break;
        }

        // The frame counter advances after every draw, including the loading layer, which sets the
        // pace of the progress bar.
        ++frame;
    }

    /**
     * Draws value as exactly five digits from a strip of 10 glyphs, most significant first and
     * padded with leading zeros. Only the lowest five decimal digits appear.
     */
    private static void drawScore(Graphics graphics, Image image, int digits, int value, int x, int y) {
        int digitWidth = image.getWidth() / 10;
        int digitHeight = image.getHeight();

        for (int position = 0; position < 5; ++position) {
            int divisor = 1;

            // Builds the place value 10^(4 - position): 10000 for the first digit and 1 for the
            // last.
            for (int power = 1; 5 - position > power; ++power) {
                divisor *= 10;
            }

            // For value 1234 the digits come out as 0, 1, 2, 3, 4. Each is drawn by clipping to
            // one glyph cell and shifting the strip left by digit glyph widths.
            int digit = value / divisor % 10;
            graphics.setClip(x, y, digitWidth, digitHeight);
            graphics.drawImage(image, x - digit * digitWidth, y, 0);
            x += digitWidth;
        }

    }
}
