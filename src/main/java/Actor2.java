/**
 * An object that acts by its state: idle, walk, attack, hurt, dead. Foes (types in FOES) walk
 * toward the player when he is near and strike him; other actors wander.
 */
public class Actor2 extends GameObject {

    static final int IDLE = 0;
    static final int WALK = 1;
    static final int ATTACK = 2;
    static final int HURT = 3;
    static final int DEAD = 4;

    // Facings, with their steps
    static final int DOWN = 0;
    static final int UP = 1;
    static final int LEFT = 2;
    static final int RIGHT = 3;
    static final int[] DX = { 0, 0, -1, 1 };
    static final int[] DY = { 1, -1, 0, 0 };

    static final int SPEED = 256;          // 1 pixel a frame
    static final int SIGHT = 96 << 8;      // foes come for the player within this distance
    static final int POWER = 12;           // damage of a foe's strike, before the hero's defence
    static final int LIFE = 30;
    static final int EXPERIENCE = 10;      // given to the player for a foe

    /** Actor tables that loadNextChunk reads from /config (empty in the generated data). */
    public static short[][] tileGrid;
    public static short[][] rowCache;
    public static short[][] cellGrid;
    public static short[][] flagGrid;
    public static short[] nodeIds;
    public static short[] nodeFlags;

    public int state;
    public int facing;
    public int health;
    public int maxHealth;
    /** Animation of each state (a row of ActiveObject.actorAnimations or heroAnimations). */
    public byte[] stateAnimations;
    /** Frames this actor keeps the camera; updateCameraFollow hands the view back at 0. */
    public int cameraHoldFrames;
    /** Type of the object cloneEntity copied this actor from, and an object tied to it. */
    public int baseType;
    public GameObject link;
    int stateTime;
    int vx;
    int vy;

    /** Sets up what comes from the type: animations, health and facing. */
    public void init() {
        if (stateAnimations == null) {
            stateAnimations = ActiveObject.actorAnimations[0];
        }
        maxHealth = LIFE;
        health = maxHealth;
        facing = (flags & 1) != 0 ? LEFT : RIGHT;
        updateBounds();
    }

    public void reset() {
        super.reset();
        init();
        setState(IDLE);
    }

    public void setState(int state) {
        this.state = state;
        stateTime = 0;
        vx = 0;
        vy = 0;
        frame = 0;
    }

    /** Position d (8.8) ahead of the actor in its facing. */
    public int offsetX(int d) {
        return posX + DX[facing & 3] * d;
    }

    public int offsetY(int d) {
        return posY + DY[facing & 3] * d;
    }

    public void step() {
        super.step();
        stateTime++;
        if (cameraHoldFrames > 0) {
            cameraHoldFrames--;
        }
    }

    /** Ends the timed states: a strike lands on its third frame, a fallen actor vanishes. */
    public void updateState() {
        switch (state) {
            case ATTACK:
                if (stateTime == 3) {
                    strike();
                }
                if (stateTime >= 8) {
                    setState(IDLE);
                }
                break;
            case HURT:
                if (stateTime >= 6) {
                    setState(IDLE);
                }
                break;
            case DEAD:
                if (stateTime >= 16) {
                    flags |= HIDDEN;
                }
                break;
        }
    }

