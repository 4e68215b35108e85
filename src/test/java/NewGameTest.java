/*
 * Selects the first main menu item and follows a new game starting: the loading bar grows, then a
 * GameCanvas stored as MainCanvas.gameScene becomes current, playing level 1 with full stats.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends PhoneTest {

    @Test
    public void newGameFillsTheLoadingBarThenPlaysLevelOne() {
        press(SELECT);
        waitFor("the loading bar", () -> midlet.screen.progressWidth > 0);
        waitFor("the game on screen", () -> current() instanceof GameCanvas);
        GameCanvas game = (GameCanvas) current();
        assertSame(MainCanvas.gameScene, game);
        assertEquals(GameCanvas.STATE_PLAY, game.state);
        assertEquals(1, GameCanvas.levelNo);
        // A lastCol of 47 gives a map of 48 columns, 0 to 47.
        assertEquals(47, game.tileMap.lastCol);
        assertEquals(150, game.hero.curHp);
        assertEquals(3, game.bombCount);
        // Waiting for frameCount to rise by more than 3 shows the game thread keeps advancing
        // frames, not only that it was started.
        int frames = GameCanvas.frameCount;
        waitFor("frames", () -> GameCanvas.frameCount > frames + 3);
        assertTrue(game.gameThread.isAlive());
    }
}
