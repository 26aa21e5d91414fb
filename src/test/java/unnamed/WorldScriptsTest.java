/*
 * Tests drive one new game per test through GameDriver: the @Before method starts the game and
 * reads the hero, each test finds an actor by its kind, moves the hero next to it by writing posX,
 * posY and facing, presses keys, and then polls game fields until they change or eight seconds
 * pass. The fields g and hero are shared by the helpers, and hero must be read again after any
 * level change or reload, because the game then holds a different hero object. SMS offers are
 * answered through decline, which checks the offer id and refuses it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.invoke;
import static unnamed.GameDriver.num;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The world's scripted actors of a new game (level 6), found by kind and walked up to by setting
 * the hero's position: talker, shopkeeper, teacher, save point, doors, guide, boss, mini-map.
 */
public class WorldScriptsTest {
    /**
     * Values of the actors' kind field; actor() matches on them and nothing else.
     */
    private static final int BOSS = 3, TALKER = 4, SHOP = 5, TEACHER = 6, SAVE = 7, DOOR = 8, GUIDE = 9;
    private GameDriver g;
    private Object hero;

    @Before
    public void newGame() throws Exception {
        g = GameDriver.newGame();
        hero = g.hero();
    }

    /** The nth actor of that kind in the level. */
    private Object actor(int kind, int nth) throws Exception {
        // Only the first activeCount slots of the actors array are scanned.
        for (int i = 0; i < g.num("activeCount"); i++) {
            Object a = Array.get(g.get("actors"), i);
            // Because of the &&, nth counts down only on a match: with nth 1, the first match
            // compares 1 and leaves 0, and the second match compares 0 and is returned.
            if (num(a, "kind") == kind && nth-- == 0) {
                return a;
            }
        }
        // Fewer than nth+1 actors of that kind fail the test here.
        throw new AssertionError("an actor of kind " + kind);
    }

    private Object actor(int kind) throws Exception {
        return actor(kind, 0);
    }

    /** The hero stands dx to the left of the actor, facing it. */
    private Object stand(Object a, int dx) throws Exception {
        // A dx of 0 puts the hero on the actor itself, which is how the door tests step through
        // doors.
        GameDriver.set(hero, "posX", num(a, "posX") - dx);
        GameDriver.set(hero, "posY", num(a, "posY"));
        GameDriver.set(hero, "facing", 1);
        // Gives the game's own thread time to see the new position before the caller presses a key
        // or reads state.
        Thread.sleep(100);
        return a;
    }

    private Object stand(int kind, int dx) throws Exception {
        return stand(actor(kind), dx);
    }

    private Object talkTo(int kind) throws Exception {
        Object a = stand(kind, 16);
        g.press(GameDriver.FIRE);
        return a;
    }

    private boolean until(GameDriver.Condition c) throws Exception {
        // GameDriver.waitFor returns false on timeout, so every caller wraps this in assertTrue.
        return GameDriver.waitFor(c, 8000);
    }

    private Object tutorial(String f) throws Exception {
        // Tutorial state lives in static fields of the Player2 class, not in the hero object.
        return g.staticOf("Player2", f);
    }

    private Object deck(int slot) throws Exception {
        return invoke(g.get("deck"), "get", slot);
    }

    /** Answers the SMS offer shown now (declined), then waits for the game. */
    private void decline(int offer) throws Exception {
        final Display display = Display.getDisplay(g.midlet);
        final Object dialog = g.get("dialog");
        assertTrue("offer " + offer, until(() -> display.getCurrent() == dialog));
        // The dialog's result field holds the id of the offer it shows, so each test can check
        // which offer appeared.
        assertEquals(offer, num(dialog, "result"));
        g.press(GameDriver.SOFT_RIGHT);
        // Waiting for the dialog to leave keeps later key presses from reaching it instead of the
        // game.
        assertTrue(until(() -> display.getCurrent() != dialog));
    }

    @Test
    public void talkerShowsItsLinesPageByPageWithPortraitsThenCloses() throws Exception {
        talkTo(TALKER);
        assertEquals(Boolean.TRUE, g.get("noticeShown"));
        assertEquals("老村长", g.get("speakerName"));
        assertFalse("portrait on the right", (Boolean) g.get("leftSide"));
        int lines = g.num("noticeLineCount");
        assertTrue(lines > 2);
        // OK turns the two-line pages; the last one finishes the notice and the next line follows.
        for (int page = 1; page < (lines + 1) / 2; page++) {
            g.press(GameDriver.FIRE);
            assertEquals(page, g.num("noticePage"));
        }
        g.press(GameDriver.FIRE);
        assertTrue(until(() -> "主角".equals(g.get("speakerName"))));
        assertTrue((Boolean) g.get("leftSide"));
        g.press(GameDriver.FIRE);
        assertTrue(until(() -> "老村长".equals(g.get("speakerName"))));
        g.press(GameDriver.FIRE);
        // After the last line the notice closes, the speaker is cleared, and noticeDone records
        // that it finished.
        assertTrue(until(() -> !(Boolean) g.get("noticeShown")));
        assertNull(g.get("speakerName"));
        assertEquals(Boolean.TRUE, g.get("noticeDone"));
        // A named speaker without a portrait (-1) shows none, not the last speaker's.
        g.call("showNotice", -1, "主角", "无");
        assertNull(g.get("noticePortrait"));
        // Closes the notice the check just opened.
        g.call("clearNotice");
    }

