import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameState;
    public static boolean paused = false;
    public static boolean suspended = false;
    public static int[] settingValues = {2, 8, 128, 512, 2, 2};
    public static byte currentLevel = 0;
    public static int stepSmall = 1;
    public static int stepMedium = 2;
    public static int stepLarge = 3;
    public static int defaultStep = 2;
    public static int menuOffset = 0;
    public static int menuSelection = 0;
    public static int menuScroll = 0;
    public static boolean menuActive = false;
    public static int playerState = 2;
    public static short startLives = 2;
    public static short startItems = 2;
    public static int levelModeSlot = 5;
    public static int levelFileSlot = 8;
    public static byte[][] levelInfo = (byte[][]) null;
    public static int[] levelData = null;
    public static int bonusCount = 0;
    public static int bonusTimer = 0;
    public static int eventCount = 0;
    public static int eventTimer = 0;
    public static int selectedItem = -1;
    public static boolean dialogVisible = false;
    public static int dialogIndex = 0;
    public static byte[] slotStates = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int textAreaTop = 75;
    public static int textAreaBottom = 91;
    public static boolean useAltText = false;
    public static byte[] saveBuffer = new byte[1024];
    public static CharMap charMap = new CharMap();
    public static int musicTrack = -1;
    public static Sprite[] sprites = new Sprite[60];
    public static byte[][] mapLayers;
    public static Sprite[] tilesets = new Sprite[3];
    public static byte[] collisionLayer;
    public static Actor player;
    public static Random random = new Random();
    public static String[] levelTexts;
    /**
     * Values pushed here are taken by layout opcode 100, at most 16 at a time.
     */
    public static int[] paramStack = new int[16];
    public static int paramStackSize;
    public long lastFrameTime = 0L;
    public static int loadCounter;
    public static String loadedTilesetFile;
    public static String backTilesetFile;
    public static String frontTilesetFile;
    public static short[] layoutData;
    public static short[] layoutOffsets;
    public static int loadStep;
    public static DataInputStream resourceStream;
    public static short[][] levelValues;
    public static int scrollTick;
    public static int frameTick;
    public static GameCanvas instance;
    public static boolean levelReady;
    public static int[] regionLeft;
    public static int[] regionTop;
    public static int[] regionWidth;
    public static int[] regionHeight;
    public static int mapWidth;
    public static int mapHeight;
    public static int pendingCount;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int cameraMinY;
    public static int cameraMaxY;
    public static boolean gameStarted;
    public static int bonusScore;
    public static GameObject[] objects;
    public static int objectCount;
    public static long spriteMask;
    public static int[] spawnData;
    public static int startTileX;
    public static int startTileY;
    public static int startFacing;
    public static int soundMask;
    private static int soundFlag;

    // Runs the drawing commands of one layout; each command is a length followed by its opcode and arguments.
    private static void drawLayout(Graphics graphics, int layoutId) {
        int offsetX = 0;
        int offsetY = 0;
        // Layout data starts with a command count; each command is a length word (the number of
        // words after it) followed by the opcode and its arguments, so the argument k sits at pos
        // + 1 + k.
        int pos = layoutOffsets[layoutId] + 1;
        for (int cmd = 0; cmd < layoutData[layoutOffsets[layoutId]]; cmd++) {
            switch (layoutData[pos + 1]) {
                case 1:
                    // & binds tighter than |, so the high word is shifted up and the low word is
                    // masked to 16 bits first; high 0x00FF with low 0x8000 gives 0xFF8000.
                    graphics.setColor(layoutData[pos + 1 + 1] << 16 | layoutData[pos + 1 + 2] & 0xffff);
                    break;
                case 2:
                    graphics.drawLine(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                            layoutData[pos + 1 + 4]);
                    break;
                case 3:
                case 15:
                    graphics.drawRect(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                            layoutData[pos + 1 + 4]);
                    break;
                case 4:
                    graphics.fillRect(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                            layoutData[pos + 1 + 4]);
                    break;
                case 5:
                    graphics.fillTriangle(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                            layoutData[pos + 1 + 4], layoutData[pos + 1 + 5], layoutData[pos + 1 + 6]);
                    break;
                case 6:
                case 14:
                case 16:
                    {
                        if (pos == 110) {
                            graphics.setColor(3354920);
                            graphics.fillRect(0, -15, 176, 19);
                            graphics.setColor(8354163);
                            graphics.fillRect(0, -15, 176, 2);
                            drawString(graphics, getText(layoutData[pos + 1 + 1]), layoutData[pos + 1 + 2] - 4,
                                    layoutData[pos + 1 + 3] - 15, layoutData[pos + 1 + 4], layoutData[pos + 1 + 5],
                                    layoutData[pos + 1 + 6]);
                            break;
                        }
                        drawString(graphics, getText(layoutData[pos + 1 + 1]), layoutData[pos + 1 + 2],
                                layoutData[pos + 1 + 3], layoutData[pos + 1 + 4], layoutData[pos + 1 + 5],
                                layoutData[pos + 1 + 6]);
                        break;
                    }
                case 7:
                    if (layoutData[pos + 1 + 2] >= 0) {
                        int frameCount = sprites[layoutData[pos + 1 + 1]].getFrameCount(layoutData[pos + 1 + 2]);
                        sprites[layoutData[pos + 1 + 1]].currentPalette = layoutData[pos + 1 + 7];
                        // The animation frame follows the global frame tick, wrapped by the frame
                        // count; an animation with no frames would divide by zero.
                        sprites[layoutData[pos + 1 + 1]]
                                .paintFrame(graphics, layoutData[pos + 1 + 2], frameTick % frameCount,
                                layoutData[pos + 1 + 4], layoutData[pos + 1 + 5], layoutData[pos + 1 + 6], 0, 0);
                    }
                    break;
                case 8:
                    graphics.setClip(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                            layoutData[pos + 1 + 4]);
                    break;
                case 10:
                    {
                        drawNumber(graphics, layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                                layoutData[pos + 1 + 4], layoutData[pos + 1 + 5], layoutData[pos + 1 + 6]);
                        break;
                    }
                case 11:
                    {
                        drawString(graphics, String.valueOf((char) layoutData[pos + 1 + 1]), layoutData[pos + 1 + 2],
                                layoutData[pos + 1 + 3], layoutData[pos + 1 + 4], layoutData[pos + 1 + 5],
                                layoutData[pos + 1 + 6]);
                        break;
                    }
                case 12:
                    {
                        String text = getText(layoutData[pos + 1 + 1]);
                        // The alternative text is used for one drawing only; the flag is cleared
                        // as soon as it is read.
                        if (useAltText) {
                            // the alternative text follows the '#' in the raw entry
                            String raw = getRawText(layoutData[pos + 1 + 1]);
                            useAltText = false;
                            text = raw.substring(raw.indexOf("#", 0) + 1, raw.length());
                        }
                        if (pos == 99) {
                            drawString(graphics, text, layoutData[pos + 1 + 2] - 5, layoutData[pos + 1 + 3] - 17,
                                    layoutData[pos + 1 + 4], layoutData[pos + 1 + 5], layoutData[pos + 1 + 6]);
                            break;
                        }
                        drawWrappedString(graphics, text, layoutData[pos + 1 + 2], layoutData[pos + 1 + 3],
                                layoutData[pos + 1 + 4], layoutData[pos + 1 + 5], layoutData[pos + 1 + 6],
                                layoutData[pos + 1 + 7], layoutData[pos + 1 + 8], layoutData[pos + 1 + 9]);
                        break;
                    }
                case 17:
                    graphics.translate(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2]);
                    // Accumulate every translation so it can be undone once after the loop; nested
                    // layouts (opcode 19) undo their own.
                    offsetX += layoutData[pos + 1 + 1];
                    offsetY += layoutData[pos + 1 + 2];
                    break;
                case 18:
                    {
                        drawString(graphics, Integer.toString(levelValues[currentLevel][layoutData[pos + 1 + 1]]),
                                layoutData[pos + 1 + 2], layoutData[pos + 1 + 3], layoutData[pos + 1 + 4],
                                layoutData[pos + 1 + 5], layoutData[pos + 1 + 6]);
                        break;
                    }
                case 19:
                    drawLayout(graphics, getLayoutIndex(layoutData[pos + 1 + 1]));
                    break;
                case 20:
                    {
                        // The last argument is a percentage of the full width, e.g. 40 of a
                        // 120-pixel bar gives 40 * 120 / 100 = 48.
                        int barWidth = layoutData[pos + 1 + 5] * layoutData[pos + 1 + 3] / 100;
                        graphics.fillRect(layoutData[pos + 1 + 1], layoutData[pos + 1 + 2], barWidth,
                                layoutData[pos + 1 + 4]);
                        break;
                    }
                case 21:
                case 23:
                    {
                        // The clip is saved before and restored after, so a scrolling strip never
                        // narrows the clip for later commands; opcode 23 only performs that
                        // restore.
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        if (layoutData[pos + 1 + 0] == 21) {
                            short areaWidth = layoutData[pos + 1 + 7];
                            graphics.setClip(layoutData[pos + 1 + 5] + 0, layoutData[pos + 1 + 6], areaWidth,
                                    layoutData[pos + 1 + 8]);
                            int frameCount = sprites[layoutData[pos + 1 + 1]].getFrameCount(layoutData[pos + 1 + 2]);
                            sprites[layoutData[pos + 1 + 1]]
                                    .paintFrame(graphics, layoutData[pos + 1 + 2], scrollTick % frameCount,
                                    layoutData[pos + 1 + 3], layoutData[pos + 1 + 4], 0, 0, 0);
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                case 22:
                    {
                        drawWrappedString(graphics, getText(levelValues[currentLevel][layoutData[pos + 1 + 1]]),
                                layoutData[pos + 1 + 2], layoutData[pos + 1 + 3], layoutData[pos + 1 + 4],
                                layoutData[pos + 1 + 5], layoutData[pos + 1 + 6], layoutData[pos + 1 + 7],
                                layoutData[pos + 1 + 8], layoutData[pos + 1 + 9]);
                        break;
                    }
                case 100:
                    {
                        // The words after the opcode form (target, field) pairs, e.g. length 5
                        // gives (5 - 1) / 2 = 2 pairs, each taking one value from the parameter
                        // stack.
                        int pairCount = (layoutData[pos] - 1) / 2;
                        // Values are popped only when the stack holds enough for every pair;
                        // otherwise none are consumed and they stay for a later layout.
                        if (paramStackSize >= pairCount) {
                            for (int arg = 1; arg < layoutData[pos]; arg += 2) {
                                // Values pop from the top, so the first pair gets the value pushed
                                // last; targets are relative to the current command index.
                                setLayoutParam(layoutId, layoutData[pos + 1 + arg] + cmd, layoutData[pos + 1 + arg + 1],
                                        paramStack[--paramStackSize]);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            // Skip the length word plus the words it counts; a wrong length desynchronises every
            // later command of this layout.
            pos += layoutData[pos] + 1;
        }
        if (offsetX != 0 || offsetY != 0) {
            graphics.translate(-offsetX, -offsetY);
        }
    }

    // Fills a rectangle with a colour gradient, optionally mirrored around its middle.
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor,
            int toColor, boolean mirrored, boolean horizontal) {
        int start;
        int end;
        int turn;
        int length;
        if (horizontal) {
            start = x;
            end = x + width;
            // When mirrored, the gradient turns at the middle and runs back toward the start
            // colour; otherwise the turn is the end and never reached.
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor >> 0 & 0xff;
        // Colours step in 7-bit fixed point; fading red from 0 to 255 over 128 pixels gives a step
        // of (255 << 7) / 128 = 255, about 2 units per pixel. A zero length throws an
        // ArithmeticException.
        int stepRed = ((toColor >> 16 & 0xff) - red << 7) / length;
        int stepGreen = ((toColor >> 8 & 0xff) - green << 7) / length;
        int stepBlue = ((toColor >> 0 & 0xff) - blue << 7) / length;
        int accRed = red << 7;
        int accGreen = green << 7;
        int accBlue = blue << 7;
        for (int p = start; p < end; p++) {
            // The pixel at the turn still uses the forward step; setting turn to end makes the
            // reversal happen only once.
            if (p > turn) {
                turn = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            graphics.setColor(0xff000000 | accRed >> 7 << 16 | accGreen >> 7 << 8 | accBlue >> 7);
            if (horizontal) {
                graphics.fillRect(p, y, 1, height);
            } else {
                graphics.fillRect(x, p, width, 1);
            }
            accRed += stepRed;
            accGreen += stepGreen;
            accBlue += stepBlue;
        }
    }

    /**
     * Draws a layout with its origin moved to (x, y), undoing the shift afterwards.
     */
    private static void drawLayoutAt(Graphics graphics, int layoutId, int x, int y) {
        graphics.translate(x, y);
        drawLayout(graphics, layoutId);
        graphics.translate(-x, -y);
    }

    /**
     * Reads a count followed by that many UTF strings; any read failure returns null instead of a
     * partial array.
     */
    private static String[] readStrings(DataInputStream stream) {
        try {
            String[] strings = new String[readShort(stream)];
            String heroName = "LOUIS";
            for (int idx = 0; idx < strings.length; idx++) {
                String line = stream.readUTF();
                int index;
                // replace every "\P1" placeholder with the hero's name
                while ((index = line.indexOf("\\P1")) >= 0) {
                    line = new StringBuffer().append(line.substring(0, index)).append(heroName)
                            .append(line.substring(index + 3)).toString();
                }
                int versionIndex;
                // Only entry 53 gets the version placeholder replaced, with the MIDlet-Version
                // application property.
                if (idx == 53 && (versionIndex = line.indexOf("X.X.X")) >= 0) {
                    line = new StringBuffer().append(line.substring(0, versionIndex))
                            .append(((MIDlet) GloftDH3M.instance).getAppProperty("MIDlet-Version"))
                            .append(line.substring(versionIndex + 5)).toString();
                }
                strings[idx] = line;
            }
            System.gc();
            return strings;
        } catch (Exception ex) {
            return null;
        }
    }

    // Performs one step of level loading; steps 18..78 stream in the sprites.
    private static void loadLevelStep() {
        System.gc();
        try {
            if (loadStep > 16 && loadStep < 80) {
                // Decrementing here makes each sprite record a net advance of one step, so the
                // sprite phase runs once per record until the end marker.
                loadStep--;
                if (GameCanvas.resourceStream == null) {
                    GameCanvas.resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/sprites"));
                }
                byte spriteId;
                if ((spriteId = GameCanvas.resourceStream.readByte()) >= 0) {
                    int size;
                    if ((size = GameCanvas.resourceStream.readInt()) > 0) {
                        // A sprite is loaded only if its bit is set in the sprite mask and it
                        // holds no data yet; otherwise its bytes are skipped.
                        if ((spriteMask & 1L << spriteId) != 0L && spriteId < sprites.length) {
                            if (sprites[spriteId].dataSize == 0) {
                                System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId)
                                        .toString());
                                sprites[spriteId].load(GameCanvas.resourceStream);
                            } else {
                                GameCanvas.resourceStream.skipBytes(size);
                            }
                        } else {
                            // Sprites not wanted by this level are released so their memory can be
                            // reclaimed before the next records load.
                            if (spriteId < sprites.length) {
                                if (sprites[spriteId] != null) {
                                    sprites[spriteId].releaseData();
                                    sprites[spriteId].releaseImages();
                                }
                                sprites[spriteId] = null;
                            } else {
                                // An id beyond the sprite table gives a net advance of zero for
                                // this record.
                                loadStep--;
                            }
                            GameCanvas.resourceStream.skipBytes(size);
                        }
                        System.gc();
                    } else if (size == 0) {
                        // A zero-sized record makes the slot share sprite 0.
                        sprites[spriteId] = sprites[0];
                    }
                } else if (spriteId <= -2) {
                    // a negative id switches to the next sprite archive
                    GameCanvas.resourceStream.close();
                    GameCanvas.resourceStream = null;
                    System.gc();
                    System.out.println(new StringBuffer().append("Open stream: /sprites").append(-spriteId).toString());
                    GameCanvas.resourceStream = new DataInputStream("".getClass()
                            .getResourceAsStream(new StringBuffer().append("/sprites").append(-spriteId).toString()));
                    // Archive 8 starts with module mappings: records of sprite id, count and
                    // length-prefixed byte arrays, ended by a negative id.
                    if (-spriteId == 8) {
                        byte mappedSpriteId;
                        do {
                            if ((mappedSpriteId = GameCanvas.resourceStream.readByte()) >= 0) {
                                System.out.println(new StringBuffer().append("-----Load module mapping for sprite: ")
                                        .append(mappedSpriteId).toString());
                                byte mappingCount = GameCanvas.resourceStream.readByte();
                                sprites[mappedSpriteId].initModuleMappings(mappingCount);
                                for (int idx = 0; idx < mappingCount; idx++) {
                                    byte[] mapping = new byte[GameCanvas.resourceStream.readInt()];
                                    GameCanvas.resourceStream.read(mapping);
                                    sprites[mappedSpriteId].setModuleMapping(idx, mapping);
                                }
                            }
                        } while (mappedSpriteId >= 0);
                    }
                } else {
                    // The -1 end marker leaves the sprite phase; with the final increment loading
                    // resumes at step 82.
                    loadStep = 80;
                    GameCanvas.resourceStream.close();
                    GameCanvas.resourceStream = null;
                    System.gc();
                    Sprite.updateLoading(0, 40);
                    Sprite.updateLoading(3, 35);
                }
            } else {
                switch (loadStep) {
                    case 0:
                        {
                            releaseSounds();
                            freeEffects();
                            freeObjects();
                            freeItems();
                            System.gc();
                            // Every empty slot gets a placeholder so the sprite phase can load
                            // into it and test its data size.
                            for (int idx = 0; idx < sprites.length; idx++) {
                                if (sprites[idx] == null) {
                                    sprites[idx] = new Sprite(idx);
                                }
                            }
                            loadCounter = 0;
                            break;
                        }
                    case 2:
                        // The level file name is the level's file slot plus one, e.g. slot value 0
                        // opens "/l1".
                        GameCanvas.resourceStream = new DataInputStream(instance.getClass().getResourceAsStream(
                                new StringBuffer().append("/l").append(levelInfo[currentLevel][levelFileSlot] + 1)
                                        .toString()));
                        break;
                    case 4:
                        {
                            int size = GameCanvas.resourceStream.readInt();
                            initLevelArrays(0, 2);
                            long offset = 0L;
                            readObjects(GameCanvas.resourceStream, size);
                            break;
                        }
                    case 6:
                        {
                            int size = GameCanvas.resourceStream.readInt();
                            loadMapData(readBytes(GameCanvas.resourceStream, size));
                            break;
                        }
                    case 8:
                        levelTexts = readStrings(GameCanvas.resourceStream);
                        break;
                    case 10:
                        {
                            mapLayers = new byte[7][];
                            int mapSource = GameCanvas.resourceStream.readUnsignedByte();
                            DataInputStream source = GameCanvas.resourceStream;
                            if (mapSource == 2) {
                                // the map lives in a separate resource
                                String path = GameCanvas.resourceStream.readUTF();
                                source = new DataInputStream(instance.getClass().getResourceAsStream(path));
                            }
                            // Source 0 reads the map inline and source 2 from the named resource;
                            // any other value leaves all layers empty and the collision layer
                            // null.
                            if (mapSource == 0 || mapSource == 2) {
                                mapWidth = readShort(source);
                                mapHeight = readShort(source);
                                int size = source.readInt();
                                // The order of the layers and tileset names must match the
                                // resource layout: layers 0 and 3, back tileset, layers 1 and 4,
                                // front tileset, then the collision layer 6.
                                mapLayers[0] = readBytes(source, size);
                                int size1 = source.readInt();
                                mapLayers[3] = readBytes(source, size1);
                                backTilesetFile = source.readUTF();
                                int size2 = source.readInt();
                                mapLayers[1] = readBytes(source, size2);
                                int size3 = source.readInt();
                                mapLayers[4] = readBytes(source, size3);
                                frontTilesetFile = source.readUTF();
                                int size4 = source.readInt();
                                collisionLayer = mapLayers[6] = readBytes(source, size4);
                            }
                            collisionLayer = mapLayers[6];
                            regionLeft[0] = 0;
                            regionTop[0] = 1;
                            regionWidth[0] = mapWidth;
                            regionHeight[0] = mapHeight;
                            break;
                        }
                    case 12:
                        {
                            GameCanvas.resourceStream.readUnsignedByte();
                            break;
                        }
                    case 16:
                        // The level stream is closed before step 18 opens the sprite archive on
                        // the same field.
                        GameCanvas.resourceStream.close();
                        GameCanvas.resourceStream = null;
                        break;
                    case 82:
                        {
                            Sprite tileset = new Sprite(200);
                            tilesets[0] = tileset;
                            tileset.loadFile(backTilesetFile);
                            tileset.prepareImages(1);
                            loadedTilesetFile = backTilesetFile;
                            backTilesetFile = null;
                            break;
                        }
                    case 84:
                        // A front tileset with the same file as the back one shares its Sprite
                        // instead of loading it again.
                        if (loadedTilesetFile != null && frontTilesetFile.compareTo(loadedTilesetFile) == 0) {
                            GameCanvas.tilesets[1] = GameCanvas.tilesets[0];
                        } else {
                            Sprite tileset = new Sprite(201);
                            tilesets[1] = tileset;
                            tileset.loadFile(frontTilesetFile);
                            tileset.prepareImages(1);
                        }
                        frontTilesetFile = null;
                        break;
                    case 86:
                        System.out.println("Load level sound");
                        loadLevelSound();
                        break;
                    case 94:
                        Sprite.updateLoading(1, 30);
                        cameraMinX = 0;
                        // Tiles are 16 pixels and the view is 176 by 188, e.g. a 40-tile-wide map
                        // allows camera x from 0 to 640 - 176 = 464.
                        cameraMaxX = mapWidth * 16 - 176;
                        cameraMinY = 0;
                        cameraMaxY = mapHeight * 16 - 188;
                        break;
                    case 96:
                        for (int idx = 0; idx < sprites.length; idx++) {
                            if (sprites[idx] != null && !sprites[idx].persistent) {
                                sprites[idx] = null;
                            }
                        }
                        for (int idx = 0; idx < objectCount; idx++) {
                            GameObject obj = objects[idx];
                            obj.reset();
                            // Objects of kind 1 start active and are marked with flag 0x80.
                            if (obj.kind == 1) {
                                obj.activate();
                                obj.flags |= 0x80;
                            }
                            // A kind 0 object with flag 0x10 sets tile 20 at its position, and the
                            // flag is cleared so this happens once.
                            if (obj.kind == 0 && (obj.flags & 0x10) != 0) {
                                obj.flags &= ~0x10;
                                setTile(obj.posX, obj.posY, (byte) 20);
                            }
                        }
                        // A start tile is used only when both coordinates are above zero, and it
                        // is cleared afterwards so it applies to one load only.
                        if (startTileX > 0 && startTileY > 0) {
                            // Tile coordinates are shifted left by 8, e.g. tile 3 becomes 768.
                            player.setPosition(startTileX << 8, startTileY << 8);
                            startTileX = 0;
                            startTileY = 0;
                            // A negative facing keeps the player's current facing.
                            if (startFacing >= 0) {
                                player.facing = startFacing;
                                player.changeState(0);
                            }
                        }
                        spawnData = null;
                        pendingCount = 0;
                        break;
                    case 98:
                        startTransition(-1, 1);
                        gameStarted = true;
                        updateCamera();
                        // In level mode 1 track 3 starts at once; otherwise it is only queued.
                        if (levelInfo[currentLevel][levelModeSlot] == 1) {
                            playMusic(3);
                            musicTrack = 1;
                        } else {
                            queueMusic(3);
                        }
                        if (sprites[20] != null) {
                            sprites[20].currentPalette = 0;
                        }
                        updateCamera();
                        updateHud();
                        levelReady = true;
                        resetKeys();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            Exception caught = ex;
            ex.printStackTrace();
        }
        // Every call advances two steps, also after an exception, so a failing step is skipped
        // rather than retried; only even steps therefore run outside the sprite phase.
        loadStep += 2;
    }

    private static void playStepSound(int surface) {
        playSurfaceSound(surface, false);
    }

    private static void playSurfaceSound(int surface, boolean negative) {
        int sign = -1;
        if (!negative) {
            sign = 1;
        }
        // Sounds play only while the sound flag shares a bit with the mask; the sign is -1 when
        // negative is set, else 1.
        if ((soundFlag & soundMask) != 0) {
            // Surface -1 plays nothing; surfaces 0 and 2 use sound 12, surfaces 1, 3 and 6 sound
            // 11, and surfaces 4, 5, 7, 8 and 9 sound 13.
            switch (surface + 1) {
                case 1:
                case 3:
                    playSound(12, sign);
                    return;
                case 2:
                case 4:
                case 7:
                    playSound(11, sign);
                    return;
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                    playSound(13, sign);
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetSaveData() {
        for (int idx = 0; idx < levelValues[currentLevel].length; idx++) {
            levelValues[currentLevel][idx] = 0;
        }
        // Byte 0 of the save buffer is kept; everything after it is zeroed.
        for (int idx = 1; idx < saveBuffer.length; idx++) {
            saveBuffer[idx] = 0;
        }
        clearProgress();
        // The -1 at offset 157 is written last so the clearing above cannot overwrite it.
        writeShort(saveBuffer, 157, (short) -1);
    }
}
