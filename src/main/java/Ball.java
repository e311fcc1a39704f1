/*
 * Simulates one body in a fixed-point 3D box and bounces it off neighbouring bodies that act as
 * planes and off walls at X 0..18290, Y 0..10000 and Z -2000..36600; gravity is -10000 plus accY
 * plus a lift set from spin. update is the per-tick entry: it saves the previous position,
 * integrates in four substeps, tests the prev-to-current segment against each neighbour and each
 * wall, reflects velocity with percentage losses, then calls the onHit and afterMove hooks into
 * GameCanvas. Types 6 and 10 also carry prediction state: simulateSteps projects the coming floor
 * bounces into cache, which timeToReachZ and updateCurve read. The solve and launch methods derive
 * velocities that reach a target within time windows, sharing tmpB as scratch. The paint methods
 * map positions through GameCanvas.toScreen and draw frames from GameCanvas.backLayer.
 */
import javax.microedition.lcdui.Graphics;

public class Ball {
	/**
	 * Receives the crossing point computed by intersects during update and is then handed to both
	 * onCollide calls; it is reused every tick.
	 */
	private int[] scratch = new int[3];

	/**
	 * update skips the neighbour bounce while this is false; it starts false and is set true at
	 * the end of every update, so clearing it suppresses only the next tick's bounce.
	 */
	public boolean moved;

	public int posX;
	public int posY;
	public int posZ;
	/**
	 * Position at the start of the last update; intersects and computeEdgeFlags test the segment
	 * from prev to pos, and the setPos methods set both so a placement never counts as a crossing.
	 */
	public int prevX;
	public int prevY;
	public int prevZ;
	/**
	 * At step 100 update moves the position by one tenth of the velocity per tick, e.g. velZ 100
	 * advances Z by 10.
	 */
	public int velX;
	public int velY;
	public int velZ;

	/**
	 * Added to velocity on the same per-substep scale; Y also receives spinLift and -10000 through
	 * computeAccelY.
	 */
	public int accX;
	public int accY;
	public int accZ;

	protected int spinLift;
	protected int spin;
	/**
	 * Point where the last bounce met its plane, handed to onHit.
	 */
	private int bounceX;
	private int bounceY;
	private int bounceZ;
	/**
	 * Speed scale, at least 1; update divides 4000 by it, so a larger step moves the ball farther
	 * per tick.
	 */
	private int step;
	/**
	 * Percent of velocity that a ball loses when it bounces off this one as a neighbour.
	 */
	private int bounceLoss;
	/**
	 * Position after each of the first three substeps of the last update, drawn by paint; the
	 * fourth substep is not stored.
	 */
	protected int[][] history;
	/**
	 * Extra percentages added to the floor-bounce losses, set from the spin by setSpin for types 6
	 * and 10.
	 */
	protected int dampY;
	protected int dampZ;
	protected int dampX;
	protected GameCanvas world;
	public int bounceCount;
	/**
	 * Full extents of this ball when it acts as a plane; intersects compares offsets against half
	 * of each.
	 */
	int sizeX;
	int sizeY;
	/**
	 * Planes this ball acts as for others: bits 3 a Y plane, 12 an X plane, 48 a Z plane; 0 makes
	 * intersects return false, so nothing hits it.
	 */
	int axisMask;

	/**
	 * Only 6 and 10 change behaviour in this class; reset turns 10 into 6 and every other value
	 * into -1.
	 */
	public int type = -1;

	public final int[] screenPos = new int[2];
	Animation sprite;
	private final Ball[] neighbours;
	/**
	 * Each row is {height, landing index, root}. With root 1, updateCurve takes the later time the
	 * arc reaches that height, starting from the state after that many landings; with root 0, it
	 * takes the earlier time, starting one landing later. So {3000, 0, 1} is the descent through
	 * 3000 before the first landing and {1600, 0, 0} the rise through 1600 after it.
	 */
	protected static final int[][] BOUNCE_TABLE = { { 3000, 0, 1 }, { 2200, 0, 1 }, { 1600, 0, 1 },
			{ 0, 0, 1 }, { 0, 0, 1 }, { 0, 0, 0 }, { 1600, 0, 0 }, { 2200, 0, 0 }, { 3000, 0, 0 }, { 3000, 1, 1 },
			{ 2200, 1, 1 }, { 1600, 1, 1 }, { 0, 1, 1 }, { 0, 1, 1 } };

	public int edgeHits;
	public Animation trail;
	// -118850 marks "no hit recorded"
	public int hitX;
	public int hitZ;
	/**
	 * paint draws the history frames only while this is above 0.
	 */
	public int shadowCount;
	/**
	 * Effect point drawn by paintEffect; -118850 in effectX means none.
	 */
	protected int effectX;
	protected int effectZ;
	protected int effectFrame;
	public int ageTicks;
	/**
	 * 14 X,Z points, one per BOUNCE_TABLE row, filled by updateCurve; -118850 marks a row with no
	 * solution.
	 */
	public int[][] curve;
	/**
	 * Scratch for types 6 and 10. solveQuadratic returns tmpB itself and the solvers write their
	 * windows into it, so a caller must read it before the next such call.
	 */
	int[] tmpA;
	int[] tmpB;
	int[] tmpC;
	int[] tmpD;
	int[] tmpE;
	/**
	 * Predicted states [landing][0 position, 1 velocity][axis]; entry 0 is the start state and
	 * each later entry the state just after the next floor bounce.
	 */
	int[][][] cache;
	public int extra;

	/**
	 * A ball with no size and axisMask 0, so no other ball ever hits it.
	 */
	public Ball(GameCanvas world, int type) {
		this(world, null, type);
	}

	public Ball(GameCanvas world, int width, int height, int axisMask, int type) {
		this(world, width, height, axisMask, null, type);
	}

	public Ball(GameCanvas world, Ball[] neighbours, int type) {
		this(world, 0, 0, 0, neighbours, type);
	}

	/**
	 * setSpin runs here while type still holds its initial -1, so it sets no damp values; later
	 * setSpin calls on a type 6 or 10 ball do.
	 */
	public Ball(GameCanvas world, int width, int height, int axisMask, Ball[] neighbours, int type) {
		this.history = new int[3][3];
		this.dampY = 0;
		this.dampZ = 0;
		this.dampX = 0;
		this.world = world;
		this.setSpin(0);
		this.setStep(100);
		this.setSize(width, height, axisMask);
		this.type = type;
		this.neighbours = new Ball[18];
		// Copies at most 18 entries; a null array leaves every slot empty.
		for (int i = 0; neighbours != null && i < neighbours.length && i < this.neighbours.length; ++i) {
			this.neighbours[i] = neighbours[i];
		}
		GameCanvas.randomRange(0, 16777215);
		// Only types 6 and 10 get trail and buffers; timeToReachZ, updateCurve, the solvers and
		// paintHit rely on them.
		if (type == 6 || type == 10) {
			this.initTrail();
			this.initBuffers();
		}
	}

