package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts game.Main once in MicroEmulator's headless device, as a player's phone would, and reaches
 * the running game through reflection: the emulator loads the MIDlet's classes in its own class
 * loader, so they are not the classes this test was compiled against.
 */
final class GameDriver {
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static GameDriver instance;
    final MIDlet midlet;
    final Object canvas;
    final Class<?> gameClass;

    private GameDriver(MIDlet midlet) throws Exception {
        this.midlet = midlet;
        Field f = midlet.getClass().getField("canvas");
        Object c = null;
        for (int i = 0; i < 500 && c == null; i++) {
            c = f.get(null);
            Thread.sleep(10);
        }
        canvas = c;
        gameClass = c.getClass();
    }

    static synchronized GameDriver start() throws Exception {
        if (instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"game.Main"});
            instance = new GameDriver(MIDletBridge.getCurrentMIDlet());
        }
        return instance;
    }

    /** A new game from the title, its story text skipped: the level, state 10. */
    static GameDriver newGame() throws Exception {
        GameDriver g = start();
        g.set("messageVisible", false);
        // A tutorial ticker left by an earlier test would take the title's keys.
        g.set("tickerVisible", false);
        g.enter(0);
        assertTrue(g.waitForState(10));
        while ((Boolean) g.get("scrollTextActive")) {
            g.press(SOFT_RIGHT);
        }
        return g;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName("unnamed." + name, true, gameClass.getClassLoader());
    }

    static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A GameCanvas field, static or of the running canvas. */
    Object get(String name) throws Exception {
        return field(gameClass, name).get(canvas);
    }

    void set(String name, Object value) throws Exception {
        field(gameClass, name).set(canvas, value);
    }

    static Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target.getClass(), name).set(target, value);
    }

    Object staticOf(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    /** An int (or other number) field of the canvas. */
    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    Object hero() throws Exception {
        return staticOf("Player2", "player");
    }

    /** Units of item id held in the inventory. */
    int held(int id) throws Exception {
        Object it = invoke(get("inventory"), "find", id);
        return it == null ? 0 : num(it, "count");
    }

    /** Adds one unit of each id, in order, to the inventory. */
    void give(int... ids) throws Exception {
        for (int id : ids) {
            invoke(get("inventory"), "addItem", id);
        }
    }

    /** Calls a method of GameCanvas (static or on the canvas) by name and argument count. */
    Object call(String name, Object... args) throws Exception {
        return call(canvas, gameClass, name, args);
    }

    static Object call(Object target, Class<?> c, String name, Object... args) throws Exception {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method of any object by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        return call(target, target.getClass(), name, args);
    }

    int state() throws Exception {
        return num("currentState");
    }

    /**
     * Presses and releases a key through the emulator's display, two frames apart, then waits until
     * the game has taken it: under load two quick presses may fall in one frame and one is lost.
     */
    void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(70);
        display.keyReleased(keyCode);
        Thread.sleep(70);
        // BaseCanvas's latches, reached through the canvas. A key that opens an SMS offer stays latched
        // until it is answered (Dialog.show blocks the game thread), and after exit none is taken.
        waitFor(() -> display.getCurrent() != canvas || (Boolean) get("exiting")
                || num("pendingPresses") == 0 && num("pressed") == 0, 2000);
    }

    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Holds a key down for ms. */
    static void hold(int keyCode, int ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms for the condition; returns whether it came true. */
    static boolean waitFor(Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** Waits until the game shows state s with no loading or fade running. */
    boolean waitForState(final int s) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == s && !((Boolean) get("stateChanging")).booleanValue()
                        && !((Boolean) get("fadeRunning")).booleanValue();
            }
        }, 10000);
    }

    /**
     * To the title menu: from the start through the splash and the sound prompt (sound on), from
     * elsewhere the way the game gets there after a game over.
     */
    void toTitle() throws Exception {
        if (state() < 4) {
            if (!waitForState(2)) {
                throw new AssertionError("splash, then the sound prompt");
            }
            press(SOFT_LEFT);
        } else if (state() != 4) {
            call("changeState", Integer.valueOf(4), Integer.valueOf(15), null);
        }
        waitForState(4);
    }

    /** From the title, entry 0 (new game) or 1 (continue) chosen. */
    void enter(int entry) throws Exception {
        toTitle();
        set("titleCursor", entry);
        press(FIRE);
    }
}
