/*
 * Runs the whole game on one canvas. A worker thread repaints about every 83 ms, and each paint
 * draws the current screen into a 128x128 off-screen image, clears the frame's one-shot input and
 * copies the image to the display. The number in screen drives the menu flow through splash, sound
 * prompt, title, mode menu, setup rows, team pick, bracket, help and loading, and screen 11 hands
 * every frame to updateMatch, which runs a match through its own screenState. Key presses and
 * soft commands become bits in shared masks that handlers read only during the frame they arrive.
 * Strings and images come from packed resource files; most state is static and shared by menu and
 * match code, so loaders and screens rely on the order the state machine calls them in.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The single instance is also stored in instance so that static helpers can add and remove its
 * soft commands; paint, the run loop and the command listener all live here.
 */
public final class Game extends Canvas implements Runnable, CommandListener
{

    /**
     * Ten team names; a team id anywhere in the game is an index into this array, and drawTeamIcon
     * uses the same id to pick a cell from the icon sheet.
     */
    public static final String[] teamNames = {
        "TANERER", "GUZIN", "CHEWILL", "BRACK", "BRENNAN", "RICKINS", "GOSNET", "ROCIA", "PARSSI", "KARS"
    };

    /**
     * Five ratings from 1 to 5 per team id: drawTeamRatings paints rating r as r highlighted bars
     * out of five, the home controller gets its row unchanged, and teamSkills adds ratingAdjust to
     * a row for the away controller.
     */
    public static final int[][] teamRatings = {
        {5, 4, 4, 4, 5},
        {4, 5, 5, 3, 3},
        {4, 4, 3, 5, 3},
        {4, 3, 3, 4, 4},
        {3, 4, 5, 4, 3},
        {3, 5, 5, 4, 3},
        {5, 2, 4, 3, 3},
        {4, 4, 3, 4, 3},
        {5, 3, 3, 4, 5},
        {3, 5, 3, 3, 2},
        {5, 3, 3, 4, 5}};

    /**
     * Second rating set per team; teamSkills adds aiRatingAdjust to a row and the result goes to
     * the computer-run away controller through setSettings.
     */
    public static final int[][] teamAiRatings = {
        {4, 3, 4, 5, 3},
        {4, 3, 3, 3, 3},
        {3, 4, 3, 5, 2},
        {4, 3, 3, 4, 3},
        {3, 3, 4, 3, 5},
        {3, 3, 5, 2, 2},
        {3, 3, 3, 5, 3},
        {4, 4, 2, 4, 4},
        {4, 4, 5, 5, 2},
        {3, 3, 3, 2, 3}};

    /**
     * teamSkills adds row 0 or row 1 to a teamRatings row, chosen by setup row 0, then clamps each
     * value to 1..5; team 1 with row 0 gives {4,5,5,3,3} + {-1,-5,-5,-1,-1} = {3,0,0,2,2}, clamped
     * to {3,1,1,2,2}.
     */
    public static final int[][] ratingAdjust = new int[][] {
        {-1, -5, -5, -1, -1},
        {-2, -2, -2, 0, 0}};

    /**
     * Same role as ratingAdjust for teamAiRatings; row 1 adds one to every rating before the clamp,
     * so a rating of 5 stays 5.
     */
    public static final int[][] aiRatingAdjust = new int[][] {
        {-5, -1, -2, -5, -5},
        {1, 1, 1, 1, 1}};

    /**
     * Set on screen 1 and dropped as soon as the splash ends so its memory can be reclaimed.
     */
    static Image splashImage;
    private static Game instance;
    /**
     * 128x128 off-screen image every frame draws into; paint copies it to the display in a single
     * drawImage call.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    /**
     * Graphics of that off-screen image; drawScreen and the loading meter in showLoading draw
     * through it.
     */
    public static Graphics activeGraphics;
    private static Command leftCommand;
    private static Command rightCommand;
    private static Command okCommand;
    private static Command backCommand;
    private static Command selectCommand;
    private static Command cancelCommand;
    private static Command infoCommand;
    /**
     * Placeholder put on a soft key that has nothing to do; commandAction drops it without setting
     * any key bit.
     */
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    /**
     * Set by showNotify; updateMatch opens the pause menu on the next frame, and the loaders
     * clear it.
     */
    private static boolean showPending;
    /**
     * When true, the next openModeMenu starts the menu tune; openModeMenu then clears it, so
     * later visits stay quiet unless it is set again.
     */
    static boolean menuTunePending;
    /**
     * End of the help page being measured; handleHelp rewinds it after drawing so a redraw
     * measures the same page.
     */
    private static int textOffset;
    /**
     * Start of the last help page, recorded once no newline remains; 0 while more pages follow.
     */
    private static int pageStart;
    private static String helpText;
    /**
     * Index of the message body being shown, stepped by fire up to lastMessagePage; the setup
     * screens reset it to 0.
     */
    private static int messagePage;
    /**
     * String of table 0 drawn as the heading of a message screen; the body is string messageBase +
     * messagePage.
     */
    private static int messageId;
    private static int lastMessagePage;
    private static int messageBase;
    /**
     * handleTeamSelect stores the team cursor here whenever it moves, and the value is passed to
     * applyPalette when a pick is confirmed.
     */
    static int paletteTeam;
    private static Image iconSheet;
    private static Image headerImage;
    private static Image buttonImage;
    /**
     * x,y in pixels of the bracket point reached by the selected team in the previous round;
     * drawBracket writes it and handleBracket zeroes it before each draw.
     */
    private static int[] markerPos = new int[2];
    /**
     * Set when fire starts the bracket reveal animation; while set, both soft key labels are
     * hidden and back is ignored.
     */
    private static boolean revealStarted;
    /**
     * Set by drawBracket once the animated line of the current round has reached its full length.
     */
    private static boolean revealDone;
    /**
     * Set when a bracket match ends; handleBracket plays one tune for it and clears it.
     */
    static boolean bracketTunePending;
    /**
     * Length in pixels of the animated bracket line; every drawBracket level that draws adds one,
     * so it grows by three per frame.
     */
    private static int revealProgress;
    /**
     * Offsets read from the header of the open pack; the last one only marks the end of the
     * previous entry, so there are resourceCount - 1 entries.
     */
    static int resourceCount;
    /**
     * Next entry the stream is positioned at when a pack is read in streaming mode; readInto can
     * only move forward from it.
     */
    static int resourceCursor;
    static int[] resourceOffsets;
    /**
     * Every entry of the open pack when it was loaded in full; null in streaming mode or after
     * closeResource.
     */
    static byte[][] resourceData;
    static DataInputStream resourceStream;
    /**
     * Five string tables. rawResources and resourceSeparators only hold data during storeResource;
     * resourceStrings keeps the decoded strings that getString serves.
     */
    private static byte[][] rawResources = new byte[5][];
    private static short[][] resourceSeparators = new short[5][];
    static String[][] resourceStrings = new String[5][];
    /**
     * Seeded from the clock, so every run draws different teams, slots and outcomes.
     */
    private final static Random random = new Random(System.currentTimeMillis());
    /**
     * Filled by countWins for the stats screen: rounds won by each side in the current half, then
     * points won by each side.
     */
    public static int[] statistics = new int[32];
    public static int[] scratchVelocity = new int[8];
    public static int[] scratchPosition = new int[8];
    /**
     * paint and run stop working once this is false.
     */
    public static boolean running;
    private static Thread gameThread;
    /**
     * Incremented once per painted frame; it is the clock for blinking text, notice timing, the
     * scoreboard banner and the fade.
     */
    public static int frameCounter;
    /**
     * Step counter of runLoadStep; handleTeamSelect also reuses it as the first entry of its
     * four-entry scrolling window.
     */
    private static int loadPhase;
    /**
     * Screen entered when the loading screen finishes.
     */
    private static int nextState;
    private static Image titleBackground;
    /**
     * Holds the /d2 graphics loaded in runLoadStep phase 5; resetResources drops it so the next
     * menu load rebuilds it.
     */
    private static Effect teamSheet;
    public static Effect teamPalettes;
    /**
     * Bits set by key or command presses since the last frame; latchInput clears them after every
     * paint.
     */
    private static int pressedKeys;
    /**
     * Bits of keys currently down; kept across frames until the key is released.
     */
    private static int heldKeys;
    /**
     * Bits released since the last frame; latchInput removes them from heldKeys.
     */
    private static int releasedKeys;
    /**
     * Released bits that were down at the time of release; read through isReleased.
     */
    private static int releasedMask;
    /**
     * Top-level state read by drawScreen; 11 means a match is running.
     */
    private static int screen;
    /**
     * Mode menu index plus 2, so 2..8.
     */
    public static int gameMode;
    private static long splashStartTime;
    /**
     * Choice index per setup row: row 0 gives the away mode 22..24 for teamSkills, row 1 gives
     * winTarget = value + 2, row 2 gives halfCount = 2 * value + 1, and row 3 is the color theme.
     */
    public static int[] menuSelections = new int[4];
    /**
     * Choice labels for the four setup rows, built in runLoadStep phase 3 and dropped by
     * resetResources.
     */
    private static String[][] menuItems;
    public static int scrollIndex = 0;
    public static int menuCursor;
    /**
     * Indexes that updateMenuList steps over when the cursor moves; handleTeamSelect puts the
     * first pick here so it cannot also be picked as the opponent.
     */
    private static int[] skippedItems;
    public static String[] menuOptions;
    public static String menuTitle;
    /**
     * Key masks that move the list cursor backward or forward, chosen by setMenu from its flags.
     */
    private static int prevMask;
    private static int nextMask;
    private static Sprite preloadSprite;
    /**
     * First team chosen in the two-pick flow; -1 while the first pick is still open.
     */
    private static int pendingChoice;
    public static int homeTeam;
    public static int awayTeam;
    /**
     * False while the bracket is only previewed after the team pick, true once the bracket is
     * shown between bracket matches.
     */
    private static boolean bracketActive = false;
    /**
     * Bracket position 0..7 of the player's team; -1 until chosen.
     */
    public static int selectedSlot;
    /**
     * Team id per bracket position, -1 for an empty position.
     */
    public static int[] selectedTeams = new int[8];
    /**
     * Three rounds of 8, 4 and 2 entries. Entries 2k and 2k+1 of a round form one pairing whose
     * higher value wins, and that winner occupies entry k of the next round.
     */
    public static int[][] bracketScores = new int[][] {
        {0, 0, 0, 0, 0, 0, 0, 0},
        {0, 0, 0, 0},
        {0, 0}
    };

    /**
     * Round the player's team plays next; 3 means every round was won.
     */
    public static int bracketRound;
    public static int teamCount;
    public static int[] teamChoice = new int[4];
    /**
     * Menu screens repaint only when this is set, because the back buffer keeps the previous
     * frame.
     */
    public static boolean redrawNeeded;
    /**
     * True between hideNotify and showNotify; a running match opens its pause menu while it is
     * set.
     */
    public static boolean hidden;
    /**
     * Whether music may play at all; playMusic returns at once while it is false.
     */
    public static boolean soundFlag = false;
    static Player[] musicPlayers = null;
    static Player currentPlayer = null;
    /**
     * hintPattern per [zoneIndexX][zoneIndexY], looked up by setShotHint; drawShotHint turns the
     * value into which bars to paint.
     */
    public static final int[][] hintPatterns = new int[][] {
        {0, 2, 3, 2, 0},
        {5, 4, 3, 4, 7},
        {1, 5, 3, 7, 1},
        {5, 6, 3, 6, 7},
        {0, 2, 3, 2, 0}
    };
    /**
     * Field fill color per colorTheme 0..2, also used for the box behind the shot hint.
     */
    public static final int[] courtColors = {15692642, 3705526, 7978536};
    /**
     * Five line positions along z in world units; setZone picks two of them as a zone's top and
     * bottom, and the middle value 18300 is also the dividing line that netHitKind and
     * checkBounce test.
     */
    public static final int[] courtLinesZ = {6415, 11900, 18300, 24700, 30185};
    /**
     * Five line positions along x in world units; setZone picks two of them as a zone's left and
     * right edges.
     */
    public static final int[] courtLinesX = {3660, 4970, 9085, 13200, 14510};
    /**
     * Labels for 0..3 points in a round, indexed by point count in describeScore and
     * drawScoreboard.
     */
    public static final String[] scoreNames = {"0", "15", "30", "40"};

    /**
     * Frames added to the wait after a point: drawFlash sets 24 while a flash text is up, and
     * updateInput clears it.
     */
    private int flashWaitTicks;
    /**
     * Frames added to the wait after the deciding point (20); drawNotice also cycles three texts
     * while it is above 0.
     */
    private int noticeExtra;
    /**
     * Shot-hint pattern from hintPatterns, or 1 or 2 from setShotHint; 0 hides the hint.
     */
    private int hintPattern;
    private int hintVelX;
    private int hintVelZ;
    /**
     * Indexes into courtLinesX and courtLinesZ of the zone edges nearest to the last target, set by
     * updateZone.
     */
    private int zoneIndexX;
    private int zoneIndexY;
    /**
     * Pool of up to 12 bodies updated every frame in state 2 or 5; addToPool reuses a matching
     * entry or the first null one and throws when all are taken.
     */
    protected Physics[] pieces;
    /**
     * Projection constants from setProjection: projDepthBase is added to every depth term and
     * cameraScale multiplies both projected coordinates.
     */
    public static int projDepthBase;
    public static int cameraScale;
    /**
     * Slopes from curveCubic and curveQuad of the angle passed to setProjection, used by
     * projectPoint.
     */
    private static long projScaleA = 0L;
    private static long projScaleB = 0L;
    protected static boolean cameraLocked;
    /**
     * Rest scroll position (9, 0) set by initCamera; resetCamera returns the view to it.
     */
    protected static int cameraX;
    protected static int cameraY;
    /**
     * Scroll offset into the court image; viewX stays in 0..18 because the image is 146 pixels
     * wide and the screen 128.
     */
    protected static int viewX;
    protected static int viewY;
    /**
     * Per-step pan added to the view every viewStep frames by updateCameraPan; updateCameraSwing
     * zeroes both each frame.
     */
    protected static int viewDY;
    protected static int viewDX;
    protected static int viewStep;
    /**
     * Scroll wanted because of the ball's sideways swings, set by updateCameraBall.
     */
    private static int ballScrollTarget;
    /**
     * Scroll wanted to keep the home side on screen, set by updateCameraSide.
     */
    private static int sideScrollTarget;
    /**
     * Sign of the last sideways velocity the camera reacted to; a ball moving the other way resets
     * ballScrollTarget.
     */
    private int cameraSwing;
    private int[] prevBallCoord = new int[2];
    private int[] ballCoord = new int[2];
    private int[] sideCoord = new int[2];
    /**
     * Projected positions of the two far corners, computed once by initCamera; toScreen scales
     * every point against them.
     */
    static int[] refCornerA = new int[2];
    static int[] refCornerB = new int[2];
    protected Physics ball;
    protected CarController homeSide;
    public Effect[] homePages;
    public Effect spriteSheet;
    public Effect netPage;
    public static Effect overlayPage;
    protected static int colorTheme;
    /**
     * Floor damping in percent for the court surface of the theme, read from string table 4 by
     * buildCourt the first time, while surfaceDampX is still 0. Physics damps the vertical speed
     * of a bounce by surfaceDampY and the x and z speeds of a floor hit by surfaceDampX and
     * surfaceDampZ.
     */
    public int surfaceDampY = 35;
    public int surfaceDampZ = 0;
    public int surfaceDampX = 0;
    private CarController awaySide;
    private CarController[] sides;
    /**
     * Set by setupTurn to the opposite of the hitting side's mirrored flag, and by syncSide to the
     * serving side's flag; checkBounce and resolvePoint compare it with homeSide.mirrored.
     */
    private boolean sideFlag;
    /**
     * Serving side, whose turn starts each round; advanceRound swaps it.
     */
    private CarController serverSide;
    /**
     * Match sub-state read by updateMatch: 2 before play, 5 in play, 7 stats, 8 result, 9 pause
     * menu, 10 message, 11 and 12 prompts, 13 fade-in.
     */
    public static int screenState;
    /**
     * State restored when the pause menu closes.
     */
    private int previousState;
    private Effect[] awayPages;
    /**
     * Signed distance from the target to the nearest zone line on each axis, set by updateZone;
     * -118850 means no target yet.
     */
    private int zoneDistY;
    private int zoneDistX;
    /**
     * Shots since startRound; a point resolved while it is 1 or less goes through the faultCount
     * branch of resolvePoint.
     */
    private int shotCount;
    /**
     * Shots in the whole match; resetScores zeroes it.
     */
    private int matchShotCount;
    /**
     * Bit flags of the pending point: 1 net, 2 out, 4 wrong half, 8 serve hit, 16 second bounce.
     */
    private int pointFlags;

    /**
     * Frame on which the last point was resolved; 0 means none, which hides the shot hint.
     */
    private int pointFrame;
    /**
     * Step counter of loadMatchStep, reset to 0 by initMatchData.
     */
    private static int loadStep;
    /**
     * Zone edges as indexes into courtLinesX (left, right) and courtLinesZ (top, bottom), set by
     * setZone.
     */
    private int zoneLeft;
    private int zoneBottom;
    private int zoneRight;
    private int zoneTop;
    /**
     * Output of countWins used to write bracket results: rounds won, then points, per side.
     */
    private int[] scoreBuffer = new int[8];
    /**
     * Rounds needed to win one half: setup row 1 plus 2.
     */
    private int winTarget;
    /**
     * Number of halves: setup row 2 gives 1 or 3, and a match needs (halfCount + 1) / 2 half
     * wins.
     */
    private static int halfCount;
    public static Effect fontRenderer;
    /**
     * Points per [half][round][side], side 0 being home; sized 3 x 10 x 2.
     */
    private static byte[][][] roundScores;
    /**
     * Rounds won per [half][side].
     */
    private static byte[][] halfWins;
    /**
     * Halves won per side.
     */
    private static byte[] halvesWon;
    private int roundIndex;
    private int halfIndex;
    /**
     * Counts faults, failed serves at the start of a round; the second one in resolvePoint gives
     * the point away, and a scored point resets it.
     */
    private int faultCount;
    private boolean matchOver;
    private String noticeText;
    private String statusText;
    private String flashText;
    private int flashFrame;
    /**
     * Set whenever the score changes; drawScoreboard paints its bar only while it is set.
     */
    private boolean redrawBar;

    /**
     * Banner counter for drawScoreboard: climbs to 5, turns negative when the banner should close,
     * climbs back to 0 and then becomes -118850, meaning hidden.
     */
    private int bannerFrame;
    /**
     * frameCounter value when the round started; the scoreboard banner closes 36 frames later.
     */
    private long roundStartTick;

    /**
     * 1 while a flash text is up; pausing and the point notice both wait for it to clear.
     */
    private int flashVisible;
    /**
     * Times in this round the receiving side came one point from taking it (status text 18 of
     * table 2); advanceRound zeroes it.
     */
    private int breakPointCount;
    /**
     * Per-side counters by row: 0 or 4 plays (4 after a failed start), 1 or 5 long plays or
     * points, 3 or 7 points by the playing side, 2 or 6 immediate wins, 8 points given away after
     * two failed starts.
     */
    private int[][] matchStats = new int[9][2];
    /**
     * Set at the start of drawField and cleared once the ball is drawn, so it is painted only once
     * per frame.
     */
    private boolean drawBall;
    private Image courtImage;

    /**
     * Rows of the black fade bars: everything above fadeTop and below fadeBottom is blacked out
     * while screenState is 13.
     */
    private static int fadeTop;
    private static int fadeBottom;
    /**
     * Scratch arrays handed to the Effect loaders: source images, their resource ids, and an x, y,
     * width, height layout per image.
     */
    public static Image[] loadedImages;
    public static int[] imageIds;
    public static int[][] frameLayout;

    static
    {
        int[][] spareRatings = {{4, 2, 2, 2, 3}, {2, 4, 3, 2, 2}, {2, 2, 2, 4, 3}};
        int[] optionFlags = {0, 0, 1, 0, 0, 0, 0};
        int[][] buttonRects = {{73, 30, 31, 24}, {106, 30, 48, 24}, {156, 30, 31, 24}, {42, 23, 12, 29}, {206, 23, 12, 29},
                {9, 137, 21, 16}, {224, 116, 21, 16}};
    }

