/*
 * Runs a side-scrolling fighting game on a MIDP canvas: run() repaints on its own thread every
 * frameInterval ms, and paint picks a screen from state / 100, so one int is both the screen and,
 * on the win, lose and exit screens, a frame counter. During play, drawGame runs enemy AI, sprite
 * ticks, hero movement or map scrolling, and the wave spawner, then draws tiles, sprites, the
 * bomb, the boss flash, the foreground layer and the HUD, in that order. Key handlers only set
 * static held flags and sprite states, and the frame loop acts on them. TileMap loads each level's
 * map from resources and draws it, and Sprite holds each fighter's animation, combat and AI state.
 * initGame must run before loadAllResources, because loading ends in goToLevel, which reads the
 * per-level tables set by initLevelState.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
   implements Runnable {

    /**
     * Overlay that takes the frames while RechargeCanvas.active is set; tickSprite calls its
     * showPrompt when the hero is down with no HP left.
     */
    RechargeCanvas revivePrompt;
    Main main;
    public static final int DEFAULT_FRAME_MS = 90;
    /**
     * Ends the frame loop once set; initGame clears it before a game starts.
     */
    public boolean stopped;
    public long frameStartTime;
    public long frameEndTime;
    /**
     * Target length of one frame in ms: 80 in play, 100 on the help and about screens, 220 during
     * the flash after a boss dies; goToLevel puts back 80.
     */
    public long frameInterval;
    public boolean paused;
    public Thread gameThread;
    /**
     * Set by hideNotify and cleared by showNotify; keyPressed drops every key while it is set.
     */
    public boolean hidden;
    public static Canvas canvasRef;
    /**
     * Frames run since start, counted by run(); its parity times the red flashes, and drawWin and
     * drawLose use it to slow their counters.
     */
    public static int frameCount = 0;
    /**
     * Translation applied at the start of every paint; bomb phase 2 shakes it by ±2 px and phase 3
     * puts it back to 0.
     */
    int offsetX;
    int offsetY;
    /**
     * paint divides state by 100, so a screen owns a whole block of values; e.g. 815 is still the
     * win screen. STATE_PLAY and STATE_PLAY_ALT are the same value.
     */
    public static final int STATE_PLAY = 100;
    public static final int STATE_TITLE = 0;
    public static final int STATE_PLAY_ALT = 100;
    public static final int STATE_LEVEL_SELECT = 200;
    public static final int STATE_MENU = 300;
    public static final int STATE_RESERVED_400 = 400;
    public static final int STATE_LEVEL_START = 500;
    public static final int STATE_RESERVED_600 = 600;
    public static final int STATE_RESERVED_700 = 700;
    public static final int STATE_WIN = 800;
    public static final int STATE_LOSE = 900;
    public static final int STATE_CLEAR = 1000;
    public static final int STATE_EXIT = 1100;
    public static final int STATE_HELP = 1200;
    public static final int STATE_ABOUT = 1300;
    /**
     * Besides naming the screen, the low two digits count frames: drawWin runs it from 800 up to
     * 841, drawLose from 900 up to 941, and drawExit from 1100 upward.
     */
    public int state;
    /**
     * drawGame stores the play state here each frame, so the menu's continue entry and its left
     * soft key can go back to play.
     */
    public int previousState;
    public int mapBottom;
    public Image mapImage;
    public Image bgImage;
    public Image titleImage;
    public Image bloodImage;
    public Image fireImage;
    public Image heroWaitImage;
    public Image heroWalkImage;
    public Image mineImage;
    public Image bombImage;
    /**
     * Five slots, but loadHeroImages fills only 0 to 3; setSpriteState picks the slot through the
     * hero's comboSheets table.
     */
    public Image[] heroFightImages;
    public Image heroBeatImage;
    public Image heroJumpImage;
    public Image heroTripImage;
    public Image heroSpareImage;
    public Image enemyImage;
    public Image enemyBeatImage;
    public Image enemyTripImage;
    public Image enemyFightImage;
    public Image bossImage;
    public Image bossBeatImage;
    public Image bossTripImage;
    public Image bossFightImage;
    /**
     * Created in loadResources; goToLevel reloads its map for every level.
     */
    public TileMap tileMap;
    public Random random;
    /**
     * Holds the hero and every live enemy. drawSprites reorders it by ground line on every frame,
     * so an index into it is only good until the next sort; targetIndex is kept in step with the
     * swaps.
     */
    public Vector sprites;
    /**
     * Also an element of sprites, so the per-sprite loops tick and draw it too; loops that handle
     * only enemies skip spriteType 0.
     */
    public Sprite hero;
    public Sprite[] heroes;
    MainCanvas.SaveData pendingTask;
    /**
     * loadResources appends the text of any exception it catches here.
     */
    StringBuffer debugLog;
    String[] labels;
    public static int score = 0;
    public static int maxHealth = 11;
    public static int maxWeapon = 17;
    int selectIndex;
    int heroY;
    /**
     * Static direction flags: keyPressed sets them, keyReleased and resetKeys clear them, and
     * updateHero reads them each frame to walk the hero or scroll the map.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    public static boolean upHeld = false;
    public static boolean downHeld = false;
    public static boolean actionHeld = false;
    /**
     * Cleared while the hero jumps, air-strikes, bombs or is hit, and set again by the ready pose;
     * while it is clear the facing keys, punches and walking in updateHero have no effect.
     */
    public static boolean inputEnabled = false;
    /**
     * 1-based; each per-level table is read at levelNo - 1. paint pre-increments it in
     * STATE_LEVEL_START before loading the next level.
     */
    public static int levelNo = 0;
    public static int levelStart = 0;
    public static int lives = 0;
    /**
     * initLevelState sets 3; goToLevel shows STATE_CLEAR instead of loading any level above it.
     */
    public static int maxLevel = 0;
    public static int reserveCount = 0;
    protected boolean loaded;
    protected boolean running;
    protected boolean dirty;
    protected boolean pendingRedraw;
    /**
     * Third and fourth header numbers of the map text; loadMap overwrites them for every level.
     */
    protected int mapExtraA;
    protected int mapExtraB;
    int backgroundColor;
    /**
     * Scroll window in map columns: the map scrolls right until firstCol reaches stepEnd and back
     * no further than stepStart. stepUnit is the width of one wave step, and stepIndex is the
     * current step.
     */
    byte stepStart;
    byte stepEnd;
    byte stepIndex;
    byte stepUnit;
    /**
     * Per level and step: waveCounts holds the enemies spawned when a step starts, and waveKills
     * the kills that finish it.
     */
    byte waveCounts[][];
    byte waveKills[][];
    /**
     * waveActive means a wave is running. stepDone means the step is finished and updateSpawner
     * moves on next frame.
     */
    boolean waveActive;
    boolean stepDone;
    /**
     * Index in sprites of the enemy whose health bar drawHud shows, or -1 for none. It is set by
     * the first spawn into an empty field and by every hero hit, and a dying sprite resets it to
     * -1.
     */
    byte targetIndex;
    /**
     * Living enemies of the level's regular type (enemyTypes entry); bosses are not counted. The
     * spawner tops up waves from it.
     */
    byte spawnAlive;
    /**
     * Living non-hero sprites of any type; when a spawn finds it at 0, that sprite becomes the HUD
     * target.
     */
    byte spawnTotal;
    /**
     * Regular kills in the current wave step; updateSpawner sets it to -1 once the step's quota is
     * met, so the quota triggers only once.
     */
    byte killCount;
    /**
     * Vertical walking band: moveSprite keeps y between groundTop, taken from groundTops per
     * level, and groundBottom, the screen height.
     */
    int groundTop;
    int groundBottom;
    /**
     * Horizontal limits for the hero only (0 and the screen width); the clamps keep the hero's
     * centre inside them.
     */
    int leftLimit;
    int rightLimit;
    int groundTops[];
    int bossTimer;
    byte bombPhase;
    /**
     * keysEnabled is off during a bomb and after the hero dies. knockedDown is on from a
     * knocked-down jump until the hero stands again.
     */
    boolean keysEnabled;
    boolean knockedDown;
    /**
     * Type of the enemy whose attack last caught the hero, or -1. Only the first attacker is kept
     * until applyDamage uses it up, so one hit deals one damage amount.
     */
    byte attackerType;
    /**
     * drawHud switches to STATE_LOSE on any frame this is set.
     */
    boolean gameLost;
    byte enemyTypes[];
    byte bossTypes[];
    /**
     * initLevelState sets 1 and each goToLevel adds 2, so level 1 starts with 3 bombs and unused
     * bombs carry over.
     */
    byte bombCount;
    byte bombLevel;
    int soundOn = 0;
    public boolean visible = true;
    /**
     * Ranges over 0 to 6: setRepeatFlag sets 0 or 6, and stepFade moves it one step and stops at
     * either end.
     */
    public byte fadeStep;
    public byte animSpeed;
    public byte unusedByte;
    public boolean repeatFlag;
    /**
     * One row per menu entry, four in all: column 0 is the entry's label drawn in the centre
     * button, and columns 1 and 2 are the captions drawn at the bottom left and bottom right.
     */
    public static final String menuTexts[][] = {
        {
            "\u7EE7\u7EED\u6E38\u620F", "\u8FD4\u56DE", "\u786E\u5B9A"
        }, {
            "\u5E2E\u52A9", "\u8FD4\u56DE", "\u786E\u5B9A"
        }, {
            "\u5173\u4E8E", "\u8FD4\u56DE", "\u786E\u5B9A"
        }, {
            "\u8FD4\u56DE\u4E3B\u83DC\u5355", "\u8FD4\u56DE", "\u786E\u5B9A"
        }
    };
    /**
     * Row of menuTexts shown on the pause menu, 0 to 3; keyPressed moves it with wrapIndex and
     * opens the menu at 0.
     */
    public static byte menuChoice = 0;
    /**
     * Frames drawClear has shown; after about 40 it moves to the exit screen.
     */
    int endCounter;
    /**
     * Width of the exit progress bar, grown 20 px per frame by drawExit and set back to 0 when the
     * bar is full.
     */
    int progressWidth;

    /**
     * revivePrompt must exist before run() starts, since frames go to it while
     * RechargeCanvas.active is set.
     */
    public GameCanvas(Main main) {
        fadeStep = 1;
        animSpeed = 1;
        unusedByte = 4;
        repeatFlag = false;
        endCounter = 0;
        progressWidth = 0;
        pendingTask = null;
        debugLog = new StringBuffer("1");
        labels = new String[0];
        offsetX = 0;
        offsetY = 0;
        selectIndex = 3;
        // 40 px above the bottom of the screen; handleTitleKey moves it and resets it.
        heroY = MainCanvas.screenLayout.getHeight() - 40;
        // Full-screen mode gives the game the whole display, so the drawing code can use
        // screenLayout's width and height as the canvas size.
        setFullScreenMode(true);
        this.main = main;
        revivePrompt = new RechargeCanvas(this.main, this.main.display);
    }

    /**
     * Frame loop: one paint per frame, then it sleeps whatever is left of frameInterval. With an
     * 80 ms interval, a 30 ms frame sleeps 50 ms; a frame over 80 ms runs the next at once. While
     * RechargeCanvas.active is set, frames go to revivePrompt and this canvas is not painted.
     */
    public void run() {
        // Any exception escaping a frame is printed and ends the loop, which ends the game thread.
        try {
            while (!stopped) {
                frameStartTime = System.currentTimeMillis();
                // While the overlay is up, this canvas is neither painted nor waited on; only the
                // overlay gets a repaint request.
                if (!RechargeCanvas.active) {
                    repaint();
                    // serviceRepaints blocks until paint has finished, so the frame time measured
                    // next includes the drawing.
                    serviceRepaints();
                } else {
                    revivePrompt.repaint();
                }
                frameEndTime = System.currentTimeMillis();
                long frameTime = frameEndTime - frameStartTime;
                // Counted whether or not this canvas painted, so blink timing keeps running under
                // the overlay.
                frameCount++;
                if (frameTime < frameInterval) {
                    try {
                        Thread.sleep(frameInterval - frameTime);
                    } catch (InterruptedException ie) {
                        System.out.println("eeeeeee");
                        ie.printStackTrace();
                    }
                }
            }

        } catch (Exception ex) {
            System.out.println("bbbbbbbb");
            ex.printStackTrace();
        }
    }

    /**
     * Screens 2, 4, 6 and 7 draw nothing. The help and about screens return the next state from
     * MainCanvas, so leaving them is decided there.
     */
    public void paint(Graphics g) {
        g.translate(offsetX, offsetY);
        switch (state / 100) {
            case 0:
                drawTitle(g);
                break;

            case 1:
                drawGame(g);
                // Cleared on every play frame; keyPressed ignores play keys while
                // MainCanvas.finished is set.
                MainCanvas.finished = false;
                break;

            case 3:
                drawMenu(g);
                break;

            case 5:
                // Reached after drawWin finishes a level: the next level number is loaded, and
                // goToLevel sets the state back to play, or to STATE_CLEAR past the last level.
                goToLevel(++levelNo);
                break;

            case 8:
                drawWin(g);
                break;

            case 9:
                drawLose(g);
                break;

            case 10:
                drawClear(g);
                break;

            case 11:
                drawExit(g);
                break;

            case 12:
                state = MainCanvas.drawHelp(g);
                break;

            case 13:
                state = MainCanvas.drawAbout(g);
                break;

            default:
                break;
        }
    }

    /**
     * actionHeld is not cleared here; only keyReleased clears it.
     */
    protected void resetKeys() {
        upHeld = false;
        leftHeld = false;
        downHeld = false;
        rightHeld = false;
    }

    protected void keyPressed(int key) {
        // Codes are compared as they come, as in keyReleased: the layout's codes are negative.
        // While the canvas is hidden all keys are ignored; hideNotify has already switched to the
        // menu, unless the exit sequence runs.
        if (hidden) {
            return;
        }
        // Unlike paint, this matches the exact state value, so a screen whose counter has moved
        // past its base value falls to the default case.
        switch (state) {
            case STATE_TITLE:
                handleTitleKey(key);
                break;
            case STATE_PLAY:
                if (MainCanvas.finished) {
                    return;
                }
                if (!keysEnabled) {
                    return;
                }
                if (knockedDown) {
                    return;
                }

                // Pressing any direction on the ground switches the hero to the walk sheet and
                // clears all held flags, so only the key just pressed moves the hero; the checks
                // that follow set its flag again.
                if ((key == MainCanvas.screenLayout.getKeyUp() || key == KEY_NUM2 || key == MainCanvas.screenLayout.getKeyLeft() || key == KEY_NUM4 || key == MainCanvas.screenLayout.getKeyDown() || key == KEY_NUM8 || key == MainCanvas.screenLayout.getKeyRight() || key == KEY_NUM6) && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE && hero.stateCode != Sprite.STATE_BOMB && hero.stateCode != Sprite.STATE_FALL) {
                    setSpriteState(hero, Sprite.STATE_MOVE);
                    resetKeys();
                }
                // Up and down set moveDir 0 and 1. Left sets moveDir 3 and leftHeld; right sets
                // moveDir 2 and rightHeld.
                if ((key == MainCanvas.screenLayout.getKeyUp() || key == KEY_NUM2) && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE) {
                    hero.setMoveDir((byte) 0);
                    upHeld = true;
                }
                if ((key == MainCanvas.screenLayout.getKeyLeft() || key == KEY_NUM4) && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE) {
                    if (inputEnabled) {
                        hero.setFacing(1);
                    }
                    hero.setMoveDir((byte) 3);
                    leftHeld = true;
                }
                if ((key == MainCanvas.screenLayout.getKeyDown() || key == KEY_NUM8) && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE) {
                    hero.setMoveDir((byte) 1);
                    downHeld = true;
                }
                if ((key == MainCanvas.screenLayout.getKeyRight() || key == KEY_NUM6) && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE) {
                    if (inputEnabled) {
                        hero.setFacing(0);
                    }
                    hero.setMoveDir((byte) 2);
                    rightHeld = true;
                }
                // A jump starts only from the ready pose; while a direction is held the hero is in
                // STATE_MOVE, so # and * do nothing until the key is released.
                if ((key == KEY_POUND || key == KEY_STAR) && hero.stateCode == Sprite.STATE_READY) {
                    setSpriteState(hero, Sprite.STATE_JUMP);
                }
                // A second press of * or # high in the jump throws a bomb if any are left.
                // keysEnabled stays false until phase 3 of updateBomb, so no key interrupts it.
                if ((key == KEY_POUND || key == KEY_STAR) && hero.y < hero.savedY - hero.height / 2 && hero.stateCode != Sprite.STATE_AIR_STRIKE && hero.stateCode == Sprite.STATE_JUMP && bombCount > 0) {
                    bombCount--;
                    setSpriteState(hero, Sprite.STATE_BOMB);
                    keysEnabled = false;
                }
                // Punch. It is accepted only after the current animation has had moveDelay per
                // frame; e.g. 200 ms × 2 frames of the wait sequence = 400 ms. A punch within
                // comboWindow (360 ms) of the previous one ending continues the combo in
                // comboStep; a later one restarts it at step 0.
                if (key == KEY_NUM5 || key == MainCanvas.screenLayout.getKeySelect()) {
                    if (hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE && hero.stateCode != Sprite.STATE_BOMB && hero.stateCode != Sprite.STATE_FALL && inputEnabled) {
                        long now = System.currentTimeMillis();
                        long delta = now - hero.lastMoveTime;
                        long delta2 = now - hero.actionEnd;
                        if (delta >= hero.moveDelay * hero.getFrameSeq().length && hero.stateCode != Sprite.STATE_ATTACK) {
                            if (delta2 <= hero.comboWindow) {
                                hero.advanceCombo();
                            } else {
                                hero.resetCombo();
                            }
                            if (hero.facing > 0) {
                                // Each combo step carries the hero forward by comboSteps[step] px
                                // (1, 1, 4, 5, 5): to the left for facing 1, to the right for
                                // facing 0.
                                hero.x -= hero.comboSteps[hero.comboStep];
                                // Clamping x to -width/2 puts the hero's centre on 0, which is
                                // leftLimit.
                                if (hero.x + hero.width / 2 < leftLimit) {
                                    hero.x = -hero.width / 2;
                                }
                            } else {
                                hero.x += hero.comboSteps[hero.comboStep];
                                // The right side is held so the centre stays on rightLimit.
                                if (hero.x + hero.width / 2 > rightLimit) {
                                    hero.x = rightLimit - hero.width / 2;
                                }
                            }
                            setSpriteState(hero, Sprite.STATE_ATTACK);
                            resetKeys();
                            hero.lastMoveTime = now;
                            // ready is cleared for the new swing, set by its first hit and
                            // again when the punch state ends in tickSprite.
                            hero.punched = true;
                            hero.ready = false;
                            repaint();
                        }
                    } else if (hero.y < hero.savedY - hero.height / 2 && hero.stateCode != Sprite.STATE_AIR_STRIKE && hero.stateCode != Sprite.STATE_BOMB && hero.stateCode != Sprite.STATE_FALL) {
                        setSpriteState(hero, Sprite.STATE_AIR_STRIKE);
                    }
                }
                // Left soft key pauses: the menu opens on its first entry, and previousState
                // already holds the play state saved by drawGame.
                if (key == MainCanvas.screenLayout.getKeySoft1()) {
                    menuChoice = 0;
                    state = STATE_MENU;
                }
                break;
            case STATE_MENU:
                if (key == KEY_NUM4 || key == MainCanvas.screenLayout.getKeyLeft() || key == MainCanvas.screenLayout.getKeyUp() || key == KEY_NUM2) {
                    // menuTexts[1].length is 3 and wrapIndex treats max as inclusive, so the
                    // choice cycles over 0 to 3, one value per menu row; e.g. moving back from 0
                    // gives 3.
                    menuChoice = this.wrapIndex(0, menuTexts[1].length, menuChoice, -1);
                } else if (key == KEY_NUM6 || key == MainCanvas.screenLayout.getKeyRight() || key == KEY_NUM8 || key == MainCanvas.screenLayout.getKeyDown()) {
                    menuChoice = this.wrapIndex(0, menuTexts[1].length, menuChoice, 1);
                }
                // Right soft key or select confirms the shown entry.
                if (key == MainCanvas.screenLayout.getKeySoft2() || key == MainCanvas.screenLayout.getKeySelect()) {
                    switch (menuChoice) {
                        case 0:
                            state = previousState;
                            break;

                        case 1:
                            MainCanvas.setListOrigin(STATE_HELP, STATE_MENU);
                            state = STATE_HELP;
                            // The scrolling text screens run at 100 ms per frame.
                            frameInterval = 100L;
                            break;

                        case 2:
                            MainCanvas.setListOrigin(STATE_ABOUT, STATE_MENU);
                            state = STATE_ABOUT;
                            frameInterval = 100L;
                            break;

                        case 3:
                            // The exit screen releases the game's images and sprites on its first
                            // frame.
                            state = STATE_EXIT;
                            break;

                        default:
                            break;
                    }
                }
                // Left soft key also closes the menu. The early return skips the shared break.
                if (key == MainCanvas.screenLayout.getKeySoft1()) {
                    state = previousState;
                    return;
                }
                break;
            case STATE_WIN:
                // Only the exact value 800 matches, i.e. the first frame of the win screen;
                // drawWin raises state on every frame after that.
                if (key == MainCanvas.screenLayout.getKeySoft2()) {
                    state = STATE_EXIT;
                }
                break;
            case STATE_LOSE:
                if (key == MainCanvas.screenLayout.getKeySoft2()) {
                    state = STATE_EXIT;
                }
                break;
            case STATE_HELP:
                // MainCanvas.handleScrollKey returns the state to continue in, which may leave the
                // screen.
                state = MainCanvas.handleScrollKey(key);
                break;
            case STATE_ABOUT:
                state = MainCanvas.handleScrollKey(key);
                break;

            default:
                break;

        }
    }

    /**
     * Hidden is not checked here, so a release still clears a held flag even after the canvas was
     * hidden.
     */
    protected void keyReleased(int key) {
        switch (state) {
            case STATE_PLAY:
                if (!keysEnabled) {
                    return;
                }
                if (knockedDown) {
                    return;
                }

                // Releasing any direction on the ground returns the hero to the ready pose; if
                // another direction is still held, updateHero switches back to the walk sheet on
                // the next frame, as the image no longer matches.
                if ((key == MainCanvas.screenLayout.getKeyRight() || key == KEY_NUM6 || key == MainCanvas.screenLayout.getKeyLeft() || key == KEY_NUM4 || key == MainCanvas.screenLayout.getKeyUp() || key == KEY_NUM2 || key == MainCanvas.screenLayout.getKeyDown() || key == KEY_NUM8)
                    && hero.stateCode != Sprite.STATE_JUMP && hero.stateCode != Sprite.STATE_AIR_STRIKE && hero.stateCode != Sprite.STATE_BOMB && hero.stateCode != Sprite.STATE_FALL
                    && hero.stateCode != Sprite.STATE_JUMP) {
                    setSpriteState(hero, Sprite.STATE_READY);
                }
                if (key == MainCanvas.screenLayout.getKeyRight() || key == KEY_NUM6) {
                    rightHeld = false;
                    // The repaint is only a request; the frame loop repaints anyway.
                    repaint();
                }
                if (key == MainCanvas.screenLayout.getKeyLeft() || key == KEY_NUM4) {
                    leftHeld = false;
                    repaint();
                }
                if (key == MainCanvas.screenLayout.getKeyUp() || key == KEY_NUM2) {
                    upHeld = false;
                }
                if (key == MainCanvas.screenLayout.getKeyDown() || key == KEY_NUM8) {
                    downHeld = false;
                }
                // Only the 5 key clears actionHeld; select does not.
                if (key == KEY_NUM5) {
                    actionHeld = false;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Leaving the screen lands on the menu. previousState still holds the play state recorded by
     * drawGame. The exit sequence, which has released the hero and sprites, runs on instead.
     */
    protected void hideNotify() {
        hidden = true;
        // STATE_EXIT / 100 is 11, so any state from 1100 to 1199 keeps running the exit screen.
        if (state / 100 != STATE_EXIT / 100) {
            state = STATE_MENU;
        }
    }

    protected void showNotify() {
        hidden = false;
    }

    /**
     * Starts run() on a new thread; each call makes another thread, so it must be called once.
     */
    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void onShown() {
    }

    /**
     * Fixes the frame interval, the play state and the origin offsets, then resets the per-level
     * tables; it must run before loadAllResources.
     */
    public final void initGame() {
        offsetX = 0;
        offsetY = 0;
        frameInterval = 80L;
        state = STATE_PLAY;
        previousState = STATE_PLAY;
        // mapBottom is not read by the code shown here.
        mapBottom = 600;
        stopped = false;
        initLevelState();
    }

    public final void loadAllResources() {
        onResume();
        loadResources();
    }

    public final void onPause() {
    }

    public final void onEvent(MainCanvas.SaveData event) {
    }

    public final void onResume() {
    }

    /**
     * level is 1-based. Past maxLevel it shows the clear screen; e.g. after level 3 is won paint
     * calls it with 4 and the state becomes STATE_CLEAR.
     */
    public void goToLevel(int level) {
        if (level > maxLevel) {
            state = STATE_CLEAR;
            return;
        }
        frameInterval = 80L;
        bossTimer = 0;
        // Level 1 loads the type-1 enemy sheets, levels 2 and 3 the type-2 sheets.
        loadEnemyImages(enemyTypes[level - 1]);
        tileMap.loadMap(level);
        groundTop = groundTops[level - 1];
        // Two bombs are added on every level.
        bombCount += 2;
        // Puts column 0 at the left edge of the screen and row 0's bottom edge at y = tileHeight.
        tileMap.setOrigin(0, tileMap.tileHeight);
        resetKeys();
        // stepUnit is derived from the map size, so this must follow loadMap. The previous
        // level's boss left both wave flags set.
        initWaveStep();
        waveActive = false;
        stepDone = false;
        // The hero always starts at x 30 on the level's top ground line.
        hero.x = 30;
        hero.y = groundTop;
        tileMap.setOrigin(0, tileMap.tileHeight);
        // One right scroll moves the map 2 × scrollStep = 8 px left and recomputes firstCol, which
        // stays 0 because 8 / 24 is 0.
        tileMap.applyScroll(2);
        if (level >= 2) {
            // From level 2 the hero regains 150 HP, which with the 150 maximum clamped just below
            // always gives full health.
            hero.curHp += 150;
        }
        if (hero.curHp > hero.maxHp) {
            hero.curHp = hero.maxHp;
        }
        state = STATE_PLAY;
    }

    public void onTick() {
    }

    public final void drawTitle(Graphics g) {
    }

    /**
     * getGameAction's result is not used; only the raw key code decides.
     */
    public final void handleTitleKey(int keyCode) {
        getGameAction(keyCode);
        if (keyCode == MainCanvas.screenLayout.getKeySoft2()) {
            selectIndex = 3;
            heroY = MainCanvas.screenLayout.getHeight() - 40;
            state = STATE_WIN;
        } else if (keyCode != MainCanvas.screenLayout.getKeyUp() && keyCode != KEY_NUM2) {
            if (keyCode == MainCanvas.screenLayout.getKeyDown() || keyCode == KEY_NUM8) {
                // Down lowers heroY by 8 each press.
                heroY -= 8;
            }
        } else if (heroY < MainCanvas.screenLayout.getHeight() - 54) {
            // Up raises heroY by 12, but only while heroY is below height - 54; from its starting
            // value of height - 40 this test fails.
            heroY += 12;
        }
    }

    /**
     * Resets everything for a new game starting at level 1; goToLevel later overrides the
     * per-level values such as groundTop and the wave steps.
     */
    public final void initLevelState() {
        backgroundColor = 0;
        maxLevel = 3;
        levelNo = 1;
        lives = 0;
        mapExtraA = 5;
        mapExtraB = 6;
        resetKeys();
        inputEnabled = true;
        levelStart = levelNo;
        // The wave window stays at 0 until goToLevel calls initWaveStep with the loaded map.
        stepStart = 0;
        stepEnd = 0;
        waveActive = false;
        stepDone = false;
        // -1 means no HUD target until the first enemy spawns.
        targetIndex = -1;
        spawnTotal = 0;
        spawnAlive = 0;
        bombCount = 1;
        bombLevel = 3;
        groundTop = 155;
        groundBottom = MainCanvas.screenLayout.getHeight();
        leftLimit = 0;
        rightLimit = MainCanvas.screenLayout.getWidth();
        gameLost = false;
        killCount = 0;
        waveCounts = null;
        bossTimer = 0;
        // -1 means no bomb is playing.
        bombPhase = -1;
        keysEnabled = true;
        knockedDown = false;
        attackerType = -1;
        groundTops = null;
        // Top of the walking band per level, 130, 155 and 85 px; goToLevel copies the level's
        // entry into groundTop.
        groundTops = (new int[] {
            130, 155, 85
        });
        enemyTypes = null;
        // Regular enemy type per level; the spawner spawns only this type, and spawnAlive and
        // killCount count only it.
        enemyTypes = (new byte[] {
            1, 2, 2
        });
        bossTypes = null;
        // Boss type per level; each boss has its own sheets in loadEnemyImages and its own HP in
        // the Sprite constructor.
        bossTypes = (new byte[] {
            10, 20, 30
        });
        waveCounts = null;
        // Enemies spawned when each wave step starts, five steps per level. Rows must have the
        // same length as waveKills, as both are indexed by stepIndex.
        waveCounts = (new byte[][] {
            {
                2, 2, 2, 2, 2
            }, {
                2, 2, 2, 2, 2
            }, {
                2, 2, 2, 2, 2
            }
        });
        waveKills = null;
        // Kills needed to finish each wave step. For level 1, step index 2 needs 4 kills while
        // only 2 spawn when it starts, so updateSpawner tops the wave up.
        waveKills = (new byte[][] {
            {
                2, 2, 4, 4, 6
            }, {
                2, 4, 4, 6, 6
            }, {
                4, 5, 6, 6, 8
            }
        });
        // Starts the fade value at its top end, 6.
        setRepeatFlag(false);
    }

    /**
     * Images load first because setSpriteState on the hero ends in setFrameSize, which divides the
     * image's width and height. Load failures are printed and added to debugLog, and setup
     * continues.
     */
    public final void loadResources() {
        try {
            loadCommonImages(true);
            loadHeroImages(true);
        } catch (Exception ex1) {
            debugLog.append(ex1.toString());
            System.out.println("error in initGamePlayResource!");
            ex1.printStackTrace();
        }
        random = new Random();
        // 24 px tiles both ways.
        tileMap = new TileMap(24, 24);
        sprites = new Vector(10);
        // The hero starts with moveDir 3 and type 0, which the constructor gives 150 HP.
        hero = new Sprite(40, 160, 3, 0);
        // Hero combo tables, one entry per combo step: comboSheets picks the fight sheet,
        // comboSteps is the hero's forward step in px, and comboPushes is the push given to the
        // enemy hit.
        byte bodyA[] = {
            0, 0, 1, 2, 3
        };
        // comboSheets has five entries, so advanceCombo wraps after step 4 and step 4 is the
        // finishing blow in checkHeroHits.
        hero.setComboSheets(bodyA);
        byte bodyB[] = {
            1, 1, 4, 5, 5
        };
        hero.setComboSteps(bodyB);
        byte bodyC[] = {
            1, 1, 8, 10, 10
        };
        hero.setComboPushes(bodyC);
        // Sets the wait sheet, which also sets the hero's width and height from it.
        setSpriteState(hero, Sprite.STATE_READY);
        // The hero is added first, but the per-frame sort moves it among the enemies by ground
        // line.
        sprites.addElement(hero);
        // levelNo is 1 here, since initLevelState set it; goToLevel loads map 1 and its enemy
        // sheets.
        goToLevel(levelNo);
    }

    /**
     * Types 1 to 3 replace the regular enemy sheets and 10, 20 and 30 the boss sheets; any other
     * type changes nothing. Types 2 and 3 load the same files. Each field is cleared before
     * loading, so a failed load leaves the sheets not yet reached null.
     */
    public final void loadEnemyImages(int type) {
        switch (type) {
            case 1:
                enemyImage = null;
                enemyBeatImage = null;
                enemyTripImage = null;
                enemyFightImage = null;
                try {
                    enemyImage = Image.createImage("/res/xb1.png");
                    enemyBeatImage = Image.createImage("/res/xbBeat.png");
                    enemyTripImage = Image.createImage("/res/xbTrip.png");
                    enemyFightImage = Image.createImage("/res/xbFight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeEnemyRes");
                    ex.printStackTrace();
                }
                break;

            case 2:
                enemyImage = null;
                enemyBeatImage = null;
                enemyTripImage = null;
                enemyFightImage = null;
                try {
                    enemyImage = Image.createImage("/res/xb2.png");
                    enemyBeatImage = Image.createImage("/res/xb2Beat.png");
                    enemyTripImage = Image.createImage("/res/xb2Trip.png");
                    enemyFightImage = Image.createImage("/res/xb2Fight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeEnemyRes");
                    ex.printStackTrace();
                }
                break;

            case 3:
                enemyImage = null;
                enemyBeatImage = null;
                enemyTripImage = null;
                enemyFightImage = null;
                try {
                    enemyImage = Image.createImage("/res/xb2.png");
                    enemyBeatImage = Image.createImage("/res/xb2Beat.png");
                    enemyTripImage = Image.createImage("/res/xb2Trip.png");
                    enemyFightImage = Image.createImage("/res/xb2Fight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeEnemyRes");
                    ex.printStackTrace();
                }
                break;

            case 10:
                bossImage = null;
                bossBeatImage = null;
                bossTripImage = null;
                bossFightImage = null;
                try {
                    bossImage = Image.createImage("/res/boss1.png");
                    bossBeatImage = Image.createImage("/res/boss1Beat.png");
                    bossTripImage = Image.createImage("/res/boss1Trip.png");
                    bossFightImage = Image.createImage("/res/boss1Fight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeBossRes");
                    ex.printStackTrace();
                }
                break;

            case 20:
                bossImage = null;
                bossBeatImage = null;
                bossTripImage = null;
                bossFightImage = null;
                try {
                    bossImage = Image.createImage("/res/boss2.png");
                    bossBeatImage = Image.createImage("/res/boss2Beat.png");
                    bossTripImage = Image.createImage("/res/boss2Trip.png");
                    bossFightImage = Image.createImage("/res/boss2Fight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeBossRes");
                    ex.printStackTrace();
                }
                break;

            case 30:
                bossImage = null;
                bossBeatImage = null;
                bossTripImage = null;
                bossFightImage = null;
                try {
                    bossImage = Image.createImage("/res/boss3.png");
                    bossBeatImage = Image.createImage("/res/boss3Beat.png");
                    bossTripImage = Image.createImage("/res/boss3Trip.png");
                    bossFightImage = Image.createImage("/res/boss3Fight.png");
                } catch (Exception ex) {
                    System.out.println("error in DisposeBossRes");
                    ex.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * true loads the blood sheet used by the HUD and the fire sheet used for burnt sprites; false
     * also drops the title image.
     */
    public final void loadCommonImages(boolean active) {
        if (active) {
            try {
                bloodImage = Image.createImage("/res/blood.png");
                fireImage = Image.createImage("/res/fire.png");
            } catch (Exception ex1) {
                System.out.println("error in DisposeCommonRes");
                ex1.printStackTrace();
            }
        } else {
            titleImage = null;
            bloodImage = null;
            fireImage = null;
        }
    }

    /**
     * The bomb and mine sheets exist only while a bomb plays: tickSprite loads them when the
     * hero's rise ends and updateBomb's phase 3 drops them.
     */
    public final void loadMineImages(boolean active) {
        if (active) {
            try {
                bombImage = Image.createImage("/res/bomb.png");
                mineImage = Image.createImage("/res/mine.png");
            } catch (Exception ex1) {
                System.out.println("error in DisposeMineRes");
                ex1.printStackTrace();
            }
        } else {
            bombImage = null;
            mineImage = null;
        }
    }

    /**
     * During a bomb the walk sheet is dropped to make room for the mine sheets and reloaded in
     * phase 3.
     */
    public final void loadHeroWalk(boolean active) {
        if (active) {
            try {
                heroWalkImage = Image.createImage("/res/heroWalk.png");
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        } else {
            heroWalkImage = null;
        }
    }

    /**
     * The false branch indexes heroFightImages and writes to hero, so both must still be set when
     * it is called.
     */
    public final void loadHeroImages(boolean active) {
        if (active) {
            try {
                heroWaitImage = Image.createImage("/res/heroWait.png");
                heroWalkImage = Image.createImage("/res/heroWalk.png");
                heroFightImages = new Image[5];
                heroFightImages[0] = Image.createImage("/res/heroFight.png");
                heroFightImages[1] = Image.createImage("/res/heroFight1.png");
                heroFightImages[2] = Image.createImage("/res/heroFight2.png");
                heroFightImages[3] = Image.createImage("/res/heroFight3.png");
                heroBeatImage = Image.createImage("/res/heroBeat.png");
                heroJumpImage = Image.createImage("/res/heroJump.png");
                heroTripImage = Image.createImage("/res/heroTrip.png");
            } catch (Exception ex1) {
                System.out.println("error in DisposeHeroRes");
                ex1.printStackTrace();
            }
        } else {
            heroWaitImage = null;
            heroWalkImage = null;
            heroFightImages[0] = null;
            heroFightImages[1] = null;
            heroFightImages[2] = null;
            heroFightImages[3] = null;
            heroFightImages = null;
            heroBeatImage = null;
            heroJumpImage = null;
            heroTripImage = null;
            hero.activeFlag = false;
        }
    }

    /**
     * Always the type-1 enemy sheets, whatever the level; updateSpawner calls it with false before
     * loading the boss sheets.
     */
    public final void loadEnemyImagesSet(boolean active) {
        if (active) {
            try {
                enemyImage = Image.createImage("/res/xb1.png");
                enemyBeatImage = Image.createImage("/res/xbBeat.png");
                enemyTripImage = Image.createImage("/res/xbTrip.png");
                enemyFightImage = Image.createImage("/res/xbFight.png");
            } catch (Exception ex1) {
                System.out.println("error in DisposeEnemyRes");
                ex1.printStackTrace();
            }
        } else {
            enemyImage = null;
            enemyBeatImage = null;
            enemyTripImage = null;
            enemyFightImage = null;
        }
    }

    /**
     * Only releaseResources calls this, with false; bosses are loaded by loadEnemyImages.
     */
    public final void loadBossImages(boolean active) {
        if (active) {
            try {
                bossImage = Image.createImage("/res/boss1.png");
                bossBeatImage = Image.createImage("/res/bossBeat.png");
                bossTripImage = Image.createImage("/res/bossTrip.png");
                bossFightImage = Image.createImage("/res/bossFight.png");
            } catch (Exception ex1) {
                System.out.println("error in DisposeBossRes");
                ex1.printStackTrace();
            }
        } else {
            bossImage = null;
            bossBeatImage = null;
            bossTripImage = null;
            bossFightImage = null;
        }
    }

    /**
     * The order is the layering: background, then updateHero, which runs AI, ticks, movement and
     * the spawner, then tiles, sprites, the bomb on top of them, the boss flash, the foreground
     * layer over everything, and the HUD last.
     */
    public final void drawGame(Graphics g) {
        previousState = state;
        fillScreen(g, backgroundColor);
        updateHero(g);
        tileMap.drawTiles(g);
        drawSprites(g, sprites);
        updateBomb(g);
        drawFlash(g);
        tileMap.drawLayer(g);
        drawHud(g);
    }

    /**
     * Plays the bomb started by hero state 5. bombPhase values: 0 hero rising (in tickSprite), 1
     * mine falling, 2 blasts and screen shake, 3 damage and clean-up, -1 idle. Timing uses
     * hero.stateTimer minus phaseStartTick, the tick on which the previous phase ended.
     */
    public final void updateBomb(Graphics g) {
        if (bombPhase == 1) {
            // Ticks since the rise ended, the zero point kept by tickSprite.
            int delta = hero.stateTimer - hero.phaseStartTick;
            int x = hero.centerX - delta;
            // The mine falls faster each tick: after 5 ticks y is 100 + 25 = 125, after 6 it is
            // 156. With savedY 130 the sixth tick is clamped and starts phase 2.
            int y = delta * 20 + delta * delta;
            if (y > hero.savedY) {
                y = hero.savedY;
                bombPhase = 2;
                hero.phaseStartTick = hero.stateTimer;
            }
            // Index 2 in a 2-column sheet is row 0, column 1.
            drawTiled(g, mineImage, x, y, 15, 15, 2, 2, true);
        } else if (bombPhase == 2) {
            int delta = hero.stateTimer - hero.phaseStartTick;
            int divisor = 3;
            // Five blasts cycle through frames 1 to 3, each one tick behind the last. Java's
            // remainder keeps the sign, so a blast whose offset is ahead of delta gets 0 or less
            // and is skipped; at delta 0, f0 is 1, f1 0, f2 -1, f3 1 and f4 0.
            int f0 = delta % divisor + 1;
            int f1 = (delta - 1) % divisor + 1;
            int f2 = (delta - 2) % divisor + 1;
            int f3 = (delta - 3) % divisor + 1;
            int f4 = (delta - 4) % divisor + 1;
            // A one-column strip: frame f is row f - 1 of 50 × 40 cells, drawn with its bottom on
            // the hero's ground line.
            drawStrip(g, bombImage, hero.centerX, hero.savedY, 50, 40, 0, 0, 1, f0, true);
            if (f1 > 0) {
                drawStrip(g, bombImage, hero.centerX + 10, hero.savedY + 10, 50, 40, 0, 0, 1, f1, true);
            }
            if (f2 > 0) {
                drawStrip(g, bombImage, hero.centerX - 10, hero.savedY - 10, 50, 40, 0, 0, 1, f2, true);
            }
            if (f3 > 0) {
                drawStrip(g, bombImage, hero.centerX + 30, hero.savedY + 2, 50, 40, 0, 0, 1, f3, true);
            }
            if (f4 > 0) {
                drawStrip(g, bombImage, hero.centerX - 30, hero.savedY - 2, 50, 40, 0, 0, 1, f4, true);
            }
            // screen shake
            if (hero.stateTimer % 4 == 0) {
                // The four offsets (-2,-2), (+2,+2), (+2,-2), (-2,+2) cancel out every four ticks,
                // so the view drifts at most 2 px.
                offsetX -= 2;
                offsetY -= 2;
            } else if (hero.stateTimer % 4 == 1) {
                offsetX += 2;
                offsetY += 2;
            } else if (hero.stateTimer % 4 == 2) {
                offsetX += 2;
                offsetY -= 2;
            } else if (hero.stateTimer % 4 == 3) {
                offsetX -= 2;
                offsetY += 2;
            }
            // About fifteen ticks of blasts.
            if (delta > 14) {
                bombPhase = 3;
            }
        } else if (bombPhase == 3) {
            // Phase 3 runs once: the view is re-centred, the sheets are swapped back, and every
            // enemy on screen loses 70 HP and falls. bombPhase is still 3 while setSpriteState
            // runs, which gives each fallen enemy the fire sheet.
            offsetX = 0;
            offsetY = 0;
            loadMineImages(false);
            loadHeroWalk(true);
            for (int i = 0; i < sprites.size(); i++) {
                Sprite sprite = (Sprite) sprites.elementAt(i);
                if (sprite.spriteType != 0) {
                    sprite.lastMoveTime = System.currentTimeMillis();
                    sprite.plainHit = false;
                    sprite.curHp -= 70;
                    setSpriteState(sprite, Sprite.STATE_DOWN);
                }
            }

            hero.activeFlag = true;
            // The fall state is set directly, without setSpriteState, so the hero keeps the jump
            // pose while tickSprite drops it 20 px per tick to its ground line, and the ready pose
            // then restores input.
            hero.stateCode = Sprite.STATE_FALL;
            // Keys come back, and with them enemy AI, which updateSprites skips while keysEnabled
            // is clear.
            keysEnabled = true;
            bombPhase = -1;
        }
    }

    /**
     * bossTimer counts frames. From 1 to 19 the screen flashes before the boss appears; at 20 the
     * boss spawns and the timer returns to 0. From -1 to -19 it flashes after the boss dies, with
     * frames slowed to 220 ms (about 4.2 s), and at -20 the level ends.
     */
    public final void drawFlash(Graphics g) {
        if (bossTimer > 0 && bossTimer < 20) {
            // Red on every other frame, so the screen blinks.
            if (frameCount % 2 == 0) {
                g.fillRect(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
                fillScreen(g, 0xff0000);
            }
            // From 1 this branch runs for 19 frames before the spawn branch.
            bossTimer++;
        } else if (bossTimer > 0) {
            // bossTypes holds the boss sprite type per level; mode 0 drops it in from the top.
            spawnEnemies(1, bossTypes[levelNo - 1], 0);
            bossTimer = 0;
        } else if (bossTimer < 0 && bossTimer > -20) {
            // The slow frames last until goToLevel resets the interval for the next level.
            frameInterval = 220L;
            if (frameCount % 2 == 0) {
                g.fillRect(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
                fillScreen(g, 0xff0000);
            }
            bossTimer--;
        } else if (bossTimer <= -20) {
            // Reached at -20: the win screen, whose counter then takes over the state.
            state = STATE_WIN;
        }
    }

    /**
     * count is the number of sprites; 0 spawns nothing. Only types 1 to 3 and 10, 20 and 30 get AI
     * odds, and updateEnemy takes idleBound as a divisor.
     */
    public final void spawnEnemies(int count, int type, int spawnMode) {
        if (count < 0) {
            return;
        }
        Sprite sprite = null;
        int moveX = 0;
        int moveY = 0;
        int startX = 0;
        int startY = 0;
        int walkChance = 0;
        int attackChance = 0;
        int idleBound = 0;
        switch (type) {
            case 1:
            case 2:
            case 3:
                walkChance = 60;
                attackChance = 40;
                idleBound = 10;
                break;

            case 10:
            case 20:
            case 30:
                walkChance = 40;
                attackChance = 60;
                idleBound = 10;
                break;

            default:
                break;
        }
        if (spawnMode == 0) {
            // Mode 0 drops sprites from the top at x = w/5, 3w/5, 5w/5 and on; with a 240 px
            // screen, two sprites land at x 48 and 144.
            moveX = MainCanvas.screenLayout.getWidth() / 5;
            startY = 0;
            startX = moveX;
            for (int i = 0; i < count; i++) {
                sprite = new Sprite(startX, startY, 3, type);
                sprite.setAiOdds(walkChance, attackChance, idleBound);
                sprite.kind = (byte) spawnMode;
                setSpriteState(sprite, Sprite.STATE_ENTRY);
                sprites.addElement(sprite);
                // The first sprite to join an empty field becomes the HUD target.
                if (spawnTotal++ == 0) {
                    targetIndex = (byte) (sprites.size() - 1);
                }
                // Only the level's regular type is counted as alive for the wave logic.
                if (sprite.spriteType == enemyTypes[levelNo - 1]) {
                    spawnAlive++;
                }
                startX += 2 * moveX;
            }

        } else if (spawnMode == 1) {
            // Mode 1 uses the same x spacing but starts each sprite one sprite-height below the
            // screen, to rise in.
            moveX = MainCanvas.screenLayout.getWidth() / 5;
            startX = moveX;
            for (int i = 0; i < count; i++) {
                sprite = new Sprite(startX, startY, 3, type);
                sprite.setAiOdds(walkChance, attackChance, idleBound);
                sprite.kind = (byte) spawnMode;
                setSpriteState(sprite, Sprite.STATE_ENTRY);
                sprite.y = MainCanvas.screenLayout.getHeight() + sprite.height;
                sprites.addElement(sprite);
                if (spawnTotal++ == 0) {
                    targetIndex = (byte) (sprites.size() - 1);
                }
                if (sprite.spriteType == enemyTypes[levelNo - 1]) {
                    spawnAlive++;
                }
                startX += moveX * 2;
            }

        } else if (spawnMode == 3) {
            startX = 0;
            // The side modes line sprites up down the walking band in quarter steps: with
            // groundTop 130 and a 320 px screen, the step is 47 and rows start at y 177, 224 and
            // on.
            moveY = (groundBottom - groundTop) / 4;
            startY = groundTop + moveY;
            for (int i = 0; i < count; i++) {
                sprite = new Sprite(startX, startY, 3, type);
                sprite.setAiOdds(walkChance, attackChance, idleBound);
                sprite.kind = (byte) spawnMode;
                setSpriteState(sprite, Sprite.STATE_ENTRY);
                // Mode 3 starts each sprite just off the left edge.
                sprite.x = -sprite.width;
                sprites.addElement(sprite);
                if (spawnTotal++ == 0) {
                    targetIndex = (byte) (sprites.size() - 1);
                }
                if (sprite.spriteType == enemyTypes[levelNo - 1]) {
                    spawnAlive++;
                }
                startY += moveY;
            }

        } else if (spawnMode == 2) {
            // Mode 2 starts at the right edge of the screen.
            startX = MainCanvas.screenLayout.getWidth();
            moveY = (groundBottom - groundTop) / 4;
            startY = groundTop + moveY;
            for (int i = 0; i < count; i++) {
                sprite = new Sprite(startX, startY, 3, type);
                sprite.setAiOdds(walkChance, attackChance, idleBound);
                sprite.kind = (byte) spawnMode;
                setSpriteState(sprite, Sprite.STATE_ENTRY);
                sprites.addElement(sprite);
                if (spawnTotal++ == 0) {
                    targetIndex = (byte) (sprites.size() - 1);
                }
                if (sprite.spriteType == enemyTypes[levelNo - 1]) {
                    spawnAlive++;
                }
                startY += moveY;
            }

        }
    }

    /**
     * Splits the scrollable map into one stretch per wave step. tileMap.lastCol is the map's last
     * column; e.g. lastCol 47 with 5 steps gives stepUnit (47 - 7) / 5 = 8 columns. Must run after
     * loadMap. The results are bytes, so column limits above 127 wrap negative.
     */
    public final void initWaveStep() {
        int steps = waveCounts[levelNo - 1].length;
        stepUnit = (byte) ((tileMap.lastCol - 7) / steps);
        stepStart = 0;
        stepEnd = (byte) (stepStart + stepUnit);
        stepIndex = 0;
    }

    public final void advanceWaveStep() {
        // The next stretch begins where the last one ended; e.g. stepEnd 8 with stepUnit 8 gives
        // stepStart 8 and stepEnd 16. This also undoes the three-column back limit set while the
        // wave ran.
        stepIndex++;
        stepStart = stepEnd;
        stepEnd += stepUnit;
    }

    /**
     * Drives the waves of the current level. A wave starts when scrolling brings firstCol to
     * stepEnd. While it runs, enemies are topped up until killCount reaches the step's waveKills
     * entry. After that the next frame moves to the next step, or on the last step the boss comes
     * in through bossTimer.
     */
    public final void updateSpawner() {
        // The test is equality, but firstCol grows by at most one per 8 px scroll step and
        // updateHero stops scrolling at stepEnd, so it lands exactly on it.
        if (tileMap.firstCol == stepEnd && !waveActive) {
            killCount = 0;
            waveActive = true;
            // Once a wave starts, the hero may scroll back at most three columns behind it; e.g.
            // stepEnd 16 gives stepStart 13.
            stepStart = (byte) (stepEnd - 3);
            for (int i = 0; i < waveCounts[levelNo - 1][stepIndex]; i++) {
                // Each opening spawn uses a random mode from 0 to 3: top, bottom, right or left.
                int type = Math.abs(random.nextInt() % 4);
                spawnEnemies(1, enemyTypes[levelNo - 1], type);
            }

        } else if (stepDone) {
            // Only the boss's removal sets stepDone on the last step, so this is where the level
            // is won.
            if (stepIndex == waveKills[levelNo - 1].length - 1) {
                resetKeys();
                state = STATE_WIN;
                setRepeatFlag(true);
                return;
            }
            waveActive = false;
            advanceWaveStep();
            stepDone = false;
        } else if (waveActive) {
            // The quota test needs an exact match; kills past it never happen, because top-ups
            // stop at the quota.
            if (killCount == waveKills[levelNo - 1][stepIndex]) {
                killCount = -1;
                if (stepIndex == waveKills[levelNo - 1].length - 1) {
                    // The regular enemy sheets are freed and this level's boss sheets loaded.
                    // bossTimer 1 starts the flash in drawFlash, which spawns the boss on its
                    // twentieth frame.
                    loadEnemyImagesSet(false);
                    loadEnemyImages(bossTypes[levelNo - 1]);
                    bossTimer = 1;
                } else {
                    stepDone = true;
                }
            }
            // Top-ups start once half or fewer of the step's opening count are alive. The loop
            // also stops when kills + alive + 1 would pass the quota: with quota 4, kills 3 and
            // none alive, one enemy spawns and the next test gives 5 > 4.
            if (killCount != -1 && spawnAlive <= waveCounts[levelNo - 1][stepIndex] / 2) {
                int remaining = waveCounts[levelNo - 1][stepIndex] - spawnAlive;
                for (int i = 0; i < remaining && killCount + spawnAlive + 1 <= waveKills[levelNo - 1][stepIndex]; i++) {
                    int type = Math.abs(random.nextInt() % 4);
                    spawnEnemies(1, enemyTypes[levelNo - 1], type);
                }
            }
        }
    }

    /**
     * The previous colour is put back so callers keep theirs.
     */
    public final void fillScreen(Graphics g, int color) {
        int old = g.getColor();
        g.setColor(color);
        g.fillRect(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
        g.setColor(old);
    }

    public final void fillRect(Graphics g, int color, int x, int y, int w,
      int h) {
        int old = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, h);
        g.setColor(old);
    }

    public final void updateHero(Graphics g) {
        // Enemy AI runs before the ticks and movement, so a decision made this frame shows in this
        // frame's tick.
        updateSprites(sprites);
        tickSprites(sprites);
        // Held keys move the hero only while both input flags allow it.
        if ((rightHeld || leftHeld || upHeld || downHeld) && inputEnabled) {
            if (keysEnabled) {
                // Re-enters the walk sheet after a release or any other pose.
                if (hero.image != heroWalkImage) {
                    setSpriteState(hero, Sprite.STATE_MOVE);
                }
                if (rightHeld) {
                    // Walking right past the screen centre scrolls the map instead of moving the
                    // hero, until firstCol reaches stepEnd; from there the hero walks on, and
                    // reaching stepEnd starts the next wave.
                    if (hero.x > MainCanvas.screenLayout.getCenterX()) {
                        if (tileMap.firstCol < stepEnd) {
                            // The map moves 8 px left and shiftSprites moves every enemy 8 px left
                            // too, so they keep their place on the map while the hero stays put.
                            tileMap.applyScroll(2);
                            shiftSprites(sprites);
                        } else {
                            hero.moveSprite();
                        }
                    } else {
                        hero.moveSprite();
                    }
                } else if (leftHeld) {
                    // Left scrolling is tested against the hero's right edge, so the hero must be
                    // fully left of the centre.
                    if (hero.x + hero.width < MainCanvas.screenLayout.getCenterX()) {
                        // Scrolling back stops at stepStart, which during a wave is three columns
                        // behind stepEnd.
                        if (tileMap.firstCol > stepStart) {
                            tileMap.applyScroll(3);
                            shiftSprites(sprites);
                        } else {
                            hero.moveSprite();
                        }
                    } else {
                        hero.moveSprite();
                    }
                } else if (upHeld || downHeld) {
                    hero.moveSprite();
                }
            }
        }
        // The spawner runs after movement, so a scroll that reaches stepEnd starts the wave in the
        // same frame.
        updateSpawner();
    }

    public final void onWin() {
    }

    /**
     * The counter in state runs the screen: frames 800 to 820 draw the message and raise state by
     * 1, frames 821 to 840 raise it only on even frame counts, about 40 frames, and the next frame
     * moves to STATE_LEVEL_START, which loads the next level.
     */
    public final void drawWin(Graphics g) {
        if (state <= 820) {
            fillScreen(g, backgroundColor);
            // Sprites keep ticking, so fights and falls finish behind the message.
            tickSprites(sprites);
            tileMap.drawTiles(g);
            drawSprites(g, sprites);
            tileMap.drawLayer(g);
            drawHud(g);
            MainCanvas.drawFadingText(g, "\u4F60\u80DC\u5229\u4E86!", MainCanvas.screenLayout.getCenterX(),
              MainCanvas.screenLayout.getCenterY(), 16776960, 987136, 786432, Graphics.HCENTER | Graphics.TOP);
            state++;
        } else if (state <= 840) {
            fillScreen(g, backgroundColor);
            tickSprites(sprites);
            tileMap.drawTiles(g);
            drawSprites(g, sprites);
            tileMap.drawLayer(g);
            drawHud(g);
            if (frameCount % 2 == 0) {
                state++;
            }
        } else {
            // goToLevel calls initWaveStep again once the next map is loaded.
            initWaveStep();
            state = STATE_LEVEL_START;
            setRepeatFlag(false);
        }
    }

    public final void drawGrid(Graphics g) {
        if (fadeStep <= 6 && fadeStep >= 0) {
            for (int y = 0; y <= MainCanvas.screenLayout.getHeight(); y += 16) {
                for (int x = 0; x <= MainCanvas.screenLayout.getWidth(); x += 16) {
                }

            }

        }
    }

    /**
     * true starts the fade value at 0, false at 6.
     */
    public void setRepeatFlag(boolean flag) {
        repeatFlag = flag;
        if (repeatFlag) {
            fadeStep = 0;
        } else {
            fadeStep = 6;
        }
    }

    public void setFadeStep(int value) {
        fadeStep = (byte) value;
    }

    /**
     * Returns false when the value is already at the end it moves toward; e.g. 6 forward goes to
     * 7, is put back to 6 and returns false.
     */
    public boolean stepFade(boolean forward) {
        boolean changed = true;
        if (forward) {
            fadeStep++;
            if (fadeStep > 6) {
                fadeStep--;
                changed = false;
            }
        } else {
            fadeStep--;
            if (fadeStep < 0) {
                fadeStep++;
                changed = false;
            }
        }
        return changed;
    }

    public final void resetMenuChoice() {
        menuChoice = 0;
    }

    /**
     * Draws the current entry between two arrows that point outward, with mode 0 for a raised
     * button, and a sunken bar along the bottom for the soft-key captions.
     */
    public final void drawMenu(Graphics g) {
        fillScreen(g, 0);
        drawButton(g, MainCanvas.screenLayout.getCenterX() - 40, MainCanvas.screenLayout.getCenterY() - 10, 80, 20, 4428801, 0);
        MainCanvas.drawFadingText(g, menuTexts[menuChoice][0], MainCanvas.screenLayout.getCenterX(), MainCanvas.screenLayout.getCenterY() - 8, 0, 16776960, -786432,
          Graphics.HCENTER | Graphics.TOP);
        drawArrow(g, MainCanvas.screenLayout.getCenterX() - 50, MainCanvas.screenLayout.getCenterY(), 6, 8, 0xffffff, 3);
        drawArrow(g, MainCanvas.screenLayout.getCenterX() + 48, MainCanvas.screenLayout.getCenterY(), 6, 8, 0xffffff, 2);
        drawButton(g, 2, MainCanvas.screenLayout.getHeight() - 20, MainCanvas.screenLayout.getWidth() - 4, 15, 4428801, 1);
        MainCanvas.drawFadingText(g, menuTexts[menuChoice][1], 2, MainCanvas.screenLayout.getHeight() - 20, 0, 16776960, -786432, 0);
        MainCanvas.drawFadingText(g, menuTexts[menuChoice][2], MainCanvas.screenLayout.getWidth() - 30, MainCanvas.screenLayout.getHeight() - 20, 0, 16776960, -786432, 0);
    }

    /**
     * Like drawWin without the background fill or HUD: 900 to 920 draw the message, 921 to 940
     * advance every fourth frame, about 80 frames, then the exit screen.
     */
    public final void drawLose(Graphics g) {
        if (state <= 920) {
            tickSprites(sprites);
            tileMap.drawTiles(g);
            drawSprites(g, sprites);
            tileMap.drawLayer(g);
            MainCanvas.drawFadingText(g, "\u6E38\u620F\u5931\u8D25!!!!!", MainCanvas.screenLayout.getCenterX(),
              MainCanvas.screenLayout.getCenterY(), 16776960, 987136, 786432, Graphics.HCENTER | Graphics.TOP);
            state++;
        } else if (state <= 940) {
            tickSprites(sprites);
            tileMap.drawTiles(g);
            drawSprites(g, sprites);
            tileMap.drawLayer(g);
            if (frameCount % 4 == 0) {
                state++;
            }
        } else {
            initWaveStep();
            state = STATE_EXIT;
            setRepeatFlag(false);
        }
    }

    /**
     * Drawn over whatever the last frame left. endCounter++ > 40 is first true when it was 41, so
     * the message shows for 42 frames.
     */
    public final void drawClear(Graphics g) {
        MainCanvas.drawFadingText(g, "\u606D\u559C\u4F60\u901A\u5173\u4E86!", MainCanvas.screenLayout.getCenterX(),
          MainCanvas.screenLayout.getCenterY(), 16776960, 987136, 786432, Graphics.HCENTER | Graphics.TOP);
        if (endCounter++ > 40) {
            state = STATE_EXIT;
        }
    }

    public void onTimerEnd() {
        MainCanvas.switchState(MainCanvas.STATE_MENU_RETURN);
    }

    public final void drawExit(Graphics g) {
        // Only the very first exit frame sees 1100 before the increment; it blanks the screen and
        // frees the game's images and sprites, and later frames fall to the progress bar.
        if (state++ == STATE_EXIT) {
            resetKeys();
            inputEnabled = true;
            g.setColor(0xffffff);
            g.fillRect(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
            releaseResources();
        } else if (progressWidth < MainCanvas.screenLayout.getWidth()) {
            int x = 0;
            int y = MainCanvas.screenLayout.getHeight() - 30;
            int h = 10;
            // The bar grows 20 px per frame; on a 240 px screen it fills in 12 frames.
            progressWidth += 20;
            g.setColor(0x64c800);
            // The same text is drawn twice, one pixel apart, in two colours, for a shadow.
            g.drawString("\u9000 \u51FA \u6E38 \u620F", MainCanvas.screenLayout.getWidth() / 2 - 28 - 1, MainCanvas.screenLayout.getHeight() / 2 - 14 + 1, 0);
            g.setColor(255);
            g.drawString("\u9000 \u51FA \u6E38 \u620F", MainCanvas.screenLayout.getWidth() / 2 - 28, MainCanvas.screenLayout.getHeight() / 2 - 14, 0);
            g.setColor(255);
            g.fillRect(x, y, progressWidth, h);
            g.setColor(0x64c800);
            g.drawRect(x, y, MainCanvas.screenLayout.getWidth() - 2, h);
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
            progressWidth = 0;
            // Once the bar is full the title image is loaded again and MainCanvas switches to its
            // menu.
            System.gc();
            try {
                MainCanvas.titleImage = Image.createImage("/res/begin.png");
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
            MainCanvas.switchState(MainCanvas.STATE_MENU_RETURN);
        }
    }

    /**
     * hero and sprites become null, so no play-state code may run afterwards; hideNotify keeps the
     * exit screen running instead of opening the menu.
     */
    public final void releaseResources() {
        loadBossImages(false);
        loadCommonImages(false);
        loadMineImages(false);
        loadEnemyImagesSet(false);
        mapImage = null;
        hero = null;
        sprites = null;
    }

    /**
     * An exchange sort by savedY puts sprites lower on the screen later in the vector, so they are
     * drawn over those behind them. Each swap moves targetIndex with its sprite, so the HUD bar
     * stays on the same enemy.
     */
    public final void drawSprites(Graphics g, Vector vec) {
        int count = vec.size();
        if (count < 1) {
            return;
        }
        Sprite sprite = null;
        // sort by ground line so nearer sprites are drawn last
        for (int i = 0; i < count; i++) {
            for (int j = i + 1; j < count; j++) {
                if (((Sprite) vec.elementAt(i)).savedY <= ((Sprite) vec.elementAt(j)).savedY) {
                    continue;
                }
                sprite = (Sprite) vec.elementAt(i);
                vec.setElementAt(vec.elementAt(j), i);
                vec.setElementAt(sprite, j);
                if (i == targetIndex) {
                    targetIndex = (byte) j;
                } else if (j == targetIndex) {
                    targetIndex = (byte) i;
                }
            }

        }
        for (int i = 0; i < count; i++) {
            sprite = (Sprite) vec.elementAt(i);
            // activeFlag false hides a sprite; dying sprites toggle it to blink.
            if (sprite.activeFlag) {
                sprite.drawSprite(g);
            }
        }
    }

    /**
     * Damage depends on the hero's comboStep: 5, 5, 7, 8, 10.
     */
    public final void applyDamage(Sprite target) {
        // dmg is used only by the enemy and boss cases; the hero's damage depends on who hit it.
        int dmg = 0;
        switch (hero.comboStep) {
            case 0:
                dmg = 5;
                break;

            case 1:
                dmg = 5;
                break;

            case 2:
                dmg = 7;
                break;

            case 3:
                dmg = 8;
                break;

            case 4:
                dmg = 10;
                break;

            default:
                break;
        }
        switch (target.spriteType) {
            case 0:
                // For the hero, attackerType holds the type of the sprite that hit it: bosses (10
                // and up) cost 42 HP, others 30. The reset to -1 makes each hit count once.
                if (attackerType >= 10) {
                    hero.curHp -= 42;
                    attackerType = -1;
                    if (target.curHp <= 0) {
                        target.plainHit = false;
                    }
                }
                // This second check sees -1 if the boss branch just ran, so a hit costs 42 or 30,
                // never both.
                if (attackerType >= 0) {
                    hero.curHp -= 30;
                    attackerType = -1;
                    if (target.curHp <= 0) {
                        target.plainHit = false;
                    }
                }
                break;

            case 1:
            case 2:
            case 3:
            case 4:
                // ready gates damage: checkHeroHits sets it before calling here, tickSprite's hit
                // state calls here every tick, and the first call clears it, so each landed punch
                // counts once.
                if (target.ready) {
                    target.curHp -= dmg;
                    if (target.curHp <= 0) {
                        target.plainHit = false;
                        target.done = true;
                    }
                    // lastHitStep keeps the combo step of the last hit that landed.
                    hero.lastHitStep = hero.comboStep;
                    target.ready = false;
                }
                break;

            case 10:
            case 20:
            case 30:
                if (target.ready) {
                    target.curHp -= dmg;
                    if (target.curHp <= 0) {
                        target.plainHit = false;
                        target.done = true;
                        // A boss killed starts the flash count after the boss, which ends in the
                        // win screen.
                        bossTimer = -1;
                    }
                    hero.lastHitStep = hero.comboStep;
                    target.ready = false;
                }
                break;

            default:
                break;
        }
    }

    public final void drawHud(Graphics g) {
        // The lose switch happens here, before any HUD drawing.
        if (gameLost) {
            state = STATE_LOSE;
            return;
        }
        int x = 10;
        int y = 20;
        int frameSpace = bloodImage.getWidth();
        // One 2 px segment per 5 HP; 150 HP draws 30 segments, 60 px.
        int nfull = hero.curHp / 5;
        // The blood sheet holds both the bar frame and the segment graphics; each call crops one
        // piece of it.
        drawClipped(g, bloodImage, x + 20, y + 8, frameSpace, 10, 0, 0);
        drawClipped(g, bloodImage, x - 10, y - 20, 40, 37, 32, 10);
        g.setColor(0xffff00);
        g.drawString("\u96F7x" + bombCount, x + 80, y - 8, 0);
        int offset = 2;
        x += 6;
        for (int i = 0; i < nfull; i++) {
            drawClipped(g, bloodImage, x + 21, y + 9, 2, 8, 6, 11);
            x += offset;
        }

        // With no target only the hero's bar is drawn.
        if (targetIndex == -1) {
            return;
        }
        x = 10;
        y += 20;
        offset = 2;
        // One slot per 5 max HP, filled per 5 current HP; a boss with 160 max and 73 left shows 32
        // slots, 14 filled. targetIndex must name a live element of sprites here.
        nfull = ((Sprite) sprites.elementAt(targetIndex)).maxHp / 5;
        int nleft = ((Sprite) sprites.elementAt(targetIndex)).curHp / 5;
        drawClipped(g, bloodImage, x - 5, y + 3, 14, 10, 14, 18);
        drawClipped(g, bloodImage, x - 5, y + 13, offset, 8, 1, 10);
        x++;
        for (int i = 0; i < nfull; i++) {
            drawClipped(g, bloodImage, x - 5, y + 13, offset, 8, 2, 10);
            if (i < nleft) {
                drawClipped(g, bloodImage, x - 5, y + 13, offset, 8, 8, 10);
            }
            x += 2;
        }

        drawClipped(g, bloodImage, x - 5, y + 13, offset, 8, 4, 10);
    }

    public final int indexOfSprite(Vector vec, Sprite target) {
        int index = -1;
        if (vec.size() < 0) {
            return index;
        }
        return index;
    }

    public final void tickSprites(Vector vector) {
        if (vector.size() < 0) {
            return;
        }
        // The size is read on each pass because a dying sprite removes itself from the vector
        // during its tick.
        for (int i = 0; i < vector.size(); i++) {
            ((Sprite) vector.elementAt(i)).tickSprite();
        }

    }

    public final void updateSprites(Vector vector) {
        // While keys are off, during a bomb or after the hero dies, enemies stop deciding but
        // their ticks still run.
        if (!keysEnabled) {
            return;
        }
        int size = vector.size();
        if (size < 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            if (((Sprite) vector.elementAt(i)).spriteType != 0) {
                updateEnemy((Sprite) vector.elementAt(i));
            }
        }

    }

    public final void shiftSprites(Vector vector) {
        int size = vector.size();
        if (size < 0) {
            return;
        }
        for (int i = 0; i < size; i++) {
            if (((Sprite) vector.elementAt(i)).spriteType != 0) {
                // Enemies move the same 2 × scrollStep = 8 px as the map and in the same
                // direction: right when the hero walks left, left otherwise.
                if (hero.moveDir == 3) {
                    ((Sprite) vector.elementAt(i)).x += 2 * tileMap.scrollStep;
                } else {
                    ((Sprite) vector.elementAt(i)).x -= 2 * tileMap.scrollStep;
                }
            }
        }

    }

    /**
     * Per-enemy AI, once per frame. aiMode -1 decides; 1 walks for walkTicks ticks, 0 attacks for
     * attackTicks ticks, 2 idles for idleTicks ticks. moveKey (0 to 99) is compared with
     * walkChance and attackChance as percent chances.
     */
    public final void updateEnemy(Sprite enemy) {
        // 0 to 99, compared against the sprite's percent odds.
        int moveKey = Math.abs(random.nextInt() % 100);
        // Facing is updated before the busy test, so a sprite keeps turning toward the hero even
        // while it attacks or enters.
        faceHero(enemy);
        // Entering, attacking, hit, down and dead sprites are left to tickSprite.
        if (enemy.stateCode == Sprite.STATE_DEAD || enemy.stateCode == Sprite.STATE_DOWN || enemy.stateCode == Sprite.STATE_HIT || enemy.stateCode == Sprite.STATE_ATTACK || enemy.stateCode == Sprite.STATE_ENTRY) {
            return;
        }
        // Only on-screen enemies think; one off either side just walks back toward the screen.
        if (enemy.x + enemy.width >= 0 && enemy.x <= MainCanvas.screenLayout.getWidth()) {
            if (enemy.aiMode == -1) {
                // chooseDirection runs first and sets moveDir and walkTicks even when the roll then
                // fails.
                if (chooseDirection(enemy) && moveKey < enemy.walkChance) {
                    enemy.aiMode = 1;
                    setSpriteState(enemy, Sprite.STATE_MOVE);
                } else if (canAttack(enemy) && moveKey < enemy.attackChance) {
                    enemy.aiMode = 0;
                    setSpriteState(enemy, Sprite.STATE_ATTACK);
                } else {
                    // idleBound is the exclusive bound on idle ticks, so it must not be 0.
                    enemy.idleTicks = Math.abs(random.nextInt() % enemy.idleBound);
                    enemy.aiMode = 2;
                    setSpriteState(enemy, Sprite.STATE_READY);
                }
            } else if (enemy.aiMode == 1) {
                // Walks one step per frame until walkTicks runs out, then decides again.
                enemy.moveSprite();
                if (enemy.walkTicks > 0) {
                    enemy.walkTicks--;
                } else {
                    enemy.aiMode = -1;
                }
            } else if (enemy.aiMode == 0) {
                // attackTicks counts down before the next decision; a sprite still in STATE_ATTACK
                // returns at the busy test above.
                if (enemy.attackTicks > 0) {
                    enemy.attackTicks--;
                } else {
                    enemy.aiMode = -1;
                }
            } else if (enemy.aiMode == 2) {
                if (enemy.idleTicks > 0) {
                    enemy.idleTicks--;
                } else {
                    enemy.aiMode = -1;
                }
            }
        } else if (enemy.x + enemy.width < 0) {
            enemy.moveDir = 2;
            enemy.moveSprite();
        } else {
            enemy.moveDir = 3;
            enemy.moveSprite();
        }
    }

    /**
     * In range means centres less than 40 px apart and ground lines less than 10 px apart; e.g.
     * centres at 150 and 120 give 30, which is in range.
     */
    public final boolean canAttack(Sprite enemy) {
        boolean can = false;
        int attackRangeX = 40;
        int attackRangeY = 10;
        int sx = enemy.centerX - hero.centerX;
        int sy = enemy.savedY - hero.savedY;
        if (Math.abs(sx) < attackRangeX && Math.abs(sy) < attackRangeY && enemy.stateCode != Sprite.STATE_ATTACK) {
            can = true;
        }
        return can;
    }

    /**
     * Heads toward the hero. It moves sideways when more than 40 px apart and either within 10 px
     * vertically or on a 50 % roll; otherwise vertically when more than 10 px apart. walkTicks is a
     * random number of ticks below the distance in steps: sx 140 with stepX 5 gives 0 to 19.
     * Returns false only when already within 40 px and 10 px.
     */
    public final boolean chooseDirection(Sprite enemy) {
        boolean moved = false;
        int attackRangeX = 40;
        int attackRangeY = 10;
        int sx = enemy.centerX - hero.centerX;
        int dir = Math.abs(random.nextInt() % 100);
        int sy = enemy.savedY - hero.savedY;
        int diffy = 0;
        int cx = 0;
        if (Math.abs(sy) <= attackRangeY || dir < 50) {
            cx = 1;
        }
        if (Math.abs(sx) > attackRangeX && cx != 0) {
            if (sx > 0) {
                enemy.moveDir = 3;
            } else {
                enemy.moveDir = 2;
            }
            // Steps left before entering attack range, from which walkTicks is drawn at random.
            diffy = Math.abs(sx - attackRangeX) / enemy.stepX;
            // A zero step count gives exactly one tick, since % 0 would throw.
            enemy.walkTicks = diffy > 0 ? Math.abs(random.nextInt() % diffy) : 1;
            moved = true;
        } else if (Math.abs(sy) > attackRangeY) {
            if (sy > 0) {
                // A sprite below the hero (larger savedY) moves up.
                enemy.moveDir = 0;
            } else {
                enemy.moveDir = 1;
            }
            diffy = Math.abs(sy - attackRangeY) / enemy.stepY;
            enemy.walkTicks = diffy > 0 ? Math.abs(random.nextInt() % diffy) : 1;
            moved = true;
        }
        return moved;
    }

    /**
     * Facing 1, toward the left, when the sprite is right of the hero, and 0 when left of it;
     * equal x keeps the old facing. Hit, down, burnt and dead sprites keep facing so their slides
     * stay in one direction.
     */
    public final void faceHero(Sprite object) {
        if (object.stateCode != Sprite.STATE_HIT && object.stateCode != Sprite.STATE_DOWN && object.stateCode != Sprite.STATE_BURNT && object.stateCode != Sprite.STATE_DEAD) {
            if (object.x > hero.x) {
                object.setFacing(1);
            } else if (object.x < hero.x) {
                object.setFacing(0);
            }
        }
    }

    /**
     * Runs on each tick an enemy attack shows its last frame. The attacker counts when the gap
     * between the facing edges is 10 to 55 px and y differs by at most 10. A standing, walking or
     * punching hero is hit (state 8). A jumping hero is knocked down (state 9), and knockedDown
     * blocks keys until it stands.
     */
    public final void checkEnemyHits(Vector vector, Sprite attacker) {
        if (hero.stateCode == Sprite.STATE_HIT) {
            return;
        }
        int size = vector.size();
        for (int i = 0; i < size; i++) {
            if (hero.stateCode == Sprite.STATE_HIT) {
                return;
            }
            Sprite enemy = (Sprite) vector.elementAt(i);
            // Only the attacking sprite is tested, although the loop walks the whole vector.
            if (enemy != attacker) {
                continue;
            }
            if (enemy.getFacing() == 0) {
                // For an attacker facing right, the gap runs from its right edge to the hero's x.
                if (enemy.x + enemy.width - hero.x <= 55 && enemy.x + enemy.width - hero.x >= 10 && Math.abs(enemy.y - hero.y) <= 10) {
                    long now = System.currentTimeMillis();
                    hero.lastMoveTime = now;
                    if (hero.stateCode == Sprite.STATE_MOVE || hero.stateCode == Sprite.STATE_READY || hero.stateCode == Sprite.STATE_ATTACK) {
                        // The first attacker's type is kept until applyDamage uses it.
                        if (attackerType == -1) {
                            attackerType = enemy.spriteType;
                        }
                        setSpriteState(hero, Sprite.STATE_HIT);
                    } else if (hero.stateCode == Sprite.STATE_JUMP) {
                        if (attackerType == -1) {
                            attackerType = enemy.spriteType;
                        }
                        if (enemy.x > hero.x) {
                            hero.setFacing(1);
                        }
                        knockedDown = true;
                        setSpriteState(hero, Sprite.STATE_DOWN);
                    }
                }
                continue;
            }
            // For an attacker facing left, the gap runs from the hero's right edge to the
            // attacker's x.
            if (hero.x + hero.width - enemy.x <= 55 && hero.x + hero.width - enemy.x >= 10 && Math.abs(enemy.y - hero.y) <= 10) {
                long now = System.currentTimeMillis();
                hero.lastMoveTime = now;
                if (hero.stateCode == Sprite.STATE_MOVE || hero.stateCode == Sprite.STATE_READY || hero.stateCode == Sprite.STATE_ATTACK) {
                    if (attackerType == -1) {
                        attackerType = enemy.spriteType;
                    }
                    setSpriteState(hero, Sprite.STATE_HIT);
                } else if (hero.stateCode == Sprite.STATE_JUMP) {
                    if (attackerType == -1) {
                        attackerType = enemy.spriteType;
                    }
                    if (enemy.x < hero.x) {
                        hero.setFacing(0);
                    }
                    knockedDown = true;
                    setSpriteState(hero, Sprite.STATE_DOWN);
                }
            }
        }

    }

    /**
     * Runs on the last frame of a hero punch. The last combo step knocks the enemy back (plainHit
     * cleared, then state 9 by way of state 8). Earlier steps push it by comboPushes[step] px (1,
     * 1, 8, 10, 10). The last enemy hit becomes the HUD target. Returns whether anything was hit.
     */
    public final boolean checkHeroHits(Vector vector) {
        int size = vector.size();
        boolean didHit = false;
        for (int i = 0; i < size; i++) {
            Sprite object = (Sprite) vector.elementAt(i);
            // Fallen and dead sprites and the hero can't be hit.
            if (object.stateCode != Sprite.STATE_DOWN && object.stateCode != Sprite.STATE_DEAD && object.spriteType != 0) {
                if (hero.getFacing() == 0) {
                    if (hero.x + hero.width - object.x <= 55 && hero.x + hero.width - object.x >= 10 && Math.abs(hero.y - object.y) <= 10) {
                        // comboSheets has five entries, so step 4 is the finisher.
                        if (hero.comboStep == hero.comboSheets.length - 1) {
                            object.lastMoveTime = System.currentTimeMillis();
                            object.plainHit = false;
                            setSpriteState(object, Sprite.STATE_HIT);
                            didHit = true;
                            targetIndex = (byte) i;
                            // ready is set so applyDamage deals this step's damage; it also clears
                            // ready again.
                            object.ready = true;
                            applyDamage(object);
                        } else {
                            object.lastMoveTime = System.currentTimeMillis();
                            // Facing right, the enemy is pushed right; e.g. step 2 moves it 8 px
                            // and deals 7 HP.
                            object.x += hero.comboPushes[hero.comboStep];
                            setSpriteState(object, Sprite.STATE_HIT);
                            didHit = true;
                            targetIndex = (byte) i;
                            object.ready = true;
                            applyDamage(object);
                        }
                    }
                    continue;
                }
                if (object.x + object.width - hero.x <= 55 && object.x + object.width - hero.x >= 10 && Math.abs(hero.y - object.y) <= 10) {
                    if (hero.comboStep == hero.comboSheets.length - 1) {
                        object.lastMoveTime = System.currentTimeMillis();
                        object.plainHit = false;
                        setSpriteState(object, Sprite.STATE_HIT);
                        didHit = true;
                        targetIndex = (byte) i;
                        object.ready = true;
                        applyDamage(object);
                    } else {
                        object.lastMoveTime = System.currentTimeMillis();
                        object.x -= hero.comboPushes[hero.comboStep];
                        setSpriteState(object, Sprite.STATE_HIT);
                        didHit = true;
                        targetIndex = (byte) i;
                        object.ready = true;
                        applyDamage(object);
                    }
                }
            }
        }
        return didHit;
    }

    /**
     * Used each tick of an air strike's descent. It takes a flat 20 HP without applyDamage, needs
     * a 15 to 55 px gap with ground lines within 10 px, and knocks the target straight down; since
     * fallen sprites are skipped, one knockdown takes the 20 only once.
     */
    public final boolean checkHeavyHits(Vector vector) {
        int size = vector.size();
        boolean didHit = false;
        for (int i = 0; i < size; i++) {
            Sprite object = (Sprite) vector.elementAt(i);
            if (object.stateCode != Sprite.STATE_DOWN && object.stateCode != Sprite.STATE_DEAD && object.spriteType != 0) {
                if (hero.getFacing() == 0) {
                    if (hero.x + hero.width - object.x <= 55 && hero.x + hero.width - object.x >= 15 && Math.abs(hero.savedY - object.savedY) <= 10) {
                        object.curHp -= 20;
                        if (hero.comboStep == hero.comboSheets.length - 1) {
                            object.lastMoveTime = System.currentTimeMillis();
                            object.plainHit = false;
                            setSpriteState(object, Sprite.STATE_DOWN);
                            didHit = true;
                            targetIndex = (byte) i;
                        } else {
                            object.lastMoveTime = System.currentTimeMillis();
                            object.x += hero.comboPushes[hero.comboStep];
                            setSpriteState(object, Sprite.STATE_DOWN);
                            didHit = true;
                            targetIndex = (byte) i;
                        }
                    }
                    continue;
                }
                if (object.x + object.width - hero.x <= 55 && object.x + object.width - hero.x >= 15 && Math.abs(hero.savedY - object.savedY) <= 10) {
                    object.curHp -= 20;
                    if (hero.comboStep == hero.comboSheets.length - 1) {
                        object.lastMoveTime = System.currentTimeMillis();
                        object.plainHit = false;
                        setSpriteState(object, Sprite.STATE_DOWN);
                        didHit = true;
                        targetIndex = (byte) i;
                    } else {
                        object.lastMoveTime = System.currentTimeMillis();
                        object.x -= hero.comboPushes[hero.comboStep];
                        setSpriteState(object, Sprite.STATE_DOWN);
                        didHit = true;
                        targetIndex = (byte) i;
                    }
                }
            }
        }
        return didHit;
    }

    /**
     * Chooses the frame sequence, sheet, animation speed, step sizes and sheet grid for the
     * sprite's type and new state, then applies them. A type and state with no branch leaves the
     * sheet null, and setFrameSize divides its size, so every call must use a combination handled
     * here.
     */
    public final void setSpriteState(Sprite object, int newState) {
        byte[] seq = null;
        Image img = null;
        int speed = 0;
        int stepX = 0;
        int stepY = 0;
        int sheetRows = 0;
        int sheetCols = 0;
        switch (object.spriteType) {
            case 0:
                if (newState == Sprite.STATE_BOMB) {
                    inputEnabled = false;
                    speed = 1;
                    seq = (new byte[] {
                        0
                    });
                    img = heroJumpImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                    // Phase 0 makes tickSprite start the hero's rise.
                    bombPhase = 0;
                } else if (newState == Sprite.STATE_READY) {
                    // Back to the wait pose: clears knockedDown, set when the hero was knocked out
                    // of a jump, and restores input.
                    knockedDown = false;
                    inputEnabled = true;
                    speed = 2;
                    seq = (new byte[] {
                        0, 1
                    });
                    img = heroWaitImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                } else if (newState == Sprite.STATE_ATTACK) {
                    speed = 2;
                    // Steps 0 and 1 use a one-frame punch, later steps two frames, which doubles
                    // how long the punch lasts in tickSprite (400 vs 800 ms).
                    if (hero.comboStep > 1) {
                        seq = (new byte[] {
                            0, 1
                        });
                    } else {
                        seq = (new byte[] {
                            1
                        });
                    }
                    // comboSheet reads comboSheets (0, 0, 1, 2, 3), so only slots 0 to 3 of
                    // heroFightImages are used.
                    img = heroFightImages[hero.comboSheet()];
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                } else if (newState == Sprite.STATE_MOVE) {
                    speed = 2;
                    seq = (new byte[] {
                        0, 1, 2, 1
                    });
                    img = heroWalkImage;
                    stepX = 7;
                    stepY = 5;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_HIT) {
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = heroBeatImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                    inputEnabled = false;
                } else if (newState == Sprite.STATE_JUMP) {
                    inputEnabled = false;
                    // The ground line is kept so the jump can come back down to it; grounded true
                    // means still rising.
                    object.savedY = object.y;
                    object.grounded = true;
                    speed = 1;
                    seq = (new byte[] {
                        0
                    });
                    img = heroJumpImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                } else if (newState == Sprite.STATE_AIR_STRIKE) {
                    inputEnabled = false;
                    // The air strike starts its own rise limit test from the savedY the jump
                    // recorded.
                    object.grounded = true;
                    speed = 1;
                    seq = (new byte[] {
                        1
                    });
                    img = heroJumpImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                } else if (newState == Sprite.STATE_DOWN) {
                    // The hero is lifted a quarter of its height; tickSprite drops it 7 px per
                    // tick until it passes savedY, which moveSprite keeps at the ground line.
                    object.y -= object.height / 4;
                    object.flashing = false;
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = heroTripImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                }
                break;

            case 1:
            case 2:
                if (newState == Sprite.STATE_ENTRY) {
                    speed = 4;
                    // Kind 0 drops in on one frame; other entries walk with three frames.
                    if (object.kind == 0) {
                        seq = (new byte[] {
                            1
                        });
                    } else {
                        seq = (new byte[] {
                            0, 1, 2
                        });
                    }
                    img = enemyImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_READY) {
                    speed = 5;
                    seq = (new byte[] {
                        0, 1
                    });
                    img = enemyImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_MOVE) {
                    speed = 2;
                    seq = (new byte[] {
                        0, 1, 2
                    });
                    img = enemyImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_HIT) {
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = enemyBeatImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_DOWN) {
                    // Enemies record their ground line before being lifted, so the fall lands
                    // where the knockdown began.
                    object.savedY = object.y;
                    object.y -= object.height / 4;
                    object.flashing = false;
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    if (bombPhase == 3) {
                        img = fireImage;
                    } else {
                        img = enemyTripImage;
                    }
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_DEAD) {
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = enemyTripImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_ATTACK) {
                    speed = 3;
                    seq = (new byte[] {
                        0
                    });
                    img = enemyFightImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                    // The attack's length is timed from here.
                    object.lastMoveTime = System.currentTimeMillis();
                } else if (newState == Sprite.STATE_BURNT) {
                    object.savedY = object.y;
                    object.y -= object.height / 4;
                    object.flashing = false;
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = fireImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 2;
                }
                break;

            case 10:
            case 20:
            case 30:
                if (newState == Sprite.STATE_ENTRY) {
                    speed = 4;
                    if (object.kind == 0) {
                        seq = (new byte[] {
                            0
                        });
                    } else {
                        seq = (new byte[] {
                            1, 2
                        });
                    }
                    img = bossImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_READY) {
                    speed = 5;
                    seq = (new byte[] {
                        0, 1
                    });
                    img = bossImage;
                    stepX = 7;
                    stepY = 4;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_MOVE) {
                    speed = 2;
                    seq = (new byte[] {
                        1, 2
                    });
                    img = bossImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 3;
                } else if (newState == Sprite.STATE_HIT) {
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = bossBeatImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_DOWN) {
                    object.savedY = object.y;
                    object.y -= object.height / 4;
                    object.flashing = false;
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    if (bombPhase == 3) {
                        img = fireImage;
                    } else {
                        img = bossTripImage;
                    }
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_DEAD) {
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = bossTripImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                } else if (newState == Sprite.STATE_ATTACK) {
                    speed = 3;
                    seq = (new byte[] {
                        0
                    });
                    img = bossFightImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                    object.lastMoveTime = System.currentTimeMillis();
                } else if (newState == Sprite.STATE_BURNT) {
                    object.savedY = object.y;
                    object.y -= object.height / 4;
                    object.flashing = false;
                    speed = 5;
                    seq = (new byte[] {
                        0
                    });
                    img = fireImage;
                    stepX = 5;
                    stepY = 3;
                    sheetRows = 2;
                    sheetCols = 1;
                }
                break;

            default:
                break;
        }
        // setState also sets stateTimer back to 0, so the new animation starts on its first tick
        // and frame. setImage must come before setFrameSize, which reads the sheet's size.
        object.resetSeqPos();
        object.setState(newState);
        object.setFrameSeq(seq);
        object.setImage(img);
        object.setFrameSize(sheetRows, sheetCols);
        object.setStateSpeed(speed);
        object.setSteps(stepX, stepY);
    }

    /**
     * Draws the w × h window whose bottom edge is y, from the image shifted left by sx, then
     * resets the clip to the whole screen.
     */
    public static final void drawFrame(Graphics g, Image img, int x, int y, int w,
      int h, int sx, int sy) {
        g.setClip(x, y - h, w, h);
        g.drawImage(img, x - sx, y - h, 0);
        g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight()); // re-enable full screen
    }

    public static final void drawTiled(Graphics g, Image img, int x, int y, int w,
      int h, int cols, int index, boolean useRow) {
        drawStrip(g, img, x, y, w, h, 0, 0, cols, index, useRow);
    }

    /**
     * index is 1-based and counts row by row over cols columns: with cols 3, index 6 is row 1,
     * column 2. y is the bottom edge. With useRow the clip limits drawing to one cell; the
     * full-screen clip is always put back so later drawing isn't cut.
     */
    public static final void drawStrip(Graphics g, Image img, int x, int y, int w,
      int h, int sx, int sy, int cols, int index, boolean useRow) {
        int row = (index - 1) / cols;
        int col = (index - 1) % cols;
        if (useRow) {
            g.setClip(x - sx, y - h, w, h);
        }
        g.drawImage(img, x - sx - col * w, y - h - row * h, 0);
        g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
    }

    /**
     * Unlike drawStrip, y is the top edge here, and (sx, sy) is the corner of the image part to
     * show.
     */
    public static final void drawClipped(Graphics g, Image img, int x, int y, int w,
      int h, int sx, int sy) {
        g.setClip(x, y, w, h);
        g.drawImage(img, x - sx, y - sy, 0);
        g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight()); // re-enable full screen
    }

    /**
     * drawStrip without the sheet offset.
     */
    public static void drawTiledRow(Graphics g, Image img, int x, int y, int w,
      int h, int cols, int index, boolean useRow) {
        int row = (index - 1) / cols;
        int col = (index - 1) % cols;
        if (useRow) {
            g.setClip(x, y - h, w, h);
        }
        g.drawImage(img, x - col * w, y - h - row * h, 0);
        g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
    }

    /**
     * Draws a bevelled box reaching up to 2 px outside the w × h rectangle on every side: mode 0
     * puts the bright edge top-left for a raised look, any other mode swaps the edges for a sunken
     * one. The colour is left changed.
     */
    public static final void drawButton(Graphics g, int x, int y, int w, int h, int fillColor, int mode) {
        int fillA = 0x787878;
        int shadowBright;
        int shadowDark;

        if (mode == 0) {
            shadowBright = 0xffffff;
            shadowDark = 0x1e1e1e;
        } else {
            shadowBright = 0x1e1e1e;
            shadowDark = 0xffffff;
        }
        int x2 = x + w - 1;
        int y2 = y + h - 1;
        // main fill
        g.setColor(fillColor);
        g.fillRect(x, y, w, h);
        // outline top + left
        g.setColor(fillColor);
        g.drawLine(x, y - 1, x2, y - 1);
        g.drawLine(x - 1, y, x - 1, y2);
        // grey edges (right + bottom)
        g.setColor(fillA);
        g.drawLine(x + w, y, x + w, y + h - 1);
        g.drawLine(x, y + h, x2, y + h);

        // top-left bevel
        g.setColor(shadowBright);
        g.drawLine(x - 1, y - 1, x - 1, y - 1);
        g.drawLine(x - 1, y + h, x - 1, y + h);
        g.drawLine(x, y - 2, x2, y - 2);
        g.drawLine(x - 2, y, x - 2, y2);

        // bottom-right bevel
        g.setColor(shadowDark);
        g.drawLine(x + w, y - 1, x + w, y - 1);
        g.drawLine(x + w, y + h, x + w, y + h);
        g.drawLine(x + w + 1, y, x + w + 1, y + h - 1);
        g.drawLine(x, y + h + 1, x2, y + h + 1);
    }

    /**
     * Draws a filled triangle of min(w, h) lines from its apex at (x, y); with w 6 and h 8, six
     * lines as dx goes 0 to 5.
     */
    public static final void drawArrow(Graphics g, int x, int y, int w, int h, int fillColor, int mode) {
        int old = g.getColor();
        g.setColor(fillColor);
        switch (mode) {
            case 0: // apex at (x, y), widening upwards
                    {
                    int dx = 0, dy = 0;
                    while (dx < w && dy < h) {
                        g.drawLine(x - dx, y - dy, x + dx, y - dy);
                        if (dx < w) {
                            dx++;
                        }
                        if (dy < h) {
                            dy++;
                        }
                    }
                    break;
                }

            case 1: // apex at (x, y), widening downwards
                    {
                    int dx = 0, dy = 0;
                    while (dx < w && dy < h) {
                        g.drawLine(x - dx, y + dy, x + dx, y + dy);
                        if (dx < w) {
                            dx++;
                        }
                        if (dy < h) {
                            dy++;
                        }
                    }
                    break;
                }

            case 2: // apex at (x, y), widening to the left
                    {
                    int dx = 0, dy = 0;
                    while (dx < w && dy < h) {
                        g.drawLine(x - dx, y - dy, x - dx, y + dy);
                        if (dx < w) {
                            dx++;
                        }
                        if (dy < h) {
                            dy++;
                        }
                    }
                    break;
                }

            case 3: // apex at (x, y), widening to the right
                    {
                    int dx = 0, dy = 0;
                    while (dx < w && dy < h) {
                        g.drawLine(x + dx, y - dy, x + dx, y + dy);
                        if (dx < w) {
                            dx++;
                        }
                        if (dy < h) {
                            dy++;
                        }
                    }
                    break;
                }

            default:
                break;
        }
        g.setColor(old);
    }

    /**
     * max is inclusive. Direction 0 wraps an out-of-range value, 1 and -1 step and wrap around,
     * and steps of 10 or more either way stop at the end instead. E.g. (0, 3, 3, 1) gives 0 and
     * (0, 3, 3, 10) gives 3.
     */
    public final byte wrapIndex(int min, int max, int current, int direction) {
        int v = current;
        if (direction == 0) {
            if (v > max) {
                v = min + (v - max - 1);
            } else if (v < min) {
                v = max - (min - v);
            }
        } else if (direction > 0) {
            v++;
            if (v > max) {
                if (direction >= 10) {
                    v--;
                } else {
                    v = min;
                }
            }
        } else if (direction < 0) {
            v--;
            if (v < min) {
                if (direction <= -10) {
                    v++;
                } else {
                    v = max;
                }
            }
        }
        return (byte) v;
    }

    /**
     * Scrolling tile map. lastRow is the last index of the first dimension of tiles, drawn along y
     * with rowPixel. lastCol is the last index of the second dimension, drawn along x with
     * colPixel. layerCells has one entry per x position and feeds drawLayer.
     */
    public class TileMap {

        public byte lastRow;
        public byte lastCol;
        /**
         * tileSize is the x spacing of columns and, in rowPixel, of rows too; tileHeight is the
         * cell height used when drawing.
         */
        public byte tileSize;
        public byte tileHeight;
        /**
         * Screen x of column 0: scrolling right lowers it 8 px at a time, and firstCol is derived
         * from it.
         */
        public int pixelX;
        public int pixelY;
        public int baseX;
        public int baseY;
        public int savedPixelX;
        public int savedPixelY;
        public int extraK;
        public int unusedLong;
        /**
         * applyScroll and shiftSprites move by twice this value.
         */
        public byte scrollStep;
        public int restPos;
        public int startI;
        public int originY;
        public int originX;
        /**
         * First visible column, |pixelX| / tileSize; it drives drawing and the wave window.
         */
        public int firstCol;
        public int firstRow;
        /**
         * The draw loops cover firstCol to firstCol + 8, nine columns; the layers draw their base
         * cells on row 8.
         */
        public int tileRows;
        public int tileCols;
        public int layerCells[];
        byte maxHeights[];
        /**
         * A value's last two digits pick the sheet cell; the hundreds give a monster type that
         * drawTiles spawns once.
         */
        public int[] tiles[];
        protected boolean scrollLockUp;
        protected boolean scrollLockLeft;
        protected boolean scrollLockDown;
        protected boolean scrollLockRight;
        protected boolean flagC;

        TileMap(int tileSize, int tileHeight) {
            layerCells = new int[2];
            maxHeights = (new byte[] {
                0, 2, 1
            });
            // A 2 × 2 placeholder until loadMap sizes the grid from the map header.
            tiles = new int[2][2];
            lastRow = (byte) (tiles.length - 1);
            lastCol = (byte) (tiles[0].length - 1);
            this.tileSize = (byte) tileSize;
            this.tileHeight = (byte) tileHeight;
            // A default origin; goToLevel replaces it with setOrigin(0, tileHeight).
            baseX = 64;
            baseY = 144;
            pixelX = baseX;
            pixelY = baseY;
            scrollStep = 4;
            restPos = 0;
            startI = 0;
            originY = 1;
            originX = 0;
            scrollLockUp = false;
            scrollLockLeft = false;
            scrollLockDown = false;
            scrollLockRight = false;
            flagC = false;
            firstCol = 0;
            firstRow = 0;
            tileCols = 8;
            tileRows = 8;
        }

        public void setScrollStep(int val) {
            scrollStep = (byte) val;
        }

        public int getLastRow() {
            return lastRow;
        }

        public int getLastCol() {
            return lastCol;
        }

        public void resetOrigin() {
            baseX = 64;
            baseY = 144;
            pixelX = baseX;
            pixelY = baseY;
        }

        /**
         * Also resets the current position to the new base, dropping any scroll.
         */
        public void setOrigin(int x, int y) {
            baseX = x;
            baseY = y;
            pixelX = baseX;
            pixelY = baseY;
        }

        public void setPixelPos(int col, int row) {
            pixelY = colPixel(col);
            pixelX = colPixel(row);
        }

        /**
         * Loads /res/map<n>.png as the sheet and reads /res/S<n>.png as text. The text holds four
         * comma-terminated header numbers (text rows, values per row, mapExtraA, mapExtraB), then
         * six skipped characters, then tile rows of comma-terminated numbers, each ended by ';',
         * up to '}'. Three more characters are skipped, then comma-terminated layerCells values run
         * up to ';'. Any failure is only logged and leaves the map as far as it got.
         */
        public void loadMap(int mapNo) {
            try {
                String txtRes = "/res/S" + mapNo + ".png";
                mapImage = null;
                // The map's sheet is replaced before the text is read; if the text fails, the new
                // sheet stays with the old grid.
                mapImage = Image.createImage("/res/map" + mapNo + ".png");
                // A missing text resource fails in the reader and lands in the catch below.
                InputStream fin = getClass().getResourceAsStream(txtRes);
                System.out.println(txtRes);
                InputStreamReader fileReader = new InputStreamReader(fin);
                char readChar[] = new char[1];
                StringBuffer curStr = new StringBuffer();
                StringBuffer rowStr = new StringBuffer();
                StringBuffer layerStr = new StringBuffer();
                byte rowCount = 0;
                byte colCount = 0;
                int fields = 4;
                int j = 0;
                // header: four comma-terminated numbers
                while (j < fields) {
                    fileReader.read(readChar, 0, 1);
                    if (readChar[0] == ',') {
                        switch (j) {
                            case 0:
                                // Values come back through byteValue, so counts above 127 wrap
                                // negative.
                                rowCount = Integer.valueOf(curStr.toString()).byteValue();
                                break;

                            case 1:
                                colCount = Integer.valueOf(curStr.toString()).byteValue();
                                break;

                            case 2:
                                mapExtraA = Integer.valueOf(curStr.toString()).byteValue();
                                break;

                            case 3:
                                mapExtraB = Integer.valueOf(curStr.toString()).byteValue();
                                break;

                            default:
                                break;
                        }
                        j++;
                        curStr.delete(0, curStr.length());
                        continue;
                    }
                    curStr.append(readChar[0]);
                }

                curStr.delete(0, curStr.length());
                tiles = null;
                // The grid and layerCells are sized by the header, so later lines index within
                // them.
                tiles = new int[rowCount][colCount];
                lastRow = (byte) (tiles.length - 1);
                lastCol = (byte) (tiles[0].length - 1);
                layerCells = new int[colCount];
                // Separator widths are fixed: exactly six characters between the header and the
                // first tile, and three between '}' and the layerCells list.
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                // Everything up to '}' is collected, row ends included, and parsed below.
                while (readChar[0] != '}') {
                    rowStr.append(readChar[0]);
                    fileReader.read(readChar, 0, 1);
                }

                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                fileReader.read(readChar, 0, 1);
                while (readChar[0] != ';') {
                    layerStr.append(readChar[0]);
                    fileReader.read(readChar, 0, 1);
                }

                // The stream is closed only on success; on an exception it is left to the catch.
                fin.close();
                int rs = rowStr.length();
                int r = 0;
                int k = 0;
                for (int m = 0; m < rs && rowStr.charAt(m) != '}'; m++) {
                    if (rowStr.charAt(m) == ';') {
                        r++;
                        k = 0;
                        rowStr.deleteCharAt(m);
                        rowStr.deleteCharAt(m + 1);
                        rs = rowStr.length();
                    } else if (rowStr.charAt(m) == ',') {
                        // A number is stored only when its ',' is seen; trailing digits without a
                        // comma are dropped.
                        tiles[r][k] = Integer.parseInt(curStr.toString(), 10);
                        curStr.delete(0, curStr.length());
                        k++;
                    } else {
                        curStr.append(rowStr.charAt(m));
                    }
                }

                curStr.delete(0, curStr.length());
                int cs = layerStr.length();
                r = 0;
                for (int m = 0; m < cs && layerStr.charAt(m) != ';'; m++) {
                    if (layerStr.charAt(m) == ',') {
                        // layerCells gets one value per comma, in column order.
                        layerCells[r] = Integer.parseInt(curStr.toString(), 10);
                        curStr.delete(0, curStr.length());
                        r++;
                    } else {
                        curStr.append(layerStr.charAt(m));
                    }
                }
                return;
            } catch (Exception ex) {
                System.out.println(ex + "error in get map files in CLASS loadmap");
                ex.printStackTrace();
                return;
            }
        }

        public void saveOrigin() {
            savedPixelX = pixelX;
            savedPixelY = pixelY;
        }

        public void restoreOrigin() {
            pixelX = savedPixelX;
            pixelY = savedPixelY;
        }

        /**
         * Only directions 2 and 3 move the map, 2 × scrollStep = 8 px each; e.g. pixelX -200 gives
         * firstCol 200 / 24 = 8.
         */
        public void applyScroll(int dir) {
            switch (dir) {
                case 0:
                    if (!scrollLockUp) {
                    }
                    break;

                case 1:
                    if (!scrollLockDown) {
                    }
                    break;

                case 2:
                    if (!scrollLockRight) {
                        pixelX -= scrollStep * 2;
                    }
                    break;

                case 3:
                    if (!scrollLockLeft) {
                        pixelX += scrollStep * 2;
                    }
                    break;

                default:
                    break;
            }
            firstCol = Math.abs(pixelX) / tileSize;
        }

        public int colToX(int col, int row) {
            return pixelX + ((row - col) * tileSize) / 2;
        }

        public int rowToY(int row, int col, int mid) {
            return row + ((mid - col) * tileSize) / 2;
        }

        /**
         * Screen x of a column's left edge; column 3 at pixelX 0 is at 72.
         */
        public int colPixel(int col) {
            return pixelX + col * tileSize;
        }

        /**
         * Used as a cell's bottom edge, since the draw helpers take y as the bottom; with pixelY
         * 24, row 8 ends at 216.
         */
        public int rowPixel(int row) {
            return pixelY + row * tileSize;
        }

        public int tileCenterY(int col, int row) {
            return pixelY + ((col + row) * tileHeight) / 2;
        }

        public int tileCenterX(int col, int row, int base) {
            return col + ((row + base) * tileHeight) / 2;
        }

        public void shiftOrigin(int col, int row) {
            pixelY -= tileCenterY(col, row) - pixelY;
            pixelX -= colToX(col, row) - pixelX;
        }

        /**
         * Draws the image's top-left corner clipped to the w × h cell whose bottom is y.
         */
        public void drawCell(Graphics g, Image img, int x, int y, int w, int h) {
            g.setClip(x, y - h, w, h);
            g.drawImage(img, x, y - h, 0);
            g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
        }

        /**
         * Same cell selection as drawTiledRow, kept inside the map.
         */
        public void drawCellFrame(Graphics g, Image img, int x, int y, int w, int h, int cols, int index) {
            int row = (index - 1) / cols;
            int col = (index - 1) % cols;
            g.setClip(x, y - h, w, h);
            g.drawImage(img, x - col * w, y - h - row * h, 0);
            g.setClip(0, 0, MainCanvas.screenLayout.getWidth(), MainCanvas.screenLayout.getHeight());
        }

        final void drawTileAt(Graphics g, int row, int col) {
            int tile = tiles[row][col];
        }

        public final int mapX(int screenX, int offsetX) {
            return originX + ((screenX - originX) - (offsetX - originY));
        }

        public final int mapY(int screenX, int offsetY) {
            return originY + ((screenX - originX) + (offsetY - originY));
        }

        /**
         * Level 2 uses drawLayer3 and level 3 uses drawLayer2. The layer is drawn after the
         * sprites, so its cells cover them.
         */
        public final void drawLayer(Graphics g) {
            switch (levelNo) {
                case 1:
                    drawLayer1(g);
                    break;

                case 2:
                    drawLayer3(g);
                    break;

                case 3:
                    drawLayer2(g);
                    break;

                default:
                    break;
            }
        }

        public final void drawLayer1(Graphics g) {
            for (int i = firstCol; i <= firstCol + tileCols; i++) {
                // i <= lastCol is tested first, so layerCells is never read past its end.
                if (i <= lastCol && layerCells[i] != 0) {
                    // layerCells[i] is a sheet cell drawn on row tileRows; some values also stack
                    // further cells above it.
                    drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows), tileSize, tileHeight, 8, layerCells[i], true);
                    switch (layerCells[i]) {
                        case 16:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 8, true);
                            break;

                        default:
                            break;
                    }
                }
            }

        }

        /**
         * Cells 15, 16, 21, 42 and 56 stack up to eight more cells above their base, in column
         * order from the bottom up.
         */
        public final void drawLayer2(Graphics g) {
            for (int i = firstCol; i <= firstCol + tileCols; i++) {
                if (i <= lastCol && layerCells[i] != 0) {
                    drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows), tileSize, tileHeight, 8, layerCells[i], true);
                    switch (layerCells[i]) {
                        case 15:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 8, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 1, true);
                            break;

                        case 16:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 8, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 2, true);
                            break;

                        case 21:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 14, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 7, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 3), tileSize, tileHeight, 8, 21, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 4), tileSize, tileHeight, 8, 14, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 5), tileSize, tileHeight, 8, 7, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 6), tileSize, tileHeight, 8, 21, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 7), tileSize, tileHeight, 8, 14, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 8), tileSize, tileHeight, 8, 7, true);
                            break;

                        case 42:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 35, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 28, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 3), tileSize, tileHeight, 8, 42, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 4), tileSize, tileHeight, 8, 35, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 5), tileSize, tileHeight, 8, 28, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 6), tileSize, tileHeight, 8, 42, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 7), tileSize, tileHeight, 8, 35, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 8), tileSize, tileHeight, 8, 28, true);
                            break;

                        case 56:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 49, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 37, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 3), tileSize, tileHeight, 8, 56, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 4), tileSize, tileHeight, 8, 49, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 5), tileSize, tileHeight, 8, 37, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 6), tileSize, tileHeight, 8, 56, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 7), tileSize, tileHeight, 8, 49, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 8), tileSize, tileHeight, 8, 37, true);
                            break;

                        default:
                            break;
                    }
                }
            }

        }

        /**
         * Cells 65 to 71 add cells above their base; 66 skips rows tileRows - 2 to tileRows - 4.
         */
        public final void drawLayer3(Graphics g) {
            for (int i = firstCol; i <= firstCol + tileCols; i++) {
                if (i <= lastCol && layerCells[i] != 0) {
                    drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows), tileSize, tileHeight, 8, layerCells[i], true);
                    switch (layerCells[i]) {
                        case 65:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 57, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 2), tileSize, tileHeight, 8, 49, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 3), tileSize, tileHeight, 8, 41, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 4), tileSize, tileHeight, 8, 33, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 5), tileSize, tileHeight, 8, 25, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 6), tileSize, tileHeight, 8, 17, true);
                            break;

                        case 66:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 58, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 5), tileSize, tileHeight, 8, 18, true);
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 6), tileSize, tileHeight, 8, 10, true);
                            break;

                        case 67:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 59, true);
                            break;

                        case 68:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 60, true);
                            break;

                        case 69:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 61, true);
                            break;

                        case 70:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 62, true);
                            break;

                        case 71:
                            drawTiled(g, mapImage, colPixel(i), rowPixel(tileRows - 1), tileSize, tileHeight, 8, 63, true);
                            break;

                        default:
                            break;
                    }
                }
            }

        }

        public final void drawTiles(Graphics g) {
            try {
                // Rows are capped at lastRow and columns at lastCol, so a small map near its end
                // draws fewer cells.
                for (int j = firstRow; j <= firstRow + tileRows && j <= lastRow; j++) {
                    for (int i = firstCol; i <= firstCol + tileCols; i++) {
                        if (i <= lastCol) {
                            int tileNum = tiles[j][i] % 100;
                            drawTiled(g, mapImage, colPixel(i), rowPixel(j), tileSize, tileHeight, 8, tileNum, true);
                            // values of 100 and above also place a monster on the tile
                            int objNum = tiles[j][i] / 100;
                            if (objNum != 0) {
                                // The monster stands on the cell's left edge and bottom, and the
                                // tile is rewritten to its plain cell so it spawns only once.
                                Sprite monster = new Sprite(colPixel(i), rowPixel(j), 3, objNum);
                                // Monsters from the map get 40/40 walk and attack odds.
                                monster.setAiOdds(40, 40, 10);
                                setSpriteState(monster, Sprite.STATE_READY);
                                sprites.addElement(monster);
                                tiles[j][i] = tileNum;
                                if (spawnTotal++ == 0) {
                                    targetIndex = (byte) (sprites.size() - 1);
                                }
                                if (monster.spriteType == enemyTypes[levelNo - 1]) {
                                    spawnAlive++;
                                }
                            }
                        }
                    }

                }

            } catch (Exception ex) {
                System.out.println(ex + "error in display map process in dspMap");
                ex.printStackTrace();
            }
        }

        public void placeSprite(Sprite object, int col, int row) {
            object.cellX = col;
            object.cellY = row;
            object.x = colToX(col, row) + tileSize / 2 - object.width / 2;
            object.y = tileCenterY(col, row) - tileHeight / 4 * 3;
            object.stepBase = scrollStep;
            object.cellHeight = tileSize / 4 / object.stepBase;
            tiles[col][row] = tiles[col][row] + 0xf0000;
        }

        public void setOriginShift(int x, int y) {
            originX = x;
            originY = y;
            shiftOrigin(x, y);
        }
    }

    /**
     * Holds one fighter's position, animation, combat and AI state; tickSprite advances it once
     * per frame and drawSprite draws it, while GameCanvas decides its states through
     * setSpriteState.
     */
    public class Sprite {

        public static final byte STATE_IDLE = 0;
        public static final byte DIR_DOWN = 1;
        public static final byte DIR_RIGHT = 2;
        public static final byte DIR_LEFT = 3;
        public static final byte ROLE_NONE = 0;
        public static final byte ROLE_ONE = 1;
        public static final byte ROLE_TWO = 2;
        public static final byte ROLE_THREE = 3;
        /**
         * STATE_ENTRY and STATE_NONE share -1.
         */
        static final byte STATE_ENTRY = -1;
        static final byte STATE_READY = 0;
        static final byte STATE_MOVE = 1;
        static final byte STATE_ATTACK = 2;
        static final byte STATE_JUMP = 3;
        static final byte STATE_AIR_STRIKE = 4;
        static final byte STATE_BOMB = 5;
        static final byte STATE_FALL = 6;
        static final byte STATE_BURNT = 7;
        static final byte STATE_HIT = 8;
        static final byte STATE_DOWN = 9;
        static final byte STATE_DEAD = 10;
        static final byte STATE_NONE = -1;
        static final byte MODE_ZERO = 0;
        static final byte MODE_ONE = 1;
        static final byte MODE_TWO = 2;
        /**
         * Entry mode from spawnEnemies: 0 drops from the top, 1 rises from below, 2 walks in from
         * the right and 3 from the left.
         */
        public byte kind;
        protected byte frameIndex;
        /**
         * 0 is the hero, 1 to 3 regular enemies and 10, 20 and 30 bosses.
         */
        protected byte spriteType;
        protected byte spriteGroup;
        protected boolean alive;
        protected byte stepBase;
        protected byte stepX;
        protected byte stepY;
        protected byte stateCode;
        protected byte lastState;
        protected byte prevAnimState;
        protected byte animTick;
        protected boolean blockUp;
        protected boolean blockLeft;
        protected boolean blockDown;
        protected boolean blockRight;
        protected boolean visibleFlag;
        protected boolean activeFlag;
        protected boolean hitFlag;
        protected boolean stunFlag;
        protected boolean loopFlag;
        protected boolean readyFlag;
        /**
         * Ticks in the current state, set to 0 by setState; it paces the animation and the ±1 px
         * shakes.
         */
        protected int stateTimer = 0;
        protected int phaseStartTick = 0;
        /**
         * The sequence moves one frame every stateSpeed ticks.
         */
        protected byte stateSpeed = 5;
        protected int speedX;
        protected int speedY;
        /**
         * 0 up, 1 down, 2 right, 3 left.
         */
        protected byte moveDir;
        protected byte lastMoveDir;
        /**
         * y is the sprite's bottom edge, since drawStrip treats y as the bottom of the cell.
         */
        protected int x;
        protected int y;
        protected int width;
        protected int height;
        protected int centerX;
        protected int centerY;
        protected byte frameTick;
        protected byte frameMax;
        protected int startX;
        protected int startY;
        protected byte hitPoints;
        protected byte power;
        protected int cellX;
        protected int cellY;
        protected int moveCountX;
        protected int moveCountY;
        protected int savedX;
        /**
         * The ground line: moveSprite keeps it equal to y, and jumps, falls, sorting and hit tests
         * measure from it.
         */
        protected int savedY;
        protected int savedCellX;
        protected int savedCellY;
        protected int spawnIndex;
        protected int cellWidth;
        protected int cellHeight;
        /**
         * Sheet columns to show in turn; drawSprite adds 1 and the facing row to each.
         */
        protected byte[] frameSeq = null;
        protected byte seqLength = 6;
        protected byte seqStart = 0;
        protected byte seqPos = 0;
        protected int maxHp;
        protected int curHp;
        protected int attackStep;
        protected int attackCount;
        protected int hitCount;
        protected int shotCount;
        protected int attackRange;
        protected int extraCount;
        Image image = null;
        protected byte frameCols;
        protected byte frameRows;
        /**
         * 0 faces right and 1 faces left, which also selects the sheet row.
         */
        protected byte facing;
        /**
         * Start time of the current timed phase: attack, hit, fall or death.
         */
        protected long lastMoveTime;
        protected long moveDelay;
        protected long idleDelay;
        protected long hitDelay;
        protected long deathDelay;
        protected long actionEnd;
        /**
         * Time after a punch ends in which the next one continues the combo.
         */
        protected long comboWindow;
        protected boolean faceLeft;
        protected boolean faceRight;
        protected boolean blinking;
        /**
         * True while a jump or air strike is still rising.
         */
        protected boolean grounded;
        protected boolean plainHit;
        /**
         * For the hero, whether the current swing has landed; for an enemy, whether it may take
         * damage from the pending hit.
         */
        protected boolean ready;
        protected boolean flashing;
        protected boolean punched;
        /**
         * Set when HP reaches 0 from a punch; a burnt sprite with it set dies instead of standing
         * up.
         */
        protected boolean done;
        protected byte comboStep;
        protected byte lastHitStep;
        protected byte comboSheets[];
        protected byte comboSteps[];
        protected byte comboPushes[];
        protected int sheetOffsetY;
        protected int sheetOffsetX;
        protected int walkChance;
        protected int attackChance;
        protected int idleBound;
        protected int walkTicks;
        protected int attackTicks;
        protected int idleTicks;
        /**
         * -1 decides, 0 attacks, 1 walks, 2 idles.
         */
        protected int aiMode;

        public final void setAiOdds(int a, int b, int c) {
            walkChance = a;
            attackChance = b;
            idleBound = c;
        }

        public final void advanceSeq() {
            // The sequence loops, so an animation plays until the state changes.
            if (++seqPos >= frameSeq.length) {
                seqPos = 0;
            }
        }

        public final void advanceCombo() {
            // After step 4 the combo returns to step 0.
            if (++comboStep >= comboSheets.length) {
                comboStep = 0;
            }
        }

        public final byte comboSheet() {
            return comboSheets[comboStep];
        }

        public final void resetCombo() {
            comboStep = 0;
        }

        public final void setSeqPos(int pos) {
            seqPos = (byte) pos;
        }

        public final void resetSeqPos() {
            seqPos = 0;
        }

        public final byte currentSeqFrame() {
            return frameSeq[seqPos];
        }

        public final byte getSeqPos() {
            return seqPos;
        }

        public final byte[] getFrameSeq() {
            return frameSeq;
        }

        public final void resetSeqPosToStart() {
            seqPos = seqStart;
        }

        public final void setFrameSeq(byte seq[]) {
            frameSeq = seq;
        }

        public final void setComboSheets(byte table[]) {
            comboSheets = table;
        }

        public final void setComboSteps(byte table[]) {
            comboSteps = table;
        }

        public final void setComboPushes(byte table[]) {
            comboPushes = table;
        }

        public final void setWidth(int value) {
            width = value;
        }

        public final void setHeight(int value) {
            height = value;
        }

        public final void setState(int state) {
            // Every state change restarts the tick count.
            stateTimer = 0;
            stateCode = (byte) state;
            lastState = stateCode;
        }

        public final void setImage(Image img) {
            image = img;
        }

        public final void setFrameCols(int value) {
            frameCols = (byte) value;
        }

        public final void setFrameRows(int value) {
            frameRows = (byte) value;
        }

        public final void setFrameSize(int rows, int cols) {
            frameRows = (byte) rows;
            frameCols = (byte) cols;
            // Frame size is the sheet size over its grid; a 150 px wide sheet with 3 columns gives
            // 50 px frames. The centre is updated here and in moveSprite only.
            width = image.getWidth() / frameCols;
            height = image.getHeight() / frameRows;
            centerX = x + width / 2;
            centerY = y + height / 2;
        }

        public final void setFacing(int value) {
            facing = (byte) value;
        }

        public final byte getFacing() {
            return facing;
        }

        public final void setStateSpeed(int value) {
            stateSpeed = (byte) value;
        }

        public void setSteps(int a, int b) {
            stepX = (byte) a;
            stepY = (byte) b;
        }

        public void setAttackChance(int chance) {
            attackChance = chance;
        }

        public void setWalkChance(int chance) {
            walkChance = chance;
        }

        /**
         * The state set here is temporary: each shown caller follows with setSpriteState. HP
         * depends on role; role 2 gets 90 on level 2 and 140 on level 3, and 0 otherwise.
         */
        Sprite(int x, int y, int direction, int role) {
            this.x = x;
            this.y = y;
            width = 0;
            height = 0;
            centerX = 0;
            centerY = 0;
            moveDir = (byte) direction;
            stateCode = STATE_READY;
            lastState = stateCode;
            spriteType = (byte) role;
            prevAnimState = 0;
            animTick = 0;
            spriteGroup = 1;
            blockUp = false;
            blockLeft = false;
            blockDown = false;
            blockRight = false;
            visibleFlag = true;
            hitFlag = true;
            stunFlag = true;
            loopFlag = true;
            readyFlag = true;
            cellX = 0;
            cellY = 0;
            moveCountX = 0;
            moveCountY = 0;
            savedCellX = moveCountX;
            savedCellX = moveCountY;
            spawnIndex = cellX;
            cellWidth = cellY;
            savedX = this.x;
            savedY = this.y;
            frameTick = 0;
            frameMax = 2;
            stepBase = 4;
            stepX = (byte) (stepBase * 2);
            stepY = stepBase;
            cellHeight = 4;
            stateCode = STATE_MOVE;
            speedY = 0;
            alive = false;
            maxHp = 0;
            curHp = 0;
            hitCount = 0;
            attackStep = 0;
            attackCount = 0;
            attackRange = 4;
            extraCount = 0;
            frameCols = 0;
            lastMoveTime = 0L;
            // Timing in ms: 200 gates punches, 400 is the attack and jump hang time per frame, 480
            // the hit and 700 the fall and death time per frame.
            moveDelay = 200L;
            idleDelay = 400L;
            hitDelay = 480L;
            deathDelay = 700L;
            actionEnd = 0L;
            comboWindow = 360L;
            faceLeft = false;
            comboStep = 0;
            lastHitStep = -1;
            punched = false;
            flashing = false;
            plainHit = true;
            ready = true;
            grounded = false;
            sheetOffsetY = 0;
            sheetOffsetX = 0;
            comboSheets = null;
            comboSteps = null;
            attackChance = 0;
            walkChance = 0;
            idleBound = 0;
            attackTicks = 0;
            walkTicks = 0;
            idleTicks = 0;
            aiMode = -1;
            activeFlag = true;
            kind = 0;
            switch (role) {
                case 0:
                    maxHp = 150;
                    curHp = 150;
                    break;

                case 1:
                    maxHp = 80;
                    curHp = 80;
                    break;

                case 2:
                    if (levelNo == 2) {
                        maxHp = 90;
                        curHp = 90;
                        break;
                    }
                    if (levelNo == 3) {
                        maxHp = 140;
                        curHp = 140;
                    }
                    break;

                case 3:
                    maxHp = 100;
                    curHp = 100;
                    break;

                case 10:
                    maxHp = 160;
                    curHp = 160;
                    break;

                case 20:
                    maxHp = 200;
                    curHp = 200;
                    break;

                case 30:
                    maxHp = 250;
                    curHp = 250;
                    break;

                default:
                    break;
            }
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }

        public int getY() {
            return y;
        }

        public int getX() {
            return x;
        }

        public void setCellX(int cx) {
            cellX = cx;
        }

        public void setCellY(int cy) {
            cellY = cy;
        }

        public int getCellX() {
            return cellX;
        }

        public int getCellY() {
            return cellY;
        }

        public void setCell(int col, int row) {
            cellX = col;
            cellY = row;
        }

        /**
         * moveDir changes only for a new value from 0 to 3; the previous one goes to lastMoveDir.
         */
        public void setMoveDir(byte auState) {
            if (moveDir == auState) {
                return;
            }
            if (auState < 4 && auState >= 0) {
                lastMoveDir = moveDir;
                moveDir = auState;
                frameTick = 0;
            }
        }

        public void saveXY() {
            savedX = x;
            savedY = y;
        }

        public void restoreXY() {
            x = savedX;
            y = savedY;
        }

        /**
         * Moves one step in moveDir: 0 up by stepY, stopping at groundTop; 1 down, stopping at
         * groundBottom; 2 right and 3 left by stepX. Only the hero is held inside the side
         * limits. savedY follows y, so it is the ground line used for depth sorting, jumps and hit
         * tests.
         */
        public void moveSprite() {
            switch (moveDir) {
                case 0:
                    if (!blockUp) {
                        y -= stepY;
                        if (y < groundTop) {
                            y = groundTop;
                        }
                    }
                    break;

                case 1:
                    if (!blockDown) {
                        y += stepY;
                        if (y > groundBottom) {
                            y = groundBottom;
                        }
                    }
                    break;

                case 2:
                    if (!blockRight) {
                        x += stepX;
                        if (spriteType == 0 && x + width / 2 > rightLimit) {
                            x = rightLimit - width / 2;
                        }
                    }
                    break;

                case 3:
                    if (!blockLeft) {
                        x -= stepX;
                        if (spriteType == 0 && x + width / 2 < leftLimit) {
                            // Clamping x to -width/2 keeps the hero's centre at 0, which is
                            // leftLimit.
                            x = -width / 2;
                        }
                    }
                    break;

                default:
                    break;
            }
            centerX = x + width / 2;
            centerY = y + height / 2;
            savedY = y;
        }

        /**
         * Sets the direction and takes one step; the entry walks use it.
         */
        public void moveInDir(int auState) {
            moveDir = (byte) auState;
            moveSprite();
        }

        public void stepMovement() {
            if (moveDir == 0) {
                if (!blockUp && (--moveCountY % cellHeight == cellHeight - 1 || moveCountY % cellHeight == -1)) {
                    cellX--;
                }
                if (moveDir == 3 && !blockLeft && (--moveCountX % cellHeight == cellHeight - 1 || moveCountX % cellHeight == -1)) {
                    cellY--;
                }
                if (moveDir == 1 && !blockDown && ++moveCountY % cellHeight == 0) {
                    cellX++;
                }
                if (moveDir == 2 && !blockRight && ++moveCountX % cellHeight == 0) {
                    cellY++;
                }
            }
        }

        /**
         * Called once per frame by tickSprites. The first block handles the bomb rise, the fall,
         * entry, jump, air strike and attack; then the hit, down, burnt and dead states, which may
         * follow on in the same tick; the animation step comes last.
         */
        public void tickSprite() {
            // Bomb rise: 23 px per tick until y <= 0. phaseStartTick keeps the last rising tick,
            // which is the zero point for the timing in updateBomb.
            if (stateCode == STATE_BOMB) {
                if (y > 0 && bombPhase == 0) {
                    y -= 23;
                    phaseStartTick = stateTimer;
                } else if (bombPhase == 0) {
                    // At the top of the rise the walk sheet is swapped for the mine sheets and the
                    // mine starts to fall.
                    loadHeroWalk(false);
                    loadMineImages(true);
                    bombPhase = 1;
                }
            } else if (stateCode == STATE_FALL) {
                if (y < savedY) {
                    y += 20;
                    // The last step lands exactly on the ground line instead of passing it.
                    if (y + 20 > savedY) {
                        y = savedY;
                    }
                } else {
                    setSpriteState(this, STATE_READY);
                }
            } else if (stateCode != STATE_BURNT) {
                // Entry walk by kind. Kind 0 drops 10 px plus stepY per tick down to groundTop.
                // Kind 1 rises from below the screen to groundBottom - 2. Kind 3 walks in from the
                // left to leftLimit + 10; kind 2 from the right to rightLimit - 20. Each then
                // stands in state 0.
                if (stateCode == STATE_ENTRY) {
                    if (kind == 0) {
                        if (y < groundTop) {
                            // Kind 0 falls 10 px plus one stepY step per tick, 13 px with stepY 3.
                            y += 10;
                            moveInDir(1);
                        } else {
                            setSpriteState(this, STATE_READY);
                        }
                    } else if (kind == 1) {
                        if (y > groundBottom - 2) {
                            moveInDir(0);
                        } else {
                            setSpriteState(this, STATE_READY);
                        }
                    } else if (kind == 3) {
                        if (x < leftLimit + 10) {
                            moveInDir(2);
                        } else {
                            setSpriteState(this, STATE_READY);
                        }
                    } else if (kind == 2) {
                        if (x > rightLimit - 20) {
                            moveInDir(3);
                        } else {
                            setSpriteState(this, STATE_READY);
                        }
                    }
                } else if (stateCode == STATE_JUMP) {
                    // Rises 20 px per tick until a full body height above the ground line, hangs
                    // idleDelay per frame (400 ms for one frame), then falls 20 px per tick. A 60
                    // px sprite rises in three ticks.
                    if (grounded && y > savedY - height) {
                        y -= 20;
                        lastMoveTime = System.currentTimeMillis();
                    } else {
                        grounded = false;
                        if (System.currentTimeMillis() - lastMoveTime > idleDelay * getFrameSeq().length) {
                            if (y < savedY) {
                                y += 20;
                            } else {
                                setSpriteState(this, STATE_READY);
                            }
                        }
                    }
                } else if (stateCode == STATE_AIR_STRIKE) {
                    if (grounded && y > savedY - height) {
                        y -= 20;
                        lastMoveTime = System.currentTimeMillis();
                    } else {
                        grounded = false;
                        if (System.currentTimeMillis() - lastMoveTime > idleDelay * getFrameSeq().length) {
                            if (y < savedY) {
                                if (hero.getFacing() == 0) {
                                    x += 20;
                                    // The strike drifts 20 px per descending tick in the hero's
                                    // facing, held so the centre stays on screen.
                                    if (x + width / 2 > MainCanvas.screenLayout.getWidth()) {
                                        x = MainCanvas.screenLayout.getWidth() - width / 2;
                                    }
                                } else {
                                    x -= 20;
                                    if (x + width / 2 < 0) {
                                        x = -width / 2;
                                    }
                                }
                                // Each descending tick tests for heavy hits.
                                checkHeavyHits(sprites);
                                y += 20;
                            } else {
                                setSpriteState(this, STATE_READY);
                            }
                        }
                    }
                } else if (stateCode == STATE_ATTACK) {
                    long now = System.currentTimeMillis();
                    // An attack lasts idleDelay per sequence frame, e.g. 400 ms × 2 = 800 ms.
                    // actionEnd then opens the window in which the next punch continues the combo.
                    if (now - lastMoveTime >= idleDelay * getFrameSeq().length) {
                        ready = true;
                        setSpriteState(this, STATE_READY);
                        lastMoveTime = 0L;
                        actionEnd = now;
                    }
                    // Hits are tested on every tick that shows the last frame of the attack
                    // sequence, until the hero's swing lands once.
                    if (spriteType == 0) {
                        if (seqPos == frameSeq.length - 1 && !ready) {
                            ready = checkHeroHits(sprites);
                        }
                    } else if (seqPos == frameSeq.length - 1) {
                        checkEnemyHits(sprites, this);
                    }
                }
            }
            if (stateCode == STATE_HIT) {
                // A hero hit with no HP left loses all input.
                if (spriteType == 0 && curHp <= 0) {
                    keysEnabled = false;
                    inputEnabled = false;
                }
                // With plainHit set it is a plain hit: the sprite shakes ±1 px for hitDelay per
                // frame (480 ms), then stands. With plainHit clear it is a knock-back: the sprite
                // slides 11 px per tick away from its facing for half that time, then falls (state
                // 9).
                if (plainHit) {
                    long now = System.currentTimeMillis();
                    if (now - lastMoveTime >= hitDelay * getFrameSeq().length) {
                        setSpriteState(this, STATE_READY);
                        lastMoveTime = 0L;
                        actionEnd = now;
                    } else {
                        // Called every tick, but damage lands once, because the first call clears
                        // ready or attackerType.
                        applyDamage(this);
                        if (stateTimer % 2 == 0) {
                            x--;
                        } else {
                            x++;
                        }
                    }
                } else {
                    long now = System.currentTimeMillis();
                    if (now - lastMoveTime <= hitDelay / 2L * getFrameSeq().length) {
                        // The knock-back slide animates slower, one frame per six ticks.
                        setStateSpeed(6);
                        if (getFacing() == 0) {
                            // The slide goes against the facing: a sprite facing right is thrown
                            // left.
                            x -= 11;
                        } else {
                            x += 11;
                        }
                    } else {
                        // plainHit is set back so the next hit starts as a plain one.
                        plainHit = true;
                        lastMoveTime = 0L;
                        actionEnd = now;
                        setSpriteState(this, STATE_DOWN);
                    }
                }
            }
            // State 9: knocked down. The sprite falls 7 px and slides 12 px per tick until y
            // passes savedY; a 60 px tall sprite lifted 15 px lands on the third tick. It then
            // shakes for deathDelay per frame (700 ms) and stands up, or with no HP left goes to
            // state 10. A hero with no HP calls revivePrompt.showPrompt() instead.
            if (stateCode == STATE_DOWN) {
                if (y > savedY) {
                    long now = System.currentTimeMillis();
                    if (now - lastMoveTime >= deathDelay * getFrameSeq().length) {
                        lastMoveTime = 0L;
                        actionEnd = now;
                        if (curHp > 0) {
                            setSpriteState(this, STATE_READY);
                        } else {
                            if (spriteType == 0) {
                                revivePrompt.showPrompt();
                                // The hero is never marked dead; the prompt takes over.
                                return;
                            }
                            lastMoveTime = System.currentTimeMillis();
                            setSpriteState(this, STATE_DEAD);
                        }
                    } else {
                        if (spriteType == 0 && curHp <= 0) {
                            keysEnabled = false;
                            inputEnabled = false;
                        }
                        if (stateTimer % 2 == 0) {
                            x--;
                        } else {
                            x++;
                        }
                    }
                } else {
                    resetSeqPos();
                    // The fall step; lastMoveTime is reset every tick, so the 700 ms on the ground
                    // counts from landing.
                    y += 7;
                    if (getFacing() == 0) {
                        x -= 12;
                        if (spriteType == 0 && x + width / 2 < leftLimit) {
                            x = -width / 2;
                        }
                    } else {
                        x += 12;
                        if (spriteType == 0 && x + width / 2 > rightLimit) {
                            x = rightLimit - width / 2;
                        }
                    }
                    lastMoveTime = System.currentTimeMillis();
                }
            } else if (stateCode == STATE_BURNT) {
                if (y > savedY) {
                    setFrameSeq(new byte[] {
                        1
                    });
                    long now = System.currentTimeMillis();
                    if (now - lastMoveTime >= deathDelay * getFrameSeq().length) {
                        lastMoveTime = 0L;
                        actionEnd = now;
                        if (!done) {
                            setSpriteState(this, STATE_READY);
                        } else {
                            lastMoveTime = System.currentTimeMillis();
                            setSpriteState(this, STATE_DEAD);
                        }
                    } else if (stateTimer % 2 == 0) {
                        x--;
                    } else {
                        x++;
                    }
                } else {
                    resetSeqPos();
                    y += 7;
                    if (getFacing() == 0) {
                        x -= 12;
                        if (spriteType == 0 && x + width / 2 < leftLimit) {
                            x = -width / 2;
                        }
                    } else {
                        x += 12;
                        if (spriteType == 0 && x + width / 2 > rightLimit) {
                            x = rightLimit - width / 2;
                        }
                    }
                    lastMoveTime = System.currentTimeMillis();
                }
            } else if (stateCode == STATE_DEAD) {
                // Blinks for deathDelay per frame, 700 ms, then leaves the field.
                if (System.currentTimeMillis() - lastMoveTime <= deathDelay * getFrameSeq().length) {
                    // blink before removal
                    if (stateTimer % 2 == 0) {
                        activeFlag = false;
                    } else {
                        activeFlag = true;
                    }
                } else {
                    if (spriteType == 0) {
                        // The hero stays in the vector.
                        return;
                    }
                    stateCode = STATE_READY;
                    // Removal updates the counters the spawner reads; only the level's regular
                    // type adds a kill.
                    spawnTotal--;
                    if (spriteType == enemyTypes[levelNo - 1]) {
                        spawnAlive--;
                        killCount++;
                    }
                    // Indexes shift after a removal, so the HUD target is dropped.
                    targetIndex = -1;
                    sprites.removeElement(this);
                    // The boss leaving sets stepDone, which updateSpawner turns into STATE_WIN on
                    // the last step.
                    if (spriteType == bossTypes[levelNo - 1]) {
                        stepDone = true;
                    }
                }
            }
            // The pre-increment means the first advance comes on tick stateSpeed; e.g. with speed
            // 2 the frame changes on ticks 2, 4, 6.
            if (++stateTimer % stateSpeed == 0) {
                advanceSeq();
            }
        }

        /**
         * Picks cell currentSeqFrame() + 1 + facing * frameCols, so facing 0 uses the sheet's first
         * row and facing 1 its second. Example: frameCols 3, facing 1, sequence frame 2 gives cell
         * 6, which is row 1, column 2.
         */
        public void drawSprite(Graphics g) {
            // For facing 1 the strip is drawn at x + 51 with the clip moved back by width, so the
            // cell's left edge is at x + 51 - width, which is x for a 51 px frame.
            int _mx = 0;
            if (facing == 1) {
                _mx = -51;
                sheetOffsetX = width;
            } else {
                sheetOffsetX = 0;
            }
            GameCanvas.drawStrip(g, image, x - _mx, y, width, height, sheetOffsetX, sheetOffsetY, frameCols, currentSeqFrame() + 1 + facing * frameCols, true);
        }
    }

}
