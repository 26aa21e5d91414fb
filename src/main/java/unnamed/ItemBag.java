package unnamed;

/**
 * A list of Item2 entries with a scrolling cursor. Three kinds:
 * a growing list (the inventory, which stacks by id; the compose list of createList), a fixed-slot
 * bag (ItemBag(n), the equipment slots) and a view (openBag/selectBag), which holds the
 * inventory's own objects.
 */
public class ItemBag
{
    public Item2[] items;
    /** Entries; for a fixed-slot bag, the slot count. */
    public int count;
    public int cursor;
    /** First visible row. */
    public int offset;
    public int visibleCount;
    /** Set while state 22 shows the equipment slots. */
    public boolean active;
    /** GameCanvas' own input gate of state 30. */
    public boolean interactive;
    private boolean fixed;
    private boolean view;

    public ItemBag()
    {
        items = new Item2[8];
    }

    /** n empty slots. */
    public ItemBag(int n)
    {
        items = new Item2[n];
        for (count = 0; count < n; count++)
        {
            items[count] = new Item2();
        }
        fixed = true;
    }

    /** The third argument (36, 38 or 40) is not used. */
    public void setup(int first, int visible, int unused)
    {
        cursor = offset = first;
        visibleCount = visible;
    }

    /**
     * The up/down step of the list. On key up (4) or down (8) it moves the cursor, keeps it
     * visible and returns true; otherwise it returns false. The equipment slots stop at slot 2.
     */
    public boolean scroll()
    {
        int last = (fixed && count > 3 ? 3 : count) - 1;
        if (BaseCanvas.isKeyPressed(4))
        {
            if (cursor > 0)
            {
                cursor--;
            }
        }
        else if (BaseCanvas.isKeyPressed(8))
        {
            if (cursor < last)
            {
                cursor++;
            }
        }
        else
        {
            return false;
        }
        if (cursor < offset)
        {
            offset = cursor;
        }
        else if (cursor >= offset + visibleCount)
        {
            offset = cursor - visibleCount + 1;
        }
        return true;
    }

    public Item2 getSelected()
    {
        return count == 0 ? null : items[cursor];
    }

    /** The selected item's type (3 = cannot be used); 3 when the list is empty. */
    public int selectedType()
    {
        return count == 0 ? 3 : items[cursor].type;
    }

    /** The status follows the selection; nothing to set. */
    public void setStatus(int status)
    {
    }

    /** Nothing to select. */
    public boolean isEmpty()
    {
        return count == 0;
    }

    /** A view of the inventory items of the type. */
    public ItemBag openBag(int type)
    {
        return selectBag(type, type);
    }

    /** A view of the inventory items of either type, in inventory order. */
    public ItemBag selectBag(int typeA, int typeB)
    {
        ItemBag b = new ItemBag();
        b.view = true;
        for (int i = 0; i < count; i++)
        {
            if (items[i].type == typeA || items[i].type == typeB)
            {
                b.append(items[i]);
            }
        }
        return b;
    }

    /** The compose list: for each recipe, a copy of the product's item type; its price is the compose fee. */
    public ItemBag createList()
    {
        ItemBag b = new ItemBag();
        for (int r = 0; r < GameCanvas.recipes.length; r++)
        {
            for (int i = 0; i < GameCanvas.itemTypes.length; i++)
            {
                if (GameCanvas.itemTypes[i].name.equals(GameCanvas.recipes[r].name))
                {
                    b.append(GameCanvas.itemTypes[i].copy());
                    break;
                }
            }
        }
        return b;
    }

    /**
     * One unit, stacked on the entry with the same id. An object already in the bag is ignored:
     * an item coming back from an equipment slot never left the inventory.
     */
    public void add(Item2 it)
    {
        for (int i = 0; i < count; i++)
        {
            if (items[i] == it)
            {
                return;
            }
        }
        int i = indexOf(it.id);
        if (i >= 0)
        {
            items[i].count++;
            return;
        }
        it.count = 1;
        append(it);
    }

    /** One unit of itemTypes[id]. */
    public void addItem(int id)
    {
        add(GameCanvas.itemTypes[id].copy());
    }

    /**
     * One unit of the entry with the item's id; the entry goes when none is left. A view drops the
     * entry and leaves the count, which belongs to the inventory. Null or absent: nothing.
     */
    public void remove(Item2 it)
    {
        int i = it == null ? -1 : indexOf(it.id);
        if (i < 0 || !view && --items[i].count > 0)
        {
            return;
        }
        // An entry that leaves the inventory leaves its quick slot too.
        int d = this == GameCanvas.inventory ? GameCanvas.deck.indexOf(items[i]) : -1;
        if (d >= 0)
        {
            GameCanvas.deck.set(null, d);
        }
        System.arraycopy(items, i + 1, items, i, --count - i);
        items[count] = null;
        if (cursor >= count && cursor > 0)
        {
            cursor--;
        }
        if (offset > cursor)
        {
            offset = cursor;
        }
    }

    /** Units held with the item's id. */
    public int countOf(Item2 it)
    {
        int i = indexOf(it.id);
        return i < 0 ? 0 : items[i].count;
    }

    /** Entry or slot index of the id, -1 if absent. */
    public int indexOf(int id)
    {
        for (int i = 0; i < count; i++)
        {
            if (items[i].id == id)
            {
                return i;
            }
        }
        return -1;
    }

    /** First entry with the id, or null. */
    public Item2 find(int id)
    {
        int i = indexOf(id);
        return i < 0 ? null : items[i];
    }

    /** The item's id when an entry with that id is in the bag, else -1 (callers compare it with an id). */
    public int idIfHeld(Item2 it)
    {
        return indexOf(it.id) < 0 ? -1 : it.id;
    }

    /** Puts the item into the slot. */
    public void set(Item2 it, int slot)
    {
        items[slot] = it;
    }

    public void clear()
    {
        count = cursor = offset = 0;
    }

    private void append(Item2 it)
    {
        if (count == items.length)
        {
            Item2[] a = new Item2[count * 2];
            System.arraycopy(items, 0, a, 0, count);
            items = a;
        }
        items[count++] = it;
    }
}
