/*
 * Before each test the game is started and taken to the title (state 4) with the cursor set to 0.
 * Tests then pick entries with choose() and check the screen each one opens by its state number: 7
 * for music, 6 for about, 5 for help and 10 for the level, and that the back key or the end of the
 * text returns to 4. Music checks poll the title Player, soundPlayers[0], for the STARTED state,
 * because it starts and stops after the call that triggered it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The splash, the sound prompt, the title menu and its own screens, as game.Main starts them. */
public class TitleTest {
    private GameDriver g;

    @Before
    public void atTheTitle() throws Exception {
        g = GameDriver.start();
        g.toTitle();
        // choose() counts DOWN presses from entry 0, so the cursor must start there.
        g.set("titleCursor", Integer.valueOf(0));
    }

    private int cursor() throws Exception {
        return g.num("titleCursor");
    }

    private Player titleTrack() throws Exception {
        return (Player) ((Object[]) g.get("soundPlayers"))[0];
    }

    private void assertTitleMusic(final boolean playing) throws Exception {
        assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // True once the track's STARTED state matches the expected value; polled for up to
                // 3 seconds.
                return (titleTrack().getState() == Player.STARTED) == playing;
            }
        }, 3000));
    }

    private void choose(int entry) throws Exception {
        g.press(GameDriver.DOWN, entry);
        // Also checks that the cursor did not stop short of the entry.
        assertEquals(entry, cursor());
        g.press(GameDriver.FIRE);
    }

    @Test
    public void menuCursorStaysOnTheSevenEntries() throws Exception {
        // UP at entry 0 stays at 0, and eight DOWN presses stop at 6, the last of the seven
        // entries 0 to 6.
        g.press(GameDriver.UP);
        assertEquals(0, cursor());
        g.press(GameDriver.DOWN, 8);
        assertEquals(6, cursor());
        g.press(GameDriver.UP);
        assertEquals(5, cursor());
    }

    @Test
    public void titleMusicPlaysWithSoundOn() throws Exception {
        assertEquals(Boolean.TRUE, g.get("musicOn"));
        assertTitleMusic(true);
    }

    @Test
    public void musicScreenTogglesTheMusicAndReturns() throws Exception {
        choose(2);
        assertTrue(g.waitForState(7));
        // Each FIRE on the music screen flips musicOn, and the title track stops or starts with
        // it.
        g.press(GameDriver.FIRE);
        assertEquals(Boolean.FALSE, g.get("musicOn"));
        assertTitleMusic(false);
        g.press(GameDriver.FIRE);
        assertEquals(Boolean.TRUE, g.get("musicOn"));
        assertTitleMusic(true);
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(4));
    }

    @Test
    public void aboutScrollsAndReturnsOnTheBackKey() throws Exception {
        choose(3);
        assertTrue(g.waitForState(6));
        assertEquals(Boolean.TRUE, g.get("scrollTextActive"));
        final int y = g.num("scrollTextY");
        // scrollTextY must change within 2 seconds with no key pressed.
        assertTrue("the text scrolls", GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return g.num("scrollTextY") != y;
            }
        }, 2000));
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(4));
    }

    @Test
    public void helpReturnsWhenTheTextIsDone() throws Exception {
        choose(4);
        assertTrue(g.waitForState(5));
        g.call("closeText");
        assertTrue(g.waitForState(4));
    }

    @Test
    public void hidingStopsTheMusicAndShowingResumesIt() throws Exception {
        Display display = Display.getDisplay(g.midlet);
        // Making a Form current hides the canvas, which must stop the track and set musicPaused;
        // showing the canvas again must restart it.
        display.setCurrent(new Form(""));
        assertTitleMusic(false);
        assertEquals(Boolean.TRUE, g.get("musicPaused"));
        display.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
        assertTitleMusic(true);
    }

    @Test
    public void secretSequenceShowsTheHint() throws Exception {
        // Clears both counters and gives inputHistory the same length as secretCode before any key
        // is pressed.
        g.set("comboCount", Byte.valueOf((byte) 0));
        g.set("comboLevel", Byte.valueOf((byte) 0));
        g.set("inputHistory", new int[((int[]) g.get("secretCode")).length]);
        // bits and keys are indexed together: each bit in secretCode is entered with the key at
        // the same index, so bit 16384 is pressed as '1'.
        int[] bits = {4, 8, 1, 2, 16384, 32768};
        int[] keys = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT, '1', '3'};
        for (int bit : (int[]) g.get("secretCode")) {
            for (int k = 0; k < bits.length; k++) {
                if (bits[k] == bit) {
                    g.press(keys[k]);
                }
            }
        }
        assertEquals(Boolean.TRUE, g.call("secretCodeEntered"));
        g.set("comboCount", Byte.valueOf((byte) 0));
        Image screen = Image.createImage(176, 208);
        Graphics graphics = screen.getGraphics();
        g.call("paint", graphics);
        int[] row = new int[176];
        // Reads row 108 across the full width and looks for any pixel of pure green, 0x00ff00.
        screen.getRGB(row, 0, 176, 0, 104 + 4, 176, 1);
        boolean hint = false;
        for (int i = 0; i < row.length; i++) {
            hint |= (row[i] & 0xffffff) == 0xff00;
        }
        assertTrue("the hint is drawn in green", hint);
    }

    @Test
    public void newGameEntersTheLevel() throws Exception {
        choose(0);
        assertTrue(g.waitForState(10));
        g.toTitle();
    }

    @Test
    public void continueEntersTheLevel() throws Exception {
        choose(1);
        assertTrue(g.waitForState(10));
        g.toTitle();
        // Entering a level by continuing and going back to the title must leave loadRequested
        // false.
        assertFalse(((Boolean) g.get("loadRequested")).booleanValue());
    }
}
