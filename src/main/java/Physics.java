/*
 * Simulates a point body in integer fixed-point 3D space. update integrates velocity and position
 * in four sub-steps under gravity plus a spin-derived lift. It then runs swept collision tests
 * against up to 18 neighbor bodies, each treated as an axis-aligned plane, and reflects off fixed
 * bounds on every axis. Position setters reset the previous position and reproject the body to
 * screen coordinates through the world, and update republishes after moving. Bodies of kind 6 or
 * 10 also carry marker sprites and scratch buffers; closed-form helpers use these to predict
 * successive ground contacts and to solve launch velocities for a target. Several helpers share
 * rootBuf, tmpPos and history, so each call overwrites the previous result.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Axis bits used by every mask: 1 and 2 are the upper and lower Y bounds, 4 and 8 the upper and
 * lower X bounds, 16 and 32 the upper and lower Z bounds. A mask holding either bit of a pair (3,
 * 12 or 48) treats that axis as a plane.
 */
public class Physics {
	/**
	 * Scratch output for the crossing point that overlapsSwept computes during update's neighbor
	 * scan.
	 */
	private int[] contactPoint = new int[3];
	/**
	 * While false, update skips bouncing off neighbors; update sets it true after that check.
	 */
	public boolean moved;

	private int posX, posY, posZ;
	/**
	 * Position at the start of the latest update, used by swept tests, bounce hit points and
	 * getCrossedEdges. The position setters overwrite it too, so the swept segment on that axis
	 * collapses to a point.
	 */
	private int prevX, prevY, prevZ;
	/**
	 * Each sub-step of update adds about velocity/step to position, where step is 4800/scale; at
	 * scale 100 that is velocity/48 per sub-step.
	 */
	public int velX, velY, velZ;
	private int accelX;
	public int accelY;
	private int accelZ;
	/**
	 * Derived from spin by setSpin, then added to accelY along with a constant -10000 wherever net
	 * vertical acceleration is used.
	 */
	protected int lift;
	protected int spin;
	private int hitX;
	private int hitY;
	private int hitZ;
	/**
	 * update divides 4800 by this to get its sub-step divisor, so a larger scale moves the body
	 * further per update.
	 */
	private int scale;
	/**
	 * Position after each of the first three sub-steps of update, per axis. An axis resting on a
	 * bound keeps its older samples.
	 */
	protected int[][] samples = new int[3][3];
	/**
	 * Spin-dependent percentages added to the world's surface damping on contact with the lower
	 * and upper Y bounds and in applyDamping; set by setSpin for kinds 6 and 10.
	 */
	protected int extraDampingY = 0;
	protected int extraDampingZ = 0;
	protected int extraDampingX = 0;
	/**
	 * Percent of speed on the hit axis that another body loses when it bounces off this one; read
	 * by that body's update.
	 */
	private int bounceDamping;
	protected Game world;
	/**
	 * Incremented on both bodies for every overlapping neighbor pair that update finds.
	 */
	public int hitCount;
	/**
	 * Extent and plane mask this body presents to others as an obstacle. A mask of 0 makes
	 * overlapsSwept return false in both directions.
	 */
	int sizeX;
	int sizeY;
	int mask;
	/**
	 * Kinds 6 and 10 enable markers, predictions, spin damping and world callbacks. The value -1
	 * is in place only while the constructor calls setSpin.
	 */
	public int kind = -1;
	/**
	 * Screen coordinates that world.projectTo writes through publishPosition; drawPoint draws at
	 * this spot.
	 */
	public final int[] screenPos = new int[2];
	/**
	 * Fixed 18 slots that update scans in full. Null slots are skipped, and addNeighbor fills
	 * slots through Game.addToPool.
	 */
	private final Physics[] neighbors;
	/**
	 * Each row is {height, contact index, root choice}. updatePredictions takes the later time the
	 * path after that many ground contacts reaches the height when the third value is 1. When it
	 * is 0, it takes the earlier time on the following leg. There are 14 rows, one per
	 * predictedPoints entry.
	 */
	protected static final int[][] PREDICTION_TABLE = new int[][]{
		{3100, 0, 1}, {2200, 0, 1}, {1600, 0, 1}, {0, 0, 1}, {0, 0, 1}, {0, 0, 0},
		{1600, 0, 0}, {2200, 0, 0}, {3100, 0, 0},
		{3100, 1, 1}, {2200, 1, 1}, {1600, 1, 1}, {0, 1, 1}, {0, 1, 1}
	};
	/**
	 * Counted by onGroundHit for kinds 6 and 10 on any bound crossing, not only the ground;
	 * cleared by resetBounceCount.
	 */
	int bounceCount;
	/**
	 * Animation that drawSelf plays at impactX/impactZ after a hard hit on the lower Y bound.
	 */
	Sprite impactSprite;
	// -118850 marks an unset impact or mark position
	int impactX;
	int impactZ;
	/**
	 * Mark position and frame drawn by drawMark and set through setMark.
	 */
	int markX;
	int markZ;
	public int markFrame;
	public int steps;
	/**
	 * Rows of {x, z} matching the PREDICTION_TABLE rows, filled by updatePredictions. A row that
	 * cannot be reached holds -118850 in both entries.
	 */
	public int[][] predictedPoints;
	int[] projected;
	int[] rootBuf;
	int[] tmpPos;
	int[] tmpVel;
	int[] newVel;
	/**
	 * One entry per ground contact, each holding {position, velocity}. Entry 0 is the starting
	 * state, and simulateSteps derives each later entry from the one before.
	 */
	int[][][] history;

	public Physics(Game world, int kind) {
		this(world, null, kind);
	}

	/**
	 * Builds a body with empty neighbor slots; addNeighbor can fill them later.
	 */
	public Physics(Game world, int sizeX, int sizeY, int mask, int kind) {
		this(world, sizeX, sizeY, mask, null, kind);
	}

	public Physics(Game world, Physics[] others, int kind) {
		this(world, 0, 0, 0, others, kind);
	}

