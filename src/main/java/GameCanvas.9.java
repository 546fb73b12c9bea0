import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all screen state in static fields. Events are drawn from a fixed table of at most 20 rows,
 * fed directly by addEvent or at most one every 500 ms from eventList.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int state;
    public static boolean isRunning = false;
    public static boolean justStartedGame = false;
    public static boolean initialized = false;
    public static boolean finished = false;
    public static int[] keyMasks = {2, 8, 128, 512, 2, 2};
    public static byte currentSlot = 0;
    public static int difficulty = 1;
    public static int paletteIndex = 0;
    public static final byte[][] palettes = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    public static int tempX = 0;
    public static int tempY = 0;
    public static int tempZ = 0;
    public static int[] loadedIds = null;
    public static short musicVolume = 2;
    public static short effectVolume = 2;
    public static short vibrationLevel = 2;
    public static short brightness = 3;
    public static int tick = 0;
    public static int musicColumn = 8;
    public static byte[][] slotData = (byte[][]) null;
    public static boolean loaded = false;
    public static int[] bounds = new int[4];
    public static int centerX = 88;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static boolean visible = true;
    public static int timer = 0;
    public static boolean blocked = false;
    public static int menuTimer = 0;
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int slotIndex = 0;
    public static int dialogBarY = 78;
    public static int altBarY = 84;
    public static int menuBarY = 91;
    public static int lowBarY = 93;
    public static int menuOffset;
    public static int nextState = -1;
    public static int layoutCode;
    public static final int[] menuItems = {1006, 1007, 1008, 1038, 1000, 1002};
    public static int cursorX;
    public static int subState;
    public static int entityStateCounter;
    public static int gameActive;
    public static int mainMenuCursor = 3;
    public static Sprite[] heroSprites = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static Sprite[] effectSprites = new Sprite[3];
    public static Player player;
    public static World world;
    public static Vector activeList = new Vector(20);
    public static int pendingEntry = -1;
    public static Graphics screenGraphics;
    public static boolean needsRepaint;
    public static boolean needsFullRedraw;
    public static byte confirmStep;
    private static char separatorChar;
    public static long frameCounter;
    public static int actionState;
    public static int refundPrimary;
    public static int refundSecondary;
    public static int minFrameMillis;
    public static String inputBuffer;
    public static int cursorPos;
    public static boolean optionsCounter;
    public static int stakePrimary;
    public static int stakeSecondary;
    /**
     * Rows of 7 ints: kind, owner id, then five arguments whose meaning depends on the kind.
     */
    public static int[][] eventTable;
    /**
     * The live rows are 0..eventCount-1. This count never exceeds 20.
     */
    public static int eventCount;
    public static Vector eventList;
    public static long lastEventTime;
    public static DataInputStream dataStream;
    public static Sprite backgroundSprite;
    public static short[][] slotStats;
    public static int trackCounter;
    public static Image[] images;
    public static boolean pauseAllowed;
    public static boolean hudDirty;
    public static int itemListCounter;
    public static int settingFlags;
    private static int heroClassFlag;
    private static int bcState;
    private static String[] popupTexts;

    private static void updateConfirmDialog(Graphics gfx) {
        if (needsRepaint) {
            needsRepaint = false;
            if (needsFullRedraw) {
                needsFullRedraw = false;
                backgroundSprite.drawMode = 1;
                backgroundSprite.draw(gfx, 0, 0, 0, 0, 0, 0, 0);
                drawPanel(gfx, 0, menuBarY);
            }
            queueEvent(53, 1, 1, 1059);
            queueEvent(53, 8, 5, getTileValue(53, 6 + cursorX, 5));
            runDrawScript(gfx, getScriptIndex(53));
        }
        if (isKeyJustPressed(3332)) {
            playSound(17);
            // cursorX alternates between 0 and 1. Here 0 selects the first choice.
            cursorX = ++cursorX % 2;
            needsRepaint = true;
            return;
        }
        if (isKeyJustPressed(81952)) {
            playSound(18);
            if (cursorX == 0) {
                closeMenu();
                nextState = 29;
            } else {
                nextState = 28;
                cursorX = 4;
                confirmStep = 0;
            }
            resetInput();
        }
    }

    private static void openPauseMenu(int layout) {
        // Only a return to the main pause list, layout 0, stops the sound.
        if (layout == 0) {
            stopSound();
        }
        subState = 0;
        nextState = 3;
        layoutCode = layout;
        // After a new game, the menu selection and its four-row window go back to the top.
        if (justStartedGame) {
            entityStateCounter = 0;
            gameActive = 0;
            mainMenuCursor = 3;
        }
        justStartedGame = false;
        frameCounter = 0L;
        resetInput();
    }

    public static void setMessage(int messageId, String text) {
        cursorPos = messageId;
        inputBuffer = text;
    }

    private static void clearMessage() {
        // cursorPos -1 with an empty buffer means no message is pending. Layout 33 shows the
        // pending message and clears it on confirm.
        cursorPos = -1;
        inputBuffer = "";
    }

    private static void renderScreen(Graphics gfx) {
        // Layouts 29 to 33 keep the top 32 rows and clear only the 188 rows below them. All other
        // layouts clear the full 176x220 screen.
        if (needsFullRedraw) {
            gfx.setColor(0);
            if (layoutCode != 30 && layoutCode != 29 && layoutCode != 33
                    && layoutCode != 31 && layoutCode != 32) {
                gfx.fillRect(0, 0, 176, 220);
            } else {
                gfx.fillRect(0, 32, 176, 188);
            }
        }
        // This counts every call, even for layout 8, which draws nothing. openPauseMenu resets it
        // to 0.
        frameCounter += 1L;

        switch (layoutCode) {
            case 8:
                return;

            case 23:
                if (needsRepaint) {
                    needsRepaint = false;
                    needsFullRedraw = false;
                    queueEvent(53, 1, 1, 1063);
                    queueEvent(53, 8, 5, getTileValue(53, 6 + cursorX, 5));
                    runDrawScript(gfx, getScriptIndex(53));
                    drawPanel(gfx, 0, menuBarY);
                }
                if (isKeyJustPressed(3332)) {
                    needsRepaint = true;
                    cursorX = ++cursorX % 2;
                    playSound(17);
                    return;
                }
                if (isKeyJustPressed(81952)) {
                    if (cursorX == 0) {
                        // Unload first, then drop the arrays, because the unload calls may still
                        // use them.
                        unloadLevel();
                        unloadSprites();
                        unloadSounds();
                        images = null;
                        sprites = null;
                        heroSprites = null;
                        effectSprites = null;
                        nextState = 998;
                    } else {
                        openPauseMenu(0);
                    }
                    resetInput();
                    playSound(18);
                    return;
                }
                break;

            case 24:
                if (needsRepaint) {
                    needsRepaint = false;
                    needsFullRedraw = false;
                    queueEvent(53, 1, 1, 1060);
                    queueEvent(53, 8, 5, getTileValue(53, 6 + cursorX, 5));
                    runDrawScript(gfx, getScriptIndex(53));
                    drawPanel(gfx, 0, menuBarY);
                }
                if (isKeyJustPressed(3332)) {
                    needsRepaint = true;
                    cursorX = ++cursorX % 2;
                    playSound(17);
                    return;
                }
                if (isKeyJustPressed(81952)) {
                    if (cursorX == 0) {
                        // Saves, reloads the level from scratch and starts a new game with state
                        // and layout both 0.
                        saveGame(3);
                        unloadLevel();
                        unloadSprites();
                        unloadSounds();
                        resetLevel();
                        loadLevel();
                        if ((heroClassFlag & itemListCounter) != 0) {
                            playMusic(22, 1);
                        }
                        initGame(false);
                        nextState = 0;
                        layoutCode = 0;
                        subState = 0;
                        justStartedGame = true;
                    } else {
                        openPauseMenu(0);
                        justStartedGame = false;
                        playSound(18);
                    }
                    resetInput();
                    return;
                }
                break;

            case 28:
                needsFullRedraw = true;
                needsRepaint = true;
                isRunning = false;
                drawOptionsMenu(screenGraphics);
                return;

            case 29:
                pauseAllowed = false;
                actionState = 29;
                hudDirty = true;
                if (needsRepaint) {
                    handleTransition();
                    drawPrompt(gfx, slotStates[slotIndex] == 0 ? 1220 : 1221, 1068 + slotIndex);
                    needsRepaint = false;
                }
                needsFullRedraw = false;
                if (isKeyJustPressed(16416)) {
                    // A slot state of -2 routes through the refund dialog, layout 32, before play
                    // resumes.
                    if (slotStates[slotIndex] == -2) {
                        layoutCode = 32;
                    } else {
                        nextState = 2;
                        layoutCode = 0;
                    }
                    playSound(18);
                    actionState = 0;
                    hudDirty = true;
                    needsFullRedraw = true;
                    needsRepaint = true;
                } else if (isKeyJustPressed(65536)) {
                    needsFullRedraw = true;
                    needsRepaint = true;
                    nextState = 3;
                    layoutCode = 0;
                }
                drawPanel(screenGraphics, 0, dialogBarY);
                return;

            case 30:
                actionState = 30;
                updateExperience();
                // The transition runs only when an entry is pending, not on every repaint.
                if (needsRepaint && pendingEntry != -1) {
                    needsRepaint = false;
                    handleTransition();
                }
                needsFullRedraw = false;
                if (isKeyJustPressed(65536)) {
                    resetInput();
                    nextState = 3;
                    layoutCode = 0;
                }
                drawPanel(screenGraphics, 0, dialogBarY);
                return;

            case 31:
                {
                    actionState = 31;
                    if (needsFullRedraw) {
                        needsFullRedraw = false;
                        handleTransition();
                        drawPrompt(gfx, 1222, -1);
                        return;
                    }
                    long saveStartTime = System.currentTimeMillis();
                    saveGame(3);
                    // keep the saving screen up for at least the minimum time
                    if (System.currentTimeMillis() - saveStartTime < minFrameMillis) {
                        try {
                            // This sleeps for the rest of the minimum time. For example, with
                            // minFrameMillis 1000 and a save taking 300 ms, it sleeps 700 ms.
                            Thread.sleep(minFrameMillis - System.currentTimeMillis() + saveStartTime);
                        } catch (Exception ignored) {}
                    }
                    nextState = 2;
                    layoutCode = 0;
                    actionState = 0;
                    hudDirty = true;
                    resetInput();
                    return;
                }

            case 32:
                actionState = 32;
                hudDirty = true;
                handleTransition();
                drawTitledDialog(gfx, 1264,
                        "\n+" + refundPrimary + " " + getString(1143) + "\n"
                                + "+" + refundSecondary + " " + getString(1018), 0);
                if (isKeyJustPressed(16416)) {
                    nextState = 2;
                    layoutCode = 0;
                    playSound(18);
                    actionState = 0;
                    hudDirty = true;
                    // The refunds are added back and then zeroed, so a second confirm adds
                    // nothing.
                    if (refundPrimary > 0) {
                        slotStats[currentSlot][21] += refundPrimary;
                    }
                    if (refundSecondary > 0) {
                        slotStats[currentSlot][10] += refundSecondary;
                    }
                    player.sendEvent(null, 17, 0, 0, 0);
                    refundPrimary = 0;
                    refundSecondary = 0;
                } else if (isKeyJustPressed(65536)) {
                    nextState = 3;
                    layoutCode = 0;
                }
                drawPanel(screenGraphics, 0, dialogBarY);
                return;

            case 33:
                actionState = 33;
                handleTransition();
                drawTitledDialog(gfx, cursorPos, inputBuffer, 0);
                if (isKeyJustPressed(16416)) {
                    player.setMode(0);
                    nextState = 2;
                    layoutCode = 0;
                    playSound(18);
                    actionState = 0;
                    hudDirty = true;
                    clearMessage();
                } else if (isKeyJustPressed(65536)) {
                    nextState = 3;
                    layoutCode = 0;
                }
                drawPanel(screenGraphics, 0, dialogBarY);
                return;

            default:
                if (needsRepaint) {
                    needsRepaint = false;
                    int i = 0;
                    if (needsFullRedraw) {
                        needsFullRedraw = false;
                        if ((isMenuScreen(bcState) || isPlayScreen(bcState))
                                && (heroClassFlag & settingFlags) != 0 && !optionsCounter) {
                            stopSound();
                            optionsCounter = false;
                        }
                        runDrawScript(gfx, getScriptIndex(72));
                        drawText(gfx, getString(1005), 88, 50, 3, 1, 0);
                    }
                    // A window of four rows, gameActive to mainMenuCursor, is drawn at y = 79, 99,
                    // 119 and 139. The selected row, entityStateCounter, uses clip 70 and text
                    // colour 4.
                    for (int row = gameActive; row <= mainMenuCursor; row++) {
                        int spriteRow;
                        int clipRow;
                        if (row != entityStateCounter) {
                            spriteRow = 0;
                            clipRow = 55;
                        } else {
                            spriteRow = 4;
                            clipRow = 70;
                        }
                        // The frame is trackCounter modulo the clip's frame count, so this clip
                        // must have at least one frame.
                        int gfxFrames = sprites[24].frameCount(clipRow);
                        int y = 79 + (row - gameActive) * 20;
                        sprites[24].draw(gfx, clipRow, trackCounter % gfxFrames, 88, y + 6, 3, 0, 0);
                        String s = getString(menuItems[row]);
                        if (menuItems[row] == 1007) {
                            // The label gets string 1010 while this item's bit is set in
                            // heroClassFlag, and 1009 otherwise.
                            if ((heroClassFlag & itemListCounter) != 0) s = s + ": " + getString(1010);
                            else s = s + ": " + getString(1009);
                        } else if (menuItems[row] == 1008) {
                            if ((heroClassFlag & settingFlags) != 0) s = s + ": " + getString(1010);
                            else s = s + ": " + getString(1009);
                        }
                        drawText(gfx, s, 88, y + 0 + 2, 3, 0, spriteRow);
                    }
                }
                if (isKeyJustPressed(81952)) {
                    switch (menuItems[entityStateCounter]) {
                        case 1000:
                            layoutCode = 24;
                            cursorX = 1;
                            playSound(18);
                            break;

                        case 1002:
                            layoutCode = 23;
                            cursorX = 1;
                            break;

                        case 1006:
                            {
                                hudDirty = true;
                                if (actionState == 0) {
                                    nextState = 2;
                                } else {
                                    if (actionState == 32 || actionState == 29) {
                                        // The stakes are taken out of the slot's stats columns 21
                                        // and 10 and parked in the refund fields. Layout 32 adds
                                        // them back on confirm. Only positive stakes move, and
                                        // both stakes are zeroed so they are never taken twice.
                                        if (stakePrimary > 0) {
                                            refundPrimary = stakePrimary;
                                            slotStats[currentSlot][21] -= stakePrimary;
                                        }
                                        if (stakeSecondary > 0) {
                                            refundSecondary = stakeSecondary;
                                            slotStats[currentSlot][10] -= stakeSecondary;
                                            player.sendEvent(null, 17, 0, 0, 0);
                                        }
                                        stakePrimary = 0;
                                        stakeSecondary = 0;
                                    }
                                    // This returns to the dialog layout stored in actionState (29,
                                    // 30, 31, 32 or 33) rather than to play.
                                    openPauseMenu(actionState);
                                    actionState = 0;
                                }
                                stopSound();
                                // With the bit set, the slot's own track is taken from slotData
                                // column musicColumn. Otherwise only sound 16 plays.
                                if ((heroClassFlag & itemListCounter) != 0) {
                                    playTrack(slotData[currentSlot][musicColumn]);
                                    break;
                                }
                                playSound(16);
                                break;
                            }

                        case 1007:
                            if ((heroClassFlag & itemListCounter) != 0) {
                                // Toggles this item's bit in heroClassFlag. Turning it on waits
                                // 200 ms on this thread before the sound plays.
                                heroClassFlag &= ~itemListCounter;
                                stopSound();
                                break;
                            }
                            heroClassFlag |= itemListCounter;
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ignored) {}
                            playSound(15);
                            optionsCounter = true;
                            break;

                        case 1008:
                            {
                                if ((heroClassFlag & settingFlags) != 0) {
                                    heroClassFlag &= ~settingFlags;
                                    break;
                                }
                                stopSound();
                                heroClassFlag |= settingFlags;
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ignored) {}
                                playSound(18);
                                break;
                            }

                        case 1038:
                            layoutCode = 28;
                            cursorX = 0;
                            playSound(18);
                            break;

                        default:
                            break;
                    }
                    resetInput();
                } else if (isKeyJustPressed(1028)) { // keyUp
                    entityStateCounter--;
                    // Moving up from the first row wraps to the last, 5, and shows the window
                    // 2..5. Scrolling keeps the window four rows tall.
                    if (entityStateCounter < 0) {
                        entityStateCounter = menuItems.length - 1;
                        mainMenuCursor = entityStateCounter;
                        gameActive = mainMenuCursor - 3;
                    }
                    if (entityStateCounter < gameActive) {
                        gameActive--;
                        mainMenuCursor--;
                    }
                    needsRepaint = true;
                    playSound(17);
                } else if (isKeyJustPressed(2304)) { // keyDown
                    // Moving down from the last row wraps to 0 and resets the window to 0..3.
                    entityStateCounter = ++entityStateCounter % menuItems.length;
                    if (entityStateCounter == 0) {
                        gameActive = 0;
                        mainMenuCursor = 3;
                    }
                    if (entityStateCounter > mainMenuCursor) {
                        mainMenuCursor++;
                        gameActive++;
                    }
                    needsRepaint = true;
                    playSound(17);
                }
                drawPanel(gfx, 0, menuBarY);
                break;
        }
    }

    private static QueuedEvent pollEvent() {
        // Precondition: the list is not empty. processEventQueue checks its size before calling.
        QueuedEvent event = (QueuedEvent) eventList.elementAt(0);
        eventList.removeElementAt(0);
        return event;
    }

    private static void processEventQueue() {
        if (eventList.size() == 0) {
            return;
        }
        // queued events are released at most every 500 ms
        if (System.currentTimeMillis() - lastEventTime < 500L) {
            return;
        }
        QueuedEvent event = pollEvent();
        // The released event clears its owner's kind 6 and 13 rows whatever its own kind is. If
        // the table is full, the polled event is lost, yet lastEventTime still advances.
        removeEvents(event.ownerId, 6);
        removeEvents(event.ownerId, 13);
        if (eventCount < 20) {
            eventTable[eventCount][0] = event.kind;
            eventTable[eventCount][1] = event.ownerId;
            eventTable[eventCount][2] = event.arg0;
            eventTable[eventCount][3] = event.arg1;
            eventTable[eventCount][4] = event.arg2;
            eventTable[eventCount][5] = event.arg3;
            eventTable[eventCount][6] = event.arg4;
            eventCount++;
        }
        lastEventTime = System.currentTimeMillis();
    }

    public static void addEvent(int kind, int ownerId, int arg0, int arg1, int arg2, int arg3, int arg4) {
        // For kinds 5, 6 and 13 with a real owner, that owner's earlier kind 6 and 13 rows are
        // cleared first. This leaves at most one floating label or number per owner. Older kind 5
        // rows are not cleared. Once eventCount reaches 20, the new event is dropped without
        // notice.
        if ((kind == 6 || kind == 5 || kind == 13) && ownerId != -1) {
            removeEvents(ownerId, 6);
            removeEvents(ownerId, 13);
        }
        if (eventCount < 20) {
            eventTable[eventCount][0] = kind;
            eventTable[eventCount][1] = ownerId;
            eventTable[eventCount][2] = arg0;
            eventTable[eventCount][3] = arg1;
            eventTable[eventCount][4] = arg2;
            eventTable[eventCount][5] = arg3;
            eventTable[eventCount][6] = arg4;
            eventCount++;
        }
    }

    // Replaces the entry with the last one and returns the index to continue the scan from.
    private static int removeEvent(int index) {
        // Kinds 5 and 6 keep an index into popupTexts in column 2, so that text is freed along
        // with the row. Kind 13 keeps its number in column 2 directly and has nothing to free.
        if (eventTable[index][0] == 5 || eventTable[index][0] == 6) {
            freePopupText(eventTable[index][2]);
        }
        // This removal does not keep order. The last live row is copied over the hole. The index
        // is then stepped back, so the caller's index++ visits the moved row next instead of
        // skipping it. If the removed row was already the last one, nothing is copied and the
        // shrunken eventCount ends the caller's loop.
        eventCount--;
        if (index < eventCount) {
            System.arraycopy(eventTable[eventCount], 0, eventTable[index], 0, eventTable[eventCount].length);
            index--;
        }
        return index;
    }

    public static void removeEvents(int ownerId, int kind) {
        // The loop relies on removeEvent's returned index to stay on the same slot after a swap. A
        // kind of -1 matches every kind for this owner.
        for (int index = 0; index < eventCount; index++) {
            if (eventTable[index][1] == ownerId && (kind == -1 || kind == eventTable[index][0])) {
                index = removeEvent(index);
            }
        }
    }

    // An owner id of -1 also ages every event and drops the expired ones.
    public static void drawEvents(int ownerId) {
        if (eventCount > 0) {
            // Only the ownerId == -1 pass ages and expires rows. A call for one owner draws that
            // owner's rows and leaves them unchanged. A row is drawn only when its owner equals
            // the argument. So the -1 pass draws rows with no owner and only ages the owned ones.
            for (int index = 0; index < eventCount; index++) {
                if (ownerId == -1 || eventTable[index][1] == ownerId) {
                    switch (eventTable[index][0]) {
                        case 1:
                            {
                                int spriteIndex;
                                // Kind 1 row layout: column 2 is the sprite index, 3 the clip, 4
                                // the frame, 5 and 6 the position. Sprite 0 first loads the
                                // current palette into Sprite.colorMap.
                                if ((spriteIndex = eventTable[index][2]) == 0) {
                                    Sprite.colorMap = palettes[paletteIndex];
                                }
                                Sprite sprite = sprites[spriteIndex];
                                // A negative frame in column 4 is a delay. The row stays hidden
                                // while aging counts it up to 0. For example, -3 shows on the
                                // fourth aging pass.
                                if (eventTable[index][1] == ownerId && eventTable[index][4] >= 0) {
                                    Entity entity = getEntity(ownerId);
                                    int facing = 0;
                                    if (entity != null && spriteIndex != 24) {
                                        // The low two bits of the owner's flags pick the facing.
                                        // Sprite 24 is always drawn with facing 0.
                                        facing = entity.flags & 3;
                                    }
                                    sprite.draw(screenGraphics, eventTable[index][3], eventTable[index][4],
                                            eventTable[index][5], eventTable[index][6], facing, 0, 0);
                                }
                                if (ownerId == -1) {
                                    eventTable[index][4]++;
                                    // The row is removed once the frame reaches the clip's frame
                                    // count, so the last frame is shown for exactly one pass.
                                    if (eventTable[index][4] >= sprite.frameCount(eventTable[index][3])) {
                                        index = removeEvent(index);
                                    }
                                }
                                break;
                            }
                        case 2:
                            if (eventTable[index][1] == ownerId) {
                                screenGraphics.setColor(eventTable[index][2]);
                                screenGraphics.drawLine(eventTable[index][3], eventTable[index][4],
                                        eventTable[index][5], eventTable[index][6]);
                            }
                            if (ownerId == -1) {
                                // A line lives for a single aging pass.
                                index = removeEvent(index);
                            }
                            break;
                        case 5:
                            if (eventTable[index][1] == ownerId) {
                                int anchor = 33;
                                int playerX;
                                // posX carries 8 fractional bits, so >> 8 gives screen pixels.
                                // With a 176-pixel-wide screen, 58 and 117 split it into rough
                                // thirds, and the anchor passed to drawText changes with the third
                                // the player is in.
                                if ((playerX = player.posX >> 8) < 58) {
                                    anchor = 36;
                                } else if (playerX > 117) {
                                    anchor = 40;
                                }
                                drawText(screenGraphics, popupTexts[eventTable[index][2]], eventTable[index][3],
                                        eventTable[index][4], anchor, 0, eventTable[index][6]);
                            }
                            if (ownerId == -1) {
                                // Column 4 is the y position and rises 3 pixels per pass. Column 5
                                // is a life countdown, and the row is removed when it drops below
                                // 0.
                                eventTable[index][4] -= 3;
                                if (--eventTable[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        case 6:
                            if (eventTable[index][1] == ownerId) {
                                int style = 0;
                                // Style 1 is used while more than 7 passes of life remain.
                                if (eventTable[index][5] > 7) {
                                    style = 1;
                                }
                                Entity entity;
                                // If the owning entity is gone, nothing is drawn, but the row
                                // still ages out below.
                                if ((entity = getEntity(ownerId)) != null) {
                                    int anchor = 33;
                                    int playerX;
                                    if ((playerX = player.posX >> 8) < 58) {
                                        anchor = 36;
                                    } else if (playerX > 117) {
                                        anchor = 40;
                                    }
                                    drawText(screenGraphics, popupTexts[eventTable[index][2]],
                                            (entity.posX >> 8) + eventTable[index][3],
                                            (entity.posY - entity.height >> 8) + eventTable[index][4],
                                            anchor, style, eventTable[index][6]);
                                }
                            }
                            if (ownerId == -1) {
                                // Kinds 6 and 13 rise 2 pixels per pass. Kind 5 rises 3.
                                eventTable[index][4] -= 2;
                                if (--eventTable[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        case 13:
                            if (eventTable[index][1] == ownerId) {
                                int style = 0;
                                if (eventTable[index][5] > 7) {
                                    style = 1;
                                }
                                Entity entity;
                                if ((entity = getEntity(ownerId)) != null) {
                                    // Numbers always use anchor 33, whatever the player's
                                    // position.
                                    drawNumber(screenGraphics, eventTable[index][2],
                                            (entity.posX >> 8) + eventTable[index][3],
                                            (entity.posY - entity.height >> 8) + eventTable[index][4], 33,
                                            style, eventTable[index][6]);
                                }
                            }
                            if (ownerId == -1) {
                                eventTable[index][4] -= 2;
                                if (--eventTable[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
