/*
 * Drives the running game from a fresh new game through its in-game menu and character screens
 * with emulated key presses, then checks the game's own fields through GameDriver's reflection.
 * Every test starts from GameDriver.newGame, which takes the one started game back through the
 * title into a new level. The helpers key and tab press a key and then wait for a given state
 * number, so a step fails at the press that led to the wrong screen. Quick slots are read from the
 * deck object, items from the inventory, and stats from the static player.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.invoke;
import static unnamed.GameDriver.num;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu and the character screens (装备 技能 道具 快捷), from a new game as a player reaches them. */
public class CharacterScreensTest {
    /**
     * Driver of the single emulated game; newGame returns the same started instance each time,
     * after taking it into a new level.
     */
    private GameDriver g;

    @Before
    public void newGame() throws Exception {
        g = GameDriver.newGame();
    }

    /**
     * Reads index i of the deck; the tests use indices 0 to 7 and expect null for an empty slot.
     */
    private Object slot(int i) throws Exception {
        return invoke(g.get("deck"), "get", i);
    }

    /**
     * Presses a key, then fails with the expected state in the message unless the game settles in
     * that state within the driver's wait, so each screen change is confirmed before the next
     * press.
     */
    private void key(int code, int state) throws Exception {
        g.press(code);
        assertTrue("state " + state, g.waitForState(state));
    }

    /** Level → left soft key → 角色信息 → 装备, then right to tab t (22, 28, 30, 31). */
    private void tab(int t) throws Exception {
        key(GameDriver.SOFT_LEFT, 20);
        // These two presses change no state, so they are not waited on like the FIRE that follows.
        g.press(GameDriver.DOWN, 2);
        key(GameDriver.FIRE, 22);
        // Tab states in the order RIGHT visits them; t must be one of these four.
        int[] tabs = {22, 28, 30, 31};
        // Walks the order until the tab before index i is t: for t = 30, RIGHT reaches 28 and then
        // 30 and the loop stops at i = 3; for t = 22 no key is pressed.
        for (int i = 1; tabs[i - 1] != t; i++) {
            key(GameDriver.RIGHT, tabs[i]);
        }
    }

    /**
     * Checks the shown text, closes it with the right soft key and confirms the message is no
     * longer visible.
     */
    private void closeMessage(String text) throws Exception {
        assertEquals(text, g.get("message"));
        g.press(GameDriver.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, g.get("messageVisible"));
    }

    @Test
    public void newGameStartsWithTheKitOfResetProgress() throws Exception {
        // A new game holds three each of items 17 and 20 as two inventory entries, one learned
        // skill of id 0 and empty slots 0 to 7.
        assertEquals(3, g.held(17));
        assertEquals(3, g.held(20));
        assertEquals(2, num(g.get("inventory"), "count"));
        Object skills = g.get("learnedSkills");
        assertEquals(1, num(skills, "size"));
        assertEquals(0, num(invoke(skills, "get", Integer.valueOf(0)), "id"));
        for (int i = 0; i < 8; i++) {
            assertNull(slot(i));
        }
    }

    @Test
    public void settingsAndReturnToTheLevel() throws Exception {
        key(GameDriver.SOFT_LEFT, 20);
        g.press(GameDriver.DOWN, 4);
        key(GameDriver.FIRE, 7);
        key(GameDriver.SOFT_RIGHT, 20);
        g.press(GameDriver.UP, 4);
        key(GameDriver.FIRE, 10);
    }

