/*
 * Tests the item shop (state 32) and skill shop (state 36) by calling the same entry methods a
 * shopkeeper and a teacher use, then pressing keys and checking money, held counts, tradeQuantity
 * and message. openShop and openList are static so that OffersTest can reach the compose list the
 * same way. moneyAt paints one frame and samples a single pixel to tell whether the money digits
 * are drawn at a given row. Each test starts from a new game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.invoke;
import static unnamed.GameDriver.num;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Shop 32 and skill shop 36, opened as a shopkeeper and a teacher do. */
public class ShopTest {
    private final GameDriver g;

    public ShopTest() throws Exception {
        g = GameDriver.newGame();
    }

    private void setMoney(int m) throws Exception {
        GameDriver.set(g.hero(), "money", m);
    }

    /** A shopkeeper's shop: items 0 (price 100) and 17. */
    static Object openShop(GameDriver g) throws Exception {
        // A new ItemBag becomes the shop's stock; it is returned so the buy test can check that
        // the shop is showing it.
        Object stock = g.type("ItemBag").newInstance();
        invoke(stock, "addItem", 0);
        invoke(stock, "addItem", 17);
        g.call("openShopWith", stock);
        assertTrue(g.waitForState(32));
        // A short pause after state 32 is reached and before the first key press.
        Thread.sleep(300);
        return stock;
    }

    /** From the shop menu into list n: 买, 卖, 合成. */
    static void openList(GameDriver g, int n) throws Exception {
        g.press(GameDriver.DOWN, n);
        g.press(GameDriver.FIRE);
        // Entry n leads to shopScreen n + 1, so 0 opens screen 1; the test waits up to 2 seconds
        // for the switch.
        assertTrue(GameDriver.waitFor(() -> (Integer) g.get("shopScreen") == n + 1, 2000));
        Thread.sleep(300);
    }

    /** Whether money digits (image 44) are painted at y. */
    private boolean moneyAt(int y) throws Exception {
        Image screen = Image.createImage(176, 208);
        g.call("paint", screen.getGraphics());
        int[] p = new int[1];
        // Samples x = 81 + 2 * gap on row y; only the exact colour 0x6a723f counts, so any change
        // to the digit image or its position breaks this check.
        screen.getRGB(p, 0, 1, 81 + 2 * (Integer) g.get("gap"), y, 1, 1);
        return (p[0] & 0xffffff) == 0x6a723f;
    }

    @Test
    public void buyPicksAQuantityWithHeldKeysAndNeedsTheMoney() throws Exception {
        Object stock = openShop(g);
        openList(g, 0);
        assertSame(stock, g.get("activeBag"));
        assertTrue(moneyAt(166));
        // FIRE picks item 0; a single UP and then holding UP for a second must repeat the key to
        // get past 5.
        g.press(GameDriver.FIRE);
        g.press(GameDriver.UP);
        GameDriver.hold(GameDriver.UP, 1000);
        assertTrue((Integer) g.get("tradeQuantity") > 5);
        g.set("tradeQuantity", 98);
        // From 98, two UP presses stop at 99.
        g.press(GameDriver.UP, 2);
        assertEquals(99, g.get("tradeQuantity"));
        g.set("tradeQuantity", 20);
        // Holding DOWN from 20 stops at 1 rather than going to 0.
        GameDriver.hold(GameDriver.DOWN, 1500);
        assertEquals(1, g.get("tradeQuantity"));
        setMoney(250);
        g.set("tradeQuantity", 3);
        // 3 at price 100 costs 300, more than 250, so the message appears and the money is
        // unchanged; FIRE then dismisses it.
        g.press(GameDriver.FIRE);
        assertEquals("金钱不足", g.get("message"));
        assertEquals(250, num(g.hero(), "money"));
        g.press(GameDriver.FIRE);
        g.set("tradeQuantity", 2);
        // 2 at 100 costs 200, leaving 250 - 200 = 50.
        g.press(GameDriver.FIRE);
        assertEquals(50, num(g.hero(), "money"));
        assertEquals(2, g.held(0));
    }

    @Test
    public void sellPaysHalfUpToTheCountHeldAndUnequipsWhatIsSoldOut() throws Exception {
        // Two of item 0, one of them equipped in slot 0, so that selling both must also clear the
        // slot.
        g.give(0, 0);
        Object inv = g.get("inventory");
        Object sword = invoke(inv, "find", 0);
        GameDriver.set(sword, "equipped", true);
        Object[] slots = (Object[]) GameDriver.get(g.get("equipSlots"), "items");
        slots[0] = sword;
        openShop(g);
        setMoney(0);
        openList(g, 1);
        g.press(GameDriver.DOWN, 2);
        g.press(GameDriver.FIRE);
        // Three UP presses stop at 2, the number held.
        g.press(GameDriver.UP, 3);
        assertEquals("held", 2, g.get("tradeQuantity"));
        g.press(GameDriver.FIRE);
        // Half the price for each item sold: 2 * 100 / 2 = 100; the slot's item then has id -1.
        assertEquals(100, num(g.hero(), "money"));
        assertEquals(0, g.held(0));
        assertEquals(-1, GameDriver.get(slots[0], "id"));
        // 3 at price 15 pay 3 * 7
        g.press(GameDriver.UP, 2);
        // Halving rounds down: 15 / 2 = 7, so 100 + 3 * 7 = 121.
        GameDriver.set(invoke(inv, "getSelected"), "price", 15);
        g.press(GameDriver.FIRE);
        g.press(GameDriver.UP, 2);
        g.press(GameDriver.FIRE);
        assertEquals(121, num(g.hero(), "money"));
    }