    public void updateAi() {
        if (state != IDLE && state != WALK) {
            return;
        }
        Actor player = GameCanvas.player;
        if (isFoe() && player != null && player.state != DEAD) {
            int dx = player.posX - posX;
            int dy = player.posY - posY;
            if (Math.abs(dx) <= 5120 && Math.abs(dy) <= 2048) {
                // In reach: face him, and strike after a short pause
                facing = dx < 0 ? LEFT : RIGHT;
                if (state != IDLE) {
                    setState(IDLE);
                } else if (stateTime >= 12) {
                    setState(ATTACK);
                }
                return;
            }
            if (Math.abs(dx) + Math.abs(dy) < SIGHT) {
                if (state != WALK) {
                    setState(WALK);
                }
                // Closes in to 16 pixels across and lines up within 4 pixels down
                vx = dx > 4096 ? SPEED : dx < -4096 ? -SPEED : 0;
                vy = dy > 1024 ? SPEED : dy < -1024 ? -SPEED : 0;
                facing = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? LEFT : RIGHT) : (dy < 0 ? UP : DOWN);
                return;
            }
            if (state != IDLE) {
                setState(IDLE);
            }
            return;
        }
        // Others wander: a new direction, or a rest, every 40 frames
        if (stateTime >= 40) {
            int d = GameCanvas.randomBetween(-1, 3);
            if (d < 0) {
                setState(IDLE);
            } else {
                facing = d;
                setState(WALK);
            }
        }
        if (state == WALK) {
            vx = DX[facing] * SPEED;
            vy = DY[facing] * SPEED;
        }
    }

    /** Moves by the actor's speed, each axis alone, unless that puts it on a blocked tile. */
    public void applyMovement() {
        if (vx != 0 && (isFree(posX + vx, posY) || !isFree(posX, posY))) {
            posX += vx;
        }
        if (vy != 0 && (isFree(posX, posY + vy) || !isFree(posX, posY))) {
            posY += vy;
        }
    }

    // The 12 by 4 pixel foot of an actor at (x, y) touches no blocked tile
    boolean isFree(int x, int y) {
        return !isBlockedAt(x - 1536, y - 1024) && !isBlockedAt(x + 1535, y - 1024)
                && !isBlockedAt(x - 1536, y - 1) && !isBlockedAt(x + 1535, y - 1);
    }

    // Tiles 20 (an obstacle, see loadLevelStep) to 30 (a wall, and outside the map) block
    static boolean isBlockedAt(int x, int y) {
        int tile = GameCanvas.getTileAt(x, y);
        return tile >= 20 && tile <= 30;
    }

    /** Shows the animation of the state, mirrored when facing left. */
    public void animate() {
        int anim = stateAnimations != null && state >= 0 && state < stateAnimations.length ? stateAnimations[state] : state;
        if (anim != action) {
            setAction(anim);
        }
        flags = (flags & ~3) | (facing == LEFT ? 1 : 0);
    }

    /** A fallen actor is updated until it has vanished. */
    public boolean isAlive() {
        return (flags & KILLED) != 0 && (flags & HIDDEN) == 0;
    }

    // A foe's strike: it lands when the player is still in reach
    void strike() {
        Actor player = GameCanvas.player;
        if (player != null && Math.abs(player.posX - posX) <= 5120 && Math.abs(player.posY - posY) <= 2048) {
            player.sendEvent(this, 0, posX, posY, POWER);
        }
    }

    void hurt(GameObject sender, int damage) {
        if (state == DEAD) {
            return;
        }
        health -= damage;
        // The damage rises over the actor's head for 8 frames
        GameCanvas.addEvent(13, id, damage, 0, 0, 8, 0);
        if (health > 0) {
            setState(HURT);
            return;
        }
        health = 0;
        setState(DEAD);
        flags |= KILLED;
        if (sender != null && sender == GameCanvas.player) {
            GameCanvas.player.sendEvent(this, 17, 0, 0, EXPERIENCE);
        }
    }

    /**
     * 0 and 22: hit of power c. 1: the dialog it opened is closed. 21: back to life. 25: a script
     * lets it go; 26: a dialog opens; 28: a script takes it. It stands still on each.
     */
    public void sendEvent(GameObject sender, int msg, int a, int b, int c) {
        switch (msg) {
            case 0:
            case 22:
                hurt(sender, c);
                break;
            case 1:
                if (GameCanvas.focusActor == this) {
                    GameCanvas.focusActor = null;
                }
                setState(IDLE);
                // The seller (params[5] of its record set) opens the shop on its buy page, the
                // header focused
                if (params[5] != 0) {
                    GameCanvas.currentPage = 4;
                    GameCanvas.browsing = false;
                    GameCanvas.resetShopMenu();
                    GameCanvas.markDirty();
                    GameCanvas.gameState = 36;
                }
                break;
            case 21:
                flags &= ~(KILLED | HIDDEN);
                if (health <= 0) {
                    health = maxHealth;
                }
                setState(IDLE);
                break;
            case 25:
            case 26:
            case 28:
                setState(IDLE);
                break;
        }
    }

    /**
     * Puts the view on this actor at once: the free camera moves the player and calls this, and
     * updateCameraFollow calls it on GameCanvas.cameraDriver while that actor is not idle.
     */
    public void snapCamera() {
        GameCanvas.cameraTargetX = (posX >> 8) - 88;
        GameCanvas.cameraTargetY = ((posY - posZ) >> 8) - 10 - 94;
        GameCanvas.cameraX = GameCanvas.clampInt(GameCanvas.cameraMinX, GameCanvas.cameraTargetX, GameCanvas.cameraMaxX);
        GameCanvas.cameraY = GameCanvas.clampInt(GameCanvas.cameraMinY, GameCanvas.cameraTargetY, GameCanvas.cameraMaxY);
        // The view rectangle that isInView tests against, as updateCameraFollow sets it
        GameCanvas.viewBounds[0] = GameCanvas.cameraX << 8;
        GameCanvas.viewBounds[1] = GameCanvas.cameraY << 8;
        GameCanvas.viewBounds[2] = (GameCanvas.cameraX + 175) << 8;
        GameCanvas.viewBounds[3] = (GameCanvas.cameraY + 187) << 8;
        updateBounds();
    }

    public int save(byte[] buf, int pos) {
        pos = super.save(buf, pos);
        buf[pos++] = (byte) state;
        buf[pos++] = (byte) facing;
        GameCanvas.writeShort(buf, pos, (short) health);
        return pos + 2;
    }

    public int load(byte[] buf, int pos) {
        pos = super.load(buf, pos);
        int saved = buf[pos++];
        facing = buf[pos++] & 3;
        health = GameCanvas.readShort(buf, pos);
        // An actor saved in the middle of an action starts idle
        setState(saved == DEAD ? DEAD : IDLE);
        return pos + 2;
    }
}