	/**
	 * setSpin runs while kind is still -1, so its kind 6/10 extra damping branch never fires
	 * here. Only the first 18 entries of others are kept; update scans exactly these 18 slots.
	 */
	public Physics(Game world, int sizeX, int sizeY, int mask, Physics[] others, int kind) {
		this.world = world;
		this.setSpin(0);
		this.setScale(100);
		this.setSize(sizeX, sizeY, mask);
		this.kind = kind;
		this.neighbors = new Physics[18];

		// Copying stops at the shorter of the two arrays. A null others leaves every slot empty.
		for (int i = 0;
			 others != null
					 && i < others.length && i < this.neighbors.length;
			 ++i) {
			this.neighbors[i] = others[i];
		}

		Game.randomRange(0, 16777215);
		// Only kinds 6 and 10 get the impactSprite, predictedPoints and scratch buffers; methods
		// that use history, rootBuf, tmpPos or predictedPoints need one of these kinds.
		if (kind == 6 || kind == 10) {
			this.initMarkers();
			this.initBuffers();
		}

	}

	/**
	 * Formats as [kind;P(x,y,z);V(x,y,z);A(x,y,z)], with the raw accelY rather than the net
	 * vertical acceleration.
	 */
	public String toString() {
		StringBuffer buffer;
		(buffer = new StringBuffer()).append('[');
		buffer.append(this.kind);
		buffer.append(";P(");
		buffer.append(this.posX);
		buffer.append(',');
		buffer.append(this.posY);
		buffer.append(',');
		buffer.append(this.posZ);
		buffer.append(");V(");
		buffer.append(this.velX);
		buffer.append(',');
		buffer.append(this.velY);
		buffer.append(',');
		buffer.append(this.velZ);
		buffer.append(");A(");
		buffer.append(this.accelX);
		buffer.append(',');
		buffer.append(this.accelY);
		buffer.append(',');
		buffer.append(this.accelZ);
		buffer.append(')');
		buffer.append(']');
		return buffer.toString();
	}

	/**
	 * A null array zeroes the matching vector. Positions go through the setters, so the previous
	 * position matches the new one and screenPos is reprojected once per axis.
	 */
	public final void setState(int[] pos, int[] vel, int[] acc) {
		if (pos == null) {
			this.setPosX(0);
			this.setPosY(0);
			this.setPosZ(0);
		} else {
			this.setPosX(pos[0]);
			this.setPosY(pos[1]);
			this.setPosZ(pos[2]);
		}

		if (vel == null) {
			this.velX = 0;
			this.velY = 0;
			this.velZ = 0;
		} else {
			this.velX = vel[0];
			this.velY = vel[1];
			this.velZ = vel[2];
		}

		if (acc == null) {
			this.setAccelX(0);
			this.accelY = 0;
			this.setAccelZ(0);
		} else {
			this.setAccelX(acc[0]);
			this.accelY = acc[1];
			this.setAccelZ(acc[2]);
		}

	}

	public final int getPosX() {
		return this.posX;
	}

	public final int getPosY() {
		return this.posY;
	}

	public final int getPosZ() {
		return this.posZ;
	}

	public final int getLift() {
		return this.lift;
	}

	/**
	 * Also resets the previous X, so swept tests and bounce calls made before the next update see
	 * no movement on this axis, and reprojects screenPos.
	 */
	public final void setPosX(int posX) {
		this.posX = posX;
		this.prevX = posX;
		this.publishPosition();
	}

	public final void setPosY(int posY) {
		this.posY = posY;
		this.prevY = posY;
		this.publishPosition();
	}

	public final void setPosZ(int posZ) {
		this.posZ = posZ;
		this.prevZ = posZ;
		this.publishPosition();
	}

	public final void setSpin(int spin) {
		// Spin is clamped to -63..63 and maps to lift linearly with different slopes per sign:
		// 63 gives 8000, -63 gives -5000, 32 gives 8000*32/63 = 4063.
		if (spin < -63) {
			this.spin = -63;
		} else if (spin > 63) {
			this.spin = 63;
		} else {
			this.spin = spin;
		}

		if (this.spin <= 0) {
			this.lift = 5000 * this.spin / 63;
		} else {
			this.lift = 8000 * this.spin / 63;
		}

		// The strength branch tests the unclamped argument. At spin 63, strength is 100, so
		// extraDampingX/Z become 15 and extraDampingY 10. Spin type 3 leaves the extra damping
		// unchanged.
		if (kind == 6 || kind == 10) {
			int strength;
			if (spin <= 0) {
				strength = 100 * Game.absInt(this.getLift()) / 5000;
			} else {
				strength = 100 * Game.absInt(this.getLift()) / 8000;
			}

			// getSpinType reads the lift computed just above, so that lift update must come first.
			if (this.getSpinType() == 1) {
				this.extraDampingX = 0 * strength / 100;
				this.extraDampingY = 0 * strength / 100;
				this.extraDampingZ = 0 * strength / 100;
			} else if (this.getSpinType() == 2) {
				this.extraDampingX = 15 * strength / 100;
				this.extraDampingY = 10 * strength / 100;
				this.extraDampingZ = 15 * strength / 100;
			} else if (this.getSpinType() == 0) {
				this.extraDampingX = 0;
				this.extraDampingY = 0;
				this.extraDampingZ = 0;
			}
		}

	}

	public final int getAccelY() {
		// Net vertical acceleration: with accelY 0 and spin 0 it is -10000, at spin 63 it is
		// -2000.
		return this.accelY + this.lift - 10000;
	}

	public final int getPrevX() {
		return this.prevX;
	}

	public final int getPrevY() {
		return this.prevY;
	}

	public final int getPrevZ() {
		return this.prevZ;
	}

	public final void getVelocity(int[] out) {
		out[0] = this.velX;
		out[1] = this.velY;
		out[2] = this.velZ;
	}

	public final void setAccelX(int accelX) {
		this.accelX = accelX;
	}

	public final void setAccelZ(int accelZ) {
		this.accelZ = accelZ;
	}

