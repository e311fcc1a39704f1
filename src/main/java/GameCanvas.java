/*
 * Holds the game's shared state in static fields, fills their defaults in a static initializer,
 * and loads packed numeric tables and strings from resource blocks. Tables are decoded from two
 * byte arrays. rawBytes is an index of 8-byte entries and rawData holds the element values;
 * readIntArray and its 2D, 3D and 4D wrappers walk the index using countRepeats and countSequence.
 * Saved progress lives in a three-record RecordStore named "_tennis". ensureSaveStore must run
 * first so that records 1 to 3 exist, and transferSaveRecord needs loadStrings and loadTables to
 * have run, since it writes labels and serializes branchTable.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    public static int selectedIndex = -1;
    public static String[] itemNames;
    /**
     * Index 10 is overwritten with playerName at the start of every transferSaveRecord call,
     * outside its try block, so a null array there throws to the caller instead of making the call
     * return false.
     */
    public static String[] labels;
    public static int[][] baseStats;
    public static int[][] altStats;
    public static int[][] baseBonuses;
    public static int[][] levelData;
    public static String[] hintTexts;
    
    public static int maxStage = 3;
    public static int speedLevel = 4;
    
    /**
     * Payload bytes for loadTables; element values are read from here at offsets taken from
     * rawBytes entries. Set back to null once loading ends.
     */
    public static int[][] cellLayout;
    public static byte[] rawData;
    /**
     * Index of 8-byte entries. Each holds a key byte, a four-byte int whose low bytes number the
     * entry within its array, a length byte at +5 and a two-byte rawData offset at +6. The same
     * array also holds the width bytes that readIntArray looks up. Set to null after loadTables.
     */
    public static byte[] rawBytes;
    private static Command okCommand;
    private static Command selectCommand;
    private static Command backCommand;
    private static Command alternateKeyLeft;
    private static Command alternateKeyRight;
    private static Command cmdMenu;
    private static Command backCommand2;
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    private static Command exitCommand;
    
    public static final int[] keyMap = {0, 3, 4, 1, 2, 8, 7, 6, 5};
    static long frameTimeMs;
    static long elapsedTime2;
    static Graphics screenGraphics;
    private static boolean dirty;
    static int bonusCount;
    public static boolean paused;
    public static boolean isRunning = false;
    private static boolean firstRun = true;
    private static SpriteSheet[] layerPool = new SpriteSheet[6];
    public static int[][] colorTable;
    /**
     * Six entries saved as bytes 22 to 27 of record 1 and zeroed by resetSaveRecord(1).
     */
    public static int[] colorIndex = new int[6];
    private static int[] columnOrder = {2, 0, 1, 3};
    public static String currentTitle;
    public static boolean hasSaveData;
    public static SpriteSheet background;
    private static int cursorX;
    private static int cursorX2;
    private static int cursorY;
    private static int cursorDX;
    private static int cursorDY;
    static boolean cheatEnabled;
    static int cheatStep;
    private static boolean busy;
    private static int[][] charGrid;
    private static int animFrame;
    private static int animDelay;
    private static int[] cacheBuffer;
    private static boolean busy2;
    private static boolean markerHit;
    private static int comboCount2;
    private static byte[][] keyMap2;
    private static boolean inSetup;
    public static int keyFlags;
    public static int maxRounds;
    public static int bestCount;
    public static int gamesWon;
    public static int tickCount;
    public static boolean correctPending;
    public static boolean finished;
    private static byte loadState;
    private static byte opponentSide;
    private static int hintCount;
    private static int endOffset;
    private static int drawCount;
    private static boolean pageVisible;
    private static int lastTarget;
    private static int lastAction;
    private static boolean isServing;
    private static int idleFrames;
    static int cursorX4;
    static int cursorY2;
    static int[] courtBounds;
    static byte[][] cachedBlocks;
    static InputStream resourceStream;
    private static byte[][] blockData;
    private static short[][] blockIndexes;
    static String[][] blockStrings;
    /**
     * Seeded from the clock in the static block, so the random sequence differs between runs.
     */
    private static final Random random;
    private static final String[] aiNames;
    private static final SpriteSheet[] fonts;
    private static final int[][] aiStats;
    private static Object[] cachedObjects;
    private static byte[] facing;
    public static int[] pointHistory;
    public static int[] ballSpeeds;
    public static int[] cursorPos;
    public static boolean firstTurnDone;
    private static Thread gameThread;
    public static int frameTime;
    private static int animPhase;
    private static int animTimer;
    private static Image backgroundImage;
    private static Image ballImage;
    public static SpriteSheet font;
    private static SpriteSheet fontSet;
    private static SpriteSheet activeLayer2;
    private static SpriteSheet cardRenderer;
    public static SpriteSheet activeActor;
    static SpriteSheet activeLayer;
    private static int actionIndex;
    private static int bounceY;
    private static int ballX;
    private static int ballY;
    public static int screenState2;
    public static int levelIndex;
    /**
     * Five values saved as bytes 0 to 4 of record 2; each round-trips only within the signed byte
     * range.
     */
    public static int[] choiceValues;
    private static String[][] helpLines;
    public static final int[] defaultChoices = { 0, 0, 1, 0, 0, 0, 0 };
    public static int difficulty;
    public static int aimAngle;
    private static int[] courtPoints;
    public static String[] imagePath;
    public static String statusText;
    private static int menuIndex;
    private static int downMask;
    private static Sprite bgEffect, gameScreen;
    private static Sprite menuItemA;
    private static Sprite bigSprite;
    private static Sprite activeCursor;
    private static Sprite aboutScreen;
    private static Sprite markerC;
    private static Sprite iconSprite;
    private static int currentLevel2;
    public static int delay;
    public static int opponentIndex;
    public static int matchLength;
    public static int crowdNoise;
    private static boolean confirmed;
    public static int difficulty2;
    /**
     * Eight ids saved as bytes 5 to 12 of record 2.
     */
    public static int[] chosenIds;
    /**
     * Filled by loadTables and flattened row by row into both save records. Each record leaves
     * room for exactly 14 cells, from 51 to 64 in record 1 and from 15 to 28 in record 2.
     */
    public static int[][] branchTable;
    public static int currentStage;
    public static int aiLevel2;
    /**
     * Written to record 1 as a byte, and forced to 8 whenever record 2 is loaded.
     */
    public static int slotCount;
    public static int[] bestTimes;
    public static boolean needsRedraw2;
    public static boolean hidden;
    public static boolean inputLocked;
    public static boolean hardMode;
    /**
     * Writing stores one byte per character from buffer position 0; loading always rebuilds the
     * name from exactly six bytes. Names longer than six characters come back cut to six. Shorter
     * ones come back padded with char 0 up to six.
     */
    private static String playerName;
    /**
     * Only element 0 is touched in this code, and resetSaveRecord(1) clears it.
     */
    private static byte[] saveBuffer;
    /**
     * Starts at 100 here and in resetSaveRecord(1). It is saved as a single signed byte, so a
     * value like 200 would load back as -56.
     */
    private static int cursorX3;
    private static int introStep;
    private static int hitPower;
    private static int bestTime;
    public static int[] customConfig;
    private static int currentLevel3;
    private static int attemptCount;
    private static int[][] levelMap;
    private static int[][] boardState;
    private static int[][] levelTable;
    private static int[][] bonusTable;
    private static int[][] hintTable;
    public static int[][] finalTable;
    public static final int[] gridXs;
    public static final int[] columnLefts;
    public static final String[] gradeLabels;
    private static String hintText;
    private static int anchorX;
    public static int[] courtIndices;
    public static int[] ballColors;
    public static int[] longLabels;
    static boolean isDoubles;
    private static int anchorY;
    private static int cursorCol;
    private static int dragStartX;
    private static int coinTotal;
    private static int bonusPoints;
    private static int gridRow;
    static boolean isTrainingMode;
    private static Unit fighterOne;
    private static Unit fighterTwo;
    private static Unit fighterThree;
    private static int introTimer;
    private static Unit[] allSprites;
    private static boolean ballActive;
    private static Unit leftTarget;
    private static Unit playerCharacter;
    public static int gameState;
    private static int aiTimer;
    private static SpriteSheet board2;
    private static SpriteSheet[] boardLayers;
    private static int deltaX;
    private static int cursorMode;
    public static int turnCount;
    private static int netX;
    private static int actionFlags;
    private static int hitCount;
    private static int bestScore2;
    private static int bonusTimer;
    private static int courtHeight;
    private static int gridRightIdx;
    private static int gridTopIdx;
    private static int[] tileSizes;
    private static int boardWidth;
    private static int boardHeight;
    private static byte[][][] roundScores;
    private static byte[][] moveCounts;
    public static byte[] fontData;
    private static int currentRound;
    private static int currentSet;
    private static int currentLevel;
    public static boolean ballInPlay;
    private static String infoLine1;
    private static String imagePath2;
    private static String fontPath;
    private static int errorTime;
    private static Image backgroundImage2;
    private static boolean firstFrame;
    private static Command activeLeftCommand;
    private static Command activeLeftCommand2;
    private static int pendingTurns;
    private static long lastSaveTime;
    private static int elapsedTime;
    private static int[][] hitZones;
    private static int aiLevel;
    private static boolean needsRedraw;
    private static int[] menuSlots;
    private static String pendingText;
    private static SpriteSheet messageFont;
    private static int[] menuStates;
    private static boolean hasSave;
    private static int[] dialogSize;
    private static int focusX;
    private static int focusY;
    private static int prevX;
    private static int prevY;
    private static byte lastAction2;
    private static boolean editing;
    private static short[][] dialogTexts;
    private static SpriteSheet effectsLayer;
    private static Sprite hudScreen;
    public static int selectedLevel;
    /**
     * The only value kept in record 3, stored as one byte.
     */
    public static int firstFree;
    public static int countdown;
    private static int gamePhase = -1;
    private static boolean gameOver;
    private static boolean secondaryFlag;
    private static int hitCounter = -1;
    private static int elapsedScore = 0;
    
    private static int screenState;
    public static int comboCount;
    private static Hero[] activeSprites;
    private static int[] hitCounts;
    private static int dropsLeft;
    private static int comboCount3;
    public static int loadStep;
    private static final int[] colorCache;
    private static final int[] freeSlots;
    private static final int[] outlineCache;
    private static short boardWidth2;
    private static short[] levelParams;
    private static short[][] spawnWeights;
    private static short dropsTotal, damageScale, bonusValue;
    private static short[] pathData;
    private static short startX, startY;
    private static short[][] enemySpawnTable;
    public static final int[] ballSpeedTable;
    protected static Hero[] sprites;
    public static int bestScore;
    public static int bestRally;
    private static long cosValue;
    private static long endTimeMs;
    protected static boolean introDone;
    protected static int ballRow, ballCol;
    protected static int cameraX;
    protected static int renderedFrames;
    protected static int ballStartX, ballStartY, ballEndX;
    private static int resetX, pendingScroll;
    private static int lastSlot;
    
    private static int[] prevPos;
    private static int[] curPos;
    private static int[] fighterReach;
    static int[] sideServes;
    static int[] endProjection;
    
    protected static Image backBuffer;
    protected static Hero board;
    protected static Unit activeFighter;
    protected static boolean showingMenu;
    
    public static SpriteSheet[] actions;
    public static SpriteSheet defaultFont;
    public static SpriteSheet loadingLayer;
    protected static int menuStart;

    public static int frameDelay = 35;
    public static int playerSide = 0;
    public static int serveSide = 0;
    static int[] scoreBits;
    public static Player currentPlayer;
    public static Player[] players;
    private static ByteArrayInputStream midiStream;
    public static int currentTrack = -1;

    static {
        // Defaults set here for cursorX3, bestTime and the arrays persisted by transferSaveRecord
        // match what resetSaveRecord(1) restores. A fresh start and a reset profile therefore
        // begin alike.
        Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        cursorDY = 0;
        cheatEnabled = false;
        cheatStep = 0;
        cacheBuffer = new int[2];
        correctPending = false;
        finished = false;
        hintCount = 0;
        endOffset = 0;
        drawCount = -1;
        lastTarget = -1;
        lastAction = 0;
        idleFrames = 0;
        blockData = new byte[5][];
        blockIndexes = new short[5][];
        blockStrings = new String[5][];
        random = new Random(System.currentTimeMillis());
        aiNames = new String[8];
        fonts = new SpriteSheet[8];
        aiStats = new int[8][5];
        cachedObjects = new Object[10];
        facing = new byte[10];
        pointHistory = new int[32];
        ballSpeeds = new int[8];
        cursorPos = new int[8];
        choiceValues = new int[5];
        difficulty = 0;
        confirmed = false;
        chosenIds = new int[8];
        bestTimes = new int[4];
        playerName = "";
        saveBuffer = new byte[8];
        cursorX3 = 100;
        bestTime = 0;
        customConfig = new int[5];
        hintTable = new int[][]{{0, 0, 50, 5, 4, 12, 4, 2}, {1, 0, 50, 5, 4, 12, 4, 2}, {2, 1, 50, 5, 4, 12, 4, 2},
                {3, 2, 50, 5, 4, 12, 4, 2}, {4, 0, 150, 2, 0, 2, 0, 0}, {5, 0, 150, 2, 0, 2, 0, 0},
                {6, 2, 150, 3, 1, 2, 1, 1}, {7, 2, 150, 3, 2, 2, 2, 1}, {8, 2, 120, 3, 1, 2, 1, 1},
                {9, 0, 150, 3, 1, 2, 1, 1}, {10, 0, 120, 3, 1, 2, 1, 1}, {11, 2, 90, 3, 3, 2, 3, 1},
                {12, 0, 90, 3, 3, 2, 3, 1}};
        gridXs = new int[]{5800, 11285, 17685, 24085, 29570};
        columnLefts = new int[]{3660, 4970, 9085, 13200, 14510};
        gradeLabels = new String[]{"0", "15", "30", "40"};
        courtIndices = new int[]{0, 1, 2, 3, 4};
        ballColors = new int[]{5, 6, 7};
        longLabels = new int[]{0, 1, 50, 2, 3, 4};
        isTrainingMode = true;
        tileSizes = new int[8];
        hitZones = new int[9][2];
        menuSlots = new int[4];
        menuStates = new int[4];
        dialogSize = new int[3];
        focusX = -1;
        focusY = -1;
        selectedLevel = -1;
        comboCount = 0;
        loadStep = 0;
        colorCache = new int[2];
        freeSlots = new int[3];
        outlineCache = new int[4];
        ballSpeedTable = new int[]{962227199, 2118596351, 1585199871};
        cosValue = 0L;
        endTimeMs = 0L;
        prevPos = new int[2];
        curPos = new int[2];
        fighterReach = new int[2];
        sideServes = new int[2];
        endProjection = new int[2];
    }
    
    /**
     * Any exception from initCanvas or ensureSaveStore is caught and dropped, so construction
     * always completes. ensureSaveStore still runs only if initCanvas returns normally.
     */
    public GameCanvas() {
        firstTurnDone = true;
        screenState2 = 1;
        
        try {
        	
            this.initCanvas();
            ensureSaveStore();
            
        } catch (Exception e) {
        }
    }
    
    // Walks the consecutive 8-byte index entries that share the same key prefix and
    // returns the last entry's index byte plus one.
    private static int countRepeats(int offset, int maskBytes) {
        // Returns one more than the highest element number among the run of entries sharing this
        // entry's prefix, giving the length of one array dimension. For maskBytes 1 and ints
        // 0x0500, 0x0501, 0x0502 after the same key byte, the prefix is 0x0500. The loop records
        // 0, 1, 2, and the method returns 3. The first entry always matches itself, so the result
        // is at least its own number plus one.
        int count = 0;
        
        // Shifting right and then left by maskBytes*8 bits clears the low maskBytes bytes. What
        // remains is the prefix shared by every entry of one array. With maskBytes 2, the int
        // 0x00030102 keeps 0x00030000.
        int mask = maskBytes * 8;
        int mask1 = readIntLE(rawBytes, offset + 1) >>> mask << mask;
        byte firstByte = rawBytes[offset];
        
        int offset1;
        for (int i = 0; offset < rawBytes.length && firstByte == rawBytes[offset + i * 8] && ((offset1 = readIntLE(rawBytes, 1 + offset + i * 8)) >>> mask << mask) == mask1; ++i) {
            // Keeps the byte at position maskBytes-1 of the int. For maskBytes 1 that is the
            // lowest byte and for 2 the second byte, so the last matching entry decides the count.
            // This assumes entries are stored in ascending order.
            count = offset1 >>> (maskBytes - 1) * 8 & 255;
        }
        
        return count + 1;
    }

    // Number of consecutive 8-byte index entries that share the same key prefix.
    private static int countSequence(int offset, int maskBytes) {
        
        // Same match rule as countRepeats, but it counts entries instead of reading their numbers.
        // Callers use it to know how many 8-byte entries a sub-array spans, so they can step to
        // the next one.
        int mask = readIntLE(rawBytes, offset + 1) >>> maskBytes * 8 << maskBytes * 8;
        int count = 0;
        byte firstByte = rawBytes[offset];
        
        int i;
        int offset1;
        for (i = 0; offset < rawBytes.length && firstByte == rawBytes[offset + i * 8] && (offset1 = readIntLE(rawBytes, 1 + offset + i * 8) >>> maskBytes * 8 << maskBytes * 8) == mask; ++i) {
        }

        // The loop body is empty; i ends as the number of consecutive matching entries, 1 or more
        // for a valid offset.
        return i;
    }

    private static int[] readIntArray(int offset, int type) {

        // The length byte at entry+5 is read as a signed byte, so arrays hold at most 127
        // elements.
        int[] result = new int[rawBytes[offset + 1 + 4]];
        // The payload offset into rawData is a signed short, which limits table data to the first
        // 32767 bytes.
        short offset1 = readShortLE(rawBytes, offset + 1 + 4 + 1);

        for (int i = 0; i < result.length; ++i) {
            // The type argument is a position in rawBytes, not the width itself. The byte stored
            // there selects 0 for signed bytes, 1 for two-byte shorts and 2 for four-byte ints.
            // Any other value leaves the array all zeros. Example: length 3, width byte 1 and
            // payload offset 40 read shorts at 40, 42 and 44.
            switch (rawBytes[type]) {
                case 0:
                    result[i] = rawData[offset1 + i];
                    break;
                case 1:
                    result[i] = readShortLE(rawData, offset1 + i * 2);
                    break;
                case 2:
                    result[i] = readIntLE(rawData, offset1 + i * 4);
                    break;
            }
        }

        return result;
    }

    private static int[][] readIntArray2D(int offset, int type) {
        // Each row occupies exactly one 8-byte index entry, so row i sits at offset + 8*i. Rows
        // may differ in length because each entry carries its own length byte.
        int[][] result = new int[countRepeats(offset, 1)][];
        for (int i = 0; i < result.length; ++i) {
            result[i] = readIntArray(offset + 8 * i, type);
        }
        return result;
    }

    private static int[][][] readIntArray3D(int offset, int type) {
        // The plane count comes from the second-lowest byte of the entry numbers. The entry cursor
        // then advances by the rows each plane actually spans, found by countSequence, because
        // planes can have different row counts.
        int[][][] result = new int[countRepeats(offset, 2)][][];
        int entry = 0;
        for (int i = 0; i < result.length; ++i) {
            result[i] = readIntArray2D(offset + 8 * entry, type);
            entry += countSequence(offset + 8 * entry, 1);
        }
        return result;
    }

    private static int[][][][] readIntArray4D(int offset, int type) {
        // Same stepping as readIntArray3D one level up: the cube count comes from the third byte,
        // and each cube is skipped by the number of entries sharing its top byte.
        int[][][][] result = new int[countRepeats(offset, 3)][][][];
        int entry = 0;
        for (int i = 0; i < result.length; ++i) {
            result[i] = readIntArray3D(offset + 8 * entry, type);
            entry += countSequence(offset + 8 * entry, 2);
        }
        return result;
    }

    private static void loadTables() {
    	
        // Both arrays must be in place before any read below, since every reader indexes them
        // directly.
        rawData = readBlockNoBuffer(13, false);
        rawBytes = readBlockNoBuffer(14, false);
        
        // Each call pairs an index-entry position with the position of its width byte, which here
        // always sits three bytes before the entry.
        baseStats = readIntArray2D(46, 43);
        altStats = readIntArray2D(137, 134);
        baseBonuses = readIntArray2D(220, 217);
        levelData = readIntArray2D(247, 244);
        scoreBits = readIntArray(274, 271);
        cellLayout = readIntArray2D(285, 282);
        colorTable = readIntArray2D(312, 309);
        branchTable = readIntArray2D(347, 344);
        levelMap = readIntArray2D(374, 371);
        boardState = readIntArray2D(793, 790);
        levelTable = readIntArray2D(836, 833);
        bonusTable = readIntArray2D(879, 876);
        charGrid = readIntArray2D(3, 0);
        Unit.table906 = readIntArray(906, 903);
        Unit.table917 = readIntArray(917, 914);
        Unit.table928 = readIntArray(928, 925);
        Unit.table939 = readIntArray(939, 936);
        Unit.table950 = readIntArray(950, 947);
        Unit.table961 = readIntArray(961, 958);
        Unit.table972 = readIntArray(972, 969);
        Unit.table983 = readIntArray(983, 980);
        Unit.table994 = readIntArray(994, 991);
        Unit.table1005 = readIntArray(1005, 1002);
        Unit.table1016 = readIntArray(1016, 1013);
        Unit.table1027 = readIntArray(1027, 1024);
        Unit.table1038 = readIntArray(1038, 1035);
        Unit.table1049 = readIntArray(1049, 1046);
        Unit.table1060 = readIntArray(1060, 1057);
        Unit.table1071 = readIntArray(1071, 1068);
        Unit.table1082 = readIntArray(1082, 1079);
        Unit.table1093 = readIntArray(1093, 1090);
        Unit.table1104 = readIntArray(1104, 1101);
        Unit.table1115 = readIntArray2D(1115, 1112);
        Unit.table1158 = readIntArray(1158, 1155);
        Unit.table1169 = readIntArray(1169, 1166);
        Unit.table1180 = readIntArray(1180, 1177);
        Unit.table1191 = readIntArray(1191, 1188);
        Unit.table1202 = readIntArray(1202, 1199);
        Unit.table1213 = readIntArray2D(1213, 1210);
        Unit.table1296 = readIntArray2D(1296, 1293);
        Unit.table1331 = readIntArray(1331, 1328);
        Unit.table1342 = readIntArray4D(1342, 1339);
        Unit.table1825 = readIntArray2D(1825, 1822);
        Unit.table1860 = readIntArray2D(1860, 1857);
        Unit.table1887 = readIntArray2D(1887, 1884);
        Unit.table1958 = readIntArray3D(1958, 1955);
        finalTable = readIntArray2D(2089, 2086);

        // Dropping the references lets the raw bytes be reclaimed. Any table read after this point
        // would throw NullPointerException, so every table has to be decoded above.
        rawData = null;
        rawBytes = null;
    }
    
    private static void loadStrings() {
        itemNames = getStrings(1, 34, 44);
        labels = getStrings(1, 45, 55);
        getStrings(1, 56, 66);
        hintTexts = getStrings(1, 67, 71);
    }

    /**
     * transferSaveRecord and resetSaveRecord address records 1 to 3 by id, and setRecord or
     * getRecord fails on an id that does not exist. RecordStore ids start at 1, so the three
     * records added to an empty store become exactly those slots.
     */
    private static void ensureSaveStore() {
        try {
            RecordStore store = RecordStore.openRecordStore("_tennis", true);
            int n = store.getNumRecords();
            // A store with exactly three records is left alone. Any other count is treated as a
            // mismatched layout and rebuilt with three empty records; the store is closed before
            // it is deleted and then opened afresh.
            if (n != 3) {
                if (n != 0) {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("_tennis");
                    store = RecordStore.openRecordStore("_tennis", true);
                }
                for (int i = 0; i < 3; i++) {
                    store.addRecord(new byte[0], 0, 0);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A slot counts as saved only when its record has at least one byte. resetSaveRecord writes
     * zero-length records, so a cleared slot reports false. Any exception, such as a missing
     * record id, also yields false.
     */
    private static boolean hasSaveRecord(int slot) {
        boolean exists = true;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("_tennis", true);
            if (store.getRecordSize(slot) == 0 || store.getRecord(slot) == null) {
                exists = false;
            }
            store.closeRecordStore();
        } catch (Exception e) {
            exists = false;
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return exists;
    }

    /**
     * Clears one slot both in memory and in storage. Slot 1 restores the profile fields to the
     * static-block defaults and calls resetBoard. Slot 2 only resets currentStage. Slot 3 leaves
     * firstFree untouched in memory. The stored record is then written with zero bytes, so
     * hasSaveRecord reports the slot as empty.
     */
    private static void resetSaveRecord(int slot) {
        switch (slot) {
            case 1:
                saveBuffer[0] = 0;
                loadState = 0;
                opponentSide = 0;
                hintCount = 0;
                bonusCount = 0;
                for (int i = 0; i < 6; i++) {
                    colorIndex[i] = 0;
                }
                keyFlags = 0;
                maxRounds = 0;
                bestCount = 0;
                gamesWon = 0;
                tickCount = 0;
                bestTime = 0;
                cursorX3 = 100;
                resetBoard();
                break;
            case 2:
                currentStage = 0;
                break;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("_tennis", true);
            store.setRecord(slot, new byte[0], 0, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                if (store != null) store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Reads or writes one slot, chosen by write, using a fixed byte layout per slot, and returns
     * false if any RecordStore or array step throws. Every value is stored as a single signed byte
     * except bestTime, which takes four bytes. A read of a cleared, zero-length record copies
     * nothing and leaves the fields as zeros. A record longer than the buffer makes getRecord
     * throw, and the method returns false.
     */
    private static boolean transferSaveRecord(boolean write, int slot) {
        boolean ok = true;
        RecordStore store2 = null;
        int idx = 0;
        // This runs before anything is loaded, so after a read labels[10] still holds the previous
        // name, not the loaded one.
        labels[10] = playerName;
        
        try {
            store2 = RecordStore.openRecordStore("_tennis", true);
            
            switch (slot) {
                case 1:
                    byte[] buf = new byte[65];
                    if (write) {
                        // Characters are cast to bytes, so only their low eight bits are kept.
                        // Bytes 32 and 38 to 46 are never written and stay zero.
                        for (int i = 0; i < playerName.length(); ++i) buf[0 + i] = (byte) playerName.charAt(i);
                        buf[12] = loadState;
                        buf[13] = opponentSide;
                        buf[14] = (byte) bonusCount;
                        buf[15] = (byte) cursorX3;
                        for (int i = 0; i < 5; ++i) buf[16 + i] = (byte) customConfig[i];
                        buf[21] = (byte) hintCount;
                        for (int i = 0; i < 6; ++i) buf[22 + i] = (byte) colorIndex[i];
                        writeIntLE(buf, 28, bestTime);
                        buf[33] = (byte) keyFlags;
                        buf[34] = (byte) maxRounds;
                        buf[35] = (byte) bestCount;
                        buf[36] = (byte) gamesWon;
                        buf[37] = (byte) tickCount;
                        buf[47] = (byte) difficulty2;
                        buf[48] = (byte) currentStage;
                        buf[49] = (byte) aiLevel2;
                        buf[50] = (byte) slotCount;
                        // idx is shared across both nested loops so cells land one after another
                        // from byte 51. More than 14 cells would overrun the 65-byte buffer and
                        // throw before setRecord runs, leaving the stored record unchanged and
                        // returning false.
                        for (int i = 0; i < branchTable.length; ++i) {
                            for (int j = 0; j < branchTable[i].length; ++j) {
                                buf[51 + idx] = (byte) branchTable[i][j];
                                ++idx;
                            }
                        }
                        store2.setRecord(slot, buf, 0, 65);
                    } else {
                        store2.getRecord(slot, buf, 0);
                        StringBuffer sb = new StringBuffer();
                        for (int i = 0; i < 6; ++i) sb.append((char) buf[0 + i]);
                        playerName = sb.toString();
                        loadState = buf[12];
                        opponentSide = buf[13];
                        bonusCount = buf[14];
                        cursorX3 = buf[15];
                        for (int i = 0; i < 5; ++i) customConfig[i] = buf[16 + i];
                        hintCount = buf[21];
                        for (int i = 0; i < 6; ++i) colorIndex[i] = buf[22 + i];
                        // Reads back the four bytes written by writeIntLE at the same position, so
                        // bestTime survives in full, unlike the single-byte fields.
                        bestTime = readIntLE(buf, 28);
                        keyFlags = buf[33];
                        maxRounds = buf[34];
                        bestCount = buf[35];
                        gamesWon = buf[36];
                        tickCount = buf[37];
                        difficulty2 = buf[47];
                        currentStage = buf[48];
                        aiLevel2 = buf[49];
                        slotCount = buf[50];
                        for (int i = 0; i < branchTable.length; ++i) {
                            for (int j = 0; j < branchTable[i].length; ++j) {
                                branchTable[i][j] = buf[51 + idx];
                                ++idx;
                            }
                        }
                    }
                    break;
                case 2:
                    buf = new byte[29];
                    if (write) {
                        for (int i = 0; i < 5; ++i) buf[0 + i] = (byte) choiceValues[i];
                        for (int i = 0; i < 8; ++i) buf[5 + i] = (byte) chosenIds[i];
                        buf[13] = (byte) difficulty2;
                        // Stages above 2 are saved one lower: currentStage 4 is stored as 3 and
                        // loads back as 3, while stages 0 to 2 round-trip unchanged.
                        if (currentStage > 2) {
                            buf[14] = (byte) (currentStage - 1);
                        } else {
                            buf[14] = (byte) currentStage;
                        }
                        for (int i = 0; i < branchTable.length; ++i) {
                            for (int j = 0; j < branchTable[i].length; ++j) {
                                buf[15 + idx] = (byte) branchTable[i][j];
                                ++idx;
                            }
                        }
                        store2.setRecord(slot, buf, 0, 29);
                    } else {
                        store2.getRecord(slot, buf, 0);
                        for (int i = 0; i < 5; ++i) choiceValues[i] = buf[0 + i];
                        for (int i = 0; i < 8; ++i) chosenIds[i] = buf[5 + i];
                        difficulty2 = buf[13];
                        currentStage = buf[14];
                        for (int i = 0; i < branchTable.length; ++i) {
                            for (int j = 0; j < branchTable[i].length; ++j) {
                                branchTable[i][j] = buf[15 + idx];
                                ++idx;
                            }
                        }
                        // Set to 8 on every load of this slot, whatever value was in memory
                        // before.
                        slotCount = 8;
                    }
                    break;
                case 3:
                    // Slot 3 holds just firstFree in one byte. Reading a cleared, zero-length
                    // record leaves the buffer at 0, so firstFree loads as 0.
                    buf = new byte[1];
                    if (write) {
                        buf[0] = (byte) firstFree;
                        store2.setRecord(slot, buf, 0, 1);
                    } else {
                        store2.getRecord(slot, buf, 0);
                        firstFree = buf[0];
                    }
            }
            // Reached only when no step above threw; after an exception the catch closes the
            // store.
            store2.closeRecordStore();
        } catch (Exception e) {
            ok = false;
            try {
                if (store2 != null) store2.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return ok;
    }

}
