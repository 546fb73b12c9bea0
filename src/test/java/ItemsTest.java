/*
 * Checks item rules on slot 0's stats for a fresh hero. It calls the game's static methods
 * directly and its other methods through Rules.call. Each test starts from Rules.newHero, changes
 * counts, coins (slot[21]), equipment or potions, and then checks the stats row and categoryTable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

/**
 * Items: counts, buying and selling with the slot's coins (column 21), equipment and its stats,
 * potions. Item 0 is the potion (type 5, 15 coins); category 0 holds type 0: item 17 the hero's
 * own, item 18 at 500 coins with 10 more life.
 */
public class ItemsTest {

    /**
     * Row 0 of GameCanvas.slotStats, so writes through it change the very row the game reads.
     */
    static short[] slot;

    @Before
    public void newHero() throws Exception {
        Rules.newHero();
        // The row is taken after Rules.newHero, so each test works on the hero that newHero just
        // set up.
        slot = GameCanvas.slotStats[0];
    }

    static int count(int item) {
        return GameCanvas.getItemCount(item);
    }

    @Test
    public void potionsStopAtTwentyAndNeverGoBelowNone() throws Exception {
        // With 1000 coins, far more than 20 potions at 15 each are affordable, so canAfford
        // turning false can only come from the cap of 20.
        slot[21] = 1000;
        for (int i = 0; i < 30; i++) {
            GameCanvas.addItem(0);
        }
        assertEquals(20, count(0));
        assertFalse("no more to buy", (Boolean) Rules.call("canAfford", 0));
        for (int i = 0; i < 30; i++) {
            // Thirty uses against twenty potions: the last ten must leave the count at 0, not
            // below it.
            Rules.call("consumeItem", 0);
        }
        assertEquals(0, count(0));
    }

    @Test
    public void buyingTakesThePriceAndNeedsIt() throws Exception {
        // One coin short of item 18's price of 500, the buy must change neither the count nor the
        // coins; at exactly 500 it goes through and leaves 0.
        slot[21] = 499;
        Rules.call("buyItem", 18);
        assertEquals(0, count(18));
        assertEquals(499, slot[21]);
        slot[21] = 500;
        Rules.call("buyItem", 18);
        assertEquals(1, count(18));
        assertEquals(0, slot[21]);
    }

    @Test
    public void sellingPaysHalfOnTheSellPageAndThirtyPercentElsewhere() throws Exception {
        GameCanvas.addItem(18);
        GameCanvas.addItem(18);
        // Item 18 costs 500, so the sell page pays 250 and another page pays 30%, or 150, giving
        // 250 + 150 = 400; the third sale finds no copy and pays nothing.
        Rules.call("sellItem", 18, true);
        assertEquals(250, slot[21]);
        Rules.call("sellItem", 18, false);
        assertEquals(400, slot[21]);
        Rules.call("sellItem", 18, true);
        assertEquals("nothing left to sell", 400, slot[21]);
        assertEquals(0, count(18));
    }

    @Test
    public void sellingTheLastEquippedCopyPutsTheHerosOwnBack() throws Exception {
        int life = slot[8];
        GameCanvas.addItem(18);
        Rules.call("equipItem", 18);
        assertEquals(life + 10, slot[8]);
        // Selling the only equipped copy must put item 17 back in categoryTable[0][3] and take the
        // 10 life away again.
        Rules.call("sellItem", 18, true);
        assertEquals(17, GameCanvas.categoryTable[0][3]);
        assertEquals(life, slot[8]);
    }

    @Test
    public void equippingAgainDoesNotCountTheStatsTwice() throws Exception {
        int life = slot[8];
        GameCanvas.addItem(18);
        Rules.call("equipItem", 18);
        // Equipping the item already worn must leave the bonus at +10, not +20.
        Rules.call("equipItem", 18);
        assertEquals(life + 10, slot[8]);
        Rules.call("unequipItem", 18);
        assertEquals(17, GameCanvas.categoryTable[0][3]);
        assertEquals(life, slot[8]);
    }

    @Test
    public void potionHealsHalfUpToTheMaximumAndIsKeptAtFullHealth() throws Exception {
        int potions = count(0);
        // Slots 3 and 4 are set to slots 8 and 9, as for a hero at full health, so usePotion must
        // keep the potion.
        slot[3] = slot[8];
        slot[4] = slot[9];
        GameCanvas.usePotion();
        assertEquals("full: kept", potions, count(0));
        // Ten below the maximum, the heal stops at slot[8], player.health must match it, and one
        // potion is used.
        slot[3] = (short) (slot[8] - 10);
        GameCanvas.usePotion();
        assertEquals(slot[8], slot[3]);
        assertEquals(slot[8], GameCanvas.player.health);
        assertEquals(potions - 1, count(0));
    }
}
