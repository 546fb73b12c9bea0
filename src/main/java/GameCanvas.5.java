import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public static int gameMode;
    public static boolean initialized = false;
    public static boolean running = false;
    public static boolean loaded = false;
    public static byte saveSlot = 0;
    public static int defaultSpeed = 2;
    public static int maxSpeed = 5;
    /**
     * Each row holds four ints, and categoryIndex selects a row, wrapping at both ends.
     */
    public static int[][] categoryTable = {{0, 9, 1224, -1}, {1, 10, 1225, -1}, {2, 12, 1227, -1}, {3, 13, 1228, -1},
            {4, 16, 1231, -1}, {5, 17, 1232, 0}};
    public static int menuIndex = 0;
    public static int menuPage = 0;
    public static int subMenuIndex = 0;
    public static int categoryIndex = 0;
    public static boolean listFocused = true;
    public static int selectedItem = 0;
    public static int[] itemList = null;
    public static byte loadStep = 0;
    public static short attackLevel = 2;
    public static short defenseLevel = 2;
    public static short maxLevel = 5;
    public static short speedLevel = 2;
    public static short magicLevel = 2;
    public static int maxLives = 3;
    public static int maxItems = 10;
    public static int scrollOffset = 0;
    public static int chosenItem = -1;
    public static int visibleRows;
    public static String statusText = "";
    public static boolean textVisible = false;
    public static int dialogId = 0;
    public static int backHintY = 76;
    public static int useHintY = 84;
    public static int buyHintY = 91;
    public static byte[][][] scripts;
    public static short[] scriptIds;
    public static short[] scriptFrames;
    public static byte[] scriptFlags;
    public static int eventValue;
    public static int cameraTrackCount;
    public static int nextMapId = -1;
    public static int loadMapId = -1;
    public static int nextEntryPoint = -1;
    public static boolean mapChangePending = false;
    /**
     * storeSaveData writes into this buffer starting at offset 56.
     */
    public static byte[] saveBuffer = new byte[1024];
    public static int nextState = -1;
    public static boolean stateChangeRequested;
    public static int confirmMode;
    public static Sprite[] sprites = new Sprite[60];
    public static Player player;
    /**
     * The script commands add an object only when it is not already present.
     */
    public static Vector activeObjects = new Vector<>(10);
    public static int messageBox = -1;
    public static boolean cutsceneActive;
    public static boolean skipRequested;
    public static boolean skipToggle;
    public static boolean menuDirty;
    public static String[] savedNames;
    private static char currentChar;
    private static char[][] charTable;
    public static int pendingGold;
    public static int pendingPoints;
    public static int lastGold;
    public static int lastPoints;
    public static DataInputStream resourceStream;
    public static short[][] saveData;
    public static long frameTime;
    public static boolean cameraJumped;
    public static int cameraMoved;
    public static int cameraX;
    public static int cameraY;
    public static int frameCounter;
    public static boolean effectsDisabled;
    public static boolean skippable;
    public static int timerId;
    public static int timerValue;
    public static int scriptResult;
    public static boolean returnFromMenu;

    // Advances every running script by one frame; returns the number of active non-looping scripts,
    // or -1 when a script requested a map change or was skipped.
    private static int runScripts() {
        int activeCount = 0;
        cameraTrackCount = 0;
        int scriptCount = scriptIds.length;
        for (int script = 0; script < scriptCount; script++) {
            // Only scripts with a non-negative frame counter are advanced.
            if (scriptFrames[script] >= 0) {
                // Scripts with flag bit 2 set are not counted, but they still run.
                if ((scriptFlags[script] & 2) == 0) {
                    activeCount++;
                }
                // Stays 1 unless some track still has a key frame after the current frame.
                int finished = 1;
                byte[][] tracks = scripts[script];
                // frame holds the counter's value before the increment. All key-frame tests below
                // compare against it, while the stored counter already points at the next frame.
                short frame = scriptFrames[script]++;
                // All tracks of a script share the same frame. Any one track that still has a
                // later key frame keeps the whole script running.
                for (byte[] track : tracks) {
                    byte trackType = track[0];
                    GameObject target = null;
                    switch (trackType) {
                        case 2:
                        case 3:
                            {
                                // Type 2 and 3 tracks name their object in bytes 2 and 3. If no
                                // object is found, the break leaves the switch, so the track is
                                // skipped this frame and does not clear finished.
                                if ((target = findObject(readShort(track, 2))) == null) {
                                    break;
                                }
                                target.flags |= 0x40000000;
                                if ((target.flags & 0x10000) == 0) {
                                    target.activate();
                                }
                            }
                        // Types 2 and 3 fall through to here after resolving target. Every other
                        // track type, including camera type 1, arrives here with target still
                        // null.
                        default:
                            {
                                // the last two bytes of a track hold the offset of its current key frame
                                int offset = readShort(track, track.length - 2);
                                int end = track.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                short targetFrame = -1;
                                // Each key-frame record is a 2-byte frame number, a 1-byte command
                                // count, then that many commands. Each command is a 1-byte opcode
                                // followed by its operands.
                                while (offset < end) {
                                    short keyFrame = readShort(track, offset);
                                    // Reaching a record one frame before it is due moves the saved
                                    // cursor onto that record, so later scans skip everything
                                    // before it. For example, at frame 9 a record for frame 10
                                    // becomes the new start.
                                    if (frame < keyFrame) {
                                        finished = 0;
                                        if (frame + 1 == keyFrame) {
                                            writeShort(track, track.length - 2, (short) offset);
                                        }
                                    }
                                    offset += 2;
                                    byte commandCount = track[offset++];
                                    int moved = 0;
                                    // Every command reads its operands even when its key frame is
                                    // not current, so offset stays on record boundaries. A new
                                    // opcode must consume exactly its own operand bytes here.
                                    for (int k = 0; k < commandCount; k++) {
                                        int command;
                                        switch (command = track[offset++] & 0xff) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    short posX = readShort(track, offset);
                                                    offset += 2;
                                                    short posY = readShort(track, offset);
                                                    offset += 2;
                                                    // Only records at or after the current frame set a
                                                    // target. The first record that moves ends the scan,
                                                    // so the nearest upcoming position wins.
                                                    if (keyFrame >= frame) {
                                                        targetX = posX;
                                                        targetY = posY;
                                                        // Opcode 12 shifts its point by (-88, -94). For
                                                        // example, (200, 150) becomes (112, 56).
                                                        if (command == 12) {
                                                            targetX -= 88;
                                                            targetY -= 94;
                                                        }
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 22:
                                            case 42:
                                                {
                                                    int action = track[offset++] & 0xff;
                                                    if (keyFrame == frame) {
                                                        // setAction is skipped when the action is unchanged.
                                                        // Sprite slot 8 entering action 3 or 4 also triggers
                                                        // effect 4.
                                                        if (action != target.action) {
                                                            target.setAction(action);
                                                        }
                                                        if (target.sprite == sprites[8] && (action == 3 || action == 4)) {
                                                            triggerEffect(4);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 23:
                                            case 43:
                                                {
                                                    int mask = readInt(track, offset);
                                                    offset += 4;
                                                    if (keyFrame == frame) {
                                                        // Bit 0x800000 in the mask is replaced by bit 8
                                                        // before applying it. For example, 0x800001 becomes
                                                        // 0x9.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        target.flags |= mask;
                                                    }
                                                    break;
                                                }
                                            case 24:
                                            case 44:
                                                {
                                                    int mask = readInt(track, offset);
                                                    offset += 4;
                                                    if (keyFrame == frame) {
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | 8;
                                                        }
                                                        target.flags &= ~mask;
                                                    }
                                                    break;
                                                }
                                            case 32:
                                                offset += 2;
                                                break;
                                            case 38:
                                                {
                                                    int code = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        // A negative code behaves like its positive value,
                                                        // so -7 acts as 7.
                                                        if (code < 0) {
                                                            code = -code;
                                                        }
                                                        switch (code) {
                                                            case 1:
                                                                messageBox = openDialog(6);
                                                                setDialogParam(messageBox, 3, 1, value);
                                                                if (target != null && target.type == 8) {
                                                                    setDialogParam(messageBox, 2, 1, target.attributes[11]);
                                                                }
                                                                // The dialog is opened and its parameters are set
                                                                // before the menu opens. Then the player receives
                                                                // event 26.
                                                                openMenu((byte) 6, value);
                                                                player.sendEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2:
                                                                openMenu((byte) 4, -1);
                                                                break;
                                                            case 3:
                                                                resetScene();
                                                                break;
                                                            case 7:
                                                                {
                                                                    loadObject(value);
                                                                    break;
                                                                }
                                                            case 8:
                                                                {
                                                                    GameObject spawned;
                                                                    if ((spawned = spawnObject(value, false)) != null) {
                                                                        spawned.flags |= 0x80;
                                                                    }
                                                                    break;
                                                                }
                                                            case 14:
                                                                openMenu((byte) 18, value);
                                                                break;
                                                            case 15:
                                                                openMenu((byte) 19, value);
                                                                break;
                                                            case 17:
                                                                {
                                                                    int index;
                                                                    if ((index = findScript(value)) >= 0) {
                                                                        stopScript(index);
                                                                    }
                                                                    break;
                                                                }
                                                            case 18:
                                                                {
                                                                    stopSound();
                                                                    cutsceneActive = false;
                                                                    // Requests state 40 and returns at once. Later
                                                                    // tracks and scripts are not advanced this frame.
                                                                    nextState = 40;
                                                                    stateChangeRequested = true;
                                                                    playSound(7);
                                                                    requestRepaint();
                                                                    return activeCount;
                                                                }
                                                            case 21:
                                                                scriptResult = value;
                                                                break;
                                                            case 23:
                                                                eventValue = value;
                                                                break;
                                                            case 24:
                                                                if (value == -1) {
                                                                    setProgressFlag(14, 1);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 39:
                                                {
                                                    short code = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    short extra = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        switch (code) {
                                                            case 1:
                                                                messageBox = openDialog(6);
                                                                setDialogParam(messageBox, 2, 1, extra);
                                                                setDialogParam(messageBox, 3, 1, value);
                                                                openMenu((byte) 6, value);
                                                                player.sendEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 3:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findObject(value)) != null) {
                                                                        found.flags |= extra;
                                                                        // The object is added to activeObjects only when
                                                                        // extra is exactly 16 and flag 0x10000 is set. The
                                                                        // contains check keeps each object in the Vector
                                                                        // once.
                                                                        if (extra == 16 && (found.flags & 0x10000) != 0
                                                                                && !activeObjects.contains(found)) {
                                                                            activeObjects.addElement(found);
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            case 4:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findObject(value)) != null) {
                                                                        found.flags &= ~extra;
                                                                    }
                                                                    break;
                                                                }
                                                            case 5:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findObject(value)) instanceof Player) {
                                                                        ((Player) found).setEquipment(0);
                                                                        ((Player) found).setEquipment(extra);
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // Code 7 acts on every frame from its key frame
                                                    // onward, as long as the scan still reaches this
                                                    // record. On the key frame it resets the timer to
                                                    // 260000, then each frame subtracts extra *
                                                    // frameTime. With extra 2 and frameTime 40, the
                                                    // timer reads 259920 after the key frame.
                                                    if (frame >= keyFrame && code == 7) {
                                                        timerId = value;
                                                        if (keyFrame == frame) {
                                                            timerValue = 260000;
                                                        }
                                                        // extra * frameTime is computed as a long and then
                                                        // cast back to int.
                                                        timerValue = (int) (timerValue - extra * frameTime);
                                                    }
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        loadObject(value);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    GameObject spawned;
                                                    if (keyFrame == frame && (spawned = spawnObject(value, false)) != null) {
                                                        spawned.flags |= 0x80;
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        playSound(value);
                                                    }
                                                    break;
                                                }
                                            case 104:
                                                offset += 2;
                                                if (keyFrame == frame) {
                                                    stopSound();
                                                }
                                                break;
                                            case 106:
                                                offset += 2;
                                                break;
                                            case 107:
                                                if (keyFrame == frame) {
                                                    target.flags |= 0x800;
                                                }
                                                break;
                                            case 108:
                                                if (keyFrame == frame) {
                                                    target.setActive(false);
                                                    target.flags |= 0x80;
                                                }
                                                break;
                                            case 109:
                                                if (keyFrame == frame) {
                                                    target.destroy();
                                                }
                                                break;
                                            case 110:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.sendEvent(null, 22, 0, 0, value);
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.flags |= value;
                                                        // Setting bit 0x10 registers the object in
                                                        // activeObjects, without duplicates. Opcode 112 with
                                                        // bit 0x10 removes it again.
                                                        if ((value & 0x10) != 0 && !activeObjects.contains(target)) {
                                                            activeObjects.addElement(target);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.flags &= ~value;
                                                        if ((value & 0x10) != 0) {
                                                            activeObjects.removeElement(target);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame < frame) {
                                                        targetX = (target.posX >> 8) + value * (keyFrame - frame + 1);
                                                        targetY = target.posY >> 8;
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame < frame) {
                                                        // targetFrame equals frame, so the divisor below is
                                                        // 1. The object moves the full value every frame
                                                        // after the key frame.
                                                        targetX = target.posX >> 8;
                                                        targetY = (target.posY >> 8) + value;
                                                        targetFrame = frame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 115:
                                                // Targets the current position, so the camera or
                                                // object holds still until the key frame.
                                                if (keyFrame >= frame) {
                                                    if (trackType == 1) {
                                                        targetX = cameraX;
                                                        targetY = cameraY;
                                                    } else {
                                                        targetX = target.posX >> 8;
                                                        targetY = target.posY >> 8;
                                                    }
                                                    targetFrame = keyFrame;
                                                    moved = 1;
                                                }
                                                break;
                                            case 117:
                                                if (keyFrame == frame) {
                                                    target.flags |= 0x200000;
                                                }
                                                break;
                                            case 118:
                                                if (keyFrame == frame) {
                                                    target.flags &= ~0x200000;
                                                }
                                                break;
                                            case 121:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        ((Npc) target).setMode(value);
                                                    }
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short effect = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame && !effectsDisabled) {
                                                        spawnEffect(7, (target.flags & 8) == 0 ? target.id : -1, effect, 0, 0, value, 1);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                {
                                                    short dx = readShort(track, offset);
                                                    offset += 2;
                                                    short dy = readShort(track, offset);
                                                    offset += 2;
                                                    // The offset is relative to where the object is now,
                                                    // not to the position it had when the script
                                                    // started.
                                                    if (keyFrame >= frame) {
                                                        targetX = (target.posX >> 8) + dx;
                                                        targetY = (target.posY >> 8) + dy;
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 126:
                                                // This takes effect whenever the record is scanned,
                                                // not only on its key frame.
                                                skippable = false;
                                                break;
                                            case 127:
                                                if (keyFrame == frame) {
                                                    flashScreen();
                                                }
                                                break;
                                            case 128:
                                                if (keyFrame == frame) {
                                                    Player.godMode = !Player.godMode;
                                                }
                                                break;
                                            case 129:
                                                if (keyFrame == frame) {
                                                    Player.ghostMode = !Player.ghostMode;
                                                }
                                                break;
                                            case 133:
                                            case 134:
                                                // This is not gated on the key frame. It saves the
                                                // cursor just past its operand and sets moved, which
                                                // ends this track's scan for the frame.
                                                dialogId = readShort(track, offset);
                                                offset += 2;
                                                startDialog(dialogId, 0);
                                                writeShort(track, track.length - 2, (short) offset);
                                                moved = 1;
                                                playSound(8);
                                                break;
                                            case 135:
                                            case 136:
                                                dialogId = readShort(track, offset);
                                                offset += 2;
                                                // The second operand is read past and not used.
                                                offset += 2;
                                                startDialog(dialogId, 1);
                                                break;
                                            case 137:
                                                {
                                                    // While a skip is pending and skipToggle is off,
                                                    // this script is stopped instead of changing the
                                                    // map. Both flags are cleared, and -1 tells the
                                                    // caller the frame was cut short.
                                                    if (skipRequested && !skipToggle) {
                                                        stopScript(script);
                                                        skipToggle = false;
                                                        skipRequested = false;
                                                        return -1;
                                                    }
                                                    short mapId = readShort(track, offset);
                                                    offset += 2;
                                                    short entryPoint = readShort(track, offset);
                                                    offset += 2;
                                                    // If the destination is already pending, it is
                                                    // ignored, so the fade is not restarted on each
                                                    // frame that rescans this record.
                                                    if (mapId == nextMapId && entryPoint == nextEntryPoint) {
                                                        break;
                                                    }
                                                    nextMapId = mapId;
                                                    nextEntryPoint = entryPoint;
                                                    loadMapId = nextMapId;
                                                    requestRepaint();
                                                    startFade(30);
                                                    mapChangePending = true;
                                                    // Returns before any later track or script runs this
                                                    // frame.
                                                    return -1;
                                                }
                                            case 138:
                                                skipToggle = !skipToggle;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // A record without motion lets the scan continue to the next
                                    // record. A motion record ends the scan.
                                    if (moved == 0) {
                                        continue;
                                    }
                                    // If the motion record is the current one and more records
                                    // follow, the track is not finished. The cursor advances if
                                    // the next record falls due next frame.
                                    if (frame == keyFrame && offset < end) {
                                        finished = 0;
                                        if (frame + 1 == readShort(track, offset)) {
                                            writeShort(track, track.length - 2, (short) offset);
                                        }
                                    }
                                    break;
                                }
                                // Track type 1 drives the camera instead of an object.
                                if (trackType == 1) {
                                    // camera track: move the view a step towards the target
                                    cameraTrackCount++;
                                    cameraMoved = 1;
                                    if (targetFrame >= 0) {
                                        // The step is the remaining distance divided by the frames
                                        // left, including this one. For example, at camera 0,
                                        // target 100, frame 6 and targetFrame 10, the step is 100
                                        // / 5 = 20. Truncation is made up on the last frame, where
                                        // the divisor is 1.
                                        int stepX = (targetX - cameraX) / (targetFrame - frame + 1);
                                        int stepY = (targetY - cameraY) / (targetFrame - frame + 1);
                                        // A single step of at least 176 horizontally or 188
                                        // vertically is flagged as a jump rather than a pan.
                                        if (stepX >= 176 || stepX <= -176 || stepY >= 188 || stepY <= -188) {
                                            cameraJumped = true;
                                        }
                                        cameraX += stepX;
                                        cameraY += stepY;
                                    }
                                } else if (target != null && targetFrame >= 0) {
                                    // Object positions are fixed point with 8 fractional bits, so
                                    // a target of 50 becomes 12800.
                                    int fixedX = targetX << 8;
                                    int fixedY = targetY << 8;
                                    target.posX += (fixedX - target.posX) / (targetFrame - frame + 1);
                                    target.posY += (fixedY - target.posY) / (targetFrame - frame + 1);
                                    target.updateBounds();
                                }
                                // Leaves the track-type switch. There is one pass per track per
                                // frame.
                                break;
                            }
                    }
                }
                // A script ends once no track has a later key frame. Looping scripts, marked by
                // flag bit 2, are restarted right after being stopped.
                if (finished != 0) {
                    stopScript(script);
                    if ((scriptFlags[script] & 2) != 0) {
                        restartScript(script);
                    }
                }
            }
        }
        return activeCount;
    }

    private static void paintItemMenu(Graphics graphics) {
        // The background, header and list are redrawn only when menuDirty is set. The soft keys
        // and key handling below run on every call.
        if (menuDirty) {
            menuDirty = false;
            graphics.setClip(0, 0, 176, 220);
            fillGradient(graphics, 0, 0, 176, 220, 2234896, 5391404, false, false);
            // When the header has focus instead of the list, arrows flank the title and the title
            // is outlined.
            if (!listFocused) {
                sprites[28].drawFrame(graphics, 0, 0, 2, 10, 0, 0, 0);
                sprites[28].drawFrame(graphics, 1, 0, 165, 10, 0, 0, 0);
            }
            // Pages 4 and 5 map to text entries 1204 and 1205.
            drawText(graphics, getText(1204 + (menuPage - 4)), 88, 10, 17, 1, 0);
            graphics.setColor(16777215);
            if (!listFocused) {
                graphics.drawRoundRect(20, 2, 135, 25, 6, 6);
                graphics.setColor(2103312);
            }
            graphics.drawRoundRect(2, 35, 172, 166, 10, 10);
            sprites[28].drawFrame(graphics, 0, 0, 55, 45, 0, 0, 0);
            sprites[28].drawFrame(graphics, 1, 0, 162, 45, 0, 0, 0);
            switch (menuPage) {
                case 4:
                    drawItemList(graphics, -20);
                    drawItemInfo(graphics, 20, 72);
                    // Page 4 shows its hint only when canBuyItem allows the item. Page 5 needs the
                    // list focused and canUseItem.
                    if (itemList != null && canBuyItem(itemList[selectedItem])) {
                        drawSoftKey(graphics, 0, buyHintY);
                    }
                    break;
                case 5:
                    drawItemList(graphics, -20);
                    drawItemInfo(graphics, 20, 72);
                    if (listFocused && itemList != null && canUseItem(itemList[selectedItem])) {
                        drawSoftKey(graphics, 0, useHintY);
                    }
                    break;
                default:
                    break;
            }
        }
        drawSoftKey(graphics, 2, backHintY);
        if (!listFocused) {
            drawSoftKey(graphics, 0, buyHintY);
        }
        if (listFocused) {
            // 4112 is 16 | 4096, the same pair tested one by one when the header has focus.
            // Categories wrap across categoryTable's six rows.
            if (isKeyPressed(4112)) {
                playSound(17);
                categoryIndex--;
                if (categoryIndex < 0) {
                    categoryIndex = categoryTable.length - 1;
                }
                resetListPosition();
                // The list is rebuilt with false on page 4 and true on any other page.
                itemList = getItems(categoryIndex, menuPage != 4);
                menuDirty = true;
            } else if (isKeyPressed(8256)) {
                playSound(17);
                categoryIndex++;
                if (categoryIndex > categoryTable.length - 1) {
                    categoryIndex = 0;
                }
                resetListPosition();
                itemList = getItems(categoryIndex, menuPage != 4);
                menuDirty = true;
            }
            if (isKeyPressed(1028)) {
                if (itemList != null) {
                    playSound(17);
                    selectedItem--;
                    if (selectedItem < 0) {
                        // Moving up from the first item wraps to the last one and scrolls so the
                        // final visibleRows rows show. With 12 items and 5 rows, scrollOffset
                        // becomes 7.
                        selectedItem = itemList.length - 1;
                        scrollOffset = itemList.length - visibleRows;
                    }
                    if (selectedItem < scrollOffset) {
                        scrollOffset = selectedItem;
                    }
                    menuDirty = true;
                }
            } else if (isKeyPressed(2304)) {
                if (itemList != null) {
                    playSound(17);
                    selectedItem++;
                    if (selectedItem > itemList.length - 1) {
                        selectedItem = 0;
                        scrollOffset = 0;
                    }
                    // Moving past the last visible row scrolls by one row. Wrapping to the first
                    // item resets the scroll to 0.
                    if (selectedItem >= scrollOffset + visibleRows) {
                        scrollOffset++;
                    }
                    menuDirty = true;
                }
            } else if (isKeyPressed(65536)) {
                // There is nothing to confirm while the category has no list.
                if (itemList == null) {
                    return;
                }
                if (menuPage == 4 && !canBuyItem(itemList[selectedItem])) {
                    return;
                }
                // confirmMode is set before the page-5 check, so an item that cannot be used
                // returns with confirmMode already 1.
                confirmMode = 1;
                if (menuPage == 4) {
                    nextState = 38;
                } else {
                    if (!canUseItem(itemList[selectedItem])) {
                        return;
                    }
                    nextState = 37;
                }
                playSound(18);
                // The chosen item is recorded for the confirm state: 38 after page 4, 37 after
                // page 5.
                chosenItem = itemList[selectedItem];
                menuDirty = true;
            }
        } else if (!isKeyPressed(16) && !isKeyPressed(4096)) {
            if (!isKeyPressed(64) && !isKeyPressed(8192)) {
                if (isKeyPressed(81952)) {
                    playSound(18);
                    listFocused = true;
                    resetListPosition();
                    requestRepaint();
                }
            } else {
                playSound(17);
                menuPage++;
                // Both page keys toggle between 4 and 5. Going forward, 4 becomes 5 (5 % 2 = 1,
                // plus 4) and 5 becomes 6, then 0, then 4.
                menuPage %= 2;
                menuPage += 4;
                resetListPosition();
                itemList = getItems(categoryIndex, menuPage != 4);
                menuDirty = true;
            }
        } else {
            playSound(17);
            menuPage--;
            // Going back, 4 becomes 3, then 1, then 5, and 5 becomes 4, then 0, then 4. So this
            // key also just toggles.
            menuPage %= 2;
            menuPage += 4;
            resetListPosition();
            itemList = getItems(categoryIndex, menuPage != 4);
            menuDirty = true;
        }
        // With the header focused, this key leaves the menu and resets menuPage to 0. With the
        // list focused, it moves focus to the header and resets the category and selection to 0.
        if (isKeyPressed(32768)) {
            playSound(16);
            if (!listFocused) {
                nextState = 2;
                returnFromMenu = true;
                menuPage = 0;
                requestRepaint();
                return;
            }
            listFocused = false;
            categoryIndex = 0;
            itemList = getItems(categoryIndex, menuPage != 4);
            requestRepaint();
            playSound(16);
            selectedItem = 0;
        }
    }

    public static void resetItemMenu() {
        categoryIndex = 0;
        // false matches the list built for page 4.
        itemList = getItems(categoryIndex, false);
    }

    private static void storeSaveData() {
        // Bytes before offset 56 are not written here.
        int offset = 56;
        // Only positive amounts are added: gold to column 21 and points to column 10 of the
        // current slot. The player is sent event 17 only when points were added.
        if (pendingGold > 0) {
            saveData[saveSlot][21] += pendingGold;
        }
        if (pendingPoints > 0) {
            saveData[saveSlot][10] += pendingPoints;
            player.sendEvent(null, 17, 0, 0, 0);
        }
        // The last amounts are kept even when zero or negative, and the pending totals are always
        // cleared.
        lastGold = pendingGold;
        lastPoints = pendingPoints;
        pendingGold = 0;
        pendingPoints = 0;
        for (int row = 0; row < saveData.length; row++) {
            for (int col = 0; col < saveData[row].length; col++) {
                // Every short takes 2 bytes, row by row. Three rows of 24 values would fill
                // offsets 56 to 199, and everything must stay within the 1024-byte buffer.
                writeShort(saveBuffer, offset, saveData[row][col]);
                offset += 2;
            }
        }
        // writeFlags returns the next free offset, and the names are appended after it one by one.
        int nameOffset = writeFlags(saveBuffer, offset);
        for (int i = 0; i < savedNames.length; i++) {
            nameOffset = writeString(saveBuffer, nameOffset, savedNames[i]);
        }
    }
}
