import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Saves: what the records of "DH3" hold is read back as it was written. */
public class SavesTest {

    // Settings record (id 1): every slot's stats, heroes and names; coins not yet paid go in
    @Test
    public void settingsRecordReadsBackWithPendingCoinsPaid() throws Exception {
        Rules.newHero();
        GameCanvas.currentSlot = 1;
        GameCanvas.slotStats[1][21] = 1234;
        GameCanvas.slotStats[3][28] = -5;
        GameCanvas.heroStates[2][8] = 3;
        GameCanvas.fileNames = new String[] { "ANNA", "XXX", "LONGNAME", "XXX" };
        GameCanvas.bonusCoins = 5;
        Rules.call("storeSaveData");
        short[][] stats = new short[4][];
        byte[][] heroes = new byte[4][];
        for (int i = 0; i < 4; i++) {
            stats[i] = (short[]) GameCanvas.slotStats[i].clone();
            heroes[i] = (byte[]) GameCanvas.heroStates[i].clone();
            GameCanvas.slotStats[i] = new short[stats[i].length];
            GameCanvas.heroStates[i] = new byte[heroes[i].length];
        }
        GameCanvas.fileNames = new String[4];
        Rules.call("parseSaveData");
        assertEquals(1239, GameCanvas.slotStats[1][21]);
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(stats[i], GameCanvas.slotStats[i]);
            assertArrayEquals(heroes[i], GameCanvas.heroStates[i]);
        }
        assertArrayEquals(new String[] { "ANNA", "XXX", "LONGNAME", "XXX" }, GameCanvas.fileNames);
        assertEquals(0, GameCanvas.bonusCoins);
    }

    // Checkpoint record: the item block is read back as written, to the same length
    @Test
    public void itemStateReadsBackAsWritten() throws Exception {
        Rules.newHero();
        GameCanvas.addItem(18);
        GameCanvas.categoryTable[0][3] = 18;
        GameCanvas.paletteRemaps[0][5] = 7;
        int[] counts = new int[GameCanvas.itemRows.length];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = GameCanvas.itemRows[i][0];
        }
        byte[] buffer = new byte[2048];
        int end = ((Integer) Rules.call("writeItemState", buffer, 0)).intValue();
        Rules.newHero();
        GameCanvas.paletteRemaps[0][5] = 0;
        assertEquals(end, ((Integer) Rules.call("readItemState", buffer, 0)).intValue());
        for (int i = 0; i < counts.length; i++) {
            assertEquals(counts[i], GameCanvas.itemRows[i][0]);
        }
        assertEquals(18, GameCanvas.categoryTable[0][3]);
        assertEquals(7, GameCanvas.paletteRemaps[0][5]);
    }

    // An object's checkpoint entry: place, facing and health; an actor saved mid-strike comes
    // back standing, a fallen one stays fallen
    @Test
    public void actorComesBackWhereItWasSaved() throws Exception {
        Actor2 foe = new Actor2();
        foe.posX = 120 << 8;
        foe.posY = 64 << 8;
        foe.facing = Actor2.LEFT;
        foe.health = 12;
        foe.setState(Actor2.ATTACK);
        Actor2 fallen = new Actor2();
        fallen.setState(Actor2.DEAD);
        byte[] buffer = new byte[64];
        int end = fallen.save(buffer, foe.save(buffer, 0));
        Actor2 back = new Actor2();
        Actor2 fallenBack = new Actor2();
        assertEquals(end, fallenBack.load(buffer, back.load(buffer, 0)));
        assertEquals(120 << 8, back.posX);
        assertEquals(64 << 8, back.posY);
        assertEquals(Actor2.LEFT, back.facing);
        assertEquals(12, back.health);
        assertEquals(Actor2.IDLE, back.state);
        assertEquals(Actor2.DEAD, fallenBack.state);
    }

    // Loading a checkpoint drops the actors that scripts spawned (flag 0x80000000), the one in
    // slot 0 too
    @Test
    public void spawnedActorInSlotZeroIsDropped() throws Exception {
        GameObject spawned = new ActiveObject();
        spawned.id = 1;
        spawned.flags = 0x80000080;
        GameObject elder = new GameObject();
        elder.id = 2;
        GameCanvas.objects = new GameObject[] { spawned, elder };
        GameCanvas.objectCount = 2;
        GameCanvas.removeObject(spawned);
        assertEquals(1, GameCanvas.objectCount);
        assertSame(elder, GameCanvas.objects[0]);
    }
}
