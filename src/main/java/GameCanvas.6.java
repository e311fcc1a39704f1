/*
 * Runs a tennis-style match on a canvas, with shared static helpers around it. The helpers load
 * indexed resource files and string tables, do integer math (sine and cosine scaled by 128, a
 * bitwise square root, a bounded random), show timed floating text popups and keep a small pool of
 * tracked objects. All state is static and shared, so order matters. openResource must come before
 * readEntry, and loadTexts before getText. initScores and initSprites set up a match before play.
 * During play onHit, prepareReceivers and assignChaser hand the ball between sides, and endPoint
 * closes each point.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements Runnable {
   public static String[] menuItems;
   public static String[] messages;
   public static int[][] gridData;
   public static String[] labels;
   public static int optionCount = 4;
   public static int[][] tableData;
   public static byte[] byteData;
   private static Command okCommand;
   private static Command backCommand;
   private static Command selectCommand;
   private static Command exitCommand;
   private static Command pauseCommand;
   static long startTime;
   static long lastTime;
   static Graphics graphics;
   public static boolean paused;
   public static boolean soundOn = false;
   public static String statusText;
   public static boolean vibrationOn;
   public static SpriteSheet mainSprites;
   private static int menuIndex;
   private static int menuOffset;
   private static int menuTop;
   private static int menuCount;
   private static int menuTimer;
   private static byte[][] mapLayers;
   public static int selectedIndex;
   public static boolean keyLocked;
   private static byte keyState;
   /**
    * Number of offsets in the open resource; the last offset only marks the end, so readable
    * entries run from 0 to resourceCount - 2.
    */
   static int resourceCount;
   /**
    * Index of the entry whose start the on-demand stream is positioned at; readEntry only moves it
    * forward.
    */
   static int resourceCursor;
   static int[] resourceOffsets;
   /**
    * Entry bytes when the resource was preloaded; null means entries come from resourceStream on
    * demand.
    */
   static byte[][] resourceData;
   static InputStream resourceStream;
   private static byte[][] textBytes;
   private static short[][] textOffsets;
   /**
    * Decoded strings per text group; textBytes and textOffsets hold data only while loadTexts
    * runs.
    */
   static String[][] texts;
   private static final Random random;
   private static final String[] popupTexts;
   private static final SpriteSheet[] popupFonts;
   // per popup slot: x, y, duration, start tick, style
   private static final int[][] popupData;
   private static Object[] trackedObjects;
   // -1 stale, 0 empty, 1 active
   private static byte[] trackedStates;
   public static int tick;
   public static int currentScreen;
   public static int[] matchSettings;
   private static Sprite sprite;
   public static boolean gameOver;
   private static int turnTimer;
   private static Unit opponentUnit;
   private static Unit playerPartner;
   private static Unit opponentPartner;
   /**
    * 0 or 1; updateServer flips it in doubles, and receiverOf uses it to pick which team mate
    * receives.
    */
   private static int servingPartner;
   private static Unit[] units;
   /**
    * Side the play is directed at, compared with each unit's topSide; onHit sets it opposite the
    * hitter and updateServer to the server's side.
    */
   private static boolean activeSide;
   private static Unit lastHitter;
   private static Unit server;
   public static int rallyState;
   private static int shotCount;
   private static SpriteSheet effectSprites;
   private static SpriteSheet[] opponentSprites;
   private static int aimX;
   private static int aimY;
   /**
    * Hits in the current rally; onHit increments it and checks for 1, and assignChaser checks for
    * more than 1.
    */
   public static int hitCount;
   private static int totalHits;
   private static int rallyLength;
   private static int pointStreak;
   private static int gamesWon;
   private static int gamesPerSet;
   private static int setsToPlay;
   /**
    * Indexed by set, point and side, as updateServer reads it with setIndex and pointIndex.
    */
   private static byte[][][] scoreHistory;
   private static byte[][] setScores;
   public static byte[] gameScores;
   private static int pointIndex;
   private static int setIndex;
   private static int scoringPhase;
   private static String pendingMessage;
   private static int messageTime;
   private static Image courtImage;
   /**
    * endPoint increments rows 0 and 4, with serverSideIndex as the column.
    */
   private static int[][] statistics;
   private static int matchPhase;
   private static int displayMode;
   protected static int cameraX;
   protected static int cameraY;
   protected static int cameraZ;
   protected static int viewWidth;
   protected static int viewHeight;
   protected static Image backgroundImage;
   protected static Hero ball;
   protected static Unit playerUnit;
   protected static boolean doubles;
   public static SpriteSheet[] playerSprites;
   public static SpriteSheet ballSprites;
   protected static int hudOffset;
   public static int scoreX;
   public static int scoreY;
   public static int scoreWidth;

   // Resource file: 16-bit entry count, then 32-bit little-endian offsets, then the entry data.
   private static void openResource(String path, boolean preload) {
      // Any previous resource is closed first, so only one resource file is open at a time and its
      // earlier offsets and data are dropped.
      GameCanvas.closeResource();
      try {
         // Any failure here, including a missing resource, is swallowed by the catch below,
         // leaving whatever fields were set before it.
         GameCanvas.resourceStream = "".getClass().getResourceAsStream(path);
         // The count is two bytes, low byte first; bytes 3 and 0 give 3.
         GameCanvas.resourceCount = GameCanvas.resourceStream.read() & 0xFF;
         GameCanvas.resourceCount += (GameCanvas.resourceStream.read() & 0xFF) << 8;
         GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];
         // Example: offsets 0, 10 and 25 describe two entries of 10 and 15 bytes.
         for (int entry = 0; entry < GameCanvas.resourceCount; ++entry) {
            GameCanvas.resourceOffsets[entry] = GameCanvas.resourceStream.read() & 0xFF;
            GameCanvas.resourceOffsets[entry] = GameCanvas.resourceOffsets[entry] + ((GameCanvas.resourceStream.read() & 0xFF) << 8);
            GameCanvas.resourceOffsets[entry] = GameCanvas.resourceOffsets[entry] + ((GameCanvas.resourceStream.read() & 0xFF) << 16);
            GameCanvas.resourceOffsets[entry] = GameCanvas.resourceOffsets[entry] + ((GameCanvas.resourceStream.read() & 0xFF) << 24);
         }
         if (preload) {
            GameCanvas.resourceData = new byte[GameCanvas.resourceCount][];
            // Entries are read back to back in order; a zero-length entry consumes no bytes, so
            // skipping it keeps the stream aligned. The stream is then closed because readEntry
            // serves preloaded entries from memory.
            for (int entry = 0; entry < GameCanvas.resourceCount - 1; ++entry) {
               int length;
               if ((length = GameCanvas.resourceOffsets[entry + 1] - GameCanvas.resourceOffsets[entry]) <= 0) continue;
               GameCanvas.resourceData[entry] = new byte[length];
               new DataInputStream(GameCanvas.resourceStream).readFully(GameCanvas.resourceData[entry]);
            }
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
         } else {
            // The stream stays open just past the offset table, and readEntry treats that position
            // as the start of entry 0.
            GameCanvas.resourceCursor = 0;
         }
      }
      catch (Exception exception) {}
      System.gc();
   }

   private static void closeResource() {
      if (GameCanvas.resourceStream != null) {
         try {
            GameCanvas.resourceStream.close();
            GameCanvas.resourceStream = null;
         }
         catch (Exception exception) {}
      }
      // Offsets and preloaded data are cleared whether or not a stream was open.
      GameCanvas.resourceOffsets = null;
      if (GameCanvas.resourceData != null) {
         for (int entry = 0; entry < GameCanvas.resourceData.length; ++entry) {
            GameCanvas.resourceData[entry] = null;
         }
         GameCanvas.resourceData = null;
      }
      GameCanvas.resourceCount = 0;
      System.gc();
   }

   private static void releaseEntry(int index) {
      // Only a preloaded entry can be freed; in on-demand mode nothing is cached.
      if (index >= 0 && index < GameCanvas.resourceCount - 1 && GameCanvas.resourceData != null) {
         GameCanvas.resourceData[index] = null;
         return;
      }
   }

   // Without preloaded data, entries can only be read in increasing order from the open stream.
   private static byte[] readEntry(int index, byte[] buffer) {
      byte[] result = null;
      // Valid indexes stop one short of resourceCount because the final offset only marks the end
      // of the last entry.
      if (index < 0 || index >= GameCanvas.resourceCount - 1) {
         return null;
      }
      int length;
      // A zero-length entry yields null, the same as a bad index.
      if ((length = GameCanvas.resourceOffsets[index + 1] - GameCanvas.resourceOffsets[index]) == 0) {
         return null;
      }
      if (GameCanvas.resourceData == null) {
         try {
            int skip;
            // Entries behind the cursor are already past in the stream and give null.
            if (index < GameCanvas.resourceCursor) {
               return null;
            }
            // The stream is taken to sit at offsets[resourceCursor]. After reading entry 0 of
            // offsets 0, 10, 25, 40, asking for entry 2 skips 25 - 10 = 15 bytes.
            if ((skip = GameCanvas.resourceOffsets[index] - GameCanvas.resourceOffsets[GameCanvas.resourceCursor]) > 0) {
               GameCanvas.resourceStream.skip(skip);
            }
            // A supplied buffer is filled up to its own length, not the entry length, so it must
            // match the entry size for the cursor to stay in step.
            if (buffer == null) {
               result = new byte[length];
            } else {
               result = buffer;
            }
            new DataInputStream(GameCanvas.resourceStream).readFully(result);
            // The cursor moves past this entry, so the same index cannot be read again from the
            // stream.
            GameCanvas.resourceCursor = index + 1;
         }
         catch (Exception exception) {}
         System.gc();
         return result;
      }
      // Preloaded entries are returned as the stored arrays; releaseEntry nulls them.
      result = GameCanvas.resourceData[index];
      return result;
   }

   private static byte[] loadEntry(int index, boolean flag) {
      // Always reads into a fresh array.
      return GameCanvas.readEntry(index, null);
   }

   /**
    * Stores value low byte first and returns the offset just past it, so calls can be chained;
    * 0x01020304 at offset 0 writes 04 03 02 01 and returns 4.
    */
   private static int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value & 0xFF);
      buffer[offset++] = (byte)(value >>> 8 & 0xFF);
      buffer[offset++] = (byte)(value >>> 16 & 0xFF);
      buffer[offset++] = (byte)(value >>> 24 & 0xFF);
      return offset;
   }

   /**
    * Little-endian 16-bit read; the cast makes results of 0x8000 and above negative.
    */
   private static short readShort(byte[] buffer, int offset) {
      return (short)((buffer[offset++] & 0xFF) + ((buffer[offset] & 0xFF) << 8));
   }

   /**
    * Little-endian 32-bit read, the counterpart of writeInt.
    */
   private static int readInt(byte[] buffer, int offset) {
      return buffer[offset++] & 0xFF | (buffer[offset++] & 0xFF) << 8 | (buffer[offset++] & 0xFF) << 16 | (buffer[offset] & 0xFF) << 24;
   }

   // Splits the text block into strings, using the index table or, without one, the zero bytes as separators.
   private static void loadTexts(int group, byte[] data, byte[] index) {
      textBytes[group] = data;
      int count = 0;
      if (index != null) {
         // Index layout: a 16-bit count, then one 16-bit offset per text, each pointing one byte
         // past that text's terminator.
         count = (index[0] & 0xFF) + ((index[1] & 0xFF) << 8);
         textOffsets[group] = new short[count];
         int position = 2;
         for (int text = 0; text < count; ++text) {
            textOffsets[group][text] = (short)((index[position++] & 0xFF) + ((index[position++] & 0xFF) << 8));
         }
      } else {
         // Without an index each zero byte ends a text, so the count of zero bytes is the count of
         // texts; bytes after the last zero are not included.
         for (int position = 0; position < textBytes[group].length; ++position) {
            if (textBytes[group][position] != 0) continue;
            ++count;
         }
         textOffsets[group] = new short[count];
         int text = 0;
         for (int position = 0; position < textBytes[group].length; ++position) {
            if (textBytes[group][position] != 0) continue;
            // Stores the position after the zero, matching the index format; bytes A, B, 0, C, 0
            // give offsets 3 and 5.
            textOffsets[group][text++] = (short)(position + 1);
         }
      }
      texts[group] = new String[count];
      for (int text = 0; text < count; ++text) {
         texts[group][text] = GameCanvas.extractText(group, text);
      }
      // Raw bytes and offsets are dropped once the strings exist, so extractText works only inside
      // this method.
      textBytes[group] = null;
      textOffsets[group] = null;
   }

   /**
    * After this, getText on the group falls back to its error string.
    */
   private static void clearTexts(int group) {
      textOffsets[group] = null;
      textBytes[group] = null;
      texts[group] = null;
   }

   static String getText(int group, int id) {
      // A bad group or id, or a cleared group, is caught and turned into a fixed error string
      // instead of an exception.
      try {
         return texts[group][id];
      }
      catch (Exception exception) {
         return "GetStringErr";
      }
   }

   private static String extractText(int group, int id) {
      // Ids outside the offset table give an empty string.
      if (id < 0 || id >= textOffsets[group].length) {
         return "";
      }
      // A text starts where the previous offset points, or at 0 for the first, and the minus one
      // drops the terminator; with offsets 3 and 5, id 1 starts at 3 with length 1.
      int start = id == 0 ? 0 : textOffsets[group][id - 1] & 0xFFFF;
      int length;
      if ((length = (textOffsets[group][id] & 0xFFFF) - start - 1) == 0) {
         return "";
      }
      // Bytes become characters through the platform default encoding.
      return new String(textBytes[group], start, length);
   }

   /**
    * Both ends are inclusive: first 2 and last 4 return three strings.
    */
   private static String[] getTexts(int group, int first, int last) {
      int count;
      String[] result = new String[count = last - first + 1];
      for (int text = 0; text < count; ++text) {
         result[text] = GameCanvas.getText(group, text + first);
      }
      return result;
   }

   /**
    * Zero never counts as having a sign, so sameSign(0, 0) is false.
    */
   public static final boolean sameSign(int first, int second) {
      if (first > 0 && second > 0 || first < 0 && second < 0) {
         return true;
      }
      return false;
   }

   public static final int abs(int value) {
      return Math.abs(value);
   }

   public static final long absLong(long value) {
      return Math.abs(value);
   }

   public static final int min(int first, int second) {
      return Math.min(first, second);
   }

   public static final int max(int first, int second) {
      return Math.max(first, second);
   }

   /**
    * Both ends are inclusive: low 3 and high 5 map the non-negative draw modulo 3 onto 3, 4 or 5.
    */
   public static final int randomRange(int low, int high) {
      if (high != low) {
         int value;
         // Negating a negative draw keeps the modulo result non-negative.
         if ((value = random.nextInt()) < 0) {
            value *= -1;
         }
         return low + value % (high - low + 1);
      }
      return high;
   }

   public static final int sign(long value) {
      if (value > 0L) {
         return 1;
      }
      if (value == 0L) {
         return 0;
      }
      return -1;
   }

   // Rounds a value scaled by 128.
   private static int roundScaled(long value) {
      // Adding half of 128 before the shift rounds to nearest: 200 becomes 264 >> 7 = 2, since
      // 200/128 is about 1.56.
      return (int)(value + 64L >> 7);
   }

   // Approximate sine of an angle in tenths of a degree, scaled by 128.
   private static int sinApprox(int angle) {
      int radians;
      // 804 * angle / 3600 gives radians scaled by 128 (804 is about 2π·128). The result is x -
      // x³/6, with the scale folded into 98304 = 6·128·128. Angle 300 gives 67 - 3 = 64, half of
      // 128.
      return (radians = 804 * angle / 3600) - radians * radians * radians / 98304;
   }

   // Approximate cosine of an angle in tenths of a degree, scaled by 128.
   private static int cosApprox(int angle) {
      int radians = 804 * angle / 3600;
      // Uses 1 - x²/2 with the scale folded into 256 = 2·128; angle 300 gives 128 - 4489/256 =
      // 111.
      return 128 - radians * radians / 256;
   }

   // Integer square root computed bit by bit; the result is shifted left by half the dropped low bits.
   public static final int sqrt(long value, int precision) {
      // Negative value or precision gives 0; precision above 30 is clamped.
      if (value >= 0L && precision >= 0) {
         if (precision > 30) {
            precision = 30;
         }
         int bits = 30;
         // Finds the smallest n with value below 16^n and sets bits to 2n - 1; value 100 gives n =
         // 2 and bits = 3.
         for (int nibble = 1; nibble <= 15; ++nibble) {
            if (value < 1L << (nibble << 2)) {
               bits = (nibble << 1) - 1;
               break;
            }
         }
         int shift;
         // Low bits beyond what precision keeps are shifted off in an even count, so the root can
         // be shifted back by half. Value 100 drops nothing with precision 6 and drops 4 bits with
         // precision 0.
         int evenShift = (shift = (bits - 1 << 1) - precision) < 0 ? 0 : shift % 2 == 0 ? shift : shift - 1;
         long remainder = value >>> evenShift;
         int resultShift = evenShift >>> 1;
         int step = GameCanvas.min(precision, bits);
         long root = 0L;
         // Builds the root one bit at a time from bit step downward, subtracting (2·root + bit) <<
         // current whenever it fits.
         long bit = 1 << step;
         do {
            int current = step;
            step = current - 1;
            long trial;
            if (remainder >= (trial = (root << 1) + bit << current)) {
               root += bit;
               remainder -= trial;
            }
         } while ((bit >>= 1) > 0L);
         // Trace for value 100 and precision 6: the root gains 8, skips 4, gains 2 and skips 1,
         // giving 10. With precision 0 the remainder 6 gives root 1, shifted back by 2 to 4.
         return (int)(root << resultShift);
      }
      return 0;
   }

   private static boolean drawPopups() {
      // Display mode 2 skips popups entirely and reports them as unfinished.
      if (2 == GameCanvas.displayMode) {
         return false;
      }
      int now = tick;
      boolean finished = true;
      // Each of the 8 slots shows only from its start tick up to start + duration - 1.
      for (int slot = 0; slot < 8; ++slot) {
         int start = popupData[slot][3];
         int duration = popupData[slot][2];
         if (popupTexts[slot] == null) continue;
         if (now - start < duration && now - start >= 0) {
            int x = popupData[slot][0] - GameCanvas.cameraX;
            int y = popupData[slot][1] - GameCanvas.cameraY;
            GameCanvas.popupFonts[slot].setStyle(popupData[slot][4]);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so x, y is the bottom centre of the
            // text in screen space after camera offset.
            GameCanvas.popupFonts[slot].drawText(graphics, popupTexts[slot], x, y, 33);
            // The stored y drops by one on each call, so a visible popup rises one pixel per drawn
            // frame.
            popupData[slot][1] = popupData[slot][1] - 1;
            finished = false;
            continue;
         }
         // A delayed popup whose start is still ahead stays queued; only expired ones are freed.
         if (now - start < 0) continue;
         popupTexts[slot] = null;
         popupFonts[slot] = null;
      }
      // True when no popup was drawn this call, including when all are still delayed.
      return finished;
   }

   private static void addPopup(String text, SpriteSheet font, int style, int x, int y, int duration, int delay) {
      int free = -1;
      for (int slot = 0; slot < 8; ++slot) {
         int start = popupData[slot][3];
         int length = popupData[slot][2];
         int now = tick;
         // A slot is reusable when empty or when its display window has passed.
         if (popupTexts[slot] != null && now - start <= length) continue;
         free = slot;
         break;
      }
      popupTexts[free] = text;
      popupFonts[free] = font;
      popupData[free][0] = x;
      popupData[free][1] = y;
      popupData[free][2] = duration;
      // The delay pushes the start tick forward, so drawPopups keeps the popup hidden until then.
      popupData[free][3] = tick + delay;
      popupData[free][4] = style;
   }

   private static int countNonNull(Object[] array) {
      int count = 0;
      for (int index = 0; index < array.length; ++index) {
         if (array[index] == null) continue;
         ++count;
      }
      return count;
   }

   /**
    * Compares by reference, so searching for null finds the first free slot.
    */
   private static int indexOf(Object[] array, Object object, int from) {
      for (int index = from; index < array.length; ++index) {
         if (array[index] != object) continue;
         return index;
      }
      return -1;
   }

   /**
    * An object already present keeps its slot; otherwise it takes the first null slot.
    */
   public static int storeInArray(Object[] array, Object object) {
      int index;
      if ((index = GameCanvas.indexOf(array, object, 0)) < 0) {
         index = GameCanvas.indexOf(array, null, 0);
      }
      array[index] = object;
      return index;
   }

   /**
    * Returns -1 when the object was not present, leaving the array untouched.
    */
   public static int removeFromArray(Object[] array, Object object) {
      int index;
      if ((index = GameCanvas.indexOf(array, object, 0)) >= 0) {
         array[index] = null;
      }
      return index;
   }

   private static void resetTracked() {
      for (int slot = 0; slot < 10; ++slot) {
         GameCanvas.trackedObjects[slot] = null;
         GameCanvas.trackedStates[slot] = 0;
      }
   }

   /**
    * Every occupied slot becomes stale until markActive claims it again; empty slots go back to 0.
    */
   private static void markAllTracked() {
      for (int slot = 0; slot < 10; ++slot) {
         if (GameCanvas.trackedObjects[slot] != null) {
            GameCanvas.trackedStates[slot] = -1;
            continue;
         }
         GameCanvas.trackedStates[slot] = 0;
      }
   }

   private static void markStale(Object object) {
      if (object == null) {
         return;
      }
      int slot;
      if ((slot = GameCanvas.indexOf(trackedObjects, object, 0)) >= 0) {
         trackedStates[slot] = -1;
      }
   }

   private static void markActive(Object object) {
      if (object == null) {
         return;
      }
      int slot;
      if ((slot = GameCanvas.indexOf(trackedObjects, object, 0)) < 0) {
         slot = GameCanvas.trackObject(object);
      }
      GameCanvas.trackedStates[slot] = 1;
   }

   /**
    * Returns the first stale slot whose object fits kind: 0 a Hero in state 6 or 10, 1 a Sprite, 2
    * any other Hero, 3 an int array. Active slots are never returned.
    */
   private static Object findTracked(int kind) {
      for (int slot = 0; slot < 10; ++slot) {
         if (GameCanvas.trackedStates[slot] != -1) continue;
         switch (kind) {
            case 0: {
               if (!(trackedObjects[slot] instanceof Hero) || ((Hero)trackedObjects[slot]).state != 6 && ((Hero)trackedObjects[slot]).state != 10) break;
               return trackedObjects[slot];
            }
            case 1: {
               if (!(trackedObjects[slot] instanceof Sprite)) break;
               return trackedObjects[slot];
            }
            case 2: {
               if (!(trackedObjects[slot] instanceof Hero) || ((Hero)trackedObjects[slot]).state == 6 || ((Hero)trackedObjects[slot]).state == 10) break;
               return trackedObjects[slot];
            }
            case 3: {
               if (!(trackedObjects[slot] instanceof int[])) break;
               return trackedObjects[slot];
            }
            default: {
               // This throw is reached only at a stale slot, so an unknown kind with no stale
               // slots simply returns null.
               throw new IllegalArgumentException(new StringBuffer().append("unavailable type:").append(kind).toString());
            }
         }
      }
      return null;
   }

   /**
    * A newly stored object is marked stale; one already active keeps state 1.
    */
   private static int trackObject(Object object) {
      if (object == null) {
         return -1;
      }
      int slot = GameCanvas.storeInArray(trackedObjects, object);
      if (GameCanvas.trackedStates[slot] != 1) {
         GameCanvas.trackedStates[slot] = -1;
      }
      return slot;
   }

   private static void initScores() {
      // Match state is reset before the score arrays are replaced.
      GameCanvas.resetMatchState();
      // Room for 3 sets of 100 points, each holding a value per side.
      scoreHistory = new byte[3][100][2];
      setScores = new byte[3][2];
      gameScores = new byte[2];
      setsToPlay = 1;
      gamesWon = 0;
   }

   private static void applySettings() {
      // Setting 2 of 0 gives 2 games per set; setting 3 of 1 gives 3 sets to play.
      gamesPerSet = matchSettings[2] + 2;
      setsToPlay = 2 * matchSettings[3] + 1;
      doubles = matchSettings[0] != 0;
      matchPhase = 1;
   }

   private static void initSprites() {
      // prepareMatch runs before applySettings, which reads matchSettings and sets doubles.
      GameCanvas.prepareMatch();
      GameCanvas.applySettings();
      opponentSprites = new SpriteSheet[2];
      opponentSprites[0] = new SpriteSheet();
      opponentSprites[1] = new SpriteSheet();
      effectSprites = new SpriteSheet();
   }

   private static void processBall(Hero hero) {
      // During a live rally the ball is handled directly; otherwise control passes to the unit
      // that should act next.
      if (rallyState == 5 && !GameCanvas.isPointOver()) {
         GameCanvas.handleRallyBall(hero);
         return;
      }
      GameCanvas.selectIfActive(GameCanvas.getActiveUnit());
   }

   private static Unit getActiveUnit() {
      Unit unit = playerUnit;
      // Screen 35 always returns the player's unit.
      if (35 != currentScreen) {
         if (activeSide == opponentUnit.topSide) {
            unit = opponentUnit;
         }
         // In doubles, a unit not marked as chasing is replaced by its team mate.
         if (doubles && !unit.chasing) {
            unit = GameCanvas.partnerOf(unit);
         }
      }
      return unit;
   }

   private static void selectIfActive(Unit unit) {
      // No unit is given control while rallyState is 2.
      if (rallyState != 2) {
         GameCanvas.controlUnit(unit);
      }
   }

   /**
    * Expects effectSprites and ballSprites to be loaded, as they are released without a null
    * check; each sheet is released before its field is nulled.
    */
   private static void releaseMatchResources() {
      GameCanvas.clearTexts(2);
      for (int index = 0; index < playerSprites.length; ++index) {
         if (null != playerSprites[index]) {
            playerSprites[index].release(true);
            playerSprites[index] = null;
         }
      }
      playerSprites = null;
      for (int index = 0; index < opponentSprites.length; ++index) {
         if (null != opponentSprites[index]) {
            opponentSprites[index].release(true);
            opponentSprites[index] = null;
         }
      }
      opponentSprites = null;
      effectSprites.release(true);
      effectSprites = null;
      ballSprites.release(true);
      ballSprites = null;
      backgroundImage = null;
      courtImage = null;
   }

   private static int serverSideIndex() {
      // 0 when the server is on the player's side, 1 otherwise; used as the statistics column.
      if (playerUnit.topSide == server.topSide) {
         return 0;
      }
      return 1;
   }

   public static void endPoint() {
      if (doubles) {
         lastHitter = null;
      }
      // scoringPhase picks row 0 or row 4 for the serving side's count.
      if (scoringPhase == 0) {
         statistics[0][GameCanvas.serverSideIndex()]++;
      } else {
         statistics[4][GameCanvas.serverSideIndex()]++;
      }
      pointStreak = 0;
      rallyLength = 0;
      // The ball goes to the server before the score is updated and announced, then is reset and
      // placed, leaving the rally in state 5.
      server.attachBall(ball);
      GameCanvas.updateScore(server);
      GameCanvas.announceScore(server);
      ball.reset();
      GameCanvas.placeBall(ball);
      rallyState = 5;
   }

   public static void checkNet(Hero hero) {
      int zone;
      // The body runs when ballZone reports 2.
      if (((zone = GameCanvas.ballZone(hero)) == 2 || zone == 1) && zone == 2) {
         if (hero.velocityZ > 0) {
            // Puts the ball 200 away from the 17685 depth that onBounce uses to split the sides:
            // below it when velocityZ is positive, above it otherwise.
            hero.setDepth(17485);
         } else {
            hero.setDepth(17885);
         }
         // velocityY is cut to a fifth while velocityX and velocityZ are zeroed before onNetHit
         // runs.
         hero.velocityY /= 5;
         hero.velocityX = 0;
         hero.velocityZ = 0;
         GameCanvas.onNetHit();
      }
   }

   public static void onBounce(Hero hero, int x, int y, int depth) {
      // Bounces after the point is decided are ignored.
      if (GameCanvas.isPointOver()) {
         return;
      }
      // With activeSide false the bounce must be at depth 17685 or less, with it true at 17685 or
      // more; otherwise onWrongSide ends it.
      if (!activeSide && depth > 17685 || activeSide && depth < 17685) {
         GameCanvas.onWrongSide();
         return;
      }
      // A second bounce is handled before the out check runs.
      if (hero.bounceCount > 1) {
         GameCanvas.onDoubleBounce();
         return;
      }
      // A bounce is recorded only while the ball still moves and getServeState returns 5, and it
      // is recorded even after onOut.
      if ((hero.velocityY != 0 || hero.velocityZ != 0) && GameCanvas.getServeState() == 5) {
         boolean out;
         if (out = GameCanvas.isOut(x, depth)) {
            GameCanvas.onOut();
         }
         GameCanvas.recordBounce(x, depth);
      }
   }

   // Decides which of two team mates goes for the ball; the other one gets the opposite role.
   private static void assignChaser(Unit unit) {
      Unit partner = GameCanvas.partnerOf(unit);
      Unit front = unit;
      Unit back = partner;
      // The front mate has the smaller depth on the top side and the larger depth on the bottom
      // side.
      if (unit.topSide && ((Hero)unit).depth > ((Hero)partner).depth || !unit.topSide && ((Hero)unit).depth < ((Hero)partner).depth) {
         front = partner;
         back = unit;
      }
      // On the first hit the back mate always chases.
      if (hitCount > 1) {
         int frontDepth = ((Hero)front).depth;
         int backDepth = ((Hero)back).depth;
         int ballDepth = ball.depth;
         int landingDepth = ball.path[ball.path.length - 1][1];
         // If the ball is already beyond the front mate's depth, the back mate takes it.
         if (unit.topSide && frontDepth < ballDepth || !unit.topSide && frontDepth > ballDepth) {
            front.chasing = false;
         } else if (unit.topSide && landingDepth < backDepth || !unit.topSide && landingDepth > backDepth) {
            int landingX = ball.path[ball.path.length - 1][0];
            int frontDx = front.x - ball.xAtDepth(frontDepth);
            int frontDz = 0;
            // Front measures to the landing point only if it lands before its depth; otherwise it
            // measures sideways to the ball's path at its depth.
            if (front.topSide && landingDepth < frontDepth || !front.topSide && landingDepth > frontDepth) {
               frontDx = front.x - landingX;
               frontDz = frontDepth - landingDepth;
            }
            int backDx = back.x - landingX;
            int backDz = backDepth - landingDepth;
            if (frontDx * frontDx + frontDz * frontDz <= backDx * backDx + backDz * backDz) {
               front.chasing = true;
            } else {
               front.chasing = false;
            }
         } else {
            front.targetX = ball.xAtDepth(frontDepth);
            back.targetX = ball.xAtDepth(backDepth);
            int distance;
            // The first 1600 of sideways distance is treated as free.
            if ((distance = abs(front.targetX - front.x) - 1600) < 0) {
               distance = 0;
            }
            int runTime = distance / Unit.speeds[0];
            int ballTime;
            // Front chases when the ball's remaining time minus its run time at speeds[0] still
            // scales to at least 1. Otherwise the mate with the smaller sideways run per unit of
            // depth gap chases, compared by cross-multiplying.
            if (scaleDown((ballTime = (ballDepth - frontDepth) / ball.velocityZ) - runTime) >= 1) {
               front.chasing = true;
            } else if (abs(frontDepth - ballDepth) * abs(back.targetX - back.x) > abs(backDepth - ballDepth) * abs(front.targetX - front.x)) {
               front.chasing = true;
            } else {
               front.chasing = false;
            }
         }
      } else {
         front.chasing = false;
      }
      // Exactly one of the two ends up chasing.
      back.chasing = !front.chasing;
   }

   private static void showMessage(String message) {
      // A message already pending is kept; newer ones are dropped until it is cleared.
      if (GameCanvas.pendingMessage == null) {
         GameCanvas.pendingMessage = message;
         GameCanvas.messageTime = tick;
      }
   }

   private static void prepareReceivers(Unit hitter) {
      // The rally advances before the receivers are set up.
      GameCanvas.advanceRally();
      if (activeSide == GameCanvas.playerUnit.topSide) {
         GameCanvas.playerUnit.startReceive();
      } else {
         opponentUnit.startReceive();
      }
      if (GameCanvas.doubles) {
         // Only a hitter on the player's team is remembered.
         if (hitter.topSide == GameCanvas.playerUnit.topSide) {
            GameCanvas.lastHitter = hitter;
         }
         Unit partner = playerPartner;
         if (activeSide != GameCanvas.playerUnit.topSide) {
            partner = opponentPartner;
         }
         // The partner on the receiving side also prepares, then assignChaser picks which of the
         // pair goes for the ball.
         partner.startReceive();
         GameCanvas.assignChaser(partner);
      }
   }

   private static void onHit(Unit unit) {
      // View bounds use activeSide as it was before the flip below: by side during a live rally,
      // by server side and serve half otherwise.
      if (GameCanvas.rallyState == 5) {
         if (GameCanvas.doubles) {
            if (activeSide) {
               GameCanvas.setViewBounds(0, 0, 4, 2);
            } else {
               GameCanvas.setViewBounds(0, 2, 4, 4);
            }
         } else if (activeSide) {
            GameCanvas.setViewBounds(1, 0, 3, 2);
         } else {
            GameCanvas.setViewBounds(1, 2, 3, 4);
         }
      } else if (server.topSide) {
         if (server.serveRight) {
            GameCanvas.setViewBounds(1, 1, 2, 2);
         } else {
            GameCanvas.setViewBounds(2, 1, 3, 2);
         }
      } else if (server.serveRight) {
         GameCanvas.setViewBounds(2, 2, 3, 3);
      } else {
         GameCanvas.setViewBounds(1, 2, 2, 3);
      }
      // The receiving side becomes the one opposite the hitter.
      activeSide = !unit.topSide;
      // Both aim values and the turn timer are reset for the new side.
      aimY = -118850;
      aimX = -118850;
      turnTimer = 0;
      // With one hit already counted, a controlled unit, or in doubles any unit other than the
      // designated receiver, triggers onReceiveFault.
      if (hitCount == 1 && (unit.controlled || GameCanvas.doubles && unit != GameCanvas.receiverOf(server))) {
         GameCanvas.onReceiveFault();
      }
      hitCount = hitCount + 1;
      totalHits = totalHits + 1;
   }

   public static SpriteSheet getSprite(boolean player, int index) {
      if (player) {
         return GameCanvas.playerSprites[index];
      }
      return GameCanvas.opponentSprites[index];
   }

   /**
    * Receivers pair crosswise, player with opponent and partner with partner. In doubles with
    * servingPartner 1 the result swaps to its team mate, so a serving playerUnit then faces
    * opponentPartner.
    */
   public static Unit receiverOf(Unit unit) {
      Unit receiver = null;
      if (unit == playerUnit) {
         receiver = opponentUnit;
      } else if (unit == opponentUnit) {
         receiver = playerUnit;
      } else if (GameCanvas.doubles) {
         if (unit == playerPartner) {
            receiver = opponentPartner;
         } else {
            receiver = playerPartner;
         }
      }
      if (GameCanvas.doubles && servingPartner == 1) {
         receiver = GameCanvas.partnerOf(receiver);
      }
      return receiver;
   }

   public static Unit partnerOf(Unit unit) {
      // The team is found by matching the player's topSide, and the other member of that team is
      // returned.
      if (unit.topSide == playerUnit.topSide) {
         if (unit == playerUnit) {
            return playerPartner;
         }
         return playerUnit;
      }
      if (unit == opponentUnit) {
         return opponentPartner;
      }
      return opponentUnit;
   }

   private static void updateServer() {
      activeSide = server.topSide;
      // In scoring phase 0 the serve half flips once any score is recorded for the current point,
      // and in doubles the serving partner alternates too; at 0 and 0 nothing changes.
      if (GameCanvas.scoringPhase == 0 && (GameCanvas.scoreHistory[GameCanvas.setIndex][GameCanvas.pointIndex][0] != 0 || GameCanvas.scoreHistory[GameCanvas.setIndex][GameCanvas.pointIndex][1] != 0)) {
         server.serveRight = !server.serveRight;
         if (GameCanvas.doubles) {
            servingPartner = 1 - servingPartner;
         }
      }
   }

   private static void resetPositions() {
      GameCanvas.playerUnit.resetPosition();
      opponentUnit.resetPosition();
      if (GameCanvas.doubles) {
         playerPartner.resetPosition();
         opponentPartner.resetPosition();
      }
      // Rally state is reset after all units are back in place.
      GameCanvas.resetRallyState();
   }
}
