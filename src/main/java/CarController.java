import javax.microedition.lcdui.Graphics;

public final class CarController extends Physics {

    /** AI re-centre interval in milliseconds, indexed by AI setting. */
    public static final int[] TIMEOUT_BY_LEVEL;

    /** Largest allowed distance from the centre line, indexed by AI setting. */
    public static final int[] GAP_LIMIT;

    /**
     * AI re-aim interval in milliseconds, indexed by Game.menuSelections[0].
     */
    public static final int[] FRAME_TIMEOUTS;

    /** Steps of the power gauge. */
    public static final int[] GAUGE_STEPS;

    /** Upper power limit per level. */
    public static final int[] MAX_POWER_BY_TIER;

    /** Lower power limit per level. */
    public static final int[] MIN_POWER_BY_TIER;

    public static final int[] POWER_SPRINT;
    public static final int[] GRIP_PCT;
    public static final int[] POWER_LAUNCH;
    public static final int[] POWER_ECO_A;
    public static final int[] POWER_ECO_B;
    public static final int[] POWER_LAUNCH_ALT;
    public static final int[] WEIGHT_A;
    public static final int[] WEIGHT_B;
    public static final int[] GRIP_A;
    public static final int[] GRIP_B;
    public static final int[] GRIP_C;
    public static final int[] GRIP_D;
    public static final int[] GRIP_E;
    public static final int[] GRIP_F;

    /** Used only by {@code computeLaneTargets}. */
    public static final int[] TRACK_WIDTH_A;

    /** Used only by {@code computeLaneTargets}. */
    public static final int[] TRACK_WIDTH_B;

    public static final int[] TRACK_OFFSET;

    /** Percentage bonus by track and timing column. */
    public static final int[][] LANE_BONUS_TABLE;

    public static final int[] STEER_A;
    public static final int[] STEER_B;
    public static final int[] STEER_C;
    public static final int[] STEER_D;
    public static final int[] STEER_E;

    /** Frame sequences per segment. */
    public static final int[][] GEAR_RATIO_TABLE;

    /** Frame sequences for tier-3 shots. */
    public static final int[][] SHIFT_PATTERNS;

    /** Segment to lane dispatch table. */
    public static final int[] LANE_INDEX_MAP;

    public static final int[][][][] RACE_LINE_TABLE;

    public static final int[][] ROUTE_DISTANCE_TABLE;

    /** Steer scale used in phase 2, by court surface and gear. */
    public static final int[][] STEER_SCALE_A;

    /** Steer scale used in phase 1, by court surface and gear. */
    public static final int[][] STEER_SCALE_B;

