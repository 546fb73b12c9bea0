import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

    public static int baseHeight;
    public static int savedState;
    public static boolean dirty = false;
    public static boolean D_NOT = false;
    public static byte currentSlot = 0;
    public static int STATE_OPTIONS = 3;
    public static int TOTAL_SLOTS = 2;
    public static short cellWidth = 2;
    public static short cellHeight = 2;
    public static short gravity = 25;
    public static short spacing = 2;
    public static int modeTitle = 1;
    public static int maxDepth = 3;
    public static int modeOver = 4;
    public static int hpIndex = 5;
    public static int freePointsIndex = 6;
    public static int itemSlot = 8;
    public static int mapIndexB = 9;
    public static int mapIndexC = 10;
    public static int mappedKey = 11;
    public static byte[][] heroStates = null;
    public static int itemScroll = 0;
    public static int frameCount = 0;
    public static int redrawCount = 0;
    public static int keyHeld = 0;
    public static int subStateV = 0;
    public static int lastKey2 = -1;
    public static int alignPlayerTiles = 0;
    public static int mapIndex = 1;
    public static int colorBack = 84;
    public static byte[][][] levelChunks;
    public static short[] triggerIds;
    public static byte[] triggerFlags;
    public static int queuedAction = -1;
    public static byte[] settingsBuffer = new byte[1024];
    public static byte[] checkpointBuffer = new byte[2048];
    public static GameLogic logic = new GameLogic();
    public static boolean initialized = false;
    public static int nextState = -1;
    public static Sprite[] menuSprites = new Sprite[2];
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][] mapLayers;
    public static Sprite[] tilesetSprites = new Sprite[3];
    public static byte[] collisionMap;
    public static int areaIndex;
    public static boolean worldSwitched;
    public static int mapOriginX;
    public static int mapOriginY;
    public static Hero hero;
    public static Vector effectList = new Vector(20);
    public static Vector eventList = new Vector(10);
    public static int introStep = 0;
    public static Player player = null;
    public static int lastKeyCode = -1;
    public Image endImage;
    public static String[] texts;
    private static char currentChar;
    public static int loadProgress;
    public static DataInputStream dataStream;
    public static Sprite titleSprite;
    public static short[][] slotValues;
    public static boolean exitRequested;
    public static int loadStep;
    public static GameCanvas canvas;
    public static boolean needsRedraw;
    public static int[] layerWidths;
    public static int[] layerHeights;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraTimer;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static Entity focusEntity;
    public static boolean cameraReset;
    public static Checkpoint lastCheckpoint;
    public static int bonusCount;
    public static Entity[] entities;
    public static int entityCount;
    public static int[][] spawnPoints;
    public static int spawnCount;
    public static int rewardFlagA;
    public static int rewardFlagB;
    private static int unlockedFlags;

    // Settings record: per-slot values from offset 56, then options, then four length-prefixed texts.
    private static void parseSettings() {
        // Each slot value takes 2 bytes. With 2 slots of 10 values, the options would start at 56
        // + 40 = 96.
        int offset = 56;
        for (int slot = 0; slot < slotValues.length; slot++) {
            for (int j = 0; j < slotValues[slot].length; j++) {
                slotValues[slot][j] = getShort(settingsBuffer, offset);
                offset += 2;
            }
        }
        int pos = readOptions(settingsBuffer, offset);
        // The array is created once and its entries are replaced on later loads.
        if (texts == null) {
            texts = new String[4];
        }
        for (int j = 0; j < texts.length; j++) {
            // Each text is a 2-byte length followed by that many bytes.
            short length = getShort(settingsBuffer, pos);
            pos += 2;
            texts[j] = readString(settingsBuffer, pos, length);
            pos += length;
        }
    }

    /**
     * The write order here must match loadCheckpoint exactly: header, progress, world, switch
     * byte, a -1 byte, area byte, one byte per trigger, checkpoint id, four camera bounds, then
     * each entity's own record.
     */
    private static void saveCheckpoint() {
        int headerEnd = writeHeader(checkpointBuffer, 0);
        int progressEnd = writeProgress(checkpointBuffer, headerEnd);
        int pos = writeWorld(checkpointBuffer, progressEnd);
        checkpointBuffer[pos++] = (byte) (worldSwitched ? 1 : 0);
        checkpointBuffer[pos++] = -1;
        checkpointBuffer[pos++] = (byte) areaIndex;
        for (int j = 0; triggerFlags != null && j < triggerFlags.length; j++) {
            checkpointBuffer[pos++] = triggerFlags[j];
        }
        // A missing checkpoint is stored as id 0. The camera bounds below are cast to short, so
        // values outside -32768..32767 wrap.
        putShort(checkpointBuffer, pos, lastCheckpoint == null ? (short) 0 : (short) lastCheckpoint.id);
        pos += 2;
        putShort(checkpointBuffer, pos, (short) cameraMinX);
        pos += 2;
        putShort(checkpointBuffer, pos, (short) cameraMaxX);
        pos += 2;
        putShort(checkpointBuffer, pos, (short) cameraMinY);
        pos += 2;
        putShort(checkpointBuffer, pos, (short) cameraMaxY);
        pos += 2;
        for (int j = 0; j < entityCount; j++) {
            pos = entities[j].save(checkpointBuffer, pos);
        }
        System.out.println(new StringBuffer().append("SaveCheckpoint, size:").append(pos).toString());
    }

    private static void loadCheckpoint() {
        // Memory is released first so the loaded state replaces whatever was in use.
        releaseMemory();
        int headerEnd = readHeader(checkpointBuffer, 0);
        int progressEnd = readProgress(checkpointBuffer, headerEnd);
        int pos = readWorld(checkpointBuffer, progressEnd);
        for (int j = 0; j < triggerIds.length; j++) {
            // Bit 2 is cleared and each trigger reset before the saved flags arrive. The saved
            // flags also have bit 2 cleared.
            triggerFlags[j] &= ~2;
            resetTrigger(j);
        }
        refreshTriggers();
        for (int j = 0; j < spawnCount; j++) {
            spawnPoints[j][4] = 0;
        }
        focusEntity = hero;
        // Any mismatch between the saved switch byte and the current state calls resetWorld, which
        // always leaves worldSwitched false.
        if (checkpointBuffer[pos++] != (worldSwitched ? 1 : 0)) {
            resetWorld();
        }
        // Skips the -1 byte that saveCheckpoint writes after the switch byte.
        pos++;
        areaIndex = checkpointBuffer[pos++];
        effectList.removeAllElements();
        eventList.removeAllElements();
        for (int j = 0; j < triggerFlags.length; j++) {
            triggerFlags[j] = checkpointBuffer[pos++];
            triggerFlags[j] &= ~2;
        }
        for (int j = 0; j < entityCount; j++) {
            if ((entities[j].flags & 0x80000000) != 0) {
                removeEntity(entities[j]);
                // Steps j back so the same index is checked again after removeEntity.
                j--;
            }
        }
        lastCheckpoint = (Checkpoint) findEntity(getShort(checkpointBuffer, pos));
        pos += 2;
        cameraMinX = getShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxX = getShort(checkpointBuffer, pos);
        pos += 2;
        cameraMinY = getShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxY = getShort(checkpointBuffer, pos);
        pos += 2;
        for (int j = 0; j < entityCount; j++) {
            pos = entities[j].load(checkpointBuffer, pos);
        }
        // The hero position comes from the slot values of the settings record, not from the
        // checkpoint, so the settings must already be parsed.
        hero.posX = slotValues[currentSlot][8];
        hero.posY = slotValues[currentSlot][9];
        hero.sendMessage(null, 21, 0, 0, 0);
        hero.setState(0);
        cameraReset = true;
        cameraTimer = 0;
        updateCamera();
        updateLayers();
        updateEntities();
        needsRedraw = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(pos).toString());
        hero.refresh();
        clearKeys();
        startLevel();
    }

    // Bit 1 loads the settings record, bit 2 the checkpoint of the current slot.
    private static void loadRecords(int mask) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            // An empty store is created and filled from the current state instead of being read.
            if (store.getNumRecords() <= 0) {
                saveRecords(mask);
            } else {
                if ((mask & 1) != 0) {
                    store.getRecord(1, settingsBuffer, 0);
                    parseSettings();
                }
                // A checkpoint is read only once its slot is marked 1, which saveRecords does
                // after writing one.
                if ((mask & 2) != 0 && heroStates[currentSlot][hpIndex] == 1) {
                    store.getRecord(currentSlot + 2, checkpointBuffer, 0);
                    loadCheckpoint();
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveRecords(int mask) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            if (store.getNumRecords() <= 0) {
                // Creates texts.length + 1 empty records. With 4 texts this is ids 1 to 5: id 1
                // holds settings and id currentSlot + 2 holds that slot's checkpoint.
                for (int j = 0; j <= texts.length; j++) {
                    store.addRecord(null, 0, 0);
                }
            }
            if ((mask & 2) != 0) {
                saveCheckpoint();
                // The full 2048-byte buffer is stored whatever pos reached, so the checkpoint must
                // fit in it.
                store.setRecord(currentSlot + 2, checkpointBuffer, 0, checkpointBuffer.length);
                // This is set before writeSettings runs, so a call with mask 3 stores the mark
                // together with the checkpoint.
                heroStates[currentSlot][hpIndex] = 1;
            }
            if ((mask & 1) != 0) {
                writeSettings();
                store.setRecord(1, settingsBuffer, 0, settingsBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearCheckpointRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(currentSlot + 2, null, 0, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("DH3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        canvas = this;
        if (!initialized) {
            initialized = true;
        }
        baseHeight = 150;
        // This gives 185 with baseHeight 150.
        savedState = 35 + baseHeight;
    }

    public static int readUnsignedShort(DataInputStream stream) throws IOException {
        // Values are little-endian. Bytes 0x34, 0x12 give 0x1234. At end of stream read() returns
        // -1, which the mask turns into 0xff.
        return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
    }

    public static short readShort(DataInputStream stream) throws IOException {
        // 0xff, 0xff gives -1 here and 65535 from readUnsignedShort.
        return (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                + ((stream.read() & 0xff) << 24);
    }

    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] bs = new byte[length];
        try {
            // A single read may fill fewer than length bytes, leaving the rest zero, and errors
            // are ignored.
            stream.read(bs);
        } catch (Exception e) {}
        return bs;
    }

    public static byte getTileAt(int x, int y) {
        // Coordinates carry 8 fractional bits. x = 8192 gives 32 pixels, which is column 2 past
        // mapOriginX.
        return getTile(getTileIndex(x >> 8, y >> 8));
    }

    // Outside the map reads as 30, an empty cell (-1) as 31.
    public static byte getTile(int index) {
        // Indices outside the map, including the -1 from getTileIndex, read as 30.
        if (index >= 0 && index < collisionMap.length) {
            if (collisionMap[index] == -1) {
                return 31;
            }
            return collisionMap[index];
        }
        return 30;
    }

    public static int getTileIndex(int x, int y) {
        int dx = x - mapOriginX;
        int dy = y - mapOriginY;
        // Negative offsets are rejected before dividing, because -8 / 16 truncates to 0 and would
        // otherwise fall into column 0.
        if (dx >= 0 && dy >= 0) {
            int column = dx / 16;
            int row = dy / 16;
            if (column < mapWidth && row < mapHeight) {
                return row * mapWidth + column;
            }
        }
        return -1;
    }

    private static void setTile(int index, byte value) {
        // Writes outside the map are ignored.
        if (index >= 0 && index < collisionMap.length) {
            collisionMap[index] = value;
        }
    }

    private static void setTileAt(int x, int y, byte value) {
        setTile(getTileIndex(x >> 8, y >> 8), value);
    }

    private static void initMap() {
        mapOriginX = 0;
        // collisionMap is the same array as layer 6, so setTile changes that layer.
        collisionMap = mapLayers[6];
        cameraMinX = mapOriginX;
        // The camera bounds leave a 176 x 188 view inside the map. A 20-column map gives 320 - 176
        // = 144. A map smaller than the view gives a maximum below the minimum.
        cameraMaxX = cameraMinX + mapWidth * 16 - 176;
        cameraMinY = mapOriginY;
        cameraMaxY = cameraMinY + mapHeight * 16 - 188;
        cameraReset = true;
        updateCamera();
        needsRedraw = true;
        layerWidths[0] = mapWidth;
        layerHeights[0] = mapHeight;
    }

    private static void resetWorld() {
        worldSwitched = false;
        // Always 0, since worldSwitched was just cleared.
        int palette = worldSwitched ? 1 : 0;
        tilesetSprites[0].palette = palette;
        tilesetSprites[1].palette = palette;
        for (int j = 0; j < entityCount; j++) {
            Entity entity;
            if (((entity = entities[j]).flags & 0x100) != 0) {
                entity.flags &= 0xf7ffffff;
                if ((entity.flags & 0x400000) != 0) {
                    entity.restore();
                }
            } else {
                if ((entity.flags & 0x80) != 0 && (entity.flags & 0x10000) != 0) {
                    entity.flags |= 0x800000;
                } else {
                    entity.flags &= ~0x800000;
                }
                entity.flags |= 0x8000000;
                entity.flags &= ~0x10000;
            }
        }
        for (int j = 0; j < spawnCount; j++) {
            // Column 4 of every spawn point is zeroed, as in loadCheckpoint.
            spawnPoints[j][4] = 0;
        }
        needsRedraw = true;
    }

    private static boolean isLeftSoftKey() {
        if (lastKeyCode == -21) {
            return true;
        }
        return false;
    }

    private static boolean isRightSoftKey() {
        if (lastKeyCode == -22) {
            return true;
        }
        return false;
    }

    private static void finishLoading() throws Exception {
        try {
            loadStep = 0;
            // Sprite 25 holds the prompt frames and is freed before the remaining resources load.
            if (sprites[25] != null) {
                sprites[25].freeData();
                sprites[25].freeImages();
            }
            sprites[25] = null;
            // Loads resources until progress reaches 100.
            while (loadProgress < 100) {
                loadNextResource();
            }
            collectGarbage();
            loadGameData();
            collectGarbage();
            loadProgress = 0;
            // 123456 marks that sound was switched on at the start prompt
            if (lastKeyCode == 123456) {
                initSound();
                unlockedFlags |= rewardFlagA;
                unlockedFlags |= rewardFlagB;
                playSound(22, 1);
            }
            nextState = 8;
            changeState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawEndScreen(Graphics graphics) {
        try {
            if (endImage == null) {
                releaseMemory();
                endImage = Image.createImage("/last.png");
            }
            graphics.drawImage(endImage, 0, 0, 0);
            // Right soft key or 32768 saves and quits. Left soft key or 65536 also issues the
            // platform request first.
            if (!isRightSoftKey() && !isKeyPressed(32768)) {
                if (isLeftSoftKey() || isKeyPressed(65536)) {
                    ((MIDlet) GloftDH3M.instance).platformRequest("http://portal.example/gamecms/go/jpgd");
                    saveRecords(3);
                    ((MIDlet) GloftDH3M.instance).notifyDestroyed();
                }
            } else {
                saveRecords(3);
                ((MIDlet) GloftDH3M.instance).notifyDestroyed();
            }
        } catch (Exception e) {
            // Any failure here quits without saving.
            exitRequested = true;
            ((MIDlet) GloftDH3M.instance).notifyDestroyed();
        }
    }

    // Sound on/off prompt shown before the game starts, followed by a short animation.
    private static void drawSoundPrompt(Graphics graphics) {
        // introStep 0 shows the prompt, 1 to 13 play frames 2 to 14 at 100 ms each, and the next
        // call finishes loading.
        if (introStep == 0) {
            try {
                // The player is created only once across repeated paints of the prompt.
                if (player == null) {
                    collectGarbage();
                    player = Manager.createPlayer("".getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                    player.realize();
                    player.prefetch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            // The clip keeps the title sprite inside the 4-pixel border.
            graphics.setClip(4, 4, 168, 110);
            titleSprite.drawFrame(graphics, 0, 88, 10, 0);
            graphics.setClip(0, 0, 176, 220);
            sprites[25].drawFrame(graphics, 1, 88, 102, 0);
            if (isRightSoftKey() || isKeyPressed(32768)) {
                if (player != null) {
                    try {
                        player.close();
                        player = null;
                    } catch (Exception e) {
                        player = null;
                    }
                }
                introStep++;
                return;
            }
            if (isLeftSoftKey() || isKeyPressed(65536)) {
                lastKeyCode = 123456;
                if (player != null) {
                    try {
                        player.start();
                    } catch (Exception e) {
                        player = null;
                    }
                }
                introStep++;
                return;
            }
        } else {
            if (introStep > 0 && introStep < 14) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                sprites[25].drawFrame(graphics, introStep + 1, 89, 111, 0);
                try {
                    // This sleep blocks the painting thread for each animation frame.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                introStep++;
                return;
            }
            try {
                finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (player != null) {
                try {
                    player.close();
                    player = null;
                } catch (Exception e) {
                    player = null;
                }
            }
        }
    }
}