	/**
	 * Returns the ball to rest at the origin, with no size beyond a Y-plane mask, no neighbours or
	 * sprite, and step 100. Spin is not reset, so spinLift and the damp values carry over. Types 6
	 * and 10 both come back as 6 and keep their buffers, with edge hits, the recorded hit and age
	 * cleared.
	 */
	public final void reset() {
		this.setVectors(null, null, null);
		this.setSize(0, 0, 2);
		this.clearNeighbours();
		this.setSprite(null);
		this.bounceCount = 0;
		this.setBounceLoss(0);
		this.setStep(100);
		this.setPhysics(0, 0, 0, 0, 0, false);
		if (this.type != 6 && this.type != 10) {
			this.type = -1;
		} else {
			this.type = 6;
			this.resetEdgeHits();
			this.resetHit();
			this.ageTicks = 0;
		}
	}

	/**
	 * Null arrays zero the matching vector; non-null ones need at least 3 entries. Positions go
	 * through the setPos methods, so prev equals pos afterwards.
	 */
	public final void setVectors(int[] position, int[] velocity, int[] acceleration) {
		if (position == null) {
			this.setPosX(0);
			this.setPosY(0);
			this.setPosZ(0);
		} else {
			this.setPosX(position[0]);
			this.setPosY(position[1]);
			this.setPosZ(position[2]);
		}

		if (velocity == null) {
			this.velX = 0;
			this.velY = 0;
			this.velZ = 0;
		} else {
			this.velX = velocity[0];
			this.velY = velocity[1];
			this.velZ = velocity[2];
		}

		if (acceleration == null) {
			this.accX = 0;
			this.accY = 0;
			this.accZ = 0;
		} else {
			this.accX = acceleration[0];
			this.accY = acceleration[1];
			this.accZ = acceleration[2];
		}
	}

	/**
	 * Setting prev as well keeps the move from being seen as a crossing, and isMoving reads false
	 * on this axis until the next update.
	 */
	public final void setPosX(int x) {
		this.posX = x;
		this.prevX = x;
		this.syncScreen();
	}

	public final void setPosY(int y) {
		this.posY = y;
		this.prevY = y;
		this.syncScreen();
	}

	public final void setPosZ(int z) {
		this.posZ = z;
		this.prevZ = z;
		this.syncScreen();
	}

	/**
	 * spin is clamped to [-63, 63]. spinLift spans -5000..8000, so spin 32 gives 8000*32/63 =
	 * 4063. For types 6 and 10 the spin also sets the damp values added to floor bounce losses.
	 */
	public final void setSpin(int spin) {
		if (spin < -63) {
			this.spin = -63;
		} else if (spin > 63) {
			this.spin = 63;
		} else {
			this.spin = spin;
		}

		// Negative spin scales toward -5000 and positive toward 8000: spin -32 gives 5000*-32/63 =
		// -2539.
		if (this.spin <= 0) {
			this.spinLift = 5000 * this.spin / 63;
		} else {
			this.spinLift = 8000 * this.spin / 63;
		}

		if (this.type == 6 || this.type == 10) {
			int yPercentage;
			// yPercentage is |spinLift| as a percentage of its limit: spin 32 gives 100*4063/8000
			// = 50, so getSpinSign returns 2 and all three damps become 20*50/100 = 10.
			if (spin <= 0) {
				yPercentage = 100 * GameCanvas.absInt(this.spinLift) / 5000;
			} else {
				yPercentage = 100 * GameCanvas.absInt(this.spinLift) / 8000;
			}

			switch (this.getSpinSign()) {
			case 0:
				this.dampX = 0;
				this.dampY = 0;
				this.dampZ = 0;
				break;
			case 1:
				this.dampX = 0 * yPercentage / 100;
				this.dampY = 0 * yPercentage / 100;
				this.dampZ = 0 * yPercentage / 100;
				break;
			case 2:
				this.dampX = 20 * yPercentage / 100;
				this.dampY = 20 * yPercentage / 100;
				this.dampZ = 20 * yPercentage / 100;
				break;
			case 3:
				this.dampX = 20;
				this.dampY = 15;
				this.dampZ = 20;
			}
		}

	}

	/**
	 * Net vertical acceleration used by update and by every predictor; with accY 0, spin 63 gives
	 * -2000 and spin -63 gives -15000.
	 */
	public final int computeAccelY() {
		return this.accY + this.spinLift - 10000;
	}

	/**
	 * With ticks nonzero, rescales step so the ball covers the distance to targetZ in that many
	 * ticks: time 10000 over 50 ticks gives step 200, which halves update's divisor to 20 and
	 * doubles the distance per tick. A result of exactly 100 is stored as 99. With ticks 0,
	 * restores step 100 and moves X and Y at once to where they would be when Z reaches targetZ,
	 * leaving Z unchanged. Always returns 0.
	 */
	public final int syncArrival(int targetZ, int ticks) {
		int time = this.timeToReachZ(targetZ);
		if (ticks != 0) {
			int newStep = time / ticks;
			if (newStep == 100) {
				newStep = 99;
			}

			this.setStep(newStep);
		} else {
			this.setStep(100);
			// ratio is in 1/64 units, so ratio*ratio is in 1/4096; shifting by 13 divides by 8192,
			// which also supplies the 1/2 of a*t*t/2. With no Z velocity the target is never
			// reached, so ratio is 0 and the ball stays where it is.
			int scaledDelta = targetZ - this.posZ << 6;
			int accel = computeAccelY();
			// Example: dz 1000 at velZ 100 gives ratio 640, which is 10 in 1/64 units, so velX 50
			// moves X by 50*640>>6 = 500.
			int ratio = this.velZ == 0 ? 0 : scaledDelta / this.velZ;
			this.setPosX(this.posX + (this.velX * ratio >> 6));
			this.setPosY(this.posY + (this.velY * ratio >> 6) + (accel * ratio * ratio >> 13));
		}

		return 0;
	}

