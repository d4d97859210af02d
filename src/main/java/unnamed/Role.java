/*
 * Holds a role's growth tables, the skills it learns by level and its equipment rules, as the
 * database fills them in.
 */
package unnamed;

/**
 * One playable role of the database. levelValues[stat][level - 1] are the stats at each level and
 * expThresholds[level - 1] the experience that reaches the next one; skill skillIds[i] is learned
 * at level learnLevels[i]. allowedEquips holds, per equipment slot, the item ids the role may
 * wear there.
 */
public final class Role {
   public String name;
   public int maxLevel;
   public int[][] levelValues;
   public int[] expThresholds;
   public int[] learnLevels;
   public int[] skillIds;
   public boolean[] fixedSlots;
   public int[] equipIds;
   public ObjectList allowedEquips;
   public int animation;
   public boolean inParty;
}
