import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Main game canvas. The paint loop switches on the current screen state and draws or updates
// that screen; a few menu helpers follow it.
public final class GameCanvas extends Canvas implements Runnable {
    public static int clipHeight;
    public static int timeLimitSeconds;
    public static boolean startGameRequested = false;
    public static boolean optionEnabled = false;
    public static boolean paused = false;
    public static boolean waitingFlag = false;
    public static boolean isMenuOpen = false;
    public static byte currentSlot = 0;
    public static int settingLow = 1;
    public static int settingMid = 2;
    public static int settingHigh = 3;
    public static int[][] entryTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int defaultSpeed = 2;
    public static int startColumn = 0;
    public static int columnStep = 1;
    public static int rowOffset = 0;
    public static int columnOffset = 0;
    public static int baseOffset = 0;
    public static boolean browsing = true;
    public static boolean detailsVisible = false;
    public static boolean holdInput = false;
    public static byte savedChoice = 0;
    public static byte[][] statTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    public static short powerLevel = 2;
    public static short guardLevel = 2;
    public static short speedLevel = 2;
    public static short skillLevel = 3;
    public static int selectedIndex = 0;
    public static int scoreSlot = 2;
    public static int elapsedSlot = 5;
    public static int itemSlot = 8;
    public static byte[][] heroStates = (byte[][]) null;
    public static int lastIndex = -1;
    public static int maxIndex;
    public static int[] valueTable = null;
    public static int totalScore = 0;
    public static int bestScore = 0;
    public static int stageScore = 0;
    public static int timeBonus = 0;
    public static int itemBonus = 0;
    public static int lifeBonus = 0;
    public static int waveIndex;
    public static int targetIndex = -1;
    public static boolean toggleFlag = false;
    public static int scrollStep = 1;
    public static int tickCount = 0;
    /**
     * This has 35 entries, one per bonusTimer value shown in state 32. A value of 0 picks the
     * other banner text.
     */
    public static byte[] bonusFlags = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int bonusTimer = 0;
    public static int frameCounter = 0;
    public static int titleFrame = 79;
    public static int buttonY = 76;
    public static int exitButtonY = 75;
    public static int arrowFrame = 84;
    public static int actionY = 91;
    public static int cursorFrame = 93;
    public static byte[] bytesTable;
    public static int introTimer;
    public static int bufferY;
    public static int soundRequest = -1;
    public static int musicRequest = -1;
    public static int nextState = -1;
    public static boolean gameOver;
    public static int dirtyCount;
    public static int selectedRow;
    public static int menuIndex;
    public static int cameraCooldown;
    public static int cameraY;
    public static int lifeLimit = 3;
    public static Sprite[] fonts = new Sprite[2];
    public static Sprite[] sprAma = new Sprite[60];
    public static Actor player;
    public static Vector messageQueue = new Vector(20);
    public static Graphics screenGraphics;
    public long frameTime;
    public long lastTime;
    public static int menuCursor;
    public static final int[] menuLabels;
    public static int menuSelected;
    public static boolean cinematicTimer;
    public static int[] actionTable;
    public static boolean hasSound;
    public static boolean enterRequested;
    public static String[] fileNames;
    public static byte currentItemKind;
    public static byte[] stageTable;
    public static int[] codeTable;
    public static int loadProgress;
    public static DataInputStream dataStream;
    public static Sprite activeEntry;
    public static short[][] levelData;
    public static boolean endFlag;
    public static int animationTimer;
    public static MIDlet midlet;
    public static Image[] images;
    public static Graphics[] graphicsBuffers;
    public static int cinematicState;
    public static int eventType;
    private static int waitFrames;
    public static int randomChoice;
    public static boolean cinematicAllowed;
    public static int hudIndex;
    public static boolean autoSaveDone;
    public static int bonusPoints;
    public static int bonusItems;
    public static int musicBit;
    public static int soundBit;
    private static int keyMask;
    public static boolean isSoundReady;
    public static int visibleRows;
    public static int fileIndex;

