package unnamed;

/** A compose recipe of /Mixture.bin (GameCanvas.loadMixtures). Ingredients are itemTypes indexes. */
public class Recipe
{
    /** Name of the product, equal to its Item2 name. */
    public String name;
    /** Success percentage 0..100. */
    public int chance;
    public int ingredient1, ingredient2;
    /** -1 = none, 146 = the charm slot. */
    public int ingredient3;
    public int count1, count2, count3;
}
