/*
 * Runs a set of per-frame setup screens on a 128-pixel-wide canvas: name entry, a new/continue
 * menu, a save confirmation with a score panel, and a preset editor. Each screen method is meant
 * to be called once per repaint. It first reads pending keys through isKeyPressed bitmasks and
 * updates the shared static state, and many branches return at that point without drawing.
 * Otherwise it paints into the shared screenGraphics. The screens share aimAngle as the
 * highlighted row, plus playerName and the leftSoftKey/rightSoftKey pair, so a screen that hands
 * over to another resets the values it relies on. Screen changes happen by writing pauseDelay or
 * by calling startLevel, finishLevel and similar methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    public static String[] itemNames;
    public static String[] labels;
    public static int[][] altStats;
    public static int[][] levelData;

    public static String[] hintTexts;
    public static int speedLevel = 4;

    public static int[][] cellLayout;

    private static Command EXIT_COMMAND;
    private static Command MENU_COMMAND;
    private static Command upCommand;
    private static Command downCommand;
    private static Command alternateKeyRight;
    /**
     * Its label is a single space, so assigning it to a soft key shows an empty key where no
     * action is offered.
     */
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    static Graphics screenGraphics;
    private static boolean captureOnPaint;

    public static int[][] colorTable;
    public static int[] colorIndex = new int[6];

    /**
     * Maps each row of the preset editor's right-hand box to an index into colorTable and
     * colorIndex; for example, row 0 edits slot 2.
     */
    private static int[] slotOrder = {2, 0, 1, 3};
    /**
     * Character codes laid out as rows and columns for name entry; '{' acts as the delete key, and
     * the cursor skips spaces (code 32).
     */
    private static int[][] charGrid;
    /**
     * animFrame is the row and animDelay the column of the name-entry cursor inside charGrid.
     */
    private static int animFrame;
    private static int animDelay;
    /**
     * Each row holds the current choice in [0] and the number of choices in [1]; the preset editor
     * cycles [0] through 0..[1]-1.
     */
    private static byte[][] keyMap2;
    private static boolean inSetup;
    public static int pressedKeys;
    public static int maxRounds;
    public static int bestCount;
    public static int gamesWon;
    public static int tickCount;
    private static byte firstChoice;
    private static byte opponentSide;
    private static int hintCount;
    static int cursorY2;

    public static int frameTime;

    public static SpriteSheet smallFont;
    private static SpriteSheet fontSet;
    private static SpriteSheet cardRenderer;
    public static SpriteSheet activeActor;

    public static int pauseDelay;
    public static int[] choiceValues;
    public static int difficulty;
    /**
     * Index of the highlighted row on the menu and preset screens; the menu only uses 0 and 1.
     */
    public static int aimAngle;
    private static Sprite activeCursor;
    private static Sprite secondCursor;
    private static Sprite markerC;

    public static int selectedLevel;
    private static boolean confirmed2;
    public static int difficulty2;

    public static int[] chosenIds;

    public static boolean repaintRequested;

    public static boolean inTutorial;
    public static int currentStage;

    /**
     * Name typed on the entry screen, at most 6 characters; on confirm it is padded with spaces to
     * exactly 6.
     */
    private static String playerName;

    private static int bestTime;

    public static int[] highScores;

    private static boolean ballActive;

    private static Command leftSoftKey;
    private static Command rightSoftKey;
    private static boolean needsRedraw;
    private static boolean hasSave;
    private static boolean gameOver;
    protected static boolean showingMenu;

    /**
     * Draws the entry grid and handles keys in the same call, so each frame both paints and reacts
     * to one key state.
     */
    private static void drawNameScreen() { // name entry
        drawDialog(getString(1, 141), null, null);
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(22, 24, 80, 11);
        smallFont.setStyle(0);
        smallFont.drawString(screenGraphics, getString(1, 141), 64, 30, 3); //标题名
        // 显示名字输入状态
        if(playerName.length() >= 6){
            // A yellow frame around the name box signals that all 6 characters are used.
            screenGraphics.setColor(0xfff000);
        }
        else{
            screenGraphics.setColor(0x8dd2);
        }
        screenGraphics.fillRect(39, 40, 50, 11); //名字框

        screenGraphics.setColor(0x98a5a5);

        screenGraphics.fillRect(40, 41,  48, 9); //名字框 name box

        smallFont.setStyle(0);
        smallFont.drawString(screenGraphics, playerName, 64, 47, 3); //输入的名字
        // Character width and line height (plus 1) place both the grid glyphs and the cursor
        // frame, so the two always line up.
        int ci = smallFont.charWidth(0); //字宽
        int dL = smallFont.charHeight(0) + 1; // 行高
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(22, 56, 85, 59); //文字表格
        screenGraphics.setColor(0x575757);
        screenGraphics.fillRect(23, 57, 83, 57); //文字表格
        screenGraphics.fillRect(0, 116, 128, 8); //显示输入的状态框
        // With frameTime counting up, the prompt is visible for 6 frames out of every 12, which
        // makes it blink.
        if (frameTime % 12 < 6) {//闪烁提示
            smallFont.drawString(screenGraphics, getString(1, 157), 62, 117, 17);
        }

        for (int i = 0; i < charGrid.length; i++) { //遍历所有行
            for (int j = 0; j < charGrid[i].length; j++) { // 遍历所有列
                smallFont.drawString(screenGraphics, String.valueOf((char) charGrid[i][j]), 27 + j * ci, 60 + i * dL + 1, 20);
            }
        }
        // Once the name is full, the cursor frame is hidden and direction keys are ignored; only
        // back, confirm and select still act.
        if(playerName.length() < 6){
            drawFrame(0xfff000, 25 + animDelay * ci - 1, 58 + animFrame * dL + 1, ci + 1, dL - 1 - 2);

            // moveValue stays -1 when no direction key is down; moveCursor is then called again
            // while it returns 32, so the cursor never stops on a space.
            int moveValue = -1;
            if (isKeyPressed(1028)) {
                moveValue = 1028;
            } else if (isKeyPressed(2304)) {
                moveValue = 2304;
            } else if (isKeyPressed(4112)) {
                moveValue = 4112;
            } else if (isKeyPressed(8256)) {
                moveValue = 8256;
            }
            // 跳过空格
            while (moveCursor(moveValue) == 32) {}
        }
        // With a full name, back clears it so typing can start over. With a shorter name, back
        // leaves the screen instead.
        if (isKeyPressed(65536)) {
            if(playerName.length() >= 6){
                playerName = "";
                leftSoftKey = blankCommand;
                leftSoftKey = EXIT_COMMAND;
            }
            else{
                // Resets the row highlight before switching, because the next screen reads
                // aimAngle as its selected row.
                aimAngle = 0;
                pauseDelay = 18;
                repaintRequested = true;
            }
            return;
        }
        else if (isKeyPressed(32768) && playerName.length() >= 1) {
            // For example, "AB" gets "     ".substring(0, 4), four spaces, giving "AB    "; the
            // length >= 1 test keeps the substring end at 5 or less.
            if(playerName.length() < 6){
                // 用空格补足6位
                playerName = new StringBuffer().append(playerName)
                    .append("     ".substring(0, 6 - playerName.length())).toString();
            }
            // The padded name is stored as labels[10], then restartMusic moves on from this
            // screen.
            labels[10] = playerName;
            restartMusic();
            return;
        } else if (isKeyPressed(16416)) {
            if (playerName.length() < 6) {
                // Reads the character under the cursor; a '{' deletes instead of appending.
                char c = (char) charGrid[animFrame][animDelay];
                // '{' 为删除键
                if (c != '{') {
                    playerName = new StringBuffer().append(playerName).append(c).toString();
                    // A full name swaps the left key to MENU_COMMAND, matching the
                    // back-clears-the-name behaviour above.
                    if(playerName.length() >= 6){
                        leftSoftKey = MENU_COMMAND;
                    }
                    else{
                        leftSoftKey = EXIT_COMMAND;
                    }
                    if (playerName.length() >= 1) {
                        rightSoftKey = alternateKeyRight;
                    }
                } else if (playerName.length() > 0) {
                    // Deleting down to an empty name also blanks the right key, so an empty name
                    // can't be confirmed.
                    playerName = playerName.substring(0, playerName.length() - 1);
                    if (playerName.length() == 0) {
                        rightSoftKey = blankCommand;
                    }
                }
            }
        }
        // Re-checked every frame so the right key stays blank whenever the name is empty, whatever
        // branch ran above.
        if (playerName.length() == 0) {
            rightSoftKey = blankCommand;
        }
        drawSoftKeys(rightSoftKey, leftSoftKey);
    }

    /**
     * Highlighted rows get the two cursor sprites, and other rows get fontSet tiles 1 and 0 at the
     * same spots, so the arrows show which row has focus.
     */
    private static void drawSpritePair(int x1, int y, int x2, boolean left) {
        if (left) {
            activeCursor.paint(screenGraphics, x1, y, 0, 0, 0);
            secondCursor.paint(screenGraphics, x2, y, 0, 0, 0);
            return;
        }
        fontSet.drawTilePart(screenGraphics, 1, 0, x1, y, 0, 0, 0);
        fontSet.drawTilePart(screenGraphics, 0, 0, x2, y, 0, 0, 0);
    }

    /**
     * New/continue menu for save slot option (1 or 2); aimAngle 0 means new and 1 means continue.
     */
    private static void handleMenuInput(int option) {
        // canSetting tells whether a save exists for this option. Continue without a save is still
        // selectable but offers no confirm key.
        boolean canSetting = hasSaveRecord(option);
        // Moving onto the continue row loads the saved record with transferSaveRecord(false,
        // option), so the details drawn below come from that save.
        if (isKeyPressed(1028)) {
            if (aimAngle == 0) {
                aimAngle = 1;
                if (canSetting) {
                    transferSaveRecord(false, option);
                } // end if
            } else {
                aimAngle = 0;
            }
        }
        if (isKeyPressed(2304)) {
            if (aimAngle == 1) {
                aimAngle = 0;
            } else {
                aimAngle = 1;
                if (canSetting) {
                    transferSaveRecord(false, option);
                } // end if
            }
        } // end if
        else if (isKeyPressed(65536)) {
            // Back leaves the menu through finishLevel(false) without drawing this frame.
            finishLevel(false);
            return;
        } // end if
        else if (isKeyPressed(49184)) {
            if (aimAngle == 0) {
                // Choosing new wipes the existing save for this option before anything else runs.
                resetSaveRecord(option);
            } // end if
            // Option 1 new goes to name entry with the same empty-name soft-key setup the name
            // screen expects, and continue starts the saved level directly. showingMenu and
            // choiceValues[0] are cleared on both paths.
            if (option == 1) {
                inTutorial = true;
                selectedLevel = 10;
                if (aimAngle == 0) {
                    pauseDelay = 19;
                    rightSoftKey = blankCommand;
                    leftSoftKey = EXIT_COMMAND;
                    playerName = "";
                    resetAll();
                } // end if
                else if (canSetting) {
                    startLevel();
                } // end if
                showingMenu = false;
                choiceValues[0] = 0;
                return;
            } // end if
            // Option 2 new rebuilds the board and sets inSetup false; continue with a save calls
            // enterScore and sets inSetup true.
            if (option == 2) {
                if (aimAngle == 0) {
                    resetBoard();
                    resetLevel(true);
                    inSetup = false;
                } // end if
                else if (canSetting) {
                    enterScore();
                    inSetup = true;
                } // end if
            } // end if
            return;
        } // end if
        // Blanks the confirm key only when continue is highlighted but there is no save to
        // continue.
        if (!canSetting && aimAngle == 1) {
            drawDialog(getString(1, 148), blankCommand, EXIT_COMMAND);
        } else {
            drawDialog(getString(1, 148), alternateKeyRight, EXIT_COMMAND);
        }
        // The selected row gets a 0xfd2 frame with an inner fill, and the other row a plain fill.
        if (aimAngle == 0) {
            screenGraphics.setColor(0xfd2);
            screenGraphics.fillRect(37, 15, 53, 13);
            screenGraphics.setColor(0x8dd2);
            screenGraphics.fillRect(39, 17, 49, 9);
            screenGraphics.setColor(0xa6ced6);
            screenGraphics.fillRect(37, 32, 53, 13);
        } else {
            screenGraphics.setColor(0xa6ced6);
            screenGraphics.fillRect(37, 15, 53, 13);
            screenGraphics.setColor(0xfd2);
            screenGraphics.fillRect(37, 32, 53, 13);
            screenGraphics.setColor(0x8dd2);
            screenGraphics.fillRect(39, 34, 49, 9);
        } // end if
        smallFont.drawString(screenGraphics, getString(1, 147), 64, 23, 3);
        smallFont.drawString(screenGraphics, getString(1, 148), 64, 40, 3);
        screenGraphics.setColor(0x5a797b);
        screenGraphics.fillRect(10, 49, 108, 58);
        if (aimAngle == 0) {
            int temp = 0;
            if (1 == option) {
                temp = 149;
            } else {
                temp = 150;
            } // end if
            int tempH = 0;
            // 先在屏幕外绘制以求出行数
            int temL = (tempH = smallFont.drawWrapped(screenGraphics, getString(1, temp), 129, 0, 108, 20)) * 9 + 3;
            screenGraphics.fillRect(10, 49, 108, temL);
            smallFont.drawWrapped(screenGraphics, getString(1, temp), 13, 51, 108, 20);
            return;
        } // end if
        if (canSetting) {
            if (1 == option) {
                smallFont.setStyle(1);
                smallFont.drawText(screenGraphics, playerName, 15, 55 - 1, 0);
                smallFont.setStyle(0);

                // The suffix string comes from (hintCount+1)%10: hintCount=1 gives 2 and string
                // 100, and hintCount=10 gives 11, so 11%10==1 selects string 99.
                smallFont.drawString(screenGraphics, new StringBuffer().append(hintCount + 1).append(
                                ((hintCount + 1) % 10 == 1 ? getString(1, 99) : ((hintCount + 1) % 10 == 2 ? getString(1, 100) : ((hintCount + 1) % 10 == 3 ? getString(1, 101) : getString(1, 102)))))
                        .append("  ").append(getString(1, 33)).toString(), 15, 69, 20);
                return;
            } // end if
            screenGraphics.setColor(0x6d0505);
            screenGraphics.drawRect(10, 49, 30, 57);
            screenGraphics.setColor(0xb0b0b0);
            screenGraphics.fillRect(11, 50, 29, 56);

            // Points cardRenderer at the actor image for chosenIds[difficulty2] on every frame, so
            // the card always shows the current choice.
            cardRenderer.setImage(activeActor.getImage(chosenIds[difficulty2]), 0);

            // markerC is built once over cardRenderer and reused, picking up whichever image was
            // set just before painting.
            if (markerC == null) {
                markerC = new Sprite(cardRenderer, 4, 0);
            }
            markerC.paint(screenGraphics, 26, 104, 0, 0, 0);
            smallFont.setStyle(1);
            smallFont.drawText(screenGraphics, labels[chosenIds[difficulty2]], 45, 51, 20);

            smallFont.setStyle(0);
            screenGraphics.setColor(0x9cb6b5);
            screenGraphics.drawLine(43, 61, 100, 61);
            // The stage line uses string 113 plus currentStage.
            smallFont.drawText(screenGraphics, getString(1, 113 + currentStage), 45, 64, 0);
            return;
        } // end if
        // Shown when continue is highlighted and no save exists.
        smallFont.drawText(screenGraphics, getString(1, 31), 13, 53, 20);
    }

    /**
     * Labels sit at x+4 and values at the fixed x=83, so the value column doesn't move with x;
     * rows are 10 pixels apart below the title bar.
     */
    private static void drawScorePanel(int x, int y) {
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(x, y, 126, 79);
        smallFont.drawString(screenGraphics, getString(1, 144), x + 62, y + 6 + 2, 3);
        screenGraphics.setColor(0x98a5a5);

        screenGraphics.fillRect(x + 1, y + 12, 124, 66);
        y += 12;
        x += 1;
        int tx = x + 3;
        int ty = y + 5 + 1;
        smallFont.drawString(screenGraphics, playerName, tx, ty, 6);
        smallFont.drawString(screenGraphics, getString(1, 151), tx, ty = ty + 10, 6);
        // bestTime is shown through pointsToLevel with "TH" appended.
        smallFont.drawString(screenGraphics, new StringBuffer().append(pointsToLevel(bestTime)).append("TH").toString(), 83, ty, 6);
        smallFont.drawString(screenGraphics, getString(1, 152), tx, ty += 10, 6);
        smallFont.drawString(screenGraphics, String.valueOf(gamesWon), 83, ty, 6);

        smallFont.drawString(screenGraphics, getString(1, 153), tx, ty += 10, 6);
        smallFont.drawString(screenGraphics, String.valueOf(tickCount), 83, ty, 6);

        smallFont.drawString(screenGraphics, getString(1, 154), tx, ty += 10, 6);
        smallFont.drawString(screenGraphics, new StringBuffer().append(pressedKeys).append(" - ").append(maxRounds).toString(), 83, ty, 6);
        smallFont.drawString(screenGraphics, getString(1, 155), tx, ty += 10, 6);
        smallFont.drawString(screenGraphics, String.valueOf(bestCount), 83, ty, 6);
    }

    /**
     * Back sets pauseDelay to 21. Confirm writes the record with transferSaveRecord(true, 1) and
     * leaves through finishLevel(false). Either key returns before anything is drawn.
     */
    private static void drawConfirmScreen() {
        if (isKeyPressed(65536)) {
            pauseDelay = 21;
            return;
        } // end if
        if (isKeyPressed(49184)) {
            transferSaveRecord(true, 1);
            finishLevel(false);
            return;
        } // end if
        drawDialog(getString(1, 144), upCommand, EXIT_COMMAND);
        screenGraphics.setColor(0xfff000);
        screenGraphics.fillRect(25, 20, 78, 11);
        screenGraphics.setColor(0x575757);
        screenGraphics.fillRect(26, 21, 76, 9);
        smallFont.setStyle(0);
        smallFont.drawString(screenGraphics, getString(1, 143), 64, 27, 3);
        drawScorePanel(1, 43);
    }

    /**
     * The top row edits keyMap2[0] and the left box keyMap2[1]; rows from 2 upward pick colours
     * for the right box. Keys are handled before drawing, except the colour change, which runs
     * after the swatches are drawn.
     */
    private static void drawPresetEditor() {
        // 15700 is the union of the four direction masks 1028, 2304, 4112 and 8256. It is read
        // before aimAngle moves.
        boolean flag = isKeyPressed(15700);
        if (isKeyPressed(1028)) {
            if (aimAngle != 0) {
                aimAngle--;
            } // end if
        } // end if
        else if (isKeyPressed(2304)) {
            // Row selection stops at both ends and does not wrap.
            if (aimAngle != keyMap2.length - 1) {
                aimAngle++;
            } // end if
        } // end if
        if (isKeyPressed(4112)) {
            if (keyMap2[aimAngle][0] > 0) {
                keyMap2[aimAngle][0]--;
            } else {
                // Decrementing from 0 wraps to the last choice; with keyMap2[row][1]=3 the value
                // goes 0, 2, 1, 0.
                keyMap2[aimAngle][0] = (byte) (keyMap2[aimAngle][1] - 1);
            }
        }
        else if (isKeyPressed(8256)) {
            if (keyMap2[aimAngle][0] < keyMap2[aimAngle][1] - 1) {
                keyMap2[aimAngle][0]++;
            } else {
                keyMap2[aimAngle][0] = 0;
            }
        }
        if (isKeyPressed(65536)) {
            pauseDelay = 19;
            rightSoftKey = blankCommand;
            leftSoftKey = EXIT_COMMAND;
            playerName = "";
            return;
        } // end if
        if (isKeyPressed(49184)) {
            for (int i = 0; i < 5; i++) {
                // Confirm copies the five cellLayout entries for the left-box choice into
                // highScores before startLevel.
                highScores[i] = cellLayout[keyMap2[1][0]][i];
            }
            startLevel();
            return;
        } // end if
        drawDialog(getString(1, 142), alternateKeyRight, EXIT_COMMAND);
        // Stores this frame's top and left selections for use elsewhere.
        firstChoice = keyMap2[0][0];
        opponentSide = keyMap2[1][0];
        int temp = 0;
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(40, 25, 50, 22);
        smallFont.setStyle(0);
        smallFont.drawString(screenGraphics, playerName, 65, 28, 17);
        screenGraphics.setColor(0x98a5a5);
        screenGraphics.fillRect(41, 36, 48, 10);

        screenGraphics.setColor(0x575757);
        screenGraphics.fillRect(50, 37, 29, 8);
        smallFont.drawString(screenGraphics, itemNames[keyMap2[0][0]], 51, 38, 20);
        fontSet.drawTile(screenGraphics, 12 + keyMap2[0][0], 70, 38, 0, 0, 0);
        drawSpritePair(87, 41, 42, aimAngle == 0);
        // Left box height is 9 pixels per hint line plus 19; for example, 4 hint lines give 55.
        int temL = 9 * hintTexts.length + 3 + 8 + 8;
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(1, 55, 61, temL);
        drawSlotPanel(6, 68, 0, true);
        smallFont.drawString(screenGraphics, getString(1, 106 + keyMap2[1][0]), 32, 60, 17);
        // Right box height is 14 pixels per row plus 4; speedLevel 4 gives 60.
        int temW = 14 * speedLevel + 4;
        screenGraphics.setColor(0x8dd2);
        screenGraphics.fillRect(63, 55, 63, temW); // 第三个框
        screenGraphics.setColor(0x98a5a5);
        screenGraphics.fillRect(64, 56,  61, temW - 2);
        screenGraphics.setColor(0x575757);
        int i;
        for (i = 0; i < speedLevel; i++) {
            screenGraphics.fillRect(65, 55 + 14 * i + 3, 59, 12);
            smallFont.drawString(screenGraphics, getString(1, 109 + i), 66, 55 + 14 * i + 3 + 6 + 3, 6);
        } // end of for ()
        drawSpritePair(60, 63, 4, aimAngle == 1);
        for (i = 0; i < speedLevel; i++) {
            int tempInt = slotOrder[i];
            int temH;
            // Each swatch sits 3 pixels above the row's text baseline and uses the colour chosen
            // by colorIndex for that row's slot.
            temp = temH = 55 + 14 * i + 3 + 6 + 1;
            int ay = colorIndex[tempInt];
            int k1 = colorTable[tempInt][ay];
            // 设置一行预设颜色的值
            screenGraphics.setColor(k1);
            screenGraphics.fillRect(108, temp-3, 7, 5);
            // 设置左右箭头
            drawSpritePair(124, temp, 97, aimAngle - 2 == i);
        } // end of for ()
        // Here 4112 steps the colour index up and 8256 steps it down, both with wrap-around. The
        // swatch already drawn shows the old colour until the next frame.
        if (flag && aimAngle - 2 >= 0) {
            int tempInt = slotOrder[aimAngle - 2];
            // 切换该行的预设颜色
            int totalColor = colorTable[tempInt].length;
            if (isKeyPressed(4112)) {
                if (colorIndex[tempInt] < totalColor - 1) {
                    colorIndex[tempInt]++;
                } else {
                    colorIndex[tempInt] = 0;
                }
            }
            else if (isKeyPressed(8256)) {
                if (colorIndex[tempInt] > 0) {
                    colorIndex[tempInt]--;
                } else {
                    colorIndex[tempInt] = totalColor - 1;
                }
            }
        } // end if
        // Drawn last so the double 0xfd2 border sits over the selected box; every aimAngle from 2
        // up frames the right box.
        screenGraphics.setColor(0xfd2); // 设置边框
        if (aimAngle == 0) {
            screenGraphics.drawRect(40, 25, 49, 21);
            screenGraphics.drawRect(40 + 1, 25 + 1, 47, 19);
            return;
        } // end if
        else if (aimAngle == 1) {
            screenGraphics.drawRect(1, 55, 60, temL - 1);
            screenGraphics.drawRect(1 + 1, 55 + 1, 58, temL - 2 - 1);
            return;
        } // end if
        else{
            screenGraphics.drawRect(63, 55, 62, temW - 1);
            screenGraphics.drawRect(64, 56, 60, temW - 2 - 1);
        }
    }

}
