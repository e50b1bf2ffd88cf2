package app.core;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

import Main.GameCanvas;
import Main.GameMID;

/**
 * The game on MicroEmulator's phone with no window, in this JVM: the MIDlet is started by the
 * Headless launcher with the project's device, and keys are pressed on that device's buttons.
 */
final class Phone {

    static GameCanvas canvas;

    /** Starts GameMID once in this JVM and waits for the main menu. */
    static GameCanvas start() {
        // Started once per JVM. Test classes share the running MIDlet and its statics, so each
        // must return to the main menu.
        if (canvas == null) {
            // With the system class loader, the MIDlet and the tests see the same classes, so
            // GameMID.instance and statics such as GameMenuScreen.score are shared.
            Headless.main(new String[] {"--usesystemclassloader", "--classpath", "file:device/",
                    "--device", "bubble-phone/device.xml", "Main.GameMID"});
            waitFor("the main menu", () -> GameMID.instance != null && menu() != null && menu().getLayer() == 2, 15000);
            canvas = (GameCanvas) get(GameMID.instance, "gameCanvas");
        }
        return canvas;
    }

    static GameMenuScreen menu() {
        // Looked up on every call, because the canvas does not exist until the MIDlet has made it.
        // Null until then.
        GameCanvas c = (GameCanvas) get(GameMID.instance, "gameCanvas");
        return c == null ? null : c.menuScreen;
    }

    /** Presses and releases a button of the device, named as in its description (SOFT1, SELECT, 5...). */
    static void press(String button) {
        hold(button, 150);
    }

    static void hold(String button, int millis) {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        J2SEButton key = button(button);
        // '\0' sends no typed character, only the button.
        input.buttonPressed(key, '\0');
        sleep(millis);
        input.buttonReleased(key, '\0');
        // The pause after the release gives the game time to handle the key before the next press
        // or assertion.
        sleep(150);
    }

    /** Presses the button until the condition holds, at most twenty times. */
    static void pressUntil(String button, Condition condition) {
        // Checked before each press, so a condition that already holds presses nothing; the
        // twenty-first attempt fails.
        for (int i = 0; !condition.holds(); i++) {
            assertTrue("pressed " + button + " twenty times", i < 20);
            press(button);
        }
    }

    static J2SEButton button(String name) {
        for (Enumeration e = DeviceFactory.getDevice().getButtons().elements(); e.hasMoreElements();) {
            J2SEButton b = (J2SEButton) e.nextElement();
            if (b.getName().equals(name)) {
                return b;
            }
        }
        // An unknown name fails at once instead of pressing nothing.
        throw new IllegalArgumentException(name);
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition, long millis) {
        // Polls every 20 ms and fails as an assertion once the time runs out.
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void waitForMenuLayer(int layer) {
        waitFor("menu layer " + layer, () -> menu().getLayer() == layer, 5000);
    }

    /** Starts a game from the main menu and waits until it is in play. */
    static BubbleGame play() {
        waitForMenuLayer(2);
        pressUntil("RIGHT", () -> number(menu(), "selected") == 0);
        press("SELECT");
        waitFor("play", () -> canvas.gameScreen != null && canvas.gameScreen.getLayer() == 3, 10000);
        return canvas.gameScreen;
    }

    /** Leaves the game through the pause menu's third item, back to the main menu. */
    static void quitGame() {
        // Opens the pause menu unless it already shows, as it does after the game was hidden.
        if (number(canvas, "state") != 4 || menu().getLayer() != 10) {
            press("SOFT1");
            waitForMenuLayer(10);
        }
        pressUntil("UP", () -> number(menu(), "cursor") == 2);
        press("SELECT");
        waitForMenuLayer(2);
    }

    /** Sets the paused game's board to rows (grid values: colour + 1, 0 for empty). */
    static void setBoard(BubbleGame game, int[][] rows) {
        // Room for eleven rows, so a new row still fits; rows not given stay null. More than
        // eleven rows throws.
        int[][] grid = new int[11][];
        System.arraycopy(rows, 0, grid, 0, rows.length);
        set(game, "grid", grid);
        set(game, "rowCount", Integer.valueOf(rows.length));
        // The sprites are rebuilt from the grid, so the balls drawn match the new board.
        call(game, "rebuildBalls");
    }

    /** Ten rows, one short of the eleven that end the game, each with a ball at its left. */
    static int[][] almostFullBoard() {
        int[][] rows = new int[10][];
        for (int row = 0; row < rows.length; row++) {
            // Even rows hold 8 cells and odd rows 7.
            rows[row] = new int[row % 2 == 0 ? 8 : 7];
            rows[row][0] = 1;
        }
        return rows;
    }

    static int number(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    static boolean flag(Object target, String name) {
        return ((Boolean) get(target, name)).booleanValue();
    }

    static Object get(Object target, String name) {
        try {
            // The field lookup also searches superclasses, so inherited private fields can be
            // read.
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Method m = target.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (Exception e) {
            // Exceptions thrown by the method itself also end up here.
            throw new AssertionError(e);
        }
    }

    private static Field field(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // Needed to reach private fields.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