	/**
	 * For types 6 and 10, when targetZ lies between the first and second landing Z, time is the
	 * sum of the two legs, each at its own Z velocity, less 52; otherwise it is straight-line Z
	 * time. Values are in thousandths of the velocity unit, and ticksToReachZ rounds them to
	 * hundreds.
	 */
	protected final int timeToReachZ(int targetZ) {
		if (this.velZ == 0) {
			return 0;
		} else if (this.type != 6 && this.type != 10) {
			// 100 units per tick at step 100: dz 1000 at velZ 100 gives 10000, which update covers
			// in 100 ticks.
			return (targetZ - this.posZ) * 100 * 10 / this.velZ;
		} else {
			// Overwrites cache entries 0 to 2 with the start state and the next two predicted
			// landings.
			this.cache[0][0][0] = this.posX;
			this.cache[0][0][1] = this.posY;
			this.cache[0][0][2] = this.posZ;
			this.cache[0][1][0] = this.velX;
			this.cache[0][1][1] = this.velY;
			this.cache[0][1][2] = this.velZ;
			this.simulateSteps(this.cache, 2);
			// Applies when the first landing falls short of targetZ and the second does not, both
			// judged along velZ by GameCanvas.sameSign; the second leg runs at the damped Z
			// velocity after the first bounce.
			if (!GameCanvas.sameSign(this.cache[1][0][2] - targetZ, this.velZ)
					&& !GameCanvas.sameSign(targetZ - this.cache[2][0][2], this.velZ)) {
				return (targetZ - this.cache[1][0][2]) * 100 * 10 / this.cache[1][1][2]
						+ (this.cache[1][0][2] - this.posZ) * 100 * 10 / this.cache[0][1][2] - 52;
			} else {
				return (targetZ - this.posZ) * 100 * 10 / this.velZ;
			}
		}
	}

	/**
	 * Rounds to the nearest tick for positive times: 10049 gives 100, 10050 gives 101.
	 */
	public final int ticksToReachZ(int targetZ) {
		return (this.timeToReachZ(targetZ) + 50) / 100;
	}

	public final int getStep() {
		return this.step;
	}

	/**
	 * Steps of 0 or less become 1 and are never stored as is, since update divides by the step.
	 */
	public final void setStep(int step) {
		if (step <= 0) {
			this.step = 1;
		} else {
			this.step = step;
		}

	}

	/**
	 * Places the ball on the floor at (posX, 0, posZ) and sets X and Z velocity to the truncated
	 * per-step share of the distance to the target, e.g. 1000 over 3 steps gives 333; steps 0
	 * leaves it at rest.
	 */
	public final void setPhysics(int posX, int posZ, int targetX, int targetZ, int steps, boolean direction) {
		this.setPosX(posX);
		this.setPosY(0);
		this.setPosZ(posZ);
		if (steps != 0) {
			this.velX = (targetX - posX) / steps;
			this.velZ = (targetZ - posZ) / steps;
		} else {
			this.velX = 0;
			this.velZ = 0;
		}

		this.velY = 0;
	}

	public final void setSprite(Animation sprite) {
		this.sprite = sprite;
	}

	public final Animation getSprite() {
		return this.sprite;
	}

	public final void addNeighbour(Ball n) {
		GameCanvas.addSlot(this.neighbours, n);
	}

	public final void removeNeighbour(Ball n) {
		GameCanvas.removeSlot(this.neighbours, n);
	}

	public final void clearNeighbours() {
		for (int i = 0; i < 18; ++i) {
			this.neighbours[i] = null;
		}

	}

	public final void setBounceLoss(int bounceLoss) {
		this.bounceLoss = bounceLoss;
	}

	/**
	 * axisMask has the same bits as the field; reset passes 2, a Y plane.
	 */
	public final void setSize(int width, int height, int axisMask) {
		this.sizeX = width;
		this.sizeY = height;
		this.axisMask = axisMask;
	}

	/**
	 * One tick: save prev, integrate in four substeps, bounce off the last intersecting neighbour,
	 * bounce off crossed walls, then run the hooks and refresh screenPos. Axes flagged by
	 * computeBoundsFlags stay frozen for the whole tick.
	 */
	public void update() {
		// At step 100 divisor is 40, and each substep adds (20 + v)/40, so velZ 4000 moves Z by
		// 100 per substep and 400 per tick; step 50 gives divisor 80 and halves that.
		int divisor = 4000 / this.step;
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.prevZ = this.posZ;
		int blocked = this.computeBoundsFlags();

		for (int sub = 0; sub < 4; ++sub) {
			// Adding half the divisor rounds non-negative values to nearest, while negative ones
			// still truncate toward zero, e.g. (20 - 30)/40 = 0.
			if ((blocked & 12) == 0) {
				this.velX += ((divisor >>> 1) + this.accX) / divisor;
				this.posX += ((divisor >>> 1) + this.velX) / divisor;
				// history has three rows, so only substeps 0 to 2 are kept.
				if (sub < this.history.length) {
					this.history[sub][0] = this.posX;
				}
			}

			if ((blocked & 3) == 0) {
				this.velY += ((divisor >>> 1) + (this.accY + this.spinLift - 10000)) / divisor;
				this.posY += ((divisor >>> 1) + this.velY) / divisor;
				if (sub < this.history.length) {
					this.history[sub][1] = this.posY;
				}
			}

			if ((blocked & 48) == 0) {
				this.velZ += ((divisor >>> 1) + this.accZ) / divisor;
				this.posZ += ((divisor >>> 1) + this.velZ) / divisor;
				if (sub < this.history.length) {
					this.history[sub][2] = this.posZ;
				}
			}
		}

		// plane, hitAxis and loss describe the last neighbour hit; hitAxis -1 means none.
		int plane = 0;
		int hitAxis = -1;
		int loss = 0;

		// Only the last intersecting neighbour decides the bounce axis, plane and loss. If its
		// axisMask has several axis bits, X overrides Y, which overrides Z.
		for (int n = 0; n < 18; ++n) {
			Ball other;
			if ((other = this.neighbours[n]) != null) {
				int otherX = other.posX;
				int otherY = other.posY;
				int otherZ = other.posZ;
				int otherAxis = other.axisMask;
				int otherWidth = other.sizeX;
				int otherHeight = other.sizeY;
				// Tests this ball's path against the other's plane and the other's path against
				// this ball's plane; either way the crossing point lands in scratch.
				if (this.intersects(this.scratch, otherAxis, otherX, otherY, otherZ, otherWidth, otherHeight)
						|| other.intersects(this.scratch, this.axisMask, this.posX, this.posY, this.posZ, this.sizeX,
								this.sizeY)) {
					if ((other.axisMask & 48) != 0) {
						plane = otherZ;
					}

					if ((other.axisMask & 3) != 0) {
						plane = otherY;
					}

					if ((other.axisMask & 12) != 0) {
						plane = otherX;
					}

					hitAxis = otherAxis;
					loss = other.bounceLoss;
					this.onCollide(other, this.scratch);
					other.onCollide(this, this.scratch);
				}
			}
		}

		// The bounce mirrors this ball's post-integration position across plane.
		if (hitAxis >= 0 && this.moved) {
			this.bounce(hitAxis, plane, loss);
		}

		this.moved = true;
		int edges;
		// Wall crossings are handled after the neighbour bounce, so they see its reflected
		// position.
		if ((edges = this.computeEdgeFlags()) != 0) {
			this.bounceOffEdges(edges);
			this.onHit(edges, this.bounceX, this.bounceY, this.bounceZ);
		}

		// afterMove runs on every tick that ends with any velocity left.
		if (this.hasVelocity()) {
			this.afterMove();
		}

		this.syncScreen();
		if (this.type == 6 || this.type == 10) {
			++this.ageTicks;
		}

	}

