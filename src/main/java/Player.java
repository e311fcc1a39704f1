/*
 * Runs one player figure on the court, either steered by input queries (type 0) or driven by its
 * own update logic (type 1), on top of Ball's position and velocity. Each frame onBall tests
 * whether the incoming ball is reachable (canHit), and planShot then sets phase 1 (within reach)
 * or phase 2 (stroke scheduled) and starts a stroke animation. paint drives the animations, and on
 * the contact frame handleHit calls startTracking. startTracking aims the ball through aimBall:
 * timeToFall or pickTarget give the landing point, computeEdgeFlags gives the speed and
 * computeDamping adds spread. States 1 to 3 run a serve-like sequence with an oscillating power
 * meter, and type 1 players pick moves and directions from the weighted static tables through
 * pickWeighted.
 */
import javax.microedition.lcdui.Graphics;

public final class Player
		extends Ball {
	/**
	 * The static tables are shared by every instance, and most are read with a 1-based field minus
	 * one (level2, kind, zone, offsetX, offsetY) as the index.
	 */
	public static int[] hitTimesHigh;
	public static int[] hitTimesLow;
	public static int[] spinTable;
	public static int[] powerBase;
	public static int[] powerBaseAlt;
	public static int[] powerLow;
	public static int[] powerHigh;
	public static int[] powerAlt;
	public static int[] speedLow;
	public static int[] speedHigh;
	public static int[] speedMid;
	public static int[] speedMidHigh;
	public static int[] speedOther;
	public static int[] speedAlt;
	public static int[] speedAlt2;
	public static int[] speedAlt3;
	public static int[] widthTable;
	public static int[] heightTable;
	public static int[] stepTable;
	public static int[][] scoreBonus;
	public static int[] offsetA;
	public static int[] offsetB;
	public static int[] offsetC;
	public static int[] offsetD;
	public static int[] offsetE;
	/**
	 * Rows are sprite timings chosen by the tick count until the ball arrives; the last row is
	 * reused through stopBuffer for longer waits.
	 */
	public static int[][] stopPositions;
	/**
	 * Scratch row, reused across calls: onBall copies the last stopPositions row here and
	 * lengthens its first entry.
	 */
	public static int[] stopBuffer = new int[5];
	public static int[][] seekTable;
	public static int[] rangeTable;
	public static int[][][][] courtZones;
	public static int[][] timeWindows;
	public static int[][] multiplierB;
	public static int[][] multiplierA;
	/**
	 * Bit masks indexed by direction 0 to 9, passed to GameCanvas.wasReleased in checkBonus.
	 */
	public static final int[] powersOfTwo;
	/**
	 * Animation numbers: the row is shot - 1 (shots 1 to 8) and the column is strokeKind - 1, so
	 * strokeKind must be 1 to 3 whenever computeShot gets a shot from 1 to 8.
	 */
	private static final byte[][] shotPatterns;
	/**
	 * Set once per ball by handleAim from canUseSpecial; while true, handleAim no longer picks a
	 * direction. initBall clears it for type 1.
	 */
	private boolean hasStarted;
	/**
	 * Movement goal for type 1 players; followTarget treats a zero in either coordinate as having
	 * no goal.
	 */
	private long targetX;
	private long targetY;
	private long startTime;
	/**
	 * Set to 1 when a type 1 player reaches its goal or is pushed back by the X limits in
	 * afterMove, and reset to 0 when a new ball or timer starts.
	 */
	private int moveState;
	private int nextTime;
	private int nextDelay;
	/**
	 * One of 0, 2 or 4 from chooseVariant; it selects the probability row in pickWeighted2.
	 */
	private int rollCount = 0;
	/**
	 * Zero-based difficulty levels: entries 0 to 3 are columns of probabilityTable, and entry 4
	 * indexes waitTimes and distanceLimits, so it must stay within 0 to 4.
	 */
	public int[] targetBounds = new int[] { 3, 3, 3, 3, 3 };
	public static final int[] waitTimes;
	public static final int[] distanceLimits;
	public static final int[] delayTable;
	public static final int[] reductionTable;
	public static int[][][] probabilityTable;
	private int playerLevel;
	/**
	 * True when the shot was struck with direction 0; aimBall then skips the curve correction and
	 * raises a low arc to a 6000 apex.
	 */
	private boolean forceReturn;
	private boolean pendingHit;
	/**
	 * Static, so it is shared by both players: set by startTracking when the chosen direction is 7
	 * to 9, and it changes how setDirection treats a repeated key.
	 */
	static boolean inSpecialMode;
	/**
	 * Multiplied by the speed shortfall percentage in aimBall to give ball.accY.
	 */
	public int spinFactor = -15000;
	/**
	 * Frame at which the current hold started; applyShot measures the held time against
	 * timeWindows.
	 */
	private int holdTicks = 0;
	/**
	 * Mode number; setMode2 does extra work on entry to 5, 6 and 8, and paint, applyShot and
	 * update branch on it.
	 */
	public int state;
	/**
	 * Last direction 0 to 9 passed to applyShot; 0 means standing still, and clearState resets it.
	 */
	private int lastStroke;
	/**
	 * 1, 2 or 3; it picks the shotPatterns column and the multiplier table in computeShot.
	 */
	private int strokeKind;
	public Animation sprite2;
	public boolean mirrored;
	public boolean flipped;
	/**
	 * Counts in steps of 10 between 0 and 110 while in state 2; computeEdgeFlags caps it at 100.
	 */
	private int powerMeter;
	private boolean meterRising;
	public boolean swingReady;
	/**
	 * Holds the frame of release, then paint turns it into the number of frames from release to
	 * endTick, which chooseRange reads.
	 */
	private int elapsedA;
	private int endTick;
	/**
	 * 0 = no stroke, 1 = ball within reach, 2 = stroke animation scheduled; canHit also accepts 3.
	 */
	int phase;
	/**
	 * Ball X from ball.tmpC at the player's Z, the point the player steps toward for a stroke.
	 */
	int targetPos;
	int adjustTarget;
	/**
	 * Frame at which the direction key was released (or set automatically); 0 means not set. It
	 * feeds applySpinBonus and computeDamping.
	 */
	int bonusTimer;
	int startTick;
	int shotType;
	int shotKind;
	int lastKind;
	boolean flagF;
	int delay;
	boolean facing;
	int frameIndex;
	int direction;
	int stageIndex;
	int maxIndex;
	int currentIndex;
	/**
	 * Scratch arrays reused by several methods within one call chain; a value stored in one is
	 * overwritten by the next user.
	 */
	int[] tmp = new int[8];
	int[] tmp2 = new int[8];
	int[] tmp3 = new int[8];
	int[] tmp4 = new int[8];
	/**
	 * cornerB holds two rectangles {x, y, width, height} and cornerA one random point inside each.
	 */
	private int[][] cornerA = new int[2][2];
	private int[][] cornerB = new int[2][4];
	private int counter;
	protected int offsetX;
	protected int offsetY;
	protected int level2;
	protected int zone;
	protected int kind;

	/**
	 * A false type sets super.type to 1 and clears the automatic movement goal; a true type keeps
	 * the value Ball set. The sprite starts with no source, and initTrail then sets the idle pose.
	 */
	public Player(GameCanvas canvas, boolean type, boolean mirror, int level) {
		super(canvas, 4000, 1000, 48, 0);
		if (!type) {
			super.type = 1;
			this.targetX = 0;
			this.targetY = 0;
			this.moveState = 0;
		}
		this.playerLevel = level;
		this.mirrored = mirror;
		this.sprite2 = new Animation(null, 0, 0);
		this.initTrail();
	}

	/**
	 * setMode2(7) has no side effect of its own, so the forced applyShot(0, true) is what starts
	 * the idle animation after clearState has zeroed the motion.
	 */
	public final void initTrail() {
		this.flipped = true;
		this.setMode2(7);
		this.clearState();
		this.applyShot(0, true);
		this.clearHit();
	}

	/**
	 * Writes out[0] = animation number and out[1], out[2] = X and Z velocity. Shots 1 to 8 take
	 * offsets from the level2 row of the offset tables, and hard mode scales them. Not being
	 * mirrored flips both signs, and kinds 1 and 2 scale them by a percentage. For example, a
	 * scaled offsetA of 2000 with multiplierA 60 gives dx = 1200 for shot 2 at kind 1. Shot 0
	 * gives animation 0 and no motion; shot 9 leaves out[0] unchanged.
	 */
	private void computeShot(int[] out, int shot) {
		int idx = this.level2 - 1;
		int dx = 0;
		int dy = 0;
		if (shot == 0) {
			out[0] = 0;
		} else if (shot == 1) {
			dy = GameCanvas.applyHardModeScale(-offsetB[idx], this);
		} else if (shot == 2) {
			dx = GameCanvas.applyHardModeScale(offsetA[idx], this);
		} else if (shot == 3) {
			dy = GameCanvas.applyHardModeScale(offsetC[idx], this);
		} else if (shot == 4) {
			dx = GameCanvas.applyHardModeScale(-offsetA[idx], this);
		} else if (shot == 6) {
			dx = GameCanvas.applyHardModeScale(-offsetD[idx], this);
			dy = GameCanvas.applyHardModeScale(-offsetD[idx], this);
		} else if (shot == 5) {
			dx = GameCanvas.applyHardModeScale(offsetD[idx], this);
			dy = GameCanvas.applyHardModeScale(-offsetD[idx], this);
		} else if (shot == 8) {
			dx = GameCanvas.applyHardModeScale(-offsetE[idx], this);
			dy = GameCanvas.applyHardModeScale(offsetE[idx], this);
		} else if (shot == 7) {
			dx = GameCanvas.applyHardModeScale(offsetE[idx], this);
			dy = GameCanvas.applyHardModeScale(offsetE[idx], this);
		}
		if (shot != 0 && shot != 9) {
			// Shots 0 and 9 have no row in shotPatterns.
			out[0] = shotPatterns[shot - 1][this.strokeKind - 1];
		}
		if (!this.mirrored) {
			dx = -dx;
			dy = -dy;
		}
		// Kind 3 keeps the full offsets.
		if (this.strokeKind == 1) {
			dx = multiplierA[GameCanvas.columnIndex][this.level2 - 1] * dx / 100;
			dy = multiplierA[GameCanvas.columnIndex][this.level2 - 1] * dy / 100;
		} else if (this.strokeKind == 2) {
			dx = multiplierB[GameCanvas.columnIndex][this.level2 - 1] * dx / 100;
			dy = multiplierB[GameCanvas.columnIndex][this.level2 - 1] * dy / 100;
		}
		out[1] = dx;
		out[2] = dy;
	}

	public final void applyFlags(int shot) {
		this.applyShot(shot, false);
	}

	/**
	 * Maps the new direction against lastStroke to a stroke kind: listed pairs give 3 or 1, and
	 * anything else, including the same direction or a lastStroke of 0 or 9, gives 2. Example:
	 * lastStroke 1 with shot 6 gives 3, with shot 4 gives 1, and with shot 3 gives 2.
	 */
	private int resolveKind(int shot) {
		int res = 2;
		if (this.lastStroke == 1) {
			if (shot == 6 || shot == 5) {
				res = 3;
			} else if (shot == 4 || shot == 2) {
				res = 1;
			}
		} else if (this.lastStroke == 3) {
			if (shot == 8 || shot == 7) {
				res = 3;
			} else if (shot == 4 || shot == 2) {
				res = 1;
			}
		} else if (this.lastStroke == 4) {
			if (shot == 6 || shot == 8) {
				res = 3;
			} else if (shot == 1 || shot == 3) {
				res = 1;
			}
		} else if (this.lastStroke == 2) {
			if (shot == 5 || shot == 7) {
				res = 3;
			} else if (shot == 1 || shot == 3) {
				res = 1;
			}
		} else if (this.lastStroke == 6) {
			if (shot == 1 || shot == 4) {
				res = 3;
			} else if (shot == 5 || shot == 8) {
				res = 1;
			}
		} else if (this.lastStroke == 5) {
			if (shot == 1 || shot == 2) {
				res = 3;
			} else if (shot == 6 || shot == 7) {
				res = 1;
			}
		} else if (this.lastStroke == 8) {
			if (shot == 3 || shot == 4) {
				res = 3;
			} else if (shot == 6 || shot == 7) {
				res = 1;
			}
		} else if (this.lastStroke == 7) {
			if (shot == 3 || shot == 2) {
				res = 3;
			} else if (shot == 5 || shot == 8) {
				res = 1;
			}
		}
		return res;
	}

	/**
	 * Used in state 9. Returns an animation from 8 to 12 and sets velX and velZ to half of the
	 * unscaled offset, for example offsetA 2000 on shot 2 gives velX 1000, negated when not
	 * mirrored. Shots outside 0 to 8 keep animation 8 and no motion.
	 */
	private int computeSpin(int shot) {
		int res = 8;
		int spinX = 0;
		int spinY = 0;
		int idx = this.level2 - 1;
		switch (shot) {
		case 0: {
			res = 8;
			break;
		}
		case 1: {
			res = 11;
			spinY = -offsetB[idx];
			break;
		}
		case 2: {
			res = 9;
			spinX = offsetA[idx];
			break;
		}
		case 3: {
			res = 12;
			spinY = offsetC[idx];
			break;
		}
		case 4: {
			res = 10;
			spinX = -offsetA[idx];
			break;
		}
		case 5: {
			res = 11;
			spinX = offsetD[idx];
			spinY = -offsetD[idx];
			break;
		}
		case 6: {
			res = 11;
			spinX = -offsetD[idx];
			spinY = -offsetD[idx];
			break;
		}
		case 7: {
			res = 12;
			spinX = offsetE[idx];
			spinY = offsetE[idx];
			break;
		}
		case 8: {
			res = 12;
			spinX = -offsetE[idx];
			spinY = offsetE[idx];
		}
		}
		int sx = spinX * 50 / 100;
		int sy = spinY * 50 / 100;
		if (!this.mirrored) {
			sx = -sx;
			sy = -sy;
		}
		this.velX = sx;
		this.velZ = sy;
		return res;
	}

	/**
	 * Acts only in phase 0, in states 1, 5, 6, 7 or 9, and only when the shot differs from
	 * lastStroke unless forced. States 5 to 7 use stroke kinds, state 1 only slides sideways at
	 * 2500, and state 9 uses computeSpin. The chosen animation is played from layer 0 and the shot
	 * is then recorded as lastStroke.
	 */
	public final void applyShot(int shot, boolean force) {
		if (this.phase == 0 && (this.state == 6 || this.state == 5 || this.state == 7 || this.state == 1 || this.state == 9) && (this.lastStroke != shot || force)) {
			int flag = 0;
			int flag2 = 0;
			int anim;
			if (this.state != 1 && this.state != 9) {
				if (shot == 9) {
					return;
				}
				// A forced shot always uses kind 3, the full-speed row.
				if (force) {
					this.strokeKind = 3;
					this.computeShot(this.tmp, shot);
				} else if (this.lastStroke == 0) {
					if (this.strokeKind == 2) {
						return;
					}
					this.strokeKind = 1;
					this.holdTicks = GameCanvas.frameTime - 3;
					this.computeShot(this.tmp, shot);
					flag2 = -1;
				} else {
					int prevKind = this.strokeKind;
					this.strokeKind = this.resolveKind(shot);
					this.sprite2.setTiming(null);
					// Kind 2 keeps the previous direction's motion and picks a timing row from the
					// first window that the held time fits. For example, held 7 against windows 4,
					// 9 selects row 1. If no window fits, sel stays 0 and is handled like row 0,
					// which switches to kind 1 in the new direction.
					if (this.strokeKind == 2) {
						// Staying in kind 2 restarts the hold count, so held becomes 0.
						if (prevKind == this.strokeKind) {
							this.holdTicks = GameCanvas.frameTime;
						}
						int held = GameCanvas.frameTime - this.holdTicks;
						flag2 = -1;
						this.computeShot(this.tmp, this.lastStroke);
						int sel = 0;
						for (int k = 0; k < timeWindows.length; ++k) {
							if (held <= timeWindows[k][this.level2 - 1]) {
								sel = k;
								break;
							}
						}
						if (sel == 0 || sel == 1 || sel == 2 || sel == 3) {
							this.sprite2.setTiming(courtZones[GameCanvas.columnIndex][sel][this.level2 - 1]);
							if (sel == 0) {
								this.strokeKind = 1;
								this.computeShot(this.tmp, shot);
							}
						}
					} else {
						if (this.strokeKind == 1) {
							flag2 = -1;
						}
						this.computeShot(this.tmp, shot);
					}
				}
				anim = this.tmp[0];
				this.velX = this.tmp[1];
				this.velZ = this.tmp[2];
			} else if (this.state == 1) {
				// State 1 allows only sideways moves (shots 2 and 4) at a fixed 2500, mirrored by
				// side; any other shot stands still with animation 5.
				switch (shot) {
				case 2: {
					anim = 6;
					if (this.mirrored) {
						this.velX = 2500;
					} else {
						this.velX = -2500;
					}
					this.velZ = 0;
					break;
				}
				case 4: {
					anim = 7;
					if (this.mirrored) {
						this.velX = -2500;
					} else {
						this.velX = 2500;
					}
					this.velZ = 0;
					break;
				}
				default: {
					anim = 5;
					this.velX = 0;
					this.velZ = 0;
				}
				}
			} else {
				if (shot == 9) {
					return;
				}
				anim = this.computeSpin(shot);
			}
			this.sprite2.play(this.getFrames(0), anim, flag2);
			this.lastStroke = shot;
		}
	}

	/**
	 * Does nothing when the state is unchanged, which is why callers that need the idle animation
	 * call applyShot(0, true) themselves. Entering 5 or 8 stops all motion, and entering 6 forces
	 * the idle animation.
	 */
	public final void setMode2(int newState) {
		if (this.state != newState) {
			this.state = newState;
			switch (newState) {
			case 5:
			case 8: {
				this.clearState();
				return;
			}
			case 6: {
				this.applyShot(0, true);
			}
			}
		}
	}

	/**
	 * clearHit must run before applyShot, because applyShot ignores calls outside phase 0. For
	 * type 1 the goal is cleared and an unforced idle shot is applied.
	 */
	public final void initBuffers() {
		if (this.phase == 1) {
			this.clearHit();
		}
		this.setMode2(7);
		if (this.phase == 1 || this.phase == 0) {
			this.applyShot(0, true);
		}
		if (super.type == 1) {
			this.targetX = 0;
			this.targetY = 0;
			this.applyFlags(0);
		}
	}

	/**
	 * Fields are read later as 1-based indexes (kind - 1, offsetX - 1, offsetY - 1, level2 - 1,
	 * zone - 1), so every entry except data[2]'s use must be at least 1.
	 */
	public final void loadState(int[] data) {
		this.kind = data[0];
		this.offsetX = data[1];
		this.offsetY = data[2];
		this.level2 = data[3];
		this.zone = data[4];
	}

	/**
	 * Index 0 is used for movement animations and index 1 for strokes and serves.
	 */
	private Font2 getFrames(int idx) {
		return GameCanvas.layerAt(this.mirrored, idx);
	}

	/**
	 * Zeroing lastStroke makes the next applyShot treat the player as starting from standstill.
	 */
	public final void clearState() {
		this.velX = 0;
		super.velY = 0;
		super.velZ = 0;
		this.strokeKind = 3;
		this.lastStroke = 0;
	}

	/**
	 * Sets velX so that posX reaches target in speed time units. For example, a distance of 1400
	 * with speed 500 gives velX 2800. A speed of 0 or less jumps straight to the target.
	 */
	private void moveToward(int target, int speed) {
		if (speed > 0) {
			this.velX = (target - super.posX) * 1000 / speed;
			return;
		}
		this.setPosX(target);
	}

	/**
	 * target is the rangeTable value and dist the distance tier from canHit. Tiers 1 and 2 use a
	 * reach window (phase 1), and tiers 3 to 6 use a 5-tick landing window (phase 2). Target 1 is
	 * only handled at tier 1. If neither window applies, the hit is cleared. forward decides on
	 * which side of targetPos the player stands, 750 or 1400 away.
	 */
	private void planShot(Ball ball, int target, int dist, boolean side) {
		int anim = 0;
		int hitWindow = 0;
		int reach = 0;
		int loop = -1;
		int moveTarget = 0;
		int forward = 0;
		this.adjustTarget = 0;
		if (this.mirrored && side || !this.mirrored && !side) {
			forward = 1;
		}
		if (target == 1) {
			if (dist == 1) {
				reach = 1000;
				anim = 14;
				this.adjustTarget = this.targetPos;
				loop = -2;
			}
		} else if (dist == 1 || dist == 2) {
			loop = -2;
			if (target == 3 || target == 2) {
				anim = side ? 20 : 21;
			} else {
				anim = side ? 2 : 3;
			}
			reach = 3000;
			if (forward != 0) {
				this.adjustTarget = this.targetPos - 750;
			} else {
				this.adjustTarget = this.targetPos + 750;
			}
		} else if (dist == 3) {
			if (target == 3) {
				if (side) {
					anim = 6;
					hitWindow = 5;
				} else {
					anim = 7;
					hitWindow = 5;
				}
			} else if (target != 5 && target != 4) {
				if (target == 2) {
					if (side) {
						hitWindow = 5;
						anim = 10;
					} else {
						hitWindow = 5;
						anim = 11;
					}
				} else if (target == 6) {
					if (side) {
						hitWindow = 5;
						anim = 10;
					} else {
						hitWindow = 5;
						anim = 11;
					}
				}
			} else if (side) {
				anim = 6;
				hitWindow = 5;
			} else {
				anim = 7;
				hitWindow = 5;
			}
			if (forward != 0) {
				moveTarget = this.targetPos - 1400;
			} else {
				moveTarget = this.targetPos + 1400;
			}
		} else if (dist == 4) {
			if (target == 3) {
				if (side) {
					anim = 8;
					hitWindow = 5;
				} else {
					anim = 9;
					hitWindow = 5;
				}
			} else if (target == 5 || target == 4) {
				if (side) {
					anim = 8;
					hitWindow = 5;
				} else {
					anim = 9;
					hitWindow = 5;
				}
			}
			if (forward != 0) {
				moveTarget = this.targetPos - 1400;
			} else {
				moveTarget = this.targetPos + 1400;
			}
		} else if (dist == 5 || dist == 6) {
			if (target == 3) {
				if (side) {
					anim = 18;
					hitWindow = 5;
				} else {
					anim = 19;
					hitWindow = 5;
				}
			}
			if (forward != 0) {
				moveTarget = this.targetPos - 1400;
			} else {
				moveTarget = this.targetPos + 1400;
			}
		}
		// Combinations with no animation assigned leave both windows at 0 and end here.
		if (hitWindow == 0 && reach == 0) {
			this.clearHit();
		} else {
			this.shotKind = target;
			this.shotType = dist;
			this.facing = side;
			int landing = 0;
			int prevPos = super.posZ;
			if (reach != 0) {
				// Ticks until the ball's Z reaches the player, from the Z gap and ball.velZ. A
				// negative result means the ball is not approaching, and then nothing starts.
				int t = (super.posZ - ball.posZ) * 1000 / ball.velZ;
				if (t >= 0) {
					if (super.type == 0) {
						// A type 0 player enters phase 1 as soon as a key is held, even before the
						// ball is within reach, and that key becomes the direction.
						int pick = GameCanvas.findPressedIndex();
						if (pick != -1 || t <= reach) {
							this.phase = 1;
							if (pick != -1) {
								this.setDirection(pick);
							}
							if (ball.bounceMark != -118850) {
								ball.bounceState = 3;
							}
						}
					} else if (t <= reach) {
						this.phase = 1;
					}
				}
			} else if (hitWindow != 0 && (landing = ball.ticksToReachZ(prevPos)) > 0 && landing <= hitWindow) {
				this.phase = 2;
			}
			if (this.phase != 0) {
				this.frameIndex = hitWindow;
				this.sprite2.play(this.getFrames(1), anim, loop);
				this.clearState();
				this.counter = -1;
				// Phase 1 only plays the wind-up; onBall later moves to phase 2 with timing from
				// stopPositions.
				if (this.phase != 2) {
					this.sprite2.setTiming(null);
					return;
				}
				if (dist == 3) {
					// The seekTable row is shifted so that the latest landings map to row 0. For
					// example, 3 rows of 5 timings give span 3, so landing 4 picks row 1 and
					// landings below 3 clamp to row 0.
					int span = Player.seekTable[0].length - Player.seekTable.length + 1;
					int idx = landing - span;
					if (idx < 0) {
						idx = 0;
					} else if (idx >= Player.seekTable.length) {
						idx = Player.seekTable.length - 1;
					}
					this.sprite2.setTiming(Player.seekTable[idx]);
					if (moveTarget != 0) {
						this.moveToward(moveTarget, GameCanvas.toPercentUp(idx + span));
					}
				} else {
					this.sprite2.setTiming(null);
					if (moveTarget != 0) {
						this.moveToward(moveTarget, GameCanvas.toPercentUp(this.frameIndex));
					}
				}
			}
		}
	}

	/**
	 * Writes two adjacent entries, used both for {animation, frame} pairs and for rectangle
	 * coordinates.
	 */
	private static void setPair(int[] arr, int index, int first, int second) {
		arr[index] = first;
		arr[index + 1] = second;
	}

	/**
	 * Writes {animation, contact frame 5} into out. After triggerRoll (stageIndex 1), kinds 4 to 6
	 * use 16 or 17; otherwise kinds 2 and 3 use 12 or 13, kinds 4 and 5 use 4 or 5, and kind 6
	 * uses 10 or 11, the even number when facing. Any other kind leaves out unchanged, so the
	 * scratch array keeps its old contents.
	 */
	private void chooseStroke(int[] out) {
		if (this.stageIndex >= 1) {
			if (this.shotKind == 5 || this.shotKind == 4) {
				if (this.facing) {
					Player.setPair(out, 0, 16, 5);
				} else {
					Player.setPair(out, 0, 17, 5);
				}
			} else if (this.shotKind == 6) {
				if (this.facing) {
					Player.setPair(out, 0, 16, 5);
				} else {
					Player.setPair(out, 0, 17, 5);
				}
			}
		} else if (this.shotKind == 3) {
			if (this.facing) {
				Player.setPair(out, 0, 12, 5);
			} else {
				Player.setPair(out, 0, 13, 5);
			}
		} else if (this.shotKind == 2) {
			if (this.facing) {
				Player.setPair(out, 0, 12, 5);
			} else {
				Player.setPair(out, 0, 13, 5);
			}
		} else if (this.shotKind == 5 || this.shotKind == 4) {
			if (this.facing) {
				Player.setPair(out, 0, 4, 5);
			} else {
				Player.setPair(out, 0, 5, 5);
			}
		} else if (this.shotKind == 6) {
			if (this.facing) {
				Player.setPair(out, 0, 10, 5);
			} else {
				Player.setPair(out, 0, 11, 5);
			}
		}
	}

	/**
	 * Only in state 6 and phase 0 or 3. Finds the first curve point ahead of the player in Z and
	 * reads rangeTable at that index. rangeTable needs curve.length + 1 entries, since the scan
	 * can run off the end. The X gap to targetPos gives the tier, for example 1800 gives 3 and
	 * anything above 3500 is out of reach. out becomes {tier, rangeTable value, ±1 for an early
	 * curve point (index 4 or less), ±1 for the side of the ball}.
	 */
	private boolean canHit(Ball ball, int[] out) {
		if (this.state == 6 && (this.phase == 0 || this.phase == 3)) {
			boolean found = false;
			int sel = 0;
			int kindVal = 0;
			int level = 0;
			int posXLocal = super.posX;
			int posZLocal = super.posZ;
			int[][] curveLocal = ball.curve;
			int idx;
			// skip curve points that are unused or already behind the player
			for (idx = 0; idx < curveLocal.length && (curveLocal[idx][1] <= -118850 || (!this.mirrored || posZLocal >= curveLocal[idx][1]) && (this.mirrored || posZLocal <= curveLocal[idx][1])); ++idx) {
			}
			this.targetPos = ball.tmpC(posZLocal);
			int flagVal = Player.rangeTable[idx];
			int side = idx <= 4 ? 1 : 0;
			if (flagVal != 0) {
				int sideFlag = this.targetPos >= posXLocal ? 1 : 0;
				// The side flag is reported from the player's own facing, so it is inverted for
				// the non-mirrored player.
				if (!this.mirrored) {
					sideFlag = sideFlag == 0 ? 1 : 0;
				}
				int dist = GameCanvas.absInt(posXLocal - this.targetPos);
				int tier;
				if (dist > 3500) {
					tier = 0;
				} else if (dist > 2600) {
					tier = 6;
				} else if (dist > 2400) {
					tier = 5;
				} else if (dist > 2000) {
					tier = 4;
				} else if (dist > 1600) {
					tier = 3;
				} else if (dist > 1000) {
					tier = 2;
				} else {
					tier = 1;
				}
				if (tier != 0) {
					found = true;
					out[0] = tier;
					out[1] = flagVal;
					out[2] = side!=0 ? 1 : -1;
					out[3] = sideFlag!=0 ? 1 : -1;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * Runs only in state 6. A player in phase 0 or 3 re-tests reach each call. If that leaves
	 * phase 0, the previous phase is put back, so a phase 3 player stays in phase 3 even after
	 * clearHit. Phase 1 waits for a direction before turning into the phase 2 stroke.
	 */
	public final void onBall(Ball ball) {
		if (this.state != 6) {
			return;
		}
		int prevPhase = this.phase;
		if (this.phase == 0 || this.phase == 3) {
			if (this.canHit(ball, this.tmp)) {
				this.flagF = this.tmp[2] == 1;
				this.planShot(ball, this.tmp[1], this.tmp[0], this.tmp[3] == 1);
			} else {
				this.clearHit();
			}
		}
		if (this.phase == 0) {
			this.phase = prevPhase;
		} else {
			int anim;
			if (this.phase == 1) {
				int sel = 0;
				int sel2 = 0;
				int t = ball.ticksToReachZ(super.posZ);
				int tgt;
				if (this.shotKind == 1) {
					anim = 15;
					tgt = 5;
				} else {
					this.chooseStroke(this.tmp4);
					anim = this.tmp4[0];
					tgt = this.tmp4[1];
				}
				// Type 1 players start the stroke only when the ball is fewer than
				// stopPositions.length - reductionTable[setting] ticks away. For example, 12 rows
				// at setting 0 allow up to 8 ticks, while type 0 has no limit.
				int length = Player.stopPositions.length;
				if (super.type == 1) {
					length -= Player.reductionTable[GameCanvas.settings[0]];
				}
				if (super.type == 0 || t < length) {
					if (t < 0) {
						this.clearHit();
						this.applyShot(0, true);
					} else if (this.direction != -1) {
						this.sprite2.play(this.getFrames(1), anim, -1);
						this.phase = 2;
						this.frameIndex = tgt;
						this.maxIndex = Player.stopPositions.length - 1;
						this.currentIndex = t;
						// Waits longer than the table reuse its last row with the first timing
						// lengthened by the excess. For example, maxIndex 9 and t 12 add 3 to
						// stopBuffer[0].
						if (this.currentIndex > this.maxIndex) {
							this.currentIndex = this.maxIndex;
							System.arraycopy(stopPositions[this.currentIndex], 0, stopBuffer, 0, stopPositions[this.currentIndex].length);
							Player.stopBuffer[0] += t - this.maxIndex;
							this.sprite2.setTiming(stopBuffer);
						} else {
							this.sprite2.setTiming(stopPositions[t]);
						}
						this.clearState();
						if (this.adjustTarget != 0) {
							this.moveToward(this.adjustTarget, GameCanvas.toPercentUp(t));
						}
						if (t >= 8) {
							this.counter += 6;
						}
					}
				}
			}
			// Within 3 ticks of arrival the ball is synced to the player's Z, but only while its
			// step is 100.
			if (this.phase == 2 && ball.getStep() == 100) {
				int posZLocal = super.posZ;
				int t = ball.ticksToReachZ(posZLocal);
				if (t <= 3) {
					ball.syncArrival(posZLocal, t);
				}
			}
			if (this.phase == 1 || this.phase == 2) {
				this.checkBonus(ball);
			}
		}
	}

	/**
	 * The bonus row is kind - 1. The column measures how many frames the key release came after
	 * startTick, offset so that a release exactly at startTick lands 5 columns from the end. For
	 * example, with 10 columns the same frame gives index 4 and two frames later index 6, clamped
	 * to the table. Ball X and Z speed are scaled by 100 + bonus percent.
	 */
	private void applySpinBonus(Ball ball) {
		if (this.bonusTimer != 0) {
			int idx = this.bonusTimer - this.startTick + Player.scoreBonus[0].length - 5 - 1;
			if (idx < 0) {
				idx = 0;
			} else if (idx >= Player.scoreBonus[0].length) {
				idx = Player.scoreBonus[0].length - 1;
			}
			ball.velX = ball.velX * (100 + Player.scoreBonus[this.kind - 1][idx]) / 100;
			ball.velZ = ball.velZ * (100 + Player.scoreBonus[this.kind - 1][idx]) / 100;
			GameCanvas.onPanelTapped(this);
		}
	}

	/**
	 * Type 0 only: the first release of the chosen direction key records bonusTimer. If the ball
	 * was already struck (state 4) the bonus applies at once; otherwise startTracking applies it.
	 */
	public final void checkBonus(Ball ball) {
		if (super.type == 1) {
			return;
		}
		if (this.direction != -1 && this.bonusTimer == 0 && GameCanvas.wasReleased(Player.powersOfTwo[this.direction])) {
			this.bonusTimer = GameCanvas.frameTime;
			if (this.state == 4) {
				this.applySpinBonus(ball);
			}
		}
	}

	/**
	 * State 6 waits for the incoming ball, and type 1 restarts its thinking timer.
	 */
	public final void initBall() {
		this.clearHit();
		this.setMode2(6);
		this.targetPos = 0;
		if (super.type == 1) {
			this.hasStarted = false;
			this.startTime = System.currentTimeMillis();
			this.moveState = 0;
		}
	}

	/**
	 * Places the player around 15885 in Z and 9085 in X. dirX picks the half by mirroring, and
	 * dirY picks the side from leftSide and mirroring. Example: mirrored, leftSide, spot 0, not
	 * special gives Z 28270 and X 10113.
	 */
	private void setTarget(boolean leftSide, int spot, boolean special) {
		int dirX = 1;
		int dirY = 1;
		if (this.mirrored) {
			if (!leftSide) {
				dirY = -1;
			}
		} else {
			dirX = -1;
			if (leftSide) {
				dirY = -1;
			}
		}
		if (spot == 0) {
			this.setPosZ(15885 + dirX * 12385);
			this.setPosX(9085 + dirY * (special ? 3615 : 1028));
		} else {
			this.setPosZ(15885 + dirX * 6900);
			this.setPosX(9085 - dirY * (special ? 2712 : 3615));
		}
	}

	/**
	 * Spot 0 enters the serve states (9 when special, else 1); other spots enter 6 or 5. Type 1 at
	 * spot 0 schedules its first action 0 to 36 frames later when special, or 12 to 24 frames
	 * otherwise.
	 */
	public final void startSwing(boolean leftSide, int spot, boolean special) {
		if (spot == 0) {
			this.setMode2(special ? 9 : 1);
		} else {
			this.setMode2(special ? 6 : 5);
		}
		this.applyShot(0, true);
		this.clearHit();
		this.setTarget(leftSide, spot, special);
		if (super.type == 1 && spot == 0) {
			this.nextTime = GameCanvas.frameTime;
			this.nextDelay = special ? GameCanvas.randomRange(0, 36) : GameCanvas.randomRange(12, 24);
			if (special) {
				this.rollCount = this.chooseVariant();
			}
		}
	}

	/**
	 * State 2 starts the power meter from 0 counting up; paint advances it each frame.
	 */
	public final void prepareLob() {
		this.setMode2(2);
		this.sprite2.play(this.getFrames(1), 0, -1);
		this.powerMeter = 0;
		this.swingReady = false;
		this.meterRising = false;
		this.clearState();
		this.elapsedA = 0;
		this.endTick = 0;
	}

	/**
	 * State 3 plays the serve animation, and paint later turns elapsedA into the frames until
	 * markFinish.
	 */
	public final void release() {
		this.elapsedA = GameCanvas.frameTime;
		this.setMode2(3);
		if (this.swingReady) {
			this.powerMeter = 0;
		}
	}

	/**
	 * Used when not in state 6 (such as after a serve). The range is capped at 3. When flipped,
	 * left and right columns swap (1↔3, 4↔6, 7↔9). One of the two rectangles is chosen at random
	 * and the result is reflected for the side.
	 */
	private void pickTarget(int[] out) {
		int range = this.chooseRange();
		if (range > 3) {
			range = 3;
		}
		int dir = this.direction;
		if (this.flipped) {
			switch (this.direction) {
			case 1:
			case 4:
			case 7: {
				dir += 2;
				break;
			}
			case 3:
			case 6:
			case 9: {
				dir -= 2;
			}
			}
		}
		this.fillCorners(this.cornerB, range, dir);
		Player.pickPoint(this.cornerA[0], this.cornerB[0]);
		Player.pickPoint(this.cornerA[1], this.cornerB[1]);
		System.arraycopy(this.cornerA[GameCanvas.randomRange(0, 1)], 0, out, 0, 2);
		this.mirrorTarget(out);
	}

	/**
	 * Longer waits from release to finish widen the target box. The limit is 11, or 9 when
	 * currentIndex is past 70% of maxIndex, and it drops by 2 per difficulty setting. At setting 1
	 * and not late the threshold is 9, so an elapsedA of 10 gives 3, 6 gives 2 and 4 gives 1.
	 */
	private int chooseRange() {
		int res = 1;
		// Spin signs 3 and 4 always aim at the smallest box.
		if (GameCanvas.playerUnit.getSpinSign() == 4 || GameCanvas.playerUnit.getSpinSign() == 3) {
			return 1;
		}
		int limit = 11;
		if (this.currentIndex * 100 > this.maxIndex * 70) {
			limit -= 2;
		}
		int threshold = limit - 2 * GameCanvas.settings[0];
		if (this.elapsedA > threshold) {
			res = 3;
		} else if (this.elapsedA > 4) {
			res = 2;
		}
		return res;
	}

	// reflects the target around the court centre lines
	private void mirrorTarget(int[] out) {
		// Flipped reflects X, and not mirrored reflects both, so a flipped non-mirrored player
		// keeps X unchanged.
		if (this.flipped) {
			out[0] = 9085-(out[0]-9085);
		}
		if (!this.mirrored) {
			out[0] = 9085-(out[0]-9085);
			out[1] = 15885-(out[1]-15885);
		}
	}

	// picks a random point inside the rectangle {x, y, width, height}
	private static void pickPoint(int[] dst, int[] src) {
		dst[0] = GameCanvas.randomRange(src[0], src[0] + src[2]);
		dst[1] = GameCanvas.randomRange(src[1], src[1] + src[3]);
	}

	/**
	 * Range 1 (always for direction 5) is one 823 by 1000 cell of a 3 by 3 grid. For example,
	 * direction 5 has column 5 % 3 - 1 = 1 and row (5 - 1) / 3 = 1, which gives x 10731 and y
	 * 11485. Ranges 2 and 3 set the bounds of a larger area and the sizes of two rectangles.
	 */
	private void fillCorners(int[][] corners, int range, int dir) {
		int widthA = 0;
		int widthB = 0;
		int heightA = 0;
		int heightB = 0;
		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;
		if (dir == 5) {
			range = 1;
		}
		switch (range) {
		case 1: {
			int idx = dir % 3 - 1;
			if (idx < 0) {
				idx = 2;
			}
			Player.setPair(corners[0], 0, 9908 + idx * 823, 10485 + (dir - 1) / 3 * 1000);
			Player.setPair(corners[0], 2, 823, 1000);
			System.arraycopy(corners[0], 0, corners[1], 0, 4);
			return;
		}
		// Range 2 falls into case 3, whose guard breaks out and keeps these values.
		case 2: {
			widthA = 1371;
			widthB = 823;
			heightA = 1000;
			heightB = 1666;
			left = 9086;
			top = 9485;
			right = 13198;
			bottom = 14485;
		}
		case 3: {
			if (range != 3) {
				break;
			}
			widthA = 1920;
			widthB = 823;
			heightA = 1400;
			heightB = 2600;
			left = 8262;
			top = 8085;
			right = 14022;
			bottom = 15885;
		}
		}
		// corner directions get two rectangles, edge directions share one
		switch (dir) {
		case 1: {
			if (dir == 1) {
				Player.setPair(corners[0], 0, left, top);
				Player.setPair(corners[1], 0, left, top);
			}
		}
		case 3: {
			if (dir == 3) {
				Player.setPair(corners[0], 0, right - widthA, top);
				Player.setPair(corners[1], 0, right - widthB, top);
			}
		}
		case 7: {
			if (dir == 7) {
				Player.setPair(corners[0], 0, left, bottom - heightA);
				Player.setPair(corners[1], 0, left, bottom - heightB);
			}
		}
		case 9: {
			if (dir == 9) {
				corners[0][0] = right - widthA;
				corners[0][1] = bottom - heightA;
				Player.setPair(corners[0], 0, right - widthA, bottom - heightA);
				corners[1][0] = right - widthB;
				corners[1][1] = bottom - heightB;
				Player.setPair(corners[1], 0, right - widthB, bottom - heightB);
			}
			Player.setPair(corners[0], 2, widthA, heightA);
			Player.setPair(corners[1], 2, widthB, heightB);
			break;
		}
		case 2: {
			if (dir == 2) {
				Player.setPair(corners[0], 0, left + widthA, top);
			}
		}
		case 4: {
			if (dir == 4) {
				Player.setPair(corners[0], 0, left, top + heightB);
			}
		}
		case 6: {
			if (dir == 6) {
				Player.setPair(corners[0], 0, right - widthB, top + heightB);
			}
		}
		case 8: {
			if (dir == 8) {
				Player.setPair(corners[0], 0, left + widthA, bottom - heightA);
			}
			Player.setPair(corners[0], 2, widthA, heightA);
			System.arraycopy(corners[0], 0, corners[1], 0, 4);
		}
		}
	}

	/**
	 * Gives the landing point for grid cell idx 1 to 9 in the far half: columns are left, centre
	 * and right of 9085, and rows are back, middle and front of base. Reach and depth grow with
	 * step, which is currentIndex or 5 when unset. Example: mirrored, step 5 and heightTable 2000
	 * give depth 4500 and base 9485, so idx 2 gives (9085, 4985). The final Z stays 250 inside
	 * each half's limits.
	 */
	private void timeToFall(int[] out, int idx) {
		int step = this.currentIndex;
		if (step == -1) {
			step = 5;
		}
		int leftWidth = widthTable[this.kind - 1];
		int rightWidth = widthTable[this.kind - 1];
		// Widths pushing past the side limits are replaced by fixed values, and reach past 5220 or
		// 12950 is capped at 3865.
		if (9085 - (500 + leftWidth) < 4970) {
			leftWidth = 3615;
		} else if (9085 + (500 + rightWidth) > 13200) {
			rightWidth = 3615;
		}
		int leftReach = leftWidth + step * stepTable[this.kind - 1];
		if (9085 - leftReach < 5220) {
			leftReach = 3865;
		}
		int rightReach = rightWidth + step * stepTable[this.kind - 1];
		if (9085 + rightReach > 12950) {
			rightReach = 3865;
		}
		int sign = 1;
		// For the non-mirrored player the sign flips and the left and right reaches swap, so the
		// columns stay on the same screen sides.
		if (!this.mirrored) {
			sign = -1;
			int tmpSwap = leftReach;
			leftReach = rightReach;
			rightReach = tmpSwap;
		}
		int base = 15885 - sign * 6400;
		int backDepth = heightTable[this.kind - 1] + step * 500;
		int frontDepth = heightTable[this.kind - 1] + step * 500;
		if (idx == 1) {
			Player.setPair(out, 0, 9085 - sign * leftReach, base - sign * backDepth);
		} else if (idx == 2) {
			Player.setPair(out, 0, 9085, base - sign * backDepth);
		} else if (idx == 3) {
			Player.setPair(out, 0, 9085 + sign * rightReach, base - sign * backDepth);
		} else if (idx == 4) {
			Player.setPair(out, 0, 9085 - sign * leftReach, base);
		} else if (idx == 5) {
			Player.setPair(out, 0, 9085, base);
		} else if (idx == 6) {
			Player.setPair(out, 0, 9085 + sign * rightReach, base);
		} else if (idx == 7) {
			Player.setPair(out, 0, 9085 - sign * leftReach, base + sign * frontDepth);
		} else if (idx == 8) {
			Player.setPair(out, 0, 9085, base + sign * frontDepth);
		} else if (idx == 9) {
			Player.setPair(out, 0, 9085 + sign * rightReach, base + sign * frontDepth);
		}
		if (this.mirrored) {
			if (out[1] + 250 > 14385) {
				out[1] = 14135;
			} else if (out[1] - 250 < 4000) {
				out[1] = 4250;
			}
		} else if (out[1] - 250 < 17385) {
			out[1] = 17635;
		} else if (out[1] + 250 > 27770) {
			out[1] = 27520;
		}
	}

	/**
	 * Adds random spread to the predicted landing point out[0..1] and sets out[2] to 15885; state
	 * 8 gets no spread. The lateness of the key release (startTick - bonusTimer, 1 when unset,
	 * clamped 0 to 5) picks a percentage band of 20 per step. Example: shot type 4, lateness 2 and
	 * pct 30 give depthRange 1650, so dy is between -1500 and 149, and sideRange is 180. Shot
	 * types 1 and 2 always have pct 0.
	 */
	private void computeDamping(int[] out) {
		int dx = 0;
		int dy = 0;
		if (this.state != 8) {
			int baseSpread = 0;
			int depthSpread = 0;
			int sideSpread = 0;
			switch (this.shotType) {
			case 3: {
				baseSpread = 5;
				depthSpread = 40;
				sideSpread = 4;
				break;
			}
			case 4: {
				baseSpread = 5;
				depthSpread = 50;
				sideSpread = 6;
				break;
			}
			case 5: {
				baseSpread = 5;
				depthSpread = 50;
				sideSpread = 6;
			}
			}
			int pct = 0;
			if (this.shotType >= 3) {
				int lateness = 1;
				if (this.bonusTimer != 0) {
					lateness = this.startTick - this.bonusTimer;
					if (lateness > 5) {
						lateness = 5;
					} else if (lateness <= 0) {
						lateness = 0;
					}
				}
				if (lateness > 0) {
					pct = GameCanvas.randomRange((lateness - 1) * 20, lateness * 20);
				}
			}
			int depthRange = (baseSpread + depthSpread) * 100 * pct / 100;
			if (depthRange > 0) {
				int rnd = GameCanvas.randomRange(0, depthRange - 1);
				dy = rnd - depthSpread * 100 * pct / 100;
			}
			int sideRange = sideSpread * 100 * pct / 100;
			if (sideRange > 0) {
				// Shot types 3 and above always push the full side range, and the sign follows
				// facing and mirroring.
				if (this.mirrored && this.facing || !this.mirrored && !this.facing) {
					dx = this.shotType >= 3 ? sideRange : GameCanvas.randomRange(0, sideRange - 1);
				} else {
					dx = this.shotType >= 3 ? -sideRange : -GameCanvas.randomRange(0, sideRange - 1);
				}
			}
		}
		out[0] += dx;
		out[1] += dy;
		out[2] = 15885;
	}

	/**
	 * Returns the launch speed. In state 8 it interpolates hitTimesLow to hitTimesHigh by the
	 * capped meter: low 10000, high 20000 and meter 60 give 16000. Close shots (types 1 and 2)
	 * interpolate by how late the stroke began: min 8000, max 14000, currentIndex 6 and maxIndex 9
	 * give 11000. Types 3 to 5 scale a zone percentage by a power table.
	 */
	private int computeEdgeFlags() {
		int res = 0;
		int zoneIdx = this.zone - 1;
		int powerIdx = this.offsetX - 1;
		if (this.state == 8) {
			res = Player.hitTimesLow[this.offsetY - 1] + (Player.hitTimesHigh[this.offsetY - 1] - Player.hitTimesLow[this.offsetY - 1]) * (this.powerMeter > 100 ? 100 : this.powerMeter) / 100;
		} else if (this.shotType == 1 || this.shotType == 2) {
			if (this.shotKind == 2 || this.shotKind == 6) {
				res = Player.spinTable[powerIdx];
			} else {
				int maxSpeed = Player.powerLow[powerIdx];
				int minSpeed = Player.speedLow[powerIdx];
				if (this.shotKind == 4) {
					maxSpeed = Player.powerHigh[powerIdx];
					minSpeed = Player.speedHigh[powerIdx];
				} else if (this.shotKind == 1) {
					maxSpeed = Player.powerBaseAlt[powerIdx];
					minSpeed = Player.powerAlt[powerIdx];
				}
				int progress = this.currentIndex - 3;
				if (progress < 0) {
					progress = 0;
				}
				res = minSpeed + (maxSpeed - minSpeed) * progress / (this.maxIndex - 3);
				// Direction 0 during a rally fixes the speed at 12000.
				if (this.direction == 0 && this.isInRally()) {
					res = 12000;
				}
			}
		} else {
			switch (this.shotType) {
			case 3: {
				if (this.shotKind == 4) {
					res = Player.speedMidHigh[zoneIdx] * Player.speedHigh[powerIdx] / 100;
					break;
				}
				if (this.shotKind == 2 || this.shotKind == 6) {
					res = Player.powerBase[zoneIdx] * Player.spinTable[powerIdx] / 100;
					break;
				}
				res = Player.speedMid[zoneIdx] * Player.speedLow[powerIdx] / 100;
				break;
			}
			case 4: {
				if (this.shotKind == 4) {
					res = Player.speedAlt[zoneIdx] * Player.speedHigh[powerIdx] / 100;
					break;
				}
				res = Player.speedOther[zoneIdx] * Player.speedLow[powerIdx] / 100;
				break;
			}
			case 5: {
				if (this.shotKind == 4) {
					res = Player.speedAlt3[zoneIdx] * Player.speedHigh[powerIdx] / 100;
					break;
				}
				res = Player.speedAlt2[zoneIdx] * Player.speedLow[powerIdx] / 100;
			}
			}
		}
		return res;
	}

	/**
	 * Returns a grid cell for timeToFall: 5 (centre) when the stroke started in the first half of
	 * the timing table, else 2.
	 */
	private int baseDelay() {
		int res = 2;
		if (this.currentIndex < this.maxIndex / 2) {
			res += 3;
		}
		return res;
	}

	/**
	 * Target is a timeToFall cell in state 6 or pickTarget otherwise, rearranged to {x, 0, z}. A
	 * successful solve with a normal apex is fine-tuned, offset by computeDamping and launched
	 * through ball.launch. If the first solve fails, speed stays nonzero and the final plain solve
	 * with 0 sets the velocity directly.
	 */
	private void aimBall(Ball ball) {
		int[] target = this.tmp;
		int[] velocity = this.tmp2;
		ball.accY = 0;
		if (this.state == 6) {
			// Direction 0 outside a rally is replaced by 5, so the centre cell is used.
			if (this.direction == 0) {
				if (this.isInRally()) {
					this.timeToFall(target, this.baseDelay());
				} else {
					this.setDirection(5);
					this.timeToFall(target, this.direction);
				}
			} else {
				this.timeToFall(target, this.direction);
			}
		} else {
			this.pickTarget(target);
		}
		target[2] = target[1];
		target[1] = 0;
		target[0] = target[0];
		int speed = this.computeEdgeFlags();
		ball.setSpin(this.delay);
		// Spin sign 2 lowers the speed by 10% and also skips the curve correction.
		if (ball.getSpinSign() == 2) {
			speed = speed * 90 / 100;
		}
		if (ball.solveTrajectory(velocity, target, speed, 1400) >= 0) {
			int ratio;
			// A solution whose apexHeight exceeds 10000 is solved again with 0 in place of 1400 and
			// applied directly, with no landing spread.
			if (velocity[1] > 0 && ball.apexHeight(velocity[1]) > 10000) {
				if (ball.solveTrajectory(velocity, target, speed, 0) >= 0) {
					speed = 0;
					ball.velX = velocity[0];
					ball.velY = velocity[1];
					ball.velZ = velocity[2];
				}
			} else {
				// When the solved speed falls below 90% of the requested speed, gravity-like
				// acceleration is added and the solve repeated. For example, ratio 70 with
				// spinFactor -15000 gives accY -4500.
				if (ball.getSpinSign() != 2 && !this.forceReturn && (ratio = 100 * Ball.magnitude((long)velocity[0], (long)velocity[1], (long)velocity[2], 10) / speed) < 90) {
					ball.accY = (100 - ratio) * this.spinFactor / 100;
					ball.solveTrajectory(velocity, target, speed, 1400);
				}
				if (this.forceReturn && ball.apexHeight(velocity[1]) < 6000) {
					ball.solveLaunch(velocity, 6000, target, 1400);
				}
				int[] outN = this.tmp3;
				ball.predictPoint(outN, velocity);
				this.computeDamping(outN);
				if (ball.launch(outN, velocity[3]) < 0) {
					throw new IllegalArgumentException("time is not avalibale");
				}
				speed = 0;
			}
		}
		if (speed != 0) {
			ball.solveTrajectory(velocity, target, speed, 0);
			ball.velX = velocity[0];
			ball.velY = velocity[1];
			ball.velZ = velocity[2];
		}
	}

	/**
	 * For shot type 5 outside state 8, a roll below 50 sends the ball on a fixed velocity toward
	 * the player's own side, with X by facing; otherwise the ball is aimed. Both paths then
	 * refresh ball.extra and clear its edge hits.
	 */
	private void updateBall(Ball ball) {
		if (this.state != 8 && this.shotType == 5 && GameCanvas.randomRange(1, 100) < 50) {
			ball.velY = 5000;
			if (this.mirrored) {
				ball.velZ = -20000;
				if (this.facing) {
					ball.velX = 5000;
				} else {
					ball.velX = -5000;
				}
			} else {
				ball.velZ = 20000;
				if (this.facing) {
					ball.velX = -5000;
				} else {
					ball.velX = 5000;
				}
			}
		} else {
			this.aimBall(ball);
		}
		ball.extra = ball.computeExtra();
		ball.resetEdgeHits();
	}

	/**
	 * Puts the ball at the player's X and Z at height 3000 with no velocity or acceleration.
	 * setMode2(8) must come first so that updateBall takes the state-8 speed and target paths.
	 */
	public final void initBall2(Ball ball) {
		this.tmp[0] = super.posX;
		this.tmp[1] = 3000;
		this.tmp[2] = super.posZ;
		this.tmp2[0] = 0;
		this.tmp2[1] = 0;
		this.tmp2[2] = 0;
		this.tmp3[0] = 0;
		this.tmp3[1] = 0;
		this.tmp3[2] = 0;
		ball.setVectors(this.tmp, this.tmp2, this.tmp3);
		this.setMode2(8);
		this.updateBall(ball);
		this.clearHit();
		this.forceReturn = false;
		this.pendingHit = false;
		Player.inSpecialMode = false;
		GameCanvas.playSound(1, 1);
	}

	/**
	 * Type 1, or type 0 at setting 1 or below without a release, gets bonusTimer set to now.
	 * startTick must be set before updateBall, because computeDamping measures lateness from it.
	 * applySpinBonus then uses the same timer.
	 */
	private void startTracking() {
		if (super.type == 1) {
			this.bonusTimer = GameCanvas.frameTime;
		} else if (GameCanvas.settings[0] <= 1 && this.bonusTimer == 0) {
			this.bonusTimer = GameCanvas.frameTime;
		}
		this.forceReturn = this.direction == 0;
		this.pendingHit = false;
		if (this.direction >= 7 && this.direction <= 9) {
			Player.inSpecialMode = true;
		} else {
			Player.inSpecialMode = false;
		}
		// GameCanvas.getPlayer supplies the ball being struck.
		Ball ball = GameCanvas.getPlayer();
		ball.setStep(100);
		this.startTick = GameCanvas.frameTime;
		this.updateBall(ball);
		this.setMode2(4);
		GameCanvas.onPanelReleased(this);
		this.applySpinBonus(ball);
		if (super.type == 1) {
			this.startTime = System.currentTimeMillis();
			this.moveState = 0;
		}
	}

	/**
	 * Returns the Animation draw result, which callers treat as finished when it is -1. A drawing
	 * exception is printed and reported as 0.
	 */
	private int drawSprite(Graphics graphics) {
		int res = 0;
		try {
			this.sprite2.getSource().setPalette(this.playerLevel);
			res = this.sprite2.draw(graphics, super.screenPos[0], super.screenPos[1], 0, 0, 0);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return res;
	}

	/**
	 * Resets all per-shot fields while remembering the last nonzero shot kind in lastKind;
	 * direction -1 means none chosen yet.
	 */
	public final void clearHit() {
		if (this.shotKind != 0) {
			this.lastKind = this.shotKind;
		}
		this.phase = 0;
		this.shotType = 0;
		this.shotKind = 0;
		this.delay = 0;
		this.facing = false;
		this.bonusTimer = 0;
		this.direction = -1;
		this.stageIndex = -1;
		this.maxIndex = -1;
		this.currentIndex = -1;
	}

	/**
	 * Frame frameIndex + 1 is the contact frame. In phase 2 the player steps past targetPos by 200
	 * or 1000 over the rest of the animation, and startTracking strikes the ball if the shot still
	 * qualifies. The frame number is read once, before drawing. The non-mirrored sprite is drawn
	 * before the state-4 contact effects and the mirrored sprite after them. Frame -1 ends the
	 * stroke and returns to state 5.
	 */
	private void handleHit(Graphics graphics) {
		int frame = this.sprite2.getFrame();
		if (this.phase == 2 && frame == this.frameIndex + 1) {
			this.clearState();
			int push = 0;
			switch (this.shotType) {
			case 3: {
				push = 200;
				break;
			}
			case 4: {
				push = 1000;
				break;
			}
			case 5:
			case 6: {
				push = 1000;
			}
			}
			if (push != 0) {
				int duration = GameCanvas.toPercentUp(this.sprite2.getFrameTime(-1))
						- GameCanvas.toPercentUp(this.sprite2.getFrameTime(this.frameIndex));
				if (this.mirrored && this.facing || !this.mirrored && !this.facing) {
					this.moveToward(this.targetPos + push, duration);
				} else {
					this.moveToward(this.targetPos - push, duration);
				}
			}
			if (this.shotType == 6 || this.state != 6 || this.direction == -1) {
				this.counter = -1;
			} else {
				int gapZ = ((Ball)GameCanvas.playerUnit).posZ - super.posZ;
				int ballVelZ = ((Ball)GameCanvas.playerUnit).velZ;
				// Shot types 3 to 5 strike only when the ball is within 800 in Z or moving toward
				// the player; types 1 and 2 always strike.
				if (this.shotType != 2 && this.shotType != 1 && (!this.mirrored || ballVelZ <= 0 || gapZ >= 800) && (this.mirrored || ballVelZ >= 0 || gapZ <= -800)) {
					this.counter = -1;
				} else {
					this.startTracking();
				}
			}
		}
		if (!this.mirrored) {
			this.drawSprite(graphics);
		}
		if (this.state == 4 && frame == this.frameIndex + 1) {
			this.applyFlags(0);
		}
		if (this.state == 4 && frame == this.frameIndex + 1) {
			GameCanvas.playSound(0, 1);
		}
		if (this.counter != -1 && frame != this.frameIndex + 1 && frame == this.frameIndex + 2) {
			this.counter = -1;
		}
		if (this.mirrored) {
			this.drawSprite(graphics);
		}
		Ball ball = GameCanvas.getPlayer();
		// The mirrored player gets an automatic bonusTimer one frame ahead, at the animation end
		// or at frame frameIndex + 5, when none was recorded.
		if (this.mirrored && (this.state == 5 || this.state == 4) && this.bonusTimer == 0 && (frame == -1 || frame == this.frameIndex + 5)) {
			this.bonusTimer = GameCanvas.frameTime + 1;
			this.applySpinBonus(ball);
		}
		if (frame == -1) {
			this.sprite2.setTiming(null);
			ball.setStep(100);
			this.counter = -1;
			this.clearHit();
			this.setMode2(5);
			this.applyShot(0, true);
		}
	}

	public final void markFinish() {
		if (this.endTick == 0) {
			this.endTick = GameCanvas.frameTime;
		}
	}

	/**
	 * Runs when a movement animation ends: kind 1 settles to 3, and kind 2 becomes 1 while still
	 * moving or 3 when standing. The animation for lastStroke is then replayed.
	 */
	private void idleUpdate() {
		if (this.strokeKind != 1 && this.strokeKind != 2) {
			this.applyShot(0, true);
		} else {
			int loop = 0;
			if (this.strokeKind == 1) {
				this.strokeKind = 3;
			} else if (this.strokeKind == 2) {
				if (this.lastStroke != 0) {
					this.strokeKind = 1;
				} else {
					this.strokeKind = 3;
				}
				loop = -1;
			}
			this.computeShot(this.tmp, this.lastStroke);
			this.sprite2.play(this.getFrames(0), this.tmp[0], loop);
			this.velX = this.tmp[1];
			this.velZ = this.tmp[2];
		}
	}

	/**
	 * States 4 and phase 2 go through handleHit. State 2 moves the meter by 10 per frame, 0 up to
	 * 110 and back to 0, and pauses while gameState is 9. State 3 finishes the serve when its
	 * animation ends. State 8 returns to state 5, and other states reset an ended stroke and idle.
	 */
	public final void paint(Graphics graphics) {
		if (this.state == 4 || this.phase == 2) {
			this.handleHit(graphics);
		} else if (this.state == 2) {
			this.sprite2.setFrame(0);
			this.drawSprite(graphics);
			if (this.meterRising) {
				if (GameCanvas.gameState != 9) {
					this.powerMeter -= 10;
				}
				// Steps of 10 from 0 are sure to hit exactly 110 and 0; reaching 0 on the way down
				// returns type 0 (or gameState 9) to state 1.
				if (this.powerMeter == 0) {
					this.meterRising = false;
					if (super.type==0 || GameCanvas.gameState == 9) {
						this.state = 1;
						this.sprite2.play(GameCanvas.layers[0], 5, 0);
					}
				}
			} else {
				if (GameCanvas.gameState != 9) {
					this.powerMeter += 10;
				}
				if (this.powerMeter == 110) {
					this.meterRising = true;
				}
			}
		} else if (this.state == 3) {
			GameCanvas.showHud = true;
			if (this.drawSprite(graphics) == -1) {
				this.markFinish();
				// elapsedA turns from the release frame into the number of frames from release to
				// finish.
				this.elapsedA = this.endTick - this.elapsedA;
				GameCanvas.nextStage();
				this.sprite2.play(this.getFrames(1), 1, -1);
			}
		} else if (this.state == 8) {
			if (this.drawSprite(graphics) == -1) {
				this.setMode2(5);
				this.applyShot(0, true);
			}
		} else if (this.drawSprite(graphics) == -1) {
			if (this.phase != 0) {
				this.clearHit();
				this.sprite2.setTiming(null);
				GameCanvas.getPlayer().setStep(100);
				this.counter = -1;
				this.clearState();
			}
			this.idleUpdate();
		}
		if ((this.state == 3 || this.state == 2) && super.type==0) {
			this.drawPowerBar(graphics, super.screenPos[0] + 15, super.screenPos[1]);
		}
	}

	/**
	 * Draws an 18-pixel bar with a 1-pixel frame, moved 27 pixels left when it would pass x 128.
	 * The fill height is 18 * meter / 100, so a meter of 50 fills 9 pixels. Colours change above
	 * 40 and at 100, and a label appears from 100 up.
	 */
	private void drawPowerBar(Graphics graphics, int x, int y) {
		if (x + 3 + 4 > 128) {
			x -= 27;
		}
		graphics.setColor(7144709);
		graphics.drawRect(x, y - 18, 3, 18);
		graphics.setColor(0);
		graphics.fillRect(x + 1, y - 18 + 1, 2, 17);
		graphics.setColor(6015744);
		int shown;
		if (this.powerMeter > 100) {
			shown = 100;
		} else {
			shown = this.powerMeter;
		}
		if (this.powerMeter > 40 && this.powerMeter < 100) {
			graphics.setColor(14738176);
		} else if (this.powerMeter >= 100) {
			if (this.powerMeter == 100) {
				graphics.setColor(16715272);
			} else {
				graphics.setColor(16777215);
			}
			GameCanvas.textRenderer.drawString(graphics, GameCanvas.getString(3, 18), x - 5, y - 18 - 5, 0);
		}
		graphics.fillRect(x + 1, y - 18 * shown / 100 + 1, 2, 18 * shown / 100 - 1);
		GameCanvas.showHud = false;
	}

	public final boolean isHitting() {
		if (this.state == 6 && (this.phase == 1 || this.phase == 2)) {
			return true;
		}
		return false;
	}

	/**
	 * Flag bits 0xc stop X motion and bits 0x30 stop Z motion.
	 */
	public final void onHit(int flags, int x, int y, int z) {
		if ((0xc & flags) != 0) {
			super.velX = 0;
		}
		if ((0x30 & flags) != 0) {
			super.velZ = 0;
		}
	}

	/**
	 * Only while moving. Z is clamped to the player's half: 18385 to 32770 when mirrored, -1000 to
	 * 13385 otherwise. X is clamped to 2510 to 15660, or to one side of the centre in state 1,
	 * chosen by flipped and mirrored. A type 1 player that hits an X limit counts its goal as
	 * reached.
	 */
	public final void afterMove() {
		if (super.velX != 0 || super.velZ != 0) {
			if (this.mirrored) {
				if (super.posZ < 18385) {
					this.setPosZ(18385);
				} else if (super.posZ > 15885 + 16885) {
					this.setPosZ(27770 + 5000);
				}
			} else if (super.posZ > 13385) {
				this.setPosZ(13385);
			} else if (super.posZ < -1000) {
				this.setPosZ(-1000);
			}
			int minX = 2510;
			int maxX = 15660;
			if (this.state == 1) {
				if (this.mirrored && this.flipped || !this.mirrored && !this.flipped) {
					minX = 9285;
					maxX = 13000;
				} else {
					minX = 5170;
					maxX = 8885;
				}
			}
			if (super.posX < minX) {
				if (super.type==1) {
					this.moveState = 1;
				}
				this.setPosX(minX);
			} else if (super.posX > maxX) {
				if (super.type==1) {
					this.moveState = 1;
				}
				this.setPosX(maxX);
			}
		}
	}

	/**
	 * True during phase 1 or 2 of any shot except kind 1; isLobbing also requires shot type 1 or
	 * 2.
	 */
	private boolean isInRally() {
		if (this.phase != 1 && this.phase != 2 || this.shotKind == 1) {
			return false;
		}
		return true;
	}

	private boolean isLobbing() {
		if (this.phase != 1 && this.phase != 2 || this.shotKind == 1 || this.shotType != 1 && this.shotType != 2) {
			return false;
		}
		return true;
	}

	/**
	 * Runs once per shot (stageIndex 1 blocks repeats). It switches to the second-stage stroke
	 * animation with delay 32, which aimBall passes to ball.setSpin, and restarts bonus timing.
	 */
	private void triggerRoll() {
		if (this.isLobbing() && this.stageIndex != 1) {
			this.counter = -1;
			this.stageIndex = 1;
			this.delay = 32;
			this.chooseStroke(this.tmp4);
			this.sprite2.setAnimation(this.tmp4[0]);
			this.pendingHit = true;
			this.bonusTimer = 0;
		}
	}

	/**
	 * Direction 0 is accepted only during a rally. Repeating the current direction with bonus
	 * timing set triggers the roll, except in special mode. A new direction resets stage and bonus
	 * timing. Values outside 0 to 9 are ignored.
	 */
	public final void setDirection(int dir) {
		if (dir == 0) {
			if (this.isInRally()) {
				if (this.direction != dir) {
					this.direction = 0;
					this.stageIndex = -1;
				}
				this.bonusTimer = 0;
			}
		} else if (dir >= 1 && dir <= 9) {
			if (this.direction == dir && !Player.inSpecialMode) {
				if (this.bonusTimer != 0) {
					this.triggerRoll();
				}
			} else {
				this.stageIndex = -1;
				this.direction = dir;
				this.bonusTimer = 0;
				if (Player.inSpecialMode) {
					this.delay = 20;
				}
			}
		}
	}

	/**
	 * Returns true when within 100 of the point. Otherwise it moves in one of eight directions,
	 * using a dead zone of a tenth of the diagonal offset, with offsetE used toward one end of the
	 * court. For example, a limit of 3000 gives a zone of 300, so dx 500 and dy -50 give direction
	 * 4. Mirrored players remap the key.
	 */
	private boolean isNear(long x, long y) {
		long dist = GameCanvas.integerSqrt((x - super.posX) * (x - super.posX) + (y - super.posZ) * (y - super.posZ), 6);
		int res = 0;
		int dir;
		if (dist < 100) {
			dir = 0;
		} else {
			long dx = x - super.posX;
			long dy = y - super.posZ;
			int limit = Player.offsetD[this.level2 - 1];
			if (this.mirrored && dy > 0 || !this.mirrored && dy < 0) {
				limit = Player.offsetE[this.level2 - 1];
			}
			if (dx > limit / 10) {
				if (dy < -limit / 10) {
					dir = 8;
				} else if (dy > limit / 10) {
					dir = 6;
				} else {
					dir = 4;
				}
			} else if (dx < -limit / 10) {
				if (dy < -limit / 10) {
					dir = 7;
				} else if (dy > limit / 10) {
					dir = 5;
				} else {
					dir = 2;
				}
			} else {
				if (dy > limit / 10) {
					dir = 1;
				} else if (dy < -limit / 10) {
					dir = 3;
				} else {
					dir = 0;
				}
			}
			if (this.mirrored) {
				dir = GameCanvas.mapKey(dir);
			}
			this.applyFlags(dir);
		}
		this.applyFlags(dir);
		if (dir == 0) {
			return true;
		}
		return false;
	}

	/**
	 * No goal means standing idle; on arrival the goal is cleared and moveState set to 1.
	 */
	private void followTarget() {
		if (this.targetX == 0 || this.targetY == 0) {
			this.applyFlags(0);
		} else if (this.isNear(this.targetX, this.targetY)) {
			this.targetX = 0;
			this.targetY = 0;
			this.moveState = 1;
		}
	}

	/**
	 * Ball.update runs for everyone; the rest is type 1 only. Screen state 2 runs the serve
	 * actions. Screen state 5, outside states 7 and 10, moves the player: back toward position in
	 * state 5, and in state 6 choosing a direction once a stroke is underway. Before a stroke,
	 * after the difficulty delay, it heads for the ball.
	 */
	public final void update() {
		super.update();
		if (super.type != 1) {
			return;
		}
		int anim;
		if ((anim = GameCanvas.getScreenState()) == 2) {
			this.handleAutoAction();
			return;
		}
		if (anim != 5 || this.state == 7 || this.state == 10) {
			return;
		}
		if (GameCanvas.isBusy()) {
			this.targetX = 0;
			this.targetY = 0;
		} else if (this.state == 5 && !super.isFalling()) {
			this.trackPlayer();
		} else if (this.state == 6) {
			if (this.phase != 0) {
				this.targetX = 0;
				this.targetY = 0;
				this.handleAim();
			} else if (System.currentTimeMillis() - this.startTime > Player.delayTable[GameCanvas.settings[0]]) {
				int[][] curve = ((Ball)GameCanvas.playerUnit).curve;
				// Heads for a midpoint of curve points 2 to 5 (or 4 and 13 when point 5 holds
				// -118850), so the curve needs at least 14 points. This happens for close shots,
				// once near targetPos, after a goal was reached, or when the curve's last point is
				// already behind the player.
				if (this.shotType == 1 || Math.abs(this.targetPos - super.posX) < Player.offsetA[this.level2 - 1] / 10 || this.moveState != 0 || this.mirrored && curve[curve.length - 1][1] < super.posZ || !this.mirrored && curve[curve.length - 1][1] > super.posZ) {
					if (curve[5][0] == -118850) {
						this.targetX = (curve[13][0] + curve[4][0]) / 2;
					} else {
						this.targetX = (curve[5][0] + curve[3][0]) / 2;
					}
					if (curve[2][0] > -118850) {
						this.targetY = (curve[3][1] + curve[2][1]) / 2;
					} else if (this.mirrored) {
						this.targetY = curve[3][1] - 100;
					} else {
						this.targetY = curve[3][1] + 100;
					}
					this.moveState = 1;
				} else if (this.targetPos != 0) {
					this.targetX = this.targetPos;
					this.targetY = super.posZ;
				} else {
					this.targetX = 0;
					this.targetY = 0;
				}
			}
		}
		this.followTarget();
	}

	/**
	 * True when the ball's curve point 4 lies outside the board and a roll of randomRange(0, 100)
	 * comes in below 90.
	 */
	private boolean canUseSpecial() {
		Ball ball;
		if (GameCanvas.isOutsideBoard((ball = GameCanvas.getPlayer()).curve[4][0], ball.curve[4][1])
				&& GameCanvas.randomRange(0, 100) < 90) {
			return true;
		}
		return false;
	}

	/**
	 * Runs once per ball while no direction is set. When canUseSpecial succeeds, no direction is
	 * ever chosen, so onBall never starts the stroke. Otherwise it picks a grid cell, and then
	 * scoreOpponent may trigger the roll or switch to direction 0.
	 */
	private void handleAim() {
		if (this.direction == -1 && !this.hasStarted) {
			this.hasStarted = this.canUseSpecial();
			if (this.hasStarted) {
				return;
			}
			Player other = GameCanvas.otherPanel(this);
			int choice = 0;
			this.setDirection(this.chooseTarget(other));
			int outcome;
			if ((outcome = this.scoreOpponent(other, GameCanvas.playerUnit.posX)) == 1) {
				if (this.phase == 1 && (this.shotKind == 5 || this.shotKind == 4)) {
					this.triggerRoll();
				}
			} else if (outcome == 2) {
				this.setDirection(0);
			}
		}
	}

	/**
	 * Type 1 serve sequence, each step waiting nextDelay frames: state 1 starts the meter, state 2
	 * picks a direction and releases, and state 3 finishes. The release delay is randomPower
	 * percent of half the serve animation length, so power 90 and a length of 40 give 18 frames.
	 */
	private void handleAutoAction() {
		switch (this.state) {
		case 1: {
			if (GameCanvas.frameTime - this.nextTime >= this.nextDelay) {
				this.nextTime = GameCanvas.frameTime;
				this.prepareLob();
			}
			break;
		}
		case 2: {
			if (GameCanvas.frameTime - this.nextTime >= this.nextDelay) {
				this.setDirection(this.pickWeighted2());
				this.release();
				this.nextTime = GameCanvas.frameTime;
				this.nextDelay = this.randomPower() * this.getFrames(1).getDuration(0, -1) / 200;
			}
			break;
		}
		case 3: {
			if (GameCanvas.frameTime - this.nextTime >= this.nextDelay) {
				this.markFinish();
				break;
			}
			break;
		}
		}
	}

	/**
	 * Reorders the five 1-based inputs into zero-based slots: data[0], data[3], data[2], data[4],
	 * data[1].
	 */
	public final void setBounds(int[] data) {
		this.targetBounds[0] = data[0] - 1;
		this.targetBounds[1] = data[3] - 1;
		this.targetBounds[2] = data[2] - 1;
		this.targetBounds[3] = data[4] - 1;
		this.targetBounds[4] = data[1] - 1;
	}

	/**
	 * Timer 1 always gives the centre cell 5. Otherwise the rollCount row weights cells 1, 3, 4
	 * and 6; for example, rollCount 2 with roll 65 gives 3. Unflipped players swap left and right,
	 * and a rollCount outside 0, 2 and 4 gives -1.
	 */
	private int pickWeighted2() {
		if (GameCanvas.getTimer() == 1) {
			return 5;
		}
		int dirRes = -1;
		int roll = GameCanvas.randomRange(1, 100);
		switch (this.rollCount) {
		case 0: {
			if (0 < roll && roll <= 25) {
				dirRes = 1;
			} else if (25 < roll && roll <= 50) {
				dirRes = 3;
			} else if (50 < roll && roll <= 75) {
				dirRes = 4;
			} else if (75 < roll && roll <= 100) {
				dirRes = 6;
			}
			break;
		}
		case 2: {
			if (0 < roll && roll <= 60) {
				dirRes = 1;
			} else if (60 < roll && roll <= 70) {
				dirRes = 3;
			} else if (70 < roll && roll <= 90) {
				dirRes = 4;
			} else if (90 < roll && roll <= 100) {
				dirRes = 6;
			}
			break;
		}
		case 4: {
			if (0 < roll && roll <= 10) {
				dirRes = 1;
			} else if (10 < roll && roll <= 50) {
				dirRes = 3;
			} else if (50 < roll && roll <= 60) {
				dirRes = 4;
			} else if (60 < roll && roll <= 100) {
				dirRes = 6;
			}
			break;
		}
		}
		if (!this.flipped) {
			switch (dirRes) {
			case 1:
			case 4: {
				dirRes += 2;
				break;
			}
			case 3:
			case 6: {
				dirRes -= 2;
			}
			}
		}
		return dirRes;
	}

	/**
	 * Rolls 1 to 10 give 2 when flipped (4 otherwise), rolls 11 to 20 the reverse, and anything
	 * else 0.
	 */
	private int chooseVariant() {
		int roll = GameCanvas.randomRange(1, 100);
		if (0 < roll && roll <= 10) {
			if (this.flipped) {
				return 2;
			}
			return 4;
		}
		if (roll <= 20) {
			if (this.flipped) {
				return 4;
			}
			return 2;
		}
		return 0;
	}

	/**
	 * The weighted pick decides between the column farthest from (choice 0) or nearest to the
	 * opponent's X among timeToFall cells 1 to 3. Ties favour the lower column, and cell 3 wins
	 * only when strictly better. Example: gaps 4000, 2000 and 500 pick column 1 as farthest. Near
	 * the middle Z the row is random among the first two; otherwise a weighted pick may choose the
	 * third row.
	 */
	private int chooseTarget(Player other) {
		int ok = 0 == this.pickWeighted(0, new int[] { 0, 1 }) ? 1 : 0;
		this.timeToFall(this.tmp, 1);
		int leftX = this.tmp[0];
		this.timeToFall(this.tmp, 2);
		int midX = this.tmp[0];
		this.timeToFall(this.tmp, 3);
		int rightX = this.tmp[0];
		int posXLocal = other.posX;
		int d1 = GameCanvas.absInt(leftX - posXLocal);
		int d2 = GameCanvas.absInt(midX - posXLocal);
		int d3 = GameCanvas.absInt(rightX - posXLocal);
		int res;
		if (ok != 0) {
			int best;
			if (d1 >= d2) {
				best = d1;
				res = 1;
			} else {
				best = d2;
				res = 2;
			}
			if (best < d3) {
				res = 3;
			}
		} else {
			int best;
			if (d1 <= d2) {
				best = d1;
				res = 1;
			} else {
				best = d2;
				res = 2;
			}
			if (best > d3) {
				res = 3;
			}
		}
		if (GameCanvas.absInt(super.posZ - 15885) <= 2000) {
			return res + 3 * GameCanvas.randomRange(0, 1);
		}
		if (4 == this.pickWeighted(1, new int[] { 4, 5 })) {
			return res + 6;
		}
		return res + 3 * GameCanvas.randomRange(0, 1);
	}

	/**
	 * Outcome 1 needs the ball at least 2000 from centre X and a weighted choice of 0. Outcome 2
	 * needs the opponent within 4000 of centre Z and choice 2, and it replaces outcome 1 when both
	 * hold.
	 */
	private int scoreOpponent(Player other, int target) {
		int res = 0;
		if (GameCanvas.absInt(target - 9085) >= 2000 && 0 == this.pickWeighted(1, new int[] { 0, 1 })) {
			res = 1;
		}
		if (GameCanvas.absInt(((Ball)other).posZ - 15885) <= 4000 && 2 == this.pickWeighted(1, new int[] { 2, 3 })) {
			res = 2;
		}
		return res;
	}

	private boolean isWaiting() {
		if (0 == this.pickWeighted(3, new int[] { 0, 1 })) {
			return true;
		}
		return false;
	}

	/**
	 * Timer 0 gives a strong serve of 80 to 100 percent, otherwise 0 to 20.
	 */
	private int randomPower() {
		if (GameCanvas.getTimer() == 0) {
			return GameCanvas.randomRange(80, 100);
		}
		return GameCanvas.randomRange(0, 20);
	}

	/**
	 * Either walks to centre X at a fixed Z for the side, or after the level's wait time in
	 * milliseconds pulls back to within distanceLimits of centre X. For example, a limit of 2000
	 * with posX 12085 gives targetX 11085; already inside, the goal is cleared.
	 */
	private void trackPlayer() {
		if (this.isWaiting()) {
			if (this.mirrored) {
				this.targetY = 19885;
			} else {
				this.targetY = 11885;
			}
			int posXLocal = super.posX;
			if (0 < GameCanvas.absInt(9085 - posXLocal)) {
				if (9085 < posXLocal) {
					this.targetX = 9085;
				} else {
					this.targetX = 9085;
				}
			} else {
				this.targetX = super.posX;
			}
		} else if (System.currentTimeMillis() - this.startTime >= Player.waitTimes[this.targetBounds[4]]) {
			int offset = 0;
			this.targetY = super.posZ;
			int fromCenter;
			if (GameCanvas.absInt(fromCenter = super.posX - 9085) > Player.distanceLimits[this.targetBounds[4]]) {
				this.targetX = 9085 + GameCanvas.signum(fromCenter) * Player.distanceLimits[this.targetBounds[4]];
			} else {
				this.targetX = 0;
				this.targetY = 0;
			}
		}
	}

	/**
	 * Rolls 1 to 100 against cumulative weights from the table's column for this player's level.
	 * For example, weights 30 and 70 with roll 45 give the second choice. Table 0 raises the level
	 * by racquetIndexes once fadeLevel reaches 6, capped at 4. If the weights sum below the roll,
	 * the last choice is returned.
	 */
	private int pickWeighted(int table, int[] choices) {
		int level = this.targetBounds[table];
		if (table == 0 && GameCanvas.fadeLevel >= 6) {
			int boosted;
			level = (boosted = level + GameCanvas.racquetIndexes[GameCanvas.settings[0]]) < 4 ? boosted : 4;
		}
		int roll = GameCanvas.randomRange(1, 100);
		int cum = 0;
		for (int k = 0; k < choices.length; ++k) {
			int w = Player.probabilityTable[table][choices[k]][level];
			if (roll <= cum + w) {
				return choices[k];
			}
			cum += w;
		}
		return choices[choices.length - 1];
	}

	static {
		powersOfTwo = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512 };
		shotPatterns = new byte[][] { { 13, 17, 3 }, { 16, 20, 2 }, { 14, 18, 4 }, { 15, 19, 1 }, { 16, 20, 2 }, { 15, 19, 1 }, { 16, 20, 2 }, { 15, 19, 1 } };
		// Milliseconds compared with System.currentTimeMillis differences, indexed by
		// targetBounds[4].
		waitTimes = new int[] { 300, 300, 300, 300, 0 };
		distanceLimits = new int[] { 3000, 2000, 1000, 0, 0 };
		// Indexed by settings[0], like reductionTable, so that setting must stay within 0 to 2.
		delayTable = new int[] { 500, 400, 300 };
		reductionTable = new int[] { 3, 2, 0 };
	}
}
