import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public static int gameMode;

    public static boolean isRunning = false;

    public static int stage = 1;

    public static int levelCount = 0;

    public static short cellWidth = 2;

    public static short cellHeight = 2;

    public static short iconHeight = 5;

    public static int score = 0;

    public static int bestScore = 0;

    public static int coinTotal = 0;

    public static int bonusTotal = 0;

    public static int killTotal = 0;

    public static int saveSlot;

    public static int pendingKey = -1;

    public static boolean soundOn = false;

    public static int markerO = 79;

    public static int markerN = 78;

    public static int markerT = 84;

    public static byte[][][] mapLayers;

    public static short[] objectTypes;

    public static short[] scriptTimers;

    public static short[] scriptMaxCmd;

    public static byte[] byteBuffer;

    public static int spawnX;

    public static int spawnY;

    public static int nextState = -1;

    public static int dirtyCount;

    public static int bufferWidth;

    public static Sprite[] hudSprites = new Sprite[2];

    public static Sprite[] sprites = new Sprite[60];

    public static byte[] entityKindIds;

    public static byte[][] tileData;

    public static Sprite[] activeObjects = new Sprite[3];

    public static byte[] activeTiles;

    public static boolean isSpawning;

    public static int cameraOriginX;

    public static int cameraOriginY;

    public static Actor player;

    public static Actor2 focusActor;

    public static Random random = new Random();

    public static Vector activeList = new Vector(20);

    public static Vector activeActors = new Vector(10);

    public static int focusedItem = -1;

    public static String[] stringTable;

    public static String[] extraStrings;

    public static Graphics screenGraphics;

    public static boolean slotsOpen;

    public static int pressCount;

    public static int pendingCoins;

    public static int pendingLives;

    public static int eventCount;

    public static short[] drawOps;

    public static short[] drawOpOffsets;

    public static int loadProgress;

    public static DataInputStream dataStream;

    public static Sprite activeEntry;

    public static boolean endFlag;

    public static boolean isClipped;

    public static int gameTick;

    public static int animationTimer;

    public static long costPerTick;

    public static MIDlet midlet;

    public static GameCanvas instance;

    public static Image[] images;

    public static Graphics[] graphicsBuffers;

    public static int cacheWidth;

    public static int cacheHeight;

    public static boolean isDrawing;

    private static int[] lastLeft;

    private static int[] lastTop;

    private static int[] lastRight;

    private static int[] lastBottom;

    public static int[] tileStartX;

    public static int[] tileStartY;

    public static int[] mapWidths;

    public static int[] mapHeights;

    private static int srcX;

    private static int srcY;

    private static int viewWidth;

    private static int viewHeight;

    public static int mapTilesWide;

    public static int mapTilesHigh;

    public static int cinematicState;

    public static int cameraX;

    public static int cameraY2;

    public static int drawColor;

    public static int drawAlpha;

    public static int drawStyle;

    public static int drawDepth;

    public static int cameraMinX;

    public static int cameraMaxX;

    public static int cameraMinY;

    public static int cameraMaxY;

    public static GameObject currentLevel;

    public static GameObject previousScene;

    public static boolean cameraDirty;

    public static Actor2 cameraLevel;

    public static int[] playerTile;

    public static int hudX;

    public static int hudY;

    public static int shakeState;

    public static int focusDelay;

    public static int hudAlpha;

    public static int hudTimer;

    public static int eventType;

    public static boolean sceneActive;

    public static int queuedState;

    public static Vector hudMessages;

    public static int focusItem;

    public static int bonusA;

    public static int bonusB;

    public static GameObject[] objects;

    public static int objectCount;

    public static int[][] hitTable;

    public static int hitIndex;

    public static String fileName;

    private static String[] fileNames;

    public static int[] sinTable;

    public static int[] tanTable;

    private static void resetScene() {
        setEvent((byte) 0, 0);
        sceneActive = false;
        focusedItem = -1;
        fileName = null;
        queuedState = -1;
        focusActor = null;
        ActiveObject.current = null;
        Actor.canMove = false;
        Actor.canAct = false;
        Actor.pendingItem = null;
        Actor.confirmOption = -1;
        for (int i = 0; i < fileNames.length; i++)
            fileNames[i] = null;

        eventCount = 0;
        currentLevel = null;
        previousScene = null;
        cameraLevel = null;
        shakeState = 0;
        hudX = 0;
        hudY = 0;
        cameraMinX = cameraOriginX;
        // The right and bottom edges of the 176 by 188 view stop at the map edge. A map 20 tiles
        // wide gives 320 - 176 = 144 past the origin.
        cameraMaxX = (cameraOriginX + mapTilesWide * 16) - 176;
        cameraMinY = cameraOriginY;
        cameraMaxY = (cameraOriginY + mapTilesHigh * 16) - 188;
        isRunning = false;
        focusItem = 0;
    }

    private static void clearLevel() {
        resetScene();
        Sprite.clearSlot(1);
        Sprite.clearSlot(0);
        // Slots 24, 31 and 32 survive a level change. drawSplash still draws from slot 24.
        for (int i = 0; i < sprites.length; i++)
            if (i != 24 && i != 31 && i != 32 && sprites[i] != null) {
                sprites[i].releaseFrames();
                sprites[i].releaseImage();
                sprites[i] = null;
            }

        tileData = null;
        activeTiles = null;
        mapLayers = null;
        objectTypes = null;
        scriptTimers = null;
        scriptMaxCmd = null;
        byteBuffer = null;
        objectCount = 0;
        objects = null;
        hitIndex = 0;
        hitTable = null;
        hudMessages.removeAllElements();
        activeList.removeAllElements();
        activeActors.removeAllElements();
        player = null;
        stringTable = null;
        stopSound();
        isSpawning = false;
        cameraOriginX = 0;
        cameraOriginY = 0;
        // The caches are cleared to black so that no tiles from the previous level show before the
        // next full redraw.
        for (int j = 0; j < graphicsBuffers.length; j++)
            if (graphicsBuffers[j] != null) {
                graphicsBuffers[j].setColor(0);
                graphicsBuffers[j].fillRect(0, 0, cacheWidth, cacheHeight);
            }

        sprites[0] = null;
        sprites[23] = null;
        Sprite.clearSlot(3);
        try {
            System.gc();
            Thread.sleep(1L);
        } catch (Exception exception) {

        }
        pendingCoins = 0;
        pendingLives = 0;
        slotsOpen = false;
        System.gc();
    }

    private static int identity(int k) {
        return k;
    }

    // Records of a group are length-prefixed; skips opType records and returns the index of entry sub.
    private static int opIndex(int group, int opType, int sub) {
        // Worked example: with drawOpOffsets[group] = 10 and opType = 1, j starts at 12. The count
        // at drawOps[11] is 3, which moves j to 16, so the result is 16 + sub.
        int j = drawOpOffsets[group];
        j++;
        j++;
        for (int i = 0; i < opType; i++) {
            int cnt = drawOps[j - 1];
            j += cnt + 1;
        }

        return j + sub;
    }

    private static void setOpValue(int i, int j, int k, int l) {
        drawOps[opIndex(i, j, k)] = (short) l;
        if (opIndex(i, j, k) == 19)
            (new Exception()).printStackTrace();
    }

    private static void addOpValue(int i, int j, int k, int l) {
        // The sum is stored as a short, so it wraps past 16 bits.
        drawOps[opIndex(i, j, k)] += (short) l;
    }

    private static short getOpValue(int i, int j, int k) {
        return drawOps[opIndex(i, j, k)];
    }

    /**
     * Staged loader: each call does one step, then advances loadProgress, even after an exception.
     * A failed step is therefore skipped, not retried.
     */
    private static void loadNextChunk() {
        try {
            if (loadProgress <= 0) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/config"));
                // The reads must follow the byte order of the config resource exactly. A single
                // mismatch shifts every later field.
                entityKindIds = new byte[dataStream.readUnsignedByte()];
                dataStream.read(entityKindIds);
                extraStrings = readStringTable(dataStream);
                short gridRows = dataStream.readShort();
                short gridCols = dataStream.readShort();
                Actor2.tileGrid = new short[gridRows][gridCols];
                for (int i = 0; i < gridRows; i++) {
                    for (int j = 0; j < gridCols; j++)
                        Actor2.tileGrid[i][j] = dataStream.readShort();

                }

                Actor2.rowCache = new short[3][gridCols];
                short cellRows = dataStream.readShort();
                short cellCols = dataStream.readShort();
                Actor2.cellGrid = new short[cellRows][cellCols];
                for (int k = 0; k < cellRows; k++) {
                    for (int k1 = 0; k1 < cellCols; k1++)
                        Actor2.cellGrid[k][k1] = dataStream.readShort();

                }

                short flagRows = dataStream.readShort();
                short flagCols = dataStream.readShort();
                Actor2.flagGrid = new short[flagRows][flagCols];
                for (int i2 = 0; i2 < flagRows; i2++) {
                    for (int l2 = 0; l2 < flagCols; l2++) {
                        Actor2.flagGrid[i2][l2] = dataStream.readShort();
                    }

                }

                Actor2.nodeIds = new short[dataStream.readShort()];
                for (int i3 = 0; i3 < Actor2.nodeIds.length; i3++)
                    Actor2.nodeIds[i3] = dataStream.readShort();

                Actor2.nodeFlags = new short[dataStream.readShort()];
                for (int j3 = 0; j3 < Actor2.nodeFlags.length; j3++)
                    Actor2.nodeFlags[j3] = dataStream.readShort();

                drawOpOffsets = new short[dataStream.readShort()];
                for (int k3 = 0; k3 < drawOpOffsets.length; k3++)
                    drawOpOffsets[k3] = dataStream.readShort();

                drawOps = new short[dataStream.readShort()];
                for (int l3 = 0; l3 < drawOps.length; l3++)
                    drawOps[l3] = dataStream.readShort();

                // Table lengths here are read as signed bytes, so each table can hold at most 127
                // entries.
                sinTable = new int[dataStream.readByte()];
                for (int i4 = 0; i4 < sinTable.length; i4++)
                    sinTable[i4] = dataStream.readInt();

                tanTable = new int[dataStream.readByte()];
                for (int j4 = 0; j4 < tanTable.length; j4++)
                    tanTable[j4] = dataStream.readInt();

                dataStream.close();
                dataStream = null;
            } else if (loadProgress <= 2)
                bufferWidth = 0;
            else if (loadProgress <= 80) {
                if (dataStream == null)
                    loadProgress = 80;
                else {
                    byte byte0;
                    // id >= 0: sprite entry, id <= -2: switch to next sprite file, -1: end of data
                    if ((byte0 = dataStream.readByte()) >= 0) {
                        int j2 = dataStream.readInt();
                        System.out.println((new StringBuffer()).append("Loading common sprite id = ").append(byte0).toString());
                        // A size of 0 makes this id share the sprite object in slot 0. A negative
                        // size leaves the slot as it was.
                        if (j2 > 0) {
                            sprites[byte0] = new Sprite(byte0);
                            sprites[byte0].readData(dataStream);
                        } else if (j2 == 0)
                            sprites[byte0] = sprites[0];
                    } else if (byte0 <= -2) {
                        dataStream.close();
                        dataStream = null;
                        System.gc();
                        // A marker of -n opens the resource "/sprites" followed by n, so -2 opens
                        // /sprites2.
                        dataStream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/sprites").append(-byte0).toString()));
                    } else {
                        dataStream.close();
                        dataStream = null;
                        loadProgress = 80;
                    }
                }
            } else if (loadProgress <= 81) {
                loadExtraSounds();
            } else if (loadProgress <= 82)
                loadSoundTrack();
            else if (loadProgress <= 83) {
                initBuffers(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadProgress++;
    }

    private static void unloadSplash() {
        if (activeEntry != null) {
            activeEntry.releaseFrames();
            activeEntry.releaseImage();
        }
        activeEntry = null;
    }

    private static void loadSplash() {
        try {
            // The splash is loaded only once until unloadSplash clears activeEntry.
            if (activeEntry == null) {
                activeEntry = new Sprite(-1);
                dataStream = new DataInputStream("".getClass().getResourceAsStream("/splash"));
                activeEntry.loadFrom(dataStream);
                dataStream.close();
                dataStream = null;
                activeEntry.setFrame(3);
                Sprite.setSlotRange(3, 35);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawSplash(Graphics g) {
        if (activeEntry != null) {
            activeEntry.drawMode = 1;
            activeEntry.drawAnimated(g, 0, 0, 0, 0, 0, 0, 0);
        }
        Sprite sprite = sprites[24];
        int curFrame = sprite.frameOf(71, 0);
        sprite.draw(g, curFrame, 0, 18, 0);
        // The four pieces are 88 pixels wide, so two side by side fill the 176-pixel width.
        sprite.draw(g, sprite.frameOf(72, 0), 88, 18, 0);
        sprite.draw(g, sprite.frameOf(73, 0), 0, 175, 0);
        sprite.draw(g, sprite.frameOf(74, 0), 88, 175, 0);
    }

    private static void releaseSplash() {
        unloadSplash();
        System.gc();
    }

    public final void run() {
        nextState = 17;
        endFlag = false;
        long nextTime = System.currentTimeMillis() + 83L;
        while (!endFlag) {
            // While the canvas is hidden, no frames are painted and the loop keeps checking this
            // flag.
            if (isClipped)
                continue;
            long timeStart = System.currentTimeMillis();
            animationTimer++;
            System.currentTimeMillis();
            repaint();
            serviceRepaints();
            Thread.yield();
            System.currentTimeMillis();
            // The rest of the 83 ms frame, about 12 frames per second, is waited out only while
            // loadProgress is 0, so loading steps run frame after frame without waiting. The last
            // test ends the wait if the clock reads earlier than the start of the frame.
            while (System.currentTimeMillis() < nextTime && loadProgress == 0 && System.currentTimeMillis() >= nextTime - 83L)
                Thread.yield();
            nextTime = System.currentTimeMillis() + 83L;
            // This covers the whole frame, including the wait.
            costPerTick = System.currentTimeMillis() - timeStart;
        }
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        super.hideNotify();
        isClipped = true;
        stopNonMusic();
        saveIfNeeded();
    }

    public static void saveIfNeeded() {
        // Only states 2 and 3 save, always into slot 3.
        if (nextState == 3 || nextState == 2)
            saveGame(3);
    }

    public final void showNotify() {
        isClipped = false;
        resetKeys();
        // The && binds tighter than the ||. The level restarts for state 2 at any dirtyCount, but
        // for state 3 only when dirtyCount is 30.
        if (nextState == 2 || nextState == 3 && dirtyCount == 30) {
            if (dirtyCount == 30) {
                pressCount = 30;
            }
            resetInput();
            startLevel(0);
        } else {
            if (nextState == 3) {
                if (dirtyCount == 25 || dirtyCount == 24 || dirtyCount == 23)
                    bufferWidth = 1;
                else if (dirtyCount == 26)
                    bufferWidth = 0;
                else if (dirtyCount == 29 || dirtyCount == 30 || dirtyCount == 31 || dirtyCount == 32 || dirtyCount == 33)
                    startLevel(0);
            } else if (nextState == 25 || nextState == 31 || nextState == 39)
                bufferWidth = 1;
            else if (nextState == 7)
                bufferWidth = 0;
            bonusA = 0;
            bonusB = 0;
            resumeMusic();
            resetInput();
        }
    }

    private static void initBuffers(boolean flag) {
        srcX = 0;
        srcY = 32;
        viewWidth = 176;
        viewHeight = 188;
        // The cache is the view plus two tiles (32 pixels) in each direction, or just 20 pixels
        // taller when flag is set. An image is rebuilt only when its height differs, and only
        // buffer 0 is created here.
        cacheWidth = 208;
        if (!flag)
            cacheHeight = 220;
        else
            cacheHeight = 208;
        for (int i = 0; i < 1; i++)
            if (images[i] == null || cacheHeight != images[i].getHeight()) {
                images[i] = Image.createImage(cacheWidth, cacheHeight);
                graphicsBuffers[i] = images[i].getGraphics();
                graphicsBuffers[i].setColor(0);
                graphicsBuffers[i].fillRect(0, 0, cacheWidth, cacheHeight);
            }

    }

    // Draws only the newly exposed tile columns and rows into the wrap-around buffer,
    // then copies the visible part of it to the screen in up to four pieces.
    private static void drawScrollLayer(int x, int y, int id) {
        // Worked sizes with a 176 by 188 view: columns run from newX to newX + 12 and rows from
        // newY to newY + 12, both inclusive. That is 13 tiles, or 208 pixels, each way, which
        // fills the 208-pixel cache width exactly.
        int newX = x / 16;
        if (x < 0)
            newX -= 16;
        int newY = y / 16;
        if (y < 0)
            newY -= 16;
        int newW = newX + viewWidth / 16 + 1;
        int newH = newY + viewHeight / 16 + 1;
        if (isDrawing) {
            drawTileRegion(graphicsBuffers[id], newX, newY, newW, newH, tileStartX[id], tileStartY[id], mapWidths[id], mapHeights[id]);
            lastLeft[id] = newX;
            lastTop[id] = newY;
            lastRight[id] = newW;
            lastBottom[id] = newH;
            isDrawing = false;
        } else {
            // Only the strip of columns that came into view is drawn. When the view moved left,
            // that strip runs from the new left edge up to one before the old left edge; otherwise
            // it runs from one past the old right edge to the new right edge.
            if (lastLeft[id] != newX || lastRight[id] != newW) {
                int minX;
                int maxX;
                if (lastLeft[id] >= newX && lastRight[id] >= newW) {
                    minX = newX;
                    maxX = lastLeft[id] - 1;
                } else {
                    minX = lastRight[id] + 1;
                    maxX = newW;
                }
                drawTileRegion(graphicsBuffers[id], minX, newY, maxX, newH, tileStartX[id], tileStartY[id], mapWidths[id], mapHeights[id]);
                lastLeft[id] = newX;
                lastRight[id] = newW;
            }
            if (lastTop[id] != newY || lastBottom[id] != newH) {
                int minY;
                int maxY;
                if (lastTop[id] >= newY && lastBottom[id] >= newH) {
                    minY = newY;
                    maxY = lastTop[id] - 1;
                } else {
                    minY = lastBottom[id] + 1;
                    maxY = newH;
                }
                drawTileRegion(graphicsBuffers[id], newX, minY, newW, maxY, tileStartX[id], tileStartY[id], mapWidths[id], mapHeights[id]);
                lastTop[id] = newY;
                lastBottom[id] = newH;
            }
        }
        // The cache wraps around, so a world pixel x sits at x mod cacheWidth, made non-negative.
        // For example, x = 100 gives bufX = 100 and wrapX = (100 + 176) % 208 = 68. The view then
        // crosses the seam: 108 pixels are copied from bufX and 68 pixels from 0, and the second
        // piece lands at srcX + 108.
        int bufX = x % cacheWidth;
        if (bufX < 0)
            bufX += cacheWidth;
        int bufY = y % cacheHeight;
        if (bufY < 0)
            bufY += cacheHeight;
        int wrapX = (bufX + viewWidth) % cacheWidth;
        int wrapY = (bufY + viewHeight) % cacheHeight;
        if (wrapX > bufX) {
            if (wrapY > bufY) {
                // The screen copy is drawn at srcX, srcY, so the playfield starts 32 pixels below
                // the top of the screen.
                screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth, viewHeight, 0, srcX, srcY, 0);
            } else {
                screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth, viewHeight - wrapY, 0, srcX, srcY, 0);
                screenGraphics.drawRegion(images[id], bufX, 0, viewWidth, wrapY, 0, srcX, (srcY + viewHeight) - wrapY, 0);
            }
        } else if (wrapY > bufY) {
            screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth - wrapX, viewHeight, 0, srcX, srcY, 0);
            screenGraphics.drawRegion(images[id], 0, bufY, wrapX, viewHeight, 0, (srcX + viewWidth) - wrapX, srcY, 0);
        } else {
            screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth - wrapX, viewHeight - wrapY, 0, srcX, srcY, 0);
            screenGraphics.drawRegion(images[id], bufX, 0, viewWidth - wrapX, wrapY, 0, srcX, (srcY + viewHeight) - wrapY, 0);
            screenGraphics.drawRegion(images[id], 0, bufY, wrapX, viewHeight - wrapY, 0, (srcX + viewWidth) - wrapX, srcY, 0);
            screenGraphics.drawRegion(images[id], 0, 0, wrapX, wrapY, 0, (srcX + viewWidth) - wrapX, (srcY + viewHeight) - wrapY, 0);
        }
    }

    private static void drawTileRegion(Graphics g, int startX, int startY, int endX, int endY, int mapStartX, int mapStartY, int mapWidth, int mapHeight) {
        int fromX = startX * 16 % cacheWidth;
        if (startX < 0 || startX >= mapWidth) {
            int i;
            if ((i = startX % mapWidth) < 0) {
                i += mapWidth;
                fromX = (cacheWidth + fromX) % cacheHeight;
            }
            endX = (i + endX) - startX;
            startX = i;
        }
        int fromY = startY * 16 % cacheHeight;
        if (startY < 0 || startY >= mapHeight) {
            int j;
            if ((j = startY % mapHeight) < 0) {
                j += mapHeight;
                fromY = (cacheHeight + fromY) % cacheHeight;
            }
            endY = (j + endY) - startY;
            startY = j;
        }
        // Rows past mapHeight wrap to the top, so the map repeats vertically.
        for (int k = startY; k <= endY; k++) {
            int m = k;
            if (k >= mapHeight)
                m %= mapHeight;
            int tempX = fromX;
            int index = m * mapWidth + startX;
            for (int l = startX; l <= endX; l++) {
                // When the row passes the right edge of the map, index steps back one row width,
                // so columns repeat from the left side of the same row.
                if (l == mapWidth)
                    index -= mapWidth;
                // Every layer from index mapStartX through mapStartY, inclusive, is drawn into the
                // same cell, with lower indices drawn first and so lying underneath.
                for (int i1 = mapStartX; i1 <= mapStartY; i1++)
                    drawCell(g, i1, index, tempX, fromY);

                index++;
                tempX += 16;
                if (tempX >= cacheWidth)
                    tempX -= cacheWidth;
            }

            fromY += 16;
            if (fromY >= cacheHeight)
                fromY -= cacheHeight;
        }

    }

    private static void drawCell(Graphics g, int i, int j, int k, int l) {
        int tile;
        // Tile values 240 to 255 are never drawn, so they leave the cached pixels as they are.
        if (((tile = tileData[i][j] & 255) & 240) != 240) {
            int mirror = 0;
            int x = k;
            int y = l;
            // Two flip bits per tile, packed four tiles to a byte in the layer three rows further on
            byte b = tileData[i + 3][j >> 2];
            int orientationBit = 1 << 7 - ((j & 3) << 1);
            if ((b & orientationBit) != 0) {
                mirror = 2;
                y += 16;
            }
            if ((b & orientationBit >> 1) != 0) {
                mirror |= 1;
                x += 16;
            }
            activeObjects[i].draw(g, tile, x, y, mirror);
        }
    }

    public static void startShake(int i) {
        shakeState = 1;
        hudY = i;
    }

    private static void updateCameraFollow() {
        switch (cinematicState) {
            // State 1 freezes following, but shake and the clamping below still apply.
            case 1:
                break;

            default:
                hudAlpha = 11;
                hudTimer = 11;
                if (cameraLevel != null && cameraLevel.state != 0)
                    cameraLevel.update();
                else
                    updateCamera();
                // A dirty camera jumps straight to its target and its speed is reset.
                if (cameraDirty) {
                    cameraX = drawColor;
                    cameraY2 = drawAlpha;
                    cameraDirty = false;
                    drawStyle = 0;
                    drawDepth = 0;
                } else {
                    if (currentLevel == player) {
                        if (cinematicState == 2) {
                            if (cameraX == drawColor && cameraY2 == drawAlpha)
                                cinematicState = 0;
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111) && eventType != 7) {
                            if (gameTick - player.lastActionFrame > 1) {
                                drawStyle = 0;
                                drawDepth = 0;
                                break;
                            }
                            if (drawStyle == 0 && drawDepth == 0 && gameTick - player.lastActionFrame < 8)
                                break;
                            if (player.action == 0 || player.action == 156) {
                                // Positions are 8.8 fixed point. Subtracting 88 and 94, half of
                                // 176 and half of 188, centres the player. The extra 10 pixels and
                                // posZ lift the target by the player's height.
                                drawColor = player.posX >> 8;
                                drawAlpha = (player.posY >> 8) - 10 - (player.posZ >> 8);
                                drawColor -= 88;
                                drawAlpha -= 94;
                            }
                        }
                    }
                    int j = drawColor - cameraX;
                    int k = drawAlpha - cameraY2;
                    // The speed cap starts at 11 each tick and drops to half the remaining
                    // distance near the target. A distance of 10 caps the step at 5, a distance of
                    // 1 caps it at 1, and a distance of 0 stops the camera.
                    if (Math.abs(j) <= hudAlpha * 2)
                        if (Math.abs(j) > 1)
                            hudAlpha = Math.abs(j) / 2;
                        else
                            hudAlpha = Math.abs(j);
                    // The speed changes by 3 per tick toward the target, so the camera eases in
                    // rather than jumping.
                    drawStyle += j > 0 ? 3 : -3;
                    drawStyle = clampInt(drawStyle, -hudAlpha, hudAlpha);
                    if (drawStyle != 0) {
                        // Stop scrolling at tiles of type 30
                        int k2 = drawStyle > 0 ? 2 : 0;
                        int k1;
                        if (tileAt(k1 = playerTile[k2] + (drawStyle << 8), playerTile[1]) == 30 || tileAt(k1, playerTile[3]) == 30) {
                            int l3 = k1 >> 8;
                            // On a blocking tile, the camera snaps to the edge of that tile.
                            // Moving right with the probe at pixel 330 gives 330 - 10 - 176 = 144,
                            // which puts the right edge of the view at 320. Moving left gives 330
                            // + 16 - 10 = 336.
                            cameraX = drawStyle > 0 ? (l3 - l3 % 16) - 176 : l3 + 16 - (l3 + 16) % 16;
                            drawStyle = 0;
                        }
                    }
                    if (Math.abs(k) <= hudTimer * 2)
                        if (Math.abs(k) > 1)
                            hudTimer = Math.abs(k) / 2;
                        else
                            hudTimer = Math.abs(k);
                    drawDepth += k > 0 ? 3 : -3;
                    drawDepth = clampInt(drawDepth, -hudTimer, hudTimer);
                    if (drawDepth != 0) {
                        int l2 = drawDepth > 0 ? 3 : 1;
                        int l1 = playerTile[l2] + (drawDepth << 8);
                        if (tileAt(playerTile[0], l1) == 30 || tileAt(playerTile[2], l1) == 30) {
                            int i4 = l1 >> 8;
                            cameraY2 = drawDepth > 0 ? (i4 - i4 % 16) - 188 : i4 + 16 - (i4 + 16) % 16;
                            drawDepth = 0;
                        }
                    }
                    cameraX += drawStyle;
                    cameraY2 += drawDepth;
                }
                // The focus countdown runs only while the camera is not moving, and returns the
                // scene to the player when it reaches zero.
                if (focusDelay > 0 && drawStyle == 0 && drawDepth == 0 && (!(currentLevel instanceof Actor2) || ((Actor2) currentLevel).focusIndex == 0) && --focusDelay == 0)
                    setScene(player, true, 0);
                break;
        }
        // The shake offset changes sign every tick and shrinks by one on the positive side.
        // startShake(3) gives -3, 2, -2, 1, -1, 0, and then the shake stops.
        if (shakeState != 0) {
            shakeState = -shakeState;
            hudY = -hudY;
            if (hudY > 0)
                hudY--;
            if (hudY == 0)
                shakeState = 0;
        }
        cameraX += hudX;
        cameraY2 += hudY;
        // Clamping comes last so that shake never shows anything outside the level bounds.
        cameraX = clampInt(cameraX, cameraMinX, cameraMaxX);
        cameraY2 = clampInt(cameraY2, cameraMinY, cameraMaxY);
        // These hold the view rectangle in 8.8 fixed point: left, top, right (cameraX + 175) and
        // bottom (cameraY2 + 187). They are not the player's tile. The blocking probes above read
        // the leading edge from them.
        playerTile[0] = cameraX << 8;
        playerTile[1] = cameraY2 << 8;
        playerTile[2] = (cameraX + 175) << 8;
        playerTile[3] = (cameraY2 + 187) << 8;
    }
}