	/**
	 * With a nonzero count of updates, sets scale to timeToZ divided by that count, mapping
	 * exactly 100 to 99. With 0 updates, it resets scale to 100 and moves the body in x and y to
	 * where its ballistic path meets targetZ, leaving z and velocity unchanged. Example: targetZ -
	 * posZ of 4800 and velZ of 100 give ticks of 3072, so x moves by vx*48. The method returns 0
	 * in every case.
	 */
	public final int aimAt(int targetZ, int updates) {
		int time = timeToZ(targetZ);
		if (updates != 0) {
			int step;
			if ((step = time / updates) == 100) {
				step = 99;
			}
			this.setScale(step);
		} else {
			this.setScale(100);
			// ticks is in 1/64 units, so >>6 gives v*t and >>13 gives a*t*t/2 (64*64*2 = 8192).
			// Without z velocity the target is never reached, so the body is not moved.
			int ticks = this.velZ == 0 ? 0 : (targetZ - this.getPosZ() << 6) / this.velZ;
			int accelYNow = this.getAccelY();
			int posXNow = this.getPosX();
			int posYNow = this.getPosY();
			int vx = this.velX;
			int vy = this.velY;
			this.setPosX(
					posXNow + (vx * ticks >> 6)
			);
			this.setPosY(
					posYNow + (vy * ticks >> 6) + (accelYNow * ticks * ticks >> 13)
			);
		}
		return 0;
	}

	/**
	 * For kinds 6 and 10 the path is first simulated over two ground contacts, so the estimate
	 * accounts for the z speed lost at the first contact.
	 */
	protected final int timeToZ(int z) {
		if (this.velZ == 0) {
			return 0;
		} else if (this.kind != 6 && this.kind != 10) {
			// Returns time to reach z in hundredths scaled by 12; updatesToZ rounds it half
			// up, so 250 gives 3.
			return (z - this.posZ) * 100 * 12 / this.velZ;
		} else {
			// The current state becomes entry 0. simulateSteps then fills entries 1 and 2 with the
			// states at the first and second ground contacts.
			this.history[0][0][0] = this.getPosX();
			this.history[0][0][1] = this.getPosY();
			this.history[0][0][2] = this.getPosZ();
			this.history[0][1][0] = this.velX;
			this.history[0][1][1] = this.velY;
			this.history[0][1][2] = this.velZ;
			this.simulateSteps(this.history, 2);
			// When z lies between the first and second simulated bounce, the two legs' times
			// are summed, each with its own z velocity.
			if (!Game.sameSign(this.history[1][0][2] - z, this.velZ) &&
					!Game.sameSign(z - this.history[2][0][2], this.velZ)) {
				return ((z - this.history[1][0][2]) * 100 * 12 /
						this.history[1][1][2]
						+ (this.history[1][0][2]
						- this.getPosZ()) * 100 * 12 /
						this.history[0][1][2]) - 52;
			} else {
				return (z - this.getPosZ()) * 100 * 12 / this.velZ;
			}
		}
	}

	/**
	 * Example: a timeToZ of 349 gives 3, and 350 gives 4.
	 */
	public final int updatesToZ(int z) {
		return (this.timeToZ(z)
				+ 50) / 100;
	}

	public final int getScale() {
		return this.scale;
	}

	public final void setScale(int scale) {
		// Scales of 0 or less become 1, since update divides 4800 by the scale.
		if (scale <= 0) {
			this.scale = 1;
		} else {
			this.scale = scale;
		}

	}

	public final void addNeighbor(Physics other) {
		Game.addToPool(this.neighbors, other);
	}

	/**
	 * Percent of speed lost on the hit axis: 100 stops a body that bounces off this one, and 0
	 * keeps its full speed.
	 */
	public final void setBounceDamping(int damping) {
		this.bounceDamping = damping;
	}

	public final void setSize(int sizeX, int sizeY, int mask) {
		this.sizeX = sizeX;
		this.sizeY = sizeY;
		this.mask = mask;
	}

	/**
	 * Example at scale 100: step is 48, so each sub-step adds (24 + accelX)/48 to velX and then
	 * (24 + velX)/48 to posX. Non-negative sums round half up, while Java division truncates
	 * negative ones toward zero. Velocity is updated before position on each axis, so the new
	 * velocity moves the body in the same sub-step.
	 */
	public void update() {
		int step = 4800 / this.scale;
		// The previous position is captured before moving so that overlapsSwept, bounce and
		// getCrossedEdges can work on the segment this update covers.
		this.prevX = this.posX;
		this.prevY = this.posY;
		this.prevZ = this.posZ;
		// Resting axes are found once, before the sub-steps. A body that comes to rest during this
		// update keeps integrating until the next one.
		int flags = this.getRestingEdges();

		// Integrates in four sub-steps; axes resting on a bound stay put
		for (int t = 0; t < 4; ++t) {
			if ((flags & 12) == 0) {
				this.velX += ((step >>> 1) + this.accelX) / step;
				this.posX += ((step >>> 1) + this.velX) / step;
				// samples has three rows, so the fourth sub-step is never recorded.
				if (t < this.samples.length) {
					this.samples[t][0] = this.posX;
				}
			}

			if ((flags & 3) == 0) {
				this.velY += ((step >>> 1) + (this.accelY + this.lift - 10000))
						/ step;
				this.posY += ((step >>> 1) + this.velY) / step;
				if (t < this.samples.length) {
					this.samples[t][1] = this.posY;
				}
			}

			if ((flags & 48) == 0) {
				this.velZ += ((step >>> 1) + this.accelZ) / step;
				this.posZ += ((step >>> 1) + this.velZ) / step;
				if (t < this.samples.length) {
					this.samples[t][2] = this.posZ;
				}
			}
		}

		int axisValue = 0;
		int hitMask = -1;
		int hitDamping = 0;

		for (int i = 0; i < 18; ++i) {
			Physics other;
			if ((other = this.neighbors[i]) != null) {
				int otherX = other.getPosX();
				int otherY = other.getPosY();
				int otherZ = other.getPosZ();
				int otherMask = other.mask;
				int otherSizeX = other.sizeX;
				int otherSizeY = other.sizeY;
				// The test runs both ways: this body's swept segment against the other's plane,
				// then the other's swept segment against this body's plane at this body's current
				// position. In both tests contactPoint receives the crossing.
				if (this.overlapsSwept(this.contactPoint, otherMask, otherX, otherY, otherZ, otherSizeX, otherSizeY)
						|| other.overlapsSwept(this.contactPoint, this.mask, this.getPosX(), this.getPosY(), this.getPosZ(), this.sizeX, this.sizeY)) {
					// If a neighbor has several axis bits, X wins over Y over Z because the later
					// assignment overwrites; among neighbors, the last overlapping one supplies
					// mask, value and bounceDamping.
					if ((other.mask & 48) != 0) {
						axisValue = otherZ;
					}

					if ((other.mask & 3) != 0) {
						axisValue = otherY;
					}

					if ((other.mask & 12) != 0) {
						axisValue = otherX;
					}

					hitMask = otherMask;
					hitDamping = other.bounceDamping;
					this.countHit();
					other.countHit();
				}
			}
		}

		// The neighbor's bounceDamping is passed as the damping percent. moved is set only after
		// this check, so a cleared flag skips neighbor bounces for exactly one update.
		if (hitMask >= 0 && this.moved) {
			this.bounce(hitMask, axisValue, hitDamping);
		}

		this.moved = true;
		int crossed;
		// Bounds are checked after any neighbor bounce, on the possibly reflected position.
		// onGroundHit receives the hit point left by the last bounce that applyEdgeBounces
		// performed.
		if ((crossed = this.getCrossedEdges()) != 0) {
			this.applyEdgeBounces(crossed);
			this.onGroundHit(crossed, this.hitX, this.hitY, this.hitZ);
		}

		if (this.isMoving()) {
			this.reportToWorld();
		}
		// Published after every bounce, so screenPos shows the final position.
		this.publishPosition();
		if (kind == 6 || kind == 10) {
			steps++;
		}
	}

