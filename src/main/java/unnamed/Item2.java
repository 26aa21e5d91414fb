package unnamed;

/**
 * An item type (GameCanvas.itemTypes[id], loaded from /Property.bin by GameCanvas.loadProperties)
 * or an inventory entry. Entries are copies of their type; id is the index in itemTypes.
 */
public class Item2
{
    /** Icon sheet (image id) per type: 0..2 equipment rows, 3 materials, 4 consumables. */
    private static final int[] SHEETS = { 14, 38, 20, 45, 22 };

    /** Index in itemTypes; -1 marks an empty equipment slot. */
    public int id = -1;
    public String name;
    public String description;
    /** 0/1/2 = equipment for slot row 0/1/2, 3 = cannot be used, 4 = consumable. */
    public int type;
    /** Units in the stack, kept by ItemBag. */
    public int count;
    /** Shop price; for a compose product, the compose fee. */
    public int price;
    public boolean equipped;
    /** 力, 防 and 体 bonuses; for a consumable, powerBonus is added to the hero's boostAttack. */
    public int powerBonus;
    public int defenseBonus;
    public int hpBonus;
    /** Level needed to equip. */
    public int level;
    /** Cell of the 26x26 icon sheet of the type. */
    public int frame;
    /** Effects of a consumable. */
    public int hpGain;
    public int energyGain;
    public int agility;
    public int levelBoost;
    /** Read by the loader, used by nothing. */
    public int range, power, weight, tier, slot, bonus3, bonus4, bonus5;

    public boolean isEquipment()
    {
        return type < 3;
    }

    /** A fresh entry of this type holding one unit. */
    public Item2 copy()
    {
        Item2 c = new Item2();
        c.id = id;
        c.name = name;
        c.description = description;
        c.type = type;
        c.count = 1;
        c.price = price;
        c.powerBonus = powerBonus;
        c.defenseBonus = defenseBonus;
        c.hpBonus = hpBonus;
        c.level = level;
        c.frame = frame;
        c.hpGain = hpGain;
        c.energyGain = energyGain;
        c.agility = agility;
        c.levelBoost = levelBoost;
        return c;
    }

    public void drawIcon(Painter p, int x, int y, int size)
    {
        p.drawFrame(frame, GameCanvas.loadImage(SHEETS[type]), x, y, 0, 0, size, size);
    }
}
