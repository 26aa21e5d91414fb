package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu and the character screens (装备 技能 道具 快捷), from a new game as a player reaches them. */
public class CharacterScreensTest {
    private GameDriver g;

    @Before
    public void newGame() throws Exception {
        g = GameDriver.start();
        g.toTitle();
        g.set("titleCursor", Integer.valueOf(0));
        press(GameDriver.FIRE);
        assertTrue(g.waitForState(10));
    }

    private Object hero() throws Exception {
        return g.staticOf("Player2", "player");
    }

    private int stat(String name) throws Exception {
        return ((Number) GameDriver.get(hero(), name)).intValue();
    }

    private static Object call(Object o, String m, Object... a) throws Exception {
        return GameDriver.call(o, o.getClass(), m, a);
    }

    private static int num(Object o, String f) throws Exception {
        return ((Number) GameDriver.get(o, f)).intValue();
    }

    private Object bag(String f) throws Exception {
        return g.get(f);
    }

    /** Units of item id held in the inventory. */
    private int held(int id) throws Exception {
        Object it = call(bag("inventory"), "itemAt", Integer.valueOf(id));
        return it == null ? 0 : num(it, "count");
    }

    private void give(int id) throws Exception {
        call(bag("inventory"), "addItem", Integer.valueOf(id));
    }

    private Object slot(int i) throws Exception {
        return call(bag("deck"), "get", Integer.valueOf(i));
    }

    /** Presses n times, each once the game has taken the last one (under load two presses may fall in one frame). */
    private void press(int code, int... n) throws Exception {
        for (int i = 0; i < (n.length == 0 ? 1 : n[0]); i++) {
            g.press(code);
            GameDriver.waitFor(() -> key("pendingPresses") == 0 && key("pressed") == 0, 2000);
        }
    }

    private int key(String f) throws Exception {
        return ((Integer) g.staticOf("BaseCanvas", f)).intValue();
    }

    private void key(int code, int state) throws Exception {
        press(code);
        assertTrue("state " + state, g.waitForState(state));
    }

    /** Level → left soft key → 角色信息 → 装备, then right to tab t (22, 28, 30, 31). */
    private void tab(int t) throws Exception {
        key(GameDriver.SOFT_LEFT, 20);
        press(GameDriver.DOWN, 2);
        key(GameDriver.FIRE, 22);
        int[] tabs = {22, 28, 30, 31};
        for (int i = 1; tabs[i - 1] != t; i++) {
            key(GameDriver.RIGHT, tabs[i]);
        }
    }