	protected final void publishPosition() {
		this.world.projectTo(this.screenPos, this.getPosX(), this.getPosY(), this.getPosZ());
	}

	/**
	 * Tests whether this body's segment from its previous to its current position crosses the
	 * plane at x, y or z named by mask. A hit also needs the crossing to lie within half of sy and
	 * half of sx of the given point on the other two axes. sy bounds x, or z for an X plane, and
	 * sx bounds the remaining axis. Z is checked before Y and X, and the first axis whose segment
	 * crosses or lies in its plane decides the result.
	 */
	public final boolean overlapsSwept(int[] hit, int mask, int x, int y, int z, int sx, int sy) {
		if (mask == 0) {
			return false;
		} else {
			int px = this.getPrevX();
			int py = this.getPrevY();
			int pz = this.getPrevZ();
			int ax = this.getPosX();
			int ay = this.getPosY();
			int az = this.getPosZ();
			if ((mask & 48) != 0) {
				// A crossing needs endpoints that Game.sameSign reports on different sides, and a
				// start off the plane; the crossing point comes from linear interpolation.
				// Example: with z going from 0 to 100 across a plane at 25 while x goes from 0 to
				// 40, ix is 40*25/100 = 10.
				if (!Game.sameSign(pz - z, az - z) && az != pz && pz != z) {
					int ix = px + (ax - px) * (z - pz) / (az - pz);
					int iy = py + (ay - py) * (z - pz) / (az - pz);
					// hit may be null. When it is given, it receives the crossing point even if
					// the extent check then fails.
					if (hit != null) {
						hit[0] = ix;
						hit[1] = iy;
						hit[2] = z;
					}

					if (Game.absInt(ix - x) <= sy >>> 1 && Game.absInt(iy - y) <= sx >>> 1) {
						return true;
					}

					return false;
				}

				// A segment that lies entirely in the plane is checked at its current position.
				if (pz == z && az == z) {
					if (Game.absInt(ax - x) <= sy >>> 1 && Game.absInt(ay - y) <= sx >>> 1) {
						return true;
					}

					return false;
				}
			}

			// The same test against a Y plane, interpolating x and z.
			if ((mask & 3) != 0) {
				if (!Game.sameSign(py - y, ay - y) && ay != py && py != y) {
					int ix = px + (ax - px) * (y - py) / (ay - py);
					int iz = pz + (az - pz) * (y - py) / (ay - py);
					if (hit != null) {
						hit[0] = ix;
						hit[1] = y;
						hit[2] = iz;
					}

					if (Game.absInt(ix - x) <= sy >>> 1 && Game.absInt(iz - z) <= sx >>> 1) {
						return true;
					}

					return false;
				}

				if (py == y && ay == y) {
					if (Game.absInt(ax - x) <= sy >>> 1 && Game.absInt(az - z) <= sx >>> 1) {
						return true;
					}

					return false;
				}
			}

			// The same test against an X plane, interpolating z and y.
			if ((mask & 12) != 0) {
				if (!Game.sameSign(px - x, ax - x) && ax != px && px != x) {
					int iz = pz + (az - pz) * (x - px) / (ax - px);
					int iy = py + (ay - py) * (x - px) / (ax - px);
					if (hit != null) {
						hit[0] = x;
						hit[1] = iy;
						hit[2] = iz;
					}

					if (Game.absInt(iz - z) <= sy >>> 1 && Game.absInt(iy - y) <= sx >>> 1) {
						return true;
					}

					return false;
				}

				if (px == x && ax == x) {
					if (Game.absInt(az - z) <= sy >>> 1 && Game.absInt(ay - y) <= sx >>> 1) {
						return true;
					}

					return false;
				}
			}

			return false;
		}
	}

	/**
	 * update calls this with the mask of crossed bounds and the last hit point.
	 */
	protected void onGroundHit(int mask, int x, int y, int z) {
		if (this.kind == 6 || this.kind == 10) {
			++this.bounceCount;
			this.world.checkBounce(this, x, y, z);
			// The impact animation starts only on a lower Y hit with no impact already showing.
			// The speed after the bounce must also reach 10000, measured by magnitude with shift
			// 5.
			if ((mask & 2) != 0 && this.impactX == -118850 &&
					magnitude((long) this.velX, (long) this.velY, (long) this.velZ, 5) >= 10000) {
				this.impactX = x;
				this.impactZ = z;
				this.impactSprite.setFrameIndex(0);
			}

			// Each ground hit keeps 65% of the spin: 63, 40, 26, 16.
			this.setSpin(this.spin * 65 / 100);
		}

	}

	protected void reportToWorld() {
		if (this.kind == 6 || this.kind == 10) {
			this.world.checkNetHit(this);
		}

	}

	protected final void countHit() {
		++this.hitCount;
	}

	public final boolean isMoving() {
		if (this.velX == 0 && this.velY == 0 && this.velZ == 0) {
			return false;
		} else {
			return true;
		}
	}

