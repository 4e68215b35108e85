/*
 * Runs the front end of a MIDP game on a full-screen canvas: a sliding splash and title reveal, a
 * one-item-at-a-time main menu, a loading bar, auto-scrolling help and about text, and an exit
 * image. A background thread requests a repaint every frameDelay ms. Both paint and keyPressed
 * dispatch on currentState / 1000, and several draw methods advance currentState each frame, so
 * phases end by counting frames. Once loading finishes, the display passes to a GameCanvas, and
 * switchState brings it back. Progress and SaveData go to an RMS record store named by recordName,
 * always using record ID 1.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainCanvas extends FullCanvas implements Runnable {

	Main mainMidlet;
	/**
	 * Intro and menu share 1000. Because dispatch uses the thousands digit, the intro counts up
	 * through 1000..1999, and once it passes 2000 paint falls into the menu branch.
	 */
	public static final int STATE_INTRO = 1000;
	public static final int STATE_NONE = 0;
	public static final int STATE_MENU = 1000;
	public static final int STATE_MENU_RETURN = 2000;
	public static final int STATE_ENTER_GAME = 3000;
	public static final int STATE_RECORDS = 4000;
	public static final int STATE_HELP = 5000;
	public static final int STATE_ABOUT = 6000;
	public static final int STATE_EXIT = 7000;

	public static final int STATE_RESERVED_A = 8000;
	public static final int STATE_RESERVED_B = 9000;

	/**
	 * Static so GameCanvas and the static helpers can read and change the phase. Its value within
	 * a thousand block is often a frame counter.
	 */
	public static int currentState = MainCanvas.STATE_INTRO;
	/**
	 * Holds the value just after the first loading frame, for example 3001 when a new game starts.
	 */
	public static int gameStartState = currentState;
	/**
	 * Set while a game is being entered so menu keys are ignored. Only switchState clears it
	 * again.
	 */
	public static boolean inputLocked = false;
	public static Displayable currentCanvas;
	public static Thread animThread;
	public static boolean finished;
	public long lastFrameTime;
	public long frameEndTime;
	/**
	 * Starts at 100 ms and drops to 30 ms the first time the menu is painted. Nothing shown
	 * restores it.
	 */
	public long frameDelay;
	Image splashImage;
	Image tempImage;
	static Image titleImage;
	int frameCounter = 0;
	static RecordStore recordStore;
	static boolean hasRecord;
	static boolean recordOk;
	static int savedProgress;

	public static GameCanvas gameScene;
	public static ScreenLayout screenLayout;

	/**
	 * Splash x offset, starting one 128 px screen to the right and sliding left 16 px per frame.
	 */
	int scrollX = 128;
	int scrollPosition = 0;

	/**
	 * A 36 px band of the title image is revealed per frame, with clipY moving down by clipHeight
	 * each time.
	 */
	int clipX = 0;
	int clipY = 0;
	int clipHeight = 36;

	/**
	 * Index into menuItems, wrapped within 0..maxIndex.
	 */
	int selectedIndex = 0;
	int maxIndex = 3;
	/**
	 * Slide animation state: scrollDistance grows by speedFrames, which itself grows by one each
	 * frame, giving 0, 1, 3, 6, 10... px. moveDirection is -1, 0 or +1.
	 */
	int scrollDistance = 0;
	int speedFrames = 0;
	int moveDirection = 0;
	public static final String[] menuItems = { "新的游戏", "帮   助", "关   于",
			"退   出" };

	/**
	 * Loading bar width, shared by drawEnterGame and drawRecords and reset to 0 when the hand-off
	 * happens.
	 */
	int progressWidth = 0;

	static boolean gameReady;

	public static final String[] helpText = { "", "游戏描述:",
			"人称暴风手威廉，在美", "国的唐人街，收了骨质", "其佳的卡利做徒弟，传",
			"授其武艺。但卡利慢慢", "地发现了威廉原来是黑", "手党的霸主，于是决心",
			"离开他的身边，威廉发", "现了他的心思，于是布", "下天罗地网使他来得去", "不得……", "",
			"游戏规则:", "玩家操控主角对敌人进", "行攻击,恰当地运用主",
			"角的熏风腿连技(连续", "攻击)跳跃攻击(跳攻)", "和雷暴术(跳跳)去配合",
			"作战会使得游戏变得更", "有乐趣!", "", "操作方法:", "上下左右/2846:",
			"控制人物的移动", "左软键:菜单/确定", "右软键:返回", "中间键/5: 攻击", "*/#: 跳", "" };

	public static final String[] aboutText = { "DEMOSTUDIO出品", "www.demostudio.example",
			"版本:1.0", "客服电话:", "010-00000000" };
	Image endImage;
	/**
	 * Record store name used by every store method here. Its length must stay at most 32 for
	 * openStore and deleteStore.
	 */
	static StringBuffer recordName = new StringBuffer("test");
	/**
	 * Top-left of the scrolling text list, set by setListOrigin. drawScrollMenu and
	 * handleScrollKey then move listY.
	 */
	public static int listX = 0;
	public static int listY = 0;

	public static int okState = 0; // state returned while the list keeps scrolling
	/**
	 * State returned once the list has scrolled out or the back key is pressed.
	 */
	public static int backState = 0;

	public MainCanvas(Main mainMidlet) {
		this.mainMidlet = mainMidlet;
		screenLayout = new ScreenLayout();
		finished = false;
		lastFrameTime = 0L;
		frameEndTime = 0L;
		frameDelay = 100L;
		// screenLayout must exist before anything else here, since all drawing and key checks read
		// it. checkRecordStore sets hasRecord before the menu can be used.
		checkRecordStore();

		try {
			loadSplashImage();
		} catch (Exception e) {
			System.out.println("error in jbInit");
			e.printStackTrace();
		}

		// The thread is started last, so run never paints before the splash and layout are set up.
		currentCanvas = this;
		animThread = new Thread(this); // new thread
		animThread.start();

	}

	private void loadSplashImage() throws Exception {
		splashImage = Image.createImage("/res/splash.png");
	}

	/**
	 * repaint only queues a paint, so the timing covers the request. The sleep pads each loop to
	 * frameDelay, so a 100 ms delay with 5 ms of work sleeps 95 ms.
	 */
	public void run() {
		while (!finished) {
			lastFrameTime = System.currentTimeMillis();
			repaint();

			frameEndTime = System.currentTimeMillis();
			if (frameEndTime - lastFrameTime < frameDelay) {
				try {
					Thread.sleep(frameDelay
							- (frameEndTime - lastFrameTime));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}

	protected void paint(Graphics g) {
		// States 2000..2999 all paint the menu, so both STATE_MENU_RETURN and a finished intro
		// (about 2020) show it. Unmatched digits, such as 0 or 8, paint nothing.
		switch (currentState / 1000) {
		case 1:
			drawIntro(g);
			break;
		case 2:
			frameDelay = 30L;
			drawMenu(g);
			break;
		case 3:
			drawEnterGame(g);
			break;
		case 4:
			drawRecords(g);
			break;
		case 5:
			// Help and about return the next state, so a list that has scrolled out moves straight
			// to backState without a key press.
			currentState = drawHelp(g);
			break;
		case 6:
			currentState = drawAbout(g);
			break;
		case 7:
			drawExit(g);
			break;
		default:
			break;
		}
	}

	protected void keyPressed(int keyCode) {
		if (inputLocked)
			return;
		// No intro branch, so key presses during the intro are dropped.
		switch (currentState / 1000) {
		case 2:
			handleMenuKey(keyCode);
			break;
		case 3:
			handleEnterGameKey(keyCode);
			break;
		case 4:
			handleRecordsKey(keyCode);
			break;
		case 5:
			currentState = handleHelpKey(keyCode);
			break;
		case 6:
			currentState = handleAboutKey(keyCode);
			break;
		}
	}

	/**
	 * Each frame adds 30 to currentState. Frames 0..16 (1000..1480) slide the splash, and frames
	 * 17..33 (1510..1990) reveal the title. At 2020 paint switches to the menu.
	 */
	public void drawIntro(Graphics graphics) {
		int SPEED = 16;
		// scrollX stops at the last step that keeps it non-negative. From 128 it reaches 0 after 8
		// frames and then holds.
		if (currentState < 1500) {
			if (scrollX - SPEED >= 0)
				scrollX -= SPEED;
			graphics.drawImage(splashImage, scrollX, 0, 0);
		} else {

			// clipY is 0 only on the first title frame, so the splash is freed and the title is
			// loaded exactly once.
			if (clipY == 0) {
				releaseImages();
				try {
					titleImage = Image.createImage("/res/begin.png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The clip is not cleared, so earlier bands stay on screen and each frame adds one
			// more 36 px strip.
			graphics.setClip(clipX, clipY, screenLayout.getWidth(),
					clipHeight);
			graphics.drawImage(titleImage, 0, 0, 0);
			clipY += clipHeight;

		}
		currentState += 30;
	}

	/**
	 * System.gc is requested only when at least one of splashImage or tempImage was actually
	 * dropped.
	 */
	public void releaseImages() {
		int count = 0;
		if (splashImage != null) {
			splashImage = null;
			++count;
		}
		if (tempImage != null) {
			tempImage = null;
			++count;
		}
		if (count > 0)
			System.gc();
	}

	/**
	 * Only indexes 0 (splash) and 2 (temp) do anything. Any other value is ignored.
	 */
	public void releaseImage(int imageIndex) {

		switch (imageIndex) {
		case 0:
			if (splashImage != null) {
				splashImage = null;
				System.gc();
			}
			break;
		case 2:
			if (tempImage != null) {
				tempImage = null;
				System.gc();
			}
			break;
		}

	}

	public void drawMenu(Graphics g) {
		fillColorRect(g, 0, 0, screenLayout.getWidth(), screenLayout
				.getHeight(), 0x000000);
		g.drawImage(titleImage, 0, 0, 0);

		int centerX = screenLayout.getCenterX();
		int y = screenLayout.getHeight() - 20;
		int arrowOffset = 40;

		// nextInt() % 2 is -1, 0 or 1, so the label and arrows jitter by up to one pixel each
		// frame.
		Random random = new Random();
		centerX += random.nextInt() % 2;
		y += random.nextInt() % 2;

		// 16776960 0xffff00 黄色
		if (moveDirection != 0) {
			// With a 176 px screen, centerX is 88 and the slide starts at 88 - 48 = 40. It ends
			// once scrollDistance reaches 48, after the 0, 1, 3, ..., 45, 55 sequence, which is 11
			// frames.
			this.scrollDistance += speedFrames;
			speedFrames++;

			int newX = centerX + -moveDirection
					* (screenLayout.getCenterX() - arrowOffset)
					+ moveDirection * scrollDistance;
			// The reset happens before drawing, so the last slide frame already draws with
			// moveDirection 0.
			if (moveDirection > 0 && newX >= screenLayout.getCenterX()
					|| moveDirection < 0
					&& newX <= screenLayout.getCenterX()
					) {
				scrollDistance = 0;
				speedFrames = 0;
				moveDirection = 0;
			}

			// The item being left: one step back against the move direction, wrapped into 0..3.
			int firstIndex = selectedIndex - moveDirection;

			if (firstIndex > 3)
				firstIndex = 0;
			else if (firstIndex < 0)
				firstIndex = 3;

			g.setClip(centerX - 32, y, 70, 16);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			// The outgoing item is drawn half a screen further along the move direction, so both
			// labels slide together inside the 70 px clip.
			drawShadowText(g, menuItems[firstIndex], newX + moveDirection
					* screenLayout.getCenterX(), y, 0x000000, 0xffff00,
					Graphics.HCENTER | Graphics.TOP);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			drawShadowText(g, menuItems[selectedIndex], newX, y, 0x000000,
					0xffff00, Graphics.HCENTER | Graphics.TOP);
		} else {
			g.setClip(centerX - 32, y, 70, 16);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			drawShadowText(g, menuItems[selectedIndex], centerX, y, 0x000000,
					0xffff00, Graphics.HCENTER | Graphics.TOP);
		}

		g.setClip(0, 0, screenLayout.getWidth(), screenLayout
				.getHeight());
		// Java % keeps the sign, so this offset is 5 at rest, 5..-1 while sliding right, and 5..11
		// while sliding left. The right arrow uses the mirrored value.
		int srcX = 5 -  (moveDirection * scrollDistance)  % 7;
		GameCanvas.drawArrow(g, centerX - arrowOffset, y + 5, srcX, 6, 0xffffff,
				3);
		
		GameCanvas.drawArrow(g, centerX + arrowOffset, y + 5, 5 - ( -moveDirection * scrollDistance)  % 7,6, 0xffffff,
				2);

	}

	/**
	 * Left, up, 2 and 4 step back, while right, down, 6 and 8 step forward. Both wrap at 0 and
	 * maxIndex and start a slide in that direction.
	 */
	public void handleMenuKey(int keyCode) {
		if (inputLocked)
			return;
		if (keyCode == KEY_NUM4 || (keyCode == screenLayout.getKeyLeft())
				|| (keyCode == screenLayout.getKeyUp())
				|| (keyCode == KEY_NUM2)) {
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = maxIndex;
			moveDirection = -1;
		} else if (keyCode == KEY_NUM6
				|| (keyCode == screenLayout.getKeyRight())
				|| (keyCode == KEY_NUM8)
				|| (keyCode == screenLayout.getKeyDown())) {
			selectedIndex++;
			if (selectedIndex > maxIndex)
				selectedIndex = 0;

			moveDirection = 1;

		} else if (keyCode == screenLayout.getKeySoft1()
				|| (keyCode == KEY_NUM5)
				|| (keyCode == screenLayout.getKeySelect())) {

			switch (selectedIndex) {
			case 0:
				// Locking input stops further menu keys while the next frames build the game
				// scene.
				inputLocked = true;
				currentState = STATE_ENTER_GAME;
				break;
			case 1:
				// Help starts with listY near the screen bottom. An expired list or the back key
				// returns to STATE_MENU_RETURN, which paints the menu again.
				setListOrigin(STATE_HELP, STATE_MENU_RETURN);
				currentState = STATE_HELP;
				break;
			case 2:
				setListOrigin(STATE_ABOUT, STATE_MENU_RETURN);
				currentState = STATE_ABOUT;
				break;
			case 3:
				currentState = STATE_EXIT;
				try {
					// A load failure is ignored, so the exit screen still runs its 25 frames.
					endImage = Image.createImage("/res/exit.png");
				} catch (Exception e) {
				}
				break;
			default:
				break;
			}
		}

	}

	public void drawEnterGame(Graphics graphics) {
		// The post-increment makes this branch run once, at exactly 3000. Every later frame sees
		// 3001 or more and draws the loading bar.
		if (currentState++ == STATE_ENTER_GAME) {
			gameStartState = currentState;
			if (gameScene == null) {
				titleImage = null;
				gameReady = false;
				releaseImages();
				gameScene = new GameCanvas(mainMidlet);
				gameScene.initGame();
				gameScene.loadAllResources();
			} else {
				titleImage = null;
				gameReady = false;
				gameScene.initGame();
				gameScene.loadAllResources();

			}
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, screenLayout.getWidth(), screenLayout
					.getHeight());
		} else {
			int progressX = 0;
			int progressY = screenLayout.getHeight() - 30;
			int progressHeight = 10;
			// The bar grows 20 px per frame, so a 176 px screen needs 9 bar frames (180 ≥ 176)
			// before the hand-off frame. Earlier frames are not cleared, so the bar builds up.
			if (progressWidth < screenLayout.getWidth()) {
				progressWidth += 20;
				graphics.setColor(0xffffff);
				graphics.drawString("进入游戏", screenLayout.getWidth() / 2 - 28 - 1,
						screenLayout.getHeight() / 2 - 14 + 1, 0);

				graphics.setColor(0x0000ff);
				graphics
						.drawString("进入游戏", screenLayout.getWidth() / 2 - 28,
								screenLayout.getHeight() / 2 - 14, 0);

				graphics.setColor(0x0000ff);
				graphics.fillRect(progressX, progressY, progressWidth,
						progressHeight);

				graphics.setColor(100, 200, 0);
				graphics.drawRect(progressX, progressY, screenLayout
						.getWidth() - 2, progressHeight);
			} else {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenLayout.getWidth(),
						screenLayout.getHeight());
				progressWidth = 0;
				// The game thread starts before the display switches to gameScene. Later paints on
				// this canvas stop mattering once it is no longer current.
				gameScene.startThread();
				Display.getDisplay(Main.instance).setCurrent(
						gameScene);
			}

		}

	}

	public void handleEnterGameKey(int keyCode) {
		if (inputLocked)
			return;

		// Soft1 or 5 writes the default record. Soft2 goes back to the menu. Both are reached only
		// while inputLocked is false.
		if (keyCode != KEY_NUM5
				&& keyCode != screenLayout.getKeySoft1()) {
			if (keyCode == screenLayout.getKeySoft2())
				currentState = STATE_MENU_RETURN;
		} else {
			inputLocked = true;
			writeDefaultRecord();
		}
	}

	/**
	 * Without a saved record, it shows a static message and never advances state. Otherwise it
	 * loads like drawEnterGame, also restoring the saved game.
	 */
	public void drawRecords(Graphics g) {
		if (!hasRecord) {// 没有记录,画面显示
			g.setColor(0x000000);
			g.fillRect(0, 0, screenLayout.getWidth(), screenLayout
					.getHeight());
			g.setColor(0xffff00);// 255 255 0黄色
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			drawFadingText(g, "当前没有记录",
					screenLayout.getCenterX() - 35,
					screenLayout.getCenterY() - 15, 0x0, 0xffff00, 0xfff00000,
					0);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			drawFadingText(g, "返回", screenLayout.getWidth() - 30,
					screenLayout.getHeight() - 15, 0x0, 0xffff00, 0xfff00000,
					0);
			return;
		}

		// As in drawEnterGame, the setup runs only on the frame where currentState is exactly
		// 4000.
		if (currentState++ == STATE_RECORDS) {

			gameStartState = currentState;
			if (gameScene == null) {
				gameReady = false;
				releaseImages();
				gameScene = new GameCanvas(mainMidlet);
				gameScene.initGame();
				// onEvent receives null when loadGame cannot read record 1, and it is called
				// before loadAllResources.
				gameScene.onEvent(loadGame());
				gameScene.loadAllResources();
			} else {
				gameReady = false;
				gameScene.initGame();
				gameScene.onEvent(loadGame());

				gameScene.loadAllResources();

			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenLayout.getWidth(), screenLayout
					.getHeight());
		} else {
			int progressX = 0;
			int progressY = screenLayout.getHeight() - 30;
			int progressHeight = 10;
			if (progressWidth < screenLayout.getWidth()) {
				progressWidth += 20;
				g.setColor(0xffffff);
				g.drawString("进入游戏", screenLayout.getWidth() / 2 - 28 - 1,
						screenLayout.getHeight() / 2 - 14 + 1, 0);

				g.setColor(0x0000ff);
				g
						.drawString("进入游戏", screenLayout.getWidth() / 2 - 28,
								screenLayout.getHeight() / 2 - 14, 0);

				g.setColor(0x0000ff);
				g.fillRect(progressX, progressY, progressWidth, progressHeight);

				g.setColor(100, 200, 0);
				g.drawRect(progressX, progressY, screenLayout.getWidth() - 2,
						progressHeight);
			} else {
				g.setColor(0xffffff);
				g.fillRect(0, 0, screenLayout.getWidth(), screenLayout
						.getHeight());
				progressWidth = 0;
				gameScene.startThread();
				Display.getDisplay(Main.instance).setCurrent(
						gameScene);
			}

		}

	}

	/**
	 * Only soft2 or the layout's back key leave. Other keys are ignored.
	 */
	public void handleRecordsKey(int keyCode) {
		{
			if (keyCode == screenLayout.getKeySoft2()
					|| keyCode == screenLayout.getKeyBack())
				currentState = STATE_MENU_RETURN;
		}
	}

	/**
	 * Scrolls 2 px per frame. helpText has 30 entries, so from listY 148 it takes 364 frames to
	 * reach -580 and return backState.
	 */
	public static final int drawHelp(Graphics g) {

		return drawScrollMenu(g, "帮助", helpText, 2);
	}

	public static final int handleHelpKey(int key) {
		return handleScrollKey(key);

	}

	/**
	 * aboutText has 5 entries, so it returns backState once listY reaches -80, after 114 frames
	 * from 148.
	 */
	public static int drawAbout(Graphics g) {
		return drawScrollMenu(g, "关于", aboutText, 2);
	}

	public static int handleAboutKey(int key) {
		return handleScrollKey(key);
	}

	public void drawExit(Graphics g) {

		// Shows endImage for the 25 frames 7000..7024, then stops the repaint loop and exits on
		// the next paint.
		if (currentState++ < STATE_EXIT + 25) {
			g.setColor(0x00000);
			g.fillRect(0, 0, screenLayout.getWidth(), screenLayout
					.getHeight());
			g.drawImage(endImage, 0, 0, 0);

		} else {
			finished = true;
			Main.exitApp();
		}

	}

	/**
	 * With STATE_MENU_RETURN, gameScene must be non-null because it is dereferenced. Other states
	 * only set currentState.
	 */
	public static void switchState(int nextState) {
		currentState = nextState;
		switch (nextState) {
		// Returning to the menu drops the game scene, so the next "new game" builds a fresh
		// GameCanvas and accepts keys again.
		case MainCanvas.STATE_MENU_RETURN:
			Display.getDisplay(Main.instance).setCurrent(
					MainCanvas.currentCanvas);
			gameScene.stopped=true;
			gameScene = null;
			inputLocked = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Only probes whether the store exists and closes it again. A missing store clears hasRecord
	 * and recordOk, while other store errors leave both true.
	 */
	public static void checkRecordStore() {
		recordStore = null;
		hasRecord = true;
		recordOk = true;
		try {
			recordStore = RecordStore.openRecordStore(recordName.toString(),
					false);
		} catch (RecordStoreNotFoundException rsnfe) {
			hasRecord = false;
			recordOk = false;
			rsnfe.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;
	}

	/**
	 * Opens without creating and overwrites record 1 with "0". recordOk ends false on success and
	 * true if any step throws.
	 */
	public void writeDefaultRecord() {
		recordStore = null;
		recordOk = false;
		try {
			recordStore = RecordStore.openRecordStore(recordName.toString(),
					false);
			byte data[] = "0".getBytes();
			// setRecord needs record 1 to exist already. Otherwise the exception is caught below.
			recordStore.setRecord(1, data, 0, data.length);
		} catch (RecordStoreNotFoundException rsnfe) {
			rsnfe.printStackTrace();
			recordOk = true;
		} catch (Exception e) {
			e.printStackTrace();
			recordOk = true;
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads record 1 as text. It expects the decimal form written by saveProgress, not the binary
	 * form from saveGame.
	 */
	public void loadProgress() {
		recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName.toString(),
					false);
			byte data[] = new byte[recordStore.getRecordSize(1)];
			recordStore.getRecord(1, data, 0);
			String s = new String(data);
			// Reads record 1 as a decimal number and stores one less, for example "3" becomes 2. A
			// failed parse is caught and leaves savedProgress unchanged.
			savedProgress = Integer.valueOf(s).byteValue() - 1;
		} catch (RecordStoreNotFoundException rsnfe) {
			rsnfe.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		recordStore = null;
	}

	/**
	 * Creates the store if needed, so it also works on first run. hasRecord becomes true only when
	 * the write did not throw.
	 */
	public static void saveProgress() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordName.toString(),
					true);
			String s = String.valueOf(savedProgress);
			byte data[] = s.getBytes();
			// In a newly created store the first added record gets ID 1, the ID every reader here
			// uses. Later saves overwrite it.
			if (!hasRecord) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			hasRecord = true;
		} catch (RecordStoreNotFoundException rsnfe) {
			rsnfe.printStackTrace();
		} catch (RecordStoreException rse) {
			rse.printStackTrace();
		} finally {
			try {
				if (recordStore != null)
					recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * MIDP limits store names to 32 characters, so longer names are rejected here. Any open
	 * failure gives null.
	 */
	public static RecordStore openStore(String filename, boolean create) {
		RecordStore ret = null;
		if (filename.length() > 32) {
			System.out.println("length > 32 in openRS");
			return null;
		}
		try {
			ret = RecordStore.openRecordStore(filename, create);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("rs open fail in RMS_openRS");
			return null;
		}
		return ret;
	}

	/**
	 * Returns true only if the store was deleted. An over-long name or any exception gives false.
	 */
	public static boolean deleteStore(String name) {
		if (name.length() > 32) {
			System.out.println("length > 32 in openRS");
			return false;
		}
		try {
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same add-or-overwrite rule as saveProgress, but writes the binary SaveData layout into
	 * record 1.
	 */
	public static void saveGame(SaveData data) {
		recordStore = openStore(recordName.toString(), true);
		if (recordStore == null) {
			System.out.println("rs open fail in Manage.gameSave");
			return;
		}
		byte b[] = data.toBytes();
		try {
			if (!hasRecord) {
				recordStore.addRecord(b, 0, b.length);
				hasRecord = true;
			} else
				recordStore.setRecord(1, b, 0, b.length);
		} catch (Exception ex) {
			System.out.println("rs sava fail in gameSave");
			ex.printStackTrace();
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the store cannot be opened or record 1 cannot be read or parsed. The store
	 * is closed in every case after a successful open.
	 */
	public static SaveData loadGame() {
		recordStore = openStore(recordName.toString(), false);
		if (recordStore == null) {
			System.out.println("RMS is void");
			return null;
		}
		try {
			SaveData data = new SaveData();
			data.fromBytes(recordStore.getRecord(1));
			return data;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("error in Manage.RMS_ReadGame");
			return null;
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void drawTextList(Graphics g, int x, int y, String s[],
			int last, int anchor) {
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The bound is inclusive: entries 0..last are drawn, the first 20 px below y and each
		// further one 20 px lower.
		for (int i = 0; i <= last; i++) {
			y += 20;
			g.drawString(s[i], x, y, anchor);
		}
	}

	/**
	 * The shadow is drawn first, one pixel down and right, so the main text covers all but its
	 * edge.
	 */
	public static void drawShadowText(Graphics g, String s, int x, int y,
			int shadowColor, int color, int anchor) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		g.setColor(color);
		g.drawString(s, x, y, anchor);

	}

	/**
	 * Draws 21 one-pixel-high clipped copies, each in a color offset by increment. With 0xffff00
	 * and 0xfff00000 (that is, -0x100000), red drops 0x10 per row: 0xffff00, 0xefff00, ...
	 * 0x0fff00. Row 16 wraps to 0xffff00 because setColor uses only the low 24 bits.
	 */
	public static void drawFadingText(Graphics g, String s, int x, int y,
			int shadowColor, int baseColor, int increment, int anchor) {
		g.setColor(shadowColor);
		g.drawString(s, x + 1, y + 1, anchor);
		int start = baseColor;
		for (int dy = 0; dy <= 20; dy++) {
			g.setClip(0, y + dy, screenLayout.getWidth(), 1);
			g.setColor(start);
			g.drawString(s, x, y, anchor);
			start += increment;
		}
		// The clip is reset to the full screen, replacing any clip the caller had set.
		g.setClip(0, 0, screenLayout.getWidth(), screenLayout
				.getHeight());
	}

	/**
	 * The list starts 60 px above the bottom, for example 148 on the 208 px layout. okState and
	 * backState come from the caller.
	 */
	public static final void setListOrigin(int stateOnOk, int stateOnBack) {
		listX = screenLayout.getCenterX();
		listY = screenLayout.getHeight() - 60;
		okState = stateOnOk;
		backState = stateOnBack;
	}

	public static final void fillColorRect(Graphics g, int x, int y, int w,
			int h, int color) {
		int col = g.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(col);
	}

	/**
	 * It returns okState while the list is still moving, so the caller stays in the same phase.
	 * Once the last entry has scrolled out, it returns backState.
	 */
	public static final int drawScrollMenu(Graphics g, String title,
			String s[], int d_y) {
		fillColorRect(g, 0, 0, screenLayout.getWidth(), screenLayout
				.getHeight(), 0x000000);
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		drawFadingText(g, title, screenLayout.getCenterX(), 2, 0x444444,
				0xffff00, 0xfff00000, Graphics.HCENTER | Graphics.TOP);
		drawFadingText(g, "返回", screenLayout.getWidth() - 30, screenLayout
				.getHeight() - 15, 0x0, 0xffff00, 0xfff00000, 0);
		g.setColor(0xffff00);
		// Set after the fading labels because drawFadingText resets the clip. It keeps the list
		// between the 20 px title band and the bottom label.
		g.setClip(0, 20, screenLayout.getWidth(), screenLayout.getHeight() - 40);
		drawTextList(g, listX, listY, s, s.length - 1, Graphics.HCENTER
				| Graphics.TOP);

		listY -= d_y;
		// Stops once the last entry, drawn at listY + (n-1)*20 + 20, has moved to the top of the
		// screen or above.
		if (listY <= -(s.length - 1) * 20)
			return backState;
		else
			return okState;
	}

	/**
	 * Up and 2 move the list down 12 px, but only while listY is below height - 54. Down and 8
	 * move it up 8 px. Back keys return backState.
	 */
	public static final int handleScrollKey(int key) {
		int i = 0;
		if (key != screenLayout.getKeySoft2()
				&& key != screenLayout.getKeyBack()) {
			if (key == screenLayout.getKeyUp()
					|| key == KEY_NUM2) {
				if (listY < screenLayout.getHeight() - 54)
					listY += 12;
			} else if (key == screenLayout.getKeyDown()
					|| key == KEY_NUM8)
				listY -= 8;
			i = okState;
		} else {
			i = backState;
		}

		return i;
	}

	/**
	 * Game snapshot for RMS. toBytes and fromBytes must write and read the fields in the same
	 * order and types.
	 */
	public static class SaveData {
		int savedScore;
		int savedLives;
		int savedStage;
		int savedHealth;
		String playerName;
		String savedTitle;
		String savedNote;
		String savedExtra;

		byte flagA;
		byte flagB;
		byte flagC;

		public SaveData(int score, int lives, int stage, int health,
				String name, String s1, String s2, String s3, byte a, byte b,
				byte c) {
			savedScore = score;
			savedLives = lives;
			savedStage = stage;
			savedHealth = health;

			playerName = name;
			savedTitle = s1;
			savedNote = s2;
			savedExtra = s3;

			flagA = a;
			flagB = b;
			flagC = c;
		}

		public SaveData() {

		}

		/**
		 * Returns null if writing fails, for example when a string field is null, which writeUTF
		 * rejects.
		 */
		public byte[] toBytes() {
			byte z[] = null;
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(byteOut);

				// Layout: four ints, four UTF strings, then three bytes.
				dout.writeInt(savedScore);
				dout.writeInt(savedLives);
				dout.writeInt(savedStage);
				dout.writeInt(savedHealth);
				dout.writeUTF(playerName);
				dout.writeUTF(savedTitle);
				dout.writeUTF(savedNote);
				dout.writeUTF(savedExtra);

				dout.writeByte(flagA);
				dout.writeByte(flagB);
				dout.writeByte(flagC);

				// The array is taken before the streams are closed. Closing a
				// ByteArrayOutputStream does not affect bytes already copied out.
				z = byteOut.toByteArray();
				dout.close();
				byteOut.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return z;
		}

		/**
		 * If the data is short or corrupt, it throws, so that loadGame returns null.
		 */
		public void fromBytes(byte b[]) {
			// Reads in exactly the order toBytes wrote. A record shorter than that fails partway,
			// with the fields read so far already overwritten.
			try {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(b);
				DataInputStream din = new DataInputStream(byteIn);

				savedScore = din.readInt();
				savedLives = din.readInt();
				savedStage = din.readInt();
				savedHealth = din.readInt();
				playerName = din.readUTF();
				savedTitle = din.readUTF();
				savedNote = din.readUTF();
				savedExtra = din.readUTF();
				flagA = din.readByte();
				flagB = din.readByte();
				flagC = din.readByte();
				din.close();
				byteIn.close();
			} catch (Exception ex) {
				throw new RuntimeException(ex.toString());
			}
		}

	}

	/**
	 * Screen size and key codes for one device layout, chosen once in the constructor from
	 * layoutType.
	 */
	public class ScreenLayout {

		public static final int LAYOUT_DEFAULT = 0;
		public static final int LAYOUT_SMALL = 1;
		public static final int LAYOUT_LARGE = 2;
		public static final int LAYOUT_XL = 3;
		public static final int LAYOUT_ALT = 4;
		public static final int LAYOUT_TINY = 5;

		/**
		 * Field initializers run before the constructor body, so the switch below always sees
		 * LAYOUT_SMALL: 176 x 208 with soft keys -6 and -7.
		 */
		int layoutType = LAYOUT_SMALL;
		private byte keyBack;
		private byte keySoft1;

		private byte keySoft2;
		private byte keyLeftSoft;
		private byte keyRightSoft;
		private byte keyCenter;
		private byte keyUp;
		private byte keyDown;
		private byte keyLeft;
		private byte keyRight;
		private byte keySelect;

		public int width;
		public int height;

		private int centerX;
		private int centerY;
		private int thirdX;
		private int thirdY;

		public int getKeyBack() {
			return keyBack;
		}

		public int getKeySoft1() {
			return keySoft1;
		}

		public int getKeySoft2() {
			return keySoft2;
		}

		public int getKeyLeftSoft() {
			return keyLeftSoft;
		}

		public int getKeyRightSoft() {
			return keyRightSoft;
		}

		public int getKeyCenter() {
			return keyCenter;
		}

		public int getKeyUp() {
			return keyUp;
		}

		public int getKeyDown() {
			return keyDown;
		}

		public int getKeyLeft() {
			return keyLeft;
		}

		public int getKeyRight() {
			return keyRight;
		}

		public int getKeySelect() {
			return keySelect;
		}

		public int getWidth() {
			return width;
		}

		/**
		 * For LAYOUT_XL this always reports 220, even if height was changed.
		 */
		public int getHeight() {
			if (layoutType == LAYOUT_XL)
				this.height = 220;
			return height;
		}

		public int getCenterX() {
			return centerX;
		}

		public int getCenterY() {
			return centerY;
		}

		public int getThirdX() {
			return thirdX;
		}

		public int getThirdY() {
			return thirdY;
		}

		/**
		 * Every case derives the center as size / 2 and the third points as size / 3, for example
		 * 88, 104 and 58, 69 for 176 x 208. A layoutType outside 0..5 leaves everything at 0.
		 */
		ScreenLayout() {
			switch (layoutType) {
			case 0:
				width = 128;
				height = 128;
				keySoft1 = -6;
				keySoft2 = -7;
				keyLeftSoft = -100;
				keyRightSoft = -10;
				keyCenter = -100;
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keySelect = -100;
				keyBack = -100;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;
			case 1:
				width = 176;
				height = 208;
				keySoft1 = -6;
				keySoft2 = -7;
				keyLeftSoft = -12;
				keyRightSoft = -10;
				keyCenter = -8;
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keySelect = -5;
				keyBack = -100;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;
			case 2:
				width = 176;
				height = 208;
				keySoft1 = -6;
				keySoft2 = -7;
				keyLeftSoft = -12;
				keyRightSoft = -10;
				keyCenter = -8;
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keySelect = -5;
				keyBack = -100;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;
			case 3:
				width = 176;
				height = 220;
				keySoft1 = -6;
				keySoft2 = -7;
				keyLeftSoft = 100;
				keyRightSoft = 100;
				keyCenter = -8;
				keyUp = -1;
				keyDown = -2;
				keyLeft = -3;
				keyRight = -4;
				keySelect = -5;
				keyBack = -11;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;
			case 4:
				width = 176;
				height = 204;
				keySoft1 = 21;
				keySoft2 = 22;
				keyLeftSoft = 23;
				keyRightSoft = 10;
				keyCenter = 100;
				keyUp = 1;
				keyDown = 6;
				keyLeft = 2;
				keyRight = 5;
				keySelect = 20;
				keyBack = -100;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;

			case 5:
				width = 176;
				height = 204;
				keySoft1 = -21;
				keySoft2 = -22;
				keyLeftSoft = -23;
				keyRightSoft = -10;
				keyCenter = -100;
				keyUp = -1;
				keyDown = -6;
				keyLeft = -2;
				keyRight = -5;
				keySelect = -20;
				keyBack = -100;
				centerX = width / 2;
				centerY = height / 2;
				thirdX = width / 3;
				thirdY = height / 3;
				break;
			}
		}
	}

}
