import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int frameCount2; 
    public static boolean isPaused = false; 
    public static boolean isMusicOn = false; 
    public static boolean paused = false; 
    public static boolean dirty = false; 
    public static boolean isRunning = false;
    
    public static int keySequenceIndex = 0;
    public static int[] bitmaskSteps = {2, 8, 128, 512, 2, 2};
    public static byte currentSlot = 0;
    
     
    public static int minItemCount = 0;
    public static int equippedFlag = 1; 
    
    public static int classStride = 2; 
    public static int equipSlots2 = 5; 
    
    public static int itemTypeColumn = 0; 
    public static int STATE_MENU =1; 
    public static int STATE_PLAY =2; 
    public static int STATE_OPTIONS =3; 
    
    /**
     * Columns are read through itemTypeColumn (0, item type), STATE_MENU (1, frame), STATE_PLAY
     * (2, string id) and STATE_OPTIONS (3, equipped item index, -1 for none).
     */
    public static int[][] categoryTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1}, {4, 16, 1231, -1}, {5, 17, 1232, 0}};	 
    public static int energyStep = 0;
    public static int TOTAL_SLOTS = 2;
    public static int helmetSlot = 3;
    public static int SLOT_EMPTY = 0;
    public static int SLOT_DEFAULT = 1;
    /**
     * Only row SLOT_EMPTY is read or written in this class. It holds the values applyHeroMapping
     * writes.
     */
    public static final byte[][] equipSlots = {{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {4, 0, 3, 2, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    
    public static int coinCount = 0; 
    public static int currentPage = 0; 
    public static int levelCount = 0; 
    public static int categoryIndex = 0; 
    public static boolean browsing = true; 
    public static int coins = 0; 
    public static int itemIndex = 0; 
    public static int[] itemList = null; 
    public static byte savedChoice = 0; 
    
    
    public static byte[][] costTable = {{5, 3, 4, 2}, {3, 5, 3, 3}, {2, 4, 3, 5}};
    
    
    /**
     * Multipliers read by recalcStats. For example, gravity (25) and hpPerLevel (5) set max HP.
     */
    public static short attackScaleA = 2; 
    public static short buttonState = 2; 
    public static short cursorX2 = 2; 
    public static short gravity = 25; 
    public static short hpPerLevel = 5; 
    public static short cursorY = 2; 
    public static short menuPage = 2; 
    public static short maxFallSpeed = 15; 
    public static short mpPerVitality = 2; 
    public static short fontSizeXL = 3; 
    public static short atkPerStat = 3; 
    public static short defPerStat = 2; 
    /**
     * These fields serve as column indices into a heroStates row, not as counts.
     */
    public static int heroClassIndex = 0; 
    public static int modeTitle = 1; 
    public static int leftBorder = 2; 
    public static int maxDepth = 3; 
    public static int modeOver = 4; 
    public static int itemSlot = 8; 
    public static int mapIndexB = 9; 
    public static int mapIndexC = 10; 
    public static int mappedKey = 11; 
    
    
    public static byte[] emptyHeroState = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
    
    
    public static byte[][] heroStates = (byte[][]) null;
   
    
    public static int itemScroll = 0; 
    public static int visibleRows;  
    public static int[] itemIds = null; 
    public static String statusText = ""; 
    
    
    /**
     * 193 - 102 = 91.
     */
    public static int actionY = 193 - 102; 
    public static int selectedRow; 
    
    
    public static Sprite[] sprites = new Sprite[60];
   
    public static Actor player; 
    
    public static Graphics screenGraphics; 
    public static boolean introShown; 
    public static String[] playerNames; 

    public static DataInputStream dataStream; 
    public static short[][] levelData; 
    public static int animTick; 
    
   
    public static GameCanvas instance; 
    public static int scriptTimer; 
    public static boolean questFinished; 
    
    private static void applyEquipmentStats() {
        // Stops one row short, so the equipped item in the last category row never adds stats.
        for (int row = 0; row < categoryTable.length - 1; row++) {
            if (categoryTable[row][STATE_OPTIONS] > -1) {
                levelData[currentSlot][8] += itemTable[categoryTable[row][STATE_OPTIONS]][14];
                levelData[currentSlot][9] += itemTable[categoryTable[row][STATE_OPTIONS]][15];
                levelData[currentSlot][22] += itemTable[categoryTable[row][STATE_OPTIONS]][12];
                levelData[currentSlot][23] += itemTable[categoryTable[row][STATE_OPTIONS]][13];
                levelData[currentSlot][25] += itemTable[categoryTable[row][STATE_OPTIONS]][10];
                levelData[currentSlot][24] += itemTable[categoryTable[row][STATE_OPTIONS]][11];
                levelData[currentSlot][26] += itemTable[categoryTable[row][STATE_OPTIONS]][16];
                levelData[currentSlot][27] += itemTable[categoryTable[row][STATE_OPTIONS]][17];
                levelData[currentSlot][28] += itemTable[categoryTable[row][STATE_OPTIONS]][18];

            }
        }
        // Current HP and MP (columns 3 and 4) are clamped to the new maxima (8 and 9) and copied
        // to the player, since unequipping can lower the maxima.
        if (levelData[currentSlot][3] > levelData[currentSlot][8]) {
            levelData[currentSlot][3] = levelData[currentSlot][8];
        }
        if (levelData[currentSlot][4] > levelData[currentSlot][9]) {
            levelData[currentSlot][4] = levelData[currentSlot][9];
        }
        player.mp = (int) levelData[currentSlot][4];
        player.hp = (int) levelData[currentSlot][3];
    }

    private static void initGameItems() {
        for (int item = 0; item < itemTable.length; item = (int) (item + 1)) {
            if (isEquipped(item)){
                itemTable[item][0] = (byte) 1;       
            } else {
                itemTable[item][0] = minItemCount;     
            }
        }
        // Item coinCount (index 0) starts with 9. usePotion, findSellableItems and drawItemSlots
        // all treat this same entry specially.
        itemTable[coinCount][0] = 9;
        for (int index = 0; index < equipSlots[SLOT_EMPTY].length; index = (int) (index + 1)) {
            equipSlots[SLOT_EMPTY][index] = (byte) 0;
        }
        // Each category's equipped item is reset to the first flagged item of its type for the
        // current class, or -1 if none exists. heroStates[currentSlot] must already hold the
        // class.
        for (int index = 0; index < categoryTable.length; index = (int) (index + 1)) {
            categoryTable[index][STATE_OPTIONS] = findItemOfType(categoryTable[index][itemTypeColumn]);
        }
        System.out.println("Init game item-----------------------------------DONE");
    }

    /**
     * The layout must match readItemState exactly: 4 bytes per itemTable count, then 1 byte per
     * equipSlots[SLOT_EMPTY] entry (17), then 4 bytes per category row (6). That is
     * itemTable.length * 4 + 41 bytes. Returns the offset just past the data.
     */
    private static int writeItemState(byte[] buffer, int offset) {
        for (int index = 0; index < itemTable.length; index = (int) (index + 1)) {
            writeInt(buffer, offset, (int) itemTable[index][0]);
            offset += 4;
        }
        for (int index = 0; index < equipSlots[SLOT_EMPTY].length; index = (int) (index + 1)) {
            buffer[offset++] = equipSlots[SLOT_EMPTY][index];
        }
        for (int index = 0; index < categoryTable.length; index++) {
            writeInt(buffer, offset, categoryTable[index][STATE_OPTIONS]);
            offset += 4;
        }
        return offset;
    }

    /**
     * Mirrors writeItemState field for field. Any change to one layout must be made in both.
     */
    private static int readItemState(byte[] buffer, int offset) {
        for (int index = 0; index < itemTable.length; index++) {
            itemTable[index][0] = readInt(buffer, offset);
            offset += 4;
        }
        for (int i = 0; i < equipSlots[SLOT_EMPTY].length; i++) {
            equipSlots[SLOT_EMPTY][i] = buffer[offset++];
        }
        for (int index = 0; index < categoryTable.length; index++) {
            categoryTable[index][STATE_OPTIONS] = readInt(buffer, offset);
            offset += 4;
        }
        return offset;
    }

    public static void addItem(int item) {
        // Type 5 items stop at a count of 20. Extra adds are dropped silently, and canAfford
        // applies the same cap.
        if (itemTable[item][1] == 5 && getItemCount(item) >= 20) {
            return;
        }
        itemTable[item][0]++;
        
    }

    private static void consumeItem(int item) {
        System.out.println("Pickup item -----------------------: " + item);
        itemTable[item][0]--;
        // A count never goes below minItemCount, so consuming at zero has no effect.
        if (itemTable[item][0] < minItemCount) {
            itemTable[item][0] = minItemCount;   
        }
    }

    private static boolean hasItem(int item) {
        // Holding an item means a count strictly above minItemCount.
        if (itemTable[item][0] > minItemCount) {
            return true;
        }
        return false;
    }

    public static int getItemCount(int item) {
        return itemTable[item][0];
    }

    private static boolean isEquipped(int item) {
        if (itemTable[item][8] == equippedFlag) {
            return true;
        }
        return false;
    }

    private static int findItemOfType(int type) {
        for(int index = 0; index  < itemTable.length; index++) {
            // Column 9 is the item's class. A value of -1 matches any class.
            if(itemTable[index][1] == type && (itemTable[index][9] == -1 || itemTable[index][9] == heroStates[currentSlot][heroClassIndex])) {
                if (isEquipped(index)) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static int getItemType(int item) {
        return itemTable[item][1];
    }

    private static int getItemPrice(int item) {
        return itemTable[item][7];
    }

    public static int findItemForSlot(int type, int level) {
        int[] candidates = new int[itemTable.length];
        int count = 0;
        for (int index = 0; index < itemTable.length; index++) {
            // Also requires the given level to be at least the item's column 5. Returns -1 when
            // nothing matches, otherwise one of the matches picked by randomRange.
            if (itemTable[index][1] == type && level >= itemTable[index][5] && (itemTable[index][9] == -1 || itemTable[index][9] == (int) heroStates[currentSlot][heroClassIndex])) {
                candidates[count++] = index;
            }
        }
        if (count == 0) {
            return -1;
        }
        int chosen;
        return chosen = candidates[randomRange(0, count - 1)];
    }

    public static int getItemNameId(int item) {
        return itemTable[item][2];
    }

    private static boolean isItemEquipped(int item) {
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][STATE_OPTIONS] == item) {
                return true;
            }
        }
        return false;
    }

    private static void equipItem(int item) {
        int type = itemTable[item][1];
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][itemTypeColumn] == type) {
                categoryTable[index][STATE_OPTIONS] = item;
                
                // Only the first category row with this type receives the item.
                break;
            }
        }
        recalcStats();
    }

    private static void unequipItem(int item) {
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][STATE_OPTIONS] == item) {
                // Falls back to the default flagged item of the same type, which may be -1.
                categoryTable[index][STATE_OPTIONS] = findItemOfType(categoryTable[index][itemTypeColumn]);            
                break;
            }
        }
        recalcStats();
    }

    private static void applyHeroMapping() {
        for (int row = 0; row < categoryTable.length; row++) {
            int equipped;
            if ((equipped = categoryTable[row][STATE_OPTIONS]) != -1) {
                int type = itemTable[equipped][1];
                int value = itemTable[equipped][6];
                // Types 0 and 1 go into heroStates, and types 2, 3 and 4 go into
                // equipSlots[SLOT_EMPTY] at indices 3, 2 and 0. Types 5 and 6 change nothing here.
                switch(type) {
                    case 0:
                        heroStates[currentSlot][mapIndexC] = (byte)value;
                        break;
                    case 1:
                        heroStates[currentSlot][mapIndexB] = (byte)value;
                        break; 
                    case 2:
                        equipSlots[SLOT_EMPTY][helmetSlot] = (byte)value;
                        break;
                    case 3:
                        equipSlots[SLOT_EMPTY][TOTAL_SLOTS] = (byte)value;
                        break;
                    case 4:
                        equipSlots[SLOT_EMPTY][energyStep] = (byte)value;
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    default:
                        System.out.println("----------HERO SKIN-------------NOT SUPPORT: "+type+"    "+value);
                        break;
                }
            }
        }
        
        // Packs class, mapIndexB and mapIndexC into one key, using classStride * equipSlots2 (2 *
        // 5 = 10) per class and equipSlots2 (5) per mapIndexB step. For example, class 1, B 1, C 3
        // gives 10 + 5 + 3 = 18. The byte cast wraps any result above 127 to a negative value.
        int mapping = (heroStates[currentSlot][heroClassIndex] * classStride * equipSlots2) + (heroStates[currentSlot][mapIndexB] * equipSlots2) + heroStates[currentSlot][mapIndexC];
        System.out.println("Set hero mapping-------------------------------------- " + mapping);
        heroStates[currentSlot][mappedKey] = (byte)mapping;
    }

    private static int[] findSellableItems(int type, boolean sellMode) {
        int count = 0;
        int[] candidates = new int[itemTable.length];
        for (int index = 0; index < itemTable.length; index++) {
            if (itemTable[index][1] == type && (itemTable[index][9] == (int)heroStates[currentSlot][GameCanvas.heroClassIndex] || itemTable[index][9] == -1)) {
                // Outside sell mode, unflagged items and the coinCount entry are listed whatever
                // their count, while flagged items need a count above zero. In sell mode every
                // listed item must be held.
                if (!sellMode && (!isEquipped(index) || index == coinCount)) {
                    candidates[count] = index;
                    count++;
                } else if (hasItem(index)){
                    candidates[count] = index;
                    count++;
                }
            }
        }
        // Returns null rather than an empty array. Callers must check for it.
        if (count == 0) {
            return null;
        } 
        int[] result = new int[count];
        System.arraycopy(candidates, 0, result, 0, count);
        return result;
    }

    public static void usePotion() {
        // Only acts when the item is held and HP or MP is below its maximum.
        if (hasItem(coinCount) && (levelData[currentSlot][3] < levelData[currentSlot][8] || levelData[currentSlot][4] < levelData[currentSlot][9])) {
            System.out.println("Use Potion......................");
            requestSound(10);
            // Restores half of each maximum, clamped. With max HP 110, that is +55, capped at 110.
            levelData[currentSlot][3] += levelData[currentSlot][8] >> 1;
            if (levelData[currentSlot][3] > levelData[currentSlot][8]) {
                levelData[currentSlot][3] = levelData[currentSlot][8];    
            }
            player.hp = (int) levelData[currentSlot][3];

            levelData[currentSlot][4] += levelData[currentSlot][9] >> 1;
            
            if (levelData[currentSlot][4] > levelData[currentSlot][9]) {
                levelData[currentSlot][4] = levelData[currentSlot][9];
            }
            player.mp = (int) levelData[currentSlot][4];
            
            consumeItem(coinCount);
            // The floating texts show half of each maximum, not the amount actually gained after
            // clamping.
            showFloatingText(5, -1, registerString(new StringBuffer().append(getString(1012)).append(" ").append(levelData[currentSlot][8] >> 1).toString()), (player.posX >> 8), ((player.posY - player.posZ) >> 8) - 45 + 0, 12, 8);
            showFloatingText(5, -1, registerString(new StringBuffer().append(getString(1013)).append(" ").append(levelData[currentSlot][9] >> 1).toString()), (player.posX >> 8), ((player.posY - player.posZ) >> 8) - 45 + - 10, 12, 8);
            questFinished  = true;
        }
    }

    private static void sellItem(int index, boolean halfPrice) {
        if (!hasItem(index) || itemTable[index][0] <= minItemCount) {
            return;
        } 
        
        if (halfPrice) {
            // Sale money goes to column 21. For a price of 25, the half rate gives 12 and the
            // other rate gives 25 * 30 / 100 = 7.
            levelData[currentSlot][21] += itemTable[index][7] >> 1;
        } else {
            levelData[currentSlot][21] += itemTable[index][7] * 30 / 100;
        }
        itemTable[index][0]--;
        System.out.println("Sell item id-----------------------------: " + index);
        // When the last copy of an equipped item is sold, the slot falls back and then takes the
        // last remaining held item of the same type.
        if (!hasItem(index) && isItemEquipped(index)) {
            unequipItem(index);
            int[] candidates;
            if ((candidates = findSellableItems(itemTable[index][1], true)) != null) {
               equipItem(candidates[candidates.length - 1]);
            }
        }
        // Runs after every sale so the mapping key matches what is equipped.
        applyHeroMapping();
    }

    private static void buyItem(int item) {
        // No count cap is checked here. Callers rely on canAfford for the type 5 limit.
        if (itemTable[item][7] <= levelData[currentSlot][21]) {
             levelData[currentSlot][21] -= itemTable[item][7];
            itemTable[item][0]++;
            System.out.println("Buy item id-----------------------------: " + item);
        }
    }
    
    private static boolean canAfford(int item) {
        int unused = 0;
        boolean affordable = itemTable[item][7] <= levelData[currentSlot][21];
        if (itemTable[item][1] == 5 && getItemCount(item) >= 20) {
            affordable = false;
        }
        
        return affordable;
    }

    private static boolean canUseItem(int item) {
        // && binds tighter than ||. Unflagged items need one copy, flagged items need two, and
        // type 5 items always qualify.
        if (!isEquipped(item) && getItemCount(item) > 0 || isSkinItem(item) || (isEquipped(item) && getItemCount(item) > 1)) {
            return true;
        }
        return false;
    }

    private static boolean isSkinItem(int item) {
        if (getItemType(item) == 5) {
            return true;
        }
        return false;
    }
    public static void regenerate() {
        // Adds columns 26 and 27 per call, clamped to the maxima. Nothing is added once a value is
        // full.
        if ((int) levelData[currentSlot][3] < (int) levelData[currentSlot][8]) {
             levelData[currentSlot][3] += (int) levelData[currentSlot][26];
            if (levelData[currentSlot][3] > levelData[currentSlot][8]) {
                levelData[currentSlot][3] = levelData[currentSlot][8];
            }
            player.hp = (int) levelData[currentSlot][3];
        }
        if ((int)levelData[currentSlot][4] < (int)levelData[currentSlot][9]) {
            levelData[currentSlot][4] += (int)levelData[currentSlot][27];
            if (levelData[currentSlot][4] > levelData[currentSlot][9]) {
                levelData[currentSlot][4] = levelData[currentSlot][9];
            }
            player.mp = (int) levelData[currentSlot][4];
        }
    }
    
    public static void recalcStats() {
        // Rebuilds every derived stat from heroStates and the level in column 2 before equipment
        // is added. For example, heroStates[3] = 4 at level 2 gives max HP 4 * 25 + 2 * 5 = 110.
        // The order matters: applyEquipmentStats adds onto these fresh bases, so calling it again
        // without this reset would count gear twice.
        levelData[currentSlot][8] = (short) ((int)heroStates[currentSlot][maxDepth] * gravity + (int)levelData[currentSlot][2] * hpPerLevel);
        levelData[currentSlot][9] = (short) ((int)heroStates[currentSlot][modeOver] * maxFallSpeed + (int)levelData[currentSlot][2] * mpPerVitality);
        levelData[currentSlot][22] = (short) ((int) heroStates[currentSlot][leftBorder] * fontSizeXL);
        levelData[currentSlot][23] = (short) ((int)heroStates[currentSlot][leftBorder] * defPerStat);
        levelData[currentSlot][24] = (short) ((int)heroStates[currentSlot][maxDepth] * atkPerStat);
        levelData[currentSlot][25] = (short) ((int) heroStates[currentSlot][modeTitle] * attackScaleA);
        levelData[currentSlot][26] = (short) ((int)levelData[currentSlot][2] * buttonState + (int) heroStates[currentSlot][maxDepth] * cursorX2);
        levelData[currentSlot][27] = (short) ((int)levelData[currentSlot][2] * cursorY + (int) heroStates[currentSlot][modeOver] * menuPage);
        levelData[currentSlot][28] = 0;
        applyEquipmentStats();
        applyHeroMapping();
    }
    
    private static void initHeroInfo() {
        heroStates[currentSlot][heroClassIndex] = savedChoice;
        // Copies costTable[savedChoice][0..3] into columns 1 to 4. savedChoice must be 0, 1 or 2
        // because costTable has three rows.
        for (int index = 0; index < modeOver; index++) {
            heroStates[currentSlot][index + 1] = costTable[savedChoice][index];
        }
        updateHeroInfo();
        System.out.println("Init hero info-------------------------------------DONE");
    }
    private static void resetHeroInfo() {
        // Does nothing while the hero table is unallocated.
        if (heroStates == null) {

        } else {
            System.arraycopy(emptyHeroState, 0, heroStates[currentSlot], 0, emptyHeroState.length);
        }
    }

    private static void initHeroArray() {
        if (heroStates == null) {
            // Four hero slots, each starting as a copy of emptyHeroState.
            heroStates = new byte[4][emptyHeroState.length];    
        } 
        for(int index = 0; index < heroStates.length; index++) {
            System.arraycopy(emptyHeroState, 0, heroStates[index], 0, emptyHeroState.length);
       }
    }

    /**
     * Reads 4 slots of emptyHeroState.length (12) bytes, 48 in total, in the same row-major order
     * writeHeroState uses. The table is allocated first if it does not exist yet.
     */
    private static int readHeroState(byte[] buffer, int offset) {
        if (heroStates == null) {
            heroStates = new byte[4][emptyHeroState.length];
        }
        for (int row = 0; row < heroStates.length; row++) {
            for (int col = 0; col < heroStates[row].length; col++) {
                heroStates[row][col] = buffer[offset++];
            }
        }
        return offset;
    }

    /**
     * Writes every slot, not just currentSlot, so each save stores all four heroes.
     */
    private static int writeHeroState(byte[] buffer, int offset) {
        if (heroStates == null) {
            initHeroArray();
        }
        
        for(int row = 0; row < heroStates.length; row++) {
            for(int col = 0; col < heroStates[row].length; col++) {
                buffer[offset++] = heroStates[row][col];
            }
        }
        return offset;
    }

    private static void resetSaveSlot() {
        clearSaveSlot();
        // "XXX" marks an empty slot. hasSaveData tests for this exact string.
        playerNames[currentSlot] = "XXX";
        resetHeroInfo(); 
        saveGame(1);
    }

    private static void resetAllSaves() {
        deleteSaveStore();
        for (int index = 0; index < playerNames.length; index++) {
            playerNames[index] = "XXX";
        }
        initHeroArray();
        saveGame(1);
    }

    private static boolean hasSaveData() {
        for (int index = 0; index < playerNames.length; index++) {
            if (!playerNames[index].equals("XXX")) {
                return true;
            }
        }
        return false;
    }
    
    private static void drawItemSlots(Graphics graphics, boolean showAll) {
        int unused = 0;
        for (int row = 0; row < categoryTable.length; row++) {
            sprites[28].drawFrame(graphics, categoryTable[row][STATE_MENU], 0, 45, 80 + row * 16, 0, 0, 3);
            int highlight;
            if (row == categoryIndex) {
                highlight = 1;
            } else {
                highlight = 0;
            }
            int itemId;
            if (showAll) {
                itemId = categoryTable[row][STATE_PLAY];
            } else {
                int equipped;
                // -1 shows string 1148. Category type 5 also shows 1148 unless the coinCount item
                // is held.
                if ((equipped = categoryTable[row][STATE_OPTIONS]) < 0) {
                    itemId = 1148;
                } else if (categoryTable[row][itemTypeColumn] == 5) {
                    if (hasItem(coinCount)) {
                        itemId = getItemNameId(equipped);
                    } else {
                        itemId = 1148;
                    }
                } else {
                    itemId = getItemNameId(equipped);
                }
            }
            drawText(graphics, getString(itemId), 55, 80 + row * 16 - 7, 6, 0, highlight);           
        }
    }

    private static void resetCursor() {
        itemScroll = 0;
        itemIndex = 0;
    }

    private static void drawItemDetail(Graphics graphics, int item) {
        graphics.setColor(16777215);
        graphics.fillRect(8, 155, 160, 2);
        // Page 5 shows the half price and page 1 the 30% price, matching the two rates in
        // sellItem. Other pages show the full price.
        drawText(graphics, new StringBuffer().append((getString(1223))).append(": ").append(currentPage == 5 ? getItemPrice(item) >> 1 : (currentPage == 1 ? getItemPrice(item) * 30 / 100 : getItemPrice(item))).toString(), 88, 160, 3, 1, 0);
        int y = 175;
        // Lists stat columns 10 to 17 only when positive, 12 pixels apart.
        for (int stat = 10; stat < 18; stat++) {
            if (itemTable[item][stat] > 0) {
                String label = new StringBuffer().append("").append(itemTable[item][stat]).toString();
                switch(stat) {
                    case 10:
                        label = new StringBuffer().append(label).append(" ").append(getString(1268)).toString();
                        break;
                    case 11:
                        label = new StringBuffer().append(label).append(" ").append(getString(1196)).toString();
                        break;
                    case 12:
                        label = new StringBuffer().append(label).append(" ").append(getString(1197)).toString();
                        break;
                    case 13:
                        label = new StringBuffer().append(label).append(" ").append(getString(1194)).toString();
                        break;
                    case 14:
                        label = new StringBuffer().append(label).append(" ").append(getString(1012)).toString();
                        break;
                    case 15:
                        label = new StringBuffer().append(label).append(" ").append(getString(1013)).toString();
                        break;
                    case 16:
                        label = new StringBuffer().append(label).append(" ").append(getString(1200)).toString();
                        break;
                    case 17:
                        label = new StringBuffer().append(label).append(" ").append(getString(1201)).toString();
                        break;
                }
                drawText(graphics, new StringBuffer().append("+ ").append(label).toString(), 88, y, 3, 0, 8);
                y += 12;
                }
        }
    }
    
    private static void drawShopList(Graphics graphics, int offsetY) {
        sprites[28].drawFrame(graphics, categoryTable[categoryIndex][STATE_MENU], 0, 74, 55, 0, 0, 3);
        drawText(graphics, getString(categoryTable[categoryIndex][STATE_PLAY]), 115, 47, 3, 0, 8);
        
        if (itemList != null) {
            if (itemList.length > 1) {
                sprites[24].drawFrame(graphics, 86, 0, 90, offsetY + 90, 0, 0, 3);
                sprites[24].drawFrame(graphics, 87, 0, 90, offsetY + 160, 0, 0, 3);
            }
            int unused = 0;
            // At most three rows are drawn from itemScroll. itemScroll + visibleRows must stay
            // within itemList.length.
            int maxVisible = itemList.length > 3 ? 3 : itemList.length;
            visibleRows = maxVisible;
            for (int index = itemScroll; index < itemScroll + visibleRows; index++) {
                int y = offsetY + 105 + (index - itemScroll) * 15;
                sprites[28].drawFrame(graphics, 55, 0, 90, y, 0, 0, 3);
                int color;
                if (itemIndex == index) {
                    color = 4;
                } else {
                    color = 8;
                }
                String text = getString(getItemNameId(itemList[index]));
                // On page 4, items that canAfford rejects get colour 1 when selected or 6
                // otherwise. The other pages append the held count instead.
                if (currentPage == 4 && !canAfford(itemList[index])) {
                    if (itemIndex == index) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                } 

                if (currentPage != 4) {
                    text = new StringBuffer().append(text).append(" (").append(getItemCount(itemList[index])).append(" )").toString();
                }
                drawText(graphics, text, 90, y + 0 + 1, 3, 0, color);              
                // The equipped marker is skipped for type 5 items and for items with zero copies.
                if (currentPage != 4 && isItemEquipped(itemList[index]) && !isSkinItem(itemList[index]) && getItemCount(itemList[index]) > 0) {
                    sprites[24].drawFrame(graphics, 91, 0, 8, y, 0, 0, 3);
                }
            }
            drawItemDetail(graphics, itemList[itemIndex]);
        }
    }
    
    private static void drawHeroPortrait(Graphics graphics, int x, int y) {
        Sprite portrait = sprites[0];
        Sprite.skinSource = player.skinData;
        portrait.setSkin(heroStates[currentSlot][mappedKey]);
        // The frame advances with animTick, wrapping at the frame count of animation 2.
        portrait.drawFrame(screenGraphics, 2, animTick % portrait.getFrameCount(2), x, y, 0, 0, 0);
        if (browsing) {
            sprites[6].drawFrame(screenGraphics, 17, 0, 125, 28, 0, 0, 0);
            drawText(graphics, new StringBuffer().append("").append(levelData[currentSlot][21]).toString(), 150, 23, 3, 0, 8);
        }
    }

    // Returns 1 for the first option, 0 for the second, -1 while undecided.
    private static int showConfirmDialog(Graphics graphics, String text, int titleKey, int bodyKey) {
        // The static part is drawn once per opening. The caller sets introShown to true to redraw
        // it.
        if (introShown) {
            introShown = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            sprites[24].drawFrame(graphics, 92, 0, 88, 110, 0, 0, 0);
            drawTextColored(graphics, text, 88, 62, 17, 1, 0, 155, 0, 255);
            sprites[24].drawFrame(graphics, (selectedRow == 0) ? 70 : 55, 0, 88, 114, 0, 0, 0);
            sprites[24].drawFrame(graphics, (selectedRow == 1) ? 70 : 55, 0, 88, 137, 0, 0, 0);
            drawText(graphics, getString(titleKey), 88, 111, 3, 1, 0);
            drawText(graphics, getString(bodyKey), 88, 135, 3, 1, 0);
        }
        
        drawPanel(graphics, 0, actionY);
        if (isKeyJustPressed(3332)) {
            playSound(17);
            // Toggles selectedRow between 0 and 1.
            selectedRow = ++selectedRow % 2;
            resetInput();
        }  else if (isKeyJustPressed(81952)) {
            playSound(18);
            if(selectedRow == 0) {
                return 1;
            } 
            return 0;
        }
        return -1;
    }

}
