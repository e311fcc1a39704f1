/*
 * Drives one player on a court, both for a player steered by input (kind 0) and for a computer
 * player (kind 1). Move requests go through performAction, which runs a small phase machine: 1 to
 * start, 2 to hold or stop, 3 to turn or reset. Its speeds come from tables indexed by the
 * player's 1-based ratings. updateStroke finds the ball in reach and starts a swing, and
 * drawStroke strikes at the contact frame through strikeBall, planShot and the ball's solver.
 * Serves pass through states 1, 2, 3 and 8, with a rising and falling power gauge stepped in
 * drawPoint. For kind 1, update and the roll helpers pick movement goals, aim slots and serve
 * timing from AI_CHANCE_TABLE.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Position, velocity (velX, velY, velZ), kind and world all come from the Physics base class.
 * Court coordinates here are centred on X 9085 and depth 18300, read through getPosZ. The mirrored
 * flag decides which half of the court the player stands in.
 */
public final class CarController extends Physics {

    /** AI re-centre interval in milliseconds, indexed by AI setting. */
    public static final int[] RECENTER_INTERVAL_MS;

    /** Largest allowed distance from the centre line, indexed by AI setting. */
    public static final int[] MAX_CENTER_OFFSET;

    /**
     * AI re-aim interval in milliseconds, indexed by Game.menuSelections[0].
     */
    public static final int[] RETARGET_INTERVAL_MS;

    /** Steps of the power gauge. */
    public static final int[] GAUGE_STEPS;

    /** Upper serve power, indexed by serve rating. */
    public static final int[] MAX_SERVE_POWER;

    /** Lower serve power, indexed by serve rating. */
    public static final int[] MIN_SERVE_POWER;

    /**
     * Power limit for shot types 2 and 6 in reach bands 1 and 2, indexed by power rating - 1. Band
     * 3 scales it by REACH3_HIGH_POWER_PCT.
     */
    public static final int[] HIGH_BALL_POWER;
    /**
     * Percentage of HIGH_BALL_POWER used for shot types 2 and 6 at reach band 3, indexed by reach
     * rating - 1. For example, rating 2 gives 70 * 21000 / 100 = 14700 when the power rating is
     * also 2.
     */
    public static final int[] REACH3_HIGH_POWER_PCT;
    /**
     * Upper end of the range for shot type 1 in bands 1 and 2, indexed by power rating - 1.
     * getPowerLimit blends it with OVERHEAD_POWER_MIN by preparation time.
     */
    public static final int[] OVERHEAD_POWER_MAX;
    /**
     * Upper end of the range for shot types not given their own table (not 1, 2, 4 or 6) in bands
     * 1 and 2, indexed by power rating - 1.
     */
    public static final int[] STROKE_POWER_MAX;
    /**
     * Upper end of the range for shot type 4 in bands 1 and 2, indexed by power rating - 1.
     */
    public static final int[] LOW_BALL_POWER_MAX;
    /**
     * Lower end of the range for shot type 1 in bands 1 and 2, indexed by power rating - 1.
     */
    public static final int[] OVERHEAD_POWER_MIN;
    /**
     * Lower end of the range for the remaining shot types in bands 1 and 2. It is also the base
     * that REACH3_POWER_PCT, REACH4_POWER_PCT and REACH5_POWER_PCT scale in bands 3 to 5.
     */
    public static final int[] STROKE_POWER_MIN;
    /**
     * Lower end of the range for shot type 4 in bands 1 and 2. It is also the base for the
     * *_LOW_POWER_PCT tables in bands 3 to 5.
     */
    public static final int[] LOW_BALL_POWER_MIN;
    /**
     * Percentage of STROKE_POWER_MIN at band 3, indexed by reach rating - 1. For example, rating 3
     * gives 110 * 14000 / 100 = 15400.
     */
    public static final int[] REACH3_POWER_PCT;
    /**
     * Percentage of LOW_BALL_POWER_MIN for shot type 4 at band 3, indexed by reach rating - 1.
     */
    public static final int[] REACH3_LOW_POWER_PCT;
    /**
     * Percentage of STROKE_POWER_MIN at band 4, indexed by reach rating - 1. Rating 1 gives 95 *
     * 14000 / 100 = 13300.
     */
    public static final int[] REACH4_POWER_PCT;
    /**
     * Percentage of LOW_BALL_POWER_MIN for shot type 4 at band 4, indexed by reach rating - 1.
     */
    public static final int[] REACH4_LOW_POWER_PCT;
    /**
     * Percentage of STROKE_POWER_MIN at band 5, indexed by reach rating - 1. Rating 1 gives 60 *
     * 14000 / 100 = 8400.
     */
    public static final int[] REACH5_POWER_PCT;
    /**
     * Percentage of LOW_BALL_POWER_MIN for shot type 4 at band 5, indexed by reach rating - 1.
     */
    public static final int[] REACH5_LOW_POWER_PCT;

    /** Used only by {@code computeAimTarget}. */
    public static final int[] AIM_SIDE_SPAN;

    /** Used only by {@code computeAimTarget}. */
    public static final int[] AIM_DEPTH_SPAN;

    /**
     * Extra side span added per preparation step in computeAimTarget, indexed by control rating -
     * 1. With rating 1 and step 5, the span is 350 + 5 * 250 = 1600.
     */
    public static final int[] AIM_SIDE_STEP;

    /** Percentage bonus on the ball's speed by control rating and timing column. */
    public static final int[][] TIMING_BONUS_TABLE;

    /**
     * Sideways running speed, indexed by speed rating - 1. A twelfth of it is also the closeness
     * test in update, for example 4000 / 12 = 333.
     */
    public static final int[] RUN_SPEED_SIDE;
    /**
     * Forward running speed, indexed by speed rating - 1. fillMoveVector makes it negative in Z
     * before the mirroring flip.
     */
    public static final int[] RUN_SPEED_FORWARD;
    /**
     * Backward running speed, indexed by speed rating - 1.
     */
    public static final int[] RUN_SPEED_BACK;
    /**
     * Diagonal forward speed, used for both the X and Z parts of moves 5 and 6. runTowardTarget
     * also takes a twelfth of it as its dead band.
     */
    public static final int[] RUN_SPEED_DIAG_FORWARD;
    /**
     * Diagonal backward speed, used for both parts of moves 7 and 8.
     */
    public static final int[] RUN_SPEED_DIAG_BACK;

    /** Frame ticks of the swing, indexed by the time left until the ball arrives. */
    public static final int[][] SWING_FRAME_TICKS;

    /** Frame ticks of the swing for reach band 3 strokes. */
    public static final int[][] STRETCH_FRAME_TICKS;

    /** Shot type by the predicted ball point reached at the player's depth. */
    public static final int[] SHOT_TYPE_BY_POINT;

    /**
     * Tiers 0 and 1 hold the same rows on every surface; only tiers 2 and 3 differ between
     * surfaces.
     */
    public static final int[][][][] SLOWDOWN_FRAME_TICKS;

    /**
     * Each row is a tier. performAction takes the first row whose entry for the speed rating is at
     * least the frames held. For speed rating 1, a hold of 11 frames passes 2 and 10 and stops at
     * 16, giving tier 2. Holds above 500 match no row and leave tier 0.
     */
    public static final int[][] RUN_LENGTH_LIMITS;

    /** Speed percentage used in phase 2, by court surface and speed rating. */
    public static final int[][] SLOWDOWN_SPEED_PCT;

    /** Speed percentage used in phase 1, by court surface and speed rating. */
    public static final int[][] START_SPEED_PCT;