    @Test
    public void equipSwapAndRebuildStats() throws Exception {
        // Two units of item 0 and one of item 1, giving two new inventory entries.
        g.give(0, 1, 0);
        int atk = num(g.hero(), "attack"), def = num(g.hero(), "defense");
        tab(22);
        g.press(GameDriver.DOWN, 5);
        assertEquals("the three slots bound the cursor", 2, num(g.get("equipSlots"), "cursor"));
        // From slot 2 the list opened in state 25 is empty for this kit.
        key(GameDriver.FIRE, 25);
        assertEquals(0, num(g.get("activeBag"), "count"));
        key(GameDriver.SOFT_RIGHT, 22);
        key(GameDriver.FIRE, 24);
        Object list = g.get("activeBag");
        // scrollX is sampled, then compared after 150 ms; a changed value shows the description
        // moves while the list is open.
        Object x = g.get("scrollX");
        Thread.sleep(150);
        assertFalse("the description ticker runs", x.equals(g.get("scrollX")));
        g.press(GameDriver.DOWN, 3);
        assertEquals("two entries: the stacked 木剑 and 铁剑", 1, num(list, "cursor"));
        // Item 1 is refused at the starting level and the message must be closed before going on.
        g.press(GameDriver.FIRE);
        closeMessage("需要等级3");
        // Back to item 0: equipping it returns to state 22 and adds 5 attack at once.
        g.press(GameDriver.UP);
        key(GameDriver.FIRE, 22);
        Object sword = invoke(g.get("equipSlots"), "getSelected");
        assertEquals(0, num(sword, "id"));
        assertEquals(atk + 5, num(g.hero(), "attack"));
        // Choosing the equipped unit again gives a message, not a second bonus.
        key(GameDriver.FIRE, 24);
        g.press(GameDriver.FIRE);
        closeMessage("已经装备");
        // Swap at level 3: 铁剑 in, 木剑 back; no unit is gained or lost, the bonus is not stacked.
        GameDriver.set(g.hero(), "level", Integer.valueOf(3));
        g.press(GameDriver.DOWN);
        key(GameDriver.FIRE, 22);
        assertEquals(1, num(invoke(g.get("equipSlots"), "getSelected"), "id"));
        // The replaced unit is no longer marked equipped; unit counts stay 2 and 1, and the
        // inventory's 4 entries are the new game's two plus items 0 and 1.
        assertFalse(((Boolean) GameDriver.get(sword, "equipped")).booleanValue());
        assertEquals(2, g.held(0));
        assertEquals(1, g.held(1));
        assertEquals(4, num(g.get("inventory"), "count"));
        // After refreshStats(1) attack is atk + 12 over the unequipped start and defense is
        // unchanged, so a rebuild counts only the sword now equipped.
        invoke(g.hero(), "refreshStats", Integer.valueOf(1));
        assertEquals(atk + 12, num(g.hero(), "attack"));
        assertEquals(def, num(g.hero(), "defense"));
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void skillListWithBadgesMovesWithinItsLength() throws Exception {
        Object skills = g.get("learnedSkills");
        // An Item built with 3 through the game's own class loader is added as a second skill.
        invoke(skills, "add", g.type("Item").getConstructor(int.class).newInstance(Integer.valueOf(3)));
        tab(28);
        // With two skills, three downs stop at index 1 and two ups at 0: the selection is clamped,
        // not wrapped.
        g.press(GameDriver.DOWN, 3);
        assertEquals(1, g.num("selectedIndex"));
        g.press(GameDriver.UP, 2);
        assertEquals(0, g.num("selectedIndex"));
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void itemsAskThenUseAndConsume() throws Exception {
        // Items 10 and 21 extend the list to four rows; hp 1 and mp 0 make the use of each potion
        // measurable.
        g.give(10, 21);
        GameDriver.set(g.hero(), "hp", Integer.valueOf(1));
        GameDriver.set(g.hero(), "mp", Integer.valueOf(0));
        int atk = num(g.hero(), "attack");
        tab(30);
        Object list = g.get("activeBag");
        // Four downs over four rows with three shown leave cursor 3 and offset 1, so cursor is an
        // absolute index and offset the first row shown.
        g.press(GameDriver.DOWN, 4);
        assertEquals("金创药 回气丹 方解石 大力丸, 3 rows shown", 3, num(list, "cursor"));
        assertEquals(1, num(list, "offset"));
        g.press(GameDriver.UP, 4);
        // The sum is 0 only when both are back at 0.
        assertEquals(0, num(list, "offset") + num(list, "cursor"));
        // The first FIRE asks, the second uses one unit of item 17: hp goes from 1 to min(101,
        // maxHp) and 3 units become 2.
        g.press(GameDriver.FIRE);
        assertEquals(Boolean.TRUE, g.get("confirmOpen"));
        g.press(GameDriver.FIRE);
        assertEquals(Math.min(101, num(g.hero(), "maxHp")), num(g.hero(), "hp"));
        assertEquals(2, g.held(17));
        // Every DOWN must land on item 20, so the loop expects the cursor back at row 0 after each
        // use; three uses spend its 3 units.
        for (int i = 0; i < 3; i++) {
            g.press(GameDriver.DOWN);
            g.press(GameDriver.FIRE, 2);
        }
        assertEquals("the last 回气丹 leaves the list", 0, g.held(20));
        assertEquals(Math.min(150, num(g.hero(), "maxMp")), num(g.hero(), "mp"));
        // With item 20 gone, one DOWN reaches item 10, whose selected type is 3 and whose single
        // unit stays after the second FIRE.
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        assertEquals("不能使用", 3, ((Integer) invoke(g.get("activeBag"), "selectedType")).intValue());
        g.press(GameDriver.FIRE);
        assertEquals("方解石 stays", 1, g.held(10));
        assertEquals(Boolean.FALSE, g.get("confirmOpen"));
        // The next row is item 21; using it adds 5 attack.
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE, 2);
        assertEquals(atk + 5, num(g.hero(), "attack"));
        key(GameDriver.SOFT_RIGHT, 20);
    }

    @Test
    public void quickSlotsAssignMoveSwitchPageAndUseInTheLevel() throws Exception {
        tab(31);
        // Three presses put item 17's inventory entry itself, not a copy, into slot 0.
        g.press(GameDriver.FIRE, 3);
        Object potion = invoke(g.get("inventory"), "find", Integer.valueOf(17));
        assertSame(potion, slot(0));
        // Put it on slot 2: slot 0 is emptied, an item sits in one slot only.
        g.press(GameDriver.RIGHT, 2);
        g.press(GameDriver.FIRE, 2);
        assertNull(slot(0));
        assertSame(potion, slot(2));
        // After '#' the skill is stored at deck index 6, not at the item's index 2.
        g.press(GameDriver.SOFT_RIGHT);
        g.press(GameDriver.DOWN);
        g.press(GameDriver.FIRE);
        g.press('#');
        g.press(GameDriver.FIRE, 2);
        Object skill = slot(6);
        assertEquals(0, num(skill, "id"));
        g.press(GameDriver.SOFT_RIGHT);
        // Menu state 20 then FIRE back to the level, state 10, where the bar is used.
        key(GameDriver.SOFT_RIGHT, 20);
        key(GameDriver.FIRE, 10);
        // The bar shows page 1; 7 casts the skill there, * turns to page 0 where 7 uses the item.
        int mp = num(g.hero(), "mp");
        g.press('7');
        // The cast costs exactly the skill's energyCost, and the item use takes 3 units to 2.
        assertEquals(mp - num(skill, "energyCost"), num(g.hero(), "mp"));
        g.press('*');
        g.press('7');
        assertEquals(2, g.held(17));
    }

    @Test
    public void aUsedUpItemLeavesItsQuickSlot() throws Exception {
        Object potion = invoke(g.get("inventory"), "find", Integer.valueOf(17));
        // Puts the potion in slot 3 directly through the deck, without the screens.
        invoke(g.get("deck"), "set", potion, Integer.valueOf(3));
        for (int i = 0; i < 3; i++) {
            // Each call uses one unit, so three calls spend the 3 units of a new game.
            g.call("useItem", potion);
        }
        assertEquals(0, g.held(17));
        assertNull("not left with no units", slot(3));
    }
}
