/*
 * Serves as the base for screens drawn on a GameCanvas. The constructor stores the canvas and its
 * shared off-screen Graphics in static fields, copies the screen size, then calls the subclass
 * layout. Layer is a plain int the canvas sets and reads.
 */
package Main;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    /**
     * Static, so every widget shares the canvas and graphics of the one built last.
     */
    protected static GameCanvas canvas;
    protected static Graphics graphics;
    protected int keyCode;
    private int layer;
    public int screenWidth;
    public int screenHeight;
    public int frame;
    public Font font;
    public boolean busy = true;
    public static int handledKey;

    public Widget(GameCanvas gameCanvas) {
        Widget.canvas = gameCanvas;
        graphics = gameCanvas.graphics;

        this.screenWidth = GameCanvas.screenWidth;
        this.screenHeight = GameCanvas.screenHeight;

        // Runs before the subclass constructor body, so subclass field initializers have not yet
        // run inside layout.
        this.layout(screenWidth, screenHeight);
    }

    public final void setLayer(int layer) {
        this.layer = layer;
    }

    public final int getLayer() {
        return this.layer;
    }

    public abstract void layout(int w, int h);
}
