package unnamed;

/**
 * A skill: a template of GameCanvas.magicList (loaded from /magic.bin by GameCanvas.loadMagic),
 * or a learned copy in GameCanvas.equipment with its own level.
 */
public class Item
{
    /** Index in magicList. */
    public int id;
    public String name;
    public String description;
    /** 1..9; the badge is frame level - 1 of image 33. */
    public int level = 1;
    /** Number shown beside the skill in the lists (its energy cost). */
    public int value;
    public int price;
    /** Casting (GameCanvas.castSkill): checks, HP change in percent of attack power, energy back. */
    public int requiredLevel;
    public int energyCost;
    public int damageRate;
    public int bonus;
    /** effectCount effects, animation a.bin record effectType + 0/1/2 by level band. */
    public int effectCount;
    public int effectType;
    public int effectParam;
    /** Read by the loader, used by nothing. */
    public int element, hitRate, cooldown, targets, duration, status, stat5, stat6, stat7, stat8, stat9;

    public Item()
    {
    }

    /** The skill magicList[id] at level 1. */
    public Item(int id)
    {
        Item t = GameCanvas.magicList[id];
        this.id = id;
        name = t.name;
        description = t.description;
        value = t.value;
        price = t.price;
        requiredLevel = t.requiredLevel;
        energyCost = t.energyCost;
        damageRate = t.damageRate;
        bonus = t.bonus;
        effectCount = t.effectCount;
        effectType = t.effectType;
        effectParam = t.effectParam;
    }

    /** Icon cell id of sheet 13. */
    public void drawIcon(Painter p, int x, int y)
    {
        p.drawFrame(id, GameCanvas.loadImage(13), x, y, 0, 0, 26, 26);
    }

    /** Level 9 is the cap. */
    public void upgrade()
    {
        if (level < 9)
        {
            level++;
        }
    }
}