    /**
     * Bit masks 1 << slot for slots 0 to 9, handed to Game.isReleased by checkAimRelease.
     */
    public static final int[] POW2_TABLE = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};

    /**
     * Rows are moves 1 to 8 (move - 1) and columns are phases 1 to 3 (phase - 1). Rows 2, 5 and 7
     * are the same, and so are rows 4, 6 and 8.
     */
    private static final byte[][] RUN_EFFECT_CODES;

    /**
     * Position in GAUGE_STEPS. drawPoint advances it while the gauge rises and steps it back while
     * it falls; startServeToss resets it to 0.
     */
    private int gaugeIndex;
    /**
     * Set by startServeAim when the aim starts on a full gauge. drawGauge clears it after starting
     * the flash.
     */
    boolean gaugeFlashPending;
    /**
     * Once chooseShot decides to let the ball pass, no shot is chosen for the rest of that run.
     * beginRun clears it.
     */
    private boolean lettingBallGo;
    /**
     * Movement goal for the computer player. runTowardTarget uses it only when both values are
     * nonzero.
     */
    private long targetX, targetY;
    /**
     * Wall-clock time of the last timing reset, set in beginRun and strikeBall. update and
     * updateTarget compare it with RETARGET_INTERVAL_MS and RECENTER_INTERVAL_MS.
     */
    private long lastTickMillis;
    /**
     * Set to 1 when a computer player is clamped at a side bound, reaches its goal, or aims at
     * flight points. While nonzero, update keeps aiming from the ball's flight points instead of
     * the ball line.
     */
    private int correctionFlag;
    /**
     * Frame at which the current serve timer of a computer player started; updateTimers restarts
     * it at each step.
     */
    private int timerStart;
    /**
     * Frames updateTimers waits in the current serve step. In state 3 it holds the gauge index
     * rolled for the aim.
     */
    private int timerLimit;
    /**
     * Pattern 0, 2 or 4 rolled by rollServePattern in startMode, read by rollServeSlot to weight
     * the serve slots.
     */
    private int servePattern = 0;
    /**
     * Zero-based settings for the computer player. rollIndex reads the entry matching its table
     * number, and updateTarget reads entry 4. setSettings fills them in a different order from a
     * 1-based array.
     */
    public int[] aiSettings = {3, 3, 3, 3, 3};
    /**
     * Indexed [table][option][setting] in percent. rollIndex adds the chances of the listed
     * options in order until the roll is covered.
     */
    public static final byte[][][] AI_CHANCE_TABLE;
    /**
     * Palette index set on the sprite sheet before each draw.
     */
    private int playerIndex;
    /**
     * True only for a planned shot on slot 0. planShot then skips the dip bias and lifts an arc
     * whose apex is below 6000.
     */
    private boolean isLob = false;
    private boolean specialStrokeArmed;
    /**
     * Static, so both players share it. It makes strikeFrame equal the release frame, keeps
     * strokeSpin at the strike, and stops planShot from doubling the dip.
     */
    static boolean shortAimHeld;
    /**
     * Base downward acceleration that planShot scales by how far the solved speed falls short of
     * the limit.
     */
    public int dipAccel = -25000;
    /**
     * Frame from which the length of a run hold is measured; performAction reads it to choose the
     * slowdown tier.
     */
    private int runStartFrame = 0;
    /**
     * Player state number. Moves are accepted only in states 1, 5, 6, 7 and 9. State 2 steps the
     * gauge, 3 plays the serve aim, 8 plans a serve, 4 follows a strike, and 6 lets updateStroke
     * look for the ball.
     */
    public int state;
    /**
     * Last move 0 to 9 accepted by performAction, where 0 is idle. phaseForDirection compares each
     * new move with it.
     */
    private int lastCommand;
    /**
     * Run phase: 1 start at START_SPEED_PCT, 2 slowdown at SLOWDOWN_SPEED_PCT, 3 full table speed.
     */
    private int phase;
    public Sprite sprite;
    /**
     * Static and replaced by each constructor, so all players draw the gauge flash with one shared
     * sprite.
     */
    public static Sprite gaugeFlash;
    /**
     * Chooses the side of the court. An unmirrored player has its X and Z speeds negated and its
     * targets reflected through the court centre.
     */
    public boolean mirrored;
    /**
     * When set, serve slot columns are swapped in computeServeTarget and rollServeSlot, and the
     * serve target's X is reflected about 9085.
     */
    public boolean reversed;
    /**
     * Serve power from 0 to 100, taken from GAUGE_STEPS. getPowerLimit blends the serve power
     * range by it in state 8.
     */
    private int gaugeValue;
    /**
     * True while the gauge steps down from 100 toward 0.
     */
    private boolean gaugeFalling;
    /**
     * Set when the falling gauge reaches 0. startServeAim then serves with a gauge of 0.
     */
    public boolean gaugeRanOut;
    /**
     * Holds the frame at which the aim started. When the aim animation ends it becomes the number
     * of frames until endServeAim, which serveAimTier turns into a tier.
     */
    private int serveAimTicks;
    private int serveAimEndFrame;
    /**
     * 0 means no stroke, 1 means waiting for the ball within a timeout, and 2 means a swing
     * running to contactFrameIndex. updateStroke and findBallInReach also accept 3 as free to
     * search.
     */
    int actionState;
    /**
     * X of the ball's predicted line at the player's depth, from ball.interpolateX. Strokes
     * position the player relative to it.
     */
    int ballLineX;
    /**
     * X to move to when the swing starts in bands 1 and 2; 0 means stay.
     */
    int strokeTargetX;
    /**
     * Frame at which the aim key was released for this shot, 0 until then. Its difference from
     * strikeFrame drives both the timing bonus and the aim error.
     */
    int aimReleaseFrame;
    int strikeFrame;
    /**
     * Reach band 1 to 6 from findBallInReach, where 1 is closest; 0 means no stroke.
     */
    int reachBand;
    /**
     * Shot type taken from SHOT_TYPE_BY_POINT at the flight point found. 0 means none, and 1 has
     * its own short-window stroke.
     */
    int shotType;
    int lastShotType;
    /**
     * True when the flight point found has index 4 or lower.
     */
    boolean isVolley;
    /**
     * Spin handed to ball.setSpin when the shot is planned. armSpecialStroke and selectAim set it
     * to 20 or 32.
     */
    int strokeSpin;
    boolean facingLeft;
    /**
     * Sprite frame of ball contact. drawStroke strikes one frame after it, and for the overlay a
     * second frame after it.
     */
    int contactFrameIndex;
    /**
     * Chosen aim: -1 none, 0 the slot kept only for planned shots, 1 to 9 a 3 by 3 target grid.
     */
    int aimSlot;
    int specialStrokeState;
    /**
     * Last row index of SWING_FRAME_TICKS (9 with the current table) once a swing starts,
     * otherwise -1. getPowerLimit divides by it minus 3.
     */
    int maxPrepTime;
    /**
     * Frames the ball still had to travel when the swing began, or -1. It widens the aim grid and
     * raises power in bands 1 and 2.
     */
    int prepTime;
    /**
     * Shared scratch buffers. findBallInReach, startStroke, planShot, pickAimSlot and others
     * overwrite them, so any value is only good until the next such call.
     */
    int[] scratchValues = new int[8];
    int[] frameValues = new int[8];
    int[] outputValues = new int[8];
    int[] tempValues = new int[8];
    /**
     * Two candidate serve points, one picked at random inside each rectangle of serveAreas.
     */
    private int[][] servePoints = new int[2][2];
    /**
     * Two serve rectangles stored as x, y, width, height by fillServeAreas.
     */
    private int[][] serveAreas = new int[2][4];
    /**
     * Index of the stroke overlay drawn around contact, -1 when none.
     */
    private int overlayIndex;

    /**
     * Ratings are 1-based table columns set by setRatings, expected from 1 to 5.
     */
    protected int powerRating;
    protected int serveRating;
    protected int speedRating;
    protected int reachRating;
    protected int controlRating;

    /**
     * The base class gets fixed physics settings; a player that is not user controlled is switched
     * to kind 1 (the computer) and starts with no movement target.
     */
    public CarController(Game game, boolean playerControlled, boolean mirrored, int playerIndex) {
        super(game, 4000, 1000, 48, 0);
        // A computer player starts with no goal and no correction, so runTowardTarget idles until
        // update sets a goal.
        if (!playerControlled) {
            super.kind = 1;
            targetX = 0L;
            targetY = 0L;
            correctionFlag = 0;
        }
        this.playerIndex = playerIndex;
        this.mirrored = mirrored;
        sprite = new Sprite(null, 0, 0);
        // Because gaugeFlash is static, every constructor swaps the flash sprite all players draw
        // with.
        gaugeFlash = new Sprite(Game.overlayPage, 0, 0);
        // initialize has to come after the sprite exists, because performAction inside it starts
        // an animation on that sprite.
        initialize();
    }

    public final void initialize() {
        reversed = true;
        // setState returns early when the state is already 7, so on a repeated call only the
        // resets below take effect.
        setState(7);
        resetActionValues();
        // The forced idle is refused while actionState is nonzero, since performAction checks that
        // first; clearStroke only runs afterwards.
        performAction(0, true);
        clearStroke();
    }

    /**
     * Fills values with an effect code in [0] and the X and Z speeds in [1] and [2] for a move from
     * 0 to 9. Move 0 clears all three; move 9 leaves them unchanged. Signs are flipped for the
     * unmirrored side, then scaled by percentage in phases 1 and 2, for example 6000 * 60 / 100 =
     * 3600.
     */
    private void fillMoveVector(int[] values, int move) {
        // col turns the 1-based speed rating into a table index, so a rating of 0 would index -1.
        int col = speedRating - 1;
        if (move == 0) {
            values[0] = 0;
            values[1] = 0;
            values[2] = 0;
        } else if (move == 1) {
            values[1] = 0;
            // Forward is negative Z before mirroring. An unmirrored player gets +Z after the flip
            // below.
            values[2] = -RUN_SPEED_FORWARD[col];
        } else if (move == 2) {
            values[1] = RUN_SPEED_SIDE[col];
            values[2] = 0;
        } else if (move == 3) {
            values[1] = 0;
            values[2] = RUN_SPEED_BACK[col];
        } else if (move == 4) {
            values[1] = -RUN_SPEED_SIDE[col];
            values[2] = 0;
        } else if (move == 6) {
            values[1] = -RUN_SPEED_DIAG_FORWARD[col];
            values[2] = -RUN_SPEED_DIAG_FORWARD[col];
        } else if (move == 5) {
            values[1] = RUN_SPEED_DIAG_FORWARD[col];
            values[2] = -RUN_SPEED_DIAG_FORWARD[col];
        } else if (move == 8) {
            values[1] = -RUN_SPEED_DIAG_BACK[col];
            values[2] = RUN_SPEED_DIAG_BACK[col];
        } else if (move == 7) {
            values[1] = RUN_SPEED_DIAG_BACK[col];
            values[2] = RUN_SPEED_DIAG_BACK[col];
        }
        // phase must be 1 to 3 here, since it indexes the RUN_EFFECT_CODES column.
        if (move != 0 && move != 9) {
            values[0] = RUN_EFFECT_CODES[move - 1][phase - 1];
        }
        if (!mirrored) {
            values[1] = -values[1];
            values[2] = -values[2];
        }
        // Phase 1 scales by START_SPEED_PCT. For example, speed rating 1 on row 0 moving forward
        // while mirrored gives -6000 * 60 / 100 = -3600.
        if (phase == 1) {
            values[1] = START_SPEED_PCT[Game.getColorThemeValue()][speedRating - 1]
                    * values[1] / 100;
            values[2] = START_SPEED_PCT[Game.getColorThemeValue()][speedRating - 1]
                    * values[2] / 100;
            return;
        }
        // Phase 3 keeps the full table speed, and only phase 2 uses the slowdown percentage. Row 1
        // at rating 5 keeps just 2%, so 8000 becomes 160.
        if (phase == 2) {
            values[1] = SLOWDOWN_SPEED_PCT[Game.getColorThemeValue()][speedRating - 1]
                    * values[1] / 100;
            values[2] = SLOWDOWN_SPEED_PCT[Game.getColorThemeValue()][speedRating - 1]
                    * values[2] / 100;
        }
    }

    /**
     * Not forced, so repeating the last command does nothing and a running stroke blocks it.
     */
    public final void requestAction(int move) {
        performAction(move, false);
    }

    /**
     * Compares the new move with the last command and returns the next phase: 3 for a turn to a
     * neighbouring direction, 1 for a right-angle change, 2 otherwise, including holding the same
     * direction.
     */
    private int phaseForDirection(int move) {
        // Worked cases from lastCommand 1: move 5 or 6 gives 3, move 2 or 4 gives 1, and 3
        // (reversal), 1 or 0 give 2. Moves 0 and 9 always give 2 here.
        int result = 2;
        if (lastCommand == 1) {
            if (move != 6 && move != 5) {
                if (move == 4 || move == 2) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 3) {
            if (move != 8 && move != 7) {
                if (move == 4 || move == 2) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 4) {
            if (move != 6 && move != 8) {
                if (move == 1 || move == 3) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 2) {
            if (move != 5 && move != 7) {
                if (move == 1 || move == 3) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 6) {
            if (move != 1 && move != 4) {
                if (move == 5 || move == 8) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 5) {
            if (move != 1 && move != 2) {
                if (move == 6 || move == 7) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 8) {
            if (move != 3 && move != 4) {
                if (move == 6 || move == 7) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        } else if (lastCommand == 7) {
            if (move != 3 && move != 2) {
                if (move == 5 || move == 8) {
                    result = 1;
                }
            } else {
                result = 3;
            }
        }
        return result;
    }

    /**
     * Used in state 9 only. Returns the effect code and sets half the running speed, for example
     * 8000 * 50 / 100 = 4000, mirrored like the other moves.
     */
    private int applyReceiverMove(int move) {
        // Code 8 is the idle effect. Any move not listed, such as 9, keeps it with zero speed.
        int code = 8;
        int speedX = 0;
        int speedZ = 0;
        int col = speedRating - 1;
        switch (move) {
            case 0:
                code = 8;
                break;
            case 1:
                code = 11;
                speedZ = -RUN_SPEED_FORWARD[col];
                break;
            case 2:
                code = 9;
                speedX = RUN_SPEED_SIDE[col];
                break;
            case 3:
                code = 12;
                speedZ = RUN_SPEED_BACK[col];
                break;
            case 4:
                code = 10;
                speedX = -RUN_SPEED_SIDE[col];
                break;
            case 5:
                code = 11;
                speedX = RUN_SPEED_DIAG_FORWARD[col];
                speedZ = -RUN_SPEED_DIAG_FORWARD[col];
                break;
            case 6:
                code = 11;
                speedX = -RUN_SPEED_DIAG_FORWARD[col];
                speedZ = -RUN_SPEED_DIAG_FORWARD[col];
                break;
            case 7:
                code = 12;
                speedX = RUN_SPEED_DIAG_BACK[col];
                speedZ = RUN_SPEED_DIAG_BACK[col];
                break;
            case 8:
                code = 12;
                speedX = -RUN_SPEED_DIAG_BACK[col];
                speedZ = RUN_SPEED_DIAG_BACK[col];
                break;
            default:
                break;
        }
        // Integer division truncates toward zero, for example 1914 * 50 / 100 = 957.
        int scaledA = speedX * 50 / 100;
        int scaledB = speedZ * 50 / 100;
        if (!mirrored) {
            scaledA = -scaledA;
            scaledB = -scaledB;
        }
        // Only X and Z are set. phase and lastCommand are left to performAction.
        velX = scaledA;
        velZ = scaledB;
        return code;
    }

    public final void performAction(int move, boolean force) {
        // A stroke in progress locks movement, and so does any state outside 1, 5, 6, 7 and 9.
        if (actionState != 0) {
            return;
        }
        if (state != 6
                && state != 5
                && state != 7
                && state != 1
                && state != 9) {
            return;
        }
        // A forced call lets the same command restart its animation, which initialize, setState(6)
        // and the idle resets need.
        if (lastCommand == move && !force) {
            return;
        }
        // repeat stays 0 unless a branch below sets -1 before sprite.start.
        int repeat = 0;
        int code;
        if (state != 1 && state != 9) {
            if (move == 9) {
                return;
            }
            if (force) {
                // A forced move uses phase 3, so it runs at the full table speed with the phase 3
                // effect code.
                phase = 3;
                fillMoveVector(scratchValues, move);
            } else if (lastCommand == 0) {
                // After a stop, phase is 2 and lastCommand is 0. A fresh move is then dropped
                // until releaseHold or resetActionValues moves phase on, so a stop animation is
                // not cut short.
                if (phase == 2) {
                    return;
                }
                phase = 1;
                // The start is dated 3 frames back, so a run already counts 3 frames of hold when
                // it later changes.
                runStartFrame = Game.frameCounter - 3;
                fillMoveVector(scratchValues, move);
                repeat = -1;
            } else {
                int oldPhase = phase;
                phase = phaseForDirection(move);
                sprite.setFrameTicks(null);
                // In phase 2 the hold length chooses the slowdown tier; tier 0 means the press
                // was too short, so the move falls back to phase 1 with the new direction.
                if (phase == 2) {
                    // If the previous move already produced phase 2, the hold restarts now.
                    // elapsed is then 0, which lands in tier 0 and sends the new move into phase
                    // 1.
                    if (oldPhase == phase) {
                        runStartFrame = Game.frameCounter;
                    }
                    int elapsed = Game.frameCounter - runStartFrame;
                    repeat = -1;
                    // Speed and effect come from the old command at slowdown speed, so the player
                    // slides on in the previous direction. lastCommand only changes to the new
                    // move at the end.
                    fillMoveVector(scratchValues, lastCommand);
                    int tier = 0;
                    for (int j = 0; j < RUN_LENGTH_LIMITS.length; j++) {
                        if (elapsed <= RUN_LENGTH_LIMITS[j][speedRating - 1]) {
                            tier = j;
                            break;
                        }
                    }
                    if (tier == 0 || tier == 1 || tier == 2 || tier == 3) {
                        sprite.setFrameTicks(SLOWDOWN_FRAME_TICKS[Game.getColorThemeValue()][tier][speedRating - 1]);
                        if (tier == 0) {
                            phase = 1;
                            fillMoveVector(scratchValues, move);
                        }
                    }
                } else {
                    // Phase 1 (a right-angle change) starts the new direction at reduced speed.
                    // Phase 3 (a neighbouring turn) moves at full speed.
                    if (phase == 1) {
                        repeat = -1;
                    }
                    fillMoveVector(scratchValues, move);
                }
            }
            code = scratchValues[0];
            velX = scratchValues[1];
            velZ = scratchValues[2];
        } else if (state == 1) {
            // In state 1, only sideways moves run, at a fixed 2500 with codes 6 and 7. Every other
            // move, including 9, idles with code 5.
            switch (move) {
                case 2:
                    code = 6;
                    if (mirrored) {
                        velX = 2500;
                    } else {
                        velX = -2500;
                    }
                    velZ = 0;
                    break;
                case 4:
                    code = 7;
                    if (mirrored) {
                        velX = -2500;
                    } else {
                        velX = 2500;
                    }
                    velZ = 0;
                    break;
                default:
                    code = 5;
                    velX = 0;
                    velZ = 0;
                    break;
            }
        } else {
            if (move == 9) {
                return;
            }
            code = applyReceiverMove(move);
        }
        // lastCommand is written only after the effect is set, so phaseForDirection above still
        // sees the previous command.
        sprite.start(getEffectSet(0), code, repeat);
        lastCommand = move;
    }

    public final void setState(int state) {
        // Entry actions run only on a real change, so setting the same state again does not reset
        // movement.
        if (this.state == state) {
            return;
        }
        this.state = state;
        switch (state) {
            case 5:
            case 8:
                resetActionValues();
                return;
            case 6:
                // Entering state 6 forces an idle move, which only takes effect when actionState
                // is 0.
                performAction(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * When kind is 1 the target is cleared so the AI does not keep running toward an old point
     * after a restart.
     */
    public final void restart() {
        // A stroke still waiting (actionState 1) is dropped so the forced idle below is accepted.
        // A running swing (actionState 2) is kept, and then the forced idle is skipped.
        if (actionState == 1) {
            clearStroke();
        }
        setState(7);
        if (actionState == 1 || actionState == 0) {
            performAction(0, true);
        }
        if (super.kind == 1) {
            targetX = 0L;
            targetY = 0L;
            requestAction(0);
        }
    }

    /**
     * The order of params is control, power, serve, speed, reach; all are used as 1-based table
     * columns, so every value must be at least 1.
     */
    public final void setRatings(int[] params) {
        controlRating = params[0];
        powerRating   = params[1];
        serveRating   = params[2];
        speedRating   = params[3];
        reachRating   = params[4];
    }

    private Effect getEffectSet(int index) {
        // Set 0 holds the running effects and set 1 the stroke and serve effects, judging by the
        // calls in this class.
        return world.getPage(mirrored, index);
    }

    public final void resetActionValues() {
        velX = 0;
        velY = 0;
        velZ = 0;
        // Phase 3 with lastCommand 0 lets the next move start a fresh phase 1 run instead of being
        // dropped as a stop.
        phase = 3;
        lastCommand = 0;
    }

    /**
     * Sets a velocity that reaches the target X in the given time, for example (10000 - 9000) *
     * 1000 / 500 = 2000. A time of 0 or less moves the player to the target at once.
     */
    private void moveToX(int target, int ticks) {
        if (ticks > 0) {
            // The velocity stays until something resets velX, so the player keeps moving past the
            // target unless the next step clears it.
            velX = (target - getPosX()) * 1000 / ticks;
            return;
        }
        setPosX(target);
    }

    /**
     * Sets up a stroke from reach band and shot type: bands 1 and 2 use a timeout (actionState 1),
     * bands 3 to 6 use a contact frame (actionState 2). If neither applies, the stroke is cleared.
     */
    private void startStroke(Physics ball, int shotType, int band, boolean facingLeft) {
        int effectIndex = 0;
        int contactFrameIndex = 0;
        int timeout = 0;
        int repeatCode = -1;
        int targetPos = 0;
        int sideSign = 0;
        // 0 here means no side step when the swing starts in updateStroke.
        strokeTargetX = 0;

        // sideSign is 1 when mirroring and facing agree, choosing which side of the ball line
        // to move to.
        if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
            sideSign = 1;
        }

        // Shot type 1 only has a band 1 stroke, with a 1000 ms window, played on the ball line
        // itself.
        if (shotType == 1) {
            if (band == 1) {
                timeout = 1000;
                effectIndex = 14;
                strokeTargetX = ballLineX;
                repeatCode = -2;
            }
        } else if (band == 1 || band == 2) {
            repeatCode = -2;
            if (shotType == 3 || shotType == 2) {
                effectIndex = facingLeft ? 20 : 21;
            } else {
                effectIndex = facingLeft ? 2 : 3;
            }
            timeout = 3000;
            if (sideSign != 0) {
                strokeTargetX = ballLineX - 750;
            } else {
                strokeTargetX = ballLineX + 750;
            }
        } else if (band == 3) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 6;
                    contactFrameIndex = 5;
                } else {
                    effectIndex = 7;
                    contactFrameIndex = 5;
                }
            } else if (shotType == 5 || shotType == 4) {
                if (facingLeft) {
                    effectIndex = 6;
                    contactFrameIndex = 5;
                } else {
                    effectIndex = 7;
                    contactFrameIndex = 5;
                }
            } else if (shotType == 2) {
                if (facingLeft) {
                    contactFrameIndex = 5;
                    effectIndex = 10;
                } else {
                    contactFrameIndex = 5;
                    effectIndex = 11;
                }
            } else if (shotType == 6) {
                if (facingLeft) {
                    contactFrameIndex = 5;
                    effectIndex = 10;
                } else {
                    contactFrameIndex = 5;
                    effectIndex = 11;
                }
            }
            // Band 3 and wider strokes step to a point 1400 from the ball line, on the side given
            // by sideSign.
            if (sideSign != 0) {
                targetPos = ballLineX - 1400;
            } else {
                targetPos = ballLineX + 1400;
            }
        } else if (band == 4) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 8;
                    contactFrameIndex = 5;
                } else {
                    effectIndex = 9;
                    contactFrameIndex = 5;
                }
            } else if (shotType == 5 || shotType == 4) {
                if (facingLeft) {
                    effectIndex = 8;
                    contactFrameIndex = 5;
                } else {
                    effectIndex = 9;
                    contactFrameIndex = 5;
                }
            }
            if (sideSign != 0) {
                targetPos = ballLineX - 1400;
            } else {
                targetPos = ballLineX + 1400;
            }
        } else if (band == 5 || band == 6) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 18;
                    contactFrameIndex = 5;
                } else {
                    effectIndex = 19;
                    contactFrameIndex = 5;
                }
            }
            if (sideSign != 0) {
                targetPos = ballLineX - 1400;
            } else {
                targetPos = ballLineX + 1400;
            }
        }

        if (contactFrameIndex != 0 || timeout != 0) {
            // These fields are written before the timing checks, so they stay set even when
            // actionState remains 0.
            this.shotType = shotType;
            reachBand = band;
            this.facingLeft = facingLeft;
            int timeToBall = 0;
            int curY = getPosZ();
            int dy;
            if (timeout != 0) {
                ball.getVelocity(scratchValues);
                // For example, dy 3000 with a ball Z speed of 6000 gives 500 ms, which is inside a
                // 1000 ms window. A ball moving away gives a negative time and no stroke.
                dy = curY - ball.getPosZ();
                // Time until the ball reaches the player, in milliseconds; the ball's Z velocity is
                // the divisor, so a zero velocity would throw.
                int arrivalMillis = dy * 1000 / scratchValues[2];
                if (arrivalMillis >= 0 && arrivalMillis <= timeout) {
                    actionState = 1;
                    timeToBall = ball.updatesToZ(curY);
                }
            } else if (contactFrameIndex != 0) {
                // Band 3 and wider strokes begin only when the ball is 1 to 5 updates away, so the
                // contact frame matches its arrival.
                timeToBall = ball.updatesToZ(curY);
                if (timeToBall > 0 && timeToBall <= contactFrameIndex) {
                    actionState = 2;
                }
            }

            if (actionState != 0) {
                this.contactFrameIndex = contactFrameIndex;
                sprite.start(getEffectSet(1), effectIndex, repeatCode);
                // Movement stops so that the moveToX below sets the only velocity during the
                // stroke.
                resetActionValues();
                overlayIndex = -1;
                // A waiting stroke (actionState 1) plays with default ticks. updateStroke switches
                // to the swing effect later.
                if (actionState != 2) {
                    sprite.setFrameTicks(null);
                    return;
                }
                if (band == 3) {
                    // With the current table, offset = 5 - 4 + 1 = 2, so time 2 maps to row 0
                    // and times of 5 or more clamp to row 3.
                    int offset = STRETCH_FRAME_TICKS[0].length - STRETCH_FRAME_TICKS.length + 1;
                    int idx = timeToBall - offset;
                    if (idx < 0) {
                        idx = 0;
                    } else if (idx >= STRETCH_FRAME_TICKS.length) {
                        idx = STRETCH_FRAME_TICKS.length - 1;
                    }
                    sprite.setFrameTicks(STRETCH_FRAME_TICKS[idx]);
                    if (targetPos != 0) {
                        // Each STRETCH_FRAME_TICKS row sums to idx + 2, so the sideways move lasts
                        // as long as the ticks added. A time of 1 is clamped to row 0 and timed as
                        // 2 frames.
                        moveToX(targetPos, Game.framesToMillis(idx + offset));
                    }
                } else {
                    sprite.setFrameTicks(null);
                    if (targetPos != 0) {
                        // Bands 4 to 6 use the plain contact frame count, 5 frames, for the move.
                        moveToX(targetPos, Game.framesToMillis(this.contactFrameIndex));
                    }
                }
            }
        } else {
            clearStroke();
        }
    }

    private static void setPair(int[] values, int index, int first, int second) {
        // Rectangles here are stored as x, y, width, height, so index 0 sets the position and
        // index 2 the size.
        values[index] = first;
        values[index + 1] = second;
    }

    /**
     * Writes an effect code and a contact frame of 5 into values; shot types not listed leave
     * values unchanged, so callers must not rely on a fresh array.
     */
    private void fillSwingEffect(int[] values) {
        // With the special stroke armed, only shot types 4, 5 and 6 get effects 16 or 17; other
        // types return with values untouched.
        if (specialStrokeState >= 1) {
            if (shotType == 5 || shotType == 4) {
                if (facingLeft) {
                    setPair(values, 0, 16, 5);
                } else {
                    setPair(values, 0, 17, 5);
                }
            } else if (shotType == 6) {
                if (facingLeft) {
                    setPair(values, 0, 16, 5);
                } else {
                    setPair(values, 0, 17, 5);
                }
            }
            return;
        }
        if (shotType == 3) {
            if (facingLeft) {
                setPair(values, 0, 12, 5);
            } else {
                setPair(values, 0, 13, 5);
            }
        } else if (shotType == 2) {
            if (facingLeft) {
                setPair(values, 0, 12, 5);
            } else {
                setPair(values, 0, 13, 5);
            }
        } else if (shotType == 5 || shotType == 4) {
            if (facingLeft) {
                setPair(values, 0, 4, 5);
            } else {
                setPair(values, 0, 5, 5);
            }
        } else if (shotType == 6) {
            if (facingLeft) {
                setPair(values, 0, 10, 5);
            } else {
                setPair(values, 0, 11, 5);
            }
        }
    }

    /**
     * Returns true and fills values with reach band, shot type, volley and facing when the player
     * is close enough to the ball's line at the current flight point. Band 1 is closest (1000 or
     * less) and band 6 is furthest (up to 3500); beyond 3500 nothing is found.
     */
    private boolean findBallInReach(Physics ball, int[] values) {
        // The ball is only looked for while running (state 6) and with no stroke waiting or
        // swinging.
        if (state != 6) {
            return false;
        }
        if (actionState != 0 && actionState != 3) {
            return false;
        }

        boolean found = false;
        int curX = getPosX();
        int curY = getPosZ();
        // Each predicted point is an [x, depth] pair. Points at or below -118850 count as unused
        // and are skipped.
        int[][] flightPoints = ball.predictedPoints;
        int point = 0;
        // Find the first valid flight point that lies beyond the player.
        while (point < flightPoints.length) {
            if (flightPoints[point][1] > -118850) {
                if (mirrored) {
                    if (curY < flightPoints[point][1]) {
                        break;
                    }
                } else if (curY > flightPoints[point][1]) {
                    break;
                }
            }
            point++;
        }

        // Set even when nothing is in reach, because update uses it to steer a computer player
        // toward the ball.
        ballLineX = ball.interpolateX(curY);
        int type = SHOT_TYPE_BY_POINT[point];
        // Points 0 to 4 are reported as 1 in values[2], which updateStroke stores as isVolley.
        int beforeBounce = point <= 4 ? 1 : 0;

        if (type != 0) {
            // Facing is 1 when the ball line is at or to the right of the player in X, and it
            // flips for the unmirrored side.
            int facing = ballLineX >= curX ? 1 : 0;
            if (!mirrored) {
                facing = facing == 0 ? 1 : 0;
            }
            // Example: a distance of 2200 is over 2000 and not over 2400, giving band 4. Exactly
            // 1000 gives band 1, and 3600 gives nothing.
            int dist = Game.absInt(curX - ballLineX);
            int band;
            if (dist > 3500) {
                band = 0;
            } else if (dist > 2600) {
                band = 6;
            } else if (dist > 2400) {
                band = 5;
            } else if (dist > 2000) {
                band = 4;
            } else if (dist > 1200) {
                band = 3;
            } else if (dist > 1000) {
                band = 2;
            } else {
                band = 1;
            }
            if (band != 0) {
                found = true;
                values[0] = band;
                values[1] = type;
                values[2] = beforeBounce != 0 ? 1 : -1;
                values[3] = facing != 0 ? 1 : -1;
            }
        }

        return found;
    }

    public final void updateStroke(Physics ball) {
        if (state != 6) {
            return;
        }

        // If no stroke starts, actionState falls back to this saved value, so a state 3 survives
        // the clearStroke inside.
        int prevState = actionState;
        if (actionState == 0 || actionState == 3) {
            if (findBallInReach(ball, scratchValues)) {
                isVolley = scratchValues[2] == 1;
                startStroke(ball, scratchValues[1], scratchValues[0], scratchValues[3] == 1);
            } else {
                clearStroke();
            }
        }

        if (actionState == 0) {
            actionState = prevState;
        } else {
            if (actionState == 1) {
                int shot;
                int contactFrame;
                // Counted in ball updates until the ball reaches the player's depth.
                int timeToBall = ball.updatesToZ(getPosZ());
                if (shotType == 1) {
                    shot = 15;
                    contactFrame = 5;
                } else {
                    fillSwingEffect(tempValues);
                    shot = tempValues[0];
                    contactFrame = tempValues[1];
                }

                // A negative time cancels the shot and idles the player; times past the table
                // are left unchanged until a later frame.
                if (timeToBall < SWING_FRAME_TICKS.length) {
                    if (timeToBall < 0) {
                        clearStroke();
                        performAction(0, true);
                    } else {
                        // Only a player driven by input marks the ball, and only when ball.markX
                        // holds a point.
                        if (super.kind == 0) {
                            if (ball.markX != -118850) {
                                ball.markFrame = 3;
                            }
                        }

                        // Without an aim slot the player stays in actionState 1 and tries again
                        // next frame. A negative time later cancels the shot.
                        if (aimSlot == -1) {
                            return;
                        }

                        sprite.start(getEffectSet(1), shot, -1);
                        // Each row of SWING_FRAME_TICKS sums to its index. With 4 updates left,
                        // row {1, 1, 0, 1, 1} adds 4 ticks so contact meets the ball.
                        sprite.setFrameTicks(SWING_FRAME_TICKS[timeToBall]);
                        actionState = 2;
                        contactFrameIndex = contactFrame;
                        // maxPrepTime is 9 with the current table, and prepTime is the time left.
                        // Together they set the power progress and the aim spread.
                        maxPrepTime = SWING_FRAME_TICKS.length - 1;
                        prepTime = timeToBall;
                        resetActionValues();

                        if (strokeTargetX != 0) {
                            moveToX(strokeTargetX, Game.framesToMillis(timeToBall));
                        }

                        // Overlays are chosen only when at least 3 updates remain, by shot type 1,
                        // side and facing.
                        if (timeToBall >= 3) {
                            if (shotType == 1) {
                                if (mirrored) {
                                    overlayIndex = 9;
                                } else {
                                    overlayIndex = 12;
                                }
                            } else if (mirrored) {
                                if (facingLeft) {
                                    overlayIndex = 7;
                                } else {
                                    overlayIndex = 8;
                                }
                            } else if (facingLeft) {
                                overlayIndex = 10;
                            } else {
                                overlayIndex = 11;
                            }
                        }

                        // This adds 6 to the overlay index even when time is 3 to 7 would leave
                        // it unset; at 8 or more it is always set above first.
                        if (timeToBall >= 8) {
                            // With 8 or more updates left, the overlay index moves 6 on, picking
                            // the other overlay row.
                            overlayIndex += 6;
                        }
                    }
                }
            }

            // Once the swing runs at ball scale 100, the ball is steered to the player's depth
            // within its last 3 updates.
            if (actionState == 2 && ball.getScale() == 100) {
                int timeToBall;
                int curY = getPosZ();
                if ((timeToBall = ball.updatesToZ(curY)) <= 3) {
                    ball.aimAt(curY, timeToBall);
                }
            }

            if (actionState == 1 || actionState == 2) {
                // The release check runs every frame of a waiting or running stroke, so the
                // release frame is caught as soon as it happens.
                checkAimRelease(ball);
            }
        }
    }

    /**
     * The column is the frame difference shifted so that equal frames land on column 5; for
     * example aimReleaseFrame 110 and strikeFrame 108 give 110 - 108 + 11 - 6 = 7, which is a 5%
     * bonus at control rating 1.
     */
    private void applyTimingBonus(Physics ball) {
        // No release means no bonus. strikeBall and drawStroke fill aimReleaseFrame first when the
        // player has not.
        if (aimReleaseFrame != 0) {
            // Releasing 3 frames before the strike gives column -3 + 5 = 2. Control rating 1 then
            // applies -15%, so a speed of 20000 becomes 17000. Differences of -5 or less clamp to
            // column 0, and +5 or more to column 10.
            int column = aimReleaseFrame - strikeFrame
                    + TIMING_BONUS_TABLE[0].length - 5 - 1;
            if (column < 0) {
                column = 0;
            } else if (column >= TIMING_BONUS_TABLE[0].length) {
                column = TIMING_BONUS_TABLE[0].length - 1;
            }
            ball.velX = ball.velX
                    * (100 + TIMING_BONUS_TABLE[controlRating - 1][column]) / 100;
            ball.velZ = ball.velZ
                    * (100 + TIMING_BONUS_TABLE[controlRating - 1][column]) / 100;
            // Called only after the speeds are scaled, so onSideChange sees the final velocity.
            world.onSideChange(this);
        }
    }

    /**
     * AI players (kind 1) never take the aim key release from input; the user's player gets it
     * once per shot, when aimReleaseFrame is still 0.
     */
    public final void checkAimRelease(Physics ball) {
        if (super.kind == 1) {
            return;
        }

        // The aimSlot check also keeps POW2_TABLE from being read at index -1.
        if (aimSlot != -1
                && aimReleaseFrame == 0
                && Game.isReleased(POW2_TABLE[aimSlot])) {
            aimReleaseFrame = Game.frameCounter;
            // Before the strike (state 6), strikeBall applies the bonus itself. After it (state
            // 4), the late release applies it here.
            if (state == 4) {
                applyTimingBonus(ball);
            }
        }
    }

    public final void beginRun() {
        // The stroke must be cleared first, because setState(6) forces an idle move that
        // performAction refuses while actionState is nonzero.
        clearStroke();
        setState(6);
        ballLineX = 0;
        if (super.kind == 1) {
            lettingBallGo = false;
            // Restarts the retarget clock, so the first goal is chosen only after
            // RETARGET_INTERVAL_MS.
            lastTickMillis = System.currentTimeMillis();
            correctionFlag = 0;
        }
    }

    /**
     * Places the player at a start spot around the court centre (9085, 18300); unmirrored players
     * are placed on the other side in Y.
     */
    private void placeAtStart(boolean serverReversed, int kind, boolean receiving) {
        int yDir = 1;
        int xDir = 1;
        if (mirrored) {
            if (!serverReversed) {
                xDir = -1;
            }
        } else {
            yDir = -1;
            if (serverReversed) {
                xDir = -1;
            }
        }
        // For example, a mirrored player with serverReversed false has xDir -1. Kind 0 then places
        // it at depth 30685 and X 5470 when receiving, or 8057 when serving.
        if (kind == 0) {
            setPosZ(18300 + yDir * 12385);
            setPosX(9085 + xDir * (receiving ? 3615 : 1028));
            return;
        }
        // In other modes the depth is 6900 from the centre, for example 25200 when mirrored.
        setPosZ(18300 + yDir * 6900);
        setPosX(9085 - xDir * (receiving ? 2712 : 3615));
    }

    /**
     * kind 0 uses states 1 and 9, anything else uses 5 and 6. An AI player in kind 0 also gets a
     * random delay in frames before acting.
     */
    public final void startMode(boolean serverReversed, int kind, boolean receiving) {
        if (kind == 0) {
            setState(receiving ? 9 : 1);
        } else {
            setState(receiving ? 6 : 5);
        }
        performAction(0, true);
        clearStroke();
        placeAtStart(serverReversed, kind, receiving);
        if (super.kind == 1 && kind == 0) {
            timerStart = Game.frameCounter;
            // A computer player waits 0 to 36 frames before acting when receiving, or 24 to 36
            // when serving, counted by updateTimers from timerStart.
            timerLimit = receiving ? Game.randomRange(0, 36) : Game.randomRange(24, 36);
            if (receiving) {
                servePattern = rollServePattern();
            }
        }
    }

    public final void startServeToss() {
        setState(2);
        // Effect 0 of set 1 is the toss. The gauge, aim counters and gauge index are reset so
        // drawPoint starts the gauge from 0.
        sprite.start(getEffectSet(1), 0, -1);
        gaugeValue = 0;
        gaugeRanOut = false;
        gaugeFalling = false;
        resetActionValues();
        serveAimTicks = 0;
        serveAimEndFrame = 0;
        gaugeIndex = 0;
    }

    public final void startServeAim() {
        serveAimTicks = Game.frameCounter;
        setState(3);
        // A gauge that ran out serves at 0 power. A full gauge triggers the flash in drawGauge.
        if (gaugeRanOut) {
            gaugeValue = 0;
        }
        if (gaugeValue == 100) {
            gaugeFlashPending = true;
        }
    }

    /**
     * The tier comes from the aim hold time and is capped at 3. When reversed, slots 1, 4, 7 and
     * 3, 6, 9 swap columns so that the grid is mirrored.
     */
    private void computeServeTarget(int[] target) {
        int tier;
        if ((tier = serveAimTier()) > 3) {
            tier = 3;
        }
        // Example: with reversed set, slot 4 becomes 6 and slot 9 becomes 7. Middle column slots
        // 2, 5 and 8 stay.
        int slot = aimSlot;
        /* Mirror the column of the selected slot when reversed. */
        if (reversed) {
            switch (aimSlot) {
                case 1:
                case 4:
                case 7:
                    slot += 2;
                    break;
                case 3:
                case 6:
                case 9:
                    slot -= 2;
                    break;
                default:
                    break;
            }
        }
        fillServeAreas(serveAreas, tier, slot);
        pickPointInRect(servePoints[0], serveAreas[0]);
        pickPointInRect(servePoints[1], serveAreas[1]);
        // One of the two candidate points is taken at random, so corner slots sometimes use the
        // narrow rectangle.
        System.arraycopy(servePoints[Game.randomRange(0, 1)], 0, target, 0, 2);
        applyMirror(target);
    }

    /**
     * Maps the aim hold time onto 1 to 4 using the effect length; the divisor must not be 0.
     */
    private int serveAimTier() {
        // For example, 10 frames of hold on an effect lasting 20 gives 30 / 20 + 1 = 2. A hold as
        // long as the effect gives 4, which computeServeTarget caps at 3.
        return serveAimTicks * 3
                / getEffectSet(1).sumFrameDurations(0, -1) + 1;
    }

    private void applyMirror(int[] target) {
        if (reversed) {
            // Reflection about X 9085, for example 10000 becomes 8170. When reversed and
            // unmirrored both apply, the two X flips cancel.
            target[0] = 9085 - (target[0] - 9085);
        }
        if (!mirrored) {
            target[0] = 9085 - (target[0] - 9085);
            target[1] = 18300 - (target[1] - 18300);
        }
    }

    private static void pickPointInRect(int[] result, int[] rect) {
        // The point falls between x and x + width, and between y and y + height, as randomRange
        // returns it.
        result[0] = Game.randomRange(rect[0], rect[0] + rect[2]);
        result[1] = Game.randomRange(rect[1], rect[1] + rect[3]);
    }

    private void fillServeAreas(int[][] table, int category, int slot) {
        int wideWidth = 0;
        int narrowWidth = 0;
        int wideHeight = 0;
        int narrowHeight = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The centre slot always uses the single-cell layout of category 1, whatever the hold
        // time.
        if (slot == 5) {
            category = 1;
        }
        switch (category) {
            case 1: {
                int column;
                // Column is 0, 1 or 2 for slots 1, 2 and 3 in each row. For example, slot 6 gives
                // 6 % 3 - 1 = -1, so column 2, and row (6 - 1) / 3 = 1. That puts the cell at
                // (11554, 13900), sized 823 by 1000.
                if ((column = slot % 3 - 1) < 0) {
                    column = 2;
                }
                setPair(table[0], 0, 9908 + column * 823, 12900 + (slot - 1) / 3 * 1000);
                setPair(table[0], 2, 823, 1000);
                System.arraycopy(table[0], 0, table[1], 0, 4);
                return;
            }
            // Category 2 sets a smaller area and category 3 a larger one. Category 2 falls into
            // case 3, whose own check keeps the category 2 values.
            case 2:
                wideWidth = 1371;
                narrowWidth = 823;
                wideHeight = 1000;
                narrowHeight = 1666;
                left = 9086;
                top = 11900;
                right = 13198;
                bottom = 16900;
                //$FALL-THROUGH$
            case 3:
                if (category == 3) {
                    wideWidth = 1920;
                    narrowWidth = 823;
                    wideHeight = 1400;
                    narrowHeight = 2600;
                    left = 8262;
                    top = 10500;
                    right = 14022;
                    bottom = 18300;
                }
                break;
            default:
                break;
        }

        // Corner slots 1, 3, 7 and 9 get a wide and a narrow rectangle. Edge slots 2, 4, 6 and 8
        // get one wide-sized rectangle copied into both entries.
        switch (slot) {
            case 1:
                if (slot == 1) {
                    setPair(table[0], 0, left, top);
                    setPair(table[1], 0, left, top);
                }
                //$FALL-THROUGH$
            case 3:
                if (slot == 3) {
                    // Example, category 2 slot 3: the wide area is (11827, 11900, 1371, 1000) and
                    // the narrow one (12375, 11900, 823, 1666).
                    setPair(table[0], 0, right - wideWidth, top);
                    setPair(table[1], 0, right - narrowWidth, top);
                }
                //$FALL-THROUGH$
            case 7:
                if (slot == 7) {
                    setPair(table[0], 0, left, bottom - wideHeight);
                    setPair(table[1], 0, left, bottom - narrowHeight);
                }
                //$FALL-THROUGH$
            case 9:
                if (slot == 9) {
                    table[0][0] = right - wideWidth;
                    table[0][1] = bottom - wideHeight;
                    setPair(table[0], 0, right - wideWidth, bottom - wideHeight);
                    table[1][0] = right - narrowWidth;
                    table[1][1] = bottom - narrowHeight;
                    setPair(table[1], 0, right - narrowWidth, bottom - narrowHeight);
                }
                setPair(table[0], 2, wideWidth, wideHeight);
                setPair(table[1], 2, narrowWidth, narrowHeight);
                break;
            case 2:
                if (slot == 2) {
                    setPair(table[0], 0, left + wideWidth, top);
                }
                //$FALL-THROUGH$
            case 4:
                if (slot == 4) {
                    setPair(table[0], 0, left, top + narrowHeight);
                }
                //$FALL-THROUGH$
            case 6:
                if (slot == 6) {
                    setPair(table[0], 0, right - narrowWidth, top + narrowHeight);
                }
                //$FALL-THROUGH$
            case 8:
                if (slot == 8) {
                    setPair(table[0], 0, left + wideWidth, bottom - wideHeight);
                }
                setPair(table[0], 2, wideWidth, wideHeight);
                System.arraycopy(table[0], 0, table[1], 0, 4);
                return;
            default:
                break;
        }
    }

    /**
     * Target for a 1 to 9 grid slot around X 9085 and a base Y. Widths grow with the preparation
     * time, and X is kept between 5220 and 12950; Y is then kept inside the half of the court for
     * this side.
     */
    private void computeAimTarget(int[] target, int slot) {
        int step;
        // With no swing running, prepTime is -1 and the grid is sized as for 5 steps, as when
        // pickAimSlot asks before a stroke.
        if ((step = prepTime) == -1) {
            step = 5;
        }
        int centerX = 9085 - step + step;
        int leftGap = AIM_SIDE_SPAN[controlRating - 1];
        int rightGap = AIM_SIDE_SPAN[controlRating - 1];

        if (centerX - (500 + leftGap) < 4970) {
            if ((leftGap = centerX - 5470) < 1000) {
                leftGap = 1000;
                centerX = 6470;
            }
        } else if (centerX + (500 + rightGap) > 13200 && (rightGap = 12700 - centerX) < 1000) {
            rightGap = 1000;
            centerX = 11700;
        }

        // The span grows with preparation, for example 350 + 5 * 250 = 1600 at control rating 1.
        // It is then capped so X stays at or above 5220.
        int leftSpan = leftGap + step * AIM_SIDE_STEP[controlRating - 1];
        if (centerX - leftSpan < 5220) {
            leftSpan = centerX - 5220;
        }
        int rightSpan = rightGap + step * AIM_SIDE_STEP[controlRating - 1];
        if (centerX + rightSpan > 12950) {
            rightSpan = 12950 - centerX;
        }

        // The unmirrored side swaps the spans and flips the sign, so slot 1 lands on the same side
        // as seen by that player.
        int sign = 1;
        if (!mirrored) {
            sign = -1;
            int swap = leftSpan;
            leftSpan = rightSpan;
            rightSpan = swap;
        }

        // Example, mirrored, control rating 1, step 5: base Y 11900 and depth 600 + 2500 = 3100.
        // Slot 1 is (7485, 8800) and slot 9 is (10685, 15000).
        int baseY = 18300 - sign * 6400;
        int nearDepth = AIM_DEPTH_SPAN[controlRating - 1] + step * 500;
        int farDepth = AIM_DEPTH_SPAN[controlRating - 1] + step * 500;

        if (slot == 1) {
            setPair(target, 0, centerX - sign * leftSpan, baseY - sign * nearDepth);
        } else if (slot == 2) {
            setPair(target, 0, centerX, baseY - sign * nearDepth);
        } else if (slot == 3) {
            setPair(target, 0, centerX + sign * rightSpan, baseY - sign * nearDepth);
        } else if (slot == 4) {
            setPair(target, 0, centerX - sign * leftSpan, baseY);
        } else if (slot == 5) {
            setPair(target, 0, centerX, baseY);
        } else if (slot == 6) {
            setPair(target, 0, centerX + sign * rightSpan, baseY);
        } else if (slot == 7) {
            setPair(target, 0, centerX - sign * leftSpan, baseY + sign * farDepth);
        } else if (slot == 8) {
            setPair(target, 0, centerX, baseY + sign * farDepth);
        } else if (slot == 9) {
            setPair(target, 0, centerX + sign * rightSpan, baseY + sign * farDepth);
        }

        // At control rating 5 with 9 steps, the depth is 1400 + 4500 = 5900. Slot 7 would reach
        // 17800, which this check pulls back to 16550.
        if (mirrored) {
            if (target[1] + 250 > 16800) {
                target[1] = 16550;
            } else if (target[1] - 250 < 6415) {
                target[1] = 6665;
            }
        } else if (target[1] - 250 < 19800) {
            target[1] = 20050;
        } else if (target[1] + 250 > 30185) {
            target[1] = 29935;
        }
    }

    /**
     * Adds a random offset to the target that grows with the delay between aim key release and
     * strike, for example a gap of 2 gives a scale from 20 to 40 percent. Z is always set to
     * 18300.
     */
    private void applyAimError(int[] target) {
        int dx = 0;
        int dy = 0;

        // A serve (state 8) gets no aim error.
        if (state == 8) {
            target[0] += 0;
            target[1] += 0;
            target[2] = 18300;
            return;
        }

        int forwardRange = 0;
        int backRange = 0;
        int sideRange = 0;
        // Bands 1, 2 and 6 have zero ranges, so their targets stay unchanged.
        switch (reachBand) {
            case 3:
                forwardRange = 5;
                backRange = 40;
                sideRange = 4;
                break;
            case 4:
                forwardRange = 5;
                backRange = 50;
                sideRange = 6;
                break;
            case 5:
                forwardRange = 5;
                backRange = 50;
                sideRange = 6;
                break;
            default:
                break;
        }

        int scale = 0;
        if (reachBand >= 3) {
            // Without a release the gap counts as 1, a scale from 0 to 20. A release at or after
            // the strike gives 0, so no error.
            int gap = 1;
            if (aimReleaseFrame != 0) {
                if ((gap = strikeFrame - aimReleaseFrame) > 5) {
                    gap = 5;
                } else if (gap <= 0) {
                    gap = 0;
                }
            }
            if (gap > 0) {
                scale = Game.randomRange((gap - 1) * 20, gap * 20);
            }
        }

        int total;
        // Example: band 4 at scale 50 gives total 55 * 100 * 50 / 100 = 2750. dy is then a roll
        // from 0 to 2749 minus 2500, so it mostly pushes the target back.
        if ((total = (forwardRange + backRange) * 100 * scale / 100) > 0) {
            dy = Game.randomRange(0, total - 1) - backRange * 100 * scale / 100;
        }

        int maxDx;
        // Bands 3 and above always take the full side offset, 300 for band 4 at scale 50, with the
        // sign set by side and facing.
        if ((maxDx = sideRange * 100 * scale / 100) > 0) {
            if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
                dx = reachBand >= 3 ? maxDx : Game.randomRange(0, maxDx - 1);
            } else {
                dx = reachBand >= 3 ? -maxDx : -Game.randomRange(0, maxDx - 1);
            }
        }

        target[0] += dx;
        target[1] += dy;
        target[2] = 18300;
    }

    /**
     * The upper power for the planned shot. State 8 blends the serve rating's minimum and maximum
     * by the gauge, for example 15000 + 10000 * 50 / 100 = 20000 at rating 1 and half gauge.
     */
    private int getPowerLimit() {
        int result = 0;
        int reachCol = reachRating - 1;
        int powerCol = powerRating - 1;
        if (state == 8) {
            result = MIN_SERVE_POWER[serveRating - 1]
                    + (MAX_SERVE_POWER[serveRating - 1] - MIN_SERVE_POWER[serveRating - 1]) * gaugeValue / 100;
        } else if (reachBand == 1 || reachBand == 2) {
            // Shot types 2 and 6 get a fixed limit in these bands, with no blending by preparation
            // time.
            if (shotType == 2 || shotType == 6) {
                result = HIGH_BALL_POWER[powerCol];
            } else {
                int maxPower = STROKE_POWER_MAX[powerCol];
                int minPower = STROKE_POWER_MIN[powerCol];
                if (shotType == 4) {
                    maxPower = LOW_BALL_POWER_MAX[powerCol];
                    minPower = LOW_BALL_POWER_MIN[powerCol];
                } else if (shotType == 1) {
                    maxPower = OVERHEAD_POWER_MAX[powerCol];
                    minPower = OVERHEAD_POWER_MIN[powerCol];
                }
                int progress;
                // Example: power rating 1, a stroke with prepTime 6 and maxPrepTime 9 gives 14000
                // + 6000 * 3 / 6 = 17000. A prepTime of 3 or less gives the minimum.
                if ((progress = prepTime - 3) < 0) {
                    progress = 0;
                }
                /* Power grows with the time the player had to prepare the shot. */
                result = minPower + (maxPower - minPower) * progress / (maxPrepTime - 3);
                // A planned shot on slot 0 always gets 12000, whatever the ratings.
                if (aimSlot == 0 && isPlanned()) {
                    result = 12000;
                }
            }
        } else {
            // Bands 3 to 5 scale a base power by reach rating. Band 6 and other values return 0.
            switch (reachBand) {
                case 3:
                    if (shotType == 4) {
                        result = REACH3_LOW_POWER_PCT[reachCol] * LOW_BALL_POWER_MIN[powerCol] / 100;
                    } else if (shotType == 2 || shotType == 6) {
                        result = REACH3_HIGH_POWER_PCT[reachCol] * HIGH_BALL_POWER[powerCol] / 100;
                    } else {
                        result = REACH3_POWER_PCT[reachCol] * STROKE_POWER_MIN[powerCol] / 100;
                    }
                    break;
                case 4:
                    if (shotType == 4) {
                        result = REACH4_LOW_POWER_PCT[reachCol] * LOW_BALL_POWER_MIN[powerCol] / 100;
                    } else {
                        result = REACH4_POWER_PCT[reachCol] * STROKE_POWER_MIN[powerCol] / 100;
                    }
                    break;
                case 5:
                    if (shotType == 4) {
                        result = REACH5_LOW_POWER_PCT[reachCol] * LOW_BALL_POWER_MIN[powerCol] / 100;
                    } else {
                        result = REACH5_POWER_PCT[reachCol] * STROKE_POWER_MIN[powerCol] / 100;
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private int lobSlot() {
        int slot = 2;
        // With maxPrepTime 9, prepTime 0 to 3 gives slot 5 and 4 to 9 gives slot 2.
        if (prepTime < maxPrepTime / 2) {
            slot += 3;
        }
        return slot;
    }

    /**
     * Chooses the target, then runs the flight solver. If the first solve fails or is out of range,
     * the fallback at the end runs with the plain limit.
     */
    private void planShot(Physics ball) {
        int[] scratch = scratchValues;
        int[] frame = frameValues;
        // Cleared first so a dip from an earlier shot does not carry into this solve.
        ball.accelY = 0;

        if (state == 6) {
            if (aimSlot == 0) {
                if (isPlanned()) {
                    computeAimTarget(scratch, lobSlot());
                } else {
                    // selectAim(5) also clears aimReleaseFrame, so strikeBall's timing bonus after
                    // the plan is skipped for this shot.
                    selectAim(5);
                    computeAimTarget(scratch, aimSlot);
                }
            } else {
                computeAimTarget(scratch, aimSlot);
            }
        } else {
            // Outside state 6, as for hitServe in state 8, the target comes from the serve grid.
            computeServeTarget(scratch);
        }
        // The 2D target (x, depth) becomes (x, 0, depth), a point at height 0 for the solver.
        scratch[2] = scratch[1];
        scratch[1] = 0;
        scratch[0] = scratch[0];
        int limit = getPowerLimit();
        ball.setSpin(strokeSpin);
        // A spin of type 2 reduces the allowed speed to 90%, for example 20000 to 18000.
        if (ball.getSpinType() == 2) {
            limit = limit * 90 / 100;
        }
        if (ball.solveTarget(frame, scratch, limit, 1400) >= 0) {
            // If the first solution climbs above 10000, the solve is repeated with 0 as its last
            // argument and used directly. When that second solve fails, the fallback below runs.
            if (frame[1] > 0
                    && ball.apexHeight(frame[1]) > 10000) {
                if (ball.solveTarget(frame, scratch, limit, 0) >= 0) {
                    limit = 0;
                    ball.velX = frame[0];
                    ball.velY = frame[1];
                    ball.velZ = frame[2];
                }
            } else {
                int pct;
                if (ball.getSpinType() != 2
                        && !isLob
                        && (pct = 100 * Physics.magnitude(
                                frame[0], frame[1], frame[2], 10) / limit) < 90) {
                    /* Bias the solve by how far the result falls short of the limit. */
                    if (pct <= 60 && !shortAimHeld) {
                        // Example: speed at 50% of the limit gives (100 - 50) * -25000 / 100 =
                        // -12500, doubled to -25000 by the shift. At 75% the value is -6250 and
                        // not doubled.
                        ball.accelY = ((100 - pct) * dipAccel) / 100 << 1;
                    } else {
                        ball.accelY = ((100 - pct) * dipAccel) / 100;
                    }
                    ball.solveTarget(frame, scratch, limit, 1400);
                }
                if (isLob
                        && ball.apexHeight(frame[1]) < 6000) {
                    ball.accelY = -5000;
                    ball.aimAtPoint(frame, 6000, scratch, 1400);
                }
                int[] out = outputValues;
                // The impact point is moved by the aim error, then the speed is refitted over
                // frame[3]. A failed fit throws, so the shot cannot go out half set.
                ball.computeImpactPoint(out, frame);
                applyAimError(out);
                if (ball.fitVelocity(out, frame[3]) < 0) {
                    throw new IllegalArgumentException("time is not avalibale");
                }
                // Zero marks success, so the fallback solve is skipped.
                limit = 0;
            }
        }

        if (limit != 0) {
            ball.solveTarget(frame, scratch, limit, 0);
            ball.velX = frame[0];
            ball.velY = frame[1];
            ball.velZ = frame[2];
        }
    }

    /**
     * At reach band 5 outside state 8 there is an even chance of a fixed shot instead of a planned
     * one.
     */
    private void planAndAct(Physics ball) {
        if (state != 8 && reachBand == 5) {
            if (Game.randomRange(1, 100) < 50) {
                // The fixed shot goes up at 5000 and 20000 in depth toward the other side, with
                // 5000 sideways by facing.
                ball.velY = 5000;
                if (mirrored) {
                    ball.velZ = -20000;
                    if (facingLeft) {
                        ball.velX = 5000;
                    } else {
                        ball.velX = -5000;
                    }
                } else {
                    ball.velZ = 20000;
                    if (facingLeft) {
                        ball.velX = -5000;
                    } else {
                        ball.velX = 5000;
                    }
                }
            } else {
                planShot(ball);
            }
        } else {
            planShot(ball);
        }
        // Both paths end with the bounce count reset for the new flight.
        ball.resetBounceCount();
    }

    /**
     * The player is put in state 8 for the plan, so getPowerLimit uses the gauge, and is cleared
     * again afterwards; the flags are reset so they do not carry to the next shot.
     */
    public final void hitServe(Physics ball) {
        Game.playMusic(25, 1);

        // The ball starts at the player's X and depth, 3000 up, with two zero triples for its
        // other vectors.
        scratchValues[0] = getPosX();
        scratchValues[1] = 3000;
        scratchValues[2] = getPosZ();
        frameValues[0] = 0;
        frameValues[1] = 0;
        frameValues[2] = 0;
        outputValues[0] = 0;
        outputValues[1] = 0;
        outputValues[2] = 0;
        ball.setState(scratchValues, frameValues, outputValues);
        // State 8 must be set before planning so getPowerLimit uses the gauge and planShot uses
        // the serve target. aimSlot has to be chosen beforehand.
        setState(8);
        planAndAct(ball);
        // drawPoint in state 8 waits for the serve effect to end, then returns the player to state
        // 5.
        clearStroke();
        isLob = false;
        specialStrokeArmed = false;
        shortAimHeld = false;
    }

    /**
     * isLob is set, cleared and then set again only for a planned slot-0 shot, so the final
     * value is what counts.
     */
    private void strikeBall() {
        isLob = (aimSlot == 0);
        specialStrokeArmed = false;
        Game.playMusic(23, 1);

        // A computer player counts as releasing on the strike frame, so the timing difference is 0
        // and the bonus column is the neutral 0%.
        if (super.kind == 1) {
            aimReleaseFrame = Game.frameCounter;
        } else if (Game.menuSelections[0] <= 1 && aimReleaseFrame == 0) {
            aimReleaseFrame = Game.frameCounter;
        }

        isLob = false;
        if (aimSlot == 0 && isPlanned()) {
            isLob = true;
        }

        // Spin from an armed stroke is kept only when the short aim is held.
        if (!shortAimHeld) {
            strokeSpin = 0;
        }

        specialStrokeArmed = false;
        Physics ball = world.getBall();

        ball.setScale(100);

        if (shortAimHeld) {
            // With the short aim held, the strike counts as happening at the release, so
            // applyAimError sees a gap of 0.
            strikeFrame = aimReleaseFrame;
        } else {
            strikeFrame = Game.frameCounter;
        }

        // The plan must run while still in state 6, because planShot aims a serve in any other
        // state.
        planAndAct(ball);

        setState(4);
        world.setupTurn(this);

        // The bonus scales the velocity the plan has just set, so it must come after planAndAct.
        applyTimingBonus(ball);
        // For a computer player, the retarget clock and correction restart from the strike.
        if (super.kind == 1) {
            lastTickMillis = System.currentTimeMillis();
            correctionFlag = 0;
        }
    }

    private int drawPlayer(Graphics g) {
        sprite.getSheet().setPalette(playerIndex);
        // Callers treat a result of -1 as the end of the current effect.
        return sprite.drawNext(g, screenPos[0], screenPos[1], 0, 0, 0);
    }

    private void clearStroke() {
        // The last non-zero shot type is kept across the reset. Velocity and animation are left as
        // they are.
        if (shotType != 0) {
            lastShotType = shotType;
        }
        actionState = 0;
        reachBand = 0;
        shotType = 0;
        strokeSpin = 0;
        facingLeft = false;
        aimReleaseFrame = 0;
        aimSlot = -1;
        specialStrokeState = -1;
        maxPrepTime = -1;
        prepTime = -1;
    }

    /**
     * When the animation reaches one frame past contactFrameIndex, the player moves sideways by a
     * reach band bonus and then either clears the overlay or strikes the ball. Frame -1 ends the
     * sequence and returns to state 5.
     */
    private void drawStroke(Graphics g) {
        int frame = sprite.getFrameIndex();
        int finish = 0;
        // The check on frame here must come before drawing, since strikeBall changes state and the
        // overlay.
        if (actionState == 2 && frame == contactFrameIndex + 1) {
            // Movement stops at contact. Reach bands 3 and above then add a new sideways move
            // below.
            resetActionValues();

            int bonus = 0;
            switch (reachBand) {
                case 3:
                    bonus = 200;
                    break;
                case 4:
                    bonus = 1000;
                    break;
                case 5:
                case 6:
                    bonus = 1000;
                    break;
                default:
                    break;
            }

            if (bonus != 0) {
                // The move lasts from the contact frame to the end of the effect, in milliseconds,
                // so the recovery step finishes with the animation.
                int span = Game.framesToMillis(sprite.getTicksUpTo(-1))
                        - Game.framesToMillis(sprite.getTicksUpTo(contactFrameIndex));
                if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
                    moveToX(ballLineX + bonus, span);
                } else {
                    moveToX(ballLineX - bonus, span);
                }
            }

            // Band 6 and shots outside state 6 never strike here, and neither does a stroke with
            // no aim slot.
            if (reachBand == 6 || state != 6 || aimSlot == -1) {
                overlayIndex = -1;
            } else {
                int span = world.getBall().getPosZ() - getPosZ();
                int ballVelZ = world.getBall().velZ;
                // Bands 3 to 5 strike only when the ball moves in +Z and is less than 750 ahead
                // (mirrored), or moves in -Z and is less than 750 behind (unmirrored). Otherwise
                // only the overlay is dropped.
                if (reachBand != 2 && reachBand != 1
                        && (!mirrored || ballVelZ <= 0 || span >= 750)
                        && (mirrored || ballVelZ >= 0 || span <= -750)) {
                    overlayIndex = -1;
                } else {
                    strikeBall();
                }
            }
        }

        // The unmirrored player is drawn under the overlay and the mirrored one over it.
        if (!mirrored) {
            finish = drawPlayer(g);
        }

        // The overlay shows frame 0 one frame after contact and frame 1 the frame after that, then
        // stops.
        if (overlayIndex != -1) {
            if (frame == contactFrameIndex + 1) {
                world.spriteSheet.drawFrame(g, overlayIndex, 0, screenPos[0], screenPos[1], 0, 0, 0);
            } else if (frame == contactFrameIndex + 2) {
                world.spriteSheet.drawFrame(g, overlayIndex, 1, screenPos[0], screenPos[1], 0, 0, 0);
                overlayIndex = -1;
            }
        }

        if (mirrored) {
            finish = drawPlayer(g);
        }

        Physics ball = world.getBall();
        if (mirrored && (state == 5 || state == 4)) {
            // For a mirrored player in states 4 or 5 with no release, the release is recorded when
            // the effect ends or 5 frames after contact, and the bonus is applied with it.
            if (aimReleaseFrame == 0 && (finish == -1 || frame == contactFrameIndex + 5)) {
                aimReleaseFrame = Game.frameCounter + 1;
                applyTimingBonus(ball);
            }
        }
        // At the end of the effect the player returns to state 5 with a forced idle, and the ball
        // scale is restored to 100.
        if (finish == -1) {
            sprite.setFrameTicks(null);
            ball.setScale(100);
            overlayIndex = -1;
            clearStroke();
            setState(5);
            performAction(0, true);
        }
    }

    public final void endServeAim() {
        // Only the first call counts, so a later timeout cannot move the recorded end.
        if (serveAimEndFrame == 0) {
            serveAimEndFrame = Game.frameCounter;
        }
    }

    /**
     * Steps back one phase: 2 goes to 1 while a command is held, otherwise to 3; outside phases 1
     * and 2 the player idles.
     */
    private void releaseHold() {
        if (phase == 1 || phase == 2) {
            int hold = 0;
            // Phase 1 moves on to phase 3 at full speed. Phase 2 resumes phase 1 for a held
            // command, or ends in phase 3 when the last command was a stop.
            if (phase == 1) {
                phase = 3;
            } else if (phase == 2) {
                if (lastCommand != 0) {
                    phase = 1;
                } else {
                    phase = 3;
                }
                hold = -1;
            }

            fillMoveVector(scratchValues, lastCommand);
            sprite.start(getEffectSet(0), scratchValues[0], hold);
            velX = scratchValues[1];
            velZ = scratchValues[2];
        } else {
            // Phase 3 goes straight to a forced idle, which performAction may still refuse during
            // a stroke.
            performAction(0, true);
        }
    }

    public final void drawPoint(Graphics g) {
        if (state == 4 || actionState == 2) {
            drawStroke(g);
        } else if (state == 2) {
            // The toss stays on frame 0 while the gauge runs, one step per drawn frame and paused
            // on screen state 9.
            sprite.setFrameIndex(0);
            drawPlayer(g);

            if (gaugeFalling && Game.screenState != 9) {
                // The gauge climbs 0 to 100 over 11 frames and shows 100 twice, because the
                // pre-decrement re-reads index 10. After reaching 0 it starts rising again with
                // gaugeRanOut still set.
                gaugeValue = GAUGE_STEPS[--gaugeIndex];
                if (gaugeValue == 0) {
                    gaugeFalling = false;
                    gaugeRanOut = true;
                }
            } else if (!gaugeFalling && Game.screenState != 9) {
                gaugeValue = GAUGE_STEPS[gaugeIndex++];
                if (gaugeValue == 100) {
                    gaugeFalling = true;
                }
            }
        } else if (state == 3) {
            // When the aim effect ends, serveAimTicks becomes the aim length in frames. finishPlay
            // is called and effect 1 of set 1 starts.
            int finish = drawPlayer(g);
            if (finish == -1) {
                endServeAim();
                serveAimTicks = serveAimEndFrame - serveAimTicks;
                world.finishPlay();
                sprite.start(getEffectSet(1), 1, -1);
            }
        } else if (state == 8) {
            int finish = drawPlayer(g);
            if (finish == -1) {
                setState(5);
                performAction(0, true);
            }
        } else {
            int finish = drawPlayer(g);
            if (finish == -1) {
                // A stroke whose animation ended without a strike is cleaned up before the run
                // phase steps back.
                if (actionState != 0) {
                    clearStroke();
                    sprite.setFrameTicks(null);
                    world.getBall().setScale(100);
                    overlayIndex = -1;
                    resetActionValues();
                }
                releaseHold();
            }
        }

        // Only a player driven by input sees the gauge.
        if ((state == 3 || state == 2) && super.kind == 0) {
            drawGauge(g, screenPos[0] + 13, screenPos[1]);
        }
    }

    private void drawGauge(Graphics g, int x, int y) {
        // A bar that would reach X 128 or more is drawn 27 further left.
        if (x + 5 + 3 >= 128) {
            x -= 27;
        }

        // The frame colour changes at full gauge, and the fill colour changes over 40 and over 80.
        if (gaugeValue == 100) {
            g.setColor(0xFFFF00);
        } else {
            g.setColor(0x6D0505);
        }

        if (gaugeFlashPending || gaugeFlash.peekNextFrame() != 0) {
            gaugeFlashPending = false;
            gaugeFlash.drawNext(g, x + 2, y - 20 - 6, 0, 0, 0);
        }

        g.fillRect(x, y - 20, 5, 20);
        g.setColor(0);
        g.fillRect(x + 1, y - 20 + 1, 3, 18);

        int color;
        if (gaugeValue <= 40) {
            color = 0x25B100;
        } else if (gaugeValue <= 80) {
            color = 0xE0E300;
        } else {
            color = 0xFF0E08;
        }

        g.setColor(color);
        // The fill height is 20 * gaugeValue / 100 minus 2. For example, 50 gives a fill from y -
        // 9 of height 8, and 100 fills the inner 18.
        g.fillRect(x + 1, y - 20 * gaugeValue / 100 + 1, 3, 20 * gaugeValue / 100 - 2);
    }

    /** Is a shot committed and active? */
    public final boolean isShotActive() {
        // True from the moment a stroke waits for the ball until the swing ends.
        if (state == 6
                && (actionState == 1 || actionState == 2)) {
            return true;
        }
        return false;
    }

    /** Clears the X and Z speeds for the masked directions. */
    public final void onGroundHit(int mask, int spareA, int spareB, int spareC) {
        // Bits 0x4 and 0x8 stop X movement, and bits 0x10 and 0x20 stop Z movement.
        if ((0xC & mask) != 0) {
            velX = 0;
        }
        if ((0x30 & mask) != 0) {
            velZ = 0;
        }
    }

    /**
     * Edge-clamp — snaps positions back into the valid corridor.
     */
    public final void reportToWorld() {
        // Bounds are checked only while the player moves, so a position set directly stays until
        // the next move.
        if (velX != 0 || velZ != 0) {
            if (mirrored) {
                // The mirrored half is kept between depths 19300 and 35185. The unmirrored half is
                // kept between 1415 and 17300.
                if (getPosZ() < 19300) {
                    setPosZ(19300);
                } else if (getPosZ() > 18300 + 16885) {
                    setPosZ(30185 + 5000);
                }
            } else if (getPosZ() > 17300) {
                setPosZ(17300);
            } else if (getPosZ() < 1415) {
                setPosZ(1415);
            }

            int lo = 2510;
            int hi = 15660;
            // In state 1 the X range narrows to one side of the centre, picked by mirrored and
            // reversed matching.
            if (state == 1) {
                if ((mirrored && reversed) || (!mirrored && !reversed)) {
                    lo = 9285;
                    hi = 13000;
                } else {
                    lo = 5170;
                    hi = 8885;
                }
            }

            // After the low bound is applied, the high bound is not checked in the same call.
            if (getPosX() < lo) {
                if (super.kind == 1) {
                    correctionFlag = 1;
                }
                setPosX(lo);
                return;
            }
            if (getPosX() > hi) {
                if (super.kind == 1) {
                    correctionFlag = 1;
                }
                setPosX(hi);
            }
        }
    }

    private boolean isPlanned() {
        // True for a waiting or running stroke of any shot type except 1.
        if ((actionState == 1 || actionState == 2)
                && shotType != 1) {
            return true;
        }
        return false;
    }

    private boolean isAimed() {
        // Like isPlanned, but only for reach bands 1 and 2.
        if ((actionState == 1 || actionState == 2)
                && shotType != 1
                && (reachBand == 1 || reachBand == 2)) {
            return true;
        }
        return false;
    }

    private void armSpecialStroke() {
        // Arms once per stroke and resets the release, so the release after arming is the one
        // timed.
        if (isAimed() && specialStrokeState != 1) {
            overlayIndex = -1;
            specialStrokeState = 1;
            if (aimSlot >= 7 && aimSlot <= 9) {
                strokeSpin = 20;
            } else {
                strokeSpin = 32;
            }
            fillSwingEffect(tempValues);
            // The effect comes from fillSwingEffect with specialStrokeState now 1, which gives
            // codes 16 or 17 for shot types 4, 5 and 6.
            sprite.setSprite(tempValues[0]);
            specialStrokeArmed = true;
            aimReleaseFrame = 0;
        } else if (aimSlot >= 7 && aimSlot <= 9) {
            strokeSpin = 20;
        }
    }

    /**
     * Slot 0 (the lob) is kept only during a planned shot. For slots 7 to 9, picking the same slot
     * again sets shortAimHeld, and after the aim key release also a spin of 20. For other slots,
     * picking the same slot again after the aim key release arms the special stroke.
     */
    public final void selectAim(int slot) {
        if (slot == 0) {
            // Slot 0 is ignored unless a planned stroke is waiting or running.
            if (isPlanned()) {
                if (aimSlot != slot) {
                    aimSlot = 0;
                    specialStrokeState = -1;
                }
                aimReleaseFrame = 0;
            }
        } else if (slot >= 1 && slot <= 9) {
            // Choosing 8 for the first time sets this true and then clears it below. Choosing 8
            // again keeps it true and, once the release is recorded, gives a spin of 20.
            shortAimHeld = slot >= 7 && slot <= 9;
            if (aimSlot != slot) {
                specialStrokeState = -1;
                aimSlot = slot;
                aimReleaseFrame = 0;
                if (shortAimHeld) {
                    strokeSpin = 0;
                    shortAimHeld = false;
                }
            } else if (aimReleaseFrame != 0) {
                if (shortAimHeld) {
                    strokeSpin = 20;
                    specialStrokeState = -1;
                    aimSlot = slot;
                    aimReleaseFrame = 0;
                } else {
                    armSpecialStroke();
                }
            }
        }
    }

    /**
     * The target is dropped and the player idles once it is within 100 units. Otherwise a move is
     * picked on an 8-way grid with a dead band of a twelfth of the running speed; both coordinates
     * being 0 counts as no target.
     */
    private void runTowardTarget() {
        if (targetX != 0L && targetY != 0L) {
            // The goal is dropped once the player is within 100 units, measured by Game.fixedSqrt
            // of the squared distance.
            if (Game.fixedSqrt((targetX - getPosX()) * (targetX - getPosX())
                    + (targetY - getPosZ()) * (targetY - getPosZ()), 6) < 100L) {
                targetX = 0L;
                targetY = 0L;
                requestAction(0);
                correctionFlag = 1;
            } else {
                long dx = targetX - getPosX();
                long dy = targetY - getPosZ();
                int speed = RUN_SPEED_DIAG_FORWARD[speedRating - 1];
                // Backward diagonal speed is used when the goal lies behind the player for its
                // side.
                if (!mirrored || dy <= 0L) {
                    if (!mirrored && dy < 0L) {
                        speed = RUN_SPEED_DIAG_BACK[speedRating - 1];
                    }
                } else {
                    speed = RUN_SPEED_DIAG_BACK[speedRating - 1];
                }

                int move;
                // Example: at speed rating 1 the dead band is 2975 / 12 = 247. A dx of 300 with a
                // dy of 0 picks move 4.
                if (dx > speed / 12) {
                    if (dy < -speed / 12) {
                        move = 8;
                    } else if (dy > speed / 12) {
                        move = 6;
                    } else {
                        move = 4;
                    }
                } else if (dx < -speed / 12) {
                    if (dy < -speed / 12) {
                        move = 7;
                    } else if (dy > speed / 12) {
                        move = 5;
                    } else {
                        move = 2;
                    }
                } else if (dy > speed / 12) {
                    move = 1;
                } else if (dy < -speed / 12) {
                    move = 3;
                } else {
                    // A goal inside the dead band on both axes is dropped and the player idles.
                    targetX = 0L;
                    targetY = 0L;
                    move = 0;
                }
                // The move is picked for the unmirrored orientation and converted by
                // Game.rotateDirection for the mirrored side.
                if (mirrored) {
                    move = Game.rotateDirection(move);
                }
                requestAction(move);
            }
        } else {
            requestAction(0);
        }
    }

    /**
     * Only AI players (kind 1) act past the base update: run state 2 runs the timers and run
     * state 5 moves the player.
     */
    public final void update() {
        super.update();
        if (super.kind != 1) {
            return;
        }
        Game game = this.world;
        int runState;
        // In game state 2 only the serve timers run, and there is no steering.
        if ((runState = Game.getState()) == 2) {
            updateTimers();
            return;
        }
        // Beyond timers, steering happens only in game state 5 and never in player states 7 or 10.
        if (runState != 5 || state == 7 || state == 10) {
            return;
        }
        if (game.isPointPending()) {
            targetX = 0L;
            targetY = 0L;
        } else if (state == 5 && !isMoving()) {
            updateTarget();
        } else if (state == 6) {
            // Once a stroke starts, the player stops and the shot is chosen instead.
            if (actionState != 0) {
                targetX = 0L;
                targetY = 0L;
                chooseShot();
            } else if (System.currentTimeMillis() - lastTickMillis > RETARGET_INTERVAL_MS[Game.menuSelections[0]]) {
                int[][] flightPoints = this.world.getBall().predictedPoints;
                int curY = getPosZ();
                // Flight points are used when the player is in band 1, already within a twelfth of
                // the side speed of the ball line, correcting, or when the last predicted point
                // lies behind the player.
                if (reachBand == 1
                        || Math.abs(ballLineX - getPosX()) < RUN_SPEED_SIDE[speedRating - 1] / 12
                        || correctionFlag != 0
                        || (mirrored && flightPoints[flightPoints.length - 1][1] < curY)
                        || (!mirrored && flightPoints[flightPoints.length - 1][1] > curY)) {
                    // If point 5 is unused, X is the average of points 13 and 4; otherwise it is
                    // the average of points 5 and 3. The depth averages points 3 and 2, or stays
                    // 100 from point 3.
                    if (flightPoints[5][0] == -118850) {
                        targetX = (flightPoints[13][0] + flightPoints[4][0]) / 2;
                    } else {
                        targetX = (flightPoints[5][0] + flightPoints[3][0]) / 2;
                    }
                    if (flightPoints[2][0] > -118850) {
                        targetY = ((flightPoints[3][1] + flightPoints[2][1]) / 2);
                    } else if (mirrored) {
                        targetY = (flightPoints[3][1] - 100);
                    } else {
                        targetY = (flightPoints[3][1] + 100);
                    }
                    correctionFlag = 1;
                } else if (ballLineX != 0) {
                    targetX = ballLineX;
                    targetY = curY;
                } else {
                    targetX = 0L;
                    targetY = 0L;
                }
            }
        }

        // Every acting update ends by steering toward the goal, or idling when there is none.
        runTowardTarget();
    }

    private boolean shouldLetBallGo() {
        Physics ball = this.world.getBall();
        // Point 4 of the prediction is checked with world.updateZone, and a draw below 90 from
        // randomRange(0, 100) must also pass.
        if (this.world.updateZone(ball.predictedPoints[4][0], ball.predictedPoints[4][1])
                && Game.randomRange(0, 100) < 90) {
            return true;
        }
        return false;
    }

    /**
     * AI shot chooser — picks a target slot and an optional follow-up.
     */
    private void chooseShot() {
        // While the ball is let go, the shot is not chosen; shouldLetBallGo succeeds 90% of the
        // time when the ball's landing point is outside the zone.
        if (aimSlot == -1 && !lettingBallGo) {
            // The choice is made once, while no aim slot has been picked.
            lettingBallGo = shouldLetBallGo();
            if (lettingBallGo) {
                return;
            }
            CarController rival = world.otherSide(this);
            // The slot is picked before the variant, so a later variant can override it or build
            // on it.
            selectAim(pickAimSlot(rival));
            int variant;
            if ((variant = pickStrokeVariant(rival, world.getBall().getPosX())) == 1) {
                // Variant 1 arms the special stroke only while waiting, for shot types 4 and 5.
                if (actionState == 1
                        && (shotType == 5 || shotType == 4)) {
                    armSpecialStroke();
                    return;
                }
            } else if (variant == 2) {
                // Variant 2 asks for slot 0, which selectAim keeps only for a planned stroke.
                selectAim(0);
            }
        }
    }

    private void updateTimers() {
        switch (state) {
            case 1:
                // After the rolled delay in state 1, the toss starts and the timer restarts for
                // state 2.
                if (Game.frameCounter - timerStart >= timerLimit) {
                    timerStart = Game.frameCounter;
                    startServeToss();
                    return;
                }
                break;
            case 2:
                if (Game.frameCounter - timerStart >= timerLimit) {
                    // The slot is chosen before startServeAim. Setting gaugeValue afterwards means
                    // the rolled power, not the running gauge, is used.
                    selectAim(rollServeSlot());
                    startServeAim();
                    timerStart = Game.frameCounter;
                    // rollServeStrength gives 0 to 100, so the index is 0 to 6.
                    timerLimit = rollServeStrength() * 12 / 200;
                    // Example: a strength of 90 gives 90 * 12 / 200 = 5, which is gauge 48 and
                    // also an aim of 5 frames. A strength of 100 gives 6, which is gauge 66.
                    gaugeValue = GAUGE_STEPS[timerLimit];
                    return;
                }
                break;
            case 3:
                // The aim ends after timerLimit frames, which makes the serve tier depend on the
                // rolled strength.
                if (Game.frameCounter - timerStart >= timerLimit) {
                    endServeAim();
                }
                break;
            default:
                break;
        }
    }

    public final void setSettings(int[] settings) {
        // Each input is 1-based and becomes a 0-based column. Input 1 goes to entry 4, which
        // updateTarget uses, and inputs 3 and 4 swap places.
        aiSettings[0] = settings[0] - 1;
        aiSettings[1] = settings[3] - 1;
        aiSettings[2] = settings[2] - 1;
        aiSettings[3] = settings[4] - 1;
        aiSettings[4] = settings[1] - 1;
    }

    /**
     * Rolls a slot by the serve pattern; patterns other than 0, 2 and 4 return -1. When not
     * reversed, the columns swap, 1 and 4 to 3 and 6 and back.
     */
    private int rollServeSlot() {
        // After one fault, the serve always goes to the centre slot, with no mirroring.
        if (world.getFaultCount() == 1) {
            return 5;
        }

        int slot = -1;
        int roll = Game.randomRange(1, 100);
        switch (servePattern) {
            // Pattern 0 splits evenly over slots 1, 3, 4 and 6. Pattern 2 sends 60% to slot 1, and
            // pattern 4 sends 40% each to slots 3 and 6.
            case 0:
                if (0 < roll && roll <= 25) {
                    slot = 1;
                    break;
                } else if (25 < roll && roll <= 50) {
                    slot = 3;
                    break;
                } else if (50 < roll && roll <= 75) {
                    slot = 4;
                    break;
                } else if (75 < roll && roll <= 100) {
                    slot = 6;
                    break;
                } else {
                    break;
                }
            case 2:
                if (0 < roll && roll <= 60) {
                    slot = 1;
                    break;
                } else if (60 < roll && roll <= 70) {
                    slot = 3;
                    break;
                } else if (70 < roll && roll <= 90) {
                    slot = 4;
                    break;
                } else if (90 < roll && roll <= 100) {
                    slot = 6;
                    break;
                } else {
                    break;
                }
            case 4:
                if (0 < roll && roll <= 10) {
                    slot = 1;
                    break;
                } else if (10 < roll && roll <= 50) {
                    slot = 3;
                    break;
                } else if (50 < roll && roll <= 60) {
                    slot = 4;
                    break;
                } else if (60 < roll && roll <= 100) {
                    slot = 6;
                    break;
                } else {
                    break;
                }
            default:
                break;
        }

        if (reversed) {
            return slot;
        }

        // For example, slot 1 becomes 3 and slot 6 becomes 4. Slot 5 and -1 stay as they are.
        switch (slot) {
            case 1:
            case 4:
                slot += 2;
                return slot;
            case 3:
            case 6:
                slot -= 2;
                //$FALL-THROUGH$
            default:
                return slot;
        }
    }

    /**
     * 10% give pattern 2 or 4 and 10% the other one, by orientation; the rest give 0.
     */
    private int rollServePattern() {
        int roll = Game.randomRange(1, 100);
        if (0 < roll && roll <= 10) {
            if (reversed) {
                return 2;
            } else {
                return 4;
            }
        } else if (roll <= 20) {
            if (reversed) {
                return 4;
            } else {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Picks the aim column nearest to or furthest from the rival, then a row: near Y 18300 it
     * chooses row 1 or 2 at random, otherwise the table can send it to row 3.
     */
    private int pickAimSlot(CarController rival) {
        // Table 0 option 0 means aim away from the rival. At setting 0 that is 10% of rolls, and
        // at setting 4 it is 80%.
        int awayFromRival = 0 == rollIndex(0, new int[]{0, 1}) ? 1 : 0;
        // Only the X of the near row is compared, using the same grid as the real shot.
        computeAimTarget(scratchValues, 1);
        int aimX1 = scratchValues[0];
        computeAimTarget(scratchValues, 2);
        int aimX2 = scratchValues[0];
        computeAimTarget(scratchValues, 3);
        int aimX3 = scratchValues[0];
        int rivalX = rival.getPosX();
        int distA = Game.absInt(aimX1 - rivalX);
        int distB = Game.absInt(aimX2 - rivalX);
        int distC = Game.absInt(aimX3 - rivalX);
        int pick;
        if (awayFromRival != 0) {
            int best;
            // Ties go to the lower slot, and column 3 wins only when strictly better.
            if (distA >= distB) {
                best = distA;
                pick = 1;
            } else {
                best = distB;
                pick = 2;
            }
            if (best < distC) {
                pick = 3;
            }
        } else {
            int best;
            if (distA <= distB) {
                best = distA;
                pick = 1;
            } else {
                best = distB;
                pick = 2;
            }
            if (best > distC) {
                pick = 3;
            }
        }

        // Near the centre depth, the row is 1 or 2 at random. Elsewhere table 1 option 4 (2% to
        // 10% by setting) sends the aim to the back row.
        if (Game.absInt(getPosZ() - 18300) <= 2000) {
            return pick + 3 * Game.randomRange(0, 1);
        }
        if (4 == rollIndex(1, new int[]{4, 5})) {
            return pick + 6;
        }
        return pick + 3 * Game.randomRange(0, 1);
    }

    private int pickStrokeVariant(CarController rival, int positionX) {
        int result = 0;
        // Variant 1 needs the ball at least 2000 from the centre X and table 1 option 0 (0% to
        // 80%).
        if (Game.absInt(positionX - 9085) >= 2000
                && 0 == rollIndex(1, new int[]{0, 1})) {
            result = 1;
        }
        // Variant 2 needs the rival within 4000 of the centre depth and table 1 option 2 (20% to
        // 100%). It is checked last, so it overrides variant 1.
        if (Game.absInt(rival.getPosZ() - 18300) <= 4000
                && 2 == rollIndex(1, new int[]{2, 3})) {
            result = 2;
        }
        return result;
    }

    private boolean rollChance() {
        // Table 3 option 0 gives 0% at the two lowest settings and up to 20% at the highest.
        if (0 == rollIndex(3, new int[]{0, 1})) {
            return true;
        }
        return false;
    }

    private int rollServeStrength() {
        // A first serve rolls 80 to 100 and a serve after a fault rolls 0 to 20, which
        // updateTimers turns into a gauge index.
        if (world.getFaultCount() == 0) {
            return Game.randomRange(80, 100);
        }
        return Game.randomRange(0, 20);
    }

    private void updateTarget() {
        if (rollChance()) {
            // A successful roll sends the player to a fixed depth, 22300 mirrored or 14300
            // unmirrored, and to X 9085 unless already exactly there.
            if (mirrored) {
                targetY = 22300L;
            } else {
                targetY = 14300L;
            }
            int curX = getPosX();
            if (0 < Game.absInt(9085 - curX)) {
                if (9085 < curX) {
                    targetX = 9085L;
                    return;
                }
                targetX = 9085L;
                return;
            }
            targetX = getPosX();
        } else {
            // Example: with a setting of 1 the offset limit is 2000, so a player at X 12000 (2915
            // off centre) is sent to 11085. Setting 4 has no wait and no offset, so every update
            // sends the player to 9085.
            if (System.currentTimeMillis() - lastTickMillis >= RECENTER_INTERVAL_MS[aiSettings[4]]) {
                targetY = getPosZ();
                int offsetX;
                if (Game.absInt(offsetX = getPosX() - 9085) > MAX_CENTER_OFFSET[aiSettings[4]]) {
                    targetX = 9085 + Game.signOf(offsetX) * MAX_CENTER_OFFSET[aiSettings[4]];
                }
            }
        }
    }

    private int rollIndex(int table, int[] options) {
        int setting = aiSettings[table];
        int roll = Game.randomRange(1, 100);
        int cumulative = 0;
        // Example: table 3 with options {0, 1} at setting 2 has chances 5 and 95. Rolls up to 5
        // give 0 and rolls up to 100 give 1. If the chances do not cover the roll, the last option
        // is returned.
        for (int i = 0; i < options.length; i++) {
            byte chance = AI_CHANCE_TABLE[table][options[i]][setting];
            if (roll <= cumulative + chance) {
                return options[i];
            }
            cumulative += chance;
        }
        return options[options.length - 1];
    }

    static {
        // These two tables are indexed by aiSettings[4]; RETARGET_INTERVAL_MS is indexed by menu
        // selections 0 to 2.
        RECENTER_INTERVAL_MS = new int[]{300, 300, 300, 300, 0};
        MAX_CENTER_OFFSET = new int[]{3000, 2000, 1000, 0, 0};
        RETARGET_INTERVAL_MS = new int[]{400, 350, 300};
        // Serve power ranges by serve rating. The minimum is the same 15000 for every rating, and
        // only the maximum grows.
        MAX_SERVE_POWER = new int[]{25000, 30000, 38000, 45000, 50000};
        MIN_SERVE_POWER = new int[]{15000, 15000, 15000, 15000, 15000};
        HIGH_BALL_POWER = new int[]{20000, 21000, 22000, 23000, 24000};
        REACH3_HIGH_POWER_PCT = new int[]{60, 70, 80, 80, 90};
        OVERHEAD_POWER_MAX = new int[]{25000, 30000, 35000, 40000, 45000};
        STROKE_POWER_MAX = new int[]{20000, 21000, 22000, 23000, 24000};
        LOW_BALL_POWER_MAX = new int[]{20000, 21000, 22000, 23000, 24000};
        OVERHEAD_POWER_MIN = new int[]{20000, 20000, 25000, 30000, 35000};
        STROKE_POWER_MIN = new int[]{14000, 14000, 14000, 14000, 14000};
        LOW_BALL_POWER_MIN = new int[]{14000, 14000, 14000, 14000, 14000};
        REACH3_POWER_PCT = new int[]{100, 105, 110, 115, 120};
        REACH3_LOW_POWER_PCT = new int[]{100, 105, 110, 115, 120};
        REACH4_POWER_PCT = new int[]{95, 100, 105, 110, 115};
        REACH4_LOW_POWER_PCT = new int[]{95, 100, 105, 110, 115};
        REACH5_POWER_PCT = new int[]{60, 70, 80, 80, 90};
        REACH5_LOW_POWER_PCT = new int[]{60, 70, 80, 80, 90};

        // All three aim tables grow with control rating, so better control gives a wider and
        // deeper target grid.
        AIM_SIDE_SPAN = new int[]{350, 450, 550, 600, 750};
        AIM_DEPTH_SPAN = new int[]{600, 800, 1000, 1200, 1400};
        AIM_SIDE_STEP = new int[]{250, 250, 285, 350, 425};
        // Columns run from a penalty to a bonus in percent; column 5 is neutral, which
        // applyTimingBonus hits when the timing difference is exactly zero.
        TIMING_BONUS_TABLE = new int[][]{
                {-25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25},
                {-25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25},
                {-20, -15, -10, -5, 0, 0, 0, 5, 10, 15, 20},
                {-15, -10, -5, 0, 0, 0, 0, 0, 5, 10, 15},
                {-9, -6, -3, 0, 0, 0, 0, 0, 3, 6, 9}
        };
        // The diagonal speeds are a little below the straight speeds. They are used on both axes,
        // so the combined diagonal speed comes out close to the straight one.
        RUN_SPEED_SIDE = new int[]{4000, 5000, 6000, 7000, 8000};
        RUN_SPEED_FORWARD = new int[]{6000, 7000, 8000, 9000, 10000};
        RUN_SPEED_BACK = new int[]{2500, 3500, 4500, 5500, 6500};
        RUN_SPEED_DIAG_FORWARD = new int[]{2975, 3682, 4389, 5096, 6511};
        RUN_SPEED_DIAG_BACK = new int[]{1914, 2621, 3328, 4036, 4743};
        // Row t adds up to t ticks in total, so a swing started with t updates left ends on the
        // ball's arrival.
        SWING_FRAME_TICKS = new int[][]{
                {0, 0, 0, 0, 0},
                {0, 0, 0, 0, 1},
                {0, 1, 0, 0, 1},
                {1, 0, 0, 1, 1},
                {1, 1, 0, 1, 1},
                {2, 1, 1, 1, 0},
                {2, 2, 1, 1, 0},
                {3, 2, 1, 1, 0},
                {3, 3, 1, 1, 0},
                {3, 3, 2, 1, 0}
        };
        // Row choice is clamped in startStroke, so a time to the ball outside the table range uses
        // the first or last row.
        STRETCH_FRAME_TICKS = new int[][]{
                {0, 0, 1, 0, 1},
                {1, 0, 1, 0, 1},
                {1, 1, 1, 0, 1},
                {1, 1, 1, 1, 1}
        };
        // The gauge index walks up to 100 and back down to 0; drawPoint relies on both ends being
        // present, and updateTimers indexes this array with rollServeStrength()*12/200, which stays
        // between 0 and 6 for rolls from 0 to 100.
        GAUGE_STEPS = new int[]{0, 6, 15, 21, 30, 48, 66, 72, 84, 96, 100};
        // Indexed by the flight point found in findBallInReach, which can reach the length of the
        // ball's predictedPoints, so it must have at most 14 points; 0 means no shot at that point.
        SHOT_TYPE_BY_POINT = new int[]{0, 1, 2, 3, 4, 4, 5, 6, 1, 0, 1, 6, 5, 4, 0};
        // Indexed as [surface][tier][speed rating - 1], giving a three-element frame sequence; tier
        // comes from RUN_LENGTH_LIMITS and is at most 3.
        SLOWDOWN_FRAME_TICKS = new int[][][][]{
                {
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 0, 4},
                                {2, 0, 4},
                                {2, 0, 3},
                                {1, 0, 3},
                                {1, 0, 2}
                        },
                        {
                                {3, 0, 10},
                                {2, 0, 6},
                                {2, 0, 5},
                                {1, 0, 5},
                                {1, 0, 4}
                        }
                },
                {
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 0, 3},
                                {2, 0, 3},
                                {2, 0, 2},
                                {1, 0, 1},
                                {1, 0, 1}
                        },
                        {
                                {3, 0, 5},
                                {2, 0, 4},
                                {2, 0, 3},
                                {1, 0, 2},
                                {1, 0, 2}
                        }
                },
                {
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 1, 0},
                                {2, 1, 0},
                                {2, 1, 0},
                                {1, 1, 0},
                                {1, 1, 0}
                        },
                        {
                                {3, 0, 3},
                                {2, 0, 3},
                                {2, 0, 2},
                                {1, 0, 2},
                                {1, 0, 1}
                        },
                        {
                                {3, 0, 5},
                                {2, 0, 4},
                                {2, 0, 3},
                                {1, 0, 3},
                                {1, 0, 2}
                        }
                }
        };
        RUN_LENGTH_LIMITS = new int[][]{
                {2, 3, 4, 5, 6},
                {10, 12, 14, 16, 18},
                {16, 18, 20, 22, 24},
                {500, 500, 500, 500, 500}
        };
        // Rows are selected by Game.getColorThemeValue(), and columns are speed rating - 1.
        SLOWDOWN_SPEED_PCT = new int[][]{
                {40, 35, 30, 25, 20},
                {10, 8, 6, 4, 2},
                {25, 20, 15, 10, 5}
        };
        // Phase 1 keeps 60% to 90% of the table speed, growing with speed rating and differing by
        // row.
        START_SPEED_PCT = new int[][]{
                {60, 65, 70, 75, 80},
                {70, 75, 80, 85, 90},
                {65, 70, 75, 80, 85}
        };
        // Column 0 is used for phase 1, column 1 for phase 2 and column 2 for phase 3.
        RUN_EFFECT_CODES = new byte[][]{
                {13, 17, 3},
                {16, 20, 2},
                {14, 18, 4},
                {15, 19, 1},
                {16, 20, 2},
                {15, 19, 1},
                {16, 20, 2},
                {15, 19, 1}
        };
        int[] startValues = {3, 2, 0};
        // Tables 0 and 3 each have two options whose chances add to 100 in every column. In table
        // 1, rows 0 and 1, 2 and 3, and 4 and 5 also add to 100 as pairs.
        int[][][] temp = {
            {
                {10, 20, 40, 60, 80}, 
                {90, 80, 60, 40, 20}
            }, 
            {
                {0, 20, 40, 60, 80},
                {100, 80, 60, 40, 20},
                {20, 40, 60, 80, 100},
                {80, 60, 40, 20, 0},
                {2, 4, 6, 8, 10},
                {98, 96, 94, 92, 90}
            }, 
            {
                {40, 30, 20, 10, 5},
                {20, 40, 60, 80, 90},
                {40, 30, 20, 10, 5},
                {80, 80, 70, 60, 50},
                {0, 5, 20, 35, 50},
                {20, 15, 10, 5, 0}
            }, 
            {
                {0, 0, 5, 10, 20},
                {100, 100, 95, 90, 80} 
            }
        };

        // The int table is copied into byte arrays of the same shape. Every value is at most 100,
        // so the byte cast keeps it exactly.
        AI_CHANCE_TABLE = new byte[temp.length][][];
        for (int i = 0; i < AI_CHANCE_TABLE.length; i++) {
            AI_CHANCE_TABLE[i] = new byte[temp[i].length][];
        }
        for (int i = 0; i < AI_CHANCE_TABLE.length; i++) {
            for (int j = 0; j < AI_CHANCE_TABLE[i].length; j++) {
                AI_CHANCE_TABLE[i][j] = new byte[temp[i][j].length];
            }
        }
        for (int i = 0; i < AI_CHANCE_TABLE.length; i++) {
            for (int j = 0; j < AI_CHANCE_TABLE[i].length; j++) {
                for (int k = 0; k < AI_CHANCE_TABLE[i][j].length; k++) {
                    AI_CHANCE_TABLE[i][j][k] = (byte) temp[i][j][k];
                }
            }
        }
    }
}
