/*
 * Draws several menu screens on a fixed-size canvas, runs the frame loop, and turns key events
 * into bitmasks. keyPressed and keyReleased fill static masks, the draw routines read them through
 * isKeyPressed and related helpers, and endFrameKeys clears the per-frame bits. drawStageSelect is
 * a small state machine over levelMap rows. hitPower picks the mode: 2 for browsing, 0 for a
 * choice panel, 1 for a message box chosen by lastTarget. Confirmed choices call buildTree,
 * advanceCursor and transferSaveRecord. drawUpgradeDialog moves the points gathered by
 * calcPendingPoints into bestTime a few at a time, while drawUnitList and drawTreeBranch draw
 * supporting panels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static String[] itemNames;

    public static String[] labels;
    public static int[][] levelData;
    public static String[] hintTexts;
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    private static Command alternateKeyRight;
    private static Command downCommand;
    private static Command okCommand;
    public static final int[] keyMap = {0, 3, 4, 1, 2, 8, 7, 6, 5};
    static Graphics screenGraphics;
    /**
     * Each levelMap cell in drawStageSelect is drawn in a box of this size, and rows sit this far
     * apart vertically.
     */
    private static final int MARKER_WIDTH = 17;
    private static final int MARKER_HEIGHT = 17;
    private static boolean pendingRedraw;
    private static final int Y_MARGIN = 20;
    private static final int X_MARGIN = 20;
    private static final int UFO_BG_HEIGHT = 47;
    public static final int COLOR_WHITE = 10003877;
    private static final int TITLE_HEIGHT = 12;
    private static final int MOSTER_COLOR = 15400704;

    public static int[] colorIndex = new int[6];
    static boolean inputEnabled;
    static int cheatStep;
    private static int[][] charGrid;
    private static int[] boardCells;
    private static boolean busy2;
    private static boolean markerHit;
    private static int comboCount2;
    public static int pressedKeys;
    public static int maxRounds;
    public static int bestCount;
    public static int tickCount;
    public static boolean correctPending;
    public static boolean finished;
    /**
     * Used as an index into itemNames on the stage-select screen, so it must stay below
     * itemNames.length.
     */
    private static byte loadState;
    private static int hintCount;
    private static int endOffset;
    private static int drawCount;
    private static boolean pageVisible;
    /**
     * Chooses the message drawStageSelect shows when hitPower is 1: 0 for the end of the list, 1
     * for a jump that raises cursorX3, 2 for a refused choice, and -1 for none.
     */
    private static int lastTarget;
    /**
     * Index of the first levelMap row shown in the five-row window.
     */
    private static int lastAction;
    private static boolean isServing;
    private static int idleFrames;
    static int cursorY2;
    private static byte[] facing;

    public static int[] pointHistory;
    public static boolean firstTurnDone;
    public static SpriteSheet smallFont;
    private static SpriteSheet fontSet;
    private static int actionIndex;
    private static int bounceY;
    private static int ballX;
    private static int ballY;
    public static int pauseDelay;
    public static int[] choiceValues;
    /**
     * Index of the currently selected levelMap row.
     */
    public static int aimAngle;
    private static Sprite bigSprite;
    private static Sprite activeCursor;
    private static Sprite markerC;
    private static Sprite iconSprite;
    private static int currentLevel2;
    public static int difficulty2;
    public static int[] chosenIds;
    public static int[][] branchTable;
    public static int currentStage;
    public static int slotCount;
    public static boolean repaintRequested;
    public static boolean inTutorial;
    private static String tutorialTitle;
    private static int cursorX3;
    private static int introStep;
    /**
     * Mode of drawStageSelect: 2 browses rows, 0 shows the choice panel, and 1 shows a message
     * box.
     */
    private static int hitPower;
    private static int bestTime;
    public static int[] highScores;
    private static int currentLevel3;
    private static int attemptCount;
    private static int[][] levelMap;
    private static int[][] boardState;
    private static int[][] levelTable;
    private static int[][] bonusTable;
    private static int[][] hintTable;
    private static boolean ballActive;
    private static boolean gameOver;
    private static boolean fieldF;
    public static int bestScore;
    public static int bestRally;
    protected static int ballRow;
    protected static int ballCol;

    private static void drawStageSelect() {
        if (isServing) {
            pointHistory = null;
            // pointHistory is replaced by a new 18-entry array that buildPalette fills from
            // colorIndex, and the array is handed to markerC's sheet. Clearing isServing makes
            // this run only once each time the flag is set.
            pointHistory = new int[18];
            buildPalette(pointHistory, colorIndex);
            markerC.getSheet().applyPalette(pointHistory, 0);
            isServing = false;
        }

        int i = 0;
        // The left soft key is always alternateKeyRight. The right one is okCommand while
        // browsing, downCommand in the other modes, and absent while the refused-choice message is
        // shown.
        Command leftCommand = alternateKeyRight;
        Command rightCommand = null;
        if (hitPower == 2) {
            rightCommand = okCommand;
        } else if (lastTarget != 2) {
            rightCommand = downCommand;
        }

        drawSoftKeys(getString(1, 145), leftCommand, rightCommand);


        screenGraphics.setColor(36306);
        screenGraphics.drawRect(X_MARGIN - 10, Y_MARGIN, UFO_BG_HEIGHT - 22, UFO_BG_HEIGHT - 17);
        screenGraphics.fillRect(-2, 60, UFO_BG_HEIGHT - 2, TITLE_HEIGHT - 2);
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(X_MARGIN - 10 + 1, Y_MARGIN + 1, UFO_BG_HEIGHT - 23, UFO_BG_HEIGHT - 17 - 1);
        // A currentLevel2 of -1 selects the markerC portrait, and any other value selects
        // iconSprite.
        if (currentLevel2 == -1) {
            markerC.draw(screenGraphics, X_MARGIN + 3, UFO_BG_HEIGHT, 0, 0, 0);

        } else {
            iconSprite.draw(screenGraphics, X_MARGIN + 3, UFO_BG_HEIGHT, 0, 0, 0);
        }
        screenGraphics.setColor(36306);
        screenGraphics.fillRect(0, 58, X_MARGIN + 28, 53);
        smallFont.selectPalette(0);
        smallFont.drawString(screenGraphics, tutorialTitle, 3, 60, 20);


        screenGraphics.setColor(10003877);
        screenGraphics.fillRect(1, 68, X_MARGIN + 28 - 2, 40);
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(3, 69, X_MARGIN + 8, TITLE_HEIGHT - 4);
        smallFont.drawString(screenGraphics, itemNames[loadState], 4, 70, 20);

        screenGraphics.fillRect(3, 79, X_MARGIN + 19, TITLE_HEIGHT - 5);
        smallFont.drawString(screenGraphics, getString(1, 97) + ":" + pointsToLevel(bestTime), 4, 80, 20);
        screenGraphics.fillRect(3, 89, X_MARGIN + 21, TITLE_HEIGHT + 3);
        smallFont.drawString(screenGraphics, getString(1, 98), 4, 90, 20);

        screenGraphics.setColor(MOSTER_COLOR);
        // The bar is 36 px at cursorX3 100 and shrinks in proportion, so 50 gives 18 px.
        screenGraphics.fillRect(4, 97, (X_MARGIN + 16) * cursorX3 / 100, 5);

        screenGraphics.setColor(10003877);
        screenGraphics.setColor(36306);
        screenGraphics.drawRect(X_MARGIN + 29, Y_MARGIN + 10, UFO_BG_HEIGHT + 29, 90);
        screenGraphics.setColor(COLOR_WHITE);
        screenGraphics.fillRect(X_MARGIN + 30, Y_MARGIN + 11, UFO_BG_HEIGHT + 28, 89);

        bigSprite.draw(screenGraphics, 87, 122, 0, 0, 0, true);
        // Positions are compared as row*3+column, which assumes three cells per row. When the
        // selection is at or behind the reached point (hintCount, drawCount), it snaps forward to
        // the next cell. For example, hintCount 4, drawCount 0, aimAngle 4 and introStep 0 give 12
        // <= 12, so introStep becomes 1. After the last column, drawCount wraps to -1, and
        // hintCount 51 wraps to 0.
        if (aimAngle * 3 + introStep <= hintCount * 3 + drawCount) {
            if (drawCount == 2) {
                drawCount = -1;
                if (hintCount == 51) {
                    hintCount = 0;
                }
            }
            introStep = drawCount + 1;
            aimAngle = hintCount;
            if (aimAngle >= lastAction + 5) {
                // The window jumps so that the selected row is on top, unless fewer than five rows
                // follow lastAction, in which case it wraps to 0. With 20 rows, lastAction 0 and
                // aimAngle 5, lastAction becomes 5.
                lastAction = lastAction <= levelMap.length - 1 - 5 ? aimAngle : 0;
            }

        }

        // at most five rows are visible at once
        int rows = levelMap.length - lastAction < 5 ? levelMap.length - lastAction : 5;
        for (int i2 = lastAction; i2 < lastAction + rows; ++i2) {
            // Top edge of the row on screen, 33 + 17 per row below lastAction, so the third
            // visible row starts at y 67.
            int n = Y_MARGIN + 2 + 11 + (i2 - lastAction) * (MARKER_HEIGHT);
            for (int i3 = 0; i3 < levelMap[i2].length; ++i3) {
                // The selected row gets one fill, cells at or before the reached linear position
                // get a second, and cells not yet reached get a third.
                if (i2 == aimAngle) {
                    screenGraphics.setColor(36306);
                } else if (i2 * 3 + i3 <= hintCount * 3 + drawCount) {
                    screenGraphics.setColor(0);
                } else {
                    screenGraphics.setColor(5723991);
                }
                screenGraphics.fillRect(X_MARGIN + 54 + i3 * (MARKER_WIDTH) - 1, n - 1, MARKER_WIDTH, MARKER_HEIGHT);
                screenGraphics.setColor(10003877);
                screenGraphics.drawRect(X_MARGIN + 54 + i3 * (MARKER_WIDTH) - 1, n - 1, MARKER_WIDTH, MARKER_HEIGHT);
                // A negative value marks an empty cell with no icon. Values 0 to 3 use frame 10,
                // 13 uses frame 9, and anything else uses frame 11.
                if (levelMap[i2][i3] >= 0) {
                    int n2 = X_MARGIN + 54 + i3 * (MARKER_WIDTH);
                    int n3 = n;
                    if (levelMap[i2][i3] < 4) {
                        fontSet.drawFrame(screenGraphics, 10, n2, n3, 0, 0, 0);
                    } else if (levelMap[i2][i3] == 13) {
                        fontSet.drawFrame(screenGraphics, 9, n2, n3, 0, 0, 0);
                    } else {
                        fontSet.drawFrame(screenGraphics, 11, n2, n3, 0, 0, 0);
                    }
                }
            }
            // The suffix string after the row number depends on (row+1)%10. Number 11 takes the
            // same string as 1 and 21, and anything not ending in 1, 2 or 3 takes string 102.
            if ((i2 + 1) % 10 == 1) {
                smallFont.drawString(screenGraphics, new StringBuffer().append(i2 + 1).append(getString(1, 99)).toString(), 53, n + 2, 20);
            } else if ((i2 + 1) % 10 == 2) {
                smallFont.drawString(screenGraphics, new StringBuffer().append(i2 + 1).append(getString(1, 100)).toString(), 53, n + 2, 20);
            } else if ((i2 + 1) % 10 == 3) {
                smallFont.drawString(screenGraphics, new StringBuffer().append(i2 + 1).append(getString(1, 101)).toString(), 53, n + 2, 20);
            } else {
                smallFont.drawString(screenGraphics, new StringBuffer().append(i2 + 1).append(getString(1, 102)).toString(), 53, n + 2, 20);
            }
            smallFont.drawString(screenGraphics, getString(1, 33), 53, n + 2 + TITLE_HEIGHT - 4, 20);
        }


        screenGraphics.setColor(16776960);

        // Outline around the whole selected row, placed with the same y formula as the cells.
        screenGraphics.drawRect(50, Y_MARGIN + 2 + 11 + (aimAngle - lastAction) * (MARKER_HEIGHT) - 1, 74, MARKER_HEIGHT);
        if (hitPower == 1) {
            String s = null;
            if (lastTarget == 0) {
                s = getString(1, 136);
            } else if (lastTarget == 1) {
                s = getString(1, 140);
            } else {
                s = getString(1, 139);
            }
            // The first call is placed at x 129, y 161, past the 128-wide box drawn next. Its
            // return value times 9 is kept as the text height. The box is then centred in 160 px,
            // so a return of 3 gives a height of 27 and a top of (160-43)/2 = 58.
            SpriteSheet.wrapHeight = smallFont.drawWrapped(screenGraphics, s, 129, 161, 16) * 9;
            int n3 = (160 - (SpriteSheet.wrapHeight + 16)) / 2;
            screenGraphics.setColor(36306);
            screenGraphics.fillRect(0, n3, 128, SpriteSheet.wrapHeight + 12 + 4);
            screenGraphics.setColor(5723991);
            screenGraphics.fillRect(0, n3 + 1, 128, SpriteSheet.wrapHeight + 12 + 4 - 2);
            smallFont.drawWrapped(screenGraphics, s, 64, n3 + (SpriteSheet.wrapHeight + 12 + 4) / 2, 3);
        }
        if (hitPower == 2) {
            // Mask 2304 is the num-8 bit or the DOWN game action. It opens the end-of-list message
            // when the reached row is the last one, and the jump message otherwise.
            if (isKeyPressed(2304)) {
                if (hintCount == levelMap.length - 1) {
                    lastTarget = 0;
                } else {
                    lastTarget = 1;
                }
                hitPower = 1;
            }
            // Mask 49184 is soft key 32768, FIRE or num-5. While browsing, it opens the choice
            // panel with its first option selected.
            if (isKeyPressed(49184)) {
                hitPower = 0;
                introStep = 0;
                return;
            }
        }
        if (hitPower == 0) {
            screenGraphics.setColor(36306);
            screenGraphics.fillRect(0, 60, 128, 40);
            screenGraphics.setColor(5723991);
            screenGraphics.drawLine(0, 59, 128, 59);
            screenGraphics.drawLine(0, 100, 128, 100);
            String s2 = getString(1, 6);
            String n3 = null;
            int i4 = 0;
            // Scans the first three cells of the selected row. Values 0 to 3 replace the default
            // label in s2, and values 4 to 12 fill n3. i4 keeps the column of the last match.
            for (int i3 = 0; i3 < 3; ++i3) {
                if (levelMap[aimAngle][i3] >= 0 && levelMap[aimAngle][i3] < 4) {
                    s2 = getString(1, 158 + levelMap[aimAngle][i3]);
                    i4 = i3;
                }
                if (levelMap[aimAngle][i3] >= 4 && levelMap[aimAngle][i3] < 13) {
                    n3 = getString(1, 158 + levelMap[aimAngle][i3]);
                    i4 = i3;
                }
            }
            // With no second-category item the panel has one fixed option, and introStep points at
            // the matched column. Otherwise UP/num-2 moves to option 0 and DOWN/num-8 moves to the
            // column i4.
            if (n3 == null) {
                activeCursor.draw(screenGraphics, 20, 78, 0, 0, 0, true);
                smallFont.drawString(screenGraphics, s2, 30, 75, 20);
                introStep = i4;
            } else {
                if (isKeyPressed(2304)) {
                    introStep = i4;
                } else if (isKeyPressed(1028)) {
                    introStep = 0;
                }
                smallFont.drawString(screenGraphics, s2, 30, 67, 20);
                smallFont.drawString(screenGraphics, n3, 30, 87, 20);
                activeCursor.draw(screenGraphics, 20, introStep == 0 ? 70 : 90, 0, 0, 0, true);
            }
        }

        // Mask 65536 is the other soft key. It always clears lastTarget. While browsing it sets
        // pauseDelay to 24 and leaves; in any other mode it returns to browsing.
        if (isKeyPressed(65536)) {
            lastTarget = -1;
            if (hitPower == 2) {
                pauseDelay = 24;
                return;
            } else {
                hitPower = 2;
            }
        } else if (isKeyPressed(49184)) {
            if (hitPower == 2) {
                // While browsing, confirm opens the message mode only when the cell at introStep
                // is not empty.
                if (levelMap[aimAngle][introStep] >= 0) {
                    hitPower = 1;
                }
                if (introStep == -1) {
                    hitPower = 0;
                    return;
                }
            } else if (hitPower == 0) {
                hitPower = 2;
                if (introStep == 0) {//選択した時
                    if (hintCount >= levelMap.length - 1) {
                        hintCount = 0;
                    }
                    pauseDelay = 28;
                } else {
                    int i5 = levelMap[aimAngle][introStep];
                    // pointsToLevel falls as bestTime grows, so a result above the item's column-2
                    // value means too few points. That case shows the refusal message and leaves
                    // the cursor where it is.
                    if (pointsToLevel(bestTime) > hintTable[i5][2]) {
                        hitPower = 1;
                        lastTarget = 2;
                        return;
                    }
                    // Item ids 0 to 3 set correctPending and ids 4 to 12 set finished. Column 3 of
                    // the item's hintTable row picks the buildTree layout.
                    if (i5 < 4 && i5 >= 0) {
                        correctPending = true;
                    }
                    if (i5 < 13 && i5 > 3) {
                        finished = true;
                    }
                    currentLevel3 = levelMap[aimAngle][introStep];
                    buildTree(hintTable[currentLevel3][3]);

                }
                advanceCursor(rows);
                // introStep -1 and drawCount -1 make the snap check at the top of the next call
                // resync the selection to the first cell of the reached row.
                introStep = -1;
                drawCount = -1;
                transferSaveRecord(true, 1);
                return;

            } else if (lastTarget == 1) {
                hintCount = aimAngle;
                // Rows skipped past endOffset are counted, with a floor of 0. reduceProgress gets
                // -250 per row, which adds 25 per row to cursorX3. For example, hintCount 6 and
                // endOffset 4 give 3 rows, -750, and +75 capped at 100.
                int n2 = hintCount - endOffset + 1;
                if (n2 <= 0) {
                    n2 = 0;
                }
                reduceProgress(-250 * n2);
                advanceCursor(rows);
                lastTarget = -1;
                hitPower = 2;
                return;

            } else if (lastTarget == 0) {
                boolean b2 = true;
                // pageVisible makes the next advanceCursor return before scrolling, so the list
                // stays at the top row that was just reset.
                pageVisible = b2;
                hitPower = 2;
                aimAngle = 0;
                hintCount = 0;
                drawCount = -1;
                introStep = 0;
                lastTarget = -1;
                lastAction = 0;
                return;
            } else if (lastTarget == 2) {
                lastTarget = -1;
                hitPower = 2;
            }
        }
    }

    /**
     * At the last row, it opens the end-of-list message unless pageVisible is set. Otherwise it
     * moves to the next row, but only after option 0 or a jump, and sets hintCount to the new row.
     * pageVisible is consumed once. Scrolling then moves the window one row when the selection
     * leaves it, wrapping to 0 near the end. With rows 5, lastAction 0 and aimAngle 5, lastAction
     * becomes 1.
     */
    private static void advanceCursor(int rows) {
        if (aimAngle >= levelMap.length - 1) {
            if (!pageVisible) {
                lastTarget = 0;
                hitPower = 1;
            }
        } else {
            if (introStep == 0 || lastTarget == 1) {
                aimAngle++;
            }
            hintCount = aimAngle;
        }
        if (pageVisible) {
            pageVisible = false;
            return;
        }
        if (aimAngle >= lastAction + rows) {
            lastAction = lastAction <= levelMap.length - 1 - rows ? lastAction + 1 : 0;
        }
    }

    /**
     * Types 2 and 5 start at stage 1 with 4 slots. Type 3 sets 8 slots and keeps currentStage. Any
     * other type keeps both values. chosenIds then receives the order 0, 1, 2 and so on, so it
     * must hold at least slotCount entries.
     */
    private static void buildTree(int type) {
        switch (type) {
            default:
                break;
            case 2:
            case 5:
                currentStage = 1;
                slotCount = 4;
                break;
            case 3:
                slotCount = 8;
                break;
        }
        for (int slot = 0; slot < slotCount; slot++) {
            chosenIds[slot] = slot;
        }
        difficulty2 = 0;
        enterScore();
        repaintRequested = true;
    }

    /**
     * Reads columns 6, 4 and 1 of the current item's hintTable row. The first two pick rows of
     * levelTable and boardState, which are indexed by attemptCount. choiceValues needs at least
     * five entries.
     */
    private static void updateDrawParams() {
        choiceValues[1] = levelTable[hintTable[currentLevel3][6]][attemptCount];
        choiceValues[2] = boardState[hintTable[currentLevel3][4]][attemptCount] - 2;
        choiceValues[4] = hintTable[currentLevel3][1];
    }

    private static void drawUpgradeDialog() {
        drawSoftKeys(getString(1, 72), alternateKeyRight, null);
        screenGraphics.setColor(36306);
        screenGraphics.fillRect(X_MARGIN - 3, TITLE_HEIGHT + 6, UFO_BG_HEIGHT * 2 - 4, UFO_BG_HEIGHT - 2);
        smallFont.selectPalette(0);
        smallFont.drawString(screenGraphics, tutorialTitle, X_MARGIN, TITLE_HEIGHT + 8, 20);


        screenGraphics.setColor(10003877);
        screenGraphics.fillRect(X_MARGIN + 1 - 3, TITLE_HEIGHT + 16, UFO_BG_HEIGHT * 2 - 6, 33);
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(X_MARGIN + 1 - 2, TITLE_HEIGHT + 17, UFO_BG_HEIGHT * 2 - 8, TITLE_HEIGHT - 4);
        smallFont.drawString(screenGraphics, new StringBuffer().append(getString(1, 103)).append(idleFrames).toString(), X_MARGIN, TITLE_HEIGHT + 17 + 1, 20);
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(X_MARGIN + 1 - 2, 40, UFO_BG_HEIGHT * 2 - 8, TITLE_HEIGHT - 2);
        screenGraphics.setColor(10003877);
        screenGraphics.fillRect(X_MARGIN + 1 - 1, 41, UFO_BG_HEIGHT * 2 - 10, TITLE_HEIGHT - 4);
        screenGraphics.setColor(36306);
        // The bar shows progress inside the current level. Levels fall as points rise, so level-1
        // has the higher threshold. With bestTime 200: level 89, points 194, levelPoints 201, a
        // length of 7, and a width of 6*80/7 = 68 px.
        int level = pointsToLevel(bestTime);
        int points = levelToPoints(level);
        int levelPoints = levelToPoints(level - 1);
        int levelPointsLength = levelPoints - points;
        int n5 = 0;
        if (levelPointsLength != 0) {
            n5 = (bestTime - points) * 80 / levelPointsLength;
        }
        screenGraphics.fillRect(X_MARGIN + 1 - 1, 42, n5, 6);
        // Pending points move into bestTime 3 per frame while more than 6 remain, and the rest
        // moves at once. Starting from 10, the frames add 3, then 3, then 4.
        if (idleFrames - 3 > 3) {
            bestTime += 3;
            idleFrames -= 3;
        } else {
            bestTime += idleFrames;
            idleFrames = 0;
        }
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(X_MARGIN + 1 - 2, 53, UFO_BG_HEIGHT * 2 - 8, TITLE_HEIGHT - 4);

        smallFont.drawString(screenGraphics, new StringBuffer().append(getString(1, 97)).append(": ").append(pointsToLevel(bestTime)).toString(), X_MARGIN, 55, 20);
        drawUnitList(X_MARGIN, 80);
        smallFont.drawString(screenGraphics, getString(1, 60), X_MARGIN + 4, 75, 20);
        // Confirm with soft key, FIRE or num-5 adds any points still being counted, saves the
        // record and starts the next level.
        if (isKeyPressed(49184)) {
            bestTime += idleFrames;
            idleFrames = 0;
            resetAll();
            transferSaveRecord(true, 1);
            startLevel();
        }
    }

    /**
     * Sums the first attemptCount entries of the bonusTable row picked by column 7 of the item.
     * bestTime is raised only around transferSaveRecord, so that call sees the total, while
     * drawUpgradeDialog starts from the old value and adds the points frame by frame.
     */
    private static void calcPendingPoints() {
        pauseDelay = 23;
        idleFrames = 0;
        for (int i = 0; i < attemptCount; ++i) {
            idleFrames += bonusTable[hintTable[currentLevel3][7]][i];
        }
        bestTime += idleFrames;
        repaintRequested = true;
        transferSaveRecord(true, 1);
        bestTime -= idleFrames;
    }

    /**
     * The value is scaled only in the tutorial and for a Hero whose kind is 0. The factor runs
     * from 30% at cursorX3 0 to 100% at cursorX3 100, so 200 at cursorX3 50 becomes 130. Any unit
     * passed while inTutorial must be a Hero, or the cast fails.
     */
    public static int applyHeroBonus(int value, Unit unit) {
        int result = value;
        if (inTutorial && ((Hero) unit).kind == 0) {
            result = value * (30 + cursorX3 * 70 / 100) / 100;
        }
        return result;
    }

    private static void reduceProgress(int i) {
        // The input is scaled by a tenth, truncating toward zero, and subtracted, then cursorX3 is
        // clamped to 0..100 and saved. A positive argument lowers cursorX3 and a negative one
        // raises it, and -5 changes nothing.
        int n2 = 100 * i / 1000;
        cursorX3 -= n2;
        if (cursorX3 < 0) {
            cursorX3 = 0;
        } else if (cursorX3 > 100) {
            cursorX3 = 100;
        }
        transferSaveRecord(true, 1);
    }

    /**
     * Piecewise linear and decreasing. 0 to 120 maps to 150..100, 120 to 460 to 100..50, 460 to
     * 1360 to 50..10, and 1360 to 2960 to 10..3. Beyond that it falls 2 per 3000, with a floor of
     * 1. For example, 800 gives 50 - 13600/900 = 35.
     */
    private static int pointsToLevel(int days) {
        int result = 0;
        if (days > 2960) {
            result = 3 - (days - 2960) * 2 / 3000;
        } else if (days > 1360) {
            result = 10 - (days - 1360) * 7 / 1600;
        } else if (days > 460) {
            result = 50 - (days - 460) * 40 / 900;
        } else if (days > 120) {
            result = 100 - (days - 120) * 50 / 340;
        } else {
            result = 150 - (days - 0) * 50 / 120;
        }
        if (result > 0) {
            return result;
        }
        return 1;
    }

    /**
     * Inverse of pointsToLevel, with level clamped to at least 1. Integer division makes the round
     * trip inexact: level 35 gives 797, and 797 maps back to 36. Levels above 150 give negative
     * values.
     */
    private static int levelToPoints(int level) {
        if (level <= 0) {
            level = 1;
        }
        int result = 0;
        if (level >= 100) {
            result = (150 - level) * 120 / 50;
        } else if (level >= 50) {
            result = 120 + (100 - level) * 340 / 50;
        } else if (level >= 10) {
            result = 460 + (50 - level) * 900 / 40;
        } else if (level >= 3) {
            result = 1360 + (10 - level) * 1600 / 7;
        } else if (level >= 1) {
            result = 2960 + (3 - level) * 3000 / 2;
        }
        return result;
    }

    private static void drawUnitList(int offX, int offY) {
        int x = offX;
        int y = offY;

        // Each hintTexts entry gets a 9 px row inside the box. highScores must have at least as
        // many entries as hintTexts.
        int height = 9 * hintTexts.length + 3;
        screenGraphics.setColor(36306);
        screenGraphics.fillRect(x, y, 85, height);
        screenGraphics.setColor(10003877);
        screenGraphics.fillRect(x + 1, y + 1, 83, height - 2);
        screenGraphics.setColor(36306);
        screenGraphics.fillRect(x, y - 10, 70, 10);
        screenGraphics.setColor(10003877);
        screenGraphics.fillRect(x + 1, y - 10 + 1, 68, 10);
        screenGraphics.setColor(5723991);
        screenGraphics.fillRect(x + 2, y - 10 + 2, 65, 9);
        int n6 = 0;
        for (int i = 0; i < hintTexts.length; ++i) {
            screenGraphics.setColor(5723991);
            screenGraphics.fillRect(x + 2, y + 9 * i + 2, 81, TITLE_HEIGHT - 4);
            smallFont.drawString(screenGraphics, hintTexts[i], x + 3, y + 9 * i + 4, 20);

            int n3 = x + 2 + 85 - 4 - 30 - 2;
            screenGraphics.setColor(36306);

            // Five pips per row, filled for indices below highScores[i] and outlined otherwise.
            // The number is drawn with anchor 24, TOP|RIGHT, so it ends just left of the pips.
            for (int j = 0; j < 5; ++j) {
                screenGraphics.setColor(173055);
                if (highScores[i] <= j) {
                    screenGraphics.drawRect(n3 + j * 6, y + 9 * i + 3, 4, 5);
                } else {
                    screenGraphics.fillRect(n3 + j * 6, y + 9 * i + 3, 5, 6);
                }
            }
            smallFont.drawString(screenGraphics, getString(1, 104) + highScores[i], n3 - 1, y + 9 * i + 4, 24);
        }
    }

    /**
     * Draws one level of a bracket and recurses to the next level, stopping once n2 passes the
     * last row of branchTable. Rows are read in pairs, so each row needs an even length. Pair
     * spacing is pointShare/(length-1): length 8 with pointShare 70 gives 10 px.
     */
    private static void drawTreeBranch(int startX, int startY, int timeShare, int pointShare, int[][] branchTable, int n2, int selectedColor, int unselectedColor) {
        int n3 = startY;
        int n4 = selectedColor;
        int n5 = selectedColor;
        if (n2 > branchTable.length - 1) {
            return;
        }
        int n6 = pointShare / (branchTable[n2].length - 1);
        for (int i = 0; i < branchTable[n2].length; i += 2) {
            // The larger entry of a pair is drawn in unselectedColor and the smaller in
            // selectedColor. Equal entries keep the colours from the previous pair.
            if (branchTable[n2][i] > branchTable[n2][i + 1]) {
                n4 = unselectedColor;
                n5 = selectedColor;
            } else if (branchTable[n2][i] < branchTable[n2][i + 1]) {
                n4 = selectedColor;
                n5 = unselectedColor;
            }
            screenGraphics.setColor(n4);
            screenGraphics.drawLine(startX, n3, startX + timeShare, n3);
            screenGraphics.drawLine(startX + timeShare, n3, startX + timeShare, n3 + n6 / 2);
            n3 += n6;
            screenGraphics.setColor(n5);
            screenGraphics.drawLine(startX, n3, startX + timeShare, n3);
            screenGraphics.drawLine(startX + timeShare, n3, startX + timeShare, n3 - n6 / 2);
            // The index followed at this level is difficulty2 halved once per level, so
            // difficulty2 6 gives index 3 at level 1.
            int n7 = difficulty2 / (1 << n2);
            // On the level before currentStage, boardCells receives the right-end midpoint of the
            // pair holding the followed index.
            if (n2 == currentStage - 1 && ((i == n7 && n4 == unselectedColor) || (i + 1 == n7 && n5 == unselectedColor))) {
                boardCells[0] = startX + timeShare;
                boardCells[1] = n3 - n6 / 2;
            }
            // While busy2 is set, the followed pair at currentStage is traced as comboCount2
            // grows. The trace runs horizontally for timeShare px, then vertically up to half the
            // spacing. markerHit is set when the upper line reaches the midpoint.
            if (busy2 && n2 == currentStage && (i == n7 || i + 1 == n7)) {
                screenGraphics.setColor(16776960);
                if (comboCount2 < timeShare) {
                    screenGraphics.drawLine(startX, n3, startX + comboCount2, n3);
                } else {
                    int n8 = (comboCount2 - timeShare < n6 / 2) ? (comboCount2 - timeShare) : (n6 / 2);
                    screenGraphics.drawLine(startX, n3, startX + timeShare, n3);
                    screenGraphics.drawLine(startX + timeShare, n3, startX + timeShare, n3 - n8);
                }
                if (comboCount2 < timeShare) {
                    screenGraphics.drawLine(startX, n3 - n6, startX + comboCount2, n3 - n6);
                } else {
                    int n9 = (comboCount2 - timeShare < n6 / 2) ? (comboCount2 - timeShare) : (n6 / 2);
                    screenGraphics.drawLine(startX, n3 - n6, startX + timeShare, n3 - n6);
                    screenGraphics.drawLine(startX + timeShare, n3 - n6, startX + timeShare, n3 - n6 + n9);
                    if (n9 == n6 / 2) {
                        markerHit = true;
                    }
                }
            }
            n3 += n6;
        }
        // A single-pair row also gets a closing line to the right at the pair's midpoint.
        if (branchTable[n2].length == 2) {
            screenGraphics.setColor((n4 == n5) ? selectedColor : unselectedColor);
            screenGraphics.drawLine(startX + timeShare, n3 - n6 * 3 / 2, startX + timeShare * 2, n3 - n6 * 3 / 2);
        }
        // The next level starts one timeShare to the right and half a spacing lower, using the
        // static branchTable rather than the argument. comboCount2 goes up once for each level
        // drawn.
        drawTreeBranch(startX + timeShare, startY + n6 / 2, timeShare, pointShare - n6, GameCanvas.branchTable, n2 + 1, selectedColor, unselectedColor);
        ++comboCount2;
    }

    private static void drawSelectHint(int x, int y) {
        // Centres a 19x8 box on x and draws string 96 with anchor 17, TOP|HCENTER, at its middle.
        int startX = x - 8 + 1 - 1;
        int startY = y - 4;
        screenGraphics.setColor(16776960);
        screenGraphics.drawRect(startX, startY, 19, 8);
        screenGraphics.setColor(7144709);
        screenGraphics.fillRect(startX + 1, startY + 1, 18, 7);
        smallFont.drawString(screenGraphics, getString(1, 96), startX + 9 + 1, startY + 2, 17);
    }

    public final void run() {
        // Each pass repaints and waits for the paint to finish, then spins with yields until 100
        // ms have passed since it started, which caps the loop at about 10 frames per second. A
        // negative elapsed time, from a clock moving backwards, ends the wait early.
        while (firstTurnDone) {
            final long currentTimeMillis = System.currentTimeMillis();
            ((Canvas) this).repaint();
            ((Canvas) this).serviceRepaints();

            long n2;
            do {
                n2 = System.currentTimeMillis() - currentTimeMillis;
                Thread.yield();
            } while (n2 >= 0L && n2 < 100);
        }

        GloftTO2007.quit();
    }

    protected final void keyReleased(int n) {
        // Codes -202 and -203 leave the other key state intact. Any other code wipes all four
        // masks first.
        if (-202 != n && -203 != n) {
            clearKeyStates();
        }
        final int keyToMask = keyToMask(n);
        if ((bounceY & keyToMask) != 0) {
            ballY |= keyToMask;
        }
        // ballX collects this frame's releases, and endFrameKeys later removes them from the held
        // mask.
        ballX |= keyToMask;
    }

    protected final void keyPressed(int n) {
        if (-202 != n && -203 != n) {
            clearKeyStates();
        }
        final int keyToMask = keyToMask(n);
        // actionIndex holds keys pressed in this frame, and bounceY holds keys still down.
        actionIndex |= keyToMask;
        bounceY |= keyToMask;
    }

    private static void clearKeyStates() {
        actionIndex = 0;
        bounceY = 0;
        ballX = 0;
        ballY = 0;
    }

    /**
     * Call after each frame's input is read. It drops released keys from the held mask and clears
     * the per-frame masks.
     */
    private static void endFrameKeys() {
        bounceY &= ~ballX;
        actionIndex = 0;
        ballX = 0;
        ballY = 0;
    }

    private static boolean isAnyHeld(final int n) {
        // True for a key that is held or that was pressed in this frame.
        if (((bounceY | actionIndex) & n) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyHeld(final int n) {
        if ((bounceY & n) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean isKeyPressed(final int n) {
        if ((actionIndex & n) != 0x0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(final int n) {
        if ((ballY & n) != 0x0) {
            return true;
        }
        return false;
    }

    private static boolean hasKeyPressed() {
        if (actionIndex != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Digit codes 48 to 57 are the standard KEY_NUM0 to KEY_NUM9 and map to bits 1 to 512.
     * -21/-202 and -22/-203 map to the soft-key bits 32768 and 65536. Other codes go through
     * getGameAction, and -10 yields no bit.
     */
    private int keyToMask(final int n) {
        switch (n) {
            case -10: {
                return 0;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case -202:
            case -21: {
                return 32768;
            }
            case -203:
            case -22: {
                return 65536;
            }
            default: {
                // UP, LEFT, DOWN, RIGHT and FIRE each set their matching digit bit (2, 4, 8, 6, 5)
                // plus a bit of their own. A mask such as 2304 therefore matches either num-8 or
                // DOWN.
                switch (((Canvas) this).getGameAction(n)) {
                    case 1: {
                        return 4 | 1024;
                    }
                    case 2: {
                        return 16 | 4096;
                    }
                    case 6: {
                        return 256 | 2048;
                    }
                    case 5: {
                        return 64 | 8192;
                    }
                    case 8: {
                        return 32 | 16384;
                    }
                    default: {
                        return 0;
                    }
                }
            }
        }
    }
}