    public final void paint(Graphics g) {
        frameTime = System.currentTimeMillis();
        // Each paint is held to at least 100 ms after the previous one: if 40 ms have passed, it
        // sleeps 60 ms. Frame counts below therefore mean at least 100 ms each, and an interrupted
        // sleep is ignored.
        if (frameTime - lastTime < 100L) {
            try {
                Thread.sleep(100L - frameTime + lastTime);
            } catch (Exception _ex) {
            }
        }
        // This records the time taken before the sleep, so the next gap is measured from the start
        // of this frame.
        lastTime = frameTime;
        pollKeys();
        // Helpers that draw through screenGraphics rather than g rely on this being the Graphics
        // for the current frame.
        screenGraphics = g;

        switch (nextState) {

            case 0:
                // enterRequested is a one-shot flag. When it is set, the full screen is drawn
                // once, and later frames redraw only the parts that change.
                if (enterRequested) {
                    releaseResources();
                }
                drawLogo(g);
                gameOver = false;
                break;

            case 1:
                int baseY = 0;

                if (enterRequested) {
                    setInputLocked(true);
                    enterRequested = false;
                    drawBackground(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                    sprAma[24].drawFrame(g, 0x55, 0, 88, 13, 0, 0, 0);
                    drawText(g, getString(codeTable[heroStates[currentSlot][itemSlot]]), 88, 10, 17, 0, 0);
                    drawText(g, getString(0x42a), 88, 155, 17, 0, 0);
                    g.setColor(0xffcc77);
                    g.drawRoundRect(2, 45, 172, 160, 10, 10);
                    drawLinesFromRow(g, getString(randomChoice), 88, 110, 3, 0, 8, 166, 0, 255);
                    sprAma[24].drawFrame(g, 0x52, 0, 88, 175, 3, 0, 0);
                }

                // progress bar fill
                g.setClip(53, 172, (70 * loadProgress) / 100, 6);
                sprAma[24].drawFrame(g, 0x53, 0, 88, 175, 3, 0, 0);
                g.setClip(0, 0, 176, 220);

                // While loading is unfinished, each frame only advances the load and redraws the
                // bar.
                if (loadProgress < 100) {
                    updateLoadBar();
                    break;
                }

                animationTimer++;
                // The prompt is shown when the counter modulo 20 is 11 to 19. That is 9 frames out
                // of every 20, so it blinks.
                if ((animationTimer % 20) > 10) {
                    // The clip limits the background redraw to the prompt strip, so the rest of
                    // the screen drawn on entry stays.
                    g.setClip(15, 185, 146, 20);
                    drawBackground(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                    drawText(g, getString(0x44f), 88, 190, 17, 0, 0);
                } else {
                    g.setClip(15, 185, 146, 20);
                    drawBackground(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                }

                if (isKeyJustPressed(0x4020)) {
                    playSound(18);
                    nextState = 2;

                    // This selects the first entry whose bytesTable bit 0 is set. If no entry has
                    // it, none is selected.
                    for (int i = 0; i < bytesTable.length; i++) {
                        if ((bytesTable[i] & 1) != 0) {
                            selectEntry(i);
                            break;
                        }
                    }

                    loadProgress = 0;

                    try {
                        // This sleep blocks the paint thread for 700 ms before the stage starts.
                        Thread.sleep(700L);
                    } catch (Exception _ex) {
                    }

                    setSlotTable(heroStates[currentSlot][itemSlot]);
                    autoSaveDone = true;
                    fileIndex = -1;
                    clearKeys();
                }
                break;

            case 2:
                updateTimers();
                long ts = System.currentTimeMillis();

                // Only one of these keys is acted on per frame, in this order. Opening the menu is
                // blocked while cinematicState is 1.
                if (cinematicState != 1 && isKeyJustPressed(0x10000)) {
                    playSound(16);
                    nextState = 33;
                    detailsVisible = false;
                    browsing = false;
                } else if (cinematicAllowed && cinematicState == 1 && isKeyJustPressed(0x8000)) {
                    System.out.println("skip cinematic");
                    skipCinematic();
                } else if (eventType != 11 && isKeyJustPressed(0x8000)) {
                    stopPlayback();
                    playSound(16);
                    openMenu(0);
                    menuIndex = 0;
                }

                if (paused) {
                    // free camera: the arrow keys move the view
                    if (isKeyActive(0x1010)) {
                        player.posX -= 3072;
                    }
                    if (isKeyActive(0x2040)) {
                        player.posX += 3072;
                    }
                    if (isKeyActive(0x404)) {
                        player.posY -= 3072;
                    }
                    if (isKeyActive(0x900)) {
                        player.posY += 3072;
                    }
                    player.update();
                    drawImages();
                } else if (isMenuOpen) {
                    // The stage index goes up here, and state 11 checks it against
                    // stageTable.length.
                    heroStates[currentSlot][itemSlot]++;
                    nextState = 11;
                    isMenuOpen = false;
                    clearKeys();
                } else {
                    updateGameLogic();
                }

                // If the game logic switched state this frame, the level is not drawn over the new
                // screen.
                if (nextState != 2) {
                    break;
                }

                ts = System.currentTimeMillis();
                drawGame();
                ts = System.currentTimeMillis();
                break;

            case 3:
                drawPlayScreen(g);
                updateTimers();
                break;

            case 5:
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);
                sprAma[25].drawAnimFrame(g, 0, 88, 110, 0);
                animationTimer++;
                // The splash stays for just over 40 frames. Then its sprite is released and the
                // rest of the loading runs in one go before state 7.
                if (animationTimer > 40) {
                    animationTimer = 0;

                    // The sprite is released and reset before its slot is cleared, so no reference
                    // to it remains in sprAma.
                    if (sprAma[25] != null) {
                        sprAma[25].release();
                        sprAma[25].reset();
                    }

                    sprAma[25] = null;

                    while (loadProgress < 100) {
                        loadStep();
                    }

                    releaseResources();
                    loadPicFont();
                    nextState = 7;
                    releaseResources();
                    loadProgress = 0;
                }
                break;

            case 7:
                // hasSound marks this screen as needing a redraw, not sound state. Key handling
                // sets it again after a change.
                if (hasSound) {
                    hasSound = false;
                    g.setColor(0xFF000000);
                    g.fillRect(0, 0, 176, 220);
                    setDialogLine(53, 1, 1, 0x3f3);
                    setDialogLine(53, 8, 5, getTextEntry(53, 6 + selectedRow, 5));
                    drawPrompt(g, getPromptId(53));
                    drawButton(screenGraphics, 0, actionY);
                }

                if (isKeyJustPressed(0xd04)) {
                    // selectedRow toggles between the two rows, 0 and 1.
                    selectedRow = (selectedRow + 1) % 2;
                    hasSound = true;
                } else if (isKeyJustPressed(0x14020)) {
                    loadSoundTrack();
                    // Row 0 turns the sound bit on in keyMask and starts the sound thread.
                    if (selectedRow == 0) {
                        keyMask |= soundBit;
                        startSoundThread(22, 1);
                    }
                    nextState = 8;
                    clearKeys();
                }
                break;

            case 8:
                if (enterRequested) {
                    activeEntry.state = 0;
                    activeEntry.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(0x505), 88, 208, 17, 0, 8);
                    enterRequested = false;
                    if ((keyMask & musicBit) != 0) {
                        startSoundThread(22, 1);
                    }
                }

                animationTimer++;
                if ((animationTimer % 20) > 10) {
                    g.setClip(15, 188, 146, 15);
                    activeEntry.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
                    drawText(g, getString(0x3ff), 88, 190, 17, 0, 1);
                } else {
                    g.setClip(15, 188, 146, 15);
                    activeEntry.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
                }

                if (isKeyJustPressed(0x4020)) {
                    nextState = 0;
                    dirtyCount = 0;
                    menuIndex = 0;
                    clearKeys();
                }
                break;

            case 9:
                bonusPoints = 0;
                bonusItems = 0;
                randomChoice = -1;
                loadResources(3);
                // introTimer is set to 32 frames before play resumes in state 2.
                introTimer = 32;
                nextState = 2;
                resetPlayer();
                cameraCooldown = 0;
                cameraY = 0;
                lifeLimit = 3;
                setSlotTable(heroStates[currentSlot][itemSlot]);
                break;

            case 10:
                if (enterRequested) {
                    enterRequested = false;
                    try { Thread.sleep(700L); } catch (Exception _ex) { }
                    startSoundThread(15, 1);

                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 220);
                    drawText(g, getString(0x420), 88, 110, 17, 1, 0);
                    drawLabels(g, 0x3e9, 0x3e8);
                }

                if (isKeyJustPressed(0x10000)) {
                    nextState = 9;
                    clearKeys();
                } else if (isKeyJustPressed(0x8000)) {
                    unloadLevel();
                    releaseResources();
                    loadSoundTrack();
                    setInputLocked(false);
                    startSoundThread(22, 1);
                    nextState = 0;
                    dirtyCount = 0;
                    menuIndex = 0;
                    clearKeys();
                }
                break;

            case 11:
                unloadLevel();

                // Past the last stage, the index is clamped to the last entry and the run ends in
                // state 40 with gameOver set. Otherwise the next stage loads through state 1.
                if (heroStates[currentSlot][itemSlot] >= stageTable.length) {
                    heroStates[currentSlot][itemSlot] = (byte)(stageTable.length - 1);
                    menuIndex = 0;
                    nextState = 40;
                    dirtyCount = 0;
                    gameOver = true;
                    cinematicTimer = false;
                    playSound(7);
                    clearKeys();
                } else {
                    heroStates[currentSlot][elapsedSlot] = 0;
                    nextState = 1;
                    // A random text id in this range is shown on the loading screen.
                    randomChoice = randomRange(0x416, 0x41c);
                    loadProgress = 0;
                    saveGame(1);
                    playSound(7);
                    clearKeys();
                }

                clearKeys();
                break;

            case 15:
                waitFrames++;
                activeEntry.drawFrame(g, 0, 0, 0, 0, 0, 0, 0);
                break;

            case 16:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 220);
                g.setColor(-1);
                g.drawString(getString(0x42b), 88, 146, 17);
                saveGame(3);
                endFlag = true;
                stopPlayback();
                break;

            case 17:
                // load both fonts and the two interface sprite sets from one resource
                try {
                    initSoundArrays();

                    loadResources(1);

                    Sprite sprite = fonts[0] = new Sprite(31);
                    sprAma[31] = fonts[0];
                    dataStream = new DataInputStream(getClass().getResourceAsStream("/fonts"));

                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.setMode(2);

                    sprite = fonts[1] = new Sprite(32);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.setMode(2);

                    dataStream.readByte();
                    sprite = sprAma[24] = new Sprite(24);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.setMode(2);

                    dataStream.readByte();
                    sprite = sprAma[25] = new Sprite(25);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.setMode(2);

                    Sprite.setItemList(2, 30);

                    dataStream.close();
                    dataStream = null;

                    // fonts[1] is registered in sprAma only after the stream is closed, while
                    // fonts[0] is registered right after it is created.
                    sprAma[32] = fonts[1];
                    loadProgress = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                nextState = 999;
                break;

            case 22:
            case 26:
                releaseResources();
                g.setColor(0x000000);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);

                if (nextState == 22) {
                    if (!isSoundReady && (keyMask & musicBit) != 0) {
                        startSoundThread(22, 1);
                    }
                    drawTextLine(g, getString(0x406), 88, 7, 17, 1, 0, 0,
                            getString(0x406).length());
                    sprAma[24].drawFrame(g, 0x56, 0, 88, 25, 0, 0, 0);
                    sprAma[24].drawFrame(g, 0x57, 0, 88, 205, 0, 0, 0);
                }

                g.setClip(0, 35, 176, clipHeight);
                int textId = (nextState == 22) ? 0x41d : 0x41e;

                boolean scrollDone = drawScrollableText(screenGraphics,
                        getString(textId),
                        hudIndex / 1000,
                        160, 0, 35, clipHeight);

                g.setClip(0, 0, 176, 220);

                // Leaving after game over resets the whole session and reloads the title sound.
                // The normal back key only returns to state 0.
                if (gameOver) {
                    drawButton(g, 2, exitButtonY);
                    if (isKeyJustPressed(0x8000)) {
                        gameOver = false;
                        setInputLocked(false);
                        resetSession();
                        releaseResources();
                        loadSoundTrack();
                        if ((keyMask & musicBit) != 0) {
                            startSoundThread(22, 1);
                        }
                        nextState = 0;
                        dirtyCount = 0;
                        clearKeys();
                        selectedRow = 0;
                    }
                } else {
                    drawButton(g, 2, buttonY);
                    if (isKeyJustPressed(0x8000)) {
                        nextState = 0;
                        selectedRow = 0;
                        playSound(16);
                    }
                }

                // Holding 0x404 stops the scroll. Holding 0x900 moves it twice as fast as the
                // default 2000 per frame.
                if (!isKeyDown(0x404)) {
                    if (isKeyDown(0x900)) {
                        hudIndex -= 4000;
                    } else {
                        hudIndex -= 2000;
                    }
                }

                // When the text has scrolled through, it restarts from timeLimitSeconds.
                if (scrollDone) {
                    hudIndex = timeLimitSeconds * 1000;
                }
                break;

            case 23:
                drawInfoMenu(g);
                break;

            case 25:
                g.setColor(0x000000);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);
                setDialogLine(0x35, 1, 1, 0x427);
                setDialogLine(0x35, 8, 5, getTextEntry(0x35, 6 + selectedRow, 5));
                drawPrompt(g, getPromptId(0x35));
                drawButton(screenGraphics, 0, actionY);