    /**
     * Registers for commands, marks the loop as running and starts at screen 1 before building the
     * back buffer and thread; a failed startup is printed, not thrown.
     */
    public Game()
    {
        setCommandListener(this);
        running = true;
        screen = 1;
        instance = this;
        try
        {
            // Must follow the assignment of instance, because the new thread's first paint reaches
            // setCommands, which uses it.
            startup();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void startup()
            throws Exception
    {
        backBuffer = Image.createImage(128, 128);
        backBufferGraphics = backBuffer.getGraphics();
        activeGraphics = backBufferGraphics;
        redrawNeeded = false;
        frameCounter = 0;
        clearInput();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Soft commands become key bits: the left command sets 32768 and the right one 65536, the bit
     * every screen checks for back or cancel. Both commands are then removed and their fields
     * nulled, so the next setCommands call sees a change and adds them again.
     */
    public final void commandAction(Command c, Displayable arg1)
    {
        if (c == null)
        {
            return;
        }
        // A blank placeholder on either key does nothing and keeps its command on screen.
        if ((c == leftCommand) && (leftCommand == blankCommand))
        {
            return;
        }
        if ((c == rightCommand) && (rightCommand == blankCommand))
        {
            return;
        }
        if ((c == leftCommand) && (leftCommand != blankCommand))
        {
            pressedKeys |= 32768;
        }
        else if ((c == rightCommand) && (rightCommand != blankCommand))
        {
            pressedKeys |= 65536;
        }
        if (leftCommand != null)
        {
            instance.removeCommand(leftCommand);
            leftCommand = null;
        }
        if (rightCommand != null)
        {
            instance.removeCommand(rightCommand);
            rightCommand = null;
        }
        // Removing commands triggers a collection request on every command press.
        System.gc();
    }

    /**
     * Screens call this every frame with the pair they want; when the pair is unchanged it returns
     * at once, and only a different pair removes the old commands and adds the new ones. A null
     * argument leaves that key empty.
     */
    private static void setCommands(Command leftCmd, Command rightCmd)
    {
        if ((leftCmd == leftCommand) && (rightCmd == rightCommand))
        {
            return;
        }
        if (leftCommand != null)
        {
            instance.removeCommand(leftCommand);
        }
        if (rightCommand != null)
        {
            instance.removeCommand(rightCommand);
        }
        leftCommand = leftCmd;
        rightCommand = rightCmd;
        if (leftCmd != null)
        {
            instance.addCommand(leftCmd);
        }
        if (rightCmd != null)
        {
            instance.addCommand(rightCmd);
        }
    }

    /**
     * Swaps direction codes in pairs, 1 with 3, 2 with 4, 5 with 8 and 6 with 7, and returns 0, 9
     * and any other value unchanged; readDirection uses it when the home side is not mirrored.
     */
    public static int rotateDirection(int i)
    {
        int result = i;
        if (i == 3)
        {
            result = 1;
        }
        else if (i == 8)
        {
            result = 5;
        }
        else if (i == 7)
        {
            result = 6;
        }
        else if (i == 6)
        {
            result = 7;
        }
        else if (i == 5)
        {
            result = 8;
        }
        else if (i == 1)
        {
            result = 3;
        }
        else if (i == 4)
        {
            result = 2;
        }
        else if (i == 2)
        {
            result = 4;
        }
        return result;
    }

    /**
     * Draws the current screen into the back buffer, then drops this frame's presses and releases,
     * counts the frame and copies the buffer to the display. If drawing throws, the copy and
     * latchInput are skipped, so the same presses are still pending next frame.
     */
    protected final void paint(Graphics g)
    {
        if (!running)
        {
            return;
        }
        try
        {
            drawScreen(activeGraphics);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
        // From here on isPressed is false for the presses this frame handled.
        latchInput();
        frameCounter++;
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Marks the canvas hidden so a running match pauses on its next update, and forces the menus
     * to redraw when shown again.
     */
    protected final void hideNotify()
    {
        hidden = true;
        redrawNeeded = true;
        stopMusic();
    }

    protected final void showNotify()
    {
        // Returning to the in-match pause menu puts its cursor back on the first entry.
        if (screenState == 9)
        {
            menuCursor = 0;
        }
        showPending = true;
        hidden = false;
    }

    /**
     * Requests a collection and sleeps 100 ms; called between large loads and releases to give the
     * heap time to recover.
     */
    private static void pauseBriefly()
    {
        try
        {
            System.gc();
            Thread.sleep(100L);
        }
        catch (Exception localException)
        {
        }
    }

    private static void clearScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, 128, 128);
    }

    /**
     * Runs one loader step per frame under the splash image. The splash ends only once runLoadStep
     * reports -1 and then a key was pressed or three seconds passed, so a slow load extends it;
     * once loading is done the step keeps returning -1 because loadPhase only grows.
     */
    private static void drawSplash(Graphics g)
    {
        clearScreen(g, 0);
        g.drawImage(splashImage, 15, 40, 0);
        int progress;
        if (((progress = runLoadStep()) == -1) && ((anyPressed()) || (System.currentTimeMillis() - splashStartTime >= 3000L)))
        {
            splashImage = null;
            screen = 3;
            setCommands(selectCommand, cancelCommand);
        }
        // A finished load passes -1, which the meter draws as full.
        drawMeter(g, 16776960, 104, 100, 3, progress);
    }

    /**
     * Clears the screen and centers the message by raising its top 9 pixels per newline, so two
     * newlines start it at y 46. Returns 0 for the right command bit, 1 for mask 49184 (left
     * command, fire or digit 5), and -1 when nothing was pressed.
     */
    private static int drawMessageChoice(Graphics g, String message)
    {
        clearScreen(g, 0);
        int lines = 0;
        for (int i = 0; i < message.length(); i++)
        {
            if (message.charAt(i) == '\n')
            {
                lines++;
            }
        }
        fontRenderer.drawString(g, message, 64, 64 - lines * 9, Graphics.TOP | Graphics.HCENTER);
        // The right command is tested first, so a frame with both bits set counts as 0.
        if (isPressed(65536))
        {
            return 0;
        }
        if (isPressed(49184))
        {
            return 1;
        }
        return -1;
    }

    public static int framesToMillis(int i)
    {
        return i * 83;
    }

    /**
     * Resets the loader counter and blanks both soft keys. A state of 0 or more switches to the
     * loading screen 8, remembers the state to enter afterwards, draws an empty meter and stops
     * music; -1 only resets the counter, for the splash, which runs the steps itself.
     */
    private static void showLoading(int state)
    {
        loadPhase = 0;
        setCommands(blankCommand, blankCommand);
        if (state >= 0)
        {
            nextState = state;
            screen = 8;
            clearScreen(activeGraphics, 0);
            drawMeter(activeGraphics, 16776960, 110, 100, 2, 0);
            stopMusic();
        }
        pauseBriefly();
    }

    private static Image decodeImage(byte[] data)
    {
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Ten-call loader: phases 1, 3, 5 and 7 do the work and the others only pause. Each call
     * returns the progress of the phase it moves to, so the call made in phase 4 returns 5*100/9 =
     * 55, and from the tenth call on, when loadPhase was already 9, it returns -1.
     */
    private static int runLoadStep()
    {
        // Phase 1 loads /d1 in full; the later phases read from it until phase 5 closes it.
        if (loadPhase == 1)
        {
            showPending = false;
            loadResource("/d1", true);
            // The title background is decoded only when the loader runs under the splash; later
            // reloads through the loading screen skip it.
            if (screen == 2)
            {
                try
                {
                    titleBackground = decodeImage(readResource(9, false));
                }
                catch (Exception localException1)
                {
                }
            }
        }
        else if (loadPhase == 3)
        {
            // String tables 0 and 1 are decoded only if missing, so both exist before any
            // getString(0, ...) or getString(1, ...) runs after loading.
            if (rawResources[0] == null)
            {
                storeResource(0, readResource(7, false), readResource(8, false));
            }
            if (rawResources[1] == null)
            {
                storeResource(1, readResource(5, false), readResource(6, false));
            }
            // Setup row labels: rows 0 and 3 come from table 1, row 1 is "2".."6" and row 2 is "1"
            // and "3", matching winTarget = index + 2 and halfCount = 2 * index + 1.
            menuItems = new String[4][];
            menuItems[0] = getStrings(1, 22, 24);
            menuItems[1] = new String[5];
            for (int i = 2; i <= 6; i++)
            {
                menuItems[1][(i - 2)] = ("" + i);
            }
            menuItems[2] = new String[2];
            for (int i = 1; i < 3; i++)
            {
                menuItems[2][(i - 1)] = ("" + (i * 2 - 1));
            }
            menuItems[3] = getStrings(1, 25, 27);
        }
        else if (loadPhase == 5)
        {
            // Phase 5 closes /d1 and loads the two-image sheet from /d2 once; /d2 entry 3
            // describes the frames over images 4 and 5.
            closeResource();
            if (teamSheet == null)
            {
                loadResource("/d2", true);
                teamSheet = new Effect();
                loadedImages = new Image[2];
                imageIds = new int[2];
                frameLayout = new int[2][4];
                // The second image is placed right of the first: its x is the first image's x plus
                // its width, and both start at y 0.
                for (int i = 0; i < 2; i++)
                {
                    imageIds[i] = (4 + i);
                    byte[] data = readResource(imageIds[i], false);
                    loadedImages[i] = createImage(data, 0);
                    frameLayout[i][2] = loadedImages[i].getWidth();
                    frameLayout[i][3] = loadedImages[i].getHeight();
                    if (i > 0)
                    {
                        frameLayout[1][0] = (frameLayout[0][0] + frameLayout[0][2]);
                    }
                }
                teamSheet.load(readResource(3, false), 0, loadedImages, imageIds, frameLayout, "/d2");
                // The Effect keeps what it needs, so the scratch images and layouts are dropped
                // right away.
                for (int i = 0; i < loadedImages.length; i++)
                {
                    loadedImages[i] = null;
                    frameLayout[i] = null;
                }
                loadedImages = null;
                imageIds = null;
            }
            closeResource();
            // teamPalettes is built once from /d1 image 18; splitPalettes pulls out the palettes
            // stored after that image so team images can later be recolored through applyPalette.
            if (teamPalettes == null)
            {
                teamPalettes = new Effect();
                loadResource("/d1", true);
                teamPalettes = new Effect();
                loadedImages = new Image[1];
                imageIds = new int[1];
                frameLayout = new int[1][4];
                imageIds[0] = 18;
                byte[] data = readResource(imageIds[0], false);
                loadedImages[0] = createImage(data, 0);
                byte[][] data2 = splitPalettes(data);
                teamPalettes.loadWithPalettes(readResource(17, false), 0, loadedImages, imageIds, frameLayout, "/d1", data2);
                for (int i = 0; i < loadedImages.length; i++)
                {
                    loadedImages[i] = null;
                    frameLayout[i] = null;
                }
                for (int i = 0; i < data2.length; i++)
                {
                    data2[i] = null;
                }
                loadedImages = null;
                imageIds = null;
                closeResource();
            }
        }
        else if (loadPhase == 7)
        {
            // Phase 7 reloads /d2 for the font, built once from entries 0 to 2, then creates the
            // soft commands with labels from table 0; any setCommands call before this phase would
            // pass null commands.
            loadResource("/d2", true);
            if (fontRenderer == null)
            {
                fontRenderer = new Effect();
                fontRenderer.charMap = readResource(1, false);
                imageIds = new int[1];
                loadedImages = new Image[1];
                frameLayout = new int[1][4];
                imageIds[0] = 2;
                byte[] data = readResource(2, false);
                loadedImages[0] = Image.createImage(data, 0, data.length);
                fontRenderer.load(readResource(0, false), 0, loadedImages, imageIds, frameLayout, "/d2");
                loadedImages[0] = null;
                frameLayout[0] = null;
                Effect.resetSpacing();
            }
            // Font entries 0 and 1 of the open pack are no longer needed once the font has loaded
            // them.
            clearResource(0);
            clearResource(1);
            new Command(getString(0, 0), Command.OK, 1);
            okCommand = new Command(getString(0, 2), Command.OK, 1);
            backCommand = new Command(getString(0, 1), Command.SCREEN, 1);
            selectCommand = new Command(getString(0, 4), Command.OK, 1);
            cancelCommand = new Command(getString(0, 5), Command.SCREEN, 1);
            infoCommand = new Command(getString(0, 23), Command.SCREEN, 1);
        }
        else
        {
            pauseBriefly();
        }
        // The test sees the phase before the increment, so the call made in phase 8 still returns
        // 100 and the next one returns -1.
        if (loadPhase++ > 8)
        {
            return -1;
        }
        return loadPhase * 100 / 9;
    }

    /**
     * Frees menu-only data before a match: setup labels, string table 1, the /d2 sheet and the
     * menu images. openModeMenu and drawHeader reload what they need later.
     */
    private static void resetResources()
    {
        menuItems = null;
        releaseResource(1);
        teamSheet = null;
        preloadSprite = null;
        headerImage = null;
        buttonImage = null;
        iconSheet = null;
        pauseBriefly();
    }

    /**
     * Opens the team list with left/right navigation (setMenu flags 2) and title string 9.
     * pendingChoice -1 starts the first pick, and loadPhase, reused as the window start, restarts
     * at 0.
     */
    private static void openTeamMenu()
    {
        setMenu(2, teamNames, getString(1, 9), null);
        pendingChoice = -1;
        loadPhase = 0;
        menuCursor = 0;
        for (int i = 0; i < 4; i++)
        {
            teamChoice[i] = -1;
        }
        screen = 13;
        setCommands(okCommand, backCommand);
        redrawNeeded = true;
    }

    /**
     * Clears every bracket position before the team pick, so fillRandomSlots sees eight empty
     * positions.
     */
    private static void openSlotMenu()
    {
        selectedSlot = -1;
        for (int i = 0; i < selectedTeams.length; i++)
        {
            selectedTeams[i] = -1;
        }
        openTeamMenu();
        redrawNeeded = true;
    }

    /**
     * Shows the bracket screen 17; bracketActive decides whether it is a preview or the screen
     * between matches.
     */
    private static void openBracket()
    {
        screen = 17;
        setCommands(okCommand, backCommand);
        redrawNeeded = true;
    }

    /**
     * Opens the four setup rows with every choice at 0 except row 1 at 1, which gives winTarget 3;
     * bracket mode also clears earlier bracket results.
     */
    private static void openMatchSetup()
    {
        screen = 12;
        menuCursor = 0;
        for (int i = 0; i < menuSelections.length; i++)
        {
            menuSelections[i] = ((i == 1) ? 1 : 0);
        }
        if (gameMode == 4)
        {
            resetBracket();
        }
        redrawNeeded = true;
    }

    /**
     * Builds the mode menu: reloads string table 1 if resetResources dropped it, lists table 1
     * items 2..8 with up/down navigation, and decodes the icon sheet, header and button images if
     * they are missing. Both loads reopen /d1 and close it again before returning.
     */
    private static void openModeMenu()
    {
        loadResource("/d1", true);
        if (rawResources[1] == null)
        {
            storeResource(1, readResource(5, false), readResource(6, false));
        }
        closeResource();
        setMenu(1, getStrings(1, 2, 8), getString(1, 1), null);
        screen = 7;
        bracketActive = false;
        redrawNeeded = true;
        // The menu tune starts only when menuTunePending was set by the caller; menuTunePending is
        // cleared at the end of this call.
        if (menuTunePending)
        {
            playMusic(20, 1);
        }
        loadResource("/d1", true);
        if (iconSheet == null)
        {
            byte[] data;
            iconSheet = Image.createImage(data = readResource(14, false), 0, data.length);
        }
        if (headerImage == null)
        {
            byte[] data;
            headerImage = Image.createImage(data = readResource(15, false), 0, data.length);
            byte[] data1;
            buttonImage = Image.createImage(data1 = readResource(16, false), 0, data1.length);
        }
        closeResource();
        System.gc();
        setCommands(okCommand, blankCommand);
        menuTunePending = false;
    }

    /**
     * Frees menu data, resets match arrays and camera, takes the color theme from setup row 3 and
     * goes through the loading screen toward state 10, where loadMatchStep builds the match.
     */
    private static void beginMatch()
    {
        resetResources();
        pauseBriefly();
        initMatchData();
        setColorTheme(menuSelections[3]);
        showLoading(10);
    }

    /**
     * Drives loadMatchStep when the target is the match state 10 and runLoadStep otherwise; when
     * either returns -1 the menu is cleared and the target state entered.
     */
    private void drawLoading(Graphics g)
    {
        clearScreen(g, 0);
        int i;
        if (nextState == 10)
        {
            i = loadMatchStep(g);
        }
        else
        {
            i = runLoadStep();
        }
        if (i == -1)
        {
            clearMenu();
            screen = nextState;
        }
        fontRenderer.drawString(g, getString(0, 7), 64, 107, Graphics.TOP | Graphics.HCENTER);
        drawMeter(g, 16776960, 120, 100, 2, i);
    }

    /**
     * The prompt is drawn on 6 of every 12 frames. Bit 32 is set by digit 5 and also by the fire
     * action, whose mask 16416 includes it, and leads to the mode menu.
     */
    private static void drawTitle(Graphics g)
    {
        clearScreen(g, 0);
        g.drawImage(titleBackground, 9, 25, 0);
        fontRenderer.drawString(g, getString(1, 37), 64, 118, Graphics.HCENTER);
        if (frameCounter % 12 < 6)
        {
            fontRenderer.drawString(g, getString(0, 6), 64, 98, Graphics.HCENTER);
        }
        if (isPressed(32))
        {
            titleBackground = null;
            pauseBriefly();
            openModeMenu();
        }
    }

    /**
     * Runs one match frame; any result other than -1 names the next top-level screen, and the
     * match objects are released before switching.
     */
    private void runMatchFrame(Graphics g)
    {
        int result;
        if ((result = updateMatch(g)) != -1)
        {
            releaseMatch();
            pauseBriefly();
            screen = result;
        }
    }

    /**
     * Top-level state machine, called once per frame from paint with the back buffer.
     */
    private void drawScreen(Graphics g)
    {
        switch (screen)
        {
        // Screen 1 loads the splash image and falls through into screen 2, so the splash draws on
        // the same frame.
        case 1:
            loadResource("/d1", true);
            splashImage = decodeImage(readResource(4, false));
            closeResource();
            showLoading(-1);
            splashStartTime = System.currentTimeMillis();
            screen = 2;
        case 2:
            drawSplash(g);
            break;
        // Sound prompt: the right command chooses no music and the left command or fire chooses
        // music.
        case 3:
        {
            int choice;
            if ((choice = drawMessageChoice(g, getString(1, 0))) == 0)
            {
                soundFlag = false;
                screen = 4;
                setCommands(null, null);
            }
            else if (choice == 1)
            {
                soundFlag = true;
                screen = 4;
                setCommands(null, null);
            }
            // playMusic returns at once while soundFlag is false, so the tune starts only on the
            // frame music is chosen.
            playMusic(20, 1);
            break;
        }
        case 4:
            drawTitle(g);
            break;
        // Entered when a match is left: reloads through runLoadStep, then screen 6 opens the mode
        // menu with its tune because menuTunePending is set.
        case 5:
            showLoading(6);
            menuTunePending = true;
            break;
        // openModeMenu switches to screen 7, so this case runs for one frame.
        case 6:
            openModeMenu();
            handleModeMenu(g);
            break;
        case 7:
            handleModeMenu(g);
            break;
        case 8:
            drawLoading(g);
            break;
        case 9:
            handleOptions(g);
            break;
        // The match was built by loadMatchStep; from the next frame updateMatch runs it.
        case 10:
            screen = 11;
            break;
        case 11:
            runMatchFrame(g);
            break;
        case 12:
            handleMatchSetup(g);
            break;
        case 13:
            handleTeamSelect(g);
            break;
        case 15:
            showLoading(16);
            break;
        // Reached after a bracket match: marks the bracket as active and falls through to draw it
        // at once.
        case 16:
            bracketActive = true;
            openBracket();
        case 17:
            handleBracket(g);
            break;
        case 18:
            handleMessage(g);
            break;
        // Exit prompt: the right command returns to the mode menu and the left command or fire
        // shuts the application down.
        case 19:
        {
            int choice;
            if ((choice = drawMessageChoice(g, getString(0, 16))) == 0)
            {
                screen = 6;
            }
            else if (choice == 1)
            {
                GloftTO2007.shutdown();
            }
            break;
        }
        case 20:
            handleHelp(g);
            break;
        default:
            break;
        }
    }

    /**
     * Four setup rows: up/down move between rows with wrap, left/right cycle the row's choice with
     * wrap, so row 1 at index 0 going left lands on index 4, label "6". Fire continues to the
     * two-pick team list in mode 3 or the bracket pick in mode 4, and the right command returns to
     * the mode menu.
     */
    private static void handleMatchSetup(Graphics g)
    {
        // 1028 is the up action bit 1024 plus bit 4 of digit 2; 2304 is down plus digit 8, 4112
        // left plus digit 4, 8256 right plus digit 6, 49184 the left command bit plus fire and
        // digit 5.
        if (isPressed(1028))
        {
            redrawNeeded = true;
            if (menuCursor == 0)
            {
                menuCursor = (menuSelections.length - 1);
            }
            else
            {
                menuCursor--;
            }
        }
        else if (isPressed(2304))
        {
            redrawNeeded = true;
            if (menuCursor == menuSelections.length - 1)
            {
                menuCursor = 0;
            }
            else
            {
                menuCursor++;
            }
        }
        if (isPressed(4112))
        {
            redrawNeeded = true;
            if (menuSelections[menuCursor] == 0)
            {
                menuSelections[menuCursor] = (menuItems[menuCursor].length - 1);
            }
            else
            {
                menuSelections[menuCursor] -= 1;
            }
        }
        else if (isPressed(8256))
        {
            redrawNeeded = true;
            if (menuSelections[menuCursor] == menuItems[menuCursor].length - 1)
            {
                menuSelections[menuCursor] = 0;
            }
            else
            {
                menuSelections[menuCursor] += 1;
            }
        }
        else if (isPressed(49184))
        {
            redrawNeeded = true;
            if (gameMode == 3)
            {
                openTeamMenu();
                return;
            }
            if (gameMode == 4)
            {
                openSlotMenu();
                return;
            }
            if (gameMode == 2)
            {
                beginMatch();
            }
            return;
        }
        else if (isPressed(65536))
        {
            openModeMenu();
            return;
        }
        // Repaints only after a change, since the back buffer still holds the last frame.
        if (redrawNeeded)
        {
            drawHeader(g, getString(1, 17), getString(0, 1), getString(0, 0));
            setCommands(okCommand, backCommand);
            String[] titles = getStrings(1, 18, 21);
            int y = 34;
            for (int i = 0; i < 4; i++)
            {
                // Rows start at y 44 and are 15 pixels apart.
                drawMenuRow(g, titles[i], menuItems[i], 4, y + 10, menuSelections[i], menuCursor == i);
                y += 15;
            }
            redrawNeeded = false;
        }
    }

    /**
     * Builds a triangle from three corners around (x, y): direction 0 points left with its tip at
     * x, 1 points right with its tip at x + 4, and 3 points down with its tip at y + 4. Five
     * offset lines fill it, then a dark outline is drawn; any other direction leaves all corners
     * at (x, y).
     */
    private static void drawArrow(Graphics g, int x, int y, int dir)
    {
        int[] coordA = new int[] {x, y};
        int[] coordB = new int[] {x, y};
        int[] coordC = new int[] {x, y};
        switch (dir)
        {
        case 0:
            coordB[0] += 4;
            coordC[0] += 4;
            coordB[1] -= 4;
            coordC[1] += 4;
            break;
        case 1:
            coordA[0] += 4;
            coordB[1] -= 4;
            coordC[1] += 4;
            break;
        case 3:
            coordA[0] -= 4;
            coordB[0] += 4;
            coordC[1] += 4;
            break;
        default:
            break;
        }
        switch (dir)
        {
        case 0:
            g.setColor(-256);
            for (int j = 0; j <= 4; j++)
            {
                g.drawLine(coordB[0] - j, coordB[1] + j, coordC[0] - j, coordC[1] - j);
            }
            break;
        case 1:
            g.setColor(-256);
            for (int j = 0; j <= 4; j++)
            {
                g.drawLine(coordB[0] + j, coordB[1] + j, coordC[0] + j, coordC[1] - j);
            }
            break;
        case 3:
            g.setColor(-256);
            for (int j = 0; j <= 4; j++)
            {
                g.drawLine(coordA[0] + j, coordA[1] + j, coordB[0] - j, coordB[1] + j);
            }
            break;
        default:
            break;
        }
        g.setColor(-16777216);
        g.drawLine(coordA[0], coordA[1], coordB[0], coordB[1]);
        g.drawLine(coordA[0], coordA[1], coordC[0], coordC[1]);
        g.drawLine(coordC[0], coordC[1], coordB[0], coordB[1]);
    }

    /**
     * Paints an 11-pixel row bar, highlighted when selected, with the label at x. With options,
     * the chosen value is drawn ending near x 118 and arrows bracket it, the left arrow moved left
     * by the value's width plus 10.
     */
    private static void drawMenuRow(Graphics g, String label, String[] options, int x, int y, int selIndex, boolean selected)
    {
        int top = y - 3;
        int valueWidth;
        if (options != null)
        {
            valueWidth = fontRenderer.measureWidth(options[selIndex]) + 10;
        }
        else
        {
            valueWidth = 0;
        }
        if (selected)
        {
            g.setColor(16736256);
        }
        else
        {
            g.setColor(5723991);
        }
        g.fillRect(0, top, 128, 11);
        if (options != null)
        {
            drawArrow(g, 121 - valueWidth - 2 + 0, y + 2, 0);
            drawArrow(g, 121, y + 2, 1);
        }
        if (label != null)
        {
            fontRenderer.drawString(g, label, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        if (options != null)
        {
            fontRenderer.drawString(g, options[selIndex], 118, y - 1 + 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Installs a list and resets the cursor and scroll. Flag 1 makes up/down keys move it, flag 2
     * left/right keys; both flags together accept either pair.
     */
    private static void setMenu(int flags, String[] items, String title, int[] skipped)
    {
        menuOptions = items;
        menuTitle = title;
        skippedItems = skipped;
        menuCursor = 0;
        prevMask = 0;
        nextMask = 0;
        scrollIndex = 0;
        // bit 1: navigate with up/down, bit 2: navigate with left/right
        if ((flags & 0x1) != 0)
        {
            prevMask |= 1028;
            nextMask |= 2304;
        }
        if ((flags & 0x2) != 0)
        {
            prevMask |= 4112;
            nextMask |= 8256;
        }
    }

    private static void clearMenu()
    {
        menuOptions = null;
        menuTitle = null;
        skippedItems = null;
    }

    /**
     * Clears to the menu background, draws the header image clipped to the top 20 rows, and
     * centers the title over it. The header and button images are reloaded from /d1 if
     * resetResources dropped them.
     */
    private static void drawHeader(Graphics g, String title, String leftLabel, String rightLabel)
    {
        clearScreen(g, 12045798);
        g.setClip(0, 0, 128, 20);
        if (headerImage == null)
        {
            loadResource("/d1", true);
            byte[] data;
            headerImage = Image.createImage(data = readResource(15, false), 0, data.length);
            byte[] data1;
            buttonImage = Image.createImage(data1 = readResource(16, false), 0, data1.length);
            closeResource();
        }
        g.drawImage(headerImage, 0, 0, 0);
        // The clip is restored to the full screen so later drawing is not cut off.
        g.setClip(0, 0, 128, 128);
        if (title != null)
        {
            Effect.stringWidth(title);
            fontRenderer.drawString(g, title, 64, 4, Graphics.HCENTER);
        }
    }

    /**
     * Handles the list installed by setMenu. Returns the cursor when fire is pressed without
     * movement, -2 for the right command bit, -3 when the cursor moved this frame so callers
     * repaint, and -1 otherwise. With redraw set it also paints the rows.
     */
    private static int updateMenuList(Graphics g, boolean redraw, String leftLabel, String rightLabel)
    {
        int direction = 0;
        int moved = 1;
        int origCursor = menuCursor;
        if (isPressed(prevMask))
        {
            direction = -1;
        }
        else if (isPressed(nextMask))
        {
            direction = 1;
        }
        // A cursor of -1, set when returning from a prompt, is treated as 0 and forces a -3 result
        // so the list repaints.
        if ((direction != 0) || (menuCursor == -1))
        {
            if (menuCursor == -1)
            {
                menuCursor = 0;
            }
            // Moves with wrap at both ends and keeps stepping while the cursor lands on an entry
            // of skippedItems; with skippedItems {3}, moving forward from 2 lands on 4.
            while (moved != 0)
            {
                menuCursor += direction;
                if (menuCursor == -1)
                {
                    menuCursor = (menuOptions.length - 1);
                }
                else if (menuCursor == menuOptions.length)
                {
                    menuCursor = 0;
                }
                moved = 0;
                if (skippedItems != null)
                {
                    for (int i = 0; (i < skippedItems.length) && ((moved = skippedItems[i] == menuCursor ? 1 : 0) == 0); i++)
                    {
                    }
                }
            }
        }
        int result = -1;
        if (origCursor != menuCursor)
        {
            while (moved != 0)
            {
                if (menuCursor == 0)
                {
                    menuCursor = (menuOptions.length - 1);
                }
                else
                {
                    menuCursor -= 1;
                }
                moved = 0;
                if (skippedItems != null)
                {
                    for (int i = 0; (i < skippedItems.length) && ((moved |= skippedItems[i] == menuCursor ? 1 : 0) == 0); i++)
                    {
                    }
                }
            }
            result = -3;
        }
        else
        {
            // Fire counts only on frames without movement, so one press cannot both move and
            // select.
            if (isPressed(49184))
            {
                return menuCursor;
            }
            if (isPressed(65536))
            {
                return -2;
            }
        }
        if (redraw)
        {
            int lineHeight;
            int top;
            if ((result == -3) || (redrawNeeded))
            {
                drawHeader(g, menuTitle, null, null);
            }
            if ((result == -3) || (redrawNeeded))
            {
                // Rows share 100 pixels evenly and the leftover is split above and below: seven
                // entries give 14-pixel rows starting at y 19.
                lineHeight = 100 / menuOptions.length;
                top = 18 + (100 - menuOptions.length * lineHeight) / 2;
                for (int i = 0; i < menuOptions.length; i++)
                {
                    int rowY;
                    if (screen == 7)
                    {
                        rowY = top + (i - scrollIndex) * lineHeight + 0;
                    }
                    else
                    {
                        rowY = top + (i - scrollIndex) * lineHeight;
                    }
                    if (i == menuCursor)
                    {
                        g.setColor(16736256);
                    }
                    else
                    {
                        g.setColor(5723991);
                    }
                    g.fillRect(16, rowY, 95, 13);
                    fontRenderer.drawString(g, menuOptions[i], 19, rowY + 3 + 1, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        return result;
    }

    /**
     * Draws two guide lines and a bar of percent * width / 100 pixels centered on the screen; -1
     * counts as 100, so width 100 at 45 percent gives a 45-pixel bar.
     */
    private static void drawMeter(Graphics g, int color, int y, int width, int height, int percent)
    {
        g.setColor(1738215);
        int x1 = (128 - width) / 2;
        g.drawLine(x1, y - 2, x1 + width, y - 2);
        g.drawLine(x1, y + height + 1, x1 + width, y + height + 1);
        if (percent == -1)
        {
            percent = 100;
        }
        g.setColor(color);
        g.fillRect(x1, y, percent * width / 100, height);
    }

    /**
     * Picks two different random teams, sets rows 0 to 2 to their defaults (winTarget 3,
     * halfCount 1) and a random theme 0..2, then starts loading the match.
     */
    private static void randomizeTeams()
    {
        homeTeam = randomRange(0, 9);
        do
        {
            awayTeam = randomRange(0, 9);
        }
        while (homeTeam == awayTeam);
        menuSelections[0] = 0;
        menuSelections[1] = 1;
        menuSelections[2] = 0;
        menuSelections[3] = randomRange(0, 2);
        beginMatch();
    }

    /**
     * Mode menu: entry index + 2 becomes gameMode. Mode 2 starts a random match, 3 and 4 open the
     * setup rows, 5 the sound screen, 6 a two-step message, 7 help, and 8 the exit prompt.
     */
    private static void handleModeMenu(Graphics g)
    {
        int choice = updateMenuList(g, true, null, getString(0, 2));
        redrawNeeded = false;
        if (showPending && soundFlag)
        {
            showPending = false;
        }
        if (choice >= 0)
        {
            gameMode = (choice + 2);
            clearMenu();
            if (gameMode == 2)
            {
                randomizeTeams();
                return;
            }
            if ((gameMode == 3) || (gameMode == 4))
            {
                openMatchSetup();
                return;
            }
            if (gameMode == 6)
            {
                messagePage = 0;
                screen = 18;
                lastMessagePage = 2;
                messageId = 15;
                messageBase = 20;
                redrawNeeded = true;
                setCommands(okCommand, backCommand);
                return;
            }
            if (gameMode == 5)
            {
                openOptions();
                return;
            }
            if (gameMode == 7)
            {
                openHelp();
                return;
            }
            if (gameMode == 8)
            {
                screen = 19;
                setCommands(selectCommand, cancelCommand);
            }
        }
    }

    /**
     * Loads the help text from table 1 and replaces the first "X.X.X" with a fixed version
     * literal, then pages from offset 0.
     */
    private static void openHelp()
    {
        textOffset = 0;
        pageStart = 0;
        menuCursor = 0;
        redrawNeeded = true;
        messagePage = 0;
        helpText = getString(1, 36);
        int indexOf = helpText.indexOf("X.X.X");
        helpText = new StringBuffer().append(helpText.substring(0, indexOf)).append("1.0.8").append(helpText.substring(indexOf + 5)).toString();
        screen = 20;
    }

    private static void openOptions()
    {
        messagePage = 0;
        menuCursor = 0;
        redrawNeeded = true;
        screen = 9;
    }

    /**
     * Two rows: row 0 toggles soundFlag with fire or left/right and starts or stops the menu tune,
     * and fire on row 1 opens message 17 with bodies 18 and 19. The right command returns to the
     * mode menu.
     */
    private static void handleOptions(Graphics g)
    {
        if (redrawNeeded)
        {
            drawHeader(g, getString(1, 5), getString(0, 1), getString(0, 2));
            setCommands(okCommand, backCommand);
            // The sound row shows string 12 of table 0 while music is on and string 13 while it is
            // off.
            drawMenuRow(g, getString(1, 28), getStrings(0, 12, 13), 4, 44, soundFlag ? 0 : 1, menuCursor == 0);
            drawMenuRow(g, getString(0, 17), null, 4, 74, 0, menuCursor == 1);
            redrawNeeded = false;
        }
        if (isPressed(65536))
        {
            openModeMenu();
        }
        else if (isPressed(49184))
        {
            if (menuCursor == 0)
            {
                soundFlag = !soundFlag;
                if (!soundFlag)
                {
                    stopMusic();
                }
                else
                {
                    playMusic(20, 1);
                }
            }
            else
            {
                screen = 18;
                lastMessagePage = 1;
                messageId = 17;
                messageBase = 18;
                setCommands(okCommand, backCommand);
            }
            redrawNeeded = true;
        }
        // Cursor moves return early, so the left/right toggle below never runs on the same frame.
        if (isPressed(1028))
        {
            if (menuCursor == 0)
            {
                menuCursor = 1;
            }
            else
            {
                menuCursor--;
            }
            redrawNeeded = true;
            return;
        }
        if (isPressed(2304))
        {
            if (menuCursor == 1)
            {
                menuCursor = 0;
            }
            else
            {
                menuCursor++;
            }
            redrawNeeded = true;
            return;
        }
        if (((isPressed(4112)) || (isPressed(8256))) && (menuCursor == 0))
        {
            soundFlag = !soundFlag;
            if (!soundFlag)
            {
                stopMusic();
            }
            else
            {
                playMusic(20, 1);
            }
            redrawNeeded = true;
        }
    }

    /**
     * Shows up to seven lines per page. On a plain redraw it measures and draws the page starting
     * at textOffset, then rewinds textOffset so the next redraw measures the same page; on fire it
     * moves to the end of the measured page and loops once more to draw the next one. Once no
     * newline remains, pageStart pins the last page, later presses keep showing it, and the left
     * key turns blank.
     */
    private static void handleHelp(Graphics g)
    {
        int prevOffset = textOffset;
        boolean keyPressed = isPressed(49184);
        if (redrawNeeded || keyPressed)
        {
            while (true)
            {
                int lines = 0;
                while (lines < 7)
                {
                    int newline;
                    // Each newline ends one line; an empty line advances by one character, any
                    // other jumps just past the next newline.
                    if ((newline = helpText.substring(textOffset).indexOf(10)) != -1)
                    {
                        if (helpText.charAt(textOffset) == '\n')
                        {
                            textOffset += 1;
                        }
                        else
                        {
                            textOffset = (newline + textOffset + 1);
                        }
                        lines++;
                        continue;
                    }
                    // Runs out of newlines: the rest of the text joins this page, and the first
                    // such page is remembered in pageStart.
                    if (pageStart == 0)
                    {
                        pageStart = prevOffset;
                    }
                    textOffset = helpText.length();
                    break;
                }
                if (!keyPressed)
                {
                    String back;
                    if ((back = (pageStart == 0) ? getString(0, 2) : null) != null)
                    {
                        setCommands(okCommand, backCommand);
                    }
                    else
                    {
                        setCommands(blankCommand, backCommand);
                    }
                    drawHeader(g, getString(1, 7), getString(0, 1), back);
                    g.setColor(0);
                    g.fillRect(0, 20, 128, 98);
                    fontRenderer.drawText(g, helpText.substring(pageStart == 0 ? prevOffset : pageStart, textOffset), 64, 64, Graphics.VCENTER | Graphics.HCENTER);
                    redrawNeeded = false;
                    // Rewind so a redraw without a press draws the same page again.
                    textOffset = prevOffset;
                    break;
                }
                prevOffset = textOffset;
                keyPressed = false;
            }
        }
        if (isPressed(65536))
        {
            helpText = null;
            openModeMenu();
        }
    }

    /**
     * Shows heading messageId and body messageBase + messagePage. Fire steps through up to
     * lastMessagePage further bodies; the right command leaves, to the mode menu for message 15 and
     * to the sound screen otherwise. Returns -1 only when leaving during a match.
     */
    private static int handleMessage(Graphics g)
    {
        if (redrawNeeded)
        {
            clearScreen(g, 0);
            fontRenderer.drawText(g, getString(0, messageId), 64, 16, Graphics.VCENTER | Graphics.HCENTER);
            fontRenderer.drawText(g, getString(0, messageBase + messagePage), 64, 64, Graphics.VCENTER | Graphics.HCENTER);
            redrawNeeded = false;
        }
        if (isPressed(65536))
        {
            // During a match the top-level screen is 11, so -1 tells updateMatch to return to the
            // pause menu.
            if (screen == 11)
            {
                setCommands(okCommand, backCommand);
                return -1;
            }
            messagePage = 0;
            redrawNeeded = true;
            if (messageId == 15)
            {
                openModeMenu();
            }
            else
            {
                screen = 9;
            }
            return 0;
        }
        if (isPressed(49184))
        {
            // On the last body the left key blanks so only back remains.
            if (messagePage < lastMessagePage)
            {
                messagePage++;
                if (messagePage == lastMessagePage)
                {
                    setCommands(blankCommand, backCommand);
                }
                else
                {
                    setCommands(okCommand, backCommand);
                }
            }
            redrawNeeded = true;
        }
        return 0;
    }

    /**
     * Team pick. Bracket mode takes one pick, places it at a random position 0..7 and fills the
     * rest randomly. Mode 3 takes a home pick, then reopens the list for the opponent with the
     * first pick skipped; the right command during the second pick returns to the first with the
     * cursor on it, and during the first returns to the setup rows.
     */
    private static void handleTeamSelect(Graphics g)
    {
        int result;
        if ((result = updateMenuList(g, false, null, null)) == -2)
        {
            if (pendingChoice != -1)
            {
                int saved = pendingChoice;
                openTeamMenu();
                menuCursor = saved;
                return;
            }
            clearMenu();
            screen = 12;
            menuCursor = 0;
            redrawNeeded = true;
            return;
        }
        if (result == -3)
        {
            // Keeps a four-entry window over the circular list of ten, loadPhase being its start.
            // The anchor is shifted by -10 when it lies past the cursor after a wrap; moving four
            // or more past it scrolls forward by one, so start 0 and cursor 4 give start 1, and
            // landing on the start steps it back, wrapping from 0 to 9.
            int anchor = loadPhase;
            if (loadPhase > menuCursor)
            {
                anchor -= 10;
            }
            if (menuCursor - anchor >= 4)
            {
                loadPhase = (++loadPhase % 10);
            }
            else if ((menuCursor == anchor) && (--loadPhase < 0))
            {
                loadPhase = 9;
            }
        }
        else if ((result >= 0) && (menuCursor >= 0))
        {
            // Second pick: the first pick plays as home and the cursor as away.
            if (pendingChoice != -1)
            {
                homeTeam = pendingChoice;
                awayTeam = menuCursor;
                clearMenu();
                teamSheet.applyPalette(teamPalettes.getPalette(paletteTeam));
                beginMatch();
                return;
            }
            if (gameMode == 4)
            {
                // The player's team goes to a random bracket position before the others are filled
                // around it.
                selectedSlot = randomRange(0, 7);
                selectedTeams[selectedSlot] = result;
                fillRandomSlots();
                teamCount = selectedTeams.length;
                teamSheet.applyPalette(teamPalettes.getPalette(paletteTeam));
                openBracket();
                return;
            }
            // First pick in mode 3: remember it, retitle the list and skip it from now on.
            pendingChoice = result;
            result = -3;
            menuTitle = getString(1, 10);
            skippedItems = new int[] {pendingChoice};
            // Start the opponent cursor on a team other than the first pick.
            if (pendingChoice == 0)
            {
                menuCursor = 1;
            }
            else
            {
                menuCursor = 0;
            }
        }
        // Any cursor move updates the stored team, later handed to applyPalette.
        if (result == -3)
        {
            paletteTeam = menuCursor;
        }
        if ((redrawNeeded) || (result == -3))
        {
            drawHeader(g, menuTitle, getString(0, 1), getString(0, 2));
            setCommands(okCommand, backCommand);
        }
        if (pendingChoice != -1)
        {
            g.setColor(16736256);
        }
        else
        {
            g.setColor(1613039);
        }
        // The name box, icon and rating card are repainted every frame, whether or not the header
        // was.
        g.fillRect(7, 80, 50, 13);
        drawTeamIcon(g, 16, 40);
        drawTeamRatings(g, 65, 35, menuCursor, true);
        fontRenderer.drawString(g, teamNames[menuCursor], 32, 83, Graphics.TOP | Graphics.HCENTER);
        drawArrow(g, 1, 86, 0);
        drawArrow(g, 58, 86, 1);
        // Keeps the header repainting on every frame of this screen.
        redrawNeeded = true;
    }

    /**
     * Frames a 20x21 cell of the icon sheet chosen by menuCursor, column cursor % 5 and row cursor
     * / 5, so team 7 shows column 2 of row 1.
     */
    private static void drawTeamIcon(Graphics g, int x, int y)
    {
        g.setColor(1738215);
        g.drawRoundRect(x, y, 30, 34, 5, 5);
        g.setColor(-2500135);
        g.fillRoundRect(x + 2, y + 2, 28, 32, 5, 5);
        g.setClip(x + 4, y + 8, 20, 21);
        g.drawImage(iconSheet, x + 4 - menuCursor % 5 * 20, y + 8 - menuCursor / 5 * 21, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Fills every empty bracket position with a random team not yet placed. Each pass draws a
     * number and walks the unplaced teams in id order, counting them; when the count equals the
     * draw the team goes to the first empty position.
     */
    private static void fillRandomSlots()
    {
        int filled = 0;
        for (int i = 0; i < selectedTeams.length; i++)
        {
            if (selectedTeams[i] != -1)
            {
                filled++;
            }
        }
        // count is the number of empty positions still to fill.
        int count = selectedTeams.length - filled;
        while (count != 0)
        {
            int randomPick = randomRange(1, 10 - (selectedTeams.length - count));
            int skipped = 0;
            for (int team = 0; team < 10; team++)
            {
                boolean inTeams = false;
                for (int s = 0; s < selectedTeams.length; s++)
                {
                    if (team == selectedTeams[s])
                    {
                        inTeams = true;
                        break;
                    }
                }
                if (!inTeams)
                {
                    skipped++;
                    if (skipped == randomPick)
                    {
                        // put the picked team into the first free slot
                        for (int f = 0; f < selectedTeams.length; f++)
                        {
                            if (selectedTeams[f] == -1)
                            {
                                selectedTeams[f] = team;
                                break;
                            }
                        }
                        count--;
                        break;
                    }
                }
            }
        }
        // A position is chosen here only when none was set before.
        if (selectedSlot == -1)
        {
            selectedSlot = randomRange(0, 7);
        }
    }

    /**
     * Draws five 12-pixel rating rows for a team, each labeled from table 1 items 12..16 with five
     * bars; the first teamRatings[index][r] bars are highlighted, so a rating of 3 shows three
     * highlighted bars and two plain ones. Nothing is drawn when active is false.
     */
    private static void drawTeamRatings(Graphics g, int x, int y, int index, boolean active)
    {
        int row = y;
        if (active)
        {
            for (int r = 0; r < 5; r++)
            {
                g.setColor(8618883);
                g.drawLine(x, row, x + 61 - 1, row);
                g.setColor(5723991);
                g.fillRect(x, row + 1, 61, 12);
                fontRenderer.drawString(g, getString(1, 12 + r), x + 4, row + 4, Graphics.TOP | Graphics.LEFT);
                for (int c = 0; c < 5; c++)
                {
                    if (c + 1 <= teamRatings[index][r])
                    {
                        g.setColor(-256);
                    }
                    else
                    {
                        g.setColor(-1);
                    }
                    g.fillRect(102 + c * 5, row + 4 - 2, 3, 9);
                }
                row += 12;
            }
        }
    }

    /**
     * True once any pairing of the round has a nonzero score.
     */
    private static boolean hasBracketResult(int round)
    {
        for (int s = 0; s < bracketScores[round].length; s++)
        {
            if (bracketScores[round][s] != 0)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives each pairing of the round a random winner with a score of 2; the other entry of the
     * pair keeps its value.
     */
    private static void randomizeRound(int round)
    {
        for (int s = 0; s < bracketScores[round].length; s += 2)
        {
            if (randomRange(0, 99) < 50)
            {
                bracketScores[round][s] = 2;
            }
            else
            {
                bracketScores[round][s + 1] = 2;
            }
        }
    }

    /**
     * Other entry of the same pairing: 4 gives 5 and 5 gives 4.
     */
    private static int sibling(int index)
    {
        if (index / 2 * 2 == index)
        {
            return index + 1;
        }
        return index - 1;
    }

    /**
     * Position in round 0 of the team that holds entry index in the given round, found by walking
     * back through the higher score of each pairing; ties go to the even entry. winnerOf(1, 3)
     * compares round-0 entries 6 and 7 and returns 7 only when 7 scored more.
     */
    private static int winnerOf(int round, int index)
    {
        if (round == 0)
        {
            return index;
        }
        int left = index * 2;
        if (bracketScores[round - 1][left] < bracketScores[round - 1][left + 1])
        {
            left++;
        }
        return winnerOf(round - 1, left);
    }

    /**
     * Clears all bracket scores and states, starting a new bracket at round 0.
     */
    private static void resetBracket()
    {
        for (int i = 0; i < bracketScores.length; i++)
        {
            for (int j = 0; j < bracketScores[i].length; j++)
            {
                bracketScores[i][j] = 0;
            }
        }
        bracketRound = 0;
        revealStarted = false;
        revealDone = false;
        bracketActive = false;
    }

    /**
     * Bracket screen: draws the eight teams, the tree and a prompt, then on fire runs the reveal
     * animation. When it ends, the player's next match starts, or after the last round the game
     * returns to the mode menu. Back leaves to the slot pick during the preview, or abandons the
     * bracket between matches.
     */
    private static void handleBracket(Graphics g)
    {
        int y = 19;
        int showNext = 0;
        int showAlt = 0;
        // showAlt marks an active bracket whose current round has no results yet, that is, a match
        // about to be played.
        if ((bracketRound < 3) && (bracketActive) && (!hasBracketResult(bracketRound)))
        {
            showAlt = 1;
        }
        String leftText;
        String rightText;
        if (!bracketActive)
        {
            leftText = getString(0, 1);
            rightText = getString(0, 2);
        }
        else if (bracketRound < 3)
        {
            leftText = getString(0, 5);
            rightText = getString(0, 4);
        }
        else
        {
            // A round of 3 means every round was won; only the right label remains and showNext
            // marks the final screen.
            leftText = null;
            rightText = getString(0, 2);
            showNext = 1;
            showAlt = 1;
        }
        // During the reveal both soft key labels are hidden.
        if (revealStarted)
        {
            leftText = null;
            rightText = null;
        }
        drawHeader(g, getString(1, 11), leftText, rightText);
        for (int i = 0; i < teamCount; i++)
        {
            g.setColor(16736256);
            g.fillRect(3, y, 55, 11);
            fontRenderer.drawString(g, teamNames[selectedTeams[i]], 6, y + 2, 0);
            if (i == selectedSlot)
            {
                g.setColor(16776960);
                g.drawRect(3, y - 1, 54, 11);
            }
            // Team rows are 12 pixels apart, with one extra pixel after the fourth between the two
            // halves.
            y += 12 + (i == 3 ? 1 : 0);
        }
        markerPos[1] = 0;
        markerPos[0] = 0;
        // Redraws the whole tree from round 0 and advances the reveal animation as it goes.
        drawBracket(g, 58, 25, 8, 90, bracketScores, 0, 8618883, 16776960);
        String label;
        if ((label = bracketRound >= 3 ? "" : getString(1, 30 + bracketRound)) != "")
        {
            g.setColor(5723991);
            g.fillRect(77, 18, 49, 22);
            fontRenderer.drawString(g, label, 102, 29, Graphics.VCENTER | Graphics.HCENTER);
        }
        g.drawImage(buttonImage, 98, 62, Graphics.TOP | Graphics.LEFT);
        if ((!revealStarted) && (bracketActive))
        {
            String text;
            if (showNext != 0)
            {
                text = getString(1, 34);
                if (bracketTunePending)
                {
                    playMusic(22, 1);
                    bracketTunePending = !bracketTunePending;
                }
            }
            else if (showAlt != 0)
            {
                text = getString(1, 35);
                if (bracketTunePending)
                {
                    playMusic(22, 1);
                    bracketTunePending = !bracketTunePending;
                }
            }
            else
            {
                text = getString(1, 33);
                if (bracketTunePending)
                {
                    playMusic(21, 1);
                    bracketTunePending = !bracketTunePending;
                }
            }
            // The prompt box grows by 9 pixels per newline in its text.
            int lines = 1;
            for (int i = 0; i < text.length(); i++)
            {
                if (text.charAt(i) == '\n')
                {
                    lines++;
                }
            }
            g.setColor(16736256);
            g.drawRect(10, 45, 108, lines * 9 + 3);
            g.setColor(5723991);
            g.fillRect(11, 46, 107, lines * 9 + 2);
            fontRenderer.drawText(g, text, 64, 45 + (lines * 9 + 3) / 2, Graphics.VCENTER | Graphics.HCENTER);
        }
        if ((isPressed(65536)) && (!revealStarted))
        {
            if (!bracketActive)
            {
                openSlotMenu();
            }
            else if (showNext == 0)
            {
                resetBracket();
                menuTunePending = true;
                openModeMenu();
            }
        }
        else if (isPressed(49184))
        {
            // The first fire starts the reveal; if the current round already holds results, from a
            // lost match, they are cleared so the round is played again.
            setCommands(null, null);
            if (!revealStarted)
            {
                revealStarted = true;
                revealProgress = 0;
                if ((showAlt == 0) && (hasBracketResult(bracketRound)))
                {
                    for (int i = 0; i < bracketScores[bracketRound].length; i++)
                    {
                        bracketScores[bracketRound][i] = 0;
                    }
                }
            }
        }
        // Reveal finished: the opponent is the team that reached the sibling entry one round down,
        // so position 5 in round 1 meets winnerOf(1, sibling(2)) = winnerOf(1, 3), the winner of
        // positions 6 and 7.
        if (revealDone)
        {
            if (showNext == 0)
            {
                homeTeam = selectedTeams[selectedSlot];
                awayTeam = selectedTeams[winnerOf(bracketRound, sibling(selectedSlot >> bracketRound))];
                clearMenu();
                beginMatch();
            }
            revealStarted = false;
            revealDone = false;
            return;
        }
        // On the final screen, once the reveal has run past 50 pixels, the bracket is cleared and
        // the mode menu returns.
        if ((showNext != 0) && (revealStarted) && (revealProgress > 50))
        {
            resetBracket();
            openModeMenu();
        }
    }

    /**
     * Draws one round of pairings and recurses into the next until no round is left. Each pairing
     * is two horizontal lines joined halfway by vertical lines, the winner's side in rightColor.
     * In the current round, after fire, the player's pair is traced in yellow as revealProgress
     * grows, first along the segment and then toward the middle.
     */
    private static void drawBracket(Graphics g, int x, int y, int segment, int height, int[][] scores, int round, int leftColor, int rightColor)
    {
        int top = y;
        int colorLow = leftColor;
        int colorHigh = leftColor;
        if (round > scores.length - 1)
        {
            return;
        }
        // Gap between the two lines of a pair: the height divided by entries - 1, so the 90-pixel
        // first call with 8 entries gives 12.
        int gap = height / (scores[round].length - 1);
        if (round == 2)
        {
            gap += 4;
        }
        for (int i = 0; i < scores[round].length; i += 2)
        {
            if (scores[round][i] > scores[round][i + 1])
            {
                colorLow = rightColor;
                colorHigh = leftColor;
            }
            else if (scores[round][i] < scores[round][i + 1])
            {
                colorLow = leftColor;
                colorHigh = rightColor;
            }
            g.setColor(colorLow);
            g.drawLine(x, top, x + segment, top);
            g.drawLine(x + segment, top, x + segment, top + gap / 2);
            int bottom = top + gap;
            g.setColor(colorHigh);
            g.drawLine(x, bottom, x + segment, bottom);
            g.drawLine(x + segment, bottom, x + segment, bottom - gap / 2);
            // Position of the selected team in this round: position 5 is entry 5, 2 and 1 in
            // rounds 0, 1 and 2.
            int slotIndex = selectedSlot / (1 << round);
            // Records where the player's team advanced in the previous round when its line is
            // drawn in the winner color.
            if ((round == bracketRound - 1) && (((i == slotIndex) && (colorLow == rightColor)) || ((i + 1 == slotIndex) && (colorHigh == rightColor))))
            {
                markerPos[0] = (x + segment);
                markerPos[1] = (bottom - gap / 2);
            }
            if ((revealStarted) && (round == bracketRound) && ((i == slotIndex) || (i + 1 == slotIndex)))
            {
                g.setColor(16776960);
                if (revealProgress < segment)
                {
                    g.drawLine(x, bottom, x + revealProgress, bottom);
                }
                else
                {
                    int len = revealProgress - segment < gap / 2 ? revealProgress - segment : gap / 2;
                    g.drawLine(x, bottom, x + segment, bottom);
                    g.drawLine(x + segment, bottom, x + segment, bottom - len);
                }
                if (revealProgress < segment)
                {
                    g.drawLine(x, bottom - gap, x + revealProgress, bottom - gap);
                }
                else
                {
                    int len = revealProgress - segment < gap / 2 ? revealProgress - segment : gap / 2;
                    g.drawLine(x, bottom - gap, x + segment, bottom - gap);
                    g.drawLine(x + segment, bottom - gap, x + segment, bottom - gap + len);
                    // revealDone is set when the vertical part reaches the middle of the pair,
                    // that is, after segment + gap / 2 pixels of reveal.
                    if (len == gap / 2)
                    {
                        revealDone = true;
                    }
                }
            }
            // The next pair starts one gap below the lower line, so pairs repeat every two gaps.
            top = bottom + gap;
        }
        // A two-entry round also draws the line leading out to the overall winner.
        if (scores[round].length == 2)
        {
            g.setColor(colorLow == colorHigh ? leftColor : rightColor);
            g.drawLine(x + segment, top - gap * 3 / 2, x + segment * 2, top - gap * 3 / 2);
        }
        // The next round starts one segment to the right and half a gap lower, with the height cut
        // by gap + 5: from 90, the gaps become 12, then 73 / 3 = 24, then 44 + 4 = 48.
        drawBracket(g, x + segment, y + gap / 2, segment, height - gap - 5, bracketScores, round + 1, leftColor, rightColor);
        revealProgress += 1;
    }

    /**
     * Frame loop: repaints, waits for the paint to finish, then yields until 83 ms have passed
     * since the frame began.
     */
    public final void run()
    {
        while (running)
        {
            long t = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // A negative elapsed time, from the clock moving back, ends the wait at once.
            for (long i = System.currentTimeMillis() - t; (i < 83L) && (i >= 0L); i = System.currentTimeMillis() - t)
            {
                Thread.yield();
            }
        }
    }

    /**
     * Records the release, then clears every mask, so releasing any key also drops keys still held
     * and any press not yet handled.
     */
    protected final void keyReleased(int keyCode)
    {
        int mask = mapKey(keyCode);
        if ((heldKeys & mask) != 0)
        {
            releasedMask |= mask;
        }
        releasedKeys |= mask;
        clearInput();
    }

    /**
     * Sets the key's bits in both the press and held masks; a repeat event for a key already
     * pressed and held this frame changes nothing.
     */
    protected final void keyPressed(int keyCode)
    {
        int mask = mapKey(keyCode);
        if (((heldKeys & mask) == 0) || ((pressedKeys & mask) == 0))
        {
            pressedKeys |= mask;
            heldKeys |= mask;
        }
    }

    private static void clearInput()
    {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        releasedMask = 0;
    }

    /**
     * Called after each frame: released keys leave the held mask, and the one-frame press and
     * release bits are cleared, so isPressed is true on exactly one frame per press.
     */
    private static void latchInput()
    {
        heldKeys &= (~releasedKeys);
        pressedKeys = 0;
        releasedKeys = 0;
        releasedMask = 0;
    }

    private static boolean isHeldOrPressed(int mask)
    {
        if (((heldKeys | pressedKeys) & mask) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask)
    {
        if ((heldKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean isPressed(int mask)
    {
        if ((pressedKeys & mask) != 0)
        {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int mask)
    {
        if ((releasedMask & mask) != 0)
        {
            return true;
        }
        return false;
    }

    private static boolean anyPressed()
    {
        if (pressedKeys != 0)
        {
            return true;
        }
        return false;
    }

    // Maps key codes to bit masks: digits 0-9 use bits 0-9, game actions share bits with their digit keys.
    private int mapKey(int keyCode)
    {
        // Codes -203 and -202 set the same bits as the right and left commands, '#' and '*' have
        // their own bits, and game actions return combined masks such as 1028 for up, so a handler
        // checking one mask accepts either the action or its digit.
        switch (keyCode)
        {
        case -203:
            return 65536;
        case -202:
            return 32768;
        case Canvas.KEY_POUND:
            return 524288;
        case Canvas.KEY_STAR:
            return 262144;
        case Canvas.KEY_NUM0:
            return 1;
        case Canvas.KEY_NUM1:
            return 2;
        case Canvas.KEY_NUM2:
            return 4;
        case Canvas.KEY_NUM3:
            return 8;
        case Canvas.KEY_NUM4:
            return 16;
        case Canvas.KEY_NUM5:
            return 32;
        case Canvas.KEY_NUM6:
            return 64;
        case Canvas.KEY_NUM7:
            return 128;
        case Canvas.KEY_NUM8:
            return 256;
        case Canvas.KEY_NUM9:
            return 512;
        default:
            switch (getGameAction(keyCode))
            {
            case Canvas.UP:
                return 1028;
            case Canvas.LEFT:
                return 4112;
            case Canvas.RIGHT:
                return 8256;
            case Canvas.DOWN:
                return 2304;
            case Canvas.FIRE:
                return 16416;
            default:
                return 0;
            }
        }
    }

    /**
     * Opens a pack: a two-byte little-endian entry count followed by four-byte little-endian
     * offsets. With keepData every entry is read into resourceData and the stream closed;
     * otherwise the stream stays open and readInto reads entries in increasing order. Any previous
     * pack is closed first.
     */
    static void loadResource(String path, boolean keepData)
    {
        closeResource();
        try
        {
            // An absolute path such as /d1 is looked up from the root of the application's
            // resources; a missing pack gives null and the catch below leaves it empty.
            resourceStream = new DataInputStream("".getClass().getResourceAsStream(path));
            resourceCount = (resourceStream.read() & 0xFF);
            resourceCount += ((resourceStream.read() & 0xFF) << 8);
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++)
            {
                resourceOffsets[i] = (resourceStream.read() & 0xFF);
                resourceOffsets[i] += ((resourceStream.read() & 0xFF) << 8);
                resourceOffsets[i] += ((resourceStream.read() & 0xFF) << 16);
                resourceOffsets[i] += ((resourceStream.read() & 0xFF) << 24);
            }
            int size;
            if (keepData)
            {
                resourceData = new byte[resourceCount][];
                // The last offset only ends the previous entry, so offsets {0, 10, 30, 30, 55}
                // give entries of 10, 20, 0 and 25 bytes, and the empty one stays null.
                for (int i = 0; i < resourceCount - 1; i++)
                {
                    if ((size = resourceOffsets[(i + 1)] - resourceOffsets[i]) > 0)
                    {
                        resourceData[i] = new byte[size];
                        resourceStream.readFully(resourceData[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            }
            else
            {
                // Streaming mode: the stream now sits at the data of entry 0.
                resourceCursor = 0;
            }
        }
        catch (Exception e)
        {
        }
        System.gc();
    }

    /**
     * Closes any open stream and forgets the pack, so readResource returns null until the next
     * loadResource.
     */
    static void closeResource()
    {
        if (resourceStream != null)
        {
            try
            {
                resourceStream.close();
                resourceStream = null;
            }
            catch (Exception localException)
            {
            }
        }
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        pauseBriefly();
    }

    /**
     * Frees one loaded entry; out-of-range indexes and streaming packs are ignored.
     */
    private static void clearResource(int index)
    {
        if ((index < 0) || (index >= resourceCount - 1) || (resourceData == null))
        {
            return;
        }
        resourceData[index] = null;
    }

    /**
     * Returns the bytes of one entry, or null for an index outside 0..resourceCount - 2 or an
     * empty entry. From a loaded pack it returns the stored array itself; from a stream it skips
     * forward to the entry, reads it into target or a new array, and moves the cursor past it.
     * After reading entry 5 the cursor is 6, so a later request for entry 3 returns null.
     */
    private static byte[] readInto(int index, byte[] target)
    {
        byte[] result = null;
        if ((index < 0) || (index >= resourceCount - 1))
        {
            return null;
        }
        int size;
        if ((size = resourceOffsets[(index + 1)] - resourceOffsets[index]) == 0)
        {
            return null;
        }
        if (resourceData == null)
        {
            try
            {
                if (index < resourceCursor)
                {
                    return null;
                }
                int skip;
                // Offsets are measured from the start of the data, so the distance between two
                // offsets is the number of bytes to skip.
                if ((skip = resourceOffsets[index] - resourceOffsets[resourceCursor]) > 0)
                {
                    resourceStream.skip(skip);
                }
                if (target == null)
                {
                    result = new byte[size];
                }
                else
                {
                    result = target;
                }
                resourceStream.readFully(result);
                resourceCursor = (index + 1);
            }
            catch (Exception localException1)
            {
            }
            System.gc();
        }
        else
        {
            result = resourceData[index];
        }
        return result;
    }

    static byte[] readResource(int index, boolean keepData)
    {
        return readInto(index, null);
    }

    /**
     * Decodes a string table into resourceStrings[index]. With a second array, that array holds a
     * two-byte count followed by two-byte end positions; without it, every zero byte ends a
     * string. Either way a separator is the position just past a string's terminator, and the raw
     * bytes are dropped once all strings are built.
     */
    private static void storeResource(int index, byte[] data, byte[] ends)
    {
        rawResources[index] = data;
        int entryCount;
        if (ends != null)
        {
            entryCount = ends[0] & 0xFF | (ends[1] & 0xFF) << 8;
            resourceSeparators[index] = new short[entryCount];
            int pos = 2;
            for (int i = 0; i < entryCount; i++)
            {
                resourceSeparators[index][i] = ((short)((ends[pos++] & 0xFF) + ((ends[pos++] & 0xFF) << 8)));
            }
        }
        else
        {
            entryCount = 0;
            for (int i = 0; i < rawResources[index].length; i++)
            {
                if (rawResources[index][i] == 0)
                {
                    entryCount++;
                }
            }
            resourceSeparators[index] = new short[entryCount];
            int pos = 0;
            for (int i = 0; i < rawResources[index].length; i++)
            {
                if (rawResources[index][i] == 0)
                {
                    // For bytes "AB\0\0C\0" the separators are 3, 4 and 6.
                    resourceSeparators[index][(pos++)] = ((short)(i + 1));
                }
            }
        }
        resourceStrings[index] = new String[entryCount];
        for (int i = 0; i < entryCount; i++)
        {
            resourceStrings[index][i] = decodeString(index, i);
        }
        rawResources[index] = null;
        resourceSeparators[index] = null;
    }

    private static void releaseResource(int index)
    {
        resourceSeparators[index] = null;
        rawResources[index] = null;
        resourceStrings[index] = null;
    }

    /**
     * Throws if the table was never stored or was released, or if item is out of range.
     */
    private static String getString(int index, int item)
    {
        return resourceStrings[index][item];
    }

    /**
     * A string runs from the previous separator, or 0 for the first, to one byte before its own;
     * separators 3, 4 and 6 give "AB", "" and "C". Bytes are turned into text with the platform's
     * default encoding.
     */
    private static String decodeString(int index, int item)
    {
        int start;
        int len;
        if ((item >= 0) && (item < resourceSeparators[index].length))
        {
            start = item == 0 ? 0 : resourceSeparators[index][(item - 1)] & 0xFFFF;
            if ((len = (resourceSeparators[index][item] & 0xFFFF) - start - 1) == 0)
            {
                return "";
            }
            return new String(rawResources[index], start, len);
        }
        return "";
    }

    /**
     * Returns items from through to inclusive, so getStrings(1, 18, 21) gives four strings.
     */
    private static String[] getStrings(int index, int from, int to)
    {
        String[] strings = new String[to - from + 1];
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = getString(index, i + from);
        }
        return strings;
    }

    /**
     * Zero has no sign here, so any zero argument gives false.
     */
    public static final boolean sameSign(int a, int b)
    {
        if (((a > 0) && (b > 0)) || ((a < 0) && (b < 0)))
        {
            return true;
        }
        return false;
    }

    public static final int absInt(int i)
    {
        return Math.abs(i);
    }

    public static final long absLong(long l)
    {
        return Math.abs(l);
    }

    public static final int minInt(int a, int b)
    {
        return Math.min(a, b);
    }

    public static final int maxInt(int a, int b)
    {
        return Math.max(a, b);
    }

    /**
     * Returns a value from from through to, both inclusive, so randomRange(0, 9) gives 0..9; equal
     * bounds return that value without drawing.
     */
    public static final int randomRange(int from, int to)
    {
        if (to == from)
        {
            return to;
        }
        int r;
        if ((r = random.nextInt()) < 0)
        {
            r *= -1;
        }
        return from + r % (to - from + 1);
    }

    /**
     * Zero counts as positive here, unlike sign.
     */
    public static final int signOf(long value)
    {
        if (value >= 0L)
        {
            return 1;
        }
        return -1;
    }

    public static final int sign(long value)
    {
        if (value > 0L)
        {
            return 1;
        }
        if (value == 0L)
        {
            return 0;
        }
        return -1;
    }

    /**
     * Divides by 128 rounding to nearest: 200 becomes (200 + 64) >> 7 = 2.
     */
    private static int toFixed(long value)
    {
        return (int)(value + 64L >> 7);
    }

    /**
     * Scales the input by 804/3600, then subtracts a cubic term; setProjection's 173 gives
     * 804*173/3600 = 38 and 38 - 54872/98304 = 38.
     */
    private static int curveCubic(int value)
    {
        return (value = 804 * value / 3600) - value * value * value / 98304;
    }

    /**
     * Same scaling, then 128 minus the square over 256; 173 gives 38 and 128 - 1444/256 = 123.
     */
    private static int curveQuad(int value)
    {
        value = 804 * value / 3600;
        return 128 - value * value / 256;
    }

    /**
     * Integer square root by the digit-by-digit method. Large values are first shifted right by an
     * even amount chosen from their size and bits, and the root is shifted back by half of it, so
     * a small bits trades precision for range: 1,000,000 with bits 4 is shifted by 12 to 244,
     * whose root 15 becomes 15 << 6 = 960, while 100 with bits 30 is not shifted and gives exactly
     * 10. Negative input or bits returns 0.
     */
    public static final int fixedSqrt(long value, int bits)
    {
        if ((value < 0L) || (bits < 0))
        {
            return 0;
        }
        if (bits > 30)
        {
            bits = 30;
        }

        int shift;
        // shift grows by 2 for every factor of 16 in value, so it bounds the number of root bits
        // needed.
        if (value < 16L)
        {
            shift = 1;
        }
        else if (value < 256L)
        {
            shift = 3;
        }
        else if (value < 4096L)
        {
            shift = 5;
        }
        else if (value < 65536L)
        {
            shift = 7;
        }
        else if (value < 1048576L)
        {
            shift = 9;
        }
        else if (value < 16777216L)
        {
            shift = 11;
        }
        else if (value < 268435456L)
        {
            shift = 13;
        }
        else if (value < 4294967296L)
        {
            shift = 15;
        }
        else if (value < 68719476736L)
        {
            shift = 17;
        }
        else if (value < 1099511627776L)
        {
            shift = 19;
        }
        else if (value < 17592186044416L)
        {
            shift = 21;
        }
        else if (value < 281474976710656L)
        {
            shift = 23;
        }
        else if (value < 4503599627370496L)
        {
            shift = 25;
        }
        else if (value < 72057594037927936L)
        {
            shift = 27;
        }
        else if (value < 1152921504606846976L)
        {
            shift = 29;
        }
        else
        {
            shift = 30;
        }

        int shiftAmount;
        // A negative amount means no pre-shift; an odd amount is lowered by one so the root can be
        // shifted back by exactly half.
        int shiftAmt = (shiftAmount = (shift - 1 << 1) - bits) < 0 ? 0 : shiftAmount % 2 == 0 ? shiftAmount : shiftAmount - 1;
        long remainder = value >>> shiftAmt;
        int halfShift = shiftAmt >>> 1;
        int i = minInt(bits, shift);

        long result = 0L;
        long b = 1 << i;
        do
        {
            int j;
            // Tests whether bit b, equal to 2^j, fits: (2 * result + b) * b, written as a shift,
            // is how much result squared grows when b is added.
            long c = (result << 1) + b << (j = i--);

            if (remainder >= c)
            {
                result += b;
                remainder -= c;
            }
        } while ((b >>= 1) > 0L);

        return (int)result << halfShift;
    }

    /**
     * Compares by identity, not equals, starting at index start.
     */
    private static int indexOfFrom(Object[] arr, Object obj, int start)
    {
        for (int i = start; i < arr.length; i++)
        {
            if (arr[i] == obj)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the freed index, or -1 when the object was not in the array.
     */
    private static int removeObject(Object[] arr, Object obj)
    {
        int index;
        if ((index = indexOfFrom(arr, obj, 0)) >= 0)
        {
            arr[index] = null;
        }
        return index;
    }

    /**
     * Returns the object's existing index, or puts it into the first null entry; a full array
     * throws instead.
     */
    public static int addToPool(Object[] arr, Object obj)
    {
        int index;
        if ((index = indexOfFrom(arr, obj, 0)) < 0)
        {
            index = indexOfFrom(arr, null, 0);
        }
        if (index < 0)
        {
            throw new RuntimeException(new StringBuffer().append("Object Pool overflow @").append(arr).toString());
        }
        arr[index] = obj;
        return index;
    }

    /**
     * Creates nine MIDI players from /d1 entries 20 to 28 and realizes and prefetches each one so
     * it can start without delay. A failure is printed, and the players not yet created stay null.
     */
    private static void loadMusic()
    {
        try
        {
            loadResource("/d1", true);
            musicPlayers = new Player[9];
            for (int i = 0; i < 9; i++)
            {
                byte[] data = readResource(20 + i, false);
                ByteArrayInputStream inp = new ByteArrayInputStream(data);
                musicPlayers[i] = Manager.createPlayer(inp, "audio/midi");
                musicPlayers[i].realize();
                musicPlayers[i].prefetch();
                inp.close();
            }
            closeResource();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Slots 20 to 28 map to players 0 to 8. A looping request (loops -1) for the player already
     * started (Player.STARTED) leaves it playing; any other request stops the current
     * player, loads the players if needed and starts the one asked for.
     */
    static void playMusic(int slot, int loops)
    {
        if (!soundFlag)
        {
            return;
        }
        if (slot > 29)
        {
            return;
        }
        int index = slot - 20;
        if ((currentPlayer != null) && (currentPlayer == musicPlayers[index]) && (loops == -1) && (currentPlayer.getState() == Player.STARTED))
        {
            return;
        }
        stopMusic();
        if ((musicPlayers == null) || (musicPlayers[index] == null))
        {
            loadMusic();
        }
        try
        {
            currentPlayer = musicPlayers[index];
            musicPlayers[index].start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stop errors are ignored, so callers never need to check whether music was playing.
     */
    private static void stopMusic()
    {
        try
        {
            if (currentPlayer != null)
            {
                currentPlayer.stop();
            }
        }
        catch (Exception localException)
        {
        }
    }

    /**
     * Resets camera and projection, then allocates scores for 3 halves of 100 rounds each, and
     * rewinds loadMatchStep.
     */
    private static void initMatchData()
    {
        initView();
        roundScores = new byte[3][100][2];
        halfWins = new byte[3][2];
        halvesWon = new byte[2];
        halfCount = 1;
        loadStep = 0;
    }

    /**
     * Setup row 1 at index 1 and row 2 at index 1 give winTarget 3 and halfCount 3, so two half
     * wins are needed.
     */
    private void setWinTarget()
    {
        winTarget = (menuSelections[1] + 2);
        halfCount = (2 * menuSelections[2] + 1);
    }

    private void initPages()
    {
        initArrays();
        setWinTarget();
        awayPages = new Effect[2];
        awayPages[0] = new Effect();
        awayPages[1] = new Effect();
        overlayPage = new Effect();
    }

    /**
     * While the ball is in play and no point is pending, the camera follows the target; otherwise
     * it follows the home side.
     */
    private void updateCameraFollow(Physics target)
    {
        if ((screenState == 5) && (!isPointPending()))
        {
            updateCameraBall(target);
            return;
        }
        maybeFollowSide(homeSide);
    }

    /**
     * The side camera stays still in state 2.
     */
    private void maybeFollowSide(CarController side)
    {
        if (screenState != 2)
        {
            updateCameraSide(side);
        }
    }

    /**
     * Drops match objects and score arrays so the menu screens have memory again; string table 2
     * is released too.
     */
    private void releaseMatch()
    {
        releaseResource(2);
        pieces = null;
        ball = null;
        awaySide = null;
        homeSide = null;
        awayPages = null;
        homePages = null;
        spriteSheet = null;
        netPage = null;
        courtImage = null;
        if (sides != null)
        {
            sides[0] = null;
            sides[1] = null;
        }
        roundScores = null;
        halfWins = null;
        halvesWon = null;
        serverSide = null;
        pauseBriefly();
    }

    /**
     * 0 when the serving side faces the same way as the home side, 1 otherwise; used as the
     * matchStats column.
     */
    private int serverIndex()
    {
        if (homeSide.mirrored == serverSide.mirrored)
        {
            return 0;
        }
        return 1;
    }

    /**
     * Called when a side plays the ball: counts the play, clears pending point flags, moves the
     * ball on, sets up the next turn and zone, puts the ball back in the pool and enters the
     * in-play state 5.
     */
    public final void finishPlay()
    {
        if (faultCount == 0)
        {
            matchStats[0][serverIndex()]++;
        }
        else
        {
            matchStats[4][serverIndex()]++;
        }
        pointFrame = 0;
        pointFlags = 0;
        serverSide.hitServe(ball);
        setupTurn(serverSide);
        onSideChange(serverSide);
        ball.clearImpact();
        addPiece(ball);
        screenState = 5;
    }

    /**
     * When netHitKind reports a crossing low enough (2), the ball is put back 200 units before the
     * middle line on the side it came from, its sideways speed is cut to a fifth, its other speeds
     * zeroed, and the play is marked with flag 1. Kind 1 is left alone.
     */
    public final void checkNetHit(Physics target)
    {
        int kind;
        if (((kind = netHitKind(target)) == 2) || (kind == 1))
        {
            if (kind == 2)
            {
                if (target.velZ > 0)
                {
                    target.setPosZ(18100);
                }
                else
                {
                    target.setPosZ(18500);
                }
                target.velX /= 5;
                target.velY = 0;
                target.velZ = 0;
                markNet();
            }
        }
    }

    /**
     * Decides what a contact at (x, z) means, unless a point is already pending: a contact on the
     * wrong half per sideFlag marks flag 4, a ball already counted more than once marks flag 16,
     * and a moving ball in play is checked against the target zone, with flag 2 when it lands
     * outside.
     */
    public final void checkBounce(Physics target, int x, int y, int z)
    {
        if (isPointPending())
        {
            return;
        }
        if (((!sideFlag) && (z > 18300)) || ((sideFlag) && (z < 18300)))
        {
            markWrongHalf();
            return;
        }
        if (target.getBounceCount() > 1)
        {
            markDoubleBounce();
            return;
        }
        if (((target.velX != 0) || (target.velZ != 0)) && (Game.getState() == 5))
        {
            if (rollZoneMiss(x, z))
            {
                markOut();
            }
            setShotHint(x, z);
        }
    }

    /**
     * Keeps the first flash text until drawFlash expires it 30 frames later; texts arriving
     * meanwhile are dropped.
     */
    private void showFlashText(String text)
    {
        if (flashText == null)
        {
            flashText = text;
            flashFrame = frameCounter;
        }
    }

    /**
     * Refreshes the ball's landing mark, then readies the side whose mirrored flag equals
     * sideFlag to run for the ball and return it.
     */
    public final void onSideChange(CarController side)
    {
        updateBallMark();
        if (sideFlag == homeSide.mirrored)
        {
            homeSide.beginRun();
            return;
        }
        awaySide.beginRun();
    }

    /**
     * Sets the target zone: in play it is the half across from the hitting side, before play one
     * of four smaller zones chosen by the serving side's mirrored and reversed flags. sideFlag
     * then flips to the other side, and a side with its shot flag set on the return of the serve
     * (shotCount 1) resolves the point at once as flag 8.
     */
    public final void setupTurn(CarController side)
    {
        if (screenState == 5)
        {
            if (sideFlag)
            {
                setZone(1, 0, 3, 2);
            }
            else
            {
                setZone(1, 2, 3, 4);
            }
        }
        else if (serverSide.mirrored)
        {
            if (serverSide.reversed)
            {
                setZone(1, 1, 2, 2);
            }
            else
            {
                setZone(2, 1, 3, 2);
            }
        }
        else if (serverSide.reversed)
        {
            setZone(2, 2, 3, 3);
        }
        else
        {
            setZone(1, 2, 2, 3);
        }
        // Must follow the zone choice above, which reads sideFlag as it was before this turn.
        sideFlag = !side.mirrored;
        // Sentinel distances so the shot hint does not use offsets from the previous turn.
        zoneDistX = -118850;
        zoneDistY = -118850;
        hintPattern = 0;
        if ((shotCount == 1) && (side.isVolley))
        {
            markServeHit();
        }
        shotCount += 1;
        matchShotCount += 1;
    }

    public final Effect getPage(boolean mirrored, int index)
    {
        if (mirrored)
        {
            return homePages[index];
        }
        return awayPages[index];
    }

    /**
     * Returns null for any side other than the two in play.
     */
    public final CarController otherSide(CarController side)
    {
        CarController other = null;
        if (side == homeSide)
        {
            other = awaySide;
        }
        else if (side == awaySide)
        {
            other = homeSide;
        }
        return other;
    }

    /**
     * Before a new round, sideFlag follows the serving side, and reversed flips when the round
     * that just ended had any score and no failed start is pending.
     */
    private void syncSide()
    {
        sideFlag = serverSide.mirrored;
        if ((faultCount == 0) && ((roundScores[halfIndex][roundIndex][0] != 0) || (roundScores[halfIndex][roundIndex][1] != 0)))
        {
            serverSide.reversed = (!serverSide.reversed);
        }
    }

    private void resetSides()
    {
        homeSide.resetActionValues();
        awaySide.resetActionValues();
        resetCamera();
    }

    /**
     * Clears notices, resets timers and camera, starts both sides in the serving side's
     * orientation and records the start frame. Normally it begins with the fade-in state 13 from
     * the middle row 64; after one failed start it goes straight to state 2.
     */
    private void startRound()
    {
        noticeText = null;
        statusText = null;
        flashVisible = 0;
        shotCount = 0;
        bannerFrame = 0;
        resetSides();
        serverSide.startMode(serverSide.reversed, 0, false);
        otherSide(serverSide).startMode(serverSide.reversed, 0, true);
        roundStartTick = frameCounter;
        if (faultCount != 1)
        {
            screenState = 13;
            fadeTop = 64;
            fadeBottom = fadeTop;
            return;
        }
        screenState = 2;
    }

    /**
     * Returns 2 when the ball crossed z 18300 this step with the y interpolated at the crossing
     * below 950, 1 when it is below 1000, and 0 otherwise. From z 18000 to 18600 while y went from
     * 1200 to 600, the crossing y is (-300 * 600) / -600 + 600 = 900, so the result is 2.
     */
    private static int netHitKind(Physics target)
    {
        // No movement along z means no crossing and avoids dividing by zero below.
        if (target.getPrevZ() == target.getPosZ())
        {
            return 0;
        }
        int vz = target.velZ;
        int pz = target.getPrevZ();
        int cz = target.getPosZ();
        if (((vz > 0) && (pz < 18300) && (cz > 18300)) || ((vz < 0) && (pz > 18300) && (cz < 18300)))
        {
            int crossY;
            if ((crossY = absInt((18300 - cz) * (target.getPrevY() - target.getPosY()) / (pz - cz) + target.getPosY())) < 950)
            {
                return 2;
            }
            if (crossY < 1000)
            {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Arguments are left, top, right and bottom as indexes into courtLinesX and courtLinesZ.
     */
    private void setZone(int left, int top, int right, int bottom)
    {
        zoneLeft = left;
        zoneTop = top;
        zoneRight = right;
        zoneBottom = bottom;
    }

    /**
     * Finds the zone edge nearest to the target on each axis, storing the signed distance and edge
     * index, and returns true when the target lies outside the zone. For zone (1, 2, 3, 4) and
     * target (5000, 20000), x is 30 from 4970 and z 1700 from 18300, inside, so the result is
     * false.
     */
    public final boolean updateZone(int targetX, int targetY)
    {
        int d1;
        int d2;
        d1 = targetX - courtLinesX[zoneLeft];
        d2 = targetX - courtLinesX[zoneRight];
        if (absInt(d1) < absInt(d2))
        {
            zoneDistX = d1;
            zoneIndexX = zoneLeft;
        }
        else
        {
            zoneDistX = d2;
            zoneIndexX = zoneRight;
        }
        d1 = targetY - courtLinesZ[zoneTop];
        d2 = targetY - courtLinesZ[zoneBottom];
        if (absInt(d1) < absInt(d2))
        {
            zoneDistY = d1;
            zoneIndexY = zoneTop;
        }
        else
        {
            zoneDistY = d2;
            zoneIndexY = zoneBottom;
        }
        return (targetX < courtLinesX[zoneLeft]) || (targetX > courtLinesX[zoneRight]) || (targetY < courtLinesZ[zoneTop]) || (targetY > courtLinesZ[zoneBottom]);
    }

    /**
     * Within 200 units of an edge the in/out verdict flips with a chance of 5 * distance / 200
     * percent, so a distance of 100 flips 2 times in 100 and a distance of 0 never.
     */
    private boolean rollZoneMiss(int targetX, int targetY)
    {
        boolean miss = updateZone(targetX, targetY);
        int distance;
        if ((distance = minInt(absInt(zoneDistX), absInt(zoneDistY))) < 200)
        {
            if (randomRange(0, 99) < 5 * distance / 200)
            {
                miss = !miss;
            }
        }
        return miss;
    }

    /**
     * Any point flag set means a point is being resolved; most play handlers then stand still.
     */
    public final boolean isPointPending()
    {
        if (pointFlags != 0)
        {
            return true;
        }
        return false;
    }

    private boolean hasOutFlag()
    {
        if ((pointFlags & 0x2) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean hasWrongHalfFlag()
    {
        if ((pointFlags & 0x4) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean hasServeHitFlag()
    {
        if ((pointFlags & 0x8) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean hasDoubleBounceFlag()
    {
        if ((pointFlags & 0x10) != 0)
        {
            return true;
        }
        return false;
    }

    private boolean hasFlag32()
    {
        if ((pointFlags & 0x20) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * With both sides on at least 3 points, returns the level text of table 2 item 23, followed by
     * a number (a - 2) when the level is above 3, or the lead text 24 or 25; otherwise joins the
     * point labels, so 2 and 1 give "30-15". Callers pass the serving side's score first.
     */
    private static String describeScore(int a, int b)
    {
        if ((a >= 3) && (b >= 3))
        {
            if (a == b)
            {
                if (a - 3 == 0)
                {
                    return getString(2, 23);
                }
                return new StringBuffer().append(getString(2, 23)).append(" ").append(a - 2).toString();
            }
            if (a > b)
            {
                return getString(2, 24);
            }
            return getString(2, 25);
        }

        return new StringBuffer().append(scoreNames[a]).append("-").append(scoreNames[b]).toString();
    }

    /**
     * Adds a point to home (index 0) or away (index 1) and updates statistics and status text. A
     * round needs 4 points and a 2-point lead, a half needs winTarget rounds, and from the tenth
     * round a 2-round lead too, and the match needs (halfCount + 1) / 2 halves. Winning the match
     * sets matchOver; otherwise a finished round or half moves play on.
     */
    private void recordPoint(boolean home)
    {
        // 1 when the point goes to the serving side.
        int scored = home && (homeSide.mirrored == serverSide.mirrored) || ((!home) && (homeSide.mirrored != serverSide.mirrored)) ? 1 : 0;
        if ((shotCount > 1) || (scored != 0))
        {
            if (faultCount == 0)
            {
                matchStats[1][serverIndex()]++;
                if (scored != 0)
                {
                    matchStats[3][serverIndex()]++;
                }
            }
            else
            {
                matchStats[5][serverIndex()]++;
                if (scored != 0)
                {
                    matchStats[7][serverIndex()]++;
                }
            }
        }
        if ((home) && (homeSide.hitCount == 1))
        {
            showFlashText(getString(2, 27));
        }
        int idx = 0;
        if (!home)
        {
            idx = 1;
        }
        byte count = ++roundScores[halfIndex][roundIndex][idx];
        if (idx == 0)
        {
            playMusic(26, 1);
        }
        else
        {
            playMusic(27, 1);
        }
        // For example 4-2 ends the round, while 4-3 plays on.
        if ((count >= 4) && (count - roundScores[halfIndex][roundIndex][(1 - idx)] >= 2))
        {
            if (roundScores[halfIndex][roundIndex][0] > roundScores[halfIndex][roundIndex][1])
            {
                statusText = new StringBuffer().append(getString(0, 11)).append(" ").append(getString(0, 9)).toString();
            }
            else
            {
                statusText = new StringBuffer().append(getString(0, 11)).append(" ").append(getString(0, 8)).toString();
            }
            halfWins[halfIndex][idx]++;
            if ((halfWins[halfIndex][idx] >= winTarget) && ((roundIndex < 9) || (halfWins[halfIndex][idx] - halfWins[halfIndex][(1 - idx)] >= 2)))
            {
                // With halfCount 3 two half wins end the match; with 1, one does.
                if (++halvesWon[idx] >= (halfCount + 1) / 2)
                {
                    markMatchOver();
                    noticeExtra = 20;
                    if (halvesWon[0] > halvesWon[1])
                    {
                        statusText = new StringBuffer().append(getString(0, 10)).append(" ").append(getString(0, 9)).toString();
                    }
                    else
                    {
                        statusText = new StringBuffer().append(getString(0, 10)).append(" ").append(getString(0, 8)).toString();
                    }
                }
                else
                {
                    advanceHalf();
                    if (halvesWon[0] > halvesWon[1])
                    {
                        statusText = new StringBuffer().append(getString(2, 20)).append(" ").append(getString(0, 9)).toString();
                    }
                    else
                    {
                        statusText = new StringBuffer().append(getString(2, 20)).append(" ").append(getString(0, 8)).toString();
                    }
                }
            }
            else
            {
                advanceRound();
            }
        }
        else
        {
            // A side with at least 3 points and a lead is one point from taking the round, so a
            // warning text is chosen.
            if ((count >= 3) && (count - roundScores[halfIndex][roundIndex][(1 - idx)] >= 1))
            {
                if (halfWins[halfIndex][idx] == winTarget - 1)
                {
                    // String 22 when this half is the last or, with three halves, one side leads
                    // both of the first two; string 19 otherwise.
                    if ((halfCount - 1 != halfIndex) && ((halfCount != 3) || (((halfWins[0][0] <= halfWins[0][1]) || (halfWins[1][0] <= halfWins[1][1])) && ((halfWins[0][0] >= halfWins[0][1]) || (halfWins[1][0] >= halfWins[1][1])))))
                    {
                        statusText = getString(2, 19);
                    }
                    else
                    {
                        statusText = getString(2, 22);
                    }
                }
                else if (((serverSide.mirrored) && (idx == 1)) || ((!serverSide.mirrored) && (idx == 0)))
                {
                    statusText = getString(2, 18);
                    breakPointCount++;
                }
            }
            // Without a special message the score is shown from the serving side's point of view.
            if (statusText == null)
            {
                if (serverSide.mirrored == homeSide.mirrored)
                {
                    statusText = describeScore(roundScores[halfIndex][roundIndex][0], roundScores[halfIndex][roundIndex][1]);
                }
                else
                {
                    statusText = describeScore(roundScores[halfIndex][roundIndex][1], roundScores[halfIndex][roundIndex][0]);
                }
            }
            clearFaults();
        }
        redrawBar = true;
    }

    /**
     * Resolves the point marked by pointFlags, testing flag 8, then 16, 4 and 32. Without one of
     * those, a play with shotCount of 1 or less counts as a failed start, where the second in a
     * row gives the point to the other side; otherwise flags 1 or 2 give the point by sideFlag,
     * with an extra status text for flag 2.
     */
    private void resolvePoint()
    {
        // The wait in updateRally and the notice timing count from this frame.
        pointFrame = frameCounter;
        if (hasServeHitFlag())
        {
            noticeText = getString(2, 16);
            recordPoint(homeSide.mirrored == serverSide.mirrored);
            playMusic(28, 1);
        }
        else if (hasDoubleBounceFlag())
        {
            if (shotCount == 1)
            {
                if (faultCount == 0)
                {
                    if (serverSide == homeSide)
                    {
                        showFlashText(getString(2, 26));
                    }
                    matchStats[2][serverIndex()]++;
                }
                else
                {
                    if (serverSide == homeSide)
                    {
                        showFlashText(getString(2, 26));
                    }
                    matchStats[6][serverIndex()]++;
                }
            }
            // An immediate win (shotCount 1) counts in matchStats row 2, or 6 after a failed
            // start, and flashes a text for the home player.
            recordPoint(sideFlag != homeSide.mirrored);
        }
        else if (hasWrongHalfFlag())
        {
            recordPoint(sideFlag == homeSide.mirrored);
        }
        else if (hasFlag32())
        {
            recordPoint(sideFlag != homeSide.mirrored);
        }
        else if (shotCount <= 1)
        {
            if (faultCount++ == 0)
            {
                noticeText = getString(2, 16);
            }
            else
            {
                matchStats[8][serverIndex()]++;
                noticeText = getString(2, 17);
                recordPoint(homeSide.mirrored != serverSide.mirrored);
            }
        }
        else if ((pointFlags & 7) != 0)
        {
            recordPoint(sideFlag == homeSide.mirrored);
            if (hasOutFlag())
            {
                statusText = getString(2, 15);
            }
        }
        // Both sides finish the play whatever the outcome.
        homeSide.restart();
        awaySide.restart();
    }

    /**
     * Resolves the point when it is the first flag in play; later calls only add flag 1 to a
     * pending point.
     */
    private void markNet()
    {
        if (screenState == 5)
        {
            if (!isPointPending())
            {
                pointFlags |= 1;
                resolvePoint();
                return;
            }
            // Adds flag 1 without resolving again, so the point is counted once.
            pointFlags |= 1;
        }
    }

    private void markOut()
    {
        if ((screenState == 5) && (!isPointPending()))
        {
            pointFlags |= 2;
            playMusic(28, 1);
            resolvePoint();
        }
    }

    private void markWrongHalf()
    {
        if ((screenState == 5) && (!isPointPending()))
        {
            pointFlags |= 4;
            resolvePoint();
        }
    }

    private void markDoubleBounce()
    {
        if ((screenState == 5) && (!isPointPending()))
        {
            pointFlags |= 0x10;
            resolvePoint();
        }
    }

    private void markServeHit()
    {
        if ((screenState == 5) && (!isPointPending()))
        {
            pointFlags |= 8;
            resolvePoint();
        }
    }

    private void drawNet(Graphics g)
    {
        netPage.setPalette(colorTheme);
        netPage.drawSprite(g, 0, 73 - viewX, 66 - viewY, 0, 0, 0);
    }

    /**
     * Draws the ball once, before the first object that lies deeper than it, so objects nearer the
     * back cover it.
     */
    private void drawBallIfDeeper(Graphics g, int start, int end)
    {
        if ((drawBall) && (start < end))
        {
            drawBall = false;
            ball.drawPoint(g);
        }
    }

    private void drawSide(Graphics g, CarController side)
    {
        drawBallIfDeeper(g, ball.getPosZ(), side.getPosZ());
        side.drawPoint(g);
    }

    private void drawSideByFlag(Graphics g, boolean flag)
    {
        CarController chosen;
        if ((chosen = homeSide).mirrored != flag)
        {
            chosen = awaySide;
        }
        drawSide(g, chosen);
    }

    /**
     * Paints in depth order: the ball body and mark if visible, the side with mirrored false, the
     * net, the side with mirrored true, and finally the ball if no side was deeper than it
     * (36600 is beyond every z used).
     */
    private void drawField(Graphics g)
    {
        drawBall = ((screenState == 5) || (screenState == 9));
        // While a point is pending the ball shows only if it is still in the pool.
        drawBall = (drawBall) && ((!isPointPending()) || ((isPointPending()) && (hasPiece(ball))));
        int ballZ = 0;
        if (drawBall)
        {
            ballZ = ball.getPosZ();
            ball.drawSelf(g);
            if (!isPointPending())
            {
                ball.drawMark(g);
            }
        }
        drawSideByFlag(g, false);
        drawNet(g);
        drawSideByFlag(g, true);
        drawBallIfDeeper(g, ballZ, 36600);
    }

    private void drawCourt(Graphics g)
    {
        g.drawImage(courtImage, -viewX, -viewY, 0);
    }

    /**
     * Without a pending point, feeds home input to the home side and lets the side matching
     * sideFlag steer toward the ball. With a point pending, it waits 24 + flashWaitTicks +
     * noticeExtra frames after pointFrame, then removes the ball and either ends the match or
     * starts the next round; with a flash and the deciding point that is 24 + 24 + 20 = 68 frames.
     */
    private void updateRally()
    {
        if (!isPointPending())
        {
            // Digit bits pick a tool while a shot is active, state 4 checks the nitro boost, and
            // any other state steers with the direction keys.
            if (homeSide.isShotActive())
            {
                homeSide.selectAim(findPressedBit());
            }
            else if (homeSide.state == 4)
            {
                homeSide.checkAimRelease(ball);
            }
            else
            {
                homeSide.requestAction(readDirection());
            }
            if (sideFlag == homeSide.mirrored)
            {
                homeSide.updateStroke(ball);
                return;
            }
            awaySide.updateStroke(ball);
            return;
        }
        if (frameCounter - pointFrame >= 24 + flashWaitTicks + noticeExtra)
        {
            if (hasPiece(ball))
            {
                removePiece(ball);
            }
            if (matchOver)
            {
                noticeText = null;
                statusText = null;
                homeSide.setState(7);
                homeSide.performAction(0, true);
                awaySide.setState(7);
                awaySide.performAction(0, true);
                endMatch();
                return;
            }
            syncSide();
            startRound();
        }
    }

    /**
     * Before play only the home controls run; flashWaitTicks and noticeExtra are cleared so the
     * next wait starts from the base 24 frames.
     */
    private void updateInput(Graphics g)
    {
        flashWaitTicks = 0;
        noticeExtra = 0;
        // When the other side is to play, or the serving side is not home, the home side can only
        // steer.
        if (awaySide.mirrored == sideFlag || serverSide != homeSide)
        {
            homeSide.requestAction(readDirection());
            return;
        }
        updateAction();
    }

    private static void setColorTheme(int theme)
    {
        colorTheme = theme;
    }

    /**
     * Builds the match across 21 calls, one step per frame. Steps 1 to 9 load court, pages and
     * team images, where the away images use the away team's palette and the home images the home
     * team's; steps 13 to 17 create both sides and the ball and start the match. It returns
     * loadStep * 100 / 20 before advancing, and -1 at step 20.
     */
    private int loadMatchStep(Graphics g)
    {
        showPending = false;
        switch (loadStep)
        {
        case 1:
            initPages();
            buildCourt(colorTheme);
            break;
        // Step 3 leaves /d3 loaded in full, and step 5 reads from it before closing it; the order
        // of these steps matters.
        case 3:
        {
            loadResource("/d1", true);
            storeResource(2, readResource(2, false), readResource(3, false));
            loadedImages = new Image[1];
            imageIds = new int[1];
            frameLayout = new int[1][4];
            imageIds[0] = 11;
            byte[] data = readResource(11, false);
            loadedImages[0] = createImage(data, 0);
            netPage.load(readResource(10, false), 0, loadedImages, imageIds, frameLayout, "/d1");
            closeResource();
            loadResource("/d3", true);
            loadedImages = new Image[8];
            imageIds = new int[8];
            frameLayout = new int[8][4];
            byte[] palette = getPaletteBytes(awayTeam);
            // Lays the eight images out as a two-column grid: odd images sit right of the previous
            // one, and images from the third on sit below the image two before; with 10x8 images,
            // image 3 is placed at (10, 8).
            for (int i = 0; i < 8; i++)
            {
                imageIds[i] = (4 + i);
                byte[] data2 = readResource(imageIds[i], false);
                loadedImages[i] = createImage(data2, 0, palette);
                frameLayout[i][2] = loadedImages[i].getWidth();
                frameLayout[i][3] = loadedImages[i].getHeight();
                if ((i > 0) && (i % 2 != 0))
                {
                    frameLayout[i][0] = (frameLayout[(i - 1)][0] + frameLayout[(i - 1)][2]);
                }
                if (i > 1)
                {
                    frameLayout[i][1] = (frameLayout[(i - 2)][1] + frameLayout[(i - 2)][3]);
                }
            }
            awayPages[1].load(readResource(3, false), 0, loadedImages, imageIds, frameLayout, "/d3");
            for (int i = 0; i < loadedImages.length; i++)
            {
                loadedImages[i] = null;
            }
            loadedImages = null;
            break;
        }
        case 5:
        {
            loadedImages = new Image[2];
            imageIds = new int[2];
            frameLayout = new int[2][4];
            byte[] palette = getPaletteBytes(awayTeam);
            for (int i = 0; i < 2; i++)
            {
                imageIds[i] = (1 + i);
                byte[] data = readResource(imageIds[i], false);
                loadedImages[i] = createImage(data, 0, palette);
                frameLayout[i][2] = loadedImages[i].getWidth();
                frameLayout[i][3] = loadedImages[i].getHeight();
                if (i > 0)
                {
                    frameLayout[1][0] = (frameLayout[0][0] + frameLayout[0][2]);
                }
            }
            awayPages[0].load(readResource(0, false), 0, loadedImages, imageIds, frameLayout, "/d3");
            loadedImages[0] = null;
            loadedImages[1] = null;
            loadedImages = null;
            closeResource();
            break;
        }
        // Step 7 loads /d2 and keeps it for step 9, which reads entries 4, 5 and 3 before loading
        // /d2 again.
        case 7:
        {
            loadResource("/d2", true);
            imageIds = new int[8];
            loadedImages = new Image[8];
            frameLayout = new int[8][4];
            byte[] palette = getPaletteBytes(homeTeam);
            for (int i = 0; i < 8; i++)
            {
                imageIds[i] = (7 + i);
                byte[] data = readResource(imageIds[i], false);
                loadedImages[i] = createImage(data, 0, palette);
                frameLayout[i][2] = loadedImages[i].getWidth();
                frameLayout[i][3] = loadedImages[i].getHeight();
                if ((i > 0) && (i % 2 != 0))
                {
                    frameLayout[i][0] = (frameLayout[(i - 1)][0] + frameLayout[(i - 1)][2]);
                }
                if (i > 1)
                {
                    frameLayout[i][1] = (frameLayout[(i - 2)][1] + frameLayout[(i - 2)][3]);
                }
            }
            homePages[1].load(readResource(6, false), 0, loadedImages, imageIds, frameLayout, "/d2");
            for (int i = 0; i < loadedImages.length; i++)
            {
                loadedImages[i] = null;
            }
            loadedImages = null;
            imageIds = null;
            break;
        }
        case 9:
        {
            imageIds = new int[2];
            loadedImages = new Image[2];
            frameLayout = new int[2][4];
            byte[] palette = getPaletteBytes(homeTeam);
            for (int i = 0; i < 2; i++)
            {
                imageIds[i] = (4 + i);
                byte[] data = readResource(imageIds[i], false);
                loadedImages[i] = createImage(data, 0, palette);
                frameLayout[i][2] = loadedImages[i].getWidth();
                frameLayout[i][3] = loadedImages[i].getHeight();
                if (i > 0)
                {
                    frameLayout[1][0] = (frameLayout[0][0] + frameLayout[0][2]);
                }
            }
            homePages[0].load(readResource(3, false), 0, loadedImages, imageIds, frameLayout, "/d2");
            imageIds = null;
            loadedImages[0] = null;
            loadedImages[1] = null;
            // teamPalettes, built by the menu loader, is no longer needed once every team palette
            // has been applied.
            teamPalettes = null;
            loadResource("/d2", true);
            imageIds = new int[1];
            loadedImages = new Image[1];
            frameLayout = new int[1][4];
            imageIds[0] = 17;
            byte[] data = readResource(17, false);
            loadedImages[0] = Image.createImage(data, 0, data.length);
            spriteSheet.load(readResource(18, false), 0, loadedImages, imageIds, frameLayout, "/d2");
            loadedImages[0] = null;
            imageIds = new int[1];
            loadedImages = new Image[1];
            frameLayout = new int[1][4];
            imageIds[0] = 16;
            byte[] data2 = readResource(16, false);
            loadedImages[0] = Image.createImage(data2, 0, data2.length);
            overlayPage.load(readResource(15, false), 0, loadedImages, imageIds, frameLayout, "/d2");
            loadedImages[0] = null;
            closeResource();
            break;
        }
        // The home side takes its teamRatings row unchanged.
        case 13:
            homeSide = new CarController(this, true, true, 0);
            homeSide.setBounceDamping(90);
            homeSide.setRatings(teamRatings[homeTeam]);
            addPiece(homeSide);
            break;
        case 15:
            awaySide = new CarController(this, false, false, 0);
            awaySide.setBounceDamping(90);
            // The away side gets ratings adjusted for setup row 0, giving mode 22, 23 or 24.
            awaySide.setRatings(teamSkills(awayTeam, menuSelections[0] + 22, true));
            awaySide.setSettings(teamSkills(awayTeam, menuSelections[0] + 22, false));
            addPiece(awaySide);
            sides = new CarController[2];
            sides[0] = homeSide;
            sides[1] = awaySide;
            break;
        case 17:
            ball = new Physics(this, 6);
            ball.addNeighbor(homeSide);
            ball.addNeighbor(awaySide);
            // Needs both sides created by steps 13 and 15 and the ball just made.
            initFieldAndRound();
            break;
        // Step 18 draws frames of both side pages once, off the visible meter area.
        case 18:
            if (preloadSprite == null)
            {
                preloadSprite = new Sprite(homePages[1], 4, -1);
            }
            else
            {
                preloadSprite.start(homePages[1], 4, -1);
            }
            preloadSprite.drawNext(g, 0, -20, 0, 0, 0);
            preloadSprite.start(awayPages[1], 4, -1);
            preloadSprite.drawNext(g, 0, -20, 0, 0, 0);
            break;
        case 20:
            preloadSprite = null;
            pauseBriefly();
            return -1;
        default:
            pauseBriefly();
            break;
        }
        // Step numbers 2, 4, 6 and others only pause, but the meter still advances, 5 percent per
        // step.
        int percent = loadStep * 100 / 20;
        g.setColor(1613039);
        g.fillRect(6, 10, 116, 15);
        g.fillRect(6, 26, 116, 76);
        fontRenderer.drawString(g, getString(0, 14), 64, 18, Graphics.VCENTER | Graphics.HCENTER);
        String text;
        if (loadStep <= 3)
        {
            text = new String(getString(0, 20));
        }
        else if (loadStep <= 7)
        {
            text = new String(getString(0, 21));
        }
        else
        {
            text = new String(getString(0, 22));
        }
        fontRenderer.drawString(g, text, 12, 30, 0);
        loadStep += 1;
        return percent;
    }

    /**
     * Returns ratings for a team. mainRatings selects teamRatings with ratingAdjust, otherwise
     * teamAiRatings with aiRatingAdjust. Mode 23 returns the table row itself, not a copy; modes
     * 22 and 24 add adjustment row 0 or 1 and clamp each value to 1..5.
     */
    private static int[] teamSkills(int team, int mode, boolean mainRatings)
    {
        int[] skills = new int[5];
        int[][] base;
        int[][] delta;
        if (mainRatings)
        {
            base = teamRatings;
            delta = ratingAdjust;
        }
        else
        {
            base = teamAiRatings;
            delta = aiRatingAdjust;
        }
        int row = 0;
        if (mode == 23)
        {
            return base[team];
        }
        if (mode == 24)
        {
            row = 1;
        }
        for (int i = 0; i < 5; i++)
        {
            skills[i] = (base[team][i] + delta[row][i]);
            skills[i] = maxInt(1, skills[i]);
            skills[i] = minInt(5, skills[i]);
        }
        return skills;
    }

    private void pauseSides()
    {
        for (int i = 0; i < sides.length; i++)
        {
            sides[i].sprite.pause();
        }
    }

    private void resumeSides()
    {
        for (int i = 0; i < sides.length; i++)
        {
            sides[i].sprite.resume();
        }
    }

    /**
     * Pause menu: paints the list, lets updateMenuList move the cursor, and acts on the choice. It
     * always returns -1; leaving the match is done through the prompt states.
     */
    private int handlePauseMenu(Graphics g)
    {
        if (menuOptions == null)
        {
            return -1;
        }
        for (int i = 0; i < menuOptions.length; i++)
        {
            int rowY = 27 + i * 14;
            if (i == menuCursor)
            {
                g.setColor(16736256);
            }
            else
            {
                g.setColor(5723991);
            }
            g.fillRect(9, rowY, 110, 12);
            // The entry equal to string 6 of table 2 gets the current sound state appended.
            if (menuOptions[i].compareTo(getString(2, 6)) == 0)
            {
                fontRenderer.drawString(g, new StringBuffer().append(menuOptions[i]).append("  ").append(soundFlag ? getString(0, 12) : getString(0, 13)).toString(), 64, rowY + 3, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                fontRenderer.drawString(g, menuOptions[i], 64, rowY + 3, Graphics.TOP | Graphics.HCENTER);
            }
        }
        int choice = updateMenuList(g, false, null, null);
        int action = 0;
        if (menuOptions.length == 3)
        {
            if (choice != -1)
            {
                action = 5;
            }
            if (choice == -2)
            {
                action = 9;
            }
        }
        // The choice is offset so both lists share one switch. In the five-entry list, back or
        // entry 0 resumes, 1 opens the prompt that leaves the match, 2 the three-entry list, 3 a
        // message and 4 the exit prompt. In the three-entry list, action 5 turns entry 0 into case
        // 6 (sound), 1 into 7 (message 17) and 2 into 8, and back gives -2 + 1 + 9 = 8, both
        // returning to the main list at entry 2.
        switch (choice + 1 + action)
        {
        case -1:
        case 1:
            resumeSides();
            screenState = previousState;
            clearInput();
            break;
        case 2:
            screenState = 11;
            redrawNeeded = true;
            setCommands(selectCommand, cancelCommand);
            break;
        case 3:
            if (menuOptions.length == 5)
            {
                menuOptions = getStrings(2, 6, 8);
                menuCursor = 0;
            }
            setCommands(okCommand, backCommand);
            redrawNeeded = true;
            break;
        case 4:
            screenState = 10;
            messagePage = 0;
            lastMessagePage = 2;
            messageId = 15;
            messageBase = 20;
            redrawNeeded = true;
            setCommands(okCommand, backCommand);
            break;
        case 5:
            screenState = 12;
            setCommands(selectCommand, cancelCommand);
            break;
        case 6:
            soundFlag = !soundFlag;
            setCommands(okCommand, backCommand);
            redrawNeeded = true;
            break;
        case 7:
            screenState = 10;
            messagePage = 0;
            lastMessagePage = 1;
            messageId = 17;
            messageBase = 18;
            redrawNeeded = true;
            setCommands(okCommand, backCommand);
            break;
        case 8:
            menuOptions = getStrings(2, 1, 5);
            menuCursor = 2;
            setCommands(okCommand, backCommand);
            redrawNeeded = true;
            break;
        default:
            break;
        }
        return -1;
    }

    /**
     * Remembers the state to resume, pauses both sides' ball controllers and shows the five-entry
     * list; the scoreboard banner restarts.
     */
    private void openPauseMenu()
    {
        previousState = screenState;
        screenState = 9;
        bannerFrame = 0;
        pauseSides();
        setCommands(okCommand, backCommand);
        setMenu(1, getStrings(2, 1, 5), null, null);
    }

    private static void drawResult(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        if (halvesWon[0] > halvesWon[1])
        {
            fontRenderer.drawString(g, getString(2, 12), 64, 50, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        fontRenderer.drawString(g, getString(2, 13), 64, 50, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clears input, zeroes all scores and statistics, and starts the first round.
     */
    private void resetMatchState()
    {
        clearInput();
        resetScores();
        startRound();
    }

    /**
     * Counts rounds of the current half up to the current one: out[0] rounds home won, out[1] the
     * rest including ties, out[2] and out[3] points per side.
     */
    private void countWins(int[] out)
    {
        out[0] = 0;
        out[1] = 0;
        out[2] = 0;
        out[3] = 0;
        for (int i = 0; i <= roundIndex; i++)
        {
            if (roundScores[halfIndex][i][0] > roundScores[halfIndex][i][1])
            {
                out[0] += 1;
            }
            else
            {
                out[1] += 1;
            }
            out[2] += roundScores[halfIndex][i][0];
            out[3] += roundScores[halfIndex][i][1];
        }
    }

    /**
     * A "|" splits the label into two parts drawn at a quarter and three quarters of the height; a
     * label without one is drawn as a single block at mid height.
     */
    private static void drawSplitText(Graphics g, String value, int x, int y, int halfWidth, int height)
    {
        int sep;
        if ((sep = value.indexOf("|")) > 0)
        {
            int half = height >> 2;
            fontRenderer.drawString(g, value.substring(0, sep), x + 3, y + half + 2, Graphics.TOP | Graphics.LEFT);
            fontRenderer.drawString(g, value.substring(sep + 1), x + halfWidth - 3, y + (height - half) + 2, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        fontRenderer.drawText(g, value, x + 3, y + (height >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stats screen with three rows per side: long plays as a percentage of plays (rows 1 and 0 of
     * matchStats), points given away after two failed starts, and total points of the current half.
     */
    private void drawStats(Graphics g)
    {
        countWins(statistics);
        g.setColor(8618883);
        g.fillRect(6, 10, 116, 108);
        g.setColor(7144709);
        g.fillRect(62, 15, 58, 14);
        fontRenderer.drawString(g, getString(0, 9), 76, 19, Graphics.TOP | Graphics.HCENTER);
        fontRenderer.drawString(g, getString(0, 8), 105, 19, Graphics.TOP | Graphics.HCENTER);
        String[] labels = getStrings(2, 9, 11);
        for (int i = 0; i < 3; i++)
        {
            g.setColor(5723991);
            g.fillRect(10, 34 + 27 * i, 53, 25);
            g.setColor(2241349);
            g.fillRect(65, 34 + 27 * i, 55, 25);
            drawSplitText(g, labels[i], 12, 34 + 27 * i - 6, 53, 25);
            String left;
            String right;
            if (i == 0)
            {
                left = new StringBuffer().append(matchStats[1][0] * 100 / matchStats[0][0]).append("%").toString();
                right = new StringBuffer().append(matchStats[1][1] * 100 / matchStats[0][1]).append("%").toString();
            }
            else if (i == 1)
            {
                left = new StringBuffer().append("").append(matchStats[8][0]).toString();
                right = new StringBuffer().append("").append(matchStats[8][1]).toString();
            }
            else
            {
                left = new StringBuffer().append("").append(statistics[2]).toString();
                right = new StringBuffer().append("").append(statistics[3]).toString();
            }
            fontRenderer.drawString(g, left, 79, 34 + 27 * i + 7 + 2, Graphics.TOP | Graphics.HCENTER);
            fontRenderer.drawString(g, right, 107, 34 + 27 * i + 7 + 2, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Stops the sides' timers and shows the stats screen, with only the left command.
     */
    private void endMatch()
    {
        resetSides();
        screenState = 7;
        setCommands(okCommand, null);
    }

    /**
     * Resets both ball controllers and markers, zeroes the score, enters state 2 and locks the
     * camera on.
     */
    private void initMatch()
    {
        homeSide.sprite.start(null, 0, -1);
        awaySide.sprite.start(null, 0, -1);
        for (int i = 0; i < sides.length; i++)
        {
            sides[i].initialize();
        }
        resetMatchState();
        screenState = 2;
        clearInput();
        cameraLocked = true;
    }

    /**
     * Shows the flash text on 6 of every 12 frames for 30 frames, then drops it. While it is up,
     * flashVisible blocks pausing and the point notice, and the next wait grows by 24 frames.
     */
    private void drawFlash(Graphics g)
    {
        if (flashText != null)
        {
            flashWaitTicks = 24;
            if (frameCounter - flashFrame < 30)
            {
                if (frameCounter % 12 < 6)
                {
                    drawBox(g, 0, 62, 128, 13, 1738215);
                    fontRenderer.drawString(g, flashText, 64, 65, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                flashFrame = 0;
                flashText = null;
            }
            flashVisible = 1;
            return;
        }
        flashVisible = 0;
    }

    /**
     * winTarget and halfCount must be read from the setup rows before initMatch starts the first
     * round.
     */
    private void initFieldAndRound()
    {
        setWinTarget();
        initMatch();
    }

    /**
     * The left command or a hidden canvas pauses, unless a flash text is on screen.
     */
    private boolean wantsPause()
    {
        if ((flashVisible == 0) && ((isPressed(32768)) || (hidden)))
        {
            return true;
        }
        return false;
    }

    /**
     * One match frame: updates the camera, then handles the current screenState and draws it,
     * pausing when requested. Returns -1 to stay, 5 to leave the match for the menus, or 15 in
     * bracket mode to show the bracket.
     */
    private int updateMatch(Graphics g)
    {
        int result = -1;
        updateCameraPan();
        if (showPending)
        {
            // Returning from a hidden canvas pauses only when no menu, prompt or result is already
            // on screen.
            if ((screenState != 10) && (screenState != 11) && (screenState != 9) && (screenState != 12) && (screenState != 7) && (screenState != 8))
            {
                openPauseMenu();
            }
            showPending = false;
            return -1;
        }
        if ((!homeSide.sprite.paused) && ((screenState == 2) || (screenState == 5)))
        {
            updatePieces();
        }
        if (screenState == 2)
        {
            updateInput(g);
        }
        else if (screenState == 5)
        {
            setCommands(infoCommand, null);
            updateRally();
        }
        else if (screenState == 8)
        {
            // Result screen: the right command leaves the match and fire replays it.
            if (isPressed(65536))
            {
                result = 5;
            }
            else if (isPressed(49184))
            {
                resetMatchState();
            }
        }
        else if (screenState == 7)
        {
            if (isPressed(49184))
            {
                if ((gameMode == 3) || (gameMode == 2))
                {
                    setCommands(selectCommand, cancelCommand);
                    screenState = 8;
                }
                else if (gameMode == 4)
                {
                    // Bracket mode: the other pairings of the round get random results, then the
                    // player's pairing is overwritten with rounds won, and a win advances the
                    // round.
                    if (!hasBracketResult(bracketRound))
                    {
                        randomizeRound(bracketRound);
                    }
                    countWins(scoreBuffer);
                    // The player's entry in this round is the bracket position shifted right by
                    // the round, e.g. position 5 in round 1 is entry 2, and its opponent is entry
                    // 3.
                    int slot = selectedSlot >> bracketRound;
                    bracketScores[bracketRound][slot] = scoreBuffer[0];
                    bracketScores[bracketRound][sibling(slot)] = scoreBuffer[1];
                    if (halvesWon[0] > halvesWon[1])
                    {
                        bracketRound++;
                    }
                    result = 15;
                }
                if (gameMode != 4)
                {
                    if (halvesWon[0] > halvesWon[1])
                    {
                        playMusic(22, 1);
                    }
                    else
                    {
                        playMusic(21, 1);
                    }
                }
                else
                {
                    bracketTunePending = true;
                }
            }
        }
        else if (screenState == 10)
        {
            if (handleMessage(g) == -1)
            {
                screenState = 9;
                setCommands(okCommand, backCommand);
                menuCursor = -1;
            }
        }
        else if (screenState == 11)
        {
            int choice;
            if ((choice = drawMessageChoice(g, getString(0, 16))) == 1)
            {
                result = 5;
                clearInput();
            }
            else if (choice == 0)
            {
                setCommands(okCommand, backCommand);
                screenState = 9;
                menuCursor = -1;
            }
        }
        else if (screenState == 12)
        {
            int choice;
            if ((choice = drawMessageChoice(g, getString(0, 16))) == 1)
            {
                GloftTO2007.shutdown();
            }
            else if (choice == 0)
            {
                screenState = 9;
                setCommands(okCommand, backCommand);
                menuCursor = -1;
            }
        }
        else if ((screenState != 9) && (screenState == 13))
        {
            // Drops presses during the fade so nothing reacts to them.
            latchInput();
            // Both bars shrink 5 pixels per frame from row 64, so the fade ends after 13 frames.
            fadeTop -= 5;
            fadeBottom += 5;
            if (fadeTop <= 0)
            {
                screenState = 2;
                clearInput();
            }
        }
        // Court, field, flash, notice and shot hint are drawn under the menus and stats too, so
        // they appear behind them.
        if ((screenState == 1) || (screenState == 2) || (screenState == 5) || (screenState == 7) || (screenState == 9) || (screenState == 13))
        {
            drawCourt(g);
            drawField(g);
            if (screenState == 2)
            {
                setCommands(infoCommand, null);
            }
            if ((screenState == 2) || (screenState == 5))
            {
                drawFlash(g);
                drawNotice(g);
                drawShotHint(g);
                // The score banner shows before play, except after a failed start.
                if ((faultCount != 1) && (screenState == 2))
                {
                    drawScoreboard(g);
                }
            }
        }
        else if (screenState == 8)
        {
            drawResult(g);
        }
        if (screenState == 9)
        {
            result = handlePauseMenu(g);
            drawScoreboard(g);
        }
        else if (screenState == 7)
        {
            drawStats(g);
        }
        else if (screenState == 13)
        {
            g.setColor(0);
            g.fillRect(0, 0, 128, fadeTop);
            g.fillRect(0, fadeBottom, 128, 128 - fadeBottom);
        }
        if (((screenState == 2) || (screenState == 5)) && (wantsPause()))
        {
            openPauseMenu();
        }
        return result;
    }

    public static int getState()
    {
        return screenState;
    }

    private void clearFaults()
    {
        faultCount = 0;
    }

    /**
     * Moves to the next round of the same half and hands the turn to the other side, which starts
     * reversed.
     */
    private void advanceRound()
    {
        breakPointCount = 0;
        roundIndex += 1;
        if (serverSide.mirrored == homeSide.mirrored)
        {
            serverSide = awaySide;
        }
        else
        {
            serverSide = homeSide;
        }
        serverSide.reversed = true;
        clearFaults();
    }

    /**
     * advanceRound must run first: it moves the turn and roundIndex, which is then reset to 0 for
     * the new half.
     */
    private void advanceHalf()
    {
        advanceRound();
        halfIndex += 1;
        roundIndex = 0;
    }

    private void markMatchOver()
    {
        matchOver = true;
    }

    /**
     * Zeroes statistics and every score and gives the first turn to the home side.
     */
    private void resetScores()
    {
        for (int i = 0; i < 9; i++)
        {
            matchStats[i][0] = 0;
            matchStats[i][1] = 0;
        }
        redrawBar = true;
        matchShotCount = 0;
        halfIndex = 0;
        roundIndex = 0;
        matchOver = false;
        for (int i = 0; i < 3; i++)
        {
            for (int j = 0; j < 100; j++)
            {
                roundScores[i][j][0] = 0;
                roundScores[i][j][1] = 0;
            }
            halfWins[i][0] = 0;
            halfWins[i][1] = 0;
        }
        halvesWon[0] = 0;
        halvesWon[1] = 0;
        serverSide = homeSide;
        sideFlag = serverSide.mirrored;
        clearFaults();
    }

    /**
     * Themes 0 and 1 ignore the given color; the box is inset 5 pixels on each side.
     */
    private static void drawBox(Graphics g, int x, int y, int width, int height, int color)
    {
        if ((colorTheme != 0) && (colorTheme != 1))
        {
            g.setColor(color);
        }
        else
        {
            g.setColor(5723991);
        }
        g.fillRect(x + 5, y, width - 10, height);
    }

    /**
     * Shows the point notice and status while a point is pending and no flash is up. After the
     * deciding point, noticeExtra makes the status line cycle three texts, changing at 14, 29 and
     * 44 frames after the point.
     */
    private void drawNotice(Graphics g)
    {
        if ((screenState != 5) || (!isPointPending()) || (flashVisible != 0))
        {
            return;
        }
        if (noticeText != null)
        {
            drawBox(g, 0, 49, 128, 13, 1738215);
            fontRenderer.drawString(g, noticeText, 64, 52, Graphics.TOP | Graphics.HCENTER);
        }
        if (statusText != null)
        {
            drawBox(g, 0, 62, 128, 13, 1738215);
            if (noticeExtra > 0)
            {
                if (frameCounter - pointFrame < 14)
                {
                    fontRenderer.drawString(g, getString(0, 11), 64, 65, Graphics.TOP | Graphics.HCENTER);
                }
                else if (frameCounter - pointFrame < 29)
                {
                    fontRenderer.drawString(g, getString(2, 20), 64, 65, Graphics.TOP | Graphics.HCENTER);
                }
                else if (frameCounter - pointFrame < 44)
                {
                    fontRenderer.drawString(g, getString(2, 21), 64, 65, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else
            {
                fontRenderer.drawString(g, statusText, 64, 65, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Banner with team names, rounds won per half and the current round score. It stays until 36
     * frames after the round started, the serving side leaves state 1, or a key is pressed, then
     * counts down and hides until the next round; in the pause menu and prompts it stays up.
     */
    private void drawScoreboard(Graphics g)
    {
        if (bannerFrame == -118850)
        {
            return;
        }
        if (bannerFrame < 5)
        {
            bannerFrame += 1;
        }
        // A positive counter turns negative when the banner should close, and the increments above
        // bring it back to 0.
        if ((screenState != 9) && (bannerFrame > 0) && ((frameCounter - roundStartTick >= 36L) || (serverSide.state != 1) || (anyPressed())) && (screenState != 10) && (screenState != 11) && (screenState != 12))
        {
            bannerFrame = (-bannerFrame);
        }
        if ((screenState != 9) && (bannerFrame == 0) && (screenState != 10) && (screenState != 11) && (screenState != 12))
        {
            bannerFrame = -118850;
            redrawBar = true;
            return;
        }
        // 50 pixels of names, 10 per half, and room for the round score; three halves give 101
        // pixels.
        int width = 71 + 10 * halfCount;
        if (redrawBar)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, width + 2, 24);
            g.setColor(5723991);
            g.fillRect(1, 1, width, 22);

            String homeName = teamNames[homeTeam];
            String awayName = teamNames[awayTeam];
            fontRenderer.drawString(g, homeName, 2, 3, 0);
            fontRenderer.drawString(g, awayName, 2, 14, 0);

            g.setColor(16777215);
            g.drawLine(0, 0, width, 0);
            g.drawLine(0, 0, 0, 22);
            g.drawLine(0, 11, width, 11);

            int x = 50;
            g.drawLine(50, 0, 50, 22);
            for (int i = 0; i < halfCount; i++)
            {
                g.drawLine(x, 0, x, 22);
                fontRenderer.drawString(g, new StringBuffer().append("").append(halfWins[i][0]).toString(), x + 2, 3, Graphics.TOP | Graphics.LEFT);
                fontRenderer.drawString(g, new StringBuffer().append("").append(halfWins[i][1]).toString(), x + 2, 14, Graphics.TOP | Graphics.LEFT);
                x += 10;
            }
            byte scoreHome = roundScores[halfIndex][roundIndex][0];
            byte scoreAway = roundScores[halfIndex][roundIndex][1];

            String textHome = scoreNames[3];
            String textAway = scoreNames[3];
            // At 4 points or more the leader shows "A" against the other side's "40"; an equal
            // score keeps both at "40".
            if ((scoreHome < 4) && (scoreAway < 4))
            {
                textHome = scoreNames[scoreHome];
                textAway = scoreNames[scoreAway];
            }
            else if (scoreHome > scoreAway)
            {
                textHome = "A";
                textAway = scoreNames[3];
            }
            else if (scoreHome < scoreAway)
            {
                textHome = scoreNames[3];
                textAway = "A";
            }
            g.drawLine(x, 0, x, 22);
            x += 2;
            fontRenderer.drawString(g, textHome, x, 3, 0);
            fontRenderer.drawString(g, textAway, x, 14, 0);
            x += 10;
            g.drawLine(x, 0, x, 22);
            x += 5;
            // The marker sits on the upper row when the serving side is mirrored and the lower row
            // otherwise.
            spriteSheet.drawFrame(g, 21, 0, x, 6 + (serverSide.mirrored ? 0 : 11), 0, 0, 0);
        }
    }

    public final int getFaultCount()
    {
        return faultCount;
    }

    /**
     * Sets the projection angle 173, base 80600 and scale 1500, computes the corner reference
     * points, and centers the view.
     */
    private static void initView()
    {
        viewStep = 1;
        cameraLocked = true;
        setProjection(173, 80600, 1500);
        initCamera();
        resetCamera();
    }

    /**
     * Creates empty pages for the loader steps and a pool of 12 bodies.
     */
    private void initArrays()
    {
        homePages = new Effect[2];
        homePages[0] = new Effect();
        homePages[1] = new Effect();
        spriteSheet = new Effect();
        netPage = new Effect();
        pieces = new Physics[12];
    }

    private static byte[] getPaletteBytes(int index)
    {
        return teamPalettes.getPalette(index);
    }

    /**
     * Only non-null pool entries are updated; order follows the array.
     */
    private void updatePieces()
    {
        for (int i = 0; i < 12; i++)
        {
            if (pieces[i] != null)
            {
                pieces[i].update();
            }
        }
    }

    private boolean hasPiece(Physics target)
    {
        if (indexOfFrom(pieces, target, 0) >= 0)
        {
            return true;
        }
        return false;
    }

    private void removePiece(Physics target)
    {
        removeObject(pieces, target);
    }

    private void addPiece(Physics target)
    {
        addToPool(pieces, target);
    }

    /**
     * Stores projection constants; 173 gives projScaleA 38 and projScaleB 123 through the two
     * curve functions.
     */
    private static void setProjection(int angle, int depthBase, int scale)
    {
        projDepthBase = depthBase;
        cameraScale = scale;
        projScaleA = curveCubic(angle);
        projScaleB = curveQuad(angle);
    }

    /**
     * Perspective projection: depth is projDepthBase plus a rounded mix of -y and z, and x is
     * measured from 9145 and divided by it. A point at (9145, 0, 0) projects to (0, 0) with a
     * depth of projDepthBase.
     */
    private static void projectPoint(int[] coord, int x, int y, int z)
    {
        int denom = projDepthBase + toFixed(-y * projScaleA - z * projScaleB);
        coord[0] = (int)((x - 9145L) * cameraScale / denom);
        coord[1] = toFixed(projScaleB * -y * cameraScale + projScaleA * z * cameraScale) / denom;
    }

    /**
     * Puts the ball's landing mark at its fifth predicted point when it moves forward along z,
     * style 2 when it also rises with height 3000 or more at its y speed, style 1 otherwise; a
     * ball not moving forward gets the sentinel position.
     */
    private void updateBallMark()
    {
        ball.updatePredictions();
        if (ball.velZ > 0)
        {
            int bValue;
            if (((bValue = ball.velY) > 0) && (ball.apexHeight(bValue) >= 3000))
            {
                ball.setMark(ball.predictedPoints[4][0], ball.predictedPoints[4][1], 2);
                return;
            }
            ball.setMark(ball.predictedPoints[4][0], ball.predictedPoints[4][1], 1);
            return;
        }
        ball.setMark(-118850, -118850, 1);
    }

    public final Physics getBall()
    {
        return ball;
    }

    /**
     * Paints the court into a 146x128 image in the theme's colors: field lines, bands at the top
     * and bottom, an overlay strip from /d1 and a sprite. The first call also reads three values
     * for the theme from string table 4.
     */
    private void buildCourt(int theme)
    {
        if (courtImage == null)
        {
            courtImage = Image.createImage(146, 128);
        }
        Graphics localGraphics = courtImage.getGraphics();
        localGraphics.setColor(courtColors[colorTheme]);
        localGraphics.fillRect(0, 0, 146, 128);
        localGraphics.setColor((colorTheme == 1) ? 8882235 : 4227430);
        localGraphics.fillRect(0, 0, 4, 10);
        localGraphics.fillRect(142, 0, 4, 10);
        int shadeColor = 12303291;
        localGraphics.setColor(13750737);
        for (int offset = -1; offset <= 1; offset += 2)
        {
            localGraphics.drawLine(33, 11 + offset, 5, 137 + offset);
            localGraphics.drawLine(42, 11 + offset, 21, 137 + offset);
            localGraphics.drawLine(104, 11 + offset, 125, 137 + offset);
            localGraphics.drawLine(113, 13 + offset, 144, 137 + offset);
        }
        localGraphics.setColor(-1);
        localGraphics.drawLine(33, 11, 5, 137);
        localGraphics.drawLine(42, 11, 21, 137);
        localGraphics.drawLine(104, 11, 125, 137);
        localGraphics.drawLine(113, 13, 144, 137);
        localGraphics.setColor(shadeColor);
        localGraphics.drawLine(29, 93, 117, 93);
        localGraphics.drawLine(9, 120, 139, 120);
        localGraphics.setColor(courtColors[colorTheme]);
        localGraphics.fillRect(0, 0, 146, 29);
        localGraphics.fillRect(0, 121, 146, 20);
        localGraphics.setColor(16777215);
        localGraphics.drawLine(37, 44, 108, 44);
        localGraphics.drawLine(116, 92, 28, 92);
        localGraphics.drawLine(73, 92, 73, 44);
        localGraphics.drawLine(29, 29, 117, 29);
        localGraphics.drawLine(137, 119, 9, 119);
        localGraphics.drawLine(73, 29, 73, 30);
        localGraphics.drawLine(73, 119, 73, 117);

        loadResource("/d1", true);
        imageIds = new int[1];
        loadedImages = new Image[1];
        frameLayout = new int[1][4];
        imageIds[0] = 13;
        byte[] data = readResource(12, false);
        byte[] data1 = readResource(13, false);
        loadedImages[0] = Image.createImage(data1, 0, data1.length);
        Effect stripSheet;
        (stripSheet = new Effect()).load(data, 0, loadedImages, imageIds, frameLayout, "/d1");
        loadedImages[0] = null;
        localGraphics.setColor(2727523);
        localGraphics.fillRect(0, 0, 150, 10);
        byte[] data2;
        Image image;
        if ((image = Image.createImage(data2 = readResource(19, false), 0, data2.length)) != null)
        {
            localGraphics.drawImage(image, 22, 0, 0);
        }
        stripSheet.drawSprite(localGraphics, 0, 10, 10, 0, 0, 0);
        closeResource();
        pauseBriefly();
        if (surfaceDampX == 0)
        {
            loadResource("/d1", false);
            storeResource(4, readResource(0, false), readResource(1, false));
            closeResource();
            // Three consecutive items starting at 2 * theme: theme 1 reads items 2, 3 and 4 and
            // theme 0 items 0, 1 and 2, so neighboring themes share one item.
            surfaceDampX = Integer.parseInt(getString(4, 0 + 2 * theme));
            surfaceDampY = Integer.parseInt(getString(4, 1 + 2 * theme));
            surfaceDampZ = Integer.parseInt(getString(4, 2 + 2 * theme));
            releaseResource(4);
        }
    }

    /**
     * World point to screen pixels: projection, corner scaling, then the scroll offset.
     */
    public final void projectTo(int[] coordOut, int x, int y, int z)
    {
        projectPoint(coordOut, x, y, z);
        toScreen(coordOut);
        coordOut[0] -= viewX;
        coordOut[1] -= viewY;
    }

    private static void resetCamera()
    {
        viewX = cameraX;
        viewY = cameraY;
        ballScrollTarget = cameraX;
        sideScrollTarget = cameraX;
        viewDX = 0;
        viewDY = 0;
    }

    /**
     * Moves viewX 5 pixels per frame toward the wanted scroll: ballScrollTarget, unless the ball
     * left it unchanged and it lies strictly inside 0..18, in which case the home side's
     * sideScrollTarget.
     * From 9 toward 18 that is 14, then 19, which snaps back to 18.
     */
    private void updateCameraSwing()
    {
        if (viewDY != 0)
        {
            viewDY = 0;
        }
        viewDX = 0;
        if (homeSide.isMoving())
        {
            maybeFollowSide(homeSide);
        }
        int pos = ballScrollTarget;
        if (ball.isMoving())
        {
            updateCameraFollow(ball);
        }
        int pos2 = ballScrollTarget;
        if ((ballScrollTarget == pos) && (ballScrollTarget < 18) && (ballScrollTarget > 0))
        {
            pos2 = sideScrollTarget;
        }
        if (absInt(pos2 - viewX) >= 5)
        {
            viewX += sign(pos2 - viewX) * 5;
            if (viewX + 128 >= 146)
            {
                viewX = minInt(18, pos2);
            }
        }
        else
        {
            viewX = pos2;
        }
        if (viewX < 0)
        {
            viewX = maxInt(0, pos2);
        }
    }

    /**
     * Applies the per-step pan, runs the follow logic when the camera is locked on, and clamps the
     * view.
     */
    private void updateCameraPan()
    {
        if (frameCounter % viewStep == 0)
        {
            if (viewDX != 0)
            {
                viewX += viewDX;
            }
            if (viewDY != 0)
            {
                viewY += viewDY;
            }
        }
        if (cameraLocked)
        {
            updateCameraSwing();
        }
        // With a 146-pixel court and a 128-pixel screen, 18 is the largest scroll; any position
        // reaching the right edge snaps to it.
        if (viewX + 128 >= 146)
        {
            viewX = 18;
        }
        if (viewX < 0)
        {
            viewX = 0;
        }
        // The court image is 128 rows tall, so any viewY of 0 or more meets this test and viewY
        // always leaves the pan at 0.
        if (viewY + 128 >= 128)
        {
            viewY = 0;
        }
        if (viewY < 0)
        {
            viewY = 0;
        }
    }

    /**
     * Puts the rest view at (9, 0) and projects the two far corners (3660 and 14510 along x at z
     * 30185) that toScreen scales against.
     */
    private static void initCamera()
    {
        cameraX = 9;
        if (cameraX < 0)
        {
            cameraX = 0;
        }
        cameraY = 0;
        if (cameraY < 0)
        {
            cameraY = 0;
        }
        ballScrollTarget = cameraX;
        sideScrollTarget = cameraX;
        projectPoint(refCornerA, 3660, 0, 30185);
        projectPoint(refCornerB, 14510, 0, 30185);
    }

    /**
     * Scales a projected point so the first corner lands at (9, 119) and the second 128 pixels to
     * its right, at x 137; both axes use the same span.
     */
    private static void toScreen(int[] coord)
    {
        int span = refCornerB[0] - refCornerA[0];
        coord[0] = (9 + (coord[0] - refCornerA[0]) * 128 / span);
        coord[1] = (119 + (coord[1] - refCornerA[1]) * 128 / span);
    }

    /**
     * Projects the ball and, when it is in the pool moving sideways at 1000 or more, scrolls fully
     * left or right as it crosses screen x 20 or 108 in that direction; a change of direction
     * first recenters. A ball behind the home side and moving deeper along z pans the view down.
     */
    private void updateCameraBall(Physics target)
    {
        int velX = target.velX;
        int posX = target.getPosX();
        int posY = target.getPosY();
        int posZ = target.getPosZ();
        prevBallCoord[0] = ballCoord[0];
        prevBallCoord[1] = ballCoord[1];
        projectTo(ballCoord, posX, posY, posZ);
        if (hasPiece(target) && absInt(velX) >= 1000)
        {
            if (sameSign(cameraSwing, velX))
            {
                if ((velX < 0) && (prevBallCoord[0] >= 20) && (ballCoord[0] <= 20))
                {
                    ballScrollTarget = 0;
                }
                else if ((velX >= 0) && (prevBallCoord[0] <= 108) && (ballCoord[0] >= 108))
                {
                    ballScrollTarget = 18;
                }
            }
            else
            {
                ballScrollTarget = cameraX;
                cameraSwing = sign(velX);
            }
        }
        if ((homeSide.getPosZ() < target.getPosZ()) && (target.getPosZ() - target.getPrevZ() > 0))
        {
            viewDY = 1;
        }
    }

    /**
     * Keeps the home side between screen x 29 and 117: at x 20 the target becomes 9 + 20 - 29 = 0,
     * at x 125 it becomes 17, and in between the rest position.
     */
    private void updateCameraSide(CarController target)
    {
        projectPoint(sideCoord, target.getPosX(), target.getPosY(), target.getPosZ());
        toScreen(sideCoord);
        if (sideCoord[0] <= 29)
        {
            sideScrollTarget = (cameraX + sideCoord[0] - 29);
        }
        else if (sideCoord[0] >= 117)
        {
            sideScrollTarget = (cameraX + sideCoord[0] - 117);
        }
        else
        {
            sideScrollTarget = cameraX;
        }
        cameraSwing = sign(target.velX);
        if ((target == homeSide) && (viewDY == 0))
        {
            viewDY = (sign(target.velZ) * 1);
        }
    }

    /**
     * Lowest digit whose bit is held or pressed, 0 to 9, or -1 when no digit is down.
     */
    private static int findPressedBit()
    {
        for (int i = 0; i <= 9; i++)
        {
            if (isHeldOrPressed(1 << i))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts held digits 1 to 9 into direction codes, checking digit 7 first and digit 5 last,
     * and returns 0 when none is held. For a non-mirrored home side the code is swapped by
     * rotateDirection, so digit 7 gives 8 and then 5.
     */
    private int readDirection()
    {
        int direction = 0;
        if (isHeld(1022))
        {
            if (isHeld(128))
            {
                direction = 8;
            }
            else if (isHeld(256))
            {
                direction = 3;
            }
            else if (isHeld(512))
            {
                direction = 7;
            }
            else if (isHeld(2))
            {
                direction = 6;
            }
            else if (isHeld(4))
            {
                direction = 1;
            }
            else if (isHeld(8))
            {
                direction = 5;
            }
            else if (isHeld(16))
            {
                direction = 4;
            }
            else if (isHeld(64))
            {
                direction = 2;
            }
            else if (isHeld(32))
            {
                direction = 9;
            }
        }
        else
        {
            direction = 0;
        }
        if (!homeSide.mirrored)
        {
            direction = rotateDirection(direction);
        }
        return direction;
    }

    /**
     * Before play: in state 1 the home side steers, and holding fire or digit 5 restarts its
     * round; in state 2 a full gauge resets it to state 1, and digits 1 to 9 pick a tool and
     * finish the round; in state 3 releasing all digits 1 to 9 (mask 1022) marks the timer.
     */
    private void updateAction()
    {
        if (homeSide.state == 1)
        {
            homeSide.requestAction(readDirection());
            if (isHeld(16416))
            {
                clearInput();
                homeSide.startServeToss();
                return;
            }
        }
        else if (homeSide.state == 2)
        {
            if (homeSide.gaugeRanOut)
            {
                resetSides();
                homeSide.setState(1);
                homeSide.performAction(0, true);
                return;
            }
            int power;
            int selected;
            // Digit 0 counts as no choice.
            if ((selected = (power = findPressedBit()) == 0 ? -1 : power) != -1)
            {
                homeSide.selectAim(selected);
                homeSide.startServeAim();
                return;
            }
        }
        else if ((homeSide.state == 3) && (!isHeld(1022)))
        {
            homeSide.endServeAim();
        }
    }

    static int getColorThemeValue()
    {
        return colorTheme;
    }

    /**
     * Draws the shot hint for 36 frames after a point flagged with 2 or 16: a box at the top right
     * with bars placed by the target's distance from the zone lines. Distances beyond 500 count as
     * 0 and are scaled by 29/1000, so 300 moves a bar 8 pixels; for flag 2 a bar moves at least 6
     * pixels.
     */
    private void drawShotHint(Graphics g)
    {
        if (pointFrame == 0)
        {
            return;
        }
        int elapsed;
        if (((elapsed = frameCounter - pointFrame) >= 36) || ((pointFlags & 0x12) == 0))
        {
            hintPattern = 0;
        }
        if (hintPattern != 0)
        {
            int dx;
            if (absInt(dx = zoneDistX) > 500)
            {
                dx = 0;
            }
            int dy;
            if (absInt(dy = zoneDistY) > 500)
            {
                dy = 0;
            }
            int sx = dx * 29 / 1000;
            int sy = dy * 29 / 1000;
            if ((pointFlags & 0x2) != 0)
            {
                if (absInt(sx) < 6)
                {
                    sx = 6 * (dx > 0 ? 1 : -1);
                }
                if (absInt(sy) < 6)
                {
                    sy = 6 * (dy > 0 ? 1 : -1);
                }
            }
            g.setColor(courtColors[colorTheme]);
            g.fillRect(88, 2, 35, 35);
            g.setColor(16777215);
            g.drawRect(88, 2, 35, 35);
            // hintPattern picks the bar layout: 1, 3, 5 and 7 draw a horizontal bar, 2, 3, 4 and 6
            // a vertical one, and 4 to 7 shorten one of them toward the middle.
            if ((hintPattern == 1) || (hintPattern == 3) || (hintPattern == 5) || (hintPattern == 7))
            {
                g.fillRect(88, 17 - sy, 35, 5);
            }
            else if (hintPattern == 4)
            {
                g.fillRect(105 - sx, 17 - sy, 17 + sx, 5);
            }
            else if (hintPattern == 6)
            {
                g.fillRect(88, 17 - sy, 17 - sx, 5);
            }
            if ((hintPattern == 2) || (hintPattern == 3) || (hintPattern == 4) || (hintPattern == 6))
            {
                g.fillRect(103 - sx, 2, 5, 35);
            }
            else if (hintPattern == 5)
            {
                g.fillRect(103 - sx, 19 - sy, 5, 17 + sy);
            }
            else if (hintPattern == 7)
            {
                g.fillRect(103 - sx, 2, 5, 17 - sy);
            }
            g.setColor(79, 90, 90);
            g.fillArc(105, 19, 7, 7, 0, 360);
        }
    }

    /**
     * Sets the shot hint from the last updateZone result, unless the target is more than 500
     * beyond the zone on both axes. With both distances within 500 the hint comes from
     * hintPatterns; with only z within 500 it is 1, and otherwise 2. The ball's speeds are stored
     * with it.
     */
    private void setShotHint(int targetX, int targetY)
    {
        if (((targetX < courtLinesX[zoneLeft] - 500) || (targetX > courtLinesX[zoneRight] + 500) || (absInt(zoneDistY) > 500)) && ((targetY < courtLinesZ[zoneTop] - 500) || (targetY > courtLinesZ[zoneBottom] + 500) || (absInt(zoneDistX) > 500)))
        {
            return;
        }
        int zoneY = -1;
        int zoneX = -1;
        if (absInt(zoneDistY) <= 500)
        {
            zoneY = zoneIndexY;
        }
        if (zoneY != -1)
        {
            if (absInt(zoneDistX) <= 500)
            {
                zoneX = zoneIndexX;
            }
            if (zoneX != -1)
            {
                hintPattern = hintPatterns[zoneX][zoneY];
            }
            else
            {
                hintPattern = 1;
            }
        }
        else
        {
            hintPattern = 2;
        }
        hintVelX = ball.velX;
        hintVelZ = ball.velZ;
    }

    /**
     * Reads the header of a multi-palette image and returns its trailing palettes, each as long as
     * the value at offset 8, found after 16 header bytes and the two chunks whose lengths are
     * stored at offsets 4 and 12. A zero palette length prints an error and returns null.
     */
    private static byte[][] splitPalettes(byte[] data)
    {
        int a1 = readBigEndian(data, 4, 4);
        int a2 = readBigEndian(data, 8, 4);
        int a3 = readBigEndian(data, 12, 4);

        if (a2 == 0)
        {
            System.out.println("get palette info error!!!");
            return null;
        }

        int count;
        byte[][] palettes = new byte[count = (data.length - a1 - a3 - 16) / a2][a2];

        for (int i = 0; i < count; i++)
        {
            System.arraycopy(data, 16 + a1 + a3 + i * a2, palettes[i], 0, a2);
        }

        return palettes;
    }

    /**
     * Uses the palette stored at index inside the data.
     */
    public static Image createImage(byte[] data, int index)
    {
        return createImage(data, index, null);
    }

    /**
     * Rebuilds a single image from a multi-palette block. Its 16-byte header holds, big-endian,
     * the output size, the first chunk's length, the palette length and the second chunk's length;
     * the output is the first chunk, then a palette, then the second chunk. The palette is the
     * given one or the stored one at index. With chunk lengths 100 and 200, palettes of 30 bytes
     * and 376 bytes of data, there are 2 palettes and palette 1 starts at 346.
     */
    public static Image createImage(byte[] data, int index, byte[] palette)
    {
        int a1 = readBigEndian(data, 0, 4);
        int a2 = readBigEndian(data, 4, 4);
        int a3 = readBigEndian(data, 8, 4);
        int a4 = readBigEndian(data, 12, 4);
        int palCount = (data.length - a2 - a4 - 16) / a3;

        // An index past the stored palettes, a palette of the wrong length or a decode failure
        // prints a message and returns null.
        if (index >= palCount)
        {
            System.out.println(new StringBuffer().append("creatMultiPalImage Error!!!").append(a1).append(" palCount ").append(palCount).toString());
            return null;
        }

        if ((palette != null) && (palette.length != a3))
        {
            System.out.println(new StringBuffer().append("creatMultiPalImage pal Error!!!").append(palette.length).append(" palLen ").append(a3).toString());
            return null;
        }

        byte[] buffer = new byte[a1];
        System.arraycopy(data, 16, buffer, 0, a2);
        int offset = 0 + a2;
        if (palette != null)
        {
            System.arraycopy(palette, 0, buffer, offset, a3);
        }
        else
        {
            System.arraycopy(data, 16 + a2 + a4 + index * a3, buffer, offset, a3);
        }
        System.arraycopy(data, 16 + a2, buffer, offset + a3, a4);

        try
        {
            return Image.createImage(buffer, 0, a1);
        }
        catch (Exception ex)
        {
            System.out.println(new StringBuffer().append("creatMultiPalImage exception ").append(ex.getMessage()).toString());
            return null;
        }
    }

    /**
     * Reads len bytes as an unsigned big-endian number: bytes 00 00 01 02 give 258.
     */
    private static int readBigEndian(byte[] b, int offset, int len)
    {
        int v = 0;
        for (int i = 0; i < len; i++)
        {
            v += ((b[offset + i] & 0xff) << (len - 1 - i) * 8);
        }
        return v;
    }
}
