package unnamed;

import java.util.Vector;

/**
 * A list of slots holding Item2 or Item objects: GameCanvas.deck (8 quick slots, null = empty)
 * and GameCanvas.equipment (the learned skills, growing).
 */
public class ItemDeck
{
    public int size;
    /** Quick-slot cursor 0..3. */
    public int cursor;
    private final Vector slots = new Vector();

    /** A growing list. */
    public ItemDeck()
    {
    }

    /** n empty slots. */
    public ItemDeck(int n)
    {
        resize(n);
    }

    public Object get(int i)
    {
        return slots.elementAt(i);
    }

    /** null clears the slot. */
    public void set(Object o, int i)
    {
        slots.setElementAt(o, i);
    }

    public void add(Object o)
    {
        slots.addElement(o);
        size = slots.size();
    }

    public int indexOf(Object o)
    {
        return slots.indexOf(o);
    }

    /** The skill list has no capacity limit. */
    public boolean isFull()
    {
        return false;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    public void clear()
    {
        resize(0);
    }

    /** Sets the slot count; new slots are empty. */
    public void resize(int n)
    {
        slots.setSize(n);
        size = n;
    }
}