	protected final void syncScreen() {
		GameCanvas.toScreen(this.screenPos, this.posX, this.posY, this.posZ);
	}

	/**
	 * Tests the segment from prev to pos against a plane of the given mask centred at (cx, cy,
	 * cz), checking the Z bit, then Y, then X; the first axis whose plane the segment crosses or
	 * lies in gives the answer. A crossing interpolates the other two coordinates: Z 0 to 100
	 * across cz 50 with X 0 to 200 gives x 100. result, when not null, gets the crossing even on a
	 * miss.
	 */
	public final boolean intersects(int[] result, int axis, int cx, int cy, int cz, int width, int height) {
		if (axis == 0) {
			return false;
		}
		int ax = this.prevX;
		int ay = this.prevY;
		int az = this.prevZ;
		int bx = this.posX;
		int by = this.posY;
		int bz = this.posZ;

		if ((axis & 48) != 0) {
			// A segment that starts on the plane is not a crossing; one lying in it entirely is
			// handled by the next check. On a Z plane, height bounds X and width bounds Y.
			if (!GameCanvas.sameSign(az - cz, bz - cz) && bz != az && az != cz) {
				int x = ax + (bx - ax) * (cz - az) / (bz - az);
				int y = ay + (by - ay) * (cz - az) / (bz - az);
				if (result != null) {
					result[0] = x;
					result[1] = y;
					result[2] = cz;
				}

				if (GameCanvas.absInt(x - cx) <= height >>> 1 && GameCanvas.absInt(y - cy) <= width >>> 1) {
					return true;
				}

				return false;
			}

			if (az == cz && bz == cz) {
				if (GameCanvas.absInt(bx - cx) <= height >>> 1 && GameCanvas.absInt(by - cy) <= width >>> 1) {
					return true;
				}

				return false;
			}
		}

		// On a Y plane, height bounds X and width bounds Z.
		if ((axis & 3) != 0) {
			if (!GameCanvas.sameSign(ay - cy, by - cy) && by != ay && ay != cy) {
				int x = ax + (bx - ax) * (cy - ay) / (by - ay);
				int z = az + (bz - az) * (cy - ay) / (by - ay);
				if (result != null) {
					result[0] = x;
					result[1] = cy;
					result[2] = z;
				}

				if (GameCanvas.absInt(x - cx) <= height >>> 1 && GameCanvas.absInt(z - cz) <= width >>> 1) {
					return true;
				}

				return false;
			}

			if (ay == cy && by == cy) {
				if (GameCanvas.absInt(bx - cx) <= height >>> 1 && GameCanvas.absInt(bz - cz) <= width >>> 1) {
					return true;
				}

				return false;
			}
		}

		// On an X plane, height bounds Z and width bounds Y.
		if ((axis & 12) != 0) {
			if (!GameCanvas.sameSign(ax - cx, bx - cx) && bx != ax && ax != cx) {
				int z = az + (bz - az) * (cx - ax) / (bx - ax);
				int y = ay + (by - ay) * (cx - ax) / (bx - ax);
				if (result != null) {
					result[0] = cx;
					result[1] = y;
					result[2] = z;
				}

				if (GameCanvas.absInt(z - cz) <= height >>> 1 && GameCanvas.absInt(y - cy) <= width >>> 1) {
					return true;
				}

				return false;
			}

			if (ax == cx && bx == cx) {
				if (GameCanvas.absInt(bz - cz) <= height >>> 1 && GameCanvas.absInt(by - cy) <= width >>> 1) {
					return true;
				}

				return false;
			}
		}

		return false;
	}

	/**
	 * update calls this with every wall flag crossed this tick, so wall bounces also reach the
	 * spin decay below.
	 */
	protected void onHit(int flags, int px, int py, int pz) {
		if (this.type == 6 || this.type == 10) {
			++this.edgeHits;
			GameCanvas.updateUnit(this, px, py, pz);
			// Records only the first qualifying floor hit until resetHit.
			if ((flags & 2) != 0 && this.hitX == -118850
					&& magnitude(this.velX, this.velY, this.velZ, 5) >= 10000) {
				this.hitX = px;
				this.hitZ = pz;
				this.trail.setFrame(0);
			}

			// Each floor hit keeps 65% of the spin: 63, 40, 26, 16.
			this.setSpin(this.spin * 65 / 100);
		}

	}

	protected void afterMove() {
		if (this.type == 6 || this.type == 10) {
			GameCanvas.upgradeUnit(this);
		}

	}

	/**
	 * Runs on both balls of each contact; GameCanvas.attackUnit is called only when
	 * GameCanvas.difficulty2 is 35.
	 */
	protected final void onCollide(Ball other, int[] touch) {
		if (35 == GameCanvas.difficulty2) {
			GameCanvas.attackUnit(other, this);
		}

		++this.bounceCount;
	}

	/**
	 * Draws at screenPos, the position as of the last syncScreen.
	 */
	public final void paintSprite(Graphics g) {
		if (this.sprite != null) {
			this.sprite.paint(g, this.screenPos[0], this.screenPos[1], 0, 0, 0);
		}

	}

	/**
	 * False after any setPos call until an update moves the ball; paint draws history only when
	 * this is true.
	 */
	protected final boolean isMoving() {
		return this.prevX != this.posX || this.prevY != this.posY || this.prevZ != this.posZ;
	}

	public final boolean hasVelocity() {
		return this.velX != 0 || this.velY != 0 || this.velZ != 0;
	}

	// Axes resting against a wall while being pushed into it.
	private int computeBoundsFlags() {
		int withLeft = 0 | (this.posX == 0 && this.velX == 0 && this.accX <= 0 ? 8 : 0);
		int withRight = withLeft | (this.posX == 18290 && this.velX == 0 && this.accX >= 0 ? 4 : 0);
		// Uses net vertical acceleration, so a ball resting on the floor is frozen in Y only while
		// that acceleration is zero or downward.
		int gravity = this.accY + this.spinLift - 10000;
		int withFloor = withRight | (this.posY == 0 && this.velY == 0 && gravity <= 0 ? 2 : 0);
		int withCeiling = withFloor | (this.posY == 10000 && this.velY == 0 && gravity >= 0 ? 1 : 0);
		int withNear = withCeiling | (this.posZ == -2000 && this.velZ == 0 && this.accZ <= 0 ? 32 : 0);
		int withFar = withNear | (this.posZ == 36600 && this.velZ == 0 && this.accZ >= 0 ? 16 : 0);
		return withFar;
	}

