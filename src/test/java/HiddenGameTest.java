/*
 * Covers the running game being hidden behind a Form, once during play and once on the way out.
 * During play, hiding puts the game in the pause menu, and it stays paused when shown again until
 * the right soft key resumes. After the fourth pause item is picked, the hero is released and the
 * game is hidden and shown again; showing it then leads to the main menu, not back to the pause
 * menu.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HiddenGameTest extends PhoneTest {

    @Test
    public void aHiddenGameComesBackOnThePauseMenu() {
        GameCanvas game = newGame();
        Form call = new Form("call");
        // setCurrent runs on the event thread through onUi, so the switch happens between two game
        // frames.
        onUi(() -> Display.getDisplay(midlet).setCurrent(call));
        waitFor("the game hidden", () -> game.hidden);
        assertEquals(GameCanvas.STATE_MENU, game.state);
        onUi(() -> Display.getDisplay(midlet).setCurrent(game));
        waitFor("the game shown", () -> !game.hidden && current() == game);
        assertEquals(GameCanvas.STATE_MENU, game.state);
        press(RIGHT_SOFT);
        waitFor("play resumed", () -> game.state == GameCanvas.STATE_PLAY);

        press(LEFT_SOFT);
        waitFor("the pause menu", () -> game.state == GameCanvas.STATE_MENU);
        PauseMenuTest.pick(game, 3);
        // A null hero shows the way out has begun before the game is hidden again.
        waitFor("the hero released on the way out", () -> game.hero == null);
        onUi(() -> Display.getDisplay(midlet).setCurrent(call));
        waitFor("the game hidden", () -> game.hidden);
        onUi(() -> Display.getDisplay(midlet).setCurrent(game));
        waitFor("the main menu after the way out", PhoneTest::onMainMenu);
    }
}