    @Test
    public void composeMakesTheProductForItsFee() throws Exception {
        // Items 8 and 10 are the materials for compose entry 0.
        g.give(8, 10);
        openShop(g);
        setMoney(500);
        openList(g, 2);
        g.set("choice", (byte) 0);
        g.press(GameDriver.FIRE);
        assertEquals(true, g.get("recipePromptOpen"));
        g.press(GameDriver.FIRE);
        assertEquals(true, g.get("useCharmPromptOpen"));
        // RIGHT changes the answer to the charm question before FIRE confirms it.
        g.press(GameDriver.RIGHT);
        g.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitFor(() -> "合成成功".equals(g.get("message")), 2000));
        // A fee of 50 comes off the 500; afterwards exactly one of items 8, 9 and 10 is held in
        // total.
        assertEquals(450, num(g.hero(), "money"));
        assertEquals(1, g.held(9) + g.held(8) + g.held(10));
    }

    @Test
    public void composeRulesMaterialsFeeChanceAndCharm() throws Exception {
        // Static field set to 0 before building the compose list.
        GameDriver.field(g.type("Player2"), "mode").set(null, 0);
        Object list = GameDriver.call(g.get("composeBag"), g.type("ItemBag"), "createList");
        Object blade = ((Object[]) GameDriver.get(list, "items"))[4];
        // Entry 4 of the list carries its fee as its price, 900; with 899 the attempt fails on
        // money before the materials are checked.
        assertEquals("fee", 900, GameDriver.get(blade, "price"));
        setMoney(899);
        assertEquals(false, g.call("tryCompose", blade));
        assertEquals("金钱不足", g.get("message"));
        setMoney(2000);
        assertEquals(false, g.call("tryCompose", blade));
        assertEquals("数量不足！无法合成！", g.get("message"));
        // Items 1, three of 11 and charm 146, which are enough for entry 4.
        g.give(1, 11, 11, 11, 146);
        Object recipe = ((Object[]) g.get("recipes"))[4];
        // With chance set to -1 the attempt is expected to fail; the finally block puts back 50.
        GameDriver.set(recipe, "chance", -1);
        try {
            assertEquals(false, g.call("tryCompose", blade));
            assertEquals("合成失败！", g.get("message"));
            // A failure still costs the fee (2000 - 900 = 1100) and uses up the materials, but
            // without useCharm the charm is kept.
            assertEquals(1100, num(g.hero(), "money"));
            assertEquals(0, g.held(1) + g.held(11));
            assertEquals("charm kept", 1, g.held(146));
            g.give(1, 11, 11, 11);
            g.set("useCharm", true);
            // With the charm the attempt succeeds despite chance -1: item 2 is made, the charm is
            // used, and 1100 - 900 leaves 200.
            assertEquals(true, g.call("tryCompose", blade));
            assertEquals(1, g.held(2));
            assertEquals(0, g.held(146));
            assertEquals(200, num(g.hero(), "money"));
        } finally {
            GameDriver.set(recipe, "chance", 50);
        }
    }

    @Test
    public void backReturnsToTheLevelOrToTheMenuItCameFrom() throws Exception {
        openShop(g);
        // Opened from a level, back returns to state 10 with inGame still true.
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(10));
        assertEquals(true, g.get("inGame"));
        // With shopOpenedFromMenu set, back goes to state 20 instead.
        g.set("shopOpenedFromMenu", true);
        g.call("openShopWith", g.get("inventory"));
        assertTrue(g.waitForState(32));
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(20));
    }

    @Test
    public void skillShopBuysAndUpgradesUpToLevelNine() throws Exception {
        // Offers Items with ids 0 and 1; learnedSkills index 0 is the one already owned.
        Object offers = Array.newInstance(g.type("Item"), 2);
        for (int i = 0; i < 2; i++) {
            Array.set(offers, i, g.type("Item").getConstructor(int.class).newInstance(i));
        }
        g.call("openSkillShop", offers);
        assertTrue(g.waitForState(36));
        Object skills = g.get("learnedSkills");
        Object owned = invoke(skills, "get", 0);
        setMoney(1000);
        assertTrue(moneyAt(20));
        // Two FIRE presses upgrade the owned skill to level 2; moving DOWN and pressing twice
        // again buys the second skill. Together the two cost 1000 - 400 = 600.
        g.press(GameDriver.FIRE, 2);
        assertEquals(2, GameDriver.get(owned, "level"));
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE, 2);
        assertEquals(2, GameDriver.get(skills, "size"));
        assertEquals(400, num(g.hero(), "money"));
        setMoney(300);
        // With 300 money the next purchase is refused and nothing is charged.
        g.press(GameDriver.FIRE, 2);
        assertEquals("现金不够", 300, num(g.hero(), "money"));
        g.press(GameDriver.UP);
        // At level 9 the upgrade is refused and the level stays at 9.
        GameDriver.set(owned, "level", 9);
        g.press(GameDriver.FIRE, 2);
        assertEquals("已经是最高级", 300, num(g.hero(), "money"));
        assertEquals(9, GameDriver.get(owned, "level"));
        g.press(GameDriver.SOFT_RIGHT);
        assertTrue(g.waitForState(10));
    }
}