	// Walls crossed since the previous position.
	private int computeEdgeFlags() {
		int none = 0;
		// A crossing needs prev strictly inside, so a ball starting exactly on a wall is not
		// flagged for it, except in the floor case below.
		int withLeft = none | (this.posX < 0 && this.prevX > 0 ? 8 : 0);
		int withRight = withLeft | (this.posX > 18290 && this.prevX < 18290 ? 4 : 0);
		// Besides a true crossing, touching Y=0 at either end while moving down also counts as a
		// floor hit, so a ball landing exactly on the floor still bounces; one leaving it upward
		// does not.
		int withFloor = withRight
				| (this.posY < 0 && this.prevY > 0 || (this.posY == 0 || this.prevY == 0) && this.velY < 0 ? 2 : 0);
		int withCeiling = withFloor | (this.posY > 10000 && this.prevY < 10000 ? 1 : 0);
		int withNear = withCeiling | (this.posZ < -2000 && this.prevZ > -2000 ? 32 : 0);
		int withFar = withNear | (this.posZ > 36600 && this.prevZ < 36600 ? 16 : 0);
		return withFar;
	}

	/**
	 * On each axis group in axis, the bounce point is prev plus velocity scaled by (plane -
	 * prev)/v in 1/1024 steps. The position is mirrored, so plane 0 turns posY -30 into 30, and
	 * the velocity is reversed keeping (100 - loss) percent, so loss 90 turns velY -500 into 50. A
	 * zero velocity on an axis returns at once, skipping later axis groups.
	 */
	private void bounce(int axis, int plane, int loss) {
		if ((axis & 3) != 0) {
			if (this.velY == 0) {
				return;
			}
			this.bounceY = plane;
			int time = (this.bounceY - this.prevY << 10) / this.velY;
			this.bounceX = this.prevX + (time * this.velX >> 10);
			this.bounceZ = this.prevZ + (time * this.velZ >> 10);
			this.posY = (plane << 1) - this.posY;
			this.velY = -this.velY * (100 - loss) / 100;
		}
		if ((axis & 12) != 0) {
			if (this.velX == 0) {
				return;
			}
			this.bounceX = plane;
			int time = (this.bounceX - this.prevX << 10) / this.velX;
			this.bounceY = this.prevY + (time * this.velY >> 10);
			this.bounceZ = this.prevZ + (time * this.velZ >> 10);
			this.posX = (plane << 1) - this.posX;
			this.velX = -this.velX * (100 - loss) / 100;
		}
		if ((axis & 48) != 0) {
			if (this.velZ == 0) {
				return;
			}
			this.bounceZ = plane;
			int time = (this.bounceZ - this.prevZ << 10) / this.velZ;
			this.bounceY = this.prevY + (time * this.velY >> 10);
			this.bounceX = this.prevX + (time * this.velX >> 10);
			this.posZ = (plane << 1) - this.posZ;
			this.velZ = -this.velZ * (100 - loss) / 100;
		}
	}

	/**
	 * The ceiling and the four walls go through bounce, and the walls keep 10 percent. On the
	 * floor the ball goes back to prevY instead of being mirrored. Y velocity reverses with loss
	 * baseDampY + dampY, while X and Z keep their sign but lose ballSpin + dampX and ballBounce +
	 * dampZ percent. A total Y loss of 30 turns velY -2000 into 1400.
	 */
	private void bounceOffEdges(int flags) {
		if (flags == 0) {
			return;
		}
		if ((flags & 1) != 0) {
			this.bounce(1, 10000, GameCanvas.baseDampY + this.dampY);
		}
		if ((flags & 2) != 0) {
			// Zero Y velocity returns here, skipping the wall bounces and the adjustments below.
			if (this.velY == 0) {
				return;
			}
			this.bounceY = 0;
			int time = (this.bounceY - this.prevY) * 1000 / this.velY;
			this.bounceX = this.prevX + time * this.velX / 1000;
			this.bounceZ = this.prevZ + time * this.velZ / 1000;
			this.posY = this.prevY;
			int lossX = GameCanvas.ballSpin + this.dampX;
			int lossY = GameCanvas.baseDampY + this.dampY;
			int lossZ = GameCanvas.ballBounce + this.dampZ;
			this.velY = -this.velY * (100 - lossY) / 100;
			this.velX = this.velX * (100 - lossX) / 100;
			this.velZ = this.velZ * (100 - lossZ) / 100;
		}
		if ((flags & 4) != 0) {
			this.bounce(4, 18290, 90);
		}
		if ((flags & 8) != 0) {
			this.bounce(8, 0, 90);
		}
		if ((flags & 16) != 0) {
			this.bounce(16, 36600, 90);
		}
		if ((flags & 32) != 0) {
			this.bounce(32, -2000, 90);
		}
		// When an axis moved more than 50000 this tick and its bounce coordinate exceeds 10000,
		// that coordinate is pushed 10000 further along the direction of travel.
		if (GameCanvas.absInt(this.posX - this.prevX) > 50000 && this.bounceX > 10000) {
			this.bounceX += 10000 * GameCanvas.sign(this.posX - this.prevX);
		}
		if (GameCanvas.absInt(this.posY - this.prevY) > 50000 && this.bounceY > 10000) {
			this.bounceY += 10000 * GameCanvas.sign(this.posY - this.prevY);
		}
		if (GameCanvas.absInt(this.posZ - this.prevZ) > 50000 && this.bounceZ > 10000) {
			this.bounceZ += 10000 * GameCanvas.sign(this.posZ - this.prevZ);
		}
	}

	/**
	 * curve gets one row per BOUNCE_TABLE row (14); the hit point starts unrecorded.
	 */
	private void initTrail() {
		int frameSet = 2 + 2 * GameCanvas.settings[3];
		this.curve = new int[14][2];
		this.trail = new Animation(GameCanvas.backLayer, frameSet, -1);
		this.hitX = -118850;
		this.hitZ = -118850;
		this.effectFrame = 0;
	}

	/**
	 * cache holds five states: timeToReachZ fills three and updateCurve four.
	 */
	private void initBuffers() {
		this.tmpE = new int[3];
		this.tmpD = new int[3];
		this.tmpC = new int[3];
		this.cache = new int[5][2][3];
		this.tmpB = new int[2];
		this.tmpA = new int[4];
	}

	/**
	 * Draws frame effectFrame - 1 of set 7 on the floor while the ball moves toward an effect
	 * point it has not reached, beyond Z 15885 in its direction of travel. Otherwise clears the
	 * effect. Relies on tmpA, which is allocated only for types 6 and 10.
	 */
	public final void paintEffect(Graphics g) {
		int[] screen = this.tmpA;
		if (this.effectX != -118850) {
			if (this.velZ > 0 && this.posZ < this.effectZ && this.effectZ > 15885
					|| this.velZ < 0 && this.posZ > this.effectZ && this.effectZ < 15885) {
				GameCanvas.toScreen(screen, this.effectX, 0, this.effectZ);
				GameCanvas.backLayer.drawFrame(g, 7, this.effectFrame - 1, screen[0], screen[1], 0, 0, 0);
			} else {
				this.effectX = -118850;
				this.effectZ = -118850;
				this.effectFrame = 0;
			}

		}
	}

