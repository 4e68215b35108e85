/*
 * Opens the pause menu with the left soft key and checks that its four captions wrap at both ends.
 * It then checks three picks: item 0 resumes play, item 1 shows help, and item 3 leaves through
 * the exit screen to the main menu. The static pick helper is shared with HiddenGameTest and moves
 * the static menuChoice one caption per RIGHT until the wanted item is current.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseMenuTest extends PhoneTest {

    /**
     * Presses RIGHT until GameCanvas.menuChoice equals choice, then confirms with the right soft
     * key. From 3, for example, one press wraps to 0.
     */
    static void pick(GameCanvas game, int choice) {
        while (GameCanvas.menuChoice != choice) {
            int before = GameCanvas.menuChoice;
            press(RIGHT);
            // Waiting for menuChoice to change after each press keeps the loop from reading a
            // value before the game has handled the press.
            waitFor("the next caption", () -> GameCanvas.menuChoice != before);
        }
        press(RIGHT_SOFT);
    }

    @Test
    public void thePauseMenuCyclesResumesShowsHelpAndReturnsToTheMainMenu() {
        GameCanvas game = newGame();
        press(LEFT_SOFT);
        waitFor("the pause menu", () -> game.state == GameCanvas.STATE_MENU);
        press(LEFT);
        waitFor("返回主菜单 after wrapping", () -> GameCanvas.menuChoice == 3);
        press(RIGHT);
        waitFor("继续游戏 after wrapping", () -> GameCanvas.menuChoice == 0);
        pick(game, 0);
        waitFor("play resumed by 继续游戏", () -> game.state == GameCanvas.STATE_PLAY);

        press(LEFT_SOFT);
        waitFor("the pause menu", () -> game.state == GameCanvas.STATE_MENU);
        pick(game, 1);
        waitFor("help", () -> game.state == GameCanvas.STATE_HELP);
        // In the pause menu's help screen, the right soft key goes back to the pause menu rather
        // than to play.
        press(RIGHT_SOFT);
        waitFor("the pause menu again", () -> game.state == GameCanvas.STATE_MENU);
        press(LEFT_SOFT);
        waitFor("play resumed by the left soft key", () -> game.state == GameCanvas.STATE_PLAY);

        press(LEFT_SOFT);
        waitFor("the pause menu", () -> game.state == GameCanvas.STATE_MENU);
        pick(game, 3);
        // Any state above STATE_EXIT counts as the exit screen here; after it, the game returns to
        // the main menu and clears gameScene.
        waitFor("the exit screen", () -> game.state > GameCanvas.STATE_EXIT);
        waitFor("the main menu", PhoneTest::onMainMenu);
        assertNull(MainCanvas.gameScene);
    }
}
