/*
 * Tests saving and continuing through the save-point menu against the record store "jsctgsms".
 * title(entry) picks a title entry and waits for state 10, openSaveMenu calls openSaveScreen and
 * waits for state 33, and key() presses a single key and then polls for the result it must have.
 * Tests write values into the hero, inventory, deck and other fields by reflection, save through
 * the menu, start a new game and continue, then compare each value. Some tests write the record
 * store directly to get a failing write or a short record, and delete it afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameDriver.invoke;
import static unnamed.GameDriver.num;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The save point menu, the save record "jsctgsms", continue and the ghost market trip. */
public class SaveTest {
    private final GameDriver g;

    public SaveTest() throws Exception {
        g = GameDriver.start();
    }

    /** Waits generously: the tests may share a busy machine. */
    private static void until(GameDriver.Condition c) throws Exception {
        // A timeout fails the test through assertTrue rather than returning false to the caller.
        assertTrue(GameDriver.waitFor(c, 30000));
    }

    /** One key press, then what it must lead to (keys pressed within one frame would merge). */
    private void key(int code, GameDriver.Condition then) throws Exception {
        g.press(code);
        until(then);
    }

    private void title(int entry) throws Exception {
        // Entry 0 starts a new game and entry 1 continues, as the tests below use them.
        g.enter(entry);
        until(() -> g.waitForState(10));
    }

    /** Opens the save point menu as a save point does. */
    private void openSaveMenu() throws Exception {
        // Passes Boolean.TRUE as openSaveScreen's argument, the same value a save point would
        // pass.
        g.call("openSaveScreen", Boolean.TRUE);
        until(() -> g.waitForState(33));
    }

    /** 存储, then OK to 是否保存游戏: 正在保存游戏, 游戏保存成功, back to the menu. */
    private void save() throws Exception {
        // From menu entry 0: DOWN to selection 1, FIRE opens the question (menuState 1), FIRE
        // confirms (saveStep 2), and the menu returns to menuState 0 once the save has finished.
        key(GameDriver.DOWN, () -> g.num("menuSelection") == 1);
        key(GameDriver.FIRE, () -> g.num("menuState") == 1);
        key(GameDriver.FIRE, () -> g.num("saveStep") == 2);
        until(() -> g.num("menuState") == 0);
    }

    @Test
    public void saveMenuAsksSavesAndReturns() throws Exception {
        title(0);
        // Kept to check with assertSame at the end that leaving the menu reuses the same level
        // rather than loading it again.
        Object level = g.get("actors");
        openSaveMenu();
        key(GameDriver.DOWN, () -> g.num("menuSelection") == 1);
        key(GameDriver.FIRE, () -> g.num("menuState") == 1 && g.num("saveStep") == 1); // 是否保存游戏
        // Cancelling keeps the selection on 1, so a single FIRE opens the question again.
        key(GameDriver.SOFT_RIGHT, () -> g.num("menuState") == 0); // cancelled
        key(GameDriver.FIRE, () -> g.num("menuState") == 1);
        key(GameDriver.FIRE, () -> g.num("saveStep") != 1);
        // 正在保存游戏: the hidden pointer stays on 存储, then 游戏保存成功 and back.
        g.press(GameDriver.DOWN);
        until(() -> g.num("saveStep") == 2);
        until(() -> g.num("menuState") == 0);
        assertEquals(1, g.num("menuSelection"));
        assertEquals(Boolean.TRUE, g.call("hasSavedGame"));
        // Entry 0 leaves the menu and goes back to the level, state 10.
        key(GameDriver.UP, () -> g.num("menuSelection") == 0);
        key(GameDriver.FIRE, () -> g.waitForState(10));
        assertSame("the level was kept", level, g.get("actors"));
    }

    @Test
    public void aSaveThatFailsAsksAgainInsteadOfReportingSuccess() throws Exception {
        title(0);
        // A store without record 1: overwriting it fails.
        RecordStore rs = RecordStore.openRecordStore("jsctgsms", true);
        // Adds records 1 and 2 and then deletes record 1, so only record 2 remains and a write to
        // record 1 throws.
        rs.addRecord(new byte[1], 0, 1);
        rs.addRecord(new byte[1], 0, 1);
        rs.deleteRecord(1);
        rs.closeRecordStore();
        try {
            openSaveMenu();
            key(GameDriver.DOWN, () -> g.num("menuSelection") == 1);
            key(GameDriver.FIRE, () -> g.num("menuState") == 1);
            g.press(GameDriver.FIRE);
            // Waits 1.5 seconds, during which saveStep must never reach 2; the question must be
            // shown again instead.
            assertFalse("游戏保存成功", GameDriver.waitFor(() -> g.num("saveStep") == 2, 1500));
            assertTrue("是否保存游戏 again", g.num("menuState") == 1 && g.num("saveStep") == 1);
            key(GameDriver.SOFT_RIGHT, () -> g.num("menuState") == 0);
        } finally {
            // Deleted even on failure, so later tests do not continue from this broken store.
            RecordStore.deleteRecordStore("jsctgsms");
        }
    }