    private void closeMessage(String text) throws Exception {
        assertEquals(text, g.get("message"));
        press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, g.get("messageVisible"));
    }

    @Test
    public void newGameStartsWithTheKitOfResetProgress() throws Exception {
        assertEquals(3, held(17));
        assertEquals(3, held(20));
        assertEquals(2, num(bag("inventory"), "count"));
        Object skills = bag("equipment");
        assertEquals(1, num(skills, "size"));
        assertEquals(0, num(call(skills, "get", Integer.valueOf(0)), "id"));
        for (int i = 0; i < 8; i++) {
            assertNull(slot(i));
        }
    }

    @Test
    public void settingsAndReturnToTheLevel() throws Exception {
        key(GameDriver.SOFT_LEFT, 20);
        press(GameDriver.DOWN, 4);
        key(GameDriver.FIRE, 7);
        key(GameDriver.SOFT_RIGHT, 20);
        press(GameDriver.UP, 4);
        key(GameDriver.FIRE, 10);
    }

    @Test
    public void equipSwapAndRebuildStats() throws Exception {
        give(0);
        give(1);
        give(0);
        int atk = stat("attack"), def = stat("defense");
        tab(22);
        press(GameDriver.DOWN, 5);
        assertEquals("the three slots bound the cursor", 2, num(bag("equipment2"), "cursor"));
        key(GameDriver.FIRE, 25);
        assertEquals(0, num(g.get("activeBag"), "count"));
        key(GameDriver.SOFT_RIGHT, 22);
        key(GameDriver.FIRE, 24);
        Object list = g.get("activeBag");
        Object x = g.get("scrollX");
        Thread.sleep(150);
        assertFalse("the description ticker runs", x.equals(g.get("scrollX")));
        press(GameDriver.DOWN, 3);
        assertEquals("two entries: the stacked 木剑 and 铁剑", 1, num(list, "cursor"));
        press(GameDriver.FIRE);
        closeMessage("需要等级3");
        press(GameDriver.UP);
        key(GameDriver.FIRE, 22);
        Object sword = call(bag("equipment2"), "getSelected");
        assertEquals(0, num(sword, "id"));
        assertEquals(atk + 5, stat("attack"));
        key(GameDriver.FIRE, 24);
        press(GameDriver.FIRE);
        closeMessage("已经装备");
        // Swap at level 3: 铁剑 in, 木剑 back; no unit is gained or lost, the bonus is not stacked.
        GameDriver.set(hero(), "level", Integer.valueOf(3));
        press(GameDriver.DOWN);
        key(GameDriver.FIRE, 22);
        assertEquals(1, num(call(bag("equipment2"), "getSelected"), "id"));
        assertFalse(((Boolean) GameDriver.get(sword, "equipped")).booleanValue());
        assertEquals(2, held(0));
        assertEquals(1, held(1));
        assertEquals(4, num(bag("inventory"), "count"));
        call(hero(), "refreshStats", Integer.valueOf(1));
        assertEquals(atk + 12, stat("attack"));
        assertEquals(def, stat("defense"));
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void skillListWithBadgesMovesWithinItsLength() throws Exception {
        Object skills = bag("equipment");
        call(skills, "add", g.type("Item").getConstructor(int.class).newInstance(Integer.valueOf(3)));
        tab(28);
        press(GameDriver.DOWN, 3);
        assertEquals(1, ((Integer) g.get("selectedIndex")).intValue());
        press(GameDriver.UP, 2);
        assertEquals(0, ((Integer) g.get("selectedIndex")).intValue());
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void itemsAskThenUseAndConsume() throws Exception {
        give(10);
        give(21);
        GameDriver.set(hero(), "hp", Integer.valueOf(1));
        GameDriver.set(hero(), "mp", Integer.valueOf(0));
        int atk = stat("attack");
        tab(30);
        Object list = g.get("activeBag");
        press(GameDriver.DOWN, 4);
        assertEquals("金创药 回气丹 方解石 大力丸, 3 rows shown", 3, num(list, "cursor"));
        assertEquals(1, num(list, "offset"));
        press(GameDriver.UP, 4);
        assertEquals(0, num(list, "offset") + num(list, "cursor"));
        press(GameDriver.FIRE);
        assertEquals(Boolean.TRUE, g.get("confirmOpen"));
        press(GameDriver.FIRE);
        assertEquals(Math.min(101, stat("maxHp")), stat("hp"));
        assertEquals(2, held(17));
        for (int i = 0; i < 3; i++) {
            press(GameDriver.DOWN);
            press(GameDriver.FIRE, 2);
        }
        assertEquals("the last 回气丹 leaves the list", 0, held(20));
        assertEquals(Math.min(150, stat("maxMp")), stat("mp"));
        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        assertEquals("不能使用", 3, ((Integer) call(g.get("activeBag"), "getStatus")).intValue());
        press(GameDriver.FIRE);
        assertEquals("方解石 stays", 1, held(10));
        assertEquals(Boolean.FALSE, g.get("confirmOpen"));
        press(GameDriver.DOWN);
        press(GameDriver.FIRE, 2);
        assertEquals(atk + 5, stat("attack"));
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void quickSlotsAssignMoveSwitchPageAndUseInTheLevel() throws Exception {
        tab(31);
        press(GameDriver.FIRE, 3);
        Object potion = call(bag("inventory"), "itemAt", Integer.valueOf(17));
        assertSame(potion, slot(0));
        // Put it on slot 2: slot 0 is emptied, an item sits in one slot only.
        press(GameDriver.RIGHT, 2);
        press(GameDriver.FIRE, 2);
        assertNull(slot(0));
        assertSame(potion, slot(2));
        press(GameDriver.SOFT_RIGHT);
        press(GameDriver.DOWN);
        press(GameDriver.FIRE);
        press('#');
        press(GameDriver.FIRE, 2);
        Object skill = slot(6);
        assertEquals(0, num(skill, "id"));
        press(GameDriver.SOFT_RIGHT);
        key(GameDriver.SOFT_RIGHT, 20);
        key(GameDriver.FIRE, 10);
        // The bar shows page 1; 7 casts the skill there, * turns to page 0 where 7 uses the item.
        int mp = stat("mp");
        press('7');
        assertEquals(mp - num(skill, "energyCost"), stat("mp"));
        press('*');
        press('7');
        assertEquals(2, held(17));
    }

    @Test
    public void aUsedUpItemLeavesItsQuickSlot() throws Exception {
        Object potion = call(bag("inventory"), "itemAt", Integer.valueOf(17));
        call(bag("deck"), "set", potion, Integer.valueOf(3));
        for (int i = 0; i < 3; i++) {
            g.call("useEquipment", potion);
        }
        assertEquals(0, held(17));
        assertNull("not left with no units", slot(3));
    }
}
