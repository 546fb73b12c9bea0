import javax.microedition.lcdui.Graphics;

/**
 * An object of the level, built from its record by GameCanvas.createObject. Positions are 8.8
 * fixed point: posY is where the object stands and posZ its height above the ground. The object
 * shows frame `frame` of its sprite's animation `action`.
 */
public class GameObject {

    // Flag bits shared with GameCanvas. The low two bits are the sprite transform (facing).
    static final int HIDDEN = 0x8;          // not drawn
    static final int SOLID = 0x10;          // kept in GameCanvas.activeActors while active
    static final int ACTIVE = 0x10000;      // in GameCanvas.activeList, updated every frame
    static final int KILLED = 0x20000;
    static final int GONE = 0x8000000;      // out of play: neither drawn nor woken

    /**
     * Object types that attacks hurt, one bit per type: the mask GameCanvas.castSkill passes to
     * Actor.areaStrike (the ActiveObject types, 20 and 31).
     */
    static final long FOES = 288380461637436576L;

    public int type;
    public int id;
    public int flags;
    public short[] params;
    public int posX;
    public int posY;
    public int posZ;
    public int startX;
    public int startY;
    /** Height of the sprite above posY (8.8); floating texts sit at posY - height. */
    public int height;
    public Sprite sprite;
    public int action;
    public int frame;
    // left, top, right, bottom (8.8) of the frame shown, as updateBounds last found them
    private final int[] area = new int[4];

    /** Left, top, right and bottom of the object, 8.8 fixed point. */
    public int[] bounds() {
        return area;
    }

    public static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    public static boolean isInside(int x, int y, int[] area) {
        return x >= area[0] && x < area[2] && y >= area[1] && y < area[3];
    }

    // The type has its bit in FOES
    boolean isFoe() {
        return type >= 0 && type < 64 && (FOES >> type & 1) != 0;
    }

    // The sprite has the animation (and the frame) to show
    private boolean hasAnimation() {
        return sprite != null && sprite.sequenceLength != null && action >= 0
                && action < sprite.sequenceLength.length;
    }

    /** Starts animation `action` from its first frame. */
    public void setAction(int action) {
        this.action = action;
        frame = 0;
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
        updateBounds();
    }

    public void updateBounds() {
        if (hasAnimation() && frame < sprite.getSequenceLength(action)) {
            sprite.getModuleBounds(area, action, frame, posX, posY - posZ, flags & 3, 0, 0);
        } else {
            area[0] = area[2] = posX;
            area[1] = area[3] = posY - posZ;
        }
        height = posY - area[1];
    }

    /** Back to the first frame; the position stays (spawnActor places objects before this). */
    public void reset() {
        frame = 0;
        updateBounds();
    }

    /** Back to the place and state the object started the level with. */
    public void restore() {
        posX = startX;
        posY = startY;
        posZ = 0;
        reset();
    }

    /** Wakes the object: it joins the objects updated every frame. */
    public void activate() {
        flags |= ACTIVE;
        if (!GameCanvas.activeList.contains(this)) {
            GameCanvas.activeList.addElement(this);
        }
        if ((flags & SOLID) != 0 && !GameCanvas.activeActors.contains(this)) {
            GameCanvas.activeActors.addElement(this);
        }
    }

    /** Switches the object on or off. updateWorld drops an object that is off from activeList. */
    public void setActive(boolean on) {
        if (on) {
            activate();
        } else {
            flags &= ~ACTIVE;
            GameCanvas.activeActors.removeElement(this);
        }
    }

    public void destroy() {
        destroy(false);
    }

    /** Takes the object out of play; with remove it also leaves GameCanvas.objects. */
    public void destroy(boolean remove) {
        flags |= GONE;
        setActive(false);
        if (remove) {
            GameCanvas.removeObject(this);
        }
    }

    /** Advances the animation by one frame, looping. Scripted objects step too. */
    public void step() {
        if (hasAnimation() && ++frame >= sprite.getSequenceLength(action)) {
            frame = 0;
        }
    }

    public void postStep() {
        updateBounds();
    }

    /** Picks the animation for the object's state. A plain object keeps the one it was given. */
    public void animate() {
    }

    /** True while an object that is off or dead must still be updated (an actor falling). */
    public boolean isAlive() {
        return false;
    }

    /** Draws the object in world coordinates (drawWorld has translated g by the camera). */
    public void draw(Graphics g) {
        if (hasAnimation() && frame < sprite.getSequenceLength(action)) {
            sprite.drawModule(g, action, frame, posX >> 8, (posY - posZ) >> 8, flags & 3, 0, 0);
        }
        // The floating numbers and texts this object owns (-1 would age every row again)
        if (id > 0) {
            GameCanvas.drawEvents(id);
        }
    }

    /**
     * A message from sender (null from the game itself). 0 and 22 are hits of power c (0 at a, b);
     * a plain object that is a foe breaks.
     */
    public void sendEvent(GameObject sender, int msg, int a, int b, int c) {
        if ((msg == 0 || msg == 22) && isFoe()) {
            destroy();
        }
    }

    /** Writes flags and position for the checkpoint; returns the offset after them. */
    public int save(byte[] buf, int pos) {
        GameCanvas.writeInt(buf, pos, flags);
        GameCanvas.writeShort(buf, pos + 4, (short) (posX >> 8));
        GameCanvas.writeShort(buf, pos + 6, (short) (posY >> 8));
        return pos + 8;
    }

    public int load(byte[] buf, int pos) {
        flags = GameCanvas.readInt(buf, pos);
        posX = GameCanvas.readShort(buf, pos + 4) << 8;
        posY = GameCanvas.readShort(buf, pos + 6) << 8;
        // loadCheckpoint has emptied the active lists: an object saved active joins them again
        if ((flags & ACTIVE) != 0) {
            activate();
        }
        updateBounds();
        return pos + 8;
    }
}
