/*
 * Runs the game's screens as one frame-driven state machine on a MIDP canvas, where updateState
 * picks the work for the current frame by switching on the static state value. The flow goes from
 * resource loading, through a sound prompt and a splash screen, to the main menu, then to setup,
 * loading and play screens. Almost everything is static and shared: the graphics target, the key
 * masks tested with isKeyPressed, the needsRedraw flag and the menu fields (menuItems, selection,
 * scrollOffset, disabledItems). Screens usually paint in full once, when needsRedraw is set, and
 * after that repaint only the parts that change.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that owns the whole UI; state picks which update routine runs on each frame, and the
 * static fields carry data between those routines and across frames.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * -1 means no dialog is open. The main menu sets 25, and the same value is passed to
     * updateConfirmDialog, which uses it as the message string id.
     */
    public static int pendingDialog = -1;
    public static String[] teamNames;
    public static int[][] teamStats;
    public static int[][] playerStats;
    private static Command yesCommand;
    private static Command noCommand;
    private static Command menuCommand;
    private static Command backCommand;
    private static Command selectCommand;
    /**
     * Placeholder soft key whose label is a single space; updateMenu never returns -2 for the
     * 65536 mask when this command is the right soft key.
     */
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    private static Command resumeCommand;
    static Graphics graphics;
    private static boolean showingIntro;
    static int savedLevel;
    public static boolean inGame;
    public static boolean soundOn = false;
    private static boolean running = true;
    public static int[][] scoreTable;
    private static int[] keyOrder = {2, 0, 1, 3};
    private static int pageIndex;
    private static int pageTitleId;
    private static int lastPage;
    private static int pageTextId;
    private static int savedSelection;
    static boolean cheatEnabled;
    static int cheatStep;
    private static boolean suspended;
    private static int[] keyQueue;
    private static boolean keyLocked;
    public static int pressedKeys;
    public static int heldKeys;
    private static boolean hidden;
    static int lastKeyCode;
    static int repeatCount;
    public static int tickCount;
    private static Image menuBackground;
    private static Image splashImage;
    public static Sprite font;
    private static Sprite interfaceSprite;
    private static Sprite previewSprite;
    private static Sprite previewOverlaySprite;
    public static Sprite teamSprite;
    static Sprite logoSprite;
    /**
     * Current screen; updateState dispatches on it, and the unlisted values do nothing there.
     */
    public static int state;
    /**
     * Main menu index plus 2 (menu item 0 gives 2), read later to decide how the setup and options
     * screens confirm.
     */
    public static int menuChoice;
    /**
     * For each option row, an index into the matching optionLabels row; the options screen wraps
     * it at both ends.
     */
    public static int[] optionValues;
    private static String[][] optionLabels;
    public static final int[] defaultOptions;
    /**
     * Index of the first visible menu item; used only when the list has more than six entries.
     */
    public static int scrollOffset;
    /**
     * Highlighted row; updateMenu treats -1 as "not yet placed" and moves it to 0.
     */
    public static int selection;
    private static int[] disabledItems;
    public static String[] menuItems;
    public static String menuTitle;
    /**
     * Key masks for moving up and down in menus, built by setupMenu from its keyMode bits.
     */
    private static int upKeys;
    private static int downKeys;
    private static Animation scrollUpArrow;
    private static Animation scrollDownArrow;
    private static Animation rightArrow;
    private static Animation leftArrow;
    public static int firstTeam;
    public static int secondTeam;
    private static boolean matchLoaded;
    public static int[] matchStats;
    /**
     * When set, the next update repaints its screen in full; most screens clear it after drawing.
     */
    public static boolean needsRedraw;
    public static boolean resumeSaved;
    private static int[][] savedData;
    public static int matchCount;
    private static Command rightCommand;
    private static Command leftCommand;
    private static boolean musicPaused;
    private static boolean vibrationOn;
    private static byte gameType;
    private static boolean demoMode;
    public static int pendingAction;
    public static int startDelay;
    private static boolean hintsShown;
    public static int loadStage;
    public static int gameSpeed;
    protected static int offsetX;
    protected static int offsetY;
    public static Sprite[] sprites;

    private void updateState() {
        // The labelled blocks are exits from the switch: "break drawLogo" runs the logo and
        // progress code at the end, "break mainMenu" runs the main menu handling, and a plain
        // break runs the cheat check and updatePlayScreen.
        drawLogo: {
            mainMenu: {
                switch (state) {
                    case 1:
                        // One-time start-up: set up the sprite system, open the resource pack and
                        // load the logo, then start loading with target -1. Case 2 waits while the
                        // logo and progress bar code at the end tracks the load.
                        Sprite.init(new int[]{128, 40});
                        Sprite.reserve(4096);
                        openResource("/d2", false);
                        logoSprite = new Sprite();
                        logoSprite.load(readResource(8, false), 0);
                        loadResources();
                        startLoading(-1);
                        state = 2;
                        needsRedraw = true;
                        break drawLogo;
                    case 2:
                        break drawLogo;
                    case 3:
                        // ask whether sound should be enabled
                        if (needsRedraw) {
                            fillScreen(0);
                            needsRedraw = false;
                            setSoftKeys(yesCommand, noCommand);
                            font.setPalette(0);
                            font.drawString(graphics, getString(1, 0), 64, 80, 3);
                        }
                        // 114720 is 49184 plus 65536, so a key in either mask answers the prompt;
                        // sound is turned on only when a key in 49184 is pressed.
                        if (isKeyPressed(114720)) {
                            soundOn = isKeyPressed(49184);
                            needsRedraw = true;
                            state = 4;
                            if (soundOn) {
                                playSound(5);
                                return;
                            }
                        }
                        return;
                    case 4:
                        setSoftKeys(blankCommand, blankCommand);
                        if (needsRedraw) {
                            // The splash image is drawn only once, but the strip at y 143 is
                            // refilled on every frame so the text below can blink.
                            graphics.drawImage(splashImage, 0, 0, 0);
                        }
                        graphics.setColor(10003877);
                        graphics.fillRect(0, 143, 128, 7);
                        // blinking "press key" text
                        if (tickCount % 5 < 3) {
                            font.setPalette(0);
                            font.drawString(graphics, getString(0, 6), 64, 144, 17);
                        }
                        needsRedraw = false;
                        // Drops the splash image and collects garbage before building the menu,
                        // since the image is not used again.
                        if (isKeyPressed(32)) {
                            splashImage = null;
                            collectGarbage();
                            showingIntro = false;
                            openMainMenu(false);
                            return;
                        }
                        return;
                    case 5:
                        // startLoading is given the state to enter when loading finishes; cases
                        // 15, 22 and 34 work the same way.
                        startLoading(6);
                        return;
                    case 6:
                        // Opens the menu and falls straight into the main menu handling in the
                        // same frame; state 7 reuses that handling on later frames.
                        openMainMenu(true);
                        break mainMenu;
                    case 7:
                        break mainMenu;
                    case 8:
                        runGameFrame();
                        return;
                    case 10:
                        state = 11;
                        return;
                    case 11:
                        runMatchFrame();
                        setSoftKeys(leftCommand, rightCommand);
                        return;
                    case 12:
                        updateOptionsScreen();
                        return;
                    case 13:
                        updateTeamMenu();
                        return;
                    case 14:
                        updateTeamMenu();
                        return;
                    case 15:
                        startLoading(16);
                        return;
                    case 16:
                        matchLoaded = true;
                        resetMatch();
                        updateLineup();
                        return;
                    case 17:
                        updateLineup();
                        return;
                    case 18:
                        updateList(1);
                        return;
                    case 19:
                        updateRecords();
                        return;
                    case 20:
                        updateStats();
                        return;
                    case 21:
                        updateSettings();
                        return;
                    case 22:
                        startLoading(23);
                        return;
                    case 23:
                        updateTraining();
                        return;
                    case 24:
                        updateResults();
                        return;
                    case 25:
                        // Menu choice 8 is sent on to the paged text screen instead, but the key
                        // checks below still run on this frame.
                        if (menuChoice == 8) {
                            pageTitleId = 91;
                            lastPage = 3;
                            pageTextId = 120;
                            state = 37;
                        } else {
                            drawScreen(getString(1, 7), selectCommand, backCommand);
                            String onText = getString(0, 18);
                            String offText = getString(0, 19);
                            String[] soundLabels = {onText, offText};
                            // The left arrow sits 16 pixels beyond the width of the current on/off
                            // text, so it moves when the text changes.
                            int labelWidth = soundOn ? font.stringWidth(onText) : font.stringWidth(offText);
                            drawOptionRow(getString(1, 87), soundLabels, 4, 55, labelWidth + 16, soundOn ? 0 : 1, selection == 0);
                            drawOptionRow(getString(1, 92), null, 4, 80, 0, 0, selection == 1);
                        }
                        if (isKeyPressed(65536)) {
                            openMainMenu(false);
                            return;
                        }
                        if (!isKeyPressed(49184) && !isKeyPressed(4112) && !isKeyPressed(8256)) {
                            if (!isKeyPressed(1028) && !isKeyPressed(2304)) {
                                return;
                            }
                            // Both up and down masks just toggle between the two rows.
                            selection = ++selection % 2;
                            return;
                        }
                        // On row 0 any of the three confirm or side masks flips the sound setting
                        // and starts or stops sound 5 to match.
                        if (selection == 0) {
                            if (soundOn) {
                                stopSound(5);
                                soundOn = false;
                            } else {
                                soundOn = true;
                                playSound(5);
                            }
                        }
                        // Only the 49184 mask opens the page from row 1; text id 171 is how the
                        // page screen knows to come back here.
                        if (isKeyPressed(49184) && selection == 1) {
                            pageTitleId = 92;
                            lastPage = 0;
                            pageTextId = 171;
                            state = 37;
                            return;
                        }
                        return;
                    case 28:
                        resetGameData();
                        // Starts a new game. If resumeSaved is set, the saved level is restored
                        // and control goes straight to the loading state 34; otherwise it goes to
                        // 30. The break then runs the shared play handling.
                        startDelay = 5;
                        gameType = 1;
                        inGame = true;
                        if (resumeSaved) {
                            restoreGame(savedLevel);
                            state = 34;
                            updateContinueScreen();
                            break;
                        }
                        state = 30;
                        updateContinueScreen();
                        break;
                    case 30:
                        updateContinueScreen();
                        break;
                    case 31:
                        break;
                    case 32:
                        state = 34;
                        return;
                    case 34:
                        // loadStage 0 marks the first pass, so the screen is cleared, the empty
                        // bar is drawn and the match is prepared only once before stepped loading
                        // begins.
                        if (loadStage == 0) {
                            fillScreen(2567742);
                            drawProgressBar(16776960, 142, 110, 2, 0);
                            prepareMatch();
                            collectGarbage();
                        }
                        startLoading(35);
                        return;
                    case 35:
                        {
                            stepLoading();
                            int counter = 0;
                            setSoftKeys(leftCommand, rightCommand);
                            return;
                        }
                    case 37:
                        // paged text screens (help, about)
                        if (isKeyPressed(65536)) {
                            pageIndex = 0;
                            if (pageTextId == 171) {
                                state = 25;
                                needsRedraw = true;
                                return;
                            }
                            openMainMenu(false);
                            return;
                        }
                        // 49184 turns the page, and it stops at lastPage. On the last page the
                        // select soft key is left out.
                        if (isKeyPressed(49184) && pageIndex < lastPage) {
                            pageIndex++;
                            needsRedraw = true;
                        }
                        if (needsRedraw) {
                            if (pageIndex >= lastPage) {
                                drawScreen(getString(1, pageTitleId), null, backCommand);
                            } else {
                                drawScreen(getString(1, pageTitleId), selectCommand, backCommand);
                            }
                            if (pageTextId == 125 && pageIndex == 0) {
                                String appProperty = ((MIDlet) GloftTO2007.instance).getAppProperty("MIDlet-Version");
                                String pageText;
                                // Splits the page text after the first character with code 86 and
                                // puts the MIDlet-Version property and a newline there. For
                                // example "aVb" becomes "aV " + version + "\n" + "b".
                                int indexOf = (pageText = getString(1, pageTextId + pageIndex)).indexOf(86);
                                String versionText = new StringBuffer().append(pageText.substring(0, indexOf + 1)).append(" ")
                                        .append(appProperty).append("\n").append(pageText.substring(indexOf + 1)).toString();
                                font.drawWrapped(graphics, versionText, 64, 30, 125, 17);
                            } else {
                                font.drawWrapped(graphics, getString(1, pageTextId + pageIndex), 64, 30, 125, 17);
                            }
                            needsRedraw = false;
                            return;
                        }
                        return;
                    case 40:
                        updateList(2);
                        return;
                    default:
                        return;
                }
                // Reached through the plain breaks from states 28, 30 and 31. With cheats enabled,
                // the 1 mask sets pendingAction 4 and returns to state 30 before play updates.
                if (isKeyPressed(1) && cheatEnabled) {
                    pendingAction = 4;
                    state = 30;
                }
                updatePlayScreen();
                return;
            }
            // Main menu handling; entering the menu discards any pending resume.
            resumeSaved = false;
            // key sequence that toggles the cheat mode
            if (cheatsAllowed()) {
                // Masks 2, 512, 256 and 8 must be reported on successive updates. Any update that
                // does not show the next expected mask (including one with no key) sets cheatStep
                // back to 0, and the last step flips cheatEnabled.
                if (isKeyPressed(2)) {
                    cheatStep = 1;
                } else if (isKeyPressed(512) && cheatStep == 1) {
                    cheatStep = 2;
                } else if (isKeyPressed(256) && cheatStep == 2) {
                    cheatStep = 3;
                } else if (isKeyPressed(8) && cheatStep == 3) {
                    cheatEnabled = !cheatEnabled;
                    System.out.println(new StringBuffer().append("cheat ").append(cheatEnabled).toString());
                } else {
                    cheatStep = 0;
                }
            }
            if (pendingDialog == 25) {
                drawScreen(getString(1, 10), null, null);
                int answer;
                // A 0 answer (the 65536 mask) closes the dialog and reopens the menu, and 1 stops
                // sound 0 and quits. While the answer is -1 the dialog stays up with its yes/no
                // soft keys.
                if ((answer = updateConfirmDialog(pendingDialog)) == 0) {
                    pendingDialog = -1;
                    openMainMenu(false);
                    return;
                }
                if (answer == 1) {
                    stopSound(0);
                    GloftTO2007.quit();
                }
                setSoftKeys(leftCommand, rightCommand);
                return;
            }
            if (pendingDialog == -1) {
                // The menu is read only while no dialog is open. A negative result means no item
                // was chosen on this frame.
                int choice = updateMenu(true, selectCommand, null);
                needsRedraw = false;
                if (choice >= 0) {
                    // Adds 2 to the item index so it matches the case labels below; savedSelection
                    // keeps the menu position for the return trip.
                    menuChoice = choice + 2;
                    clearMenu();
                    savedSelection = selection;
                    switch (menuChoice) {
                        case 2:
                            setPreviewTeam(0, 0);
                            // Quick match: the second team is drawn again until it differs from
                            // the first. The options are reset from defaults, and option 4 is
                            // drawn at random.
                            firstTeam = randomInt(0, 9);
                            do {
                                secondTeam = randomInt(0, 9);
                            } while (firstTeam == secondTeam);
                            optionValues[0] = 0;
                            optionValues[1] = defaultOptions[4];
                            optionValues[2] = defaultOptions[2];
                            optionValues[3] = defaultOptions[3];
                            optionValues[4] = randomInt(0, 2);
                            startMatchSetup();
                            return;
                        case 3:
                            startCup(true);
                            return;
                        case 4:
                            selection = 0;
                            state = 40;
                            needsRedraw = true;
                            return;
                        case 5:
                            selection = 0;
                            state = 18;
                            needsRedraw = true;
                            return;
                        case 6:
                            state = 28;
                            return;
                        case 7:
                        case 8:
                            openHelp();
                            return;
                        case 9:
                            pageTitleId = 9;
                            lastPage = 10;
                            pageTextId = 125;
                            state = 37;
                            needsRedraw = true;
                            return;
                        case 10:
                            pendingDialog = 25;
                            needsRedraw = true;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            }
            return;
        }
        // Logo screen while loading runs: the logo is painted once, and the bar is redrawn each
        // frame. A progress of -1 means loading is done, so the logo is freed and the sound prompt
        // comes next.
        if (needsRedraw) {
            fillScreen(0);
            logoSprite.paintFrame(graphics, 0, 64, 80, 0, 0, 0);
            needsRedraw = false;
        }
        int progress;
        if ((progress = getLoadProgress()) == -1) {
            logoSprite = null;
            collectGarbage();
            state = 3;
            needsRedraw = true;
            return;
        }
        drawProgressBar(16776960, 136, 105, 3, progress);
    }

    /**
     * Up and down masks move the highlight and wrap. Moving the highlight sets needsRedraw so
     * every row repaints and the old highlight is cleared.
     */
    private static void updateOptionsScreen() {
        if (isKeyPressed(1028)) {
            if (selection == 0) {
                selection = optionValues.length - 1;
            } else {
                selection--;
            }
            needsRedraw = true;
        } else if (isKeyPressed(2304)) {
            if (selection == optionValues.length - 1) {
                selection = 0;
            } else {
                selection++;
            }
            needsRedraw = true;
        }
        // Side masks step the highlighted option through its labels and wrap. With 3 labels, 0
        // goes left to 2, and 2 goes right to 0. Only that row repaints, through drawOptionRow.
        if (isKeyPressed(4112)) {
            if (optionValues[selection] == 0) {
                optionValues[selection] = optionLabels[selection].length - 1;
            } else {
                optionValues[selection]--;
            }
        } else if (isKeyPressed(8256)) {
            if (optionValues[selection] == optionLabels[selection].length - 1) {
                optionValues[selection] = 0;
            } else {
                optionValues[selection]++;
            }
        } else {
            // Confirm goes on according to where the options were opened from: menu choices 3 and
            // 4 go to confirmSetup, and 2 goes to startMatchSetup.
            if (isKeyPressed(49184)) {
                if (menuChoice == 3) {
                    confirmSetup();
                    return;
                }
                if (menuChoice == 4) {
                    confirmSetup();
                    return;
                }
                if (menuChoice == 2) {
                    startMatchSetup();
                }
                return;
            }
            if (isKeyPressed(65536)) {
                openMainMenu(false);
                return;
            }
        }
        if (needsRedraw) {
            drawScreen(getString(1, 73), selectCommand, backCommand);
        }
        String[] labels = getStrings(1, 74, 78);
        // Rows are 15 pixels apart from y 34. Most arrow spans follow the width of the current
        // label plus 16, while row 2 uses a fixed 20 from widths.
        int[] widths = {55, 55, 20, 20, 55};
        drawOptionRow(labels[0], optionLabels[0], 4, 34, font.stringWidth(optionLabels[0][optionValues[0]]) + 16, optionValues[0], selection == 0);
        drawOptionRow(labels[1], optionLabels[1], 4, 49, font.stringWidth(optionLabels[1][optionValues[1]]) + 16, optionValues[1], selection == 1);
        drawOptionRow(labels[2], optionLabels[2], 4, 64, widths[2], optionValues[2], selection == 2);
        drawOptionRow(labels[3], optionLabels[3], 4, 79, font.stringWidth(optionLabels[3][optionValues[3]]) + 16, optionValues[3], selection == 3);
        drawOptionRow(labels[4], optionLabels[4], 4, 94, font.stringWidth(optionLabels[4][optionValues[4]]) + 16, optionValues[4], selection == 4);
        needsRedraw = false;
    }

    private static void drawOptionRow(String label, String[] values, int x, int y, int valueWidth, int valueIndex, boolean selected) {
        // Paints on a full redraw, or for the highlighted row when it has values. Rows that are
        // not highlighted keep their earlier pixels between redraws.
        if (needsRedraw || values != null && selected) {
            int rowTop = y - 3;
            if (selected) {
                graphics.setColor(36306);
            } else {
                graphics.setColor(5723991);
            }
            // Clears a 12-pixel band starting 3 pixels above the text baseline y, so the old value
            // text is covered before the new one is drawn.
            graphics.fillRect(0, rowTop, 128, 12);
            if (label != null) {
                font.drawString(graphics, label, x, y, 4);
            }
            if (values != null) {
                if (selected) {
                    // The highlighted row uses the arrow animations, and other rows use static
                    // modules, at the same spots: right at x 121 and left at 121 minus valueWidth.
                    leftArrow.draw(graphics, 121 - valueWidth, y + 3, 0, 0, 0);
                    rightArrow.draw(graphics, 121, y + 3, 0, 0, 0);
                } else {
                    interfaceSprite.paintModule(graphics, 1, 0, 121, y + 3, 0, 0, 0);
                    interfaceSprite.paintModule(graphics, 0, 0, 121 - valueWidth, y + 3, 0, 0, 0);
                }
                // The value is drawn with the right-and-top anchor at x 114, so it ends just left
                // of the right arrow.
                font.drawString(graphics, values[valueIndex], 114, y, 24);
            }
        }
    }

    /**
     * Resets the highlight and scroll, and builds the movement masks: keyMode bit 1 adds one
     * up/down pair, bit 2 adds a second, and with both set either pair works.
     */
    private static void setupMenu(int keyMode, String[] items, String title, int[] disabled) {
        menuItems = items;
        menuTitle = title;
        disabledItems = disabled;
        selection = 0;
        upKeys = 0;
        downKeys = 0;
        scrollOffset = 0;
        if ((keyMode & 1) != 0) {
            upKeys |= 0x404;
            downKeys |= 0x900;
        }
        if ((keyMode & 2) != 0) {
            upKeys |= 0x1010;
            downKeys |= 0x2040;
        }
    }

    private static void clearMenu() {
        menuItems = null;
        menuTitle = null;
        disabledItems = null;
    }

    /**
     * States 9 and 37 get a plain fill instead of the background image; both then get the
     * interface frames, an optional title in the small bold system font, and the given soft keys.
     */
    private static void drawScreen(String title, Command left, Command right) {
        if (state != 9 && state != 37) {
            graphics.drawImage(menuBackground, 0, 0, 0);
        } else {
            graphics.setColor(2567742);
            graphics.fillRect(0, 0, 128, 160);
        }
        interfaceSprite.paintFrame(graphics, 24, 0, 0, 0, 0, 0);
        interfaceSprite.paintFrame(graphics, 25, 20, 150, 0, 0, 0);
        if (title != null) {
            graphics.setColor(16777215);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(title, 62, 0, 17);
            font.setPalette(0);
        }
        setSoftKeys(left, right);
    }

    /**
     * Returns the selected index on 49184, -2 on the 65536 mask when the right soft key is a real
     * command, -3 when the highlight moved, and -1 otherwise.
     */
    private static int updateMenu(boolean draw, Command left, Command right) {
        // long lists show six entries at a time
        int scrolling = menuItems.length > 6 && draw ? 1 : 0;
        int step = 0;
        int skip = 1;
        int previousSelection = selection;
        if (isKeyPressed(upKeys)) {
            step = -1;
        } else if (isKeyPressed(downKeys)) {
            step = 1;
        }
        if (step != 0 || selection == -1) {
            if (selection == -1) {
                selection = 0;
            }
            // Scrolling is decided from the selection before it moves. For example, with 9 items,
            // offset 0 and selection 4, a down step raises the offset to 1 (at most 9-6=3), and
            // selection 5 then shows items 1..6. Going down from the last item resets the offset
            // to 0, and going up from 0 jumps to the final six.
            if (scrolling != 0) {
                int offset;
                if (step > 0) {
                    if (selection > 3) {
                        if (selection != menuItems.length - 1) {
                            if (scrollOffset < menuItems.length - 6) {
                                offset = scrollOffset + 1;
                                scrollOffset = offset;
                            }
                        } else {
                            offset = 0;
                            scrollOffset = offset;
                        }
                    }
                } else if (step < 0 && selection < scrollOffset + 2) {
                    if (selection == 0) {
                        offset = menuItems.length - 6;
                    } else if (scrollOffset - 1 > 0) {
                        offset = scrollOffset - 1;
                    } else {
                        offset = 0;
                    }
                    scrollOffset = offset;
                }
            }
            // move on, skipping disabled entries
            while (skip != 0) {
                selection += step;
                if (selection == -1) {
                    selection = menuItems.length - 1;
                } else if (selection == menuItems.length) {
                    selection = 0;
                }
                skip = 0;
                if (disabledItems != null) {
                    for (int index = 0; index < disabledItems.length && (skip = disabledItems[index] == selection ? 1 : 0) == 0; index++) {}
                }
            }
        }
        int result = -1;
        if (previousSelection != selection) {
            while (skip != 0) {
                if (scrolling != 0 && selection < scrollOffset + 2) {
                    scrollOffset = selection == 0 ? menuItems.length - 6 : scrollOffset - 1 > 0 ? scrollOffset - 1 : 0;
                }
                if (selection == 0) {
                    selection = menuItems.length - 1;
                } else {
                    selection--;
                }
                skip = 0;
                if (disabledItems != null) {
                    for (int index = 0; index < disabledItems.length && (skip |= disabledItems[index] == selection ? 1 : 0) == 0; index++) {}
                }
            }
            result = -3;
        } else {
            // Confirm returns the index and resets the scroll, so the list opens from the top next
            // time.
            if (isKeyPressed(49184)) {
                if (scrolling != 0) {
                    scrollOffset = 0;
                }
                return selection;
            }
            if (isKeyPressed(65536) && right != null && right != blankCommand) {
                if (scrolling != 0) {
                    scrollOffset = 0;
                }
                return -2;
            }
        }
        if (draw) {
            drawScreen(menuTitle, null, null);
            if (scrolling != 0) {
                scrollUpArrow.paint(graphics, 54, 26, 0, 0, 0, true);
                scrollDownArrow.paint(graphics, 54, 119, 0, 0, 0, true);
            }
            int rowHeight;
            // Row pitch is 130 divided by the visible rows, capped at 20, and then 5 less per row.
            // With six rows, 21 is capped to 20, so rows fall at y 29, 44, 59 and so on.
            if ((rowHeight = 130 / (scrolling != 0 ? 6 : menuItems.length)) > 20) {
                rowHeight = 20;
            }
            int startX = 0;
            int startY = 0;
            int first;
            int count;
            if (scrolling != 0) {
                first = scrollOffset;
                count = 6;
            } else {
                first = 0;
                count = menuItems.length;
            }
            for (int row = 0; row < count; row++) {
                int rowY = 29 + row * rowHeight - 5 * row;
                int textX = 3;
                // The highlighted row is shifted 10 pixels right and drawn in a different colour,
                // with its underline running to the screen edge.
                if (row + first == selection) {
                    font.stringWidth(menuItems[row + first]);
                    textX += 10;
                    graphics.setColor(36306);
                    graphics.fillRect(13, rowY, 68, 10);
                    graphics.fillArc(63, rowY, 36, 19, 0, 90);
                    graphics.drawLine(13, rowY + 10 + 1, 128, rowY + 10 + 1);
                } else {
                    graphics.setColor(5723991);
                    graphics.fillRect(3, rowY, 68, 10);
                    graphics.fillArc(53, rowY, 36, 19, 0, 90);
                    graphics.drawLine(3, rowY + 10 + 1, 88, rowY + 10 + 1);
                }
                font.drawString(graphics, menuItems[row + first], textX + 5, rowY + 3, 20);
            }
            setSoftKeys(left, right);
        }
        return result;
    }

    private static void drawProgressBar(int color, int y, int width, int height, int percent) {
        setSoftKeys((Command) null, (Command) null);
        graphics.setColor(36306);
        int barX = (128 - width) / 2;
        graphics.drawLine(barX, y - 2, barX + width, y - 2);
        graphics.drawLine(barX, y + height + 1, barX + width, y + height + 1);
        // -1, the loader's "done" value, draws as a full bar. Otherwise the fill is
        // percent*width/100, so 50 percent of 105 is 52 pixels.
        if (percent == -1) {
            percent = 100;
        }
        graphics.setColor(color);
        graphics.fillRect(barX, y, percent * width / 100, height);
    }

    private static int updateConfirmDialog(int messageId) {
        if (messageId == -1) {
            return -1;
        }
        // Only stores yes/no as the pending soft keys; the caller applies them through
        // setSoftKeys.
        leftCommand = yesCommand;
        rightCommand = noCommand;
        graphics.setColor(36306);
        int lineCount;
        // The first drawLines call is placed at x 129, to the right of the 128-pixel width used
        // elsewhere, and its line count sizes the box. At 9 pixels per line plus 4, three lines
        // give 31, centred at top (160-31)/2 = 64.
        int boxHeight = (lineCount = font.drawLines(graphics, getString(0, messageId), 129, 0, 4)) * 9 + 4;
        font.setPalette(0);
        graphics.fillRect(0, (160 - boxHeight) / 2, 128, boxHeight);
        font.drawLines(graphics, getString(0, messageId), 64, 80, 3);
        // The 65536 mask answers 0 and 49184 answers 1. With no answer, -1 keeps the dialog open.
        if (isKeyPressed(65536)) {
            return 0;
        }
        if (isKeyPressed(49184)) {
            return 1;
        }
        needsRedraw = false;
        return -1;
    }

    private static void setPreviewTeam(int team, int palette) {
        // Both preview sprites are loaded from the same team's data with the same palette.
        previewSprite.load(teamSprite.getData(team), palette);
        previewOverlaySprite.load(teamSprite.getData(team), palette);
    }
}
