/*
 * Runs the match screen of a tennis game: each frame updateMatchScreen reads input, steps the
 * rally or tutorial, draws the court, messages and HUD, and moves between match states. Scoring
 * lives in shared static arrays: gameScores indexed [set][game][side], setsWon, and stats columns
 * where 0 is the player and 1 the opponent. Opening the pause menu stores matchState in
 * savedMatchState and sets state 9, which makes updateMatchScreen hand each frame to
 * updatePauseMenu until a resume restores the saved state. Confirmation dialogs use dialogId, with
 * -1 meaning none open, and are answered through updateDialog.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * -1 means no confirmation dialog is open; updatePauseMenu handles ids 24, 25, 34 and 35 and
     * resets this to -1 once the dialog is answered.
     */
    public static int dialogId = -1;
    public static String[] textTable;
    public static int[][] skinColors;
    public static int[][] kitColors;
    public static int[][] courtData;
    public static String[] nameList;
    public static int difficulty = 4;
    public static int[][] valueGrid;
    private static Command resultRightCommand;
    private static Command resultLeftCommand;
    private static Command menuLeftCommand;
    private static Command backCommand;
    private static Command spareCommand;
    private static Command pauseCommand;
    /**
     * Blank-labelled command assigned to a soft key slot to leave that key with no visible action.
     */
    private static Command emptyCommand = new Command(" ", Command.SCREEN, 1);
    private static Command extraCommand;
    static Graphics graphics;
    public static boolean optionEnabled = false;
    /**
     * The shown info text id is infoTextBase + infoPage, and infoPage runs from 0 to infoLastPage
     * before wrapping back to 0.
     */
    private static int infoPage;
    private static int infoTitle;
    private static int infoLastPage;
    private static int infoTextBase;
    static boolean cheatsEnabled;
    private static int[] scratchValues;
    private static int auxCounter;
    public static int totalSetsWon;
    public static int totalSetsLost;
    public static int totalWinners;
    public static int totalMatches;
    private static int lossCount;
    private static int delayTicks;
    private static int flashTicks;
    private static int scrollOffset;
    private static int menuTop;
    private static int menuBottom;
    private static Object[] resources;
    public static int[] setTally;
    private static Thread thread;
    public static int frameCounter;
    private static int lastKey;
    private static int keyHold;
    public static SpriteSheet font;
    private static SpriteSheet smallFont;
    static SpriteSheet iconFont;
    private static int courtLeft;
    private static int courtTop;
    private static int courtRight;
    private static int courtBottom;
    /**
     * The pause code treats 35 as the training screen and switches to 5 or 22 when a match or
     * training is left.
     */
    public static int gameState;
    public static int matchType;
    public static int[] matchSettings;
    public static final int[] baseOffsets;
    public static int currentTrack;
    public static int menuIndex;
    public static String[] menuItems;
    private static int rallyCount;
    private static int shotCount;
    private static Sprite effectSprite;
    private static Sprite shadowSprite;
    private static int bonusPoints;
    public static int playerSkin;
    public static int partnerSkin;
    public static int bracketPosition;
    public static int[][] bracketScores;
    public static int round;
    public static int menuCursor;
    public static boolean redraw;
    public static boolean pauseRequested;
    public static boolean careerMode;
    private static int replayTimer;
    private static int resetCount;
    private static int messageTimer;
    private static int hudTimer;
    private static int exitTimer;
    public static int[][] directionTable;
    public static final int[] zoneY;
    public static final int[] zoneX;
    private static String gameMessage;
    private static int gameMessageTicks;
    public static int[] pauseActions;
    public static int[] shortPauseActions;
    public static int[] careerPauseActions;
    static boolean showingInfo;
    private static int menuItemCount;
    private static int stickDirection;
    private static int ballStartX;
    private static int ballStartY;
    private static int zoneRow;
    private static int zoneColumn;
    static boolean showHud;
    private static Player opponent;
    private static Player partner;
    private static Player opponentPartner;
    private static int serveRotation;
    private static Player[] players;
    private static boolean firstServerSide;
    private static Player server;
    /**
     * States used here: 2 rally, 5 tutorial update with hints, 7 results and stats, 8 end screen,
     * 9 paused.
     */
    public static int matchState;
    /**
     * Holds matchState while the pause menu is up so that resuming can restore it.
     */
    private static int savedMatchState;
    private static int stickY;
    private static int stickX;
    private static int restartPoint;
    private static int stickFlags;
    private static int stickStartFrame;
    private static int zoneMinX;
    private static int zoneMaxY;
    private static int zoneMaxX;
    private static int zoneMinY;
    private static int[] roundTally;
    /**
     * Indexed [set][game][side]; resetMatch clears 3 sets of 100 games each, so gameIndex has to
     * stay below 100.
     */
    private static byte[][][] gameScores;
    private static byte[][] setScores;
    /**
     * Index 0 holds the player's sets and index 1 the opponent's; every win or loss test compares
     * the two.
     */
    public static byte[] setsWon;
    private static int gameIndex;
    private static int setIndex;
    private static int pointCounter;
    public static boolean matchOver;
    private static String hintText;
    private static String tutorialText;
    private static String flashText;
    private static int flashStartFrame;
    private static Image background;
    private static boolean newMatch;
    private static Command leftSoftCommand;
    private static Command rightSoftCommand;
    /**
     * While nonzero, pausing is refused and tutorial and hint banners are hidden.
     */
    private static int inputLock;
    /**
     * Rows 0 to 8 with a player and an opponent column; drawStats shows row 1 as a percentage of
     * row 0, row 8 directly, and rows 2 and 6 summed.
     */
    private static int[][] stats;
    private static int savedTrainingState;
    protected static boolean courtReady;
    protected static int cameraY;
    protected static int cameraX;
    protected static int drawLayer;
    protected static int loadStage;
    protected static Image courtImage;
    protected static Entity ball;
    protected static Player player;
    protected static boolean doubles;
    public static SpriteSheet[] sprites;
    public static SpriteSheet markerSprite;
    public static int rankPoints;
    public static int prizeMoney;
    public static int seedNumber;

    // Draws and handles the pause menu, its info pages and its confirmation dialogs.
    private static int updatePauseMenu() {
        // Top of a list of 12-pixel rows centred on the 160-pixel screen; with 5 items it is (160
        // - 60) / 2 = 50.
        int top = (160 - 12 * menuItemCount) / 2;
        // Stays -1 except on the training screen, where 35 is returned every frame the menu is
        // handled.
        int result = -1;
        if (dialogId == -1) {
            int selection;
            if (showingInfo) {
                String text = getText(1, infoTextBase + infoPage);
                // measure the text off screen to size the box
                int textHeight = font.drawWrapped(graphics, text, 129, 161, 126, 16) * 9 + 3;
                graphics.setColor(36306);
                // Centres the box and raises it 18 pixels; with a height of 39 it gives (160 - 39)
                // / 2 - 18 = 42.
                int boxY = (160 - textHeight) / 2 - 18;
                graphics.fillRect(0, boxY, 128, 12 + textHeight + 1);
                graphics.setColor(5723991);
                graphics.fillRect(1, boxY + 1, 126, 12 + textHeight - 1);
                graphics.setColor(36306);
                graphics.drawLine(0, boxY + 12, 128, boxY + 12);
                font.setPalette(0);
                font.drawString(graphics, getText(1, infoTitle), 64, boxY + 6 + 3, 3);
                font.drawWrapped(graphics, text, 64, boxY + 12 + 1 + 2, 126, 17);
                // The info set based at 171 keeps action 6 and clears the right soft key; the
                // other set keeps action 3, so the info case runs on every frame the text is
                // shown.
                if (infoTextBase == 171) {
                    selection = 6;
                    rightSoftCommand = emptyCommand;
                } else {
                    selection = 3;
                }
            } else {
                for (int item = 0; item < menuItemCount; item++) {
                    int itemY = top + item * 12;
                    if (item == menuIndex) {
                        graphics.setColor(4050);
                        graphics.fillRect(9, itemY, 110, 12);
                        graphics.setColor(36306);
                        graphics.fillRect(11, itemY + 2, 106, 8);
                    } else {
                        graphics.setColor(10003877);
                        graphics.fillRect(9, itemY, 110, 12);
                    }
                    if (item != menuItemCount - 1 && item != menuIndex) {
                        graphics.setColor(5723991);
                        graphics.drawLine(9, itemY + 12 - 1, 118, itemY + 12 - 1);
                    }
                    font.setPalette(0);
                    // The item whose text equals string 5 of table 2 is a toggle, drawn as string
                    // 88 or 89 of table 1 depending on optionEnabled.
                    if (menuItems[item].compareTo(getText(2, 5)) == 0) {
                        font.drawString(graphics, optionEnabled ? getText(1, 88) : getText(1, 89), 64, itemY + 6 + 2, 3);
                    } else {
                        font.drawString(graphics, menuItems[item], 64, itemY + 6 + 2, 3);
                    }
                }
                selection = selectMenuItem(false, null, backCommand);
                // Only the list loaded by action 2 has three items, so length 3 identifies that
                // submenu.
                if (menuItems.length == 3) {
                    if (selection >= 0) {
                        selection = shortPauseActions[selection];
                    } else if (selection == -2) {
                        selection = 7;
                    }
                } else if (selection >= 0) {
                    // Raw indices are mapped through action tables so that the same action codes
                    // work for every menu layout.
                    selection = careerMode ? careerPauseActions[selection] : pauseActions[selection];
                }
            }
            if (gameState == 35) {
                result = 35;
            }
            switch (selection) {
                case -2:
                case 0:
                    // Resuming restores the saved state into training or the match, then clears
                    // keys and state so the closing press is not read again.
                    if (gameState == 35) {
                        savedTrainingState = savedMatchState;
                        resumeTraining();
                    } else {
                        matchState = savedMatchState;
                        resumeMatch();
                    }
                    clearKeys();
                    resetState();
                    redraw = true;
                    break;
                case 1:
                    // Career matches ask through dialog 34, everything else through dialog 24; the
                    // answer is handled in the dialog branch below.
                    if (careerMode && gameState != 35) {
                        dialogId = 34;
                    } else {
                        dialogId = 24;
                    }
                    redraw = true;
                    closeMenu();
                    break;
                case 2:
                    // Switches to the three-item list made from strings 5 to 7 of table 2; the
                    // guard stops it reloading when that list is already shown.
                    if (menuItemCount > 3) {
                        menuItems = loadStrings(2, 5, 7);
                        menuIndex = 0;
                        menuItemCount = 3;
                    }
                    redraw = true;
                    break;
                case 3:
                case 6:
                    // The first press opens the info pages and later presses step through them,
                    // wrapping after infoLastPage; base 120 shows texts 120 to 123 under title 91.
                    if (isKeyPressed(49184)) {
                        if (showingInfo) {
                            if (infoPage >= infoLastPage) {
                                infoPage = 0;
                            } else {
                                infoPage++;
                            }
                        } else {
                            showingInfo = true;
                            infoPage = 0;
                            if (selection == 3) {
                                infoTextBase = 120;
                                infoTitle = 91;
                                infoLastPage = 3;
                            } else {
                                infoTextBase = 171;
                                infoTitle = 92;
                                infoLastPage = 0;
                            }
                        }
                        redraw = true;
                        break;
                    }
                    // Key mask 65536 closes the info pages and returns to the list.
                    if (isKeyPressed(65536)) {
                        infoPage = 0;
                        showingInfo = false;
                        redraw = true;
                    }
                    break;
                case 4:
                    dialogId = 25;
                    redraw = true;
                    break;
                case 5:
                    if (isKeyPressed(49184)) {
                        optionEnabled = !optionEnabled;
                        redraw = true;
                    }
                    break;
                case 7:
                    menuItems = pauseMenuItems(careerMode);
                    menuItemCount = menuItems.length;
                    // Places the cursor on item 3 of the career list or item 2 of the normal list
                    // after the full menu is restored.
                    if (careerMode) {
                        menuIndex = 3;
                    } else {
                        menuIndex = 2;
                    }
                    redraw = true;
                    break;
                case 50:
                    // Opens dialog 35 from a match and dialog 24 from training.
                    if (gameState != 35) {
                        dialogId = 35;
                    } else {
                        dialogId = 24;
                    }
                    redraw = true;
                    closeMenu();
                    break;
                default:
                    // No recognised action was taken this frame, so the menu is not drawn again.
                    redraw = false;
                    break;
            }
            // The menu branch always returns here, so a dialog opened this frame is first handled
            // on the next frame.
            return result;
        }
        if (dialogId != -1) {
            // An answer of 0 dismisses the dialog and 1 confirms it; any other value leaves it
            // open.
            int answer = updateDialog(dialogId);
            if (answer == 0) {
                dialogId = -1;
                redraw = true;
            } else if (answer == 1) {
                if (dialogId == 25) {
                    // Dialog 25 stops music with track 0 and then exits the application.
                    playMusic(0);
                    GloftTO2007.exitGame();
                } else if (35 == dialogId || 24 == dialogId || 34 == dialogId) {
                    if (gameState == 35) {
                        leaveTraining();
                    } else {
                        leaveMatch();
                    }
                    // Goes to state 5 unless the dialog was 35, or it was a career game on the
                    // training screen with menuIndex 2; those cases restart from restartPoint and
                    // go to state 22, so dialog 24 outside career goes to 5.
                    if (35 != dialogId && (!careerMode || gameState != 35 || menuIndex != 2)) {
                        gameState = 5;
                        resetState();
                    } else {
                        restartFrom(restartPoint);
                        menuCursor = 0;
                        // The loss is counted and saved only when leaving a match, not training.
                        if (gameState != 35) {
                            // leaving a match counts as a loss
                            lossCount++;
                            saveProgress(true, 1);
                        }
                        gameState = 22;
                    }
                }
                // A confirmed dialog always closes, and keys are cleared so the confirming press
                // does not reach the next screen.
                dialogId = -1;
                clearKeys();
            }
        }
        return -1;
    }

    /**
     * State 9 routes updateMatchScreen into updatePauseMenu; pauseMatch is called before the menu
     * is built.
     */
    private static void openPauseMenu() {
        savedMatchState = matchState;
        matchState = 9;
        pauseMatch();
        leftSoftCommand = menuLeftCommand;
        rightSoftCommand = backCommand;
        openMenu(1, pauseMenuItems(careerMode), null, null);
    }

    /**
     * Fills the whole screen, then picks a heading by comparing sets won; a tie gets the second
     * heading.
     */
    private static void drawMatchEnd() {
        graphics.setColor(2567742);
        graphics.fillRect(0, 0, 128, 160);
        font.setPalette(0);
        if (setsWon[0] > setsWon[1]) {
            font.drawString(graphics, getText(2, 13), 64, 70, 1);
            font.drawWrapped(graphics, getText(2, 15), 64, 80, 124, 1);
            return;
        }
        font.drawString(graphics, getText(2, 14), 64, 70, 1);
        font.drawWrapped(graphics, getText(2, 15), 64, 80, 124, 1);
    }

    /**
     * resetMatch sets the player as server, so player must exist before this runs; beginMatch is
     * called only after the scores are cleared.
     */
    private static void startNewMatch() {
        resetState();
        rightSoftCommand = pauseCommand;
        leftSoftCommand = emptyCommand;
        resetMatch();
        beginMatch();
    }

    /**
     * Compares the two sides of set 0 for games 0 through gameIndex, with a tie counted for side
     * 1; scores (3,1), (2,3), (1,1) with gameIndex 2 give a tally of [1, 2].
     */
    private static void countSetWins(int[] tally) {
        tally[0] = 0;
        tally[1] = 0;
        for (int game = 0; game <= gameIndex; game++) {
            if (gameScores[0][game][0] > gameScores[0][game][1]) {
                tally[0]++;
            } else {
                tally[1]++;
            }
        }
    }

    // A label may hold two parts split by "|": the first is drawn at the top left, the second at the bottom right.
    private static void drawStatLabel(String label, int x, int y, int width, int height) {
        int split;
        // A result of 0, meaning a label that starts with "|", is drawn whole as a single line.
        if ((split = label.indexOf("|")) > 0) {
            // For a height of 18 the quarter is 4, so the first part sits 4 pixels down and the
            // second 13 pixels down.
            int quarter = height >> 2;
            font.drawString(graphics, label.substring(0, split), x + 3, y + quarter, 6);
            font.drawString(graphics, label.substring(split + 1), x + width - 3, y + (height - quarter) - 1, 10);
            return;
        }
        font.drawString(graphics, label, x + 3, y + (height >> 1), 6);
    }

    /**
     * Assigns the soft keys, fills setTally, and draws four rows of player and opponent values,
     * the rows spaced 20 pixels apart from y 50.
     */
    private static void drawStats() {
        rightSoftCommand = backCommand;
        leftSoftCommand = emptyCommand;
        countSetWins(setTally);
        int opponentGames = 0;
        int playerGames = 0;
        // Game totals only cover the first 6 games of each of the 3 sets.
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 6; game++) {
                opponentGames += gameScores[set][game][1];
                playerGames += gameScores[set][game][0];
            }
        }
        graphics.setColor(10003877);
        graphics.fillRect(6, 26, 118, 107);
        graphics.setColor(7144709);
        graphics.fillRect(71, 31, 51, 14);
        font.drawString(graphics, getText(0, 11), 81, 35, 17);
        font.drawString(graphics, getText(0, 10), 110, 35, 17);
        String[] labels = loadStrings(2, 9, 12);
        for (int row = 0; row < 4; row++) {
            graphics.setColor(5723991);
            graphics.fillRect(8, 50 + 20 * row, 59, 18);
            graphics.setColor(36306);
            graphics.fillRect(71, 50 + 20 * row, 51, 18);
            drawStatLabel(labels[row], 8, 50 + 20 * row + 2, 59, 18);
            String playerValue;
            String opponentValue;
            if (row == 0) {
                playerValue = percent(stats[1][0], stats[0][0]);
                opponentValue = percent(stats[1][1], stats[0][1]);
            } else if (row == 1) {
                playerValue = Integer.toString(stats[8][0]);
                opponentValue = Integer.toString(stats[8][1]);
            } else if (row == 2) {
                playerValue = new StringBuffer().append("").append(stats[2][0] + stats[6][0]).toString();
                opponentValue = new StringBuffer().append("").append(stats[2][1] + stats[6][1]).toString();
            } else {
                playerValue = new StringBuffer().append("").append(playerGames).toString();
                opponentValue = new StringBuffer().append("").append(opponentGames).toString();
            }
            font.drawString(graphics, playerValue, 82, 50 + 20 * row + 7, 17);
            font.drawString(graphics, opponentValue, 110, 50 + 20 * row + 7, 17);
        }
    }

    /**
     * Integer division truncates the value, so 7 of 9 shows "77%"; a zero total shows "-" rather
     * than dividing.
     */
    private static String percent(int part, int total) {
        if (total == 0) {
            return "-";
        }
        return new StringBuffer().append(part * 100 / total).append("%").toString();
    }

    /**
     * Stops the match and enters results state 7; a win stops music with -1 and plays sound 3, and
     * a tie is treated like a loss and plays sound 4.
     */
    private static void showResults() {
        leftSoftCommand = emptyCommand;
        rightSoftCommand = backCommand;
        stopMatch();
        matchState = 7;
        if (setsWon[0] > setsWon[1]) {
            playMusic(-1);
            playSound(3);
            return;
        }
        playSound(4);
    }

    /**
     * Clears every player's animation and resets the players array before a new match begins, then
     * sets rally state 2 and marks the court ready.
     */
    private static void resetCourt() {
        player.animation.setAnimation(null, 0, -1);
        opponent.animation.setAnimation(null, 0, -1);
        if (doubles) {
            partner.animation.setAnimation(null, 0, -1);
            opponentPartner.animation.setAnimation(null, 0, -1);
        }
        for (int index = 0; index < players.length; index++) {
            players[index].reset();
        }
        background = null;
        startNewMatch();
        matchState = 2;
        resetState();
        courtReady = true;
    }

    /**
     * Needs an instance because each Player is built with this canvas; loadCourt runs first and
     * resetCourt last.
     */
    private void setupPlayers() {
        loadCourt();
        if (doubles) {
            // The partner takes the player's skin and kit colours, while the opponent's partner is
            // coloured from partnerSkin and matchSettings[1] + 81.
            partner = new Player(this, false, true, 1);
            partner.setAngle(90);
            partner.setSkinColors(skinColors[playerSkin]);
            partner.setKitColors(kitColors[playerSkin]);
            addEntity((Entity) partner);
            opponentPartner = new Player(this, false, false, 1);
            opponentPartner.setAngle(90);
            opponentPartner.setSkinColors(teamColors(partnerSkin, matchSettings[1] + 81, true));
            opponentPartner.setKitColors(teamColors(partnerSkin, matchSettings[1] + 81, false));
            addEntity((Entity) opponentPartner);
            // Order 0 player, 1 opponent, 2 partner, 3 opponent partner; player and opponent must
            // already exist when this array is built.
            players = new Player[4];
            players[0] = player;
            players[1] = opponent;
            players[2] = partner;
            players[3] = opponentPartner;
        }
        resetCourt();
    }

    private static boolean isPausePressed() {
        // Key mask 32768 or the pauseRequested flag pause the game, except while inputLock is set.
        if (inputLock == 0 && (isKeyPressed(32768) || pauseRequested)) {
            return true;
        }
        return false;
    }

    // Draws the small direction pad in the corner that shows the current stick input.
    private static void drawStickIndicator() {
        // Nothing is drawn until a stick input has set stickStartFrame.
        if (stickStartFrame == 0) {
            return;
        }
        // The indicator hides 36 frames after the input started, or when neither flag bit 0x02 nor
        // 0x10 is set.
        if (frameCounter - stickStartFrame >= 36 || (stickFlags & 0x12) == 0) {
            stickDirection = 0;
        }
        if (stickDirection != 0) {
            int limitedX;
            // Components beyond ±500 count as 0 for drawing.
            if (abs(limitedX = stickX) > 500) {
                limitedX = 0;
            }
            int limitedY;
            if (abs(limitedY = stickY) > 500) {
                limitedY = 0;
            }
            // Scales ±500 down to at most ±7 pixels, since 500 * 14 / 1000 = 7.
            int offsetX = limitedX * 14 / 1000;
            int offsetY = limitedY * 14 / 1000;
            // Flag bit 2 enforces an offset of at least 6 pixels; a zero component is not above 0,
            // so it becomes -6.
            if ((stickFlags & 2) != 0) {
                if (abs(offsetX) < 6) {
                    offsetX = 6 * (limitedX > 0 ? 1 : -1);
                }
                if (abs(offsetY) < 6) {
                    offsetY = 6 * (limitedY > 0 ? 1 : -1);
                }
            }
            // The box colour depends on matchSettings[4], which can be 0, 1 or anything else.
            if (matchSettings[4] == 0) {
                graphics.setColor(14113589);
            } else if (matchSettings[4] == 1) {
                graphics.setColor(3705526);
            } else {
                graphics.setColor(7978536);
            }
            graphics.fillRect(103, 2, 20, 20);
            graphics.setColor(16777215);
            graphics.drawRect(103, 2, 20, 20);
            // Directions 1, 3, 5 and 7 get a full-width bar; 4 runs from the knob to the right
            // edge and 6 from the left edge to the knob.
            if (stickDirection != 1 && stickDirection != 3 && stickDirection != 5 && stickDirection != 7) {
                if (stickDirection == 4) {
                    graphics.fillRect(113 - offsetX, 10 - offsetY, 10 + offsetX, 5);
                } else if (stickDirection == 6) {
                    graphics.fillRect(103, 10 - offsetY, 10 - offsetX, 5);
                }
            } else {
                graphics.fillRect(103, 10 - offsetY, 20, 5);
            }
            // Directions 2, 3, 4 and 6 get a full-height bar; 5 runs from the knob down and 7 from
            // the top down to it.
            if (stickDirection != 2 && stickDirection != 3 && stickDirection != 4 && stickDirection != 6) {
                if (stickDirection == 5) {
                    graphics.fillRect(111 - offsetX, 12 - offsetY, 5, 10 + offsetY);
                } else if (stickDirection == 7) {
                    graphics.fillRect(111 - offsetX, 2, 5, 10 - offsetY);
                }
            } else {
                graphics.fillRect(111 - offsetX, 2, 5, 20);
            }
            graphics.setColor(79, 90, 90);
            graphics.fillArc(113, 12, 7, 7, 0, 360);
        }
    }

    private static void updateStickZone(int x, int y) {
        // Acts only when x lies within the zone's column range widened by 500 while the Y stick is
        // small, or y lies within the row range while the X stick is small.
        if (x >= zoneX[zoneMinX] - 500 && x <= zoneX[zoneMaxX] + 500 && abs(stickY) <= 500
                || y >= zoneY[zoneMinY] - 500 && y <= zoneY[zoneMaxY] + 500 && abs(stickX) <= 500) {
            int row = -1;
            int column = -1;
            // Both stick components within ±500 select directionTable[zoneRow][zoneColumn]; a
            // small Y only gives 1 and a large Y gives 2.
            if (abs(stickY) <= 500) {
                column = zoneColumn;
            }
            if (column != -1) {
                if (abs(stickX) <= 500) {
                    row = zoneRow;
                }
                if (row != -1) {
                    stickDirection = directionTable[row][column];
                } else {
                    stickDirection = 1;
                }
            } else {
                stickDirection = 2;
            }
            // Records where the ball was when the direction was chosen.
            ballStartX = ball.x;
            ballStartY = ball.y;
        }
    }

    /**
     * Returns -1 normally, 5 to leave from the end screen, 15 once results are confirmed in a
     * bracket or career, or the pause menu's result while paused.
     */
    private static int updateMatchScreen() {
        rightSoftCommand = emptyCommand;
        leftSoftCommand = emptyCommand;
        int result = -1;
        if (matchState != 9) {
            handleInput();
        }
        // Player control only runs while the player's animation is idle during a rally or
        // tutorial.
        if (!player.animation.busy && (matchState == 2 || matchState == 5)) {
            updatePlayerControl();
        }
        // With cheats on, key masks 128 and 512 force a 3-1 win or a 1-3 loss and jump straight to
        // the results.
        if (cheatsEnabled && isKeyPressed(128)) {
            setsWon[0] = 3;
            setsWon[1] = 1;
            gameScores[0][gameIndex][0] = 3;
            gameScores[1][gameIndex][0] = 1;
            showResults();
        }
        if (cheatsEnabled && isKeyPressed(512)) {
            setsWon[0] = 1;
            setsWon[1] = 3;
            gameScores[0][gameIndex][0] = 1;
            gameScores[1][gameIndex][0] = 3;
            showResults();
        }
        if (matchState == 2) {
            redraw = true;
            leftSoftCommand = emptyCommand;
            rightSoftCommand = pauseCommand;
            updateRally();
        } else if (matchState == 5) {
            redraw = true;
            updateTutorial();
            leftSoftCommand = emptyCommand;
            if (tutorialText == null && hintText == null) {
                rightSoftCommand = pauseCommand;
            } else {
                rightSoftCommand = backCommand;
            }
        } else if (matchState == 8) {
            if (isKeyPressed(65536)) {
                result = 5;
            } else if (isKeyPressed(49184)) {
                startNewMatch();
            }
        } else if (matchState == 7) {
            redraw = true;
            // Match types 2 and 3 go to the end screen when the key is pressed; type 4 or career
            // mode records the result in the bracket.
            if (matchType != 3 && matchType != 2) {
                if (matchType == 4 || careerMode) {
                    if (!isRoundCleared(round)) {
                        markRoundCleared(round);
                    }
                    countSetWins(roundTally);
                    // The slot halves each round: bracketPosition 5 in round 1 gives slot 2, and
                    // otherSide(slot) gives the opponent's slot.
                    int slot = bracketPosition >> round;
                    bracketScores[round][slot] = roundTally[0];
                    bracketScores[round][otherSide(slot)] = roundTally[1];
                    // Bracket scores are rewritten every frame until the key is pressed; a win
                    // then advances the round, with non-career progress saved only before round 3.
                    if (isKeyPressed(49184)) {
                        if (setsWon[0] > setsWon[1]) {
                            round++;
                            if (!careerMode && round < 3) {
                                saveProgress(true, 2);
                            }
                        }
                        if (careerMode) {
                            totalSetsWon += setsWon[0];
                            totalSetsLost += setsWon[1];
                            totalWinners += stats[2][0] + stats[6][0];
                            if (setsWon[0] < setsWon[1]) {
                                lossCount++;
                            }
                            saveProgress(true, 1);
                        }
                        result = 15;
                    }
                }
            } else if (isKeyPressed(49184)) {
                leftSoftCommand = resultLeftCommand;
                rightSoftCommand = resultRightCommand;
                matchState = 8;
            }
        }
        // Keeps the camera between 0 and 26 because the court image is drawn at -cameraX.
        if (cameraX > 26) {
            cameraX = 26;
        } else if (cameraX < 0) {
            cameraX = 0;
        }
        // The court is only drawn in states 2, 5, 7 and 9 with redraw set; state 8 draws the end
        // screen instead.
        if (matchState != 2 && matchState != 5 && matchState != 7 && matchState != 9 || !redraw) {
            if (matchState == 8) {
                drawMatchEnd();
                leftSoftCommand = resultLeftCommand;
                rightSoftCommand = resultRightCommand;
            }
        } else {
            graphics.drawImage(courtImage, -cameraX, 0, 0);
            drawLayer = 0;
            drawCourtObjects();
            // In player state 1, a label is drawn 30 pixels above the player and marker frame 15
            // is drawn 20 pixels above.
            if (player.state == 1) {
                font.setPalette(1);
                font.drawString(graphics, getText(0, 11), player.position[0], player.position[1] - 30, 3);
                font.setPalette(0);
                markerSprite.drawFrame(graphics, 15, player.position[0], player.position[1] - 20, 0, 0, 0);
            }
            if (matchState == 2 || matchState == 5) {
                // The banner lasts gameMessageTicks drawn frames, uses a palette chosen by who
                // leads the current game, and can be dismissed by key.
                if (gameMessage != null && gameMessageTicks > 0) {
                    graphics.setColor(36306);
                    graphics.fillRect(0, 68, 128, 15);
                    if (gameScores[setIndex][gameIndex][0] > gameScores[setIndex][gameIndex][1]) {
                        font.setPalette(0);
                    } else {
                        font.setPalette(1);
                    }
                    font.drawString(graphics, gameMessage, 64, 73, 17);
                    font.setPalette(0);
                    gameMessageTicks--;
                    if (gameMessageTicks <= 0) {
                        gameMessage = null;
                    }
                    if (isKeyPressed(49184)) {
                        gameMessage = null;
                    }
                }
                drawMessages();
                drawStickIndicator();
                if (showHud) {
                    drawHud();
                }
            }
        }
        // While paused, the HUD is drawn over the last frame and the pause menu's result is
        // returned early, skipping the stats and pause checks.
        if (matchState == 9) {
            rightSoftCommand = backCommand;
            leftSoftCommand = menuLeftCommand;
            redraw = false;
            drawHud();
            return updatePauseMenu();
        }
        if (matchState == 7) {
            drawStats();
        }
        // Pausing is only possible during a rally or tutorial.
        if ((matchState == 2 || matchState == 5) && isPausePressed()) {
            openPauseMenu();
        }
        return result;
    }

    public static int getMatchState() {
        return matchState;
    }

    private static void resetPointCounter() {
        pointCounter = 0;
    }

    private static void nextGame() {
        // Service passes to whichever of player and opponent is not on the current server's side.
        gameIndex++;
        if (server.side == player.side) {
            server = opponent;
        } else {
            server = player;
        }
        if (doubles) {
            serveRotation = 0;
            int turn;
            // in doubles the partners serve every third and fourth game
            if ((turn = gameIndex % 4) == 2 || turn == 3) {
                server = partnerOf(server);
            }
        }
        server.serving = true;
        resetPointCounter();
    }

    private static void nextSet() {
        // nextGame runs first so service switches; its gameIndex increment is then replaced by 0
        // for the new set.
        nextGame();
        setIndex++;
        gameIndex = 0;
    }

    private static void finishMatch() {
        matchOver = true;
    }

    private static void resetMatch() {
        // Clears all 9 stat rows, 3 sets of 100 games and the set counts; the player serves first
        // and firstServerSide records that side.
        for (int stat = 0; stat < 9; stat++) {
            stats[stat][0] = 0;
            stats[stat][1] = 0;
        }
        newMatch = true;
        restartPoint = 0;
        setIndex = 0;
        gameIndex = 0;
        matchOver = false;
        for (int set = 0; set < 3; set++) {
            for (int game = 0; game < 100; game++) {
                gameScores[set][game][0] = 0;
                gameScores[set][game][1] = 0;
            }
            setScores[set][0] = 0;
            setScores[set][1] = 0;
        }
        setsWon[0] = 0;
        setsWon[1] = 0;
        server = player;
        firstServerSide = server.side;
        resetPointCounter();
    }

    private static void drawMessages() {
        // Flash text stays for 10 frames from flashStartFrame while the ball is dead, then is
        // cleared.
        if (flashText != null && isBallDead()) {
            if (frameCounter - flashStartFrame < 10) {
                graphics.setColor(36306);
                graphics.fillRect(0, 68, 128, 15);
                font.drawString(graphics, flashText, 64, 73, 17);
            } else {
                flashStartFrame = 0;
                flashText = null;
            }
        }
        // Hints appear only in tutorial state 5 with a dead ball, no flash and no input lock; the
        // tutorial text is drawn after the hint in the same banner, so it covers it.
        if (matchState == 5 && isBallDead() && flashText == null && inputLock == 0) {
            if (hintText != null) {
                graphics.setColor(36306);
                graphics.fillRect(0, 68, 128, 15);
                font.drawString(graphics, hintText, 64, 73, 17);
            }
            if (tutorialText != null) {
                graphics.setColor(36306);
                graphics.fillRect(0, 68, 128, 15);
                font.drawString(graphics, tutorialText, 64, 73, 17);
            }
        }
    }
}
