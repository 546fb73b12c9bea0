import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

// Game canvas: camera, scene update, trigger areas, level loading, object spawning and HUD drawing.
public final class GameCanvas extends Canvas implements Runnable
{
    public static int frameCount2;
    
    public static boolean stateFlag = false;
    
    public static boolean modeFlag = false;
    
    public static boolean dirty = false;
    
    public static boolean isPaused = false;
    
    public static boolean extraFlag = false;
    
    public static byte currentSlot = 0;
    
    public static int equippedFlag = 1;
    
    public static int STATE_MENU = 1;
    
    public static int STATE_OPTIONS = 3;
    
    public static int energyStep = 0;
    
    public static int helmetSlot = 3;
    
    public static int SLOT_USED = 1;
    
    public static int coinCount = 0;
    
    public static int levelCount = 0;
    
    public static int categoryIndex = 0;
    
    public static boolean confirming = false;
    
    public static int selectedIndex = 0;
    
    public static byte[][] heroStates = null;
    
    public static int[] keyStates = new int[4];
    
    public static int frameCount = 0;
    
    public static int animFrame = 0;
    
    public static int loadCounter = 0;
    
    public static int lastKey2 = -1;
    
    public static boolean isDirty = false;
    
    public static int alignPlayerTiles = 0;
    
    public static int mapIndex = 1;
    
    public static int saveSlot = 0;
    
    public static int difficulty = 1;
    
    public static int enemiesLeft = 0;
    
    public static byte[][] directionTable = { { -1, 1 }, { -1, 1 } };
    
    public static int bonusTimer = 0;
    
    public static int colorCode1 = 79;
    
    public static int colorCode3 = 75;
    
    public static int colorShadow = 78;
    
    public static short[] mapData;
    
    public static int bonusTimer2;
    
    public static int nextState = -1;
    
    public static Sprite[] fonts = new Sprite[2];
    
    public static Sprite[] sprites = new Sprite[60];
    
    public static int cameraOriginX;
    
    public static int cameraOriginY;
    
    public static Actor player;
    
    public static Actor2 focusActor;
    
    public static Actor2 previousFocus;
    
    public static Vector activeList = new Vector(20);
    
    public static Vector activeActors = new Vector(10);
    
    public static int focusedItem = -1;
    
    public static String[] stringTable;
    
    public static Graphics screenGraphics;
    
    public long frameTime = 0L;
    
    public static Player musicPlayer = null;
    
    private static char separatorChar;
    
    public static short[][] levelData;
    
    public static int animationTimer;
    
    public static int cinematicState;
    
    public static int cameraX;
    
    public static int cameraY2;
    
    public static int drawColor;
    
    public static int drawAlpha;
    
    public static int scrollX;
    
    public static int scrollY;
    
    public static GameObject currentLevel;
    
    public static GameObject previousScene;
    
    public static boolean sceneDirty;
    
    public static int[] playerTile;
    
    public static int bufferSize;
    
    public static int hudH;
    
    public static int hudAlpha;
    
    public static int hudTimer;
    
    public static int eventType;
    
    public static int eventParam;
    
    private static int animFrame2;
    
    public static int pendingDialog;
    
    public static boolean bossActive;
    
    public static boolean cinematicAllowed;
    
    public static int hudColor;
    
    public static int timeLimitMs;
    
    public static int hudCount;
    
    public static Vector hudMessages;
    
    public static int focusItem;
    
    public static int hudDirty;
    
    public static boolean autoSaveDone;
    
    public static int bonusA;
    
    public static int bonusB;
    
    public static int enemyType;
    
    public static GameObject[] objects;
    
    public static int minObjectId;
    
    public static int objectCount;
    
    public static int[][] hitTable;
    
    public static int hitIndex;
    
    public static long scriptBits;
    
    public static int[] objectTypes;
    
    public static void updateCamera() {
        // Follows currentLevel unless it is the player or dirty is set.
        if (GameCanvas.currentLevel != GameCanvas.player && !GameCanvas.dirty) {
            GameCanvas.drawColor = GameCanvas.currentLevel.x >> 8;
            // The subtraction binds before the shift, so this is ((y - z) >> 8) - 10 in whole
            // pixels.
            GameCanvas.drawAlpha = (GameCanvas.currentLevel.y - GameCanvas.currentLevel.z >> 8) - 10;
            GameCanvas.hudAlpha = 22;
            GameCanvas.hudTimer = 22;
        }
        else {
            GameCanvas.hudAlpha = 9;
            GameCanvas.hudTimer = 9;
            GameCanvas.drawColor = GameCanvas.player.offsetX(5120) >> 8;
            GameCanvas.drawAlpha = (GameCanvas.player.offsetY(5120) >> 8) - 10 - (GameCanvas.player.z >> 8);
            if (GameCanvas.dirty) {
                GameCanvas.hudAlpha = 16;
                GameCanvas.hudTimer = 16;
            }
        }
        // Subtracting half the 176-pixel width and half the 188-pixel view height centres the
        // target. A target at pixel (200, 150) with no height gives drawColor 112 and drawAlpha
        // 46.
        GameCanvas.drawColor -= 88;
        GameCanvas.drawAlpha -= 94;
    }
    
