/*
 * Tests shared rules by calling them directly on one static game: map loading, index wrapping,
 * help scrolling, damage, wave top-ups and the choice of payment number. Every test uses that
 * single game, so each one sets the fields it reads before calling the method under test.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, on a game built as MainCanvas builds it but with no frame thread. */
public class RulesTest extends PhoneTest {

    static GameCanvas game;

    @BeforeClass
    public static void buildGame() {
        game = new GameCanvas(midlet);
        game.initGame();
        game.loadAllResources();
    }

    @Test
    public void loadMapReadsSizeTilesAndForeground() {
        // loadMap(2) yields 9 rows (lastRow 8) and 48 columns; the tile checks sample cells at
        // both ends.
        game.tileMap.loadMap(2);
        assertEquals(8, game.tileMap.lastRow);
        assertEquals(47, game.tileMap.lastCol);
        assertEquals(0, game.tileMap.tiles[3][47]);
        assertEquals(1, game.tileMap.tiles[4][0]);
        assertEquals(48, game.tileMap.layerCells.length);
        assertEquals(0, game.tileMap.layerCells[47]);
    }

    @Test
    public void wrapIndexWrapsAtBothEndsAndStopsForBigSteps() {
        // Over the range 0 to 3, a step of -1 from 0 wraps to 3, and a step of 1 from 3 wraps to
        // 0. A step of 10 or -10 stops at the end it heads for instead of wrapping.
        assertEquals(3, game.wrapIndex(0, 3, 0, -1));
        assertEquals(0, game.wrapIndex(0, 3, 3, 1));
        assertEquals(3, game.wrapIndex(0, 3, 3, 10));
        assertEquals(0, game.wrapIndex(0, 3, 0, -10));
    }

    @Test
    public void handleScrollKeyLeavesScrollsUpCappedAndScrollsDown() {
        // DOWN moves listY up by 8 and keeps the help state. Two UPs from start - 8 reach start +
        // 16, and a third leaves listY there; the right soft key returns STATE_MENU_RETURN.
        MainCanvas.setListOrigin(MainCanvas.STATE_HELP, MainCanvas.STATE_MENU_RETURN);
        int start = MainCanvas.listY;
        assertEquals(MainCanvas.STATE_HELP, MainCanvas.handleScrollKey(DOWN));
        assertEquals(start - 8, MainCanvas.listY);
        MainCanvas.handleScrollKey(UP);
        MainCanvas.handleScrollKey(UP);
        assertEquals(start + 16, MainCanvas.listY);
        MainCanvas.handleScrollKey(UP);
        assertEquals("capped", start + 16, MainCanvas.listY);
        assertEquals(MainCanvas.STATE_MENU_RETURN, MainCanvas.handleScrollKey(RIGHT_SOFT));
    }

    @Test
    public void applyDamageFollowsTheComboTheBossAndTheTypeThatHitTheHero() {
        // An enemy of type 1 starts at 80 HP, and combo steps 0 to 4 take 5, 5, 7, 8 and 10, which
        // totals 35.
        GameCanvas.Sprite enemy = game.new Sprite(0, 0, 3, 1);
        int[] steps = { 5, 5, 7, 8, 10 };
        for (int step = 0; step < steps.length; step++) {
            int before = enemy.curHp;
            game.hero.comboStep = (byte) step;
            // ready must be set again before each hit; the extra call below, made without it,
            // leaves HP at 45.
            enemy.ready = true;
            game.applyDamage(enemy);
            assertEquals(before - steps[step], enemy.curHp);
        }
        game.applyDamage(enemy);
        assertEquals("a hit counts once", 80 - 35, enemy.curHp);

        // A boss at 5 HP finished by a hit has plainHit false and sets bossTimer to -1.
        GameCanvas.Sprite boss = game.new Sprite(0, 0, 3, 10);
        boss.curHp = 5;
        boss.ready = true;
        game.applyDamage(boss);
        assertFalse(boss.plainHit);
        assertEquals("the closing flash", -1, game.bossTimer);

        int hp = game.hero.curHp;
        // Hits on the hero depend on attackerType, not on ready. Two hits from type 10 take 42
        // together, and one hit from type 1 takes 30.
        game.attackerType = 10;
        game.applyDamage(game.hero);
        game.applyDamage(game.hero);
        assertEquals(hp - 42, game.hero.curHp);
        game.attackerType = 1;
        game.applyDamage(game.hero);
        assertEquals(hp - 42 - 30, game.hero.curHp);
    }

    @Test
    public void theTopUpNeverLetsKillsAndLivingEnemiesPassTheTarget() {
        // Step 2 of level 1: waves of 2, 4 kills to finish; 3 killed and none alive.
        game.waveActive = true;
        game.stepIndex = 2;
        game.killCount = 3;
        game.spawnAlive = 0;
        int sprites = game.sprites.size();
        // With a target of 4, 3 kills and 0 alive, updateSpawner adds one sprite, so kills plus
        // living enemies reach 4 but never pass it.
        game.updateSpawner();
        assertEquals(1, game.spawnAlive);
        assertEquals(sprites + 1, game.sprites.size());
    }

    @Test
    public void isAfterDateChoosesTheNumber() {
        RechargeCanvas prompt = new RechargeCanvas(midlet, midlet.display);
        assertEquals("5550199", prompt.number);
        // A date in the past counts as after, while 1 January of next year does not.
        assertTrue(prompt.isAfterDate(2007, 9, 31));
        assertFalse(prompt.isAfterDate(Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1));
    }
}