    @Test
    public void continueRestoresEveryFieldOfTheRecord() throws Exception {
        title(0);
        openSaveMenu();
        Object h = g.hero(), inv = g.get("inventory"), eq = g.get("equipSlots"), skills = g.get("learnedSkills");
        Object[] types = (Object[]) g.get("itemTypes");
        int armour = 0;
        // Picks the first item type whose type value is 2 or less; the loop assumes that itemTypes
        // holds at least one such type.
        while (num(types[armour], "type") > 2) {
            armour++;
        }
        for (int i = 0; i < 5; i++) {
            // Two of the armour (i = 0, 1) and three of item 146 (i = 2 to 4).
            invoke(inv, "addItem", Integer.valueOf(i < 2 ? armour : 146));
        }
        Object worn = invoke(inv, "find", Integer.valueOf(armour));
        GameDriver.set(worn, "equipped", Boolean.TRUE);
        // Marks the first armour equipped and puts it in equipment slot 1, so the continue must
        // restore both the flag and the slot reference.
        invoke(eq, "set", worn, Integer.valueOf(1));
        // A new skill with id 3 at level 4, added after the skill that is already learned, so it
        // is expected back at index 1.
        Object skill = g.type("Item").getConstructor(int.class).newInstance(Integer.valueOf(3));
        GameDriver.set(skill, "level", Integer.valueOf(4));
        invoke(skills, "add", skill);
        Object deck = g.get("deck");
        invoke(deck, "set", worn, Integer.valueOf(2));
        // Deck slots 2 and 7 hold the armour and the skill; after continuing, assertSame requires
        // them to be the same objects as the restored inventory and skill list entries.
        invoke(deck, "set", skill, Integer.valueOf(7));
        ((short[]) g.get("flags"))[199] = -5;
        // Only row 2 is allocated, as 3 by 4 with a single true cell, so the restore must keep the
        // null rows, the row sizes and the 9-row length.
        boolean[][][] map = new boolean[9][][];
        map[2] = new boolean[3][4];
        map[2][1][3] = true;
        g.set("miniMapRevealed", map);
        // f and v are indexed together: the first seven values are written into the hero, and the
        // last four are read back after refreshStats has applied the boosts.
        String[] f = {"level", "exp", "money", "hp", "mp", "posX", "posY", "attack", "defense", "agility", "luck"};
        GameDriver.set(h, "level", Integer.valueOf(3));
        // Boosts of used consumables: the saved attack and agility hold them.
        GameDriver.set(h, "boostAttack", Integer.valueOf(5));
        GameDriver.set(h, "boostAgility", Integer.valueOf(2));
        invoke(h, "refreshStats", Integer.valueOf(3));
        // The position is moved by 8 and 4 so that a restore that reused the level's start
        // position would fail.
        int[] v = {3, 77, 4321, 50, 20, num(g.hero(), "posX") + 8, num(g.hero(), "posY") + 4, 0, 0, 0, 0};
        for (int i = 0; i < 7; i++) {
            GameDriver.set(h, f[i], Integer.valueOf(v[i]));
        }
        GameDriver.set(h, "depth", Integer.valueOf(v[6])); // the sort key follows posY each frame
        for (int i = 7; i < f.length; i++) {
            v[i] = num(g.hero(), f[i]);
        }
        save();
        // Continuing after a new game shows that the values come from the record and not from
        // fields left over in memory.
        title(0); // a new game starts everything over, then quit to the title and continue
        title(1);
        for (int i = 0; i < f.length; i++) {
            assertEquals(f[i], v[i], num(g.hero(), f[i]));
        }
        assertEquals(6, g.num("levelId"));
        inv = g.get("inventory");
        // Three of type 17, which this test never added, must also be restored.
        assertEquals(3, invoke(inv, "countOf", types[17]));
        assertEquals(2, invoke(inv, "countOf", types[armour]));
        assertEquals(3, invoke(inv, "countOf", types[146]));
        worn = ((Object[]) GameDriver.get(g.get("equipSlots"), "items"))[1];
        assertSame(invoke(inv, "find", Integer.valueOf(armour)), worn);
        assertEquals(Boolean.TRUE, GameDriver.get(worn, "equipped"));
        skills = g.get("learnedSkills");
        // The skill that was already learned and the one added above.
        assertEquals(2, GameDriver.get(skills, "size"));
        skill = invoke(skills, "get", Integer.valueOf(1));
        assertEquals(3, GameDriver.get(skill, "id"));
        assertEquals(4, GameDriver.get(skill, "level"));
        deck = g.get("deck");
        assertSame(worn, invoke(deck, "get", Integer.valueOf(2)));
        assertSame(skill, invoke(deck, "get", Integer.valueOf(7)));
        // A deck slot that was never set must stay empty.
        assertNull(invoke(deck, "get", Integer.valueOf(3)));
        assertEquals(-5, ((short[]) g.get("flags"))[199]);
        map = (boolean[][][]) g.get("miniMapRevealed");
        assertTrue(map[2][1][3] && !map[2][0][0] && map[1] == null && map.length == 9);
    }