    // Shifts the view rectangle past runs of tile 30 at its corners, 16 pixels (4096 in 8.8 fixed point) per step.
    private static void alignToTiles() {
        // playerTile is a rectangle {left, top, right, bottom} in 8.8 fixed point, and each flag
        // tests one corner.
        final boolean topLeft = tileAt(GameCanvas.playerTile[0], GameCanvas.playerTile[1]) == 30;
        final boolean topRight = tileAt(GameCanvas.playerTile[2], GameCanvas.playerTile[1]) == 30;
        final boolean bottomLeft = tileAt(GameCanvas.playerTile[0], GameCanvas.playerTile[3]) == 30;
        final boolean bottomRight = tileAt(GameCanvas.playerTile[2], GameCanvas.playerTile[3]) == 30;
        final boolean startX = topLeft && bottomLeft;
        // The rectangle moves only when both corners on one side sit on tile 30; a single corner
        // leaves it in place.
        if (startX || (topRight && bottomRight)) {
            final int dir = startX ? 4096 : -4096;
            final int x = (dir > 0) ? GameCanvas.playerTile[0] : GameCanvas.playerTile[2];
            int dx;
            // Steps a whole tile at a time while both corners of the leading edge still read tile
            // 30.
            for (dx = dir; tileAt(x + dx, GameCanvas.playerTile[1]) == 30 && tileAt(x + dx, GameCanvas.playerTile[3]) == 30; dx += dir) {}
            // Snaps the moved edge to a 16-pixel tile boundary. Moving right with x=9088 and
            // dx=4096 gives dx=3200, so the left edge lands on 12288. Moving left with x=9088 and
            // dx=-4096 gives dx=-1152, so the right edge lands on 7936, one pixel (256) short of
            // the boundary at 8192.
            dx -= ((dir > 0) ? (x % dir) : (dir + x % dir + 256));
            GameCanvas.cameraX += dx >> 8;
            GameCanvas.playerTile[0] += dx;
            GameCanvas.playerTile[2] += dx;
        }
        final boolean startY = topLeft && topRight;
        if (startY || (bottomLeft && bottomRight)) {
            final int dir = startY ? 4096 : -4096;
            final int y = (dir > 0) ? GameCanvas.playerTile[1] : GameCanvas.playerTile[3];
            int dy;
            for (dy = dir; tileAt(GameCanvas.playerTile[0], y + dy) == 30 && tileAt(GameCanvas.playerTile[2], y + dy) == 30; dy += dir) {}
            // Same snapping as for x, applied to the top or bottom edge.
            dy -= ((dir > 0) ? (y % dir) : (dir + y % dir + 256));
            GameCanvas.cameraY2 += dy >> 8;
            GameCanvas.playerTile[1] += dy;
            GameCanvas.playerTile[3] += dy;
        }
    }
    
    public static boolean isBlocked(final int[] tile) {
        return GameObject.overlaps(tile, GameCanvas.playerTile);
    }
    
    /**
     * Passing null restores the previous scene, falling back to the player when none was saved.
     * Passing the current object again changes nothing, including dirty and hudh.
     */
    public static void setScene(final GameObject object, final boolean dirty, final int hudh) {
        if (object == null) {
            GameCanvas.currentLevel = GameCanvas.previousScene;
            GameCanvas.sceneDirty = dirty;
            if (GameCanvas.currentLevel == null) {
                GameCanvas.currentLevel = GameCanvas.player;
            }
            GameCanvas.hudH = hudh;
        }
        else if (object != GameCanvas.currentLevel) {
            GameCanvas.previousScene = GameCanvas.currentLevel;
            GameCanvas.currentLevel = object;
            GameCanvas.sceneDirty = dirty;
            GameCanvas.hudH = hudh;
        }
    }
    
    public static int clampInt(final int min, final int value, final int max) {
        return Math.min(Math.max(min, value), max);
    }
    
