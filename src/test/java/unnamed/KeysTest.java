/*
 * Tests BaseCanvas's static key state apart from the running game: an anonymous subclass feeds key
 * codes into keyPressed, keyReleased and keyRepeated, and frame calls updateKeys to latch them.
 * GameDriver.start runs first so the emulator device exists before a Canvas subclass is built. All
 * methods share the static state, so repeat mode is switched off again at the end of its test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/** Key codes become bit masks, latched once per frame: a press is seen in one frame only. */
public class KeysTest {
    private static BaseCanvas keys;

    @BeforeClass
    public static void device() throws Exception {
        GameDriver.start();
        // This copy of BaseCanvas is the test's own, apart from the running game's.
        keys = new BaseCanvas(6, 7) {
            // Empty painting methods: only the key handling is used.
            public void paint(Painter painter, Graphics g) {
            }

            public Painter createView(Graphics g) {
                return null;
            }
        };
    }

    private static void frame() {
        BaseCanvas.updateKeys();
    }

    @Test
    public void aPressIsSeenInOneFrameAndHeldUntilReleased() {
        keys.keyPressed(keys.getKeyCode(Canvas.UP));
        frame();
        // UP sets bit 4; the mask 4 | 8 matches and 8 alone does not, so isKeyPressed tests for
        // any bit of its mask.
        assertTrue(BaseCanvas.isKeyPressed(4 | 8));
        assertFalse(BaseCanvas.isKeyPressed(8));
        assertEquals(4, BaseCanvas.lastKey);
        // In the next frame the press and lastKey are cleared while the key still counts as down.
        frame();
        assertFalse(BaseCanvas.isKeyPressed(4));
        assertEquals(0, BaseCanvas.lastKey);
        assertTrue(BaseCanvas.isKeyDown(4));
        keys.keyReleased(keys.getKeyCode(Canvas.UP));
        frame();
        assertTrue(BaseCanvas.isKeyReleased(4));
        assertFalse(BaseCanvas.isKeyDown(4));
    }

    @Test
    public void keypadAndSoftKeysHaveTheirBits() {
        keys.keyPressed(Canvas.KEY_NUM5);
        keys.keyPressed(-6);
        keys.keyPressed(-7);
        keys.keyPressed(Canvas.KEY_STAR);
        keys.keyPressed(Canvas.KEY_NUM1);
        frame();
        // Five keys in one frame each set their own bit: 5, both soft keys, star and 1.
        assertTrue(BaseCanvas.isKeyPressed(16));
        assertTrue(BaseCanvas.isKeyPressed(32));
        assertTrue(BaseCanvas.isKeyPressed(64));
        assertTrue(BaseCanvas.isKeyPressed(524288));
        assertTrue(BaseCanvas.isKeyPressed(BaseCanvas.HOTKEYS[0]));
        assertEquals(16384, BaseCanvas.lastKey);
        keys.keyPressed(Canvas.KEY_NUM2);
        frame();
        // Keypad 2 sets bit 256 yet reports the same lastKey as UP.
        assertTrue(BaseCanvas.isKeyPressed(256));
        assertEquals("the keypad 2 reports its direction", 4, BaseCanvas.lastKey);
    }

    @Test
    public void clearKeysDropsThePressButNotTheHold() {
        keys.keyPressed(Canvas.KEY_NUM8);
        frame();
        // clearKeys drops the latched press, the next frame does not bring it back, and the hold
        // lasts until release.
        BaseCanvas.clearKeys();
        assertFalse(BaseCanvas.isKeyPressed(2048));
        frame();
        assertFalse(BaseCanvas.isKeyPressed(2048));
        assertTrue(BaseCanvas.isKeyDown(2048));
        keys.keyReleased(Canvas.KEY_NUM8);
    }

    @Test
    public void heldRepeatsOnlyWithKeyRepeatOn() {
        // Without key repeat a repeated 6 sets no held bit; with it, bit 1024 is held but not
        // pressed.
        keys.keyRepeated(Canvas.KEY_NUM6);
        frame();
        assertFalse(BaseCanvas.isKeyHeld(1024));
        BaseCanvas.setKeyRepeat(true);
        keys.keyRepeated(Canvas.KEY_NUM6);
        frame();
        assertTrue(BaseCanvas.isKeyHeld(1024));
        assertFalse(BaseCanvas.isKeyPressed(1024));
        BaseCanvas.setKeyRepeat(false);
    }
}
