package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas base: turns the phone's key callbacks into bit masks that the game thread
 * reads once per frame, and hands every paint a Painter made by the subclass.
 *
 * Key bits: LEFT 1, RIGHT 2, UP 4, DOWN 8, FIRE and 5 16, left soft 32, right soft 64, 2 256,
 * 4 512, 6 1024, 8 2048, 7 4096, 9 8192, 1 16384, 3 32768, 0 65536, * 524288, # 1048576.
 */
public abstract class BaseCanvas extends Canvas {
    /** Quick-slot keys 1, 3, 7 and 9, in slot order. */
    public static final int[] HOTKEYS = {16384, 32768, 4096, 8192};

    /** Bit of the key newly pressed this frame (the direction bit for 2/4/6/8), 0 if none. */
    public static int lastKey;

    private static final Object lock = new Object();
    private static int pendingPresses;
    private static int pendingReleases;
    private static int pendingRepeats;
    private static int pendingLast;
    private static int down;
    private static int pressed;
    private static int released;
    private static int repeated;
    private static boolean keyRepeat;

    private final int leftSoftKey;
    private final int rightSoftKey;

    /** The two soft keys' device codes, negated: (6, 7) means -6 and -7. */
    protected BaseCanvas(int leftSoft, int rightSoft) {
        leftSoftKey = -leftSoft;
        rightSoftKey = -rightSoft;
    }

    public abstract void paint(Painter painter, Graphics g);

    public abstract Painter createView(Graphics g);

    protected void paint(Graphics g) {
        paint(createView(g), g);
    }

    /** The bits of one key code: its own bit and its game action's; 2/4/6/8 also steer as on most phones. */
    private int bitsOf(int keyCode) {
        if (keyCode == leftSoftKey) return 32;
        if (keyCode == rightSoftKey) return 64;
        int bits = 0;
        switch (keyCode) {
            case KEY_NUM0: bits = 65536; break;
            case KEY_NUM1: bits = 16384; break;
            case KEY_NUM2: bits = 256 | 4; break;
            case KEY_NUM3: bits = 32768; break;
            case KEY_NUM4: bits = 512 | 1; break;
            case KEY_NUM5: bits = 16; break;
            case KEY_NUM6: bits = 1024 | 2; break;
            case KEY_NUM7: bits = 4096; break;
            case KEY_NUM8: bits = 2048 | 8; break;
            case KEY_NUM9: bits = 8192; break;
            case KEY_STAR: bits = 524288; break;
            case KEY_POUND: bits = 1048576; break;
            default: break;
        }
        return bits | actionBit(keyCode);
    }

    private int actionBit(int keyCode) {
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case LEFT: return 1;
            case RIGHT: return 2;
            case UP: return 4;
            case DOWN: return 8;
            case FIRE: return 16;
            default: return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int bits = bitsOf(keyCode);
        synchronized (lock) {
            pendingPresses |= bits;
            down |= bits;
            pendingLast = (bits & 31) != 0 ? bits & 31 : bits;
        }
    }

    protected void keyRepeated(int keyCode) {
        int bits = bitsOf(keyCode);
        synchronized (lock) {
            pendingRepeats |= bits;
        }
    }

    protected void keyReleased(int keyCode) {
        int bits = bitsOf(keyCode);
        synchronized (lock) {
            pendingReleases |= bits;
            down &= ~bits;
        }
    }

    /** Once per frame, on the game thread: latches the presses and releases since the last frame. */
    public static void updateKeys() {
        synchronized (lock) {
            pressed = pendingPresses;
            released = pendingReleases;
            repeated = keyRepeat ? pendingRepeats : 0;
            lastKey = pressed != 0 ? pendingLast : 0;
            pendingPresses = 0;
            pendingReleases = 0;
            pendingRepeats = 0;
        }
    }

    /** True if any bit of mask was newly pressed this frame. */
    public static boolean isKeyPressed(int mask) {
        return (pressed & mask) != 0;
    }

    /** Pressed this frame, or auto-repeated while held when key repeat is on. */
    public static boolean isKeyHeld(int mask) {
        return ((pressed | repeated) & mask) != 0;
    }

    /** Physically down now. */
    public static boolean isKeyDown(int mask) {
        return (down & mask) != 0;
    }

    public static boolean isKeyReleased(int mask) {
        return (released & mask) != 0;
    }

    /** Drops this frame's and pending presses; a key still held is not reported as pressed again. */
    public static void clearKeys() {
        synchronized (lock) {
            pressed = 0;
            repeated = 0;
            pendingPresses = 0;
            pendingRepeats = 0;
            lastKey = 0;
        }
    }

    public static void setKeyRepeat(boolean on) {
        keyRepeat = on;
    }
}