    /**
     * Every event starts animFrame2 at 0, except 18, which starts at 88 and counts down in
     * handleIdleEvent.
     */
    public static void setEvent(final byte type, final int param) {
        GameCanvas.eventType = type;
        GameCanvas.eventParam = param;
        GameCanvas.animFrame2 = 0;
        if (type == 18) {
            GameCanvas.animFrame2 = 88;
        }
        else if (type != 10) {
            if (type == 11) {
                setKeyLock(-1, 3);
            }
            else if (GameCanvas.eventType == 6) {
                setSlotValue(GameCanvas.focusedItem, 3, 8, 0);
                final short num2 = getAttribute(GameCanvas.focusedItem, 2, 1);
                int num3 = -1;
                switch (num2) {
                    case 1061: {
                        num3 = 36;
                        break;
                    }
                }
                // Attribute 1061 selects the values 32 and 128; any other selects 16 and 144.
                if (num3 >= 0) {
                    setSlotValue(GameCanvas.focusedItem, 2, 2, 32);
                    setSlotValue(GameCanvas.focusedItem, 3, 2, 32);
                    setSlotValue(GameCanvas.focusedItem, 3, 7, 128);
                }
                else {
                    setSlotValue(GameCanvas.focusedItem, 2, 2, 16);
                    setSlotValue(GameCanvas.focusedItem, 3, 2, 16);
                    setSlotValue(GameCanvas.focusedItem, 3, 7, 144);
                }
            }
        }
    }
    
    private static void handleIdleEvent() {
        if (GameCanvas.eventType != 0) {
            boolean frozen = false;
            switch (GameCanvas.eventType) {
                // Event 4 moves to 5 for the next frame. With an object id, it animates that
                // object, and this frame only steps objects flagged 0x40000000 or 0x10000.
                case 4: {
                    setEvent((byte) 5, GameCanvas.eventParam);
                    if (GameCanvas.eventParam > 0) {
                        final GameObject object = findObject(GameCanvas.eventParam);
                        object.animate();
                        frozen = true;
                    }
                    break;
                }
                case 5: {
                    setEvent((byte) 0, 0);
                    break;
                }
                // Event 6 returns without any update, animationTimer included, until more than
                // four frames have passed and the condition reads nonzero. An active boss ends
                // this wait at once.
                case 6: {
                    ++GameCanvas.animFrame2;
                    if (!GameCanvas.bossActive && (GameCanvas.animFrame2 <= 4 || checkCondition(slotIndex(6), 3, getAttribute(6, 3, 1)) == 0)) {
                        return;
                    }
                    setEvent((byte) 0, 0);
                    GameCanvas.focusedItem = -1;
                    if (GameCanvas.focusActor != null) {
                        GameCanvas.focusActor.onEvent(GameCanvas.player, 1, 0, 0, 0);
                        // onEvent may start a new event; if it does, the rest of this frame is
                        // skipped.
                        if (GameCanvas.eventType != 0) {
                            return;
                        }
                    }
                    break;
                }
                case 9: {
                    // Event 9 processes only movement and ends when both scroll offsets reach
                    // zero.
                    handleMovement();
                    if (GameCanvas.scrollX == 0 && GameCanvas.scrollY == 0) {
                        setEvent((byte) 0, 0);
                    }
                    return;
                }
                // Counting 88 down to -32 in steps of 4 takes 30 frames; event 19 climbs from 0 to
                // 88 in 22.
                case 18: {
                    if (GameCanvas.animFrame2 > -32) {
                        GameCanvas.animFrame2 -= 4;
                        break;
                    }
                    setEvent((byte) 0, 0);
                    break;
                }
                case 19: {
                    if (GameCanvas.animFrame2 < 88) {
                        GameCanvas.animFrame2 += 4;
                        break;
                    }
                    setEvent((byte) 0, 0);
                    break;
                }
            }
            if (frozen) {
                for (int i = 0; i < GameCanvas.objectCount; ++i) {
                    final GameObject object2 = GameCanvas.objects[i];
                    if ((object2.flags & 0x40010000) != 0x0) {
                        object2.step();
                    }
                }
                ++GameCanvas.animationTimer;
                return;
            }
        }
        ++GameCanvas.animationTimer;
        final int size = GameCanvas.activeList.size();
        for (int j = 0; j < size; ++j) {
            final GameObject object3 = (GameObject)GameCanvas.activeList.elementAt(j);
            object3.step();
            object3.postStep();
        }
        // Trigger areas are checked after every active object has stepped and before dead entries
        // are pruned.
        updateHitTable();
        int size1 = GameCanvas.activeList.size();
        for (int j = 0; j < size1; ++j) {
            final GameObject object3 = (GameObject)GameCanvas.activeList.elementAt(j);
            // An entry stays while its 0x8030000 bits are exactly 0x10000 or it reports alive.
            // Otherwise it leaves both lists.
            if ((object3.flags & 0x8030000) == 0x10000 || object3.isAlive()) {
                if ((object3.flags & 0x40000000) == 0x0 && (object3.flags & 0x10000) != 0x0) {
                    // During event 23, ActiveObjects and type 13 objects get neither AI nor
                    // animation.
                    final boolean b2 = object3 instanceof Actor2 && (GameCanvas.eventType != 23 || (!(object3 instanceof ActiveObject) && object3.type != 13));
                    if (b2) {
                        final Actor2 actor2_ = (Actor2)object3;
                        actor2_.updateState();
                        // A type-1 Actor2 keeps its state update but skips AI and movement while
                        // paused.
                        if (!GameCanvas.isPaused || actor2_.type != 1) {
                            actor2_.updateAi();
                            actor2_.applyMovement();
                        }
                    }
                    if (GameCanvas.eventType != 23 || (!(object3 instanceof ActiveObject) && object3.type != 13)) {
                        object3.animate();
                    }
                }
            }
            else {
                GameCanvas.activeActors.removeElement(object3);
                GameCanvas.activeList.removeElementAt(j);
                // Steps back after removeElementAt so the element that slid into slot j is not
                // skipped.
                --j;
                --size1;
            }
        }
        processScripts();
        handleMovement();
        processEvents();
    }
    