	/**
	 * 1 for negative lift, 2 for positive, 0 for none; setSpin picks the damp values by it.
	 */
	public final int getSpinSign() {
		if (this.spinLift < 0) {
			return 1;
		} else {
			return this.spinLift > 0 ? 2 : 0;
		}
	}

	/**
	 * Records, for each BOUNCE_TABLE row, the X,Z where the predicted arc passes that row's
	 * height; a row with no real root or a negative time gets -118850. extraSteps is the highest
	 * landing index in the table, 1, so three landings are simulated into cache.
	 */
	public final void updateCurve() {
		int extraSteps = 0;

		for (int row = 0; row < BOUNCE_TABLE.length; ++row) {
			extraSteps = GameCanvas.max(BOUNCE_TABLE[row][1], extraSteps);
		}

		int[][][] states = this.cache;
		if (states.length < extraSteps + 2) {
			states = new int[extraSteps + 2][2][3];
		}

		states[0][0][0] = this.posX;
		states[0][0][1] = this.posY;
		states[0][0][2] = this.posZ;
		states[0][1][0] = this.velX;
		states[0][1][1] = this.velY;
		states[0][1][2] = this.velZ;
		this.simulateSteps(states, extraSteps + 2);

		for (int row = 0; row < BOUNCE_TABLE.length; ++row) {
			// Row {2200, 1, 1} gives stage 1 and root 1: the later time the arc after the first
			// landing is at 2200, on its way down.
			int stage = BOUNCE_TABLE[row][1] + (BOUNCE_TABLE[row][2] == 0 ? 1 : 0);
			int root = BOUNCE_TABLE[row][2] == 0 ? 0 : 1;
			int[] times;
			if ((times = this.solveQuadratic(states[stage][1][1], states[stage][0][1], BOUNCE_TABLE[row][0])) == null
					|| times[root] < 0) {
				this.curve[row][0] = -118850;
				this.curve[row][1] = -118850;
			} else {
				this.computeProjection(this.tmpC, states[stage][1], states[stage][0], times[root]);
				this.curve[row][0] = this.tmpC[0];
				this.curve[row][1] = this.tmpC[2];
			}
		}

	}

	/**
	 * With s = t/50, each coordinate moves velocity*s, and Y also accel*s*s/2, which is
	 * accel*t*t/5000; solveQuadratic returns times in these units.
	 */
	private void computeProjection(int[] out, int[] velocity, int[] position, int t) {
		int accel = this.computeAccelY();
		out[0] = position[0] + velocity[0] * t / 50;
		out[1] = position[1] + velocity[1] * t / 50 + accel * t * t / 5000;
		out[2] = position[2] + velocity[2] * t / 50;
	}

	/**
	 * Velocity after the same t: only Y changes, by accel*t/50.
	 */
	private void computeLinear(int[] out, int[] velocity, int t) {
		int accel = this.computeAccelY();
		out[0] = velocity[0];
		out[1] = velocity[1] + accel * t / 50;
		out[2] = velocity[2];
	}

	/**
	 * Velocity just after a floor bounce, with the same losses as bounceOffEdges: Y reversed, X
	 * and Z reduced.
	 */
	private void computeDamping(int[] out, int[] velocity) {
		int lossX = GameCanvas.ballSpin + this.dampX;
		int lossY = GameCanvas.baseDampY + this.dampY;
		int lossZ = GameCanvas.ballBounce + this.dampZ;
		out[0] = velocity[0] * (100 - lossX) / 100;
		out[1] = -velocity[1] * (100 - lossY) / 100;
		out[2] = velocity[2] * (100 - lossZ) / 100;
	}

	/**
	 * crossX is X where the straight XZ path crosses Z 15885; 252333225 is 15885 squared. The
	 * height needed there is interpolated between target and start heights by distance from the XZ
	 * origin, then raised to minNetHeight. The arc meets it exactly when rise*dz - dy*toNet =
	 * accel*dz*toNet*(toNet - dz)/(2*vz*vz), which gives speed. axes gets [0, time] when dz*det is
	 * negative, else [time, Integer.MAX_VALUE], with time = 1000*|dz|/speed. Returns -1 unless det
	 * and curveTerm share a strict sign.
	 */
	private int solveIntercept(int[] axes, int[] target, int minNetHeight) {
		long dx = target[0] - this.posX;
		long dy = target[1] - this.posY;
		long dz = target[2] - this.posZ;
		int crossX = (int) ((target[2] * this.posX - this.posZ * target[0]) / dz + dx * 15885L / dz);
		int startRadius = GameCanvas.integerSqrt((long) this.posX * this.posX + (long) this.posZ * this.posZ, 12);
		int crossRadius = GameCanvas.integerSqrt(crossX * crossX + 252333225, 12);
		int targetRadius = GameCanvas.integerSqrt(target[0] * target[0] + target[2] * target[2], 10);
		long rise = GameCanvas.max(
				target[1] + (targetRadius - crossRadius) * (this.posY - target[1]) / (targetRadius - startRadius),
				minNetHeight) - this.posY;
		long toNet = 15885 - this.posZ;
		long det = rise * dz - dy * toNet;
		long curveTerm = this.computeAccelY() * dz * toNet * (toNet - dz);
		if (det <= 0L && curveTerm >= 0L || det >= 0L && curveTerm <= 0L) {
			return -1;
		} else {
			int speed = GameCanvas.integerSqrt(curveTerm / (2L * det), 12);
			axes[0] = -1;
			axes[1] = -1;
			if (dz * det < 0L) {
				axes[1] = (int) (1000L * GameCanvas.absLong(dz) / speed);
				axes[0] = 0;
			} else {
				axes[1] = Integer.MAX_VALUE;
				axes[0] = (int) (1000L * GameCanvas.absLong(dz) / speed);
			}

			return 0;
		}
	}

