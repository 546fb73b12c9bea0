/**
 * An actor that is switched on and off (trigger areas, scripts, setEntityEnabled): it acts only
 * while on, and stops where it is when switched off.
 */
public class ActiveObject extends Actor2 {

    /**
     * Animation of each actor state (IDLE, WALK, ATTACK, HURT, DEAD): actorAnimations for the actor
     * sprites, heroAnimations for the hero's. startScript gives row 0 to the actors a script spawns.
     */
    public static final byte[][] actorAnimations = { { 0, 1, 2, 3, 4 } };
    public static final byte[][] heroAnimations = { { 0, 1, 2, 3, 4 } };
    /** The active object switched on last (resetScene clears it). */
    public static ActiveObject current;

    public void activate() {
        super.activate();
        current = this;
    }

    public void setActive(boolean on) {
        super.setActive(on);
        if (!on) {
            setState(IDLE);
            if (current == this) {
                current = null;
            }
        }
    }
}