    @Test
    public void shopkeeperOpensTheShopWithPricedStock() throws Exception {
        talkTo(SHOP);
        assertTrue(g.waitForState(32));
        Object stock = g.get("shopStock");
        // The shop screen works on the same bag object as shopStock, not on a copy.
        assertSame(stock, g.get("activeBag"));
        assertEquals(12, num(stock, "count"));
        Object first = Array.get(GameDriver.get(stock, "items"), 0);
        assertEquals(17, num(first, "id"));
        assertEquals(30, num(first, "price"));
    }

    @Test
    public void teacherOpensTheSkillShopAtTheTop() throws Exception {
        // Starting from a non-zero selection makes the reset to the top visible.
        g.set("selectedIndex", 2);
        talkTo(TEACHER);
        assertTrue(g.waitForState(36));
        assertEquals(7, ((Object[]) g.get("skillOffers")).length);
        assertEquals(0, g.num("selectedIndex"));
        assertEquals(0, g.num("scrollOffset"));
    }

    @Test
    public void savePointMenuLeadsToTheMarketWhoseDoorLeadsBack() throws Exception {
        talkTo(SAVE);
        assertTrue(g.waitForState(33));
        assertEquals(1, g.num("saveStep"));
        // Saved so the return trip can be checked against the spot where the hero left level 6.
        final int x = num(hero, "posX"), y = num(hero, "posY");
        // Two DOWN presses and FIRE choose the third menu entry, which leads to level 87.
        g.press(GameDriver.DOWN, 2);
        g.press(GameDriver.FIRE);
        assertTrue(until(() -> g.num("levelId") == 87 && g.waitForState(10)));
        hero = g.hero();
        // Fails unless level 87 holds a shopkeeper.
        actor(SHOP);
        stand(DOOR, 0);
        assertTrue(until(() -> g.num("levelId") == 6 && g.waitForState(10)));
        hero = g.hero();
        // The door back restores the hero to the position recorded before the trip.
        assertEquals(x, num(hero, "posX"));
        assertEquals(y, num(hero, "posY"));
    }

