/*
 * Static state and logic for a two-sided ball match: court geometry, units, the ball, and point,
 * game and set scoring. During play (gameState 5) the first outcome reported through a tryFlag
 * method sets a bit in actionFlags. updateTurn then turns that bit into a won or lost point for
 * recordRound, which updates roundScores, moveCounts and fontData and the banner strings.
 * updateCharacters pauses after an outcome, then either ends the match or resets for the next
 * point through resetBattle. loadStep2 builds the resources one step per call and reports
 * progress, and the draw methods layer the court, ball and units.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * -1 means nothing is selected; buildLabels resets it to this value every time it builds a
	 * list.
	 */
	public static int selectedIndex = -1;
	
	public static String labels[];

	public static int baseStats[][];

	public static int altStats[][];

	public static int baseBonuses[][];

	public static int levelData[][];

	public static int speedLevel = 4;

	public static int[][] cellLayout;

	private static Command backCommand;

	private static Command backCommand2;

	private static Command blankCommand = new Command(" ", Command.SCREEN, 1);

	private static Command exitCommand;

	static Graphics screenGraphics;

	public static boolean isRunning = false;

	public static String currentTitle;

	public static boolean hasSaveData;

	public static SpriteSheet background;

	private static int cursorX;

	private static int cursorX2;

	private static int cursorY;

	private static int cursorDX;

	private static int cursorDY;

	private static int animFrame;

	private static int animDelay;

	private static int comboCount2;

	public static int keyFlags;

	public static boolean correctPending;

	public static boolean finished;

	private static int hintCount;

	private static int endOffset;

	private static int drawCount;

	private static int lastTarget;

	static int[] courtBounds;

	private static byte[][] blockData;

	static String[][] blockStrings;

	private final static Random random;

	private final static String[] aiNames;

	private final static int[][] aiStats;

	private static Object[] cachedObjects;

	private static byte[] facing;

	public static int[] pointHistory;

	public static int[] ballSpeeds;

	public static boolean optionFlag;

	private static Thread gameThread;

	public static int frameTime;

	private static SpriteSheet activeLayer2;

	private static int actionIndex;

	private static int ballX;

	public static int levelIndex;

	public static int[] choiceValues;

	private static int menuIndex;

	private static int downMask;

	private static int currentLevel2;

	public static int delay;

	public static int opponentIndex;

	public static int matchLength;

	public static int crowdNoise;

	public static boolean hardMode;

	private static int cursorX3;

	public final static int gridXs[];

	public final static int columnLefts[];

	public final static String[] gradeLabels;

	private static String hintText;

	private static int anchorX;

	public static int courtIndices[];

	public static int longLabels[];

	private static int anchorY;

	private static int bonusPoints;

	private static int gridRow;

	private static Unit playerSprite;

	private static Unit leftButton;

	private static Unit ballSprite;

	private static Unit allSprites[];

	private static boolean ballActive;

	private static Unit leftTarget;

	private static Unit activeCharacter;

	/**
	 * Values used here: 2 after resetBattle, 5 while outcome flags are accepted, 9 also allows
	 * drawing the ball, and 10 is entered from checkEnding.
	 */
	public static int gameState;

	private static SpriteSheet board2;

	private static SpriteSheet boardLayers[];

	private static int deltaX;

	private static int cursorMode;

	public static int turnCount;

	/**
	 * Outcome bits 1, 2, 4, 8, 16 and 32, set by the tryFlag methods and cleared elsewhere; any
	 * nonzero value blocks further tryFlag calls except tryFlag1.
	 */
	private static int actionFlags;

	/**
	 * frameTime of the last outcome; updateCharacters waits 30 frames from it before moving on.
	 */
	private static int hitCount;

	/**
	 * Step counter for loadStep2; a call runs the step matching this value, then advances it.
	 */
	private static int bestScore2;

	private static int bonusTimer;

	private static int courtHeight;

	private static int gridRightIdx;

	private static int gridTopIdx;

	private static int boardWidth;

	private static int boardHeight;

	/**
	 * Indexed [currentSet][currentRound][side], where side 0 is the side credited by a won point;
	 * holds the points in the current game.
	 */
	private static byte[][][] roundScores;

	/**
	 * Games won per set, indexed [currentSet][side]; a set needs boardWidth games.
	 */
	private static byte[][] moveCounts;

	/**
	 * Sets won per side; the match ends when one side reaches (boardHeight + 1) / 2.
	 */
	public static byte[] fontData;

	private static int currentRound;

	private static int currentSet;

	private static int currentLevel;

	public static boolean ballInPlay;

	private static String infoLine1;

	private static String imagePath;

	private static boolean bannerDirty;

	private static int pendingTurns;

	private static long lastSaveTime;

	private static int elapsedTime;

	/**
	 * Statistic counters; rows 1-3 are used while currentLevel is 0 and rows 5-8 once it is
	 * nonzero, and the column is currentSideIndex().
	 */
	private static int[][] hitZones;

	private static boolean needsRedraw;

	private static short[] levelParams;

	protected static Hero[] sprites;

	protected static int ballRow;

	protected static int ballScaleX;

	private static int[] curPos;

	private static int[] fighterReach;

	protected static Image backBuffer;

	protected static Hero board;

	protected static Unit activeFighter;

	protected static boolean isTitleShown;

	public static SpriteSheet[] actions;

	public static SpriteSheet defaultFont;

	public static SpriteSheet loadingLayer;

	protected static int markerX;

	public static int roundCounter;

	public static int columnOffset;

	public static int lastOpponentIndex;

	/**
	 * Returns the match to the start of a point: clears the banner texts and turn counters and
	 * puts every unit on its starting spot relative to activeCharacter.team. It then sets
	 * gameState to 2 and stamps lastSaveTime with frameTime.
	 */
	private static void resetBattle() {
		imagePath = null;
		infoLine1 = null;
		elapsedTime = 0;
		turnCount = 0;
		pendingTurns = 0;
		resetPlayers();
		activeCharacter.placeAt(activeCharacter.team, 0, false);
		getOpponent(activeCharacter).placeAt(activeCharacter.team, 0, true);
		// Partners exist only when isTitleShown is set, so only then are the second pair placed at
		// slot 1.
		if (isTitleShown) {
			Unit partner = getPartner(activeCharacter);
			partner.placeServing(activeCharacter.team, 1);
			getOpponent(partner).placeReceiving(activeCharacter.team, 1);
		}
		gameState = 2;
		// The anchor is moved only while a hint from recordRound is still pending.
		if (hintText != null)
			anchorX = 15;
		lastSaveTime = frameTime;
	}

	/**
	 * Scores how close a moving hero came at the line x = 17685, returning 0, 1 or 2. A hero that
	 * did not move horizontally, or did not cross the line in the direction of velocityX, scores
	 * 0.
	 */
	private static int rateThreatLevel(Hero hero) {
		if (hero.prevX == hero.x) {
			return 0;
		}
		int speed = hero.velocityX;
		int from = hero.prevX;
		int to = hero.x;
		if (speed > 0 && from < 17685 && to > 17685 || speed < 0 && from > 17685
				&& to < 17685) {
			// value interpolated at x = 17685 between the previous and current position
			int threatX;
			// Linear interpolation of y at the crossing, using integer division. Example: prevX
			// 17000, x 18000, prevY 1200, y 800 gives -315*400/-1000 + 800 = 926, which is below
			// 950, so the result is 2.
			if ((threatX = absInt((17685 - to) * (hero.prevY - hero.y)
					/ (from - to) + hero.y)) < 950)
				return 2;
			if (threatX < 1000)
				return 1;
		}
		return 0;
	}

	/**
	 * Stores the four edge indices used by isOutsideBounds: timer and right index columnLefts,
	 * while top and height index gridXs. Call it before any bounds test.
	 */
	private static void setBounds(int timer, int top, int right, int height) {
		bonusTimer = timer;
		gridTopIdx = top;
		gridRightIdx = right;
		courtHeight = height;
	}

	/**
	 * Tests the point against the inclusive rectangle set by setBounds. It also leaves the signed
	 * x distance to the nearer vertical edge in cursorMode, with that edge's index in bonusPoints,
	 * and the signed y distance to the nearer horizontal edge in deltaX, with its index in
	 * gridRow. Because the comparisons are strict, a tie picks the right or bottom edge. Example:
	 * with edges at 100 and 300, x = 120 gives cursorMode 20.
	 */
	public static boolean isOutsideBounds(int x, int y) {
		int dxLeft = x - columnLefts[bonusTimer];
		int dxRight = x - columnLefts[gridRightIdx];
		if (absInt(dxLeft) < absInt(dxRight)) {
			cursorMode = dxLeft;
			bonusPoints = bonusTimer;
		} else {
			cursorMode = dxRight;
			bonusPoints = gridRightIdx;
		}
		int dyTop = y - gridXs[gridTopIdx];
		int dyBottom = y - gridXs[courtHeight];
		if (absInt(dyTop) < absInt(dyBottom)) {
			deltaX = dyTop;
			gridRow = gridTopIdx;
		} else {
			deltaX = dyBottom;
			gridRow = courtHeight;
		}
		boolean outside;
		if (x >= columnLefts[bonusTimer] && x <= columnLefts[gridRightIdx]
				&& y >= gridXs[gridTopIdx] && y <= gridXs[courtHeight])
			outside = false;
		else
			outside = true;
		return outside;
	}

	/**
	 * Near an edge (under 200 units on either axis) the result may be inverted. This happens when
	 * randomRange(0, 99) falls below 5*distance/200, a threshold of 0 at distance 0-39, 2 at
	 * distance 100 and 4 at distance 199.
	 */
	private static boolean shouldFlipOutside(int x, int y) {
		boolean outside = isOutsideBounds(x, y);
		int distance;
		if ((distance = minInt(absInt(cursorMode), absInt(deltaX))) < 200
				&& randomRange(0, 99) < 5 * distance / 200)
			outside = !outside;
		return outside;
	}

	/**
	 * The tryFlag methods check this, so only the first outcome of a rally reaches updateTurn.
	 */
	public static boolean hasAnyFlag() {
		if (actionFlags != 0)
			return true;
		return false;
	}

	/**
	 * Each hasFlag helper tests one outcome bit; updateTurn checks them in the order 8, 16, 4, 32.
	 */
	private static boolean hasFlag2() {
		if ((actionFlags & 2) != 0)
			return true;
		return false;
	}

	private static boolean hasFlag4() {
		if ((actionFlags & 4) != 0)
			return true;
		return false;
	}

	private static boolean hasFlag8() {
		if ((actionFlags & 8) != 0)
			return true;
		return false;
	}

	private static boolean hasFlag16() {
		if ((actionFlags & 16) != 0)
			return true;
		return false;
	}

	private static boolean hasFlag32() {
		if ((actionFlags & 32) != 0)
			return true;
		return false;
	}

	/**
	 * Builds the text shown for a game's points. While either side is below 3, the two gradeLabels
	 * entries are joined with "-". From 3-3 up, equal scores give string (2,27), followed by
	 * scoreA - 2 when scoreA is above 3 (5-5 gives the string plus " 3"); otherwise string (2,16)
	 * or (2,17) marks the side ahead.
	 */
	private static String formatRoundScore(int scoreA, int scoreB) {
		if (scoreA >= 3 && scoreB >= 3) {
			if (scoreA == scoreB) {
				if (scoreA - 3 == 0)
					return getString(2, 27);
				return new StringBuffer().append(getString(2, 27)).append(" ")
						.append(scoreA - 2).toString();
			} else if (scoreA > scoreB) {
				return getString(2, 16);
			} else {
				return getString(2, 17);
			}
		} else {
			return new StringBuffer().append(gradeLabels[scoreA]).append("-")
					.append(gradeLabels[scoreB]).toString();
		}
	}

	/**
	 * Credits one point to side 0 when won is true, else to side 1, then cascades upward. A game
	 * needs 4 or more points and a lead of 2 (3-3, then 4-3, then 5-3 wins). A set needs
	 * boardWidth games, plus a two-game lead once currentRound reaches 99. The match needs
	 * (boardHeight + 1) / 2 sets, so 2 of 3 or 3 of 5.
	 */
	private static void recordRound(boolean won) {
		// 1 when the point goes to the side activeFighter is on, judged against activeCharacter's
		// side.
		int sameSide = won
				&& activeFighter.onRight == activeCharacter.onRight
				|| !won
				&& activeFighter.onRight != activeCharacter.onRight ? 1 : 0;
		// Statistics are skipped for a point decided at turnCount 0 or 1 unless sameSide is set.
		if (turnCount > 1 || sameSide != 0) {
			if (currentLevel == 0) {
				hitZones[1][currentSideIndex()]++;
				if (sameSide != 0)
					hitZones[3][currentSideIndex()]++;
			} else {
				hitZones[5][currentSideIndex()]++;
				if (sameSide != 0)
					hitZones[7][currentSideIndex()]++;
			}
		}
		if (won && (isTitleShown && leftTarget == activeFighter || !isTitleShown)
				&& hasFlag16()) {
			if (activeFighter.strokeType == 1)
				setError(getString(2, 32));
			else {
				Unit player;
				if (((player = playerSprite).onRight && ((Hero) player).x > 24085)
						|| (!player.onRight && ((Hero) player).x < 11285)) {
					if (((Hero) board).height >= 20000)
						setError(getString(2, 30));
					else
						setError(getString(2, 31));
				} else if (((Hero) board).height >= 20000) {
					setError(getString(2, 29));
				}
			}
		}
		int side = 0;
		if (!won)
			side = 1;

		// The byte element is incremented in place, and myCount receives the new value.
		byte myCount = (roundScores[currentSet][currentRound][side] += 1);
		if (side == 0) {
			playMusic(6);
		}
		if (myCount >= 4
				&& myCount - roundScores[currentSet][currentRound][1 - side] >= 2) {
			if (roundScores[currentSet][currentRound][0] > roundScores[currentSet][currentRound][1]) {
				imagePath = new StringBuffer().append(getString(0, 14))
						.append(" ").append(getString(0, 11)).toString();
			} else {
				imagePath = new StringBuffer().append(getString(0, 14))
						.append(" ").append(getString(0, 10)).toString();
			}
			moveCounts[currentSet][side]++;
			if (moveCounts[currentSet][side] >= boardWidth
					&& (currentRound < 99 || moveCounts[currentSet][side]
							- moveCounts[currentSet][1 - side] >= 2)) {
				// Reaching the set target ends the match: markBallInPlay sets the state that makes
				// updateCharacters call endRound instead of resetBattle.
				if (++fontData[side] >= (boardHeight + 1) / 2) {
					markBallInPlay();
					if (fontData[0] > fontData[1]) {
						imagePath = new StringBuffer().append(getString(0, 17))
								.append(" ").append(getString(0, 11))
								.toString();
					} else {
						imagePath = new StringBuffer().append(getString(0, 17))
								.append(" ").append(getString(0, 10))
								.toString();
					}
				} else {
					if (moveCounts[currentSet][0] > moveCounts[currentSet][1]) {
						imagePath = new StringBuffer().append(getString(0, 16))
								.append(" ").append(getString(0, 11))
								.toString();
					} else {
						imagePath = new StringBuffer().append(getString(0, 16))
								.append(" ").append(getString(0, 10))
								.toString();
					}
					nextRound();
				}
			} else {
				// This banner line is added only when currentRound is even before nextTurn.
				if ((currentRound + 1) % 2 != 0)
					infoLine1 = getString(2, 26);
				nextTurn();
			}
		} else {
			//结果未定
			byte otherCount = roundScores[currentSet][currentRound][1 - side];
			byte myMoves = moveCounts[currentSet][side];
			byte otherMoves = moveCounts[currentSet][1 - side];
			if ((otherCount >= 3 || myCount >= 3)
					&& absInt(myCount - otherCount) >= 1) {
				if ((myMoves < boardWidth - 1 && otherMoves < boardWidth - 1)
						|| ((myMoves <= otherMoves || myCount <= otherCount)
						&& (otherMoves <= myMoves || otherCount <= myCount))) {
					if (roundScores[currentSet][currentRound][currentSideIndex()] < 3)
						hintText = getString(2, 23);
					else
						hintText = null;
				} else if (currentSet == boardHeight - 1
						|| (fontData[side] == 1 && myCount >= 3)
						|| (fontData[1 - side] == 1 && otherCount >= 3)) {
					hintText = getString(2, 25);
				} else {
					hintText = getString(2, 24);
				}
			}
			// imagePath is still null only when no game ended. The running score is then shown
			// with the activeCharacter's side first.
			if (imagePath == null) {
				if (activeCharacter.onRight == activeFighter.onRight)
					imagePath = formatRoundScore(
							roundScores[currentSet][currentRound][0],
							roundScores[currentSet][currentRound][1]);
				else
					imagePath = formatRoundScore(
							roundScores[currentSet][currentRound][1],
							roundScores[currentSet][currentRound][0]);
			}
			resetTurnFlags();
		}
		bannerDirty = true;
	}

	/**
	 * Turns the single outcome bit into a scoring call and stamps hitCount for the post-point
	 * pause. Bit 4 is handled before the turnCount test, so the final branch reacts only to bits 1
	 * and 2.
	 */
	private static void updateTurn() {
		hitCount = frameTime;
		if (hasFlag8()) {
			infoLine1 = getString(2, 21);
			recordRound(activeFighter.onRight == activeCharacter.onRight);
		} else if (hasFlag16()) {
			if (turnCount == 1) {
				if (activeCharacter == activeFighter)
					setError(getString(2, 28));
				if (currentLevel == 0) {
					hitZones[2][currentSideIndex()]++;
				} else {
					hitZones[6][currentSideIndex()]++;
				}
			}
			recordRound(ballActive != activeFighter.onRight);
		} else if (hasFlag4()) {
			recordRound(ballActive == activeFighter.onRight);
		} else if (hasFlag32()) {
			recordRound(ballActive != activeFighter.onRight);
		} else if (turnCount <= 1) {
			// Post-increment: the first time currentLevel is 0, so only the message is set and no
			// point is scored; later calls score the point against activeCharacter's side.
			if (currentLevel++ == 0) {
				infoLine1 = getString(2, 21);
			} else {
				hitZones[8][currentSideIndex()]++;
				setError(getString(2, 22));
				recordRound(activeFighter.onRight != activeCharacter.onRight);
			}
			playMusic(2);
		} else if ((actionFlags & (2 | 4 | 1)) != 0) {
			recordRound(ballActive == activeFighter.onRight);
			if (hasFlag2())
				infoLine1 = getString(2, 20);
		}
		activeFighter.stopAction();
		playerSprite.stopAction();
	}

	/**
	 * Unlike the other tryFlag methods, this one still records bit 1 after another outcome, but it
	 * calls updateTurn only when bit 1 is the first.
	 */
	private static void tryFlag1() {
		if (gameState == 5) {
			if (!hasAnyFlag()) {
				actionFlags |= 1;
				updateTurn();
				return;
			} else {
				actionFlags |= 1;
			}
		}
	}

	private static void tryFlag2() {
		if (gameState == 5 && !hasAnyFlag()) {
			actionFlags |= 2;
			updateTurn();
		}
	}

	private static void tryFlag4() {
		if (gameState == 5 && !hasAnyFlag()) {
			actionFlags |= 4;
			updateTurn();
		}
	}

	private static void tryFlag16() {
		if (gameState == 5 && !hasAnyFlag()) {
			actionFlags |= 16;
			updateTurn();
		}
	}

	private static void tryFlag8() {
		if (gameState == 5 && !hasAnyFlag()) {
			actionFlags |= 8;
			updateTurn();
		}
	}

	/**
	 * Draws the ball at most once per frame, just before the first unit, so the ball sits beneath
	 * later units. Nothing is drawn in state 2.
	 */
	private static void drawPendingBackground() {
		if (gameState == 2)
			return;
		if (needsRedraw) {
			if (board.effectTimers[0] == 0)
				board.effectTimers[0] = 2000;
			needsRedraw = false;
			board.draw(screenGraphics);
			board.drawEffects(screenGraphics);
		}
	}

	private static void drawCharacter(Unit unit) {
		drawPendingBackground();
		unit.draw(screenGraphics);
	}

	/**
	 * Draws the unit or units on the side given by flag; with partners, the one with the smaller x
	 * is drawn first.
	 */
	private static void drawBoth(boolean flag) {
		Unit first;
		if ((first = activeFighter).onRight != flag)
			first = playerSprite;
		if (isTitleShown) {
			Unit partner = getPartner(first);
			if (((Hero) first).x < ((Hero) partner).x) {
				drawCharacter(first);
				drawCharacter(partner);
				return;
			} else {
				drawCharacter(partner);
			}
		}
		drawCharacter(first);
	}

	/**
	 * The condition reduces to: in state 5 or 9, either no outcome yet or the ball still
	 * registered. The shadow is drawn first, then the court frame (frame 1 with partners) at x =
	 * 79 - ballScaleX, then the left side and the right side.
	 */
	private static void drawBoard() {
		needsRedraw = (gameState == 5 || gameState == 9)
				&& (!hasAnyFlag() || hasAnyFlag() && containsSprite(board));
		if (needsRedraw)
			board.drawShadow(screenGraphics);
		if (isTitleShown)
			board2.drawFrame(screenGraphics, 1, 79 - ballScaleX, 82, 0, 0, 0);
		else
			board2.drawFrame(screenGraphics, 0, 79 - ballScaleX, 82, 0, 0, 0);
		drawBoth(false);
		drawBoth(true);
	}

	/**
	 * During a rally the controlled fighter serves, tracks or moves, and then one unit per side
	 * plays the ball. After an outcome it waits 30 frames or for a key in mask 49184, removes the
	 * ball, and then either ends the match or starts the next point.
	 */
	private static void updateCharacters() {
		if (!hasAnyFlag()) {
			if (activeFighter.isServing())
				activeFighter.serve(findHeldKey());
			else if (activeFighter.state == 4)
				activeFighter.trackBall(board);
			else
				activeFighter.move(readDirection());
			if (!isTitleShown) {
				if (ballActive == activeFighter.onRight)
					activeFighter.playBall(board);
				else
					playerSprite.playBall(board);
			} else {
				Unit first = null, second = null;
				if (ballActive == activeFighter.onRight) {
					if (((Hero) activeFighter).x < ((Hero) leftButton).x) {
						first = activeFighter;
						second = leftButton;
					} else {
						first = leftButton;
						second = activeFighter;
					}
				} else {
					if (((Hero) playerSprite).x > ((Hero) ballSprite).x) {
						first = playerSprite;
						second = ballSprite;
					} else {
						first = ballSprite;
						second = playerSprite;
					}
				}
				int halfWidth = 40 * 20;
				int boardX = ((Hero) board).x;
				int firstX = ((Hero) first).x;
				boolean useFirst;
				// The first unit is skipped when the ball is more than 800 units past it: to the
				// right for a right-side unit, to the left for a left-side unit.
				if ((first.onRight && firstX + halfWidth < boardX)
						|| (!first.onRight && firstX - halfWidth > boardX))
					useFirst = false;
				else if (first.canReach(board, pointHistory)) {
					int firstReach = pointHistory[0];
					if (second.canReach(board, pointHistory)) {
						if (firstReach > (2)
								&& firstReach > pointHistory[0])
							useFirst = false;
						else
							useFirst = true;
					} else {
						if (second.swingTimer != 0)
							useFirst = false;
						else
							useFirst = true;
					}
				} else {
					if (first.swingTimer != 0)
						useFirst = true;
					else
						useFirst = first.wantsBall;
				}
				// On the first turn of a point the second unit always takes the ball.
				if (useFirst && turnCount <= 1)
					useFirst = false;
				// The unit not chosen still keeps playing if it is mid-swing (swingTimer nonzero).
				if (useFirst) {
					first.playBall(board);
					if (second.swingTimer != 0)
						second.playBall(board);
				} else {
					second.playBall(board);
					if (first.swingTimer != 0)
						first.playBall(board);
				}
			}
		} else {
			if (frameTime - hitCount >= 30 || isKeyPressed(49184)) {
				clearKeyStates();
				if (containsSprite(board))
					unregisterSprite(board);
				if (ballInPlay) {
					infoLine1 = null;
					imagePath = null;
					activeFighter.setMode(7);
					activeFighter.setPose(0, true);
					playerSprite.setMode(7);
					playerSprite.setPose(0, true);
					endRound();
				} else {
					// prepareBattle must run before resetBattle, which places units and sets
					// gameState to 2.
					prepareBattle();
					resetBattle();
				}
			}
		}
	}

	/**
	 * When playerSprite is not on the ball's side, key mask 262144 with activeCharacter in state 1
	 * stops both units and switches to state 10. Otherwise, if activeCharacter is the fighter,
	 * handlePlayerState takes over. Every other case just moves activeFighter.
	 */
	private static void checkEnding() {
		if (playerSprite.onRight != ballActive) {
			if (activeCharacter.state == 1 && isKeyPressed(262144)) {
				activeFighter.stopAction();
				activeFighter.setPose(0, true);
				playerSprite.stopAction();
				playerSprite.setPose(0, true);
				gameState = 10;
				return;
			} else if (activeCharacter == activeFighter) {
				handlePlayerState();
				return;
			}
		}
		activeFighter.move(readDirection());
	}

	/**
	 * Runs one loading step per call and returns progress as bestScore2 * 100 / 46 before
	 * incrementing (step 23 returns 50). Unlisted step numbers only collect garbage. Step 5 opens
	 * "/s0" and steps 9 through 33 read from it until step 33 closes it, so the steps must run in
	 * order. Step 45 returns -1 without advancing.
	 */
	private int loadStep2() {
		switch (bestScore2) {
		default:
			collectGarbage();
			break;
		case 1:
			currentTitle = getString(0, 27);
			hasSaveData = true;
			cursorDY = 0;
			initGame();
			loadLayout(markerX);
			break;
		case 3:
			loadArchive("/d2", false);
			setSheets(2, readBlockNoBuffer(1, false),
					readBlockNoBuffer(5, false));
			closeResource();
			break;
		case 5:
			loadArchive("/s0", true);
			actions[0].load(readBlockNoBuffer(4, false), 0);
			discardBlock(4);
			actions[1].load(readBlockNoBuffer(5, false), 0);
			break;
		case 9:
			currentTitle = getString(0, 28);
			hasSaveData = true;
			boardLayers[0].load(readBlockNoBuffer(6, false), 0);
			break;
		case 17:
			boardLayers[1].load(readBlockNoBuffer(7, false), 0);
			break;
		case 19:
			currentTitle = getString(0, 29);
			hasSaveData = true;
			board2.load(readBlockNoBuffer(9, false), 0);
			discardBlock(9);
			board2.setVariant(choiceValues[4]);
			board2.select(0);
			break;
		case 33:
			defaultFont.load(readBlockNoBuffer(10, false), 0);
			discardBlock(10);
			defaultFont.setRegion(0, 0, -1, -1);
			defaultFont.finishLoad();
			if (loadingLayer == null)
				loadingLayer = new SpriteSheet();
			loadingLayer.load(readBlockNoBuffer(11, false), 0);
			discardBlock(11);
			closeResource();
			break;
		case 35:
			actions[0].load(loadTable(delay), 0);
			if (isTitleShown) {
				actions[0].setSlotCount(2);
				actions[0].load(loadTable(matchLength), 1);
			}
			actions[0].select(0);
			break;
		case 36:
			actions[1].load(loadTable(delay), 0);
			if (isTitleShown) {
				actions[1].setSlotCount(2);
				actions[1].load(loadTable(matchLength), 1);
			}
			actions[1].select(0);
			break;
		case 37:
			boardLayers[0].load(loadTable(opponentIndex), -1);
			if (isTitleShown) {
				boardLayers[0].setSlotCount(2);
				boardLayers[0].load(loadTable(crowdNoise), 1);
			}
			boardLayers[0].select(0);
			break;
		case 38:
			boardLayers[1].load(loadTable(opponentIndex), -1);
			if (isTitleShown) {
				boardLayers[1].setSlotCount(2);
				boardLayers[1].load(loadTable(crowdNoise), 1);
			}
			boardLayers[1].select(0);
			break;
		case 41:
			// Unit and Hero take this canvas as their owner, which is why this method is not
			// static.
			activeFighter = new Unit(this, true, true, 0);
			activeFighter.setRate(90);
			activeFighter.setStats(baseStats[delay]);
			registerSprite((Hero) activeFighter);
			playerSprite = new Unit(this, false, false, 0);
			playerSprite.setRate(90);
			// buildStats subtracts the 81 again, so choiceValues[1] is the bonus row index.
			playerSprite.setStats(buildStats(opponentIndex,
					choiceValues[1] + 81, true));
			playerSprite.setAltStats(buildStats(opponentIndex, choiceValues[1] + 81,
					false));
			registerSprite((Hero) playerSprite);
			allSprites = new Unit[2];
			allSprites[0] = activeFighter;
			allSprites[1] = playerSprite;
			break;
		case 45:
			board = new Hero(this, 6);
			createButtons();
			Graphics graphics;
			// The finished scene is painted into backBuffer, and loadingLayer is drawn once on it
			// and then disposed.
			paintScene(graphics = backBuffer.getGraphics());
			markerX = choiceValues[4];
			loadingLayer.drawFrame(graphics, 0, 0, 26, 0, 0, 0);
			loadingLayer.dispose(true);
			loadingLayer = null;
			graphics.setColor(3055203);
			graphics.fillRect(0, 0, 158, 14);
			loadArchive("/s0", true);
			defaultFont.load(readBlockNoBuffer(10, false), 0);
			defaultFont.drawFrame(graphics, 24, 29, 3, 0, 0, 0);
			discardBlock(10);
			closeResource();
			currentTitle = null;
			return -1;
		}
		int percent = (bestScore2) * 100 / 46;
		bestScore2++;
		return percent;
	}

	/**
	 * Adds row index of the base or alternate table to row level - 81 of the matching bonus table,
	 * then clamps each of the five values to 1..5. Example: 4 + 3 becomes 5, and 1 + (-2) becomes
	 * 1.
	 */
	private static int[] buildStats(int index, int level, boolean isBase) {
		int[] stats = new int[5];
		int[][] source, bonuses;
		if (isBase) {
			source = baseStats;
			bonuses = baseBonuses;
		} else {
			source = altStats;
			bonuses = levelData;
		}
		level -= 81;
		for (int j = 0; j < 5; j++) {
			stats[j] = source[index][j] + bonuses[level][j];
			stats[j] = 1 > stats[j] ? 1 : stats[j];
			stats[j] = 5 > stats[j] ? stats[j] : 5;
		}
		return stats;
	}

	/**
	 * Halts the motion of every unit in allSprites; startAll resumes them.
	 */
	private static void stopAll() {
		for (int i = 0; i < allSprites.length; ++i) {
			allSprites[i].motion.halt();
		}
	}

	private static void startAll() {
		for (int i = 0; i < allSprites.length; ++i) {
			allSprites[i].motion.resume();
		}
	}

	/**
	 * Resolves each index of longLabels or courtIndices through string table 2. It also clears the
	 * selection and sets anchorY to 6 in hard mode, 5 otherwise.
	 */
	private static String[] buildLabels(boolean longForm) {
		String[] names;
		if (longForm)
			names = new String[longLabels.length];
		else
			names = new String[courtIndices.length];
		for (int i = 0; i < names.length; i++)
			names[i] = getString(2, longForm ? longLabels[i]
					: courtIndices[i]);
		selectedIndex = -1;
		anchorY = hardMode ? 6 : 5;
		return names;
	}

}
