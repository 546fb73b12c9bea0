import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/* Der Hauptspiellogik und Grafik-Code für das Spiel */
public final class GameCanvas extends Canvas implements Runnable {

    public static int gameMode;
    public static boolean paused = false;
    public static boolean isRunning = false;
    public static byte currentSlot = 0;

    public static int defaultOption = 0;
    public static int confirmOption = 1;
    public static int cancelOption = 2;
    public static int menuLevel = 1;
    public static int bestItemColumn = 3;

    // Jede Zeile: [Kategorie, Sprite, Text-ID, bestes Item]
    public static int[][] categoryTable = {
        {0, 9, 1224, -1},
        {1, 10, 1225, -1},
        {2, 12, 1227, -1},
        {3, 13, 1228, -1},
        {4, 16, 1231, -1},
        {5, 17, 1232, 0}
    };

    public static final byte[][] equipSlots = {
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
        {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    public static int levelCount = 0;
    public static int categoryIndex = 0;
    public static boolean needsRedraw = true;
    public static boolean detailsVisible = false;
    public static int actionIndex = 0;
    public static int coins = 0;
    public static int keys = 0;
    public static boolean confirming = false;
    public static boolean isWon = false;
    public static int itemIndex = 0;
    public static int playerState = 2;

    public static short attackScaleA = 2;
    public static short hpPerLevel = 5;
    public static short cursorY = 2;
    public static short defPerStat = 2;

    public static int heroClassIndex = 0;
    public static int modeTitle = 1;
    public static int leftBorder = 2;
    public static int itemSlot = 8;

    public static byte[] emptyHeroState = new byte[]{
            0, 0, 0, 0, 0,
            0, 0, 0, 1,
            0, 0, 0
    };

    public static byte[][] heroStates = null;
    public static int[] itemIds = null;

    public static String statusText = ""; // Statuszeilentext
    public static int pendingAction;
    public static boolean isDirty = false;
    public static int cancelCode = 1;
    public static int enemiesLeft = 0;

    public static byte[][] directionTable = {
        {-1, 1},
        {-1, 1}
    };

    // Anzahl der Schritte, bis eine Quest abgeschlossen ist
    public static final int[] questStepCounts = {
        1, 1, 1, 1, 1, 8,
        1, 1, 1, 5, 5,
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1,
        1, 1,
        2
    };

    // Queststatus: -1 = nicht begonnen, 0.. = Fortschritt, -2 = erledigt
    public static byte[] questProgress = {
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1
    };

    public static int bonusTimer = 0;
    public static int bonusCount = 0;

    // Quest-Indizes je Gruppe
    public static int[][] questGroups = {
        { 0, 1, 2, 3, 4, 5 },
        { 6, 7, 8, 9, 10, 11 },
        { 12, 13 },
        { 14, 15, 16, 17, 18 },
        { 19, 20, 21 },
        { 22, 23, 24, 25 },
        { 26, 27 },
        { 28, 29, 30 },
        { 31, 32, 33 },
        { 34 }
    };

    public static int buttonY = 76;
    public static int colorCode3 = 75;
    public static int actionY = 91;

    public static byte[][][] scriptBlocks; // Scriptblocks
    public static short[] scriptIds; // IDs to scriptBlocks
    public static short[] scriptTimers;
    /**
     * The longest key-frame time per block, filled by loadScriptBlocks.
     */
    public static short[] scriptMaxCmd;
    // scriptFlags 0x01 = started, 0x04 = finished
    public static byte[] scriptFlags;
    public static int scriptDepth;

    public static int targetX = -1;
    public static int pendingMusic = -1;
    public static int targetY = -1;
    public static int score1 = 0;
    public static int score2 = 0;

    public static String speakerName = "";

    public static boolean isFlashing = false;
    public static boolean isGameOver = false;
    public static int nextState = -1;
    public static int dirtyCount;

    public static Sprite[] sprites = new Sprite[60];
    public static Actor player;
    public static int focusedItem = -1;
    public static int scratchIndex;

    public static Graphics screenGraphics;
    public static Player musicPlayer = null;
    public static boolean hasSound;
    private static char separatorChar;

    public static int pressCount;
    public static int bonusCoins;
    public static int bonusLives;
    public static DataInputStream dataStream;
    public static short[][] levelData;
    public static int cinematicState; // 1 on, 2 off
    public static int bufferSize;
    public static boolean bossActive;
    public static boolean cinematicAllowed;
    public static boolean autoSaveDone;
    /**
     * Bits are set by type-3 commands while scripts load and are never cleared there.
     */
    public static long flagBits; // flag bits set by scripts, max 64
    public static int charCount;

    private static int openLinkSelection(Graphics g, boolean enableSound) {
            // The background and text are drawn only when hasSound is set; the buttons are drawn
            // always.
            if (hasSound) {
                    hasSound = true;
                    g.setColor(0);
                    g.fillRect(0, 0, (int) 176, (int) 220);
                    sprites[24].drawFrame(g, 92, 0, 88, 110, 0, 0, 0);
                    drawLinesFromRow(
                                g, getString(pendingAction), 88, 110, 3, 0,
                                    (int) 8, (int) 155, 0, (int) 255);
            }
            drawButton(g, 2, buttonY);
            if (enableSound) {
                    drawButton(g, 0, actionY);
            }
            // Call this once per frame: it returns -1 until a key is pressed, 0 for key 32768, and
            // 1 for key 65536 only when enableSound is set.
            if (isKeyJustPressed(32768)) {
                    resetInput();
                    clearPending();
                    playSound(16);
                    return 0;
            }
            if (isKeyJustPressed(65536) && enableSound) {
                    playSound(18);
                    resetInput();
                    clearPending();
                    return 1;
            }
            return -1;
    }

    private static void updateCategoryTable() {
        int i;
        int[] matches;
        for (i = 0; i < categoryTable.length; i++) {
            // A category with no sellable items keeps its previous best item.
            if((matches = findSellableItems(i, true)) !=null) {
                if(matches.length == 1) {
                    categoryTable[i][bestItemColumn] = matches[0];
                } else {
                    // teuerstes Item der Kategorie suchen
                    int maxWert = getItemPrice(matches[0]);
                    int maxId = matches[0];
                    for(int j = 1; j < matches.length; j++) {
                        // Strict comparison: on equal prices the earlier item stays the best.
                        if(maxWert < getItemPrice(matches[j])) {
                            maxWert = getItemPrice(matches[j]);
                            maxId = matches[j];
                        }
                    }
                    categoryTable[i][bestItemColumn] = maxId;
                }
            }
        }
        // This runs after every category is updated, so stats see the new best items.
        recalcStats();
    }

    private static int getStepIndex(int i) {
        return itemData[i][9];
    }

    private static int writeDirections(byte[] data, int offset) {
        int i, j;
        for (i = 0; i < directionTable.length; i++) {
            // This writes 4 bytes for the 2×2 table, row by row, in the order readDirections reads
            // them.
            for (j = 0; j < directionTable[i].length; j++)
                data[offset++] = directionTable[i][j];
        }
        return offset;
    }

     private static int readDirections(byte[] data, int offset) {
        int i, j;
        for (i = 0; i < directionTable.length; i++) {
            for (j = 0; j < directionTable[i].length; j++)
                directionTable[i][j] = data[offset++];
        }
        return offset;
    }

    private static void refreshDirectionTable() {
        int[] matches = findMatchingIndices(heroStates[currentSlot][heroClassIndex], 1);
        // If no item matches, the old value stays; the second row is always reset to -1.
        if (matches != null) directionTable[0][0] = (byte) matches[0];
        directionTable[1][0] = -1;
    }

    /**
     * Returns the indices of all items of the given category and, unless -1, the given step,
     * or null if there are none.
     */
    private static int[] findMatchingIndices(int category, int step) {
        int i, count = 0;
        int[] found = new int[itemData.length];
        for (i = 0; i < itemData.length; i++) {
            // Matches are collected in ascending index order, so callers taking [0] get the lowest
            // index.
            if (itemData[i][10] == category
                    && (step == -1 || itemData[i][9] == step))
                found[count++] = i;
        }
        if (count == 0) return null;
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private static boolean isReached(int category, int step, int item) {
        if (itemData[item][10] == category
                && itemData[item][9] <= step)
            return true;
        return false;
    }

    public static boolean canAffordItem(int item, Actor buyer) {
        // Gold equal to the price is not enough; it must be strictly more.
        if (buyer.gold > itemData[item][8]) {
            return true;
        }
        return false;
    }

    public static void purchase(int item, Actor buyer, Actor2 seller) {
        if (buyer.gold > itemData[item][8]) {
            playSoundEffect(4);
            // Gold is taken only while isRunning is false, but the item is still handed out.
            if (!isRunning)
                buyer.gold -= itemData[item][8];
            // Gold and health are saved into the current slot's level data, cut to short.
            levelData[currentSlot][4] = (short) buyer.gold;
            levelData[currentSlot][3] = (short) buyer.health;
            // Items with a value in column 4 go through the seller as an event, and the player
            // receives nothing directly.
            if (itemData[item][4] != -1 && seller != null) {
                // Positions are shifted right by 8 for addEvent, while handleEvent gets them
                // unshifted.
                addEvent(1, seller.objectId, itemData[item][4],
                        itemData[item][5], 0, seller.posX >> 8,
                        seller.posY >> 8);
                seller.handleEvent(buyer, 0, seller.posX, seller.posY, itemData[item][7]);
                return;
            }
            player.receiveItem(itemData[item][7], 288380461637436576L);
        }
    }

    public static int getCategory(int item) {
        return itemData[item][3];
    }

    private static int getSpriteIndex(int item) {
        if (item >= 0 && item < itemData.length) {
            return itemData[item][0];
        } else {
            // Out-of-range items fall back to sprite 24 instead of throwing.
            return 24;
        }
    }

    private static int getSecondaryId(int item) {
        if (item >= 0 && item < itemData.length) {
            return itemData[item][1];
        } else {
            return -1;
        }
    }

    private static int getTertiaryId(int item) {
        if (item >= 0 && item < itemData.length) {
            return itemData[item][2];
        } else {
            return -1;
        }
    }

    private static void setDirection(int row, int value) {
        // enemiesLeft selects the column, so it must be 0 or 1 here.
        directionTable[row][enemiesLeft] = (byte) value;
    }

    public static int getDirection(int row) {
        return directionTable[row][enemiesLeft];
    }

    public static boolean hasQuestStep(int category, int step) {
        int[] matches;
        if ((matches = findMatchingIndices(category, -1))
                == null)
            return false;
        int i;
        for (i = 0; i < matches.length; i++) {
            // Same result as findMatchingIndices(category, step) != null.
            if (itemData[matches[i]][9] == step)
                return true;
        }
        return false;
    }

    private static void resetQuest() {
        for (int i = 0; i < questProgress.length; i++) {
            questProgress[i] = (byte) -1;
        }
        bonusCount = 0;
        System.out.println("Reset quest--------------------------DONE");
    }

    private static int writeQuestState(byte[] data, int offset) {
        // Layout: 35 progress bytes, then bonusCount as 4 bytes, 39 in all. readQuestState must
        // read in the same order.
        System.arraycopy(questProgress, 0, data, offset, questProgress.length);
        offset += questProgress.length;
        writeInt(data, offset, bonusCount);
        offset += 4;
        return offset;
    }

    private static int readQuestState(byte[] data, int offset) {
        System.arraycopy(data, offset, questProgress, 0, questProgress.length);
        offset += questProgress.length;
        bonusCount = readInt(data, offset);
        offset += 4;
        System.out.println("Load quest--------------------------DONE");
        return offset;
    }

    private static void drawTitledBox(Graphics g, int titleId, int textId) {
        String str = null;
        int screenX = 0;
        if (textId > -1)
            str = getString(textId);
        else
            screenX = (int) 20;
        drawDialogPanel(g, titleId, str, screenX);
    }

    private static void drawDialogPanel(Graphics g, int titleId, String str, int offsetY) {
        Sprite spr;
        int frame = (spr = sprites[13]).getSequenceFrame(3, 0);
        spr.drawSequenceFrame(g, frame, 87, 110, 3);
        if (str != null) {
            sprites[24].drawFrame(g, 4, 0, 169, 129, 0, 0, 0);
            drawLineRange(g, str, 88, 111, 3, 0, 0, 166, 0, 255);
        }
        drawText(g, getString(titleId), 88, 85 + offsetY, 3, 1, 0);
    }

    public static void advanceQuest(int questIndex, int action) {
        resetInput();
        // -2 (done) is final; no action changes it.
        if (questProgress[questIndex] == -2) return;
        switch (action) {
        case 0:
            if (questProgress[questIndex] == -1) {
                // bonusCount counts quests that were ever started, so it goes up only on the move
                // away from -1.
                bonusCount++;
                questProgress[questIndex] = 0;
                startLevel(29);
            }
            break;
        case 1:
            if (questProgress[questIndex] == -1)
                bonusCount++;
            questProgress[questIndex] = (byte) -2;
            playSound(7);
            startLevel(29);
            // The reward scales with the hero's itemSlot value: a value of 2 triples the roll.
            bonusCoins = randomRange(10, 100)
                    * (heroStates[currentSlot][itemSlot] + 1);
            bonusLives = randomRange(10, 100)
                    * (heroStates[currentSlot][itemSlot] + 1);
            break;
        case 2:
            // Only started quests advance. A quest with a step count of 8 goes from 0 up to 7,
            // then becomes -2 on the eighth step.
            if (questProgress[questIndex] == -1) return;
            questProgress[questIndex]++;
            if (questProgress[questIndex] == questStepCounts[questIndex]) {
                questProgress[questIndex] = (byte) -2;
                bonusTimer = questIndex;
                startLevel(29);
                bonusCoins = randomRange(10, 100)
                        * (heroStates[currentSlot][itemSlot] + 1);
                bonusLives = randomRange(10, 100)
                        * (heroStates[currentSlot][itemSlot] + 1);
            }
        }
    }

    public static boolean isGroupDone(int group, boolean requireFinished) {
        int i, quests[] = questGroups[group];
        for (i = 0; i < quests.length; i++) {
            if (questProgress[quests[i]] == -1)
                return false;
            // With requireFinished, only progress exactly 0 fails; quests past step 0 still count.
            if (requireFinished && questProgress[quests[i]] == 0)
                return false;
        }
        return true;
    }

    private static void drawButton(Graphics g, int pos, int colorCode) {
        int x = 3;
        // Position 0 is left, 1 is center and 2 is right; any other value draws on the left. The
        // third argument is the frame drawn.
        switch (pos) {
        case 0:
            x = 3;
            break;
        case 1:
            x = 88;
            break;
        case 2:
            x = 160;
            break;
        }
        sprites[24].drawFrame(
                g, colorCode, 0, x, 207, 0, 0, 0);
    }

    public static short readShort(byte[] data, int offset) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234. Values of 0x8000 and up come back
        // negative.
        return (short) ((data[offset++] & 0xFF) + ((data[offset] & 0xFF) << 8));
    }

    public static void writeShort(byte[] data, int offset, short val) {
        data[offset++] = (byte) (val & 0xFF);
        data[offset] = (byte) ((val & 0xFF00) >> 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16)
                + ((data[offset] & 0xFF) << 24);
    }

    public static void writeInt(byte[] data, int offset, int val) {
        data[offset++] = (byte) (val & 0xFF);
        data[offset++] = (byte) ((val & 0xFF00) >> 8);
        data[offset++] = (byte) ((val & 0xFF0000) >> 16);
        // The arithmetic shift can fill the top bits with ones, but the byte cast drops them.
        data[offset] = (byte) ((val & 0xFF000000) >> 24);
    }

    private static String readString(byte[] data, int offset, int length) {
        byte buf[] = new byte[length];
        System.arraycopy(data, offset, buf, 0, length);
        // This reads no length prefix, though writeString writes one, so the caller must skip
        // those 2 bytes. Both use the platform default charset.
        return new String(buf);
    }

    private static int writeString(byte[] data, int offset, String str) {
        byte[] bytes = str.getBytes();
        // The prefix counts bytes, not characters.
        writeShort(data, offset, (short) bytes.length);
        offset += 2;
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        offset += bytes.length;
        return offset;
    }

    /**
     * Parses the script blocks from the given data.
     * @param data raw script data
     */
    private static void loadScriptBlocks(byte[] data) {
        short sbCount;
        int scriptIdx, pos = 0;
        byte cmdCount;
        scriptIdx = pos;
        pos++;
        // Layout: a count byte, then per block a 2-byte little-endian id, a command-count byte and
        // 2 unused bytes. The counts are read as signed bytes.
        scriptBlocks = new byte[sbCount = data[scriptIdx]][][];
        scriptIds = new short[sbCount];
        scriptMaxCmd = new short[sbCount];
        for (scriptIdx = 0; scriptIdx < sbCount; scriptIdx++) {
            short maxCmd = 0;
            scriptIds[scriptIdx] = readShort(data, pos);
            pos += 2;
            cmdCount = data[pos++];
            // These two bytes are skipped without being read.
            pos += 2;
            scriptBlocks[scriptIdx] = new byte[cmdCount][];
            for (int cmdIdx = 0; cmdIdx < cmdCount; cmdIdx++) {
                int startPos = pos;
                byte cmdType = data[pos++];
                // Each command is a type byte and a pad byte; only types 2 and 3 carry a 2-byte
                // value before the frame count.
                pos++;
                switch (cmdType) {
                case 2: {
                    pos += 2;
                    break;
                }
                case 3: {
                    int varID = readShort(data, pos);
                    pos += 2;
                    // flagBits has 64 bits; Java masks a long shift to 6 bits, so only ids 0–63
                    // get their own bit.
                    flagBits |= 1L << varID;
                    break;
                }
                }
                int frameCount = readShort(data, pos);
                pos += 2;
                for (int argIdx = 0; argIdx < frameCount; argIdx++) {
                    short keyFrameTime = readShort(data, pos);
                    pos += 2;
                    if (keyFrameTime > maxCmd) maxCmd = keyFrameTime;
                    int cmdCount2 = data[pos++];
                    // nur die Argumente jedes Befehls überspringen
                    for (int argIdx2 = 0; argIdx2 < cmdCount2; argIdx2++) {
                        // Each case must skip exactly its opcode's argument bytes, or every later
                        // command is misread. Opcodes not listed take no argument bytes.
                        switch (data[pos++] & 0xFF) {
                        case 11:
                        case 12: {
                            pos += 2;
                            pos += 2;
                            break;
                        }
                        case 21:
                            pos += 2; 
                            pos += 2;
                            break;
                        case 22:
                          pos++;
                            break;
                        case 24:
                            pos += 4;
                            break;
                        case 31:
                            pos += 2;
                            pos += 2;
                            break;
                        case 32:
                            pos += 2;
                            break;
                        // Falls through on purpose: opcode 39 takes 6 argument bytes, 2 more than
                        // 38.
                        case 39:
                            pos += 2;
                        case 38:
                        case 124:
                        case 125:
                            pos += 2;
                            pos += 2;
                            break;
                        case 23:
                            pos += 4;
                            break;
                        case 41:
                            pos += 2;  
                            pos += 2;
                            break;
                        case 42:
                            pos += 1;
                            break;
                        case 43:
                        case 44:
                            pos += 4;
                            break;
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 110: 
                        case 111: 
                        case 112: 
                        case 113: 
                        case 114:
                        case 121:
                            pos += 2;
                            break;
                        case 106:
                            pos += 2;
                            break;
                        case 116:
                            System.out.println("!!CCMD_NEW_START_MINIGAME, id =" + scriptIds[scriptIdx] + ", key_frame_time=" + keyFrameTime);
                            pos += 2;
                            pos += 2;
                            break;
                        case 130:
                        case 132:
                        case 133:
                        case 134:
                            pos += 2;
                            break;
                        case 131:
                        case 135:
                        case 136:
                            pos += 4;
                            break;
                        case 137:
                            pos += 4;
                            break;
                        }
                    }
                }
                int sbCmdSize = pos - startPos;
                // zwei zusätzliche Bytes für die Kopfgröße des Befehls
                scriptBlocks[scriptIdx][cmdIdx] = new byte[sbCmdSize + 2];
                System.arraycopy(data, startPos, scriptBlocks[scriptIdx][cmdIdx], 0, sbCmdSize);
            }
            // The largest key-frame time in the block, kept as the script's length.
            scriptMaxCmd[scriptIdx] = maxCmd;
        }
        scriptTimers = new short[sbCount];
        short timers[] = scriptTimers;
        // -1 marks a script that has not started. selectItem sets 0, and endScript sets -2.
        for (int count = timers.length, j = 0; j < count; j++)
            timers[j] = -1;
        scriptFlags = new byte[sbCount];
    }

    public static int findScriptIndex(int id) {
        for (int i = 0, c = scriptIds.length; i < c; i++) {
            if (scriptIds[i] == id) return i;
        }
        return -1;
    }

    public static void selectItem(int index) {
        // A dead player starts no scripts; timers and flags stay unchanged.
        if (player.health <= 0) return;
        byte cmd[][] = scriptBlocks[index];
        scriptTimers[index] = 0;
        scriptFlags[index] |= 1;
        cinematicAllowed = true;
        int cmdTotal = cmd.length;
        targetX = -1;
        pendingMusic = -1;
        targetY = -1;
        for (int cmdIdx = 0; cmdIdx < cmdTotal; cmdIdx++) {
            byte cc[] = cmd[cmdIdx];
            int headerSize = 4;
            switch (cc[0]) {
            case 1:
                cinematicState = 1;
                break;
            case 2: {
                short objectId = readShort(cc, 2);
                GameObject obj = findObject(objectId);
                obj.flags |= 0x40000000;
                if (obj == player)
                    player.handleEvent(null, 28, 0, 0, 0);
                headerSize = 6;
                break;
            }
            case 3: {
                short spriteId = readShort(cc, 2);
                // Flag 0x02 turns off spawning here and destroying in endScript, so both sides
                // stay paired.
                if ((scriptFlags[index] & 2) == 0) {
                    GameObject obj;
                    if (sprites[spriteId] == null) {
                        obj = spawnActor(24, 0, 0, 0);
                    } else {
                        obj = spawnActor(24, spriteId, 0, 0);
                        if (spriteId == 2) {
                            ((Actor2) obj).currentTable = ActiveObject.stageTable[0];
                        } else if (spriteId == 1) {
                            ((Actor2) obj).currentTable = ActiveObject.itemTable[0];
                        }
                    }
                    // die Sprite-ID wird durch die ID des erzeugten Objekts ersetzt
                    writeShort(cc, 2, (short) obj.objectId);
                    obj.flags |= 0x40002300;
                }
                headerSize = 6;
                break;
            }
            default:
                break;
            }
            // The last two bytes of every command hold where its frame list starts. A plain
            // command uses 4 (type, pad, frame count); commands 2 and 3 use 6 because a 2-byte id
            // sits before the frame count.
            writeShort(cc, cc.length - 2, (short) headerSize);
        }
    }

    private static void endScript(int index) {
        // A negative timer means the script never started or already ended, so ending twice does
        // nothing.
        if (scriptTimers[index] < 0) return;
        byte cmd[][] = scriptBlocks[index];
        scriptTimers[index] = -2;
        scriptFlags[index] |= 4;
        scriptFlags[index] &= ~1;
        int cmdTotal = cmd.length;
        for (int cmdIdx = 0; cmdIdx < cmdTotal; cmdIdx++) {
            byte cc[] = cmd[cmdIdx];
            switch (cc[0]) {
            case 1:
                // Only the outermost script turns the cinematic off; nested ones leave it on.
                if (scriptDepth <= 1) cinematicState = 2;
                break;
            case 2: {
                GameObject obj = findObject(readShort(cc, 2));
                // This clears the same bit 0x40000000 that selectItem set.
                obj.flags &= 0xbfffffff;
                obj.handleEvent(obj, 25, 0, 0, 0);
                break;
            }
            case 3: {
                short objectId = readShort(cc, 2);
                if ((scriptFlags[index] & 2) == 0) {
                    GameObject obj = findObject(objectId);
                    // ursprüngliche Sprite-ID zurückschreiben
                    writeShort(cc, 2, (short) obj.sprite.resourceId);
                    obj.destroy(true);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    private static void resetDialogState() {
        focusedItem = -1;
        // nextState 2 is what keeps runCinematic looping.
        nextState = 2;
        dirtyCount = 0;
        playSound(18);
        pressCount = 0;
        autoSaveDone = true;
    }

    private static void setSpeakerFrame() {
        // Only the exact name "NPC" picks frame 1269; any other speaker gets 1061.
        if (speakerName.equals("NPC"))
            setWidgetParam(focusedItem, 4, 1, 1269);
        else setWidgetParam(focusedItem, 4, 1, 1061);
    }

    private static void updateDialog() {
        if (!bossActive) {
            if (isGameOver) {
                isGameOver = false;
                String str = resolveString(pendingMusic);
                int pos;
                // Lines have the form "speaker#text". With no '#', pos stays -1 and the whole
                // string becomes the text.
                if ((pos = str.indexOf("#", 0)) != -1)
                    speakerName = str.substring(0, pos);
                else speakerName = "";
                wrapText(str.substring(pos + 1, str.length()),
                        (int) 155, 0);
                score1 = 0;
                // Each press shows 3 more units. With charCount 20, score2 is 10, so presses move
                // score1 to 3, 6 and 9; the fourth press goes to the next line.
                score2 = charCount / 2;
            }
            if (isKeyJustPressed(16416)) { //Weiterspielen
                resetInput();
                if (score1 + 3 >= score2) {
                    // targetY is one past the last line, so the dialog ends after line targetY -
                    // 1.
                    if (pendingMusic == (targetY - 1)) {
                        resetDialogState();
                        return;
                    }
                    pendingMusic++;

                    String str = resolveString(pendingMusic);
                    int pos;
                    if ((pos = str.indexOf("#", 0)) != -1)
                        speakerName = str.substring(0, pos);
                    else speakerName = "";
                    wrapText(str.substring(pos + 1, str.length()),
                            (int) 155, 0);
                    score1 = 0;
                    score2 = charCount / 2;
                    playSound(17);
                } else {
                    score1 += 3;
                    playSound(17);
                }
            } else if (isKeyJustPressed(32768) && cinematicState == 1) { //Skip Dialog
                resetInput();
                resetDialogState();
                runCinematic();
                playSound(18);
                return;
            }
            isFlashing = true;
            // The widget is built again every frame from the current line and score1.
            focusedItem = createWidget(6);
            setSpeakerFrame();
            setWidgetParam(focusedItem, 3, 1, pendingMusic);
            setWidgetParam(focusedItem, 3, 2, 10);
            setWidgetParam(focusedItem, 3, 6, 8);
            setWidgetParam(focusedItem, 3, 3, 24);
            setWidgetParam(focusedItem, 3, 9, 3);
            setWidgetParam(focusedItem, 3, 7, 155);
            setWidgetParam(focusedItem, 3, 8, score1);
            if (cinematicState == 1)
                drawButton(screenGraphics, 2, colorCode3);
            return;
        }
        resetDialogState();
    }

    private static void resetDialogIndices() {
        pendingMusic = -1;
        targetY = -1;
        score1 = 0;
    }

    private static void runCinematic() {
        bossActive = true;
        // This loops until something sets cinematicState off or moves nextState away from 2.
        // bossActive makes updateDialog only reset during this loop.
        while (cinematicState == 1 && nextState == 2) {
            handleIdle();
            scratchIndex = 0;
        }
        bossActive = false;
        cinematicAllowed = false;
        resetDialogState();
    }

}
