/*
 * Runs one sports match screen, with nearly all of its state held in static fields. Level
 * parameters are read from packed 16-bit tables in resource archives, and up to three moving
 * sprites are placed into fixed slots that share lanes, hit counters and board registration. A
 * transition phase keeps the interrupted phase in lastHitPos, shows a timed message, and waits for
 * its keys or for a frame deadline. Court points are projected in fixed-point perspective onto a
 * 158x160 back buffer, which scrolls sideways through a 128-pixel view. Keys are turned into
 * fighter commands, and seven MIDI players are created lazily. initFonts must run before
 * startLevel, and setProjection must run before initViewport or projectToScreen.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static String[] strings;
    public static int[][] tables;
    public static int level = 4;
    public static int[][] activeSpriteSlots;
    public static byte[] readBuffer;
    private static Command backCommand;
    private static Command okCommand2;
    private static Command selectCommand;
    private static Command alternateKeyLeft;
    private static Command alternateKeyRight;
    private static Command exitCommand;
    private static Command pauseCommand;
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    private static Command menuCommand;
    static Graphics screenGraphics;
    public static boolean backKeyPressed;
    public static boolean soundEnabled = false;
    public static int[] KEYCODES = new int[6];
    public static String message;
    public static SpriteSheet gameFont;
    static int heldKeys;
    private static byte[][] sndCache;
    public static int pressedKeys;
    public static int lastKey;
    private static byte loadState;
    static int cursorX;
    static int cursorY;
    static byte[][] resourceData;
    private static final SpriteSheet[] fonts;
    private static byte[] boolOffsetTable;
    public static int[] statTable;
    public static int frameTime;
    private static int animTimer;
    private static SpriteSheet menuFont;
    public static SpriteSheet animationSystem;
    public static int screenState2;
    public static int subState;
    public static int[] choiceValues;
    public static int selection;
    public static boolean needsRedraw2;
    public static boolean customMode;
    public static int[] customStats;
    private static int[][] pairTable;
    public static final int[] rowTable;
    public static final int[] columnTable;
    private static int slideX;
    private static int slideY;
    private static int timerCount;
    private static int tickCount;
    private static int waitCount;
    private static int blinkCount;
    private static int fadeCount;
    private static int stepCount;
    private static int itemCount;
    private static int itemIndex;
    private static int pageIndex;
    private static int pageCount;
    private static int scoreLeft;
    private static int scoreRight;
    private static int roundCount;
    private static int turnCount;
    private static byte[][][] frameData;
    private static Command activeLeftCommand;
    private static Command activeLeftCommand2;
    /**
     * Transition record filled by setTransition: [0] is the frame the transition started, [1] is
     * the phase to return to, [2] is the delay in frames (negative means no limit) and [3] is the
     * transition type.
     */
    private static int[] lastHitPos;
    private static String currentLevelName;
    private static SpriteSheet messageFont;
    /**
     * Message layout set by showMessage: [1] is the text y, [2] is the font frame and [3] is the
     * message type, which picks the commands and key handling in drawTransition.
     */
    private static int[] menuFlags;
    private static boolean executeGCAfterMessage;
    /**
     * [0] is the computed dialog height; [1] and [2] are RGB values that drawTransition passes to
     * isTransitionVisible.
     */
    private static int[] dialogSize;
    private static byte groupCount;
    private static boolean editing;
    private static short[][] cellIndices;
    private static SpriteSheet effectSheet;
    public static int selectedLevel;
    public static int totalLevels;
    private static int gamePhase;
    private static boolean isRunning;
    private static boolean gameOver;
    private static int bonusCounter;
    private static int lastPoints;
    private static int screenState;
    public static int comboCount;
    /**
     * Three sprite slots; a slot index also selects the entry in levelLanes and in hitCounts.
     */
    private static Hero[] activeSprites;
    private static int[] hitCounts;
    private static int dropsLeft;
    private static int comboCount3;
    /**
     * Scratch list that addSprite fills with the indices of empty slots before it picks one at
     * random.
     */
    private static final int[] freeSlots;
    private static short levelWidth;
    private static short[] levelValues;
    private static short[][] spriteGroups1;
    private static short levelDuration;
    private static short hitPoints;
    private static short EXPBonus;
    private static short[] levelLanes;
    private static short startX;
    private static short startY;
    /**
     * One pair per enemy group from the level record: [0] is passed to setSpeed when the sprite is
     * placed, and [1] becomes the sprite's speed field in createSprite.
     */
    private static short[][] spriteGroups2;
    public static final int[] ballSpeedTable;
    /**
     * Registry of up to ten sprites that tickSprites advances each frame; it is allocated by
     * initFonts and cleared by releaseResourcesAll.
     */
    protected static Hero[] sprites;
    public static int viewDistance;
    public static int viewScale;
    /**
     * Fixed-point cosine and sine of the view angle, set by setProjection and read by
     * projectPoint.
     */
    private static long cosValue;
    private static long sinValue;
    protected static boolean introDone;
    protected static int ballRow;
    protected static int ballCol;
    /**
     * Horizontal scroll of the 128-pixel view across the 158-pixel buffer, so useful values run
     * from 0 to 30.
     */
    protected static int scrollX;
    protected static int scrollY;
    protected static int ballStartX;
    protected static int ballEndX;
    /**
     * Divisor of frameTime in updateScroll; it must not be zero, or the modulo throws
     * ArithmeticException.
     */
    protected static int introTimer;
    private static int resetX;
    private static int pendingScroll;
    private static int lastSlot;
    private static int[] prevPos;
    private static int[] curPos;
    private static int[] tmpScreen;
    /**
     * Projected court corners from initViewport; mapToScreen uses them as the reference points for
     * screen scaling.
     */
    static int[] leftCorner;
    static int[] rightCorner;
    protected static Image backBuffer;
    protected static Hero gameSprite;
    protected static Unit activeFighter;
    public static SpriteSheet[] sideServes;
    public static SpriteSheet playerSheet;
    public static int matchTime;
    public static int matchSpeed;
    public static int matchGoal;
    public static Player currentPlayer;
    /**
     * Seven MIDI players indexed by track number; a null entry is filled on the next
     * loadMusicPlayers call.
     */
    public static Player[] players;
    /**
     * A second stream over track 5's data, kept so restartMusic can rebuild that player from the
     * start.
     */
    private static ByteArrayInputStream midiStream;
    public static int currentTrack;

    /**
     * Loads the parameters of a level from the "/s0" archive.
     * 
     * @param levelIndex the index of the level to load
     */
    private static void loadLevel(int levelIndex) {
        // Release previous level data
        levelValues = null;
        // The old level arrays are dropped before the archive is read, so the previous level's
        // tables can be collected while the new ones load.
        spriteGroups1 = (short[][]) null;
        spriteGroups2 = (short[][]) null;
        levelLanes = null;

        loadArchive("/s0", false);
        int elementOffset = 0;
        // Block 13 holds all level records as little-endian shorts, and block 14 holds each
        // level's starting short index; "<< 1" turns a short index into a byte offset.
        byte[] levelBytes = readBlock(13, false);
        byte[] offsetBytes = readBlock(14, false);
        // Table 14 gives the start of each record. For example, with levelIndex 2 the short at
        // byte 4 is read; if it is 40, the duration comes from byte 80 and each later field lies
        // two bytes further on.
        int tblOffset = elementOffset + readShortLE(offsetBytes, levelIndex << 1);
        levelDuration = readShortLE(levelBytes, tblOffset++ << 1);
        hitPoints = readShortLE(levelBytes, tblOffset++ << 1);
        levelWidth = readShortLE(levelBytes, tblOffset++ << 1);
        EXPBonus = readShortLE(levelBytes, tblOffset++ << 1);
        // Three shorts of the record are stepped over without being stored.
        tblOffset++;
        tblOffset++;
        tblOffset++;
        levelLanes = new short[3];
        for (int i = 0; i < 3; i++) {
            levelLanes[i] = readShortLE(levelBytes, tblOffset++ << 1);
        }
        // loadLevelParams reads its own section and returns the index just past it, and the start
        // position and enemy groups are read from there.
        tblOffset = loadLevelParams(levelBytes, tblOffset);
        startY = readShortLE(levelBytes, tblOffset++ << 1);
        startX = readShortLE(levelBytes, tblOffset++ << 1);
        // An enemy count is followed by that many pairs of shorts, which fill spriteGroups2.
        int enemyCount = readShortLE(levelBytes, tblOffset++ << 1);
        spriteGroups2 = new short[enemyCount][2];
        for (int i = 0; i < enemyCount; i++) {
            spriteGroups2[i][0] = readShortLE(levelBytes, tblOffset++ << 1);
            spriteGroups2[i][1] = readShortLE(levelBytes, tblOffset++ << 1);
        }

        // Only this level has the cell index groups
        if (levelIndex == totalLevels) {
            // Each group size is read through a per-group offset in block 16. Cell numbers are
            // handed out one after another from 46 across all groups, so sizes 2 and 3 give
            // {46,47} and {48,49,50}. groupCount must be set before this runs.
            byte[] groupBytes = readBlock(15, false);
            byte[] groupOffsets = readBlock(16, false);
            cellIndices = new short[groupCount][];
            int baseIndex = 0;
            for (int i = 0; i < groupCount; i++) {
                short index = readShortLE(groupBytes, readShortLE(groupOffsets, i << 1) << 1);
                cellIndices[i] = new short[index];
                for (int j = 0; j < index; j++) {
                    cellIndices[i][j] = (short) (46 + baseIndex++);
                }
            }
        } else {
            cellIndices = (short[][]) null;
        }

        // The archive is closed only after every block of this level has been read.
        closeResource();
        releaseResources2();
    }

    /**
     * Sets up a new level for the game.
     * Loads level data, initializes game entities, and prepares the scene.
     * 
     * @param levelIndex the index of the level to start
     */
    private void startLevel(int levelIndex) {
        // loadLevel must come first, because the sprite placement below reads spriteGroups2,
        // levelLanes and the start position it fills.
        loadLevel(levelIndex);
        clearSprites();
        updateSlotStates();
        // The fighter is created only once and kept across levels. It starts with five stats of 3,
        // or with customStats in custom mode.
        if (activeFighter == null) {
            activeFighter = new Unit(this, true, true, 0);
            if (!customMode) { activeFighter.setStats(new int[] { 3, 3, 3, 3, 3 }); } else { activeFighter.setStats(customStats); }
            activeFighter.setTimeout(90);
        }
        // Palette, dirty flag and restart are applied on every level, including when the fighter
        // is reused.
        activeFighter.setPalette(new int[] { 9085, 0, 29570 }, null, null);
        activeFighter.dirty = false;
        activeFighter.restart();
        registerSprite((Hero) activeFighter);
        gameSprite = new Hero(this, 6);
        gameSprite.timers[0] = 2000;
        activeSprites = new Hero[3];
        hitCounts = new int[3];
        // Runs once per enemy group, but each pass picks a random group, so the same group can be
        // placed more than once; slot -1 lets addSprite choose a free slot.
        for (int i = 0; i < spriteGroups2.length; i++) {
            int j = randomRange(0, spriteGroups2.length - 1);
            addSprite(createSprite(j), j, -1);
            dropsLeft--;
        }
        // The number of drops left is set from the level duration read by loadLevel.
        dropsLeft = levelDuration;
        comboCount3 = 0;
        resetScroll();
        isRunning = false;
        gameOver = false;
        comboCount = 0;
        // -1 marks the bonus counter as inactive; advanceTransition increments it only when it
        // holds another value.
        bonusCounter = -1;
        screenState = frameTime;
    }

    /**
     * Undoes addSprite in reverse order: the sprite is taken out of the registry, the board and
     * its used slots, and then its slot entry and hit count are cleared. A null sprite is ignored.
     */
    private static void removeSprite(Hero sprite) {
        if (sprite == null) {
            return;
        }
        unregisterSprite(sprite);
        gameSprite.removeFromBoard(sprite);
        markSlotFree((Object) sprite);
        markSlotFree(sprite.cells());
        int spriteIndex = -1;
        // The slot is found by identity, not by equals.
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] == sprite) {
                spriteIndex = i;
                break;
            }
        }
        activeSprites[spriteIndex] = null;
        hitCounts[spriteIndex] = 0;
    }

    private static void addSprite(Hero sprite, int levelIndex, int slot) {
        // A negative or occupied slot is replaced by a random empty one. For example, slots {A,
        // null, null} collect free indices {1, 2}, and one of the two is chosen.
        if (slot < 0 || activeSprites[slot] != null) {
            int emptySlotCount = 0;
            for (int i = 0; i < activeSprites.length; i++) {
                if (activeSprites[i] == null) {
                    freeSlots[emptySlotCount++] = i;
                }
            }
            if (emptySlotCount == 0) {
                slot = -1;
            } else {
                int randomEmptySlot = randomRange(0, emptySlotCount - 1);
                slot = freeSlots[randomEmptySlot];
            }
        }
        registerSprite(sprite);
        gameSprite.addOnBoard(sprite);
        markSlotUsed((Object) sprite);
        markSlotUsed(sprite.cells());
        activeSprites[slot] = sprite;
        // The slot index picks the lane, while levelIndex here is a group index into
        // spriteGroups2, whose first value becomes the sprite's speed setting.
        activeSprites[slot].setLane(levelLanes[slot]);
        activeSprites[slot].setState(0);
        activeSprites[slot].setSpeed(spriteGroups2[levelIndex][0]);
        hitCounts[slot] = 0;
    }
    
    /**
     * Takes a pooled sprite, puts it at the level start position on layer 3, sets its speed from
     * the group's second value, and attaches an effect sprite drawn from effectSheet frame 1.
     */
    private Hero createSprite(int spriteGroup) {
        Hero sprite = obtainSprite();
        sprite.setPosition(startX, startY, 32);
        sprite.layer = 3;
        sprite.speed = spriteGroups2[spriteGroup][1];
        Sprite effect = obtainEffect();
        effect.setImage(effectSheet, 1, -1);
        sprite.attachSprite(effect);
        sprite.setTimeout(90);
        return sprite;
    }

    /**
     * Displays a message dialog with the given text.
     * 
     * @param message the message to display
     * @param delay how long the message stays, negative for no limit
     * @param font the font to use for the message
     * @param style the font frame used to draw the message
     * @param y the y coordinate of the message
     * @param messageType the kind of message, selecting its commands
     */
    private static void showMessage(String message, int delay, SpriteSheet font, int style, int y, int messageType) {
        // setTransition clears currentLevelName and sets executeGCAfterMessage, so the text and
        // flags below must be stored after this call.
        setTransition(1, delay);
        currentLevelName = message;
        menuFlags[1] = y;
        menuFlags[2] = style;
        menuFlags[3] = messageType;
        messageFont = font;
        executeGCAfterMessage = false;
        // The text is wrapped to get a line count. The dialog height is lines times (font height
        // plus the width of char 0) plus 4, so 2 lines with height 10 and width 2 give 28.
        int lineCount = font.measureText(screenGraphics, message, 130, 0, 126, 16);
        dialogSize[0] = lineCount * (font.getHeight() + font.getCharWidth(0)) + 4;
        dialogSize[1] = 16752128;
        dialogSize[2] = 16777215;
    }

    /**
     * Starts a timed transition out of the current game phase.
     * 
     * @param transitionType type of transition
     * @param delay delay time in frames, negative for no limit
     */
    private static void setTransition(int transitionType, int delay) {
        // The fields below are read later by updateTransition, drawTransition and
        // advanceTransition.
        lastHitPos[0] = frameTime; // Record current frame time
        lastHitPos[1] = gamePhase; // Remember the phase to return to
        lastHitPos[2] = delay; // Record delay parameter
        lastHitPos[3] = transitionType; // Record transition type
        currentLevelName = null;
        executeGCAfterMessage = true;
        if (null != activeFighter) {
            // Type 2 resumes play behind the menu; every other type stops the fighter and drops
            // the held keys.
            if (2 != transitionType) {
                activeFighter.stop();
                clearKeyStates();
            } else {
                resumeAll();
            }
        }
        gamePhase = 1; // Set to transition phase
        needsRedraw2 = true; // Mark for redraw
    }

    /**
     * Updates the state transition.
     */
    private static int updateTransition() {
        // The deadline is checked only when the delay is not negative. Started at frame 100 with
        // delay 30, the transition ends at frame 130. Type 1 draws the message, and type 2 runs a
        // menu frame and returns its result; otherwise 35 is returned.
        if (lastHitPos[2] >= 0 && frameTime - lastHitPos[0] >= lastHitPos[2]) {
            advanceTransition();
        } else if (lastHitPos[3] == 1) {
            drawTransition();
        } else if (lastHitPos[3] == 2) {
            activeLeftCommand = alternateKeyLeft;
            activeLeftCommand2 = alternateKeyRight;
            return runMenuFrame();
        }
        return 35;
    }

    /**
     * Ends the transition and returns to the remembered phase.
     */
    private static void advanceTransition() {
        // Returns to the phase saved when the transition started, advances the screen-state
        // counter, and clears key states so the key that ended the message does not carry over.
        gamePhase = lastHitPos[1];
        if (bonusCounter != -1) {
            bonusCounter++;
        }
        screenState++;
        executeGCAfterMessage = true;
        clearKeyStates();
        unlockInput();
    }

    private static void drawTransition() {
        drawWorld();
        // The dialog's top edge is its centre y minus half its height.
        boolean inRange = isTransitionVisible(menuFlags[1] - dialogSize[0] / 2, dialogSize[0], dialogSize[2], dialogSize[1]);
        // The message is drawn only while its time lasts, while text is set and while
        // isTransitionVisible agrees; the world is drawn behind it on every frame.
        if ((lastHitPos[2] < 0 || frameTime - lastHitPos[0] <= lastHitPos[2]) && currentLevelName != null && inRange) { // Draw the message while its time lasts
            messageFont.setFrame(menuFlags[2]);
            messageFont.drawText(screenGraphics, currentLevelName, 64, menuFlags[1], 3);
        }
        switch (menuFlags[3]) { // Set the message commands and handle their keys
            case 0:
                activeLeftCommand = blankCommand;
                activeLeftCommand2 = blankCommand;
                break;
            case 1:
                activeLeftCommand = okCommand2;
                activeLeftCommand2 = backCommand;
                if (isKeyPressed(49184)) {
                    // One key mask selects the last level with editing on, and the other selects
                    // level 0 with editing off.
                    selectedLevel = totalLevels;
                    editing = true;
                    // advanceTransition restores the saved phase, so phase 4 has to be set after
                    // it to go to level selection instead.
                    advanceTransition();
                    gamePhase = 4;
                    return;
                }
                if (isKeyPressed(65536)) {
                    editing = false;
                    selectedLevel = 0;
                    advanceTransition();
                    gamePhase = 4;
                    return;
                }
                break;
            case 2:
                activeLeftCommand = blankCommand;
                activeLeftCommand2 = alternateKeyRight;
                if (isKeyPressed(49184)) {
                    // This key locks input and asks for a redraw, and the transition stays active.
                    lockInput();
                    needsRedraw2 = true;
                    return;
                }
                break;
            case 3:
                activeLeftCommand = blankCommand;
                activeLeftCommand2 = alternateKeyRight;
                // Type 3 ends as soon as it is drawn.
                advanceTransition();
                return;
            default:
                break;
        }
    }

    private static Sprite obtainEffect() {
        // Pool kind 1 holds effect sprites; when the pool gives nothing, a new one is made and
        // cached.
        Sprite effect = (Sprite) obtainFont(1);
        if (effect == null) {
            effect = new Sprite(null, 0, 0);
            cacheSprite(effect);
        }
        return effect;
    }

    private Hero obtainSprite() {
        Hero sprite = (Hero) obtainFont(2);
        if (sprite == null) {
            sprite = new Hero(this, -1);
            cacheSprite(sprite);
        }
        // Pooled sprites are reset on every reuse, so no state from an earlier level carries over.
        sprite.reset();
        return sprite;
    }

    /**
     * Initializes the game's intro sequence.
     */
    private static void initIntro() {
        // A divisor of 1 makes updateScroll apply its step on every frame.
        introTimer = 1;
        introDone = true;
        // The projection must be set before initViewport, which projects the court corners with
        // these values.
        setProjection(173, 80600, 1500);
        initViewport();
        resetScroll();
    }

    /**
     * Initializes the sprite sheets and the sprite list.
     */
    private static void initFonts() {
        sideServes = new SpriteSheet[2];
        sideServes[0] = new SpriteSheet();
        sideServes[1] = new SpriteSheet();
        playerSheet = new SpriteSheet();
        sprites = new Hero[10];
    }

    /**
     * Loads a value table; table 10 in custom mode comes from the stored custom values.
     * 
     * @param index the index of the table to load
     * @return the table with the ball speed set at index 9
     */
    private static int[] loadTable(int index) {
        int[] result = null;
        // In custom mode, table 10 is filled from the stored custom values into statTable instead
        // of being loaded. Index 9 of every returned table is then replaced by the ball speed
        // chosen by choiceValues[4].
        if (index == 10 && customMode) {
            loadSheets(statTable, KEYCODES);
            result = statTable;
        } else {
            try {
                result = animationSystem.loadFrames(index);
            } catch (Exception e) {
            }
        }
        result[9] = ballSpeedTable[choiceValues[4]];
        return result;
    }

    private static void clearSprites() {
        // The bound of 10 matches the size of the sprites array created in initFonts.
        for (int i = 0; i < 10; i++) {
            sprites[i] = null;
        }
    }

    private static void tickSprites() {
        for (int i = 0; i < 10; i++) {
            if (sprites[i] != null) {
                sprites[i].tick();
            }
        }
    }

    private static boolean containsSprite(Hero sprite) {
        if (indexOf(sprites, sprite, 0) >= 0) {
            return true;
        }
        return false;
    }

    private static void unregisterSprite(Hero sprite) {
        removeItem(sprites, sprite);
    }

    private static void registerSprite(Hero sprite) {
        insertItem(sprites, sprite);
    }

    /**
     * Stores the view distance and scale, and turns the angle into fixed-point cosine and sine
     * once, so per-point projection needs no trig calls.
     */
    private static void setProjection(int angle, int dist, int scale) {
        viewDistance = dist;
        viewScale = scale;
        cosValue = cosFixed(angle);
        sinValue = sinFixed(angle);
    }

    /**
     * Projects a 3D point to 2D coordinates
     * using perspective projection.
     * 
     * @param out the output array for 2D coordinates
     * @param x the x-coordinate in 3D space
     * @param y the y-coordinate in 3D space
     * @param z the z-coordinate in 3D space
     */
    private static void projectPoint(int[] out, int x, int y, int z) {
        // w is the view distance plus the rotated depth. The long arithmetic keeps the
        // coordinate-times-scale products from overflowing int, and x is measured from 9145 before
        // scaling. w must not be zero.
        int w = viewDistance + fromFixed(-y * cosValue - z * sinValue);
        out[0] = (int) ((x - 9145L) * viewScale / w);
        out[1] = fromFixed(sinValue * -y * viewScale + cosValue * z * viewScale) / w;
    }

    private static void updateBoard() {
        // The board is placed at its offset point in mode 2 once the current combo has lasted 3000
        // units, and in mode 1 otherwise; while its speed is not positive it is parked far off the
        // court.
        gameSprite.step();
        if (gameSprite.speed > 0) {
            int combo;
            if ((combo = gameSprite.combo) > 0 && gameSprite.timeOf(combo) >= 3000) {
                gameSprite.placeAt(gameSprite.offsets[4][0], gameSprite.offsets[4][1], 2);
            } else {
                gameSprite.placeAt(gameSprite.offsets[4][0], gameSprite.offsets[4][1], 1);
            }
        } else {
            gameSprite.placeAt(-118850, -118850, 1);
        }
        int points = gameSprite.getPoints();
        // Points set the board level: 20000 or more gives 2, 12000 or more gives 1, and less gives
        // 0. For example, 15000 points give level 1.
        if (points >= 20000) {
            gameSprite.level = 2;
            return;
        }
        if (points >= 12000) {
            gameSprite.level = 1;
            return;
        }
        gameSprite.level = 0;
    }

    public static Hero getBoard() {
        return gameSprite;
    }

    private static void handleStateEnter(Unit fighter) {
        fighter.finishAction();
        // The points are saved at the moment the fighter finishes its action.
        lastPoints = gameSprite.getPoints();
    }

    /**
     * Creates the back buffer and, once, reads the match settings from text table 4.
     * 
     * @param index the settings row to read
     */
    private static void loadMatchSettings(int index) {
        // The back buffer is created once at 158x160, the size paintScene fills.
        if (backBuffer == null) {
            backBuffer = Image.createImage(158, 160);
        }
        // A goal of 0 means the settings have not been read yet. The three values are consecutive
        // text entries starting at 3*index, so index 1 reads entries 3, 4 and 5, and the texts are
        // unloaded afterwards.
        if (matchGoal == 0) {
            loadArchive("/d2", false);
            loadTexts(4, readBlock(6, false), readBlock(7, false));
            closeResource();
            matchGoal = Integer.parseInt(getText(4, 0 + 3 * index));
            matchTime = Integer.parseInt(getText(4, 1 + 3 * index));
            matchSpeed = Integer.parseInt(getText(4, 2 + 3 * index));
            unloadTexts(4);
        }
    }
    
    private static void releaseResourcesAll() {
        gameSprite = null;
        activeFighter = null;
        // The player sheet is released and nulled here, so initFonts must run again before another
        // level starts.
        playerSheet.release(true);
        playerSheet = null;
        sprites = null;
        backBuffer = null;
    }

    public static void projectToScreen(int[] out, int x, int y, int z) {
        // Projection and court mapping give buffer coordinates, and subtracting the scroll gives
        // view coordinates.
        projectPoint(out, x, y, z);
        mapToScreen(out);
        out[0] -= scrollX;
        out[1] -= scrollY;
    }

    private static void resetScroll() {
        // Scroll, target and pending scroll all go back to the home position, and both scroll
        // requests are cleared.
        scrollX = ballRow;
        resetX = ballRow;
        pendingScroll = ballRow;
        ballEndX = 0;
        ballStartX = 0;
    }

    private static void smoothScroll() {
        if (ballStartX != 0) {
            ballStartX = 0;
        }
        ballEndX = 0;
        if (activeFighter.isFinished()) {
            handleStateUpdate(activeFighter);
        }
        int oldResetX = resetX;
        if (gameSprite.isFinished()) {
            trackBoard(gameSprite);
        }
        // pendingScroll is used as the target only when this frame did not change resetX and
        // resetX lies strictly between 0 and 30.
        int target = resetX;
        if (resetX == oldResetX && resetX < 30 && resetX > 0) {
            target = pendingScroll;
        }
        // The view moves 5 pixels per frame toward the target. From 20 toward 30 it goes to 25 and
        // then to 30; at 30 the right edge reaches 158, so it is clamped to max(30, target).
        if (absInt(target - scrollX) >= 5) {
            scrollX += signOf(target - scrollX) * 5;
            if (scrollX + 128 >= 158) {
                scrollX = maxInt(30, target);
            }
        } else {
            scrollX = target;
        }
        // A negative scroll is clamped to min(0, target).
        if (scrollX < 0) {
            scrollX = minInt(0, target);
        }
    }

    private static void updateScroll() {
        // Requested scroll steps are applied only every introTimer frames and then clamped to the
        // range 0 to 30, since 158 - 128 = 30.
        if (0 == frameTime % introTimer) {
            if (0 != ballEndX) {
                scrollX += ballEndX;
                if (scrollX + 128 >= 158) {
                    scrollX = 30;
                }
                if (scrollX < 0) {
                    scrollX = 0;
                }
            }
            if (0 != ballStartX && scrollY < 0) {
                scrollY = 0;
            }
        }
        if (introDone) {
            smoothScroll();
        }
    }

    private static void initViewport() {
        // Home scroll is 15, the middle of the 0 to 30 range. The clamps below leave it at 15 and
        // raise ballCol from -10 to 0.
        ballRow = 15;
        if (ballRow < 0) {
            ballRow = 0;
        }
        ballCol = -10;
        if (ballCol < 0) {
            ballCol = 0;
        }
        resetX = ballRow;
        pendingScroll = ballRow;
        // The near court corners at x 3660 and 14510 on the same depth set the reference points
        // used by mapToScreen.
        projectPoint(leftCorner, 3660, 0, 29570);
        projectPoint(rightCorner, 14510, 0, 29570);
    }

    private static void mapToScreen(int[] screenXY) {
        int mapWidth = rightCorner[0] - leftCorner[0];
        // Scales so the corner span becomes 140 pixels: the left corner maps to (9, 135) and the
        // right corner to x 149, which match the baseline drawn in paintScene.
        screenXY[0] = 9 + (screenXY[0] - leftCorner[0]) * 140 / mapWidth;
        screenXY[1] = 135 + (screenXY[1] - leftCorner[1]) * 140 / mapWidth;
    }

    private static void handleMenu(Hero roomData) {
        int delta = roomData.delta;
        prevPos[0] = curPos[0];
        prevPos[1] = curPos[1];
        projectToScreen(curPos, roomData.posX, roomData.posY, roomData.posZ);
        // Only a registered sprite moving by at least 1000 can steer the scroll. Moving the same
        // way as before, crossing x 20 leftward aims at scroll 0 and crossing x 108 rightward aims
        // at 30; a change of direction aims back at home and records the new sign.
        if (containsSprite(roomData) && absInt(delta) >= 1000) {
            if (isSameSign(lastSlot, delta)) {
                if (delta < 0 && prevPos[0] >= 20 && curPos[0] <= 20) {
                    resetX = 0;
                } else if (delta >= 0 && prevPos[0] <= 108 && curPos[0] >= 108) {
                    resetX = 30;
                }
            } else {
                resetX = ballRow;
                lastSlot = signOf(delta);
            }
        }
        // When this sprite is higher above its base than the fighter, a vertical scroll request is
        // raised.
        if (((Hero) activeFighter).posZ < roomData.posZ && roomData.posZ - roomData.baseZ > 0) {
            ballStartX = 1;
        }
    }

    private static void handlePlayerState(Unit fighter) {
        projectPoint(tmpScreen, fighter.posX, fighter.posY, ((Hero) fighter).posZ);
        mapToScreen(tmpScreen);
        // Screen positions outside 29 to 129 push the pending scroll by the overshoot. For
        // example, x 20 gives 15 + 20 - 29 = 6, and x 140 gives 15 + 140 - 129 = 26.
        if (tmpScreen[0] <= 29) {
            pendingScroll = ballRow + tmpScreen[0] - 29;
        } else if (tmpScreen[0] >= 129) {
            pendingScroll = ballRow + tmpScreen[0] - 129;
        } else {
            pendingScroll = ballRow;
        }
        lastSlot = signOf(fighter.delta);
        // Only the active fighter may set the vertical request, and only when none is pending.
        if (fighter == activeFighter && ballStartX == 0) {
            ballStartX = signOf(((Hero) fighter).speed) * 1;
        }
    }

    /**
     * Finds the first of the ten keys for which isAnyHeld holds.
     * 
     * @return The index of that key or -1 if none
     */
    private static int readDirection() {
        // Bits 0 to 9 are checked in order, so the lowest matching key wins.
        for (int i = 0; i <= 9; i++) {
            if (isAnyHeld(1 << i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the first key that is currently pressed.
     * 
     * @return The index of the first pressed key or -1 if none
     */
    protected static int findPressedKey() {
        for (int i = 0; i <= 9; i++) {
            if (isKeyPressed(1 << i)) {
                return i;
            }
        }
        return -1;
    }

    private static int readHeldDirection() {
        int x = 0;
        // 1022 covers bits 1 to 9. The checks below have a fixed priority, so when several keys
        // are held the first match in this order is used; with none held the result is 0.
        if (isKeyHeld(1022)) {
            if (isKeyHeld(128)) {
                x = 8;
            } else if (isKeyHeld(256)) {
                x = 3;
            } else if (isKeyHeld(512)) {
                x = 7;
            } else if (isKeyHeld(2)) {
                x = 6;
            } else if (isKeyHeld(4)) {
                x = 1;
            } else if (isKeyHeld(8)) {
                x = 5;
            } else if (isKeyHeld(16)) {
                x = 4;
            } else if (isKeyHeld(64)) {
                x = 2;
            } else if (isKeyHeld(32)) {
                x = 9;
            }
        } else {
            x = 0;
        }
        // While the fighter is not locked, the raw direction goes through mapKey.
        if (!activeFighter.locked) {
            x = mapKey(x);
        }
        return x;
    }

    /**
     * Handles player input during a match.
     */
    private static void handlePlayerInput() {
        // The fighter's state picks the input: state 1 steers and can confirm, state 2 picks a
        // target from a key or resets once finished, and state 3 lets go of a hold when no
        // direction key is held.
        switch (activeFighter.state) {
            case 1:
                activeFighter.setCommand(readHeldDirection());
                if (isKeyHeld(16416)) {
                    clearKeyStates();
                    activeFighter.confirm();
                    return;
                }
                break;
            case 2:
                {
                    if (activeFighter.finished) {
                        resetPlayers();
                        activeFighter.setMode(1);
                        activeFighter.moveTo(0, true);
                        return;
                    }
                    int keyIndex;
                    if ((keyIndex = readDirection()) != -1) {
                        activeFighter.setTarget(keyIndex);
                        activeFighter.confirmNow();
                        return;
                    }
                    break;
                }
            case 3:
                if (!isKeyHeld(1022)) {
                    activeFighter.releaseHold();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the court background and lines.
     * 
     * @param g the graphics context
     */
    private static void paintScene(Graphics g) {
        // When animTimer is 35, the third setting is forced to palette 1. Any value other than 0
        // or 1 uses the last palette.
        if (animTimer == 35) {
            choiceValues[4] = 1;
        }
        int bgColor;
        int courtColor2;
        int shadow;
        if (choiceValues[4] == 0) {
            bgColor = 14113589;
            courtColor2 = 16294536;
            shadow = 15568753;
        } else if (choiceValues[4] == 1) {
            bgColor = 3705526;
            courtColor2 = 9098234;
            shadow = 6010341;
        } else {
            bgColor = 7978536;
            courtColor2 = 12316022;
            shadow = 10805075;
        }
        g.setColor(bgColor);
        g.fillRect(0, 0, 158, 160);
        // The court corners are projected again on every paint, which also sets resetX and
        // pendingScroll back to home.
        initViewport();
        // Shadow lines are drawn first, then the court colour, then the white lines on top; the
        // two background strips at the end trim the line ends.
        g.setColor(shadow);
        g.drawLine(30, 38, 9, 140);
        g.drawLine(128, 38, 149, 137);
        g.drawLine(42, 38, 25, 137);
        g.drawLine(116, 38, 132, 137);
        g.drawLine(30, 34, 9, 133);
        g.drawLine(128, 34, 149, 133);
        g.drawLine(42, 34, 25, 133);
        g.drawLine(116, 34, 132, 133);
        g.setColor(courtColor2);
        g.drawLine(30, 37, 9, 136);
        g.drawLine(128, 37, 149, 136);
        g.drawLine(42, 37, 25, 136);
        g.drawLine(116, 37, 132, 136);
        g.drawLine(30, 35, 9, 134);
        g.drawLine(128, 35, 149, 134);
        g.drawLine(42, 35, 25, 134);
        g.drawLine(116, 35, 132, 134);
        g.drawLine(9, 136, 149, 136);
        g.drawLine(30, 107, 127, 107);
        g.setColor(16777215);
        g.drawLine(30, 36, 128, 36);
        g.drawLine(9, 135, 149, 135);
        g.drawLine(30, 36, 9, 135);
        g.drawLine(128, 36, 149, 135);
        g.drawLine(42, 36, 25, 135);
        g.drawLine(116, 36, 132, 135);
        g.drawLine(39, 53, 118, 53);
        g.drawLine(30, 106, 127, 106);
        g.drawLine(79, 53, 79, 106);
        g.drawLine(79, 36, 79, 38);
        g.drawLine(79, 135, 79, 133);
        g.setColor(bgColor);
        g.fillRect(30, 34, 99, 2);
        g.fillRect(0, 137, 141, 1);
    }

    public static void handleStateEnterPublic(Unit fighter) {
        // Fighter callbacks are sent on by screenState2: 35 is play and 11 is the other handled
        // screen, and any other value does nothing.
        if (35 == screenState2) {
            resumeGame(fighter);
        } else if (11 == screenState2) {
            finishTurn(fighter);
        }
    }

    public static void handleStateUpdatePublic(Unit fighter) {
        if (35 == screenState2) {
            handleStateEnter(fighter);
        } else if (11 == screenState2) {
            handleMenu(fighter);
        }
    }
    
    private static void loadMusicPlayers() {
        // Only empty slots are filled, so realized players are reused; a track that fails to load
        // stays null and is retried on the next call.
        if (soundEnabled) {
            if (players == null) {
                players = new Player[7];
            }
            loadArchive("/m0", true);
            for (int i = 0; i < 7; i++) {
                if (players[i] == null) {
                    byte[] data = readBlock(i, false);
                    try {
                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                        if (i == 5) {
                            midiStream = new ByteArrayInputStream(data);
                        }
                        players[i] = Manager.createPlayer(stream, "audio/midi");
                        players[i].realize();
                    } catch (Exception e) {

                    }
                }
            }
            closeResource();
        }
    }

    public static void playMusic(int num) {
        if (!soundEnabled) {
            return;
        }
        if (players == null) {
            loadMusicPlayers();
        }
        if (players == null || players[num] == null) {
            return;
        }
        if (currentTrack != -1) {
            try {
                // In the MMAPI, state 400 is STARTED and 300 is PREFETCHED: the current track is
                // stopped and then deallocated before the new one starts.
                if (players[currentTrack].getState() == 400) {
                    players[currentTrack].stop();
                }
                if (players[currentTrack].getState() == 300) {
                    players[currentTrack].deallocate();
                }
            } catch (Exception e) {

            }
        }
        if (num >= 0 && num < 7) {
            try {
                // State 0 is CLOSED; a closed player is dropped and rebuilt by loadMusicPlayers
                // before it is prefetched.
                if (players[num].getState() == 0) {
                    players[num] = null;
                    loadMusicPlayers();
                }
                players[num].prefetch();
                currentPlayer = players[num];
                players[num].start();
                currentTrack = num;
            } catch (Exception e) {
                
            }
        }
    }

    private static void restartMusic(int num) {
        if (!soundEnabled || null == currentPlayer) {
            return;
        }
        try {
            if (currentPlayer.getState() == 400) {
                currentPlayer.stop();
            }
            if (currentPlayer.getState() == 300) {
                currentPlayer.deallocate();
            }
            // Track 5 is closed and recreated from its stream after resetting the stream to its
            // start, so it can play again from the beginning.
            if (num == 5) {
                currentPlayer.close();
                currentPlayer = null;
                players[num] = null;
                midiStream.reset();
                players[num] = Manager.createPlayer(midiStream, "audio/midi");
                players[num].realize();
            }
            // -1 marks that no track is playing, so the next playMusic skips stopping one.
            currentTrack = -1;
        } catch (Exception e) {
        }
    }

}
