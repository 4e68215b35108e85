/*
 * Plays level 1 through its waves and boss, then checks that the levels advance to level 3 and
 * that winning level 3 ends the game on the main menu. It reaches the first wave by walking and
 * then jumps straight to the last step by setting the spawner fields. Later levels are won by
 * setting STATE_WIN directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelsTest extends PhoneTest {

    /**
     * Lowers the enemy to 5 HP so that a single first-step punch of 5 finishes it, then waits
     * until the game removes it from sprites.
     */
    static void knockOut(GameCanvas game, GameCanvas.Sprite enemy) {
        onUi(() -> enemy.curHp = 5);
        punch(game, enemy);
        waitFor("the enemy gone", () -> !game.sprites.contains(enemy));
    }

    @Test
    public void wavesAndTheBossWinEachLevelAndTheLastLevelEndsTheGame() {
        GameCanvas game = newGame();
        walk(RIGHT, "the first wave, reached by scrolling", () -> game.waveActive);
        assertEquals(2, game.spawnAlive);
        for (GameCanvas.Sprite enemy : enemies(game))
            knockOut(game, enemy);
        waitFor("the second step", () -> game.stepIndex == 1 && !game.waveActive);

        // Just before the end of the last step: one kill short of its target, no enemy left.
        onUi(() -> {
            // Step 4 is taken as the last step of level 1, and waveKills[0][4] is its kill target.
            game.stepIndex = 4;
            game.waveActive = true;
            game.killCount = (byte) (game.waveKills[0][4] - 1);
        });
        // With one kill still owed and no enemy alive, the spawner tops up exactly one enemy.
        waitFor("the top-up of the last step", () -> game.spawnAlive == 1);
        knockOut(game, enemies(game).get(0));
        // Finishing the last step brings a single enemy of spriteType 10, the boss.
        waitFor("the boss", () -> enemies(game).size() == 1 && enemies(game).get(0).spriteType == 10);
        knockOut(game, enemies(game).get(0));
        waitFor("你胜利了!", () -> game.state / 100 == 8);
        // The level 1 map array is kept so the test can prove that level 2 loads a different one.
        int[][] map1 = game.tileMap.tiles;
        waitFor("level 2", () -> GameCanvas.levelNo == 2 && game.state == GameCanvas.STATE_PLAY);
        assertNotSame(map1, game.tileMap.tiles);
        // On level 2, walking right until firstCol is above 0 shows the map scrolls before the
        // first wave starts at step 0.
        walk(RIGHT, "the first wave of level 2", () -> game.waveActive && game.tileMap.firstCol > 0);
        assertEquals(0, game.stepIndex);

        int[][] map2 = game.tileMap.tiles;
        // Setting STATE_WIN on the event thread skips level 2's waves; the game then moves on to
        // level 3 on its own.
        onUi(() -> game.state = GameCanvas.STATE_WIN);
        waitFor("level 3", () -> GameCanvas.levelNo == 3 && game.state == GameCanvas.STATE_PLAY);
        assertNotSame(map2, game.tileMap.tiles);
        onUi(() -> game.state = GameCanvas.STATE_WIN);
        waitFor("恭喜你通关了!", () -> game.state == GameCanvas.STATE_CLEAR);
        waitFor("the main menu", PhoneTest::onMainMenu);
    }
}
