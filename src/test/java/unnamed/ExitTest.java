/*
 * Starts the game through GameDriver.start, not newGame, waits for state 2, takes the right soft
 * key to the title in state 4, moves the cursor down to an entry and confirms it. It passes once
 * the emulator's current MIDlet is no longer the one started, within five seconds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The title's exit entry ends the game through Main.quit; its own JVM, as nothing runs after. */
public class ExitTest {
    static void quitThroughEntry(int entry) throws Exception {
        final GameDriver g = GameDriver.start();
        assertTrue(g.waitForState(2));
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(4));
        g.press(GameDriver.DOWN, entry);
        // The cursor check shows every DOWN was taken before FIRE.
        assertEquals(entry, g.num("titleCursor"));
        g.press(GameDriver.FIRE);
        assertTrue("the MIDlet is destroyed", GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != g.midlet;
            }
        }, 5000));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        // Entry 6 is the title's exit entry.
        quitThroughEntry(6);
    }
}