    public static final int[] POW2_TABLE = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512};

    private static final byte[][] SHIFT_OFFSETS;

    private int gaugeIndex;
    boolean resetRequested;
    private boolean resultPending;
    private long targetX, targetY;
    private long lastTickMillis;
    private int correctionFlag;
    private int timerStart;
    private int timerLimit;
    private int startGrade = 0;
    public int[] SETTINGS_INDEX = {3, 3, 3, 3, 3};
    public static final byte[][][] AI_CHANCE_TABLE;
    private int playerIndex;
    private boolean isOverdrive = false;
    private boolean pendingBoost;
    static boolean isNightRun;
    public int penaltyMillis = -25000;
    private int waitTicks = 0;
    public int state;
    private int lastCommand;
    private int phase;
    public Sprite sprite;
    public static Sprite sprite2;
    public boolean mirrored;
    public boolean reversed;
    private int gaugeValue;
    private boolean gaugeRising;
    public boolean gaugeFull;
    private int elapsedTicks;
    private int endTicks;
    int actionState;
    int trackWidth;
    int trackTarget;
    int recoverTimer;
    int currentProgress;
    int tierLevel;
    int shotType;
    int lastShotType;
    boolean steerFlip;
    int cooldown;
    boolean facingLeft;
    int stepCount;
    int selectedTool;
    int loadState;
    int maxSteps;
    int stepIndex;
    int[] scratchValues = new int[8];
    int[] frameValues = new int[8];
    int[] outputValues = new int[8];
    int[] tempValues = new int[8];
    private int[][] pairTargets = new int[2][2];
    private int[][] pairBases = new int[2][4];
    private int overlayIndex;

    protected int speedBase;
    protected int levelIndex;
    protected int gearIndex;
    protected int stageIndex;
    protected int trackIndex;

    /**
     * The base class gets fixed physics settings; a car that is not player controlled is switched
     * to mode 1 and starts with no steering target.
     */
    public CarController(Game game, boolean playerControlled, boolean mirrored, int playerIndex) {
        super(game, 4000, 1000, 48, 0);
        if (!playerControlled) {
            super.kind = 1;
            targetX = 0L;
            targetY = 0L;
            correctionFlag = 0;
        }
        this.playerIndex = playerIndex;
        this.mirrored = mirrored;
        sprite = new Sprite(null, 0, 0);
        sprite2 = new Sprite(Game.overlayPage, 0, 0);
        initialize();
    }

    /**
     * The state is set to 7 first so that the forced idle action after it runs with a state that
     * performAction accepts.
     */
    public final void initialize() {
        reversed = true;
        setState(7);
        resetActionValues();
        performAction(0, true);
        clearState();
    }

    /**
     * Fills values with an effect code in [0] and steer and grip in [1] and [2] for a move from 0
     * to 9. Move 0 clears all three; move 9 leaves them unchanged. Signs are flipped for the
     * unmirrored side, then scaled by percentage in phases 1 and 2, for example 6000 * 60 / 100 =
     * 3600.
     */
    private void fillMoveVector(int[] values, int move) {
        int col = gearIndex - 1;
        if (move == 0) {
            values[0] = 0;
            values[1] = 0;
            values[2] = 0;
        } else if (move == 1) {
            values[1] = 0;
            values[2] = -STEER_B[col];
        } else if (move == 2) {
            values[1] = STEER_A[col];
            values[2] = 0;
        } else if (move == 3) {
            values[1] = 0;
            values[2] = STEER_C[col];
        } else if (move == 4) {
            values[1] = -STEER_A[col];
            values[2] = 0;
        } else if (move == 6) {
            values[1] = -STEER_D[col];
            values[2] = -STEER_D[col];
        } else if (move == 5) {
            values[1] = STEER_D[col];
            values[2] = -STEER_D[col];
        } else if (move == 8) {
            values[1] = -STEER_E[col];
            values[2] = STEER_E[col];
        } else if (move == 7) {
            values[1] = STEER_E[col];
            values[2] = STEER_E[col];
        }
        // phase must be 1 to 3 here, since it indexes the SHIFT_OFFSETS column.
        if (move != 0 && move != 9) {
            values[0] = SHIFT_OFFSETS[move - 1][phase - 1];
        }
        if (!mirrored) {
            values[1] = -values[1];
            values[2] = -values[2];
        }
        if (phase == 1) {
            values[1] = STEER_SCALE_B[Game.getColorThemeValue()][gearIndex - 1]
                    * values[1] / 100;
            values[2] = STEER_SCALE_B[Game.getColorThemeValue()][gearIndex - 1]
                    * values[2] / 100;
            return;
        }
        if (phase == 2) {
            values[1] = STEER_SCALE_A[Game.getColorThemeValue()][gearIndex - 1]
                    * values[1] / 100;
            values[2] = STEER_SCALE_A[Game.getColorThemeValue()][gearIndex - 1]
                    * values[2] / 100;
        }
    }

    public final void requestAction(int move) {
        performAction(move, false);
    }

    /**
     * Compares the new move with the last command: 3 for a sharp change of direction, 1 for a
     * right-angle change, 2 otherwise, including holding the same direction.
     */
    private int stepForDirection(int move) {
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
     * Used in state 9 only. Returns the effect code and writes half the steer force, for example
     * 8000 * 50 / 100 = 4000, mirrored like the other moves.
     */
    private int loadActionForce(int action) {
        int code = 8;
        int forceX = 0;
        int forceY = 0;
        int col = gearIndex - 1;
        switch (action) {
            case 0:
                code = 8;
                break;
            case 1:
                code = 11;
                forceY = -STEER_B[col];
                break;
            case 2:
                code = 9;
                forceX = STEER_A[col];
                break;
            case 3:
                code = 12;
                forceY = STEER_C[col];
                break;
            case 4:
                code = 10;
                forceX = -STEER_A[col];
                break;
            case 5:
                code = 11;
                forceX = STEER_D[col];
                forceY = -STEER_D[col];
                break;
            case 6:
                code = 11;
                forceX = -STEER_D[col];
                forceY = -STEER_D[col];
                break;
            case 7:
                code = 12;
                forceX = STEER_E[col];
                forceY = STEER_E[col];
                break;
            case 8:
                code = 12;
                forceX = -STEER_E[col];
                forceY = STEER_E[col];
                break;
            default:
                break;
        }
        int scaledA = forceX * 50 / 100;
        int scaledB = forceY * 50 / 100;
        if (!mirrored) {
            scaledA = -scaledA;
            scaledB = -scaledB;
        }
        velX = scaledA;
        velZ = scaledB;
        return code;
    }

    /**
     * The guards come first: no change while a shot runs, only in states 1, 5, 6, 7 and 9, and a
     * repeat of the last command is ignored unless forced.
     */
    public final void performAction(int move, boolean force) {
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
        if (lastCommand == move && !force) {
            return;
        }
        int repeat = 0;
        int code;
        if (state != 1 && state != 9) {
            if (move == 9) {
                return;
            }
            if (force) {
                phase = 3;
                fillMoveVector(scratchValues, move);
            } else if (lastCommand == 0) {
                if (phase == 2) {
                    return;
                }
                phase = 1;
                waitTicks = Game.frameCounter - 3;
                fillMoveVector(scratchValues, move);
                repeat = -1;
            } else {
                int oldPhase = phase;
                phase = stepForDirection(move);
                sprite.setFrameTicks(null);
                // In phase 2 the hold length chooses the race-line tier; tier 0 means the press
                // was too short, so the move falls back to phase 1 with the new direction.
                if (phase == 2) {
                    if (oldPhase == phase) {
                        waitTicks = Game.frameCounter;
                    }
                    int elapsed = Game.frameCounter - waitTicks;
                    repeat = -1;
                    fillMoveVector(scratchValues, lastCommand);
                    int tier = 0;
                    for (int j = 0; j < ROUTE_DISTANCE_TABLE.length; j++) {
                        if (elapsed <= ROUTE_DISTANCE_TABLE[j][gearIndex - 1]) {
                            tier = j;
                            break;
                        }
                    }
                    if (tier == 0 || tier == 1 || tier == 2 || tier == 3) {
                        sprite.setFrameTicks(RACE_LINE_TABLE[Game.getColorThemeValue()][tier][gearIndex - 1]);
                        if (tier == 0) {
                            phase = 1;
                            fillMoveVector(scratchValues, move);
                        }
                    }
                } else {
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
            code = loadActionForce(move);
        }
        // lastCommand is written only after the effect is set, so stepForDirection above still
        // sees the previous command.
        sprite.start(getEffectSet(0), code, repeat);
        lastCommand = move;
    }

    /**
     * Setting the state already held does nothing, so the resets below run only on a real change.
     */
    public final void setState(int state) {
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
                performAction(0, true);
                break;
            default:
                break;
        }
    }

    /**
     * When mode is 1 the target is cleared so the AI does not keep steering toward an old point
     * after a restart.
     */
    public final void restart() {
        if (actionState == 1) {
            clearState();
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
     * The order of params is track, speed, level, gear, stage; all are used as 1-based table
     * columns, so every value must be at least 1.
     */
    public final void setRaceParams(int[] params) {
        trackIndex = params[0];
        speedBase  = params[1];
        levelIndex = params[2];
        gearIndex  = params[3];
        stageIndex = params[4];
    }

    private Effect getEffectSet(int index) {
        return world.getPage(mirrored, index);
    }

    public final void resetActionValues() {
        velX = 0;
        velY = 0;
        velZ = 0;
        phase = 3;
        lastCommand = 0;
    }

    /**
     * Sets a velocity that reaches the target X in the given time, for example (10000 - 9000) *
     * 1000 / 500 = 2000. A time of 0 or less moves the car to the target at once.
     */
    private void setSpeedTarget(int target, int ticks) {
        if (ticks > 0) {
            velX = (target - getPosX()) * 1000 / ticks;
            return;
        }
        setPosX(target);
    }

    /**
     * Sets up a shot from tier and shot type: tiers 1 and 2 use a timeout (actionState 1), tiers 3
     * to 6 use a segment count (actionState 2). If neither applies, the state is cleared.
     */
    private void startPhase(Physics lane, int shotType, int tier, boolean facingLeft) {
        int effectIndex = 0;
        int stepCount = 0;
        int timeout = 0;
        int repeatCode = -1;
        int targetPos = 0;
        int sideSign = 0;
        trackTarget = 0;

        // sideSign is 1 when mirroring and facing agree, choosing which side of the track centre
        // to aim at.
        if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
            sideSign = 1;
        }

        if (shotType == 1) {
            if (tier == 1) {
                timeout = 1000;
                effectIndex = 14;
                trackTarget = trackWidth;
                repeatCode = -2;
            }
        } else if (tier == 1 || tier == 2) {
            repeatCode = -2;
            if (shotType == 3 || shotType == 2) {
                effectIndex = facingLeft ? 20 : 21;
            } else {
                effectIndex = facingLeft ? 2 : 3;
            }
            timeout = 3000;
            if (sideSign != 0) {
                trackTarget = trackWidth - 750;
            } else {
                trackTarget = trackWidth + 750;
            }
        } else if (tier == 3) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 6;
                    stepCount = 5;
                } else {
                    effectIndex = 7;
                    stepCount = 5;
                }
            } else if (shotType == 5 || shotType == 4) {
                if (facingLeft) {
                    effectIndex = 6;
                    stepCount = 5;
                } else {
                    effectIndex = 7;
                    stepCount = 5;
                }
            } else if (shotType == 2) {
                if (facingLeft) {
                    stepCount = 5;
                    effectIndex = 10;
                } else {
                    stepCount = 5;
                    effectIndex = 11;
                }
            } else if (shotType == 6) {
                if (facingLeft) {
                    stepCount = 5;
                    effectIndex = 10;
                } else {
                    stepCount = 5;
                    effectIndex = 11;
                }
            }
            if (sideSign != 0) {
                targetPos = trackWidth - 1400;
            } else {
                targetPos = trackWidth + 1400;
            }
        } else if (tier == 4) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 8;
                    stepCount = 5;
                } else {
                    effectIndex = 9;
                    stepCount = 5;
                }
            } else if (shotType == 5 || shotType == 4) {
                if (facingLeft) {
                    effectIndex = 8;
                    stepCount = 5;
                } else {
                    effectIndex = 9;
                    stepCount = 5;
                }
            }
            if (sideSign != 0) {
                targetPos = trackWidth - 1400;
            } else {
                targetPos = trackWidth + 1400;
            }
        } else if (tier == 5 || tier == 6) {
            if (shotType == 3) {
                if (facingLeft) {
                    effectIndex = 18;
                    stepCount = 5;
                } else {
                    effectIndex = 19;
                    stepCount = 5;
                }
            }
            if (sideSign != 0) {
                targetPos = trackWidth - 1400;
            } else {
                targetPos = trackWidth + 1400;
            }
        }

        if (stepCount != 0 || timeout != 0) {
            this.shotType = shotType;
            tierLevel = tier;
            this.facingLeft = facingLeft;
            int dist = 0;
            int curY = getPosZ();
            int dy;
            if (timeout != 0) {
                lane.getVelocity(scratchValues);
                dy = curY - lane.getPosZ();
                // Time to reach the lane, in milliseconds; the lane's Y velocity is the divisor,
                // so a zero velocity would throw.
                int dist2 = dy * 1000 / scratchValues[2];
                if (dist2 >= 0 && dist2 <= timeout) {
                    actionState = 1;
                    dist = lane.updatesToZ(curY);
                }
            } else if (stepCount != 0) {
                dist = lane.updatesToZ(curY);
                if (dist > 0 && dist <= stepCount) {
                    actionState = 2;
                }
            }

            if (actionState != 0) {
                this.stepCount = stepCount;
                sprite.start(getEffectSet(1), effectIndex, repeatCode);
                resetActionValues();
                overlayIndex = -1;
                if (actionState != 2) {
                    sprite.setFrameTicks(null);
                    return;
                }
                if (tier == 3) {
                    // With the current table, offset = 5 - 4 + 1 = 2, so distance 2 maps to row 0
                    // and distances of 5 or more clamp to row 3.
                    int offset = SHIFT_PATTERNS[0].length - SHIFT_PATTERNS.length + 1;
                    int idx = dist - offset;
                    if (idx < 0) {
                        idx = 0;
                    } else if (idx >= SHIFT_PATTERNS.length) {
                        idx = SHIFT_PATTERNS.length - 1;
                    }
                    sprite.setFrameTicks(SHIFT_PATTERNS[idx]);
                    if (targetPos != 0) {
                        setSpeedTarget(targetPos, Game.toPixels(idx + offset));
                    }
                } else {
                    sprite.setFrameTicks(null);
                    if (targetPos != 0) {
                        setSpeedTarget(targetPos, Game.toPixels(this.stepCount));
                    }
                }
            }
        } else {
            clearState();
        }
    }

    private static void setPair(int[] values, int index, int first, int second) {
        values[index] = first;
        values[index + 1] = second;
    }

    /**
     * Writes an effect code and a step count of 5 into values; shot types not listed leave values
     * unchanged, so callers must not rely on a fresh array.
     */
    private void fillDefaultMove(int[] values) {
        if (loadState >= 1) {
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
     * Returns true and fills values with band, lane, side and ahead when the car is close enough
     * to the line at the current segment. Band 1 is closest (1000 or less) and band 6 is furthest
     * (up to 3500); beyond 3500 nothing is found.
     */
    private boolean evaluateSpeedMatch(Physics lane, int[] values) {
        if (state != 6) {
            return false;
        }
        if (actionState != 0 && actionState != 3) {
            return false;
        }

        boolean found = false;
        int spareA = 0;
        int spareB = 0;
        int spareC = 0;
        int curX = getPosX();
        int curY = getPosZ();
        int[][] trackPoints = lane.predictedPoints;
        int seg = 0;
        // Find the first valid track point that lies ahead of the car.
        while (seg < trackPoints.length) {
            // Points at -118850 are treated as unused and skipped.
            if (trackPoints[seg][1] > -118850) {
                if (mirrored) {
                    if (curY < trackPoints[seg][1]) {
                        break;
                    }
                } else if (curY > trackPoints[seg][1]) {
                    break;
                }
            }
            seg++;
        }

        trackWidth = lane.interpolateX(curY);
        int lane2 = LANE_INDEX_MAP[seg];
        int side = seg <= 4 ? 1 : 0;

        if (lane2 != 0) {
            int ahead = trackWidth >= curX ? 1 : 0;
            if (!mirrored) {
                ahead = ahead == 0 ? 1 : 0;
            }
            int dist = Game.absInt(curX - trackWidth);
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
                values[1] = lane2;
                values[2] = side != 0 ? 1 : -1;
                values[3] = ahead != 0 ? 1 : -1;
            }
        }

        return found;
    }

    /**
     * Runs only in state 6. If no new shot starts, actionState goes back to what it was before the
     * check, so an active shot is not lost.
     */
    public final void updateGuidance(Physics lane) {
        if (state != 6) {
            return;
        }

        int prevState = actionState;
        if (actionState == 0 || actionState == 3) {
            if (evaluateSpeedMatch(lane, scratchValues)) {
                steerFlip = scratchValues[2] == 1;
                startPhase(lane, scratchValues[1], scratchValues[0], scratchValues[3] == 1);
            } else {
                clearState();
            }
        }

        if (actionState == 0) {
            actionState = prevState;
        } else {
            if (actionState == 1) {
                int shot;
                int steps;
                int spare1 = 0;
                int spare2 = 0;
                int segment = lane.updatesToZ(getPosZ());
                if (shotType == 1) {
                    shot = 15;
                    steps = 5;
                } else {
                    fillDefaultMove(tempValues);
                    shot = tempValues[0];
                    steps = tempValues[1];
                }

                // A negative segment cancels the shot and idles the car; segments past the table
                // are left unchanged until a later frame.
                if (segment < GEAR_RATIO_TABLE.length) {
                    if (segment < 0) {
                        clearState();
                        performAction(0, true);
                    } else {
                        if (super.kind == 0) {
                            if (lane.markX != -118850) {
                                lane.markFrame = 3;
                            }
                        }

                        if (selectedTool == -1) {
                            return;
                        }

                        sprite.start(getEffectSet(1), shot, -1);
                        sprite.setFrameTicks(GEAR_RATIO_TABLE[segment]);
                        actionState = 2;
                        stepCount = steps;
                        maxSteps = GEAR_RATIO_TABLE.length - 1;
                        stepIndex = segment;
                        resetActionValues();

                        if (trackTarget != 0) {
                            setSpeedTarget(trackTarget, Game.toPixels(segment));
                        }

                        if (segment >= 3) {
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

                        // This adds 6 to the overlay index even when segment is 3 to 7 would leave
                        // it unset; at 8 or more it is always set above first.
                        if (segment >= 8) {
                            overlayIndex += 6;
                        }
                    }
                }
            }

            if (actionState == 2 && lane.getScale() == 100) {
                int seg;
                int curY = getPosZ();
                if ((seg = lane.updatesToZ(curY)) <= 3) {
                    lane.aimAt(curY, seg);
                }
            }

            if (actionState == 1 || actionState == 2) {
                checkNitroBoost(lane);
            }
        }
    }

    /**
     * The column is the frame difference shifted so that equal frames land on column 5; for
     * example recoverTimer 110 and progress 108 give 110 - 108 + 11 - 6 = 7, which is a 5% bonus
     * on track 1.
     */
    private void applyTrackBonus(Physics lane) {
        if (recoverTimer != 0) {
            int column = recoverTimer - currentProgress
                    + LANE_BONUS_TABLE[0].length - 5 - 1;
            if (column < 0) {
                column = 0;
            } else if (column >= LANE_BONUS_TABLE[0].length) {
                column = LANE_BONUS_TABLE[0].length - 1;
            }
            lane.velX = lane.velX
                    * (100 + LANE_BONUS_TABLE[trackIndex - 1][column]) / 100;
            lane.velZ = lane.velZ
                    * (100 + LANE_BONUS_TABLE[trackIndex - 1][column]) / 100;
            world.onSideChange(this);
        }
    }

    /**
     * AI cars (mode 1) never take nitro from input; the player gets it once per shot, when
     * recoverTimer is still 0.
     */
    public final void checkNitroBoost(Physics lane) {
        if (super.kind == 1) {
            return;
        }

        if (selectedTool != -1
                && recoverTimer == 0
                && Game.isReleased(POW2_TABLE[selectedTool])) {
            recoverTimer = Game.frameCounter;
            if (state == 4) {
                applyTrackBonus(lane);
            }
        }
    }

    public final void beginRun() {
        clearState();
        setState(6);
        trackWidth = 0;
        if (super.kind == 1) {
            resultPending = false;
            lastTickMillis = System.currentTimeMillis();
            correctionFlag = 0;
        }
    }

    /**
     * Places the car at a start spot around the field centre (9085, 18300); unmirrored cars are
     * placed on the other side in Y.
     */
    private void applyDirectionOffset(boolean forward, int kind, boolean fast) {
        int yDir = 1;
        int xDir = 1;
        if (mirrored) {
            if (!forward) {
                xDir = -1;
            }
        } else {
            yDir = -1;
            if (forward) {
                xDir = -1;
            }
        }
        if (kind == 0) {
            setPosZ(18300 + yDir * 12385);
            setPosX(9085 + xDir * (fast ? 3615 : 1028));
            return;
        }
        setPosZ(18300 + yDir * 6900);
        setPosX(9085 - xDir * (fast ? 2712 : 3615));
    }

    /**
     * kind 0 uses states 1 and 9, anything else uses 5 and 6. An AI car in kind 0 also gets a
     * random delay in frames before acting.
     */
    public final void startMode(boolean forward, int kind, boolean fast) {
        if (kind == 0) {
            setState(fast ? 9 : 1);
        } else {
            setState(fast ? 6 : 5);
        }
        performAction(0, true);
        clearState();
        applyDirectionOffset(forward, kind, fast);
        if (super.kind == 1 && kind == 0) {
            timerStart = Game.frameCounter;
            timerLimit = fast ? Game.randomRange(0, 36) : Game.randomRange(24, 36);
            if (fast) {
                startGrade = rollOffset();
            }
        }
    }

    public final void resetRound() {
        setState(2);
        sprite.start(getEffectSet(1), 0, -1);
        gaugeValue = 0;
        gaugeFull = false;
        gaugeRising = false;
        resetActionValues();
        elapsedTicks = 0;
        endTicks = 0;
        gaugeIndex = 0;
    }

    public final void finishRound() {
        elapsedTicks = Game.frameCounter;
        setState(3);
        if (gaugeFull) {
            gaugeValue = 0;
        }
        if (gaugeValue == 100) {
            resetRequested = true;
        }
    }

    /**
     * The tier comes from elapsed time and is capped at 3. When reversed, slots 1, 4, 7 and 3, 6,
     * 9 swap columns so that the grid is mirrored.
     */
    private void computeTargets(int[] target) {
        int tier;
        if ((tier = computeGearFactor()) > 3) {
            tier = 3;
        }
        int override = selectedTool;
        /* Mirror the column of the selected slot when reversed. */
        if (reversed) {
            switch (selectedTool) {
                case 1:
                case 4:
                case 7:
                    override += 2;
                    break;
                case 3:
                case 6:
                case 9:
                    override -= 2;
                    break;
                default:
                    break;
            }
        }
        fillCategoryTable(pairBases, tier, override);
        clampToRange(pairTargets[0], pairBases[0]);
        clampToRange(pairTargets[1], pairBases[1]);
        // One of the two candidate areas is chosen at random.
        System.arraycopy(pairTargets[Game.randomRange(0, 1)], 0, target, 0, 2);
        applyMirror(target);
    }

    /**
     * Maps the elapsed time onto 1 to 4 using the effect length; the divisor must not be 0.
     */
    private int computeGearFactor() {
        return elapsedTicks * 3
                / getEffectSet(1).sumFrameDurations(0, -1) + 1;
    }

    /**
     * Reflects through X 9085 and, for the unmirrored side, through Y 18300 as well, so both cases
     * share the same base values.
     */
    private void applyMirror(int[] target) {
        if (reversed) {
            target[0] = 9085 - (target[0] - 9085);
        }
        if (!mirrored) {
            target[0] = 9085 - (target[0] - 9085);
            target[1] = 18300 - (target[1] - 18300);
        }
    }

    /**
     * Picks a random point inside the rectangle given as x, y, width and height.
     */
    private static void clampToRange(int[] result, int[] basePair) {
        result[0] = Game.randomRange(basePair[0], basePair[0] + basePair[2]);
        result[1] = Game.randomRange(basePair[1], basePair[1] + basePair[3]);
    }

    /**
     * Fills two candidate rectangles for a 1 to 9 slot. Category 1 and slot 5 use one 823 by 1000
     * cell, for example slot 8 gives column 1, x 10731 and y 14900. Categories 2 and 3 use corner,
     * edge and centre areas. The case labels fall through on purpose, and each body is guarded by
     * its own check.
     */
    private void fillCategoryTable(int[][] table, int category, int override) {
        int wideWidth = 0;
        int narrowWidth = 0;
        int wideHeight = 0;
        int narrowHeight = 0;
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        if (override == 5) {
            category = 1;
        }
        switch (category) {
            case 1: {
                int column;
                if ((column = override % 3 - 1) < 0) {
                    column = 2;
                }
                setPair(table[0], 0, 9908 + column * 823, 12900 + (override - 1) / 3 * 1000);
                setPair(table[0], 2, 823, 1000);
                System.arraycopy(table[0], 0, table[1], 0, 4);
                return;
            }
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

        switch (override) {
            case 1:
                if (override == 1) {
                    setPair(table[0], 0, left, top);
                    setPair(table[1], 0, left, top);
                }
                //$FALL-THROUGH$
            case 3:
                if (override == 3) {
                    setPair(table[0], 0, right - wideWidth, top);
                    setPair(table[1], 0, right - narrowWidth, top);
                }
                //$FALL-THROUGH$
            case 7:
                if (override == 7) {
                    setPair(table[0], 0, left, bottom - wideHeight);
                    setPair(table[1], 0, left, bottom - narrowHeight);
                }
                //$FALL-THROUGH$
            case 9:
                if (override == 9) {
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
                if (override == 2) {
                    setPair(table[0], 0, left + wideWidth, top);
                }
                //$FALL-THROUGH$
            case 4:
                if (override == 4) {
                    setPair(table[0], 0, left, top + narrowHeight);
                }
                //$FALL-THROUGH$
            case 6:
                if (override == 6) {
                    setPair(table[0], 0, right - narrowWidth, top + narrowHeight);
                }
                //$FALL-THROUGH$
            case 8:
                if (override == 8) {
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
     * Target for a 1 to 9 grid slot around X 9085 and a base Y. Widths grow with the step, and X
     * is kept between 5220 and 12950; Y is then kept inside the half of the field for this side.
     */
    private void computeLaneTargets(int[] target, int mode) {
        int step;
        if ((step = stepIndex) == -1) {
            step = 5;
        }
        int centerX = 9085 - step + step;
        int leftGap = TRACK_WIDTH_A[trackIndex - 1];
        int rightGap = TRACK_WIDTH_A[trackIndex - 1];

        if (centerX - (500 + leftGap) < 4970) {
            if ((leftGap = centerX - 5470) < 1000) {
                leftGap = 1000;
                centerX = 6470;
            }
        } else if (centerX + (500 + rightGap) > 13200 && (rightGap = 12700 - centerX) < 1000) {
            rightGap = 1000;
            centerX = 11700;
        }

        int leftSpan = leftGap + step * TRACK_OFFSET[trackIndex - 1];
        if (centerX - leftSpan < 5220) {
            leftSpan = centerX - 5220;
        }
        int rightSpan = rightGap + step * TRACK_OFFSET[trackIndex - 1];
        if (centerX + rightSpan > 12950) {
            rightSpan = 12950 - centerX;
        }

        int sign = 1;
        if (!mirrored) {
            sign = -1;
            int swap = leftSpan;
            leftSpan = rightSpan;
            rightSpan = swap;
        }

        int baseY = 18300 - sign * 6400;
        int nearDepth = TRACK_WIDTH_B[trackIndex - 1] + step * 500;
        int farDepth = TRACK_WIDTH_B[trackIndex - 1] + step * 500;

        if (mode == 1) {
            setPair(target, 0, centerX - sign * leftSpan, baseY - sign * nearDepth);
        } else if (mode == 2) {
            setPair(target, 0, centerX, baseY - sign * nearDepth);
        } else if (mode == 3) {
            setPair(target, 0, centerX + sign * rightSpan, baseY - sign * nearDepth);
        } else if (mode == 4) {
            setPair(target, 0, centerX - sign * leftSpan, baseY);
        } else if (mode == 5) {
            setPair(target, 0, centerX, baseY);
        } else if (mode == 6) {
            setPair(target, 0, centerX + sign * rightSpan, baseY);
        } else if (mode == 7) {
            setPair(target, 0, centerX - sign * leftSpan, baseY + sign * farDepth);
        } else if (mode == 8) {
            setPair(target, 0, centerX, baseY + sign * farDepth);
        } else if (mode == 9) {
            setPair(target, 0, centerX + sign * rightSpan, baseY + sign * farDepth);
        }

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
     * Adds a random offset to the target that grows with the delay between nitro press and shot,
     * for example a gap of 2 gives a scale from 20 to 40 percent. Z is always set to 18300.
     */
    private void applyCrashPenalty(int[] target) {
        int dx = 0;
        int dy = 0;

        if (state == 8) {
            target[0] += 0;
            target[1] += 0;
            target[2] = 18300;
            return;
        }

        int forwardRange = 0;
        int backRange = 0;
        int sideRange = 0;
        switch (tierLevel) {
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
        if (tierLevel >= 3) {
            int gap = 1;
            if (recoverTimer != 0) {
                if ((gap = currentProgress - recoverTimer) > 5) {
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
        if ((total = (forwardRange + backRange) * 100 * scale / 100) > 0) {
            int rolled;
            dy = (rolled = Game.randomRange(0, total - 1)) - backRange * 100 * scale / 100;
        }

        int maxDx;
        if ((maxDx = sideRange * 100 * scale / 100) > 0) {
            if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
                dx = tierLevel >= 3 ? maxDx : Game.randomRange(0, maxDx - 1);
            } else {
                dx = tierLevel >= 3 ? -maxDx : -Game.randomRange(0, maxDx - 1);
            }
        }

        target[0] += dx;
        target[1] += dy;
        target[2] = 18300;
    }

    /**
     * The upper power for the planned shot. State 8 blends the level's minimum and maximum by the
     * gauge, for example 15000 + 10000 * 50 / 100 = 20000 at level 1 and half gauge.
     */
    private int getPowerLimit() {
        int result = 0;
        int stageCol = stageIndex - 1;
        int speedCol = speedBase - 1;
        if (state == 8) {
            result = MIN_POWER_BY_TIER[levelIndex - 1]
                    + (MAX_POWER_BY_TIER[levelIndex - 1] - MIN_POWER_BY_TIER[levelIndex - 1]) * gaugeValue / 100;
        } else if (tierLevel == 1 || tierLevel == 2) {
            if (shotType == 2 || shotType == 6) {
                result = POWER_SPRINT[speedCol];
            } else {
                int ecoA = POWER_ECO_A[speedCol];
                int weight = WEIGHT_A[speedCol];
                if (shotType == 4) {
                    ecoA = POWER_ECO_B[speedCol];
                    weight = WEIGHT_B[speedCol];
                } else if (shotType == 1) {
                    ecoA = POWER_LAUNCH[speedCol];
                    weight = POWER_LAUNCH_ALT[speedCol];
                }
                int progress;
                if ((progress = stepIndex - 3) < 0) {
                    progress = 0;
                }
                /* Power grows with the segment the shot was taken at. */
                result = weight + (ecoA - weight) * progress / (maxSteps - 3);
                if (selectedTool == 0 && isPlanned()) {
                    result = 12000;
                }
            }
        } else {
            switch (tierLevel) {
                case 3:
                    if (shotType == 4) {
                        result = GRIP_B[stageCol] * WEIGHT_B[speedCol] / (100);
                    } else if (shotType == 2 || shotType == 6) {
                        result = GRIP_PCT[stageCol] * POWER_SPRINT[speedCol] / (100);
                    } else {
                        result = GRIP_A[stageCol] * WEIGHT_A[speedCol] / (100);
                    }
                    break;
                case 4:
                    if (shotType == 4) {
                        result = GRIP_D[stageCol] * WEIGHT_B[speedCol] / (100);
                    } else {
                        result = GRIP_C[stageCol] * WEIGHT_A[speedCol] / (100);
                    }
                    break;
                case 5:
                    if (shotType == 4) {
                        result = GRIP_F[stageCol] * WEIGHT_B[speedCol] / (100);
                    } else {
                        result = GRIP_E[stageCol] * WEIGHT_A[speedCol] / (100);
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private int getSpanStep() {
        int step = 2;
        if (stepIndex < maxSteps / 2) {
            step += 3;
        }
        return step;
    }

    /**
     * Chooses the target, then runs the lane solver. If the first solve fails or is out of range,
     * the fallback at the end runs with the plain limit.
     */
    private void planShot(Physics lane) {
        int[] scratch = scratchValues;
        int[] frame = frameValues;
        lane.accelY = 0;

        if (state == 6) {
            if (selectedTool == 0) {
                if (isPlanned()) {
                    computeLaneTargets(scratch, getSpanStep());
                } else {
                    selectTool(5);
                    computeLaneTargets(scratch, selectedTool);
                }
            } else {
                computeLaneTargets(scratch, selectedTool);
            }
        } else {
            computeTargets(scratch);
        }
        scratch[2] = scratch[1];
        scratch[1] = 0;
        scratch[0] = scratch[0];
        int limit = getPowerLimit();
        lane.setSpin(cooldown);
        if (lane.getSpinType() == 2) {
            limit = limit * 90 / 100;
        }
        if (lane.solveTarget(frame, scratch, limit, 1400) >= 0) {
            if (frame[1] > 0
                    && lane.apexHeight(frame[1]) > 10000) {
                if (lane.solveTarget(frame, scratch, limit, 0) >= 0) {
                    limit = 0;
                    lane.velX = frame[0];
                    lane.velY = frame[1];
                    lane.velZ = frame[2];
                }
            } else {
                int pct;
                if (lane.getSpinType() != 2
                        && !isOverdrive
                        && (pct = 100 * Physics.magnitude(
                                (long) frame[0], (long) frame[1], (long) frame[2], 10) / limit) < 90) {
                    /* Bias the solve by how far the result falls short of the limit. */
                    if (pct <= 60 && !isNightRun) {
                        lane.accelY = ((100 - pct) * (penaltyMillis)) / (100) << 1;
                    } else {
                        lane.accelY = ((100 - pct) * (penaltyMillis)) / (100);
                    }
                    lane.solveTarget(frame, scratch, limit, 1400);
                }
                if (isOverdrive
                        && lane.apexHeight(frame[1]) < 6000) {
                    lane.accelY = -5000;
                    lane.aimAtPoint(frame, 6000, scratch, 1400);
                }
                int[] out = outputValues;
                lane.computeImpactPoint(out, frame);
                applyCrashPenalty(out);
                if (lane.fitVelocity(out, frame[3]) < 0) {
                    // Thrown when the validated path has no time left; callers do not catch it
                    // here.
                    throw new IllegalArgumentException("time is not avalibale");
                }
                limit = 0;
            }
        }

        if (limit != 0) {
            lane.solveTarget(frame, scratch, limit, 0);
            lane.velX = frame[0];
            lane.velY = frame[1];
            lane.velZ = frame[2];
        }
    }

    /**
     * At tier 5 outside state 8 there is an even chance of a fixed move instead of a planned one.
     */
    private void planAndAct(Physics lane) {
        if (state != 8 && tierLevel == 5) {
            if (Game.randomRange(1, 100) < 50) {
                lane.velY = 5000;
                if (mirrored) {
                    lane.velZ = -20000;
                    if (facingLeft) {
                        lane.velX = 5000;
                    } else {
                        lane.velX = -5000;
                    }
                } else {
                    lane.velZ = 20000;
                    if (facingLeft) {
                        lane.velX = -5000;
                    } else {
                        lane.velX = 5000;
                    }
                }
            } else {
                planShot(lane);
            }
        } else {
            planShot(lane);
        }
        lane.resetBounceCount();
    }

    /**
     * The car is put in state 8 for the plan, so getPowerLimit uses the gauge, and is cleared
     * again afterwards; the flags are reset so they do not carry to the next shot.
     */
    public final void runFrame(Physics lane) {
        Game.playMusic(25, 1);

        scratchValues[0] = getPosX();
        scratchValues[1] = 3000;
        scratchValues[2] = getPosZ();
        frameValues[0] = 0;
        frameValues[1] = 0;
        frameValues[2] = 0;
        outputValues[0] = 0;
        outputValues[1] = 0;
        outputValues[2] = 0;
        lane.setState(scratchValues, frameValues, outputValues);
        setState(8);
        planAndAct(lane);
        clearState();
        isOverdrive = false;
        pendingBoost = false;
        isNightRun = false;
    }

    /**
     * isOverdrive is set, cleared and then set again only for a planned slot-0 shot, so the final
     * value is what counts.
     */
    private void replan() {
        isOverdrive = (selectedTool == 0);
        pendingBoost = false;
        Game.playMusic(23, 1);

        if (super.kind == 1) {
            recoverTimer = Game.frameCounter;
        } else if (Game.menuSelections[0] <= 1 && recoverTimer == 0) {
            recoverTimer = Game.frameCounter;
        }

        isOverdrive = false;
        if (selectedTool == 0 && isPlanned()) {
            isOverdrive = true;
        }

        if (!isNightRun) {
            cooldown = 0;
        }

        pendingBoost = false;
        Physics lane = world.getBall();

        lane.setScale(100);

        if (isNightRun) {
            currentProgress = recoverTimer;
        } else {
            currentProgress = Game.frameCounter;
        }

        planAndAct(lane);

        setState(4);
        world.setupTurn(this);

        applyTrackBonus(lane);
        if (super.kind == 1) {
            lastTickMillis = System.currentTimeMillis();
            correctionFlag = 0;
        }
    }

    private int drawMeter(Graphics g) {
        sprite.getSheet().setPalette(playerIndex);
        return sprite.drawNext(g, screenPos[0], screenPos[1], 0, 0, 0);
    }

    private void clearState() {
        if (shotType != 0) {
            lastShotType = shotType;
        }
        actionState = 0;
        tierLevel = 0;
        shotType = 0;
        cooldown = 0;
        facingLeft = false;
        recoverTimer = 0;
        selectedTool = -1;
        loadState = -1;
        maxSteps = -1;
        stepIndex = -1;
    }

    /**
     * When the animation reaches one frame past stepCount, the car moves sideways by a tier bonus
     * and then either clears the overlay or replans. Frame -1 ends the sequence and returns to
     * state 5.
     */
    private void drawOverlay(Graphics g) {
        int frame = sprite.getFrameIndex();
        int finish = 0;
        // The check on frame here must come before drawing, since replan changes state and the
        // overlay.
        if (actionState == 2 && frame == stepCount + 1) {
            resetActionValues();

            int bonus = 0;
            switch (tierLevel) {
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
                int span = Game.toPixels(sprite.getTicksUpTo(-1))
                        - Game.toPixels(sprite.getTicksUpTo(stepCount));
                if ((mirrored && facingLeft) || (!mirrored && !facingLeft)) {
                    setSpeedTarget(trackWidth + bonus, span);
                } else {
                    setSpeedTarget(trackWidth - bonus, span);
                }
            }

            if (tierLevel == 6 || state != 6 || selectedTool == -1) {
                overlayIndex = -1;
            } else {
                int span = world.getBall().getPosZ() - getPosZ();
                int gripValue = world.getBall().velZ;
                if (tierLevel != 2 && tierLevel != 1
                        && (!mirrored || gripValue <= 0 || span >= 750)
                        && (mirrored || gripValue >= 0 || span <= -750)) {
                    overlayIndex = -1;
                } else {
                    replan();
                }
            }
        }

        if (!mirrored) {
            finish = drawMeter(g);
        }

        if (overlayIndex != -1) {
            if (frame == stepCount + 1) {
                world.scoreboard.drawFrame(g, overlayIndex, 0, screenPos[0], screenPos[1], 0, 0, 0);
            } else if (frame == stepCount + 2) {
                world.scoreboard.drawFrame(g, overlayIndex, 1, screenPos[0], screenPos[1], 0, 0, 0);
                overlayIndex = -1;
            }
        }

        if (mirrored) {
            finish = drawMeter(g);
        }

        Physics lane = world.getBall();
        if (mirrored && (state == 5 || state == 4)) {
            if (recoverTimer == 0 && (finish == -1 || frame == stepCount + 5)) {
                recoverTimer = Game.frameCounter + 1;
                applyTrackBonus(lane);
            }
        }
        if (finish == -1) {
            sprite.setFrameTicks(null);
            lane.setScale(100);
            overlayIndex = -1;
            clearState();
            setState(5);
            performAction(0, true);
        }
    }

    public final void markTimerStart() {
        if (endTicks == 0) {
            endTicks = Game.frameCounter;
        }
    }

    /**
     * Steps back one phase: 2 goes to 1 while a command is held, otherwise to 3; outside phases 1
     * and 2 the car idles.
     */
    private void releaseHold() {
        if (phase == 1 || phase == 2) {
            int hold = 0;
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
            performAction(0, true);
        }
    }

    /**
     * In state 2 the gauge moves one step per frame, up to 100 and back down to 0, and stops while
     * the screen state is 9.
     */
    public final void drawPoint(Graphics g) {
        if (state == 4 || actionState == 2) {
            drawOverlay(g);
        } else if (state == 2) {
            sprite.setFrameIndex(0);
            drawMeter(g);

            if (gaugeRising && Game.screenState != 9) {
                gaugeValue = GAUGE_STEPS[--gaugeIndex];
                if (gaugeValue == 0) {
                    gaugeRising = false;
                    gaugeFull = true;
                }
            } else if (!gaugeRising && Game.screenState != 9) {
                gaugeValue = GAUGE_STEPS[gaugeIndex++];
                if (gaugeValue == 100) {
                    gaugeRising = true;
                }
            }
        } else if (state == 3) {
            int finish = drawMeter(g);
            if (finish == -1) {
                markTimerStart();
                elapsedTicks = endTicks - elapsedTicks;
                world.finishPlay();
                sprite.start(getEffectSet(1), 1, -1);
            }
        } else if (state == 8) {
            int slot = drawMeter(g);
            if (slot == -1) {
                setState(5);
                performAction(0, true);
            }
        } else {
            int finish = drawMeter(g);
            if (finish == -1) {
                if (actionState != 0) {
                    clearState();
                    sprite.setFrameTicks(null);
                    world.getBall().setScale(100);
                    overlayIndex = -1;
                    resetActionValues();
                }
                releaseHold();
            }
        }

        if ((state == 3 || state == 2) && super.kind == 0) {
            drawGauge(g, screenPos[0] + 13, screenPos[1]);
        }
    }

    /**
     * The gauge is moved left when it would pass X 128, and the filled height is a share of 20
     * pixels.
     */
    private void drawGauge(Graphics g, int x, int y) {
        if (x + 5 + 3 >= 128) {
            x -= 27;
        }

        if (gaugeValue == 100) {
            g.setColor(0xFFFF00);
        } else {
            g.setColor(0x6D0505);
        }

        if (resetRequested || sprite2.peekNextFrame() != 0) {
            resetRequested = false;
            sprite2.drawNext(g, x + 2, y - 20 - 6, 0, 0, 0);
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
        g.fillRect(x + 1, y - 20 * gaugeValue / 100 + 1, 3, 20 * gaugeValue / 100 - 2);
    }

    /** Is a shot committed and active? */
    public final boolean isShotActive() {
        if (state == 6
                && (actionState == 1 || actionState == 2)) {
            return true;
        }
        return false;
    }

    /** Clears steer and grip for the masked directions. */
    public final void onGroundHit(int mask, int spareA, int spareB, int spareC) {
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
        if (velX != 0 || velZ != 0) {
            if (mirrored) {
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
            if (state == 1) {
                if ((mirrored && reversed) || (!mirrored && !reversed)) {
                    lo = 9285;
                    hi = 13000;
                } else {
                    lo = 5170;
                    hi = 8885;
                }
            }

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
        if ((actionState == 1 || actionState == 2)
                && shotType != 1) {
            return true;
        }
        return false;
    }

    private boolean isAimed() {
        if ((actionState == 1 || actionState == 2)
                && shotType != 1
                && (tierLevel == 1 || tierLevel == 2)) {
            return true;
        }
        return false;
    }

    private void prepareCounter() {
        if (isAimed() && loadState != 1) {
            overlayIndex = -1;
            loadState = 1;
            if (selectedTool >= 7 && selectedTool <= 9) {
                cooldown = 20;
            } else {
                cooldown = 32;
            }
            fillDefaultMove(tempValues);
            sprite.setSprite(tempValues[0]);
            pendingBoost = true;
            recoverTimer = 0;
        } else if (selectedTool >= 7 && selectedTool <= 9) {
            cooldown = 20;
        }
    }

    /**
     * Slot 0 is kept only during a planned shot. Slots 7 to 9 act as a night run with a cooldown
     * of 20. Picking the same slot again after nitro prepares a counter, or resets for a night
     * run.
     */
    public final void selectTool(int tool) {
        if (tool == 0) {
            if (isPlanned()) {
                if (selectedTool != tool) {
                    selectedTool = 0;
                    loadState = -1;
                }
                recoverTimer = 0;
            }
        } else if (tool >= 1 && tool <= 9) {
            isNightRun = tool >= 7 && tool <= 9;
            if (selectedTool != tool) {
                loadState = -1;
                selectedTool = tool;
                recoverTimer = 0;
                if (isNightRun) {
                    cooldown = 0;
                    isNightRun = false;
                }
            } else if (recoverTimer != 0) {
                if (isNightRun) {
                    cooldown = 20;
                    loadState = -1;
                    selectedTool = tool;
                    recoverTimer = 0;
                } else {
                    prepareCounter();
                }
            }
        }
    }

    /**
     * The target is dropped and the car idles once it is within 100 units. Otherwise a move is
     * picked on an 8-way grid with a dead band of a twelfth of the steer band; both coordinates
     * being 0 counts as no target.
     */
    private void steerTowardTarget() {
        if (targetX != 0L && targetY != 0L) {
            long dist;
            if ((dist = Game.fixedSqrt((targetX - getPosX()) * (targetX - getPosX())
                    + (targetY - getPosZ()) * (targetY - getPosZ()), 6)) < 100L) {
                targetX = 0L;
                targetY = 0L;
                requestAction(0);
                correctionFlag = 1;
            } else {
                long dx = targetX - getPosX();
                long dy = targetY - getPosZ();
                int band = STEER_D[gearIndex - 1];
                if (!mirrored || dy <= 0L) {
                    if (!mirrored && dy < 0L) {
                        band = STEER_E[gearIndex - 1];
                    }
                } else {
                    band = STEER_E[gearIndex - 1];
                }
                int spare = 0;

                int move;
                if (dx > band / 12) {
                    if (dy < -band / 12) {
                        move = 8;
                    } else if (dy > band / 12) {
                        move = 6;
                    } else {
                        move = 4;
                    }
                } else if (dx < -band / 12) {
                    if (dy < -band / 12) {
                        move = 7;
                    } else if (dy > band / 12) {
                        move = 5;
                    } else {
                        move = 2;
                    }
                } else if (dy > band / 12) {
                    move = 1;
                } else if (dy < -band / 12) {
                    move = 3;
                } else {
                    targetX = 0L;
                    targetY = 0L;
                    move = 0;
                }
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
     * Only AI cars (mode 1) act past the base update: run state 2 runs the timers and run state 5
     * steers.
     */
    public final void update() {
        super.update();
        if (super.kind != 1) {
            return;
        }
        Game game = this.world;
        int runState;
        if ((runState = Game.getState()) == 2) {
            updateTimers();
            return;
        }
        if (runState != 5 || state == 7 || state == 10) {
            return;
        }
        if (game.isActionLocked()) {
            targetX = 0L;
            targetY = 0L;
        } else if (state == 5 && !isMoving()) {
            updateTarget();
        } else if (state == 6) {
            if (actionState != 0) {
                targetX = 0L;
                targetY = 0L;
                chooseShot();
            } else if (System.currentTimeMillis() - lastTickMillis > (long) FRAME_TIMEOUTS[Game.menuSelections[0]]) {
                Physics lane;
                int[][] trackPoints = (lane = this.world.getBall()).predictedPoints;
                int curY = getPosZ();
                if (tierLevel == 1
                        || Math.abs(trackWidth - getPosX()) < STEER_A[gearIndex - 1] / 12
                        || correctionFlag != 0
                        || (mirrored && trackPoints[trackPoints.length - 1][1] < curY)
                        || (!mirrored && trackPoints[trackPoints.length - 1][1] > curY)) {
                    if (trackPoints[5][0] == -118850) {
                        targetX = (long) ((trackPoints[13][0] + trackPoints[4][0]) / 2);
                    } else {
                        targetX = (long) ((trackPoints[5][0] + trackPoints[3][0]) / 2);
                    }
                    if (trackPoints[2][0] > -118850) {
                        targetY = ((trackPoints[3][1] + trackPoints[2][1]) / 2);
                    } else if (mirrored) {
                        targetY = (trackPoints[3][1] - 100);
                    } else {
                        targetY = (trackPoints[3][1] + 100);
                    }
                    correctionFlag = 1;
                } else if (trackWidth != 0) {
                    targetX = trackWidth;
                    targetY = curY;
                } else {
                    targetX = 0L;
                    targetY = 0L;
                }
            }
        }

        steerTowardTarget();
    }

    private boolean canOverride() {
        Game game = this.world;
        Physics lane = this.world.getBall();
        if (game.updateZone(lane.predictedPoints[4][0], lane.predictedPoints[4][1])
                && Game.randomRange(0, 100) < 90) {
            return true;
        }
        return false;
    }

    /**
     * AI shot chooser — picks a target slot and an optional follow-up.
     */
    private void chooseShot() {
        // While a result is pending, the shot is not chosen; canOverride succeeds 90% of the time
        // when the lane point is outside the zone.
        if (selectedTool == -1 && !resultPending) {
            resultPending = canOverride();
            if (resultPending) {
                return;
            }
            Game currentGame;
            CarController rival = (currentGame = world).otherSide(this);
            int spare = 0;
            selectTool(pickRoute(rival));
            int preset;
            if ((preset = pickPresetIndex(rival, world.getBall().getPosX())) == 1) {
                if (actionState == 1
                        && (shotType == 5 || shotType == 4)) {
                    prepareCounter();
                    return;
                }
            } else if (preset == 2) {
                selectTool(0);
            }
        }
    }

    private void updateTimers() {
        switch (state) {
            case 1:
                if (Game.frameCounter - timerStart >= timerLimit) {
                    timerStart = Game.frameCounter;
                    resetRound();
                    return;
                }
                break;
            case 2:
                if (Game.frameCounter - timerStart >= timerLimit) {
                    selectTool(rollTier());
                    finishRound();
                    timerStart = Game.frameCounter;
                    // rollGrade gives 0 to 100, so the index is 0 to 6.
                    timerLimit = rollGrade() * 12 / 200;
                    gaugeValue = GAUGE_STEPS[timerLimit];
                    return;
                }
                break;
            case 3:
                if (Game.frameCounter - timerStart >= timerLimit) {
                    markTimerStart();
                }
                break;
            default:
                break;
        }
    }

    public final void setSettings(int[] settings) {
        SETTINGS_INDEX[0] = settings[0] - 1;
        SETTINGS_INDEX[1] = settings[3] - 1;
        SETTINGS_INDEX[2] = settings[2] - 1;
        SETTINGS_INDEX[3] = settings[4] - 1;
        SETTINGS_INDEX[4] = settings[1] - 1;
    }

    /**
     * Rolls a slot by the start grade; grades other than 0, 2 and 4 return -1. When not reversed,
     * the columns swap, 1 and 4 to 3 and 6 and back.
     */
    private int rollTier() {
        if (world.getFoulCount() == 1) {
            return 5;
        }

        int tier = -1;
        int roll = Game.randomRange(1, 100);
        switch (startGrade) {
            case 0:
                if (0 < roll && roll <= 25) {
                    tier = 1;
                    break;
                } else if (25 < roll && roll <= 50) {
                    tier = 3;
                    break;
                } else if (50 < roll && roll <= 75) {
                    tier = 4;
                    break;
                } else if (75 < roll && roll <= 100) {
                    tier = 6;
                    break;
                } else {
                    break;
                }
            case 2:
                if (0 < roll && roll <= 60) {
                    tier = 1;
                    break;
                } else if (60 < roll && roll <= 70) {
                    tier = 3;
                    break;
                } else if (70 < roll && roll <= 90) {
                    tier = 4;
                    break;
                } else if (90 < roll && roll <= 100) {
                    tier = 6;
                    break;
                } else {
                    break;
                }
            case 4:
                if (0 < roll && roll <= 10) {
                    tier = 1;
                    break;
                } else if (10 < roll && roll <= 50) {
                    tier = 3;
                    break;
                } else if (50 < roll && roll <= 60) {
                    tier = 4;
                    break;
                } else if (60 < roll && roll <= 100) {
                    tier = 6;
                    break;
                } else {
                    break;
                }
            default:
                break;
        }

        if (reversed) {
            return tier;
        }

        switch (tier) {
            case 1:
            case 4:
                tier += 2;
                return tier;
            case 3:
            case 6:
                tier -= 2;
                //$FALL-THROUGH$
            default:
                return tier;
        }
    }

    /**
     * 10% give grade 2 or 4 and 10% the other one, by orientation; the rest give 0.
     */
    private int rollOffset() {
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
     * Picks the lane column nearest to or furthest from the rival, then a row: near Y 18300 it
     * chooses row 1 or 2 at random, otherwise the table can send it to row 3.
     */
    private int pickRoute(CarController rival) {
        int mirrorFlag = 0 == rollIndex(0, new int[]{0, 1}) ? 1 : 0;
        computeLaneTargets(scratchValues, 1);
        int laneA = scratchValues[0];
        computeLaneTargets(scratchValues, 2);
        int laneB = scratchValues[0];
        computeLaneTargets(scratchValues, 3);
        int laneC = scratchValues[0];
        int rivalX = rival.getPosX();
        int distA = Game.absInt(laneA - rivalX);
        int distB = Game.absInt(laneB - rivalX);
        int distC = Game.absInt(laneC - rivalX);
        int spare = 0;
        int pick;
        if (mirrorFlag != 0) {
            int best;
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

        if (Game.absInt(getPosZ() - 18300) <= 2000) {
            return pick + 3 * Game.randomRange(0, 1);
        }
        if (4 == rollIndex(1, new int[]{4, 5})) {
            return pick + 6;
        }
        return pick + 3 * Game.randomRange(0, 1);
    }

    private int pickPresetIndex(CarController rival, int positionX) {
        int result = 0;
        if (Game.absInt(positionX - 9085) >= 2000
                && 0 == rollIndex(1, new int[]{0, 1})) {
            result = 1;
        }
        if (Game.absInt(rival.getPosZ() - 18300) <= 4000
                && 2 == rollIndex(1, new int[]{2, 3})) {
            result = 2;
        }
        return result;
    }

    private boolean rollChance() {
        if (0 == rollIndex(3, new int[]{0, 1})) {
            return true;
        }
        return false;
    }

    private int rollGrade() {
        if (world.getFoulCount() == 0) {
            return Game.randomRange(80, 100);
        }
        return Game.randomRange(0, 20);
    }

    private void updateTarget() {
        if (rollChance()) {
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
            if (System.currentTimeMillis() - lastTickMillis >= (long) TIMEOUT_BY_LEVEL[SETTINGS_INDEX[4]]) {
                int spare = 0;
                targetY = getPosZ();
                int offsetX;
                if (Game.absInt(offsetX = getPosX() - 9085) > GAP_LIMIT[SETTINGS_INDEX[4]]) {
                    targetX = 9085 + Game.signOf((long) offsetX) * GAP_LIMIT[SETTINGS_INDEX[4]];
                }
            }
        }
    }

    /**
     * Walks the chances of the options in order against a 1 to 100 roll; if they do not reach the
     * roll, the last option is returned.
     */
    private int rollIndex(int table, int[] options) {
        int setting = SETTINGS_INDEX[table];
        int roll = Game.randomRange(1, 100);
        int cumulative = 0;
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
        // A timeout of 0 lets updateTarget re-centre on every update.
        TIMEOUT_BY_LEVEL = new int[]{300, 300, 300, 300, 0};
        // A limit of 0 means any offset from 9085 counts as too far, so the AI is pulled straight
        // back to the centre line.
        GAP_LIMIT = new int[]{3000, 2000, 1000, 0, 0};
        FRAME_TIMEOUTS = new int[]{400, 350, 300};
        MAX_POWER_BY_TIER = new int[]{25000, 30000, 38000, 45000, 50000};
        MIN_POWER_BY_TIER = new int[]{15000, 15000, 15000, 15000, 15000};
        POWER_SPRINT = new int[]{20000, 21000, 22000, 23000, 24000};
        GRIP_PCT = new int[]{60, 70, 80, 80, 90};
        POWER_LAUNCH = new int[]{25000, 30000, 35000, 40000, 45000};
        POWER_ECO_A = new int[]{20000, 21000, 22000, 23000, 24000};
        POWER_ECO_B = new int[]{20000, 21000, 22000, 23000, 24000};
        POWER_LAUNCH_ALT = new int[]{20000, 20000, 25000, 30000, 35000};
        WEIGHT_A = new int[]{14000, 14000, 14000, 14000, 14000};
        WEIGHT_B = new int[]{14000, 14000, 14000, 14000, 14000};
        GRIP_A = new int[]{100, 105, 110, 115, 120};
        GRIP_B = new int[]{100, 105, 110, 115, 120};
        GRIP_C = new int[]{95, 100, 105, 110, 115};
        GRIP_D = new int[]{95, 100, 105, 110, 115};
        GRIP_E = new int[]{60, 70, 80, 80, 90};
        GRIP_F = new int[]{60, 70, 80, 80, 90};

        TRACK_WIDTH_A = new int[]{350, 450, 550, 600, 750};
        TRACK_WIDTH_B = new int[]{600, 800, 1000, 1200, 1400};
        TRACK_OFFSET = new int[]{250, 250, 285, 350, 425};
        // Columns run from a penalty to a bonus in percent; column 5 is neutral, which
        // applyTrackBonus hits when the timing difference is exactly zero.
        LANE_BONUS_TABLE = new int[][]{
                {-25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25},
                {-25, -20, -15, -10, -5, 0, 5, 10, 15, 20, 25},
                {-20, -15, -10, -5, 0, 0, 0, 5, 10, 15, 20},
                {-15, -10, -5, 0, 0, 0, 0, 0, 5, 10, 15},
                {-9, -6, -3, 0, 0, 0, 0, 0, 3, 6, 9}
        };
        STEER_A = new int[]{4000, 5000, 6000, 7000, 8000};
        STEER_B = new int[]{6000, 7000, 8000, 9000, 10000};
        STEER_C = new int[]{2500, 3500, 4500, 5500, 6500};
        STEER_D = new int[]{2975, 3682, 4389, 5096, 6511};
        STEER_E = new int[]{1914, 2621, 3328, 4036, 4743};
        GEAR_RATIO_TABLE = new int[][]{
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
        // Row choice is clamped in startPhase, so a segment distance outside the table range uses
        // the first or last row.
        SHIFT_PATTERNS = new int[][]{
                {0, 0, 1, 0, 1},
                {1, 0, 1, 0, 1},
                {1, 1, 1, 0, 1},
                {1, 1, 1, 1, 1}
        };
        // The gauge index walks up to 100 and back down to 0; drawPoint relies on both ends being
        // present, and updateTimers indexes this array with rollGrade()*12/200, which stays
        // between 0 and 6 for rolls from 0 to 100.
        GAUGE_STEPS = new int[]{0, 6, 15, 21, 30, 48, 66, 72, 84, 96, 100};
        // Indexed by the segment found in evaluateSpeedMatch, which can reach trackPoints.length,
        // so the track must have at most 14 points; 0 means no shot at that segment.
        LANE_INDEX_MAP = new int[]{0, 1, 2, 3, 4, 4, 5, 6, 1, 0, 1, 6, 5, 4, 0};
        // Indexed as [surface][tier][gear-1], giving a three-element frame sequence; tier comes
        // from ROUTE_DISTANCE_TABLE and is at most 3.
        RACE_LINE_TABLE = new int[][][][]{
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
        // Rows are scanned in order and the first row whose column value is at least the elapsed
        // frames wins; the last row of 500 catches any longer hold, so a tier is always found for
        // realistic holds.
        ROUTE_DISTANCE_TABLE = new int[][]{
                {2, 3, 4, 5, 6},
                {10, 12, 14, 16, 18},
                {16, 18, 20, 22, 24},
                {500, 500, 500, 500, 500}
        };
        STEER_SCALE_A = new int[][]{
                {40, 35, 30, 25, 20},
                {10, 8, 6, 4, 2},
                {25, 20, 15, 10, 5}
        };
        STEER_SCALE_B = new int[][]{
                {60, 65, 70, 75, 80},
                {70, 75, 80, 85, 90},
                {65, 70, 75, 80, 85}
        };
        // Rows are indexed by move-1 (moves 1 to 8) and columns by phase-1 (phases 1 to 3);
        // fillMoveVector reads the effect code from here, so every move and phase must have an
        // entry.
        SHIFT_OFFSETS = new byte[][]{
                {13, 17, 3},
                {16, 20, 2},
                {14, 18, 4},
                {15, 19, 1},
                {16, 20, 2},
                {15, 19, 1},
                {16, 20, 2},
                {15, 19, 1}
        };
        // The nested tables are built as int literals and then copied into a byte array; every
        // value must fit in a signed byte (at most 127), which all of these do.
        int[] startValues = {3, 2, 0};
        // Indexed as [table][option][setting]; rollIndex sums the chances of the offered options,
        // so the options passed for one table should add up to 100 for each setting.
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
