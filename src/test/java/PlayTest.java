/*
 * Covers the play keys on level 1: walking scrolls the map to the first wave, the left edge and
 * the wave limit stop the hero, SELECT punches through a combo, and STAR jumps and then drops a
 * bomb in the air. It also checks enemy attacks: one from 120 pixels misses the hero, and one from
 * 27 pixels facing him hits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends PhoneTest {

    @Test
    public void theKeysWalkScrollPunchJumpAndBomb() {
        GameCanvas game = newGame();
        GameCanvas.Sprite hero = game.hero;
        int startX = hero.x;
        walk(RIGHT, "the first wave, reached by scrolling", () -> game.waveActive);
        assertTrue(hero.x > startX);
        // Scrolling stops at column 8 when the first wave starts.
        assertEquals(8, game.tileMap.firstCol);
        onUi(() -> freezeEnemies(game));
        // The hero may go half his width past the left edge, but no further.
        walk(LEFT, "the hero at the left edge", () -> hero.x == -hero.width / 2);
        assertEquals("scrolled back no further than the wave allows", 5, game.tileMap.firstCol);
        walk(RIGHT, "the hero back on the screen", () -> hero.x > 40);

        java.util.List<GameCanvas.Sprite> wave = enemies(game);
        GameCanvas.Sprite enemy = wave.get(0), other = wave.get(1);
        punch(game, enemy);
        waitFor("the punch landing", () -> enemy.curHp < 80);
        waitFor("the punch ending", () -> hero.stateCode == 0);
        // punch puts the enemy 20 pixels in front of the hero, so the first blow lands and takes
        // 80 HP down to 75.
        assertEquals("one punch, one blow of 5", 75, enemy.curHp);
        // A second SELECT moves comboStep from 0 to 1.
        press(SELECT);
        waitFor("the second step of the combo", () -> hero.comboStep == 1);
        waitFor("the hero standing", () -> hero.stateCode == 0 && hero.curHp == 150);
        onUi(() -> {
            other.x = hero.x + 120;
            other.y = other.savedY = hero.y;
            // State 2 is an enemy attack; from 120 pixels away it ends without changing the hero's
            // 150 HP.
            game.setSpriteState(other, 2);
        });
        waitFor("a blow out of reach", () -> other.stateCode != 2);
        assertEquals(150, hero.curHp);

        // The first STAR jumps; the second, pressed high in the jump, drops a bomb and takes
        // bombCount from 3 to 2.
        press(STAR);
        waitFor("the jump", () -> hero.stateCode == 3);
        waitFor("the hero high in the jump", () -> hero.y < hero.savedY - hero.height / 2);
        int otherHp = other.curHp;
        press(STAR);
        waitFor("the bomb", () -> hero.stateCode == 5);
        assertEquals(2, game.bombCount);
        waitFor("the screen shaking", () -> game.offsetX != 0 || game.offsetY != 0);
        waitFor("the blast over", () -> game.bombPhase == -1);
        // The blast takes exactly 70 HP from the other enemy.
        assertEquals(otherHp - 70, other.curHp);
        waitFor("the hero back on the ground", () -> hero.stateCode == 0);
        waitFor("the other enemy standing", () -> other.stateCode == 0);
        onUi(() -> {
            // At 27 pixels, facing the hero with facing 1, the same attack state lands.
            other.x = hero.x + 27;
            other.y = other.savedY = hero.y;
            other.setFacing(1);
            game.setSpriteState(other, 2);
        });
        waitFor("a blow in reach", () -> hero.curHp < 150);
    }
}
