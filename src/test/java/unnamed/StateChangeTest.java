package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

/** changeState's flag bits and the handshake between it, the loader thread and the game loop. */
public class StateChangeTest {
    private static void assertPlays(final Player track, final boolean playing) throws Exception {
        assertTrue(GameDriver.waitFor(new GameDriver.Condition() {
            public boolean holds() {
                return (track.getState() == Player.STARTED) == playing;
            }
        }, 3000));
    }

    @Test
    public void flagBitsLeaveEnterAndStopMusic() throws Exception {
        GameDriver g = GameDriver.start();
        g.toTitle();
        Player title = (Player) ((Object[]) g.get("soundPlayers"))[0];
        assertPlays(title, true);
        // 8 stops the track, 2 leaves the title (its images go), 4 enters About (its text starts).
        g.call("changeState", Integer.valueOf(6), Integer.valueOf(2 | 4 | 8), null);
        assertTrue(g.waitForState(6));
        assertPlays(title, false);
        assertNull(((Object[]) g.get("imageCache"))[2]);
        assertEquals(Boolean.TRUE, g.get("scrollTextActive"));
        // 16 plays the kept track once the switch is done; without 2 About is not left.
        g.call("changeState", Integer.valueOf(7), Integer.valueOf(16), new Object[] {Integer.valueOf(4)});
        assertTrue(g.waitForState(7));
        assertPlays(title, true);
        assertEquals(Boolean.TRUE, g.get("scrollTextActive"));
    }

    @Test
    public void theStateSwitchesOnlyOnceBothSidesAreDone() throws Exception {
        final GameDriver g = GameDriver.start();
        g.toTitle();
        // The bar is full, but changeState has not finished its work: no switch.
        g.set("stateChangeDone", Boolean.FALSE);
        g.set("nextState", Integer.valueOf(7));
        g.set("showLoadingBar", Boolean.TRUE);
        g.set("loadProgress", g.get("loadProgressMax"));
        g.set("stateChanging", Boolean.TRUE);
        Thread.sleep(200);
        assertEquals(4, g.state());
        Image screen = Image.createImage(176, 208);
        g.call("paint", screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 30, 104 + g.num("lineHeight") + 2, 1, 1);
        assertEquals("the loading bar is drawn", 4053750, pixel[0] & 0xffffff);
        g.set("stateChangeDone", Boolean.TRUE);
        assertTrue(g.waitForState(7));
    }
}