	// Flags of the bounds the body rests on at rest and is pushed against
	private int getRestingEdges() {
		// A bound counts only when the body sits exactly on it with zero velocity and no
		// acceleration pulling it off. Y uses net acceleration, so without lift a stopped body at
		// y 0 rests on the floor (bit 2).
		int xEdges = (this.posX == 0 && this.velX == 0 && this.accelX <= 0 ? 8 : 0)
				| (this.posX == 18290 && this.velX == 0 && this.accelX >= 0 ? 4 : 0);
		int accelYNow = this.accelY + this.lift - 10000;
		return xEdges
				| (this.posY == 0 && this.velY == 0 && accelYNow <= 0 ? 2 : 0)
				| (this.posY == 10000 && this.velY == 0 && accelYNow >= 0 ? 1 : 0)
				| (this.posZ == -2000 && this.velZ == 0 && this.accelZ <= 0 ? 32 : 0)
				| (this.posZ == 36600 && this.velZ == 0 && this.accelZ >= 0 ? 16 : 0);
	}

	/**
	 * Reflects across the plane at value on each axis that mask names. The position mirrors to
	 * 2*value - pos, and the velocity reverses, keeping (100 - damping) percent. hitX/Y/Z come
	 * from interpolating from the previous position, with t in thousandths. Example: value 0,
	 * prevY 300, posY -100, velY -400 and damping 20 give t 750, posY 100 and velY 320. A zero
	 * speed on a named axis returns at once and skips any later axes.
	 */
	public final void bounce(int mask, int value, int damping) {
		if ((mask & 3) != 0) {
			if (this.velY == 0) {
				return;
			}

			this.hitY = value;
			int t = (this.hitY - this.prevY) * 1000 / this.velY;
			this.hitX = this.prevX + t * this.velX / 1000;
			this.hitZ = this.prevZ + t * this.velZ / 1000;
			this.posY = 2 * value - this.posY;
			this.velY = -this.velY * (100 - damping) / 100;
		}

		if ((mask & 12) != 0) {
			if (this.velX == 0) {
				return;
			}

			this.hitX = value;
			int t = (this.hitX - this.prevX) * 1000 / this.velX;
			this.hitY = this.prevY + t * this.velY / 1000;
			this.hitZ = this.prevZ + t * this.velZ / 1000;
			this.posX = 2 * value - this.posX;
			this.velX = -this.velX * (100 - damping) / 100;
		}

		if ((mask & 48) != 0) {
			if (this.velZ == 0) {
				return;
			}

			this.hitZ = value;
			int t = (this.hitZ - this.prevZ) * 1000 / this.velZ;
			this.hitY = this.prevY + t * this.velY / 1000;
			this.hitX = this.prevX + t * this.velX / 1000;
			this.posZ = 2 * value - this.posZ;
			this.velZ = -this.velZ * (100 - damping) / 100;
		}

	}

	/**
	 * The upper Y bound uses the world's Y damping plus the extra damping. The lower Y bound is
	 * handled inline: the position returns to prevY instead of mirroring, vertical speed reverses
	 * with damping, and x and z speeds shrink by their surface damping. The X and Z bounds keep
	 * only 10 percent of speed.
	 */
	private void applyEdgeBounces(int mask) {
		if (mask != 0) {
			if ((mask & 1) != 0) {
				bounce(1, 10000, world.surfaceDampY + extraDampingY);
			}

			if ((mask & 2) != 0) {
				// A zero vertical speed ends the method here, skipping the X and Z bounds and the
				// hit adjustments below.
				if (this.velY == 0) {
					return;
				}

				this.hitY = 0;
				int t = (this.hitY - this.prevY) * 1000 / this.velY;
				this.hitX = this.prevX + t * this.velX / 1000;
				this.hitZ = this.prevZ + t * this.velZ / 1000;
				this.posY = this.prevY;
				int bx = world.surfaceDampX + this.extraDampingX;
				int by = world.surfaceDampY + this.extraDampingY;
				int bz = world.surfaceDampZ + this.extraDampingZ;
				this.velY = -this.velY * (100 - by) / 100;
				this.velX = this.velX * (100 - bx) / 100;
				this.velZ = this.velZ * (100 - bz) / 100;
			}

			if ((mask & 4) != 0) {
				this.bounce(4, 18290, 90);
			}

			if ((mask & 8) != 0) {
				this.bounce(8, 0, 90);
			}

			if ((mask & 16) != 0) {
				this.bounce(16, 36600, 90);
			}

			if ((mask & 32) != 0) {
				this.bounce(32, -2000, 90);
			}

			// When an axis moved more than 50000 in one update and its hit coordinate exceeds
			// 10000, that coordinate shifts 10000 in the direction of motion.
			if (Game.absInt(this.posX - this.prevX) > 50000 && this.hitX > 10000) {
				this.hitX += 10000 * Game.sign((long) (this.posX - this.prevX));
			}

			if (Game.absInt(this.posY - this.prevY) > 50000 && this.hitY > 10000) {
				this.hitY += 10000 * Game.sign((long) (this.posY - this.prevY));
			}

			if (Game.absInt(this.posZ - this.prevZ) > 50000 && this.hitZ > 10000) {
				this.hitZ += 10000 * Game.sign((long) (this.posZ - this.prevZ));
			}
		}

	}

	// Flags of the bounds crossed during the last update
	private int getCrossedEdges() {
		// Bit 2 also fires whenever y or prevY is exactly 0 while moving down, so a body on the
		// floor with downward speed bounces again. Every other bit needs a strict crossing from
		// strictly inside the bound.
		return (this.posX < 0 && this.prevX > 0 ? 8 : 0)
				| (this.posX > 18290 && this.prevX < 18290 ? 4 : 0)
				| (this.posY < 0 && this.prevY > 0 || (this.posY == 0 || this.prevY == 0) &&
				this.velY < 0 ? 2 : 0)
				| (this.posY > 10000 && this.prevY < 10000 ? 1 : 0)
				| (this.posZ < -2000 && this.prevZ > -2000 ? 32 : 0)
				| (this.posZ > 36600 && this.prevZ < 36600 ? 16 : 0);
	}

	private void initMarkers() {
		// The marker frame follows the colour theme value v as 2 + 2v. drawSelf uses 1 + 2v for
		// the body itself.
		int frame = 2 + 2 * Game.getColorThemeValue();
		this.predictedPoints = new int[14][2];
		this.impactSprite = new Sprite(this.world.spriteSheet, frame, -1);
		this.impactX = -118850;
		this.impactZ = -118850;
		this.markX = -118850;
		this.markZ = -118850;
		this.markFrame = 0;
	}

