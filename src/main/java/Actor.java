import javax.microedition.lcdui.Graphics;

/**
 * The player (GameCanvas.player, object type 1). The arrow keys walk, fire strikes, * and #
 * cast the two skills of the HUD bar, 0 drinks a potion. Health and energy are the slot's
 * columns 3 and 4 (drawHud writes them back); experience is column 10 against 11, the level 2.
 */
public class Actor extends Actor2 {

    static final int WALK_SPEED = 512;     // 2 pixels a frame

    // Health and energy that drawWorld adds each frame while regenerating
    public static boolean regenerating;
    public static int healthRegen;
    public static int energyRegen;
    // Cheats: no damage; walking through blocked tiles
    public static boolean godMode;
    public static boolean ghostMode;
    // What the player did in his last update: moved, acted, the object he last hit and the skill
    // slot he last cast (-1: none). resetScene clears them.
    public static boolean hasMoved;
    public static boolean hasActed;
    public static GameObject lastHitObject;
    public static int lastSkillSlot = -1;

    public int energy;
    /** animationTimer when the player last moved or acted; the camera stops soon after it. */
    public int lastActionFrame;
    /** Hero sprite remap that a script puts on; 0 is the hero's own (heroStates mapping). */
    public int equipment;

    public void init() {
        stateAnimations = ActiveObject.heroAnimations[0];
        short[] slot = GameCanvas.slotStats[GameCanvas.currentSlot];
        maxHealth = slot[8];
        // A hero saved without health starts full
        health = slot[3] > 0 ? slot[3] : slot[8];
        energy = slot[4];
        facing = (flags & 1) != 0 ? LEFT : RIGHT;
        updateBounds();
    }

    public void setEquipment(int equipment) {
        this.equipment = equipment;
    }

    /** Brings health and energy within the slot's maxima and shows them on the HUD. */
    public void refresh() {
        short[] slot = GameCanvas.slotStats[GameCanvas.currentSlot];
        maxHealth = slot[8];
        if (health > slot[8]) {
            health = slot[8];
        }
        if (energy > slot[9]) {
            energy = slot[9];
        }
        slot[3] = (short) health;
        slot[4] = (short) energy;
        GameCanvas.hudDirty = true;
        updateBounds();
    }

    public void updateState() {
        if (state == DEAD) {
            // After the fall comes the game-over screen (paint state 10: continue or quit)
            if (stateTime == 30) {
                GameCanvas.gameState = 10;
                GameCanvas.markDirty();
            }
            return;
        }
        super.updateState();
        if ((GameCanvas.animationTimer & 63) == 0) {
            GameCanvas.regenerate();
        }
    }

    public void updateAi() {
        hasMoved = false;
        hasActed = false;
        if (state != IDLE && state != WALK) {
            return;
        }
        if (GameCanvas.isKeyPressed(0x4020)) {
            if (talk()) {
                return;
            }
            setState(ATTACK);
            hasActed = true;
            lastActionFrame = GameCanvas.animationTimer;
            return;
        }
        if (GameCanvas.isKeyPressed(1)) {
            GameCanvas.usePotion();
        }
        for (int i = 0; i < 2; i++) {
            int skill;
            if (GameCanvas.isKeyPressed(i == 0 ? 262144 : 524288) && (skill = GameCanvas.getSlotSkill(i)) >= 0
                    && GameCanvas.hasEnergyForSkill(skill, this)) {
                lastSkillSlot = i;
                hasActed = true;
                lastActionFrame = GameCanvas.animationTimer;
                GameCanvas.castSkill(skill, this, null);
                return;
            }
        }
        int dx = (GameCanvas.isKeyDown(0x2040) ? 1 : 0) - (GameCanvas.isKeyDown(0x1010) ? 1 : 0);
        int dy = (GameCanvas.isKeyDown(0x900) ? 1 : 0) - (GameCanvas.isKeyDown(0x404) ? 1 : 0);
        if (dx == 0 && dy == 0) {
            if (state != IDLE) {
                setState(IDLE);
            }
            return;
        }
        facing = dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : DOWN;
        if (state != WALK) {
            setState(WALK);
        }
        vx = dx * WALK_SPEED;
        vy = dy * WALK_SPEED;
        hasMoved = true;
        lastActionFrame = GameCanvas.animationTimer;
    }

