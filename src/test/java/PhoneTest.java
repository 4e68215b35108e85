import java.util.concurrent.atomic.AtomicBoolean;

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

    /** Runs r on the display's event thread, between two frames of the game. */
    static void onUi(Runnable r) {
        AtomicBoolean done = new AtomicBoolean();
        Display.getDisplay(midlet).callSerially(() -> {
            r.run();
            done.set(true);
        });
        waitFor("the event thread", done::get);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** From the main menu on 新的游戏: picks it, then waits until the game plays level 1. */
    static GameCanvas newGame() {
        Assert.assertEquals(0, midlet.screen.selectedIndex);
        press(SELECT);
        waitFor("the game", () -> current() instanceof GameCanvas
                && ((GameCanvas) current()).state == GameCanvas.STATE_PLAY);
        return (GameCanvas) current();
    }

    /** Holds a walking key until the condition holds. */
    static void walk(int code, String what, Condition condition) {
        keys().keyPressed(code);
        waitFor(what, condition);
        keys().keyReleased(code);
    }

    /** Keeps every enemy idle, so that none walks or attacks while a test sets up a blow. */
    static void freezeEnemies(GameCanvas game) {
        for (int i = 0; i < game.sprites.size(); i++) {
            GameCanvas.Sprite s = (GameCanvas.Sprite) game.sprites.elementAt(i);
            if (s != game.hero) {
                s.aiMode = 2;
                s.idleTicks = 1000000;
            }
        }
    }

    /** The enemies on the map now, in a list of their own: the game sorts its list every frame. */
    static java.util.List<GameCanvas.Sprite> enemies(GameCanvas game) {
        java.util.List<GameCanvas.Sprite> list = new java.util.ArrayList<>();
        onUi(() -> {
            for (int i = 0; i < game.sprites.size(); i++)
                if (game.sprites.elementAt(i) != game.hero)
                    list.add((GameCanvas.Sprite) game.sprites.elementAt(i));
        });
        return list;
    }

    /** Puts the enemy idle in the reach of the hero, who faces it, and punches it. */
    static void punch(GameCanvas game, GameCanvas.Sprite enemy) {
        onUi(() -> {
            freezeEnemies(game);
            game.hero.setFacing(0);
            enemy.x = game.hero.x + 20;
            enemy.y = enemy.savedY = game.hero.y;
        });
        waitFor("the hero standing", () -> game.hero.stateCode == 0);
        press(SELECT);
    }
}
