/*
 * Plays the running level through GameDriver: key holds and presses for walking and attack, field
 * writes to place the hero and enemies, and reflective calls into the game for tiles, spawning,
 * sorting, damage and painting. Tests that call updateGame, hurt or paint themselves first open
 * the pause overlay so the game loop does not run frames at the same time, and close it again, in
 * finally where a failure could skip it, so the next newGame finds the level running. Actors are
 * picked by kind, hp and flags from the first activeCount entries of the actors array.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.invoke;
import static unnamed.GameDriver.num;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The level: hero, enemies, combat, HUD, game over, soft keys. Actors are found by kind, not index. */
public class GameplayTest {
    private GameDriver g;
    /**
     * The static player, read after each new game; one test checks it survives a trip to the menu
     * and is replaced by a new game.
     */
    private Object hero;

    @Before
    public void newGame() throws Exception {
        g = GameDriver.newGame();
        hero = g.hero();
    }

    private static void put(Object o, String f, int v) throws Exception {
        GameDriver.set(o, f, v);
    }

    /**
     * Element i of a canvas array field, read through java.lang.reflect.Array since the element
     * class comes from the emulator's class loader.
     */
    private Object at(String list, int i) throws Exception {
        return Array.get(g.get(list), i);
    }

    private static boolean flag(Object a, int bit) throws Exception {
        return (Boolean) invoke(a, "hasFlag", bit);
    }

    /** A living enemy of the active range, moved to stand right in front of the hero. */
    private Object enemyInFront() throws Exception {
        for (int i = 0; i < g.num("activeCount"); i++) {
            Object a = at("actors", i);
            // Kind 1 with hp left and neither flag bit set; bit 4 is the one the tests see set on
            // every death.
            if (num(a, "kind") == 1 && num(a, "hp") > 0 && !flag(a, 4 | 16)) {
                // Awake wherever the hero stands.
                int[] z = (int[]) GameDriver.get(a, "zone");
                // zone holds two lower bounds then two upper bounds, widened here to the whole
                // map.
                z[0] = z[1] = 0;
                z[2] = z[3] = Short.MAX_VALUE;
                return inFront(a);
            }
        }
        throw new AssertionError("an enemy in the level");
    }

    private Object inFront(Object a) throws Exception {
        // Sixteen pixels along facing: right of the hero for facing 1, left for -1, on the same y.
        put(a, "posX", num(hero, "posX") + 16 * num(hero, "facing"));
        put(a, "posY", num(hero, "posY"));
        return a;
    }

    private int wall(int c, int r) throws Exception {
        // Layer 2 at column c and row r; the last argument true takes cells, not pixels, and -1
        // means no wall, as getTileAtAndCollision checks.
        return (Integer) g.call("getTileAt", c, r, 2, false, true);
    }

    /** {col, row} of a wall cell with three free cells to its left. */
    private int[] wallWithRoomLeft() throws Exception {
        // Starting at column 3 keeps c - 3 inside the map.
        for (int r = 1; r < g.num("mapRows"); r++) {
            for (int c = 3; c < g.num("mapCols"); c++) {
                if (wall(c, r) >= 0 && wall(c - 1, r) < 0 && wall(c - 2, r) < 0 && wall(c - 3, r) < 0) {
                    return new int[] {c, r};
                }
            }
        }
        throw new AssertionError("a wall");
    }

    /** The pause overlay stops the level's updates; tests then run frames with updateGame. */
    private void pause(boolean on) throws Exception {
        g.set("pauseOverlayOpen", Boolean.valueOf(on));
        // Gives the game loop time to see the flag before the test acts on the level.
        Thread.sleep(100);
    }