    @Test
    public void doorFadesOutThenTheNextLevelFadesInWithItsMusicAndStory() throws Exception {
        assertEquals("the level's music", 1, g.num("musicTrack"));
        stand(DOOR, 0);
        // The fade starts at once when the hero steps on the door.
        assertEquals("fading out: odd", 1, g.num("fadeMode"));
        assertEquals(Boolean.TRUE, g.get("fadeRunning"));
        assertTrue(until(() -> g.num("levelId") == 7 && g.waitForState(10)));
        assertEquals("faded in: even", 2, g.num("fadeMode"));
        assertEquals(0, g.num("fadeStep"));
        assertEquals("the boss level's music", 3, g.num("musicTrack"));
        assertEquals("the story, once a game", Boolean.TRUE, g.get("scrollTextActive"));
        // The boss test sets this same flag itself before its own change to level 7.
        assertEquals(1, ((short[]) g.get("flags"))[100]);
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, g.get("scrollTextActive"));
        // The way to level 4: its unlock offer declined takes the player back out.
        hero = g.hero();
        // The second door of level 7 leads to level 4.
        stand(actor(DOOR, 1), 0);
        assertTrue(until(() -> g.num("levelId") == 4));
        // Offer 6 is the one shown on level 4; refusing it sends the game back to level 6.
        decline(6);
        assertTrue(until(() -> g.num("levelId") == 6 && g.waitForState(10)));
        // The fade steps: odd counts fadeStep up to 10 and stays black, even counts down to clear.
        Image screen = Image.createImage(176, 208);
        int[] p = new int[1];
        for (int d = 1; d <= 2; d++) {
            // d is 1 for fading out and 2 for fading in, matching the odd and even fadeMode seen
            // above.
            g.call("startFade", d);
            assertTrue(until(() -> (Boolean) g.get("fadeDone")));
            assertEquals(d == 1 ? 10 : 0, g.num("fadeStep"));
            g.call("paint", screen.getGraphics());
            // Samples one pixel at (88, 150) of the 176 by 208 screen.
            screen.getRGB(p, 0, 1, 88, 150, 1, 1);
            // Masking with 0xffffff ignores alpha; the pixel is black only after the fade out,
            // where fadeStep ends at 10.
            assertEquals(d == 1, (p[0] & 0xffffff) == 0);
        }
    }

    @Test
    public void bossAsksForAidOnceWhenUndyingAndFallsOnlyWithIt() throws Exception {
        ((short[]) g.get("flags"))[100] = 1;
        g.call("changeLevel", 7);
        assertTrue(until(() -> g.num("levelId") == 7 && g.waitForState(10)));
        hero = g.hero();
        // Keeps the hero's invul counter high for the whole test, whatever the boss does.
        GameDriver.set(hero, "invul", 100000);
        final Object boss = actor(BOSS);
        // Five hp with no aid leaves the boss at 1 after the hit, which is the undying case
        // checked below.
        GameDriver.set(boss, "hp", 5);
        stand(boss, 16);
        g.press(GameDriver.FIRE);
        decline(7);
        assertEquals(0, g.num("bonusLevel"));
        assertEquals("undying", 1, num(boss, "hp"));
        // Hit again: still undying, and not asked again.
        assertTrue(until(() -> num(boss, "invul") == 0));
        stand(boss, 16);
        g.press(GameDriver.FIRE);
        assertTrue(until(() -> num(boss, "invul") > 0));
        // Leaves time for a second offer to appear, so its absence below means something.
        Thread.sleep(300);
        assertEquals(1, num(boss, "hp"));
        assertEquals(0, g.num("bonusLevel"));
        assertTrue(Display.getDisplay(g.midlet).getCurrent() != g.get("dialog"));
        // With the aid bought, it falls.
        g.set("bonusLevel", 1);
        assertTrue(until(() -> num(boss, "invul") == 0));
        stand(boss, 16);
        g.press(GameDriver.FIRE);
        // Flag 4 set on the boss is taken here as the boss having fallen.
        assertTrue(until(() -> (Boolean) invoke(boss, "hasFlag", 4)));
        // Restores bonusLevel to the 0 it held before the aid was granted.
        g.set("bonusLevel", 0);
    }

    @Test
    public void tutorialStepsPassAsHandleInput2DecidesAndTheLastEndsIt() throws Exception {
        // Saved so the money granted by the tutorial steps can be checked.
        int money = num(hero, "money");
        talkTo(GUIDE);
        assertEquals(Boolean.TRUE, g.get("tickerVisible"));
        assertEquals(1, tutorial("stepType"));
        invoke(hero, "setAction", Integer.valueOf(0), Boolean.TRUE);
        g.press(GameDriver.FIRE);
        // While the ticker is shown FIRE still sets action 10, and the step does not pass.
        assertEquals("FIRE attacks under the ticker", 10, num(hero, "currentAction"));
        assertEquals(1, tutorial("stepType"));
        g.press(GameDriver.RIGHT);
        assertTrue(until(() -> tutorial("stepType").equals(0)));
        g.press(GameDriver.SOFT_LEFT);
        assertTrue(until(() -> tutorial("stepType").equals(3)));
        assertEquals(21, num(deck(0), "id"));
        // Key 1 uses deck slot 0, which held item 21; that passes step 3 to step 4.
        g.press('1');
        assertTrue("slot 0 emptied", until(() -> tutorial("stepType").equals(4)));
        assertEquals(g.type("Item"), deck(1).getClass());
        g.press('3');
        assertTrue("MP spent", until(() -> tutorial("stepType").equals(6)));
        assertEquals(money + 20, num(hero, "money"));
        g.press(GameDriver.LEFT);
        Thread.sleep(300);
        // LEFT is not the key step 6 waits for, so the step stays at 6.
        assertEquals("a key is blocked", 6, tutorial("stepType"));
        g.give(10);
        assertTrue("方解石 in the bag", until(() -> tutorial("stepType").equals(8)));
        assertEquals(money + 70, num(hero, "money"));
        g.give(9);
        // Step -2 ends the tutorial and hides the ticker.
        assertTrue("粗纸符_良 ends it", until(() -> tutorial("stepType").equals(-2)));
        assertEquals(Boolean.FALSE, g.get("tickerVisible"));
        talkTo(GUIDE);
        Thread.sleep(300);
        // Talking to the guide again does not restart a finished tutorial.
        assertEquals("once a game", Boolean.FALSE, g.get("tickerVisible"));
    }

    @Test
    public void tutorialSkippedAtTheKeyStepSavesAndStartsTheLevelAgain() throws Exception {
        talkTo(GUIDE);
        g.press(GameDriver.RIGHT);
        assertTrue(until(() -> tutorial("stepType").equals(0)));
        final Object before = hero;
        // SOFT_RIGHT at step 0 skips the tutorial: the game saves and the level starts again with
        // a new hero object.
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(until(() -> g.hero() != before && g.waitForState(10)));
        assertEquals(6, g.num("levelId"));
        assertEquals(Boolean.FALSE, g.get("tickerVisible"));
        assertEquals(Boolean.TRUE, g.call("hasSavedGame"));
        hero = g.hero();
        talkTo(GUIDE);
        Thread.sleep(300);
        assertEquals(Boolean.FALSE, g.get("tickerVisible"));
    }

    @Test
    public void tutorialKeyStepPassesWhateverCountTheShopLeft() throws Exception {
        talkTo(SHOP);
        assertTrue(g.waitForState(32));
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(10));
        // The shop counts 10 ticks to hide the ticker; left in between, the count stays.
        g.set("tickerHideTimer", 5);
        talkTo(GUIDE);
        g.press(GameDriver.RIGHT);
        assertTrue(until(() -> tutorial("stepType").equals(0)));
    }

    @Test
    public void heroDeadUnderTheTickerGameOverTakesAKeyAndANewGameTeachesAgain() throws Exception {
        talkTo(GUIDE);
        g.press(GameDriver.RIGHT);
        assertTrue(until(() -> tutorial("stepType").equals(0)));
        g.press(GameDriver.SOFT_LEFT);
        assertTrue(until(() -> tutorial("stepType").equals(3)));
        // Zero hp leads to offer 5, then state 34, where FIRE gives state 4.
        GameDriver.set(hero, "hp", 0);
        decline(5);
        assertTrue(g.waitForState(34));
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(4));
        // A new game resets the Player2 tutorial state, so the guide starts again at step 1.
        newGame();
        talkTo(GUIDE);
        assertEquals(Boolean.TRUE, g.get("tickerVisible"));
        assertEquals(1, tutorial("stepType"));
    }

    @Test
    public void miniMapRevealsTheCellsTheHeroWalkedAndMarksHisCell() throws Exception {
        // Keeps the live array of the first layer, so until() below sees cells revealed after this
        // line.
        boolean[][] seen = ((boolean[][][]) g.get("miniMapRevealed"))[0];
        // Pixels per mini-map cell: for example, 40 map columns of 16-pixel tiles over 10 mini-map
        // columns gives 64.
        int cw = g.num("mapCols") * g.num("tileW") / g.num("miniMapCols");
        int ch = g.num("mapRows") * g.num("tileH") / g.num("miniMapRows");
        int c = num(hero, "posX") / cw, r = num(hero, "posY") / ch;
        assertTrue(seen[r][c]);
        // The cell three rows down and four columns right is unvisited at the start of a new game.
        assertFalse(seen[r + 3][c + 4]);
        // Centres the hero in that cell, so rounding cannot put him in a neighbour.
        GameDriver.set(hero, "posX", (c + 4) * cw + cw / 2);
        GameDriver.set(hero, "posY", (r + 3) * ch + ch / 2);
        assertTrue(until(() -> seen[r + 3][c + 4]));
        // SOFT_LEFT gives state 20, and DOWN three times then FIRE opens the map view, state 37.
        g.press(GameDriver.SOFT_LEFT);
        assertTrue(g.waitForState(20));
        g.press(GameDriver.DOWN, 3);
        g.press(GameDriver.FIRE);
        assertTrue(g.waitForState(37));
        Image screen = Image.createImage(176, 208);
        g.call("paint", screen.getGraphics());
        int[] p = new int[3];
        // Cells are drawn 16 pixels apart from (62, 78), and +8 samples a cell's centre: for c =
        // 2, x is 62 + 32 + 8 = 102.
        screen.getRGB(p, 0, 1, 62 + 16 * c + 8, 78 + 16 * r + 8, 1, 1);
        screen.getRGB(p, 1, 1, 62 + 16 * (c + 4) + 8, 78 + 16 * (r + 3) + 8, 1, 1);
        screen.getRGB(p, 2, 1, 62 + 16 * (c + 4) + 8, 78 + 16 * r + 8, 1, 1);
        assertEquals("a revealed floor cell", 0x50a050, p[0] & 0xffffff);
        assertEquals("the hero's cell", 0xffe000, p[1] & 0xffffff);
        // A cell the hero never entered is drawn black.
        assertEquals("not visited", 0, p[2] & 0xffffff);
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(20));
    }
}
