/*
 * Runs a 128x160 game screen: paint stamps frame times, treats a long gap as a suspend and resume,
 * then runs the state machine and counts frames. Helpers share static state rather than arguments:
 * screenState2 selects the screen, needsRedraw2 and titleDirty request full repaints, and
 * screenGraphics holds the Graphics from the current paint call, so drawing helpers only work
 * while paint runs. Loading goes in steps: changeState stores the target screen in nextScreen and
 * sets screenState2 to 8. renderFrame then calls a loader once per frame until it returns -1, and
 * then switches screenState2 to nextScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	/**
	 * -1 means no selection; finishLevel puts it back to -1.
	 */
	public static int selectedIndex = -1;

	public static String[] itemNames;

	public static String[] labels;

	public static int[][] levelData;
	public static String[] hintTexts;
	/**
	 * initBoard2 sizes keyMap2 to 2 + speedLevel rows and stores maxStage in it.
	 */
	public static int maxStage = 3, speedLevel = 4;
	public static int[][] cellLayout;
	public static byte[] rawData;
	private static Command cmdContinue, cmdTitle, cmdBack, cmdSound, cmdAnimation, cmdHelp, cmdExit;
	/**
	 * Placeholder with a blank label; setSoftKeys treats it the same as null and draws nothing for
	 * it.
	 */
	private static Command cmdEmpty = new Command( " ", Command.SCREEN, 1 );
	private static Command cmdOptions;
	/**
	 * Read through mapKey, so a key index outside 0..8 throws ArrayIndexOutOfBoundsException.
	 */
	public static final int keyMap[] = { 0, 3, 4, 1, 2, 8, 7, 6, 5 };
	/**
	 * Timestamps in milliseconds of the current paint and the previous one.
	 */
	static long paintTime, prevPaintTime;
	static Graphics screenGraphics;
	private static boolean dirty;
	static int levelCursor;
	/**
	 * Stays true until loadStep has loaded the font, so the table load, Command creation and font
	 * load happen once.
	 */
	private static boolean firstRun = true;
	/**
	 * Slots are filled only for the length of a loadSheets call and nulled at its end.
	 */
	private static SpriteSheet[] layerPool = new SpriteSheet[6];
	public static String currentTitle;
	public static boolean titleDirty;
	public static SpriteSheet background;
	private static int cursorDY;
	static boolean cheatEnabled;
	private static boolean busy;
	private static int[] cacheBuffer;
	private static boolean locked;
	private static byte[][] keyMap2;
	private static boolean inSetup;
	public static int menuItem;
	private static int hintCount, endOffset, lastAction;
	private static boolean isServing;
	static int val3, val2;
	private static byte[][] blockData;
	private static final String[] aiNames;
	private static final int[][] aiStats;
	public static int[] pointHistory;
	public static boolean firstTurnDone;
	private static Thread gameThread;
	public static int frameTime;
	private static int animPhase, nextScreen;
	private static Image backgroundImage, altBackgroundImage;
	public static SpriteSheet font;
	private static SpriteSheet fontSet, activeLayer2, cardRenderer;
	public static SpriteSheet activeActor;
	public static int screenState2;
	public static int levelIndex;
	public static int[] choiceValues;
	private static String[][] choiceLabels;
	public static final int[] defaultChoices;
	public static int difficulty, aimAngle;
	private static Sprite bgEffect, gameScreen, menuItemA, bigSprite, activeCursor, aboutScreen, markerC, iconSprite;
	private static int currentLevel2;
	public static int speedMode, opponentIndex, matchLength, crowdNoise;
	private static boolean confirmed;
	public static int[] chosenIds;
	public static int aiLevel2;
	public static int slotCount;
	public static int[] bestTimes;
	public static boolean needsRedraw2, hidden, inputLocked, hardMode;
	private static int introStep;
	private static int hitPower;
	private static int[][] boardState;
	public static int gameState;
	private static int aiTimer;
	private static boolean editing;
	public static int selectedLevel, firstFree, countdown;
	private static int gamePhase;
	protected static int ballRow;
	protected static int ballCol;
	protected static int ballScaleX;
	protected static int ballStartY;
	public static SpriteSheet[] actions;
	public static SpriteSheet defaultFont;
	public static int lastResult;
	
	
	/**
	 * Draws soft-key labels at the bottom corners with anchors BOTTOM|LEFT (36) and BOTTOM|RIGHT
	 * (40). Returns early only when both sides are null or both are cmdEmpty, so one side can be
	 * drawn alone. A left label equal to string (0,23), which is cmdExit's label, is drawn as a
	 * defaultFont frame instead of text, and only once defaultFont is loaded.
	 */
	private static void setSoftKeys(Command left, Command right)
	{
		if (left == null && right == null) return;
		if (left == cmdEmpty && right == cmdEmpty) return;
		String s1 = null,
		s2 = null;
		if (left != null && left != cmdEmpty)
		s1 = left.getLabel();
		if (right != null && right != cmdEmpty)
		s2 = right.getLabel();
		font.setPalette(0);
		
		if (s1 != null)
		if (s1.compareTo( getString(0, 23) ) == 0)
		{
			if (defaultFont != null)
			{
				defaultFont.drawFrame(screenGraphics, 16, 1, 153, 0, 0, 0);
			}
		}
		else
		font.drawString(screenGraphics, s1, 1, 161, Graphics.BOTTOM | Graphics.LEFT);
		
		if (s2 != null)
		font.drawString(screenGraphics, s2, 127, 161, Graphics.BOTTOM | Graphics.RIGHT);
	}
	
	/**
	 * Resets the frame counter and key states before starting the thread, so the thread's run
	 * never sees stale values from an earlier session.
	 */
	private void initCanvas() throws Exception
	{
		setFullScreenMode(true);
		needsRedraw2 = false;
		frameTime = 0;
		clearKeyStates();
		gameThread = new Thread(this);
		gameThread.start();
	}
	public static int mapKey(int k) {
    return keyMap[k];
  }

  /**
   * Paints nothing until firstTurnDone is set; only the timestamps advance before then.
   */
  protected final void paint(Graphics graphics) {
      prevPaintTime = paintTime;
      paintTime = System.currentTimeMillis();
      // a long gap between frames is handled like a suspend and resume
      if (paintTime - prevPaintTime > 3000L) {
          hideNotify();
          showNotify();
      }
      if (!firstTurnDone) {
          return;
      }
      screenGraphics = graphics;
      runStateMachine();
      endFrameKeys();
      // frameTime advances only while input is unlocked, so lockInput also freezes anything timed
      // by frameTime.
      if (!inputLocked) {
          frameTime++;
      }
  }

  private static void lockInput() {
      inputLocked = true;
  }

  private static void unlockInput() {
      inputLocked = false;
  }

    /**
     * Marks the canvas hidden, requests a full repaint on return and calls restartMusic(5).
     */
    protected final void hideNotify() {
        hidden = true;
        needsRedraw2 = true;
        restartMusic(5);
    }

    protected final void showNotify() {
        hidden = false;
        dirty = true;
        needsRedraw2 = true;
        clearKeyStates();
        // In screen 11 during gameState 2 or 5, the game is resumed and the screen-35 branch is
        // skipped.
        if (screenState2 == 11 && (gameState == 2 || gameState == 5)) {
            resumeGame();
            return;
        }
        // On screen 35 in phase 0, aiTimer is reset to 0 and the menu rebuilt from buildLabels.
        if (screenState2 == 35 && 0 == gamePhase) {
            hidden = false;
            aiTimer = gamePhase;
            setMenu(1, buildLabels(hardMode), null, null);
            setTransition(2, -1);
        }
    }
  /**
   * Sleeps 50 ms after requesting collection; any InterruptedException is ignored.
   */
  public static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(50L);
        } catch (Exception e) {}
    }
	
	/**
	 * In hardMode the menu is bypassed and levelCursor becomes the selected level. Otherwise
	 * handleMenu runs with cmdAnimation and cmdSound. A result of -2 calls finishLevel(false), a
	 * result of 0 or more selects that level and enters screen 32, and other negative results
	 * leave the state unchanged.
	 */
	private static void handleLevelMenu() {
	    if (hardMode) {
	        clearMenu();
	        editing = false;
	        selectedLevel = levelCursor;
	        screenState2 = 32;
	        return;
	    }
	    int value;
	    if (hardMode) {
	        value = handleMenu(true, cmdAnimation, null);
	    } else {
	        value = handleMenu(true, cmdAnimation, cmdSound);
	    }
	    if (!hardMode && value == -2) {
	        finishLevel(false);
	    }
	    if (value >= 0) {
	        clearMenu();
	        selectLevel(value);
	        screenState2 = 32;
	    }
	}
	
	/**
	 * Draws lines at y and y + height and fills the height - 1 rows between them; for y=10,
	 * height=5 the lines are at 10 and 15 and rows 11..14 are filled. Always returns true.
	 */
	private static boolean drawBar(int y, int height, int lineColor, int fillColor)
	{
		screenGraphics.setColor(lineColor);
		screenGraphics.drawLine(0, y, 128, y);
		screenGraphics.drawLine(0, y + height, 128, y + height);
		screenGraphics.setColor(fillColor);
		screenGraphics.fillRect(0, y + 1, 128, height - 1);
		return true;
	}
	
	private static void fillScreen(int color)
	{
		screenGraphics.setColor(color);
		screenGraphics.fillRect(0, 0, 128, 160);
	}
	
	/**
	 * Equals x / 100 with truncation: 250 gives 2500 / 1000 = 2. x * 10 overflows once x passes
	 * about 214 million.
	 */
	private static int scaleDown(int x)
	{
		return x * 10 / 1000;
	}
	
	/**
	 * Equals x * 100, so 3 gives 300; a round trip through scaleDown loses the remainder (250
	 * becomes 200).
	 */
	public static int fromPercent(int x)
	{
		return x * 1000 / 10;
	}
	
	/**
	 * A negative nextState only resets animPhase, marks the title dirty, restarts music and
	 * collects garbage; the screen stays the same. Only target 6 shows a title text during
	 * loading.
	 */
	private static void changeState(int nextState)
	{
		animPhase = 0;
		titleDirty = true;
		
		if (nextState >= 0)
		{
			if (nextState == 6)
			{
				currentTitle = getString(0, 27);
			}
			else
			{
				currentTitle = null;
			}
			
			nextScreen = nextState;
			screenState2 = 8;
		}
		restartMusic(5);
		collectGarbage();
	}
	
	/**
	 * Runs one loading phase per call, chosen by animPhase, then returns progress as the
	 * incremented animPhase * 100 / 22. Starting from 0 it returns 4, reaches 100 when animPhase
	 * becomes 22, and returns -1 on the next call. Because the increment follows the switch, phase
	 * k runs on call k+1.
	 */
	private static int loadStep()
	{
		setSoftKeys(cmdEmpty, cmdEmpty);
		
		switch (animPhase)
		{
			// altBackgroundImage is made with palette 0 only when screenState2 is 2;
			// backgroundImage is always made with palette 1. The sheet is then released and block 9
			// discarded, so only the two images stay in memory.
			case 1:
				loadArchive("/d2", true);
				background = new SpriteSheet();
				background.load(readBlockNoBuffer(9, false), 0);
				
				if (screenState2 == 2)
				{
				altBackgroundImage = Image.createImage(128, 160);
				final Graphics graphics = altBackgroundImage.getGraphics();
				background.setPalette(0);
				background.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
				}
				
				backgroundImage = Image.createImage(128, 160);
				final Graphics graphics = backgroundImage.getGraphics();
				background.setPalette(1);
				background.drawFrame(graphics, 0, 0, 0, 0, 0, 0);
				
				background.release(true);
				background = null;
				discardBlock(9);
				
				// Each blockData slot is filled only once. loadStrings runs when slot 1 is first
				// stored, before the Command labels below are read with getString.
				if (blockData[0] == null)
				{
					storeBlock(0, readBlockNoBuffer(2, false), readBlockNoBuffer(4, false));
				}
				if (blockData[1] == null)
				{
					storeBlock(1, readBlockNoBuffer(0, false), readBlockNoBuffer(3, false));
					loadStrings();
				}
				if (firstRun)
				{
					loadTables();
					// Command objectのインスタンス生成処理実施
					cmdContinue = new Command(getString(0, 4), Command.SCREEN, 1);
					cmdTitle = new Command(getString(0, 5), Command.SCREEN, 1 );
					cmdBack = new Command( getString( 0, 0 ), Command.SCREEN, 1 );
					cmdSound = new Command( getString( 0, 1 ), Command.SCREEN, 1 );
					cmdExit = new Command( getString( 0, 23 ), Command.SCREEN, 1 );
					
					cmdOptions = new Command( getString( 0, 15 ), Command.SCREEN, 1 );
					cmdAnimation = new Command( getString( 0, 2 ), Command.SCREEN, 1 );
					cmdHelp = new Command( getString( 0, 21 ), Command.SCREEN, 1 );
					new Command( getString( 0, 32 ), Command.SCREEN, 1 );
				}
				if (animPhase == 1)
				{
					break;
				}
			// On first run only, the font is built from metrics block 10 and image block 11 if it
			// is still null, and its images are created. Control then falls through to the shared
			// break.
			case 7:
			
				if (firstRun)
				{
					if (font == null)
					{
						font = new SpriteSheet();
						
						font.metrics = readBlockNoBuffer(10, false);
						font.load(readBlockNoBuffer(11, false), 0);
						font.prepare();
					}
					font.createImages(1);
					
					discardBlock(10);
					discardBlock(11);
					
					firstRun = false;
				}
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			default:
				break;
				
			// Builds fontSet from block 12 and the menu sprites. Help rows 0, 1 and 4 come from
			// string table 1, row 2 holds "2" to "6", and row 3 holds "1" and "3".
			case 9:
				if (fontSet == null)
				{
					fontSet = new SpriteSheet();
					fontSet.load(readBlockNoBuffer(12, false), 0);
				}
				fontSet.createImages(0);
				
				discardBlock(12);
				
				menuItemA = new Sprite(fontSet, 4, 0);
				bigSprite = new Sprite(fontSet, 5, 0);
				activeCursor = new Sprite(fontSet, 3, 0);
				aboutScreen = new Sprite(fontSet, 2, 0);
				
				choiceLabels = new String[5][];
				choiceLabels[0] = getStrings(1, 79, 80);
				choiceLabels[1] = getStrings(1, 81, 83);
				choiceLabels[2] = new String[5];
				
				int i;
				for (i = 2; i <= 6; i++)
				{
					choiceLabels[2][i - 2] = "" + i;
				}
				
				choiceLabels[3] = new String[2];
				
				// i takes the values 1 and 3, so i / 2 stores them at indexes 0 and 1.
				for (i = 1; i <= 3; i += 2)
				{
					choiceLabels[3][i / 2] = "" + i;
				}
				choiceLabels[4] = getStrings(1, 84, 86);
				
				closeResource();
				break;
				
			// Each of the three sheets is loaded only while null, so entering this phase again
			// reuses them; the two marker sprites are always recreated.
			case 17:
				if (activeLayer2 == null)
				{
					loadArchive("/s0", true);
					activeLayer2 = new SpriteSheet();
					activeLayer2.load(readBlockNoBuffer(6, false), 0);
					activeLayer2.setMode(4);
					activeLayer2.createImages(0);
				}
				if (cardRenderer == null)
				{
					cardRenderer = new SpriteSheet();
					cardRenderer.load(readBlockNoBuffer(7, false), 0);
					cardRenderer.setMode(4);
					cardRenderer.createImages(0);
				}
				if (activeActor == null)
				{
					activeActor = new SpriteSheet();
					activeActor.load(readBlockNoBuffer(8, false), 0);
				}
				markerC = new Sprite(cardRenderer, 4, 0);
				iconSprite = new Sprite(cardRenderer, 4, 0);
				setLayerTile(0, 0);
				
				closeResource();
				break;
		}
		
		if ( animPhase >= 22 )
		{
			return -1;
		}
		
		return ++ animPhase * 100 / 22;
	}
	/**
	 * fontSet, activeLayer2 and cardRenderer must already be loaded by phases 9 and 17, or the
	 * release calls throw NullPointerException. font and activeActor are kept.
	 */
	private static void unloadAssets()
	{
		choiceLabels = null;
		fontSet.release(true);
		fontSet = null;
		activeLayer2.release( true );
		activeLayer2 = null;
		cardRenderer.release( true );
		cardRenderer = null;
		background = null;
		backgroundImage = null;
		altBackgroundImage = null;
		bgEffect = null;
		gameScreen = null;
		collectGarbage();
	}
	
	/**
	 * Existing sprites are reset in place rather than reallocated. The first four bestTimes
	 * entries are set to -1, so bestTimes needs at least four slots.
	 */
	private static void enterGame()
	{
		setMenu( 2, getStrings(1, 20, 29), getString(1, 17), null);
		currentLevel2 = -1; animPhase = 0; aimAngle = 0;
		
		if (bgEffect == null)
			bgEffect = new Sprite(cardRenderer, 4, 0);
		else
			bgEffect.reset(cardRenderer, 4, 0);
		
		if (gameScreen == null)
			gameScreen = new Sprite(cardRenderer, 4, 0);
		else
			gameScreen.reset(cardRenderer, 4, 0);
		
		for (int i = 0; i < 4; i++)
			bestTimes[i] = -1;
		
		screenState2 = 13;
		setLayerTile(0, 0);
		needsRedraw2 = true;
	}
	
	private static void enterScore()
	{
		screenState2 = 17;
		needsRedraw2 = true;
	}
	
	private static void enterResults()
	{
		screenState2 = 25;
		aimAngle = 0;
		needsRedraw2 = true;
	}
	
	/**
	 * Only the first run restores choiceValues 1 to 3, from defaultChoices indexes 4, 2 and 3.
	 * Chosen ids and the four match settings are always set back to -1.
	 */
	private static void resetLevel(boolean isFirstRun)
	
	{
		if (isFirstRun)
		{
			choiceValues[0] = 0;
			currentLevel2 = -1;
			choiceValues[1] = defaultChoices[4];
			choiceValues[2] = defaultChoices[2];
			choiceValues[3] = defaultChoices[3];
		}
		screenState2 = 12;
		aimAngle = 0;
		needsRedraw2 = true;
		for (int i = 0; i < 4; i++)
		{
			chosenIds[i] = -1;
		}
		speedMode = -1;
		matchLength = -1;
		opponentIndex = -1;
		crowdNoise = -1;
		setLayerTile(0, 0);
	}
	
	/**
	 * difficulty follows cursorDY through aimAngle - 4: values of 9 or more give 4, 8 gives 3, 7
	 * gives 2, and 5 or 6 give 1. At 4 or less difficulty keeps its old value; for example
	 * cursorDY 7 gives 3, which is not > 3 but is > 2, so difficulty is 2.
	 */
	private static void finishLevel(boolean isExit)
	{
		setMenu(1, getStrings(1, 2, 10), getString(1, 1), null);
		aimAngle = cursorDY;
		if (aimAngle - 6 + 2 > 4)
		{
			difficulty = 4;
		}
		else if (aimAngle - 6 + 2 > 3)
		{
			difficulty = 3;
		}
		else if (aimAngle - 6 + 2 > 2)
		{
			difficulty = 2;
		}
		else if (aimAngle - 6 + 2 > 0) {
			difficulty = 1;
		}
		screenState2 = 7;
		confirmed = false;
		if (isExit)
		{
			// playMusic(5) is called only when leaving through an exit.
			playMusic(5);
		}
		selectedIndex = -1;
		needsRedraw2 = true;
		collectGarbage();
	}
	
	/**
	 * Passes false to transferSaveRecord when record 3 exists and cheats are off, and true
	 * otherwise. The menu items are the numbers strictly between firstFree and countdown: with
	 * countdown 5 and firstFree 1 they are 2, 3 and 4. If none fall in that range, items stays
	 * null.
	 */
	private static void showLevelUp()
	{
		int[] items = null;
		int upper = countdown;
		if (hasSaveRecord(3) && !cheatEnabled)
		{
			transferSaveRecord(false, 3);
		}
		else {
			transferSaveRecord(true, 3);
		}
		if (upper - 1 > firstFree)
		{
			items = new int[upper - 1 - firstFree];
			for (int i = firstFree + 1; i < upper; i++)
			{
				items[i - firstFree - 1] = i;
			}
		}
		setMenu(1, getStrings(1, 12, 16), getString(1, 11), items);
		screenState2 = 31;
		needsRedraw2 = true;
	}
	
	/**
	 * The second changeState replaces nextScreen and currentTitle set by the first, so renderFrame
	 * runs loadStep2 and ends on screen 10.
	 */
	private static void restartGame()
	{
		unloadAssets();
		collectGarbage();
		initBoard();
		changeState(choiceValues[4]);
		changeState(10);
	}
	/**
	 * keyMap2 is built only once, with 2 + speedLevel rows; the item count and maxStage are cast
	 * to byte and truncate above 127. pointHistory is always replaced with 18 zeroed entries.
	 */
	private static void initBoard2()
	{
		if (keyMap2 == null)
		{
			int level = 2;
			keyMap2 = new byte[2 + speedLevel][2];
			keyMap2[0][1] = (byte) itemNames.length;
			keyMap2[1][1] = (byte) maxStage;
			while (level < keyMap2.length)
			{
				keyMap2[level][1] = 1;
				level++;
			}
		}
		aimAngle = 0;
		screenState2 = 20;
		pointHistory = null;
		pointHistory = new int[18];
		needsRedraw2 = true;
	}
	
	/**
	 * When save record 1 exists, chosenIds gets 0..slotCount-1, so slotCount must not exceed its
	 * length. With aiLevel2 at 1, enterScore then replaces screen 21 with 17. The banner is drawn
	 * straight to screenGraphics with anchor HCENTER|TOP (17).
	 */
	private static void startLevel()
	{
		SpriteSheet.clearCache(0);
		SpriteSheet.clearCache(1);
		hitPower = 2;
		introStep = 0;
		aimAngle = 0;
		lastAction = 0;
		endOffset = hintCount;
		screenState2 = 21;
		needsRedraw2 = true;
		if (hasSaveRecord(1))
		{
			transferSaveRecord(false, 1);
			for (int i = 0; i < slotCount; i++) {
				chosenIds[i] = i;
			}
			if (aiLevel2 == 1) {
				enterScore();
				inSetup = true;
			}
		}
		else {
		transferSaveRecord(true, 1);
		}
		screenGraphics.setColor(36306);
		screenGraphics.fillRect(0, 70, 128, 20);
		font.drawString(screenGraphics, getString(0, 8), 64, 78, Graphics.HCENTER | Graphics.TOP);
		setSoftKeys(cmdEmpty, cmdEmpty);
		isServing = true;
		collectGarbage();
	}
	/**
	 * Sets every dest entry to -1, then loads any empty pool slot, opening "/s0" lazily and only
	 * once. Frame info from sheets 0 to 3 at metaOffsets[i] is copied into dest 1..3, 4..6, 7..8
	 * and 11..13, so dest needs 14 entries and metaOffsets needs 6. Positions that are not copied
	 * stay -1. The pool is cleared at the end, so every call reloads the sheets.
	 */
	private static void loadSheets(int[] dest, int[] metaOffsets)
	{
		boolean opened = false;
		int count = layerPool.length;
		for (int i = 0; i < dest.length; i++) {
			dest[i] = -1;
		}
		for (int i = 0; i < count; i++) {
			if (layerPool[i] == null) {
				if (!opened) {
					loadArchive("/s0", false);
					opened = true;
				}
				layerPool[i] = new SpriteSheet();
				layerPool[i].load(readBlockNoBuffer(0 + i, false), 0);
			}
			int[] meta = layerPool[i].getFrameInfo(metaOffsets[i]);
			switch (i) {
				case 0:
					System.arraycopy(meta, 0, dest,  1, 3);
					break;
				case 1:
					System.arraycopy(meta, 0, dest,  4, 3);
					break;
				case 2:
					System.arraycopy(meta, 0, dest,  7, 2);
					break;
				case 3:
					System.arraycopy(meta, 0, dest, 11, 3);
					break;
			}
		}
		if (opened) {
			closeResource();
		}
		for (int i = 0; i < count; i++) {
			layerPool[i] = null;
		}
	}
  /**
   * needsRedraw2 is always cleared, but titleDirty only when a title exists. nextScreen selects the
   * loader: loadStep2 for 10, runIntroScreen for 35 and loadStep otherwise. On -1 the menu and
   * title are cleared and the screen switches to nextScreen.
   */
  private void renderFrame()
	{
			if (titleDirty || needsRedraw2)
			{
				needsRedraw2 = false;
				fillScreen(2567742);
				
				if (currentTitle != null)
				{
					titleDirty = false;
					screenGraphics.setColor(36306);
					screenGraphics.fillRect(8, 5, 112, 20);
					screenGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
					screenGraphics.setColor(16777215);
					screenGraphics.drawString(getString(0, 20), 64, 10, Graphics.HCENTER | Graphics.TOP);
					
					screenGraphics.setColor(36306);
					screenGraphics.fillRect(7, 30, 114, 60);
					
					font.setPalette(0);
					font.drawText(screenGraphics, currentTitle, 64, 60, 112, 3);
					
					font.drawString(screenGraphics, getString(0, 8), 126, 158, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
			int percent;
			
			switch (nextScreen)
			{
				case 10:
					percent = loadStep2();
					break;
				case 35:
					percent = runIntroScreen();
					break;
				default:
					percent = loadStep();
					break;
			}
			
			if (percent == -1) {
				clearMenu();
				currentTitle = null;
				screenState2 = nextScreen;
			}
			
			drawProgressBar(16776960, 142, 110, 2, percent);
	}
		
		/**
		 * updateGame returns -1 to stay on the current screen. Any other value releases resources
		 * and becomes the new screenState2.
		 */
		private static void updateStep()
		{
			int next = updateGame();
			
			if (next != -1) {
				releaseResources();
				collectGarbage();
				screenState2 = next;
			}
		}
	}
