/*
 * Checks the canvas's key handling by feeding key codes to keyPressed and keyReleased, then
 * running updateKeyState as each frame's paint does before reading the pressed and down masks. Key
 * codes such as Game.FIRE go in, while the checks read bit masks such as FIRE. Each test starts
 * with no keys and no lock, and the last one drives handleCheatKeys through the cheat sequence and
 * its choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keys: press and release edges, the lock, and the key sequence of handleCheatKeys. */
public class KeysTest {

    /**
     * The fire bit in the masks that isKeyPressed and isKeyDown read, which differs from
     * Game.FIRE, the key code the canvas receives.
     */
    static final int FIRE = 0x4000;

    static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        // A Canvas needs the emulator's device
        Game.start();
        // A single canvas serves every test, and the static GameCanvas checks read what its key
        // events set.
        canvas = new GameCanvas();
    }

    @Before
    public void noKeys() throws Exception {
        // Clears the keys and any lock, so no press or lock from an earlier test is seen.
        Rules.call("resetKeys");
        GameCanvas.lockKeys(0, 0);
    }

    // What paint does first on each frame
    static void frame() throws Exception {
        Rules.call("updateKeyState");
    }

    @Test
    public void pressIsSeenOnOneFrameThenHeldUntilReleased() throws Exception {
        canvas.keyPressed(Game.FIRE);
        frame();
        assertTrue(GameCanvas.isKeyPressed(FIRE));
        frame();
        assertFalse(GameCanvas.isKeyPressed(FIRE));
        assertTrue(GameCanvas.isKeyDown(FIRE));
        canvas.keyReleased(Game.FIRE);
        frame();
        assertFalse(GameCanvas.isKeyDown(FIRE));
    }

    @Test
    public void tapBetweenTwoFramesIsNotLost() throws Exception {
        // Pressed and released before one frame, the tap must still show as pressed on that frame
        // and be up by the next.
        canvas.keyPressed(Game.FIRE);
        canvas.keyReleased(Game.FIRE);
        frame();
        assertTrue(GameCanvas.isKeyPressed(FIRE));
        frame();
        assertFalse(GameCanvas.isKeyDown(FIRE));
    }

    @Test
    public void lockedKeysAreDroppedAndIgnoredUntilTheLockRunsOut() throws Exception {
        canvas.keyPressed(Game.FIRE);
        frame();
        // Locking fire for 2 frames drops it from the held keys at once.
        GameCanvas.lockKeys(FIRE, 2);
        assertFalse("held key dropped", GameCanvas.isKeyDown(FIRE));
        canvas.keyPressed(Game.FIRE);
        canvas.keyPressed(Game.UP);
        // On the first locked frame fire stays ignored, while UP, bit 0x400, still registers.
        frame();
        assertFalse(GameCanvas.isKeyDown(FIRE));
        assertTrue("other keys work", GameCanvas.isKeyPressed(0x400));
        frame();
        // Once the two locked frames are over, a new press of fire is seen again.
        canvas.keyPressed(Game.FIRE);
        frame();
        assertTrue(GameCanvas.isKeyPressed(FIRE));
    }

    @Test
    public void unknownKeyCodeIsIgnored() throws Exception {
        // Code 99 maps to no key, so no bit is set.
        canvas.keyPressed(99);
        frame();
        assertFalse(GameCanvas.anyKeyPressed());
    }

    // 1 3 7 9 1 1: a wrong press starts over; once entered, keys other than the four choices
    // leave the choice open
    @Test
    public void keySequenceRestartsOnAWrongPressThenWaitsForAChoice() throws Exception {
        // These static fields are reset so the sequence starts from nothing, whatever earlier
        // tests left in them.
        GameCanvas.cheatChoiceOpen = false;
        GameCanvas.keySequenceIndex = 0;
        GameCanvas.freeCameraMode = false;
        // Codes 49 to 57 are keys 1 to 9. The 1 after 1 3, where 7 is due, breaks the sequence.
        // Then 1 3 7 9 1 1 completes it, and 5 is not one of the choices.
        int[] keys = { 49, 51, 49, 49, 51, 55, 57, 49, 49, 53 };
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            if (i == 2) {
                assertEquals("wrong press", 0, GameCanvas.keySequenceIndex);
            }
        }
        assertTrue("waits for the choice", GameCanvas.cheatChoiceOpen);
        // Key 1 as the choice turns free camera on and closes the choice.
        tap(49);
        assertTrue("free camera", GameCanvas.freeCameraMode);
        assertFalse(GameCanvas.cheatChoiceOpen);
    }

    // A key pressed and let go over two frames, with play's handleCheatKeys on each
    static void tap(int code) throws Exception {
        // handleCheatKeys runs after updateKeyState on both the press frame and the release frame,
        // as in play, so the press is seen on exactly one frame.
        canvas.keyPressed(code);
        frame();
        Rules.call("handleCheatKeys");
        canvas.keyReleased(code);
        frame();
        Rules.call("handleCheatKeys");
    }
}
