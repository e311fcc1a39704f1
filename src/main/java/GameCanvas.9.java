/*
 * A game screen whose state is almost entirely static. A level is loaded in numbered stages by
 * runIntroScreen and loadStage, and resetGame releases it again. During play, updateScreen chooses
 * per frame between world drawing with actor updates, a transition, an end-of-round screen and
 * loading, using gamePhase. Projectiles (Hero type 6) are launched from the level's launch point
 * toward weighted random spawn positions. attackTarget scores their hits on the targets in
 * activeSprites, while drawPopup slides a cached score banner in and out.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every method reads and writes the same static fields, so only one session exists at a time;
 * updateActors passes this to each new Hero it creates.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[] labels;
    public static int[][] levelData;
    public static int[][] cellLayout;
    private static Command okCommand;
    private static Command okCommand2;
    private static Command backCommand;
    private static Command alternateKeyLeft;
    private static Command backCommand2;
    /**
     * Command type 1 is Command.SCREEN; this blank label is put into activeLeftCommand or
     * activeLeftCommand2 whenever a soft key should show nothing.
     */
    private static Command blankCommand = new Command(" ", Command.SCREEN, 1);
    private static Command exitCommand;
    static Graphics screenGraphics;
    /**
     * Cleared on the next phase 2 frame; while it is set, a redraw request does not send phase 2
     * back to phase 1.
     */
    private static boolean dirty;
    static int bonusCount;
    public static boolean paused;
    private static SpriteSheet[] layerPool = new SpriteSheet[6];
    public static String currentTitle;
    public static boolean hasSaveData;
    public static SpriteSheet background;
    static boolean cheatEnabled;
    private static int[] cacheBuffer;
    public static int keyFlags;
    private static final int[][] aiStats;
    public static int[] cursorPos;
    private static Thread gameThread;
    public static int frameTime;
    private static Image backgroundImage;
    private static Image ballImage;
    public static SpriteSheet font;
    private static SpriteSheet cardRenderer;
    public static int pauseDelay;
    public static int menuCursor;
    public static int delay;
    public static int opponentIndex;
    public static int[] bestTimes;
    public static boolean needsRedraw2;
    public static boolean hidden;
    public static boolean hardMode;
    private static String playerName;
    private static int bestTime;
    public static int[] customConfig;
    private static int main;
    private static int count;
    private static int[][] offsetZ;
    public static final int[] gridXs;
    public static final int[] columnLefts;
    public static final String[] gradeLabels;
    private static int gridLeft;
    private static int gridRight;
    private static int gridTop;
    private static int gridBottom;
    private static int gridColor;
    private static Unit activeCharacter;
    /**
     * drawPopup pins the banner fully shown when this is 9 and builds but does not draw it when
     * this is 5.
     */
    public static int gameState;
    private static int aiTimer;
    private static SpriteSheet board2;
    private static int hitCounter;
    private static int bonusTimer;
    private static int pendingTurns;
    private static int cursorMode;
    private static int actionFlags;
    private static int boardHeight;
    /**
     * Indexed [currentSet][currentRound][side]; values below 4 index gradeLabels directly in
     * drawPopup.
     */
    private static byte[][][] roundScores;
    /**
     * Rows 0 to boardHeight-1 each hold two counts, which are drawn as the two lines of one banner
     * column.
     */
    private static byte[][] moveCounts;
    private static int currentRound;
    private static int currentSet;
    private static int currentLevel;
    private static Image bannerImage;
    private static boolean firstFrame;
    private static Command activeLeftCommand;
    private static Command activeLeftCommand2;
    /**
     * -1 means no banner; 1 to 5 give the slide position in fifths of the banner width; 6 is
     * forced while gameState is 9.
     */
    private static int bannerFrames;
    private static long lastSaveTime;
    private static int[] lastHitPos;
    private static String pendingText;
    private static int[] menuFlags;
    /**
     * [0] is the bar height, [1] the bar colour and [2] the third drawBar argument, all used by
     * updateScreen.
     */
    private static int[] dialogSize;
    private static int focusX;
    private static int focusY;
    private static int textIndex;
    private static int textPage;
    private static byte lastAction2;
    private static boolean editing;
    private static short[][] textTable;
    private static SpriteSheet effectsLayer;
    private static Sprite hudScreen;
    public static int selectedLevel;
    public static int firstFree;
    public static int countdown;
    private static int gamePhase;
    private static boolean gameOver;
    private static boolean levelCleared;
    private static int lastSpawnTime;
    private static int chargeLevel;
    public static int elapsedScore;
    /**
     * Parallel to hitCounts: a target's hit count lives at the same index as the target.
     */
    private static Hero[] activeSprites;
    private static int[] hitCounts;
    /**
     * Counts down as targets are removed; reaching zero clears the level, and while it is above
     * zero drawCounter shows it.
     */
    private static int dropsLeft;
    private static int comboCount3;
    public static int loadStep;
    /**
     * colorCache, freeSlots and outlineCache are shared scratch arrays; fillActorPosition
     * overwrites freeSlots and colorCache, so a result must be read before the next call that
     * writes the same array.
     */
    private static final int[] colorCache;
    private static final int[] freeSlots;
    private static final int[] outlineCache;
    private static short boardWidth2;
    /**
     * [0] is the frame interval between launches (after scaleDown), [1] and [2] the speed range,
     * and [3] to [5] the launch x, y and z.
     */
    private static short[] levelParams;
    /**
     * Each row holds {weight, x min, z min, x max, z max}, consumed by randomizeSpawn.
     */
    private static short[][] spawnWeights;
    /**
     * Divided by 1000 after multiplying by chargeLevel, so it acts as a per-mille factor on the
     * charge.
     */
    private static short damageScale;
    private static short bonusValue;
    private static short[] pathData;
    private static short[][] enemySpawnTable;
    protected static Hero[] sprites;
    /**
     * Horizontal scroll offset; the 158-pixel back buffer is drawn at -ballScaleX.
     */
    protected static int ballScaleX;
    protected static int ballScaleY;
    protected static Image backBuffer;
    /**
     * The projectile most recently launched by updateActors; it is replaced on every launch.
     */
    protected static Hero board;
    protected static Unit activeFighter;
    protected static boolean isTitleShown;
    public static SpriteSheet[] actions;
    public static SpriteSheet defaultFont;
    protected static int markerX;

    /**
     * The banner width w grows by 9 pixels per column; with boardHeight 3, w = 48 + 27 + 20 = 95.
     * The image is rendered only when firstFrame is set, then reused, and each frame it is drawn
     * at x = bannerFrames * w / 5 - w.
     */
    private static void drawPopup() {
        if (gameState == 9) {
            bannerFrames = 6;
        }
        if (bannerFrames == -1) {
            return;
        }
        if (bannerFrames != -1 && isAnyHeld() && bannerImage != null && gameState != 9) {
            // Setting this to zero makes frameTime minus it at least 24 once frameTime reaches 24,
            // so a held key sends the banner into the count-down below.
            lastSaveTime = 0L;
        }
        // slide out once no key was held for a while, otherwise slide in
        if (frameTime - lastSaveTime >= 24L) {
            // When the count reaches zero, the image is dropped and firstFrame is set, so the next
            // showing rebuilds it with fresh scores.
            if (--bannerFrames <= 0) {
                bannerFrames = -1;
                bannerImage = null;
                firstFrame = true;
                return;
            }
        } else if (bannerFrames < 5) {
            // The cap of 5 means a banner pinned at 6 by state 9 never grows further.
            bannerFrames++;
        }
        int w = 48 + 9 * boardHeight + 14 + 6;
        if (firstFrame) {
            firstFrame = false;
            if (bannerImage == null) {
                bannerImage = Image.createImage(w + 1, 17);
            }
            Graphics g;
            (g = bannerImage.getGraphics()).setColor(5723991);
            g.fillRect(0, 0, w, 16);
            g.setColor(16777215);
            g.drawRect(0, 0, w + 1, 17);
            String s1;
            String s2;
            // With the title shown, both lines are fixed strings from table 0; otherwise they show
            // the player or the delay-indexed label against the opponent label.
            if (isTitleShown) {
                s1 = getString(0, 13) + getString(0, 11);
                s2 = getString(0, 13) + getString(0, 10);
            } else {
                if (hardMode) {
                    s1 = playerName;
                } else {
                    s1 = labels[delay];
                }
                s2 = labels[opponentIndex];
            }
            font.drawString(g, s1, 2, 2, 0);
            font.drawString(g, s2, 2, 10, 0);
            g.setColor(16777215);
            g.drawLine(0, 8, w, 8);
            int xPos = 48;
            // The marker sits on the upper row (y 4) when activeCharacter faces one way and on the
            // lower row (y 11) otherwise.
            defaultFont.drawFrame(g, 9, 0, 48 + 9 * boardHeight + 14 + 3, 4 + (activeCharacter.facing ? 0 : 7), 0, 0, 0);
            for (int i = 0; i < boardHeight; i++) {
                g.drawLine(xPos, 0, xPos, 16);
                font.drawString(g, "" + moveCounts[i][0], xPos + 2, 2, 20);
                font.drawString(g, "" + moveCounts[i][1], xPos + 2, 10, 20);
                xPos += 9;
            }
            final byte rate0 = roundScores[currentSet][currentRound][0];
            final byte rate1 = roundScores[currentSet][currentRound][1];
            String ratestr0 = gradeLabels[3];
            String ratestr1 = gradeLabels[3];
            // When both values are below 4 they index gradeLabels; otherwise the larger side gets
            // "A" and the other gradeLabels[3]. For example, 5 against 2 gives "A" and
            // gradeLabels[3], and equal values of 4 or more give gradeLabels[3] twice.
            if (rate0 < 4 && rate1 < 4) {
                ratestr0 = gradeLabels[rate0];
                ratestr1 = gradeLabels[rate1];
            } else if (rate0 > rate1) {
                ratestr0 = "A";
                ratestr1 = gradeLabels[3];
            } else if (rate0 < rate1) {
                ratestr0 = gradeLabels[3];
                ratestr1 = "A";
            }
            g.drawLine(xPos + 2, 0, xPos + 2, 15);
            font.drawString(g, ratestr0, xPos + 4, 2, 0);
            font.drawString(g, ratestr1, xPos + 4, 10, 0);
        }
        if (gameState != 5) {
            int xPos = bannerFrames * w / 5;
            if (gameState == 9) {
                xPos = w;
            }
            // For the 17-pixel-high image, y = 160 - 17 - 10 = 133.
            screenGraphics.drawImage(bannerImage, xPos - w, 160 - bannerImage.getHeight() - 10, 0);
        }
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    /**
     * Releases every level asset loaded by loadStage and clears the targets and level tables.
     * board2, effectsLayer and actions are dereferenced without checks, so this must follow a
     * completed load.
     */
    private static void resetGame() {
        loadStep = 0;
        releaseResources2();
        backBuffer = null;
        board2.release(true);
        board2 = null;
        effectsLayer.release(true);
        effectsLayer = null;
        for (int i = 0; i < actions.length; i++) {
            actions[i].release(true);
            actions[i] = null;
        }
        actions = null;
        activeFighter = null;
        board = null;
        hudScreen = null;
        if (null != activeSprites) {
            for (int i = 0; i < activeSprites.length; i++) {
                activeSprites[i] = null;
            }
            activeSprites = null;
        }
        hitCounts = null;
        levelParams = null;
        spawnWeights = null;
        enemySpawnTable = null;
        pathData = null;
        releaseLevelData();
        freeMemory();
    }

    /**
     * Runs one load stage per call. It returns progress as a percentage, or -1 once loading is
     * done, after which it shows the intro message and starts the level. Once loadStep goes from
     * 19 to 20 it returns 19 * 100 / 19 = 100; the next call finds stage 20 beyond the table and
     * finishes.
     */
    private int runIntroScreen() {
        if (loadStage(loadStep) == -1) {
            gamePhase = 0;
            // The level numbered countdown shows either a fixed message or dialog page 0; any
            // other level shows its 1-based number, so level 2 appears as 3.
            if (selectedLevel == countdown && !editing) {
                showMessage(getString(2, 45), -1, font, 0, 80, 1);
                dialogSize[1] = 8355711;
            } else if (selectedLevel == countdown) {
                showDialog(0, 0);
            } else {
                showMessage(getString(2, 40) + "  " + (selectedLevel + 1), 18, font, 0, 80, 0);
            }
            startLevel(selectedLevel);
            hudScreen = obtainEffect();
            prepareEffect(hudScreen);
            if (levelParams != null) {
                // Leaves the launch point's screen coordinates in colorCache.
                projectPoint(colorCache, levelParams[3], 0, levelParams[5]);
                mapToScreen(colorCache);
            }
            return -1;
        }
        loadStep++;
        // loading progress in percent
        return (loadStep - 1) * 100 / 19;
    }

    /**
     * Clamps to min(firstFree, countdown - 1). With firstFree 2 and countdown 5, a request for 4
     * becomes 2. Level countdown itself is reachable only through the level-0 redirect below.
     */
    private static void selectLevel(int level) {
        int maxSelect = minInt(firstFree, countdown - 1);
        if (level > maxSelect) {
            selectedLevel = maxSelect;
        } else {
            selectedLevel = level;
        }
        editing = false;
        if (selectedLevel == 0 && lastAction2 > 0) {
            selectedLevel = countdown;
        }
    }

    /**
     * In hard mode bonusCount rises to at most 4. Otherwise firstFree advances only when the level
     * just played is at or past it, so replaying an earlier level unlocks nothing. Both paths then
     * call transferSaveRecord with record 1 or 3.
     */
    private static void scrollList() {
        if (hardMode) {
            if (bonusCount < 4) {
                bonusCount++;
            }
        } else {
            if (firstFree < countdown && firstFree <= selectedLevel) {
                firstFree++;
            }
        }
        if (hardMode) {
            transferSaveRecord(true, 1);
        } else {
            transferSaveRecord(true, 3);
        }
    }

    /**
     * Only type 6 attackers count. The hit is ignored when the attacker has bounced more than
     * once, has positive velZ, or the target already plays animation 2; the attacker is then
     * deactivated and a single bounce is cleared.
     */
    public static void attackTarget(Hero attacker, Hero target) {
        if (attacker.type != 6) {
            return;
        }
        Hero who = attacker;
        if (attacker.bounces > 1 || who.velZ > 0 || target.getSprite().getAnimation() == 2) {
            who.active = false;
            if (who.bounces == 1) {
                who.bounces = 0;
            }
        } else {
            // Stays 0 when target is not in activeSprites, so neither combo case below fires.
            int hitNo = 0;
            for (int idx = 0; idx < activeSprites.length; idx++) {
                if (activeSprites[idx] == target) {
                    hitCounts[idx]++;
                    hitNo = hitCounts[idx];
                    break;
                }
            }
            final Sprite sprite = target.getSprite();
            final short points = boardWidth2;
            elapsedScore += points;
            // Puts the target's screen point into colorCache as the popup anchor.
            fillActorPosition(colorCache, target);
            if (chargeLevel >= 18500) {
                // The bonus is only displayed; elapsedScore was raised by points alone above.
                final int bonus = points + bonusValue;
                comboCount3++;
                // Hits 1 and 2 show a label plus the value 8 pixels lower, hit 3 shows only the
                // value, and later hits show no popup.
                switch (hitNo) {
                    case 1:
                    case 2:
                        addPopup(getString(2, 39), font, 1, colorCache[0], colorCache[1], 10, 0);
                        addPopup(String.valueOf(bonus), font, 0, colorCache[0], colorCache[1], 12, 8);
                        break;
                    case 3:
                        addPopup(String.valueOf(bonus), font, 0, colorCache[0], colorCache[1], 12, 0);
                        break;
                }
                sprite.setAnimation(effectsLayer, 2, -1);
                target.velZ = 0;
            } else {
                addPopup(String.valueOf(points), font, 0, colorCache[0], colorCache[1], 12, 0);
            }
            // With chargeLevel 20000 and damageScale 50, the target's z drops by 20000 * 50 / 1000
            // = 1000.
            final int damage = chargeLevel * damageScale / 1000;
            target.setZ(target.z - damage);
            if (hitNo >= 3) {
                sprite.setAnimation(effectsLayer, 2, -1);
                target.velZ = 0;
            }
            // Each hit moves a target from animation 7 to 8 and from 8 to 9.
            switch (sprite.getAnimation()) {
                case 7:
                    sprite.setAnimation(effectsLayer, 8, 0);
                    break;
                case 8:
                    sprite.setAnimation(effectsLayer, 9, 0);
                    break;
            }
            hudScreen.setAnimation(effectsLayer, 3, -1);
            focusX = attacker.screenPos[0];
            focusY = attacker.screenPos[1];
        }
    }

    /**
     * Each numbered step does its work and returns step + 1. Unlisted steps up to 19 only free
     * memory, and any step above 19 returns -1. The order matters: step 6 opens the archive that
     * steps 8, 14 and 16 read, and step 18 switches archives and closes it. actions must already
     * hold two sheets.
     */
    private static int loadStage(int step) {
        switch (step) {
            case 0:
                ballImage = null;
                backgroundImage = null;
                background = null;
                currentTitle = getString(0, 30);
                hasSaveData = true;
                // Outside hard mode delay is zeroed, so steps 16 and 18 load table 0.
                if (!hardMode) {
                    delay = 0;
                }
                break;
            case 4:
                initFonts();
                loadLayout(markerX);
                break;
            case 6:
                loadArchive("/s0", true);
                actions[0].load(readBlockNoBuffer(4, false), 0);
                break;
            case 8:
                actions[1].load(readBlockNoBuffer(5, false), 0);
                if (null == board2) {
                    board2 = new SpriteSheet();
                }
                board2.load(readBlockNoBuffer(9, false), 0);
                board2.setFrame(0);
                // The block is discarded once board2 has loaded it.
                discardBlock(9);
                board2.setMode(2);
                break;
            case 14:
                currentTitle = getString(0, 31);
                hasSaveData = true;
                defaultFont.load(readBlockNoBuffer(10, false), 0);
                discardBlock(10);
                defaultFont.setRegion(0, 0, -1, -1);
                defaultFont.prepare();
                break;
            case 16:
                if (effectsLayer == null) {
                    effectsLayer = new SpriteSheet();
                }
                effectsLayer.load(readBlockNoBuffer(12, false), 0);
                effectsLayer.setFrame(0);
                actions[0].load(loadTable(delay), -1);
                actions[0].setFrame(0);
                break;
            case 18: {
                actions[1].load(loadTable(delay), -1);
                actions[1].setFrame(0);
                loadArchive("/d2", false);
                storeBlock(2, readBlockNoBuffer(1, false), readBlockNoBuffer(5, false));
                closeResource();
                backBuffer = null;
                // 158 pixels wide against the 128-pixel clip used elsewhere, which leaves room for
                // the -ballScaleX offset.
                backBuffer = Image.createImage(158, 160);
                final Graphics graphics;
                // The static scene and effect frame 0 are rendered once here, so each frame only
                // blits this image.
                paintScene(graphics = backBuffer.getGraphics());
                effectsLayer.drawFrame(graphics, 0, 0, 79, 30, 0, 0, 0);
                break;
            }
            default:
                if (step > 19) {
                    return -1;
                }
                freeMemory();
                break;
        }
        step++;
        return step;
    }

    private static void resumeGame(Unit unit) {
        updateBoard();
        activeFighter.resume();
    }

    /**
     * Draws back to front: the scrolled background, the targets (phase 0 only), board2,
     * projectiles, the current projectile's trail, the fighter's shadow and body, and the counter
     * last so it stays on top.
     */
    private static void drawWorld() {
        screenGraphics.drawImage(backBuffer, -ballScaleX, 0, 0);
        ballScaleY = 0;
        if (gamePhase == 0) {
            for (int i = 0; i < activeSprites.length; i++) {
                if (activeSprites[i] != null) {
                    activeSprites[i].draw(screenGraphics);
                }
            }
        }
        board2.drawSprite(screenGraphics, 0, 79 - ballScaleX, 82, 0, 0, 0);
        drawActors();
        board.drawTrail(screenGraphics);
        activeFighter.drawShadow(screenGraphics);
        activeFighter.draw(screenGraphics);
        drawCounter();
    }

    /**
     * Shows the page's first string at once; advanceDialogText then prepares the following string
     * as pendingText.
     */
    private static void showDialog(int page, int index) {
        textPage = page;
        String text;
        showMessage(text = getString(2, textTable[page][index]), -1, font, 0, 80, 2);
        dialogSize[1] = 0;
        textIndex = index;
        advanceDialogText();
    }

    /**
     * The bar height is lines * (font height + spacing) + 4, so 3 lines of a 7-pixel font with
     * spacing 1 give 28. Past the page's last string, the flags are set and the selection returns
     * to level 0.
     */
    private static void advanceDialogText() {
        short[] strings = textTable[textPage];
        int next = textIndex;
        next++;
        if (strings.length > next) {
            textIndex = next;
            String text = getString(2, strings[next]);
            int lines = font.drawWrapped(screenGraphics, text, 129, 0, 16);
            dialogSize[0] = lines * (font.getHeight() + font.getSpacing(0)) + 4;
            pendingText = text;
        } else {
            menuFlags[3] = 3;
            lastHitPos[1] = 4;
            editing = false;
            selectedLevel = 0;
        }
    }

    /**
     * The current projectile is drawn first when registered, and it is skipped in the loop so it
     * is not drawn twice. Other type 6 or 10 sprites in the first 10 slots are drawn, then
     * unregistered once lifeTime passes 72.
     */
    private static void drawActors() {
        if (containsSprite(board)) {
            board.drawShadow(screenGraphics);
            board.drawBody(screenGraphics);
            board.draw(screenGraphics);
        }
        for (int i = 0; i < 10; i++) {
            Hero hero;
            if (sprites[i] != null && (hero = sprites[i]) != null && (hero.type == 6 || hero.type == 10) && hero != board) {
                hero.drawShadow(screenGraphics);
                hero.drawBody(screenGraphics);
                hero.draw(screenGraphics);
                if (hero.lifeTime > 72) {
                    unregisterSprite(hero);
                }
            }
        }
    }

    /**
     * Returns 35 on every path except phase 2, which returns updateTransition's result. Actor
     * updates in phase 0 and loading in phase 4 run only while paused is true.
     */
    private int updateScreen() {
        int result = 35;
        // With cheatEnabled, these two keys force the level cleared or the game over.
        if (gamePhase == 0 && cheatEnabled) {
            if (isKeyPressed(128)) {
                levelCleared = true;
            } else if (isKeyPressed(512)) {
                gameOver = true;
            }
        }
        // While a level is still loading in phase 4 its assets and fighter do not exist yet, so the
        // world is drawn there only once startLevel has created the fighter.
        if (gamePhase == 0 || (gamePhase == 4 && activeFighter != null)) {
            drawWorld();
            if (hudScreen != null && hudScreen.getSheet() != null && !hudScreen.isFinished()) {
                hudScreen.draw(screenGraphics, focusX, focusY, 0, 0, 0);
            }
            updatePopups();
        }
        if (!paused && gamePhase != 2) {
            if (needsRedraw2) {
                drawWorld();
            }
            drawBar(menuFlags[1] - (dialogSize[0] >> 1), dialogSize[0], dialogSize[2], dialogSize[1]);
        }
        switch (gamePhase) {
            case 0:
                activeLeftCommand = blankCommand;
                activeLeftCommand2 = backCommand2;
                if (!paused) {
                    break;
                }
                // The frame after a round ends stops the fighter and moves to phase 3 before any
                // further update.
                if (!editing && (gameOver || levelCleared)) {
                    activeFighter.stopMoving();
                    activeFighter.endRound();
                    gamePhase = 3;
                    activeLeftCommand2 = blankCommand;
                    return 35;
                }
                updateScroll();
                tickSprites();
                updateActors();
                if (levelCleared) {
                    showMessage(getString(2, 41), 36, font, 0, 80, 0);
                    activeFighter.endRound();
                } else if (gameOver) {
                    gamePhase = 3;
                    activeLeftCommand2 = blankCommand;
                    showMessage(getString(2, 42), 36, font, 0, 80, 0);
                    activeFighter.endRound();
                }
                // Opens menu 1 and keeps the current phase in aiTimer.
                if (isKeyPressed(32768) || hidden) {
                    hidden = false;
                    aiTimer = gamePhase;
                    setMenu(1, buildLabels(hardMode), null, null);
                    setTransition(2, -1);
                }
                needsRedraw2 = false;
                break;
            case 1:
                // Repaints the background once, then continues into phase 2 in the same frame.
                screenGraphics.drawImage(backBuffer, -ballScaleX, 0, 0);
                gamePhase = 2;
                needsRedraw2 = false;
                // falls through
            case 2:
                // A redraw request while dirty is clear drops back to phase 1, which repaints on
                // the next frame.
                if (needsRedraw2 && !dirty) {
                    gamePhase = 1;
                }
                if (dirty) {
                    dirty = false;
                }
                if (needsRedraw2) {
                    screenGraphics.drawImage(backBuffer, -ballScaleX, 0, 0);
                }
                result = updateTransition();
                break;
            case 3:
                if (gameOver) {
                    paused = true;
                    // Hard mode resets immediately; otherwise a black end screen waits for one of
                    // the keys handled below.
                    if (hardMode) {
                        pauseDelay = 22;
                        reduceProgress(250);
                        resetGame();
                        break;
                    } else {
                        screenGraphics.setClip(0, 0, 128, 160);
                        screenGraphics.setColor(-16777216);
                        screenGraphics.fillRect(0, 0, 128, 160);
                        font.setMode(0);
                        font.drawString(screenGraphics, getString(2, 42), 64, 70, 3);
                        font.drawWrapped(screenGraphics, getString(2, 43), 64, 90, 17);
                        activeLeftCommand = okCommand2;
                        activeLeftCommand2 = okCommand;
                    }
                } else if (levelCleared) {
                    if (hardMode) {
                        pauseDelay = 22;
                        reduceProgress(250);
                        for (int i = 0; i < 5; i++) {
                            // Raises every entry at or below bonusCount + 1 to that value; with
                            // bonusCount 2, entries of 3 or less become 3.
                            if (bonusCount + 1 >= customConfig[i]) {
                                customConfig[i] = bonusCount + 1;
                            }
                        }
                        scrollList();
                        transferSaveRecord(true, 1);
                        resetGame();
                        break;
                    }
                    // Levels 0 to 3 chain straight to the next level; from level 4 on, the final
                    // screen is shown instead.
                    if (selectedLevel < 4) {
                        pauseDelay = 34;
                        scrollList();
                        selectLevel(selectedLevel + 1);
                        needsRedraw2 = false;
                        break;
                    }
                    screenGraphics.setClip(0, 0, 128, 160);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.fillRect(0, 0, 128, 160);
                    font.setMode(0);
                    font.drawWrapped(screenGraphics, getString(2, 44), 64, 50, 3);
                    font.drawText(screenGraphics, getString(2, 15), 64, 90, 124, 17);
                    activeLeftCommand2 = okCommand;
                    activeLeftCommand = okCommand2;
                }
                // The first key leaves to state 28 and resets; the second replays selectedLevel.
                // Both record progress first when the level was cleared.
                if (isKeyPressed(65536)) {
                    pauseDelay = 8;
                    changeState(28);
                    if (levelCleared) {
                        scrollList();
                    }
                    resetGame();
                } else if (isKeyPressed(49184)) {
                    pauseDelay = 34;
                    if (levelCleared) {
                        scrollList();
                    }
                    selectLevel(selectedLevel);
                    editing = false;
                }
                break;
            case 4:
                if (paused) {
                    runIntroScreen();
                }
                needsRedraw2 = false;
                break;
        }
        return result;
    }

    /**
     * Draws a roll with randomRange(1, 100) and walks the cumulative weights. With weights 30, 50,
     * 20, a roll of 65 passes 30 and stops at 80, giving row 1. The weights must total at least
     * 100 so the loop stops before row reaches spawnWeights.length.
     */
    private static void randomizeSpawn(int[] spawn) {
        int roll = randomRange(1, 100);
        int cumulative = 0;
        int row;
        for (row = 0; row < spawnWeights.length; row++) {
            cumulative += spawnWeights[row][0];
            if (roll <= cumulative) {
                break;
            }
        }
        spawn[0] = randomRange(spawnWeights[row][1], spawnWeights[row][3]);
        spawn[1] = 0;
        spawn[2] = randomRange(spawnWeights[row][2], spawnWeights[row][4]);
    }

    /**
     * Starts hero at the launch point with a velocity toward pos, at a speed drawn from
     * levelParams[1] to [2]; computeVelocity leaves the result in outlineCache. reset also stops
     * the fighter and resets the scroll.
     */
    private static void placeActor(Hero hero, int[] pos, boolean reset) {
        hero.setX(levelParams[3]);
        hero.setY(levelParams[4]);
        hero.setZ(levelParams[5]);
        int speed = randomRange(levelParams[1], levelParams[2]);
        hero.computeVelocity(outlineCache, pos, speed);
        hero.velX = outlineCache[0];
        hero.velY = outlineCache[1];
        hero.velZ = outlineCache[2];
        if (reset) {
            activeFighter.stopMoving();
            handleStateEnter(activeFighter);
            resetScroll();
        }
        hero.prepareLaunch();
        hero.clearTrail();
        hero.bounces = 0;
        registerSprite(hero);
        // The next launch waits levelParams[0] frames from here.
        lastSpawnTime = frameTime;
    }

    /**
     * Finished animations advance: 1 goes to 7, and 2 either removes the target or, at z 17685 or
     * more, starts animation 10, whose end sets gameOver. Unfinished targets stop at z 17685, and
     * velZ is halved when crossing 14485.
     */
    private void updateActors() {
        for (int i = 0; i < activeSprites.length; i++) {
            if (activeSprites[i] != null) {
                Sprite sprite;
                if ((sprite = activeSprites[i].getSprite()).isFinished()) {
                    switch (sprite.getAnimation()) {
                        case 1:
                            sprite.setAnimation(effectsLayer, 7, 0);
                            break;
                        case 2:
                            if (!levelCleared && !gameOver && ((Hero) activeSprites[i]).z < 17685) {
                                removeSprite(activeSprites[i]);
                                // With dropsLeft at 5 and three targets left, another is spawned;
                                // at 3 with three left, none is.
                                dropsLeft--;
                                if (dropsLeft <= 0) {
                                    levelCleared = true;
                                } else if (dropsLeft > countNonNull(activeSprites)) {
                                    int slot = randomRange(0, enemySpawnTable.length - 1);
                                    addSprite(createSprite(slot), slot, -1);
                                }
                            } else if (levelCleared || gameOver) {
                                removeSprite(activeSprites[i]);
                            } else if (((Hero) activeSprites[i]).z >= 17685) {
                                activeSprites[i].setX(9085);
                                sprite.setAnimation(effectsLayer, 10, -1);
                            }
                            break;
                        case 10:
                            gameOver = true;
                            break;
                    }
                } else if (((Hero) activeSprites[i]).z >= 17685 && ((Hero) activeSprites[i]).velZ != 0) {
                    sprite.setAnimation(effectsLayer, 2, -1);
                    ((Hero) activeSprites[i]).velZ = 0;
                } else if (((Hero) activeSprites[i]).z >= 14485 && ((Hero) activeSprites[i]).prevZ <= 14485) {
                    ((Hero) activeSprites[i]).velZ = ((Hero) activeSprites[i]).velZ >> 1;
                }
            }
        }
        // A lastSpawnTime of -1 launches at once; otherwise launches are spaced levelParams[0]
        // frames apart.
        if (lastSpawnTime == -1 || frameTime - lastSpawnTime >= levelParams[0]) {
            board = new Hero(this, 6);
            for (int i = 0; i < activeSprites.length; i++) {
                if (activeSprites[i] != null) {
                    board.addTarget(activeSprites[i]);
                }
            }
            randomizeSpawn(freeSlots);
            placeActor(board, freeSlots, true);
        } else {
            updateCamera(true);
        }
    }

    /**
     * A busy fighter takes the held key; mode 4 returns home and chases the projectile; otherwise
     * it moves by direction. Tracking follows the projectile while its velZ is non-zero.
     */
    private static void updateCamera(boolean follow) {
        if (follow) {
            if (activeFighter.isBusy()) {
                activeFighter.handleKey(findHeldKey());
            } else if (activeFighter.mode == 4) {
                activeFighter.targetPos = activeFighter.homePos;
                activeFighter.chase(board);
            } else {
                activeFighter.move(readDirection());
            }
            if (((Hero) board).velZ != 0) {
                activeFighter.track(board);
            }
        } else {
            activeFighter.move(readDirection());
        }
    }

    /**
     * Uses string 37 for counts above 1 and 38 for exactly 1. The backing box is centred on x 64,
     * so a 40-pixel label gets a box from x 43, 42 pixels wide.
     */
    private static void drawCounter() {
        if (!editing && gamePhase == 0) {
            if (dropsLeft < 1) {
                return;
            }
            String label;
            if (dropsLeft > 1) {
                label = String.valueOf(dropsLeft) + " " + getString(2, 37);
            } else {
                label = String.valueOf(dropsLeft) + " " + getString(2, 38);
            }
            int width = font.getWidth(label);
            screenGraphics.setColor(4737096);
            screenGraphics.fillRect(64 - (width >> 1) - 1, 3, width + 2, 8);
            font.setMode(0);
            if (dropsLeft > 1) {
            }
            font.drawString(screenGraphics, label, 64, 9, 3);
        }
    }

    /**
     * Anchors at the middle of the hero's height and overwrites freeSlots on the way.
     */
    private static void fillActorPosition(int[] out, Hero hero) {
        freeSlots[0] = hero.x;
        freeSlots[1] = hero.y + (hero.height >> 1);
        freeSlots[2] = hero.z;
        projectPoint(out, freeSlots[0], freeSlots[1], freeSlots[2]);
        mapToScreen(out);
    }

    /**
     * offset counts 16-bit values and is doubled into a byte index. The layout is six parameters,
     * a row count, then five values per row. Starting at 0 with two rows, it reads values 0 to 16
     * and returns 17.
     */
    private static int loadLevelParams(byte[] data, int offset) {
        levelParams = new short[6];
        for (int i = 0; i < levelParams.length; i++) {
            levelParams[i] = readShortLE(data, offset++ << 1);
        }
        levelParams[0] = (short) scaleDown(levelParams[0]);
        short count;
        spawnWeights = new short[count = readShortLE(data, offset++ << 1)][5];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 5; j++) {
                spawnWeights[i][j] = readShortLE(data, offset++ << 1);
            }
        }
        return offset;
    }
}
