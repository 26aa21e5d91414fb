/*
 * Drives the game's SMS purchase offers by reflection. Each test brings up an offer by setting a
 * field or pressing keys, then answer() waits for the offer's dialog to become the current
 * Displayable, sets the static SmsSender.paid to choose the outcome and presses a soft key. The
 * assertions then check money, held counts and the purchase flags. The FLAGS and OFF arrays are
 * used together: tests that buy something write OFF back at their end, and purchaseFlagsRoundTrip
 * saves and reloads every flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.num;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The SMS offers and the purchase flags; a test buys by setting SmsSender.paid. */
public class OffersTest {
    /**
     * Each index of FLAGS, OFF and the on array in purchaseFlagsRoundTrip refers to the same
     * field, so the three arrays must keep the same order and length.
     */
    private static final String[] FLAGS = {"upgradeBought", "bonusA", "bonusB2", "bonusC", "bonusD2", "bonusE",
        "bonusCount", "bonusLevel", "bonusChoice"};
    /**
     * Every flag cleared, each boxed as the type its field takes; the last entry is a byte, not an
     * int.
     */
    private static final Object[] OFF = {false, false, false, false, false, false, 0, 0, (byte) 0};
    private final GameDriver g;

    public OffersTest() throws Exception {
        g = GameDriver.newGame();
    }

    /**
     * values must have at least FLAGS.length entries; entry i is written into the field named
     * FLAGS[i].
     */
    private void setFlags(Object[] values) throws Exception {
        for (int i = 0; i < FLAGS.length; i++) {
            g.set(FLAGS[i], values[i]);
        }
    }

    /** Answers the offer shown: OK with billing paid, or back. */
    private void answer(boolean buy) throws Exception {
        Display display = Display.getDisplay(g.midlet);
        Object dialog = g.get("dialog");
        // Offers can open after the triggering press or field change has returned, so the test
        // polls for up to 5 seconds instead of checking once.
        assertTrue("the offer shows", GameDriver.waitFor(() -> display.getCurrent() == dialog, 5000));
        assertTrue("with its text", ((String[]) GameDriver.get(dialog, "lines")).length > 1);
        // The field is static, hence the null target; it must be set before the key press that
        // answers the offer.
        Field paid = GameDriver.field(g.type("SmsSender"), "paid");
        paid.set(null, buy);
        try {
            // SOFT_LEFT is the OK answer and SOFT_RIGHT is back.
            g.press(buy ? GameDriver.SOFT_LEFT : GameDriver.SOFT_RIGHT);
            // Billed once the game is shown again, or the next offer has begun.
            assertTrue(GameDriver.waitFor(() -> display.getCurrent() != dialog
                    || (Integer) GameDriver.get(dialog, "answer") == 0, 5000));
        } finally {
            // Reset even when an assertion above fails, so later offers are not bought by
            // accident.
            paid.set(null, false);
        }
        // A short pause before the caller's next press or assertion.
        Thread.sleep(300);
    }

    /** Overlay entry i: 购买金钱, 购买混天符, 双倍经验. */
    private void overlay(int i) throws Exception {
        // The first SOFT_RIGHT opens the overlay; menuIndex is then set directly instead of moving
        // a cursor, and FIRE picks that entry.
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(true, g.get("pauseOverlayOpen"));
        g.set("menuIndex", i);
        g.press(GameDriver.FIRE);
    }

