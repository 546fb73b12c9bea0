import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The jobs of the game, one short test each, in the order a player meets them. The game
 * runs once for the whole class, so each test goes on from where the one before it left off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    // The slot the new game of j03 takes
    static int slot;

    @BeforeClass
    public static void startGame() throws Exception {
        Game.start();
    }

    // Job 1: loading, the sound question, the title, then the main menu
    @Test
    public void j01Start() throws Throwable {
        assertTrue("sound question", Game.waitState(999, 20000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("title", Game.waitState(8, 10000));
        assertEquals("music and sound stay off", 0, Game.num("soundOptions") & 6);
        Game.key(Game.FIRE);
        assertTrue("main menu", Game.waitState(0, 5000));
        assertEquals("Start: nothing saved yet", 1219, ((int[]) Game.get("titleMenuItems"))[0]);
    }

    // Job 2: the entries of the main menu open their screens and back returns (Help and About in
    // j15, Exit in j16); Start loads the first stage for a hero the game names
    @Test
    public void j02MainMenu() throws Throwable {
        choose(1146);
        assertTrue("options", Game.waitState(35, 3000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(0, 3000));
        choose(1027);
        assertTrue("slots", Game.waitState(28, 3000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(0, 3000));
        choose(1002);
        assertTrue("quit?", Game.waitState(25, 3000));
        Game.key(Game.FIRE);
        assertTrue("no: the title again", Game.waitState(0, 3000));
        choose(1219);
        assertTrue("stage loading", Game.waitState(1, 3000));
        assertEquals("ARTHUR", names()[0]);
        play();
    }

    // Job 3: New game: a free slot, the class, the name (saved in "DH3"), then the first stage
    @Test
    public void j03NewGame() throws Throwable {
        toTitle();
        choose(1027);
        assertTrue(Game.waitState(28, 3000));
        while (!names()[Game.num("slotCursor")].equals("XXX")) {
            Game.key(Game.DOWN);
        }
        slot = Game.num("slotCursor");
        Game.key(Game.FIRE);
        assertTrue("class", Game.waitState(29, 3000));
        Game.key(Game.FIRE);
        assertTrue("name", Game.waitState(30, 3000));
        // keys 2 to 9, one letter each, fill the name's eight places; a ninth key adds nothing
        for (int k = 50; k <= 57; k++) {
            Game.key(k);
        }
        Game.key(50);
        Game.key(Game.SOFT_LEFT);
        assertTrue("stage loading", Game.waitState(1, 3000));
        assertEquals(slot, Game.num("currentSlot"));
        String name = names()[slot];
        assertEquals(name, 8, name.length());
        assertTrue("name saved", new String(record(1), "ISO-8859-1").indexOf(name) > 0);
        assertEquals("first stage", 0, heroes()[slot][8]);
        play();
    }

    // Job 5: the hero walks and the view follows, a foe comes and his strike hurts it, the HUD's
    // life bar shows the blows he takes (talking in j04Quest)
    @Test
    public void j04Play() throws Throwable {
        inPlay();
        Object hero = Game.get("player");
        Object foe = object(3);
        int x = Game.num(hero, "posX");
        int camera = Game.num("cameraX");
        int foeX = Game.num(foe, "posX");
        Game.press(Game.RIGHT);
        Game.frames(20);
        Game.release(Game.RIGHT);
        Game.frames(2);
        assertTrue("walks", Game.num(hero, "posX") > x);
        assertTrue("the view follows", Game.num("cameraX") > camera);
        assertTrue("the foe comes", Game.num(foe, "posX") != foeX);
        // strikes until it falls, so that it strikes the hero no more
        for (int i = 0; i < 10 && Game.num(foe, "health") > 0; i++) {
            face(foe);
            Game.key(Game.FIRE);
            Game.frames(6);
        }
        assertTrue("the strike hurts", Game.num(foe, "health") < 30);
        Game.callOn(hero, "sendEvent", null, 0, 0, 0, 30);
        Game.frames(3);
        int bar = 0;
        for (int i = 0; i < 5 && (bar = bar()) != Game.slot(3) * 67 / Game.slot(8); i++) {
            Game.frames(1);
        }
        assertTrue(bar < 67);
        assertEquals(Game.slot(3) * 67 / Game.slot(8), bar);
    }

    // Job 5: talking to the elder opens his dialog and gives a quest; talking to him again
    // finishes it, with its reward
    @Test
    public void j04Quest() throws Throwable {
        inPlay();
        byte[] quests = (byte[]) Game.get("questProgress");
        assertEquals("not started", -1, quests[0]);
        talkTo(4);
        assertTrue("new quest", Game.waitState(3, 3000));
        assertEquals(29, Game.num("pauseLayout"));
        assertEquals(0, quests[0]);
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(2, 3000));
        int coins = Game.slot(21);
        talkTo(6);
        assertTrue("quest complete", Game.waitState(3, 3000));
        assertEquals(-2, quests[0]);
        Game.key(Game.FIRE);
        assertEquals("reward", 32, Game.num("pauseLayout"));
        int reward = Game.num("bonusCoins");
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(2, 3000));
        assertEquals(coins + reward, Game.slot(21));
    }

    // Job 15: the six presses of cheatKeySequence, then 7: 1000 coins
    @Test
    public void j05KeySequence() throws Throwable {
        inPlay();
        int coins = Game.slot(21);
        sequence();
        assertTrue("waits for the choice", (Boolean) Game.get("cheatChoiceOpen"));
        Game.key(55);
        assertEquals(coins + 1000, Game.slot(21));
        assertFalse((Boolean) Game.get("cheatChoiceOpen"));
    }

    // Job 11: closing the seller's dialog opens the shop (state 36), which sells for coins,
    // refuses a buyer short of them, and buys back
    @Test
    public void j06Shop() throws Throwable {
        inPlay();
        talkTo(7);
        assertTrue("shop", Game.waitState(36, 3000));
        assertEquals("buy page", 4, Game.num("currentPage"));
        Game.paint();
        Game.key(Game.FIRE);
        int coins = Game.slot(21);
        // category 0: the hero's own item 17, then 18 to 21 at 500, 700, 900 and 1100
        Game.key(Game.DOWN);
        Game.key(Game.SOFT_LEFT);
        assertTrue("asks", Game.waitState(38, 3000));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(36, 3000));
        assertEquals(coins - 500, Game.slot(21));
        assertEquals(1, count(18));
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.DOWN);
        Game.key(Game.SOFT_LEFT);
        Game.frames(2);
        assertEquals("too few coins", 36, Game.state());
        assertEquals(coins - 500, Game.slot(21));
        assertEquals(0, count(21));
        // the sell page, category 5: a potion for half its price of 15
        int potions = count(0);
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(5, Game.num("currentPage"));
        Game.key(Game.FIRE);
        Game.key(Game.LEFT);
        Game.key(Game.SOFT_LEFT);
        assertTrue("asks", Game.waitState(37, 3000));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(36, 3000));
        assertEquals(coins - 500 + 7, Game.slot(21));
        assertEquals(potions - 1, count(0));
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(2, 3000));
    }

    // Job 9: equipment page of the in-game menu: equip the bought item, take it off again; a
    // potion (key 0) in play
    @Test
    public void j07Equipment() throws Throwable {
        inPlay();
        int[][] categories = (int[][]) Game.get("categoryTable");
        Game.key(Game.SOFT_LEFT);
        assertTrue(Game.waitState(33, 3000));
        Game.key(Game.RIGHT);
        assertEquals(1, Game.num("currentPage"));
        int life = Game.slot(8);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("equipped", 18, categories[0][3]);
        assertEquals("its life bonus", life + 10, Game.slot(8));
        Game.key(Game.FIRE);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("taken off", 17, categories[0][3]);
        assertEquals(life, Game.slot(8));
        Game.key(Game.SOFT_RIGHT);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(2, 3000));
        Object hero = Game.get("player");
        Game.callOn(hero, "sendEvent", null, 0, 0, 0, 60);
        Game.frames(8);
        int health = Game.num(hero, "health");
        int potions = count(0);
        Game.key(48);
        assertTrue("healed", Game.num(hero, "health") >= Math.min(life, health + life / 2));
        assertEquals(potions - 1, count(0));
    }

    // Job 10: the status page: a free point spent on the first stat, kept on leaving
    @Test
    public void j08Stats() throws Throwable {
        inPlay();
        byte[] hero = heroes()[slot];
        // Nothing in the game gives free points yet: one is given here as a new level would
        hero[6] = 1;
        int stat = hero[1];
        int offense = Game.slot(25);
        Game.key(Game.SOFT_LEFT);
        assertTrue(Game.waitState(33, 3000));
        assertEquals(0, Game.num("currentPage"));
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(stat + 1, hero[1]);
        assertEquals(0, hero[6]);
        assertEquals("recalculated", offense + 2, Game.slot(25));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("keep them?", (Boolean) Game.get("dialogPending"));
        Game.key(Game.SOFT_LEFT);
        assertEquals(stat + 1, hero[1]);
        assertFalse((Boolean) Game.get("browsing"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(2, 3000));
    }

    // Job 8: the pause menu (its help and back, resume) and the pages of the in-game menu
    @Test
    public void j09InGameMenu() throws Throwable {
        inPlay();
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(3, 3000));
        row(1038);
        Game.key(Game.FIRE);
        assertEquals("help", 28, Game.num("pauseLayout"));
        Game.key(Game.SOFT_RIGHT);
        assertEquals(3, Game.state());
        assertEquals(0, Game.num("pauseLayout"));
        row(1006);
        Game.key(Game.FIRE);
        assertTrue("resumed", Game.waitState(2, 3000));
        Game.key(Game.SOFT_LEFT);
        assertTrue(Game.waitState(33, 3000));
        for (int page = 1; page <= 4; page++) {
            Game.key(Game.RIGHT);
            assertEquals(page % 4, Game.num("currentPage"));
            Game.paint();
        }
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(2, 3000));
    }

    // Job 12: music and sound effects switched on and off in the pause menu
    @Test
    public void j10Options() throws Throwable {
        inPlay();
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(3, 3000));
        int options = Game.num("soundOptions");
        row(1007);
        Game.key(Game.FIRE);
        assertEquals("music", options ^ 2, Game.num("soundOptions"));
        row(1008);
        Game.key(Game.FIRE);
        assertEquals("sound effects", options ^ 6, Game.num("soundOptions"));
        Game.key(Game.FIRE);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertEquals(options, Game.num("soundOptions"));
        row(1006);
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(2, 3000));
    }

    // Job 14: hiding the canvas stops the game and saves the slot's checkpoint; showing it again
    // goes on, in the pause menu
    @Test
    public void j11Pause() throws Throwable {
        inPlay();
        Game.callOn(Game.canvas, "hideNotify");
        assertNotNull("checkpoint saved", record(slot + 2));
        assertEquals(1, heroes()[slot][5]);
        Thread.sleep(200);
        int tick = Game.num("animTick");
        Thread.sleep(400);
        assertEquals("stopped", tick, Game.num("animTick"));
        Game.callOn(Game.canvas, "showNotify");
        Thread.sleep(400);
        assertTrue("going on", Game.num("animTick") > tick);
        assertEquals("pause menu", 3, Game.state());
        row(1006);
        Game.key(Game.FIRE);
        assertTrue(Game.waitState(2, 3000));
    }

    // Job 4: Continue reads the slot back from "DH3" and play resumes where it was saved
    @Test
    public void j12Continue() throws Throwable {
        inPlay();
        Object hero = Game.get("player");
        int x = Game.num(hero, "posX");
        int y = Game.num(hero, "posY");
        int coins = Game.slot(21);
        toTitle();
        assertEquals("Continue", 1026, ((int[]) Game.get("titleMenuItems"))[0]);
        resume();
        hero = Game.get("player");
        assertEquals(x >> 8, Game.num(hero, "posX") >> 8);
        assertEquals(y >> 8, Game.num(hero, "posY") >> 8);
        assertEquals(coins, Game.slot(21));
    }

    // Job 6: the hero falls: the game-over screen, then a retry from the checkpoint (without the
    // actor a script spawned and the elder it switched on since), then (a second fall) the title
    @Test
    public void j13Death() throws Throwable {
        inPlay();
        Object spawned = Game.call("spawnActor", 10, -1, 64 << 8, 64 << 8);
        Game.call("setEntityEnabled", 4, true);
        assertTrue(((java.util.Vector) Game.get("activeList")).contains(object(4)));
        Game.callOn(Game.get("player"), "sendEvent", null, 0, 0, 0, 9999);
        assertTrue("game over", Game.waitState(10, 8000));
        Game.key(Game.SOFT_LEFT);
        assertTrue("retry", Game.waitState(2, 5000));
        assertFalse("spawned", java.util.Arrays.asList((Object[]) Game.get("objects")).contains(spawned));
        assertFalse("switched on", ((java.util.Vector) Game.get("activeList")).contains(object(4)));
        Object hero = Game.get("player");
        assertEquals(Game.slot(8), Game.num(hero, "health"));
        Game.callOn(hero, "sendEvent", null, 0, 0, 0, 9999);
        assertTrue(Game.waitState(10, 8000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("title", Game.waitState(0, 5000));
        resume();
    }

    // Job 7: the end of a stage loads the next; past the last come the ending and the credits
    @Test
    public void j14StageEnd() throws Throwable {
        inPlay();
        byte[] hero = heroes()[slot];
        int stage = hero[8];
        sequence();
        Game.key(51);
        assertEquals(stage + 1, hero[8]);
        play();
        // the last stage (the ones between are the same placeholder level): its elder's words
        // end the game
        hero[8] = (byte) (((byte[]) Game.get("stageNumbers")).length - 2);
        sequence();
        Game.key(51);
        play();
        talkTo(4);
        assertTrue("the ending", Game.waitState(40, 5000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue((Boolean) Game.get("secondEndTextShown"));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("credits", Game.waitState(22, 3000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue("title", Game.waitState(0, 3000));
    }

    // Job 13: a help topic opens and back returns; the about text scrolls
    @Test
    public void j15HelpAbout() throws Throwable {
        onTitle();
        choose(1038);
        assertTrue("help", Game.waitState(23, 3000));
        Game.key(Game.DOWN);
        assertEquals(1, Game.num("menuCursor"));
        Game.key(Game.FIRE);
        assertTrue("topic", Game.waitState(34, 3000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(23, 3000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(0, 3000));
        choose(1030);
        assertTrue("about", Game.waitState(22, 3000));
        Game.frames(2);
        int scroll = Game.num("textScrollY");
        Game.frames(3);
        assertTrue("scrolls", Game.num("textScrollY") < scroll);
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.waitState(0, 3000));
    }

    // Job 16 and the main menu's Exit: the end screen; its left key follows the link, saves and
    // ends the MIDlet
    @Test
    public void j16EndScreen() throws Throwable {
        onTitle();
        final String[] link = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                link[0] = title + " " + text;
            }
        });
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        choose(1028);
        assertTrue("end screen", Game.waitState(998, 3000));
        // held, not let go: the MIDlet's thread ends with it
        Game.press(Game.SOFT_LEFT);
        for (int i = 0; i < 250 && link[0] == null; i++) {
            Thread.sleep(20);
        }
        assertNotNull("link", link[0]);
        assertTrue(link[0], link[0].indexOf("http://") >= 0);
        // the MIDlet ends a little after the link shows
        for (int i = 0; i < 250 && org.microemu.MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame("ended", midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    // Back to play from a screen that a failed test before may have left open
    static void inPlay() throws Throwable {
        for (int i = 0; i < 10 && Game.state() != 2; i++) {
            int state = Game.state();
            int layout = Game.num("pauseLayout");
            if (state == 0) {
                resume();
            } else if (state == 1) {
                play();
            } else if (state == 10) {
                Game.key(Game.SOFT_LEFT);
            } else if (state == 37 || state == 38 || state == 3 && (layout == 23 || layout == 24)) {
                // the question's default answer: no
                Game.key(Game.FIRE);
            } else if (state == 3 && layout == 0) {
                row(1006);
                Game.key(Game.FIRE);
            } else {
                Game.key(Game.SOFT_RIGHT);
            }
        }
        assertEquals("in play", 2, Game.state());
    }

    static void onTitle() throws Throwable {
        if (Game.state() != 0) {
            inPlay();
            toTitle();
        }
    }

    // On the title: moves to the entry and chooses it
    static void choose(int entry) throws Throwable {
        assertTrue("title", Game.waitState(0, 3000));
        int[] entries = (int[]) Game.get("titleMenuItems");
        for (int i = 0; i < entries.length && entries[Game.num("titleMenuIndex")] != entry; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(entry, entries[Game.num("titleMenuIndex")]);
        Game.key(Game.FIRE);
    }

    // In the pause menu: moves to the entry
    static void row(int entry) throws Throwable {
        int[] entries = (int[]) Game.get("pauseMenuEntries");
        for (int i = 0; i < entries.length && entries[Game.num("pauseMenuRow")] != entry; i++) {
            Game.key(Game.DOWN);
        }
        assertEquals(entry, entries[Game.num("pauseMenuRow")]);
    }

    // From play: the pause menu's quit with save, to the title
    static void toTitle() throws Throwable {
        Game.key(Game.SOFT_RIGHT);
        assertTrue("pause menu", Game.waitState(3, 3000));
        row(1000);
        Game.key(Game.FIRE);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("title", Game.waitState(0, 5000));
    }

    // From the title: Continue with the slot of j03, into play
    static void resume() throws Throwable {
        choose(1026);
        assertTrue("slots", Game.waitState(28, 3000));
        for (int i = 0; i < 4 && Game.num("slotCursor") != slot; i++) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        assertTrue("stage loading", Game.waitState(1, 3000));
        assertEquals(slot, Game.num("currentSlot"));
        play();
    }

    // Waits out the stage loading screen and starts play
    static void play() throws Throwable {
        long end = System.currentTimeMillis() + 30000;
        while (Game.state() == 1 && Game.num("loadProgress") < 100 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (Game.state() == 1) {
            Game.key(Game.FIRE);
        }
        assertTrue("play", Game.waitState(2, 10000));
    }

    // The cheat's key sequence: 1 3 7 9 1 1
    static void sequence() throws Throwable {
        int[] keys = { 49, 51, 55, 57, 49, 49 };
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
        }
    }

    // Turns the hero toward an object
    static void face(Object o) throws Throwable {
        Object hero = Game.get("player");
        int dx = Game.num(o, "posX") - Game.num(hero, "posX");
        int dy = Game.num(o, "posY") - Game.num(hero, "posY");
        int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
        Game.press(key);
        Game.frames(1);
        Game.release(key);
        Game.frames(1);
    }

    // Walks the hero up to a character, facing it, presses 5, and closes the dialog that opens
    static void talkTo(int id) throws Throwable {
        Object character = object(id);
        Object hero = Game.get("player");
        for (int i = 0; i < 300; i++) {
            int dx = Game.num(character, "posX") - Game.num(hero, "posX");
            int dy = Game.num(character, "posY") - Game.num(hero, "posY");
            if (Math.abs(dx) < 1536 && Math.abs(dy) <= 4096) {
                break;
            }
            int key = Math.abs(dx) >= 1536 ? (dx > 0 ? Game.RIGHT : Game.LEFT) : (dy > 0 ? Game.DOWN : Game.UP);
            Game.press(key);
            Game.frames(1);
            Game.release(key);
        }
        face(character);
        Game.key(Game.FIRE);
        assertTrue("dialog", waitEvent(6));
        assertEquals("the speaker", character, Game.get("focusActor"));
        Game.frames(6);
        Game.key(Game.FIRE);
        // closing locks 5 for four frames
        Game.frames(4);
    }

    static Object object(int id) throws Exception {
        Object[] objects = (Object[]) Game.get("objects");
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null && Game.num(objects[i], "id") == id) {
                return objects[i];
            }
        }
        return null;
    }

    static boolean waitEvent(int type) throws Exception {
        for (int i = 0; i < 100 && Game.num("eventType") != type; i++) {
            Thread.sleep(20);
        }
        return Game.num("eventType") == type;
    }

    // The HUD's life bar: field 7 of layout 23's command 3
    static int bar() throws Throwable {
        return ((Number) Game.call("getOpValue", 23, 3, 7)).intValue();
    }

    static int count(int item) throws Exception {
        return ((int[][]) Game.get("itemRows"))[item][0];
    }

    static String[] names() throws Exception {
        return (String[]) Game.get("fileNames");
    }

    static byte[][] heroes() throws Exception {
        return (byte[][]) Game.get("heroStates");
    }

    static byte[] record(int id) throws Exception {
        RecordStore store = RecordStore.openRecordStore("DH3", false);
        try {
            return store.getRecord(id);
        } finally {
            store.closeRecordStore();
        }
    }
}