    @Test
    public void marketTripReturnsToItsStartAndASaveThereContinuesThere() throws Exception {
        title(0);
        openSaveMenu();
        // Moves the hero by 6 and 2 and sets money to 999 before using menu entry 2, which leads
        // to levelId 87.
        final int x = num(g.hero(), "posX") + 6, y = num(g.hero(), "posY") + 2;
        GameDriver.set(g.hero(), "posX", Integer.valueOf(x));
        GameDriver.set(g.hero(), "posY", Integer.valueOf(y));
        GameDriver.set(g.hero(), "money", Integer.valueOf(999));
        key(GameDriver.DOWN, () -> g.num("menuSelection") == 1);
        key(GameDriver.DOWN, () -> g.num("menuSelection") == 2);
        key(GameDriver.FIRE, () -> g.num("levelId") == 87 && g.waitForState(10));
        assertEquals("the stats came along", 999, num(g.hero(), "money"));
        openSaveMenu();
        save();
        key(GameDriver.UP, () -> g.num("menuSelection") == 0);
        key(GameDriver.FIRE, () -> g.waitForState(10));
        // Leaving level 87 must return to levelId 6 at the position held before the trip.
        g.call("leaveMarket"); // the way back: a door of level 87
        until(() -> g.num("levelId") == 6 && g.waitForState(10));
        assertEquals(x, num(g.hero(), "posX"));
        assertEquals(y, num(g.hero(), "posY"));
        // The save was made in level 87, yet continuing must enter levelId 6 at that same position
        // with the money.
        title(1);
        assertEquals(6, g.num("levelId"));
        assertEquals(x, num(g.hero(), "posX"));
        assertEquals(y, num(g.hero(), "posY"));
        assertEquals(999, num(g.hero(), "money"));
    }

    @Test
    public void buyingGoldSavesAtOnce() throws Exception {
        title(0);
        Class<?> sms = g.type("SmsSender");
        // Static, so every offer is paid until the finally block resets it.
        GameDriver.field(sms, "paid").set(null, Boolean.TRUE);
        try {
            int money = num(g.hero(), "money");
            key(GameDriver.SOFT_RIGHT, () -> g.get("pauseOverlayOpen").equals(Boolean.TRUE));
            g.set("menuIndex", Integer.valueOf(0));
            Object dialog = g.get("dialog");
            // FIRE on overlay entry 0 shows the offer's dialog; the next FIRE answers it.
            key(GameDriver.FIRE, () -> invoke(dialog, "isShown").equals(Boolean.TRUE));
            g.press(GameDriver.FIRE);
            until(() -> num(g.hero(), "money") == money + 12000);
            // Clears gold before loadGame, so the 12000 added can only come from the record
            // written by the purchase.
            g.set("gold", Integer.valueOf(0));
            g.call("loadGame");
            assertEquals(money + 12000, g.num("gold"));
        } finally {
            GameDriver.field(sms, "paid").set(null, Boolean.FALSE);
        }
    }

    @Test
    public void continueWithoutOrWithAShortRecordEntersALevel() throws Exception {
        g.toTitle();
        try {
            // Throws when no store exists yet, which is the state this test needs.
            RecordStore.deleteRecordStore("jsctgsms");
        } catch (Exception e) {
            // none yet
        }
        g.set("levelId", Integer.valueOf(0));
        // With no store, hasSavedGame must be false and continuing must leave levelId at 0.
        assertEquals(Boolean.FALSE, g.call("hasSavedGame"));
        title(1);
        assertEquals(0, g.num("levelId"));
        // A record cut off after the hero's stats: what was read stays, the rest is lost.
        byte[] rec = new byte[9 * 4 + 4 * 2 + 4];
        rec[3] = 6;
        rec[4] = rec[8] = -1;
        rec[44 + 3] = 123;
        for (int i = 5; i < 12; i++) {
            rec[i] = -1;
        }
        RecordStore rs = RecordStore.openRecordStore("jsctgsms", true);
        rs.addRecord(rec, 0, rec.length);
        rs.closeRecordStore();
        title(1);
        assertEquals(6, g.num("levelId"));
        assertEquals(123, num(g.hero(), "money"));
    }
}
