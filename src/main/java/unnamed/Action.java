/*
 * A field-only record of one skill; its meaning is packed into kind and the three-entry costs
 * array.
 */
package unnamed;

/**
 * One skill of the database. The high nibble of kind says where it is usable and the low nibble
 * its target (1 self, 2 one ally, 3 all allies, 4 one foe, 5 all foes). costs[0] is the healing,
 * costs[1] the mana it takes and costs[2] its power; animIndex is its effect animation (-1 none)
 * and index its slot in the fight's animation table.
 */
public final class Action {
   public String name;
   public String desc;
   /**
    * kind & 0x0F gives the target, so 0x14 and 0x24 both aim at one foe and differ only in where
    * they are usable.
    */
   public int kind;
   public int[] costs;
   public int animIndex;
   public int index;
}
