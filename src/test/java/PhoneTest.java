import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator headless, once per test JVM, waits for its
 * main menu, presses keys with the codes of the default device and waits for what they bring.
 */
public abstract class PhoneTest {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            SELECT = -5, STAR = 42;

    static Main midlet;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static void startPhone() {
        if (midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "Main" });
            waitFor("the MIDlet", () -> Main.instance != null);
            midlet = Main.instance;
        }
        waitFor("the main menu", PhoneTest::onMainMenu);
    }

    static boolean onMainMenu() {
        return MainCanvas.currentState / 1000 == 2 && current() == midlet.screen;
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            Assert.assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void press(int code) {
        keys().keyPressed(code);
        keys().keyReleased(code);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** From the main menu: 新的游戏, then waits until the game plays level 1. */
    static GameCanvas newGame() {
        while (midlet.screen.selectedIndex != 0)
            press(RIGHT);
        press(SELECT);
        waitFor("the game", () -> current() instanceof GameCanvas
                && ((GameCanvas) current()).state == GameCanvas.STATE_PLAY);
        return (GameCanvas) current();
    }
}