	/**
	 * Flight times for launch speed head that reach target: T squared is 2*(head² + accel*dy ±
	 * sqrt((head² + accel*dy)² - accel²*dist²))/accel². mid ± spread hold 2500*T², so 20 times
	 * their roots give 1000*T, the units of computeVelocity. A negative discriminant is clamped to
	 * 0, making both times equal; -1 means a negative square.
	 */
	private int solveDescent(int[] axes, int head, int[] target) {
		long dx = target[0] - this.posX;
		long dy = target[1] - this.posY;
		long dz = target[2] - this.posZ;
		long distSq = dx * dx + dy * dy + dz * dz;
		long speed = head;
		long disc;
		if ((disc = (dy + speed * speed / this.computeAccelY()) * (dy + speed * speed / this.computeAccelY())
				- distSq) < 0L) {
			disc = 0L;
		}

		long mid = 5000L * (speed * speed + dy * this.computeAccelY())
				/ (this.computeAccelY() * this.computeAccelY());
		long spread = -5000L * GameCanvas.integerSqrt(disc, 12) / this.computeAccelY();
		axes[0] = -1;
		axes[1] = -1;
		if (mid - spread < 0L) {
			return -1;
		}
		if (mid + spread < 0L) {
			return -1;
		}
		axes[1] = 20 * GameCanvas.integerSqrt(mid + spread, 12);
		axes[0] = 20 * GameCanvas.integerSqrt(mid - spread, 12);
		return 0;
	}

	/**
	 * Takes the upward speed sqrt(2*(posY - apexY)*accel) that just reaches apexY, then the later
	 * time that arc reaches target[1], in computeProjection's units; -1 when apexY is below the
	 * ball.
	 */
	private int timeToFall(int[] target, int apexY) {
		if (apexY < this.posY) {
			return -1;
		} else {
			int speed = GameCanvas.integerSqrt(2L * (this.posY - apexY) * this.computeAccelY(), 12);
			return this.solveQuadratic(speed, this.posY, target[1])[1];
		}
	}

	/**
	 * Multiplying by 20 turns computeProjection units into thousandths, since 50*20 = 1000. out
	 * gets the velocity that reaches target in that time, as computeVelocity would, and out[3] the
	 * time to reach Z 15885 at that Z velocity.
	 */
	public final int computeLaunch(int[] out, int[] target, int apexY) {
		int fallTime = 20 * this.timeToFall(target, apexY);
		if (fallTime < 0) {
			return -1;
		} else {
			out[0] = (int) ((long) (target[0] - this.posX) * 1000L / fallTime);
			out[1] = (int) ((long) (target[1] - this.posY) * 1000L / fallTime
					- this.computeAccelY() * fallTime / 2000);
			out[2] = (int) ((long) (target[2] - this.posZ) * 1000L / fallTime);
			out[3] = GameCanvas.absInt((this.posZ - 15885) * 1000 / out[2]);
			return 0;
		}
	}

