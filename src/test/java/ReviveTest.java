/*
 * Kills the hero to reach the revive prompt and tries to pay by text message twice in two games.
 * With no sms connection registered, sending fails, and the right soft key gives up to the main
 * menu. In the second game, a proxy connection is registered with MicroEmulator's ImplFactory
 * before the retry. The retry then succeeds: it checks the address and text the proxy recorded,
 * then that the hero is revived in the pause menu and can walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Proxy;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

public class ReviveTest extends PhoneTest {

    /** What the test's own sms connection was asked to send. */
    static String address, text;

    /**
     * Builds a MessageConnection proxy that stores what it is asked to send in the static address
     * and text fields.
     */
    static Object smsConnection() {
        // The message proxy keeps the argument of setPayloadText and returns null from every call.
        TextMessage message = (TextMessage) Proxy.newProxyInstance(ReviveTest.class.getClassLoader(),
                new Class[] { TextMessage.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setPayloadText"))
                        text = (String) args[0];
                    return null;
                });
        // The connection proxy also implements ConnectorDelegate, so it can be registered for
        // "sms". open records the address and returns the proxy itself as the connection, and
        // newMessage hands out the message proxy.
        return Proxy.newProxyInstance(ReviveTest.class.getClassLoader(),
                new Class[] { ConnectorDelegate.class, MessageConnection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("open"))
                        address = (String) args[0];
                    return method.getName().equals("newMessage") ? message : proxy;
                });
    }

    /**
     * Sets the hero's HP to 0 and his state to 9 on the event thread, then waits until the revive
     * prompt, a RechargeCanvas, is current.
     */
    static RechargeCanvas heroDies(GameCanvas game) {
        onUi(() -> {
            game.hero.curHp = 0;
            game.hero.lastMoveTime = System.currentTimeMillis();
            game.setSpriteState(game.hero, 9);
        });
        waitFor("the revive prompt", () -> current() instanceof RechargeCanvas);
        return (RechargeCanvas) current();
    }

    @Test
    public void theRevivePromptIsUnpaidUnlessTheTestsOwnConnectionSends() {
        GameCanvas game = newGame();
        RechargeCanvas prompt = heroDies(game);
        // Nothing is registered for "sms" yet, so this first send ends in failState.
        press(LEFT_SOFT);
        waitFor("发送失败 / 继续发送?", () -> prompt.state == prompt.failState);
        // Declining the retry with the right soft key ends the game and shows the main menu.
        press(RIGHT_SOFT);
        waitFor("the main menu", PhoneTest::onMainMenu);

        GameCanvas again = newGame();
        assertNotSame(game, again);
        RechargeCanvas second = heroDies(again);
        press(LEFT_SOFT);
        waitFor("发送失败 again", () -> second.state == second.failState);
        // The proxy must be registered before the left soft key retries, so that the second
        // attempt opens it.
        ImplFactory.registerGCF("sms", smsConnection());
        press(LEFT_SOFT);
        waitFor("the game back after trying again", () -> current() == again);
        assertEquals("sms://+865550199", address);
        // The payload joins fixed parts with the app properties Channel and Console, read here the
        // same way the game reads them.
        assertEquals("4503TJ-003-" + midlet.getAppProperty("Channel") + "-25-"
                + midlet.getAppProperty("Console") + "-1", text);
        // After the send, the hero has his full 150 HP and the game waits in the pause menu.
        assertEquals(150, again.hero.curHp);
        assertEquals(GameCanvas.STATE_MENU, again.state);
        press(RIGHT_SOFT);
        waitFor("play going on", () -> again.state == GameCanvas.STATE_PLAY && again.hero.stateCode == 0);
        int x = again.hero.x;
        walk(RIGHT, "the hero walking", () -> again.hero.x > x);
    }
}