    boolean isFree(int x, int y) {
        return ghostMode || super.isFree(x, y);
    }

    // The player's strike hits the foes in his reach
    void strike() {
        int damage = Math.max(1, GameCanvas.slotStats[GameCanvas.currentSlot][24]);
        hit(reach(), damage, FOES);
    }

    // A 24 pixel square 12 pixels ahead of him
    int[] reach() {
        int x = offsetX(3072);
        int y = offsetY(3072) - 2048;
        return new int[] { x - 3072, y - 3072, x + 3072, y + 3072 };
    }

    /**
     * A character (type 8) within the strike's reach is talked to instead: it becomes the focus
     * of the dialog, and the script that params[4] of its record names starts, unless it is
     * already running.
     */
    boolean talk() {
        int[] reach = reach();
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject object = GameCanvas.objects[i];
            if (object.type == 8 && (object.flags & (HIDDEN | GONE)) == 0 && overlaps(object.bounds(), reach)) {
                GameCanvas.focusActor = (Actor2) object;
                int script = GameCanvas.findScriptIndex(object.params[4]);
                if (script >= 0 && GameCanvas.scriptTimers[script] < 0) {
                    GameCanvas.startScript(script);
                }
                return true;
            }
        }
        return false;
    }

    /** A skill (GameCanvas.castSkill): power plus attack on every object of the target types within 48 pixels. */
    public void areaStrike(int power, long targets) {
        int[] reach = { posX - 12288, posY - 12288, posX + 12288, posY + 12288 };
        hit(reach, power + GameCanvas.slotStats[GameCanvas.currentSlot][24], targets);
        setState(ATTACK);
    }

    // Sends a hit to every live object of the target types whose bounds meet the area
    private void hit(int[] area, int damage, long targets) {
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            GameObject object = GameCanvas.objects[i];
            if (object != this && object.type >= 0 && object.type < 64 && (targets >> object.type & 1) != 0
                    && (object.flags & (KILLED | GONE | HIDDEN)) == 0 && overlaps(object.bounds(), area)) {
                lastHitObject = object;
                object.sendEvent(this, 0, posX, posY, damage);
            }
        }
    }

    void hurt(GameObject sender, int damage) {
        if (godMode) {
            return;
        }
        // Defence (column 23) takes off half its value; a hit does at least 1
        damage = Math.max(1, damage - GameCanvas.slotStats[GameCanvas.currentSlot][23] / 2);
        super.hurt(sender, damage);
        GameCanvas.hudDirty = true;
    }

    /** 17: experience c (0 only checks for a new level); the rest as for any actor. */
    public void sendEvent(GameObject sender, int msg, int a, int b, int c) {
        if (msg != 17) {
            super.sendEvent(sender, msg, a, b, c);
            return;
        }
        short[] slot = GameCanvas.slotStats[GameCanvas.currentSlot];
        slot[10] += c;
        if (slot[11] <= 0) {
            slot[11] = (short) (100 * (slot[2] + 1));
        }
        // Each full need gives a level, up to 30; health and energy then fill up again
        while (slot[10] >= slot[11] && slot[2] < 30) {
            slot[10] -= slot[11];
            slot[2]++;
            // points to spend on the stats page
            GameCanvas.heroStates[GameCanvas.currentSlot][GameCanvas.freePointsIndex] += 3;
            slot[11] = (short) (100 * (slot[2] + 1));
            GameCanvas.recalcStats();
            maxHealth = slot[8];
            regenerating = true;
            healthRegen = Math.max(1, slot[8] / 16);
            energyRegen = Math.max(1, slot[9] / 16);
        }
        GameCanvas.hudDirty = true;
    }

    /** Draws the hero with his equipment colours, as drawHeroPortrait does. */
    public void draw(Graphics g) {
        if (sprite != null) {
            Sprite.colorRemap = GameCanvas.paletteRemaps[GameCanvas.heroRemapRow];
            sprite.setRemapIndex(equipment != 0 ? equipment
                    : GameCanvas.heroStates[GameCanvas.currentSlot][GameCanvas.remapKeyIndex]);
        }
        super.draw(g);
    }
}