                if (isKeyJustPressed(0xd04)) {
                    playSound(17);
                    selectedRow = (selectedRow + 1) % 2;
                } else if (isKeyJustPressed(0x14020)) {
                    playSound(18);
                    // Row 0 leads to the credits and the other row to the title.
                    if (selectedRow == 0) {
                        nextState = 998;
                    } else {
                        nextState = 0;
                    }
                }
                break;

            case 27:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 220);
                drawLinesFromRow(g, getString(0x429), 88, 110, 17, 0, 0, 136, 0, 10);
                drawButton(g, 0, actionY);

                if (isKeyJustPressed(0x14020)) {
                    unloadLevel();
                    // The first off-screen buffer is dropped before returning to the title.
                    images[0] = null;
                    graphicsBuffers[0] = null;

                    resetSession();
                    nextState = 0;
                    dirtyCount = 0;
                    selectedRow = 0;
                    resetMenuState();
                    restoreTitle();
                    menuIndex = 0;
                }
                break;

            case 28:
                drawResultScreen(g);
                bonusPoints = 0;
                bonusItems = 0;
                break;

            case 29:
                drawStatusScreen(g);
                break;

            case 30:
                drawOptionsMenu(g);
                break;

            case 31:
                drawScoreScreen(g);
                break;

            case 32:
                // bonusTimer indexes both bonusFlags and the text ids from 0x42c. It must stay
                // within the 35 entries of bonusFlags.
                drawBanner(g, (bonusFlags[bonusTimer] == 0) ? 0x4c4 : 0x4c5, 0x42c + bonusTimer);

                if (isKeyJustPressed(0x4020)) {
                    nextState = 2;
                    playSound(18);
                }
                break;

            case 33:
                drawMenu(g);
                break;

            case 34:
                drawSlotMenu(g, menuCursor);
                break;

            case 35:
                drawEquipMenu(g);
                break;

            case 36:
                drawStatsMenu(g);
                break;

            case 37:
                drawUpgradeDialog(g);
                break;

            case 38:
                drawCostDialog(g);
                break;

            case 39:
                drawShopMenu(g);
                break;

            case 40:
                drawLoadScreen(g);
                break;

            case 100:
                screenGraphics.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
                g.setColor(-1);
                g.drawString("Game End", 88, 110, 17);
                g.drawString("Main Menu", 175, 218, 40);

                if (isKeyJustPressed(0x8000)) {
                    unloadLevel();
                    releaseResources();
                    loadSoundTrack();
                    startSoundThread(22, 1);
                    nextState = 0;
                    dirtyCount = 0;
                    menuIndex = 0;
                }
                break;

            case 999:
                drawGameOver(g);
                break;

            case 998:
                drawCredits(g);
                break;
        }

        // While bufferY is positive, the frame just drawn is covered with black, one frame per
        // count.
        if (bufferY > 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.fillRect(0, 0, 176, 220);
            bufferY--;
        }

        // A pending sound is played after drawing, so requests made by any state this frame are
        // handled.
        playPendingSound();
    }

    private static void beginNewGame() {
        cameraY = 0;
        lifeLimit = 3;
        resetSelection();
        resetSlotState();
        // A new game always starts from stage index 0.
        heroStates[currentSlot][itemSlot] = 0;
        nextState = 1;
        randomChoice = randomRange(0x416, 0x41c);
        playSound(17);
        // When the chosen action is 1026, the existing hero info and items are kept. Otherwise
        // both are reinitialised.
        if (actionTable[menuIndex] != 1026) {
            initHeroInfo();
            initGameItems();
        }
        selectedRow = 0;
        menuIndex = 0;
        cameraCooldown = 0;
        clearKeys();
    }

    private static void startGame() {
        // When slot 0's elapsedSlot entry is 1, the saved run resumes at the loading screen
        // without renaming or resetting.
        if (heroStates[0][elapsedSlot] == 1) {
            currentSlot = 0;
            currentItemKind = 0;
            nextState = 1;
            randomChoice = randomRange(0x416, 0x41c);
            loadProgress = 0;
        } else {
            bonusPoints = 0;
            bonusItems = 0;
            currentSlot = 0;
            currentItemKind = 0;
            savedChoice = 0;
            String defaultName = "ARTHUR";
            fileNames[currentSlot] = defaultName;
            int suffix = 0;

            // append a number until the default name differs from every other slot's name
            for (boolean unique = false; !unique; ) {
                suffix++;
                unique = true;

                // This starts at 1 because currentSlot is 0 here, so the slot being named is never
                // compared with itself. Every other name must be non-null.
                for (int i = 1; i < fileNames.length; i++) {
                    // Only the stored name is upper-cased, so the candidate must already be upper
                    // case for names differing only in case to clash.
                    if (fileNames[i].toUpperCase().equals(fileNames[currentSlot])) {
                        fileNames[currentSlot] = defaultName + suffix;
                        unique = false;
                    }
                }
            }

            heroStates[currentSlot][selectedIndex] = 0;
            beginNewGame();
        }
    }

    private static void drawSlotMenu(Graphics g, int mode) {
        if (hasSound) {
            hasSound = false;
            g.setColor(0x52442C);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawText(g, getString(0x40f + mode), 88, 7, 17, 1, 0);
            g.setColor(0xffffff);
            g.fillRect(12, 19, 150, 2);

            String text = getString(0x4bc + mode);
            wrapText(text, 160, 0);
            // The page count is a rounded-up division of visibleRows / 2 by 12 rows. With
            // visibleRows 60 it is 30 / 12 = 2, and since 24 < 30 it becomes 3.
            menuSelected = (visibleRows / 2) / 12;
            if (menuSelected * 12 < visibleRows / 2) {
                menuSelected++;
            }
            // The line offset 12 * selectedRow makes selectedRow the page number while this menu
            // is open.
            drawLineRange(g, text, 85, 31, 17, 0, 0, 160, 12 * selectedRow, 12);

            if (menuSelected > 1) {
                drawText(g, (selectedRow + 1) + " / " + menuSelected, 88, 188, 17, 1, 0);
            }

            if (visibleRows > 24) {
                sprAma[24].drawFrame(g, 88, 0, 68, 193, 0, 0, 0);
                sprAma[24].drawFrame(g, 89, 0, 108, 193, 0, 0, 0);
            }

            drawButton(g, 2, buttonY);
        }

        // Paging is allowed only with more than one page. This also keeps the modulo below from
        // dividing by zero when the text is empty.
        if (isKeyJustPressed(0x1010) && menuSelected > 1) {
            playSound(17);
            hasSound = true;
            selectedRow = (selectedRow - 1 + menuSelected) % menuSelected;
        } else if (isKeyJustPressed(0x2040) && menuSelected > 1) {
            playSound(17);
            hasSound = true;
            selectedRow = (selectedRow + 1) % menuSelected;
        } else if (isKeyJustPressed(0x8000)) {
            clearKeys();
            // Back returns to the info menu only when this screen was opened from it, in state 34.
            if (nextState == 34) {
                nextState = 23;
                enterRequested = true;
                hasSound = true;
            }
            playSound(16);
        }
    }

    private static void drawInfoMenu(Graphics g) {
        // This centres the label rows, spaced 22 px apart, on the 220 px screen. With 5 labels it
        // is (220 - 88) / 2 = 66.
        int startY = (220 - (menuLabels.length - 1) * 22) / 2;

        if (hasSound && enterRequested) {
            enterRequested = false;
            g.setColor(0x000000);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawText(g, getString(0x40e), 88, 2, 17, 1, 0);
        }

        for (int i = 0; i < menuLabels.length; i++) {
            // Clearing the redraw flag inside the loop means the labels are drawn every frame, but
            // the background only when a key sets it again.
            hasSound = false;
            int frame;
            int offset;

            // The highlighted row uses a different frame and shifts its text by 4 px.
            if (menuCursor == i) {
                frame = sprAma[24].frameIndex(70, 0);
                offset = 4;
            } else {
                frame = sprAma[24].frameIndex(55, 0);
                offset = 0;
            }

            sprAma[24].drawAnimFrame(g, frame, 88, startY + i * 22, 3);
            drawText(g, getString(menuLabels[i]), 88, startY + i * 22 - 6, 3, 0, offset);
        }

        sprAma[24].drawFrame(g, 0x56, 0, 88, 43, 0, 0, 0);
        sprAma[24].drawFrame(g, 0x57, 0, 88, 175, 0, 0, 0);

        drawButton(g, 0, actionY);
        drawButton(g, 2, buttonY);

        // The cursor wraps at both ends of menuLabels.
        if (isKeyJustPressed(0x404)) {
            hasSound = true;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = menuLabels.length - 1;
            }
            playSound(17);
        } else if (isKeyJustPressed(0x900)) {
            hasSound = true;
            menuCursor++;
            if (menuCursor > menuLabels.length - 1) {
                menuCursor = 0;
            }
            playSound(17);
        } else if (isKeyJustPressed(0x8000)) {
            // Back returns to the title only when a game start was requested from state 23.
            // Otherwise it goes to state 3.
            if (nextState == 23 && startGameRequested) {
                nextState = 0;
                hasSound = true;
                selectedRow = 0;
                menuCursor = 0;
                playSound(16);
            } else {
                nextState = 3;
                enterRequested = true;
                hasSound = true;
                dirtyCount = 0;
                menuCursor = 0;
                playSound(16);
            }
            clearKeys();
        } else if (isKeyJustPressed(0x4020) || isKeyJustPressed(0x10000)) {
            selectedRow = 0;
            nextState = 34;
            clearKeys();
            playSound(18);
        }
    }
}