	private void initBuffers() {
		this.newVel = new int[3];
		this.tmpVel = new int[3];
		this.tmpPos = new int[3];
		// Five entries cover the starting state plus the two contacts of timeToZ or the three of
		// updatePredictions.
		this.history = new int[5][2][3];
		this.rootBuf = new int[2];
		this.projected = new int[4];
	}

	/**
	 * The mark is drawn at ground height only while the body still approaches it in z and the mark
	 * lies past z 18300 in the direction of travel; otherwise the mark is cleared. The frame drawn
	 * is markFrame - 1.
	 */
	public final void drawMark(Graphics graphics) {
		if (this.markX != -118850) {
			int z = this.getPosZ();
			int vz;
			if ((vz = this.velZ) > 0 && z < this.markZ && this.markZ > 18300 || vz < 0 && z > this.markZ && this.markZ < 18300) {
				this.world.projectTo(this.projected, this.markX, 0, this.markZ);
				this.world.spriteSheet.drawFrame(graphics, 19, this.markFrame - 1, this.projected[0],
						this.projected[1], 0, 0, 0);
				return;
			}

			this.markX = -118850;
			this.markZ = -118850;
			this.markFrame = 0;
		}

	}

	/**
	 * setSpin uses this to choose the extra damping. CarController.shortAimHeld takes precedence
	 * over the sign of lift.
	 */
	public final int getSpinType() {
		if (CarController.shortAimHeld) {
			return 3;
		} else if (this.getLift() < 0) {
			return 1;
		} else {
			return this.getLift() > 0 ? 2 : 0;
		}
	}

	public final void updatePredictions() {
		int count = 0;

		// count is the highest contact index in the table, 1 here, so count + 2 = 3 contacts are
		// simulated.
		for (int i = 0; i < PREDICTION_TABLE.length; ++i) {
			count = Game.maxInt(PREDICTION_TABLE[i][1], count);
		}

		int[][][] hist;
		if ((hist = this.history).length < count + 2) {
			hist = new int[count + 2][2][3];
		}

		hist[0][0][0] = this.getPosX();
		hist[0][0][1] = this.getPosY();
		hist[0][0][2] = this.getPosZ();
		hist[0][1][0] = this.velX;
		hist[0][1][1] = this.velY;
		hist[0][1][2] = this.velZ;
		this.simulateSteps(hist, count + 2);

		for (int i = 0; i < PREDICTION_TABLE.length; ++i) {
			int step = PREDICTION_TABLE[i][1] + (PREDICTION_TABLE[i][2] == 0 ? 1 : 0);
			int rootIndex = PREDICTION_TABLE[i][2] == 0 ? 0 : 1;
			int[] roots;
			// roots is rootBuf itself, so roots[rootIndex] is read here before the next row's
			// solve overwrites it. A negative time means the height was reached before that
			// contact, and such rows are marked unset like unreachable heights.
			if ((roots = solveRoots(hist[step][1][1], hist[step][0][1], PREDICTION_TABLE[i][0])) != null && roots[rootIndex] >= 0) {
				this.extrapolate(this.tmpPos, hist[step][1], hist[step][0], roots[rootIndex]);
				this.predictedPoints[i][0] = this.tmpPos[0];
				// Only x and z are kept.
				this.predictedPoints[i][1] = this.tmpPos[2];
			} else {
				this.predictedPoints[i][0] = -118850;
				this.predictedPoints[i][1] = -118850;
			}
		}

	}

	/**
	 * t is in fiftieths of the velocity time unit. Position changes by v*t/50 plus a*t*t/5000,
	 * which equals a*(t/50)^2/2. Example: t 50, v 100 and a -10000 give 100 - 5000.
	 */
	private void extrapolate(int[] out, int[] vel, int[] pos, int t) {
		int accelYNow = this.getAccelY();
		out[0] = pos[0] + vel[0] * t / 50;
		out[1] = pos[1] + vel[1] * t / 50 + accelYNow * t * t / 5000;
		out[2] = pos[2] + vel[2] * t / 50;
	}

	/**
	 * Uses the same fiftieths time base: vertical speed gains a*t/50, while x and z speeds come
	 * out unchanged.
	 */
	private void extrapolateVel(int[] out, int[] vel, int t) {
		int accelYNow = this.getAccelY();
		out[0] = vel[0];
		out[1] = vel[1] + accelYNow * t / 50;
		out[2] = vel[2] - Game.sign(vel[2]) * 0 * t / 50;
	}

	/**
	 * Models a ground contact. Vertical speed reverses, and each axis keeps (100 - surface damping
	 * - extra damping) percent. Example: a vertical damping of 30 turns -1000 into 700.
	 */
	private void applyDamping(int[] out, int[] in) {
		int bx = world.surfaceDampX + this.extraDampingX;
		int by = world.surfaceDampY + this.extraDampingY;
		int bz = world.surfaceDampZ + this.extraDampingZ;
		out[0] = in[0] * (100 - bx) / 100;
		out[1] = -in[1] * (100 - by) / 100;
		out[2] = in[2] * (100 - bz) / 100;
	}

	/**
	 * crossX is where the straight segment from this position to the target meets z 18300. Since
	 * 334890000 is 18300 squared, crossDist is that point's distance from the origin in x-z. The
	 * required height there is the straight height interpolated by that distance, but never below
	 * clearance. T is the flight time at which the ballistic path hits that height at z 18300,
	 * written as 1000*|dz| over a minimum z speed. The window becomes [0, T] or [T, MAX_VALUE]
	 * depending on sign, and the method returns -1 when no time qualifies.
	 */
	private int solveLowLine(int[] out, int[] target, int clearance) {
		long dx = target[0] - this.getPosX();
		long dy = target[1] - this.getPosY();
		long dz = target[2] - this.getPosZ();
		int crossX = (int) ((target[2] * this.getPosX() - this.getPosZ() *
				target[0]) / dz + dx * 18300L / dz);
		int startDist = Game.fixedSqrt(this.getPosX() * this.getPosX()
				+ this.getPosZ() * this.getPosZ(), 12);
		int crossDist = Game.fixedSqrt(crossX * crossX + 334890000, 12);
		int targetDist = Game.fixedSqrt(target[0] * target[0]
				+ target[2] * target[2], 10);
		long rise = Game.maxInt(target[1] + (targetDist - crossDist) * (this.getPosY() - target[1]) / (targetDist - startDist) + 0, clearance) - this.getPosY();
		long lineDz = 18300 - this.getPosZ();
		long det = rise * dz - dy * lineDz;
		long num = this.getAccelY() * dz * lineDz * (lineDz - dz);
		if (det <= 0L && num >= 0L || det >= 0L && num <= 0L) {
			return -1;
		}

		int minSpeed = Game.fixedSqrt(num / (2L * det), 12);
		out[0] = -1;
		out[1] = -1;
		if (dz * det < 0L) {
			out[1] = (int) (1000L * Game.absLong(dz) / minSpeed);
			out[0] = 0;
		} else {
			out[1] = Integer.MAX_VALUE;
			out[0] = (int) (1000L * Game.absLong(dz) / minSpeed);
		}

		return 0;
	}