    /**
     * Each area is {left, top, right, bottom, latch}. The latch is 65536 while the area overlaps
     * playerTile and 0 otherwise, so waking and deactivating each fire once per crossing.
     */
    private static void updateHitTable() {
        for (int i = 0; i < GameCanvas.hitIndex; ++i) {
            final int[] triggerArea = GameCanvas.hitTable[i];
            if (isBlocked(triggerArea)) {
                if (GameCanvas.hitTable[i][4] == 0) {
                    GameCanvas.hitTable[i][4] = 65536;
                    for (int j = 0; j < GameCanvas.objectCount; ++j) {
                        final GameObject object2 = GameCanvas.objects[j];
                        // Objects with any bit of 0x8030080 set are not woken.
                        if ((object2.flags & 0x8030080) == 0x0 && GameObject.isInside(object2.x, object2.y, triggerArea)) {
                            object2.activate();
                        }
                    }
                }
            }
            else if (GameCanvas.hitTable[i][4] != 0) {
                GameCanvas.hitTable[i][4] = 0;
                final int size = GameCanvas.activeList.size();
                for (int j = 0; j < size; ++j) {
                    final GameObject object2 = (GameObject)GameCanvas.activeList.elementAt(j);
                    // On leaving, only the active list is scanned, and objects with 0x8000000 or
                    // 0x80 set stay active.
                    if ((object2.flags & 0x8000080) == 0x0 && GameObject.isInside(object2.x, object2.y, triggerArea)) {
                        object2.setActive(false);
                    }
                }
            }
        }
    }
    
    /**
     * Orders by smaller y first, then smaller z on a tie; equal keys give false.
     */
    private static boolean isBefore(final GameObject object1, final GameObject object2) {
        if (object1.y < object2.y) {
            return true;
        }
        if (object1.y == object2.y && object1.z < object2.z) {
            return true;
        }
        return false;
    }
    
    private static void drawSortedObjects() {
        GameCanvas.hudCount = 0;
        GameCanvas.hudMessages.removeAllElements();
        // hudMessages is rebuilt as the draw list in three bands. [0, num) holds 0x1000 objects,
        // [num, num2) ordinary ones and [num2, end) 0x800 ones, and later bands draw over earlier
        // ones.
        int num = 0;
        int num2 = 0;
        int i = 0;
        while (i < GameCanvas.objectCount) {
            final GameObject around = GameCanvas.objects[i];
            if (around.sprite != null && (around.flags & 0x8000008) == 0x0) {
                // Type 15 is drawn even when its bounds lie outside playerTile.
                if (around.type == 15 || isBlocked(around.bounds())) {
                    final int n = around.y;
                    if ((around.flags & 0x4000) != 0x0) {
                        // 0x4000 objects draw at once, so they end up beneath every listed object.
                        around.draw(GameCanvas.screenGraphics);
                    }
                    else if ((around.flags & 0x800) != 0x0) {
                        int j = num2;
                        // The top band is ordered by y alone, and an equal y goes after existing
                        // entries.
                        while (j < GameCanvas.hudMessages.size() && n >= ((GameObject)GameCanvas.hudMessages.elementAt(j)).y) {
                            ++j;
                        }
                        GameCanvas.hudMessages.insertElementAt(around, j);
                    }
                    else if ((around.flags & 0x1000) != 0x0) {
                        int j;
                        for (j = 0; j < num; ++j) {
                            if (isBefore(around, (GameObject)GameCanvas.hudMessages.elementAt(j))) {
                                break;
                            }
                        }
                        GameCanvas.hudMessages.insertElementAt(around, j);
                        // Inserting into the first band shifts the middle band, so both bounds
                        // advance.
                        ++num;
                        ++num2;
                    }
                    else {
                        int j;
                        // isBefore is strict, so objects with equal y and z keep their scan order.
                        for (j = num; j < num2; ++j) {
                            if (isBefore(around, (GameObject)GameCanvas.hudMessages.elementAt(j))) {
                                break;
                            }
                        }
                        GameCanvas.hudMessages.insertElementAt(around, j);
                        ++num2;
                    }
                }
            }
            ++i;
        }
        final int size = GameCanvas.hudMessages.size();
        for (i = 0; i < size; ++i) {
            ((GameObject)GameCanvas.hudMessages.elementAt(i)).draw(GameCanvas.screenGraphics);
        }
    }
    
