/*
 * MIDlet entry point: the constructor publishes the instance statically and makes a new GameCanvas
 * current, so the screen is set before startApp, which does nothing.
 */
package Main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMID extends MIDlet {

    public static GameMID instance;
    private GameCanvas gameCanvas;

    public GameMID() {
        instance = this;

        // Create the GameCanvas and set it current
        gameCanvas = new GameCanvas();
        Display display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void destroyApp(boolean unconditional) {
        // Ignores the flag and always ends the MIDlet.
        notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void startApp() {
    }
}