	/**
	 * For launch speed h, solves for the two flight times at which that speed reaches the target
	 * under net vertical acceleration, with 20*sqrt converting to thousandths. out[0] uses mid -
	 * spread and out[1] uses mid + spread. A negative discriminant is clamped to 0, giving a
	 * single boundary time instead of a failure.
	 */
	private int solveLaunchRange(int[] out, int speed, int[] target) {
		long dx = target[0] - this.getPosX();
		long dy = target[1] - this.getPosY();
		long dz = target[2] - this.getPosZ();
		long distSq = dx * dx + dy * dy + dz * dz;
		long h = speed;
		long disc;
		if ((disc = (dy + h * h / this.getAccelY())
				* (dy + h * h / this.getAccelY()) - distSq) < 0L) {
			disc = 0L;
		}

		long mid = 5000L * (h * h + dy * this.getAccelY()) / (this.getAccelY() * this.getAccelY());
		long spread = -5000L * Game.fixedSqrt(disc, 12) / this.getAccelY();
		out[0] = -1;
		out[1] = -1;
		if (mid - spread < 0L) {
			return -1;
		} else if (mid + spread < 0L) {
			return -1;
		} else {
			out[1] = 20 * Game.fixedSqrt(mid + spread, 12);
			out[0] = 20 * Game.fixedSqrt(mid - spread, 12);
			return 0;
		}
	}

	/**
	 * Derives the vertical speed whose apex is at height, then takes the later time the path
	 * reaches the target's height. solveRoots returns that time in fiftieths, which aimAtPoint
	 * converts by multiplying by 20.
	 */
	private int flightTimeViaApex(int[] target, int height) {
		if (height < this.getPosY()) {
			return -1;
		} else {
			// No root when the target lies above the apex height.
			int[] roots = solveRoots(Game.fixedSqrt(2L * (this.getPosY() - height) *
					this.getAccelY(), 12), this.getPosY(), target[1]);
			return roots == null ? -1 : roots[1];
		}
	}

	/**
	 * Accepts the apex flight time only if it falls inside the solveLowLine window. out[0..2] is
	 * then the velocity that reaches the target in that time, computed as in computeVelocity.
	 * out[3] is the time to reach z 18300 at that z speed.
	 */
	public final int aimAtPoint(int[] out, int peakHeight, int[] target, int clearance) {
		int flightTime;
		if ((flightTime = this.flightTimeViaApex(target, peakHeight) * 20) < 0) {
			return -1;
		} else if (this.solveLowLine(this.rootBuf, target, clearance) < 0) {
			return -1;
		} else {
			int latest = this.rootBuf[1];
			if (flightTime >= this.rootBuf[0] && flightTime <= latest) {
				out[0] = (int) ((target[0] - this.getPosX()) * 1000L / flightTime);
				out[1] = (int) ((target[1] - this.getPosY()) * 1000L / flightTime - this.getAccelY() * flightTime / 2000);
				out[2] = (int) ((target[2] - this.getPosZ()) * 1000L / flightTime);
				out[3] = Game.absInt((this.getPosZ() - 18300) * 1000 / out[2]);
				return 0;
			}
			return -1;
		}
	}

	/**
	 * Intersects the launch-speed window with the solveLowLine window and takes the earliest
	 * shared time. When solveLowLine fails, the line limits are treated as unbounded. Example: a
	 * range of [400, 900] and a line window of [600, MAX] give time 600. A target at the current z
	 * throws instead of returning -1.
	 */
	public final int solveTarget(int[] out, int[] target, int speed, int clearance) {
		long dx = target[0] - this.getPosX();
		long dy = target[1] - this.getPosY();
		long dz = target[2] - this.getPosZ();
		if (dz == 0L) {
			throw new IllegalArgumentException("We need the move of z direction to hold a root");
		} else {
			if (this.solveLaunchRange(this.rootBuf, speed, target) < 0) {
				return -1;
			} else {
				int rangeMax = this.rootBuf[1];
				int rangeMin = this.rootBuf[0];
				int lineMax;
				int lineMin;
				if (this.solveLowLine(this.rootBuf, target, clearance) < 0) {
					lineMax = Integer.MAX_VALUE;
					lineMin = -1;
				} else {
					lineMax = this.rootBuf[1];
					lineMin = this.rootBuf[0];
				}

				if (rangeMin <= lineMax && rangeMax >= lineMin) {
					// A window may start at 0; a time of 0 is rejected, as speed is distance over
					// time.
					int time = Game.maxInt(rangeMin, lineMin);
					if (time == 0) {
						return -1;
					} else {
						out[0] = (int) (dx * 1000L / time);
						out[1] = (int) (dy * 1000L / time - this.getAccelY() * time / 2000);
						out[2] = (int) (dz * 1000L / time);
						out[3] = Game.absInt((this.getPosZ() - 18300) * 1000 / out[2]);
						return 0;
					}
				} else {
					return -1;
				}
			}
		}
	}

	/**
	 * target is read as the target position, not written; the result replaces this body's
	 * velocity through Game.scratchVelocity.
	 */
	public final int fitVelocity(int[] target, int time) {
		int[] scratchA = Game.scratchVelocity;
		int[] scratchB;
		(scratchB = Game.scratchPosition)[0] = this.posX;
		scratchB[1] = this.posY;
		scratchB[2] = this.posZ;
		// Game's shared scratch arrays are overwritten. When time is not positive, computeVelocity
		// writes nothing, so the velocity becomes whatever scratchVelocity already held.
		int result = this.computeVelocity(scratchA, scratchB, target, time);
		this.velX = scratchA[0];
		this.velY = scratchA[1];
		this.velZ = scratchA[2];
		return result;
	}