    private static int rgb(Image i, int x, int y) {
        int[] p = new int[1];
        i.getRGB(p, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so colors compare as 0xRRGGBB.
        return p[0] & 0xffffff;
    }

    private Player track() throws Exception {
        // musicTrack indexes soundPlayers; the menu test treats a negative value as no track
        // chosen.
        return (Player) ((Object[]) g.get("soundPlayers"))[g.num("musicTrack")];
    }

    @Test
    public void levelShowsHudHeroWalksUntilAWallAndTheCameraFollows() throws Exception {
        assertEquals(0, num(hero, "kind"));
        put(hero, "invul", 100000);
        // HUD: power, HP and MP bars and the quick-slot labels, drawn without the actors.
        put(hero, "power", 50);
        // One frame painted into a 176×208 image with drawCount 0, so no actor is drawn, and
        // drawCount is restored before the level runs again.
        pause(true);
        int drawn = g.num("drawCount");
        g.set("drawCount", 0);
        Image screen = Image.createImage(176, 208);
        g.call("paint", screen.getGraphics());
        g.set("drawCount", drawn);
        pause(false);
        // Each point must carry its bar's fixed color, and (2,23) must match the top-left pixel of
        // image 24 as the game loads it.
        assertEquals(0x00ccff, rgb(screen, 2, 2));
        assertEquals(0xff0000, rgb(screen, 5, 34));
        assertEquals(0x0000ff, rgb(screen, 101, 34));
        assertEquals(rgb((Image) g.call("loadImage", 24), 0, 0), rgb(screen, 2, 23));
        // Walks right and stops with its 12-pixel foot box just left of the wall.
        int[] w = wallWithRoomLeft();
        int tw = g.num("tileW"), th = g.num("tileH");
        // Starts two cells left of the wall cell, at a cell center.
        put(hero, "posX", (w[0] - 2) * tw + tw / 2);
        put(hero, "posY", w[1] * th + th / 2);
        GameDriver.hold(GameDriver.RIGHT, 800);
        // For a tile width of 16 and the wall in column 10 the stop is 154, where the box's right
        // edge x+5 is pixel 159, the last one before the wall.
        assertEquals(w[0] * tw - 6, num(hero, "posX"));
        // A short LEFT hold shows the hero is not stuck against the wall.
        GameDriver.hold(GameDriver.LEFT, 200);
        assertTrue(num(hero, "posX") < w[0] * tw - 6);
        // The camera keeps the hero in view, inside the map.
        Object view = g.get("camera");
        int[] xs = new int[2];
        for (int i = 0; i < 2; i++) {
            // First next to the right edge of the map, then at column 1, each followed by a wait
            // for the camera.
            put(hero, "posX", i == 0 ? (g.num("mapCols") - 2) * tw + tw / 2 : tw + tw / 2);
            Thread.sleep(500);
            int x = xs[i] = (Integer) invoke(view, "getX");
            int y = (Integer) invoke(view, "getY");
            assertTrue(x >= 0 && x + 176 <= g.num("mapCols") * tw && y >= 0 && y + 208 <= g.num("mapRows") * th);
            assertTrue(num(hero, "posX") - x > 0 && num(hero, "posX") - x < 176);
            assertTrue(num(hero, "posY") - y > 0 && num(hero, "posY") - y <= 208);
        }
        // The view of the right-hand position must lie further right.
        assertTrue(xs[0] > xs[1]);
    }

    @Test
    public void attackKillsAnEnemyForExpAndMoneyAndItIsRemoved() throws Exception {
        put(hero, "invul", 100000);
        final Object e = enemyInFront();
        // One hit must kill: hp 1, with 10 exp and 7 money to hand over.
        put(e, "hp", 1);
        put(e, "exp", 10);
        put(e, "money", 7);
        int money = num(hero, "money"), exp = num(hero, "exp"), level = num(hero, "level");
        g.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> flag(e, 4), 2000));
        assertEquals(money + 7, num(hero, "money"));
        // Ten exp may complete a level, so either exp grew by 10 or the level rose.
        assertTrue(num(hero, "exp") == exp + 10 || num(hero, "level") > level);
        // Flag 64 a moment later: a scene actor stays in its slot as state 28, a spawned one leaves.
        assertTrue(GameDriver.waitFor(() -> num(e, "slot") < 0 || num(e, "state") == 28, 3000));
        // No drawn entry may still be the dead actor.
        for (int i = 0; i < g.num("drawCount"); i++) {
            assertNotSame(e, at("drawList", i));
        }
    }

    @Test
    public void heroTakesDamageDiesDeclinesReviveGameOverTitle() throws Exception {
        Object e = enemyInFront();
        final int hp = num(hero, "maxHp");
        put(hero, "hp", hp);
        // At full hp, the enemy in front must hit within 5 s.
        assertTrue("an enemy hits", GameDriver.waitFor(() -> num(hero, "hp") < hp, 5000));
        put(hero, "hp", 1);
        // Placed in front again, as the enemy may have moved since the hit.
        inFront(e);
        final Display display = Display.getDisplay(g.midlet);
        final Object dialog = g.get("dialog");
        // Death shows the dialog as the display's screen, and the hero then has flag 4 and action
        // 19, as a killed enemy does below.
        assertTrue("the revive offer", GameDriver.waitFor(() -> display.getCurrent() == dialog, 8000));
        assertEquals(5, num(dialog, "result"));
        assertTrue(flag(hero, 4));
        assertEquals(19, num(hero, "currentAction"));
        // Declining leads to state 34 with the level inactive and the game-over track started;
        // FIRE then goes to the title.
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(34));
        assertEquals(Boolean.FALSE, g.get("active"));
        assertEquals("game-over music", Player.STARTED, track().getState());
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(4));
    }

    @Test
    public void softKeysMenuPauseMusicAndBackToTheTitle() throws Exception {
        // Starts track 0 when musicTrack is negative, so the pause check has music to stop.
        if (g.num("musicTrack") < 0 || track().getState() != Player.STARTED) {
            g.call("playSound", Math.max(0, g.num("musicTrack")), -1);
        }
        final Player music = track();
        assertEquals(Player.STARTED, music.getState());
        // The right soft key opens the pause overlay and stops the music; a second press closes it
        // and the music starts again.
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.TRUE, g.get("pauseOverlayOpen"));
        assertTrue(music.getState() != Player.STARTED);
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, g.get("pauseOverlayOpen"));
        assertTrue(GameDriver.waitFor(() -> music.getState() == Player.STARTED, 2000));
        g.press(GameDriver.SOFT_LEFT);
        assertTrue(g.waitForState(20));
        // Menu entry 0 returns to the same level with the same hero object.
        g.set("mainMenuCursor", 0);
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(10));
        assertSame(hero, g.hero());
        // 返回菜单 frees the level; a second new game starts a fresh one.
        g.press(GameDriver.SOFT_LEFT);
        assertTrue(g.waitForState(20));
        g.set("mainMenuCursor", 1);
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(4));
        // Back at the title the camera and map are released.
        assertNull(g.get("camera"));
        assertNull(g.get("mapTiles"));
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(10));
        Object fresh = g.hero();
        assertNotSame(hero, fresh);
        assertEquals(num(fresh, "maxHp"), num(fresh, "hp"));
    }

    @Test
    public void getTileAtAndCollision() throws Exception {
        int tw = g.num("tileW"), th = g.num("tileH"), cols = g.num("mapCols"), rows = g.num("mapRows");
        short[][][] tiles = (short[][][]) g.get("mapTiles");
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Layer 2 stores tile + 1 with 0 for none, so the cell form returns the stored
                // value minus 1; the pixel form at a cell's top-right pixel gives the same tile.
                assertEquals(tiles[2][r][c] - 1, wall(c, r));
                assertEquals(wall(c, r), g.call("getTileAt", c * tw + tw - 1, r * th, 2, false, false));
            }
        }
        // Outside the map on either side gives -1, in pixels and in cells.
        assertEquals(-1, g.call("getTileAt", -tw, 5, 2, false, false));
        assertEquals(-1, g.call("getTileAt", cols * tw, 5, 2, false, false));
        assertEquals(-1, wall(cols, 0));
        // The foot box (x-6..x+5, y-4..y) must be inside the map and off the walls.
        Class<?> p2 = g.type("Player2");
        int[] w = wallWithRoomLeft();
        // x is the walk test's stop point: free there, blocked one pixel right where x+5 reaches
        // the wall, and blocked at x 5 where x-6 is -1, outside the map.
        int x = w[0] * tw - 6, y = w[1] * th + th / 2;
        assertEquals(true, GameDriver.call((Object) null, p2, "free", x, y));
        assertEquals(false, GameDriver.call((Object) null, p2, "free", x + 1, y));
        assertEquals(false, GameDriver.call((Object) null, p2, "free", 5, y));
    }

    @Test
    public void damageDeathExpAndLevelUp() throws Exception {
        pause(true);
        try {
            Object e = enemyInFront();
            put(e, "hp", 30);
            put(e, "def", 10);
            // Against def 10 a hurt of 12 takes hp from 30 to 23 and sets action 1; a hurt of 2
            // still takes 1.
            invoke(e, "hurt", hero, 12);
            assertEquals(23, num(e, "hp"));
            assertEquals(1, num(e, "currentAction"));
            invoke(e, "hurt", hero, 2);
            assertEquals("at least 1", 22, num(e, "hp"));
            // Level 1 with 40 exp, plus 15 from the kill, makes 55: level 2 with 5 left over.
            put(hero, "level", 1);
            put(hero, "exp", 40);
            put(hero, "hp", 1);
            int money = num(hero, "money"), maxHp = num(hero, "maxHp"), atk = num(hero, "atk");
            put(e, "exp", 15);
            put(e, "money", 9);
            invoke(e, "hurt", hero, 100);
            assertEquals(0, num(e, "hp"));
            assertTrue(flag(e, 4));
            assertEquals(19, num(e, "currentAction"));
            assertEquals(money + 9, num(hero, "money"));
            assertEquals("50 exp per level", 2, num(hero, "level"));
            assertEquals(5, num(hero, "exp"));
            assertTrue(num(hero, "maxHp") > maxHp && num(hero, "atk") > atk);
            // The level up raises maxHp and atk and fills hp from 1 to the new maximum.
            assertEquals("healed", num(hero, "maxHp"), num(hero, "hp"));
        } finally {
            pause(false);
        }
    }

    @Test
    public void actorPoolSpawnsAndRemovesInOrder() throws Exception {
        put(hero, "invul", 100000);
        // Lets the level run a few frames before pausing it.
        Thread.sleep(300);
        pause(true);
        try {
            int n = g.num("activeCount");
            Object[] fx = new Object[3];
            for (int i = 0; i < 3; i++) {
                // Three actors of type 22 are spawned; the count is checked after the next
                // updateGame.
                fx[i] = g.call("spawnActor", 22, 0);
            }
            g.call("updateGame");
            assertEquals(n + 3, g.num("activeCount"));
            List<Object> before = new ArrayList<Object>();
            for (int i = 0; i < n + 3; i++) {
                before.add(at("actors", i));
            }
            assertTrue(before.containsAll(Arrays.asList(fx)));
            // Flag 64 on the middle one removes it in the next frame: the count drops by one, its
            // slot becomes -1, and the rest keep their order with slot equal to index.
            invoke(fx[1], "setFlag", 64, true);
            g.call("updateGame");
            before.remove(fx[1]);
            assertEquals(n + 2, g.num("activeCount"));
            assertEquals(-1, num(fx[1], "slot"));
            for (int i = 0; i < n + 2; i++) {
                assertSame(before.get(i), at("actors", i));
                assertEquals(i, num(at("actors", i), "slot"));
            }
        } finally {
            pause(false);
        }
    }

    @Test
    public void drawOrderFollowsDepthTimesScale() throws Exception {
        Class<?> p2 = g.type("Player2");
        int[][] ds = {{50, 1}, {10, 1}, {30, 2}, {20, 1}, {50, 1}, {0, 1}};
        Object arr = Array.newInstance(p2, ds.length);
        for (int i = 0; i < ds.length; i++) {
            Object a = p2.newInstance();
            put(a, "depth", ds[i][0]);
            put(a, "depthScale", ds[i][1]);
            Array.set(arr, i, a);
        }
        Object[] o = ((Object[]) arr).clone();
        // Sorts the first five by depth × depthScale: 50, 10, 60, 20, 50 become 10, 20, 50, 50,
        // 60, and o[0] stays ahead of o[4], so equal keys keep their order.
        g.call("sortByDepth", arr, 5);
        // 10, 20, 50, 50 (in their first order), 60; the sixth is outside the count.
        assertArrayEquals(new Object[] {o[1], o[3], o[0], o[4], o[2], o[5]}, (Object[]) arr);
    }
}