	/**
	 * Like computeLaunch, but accepts the fall time only within solveIntercept's window;
	 * timeToFall's result is taken before solveIntercept overwrites tmpB, which solveQuadratic had
	 * returned.
	 */
	public final int solveLaunch(int[] out, int apexY, int[] target, int minNetHeight) {
		int fallTime = 20 * this.timeToFall(target, apexY);
		if (fallTime < 0) {
			return -1;
		} else if (this.solveIntercept(this.tmpB, target, minNetHeight) < 0) {
			return -1;
		} else {
			int latest = this.tmpB[1];
			if (fallTime >= this.tmpB[0] && fallTime <= latest) {
				out[0] = (int) ((long) (target[0] - this.posX) * 1000L / fallTime);
				out[1] = (int) ((long) (target[1] - this.posY) * 1000L / fallTime
						- this.computeAccelY() * fallTime / 2000);
				out[2] = (int) ((long) (target[2] - this.posZ) * 1000L / fallTime);
				out[3] = GameCanvas.absInt((this.posZ - 15885) * 1000 / out[2]);
				return 0;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Intersects the fixed-speed window from solveDescent with the window from solveIntercept,
	 * treating a failed intercept as no limit, and launches at the earliest time in the overlap.
	 * The descent bounds are copied out of tmpB before solveIntercept reuses it.
	 */
	public final int solveTrajectory(int[] out, int[] target, int speed, int minNetHeight) {
		long dx = target[0] - this.posX;
		long dy = target[1] - this.posY;
		long dz = target[2] - this.posZ;
		if (dz == 0L) {
			throw new IllegalArgumentException("We need the move of z direction to hold a root");
		}
		if (this.solveDescent(this.tmpB, speed, target) < 0) {
			return -1;
		}
		int descentMax = this.tmpB[1];
		int descentMin = this.tmpB[0];
		int interceptMax;
		int interceptMin;
		if (this.solveIntercept(this.tmpB, target, minNetHeight) < 0) {
			interceptMax = Integer.MAX_VALUE;
			interceptMin = -1;
		} else {
			interceptMax = this.tmpB[1];
			interceptMin = this.tmpB[0];
		}

		if (descentMin <= interceptMax && descentMax >= interceptMin) {
			// A window may start at 0; only a time of 0 is rejected, as velocity is distance/time.
			int time = GameCanvas.max(descentMin, interceptMin);
			if (time > 0) {
				out[0] = (int) (dx * 1000L / time);
				out[1] = (int) (dy * 1000L / time - this.computeAccelY() * time / 2000);
				out[2] = (int) (dz * 1000L / time);
				out[3] = GameCanvas.absInt((this.posZ - 15885) * 1000 / out[2]);
				return 0;
			}
			return -1;
		}
		return -1;
	}

	/**
	 * GameCanvas.scores and GameCanvas.ranking are used as scratch and lose their contents;
	 * paintHit and paint also write into scores.
	 */
	public final int launch(int[] target, int time) {
		int[] velocity = GameCanvas.scores;
		int[] start;
		(start = GameCanvas.ranking)[0] = this.posX;
		start[1] = this.posY;
		start[2] = this.posZ;
		// time is in thousandths of a velocity unit, 100 per tick at step 100: Z distance 1000 in
		// time 10000 gives velZ 100, which update covers in 100 ticks.
		int result = this.computeVelocity(velocity, start, target, time);
		this.velX = velocity[0];
		this.velY = velocity[1];
		this.velZ = velocity[2];
		return result;
	}

	/**
	 * Each axis gets distance*1000/t, and Y is lowered by accel*t/2000 to cancel the fall: dy 0,
	 * accel -10000 and t 10000 give velY 50000. Returns -1 for t <= 0 without writing out.
	 */
	private int computeVelocity(int[] out, int[] startPos, int[] target, int t) {
		if (t <= 0) {
			return -1;
		} else {
			out[0] = (target[0] - startPos[0]) * 1000 / t;
			out[1] = (target[1] - startPos[1]) * 1000 / t - this.computeAccelY() * t / 2000;
			out[2] = (target[2] - startPos[2]) * 1000 / t;
			return 0;
		}
	}

	/**
	 * Times when Y, starting at pos with speed v, reaches targetPos, in computeProjection's units:
	 * t = (-scaled ± sqrt(scaled² + 20000*(targetPos - pos)/accel))/2 with scaled = 100*v/accel.
	 * Returns null when the height is never reached, else tmpB with the earlier time first; with
	 * downward accel the later time is on the way down.
	 */
	private int[] solveQuadratic(int v, int pos, int targetPos) {
		int scaled = v * 100 / this.computeAccelY();
		long disc = (long) scaled * scaled + 2L * (targetPos - pos) * 100L * 100L / this.computeAccelY();
		if (disc < 0L) {
			return null;
		} else {
			int root = GameCanvas.integerSqrt(disc, 12);
			int first = root - scaled >> 1;
			int second = -root - scaled >> 1;
			int low = GameCanvas.min(first, second);
			int high = GameCanvas.max(second, first);
			this.tmpB[0] = low;
			this.tmpB[1] = high;
			return this.tmpB;
		}
	}

	/**
	 * Fills snapshot[1..step] with the state just after each coming floor landing: the later time
	 * Y reaches 0, the velocity then, damped as on a floor bounce, and the landing position.
	 * snapshot[0] must hold the start state, and snapshot needs step + 1 entries.
	 */
	private void simulateSteps(int[][][] snapshot, int step) {
		for (int i = 1; i < step + 1; ++i) {
			int t = this.solveQuadratic(snapshot[i - 1][1][1], snapshot[i - 1][0][1], 0)[1];
			this.computeLinear(this.tmpD, snapshot[i - 1][1], t);
			this.computeDamping(this.tmpE, this.tmpD);
			snapshot[i][1][0] = this.tmpE[0];
			snapshot[i][1][1] = this.tmpE[1];
			snapshot[i][1][2] = this.tmpE[2];
			this.computeProjection(this.tmpC, snapshot[i - 1][1], snapshot[i - 1][0], t);
			snapshot[i][0][0] = this.tmpC[0];
			snapshot[i][0][1] = this.tmpC[1];
			snapshot[i][0][2] = this.tmpC[2];
		}

	}

	/**
	 * Finds where the ball is when Z reaches 15885, using the given velocity instead of its own.
	 * ratio is that time in hundredths of a velocity unit, so dz 1000 at Z velocity 100 gives
	 * 1000: X moves velocity X*10, and Y also accel*ratio²/20000, -500000 for accel -10000.
	 * targetPoint[2] is set even when -1 is returned for zero Z velocity.
	 */
	public final int predictPoint(int[] targetPoint, int[] velocity) {
		targetPoint[2] = 15885;
		if (velocity[2] == 0) {
			return -1;
		} else {
			int ratio = GameCanvas.absInt((targetPoint[2] - this.posZ) * 100 / velocity[2]);
			int accel = this.computeAccelY();
			targetPoint[0] = this.posX + velocity[0] * ratio / 100;
			targetPoint[1] = this.posY + velocity[1] * ratio / 100 + accel * ratio * ratio / 20000;
			return 0;
		}
	}

	/**
	 * Highest Y reached from posY with upward speed vy: vy 10000 with accel -10000 gives posY +
	 * 5000; the square is taken in long.
	 */
	public final int apexHeight(int vy) {
		return (int) ((long) vy * vy / (-2 * this.computeAccelY()) + this.posY);
	}

	/**
	 * X at targetZ on the straight line through curve rows 4 and 13, the first and second landing
	 * points from updateCurve.
	 */
	public final int interpolateCurve(int targetZ) {
		return (int) ((long) this.curve[this.curve.length - 1][0]
				+ ((long) targetZ - this.curve[this.curve.length - 1][1])
						* (this.curve[4][0] - this.curve[this.curve.length - 1][0]) / (this.curve[4][1]
								- this.curve[this.curve.length - 1][1]));
	}

	public final int getSpeed() {
		return magnitude(this.velX, this.velY, this.velZ, 8);
	}

	/**
	 * Squares and their sum are taken in long; prec is passed on to GameCanvas.integerSqrt.
	 */
	public static int magnitude(long velX, long velY, long velZ, int prec) {
		long squareX = velX * velX;
		long squareY = velY * velY;
		long squareZ = velZ * velZ;
		long sum = squareX + squareY + squareZ;
		return GameCanvas.integerSqrt(sum, prec);
	}

	/**
	 * paintEffect draws frame effectFrame - 1.
	 */
	public final void setEffect(int effectX, int effectZ, int effectFrame) {
		this.effectX = effectX;
		this.effectZ = effectZ;
		this.effectFrame = effectFrame;
	}

	/**
	 * Lets onHit record the next fast floor hit.
	 */
	public final void resetHit() {
		this.hitX = -118850;
		this.hitZ = -118850;
	}

	/**
	 * Draws a floor marker under the ball, then the hit trail at the recorded hit point; when the
	 * trail's paint returns -1, the hit is cleared. Screen coordinates go into GameCanvas.scores,
	 * replacing its contents.
	 */
	public final void paintHit(Graphics g) {
		int[] screen = GameCanvas.scores;
		GameCanvas.toScreen(screen, this.posX, 0, this.posZ);
		int frameSet = 1 + 2 * GameCanvas.columnIndex;
		GameCanvas.backLayer.drawFrame(g, frameSet, 0, screen[0], screen[1], 0, 0, 0);
		if (this.hitX != -118850) {
			GameCanvas.toScreen(screen, this.hitX, 0, this.hitZ);
			if (this.trail.paint(g, screen[0], screen[1], 0, 0, 0) == -1) {
				this.resetHit();
			}
		}

	}

	/**
	 * Draws the three stored substep positions when the ball moved last tick, GameCanvas.isBusy is
	 * false and shadowCount is positive, then the ball at its current position.
	 */
	public void paint(Graphics g) {
		int[] screen;
		if (this.isMoving() && !GameCanvas.isBusy() && this.shadowCount > 0) {
			int baseFrame;
			if (GameCanvas.settings[3] == 0) {
				baseFrame = 18;
			} else {
				baseFrame = 21;
			}

			screen = GameCanvas.scores;

			for (int i = 0; i <= 3; ++i) {
				int index = i;
				// Index 3 is skipped since history holds three samples; for negative velZ they are
				// drawn in reverse, 2 down to 0.
				if (this.velZ < 0) {
					index = 3 - i;
				}

				if (index != 3) {
					GameCanvas.toScreen(screen, this.history[index][0], this.history[index][1],
							this.history[index][2]);
					GameCanvas.backLayer.drawSprite(g, baseFrame + index, screen[0], screen[1], 0, 0, 0);
				}
			}
		}

		// A fresh array, so drawing the ball does not touch GameCanvas.scores.
		screen = new int[2];
		GameCanvas.toScreen(screen, this.posX, this.posY, this.posZ);
		GameCanvas.backLayer.drawFrame(g, 0, 0, screen[0], screen[1], 0, 0, 0);
	}

	public final void resetEdgeHits() {
		this.edgeHits = 0;
	}
}