    private static void handleTransition() {
        // Event 20 skips the world view, so only the HUD layer is drawn.
        if (GameCanvas.eventType != 20) {
            // While focusItem counts down, the view is blanked. On reaching 0, it moves to event 5
            // with animFrame2 at 255.
            if (GameCanvas.focusItem > 0) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 32, 176, 188);
                --GameCanvas.focusItem;
                if (GameCanvas.focusItem == 0) {
                    setEvent((byte) 5, GameCanvas.eventParam);
                    GameCanvas.animFrame2 = 255;
                }
            }
            else {
                scrollCamera(GameCanvas.cameraX - GameCanvas.cameraOriginX, GameCanvas.cameraY2 - GameCanvas.cameraOriginY, 0);
            }
            // The world view is 176x188 starting at screen row 32, and rows 0-31 hold the HUD.
            GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
            // This maps world pixel (cameraX, cameraY2) to screen (0, 32). translate adds to the
            // current origin, so the inverse call below must follow.
            GameCanvas.screenGraphics.translate(-GameCanvas.cameraX + 0, -GameCanvas.cameraY2 + 32);
            drawSortedObjects();
            runEvents(-1);
            GameCanvas.screenGraphics.translate(GameCanvas.cameraX - 0, GameCanvas.cameraY2 - 32);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        // Regeneration runs only with no event and nextState 2. levelData[slot][8] and [9] cap
        // health and energy, and regeneration stops once both are reached.
        if (Actor.regenerating && GameCanvas.eventType == 0 && GameCanvas.nextState == 2) {
            if (GameCanvas.player.health < GameCanvas.levelData[GameCanvas.currentSlot][8]) {
                GameCanvas.player.health += Actor.healthRegen;
            }
            if (GameCanvas.player.health >= GameCanvas.levelData[GameCanvas.currentSlot][8]) {
                GameCanvas.player.health = GameCanvas.levelData[GameCanvas.currentSlot][8];
            }
            if (GameCanvas.player.energy < GameCanvas.levelData[GameCanvas.currentSlot][9]) {
                GameCanvas.player.energy += Actor.energyRegen;
            }
            else {
                GameCanvas.player.energy = GameCanvas.levelData[GameCanvas.currentSlot][9];
            }
            if (GameCanvas.player.health >= GameCanvas.levelData[GameCanvas.currentSlot][8] && GameCanvas.player.energy >= GameCanvas.levelData[GameCanvas.currentSlot][9]) {
                Actor.regenerating = false;
            }
        }
        // While cinematicState is 1, the bottom bar slides in by 4 per frame up to 32; otherwise
        // it slides out. At 0, it drops pendingDialog and forces a HUD redraw.
        if (GameCanvas.cinematicState == 1 && GameCanvas.bonusTimer2 < 32) {
            GameCanvas.bonusTimer2 += 4;
        }
        drawHud(GameCanvas.screenGraphics);
        if (GameCanvas.bonusTimer2 > 0) {
            GameCanvas.screenGraphics.setColor(-16777216);
            GameCanvas.screenGraphics.fillRect(0, 200, 176, 20);
            if (GameCanvas.cinematicState != 1) {
                GameCanvas.bonusTimer2 -= 4;
                if (GameCanvas.bonusTimer2 > 94) {
                    if (GameCanvas.pendingDialog >= 0) {
                        drawLinesFromRow(GameCanvas.screenGraphics, getString(GameCanvas.pendingDialog), 88, 78, 17, 1, 0, 144, 0, 255);
                    }
                }
                else if (GameCanvas.bonusTimer2 <= 0) {
                    GameCanvas.pendingDialog = -1;
                    GameCanvas.autoSaveDone = true;
                }
            }
            else if (GameCanvas.bonusTimer2 >= 32 && GameCanvas.cinematicAllowed) {
                drawIndicator(GameCanvas.screenGraphics, 2, GameCanvas.colorCode3);
            }
            drawIndicator(GameCanvas.screenGraphics, 0, GameCanvas.colorShadow);
        }
        if (GameCanvas.hudColor > 0) {
            GameCanvas.screenGraphics.setClip(0, 60, 176, 200);
            drawLinesFromRow(GameCanvas.screenGraphics, getString(GameCanvas.hudColor), 88, GameCanvas.timeLimitMs / 1000, 17, 1, 0, 160, 0, 50);
            GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
            // A HUD string is drawn for one frame only.
            GameCanvas.hudColor = -1;
        }
        if (GameCanvas.focusedItem != -1) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
            int i = GameCanvas.focusedItem;
            // The popup grows over three frames through slots 18, 19 and 20, moving from the actor
            // toward (88, 0). An actor at screen x 40 sits at x 56 on frame 1. It plays only when
            // focusActor differs from previousFocus, and with no popup shown the two are kept
            // equal.
            if (GameCanvas.animFrame2 < 3 && GameCanvas.previousFocus != GameCanvas.focusActor) {
                if (GameCanvas.animFrame2 == 0) {
                    i = slotIndex(18);
                }
                else if (GameCanvas.animFrame2 == 1) {
                    i = slotIndex(19);
                }
                else if (GameCanvas.animFrame2 == 2) {
                    i = slotIndex(20);
                    GameCanvas.previousFocus = GameCanvas.focusActor;
                }
                if (GameCanvas.focusActor != null) {
                    final int n8 = (GameCanvas.focusActor.x >> 8) - GameCanvas.cameraX;
                    int num2 = (GameCanvas.focusActor.y >> 8) - GameCanvas.cameraY2 - 20;
                    // Keeps the popup start below the HUD strip.
                    if (num2 < 32) {
                        num2 = 32;
                    }
                    setSlotValue(i, 0, 1, n8 + (88 - n8) * GameCanvas.animFrame2 / 3);
                    setSlotValue(i, 0, 2, num2 + (0 - num2) * GameCanvas.animFrame2 / 3);
                }
            }
            runDrawScript(GameCanvas.screenGraphics, i);
        }
        else {
            GameCanvas.previousFocus = GameCanvas.focusActor;
        }
        if (GameCanvas.eventType == 18 || GameCanvas.eventType == 19) {
            int x;
            int y;
            // With no object, the spotlight centres on the view, half of 176 by 188.
            if (GameCanvas.eventParam > 0) {
                final GameObject object = findObject(GameCanvas.eventParam);
                x = (object.x >> 8) - GameCanvas.cameraX;
                y = (object.y >> 8) - GameCanvas.cameraY2;
            }
            else {
                x = 88;
                y = 94;
            }
            drawSpotlight(GameCanvas.screenGraphics, x, y, GameCanvas.animFrame2);
        }
    }
    
    private static void drawHud(final Graphics graphics) {
        if (GameCanvas.nextState == 2) {
            drawIndicator(graphics, 2, GameCanvas.colorShadow);
            drawIndicator(graphics, 0, GameCanvas.colorCode1);
        }
        // The HUD strip is redrawn only when health, energy or levelData[slot][10] change, or when
        // autoSaveDone forces it.
        if (GameCanvas.bonusA != GameCanvas.player.health || GameCanvas.bonusB != GameCanvas.player.energy || GameCanvas.enemyType != GameCanvas.levelData[GameCanvas.currentSlot][10]) {
            GameCanvas.autoSaveDone = true;
        }
        if (GameCanvas.autoSaveDone) {
            graphics.setClip(0, 0, 176, 32);
            if (GameCanvas.bonusA != GameCanvas.player.health) {
                GameCanvas.bonusA = GameCanvas.player.health;
            }
            if (GameCanvas.bonusB != GameCanvas.player.energy) {
                GameCanvas.bonusB = GameCanvas.player.energy;
            }
            if (GameCanvas.enemyType != GameCanvas.levelData[GameCanvas.currentSlot][10]) {
                GameCanvas.enemyType = GameCanvas.levelData[GameCanvas.currentSlot][10];
            }
            // A zero hudDirty goes to -1, so the slot 43 overlay below runs only while a positive
            // count remains, once per redraw.
            if (GameCanvas.hudDirty == 0) {
                --GameCanvas.hudDirty;
            }
            for (int i = 0; i < GameCanvas.directionTable.length; ++i) {
                // A row whose directionTable entry is -1 shows 24 and gets 1 in field 7. Otherwise
                // it shows the price and gets 1 only when the item is not usable on the player.
                setSlotValue(slotIndex(22), i + 1, 2, (GameCanvas.directionTable[i][0] < 0) ? 24 : priceOf(getLevelStep(i)));
                if (GameCanvas.directionTable[i][0] != -1) {
                    setSlotValue(slotIndex(22), i + 1, 7, isUsableOn(GameCanvas.directionTable[i][0], GameCanvas.player) ? 0 : 1);
                }
                else {
                    setSlotValue(slotIndex(22), i + 1, 7, 1);
                }
            }
            // Health and energy are written back to the slot as shorts.
            GameCanvas.levelData[GameCanvas.currentSlot][3] = (short)GameCanvas.player.health;
            GameCanvas.levelData[GameCanvas.currentSlot][4] = (short)GameCanvas.player.energy;
            // Bars are 67 units long, so 30 health against a cap of 60 gives 33.
            setSlotValue(slotIndex(23), 3, 7, GameCanvas.player.health * 67 / GameCanvas.levelData[GameCanvas.currentSlot][8]);
            setSlotValue(slotIndex(23), 4, 7, GameCanvas.player.energy * 67 / GameCanvas.levelData[GameCanvas.currentSlot][9]);
            int barLength;
            // A zero in [11] gives an empty bar instead of a division.
            if (GameCanvas.levelData[GameCanvas.currentSlot][11] == 0) {
                barLength = 0;
            }
            else {
                // Splits 30 units between the two parts. [10]=5 and [11]=20 give 7 and 23, each
                // clamped to 0..30.
                barLength = GameCanvas.levelData[GameCanvas.currentSlot][10] * 30 / GameCanvas.levelData[GameCanvas.currentSlot][11];
            }
            final int n9 = 30 - barLength;
            setSlotValue(slotIndex(23), 5, 6, (n9 > 0) ? ((n9 > 30) ? 30 : n9) : 0);
            setSlotValue(slotIndex(23), 5, 8, (barLength > 0) ? ((barLength > 30) ? 30 : barLength) : 0);
            runDrawScript(graphics, slotIndex(23));
            drawText(graphics, new StringBuffer().append("").append(getItemCount(GameCanvas.coinCount)).toString(), 167, 3, 5, 0, 8);
            drawText(graphics, new StringBuffer().append("").append(GameCanvas.levelData[GameCanvas.currentSlot][21]).toString(), 85, 19, 5, 0, 8);
            if (GameCanvas.hudDirty > 0) {
                --GameCanvas.hudDirty;
                runDrawScript(graphics, slotIndex(43));
            }
            GameCanvas.autoSaveDone = false;
            graphics.setClip(0, 0, 176, 220);
        }
    }
    
    private static void drawLabels(final Graphics graphics, final int index, final int index2) {
        final String text = getString(index);
        final String text2 = getString(index2);
        drawText(graphics, text, 1, 210, 4, 0, 0);
        drawText(graphics, text2, 175, 210, 8, 0, 0);
    }
    
    /**
     * Each record is one count byte N followed by N little-endian shorts: type, id, then params x,
     * y, flags and an optional animation. For example, 05 01 00 05 00 40 00 20 00 00 00 is a
     * type-1 object with id 5 at pixel (64, 32). loadStep is a short, so the data must stay under
     * 32768 bytes.
     */
    private static void loadLevel(final DataInputStream stream, final int bytes) {
        try {
            GameCanvas.scriptBits = 4714412352L;
            final byte[] array = new byte[bytes];
            stream.read(array);
            // There is room for 300 objects and 15 trigger areas. An index past either throws,
            // which ends the load in the catch below. Only earlier records are kept, and
            // sortObjects is not run.
            GameCanvas.objects = new GameObject[300];
            GameCanvas.objectCount = 0;
            GameCanvas.hitTable = new int[15][];
            GameCanvas.hitIndex = 0;
            short loadStep = 0;
            while (loadStep < bytes) {
                final short num = loadStep;
                loadStep++;
                final short[] args = new short[array[num] & 0xFF];
                for (int l = 0; l < args.length; ++l) {
                    final short num2 = loadStep;
                    final short num3 = (short)(loadStep + 1);
                    final int n = array[num2] & 0xFF;
                    loadStep = (short)(num3 + 1);
                    args[l] = (short)(n | (array[num3] & 0xFF) << 8);
                }
                final GameObject obj = createObject(args);
                // When objectTypes is set, a non-player ActiveObject is kept only if its id
                // appears positively before any negated entry for it.
                if (GameCanvas.objectTypes != null && obj.type != 1 && obj instanceof ActiveObject) {
                    boolean flag = false;
                    for (int n2 = 0; n2 < GameCanvas.objectTypes.length; ++n2) {
                        if (obj.id == GameCanvas.objectTypes[n2]) {
                            flag = true;
                            break;
                        }
                        if (obj.id == -GameCanvas.objectTypes[n2]) {
                            break;
                        }
                    }
                    if (!flag) {
                        continue;
                    }
                }
                // Type 83 records become trigger areas, not objects. params[3] and [4] give the
                // width and height in pixels.
                if (obj.type == 83) {
                    GameCanvas.hitTable[GameCanvas.hitIndex] = new int[5];
                    GameCanvas.hitTable[GameCanvas.hitIndex][0] = obj.x;
                    GameCanvas.hitTable[GameCanvas.hitIndex][1] = obj.y;
                    GameCanvas.hitTable[GameCanvas.hitIndex][2] = obj.x + (obj.params[3] << 8);
                    GameCanvas.hitTable[GameCanvas.hitIndex][3] = obj.y + (obj.params[4] << 8);
                    ++GameCanvas.hitIndex;
                }
                else {
                    GameCanvas.objects[GameCanvas.objectCount] = obj;
                    ++GameCanvas.objectCount;
                }
                if (obj.sprite != null) {
                    // Sets one bit per sprite index in use; 1L << n uses only the low six bits of
                    // n.
                    GameCanvas.scriptBits |= 1L << obj.sprite.index;
                }
            }
            sortObjects(0);
        }
        catch (final Exception ex) {}
    }
    
    private static GameObject createObject(final short[] args) {
        int index = 0;
        GameObject obj = null;
        final short value = args[index++];
        final short value2 = args[index++];
        // args needs at least five entries, since params[0] to [2] are read below.
        final short[] params = new short[args.length - 2];
        for (int l = 0; l < params.length; ++l) {
            params[l] = args[index++];
        }
        switch (value) {
            case 1: {
                obj = (GameCanvas.player = new Actor());
                break;
            }
            case 0: {
                obj = new GameObject();
                break;
            }
            case 5:
            case 7:
            case 10:
            case 39:
            case 43:
            case 47:
            case 58: {
                obj = new ActiveObject();
                break;
            }
            case 2:
            case 8:
            case 15:
            case 21:
            case 28:
            case 31:
            case 44:
            case 48:
            case 63:
            case 86:
            case 90:
            case 108: {
                obj = new Actor2();
                break;
            }
            case 24: {
                // Type 24 becomes an Actor2 only when bit 0x10 of params[2] is set.
                if ((params[2] & 0x10) != 0x0) {
                    obj = new Actor2();
                    break;
                }
                obj = new GameObject();
                break;
            }
            default: {
                obj = new GameObject();
                break;
            }
        }
        obj.type = value;
        obj.id = value2;
        obj.params = params;
        // Positions are stored in 8.8 fixed point, so pixel 64 becomes 16384.
        obj.startX = obj.x = obj.params[0] << 8;
        obj.startY = obj.y = obj.params[1] << 8;
        // The mask stops a negative short from setting the high flag bits; -32768 adds 0x8000, not
        // 0xFFFF8000.
        obj.flags |= (obj.params[2] & 0xFFFF);
        setObjectKind(value, obj);
        // params[3], when present, is the starting animation. The sprite is checked only after
        // setObjectKind has run.
        if (obj.params.length > 3 && obj.sprite != null) {
            obj.setAnimation(obj.params[3]);
        }
        return obj;
    }
    
    private static void cleanupObjects() {
        for (int i = 0; i < GameCanvas.objectCount; ++i) {
            final GameObject object = GameCanvas.objects[i];
            boolean flag = false;
            // An object is removed when its top two flag bits are exactly 0x80000000, unless it is
            // type 24. spawnActor sets that bit, so spawned actors are removed here.
            if ((object.flags & 0xC0000000) != 0x80000000 || object.type == 24) {
                if (object instanceof ActiveObject && object.type != 1) {
                    flag = false;
                    object.flags |= 0x10;
                    ((ActiveObject)object).setEnabled(false);
                }
                else if (object.type == 31) {
                    // Only type 31 is reset. createObject always builds type 31 as an Actor2,
                    // which the cast below relies on.
                    flag = true;
                }
                if (flag) {
                    setObjectKind(object.type, object);
                    object.flags &= 0xFFFDFFFF;
                    object.flags &= 0xFFFFFFF7;
                    ((Actor2)object).setState(0);
                    object.reset();
                }
            }
            else {
                removeObject(object);
                // Re-examines slot i, which now holds the object moved in from the end.
                --i;
            }
        }
    }
    
    /**
     * Swaps the last object into the freed slot, so order is not kept, then re-sorts from the slot
     * before. The scan stops above slot 0, so slot 0 is never searched.
     */
    public static void removeObject(final GameObject object1) {
        int i = GameCanvas.objectCount;
        while (--i > 0) {
            if (GameCanvas.objects[i] == object1) {
                --GameCanvas.objectCount;
                GameCanvas.objects[i] = GameCanvas.objects[GameCanvas.objectCount];
                GameCanvas.objects[GameCanvas.objectCount] = null;
                sortObjects(i - 1);
                return;
            }
        }
    }
    
    /**
     * posX and posY are taken as 8.8 fixed point. The id is minObjectId plus the slot count. The
     * 0x80000080 flags make cleanupObjects remove the object and keep trigger areas from toggling
     * it.
     */
    public static Actor2 spawnActor(final int type, final int sprite, final int posX, final int posY) {
        Actor2 obj;
        // Type 10 becomes an ActiveObject with flag 0x10 and skips reset().
        if (type == 10) {
            final ActiveObject active = new ActiveObject();
            obj = active;
            active.flags |= 0x10;
        }
        else {
            obj = new Actor2();
        }
        obj.id = GameCanvas.minObjectId + GameCanvas.objectCount;
        GameCanvas.objects[GameCanvas.objectCount++] = obj;
        obj.type = type;
        if (sprite != -1) {
            final GameObject gameObject = obj;
            gameObject.sprite = GameCanvas.sprites[sprite];
        }
        obj.flags |= 0x80000080;
        obj.x = posX;
        obj.y = posY;
        if (type != 10) {
            obj.reset();
        }
        obj.init();
        obj.activate();
        obj.setState(0);
        return obj;
    }
}
