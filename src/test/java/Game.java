import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The game as the phone runs it: GloftDH3M started once per JVM in MicroEmulator's headless
 * device. Its classes live in MicroEmulator's MIDlet class loader, so they are reached by name.
 */
final class Game {

    // MIDP key codes
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;

    static ClassLoader loader;
    static Class canvasClass;
    static Object canvas;
    static java.util.Map handles = new java.util.HashMap();

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] { "GloftDH3M" });
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
        canvasClass = loader.loadClass("GameCanvas");
        Field f = loader.loadClass("GloftDH3M").getField("gameCanvas");
        long end = System.currentTimeMillis() + 10000;
        while ((canvas = f.get(null)) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    static Class cls(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Field field(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of GameCanvas. */
    static Object get(String name) throws Exception {
        return field(canvasClass, name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(canvasClass, name).set(null, value);
    }

    /** A field of an object of the game. */
    static Object get(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    /**
     * A static method of GameCanvas, found by name and argument count. Called through a method
     * handle: the JDK's generated reflection accessors do not load under MicroEmulator's loader.
     */
    static Object call(String name, Object... args) throws Throwable {
        return handle(name, args.length).invokeWithArguments(args);
    }

    static MethodHandle handle(String name, int count) throws Exception {
        MethodHandle h = (MethodHandle) handles.get(name + count);
        if (h != null) {
            return h;
        }
        for (Method m : canvasClass.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == count) {
                m.setAccessible(true);
                h = MethodHandles.lookup().unreflect(m);
                handles.put(name + count, h);
                return h;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A method of an object of the game, found by name and argument count. */
    static Object callOn(Object o, String name, Object... args) throws Throwable {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The current slot's column of slotStats: 3 HP, 4 MP, 8/9 their maxima, 21 coins. */
    static int slot(int column) throws Exception {
        short[][] data = (short[][]) get("slotStats");
        return data[num("currentSlot")][column];
    }

    static int state() throws Exception {
        return num("gameState");
    }

    /** Waits for n more frames of the game thread. */
    static void frames(int n) throws Exception {
        int end = num("animTick") + n;
        long limit = System.currentTimeMillis() + 2000L * n;
        while (num("animTick") < end && System.currentTimeMillis() < limit) {
            Thread.sleep(10);
        }
    }

    static boolean waitState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
        return true;
    }

    /** Holds a key for three frames, as a thumb does, then lets it go for two. */
    static void key(int code) throws Throwable {
        press(code);
        frames(3);
        release(code);
        frames(2);
    }

    /**
     * Paints the whole screen once (redrawNeeded asks the menus for their static part too) into an
     * image, on the device's event thread between its own paints, and throws what the paint
     * throws: the device itself only prints it.
     */
    static void paint() throws Throwable {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        javax.microedition.lcdui.Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    set("redrawNeeded", Boolean.TRUE);
                    handle("paint", 1).invoke(canvas, javax.microedition.lcdui.Image.createImage(176, 220).getGraphics());
                } catch (Throwable e) {
                    thrown[0] = e;
                }
                done[0] = true;
            }
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
        }
        if (!done[0]) {
            throw new AssertionError("not painted");
        }
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    static void press(int code) throws Throwable {
        handle("keyPressed", 1).invoke(canvas, code);
    }

    static void release(int code) throws Throwable {
        handle("keyReleased", 1).invoke(canvas, code);
    }
}