    @Test
    public void pauseOverlayOffersDeclineOrGiveTheirGoods() throws Exception {
        // Opens the overlay and paints one 176x208 frame; a non-black pixel at (2, 2) shows that
        // the level is still drawn behind it.
        g.press(GameDriver.SOFT_RIGHT);
        Image screen = Image.createImage(176, 208);
        g.call("paint", screen.getGraphics());
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, 2, 2, 1, 1);
        assertTrue("level behind", (p[0] & 0xffffff) != 0);
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(false, g.get("pauseOverlayOpen"));
        int money = num(g.hero(), "money");
        // Declining each of the three offers closes the overlay and leaves money, item 146 and
        // upgradeBought unchanged.
        for (int i = 0; i < 3; i++) {
            overlay(i);
            answer(false);
            assertEquals(false, g.get("pauseOverlayOpen"));
        }
        assertEquals(money, num(g.hero(), "money"));
        assertEquals(0, g.held(146));
        assertEquals(false, g.get("upgradeBought"));
        // Buying entry 0 adds exactly 12000 money, and hasSavedGame must turn true within 3
        // seconds.
        overlay(0);
        answer(true);
        assertEquals(money + 12000, num(g.hero(), "money"));
        assertTrue("saved at once", GameDriver.waitFor(() -> Boolean.TRUE.equals(g.call("hasSavedGame")), 3000));
        overlay(1);
        answer(true);
        assertEquals(5, g.held(146));
        overlay(2);
        answer(true);
        assertEquals(true, g.get("upgradeBought"));
        // Once upgradeBought is set, entry 2 brings no offer: the overlay stays open until
        // SOFT_RIGHT closes it.
        overlay(2);
        assertEquals(true, g.get("pauseOverlayOpen"));
        g.press(GameDriver.SOFT_RIGHT);
        setFlags(OFF);
    }

    @Test
    public void composeCharmPromptDeclinesBackToTheQuestionOrSellsFive() throws Exception {
        ShopTest.openShop(g);
        ShopTest.openList(g, 2);
        g.set("choice", (byte) 0);
        // A declined overlay 购买混天符 (offer 1 too) sets it.
        g.set("useCharmPromptOpen", false);
        // Three FIRE presses in compose list entry 0 reach the composeStep question; the next FIRE
        // brings the offer.
        g.press(GameDriver.FIRE, 3);
        assertEquals("是否购买混天符", true, g.get("composeStep"));
        g.press(GameDriver.FIRE);
        answer(false);
        // A declined offer goes back to the charm question with composeStep cleared; two more FIRE
        // presses bring the offer again.
        assertEquals(true, g.get("useCharmPromptOpen"));
        assertEquals(false, g.get("composeStep"));
        g.press(GameDriver.FIRE, 2);
        answer(true);
        assertEquals(5, g.held(146));
    }

    @Test
    public void reviveThenThreeLevelsOrGameOver() throws Exception {
        Object hero = g.hero();
        int level = (Integer) GameDriver.get(hero, "level");
        // Setting active brings the first offer; buying two in a row clears active, gives 13 of
        // item 17 and raises the hero's level by 3.
        g.set("active", true);
        answer(true);
        answer(true);
        assertEquals(false, g.get("active"));
        assertEquals(13, g.held(17));
        assertEquals(level + 3, GameDriver.get(hero, "level"));
        g.set("active", true);
        answer(true);
        // Buying the first offer and declining the second leaves the level where it was.
        answer(false);
        assertEquals(level + 3, GameDriver.get(hero, "level"));
        g.set("active", true);
        answer(false);
        // Declining the first offer leads to state 34.
        assertTrue(g.waitForState(34));
    }

    @Test
    public void unlockDeclinedLeavesLevelFourAndThreeSmsUnlockIt() throws Exception {
        g.set("levelId", 4);
        // A declined offer at levelId 4 moves the game to levelId 6 and state 10.
        answer(false);
        assertTrue(GameDriver.waitFor(() -> (Integer) g.get("levelId") == 6, 3000));
        assertTrue(g.waitForState(10));
        g.set("levelId", 4);
        // Bought, it sets bonusChoice to 3 and, within 3 seconds, bonusA; the flags and levelId 6
        // are then restored.
        answer(true);
        assertEquals((byte) 3, g.get("bonusChoice"));
        assertTrue(GameDriver.waitFor(() -> Boolean.TRUE.equals(g.get("bonusA")), 3000));
        setFlags(OFF);
        g.set("levelId", 6);
    }

    @Test
    public void bossAidDeclinedOrBought() throws Exception {
        // bonusLevel 2 brings the offer: declined it becomes 0; bought it becomes 1 and sets
        // bonusD2.
        g.set("bonusLevel", 2);
        answer(false);
        assertEquals(0, g.get("bonusLevel"));
        g.set("bonusLevel", 2);
        answer(true);
        assertEquals(1, g.get("bonusLevel"));
        assertEquals(true, g.get("bonusD2"));
        setFlags(OFF);
    }

    @Test
    public void purchaseFlagsRoundTrip() throws Exception {
        // Mixes true and false values and non-zero counts so that a swapped or skipped field would
        // show up after loadFlags.
        Object[] on = {true, false, true, false, true, true, 7, 1, (byte) 3};
        setFlags(on);
        g.call("saveFlags");
        setFlags(OFF);
        g.call("loadFlags");
        for (int i = 0; i < FLAGS.length; i++) {
            assertEquals(FLAGS[i], on[i], g.get(FLAGS[i]));
        }
        // Saves the cleared flags again so that the stored flags are off for later tests.
        setFlags(OFF);
        g.call("saveFlags");
    }
}
