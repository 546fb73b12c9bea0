import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each screen is a static method that repaints while hasSound is set, then reads keys and requests
 * a switch through nextState. Key mask 1028 steps a selection back, 2304 steps it forward, 81952
 * confirms and 32768 goes back. The layout assumes 176 x 220 pixels.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int mode;
    public static int timeLimitSeconds;
    public static boolean isPaused = false;
    public static boolean pauseRequested = false;
    public static boolean confirmPending = false;
    public static byte currentSlot = 0;
    public static int STATE_MENU = 1;
    public static int STATE_PLAY = 2;
    public static int STATE_OPTIONS = 3;
    public static int TOTAL_SLOTS = 2;
    public static int SLOT_EMPTY = 0;
    public static int SLOT_USED = 1;
    public static int levelCount = 0;
    public static boolean confirming = false;
    public static byte cursorX = 0;
    public static short buttonState = 2;
    public static short cursorX2 = 2;
    public static short cursorY = 2;
    public static short cursorState = 2;
    public static int pendingState = -1;
    public static int stateTimer;
    public static int[] itemIds = null;
    public static int lastKey = 0;
    public static int iconIndex = 0;
    public static int listIndex = 0;
    public static int messageId;
    public static boolean gameStarted = false;
    public static int colorCode1 = 79;
    public static int buttonY = 76;
    public static int colorCode3 = 75;
    public static int colorBack = 84;
    public static int actionY = 91;
    public static byte[] readBuffer = new byte[1024];
    public static int nextState = -1;
    public static int dirtyCount;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Sprite[] sprites = new Sprite[60];
    public static Vector activeList = new Vector(20);
    public static int[] menuItemsA = {1026, 1027, 1028, 1146, 1038, 1030, 1002};
    public static int[] menuItemsB = {1219, 1027, 1028, 1146, 1038, 1030, 1002};
    public static final int[] optionSet1;
    public static final int[] optionSet2;
    public static int optionIndex;
    public static int[] objectFlags;
    public static boolean gameOver2;
    public static int[] actionTable;
    public static int menuLevel;
    public static boolean isCheatOn;
    public static boolean isHelpOpen;
    public static boolean exitAck;
    public static int scoreSlot;
    public static int scoreCount;
    public static boolean isNameEntry;
    public static boolean hasSound;
    public static boolean enterRequested;
    public static int languageIndex;
    public static byte languageCode;
    public static String[] fileNames;
    public static byte currentItemKind;
    private static long timeStarted;
    private static long frameMs;
    private static int lastFrameId;
    private static int frameIndex;
    private static char separatorChar;
    private static boolean isCapsLock;
    private static char[][] charTable;
    public static int loadProgress;
    public static DataInputStream dataInput;
    public static Sprite activeEntry;
    public static short[][] levelData;
    public static int animationTimer;
    public static Image[] images;
    public static Graphics[] graphicsBuffers;
    public static int pendingDialog;
    public static int hudIndex;
    public static int flagsA;
    public static int flagsB;
    private static int keyMask;

    private static void drawOptionsList(Graphics g) {
        int x = 88, y;
        if (hasSound) {
            hasSound = false;
            if (hasSaveData()) objectFlags = optionSet2;
            else objectFlags = optionSet1;
            // Rows are 22 px apart and centred in the 220 px height. With 5 entries, y = (220 -
            // 4*22)/2 = 66.
            y = (220 - (objectFlags.length - 1) * 22) / 2;
            if (enterRequested) {
                enterRequested = false;
                activeEntry.fullRedraw = 1;
                activeEntry.paint(g, 0, 0, 0, 0, 0, 0, 0);
                drawText(g, getString(1146), 88, 2, 17, 1, 0);
                sprites[24].paint(g, 86, 0, 88, y - 15, 0, 0, 0);
                sprites[24].paint(g, 87, 0, 88, 220 - y + 15, 0, 0, 0);
                drawButton(g, 0, actionY);
                drawButton(g, 2, buttonY);
            }
            for (int i = 0; i < objectFlags.length; i++) {
                int frame;
                int style;
                if (optionIndex != i) {
                    frame = sprites[24].getFrame(55, 0);
                    style = 0;
                } else {
                    frame = sprites[24].getFrame(70, 0);
                    style = 4;
                }
                sprites[24].drawFrame(g, frame, x, y + i * 22, 3);

                String texto = getString(objectFlags[i]);
                // sound and vibration entries show their on/off state
                switch (objectFlags[i]) {
                    case 1007:
                        if ((keyMask & flagsA) != 0) {
                            texto += ": " + getString(1010);
                        } else {
                            texto += ": " + getString(1009);
                        }
                        break;
                    case 1008:
                        if ((keyMask & flagsB) != 0) {
                            texto += ": " + getString(1010);
                        } else {
                            texto += ": " + getString(1009);
                        }
                        break;
                }

                // Text sits 5 px above the frame centre of its row.
                drawText(g, texto, x, y + i * 22 - 6 + 1, 3, 0, style);
            }
        }

        // Movement wraps at both ends. Setting only hasSound repaints the list without its
        // background.
        if (isKeyJustPressed(1028)) {
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = objectFlags.length - 1;
            }
            hasSound = true;
            playSound(17);
            return;
        }
        if (isKeyJustPressed(2304)) {
            optionIndex++;
            if (optionIndex > objectFlags.length - 1) {
                optionIndex = 0;
            }
            hasSound = true;
            playSound(17);
            return;
        }
        if (isKeyJustPressed(81952)) {
            if (objectFlags[optionIndex] == 1007) {
                // The bit keyMask & flagsA holds the on state of entry 1007, and keyMask & flagsB
                // holds that of 1008. Labels 1010 and 1009 follow these bits.
                if ((keyMask & flagsA) != 0) {
                    keyMask &= ~flagsA;
                    stopSound();
                } else {
                    // The track is loaded before the sound thread is started.
                    keyMask |= flagsA;
                    loadSoundTrack();
                    startSoundThread(22, 1);
                }
            } else if (objectFlags[optionIndex] == 1008) {
                if ((keyMask & flagsB) != 0) {
                    keyMask &= ~flagsB;
                } else {
                    // The current sound is stopped, and a 200 ms pause comes before sound 18. An
                    // interrupted sleep is ignored.
                    stopSound();
                    keyMask |= flagsB;
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                    }
                    playSound(18);
                }
            } else if (objectFlags[optionIndex] == 1147) {
                playSound(18);
                nextState = 39;
                bufferWidth = 1;
                optionIndex = 0;
            } else if (objectFlags[optionIndex] == 1030) {
                // The sound thread restarts only when the 1007 bit is set.
                if ((keyMask & flagsA) != 0) {
                    startSoundThread(22, 1);
                } else {
                    stopSound();
                    playSound(18);
                }
                nextState = 22;
                hudIndex = timeLimitSeconds * 1000;
            }
            markDirty();
            return;
        }
        if (isKeyJustPressed(32768)) {
            nextState = 0;
            bufferWidth = 0;
            markDirty();
            playSound(16);
        }
    }

    private static void drawIntro(Graphics g) {
        if (hasSound) {
            hasSound = false;
            if (enterRequested) {
                enterRequested = false;
                activeEntry.fullRedraw = 1;
                activeEntry.paint(g, 0, 0, 0, 0, 0, 0, 0);
                drawButton(g, 0, actionY);
            }
            setRow(53, 1, 1, 1218);
            setRow(53, 8, 5, pickSlotValue(53, 6 + bufferWidth, 5));
            runDrawScript(g, getTitleId(53));
        }
        if (isKeyJustPressed(3332)) {
            playSound(17);
            // bufferWidth toggles between 0 and 1. Choice 0 calls resetAllSaves on confirm, and
            // both choices go on to state 35.
            bufferWidth = ++bufferWidth % 2;
            hasSound = true;
            return;
        }
        if (isKeyJustPressed(81952)) {
            playSound(18);
            if (bufferWidth == 0) {
                resetAllSaves();
            }
            nextState = 35;
            markDirty();
        }
    }

    private static void drawLoadScreen(Graphics g) {
        if (hasSound) {
            hasSound = false;
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 220);
            if (!gameOver2) {
                drawLineRange(g, getString(1286), 88, 20, 17, 0, 8, 136, 0, 10);
            } else {
                drawLineRange(g, getString(1270), 88, 94, 17, 1, 1, 136, 0, 10);
            }
            drawButton(g, 2, colorCode3);
        }
        // Back acts in two steps. The first press switches to the second text. The second press
        // drops the cached screen image and its Graphics, resets the menu selection and enters
        // state 22.
        if (isKeyJustPressed(32768)) {
            if (gameOver2) {
                clearLastKey();
                images[0] = null;
                graphicsBuffers[0] = null;
                resetIconIndex();
                resetListIndex();
                loadSoundTrack();
                applyFlag(false);
                startSoundThread(22, 1);
                nextState = 22;
                hudIndex = timeLimitSeconds * 1000;
                bufferHeight = 0;
                dirtyCount = 0;
            } else {
                gameOver2 = true;
            }
            markDirty();
        }
    }

    private static void drawLogo(Graphics g) {
        if (hasSound) {
            int startY = 0, count = 0;
            if (enterRequested) {
                enterRequested = false;
                if (hasSaveData() == false) {
                    actionTable = menuItemsB;
                } else {
                    actionTable = menuItemsA;
                }
                count = Math.min(10, actionTable.length);
                // Entries are 20 px apart and centred in the 220 px height. With the 7 entries of
                // either menu, startY = (220 - 6*20)/2 = 50.
                startY = (220 - (count - 1) * 20) / 2 + 0;
                // The full menu is drawn into images[0] only when enterRequested is set. Later
                // frames blit that image and redraw just the highlighted entry.
                drawBackdrop(graphicsBuffers[0]);
                sprites[24].paint(graphicsBuffers[0], 86, 0, 88, startY - 10, 0, 0, 0);
                sprites[24].paint(graphicsBuffers[0], 87, 0, 88, 220 - startY + 18, 0, 0, 0);
                switch (dirtyCount) {
                    case 0:
                        // menuLevel is the first visible entry. When the selection lies past the
                        // first count rows, the list scrolls so the selection sits on the last
                        // visible row. For example, bufferHeight 11 with count 10 gives menuLevel
                        // 2.
                        if (bufferHeight < count) {
                            menuLevel = 0;
                        } else {
                            menuLevel = bufferHeight - count + 1;
                        }
                        for (int i = 0; i < count; i++) {
                            int style = 0;
                            if (actionTable[menuLevel + i] == 1028) {
                                style = 3;
                                // scoreSlot and scoreCount hold the position of the 1028 row,
                                // where the blinking marker is drawn.
                                scoreSlot = 98;
                                scoreCount = startY + 0 + i * 20 + 0;
                            }
                            sprites[24].paint(graphicsBuffers[0], 55, 0, 87, startY + 5 + i * 20, 3, 0, 0);
                            drawText(graphicsBuffers[0], getString(actionTable[menuLevel + i]), 87, startY + 0 + i * 20, 3, 0, style);
                        }
                        break;
                    default:
                        break;
                }
            }
            g.setClip(0, 0, 176, 220);
            g.drawImage(images[0], 0, 0, 0);
            // count and startY are locals that stay 0 when the menu was not redrawn this frame, so
            // they are recomputed here. The formula never gives 0 for count up to 10.
            if (count == 0) {
                count = Math.min(10, actionTable.length);
            }
            if (startY == 0) {
                startY = (220 - (count - 1) * 20) / 2 + 0;
            }
            // highlight the selected entry over the cached menu image
            int frame = sprites[24].getFrame(70, 0);
            int style = 4;
            if (isCheatOn) {
                if (actionTable[bufferHeight] == 1028) {
                    style = 3;
                    scoreSlot = 98;
                    scoreCount = startY + 0 + bufferHeight * 20 + 0;
                } else if (actionTable[bufferHeight] == 1278) {
                    style = 3;
                }
            }
            sprites[24].drawFrame(g, frame, 87, startY + 5 + (bufferHeight - menuLevel) * 20, 3);
            drawText(g, getString(actionTable[bufferHeight]), 87, startY + 0 + (bufferHeight - menuLevel) * 20, 3, 0, style);
        }

        // blinking marker next to the marked entry
        if (isCheatOn && readBuffer[0] == 0) {
            // The marker shows while animationTimer % 10 is 6 to 9 and is drawn once per phase.
            // isNameEntry tracks whether it is on screen.
            if (++animationTimer % 10 > 5) {
                if (!isNameEntry) {
                    sprites[24].paint(g, 68, ++animationTimer % sprites[24].getFrameCount(68), scoreSlot, scoreCount, 0, 0, 0);
                    isNameEntry = true;
                }
            } else if (isNameEntry) {
                isNameEntry = false;
                // A frame that already blitted the whole cached image has erased the marker, so
                // the clipped restore is needed only otherwise.
                if (!hasSound) {
                    g.setClip(153, scoreCount, 23, 11);
                    if (activeEntry != null) {
                        g.drawImage(images[0], 0, 0, 0);
                    }
                    g.setClip(0, 0, 176, 220);
                }
            }
        }

        // hasSound is cleared here, so the cached menu is not blitted again until a key sets it.
        hasSound = false;
        drawButton(g, 0, actionY);
        if (isKeyJustPressed(1028)) {
            bufferHeight--;
            if (bufferHeight < 0) {
                bufferHeight = actionTable.length - 1;
            }
            if (bufferHeight < 0) {
                bufferHeight = actionTable.length - 1;
            }
            playSound(17);
            hasSound = true;
            return;
        }
        if (isKeyJustPressed(2304)) {
            // Forward movement wraps to the first entry through the modulo; backward movement
            // wraps to the last.
            bufferHeight = ++bufferHeight % actionTable.length;
            playSound(17);
            hasSound = true;
            return;
        }
        if (isKeyJustPressed(81952)) {
            markDirty();
            if (actionTable[bufferHeight] == 1219) {
                // "XXX" marks an empty save slot name.
                if (fileNames[0].equals("XXX")) {
                    isHelpOpen = true;
                } else {
                    isHelpOpen = false;
                }
                createNewSlot();
            } else if (actionTable[bufferHeight] != 1027 && actionTable[bufferHeight] != 1026) {
                if (actionTable[bufferHeight] == 1002) {
                    nextState = 25;
                    bufferWidth = 1;
                } else if (actionTable[bufferHeight] == 1146) {
                    nextState = 35;
                    optionIndex = 0;
                } else if (actionTable[bufferHeight] == 1278) {
                    stopSound();
                } else if (actionTable[bufferHeight] == 1028) {
                    stopSound();
                    nextState = 998;
                } else if (actionTable[bufferHeight] == 1030) {
                    if ((keyMask & flagsA) != 0) {
                        startSoundThread(22, 1);
                    } else {
                        playSound(18);
                    }
                    nextState = 22;
                    // hudIndex is in milliseconds; for example, 90 s becomes 90000.
                    hudIndex = timeLimitSeconds * 1000;
                } else if (actionTable[bufferHeight] == 1038) {
                    nextState = 23;
                    bufferWidth = 0;
                    isPaused = true;
                }
            } else {
                if (actionTable[bufferHeight] == 1026) {
                    nextState = 28;
                    exitAck = false;
                    bufferWidth = 0;
                    currentItemKind = 0;
                    // count the used save slots
                    languageIndex = 0;
                    for (int i = 0; i < fileNames.length; i++) {
                        if (!fileNames[i].equals("XXX")) {
                            languageIndex++;
                        }
                    }
                    // move to the first used slot
                    do {
                        // bufferWidth and currentItemKind always move together so that bufferWidth
                        // equals 4 - currentItemKind, with currentItemKind in 0..3. Starting from
                        // 0 and 0, the first pass lands on 4 and 0, so slot 0 is checked first.
                        // The loop ends only at a slot whose name is not "XXX", so this path needs
                        // at least one used slot.
                        bufferWidth--;
                        currentItemKind++;
                        if (bufferWidth <= 0) {
                            bufferWidth = 4;
                            currentItemKind = 0;
                        }
                    } while (fileNames[currentItemKind].equals("XXX"));
                } else {
                    nextState = 28;
                    bufferWidth = 4;
                    currentItemKind = 0;
                }
                isHelpOpen = false;
                loadProgress = 0;
            }
            playSound(18);
        }
    }

    /**
     * hasSound makes the current screen repaint its changing parts on the next frame, and
     * enterRequested also repaints its background. The draw method that uses each flag clears it.
     */
    public static void markDirty() {
        hasSound = true;
        enterRequested = true;
    }

    private static void drawLevelSelect(Graphics g) {
        if (hasSound) {
            hasSound = false;
            if (enterRequested) {
                enterRequested = false;
                activeEntry.fullRedraw = 1;
                activeEntry.paint(g, 0, 0, 0, 0, 0, 0, 0);
                sprites[24].paint(g, 81, 0, 88, 94, 0, 0, 0);
                // The scroll arrows are hidden only when the screen was entered through 1026 and
                // at most one slot is used.
                if (actionTable[bufferHeight] != 1026 || actionTable[bufferHeight] == 1026 && languageIndex > 1) {
                    sprites[24].paint(g, 86, 0, 88, 60, 0, 0, 0);
                    sprites[24].paint(g, 87, 0, 88, 165, 0, 0, 0);
                }
                drawButton(g, 2, buttonY);
                drawButton(g, 0, actionY);
            }
            // 4 - bufferWidth equals currentItemKind, so bufferWidth 4 selects row 0.
            setRow(71, 4, 5, pickSlotValue(71, 4 - bufferWidth, 5));
            if (actionTable[bufferHeight] == 1026) {
                setRow(71, 5, 1, 1026);
            } else {
                setRow(71, 5, 1, 1027);
            }
            drawHeroPortrait(g, getTitleId(71), 0, 0);
            for (int i = 0; i < fileNames.length; i++) {
                if (!fileNames[i].equals("XXX")) {
                    drawText(g, fileNames[i].toUpperCase(), 88, 72 + i * 25, 17, 0, 0);
                } else {
                    if (actionTable[bufferHeight] == 1026) {
                        drawText(g, (getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 88, 72 + i * 25, 17, 0, 1);
                    } else {
                        drawText(g, (getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 88, 72 + i * 25, 17, 0, 0);
                    }
                }
            }
        }
        if (isKeyJustPressed(81952)) {
            if (actionTable[bufferHeight] == 1026) {
                nextState = 1;
                pendingDialog = pickTextId(1046, 1052);
            } else {
                // An occupied slot leads to state 31, and an empty one leads to state 29.
                if (!fileNames[currentItemKind].equals("XXX")) {
                    nextState = 31;
                    bufferWidth = 1;
                } else {
                    nextState = 29;
                }
                languageCode = 0;
            }
            playSound(18);
            // currentSlot records the chosen slot on both paths.
            currentSlot = currentItemKind;
            markDirty();
        }
        if (isKeyJustPressed(32768)) {
            nextState = 0;
            bufferWidth = 0;
            markDirty();
            playSound(16);
        }
        if (isKeyJustPressed(2304)) {
            playSound(17);
            if (actionTable[bufferHeight] == 1026) {
                // skip empty slots
                do {
                    bufferWidth--;
                    currentItemKind++;
                    if (bufferWidth <= 0) {
                        bufferWidth = 4;
                        currentItemKind = 0;
                    }
                } while (fileNames[currentItemKind].equals("XXX"));
            } else {
                // Forward movement wraps from slot 3 to slot 0, with bufferWidth going from 1 back
                // to 4.
                bufferWidth--;
                currentItemKind++;
                if (bufferWidth <= 0) {
                    bufferWidth = 4;
                    currentItemKind = 0;
                }
            }
            hasSound = true;
            return;
        }
        if (isKeyJustPressed(1028)) {
            playSound(17);
            if (actionTable[bufferHeight] == 1026) {
                // skip empty slots
                do {
                    bufferWidth++;
                    currentItemKind--;
                    if (bufferWidth >= 5) {
                        bufferWidth = 1;
                        currentItemKind = 3;
                    }
                } while (fileNames[currentItemKind].equals("XXX"));
            } else {
                // Backward movement wraps from slot 0 to slot 3. The bound is checked before
                // fileNames is indexed, so index -1 is never read.
                bufferWidth++;
                currentItemKind--;
                if (bufferWidth >= 5) {
                    bufferWidth = 1;
                    currentItemKind = 3;
                }
            }
            hasSound = true;
        }
    }

    private static void drawPause(Graphics g) {
        if (hasSound) {
            hasSound = false;
            if (enterRequested) {
                enterRequested = false;
                activeEntry.fullRedraw = 1;
                activeEntry.paint(g, 0, 0, 0, 0, 0, 0, 0);
                sprites[24].paint(g, 81, 0, 88, 94, 0, 0, 0);
                drawText(g, getString(1027), 88, 15, 17, 1, 0);
                drawLinesFromRow(g, getString(1033), 88, 80, 3, 1, 2, 166, 0, 255);

                sprites[24].paint(g, 86, 0, 88, 98, 0, 0, 0);
                sprites[24].paint(g, 87, 0, 88, 167, 0, 0, 0);

                drawButton(g, 2, buttonY);
                drawButton(g, 0, actionY);
            }

            // There are three choices, strings 1186 to 1188. languageCode marks the highlighted
            // one and wraps within 0..2.
            for (int i = 0; i <= 2; i++) {
                if (i == languageCode) {
                    sprites[24].paint(g, 70, 0, 88, 115 + i * 20, 3, 0, 0);
                    drawText(g, getString(1186 + i), 88, 110 + i * 20, 3, 1, 1);
                } else {
                    sprites[24].paint(g, 55, 0, 88, 115 + i * 20, 3, 0, 0);
                    drawText(g, getString(1186 + i), 88, 110 + i * 20, 3, 1, 2);
                }
            }
        }

        if (isKeyJustPressed(81952)) {
            // Confirming clears the slot name to "" and keeps the choice in cursorX before
            // switching to state 30.
            fileNames[currentItemKind] = "";
            cursorX = languageCode;
            nextState = 30;
            markDirty();
            playSound(18);
            return;
        }
        if (isKeyJustPressed(32768)) {
            // Back returns to the slot list at slot 0.
            nextState = 28;
            bufferWidth = 4;
            currentItemKind = 0;
            markDirty();
            playSound(16);
            return;
        }
        if (isKeyJustPressed(1028)) {
            playSound(17);
            languageCode--;
            if (languageCode < 0) {
                languageCode = 2;
            }
            hasSound = true;
            return;
        }
        if (isKeyJustPressed(2304)) {
            playSound(17);
            languageCode++;
            if (languageCode > 2) {
                languageCode = 0;
            }
            hasSound = true;
        }
    }

    /**
     * Returns true when another slot holds the same name, ignoring case; the slot itself is
     * skipped. Names are shown upper-cased, so names that differ only in case would look
     * identical.
     */
    private static boolean isDuplicateName(int itemIndex) {
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].toUpperCase().equals(fileNames[itemIndex].toUpperCase()) && i != itemIndex) {
                return true;
            }
        }
        return false;
    }

    private static void drawSettings(Graphics g) {
        int index = -1;
        // While isCapsLock is set, only the slot grid is redrawn.
        if (isCapsLock && hasSound) {
            drawSlotGrid(g, false);
            hasSound = false;
        }
        if (hasSound) {
            hasSound = false;
            if (enterRequested) {
                // The backdrop is drawn into images[0], so later frames blit it and draw only the
                // name.
                graphicsBuffers[0].setColor(0);
                graphicsBuffers[0].fillRect(0, 0, 176, 220);
                activeEntry.fullRedraw = 1;
                activeEntry.paint(graphicsBuffers[0], 0, 0, 0, 0, 0, 0, 0);
                sprites[24].paint(graphicsBuffers[0], 81, 0, 88, 94, 0, 0, 0);
                drawText(graphicsBuffers[0], getString(1027), 88, 15, 17, 1, 0);
                drawLineRange(graphicsBuffers[0], getString(1034), 88, 80, 3, 0, 8, 120, 0, 255);
                enterRequested = false;
            }
            g.drawImage(images[0], 0, 0, 0);
            // The confirm button appears once the committed name plus a pending character reaches
            // four characters.
            if (fileNames[currentItemKind].length() + ((separatorChar != '_') ? 1 : 0) >= 4) {
                drawButton(g, 0, actionY);
            }
            drawButton(g, 2, buttonY);
            // At eight characters the name is full, and a space replaces the cursor.
            if (fileNames[currentItemKind].length() >= 8) {
                separatorChar = ' ';
            }
            drawText(g, (fileNames[currentItemKind] + separatorChar).toUpperCase(), 88, 120, 3, 0, 0);
        }
        // map the number keys to rows of the character table
        if (isKeyJustPressed(2)) {
            index = 0;
        } else if (isKeyJustPressed(4)) {
            index = 1;
        } else if (isKeyJustPressed(8)) {
            index = 2;
        } else if (isKeyJustPressed(16)) {
            index = 3;
        } else if (isKeyJustPressed(32)) {
            index = 4;
        } else if (isKeyJustPressed(64)) {
            index = 5;
        } else if (isKeyJustPressed(128)) {
            index = 6;
        } else if (isKeyJustPressed(256)) {
            index = 7;
        } else if (isKeyJustPressed(512)) {
            index = 8;
        } else if (isKeyJustPressed(1)) {
            index = 9;
        }

        if (!isCapsLock) {
            if (index != -1) {
                hasSound = true;
                timeStarted = System.currentTimeMillis();
                if (lastFrameId != index) {
                    if (lastFrameId > -1 && fileNames[currentItemKind].length() < 8) {
                        StringBuffer buf = new StringBuffer();
                        // A different key first commits the pending character of the previous row,
                        // then starts a new one. lastFrameId -1 means nothing is pending, so the
                        // first key press only starts a character.
                        fileNames[currentItemKind] = buf.append(fileNames[currentItemKind]).append(charTable[lastFrameId][frameIndex]).toString();
                        lastFrameId = index;
                        frameIndex = 0;
                        separatorChar = charTable[lastFrameId][frameIndex];
                    } else {
                        if (fileNames[currentItemKind].length() > 8) {
                            lastFrameId = -1;
                            timeStarted = 0;
                        } else {
                            lastFrameId = index;
                            frameIndex = 0;
                            separatorChar = charTable[lastFrameId][frameIndex];
                        }
                    }
                } else if (fileNames[currentItemKind].length() < 8) {
                    // Pressing the same key again cycles through that row of charTable and wraps
                    // to its first character.
                    frameIndex++;
                    if (frameIndex > charTable[lastFrameId].length - 1) {
                        frameIndex = 0;
                    }
                    separatorChar = charTable[lastFrameId][frameIndex];
                }
            }
            // commit the pending character after the key timeout
            if (timeStarted > 0 && timeStarted + frameMs < System.currentTimeMillis() && fileNames[currentItemKind].length() < 8) {
                // After frameMs ms without a press, the pending character is appended.
                // separatorChar returns to '_', which marks that nothing is pending.
                StringBuffer buf = new StringBuffer();
                fileNames[currentItemKind] = buf.append(fileNames[currentItemKind]).append(charTable[lastFrameId][frameIndex]).toString();
                lastFrameId = -1;
                timeStarted = 0;
                separatorChar = '_';
                hasSound = true;
            }
        }
        // Confirm needs at least four committed characters. A pending character is appended first,
        // so the duplicate check sees the whole name.
        if (isKeyJustPressed(65536) && fileNames[currentItemKind].length() >= 4) {
            if (separatorChar != '_') {
                StringBuffer buf = new StringBuffer();
                fileNames[currentItemKind] = buf.append(fileNames[currentItemKind]).append(separatorChar).toString();
            }
            playSound(18);
            // A duplicate raises message 1035. isCapsLock then blocks typing, and the next back
            // press only dismisses the message.
            if (isDuplicateName(currentItemKind)) {
                messageId = 1035;
                isCapsLock = true;
                hasSound = true;
                separatorChar = '_';
                resetKeys();
                lastFrameId = -1;
                timeStarted = 0;
            } else {
                timeStarted = 0;
                lastFrameId = -1;
                separatorChar = '_';
                // The game is started before saveGame(1) writes the slot.
                startNewGame();
                saveGame(1);
            }
        }

        if (isKeyJustPressed(32768)) {
            if (isCapsLock) {
                isCapsLock = false;
                hasSound = true;
            } else {
                resetKeys();
                lastFrameId = -1;
                timeStarted = 0;
                // Back first discards a pending character, then deletes committed characters one
                // at a time. When the name is empty and nothing is pending, the slot is reset to
                // "XXX" and state 29 is shown again.
                if (fileNames[currentItemKind].length() >= 1) {
                    // ' ' counts as nothing pending here, since it only fills the cursor position
                    // of a full eight-character name.
                    if (separatorChar != '_' && separatorChar != ' ') {
                        separatorChar = '_';
                        hasSound = true;
                    } else {
                        fileNames[currentItemKind] = fileNames[currentItemKind].substring(0, fileNames[currentItemKind].length() - 1);
                        lastFrameId = -1;
                        timeStarted = 0;
                        separatorChar = '_';
                        hasSound = true;
                    }
                } else {
                    if (separatorChar != '_') {
                        separatorChar = '_';
                        hasSound = true;
                    } else {
                        fileNames[currentItemKind] = "XXX";
                        nextState = 29;
                        bufferWidth = 4;
                        markDirty();
                    }
                }
            }
            playSound(16);
        }
    }
}