	/**
	 * Inverts ballistic motion with time in thousandths. Vertical speed subtracts a*time/2000 so
	 * that gravity over the flight lands the path on the target. Example: dy 0, a -10000 and time
	 * 1000 give vy 5000.
	 */
	private int computeVelocity(int[] out, int[] from, int[] to, int time) {
		if (time <= 0) {
			return -1;
		} else {
			out[0] = (to[0] - from[0]) * 1000 / time;
			out[1] = (to[1] - from[1]) * 1000 / time - this.getAccelY() * time / 2000;
			out[2] = (to[2] - from[2]) * 1000 / time;
			return 0;
		}
	}

	// Times at which a body with vertical speed velY starting at startY reaches targetY
	private int[] solveRoots(int velY, int startY, int targetY) {
		int scaledVel;
		long disc;
		// Returns null when the height is never reached. Otherwise it fills rootBuf with the lower
		// and upper time and returns rootBuf itself, so the next call overwrites the result.
		// extrapolate reads these times as fiftieths.
		if ((disc = (long) (scaledVel = velY * 100 / this.getAccelY()) * scaledVel + 2L * (targetY - startY) * 100L * 100L / this.getAccelY()) < 0L) {
			return null;
		} else {
			int root;
			int first = (root = Game.fixedSqrt(disc, 12)) - scaledVel >> 1;
			int second = -root - scaledVel >> 1;
			int lower = Game.minInt(first, second);
			int upper = Game.maxInt(second, first);
			this.rootBuf[0] = lower;
			this.rootBuf[1] = upper;
			return this.rootBuf;
		}
	}

	/**
	 * Chains ground contacts analytically. From each entry it solves for the later time the path
	 * reaches y 0, moves the position there with extrapolate, and stores the velocity after
	 * applyDamping as the next entry. Entries 1 through count are written, so hist needs count + 1
	 * rows.
	 */
	private void simulateSteps(int[][][] hist, int count) {
		for (int i = 1; i < count + 1; ++i) {
			int t = solveRoots(hist[i - 1][1][1], hist[i - 1][0][1], 0)[1];
			this.extrapolateVel(this.tmpVel, hist[i - 1][1], t);
			this.applyDamping(this.newVel, this.tmpVel);
			hist[i][1][0] = this.newVel[0];
			hist[i][1][1] = this.newVel[1];
			hist[i][1][2] = this.newVel[2];
			this.extrapolate(this.tmpPos, hist[i - 1][1], hist[i - 1][0], t);
			hist[i][0][0] = this.tmpPos[0];
			hist[i][0][1] = this.tmpPos[1];
			hist[i][0][2] = this.tmpPos[2];
		}

	}

	/**
	 * Predicts x and y where velocity vel crosses z 18300, ignoring bounces, with t in hundredths;
	 * a*t*t/20000 equals a*(t/100)^2/2. Returns -1 when vel has no z part, and then only out[2] is
	 * set.
	 */
	public final int computeImpactPoint(int[] out, int[] vel) {
		out[2] = 18300;
		if (vel[2] == 0) {
			return -1;
		} else {
			int t = Game.absInt((out[2] - this.getPosZ()) * 100 / vel[2]);
			int accelYNow = this.getAccelY();
			out[0] = this.getPosX() + vel[0] * t / 100;
			out[1] = this.getPosY() + vel[1] * t / 100 + accelYNow * t * t / 20000;
			return 0;
		}
	}

	/**
	 * Computes v*v/(-2a) + y with net acceleration a. Example: v 10000, a -10000 and y 0 give
	 * 5000.
	 */
	public final int apexHeight(int velocity) {
		return (int) ((long) velocity * velocity / (-2 * this.getAccelY()) + this.getPosY());
	}

	/**
	 * Interpolates x linearly at z along the line through predictedPoints rows 13 and 4.
	 * PREDICTION_TABLE defines these rows as the height-0 points at the first and second ground
	 * contacts. They are valid only after updatePredictions has run; unset rows hold -118850.
	 */
	public final int interpolateX(int z) {
		return (int) (this.predictedPoints[this.predictedPoints.length - 1][0] + ((long) z -
				this.predictedPoints[this.predictedPoints.length - 1][1]) * (this.predictedPoints[4][0] -
				this.predictedPoints[this.predictedPoints.length - 1][0]) / (this.predictedPoints[4][1] -
				this.predictedPoints[this.predictedPoints.length - 1][1]));
	}

	public static int magnitude(long x, long y, long z, int shift) {
		return Game.fixedSqrt(x * x + y * y + z * z, shift);
	}

	public final void setMark(int x, int z, int frame) {
		this.markX = x;
		this.markZ = z;
		this.markFrame = frame;
	}

	public final void clearImpact() {
		this.impactX = -118850;
		this.impactZ = -118850;
	}

	/**
	 * Draws the body's frame projected at y 0, then, while an impact is set, advances the impact
	 * animation at that point.
	 */
	public final void drawSelf(Graphics graphics) {
		this.world.projectTo(this.projected, this.getPosX(), 0, this.getPosZ());
		int frame = 1 + 2 * Game.getColorThemeValue();
		this.world.spriteSheet.drawFrame(graphics, frame, 0, this.projected[0], this.projected[1], 0, 0, 0);
		if (this.impactX != -118850) {
			this.world.projectTo(this.projected, this.impactX, 0, this.impactZ);
			// The impact is dropped once the impactSprite animation reports -1.
			if (this.impactSprite.drawNext(graphics, this.projected[0], this.projected[1], 0, 0, 0) == -1) {
				this.clearImpact();
			}
		}

	}

	/**
	 * Draws at screenPos, the position last published.
	 */
	public void drawPoint(Graphics graphics) {
		world.spriteSheet.drawFrame(graphics, 0, 0, this.screenPos[0], this.screenPos[1], 0, 0, 0);
	}

	public final int getBounceCount() {
		return this.bounceCount;
	}

	public final void resetBounceCount() {
		this.bounceCount = 0;
	}
}
