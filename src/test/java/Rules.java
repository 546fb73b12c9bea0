import java.lang.reflect.Method;

/**
 * The game's classes as the test class path loads them: a copy apart from the running game (which
 * lives in MicroEmulator's MIDlet class loader), for the rules the jobs rest on.
 */
final class Rules {

    /** A static method of GameCanvas, private ones too, found by name and argument count. */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A new hero in slot 0: class 0, the starting items equipped, no coins. */
    static void newHero() throws Exception {
        GameCanvas.currentSlot = 0;
        GameCanvas.chosenHeroClass = 0;
        Rules.call("initHeroArray");
        Rules.call("initHeroInfo");
        Rules.call("initGameItems");
        GameCanvas.player = new Actor();
        GameCanvas.extraStrings = new String[0];
        GameCanvas.slotStats[0] = new short[GameCanvas.slotStats[0].length];
        GameCanvas.recalcStats();
    }
}
