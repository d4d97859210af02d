/*
 * Builds a party member from its role and keeps its stats against the role's per-level table. The
 * table has one row per stat and one column per level, so column level-1 is the base for the
 * current level. Maxima add equipment and extraStats on top through getBonuses. recalc refills hp
 * and mp, reset clamps after equipment changes, and levelUp adds the difference between two level
 * columns.
 */
package unnamed;

/**
 * One party member, made from role id. stats are its current values: [0] hp and [1] mp, then
 * attack, defense and speed. Its maximum for each stat is the role's value at its level plus the
 * bonuses of its equipment and of ability changes (command 26).
 */
public final class EventSlot {
   public String name;
   public int id;
   /** States set by command 23. */
   public boolean[] flags;
   /** Skill ids, as Integer. */
   public ObjectList skills;
   public int level;
   public int exp;
   public int[] stats;
   /** The item in each equipment slot; -1 for none. */
   public int[] equipIds;
   public int[] extraStats;
   /** Walking graphic, an index of GameData.animationData. */
   public int index;
   /** The role whose equipment rules this member follows. */
   public int equipClass;

   public EventSlot(int role) {
      Role r = GameData.roles[role];
      this.id = role;
      this.name = r.name;
      this.flags = new boolean[GameData.stateCount];
      this.level = 1;
      this.stats = new int[r.levelValues.length];
      this.extraStats = new int[this.stats.length];
      this.equipIds = new int[r.equipIds.length];
      // The defaults are copied so that changing this member's equipment leaves the role's
      // defaults untouched.
      System.arraycopy(r.equipIds, 0, this.equipIds, 0, this.equipIds.length);
      this.index = r.animation;
      this.equipClass = role;
      this.skills = new ObjectList();
      // Only skills with a learn level of 1 or lower are known at creation.
      for (int i = 0; i < r.learnLevels.length; ++i) {
         if (r.learnLevels[i] <= this.level) {
            this.skills.add(new Integer(r.skillIds[i]));
         }
      }

      for (int s = 0; s < this.stats.length; ++s) {
         // Column 0 holds the level-1 value of each stat.
         this.stats[s] = r.levelValues[s][0];
      }

      // hp and mp start full, equipment bonuses included.
      this.recalc();
   }

   /**
    * What equipment and ability changes add to each stat.
    */
   public final int[] getBonuses() {
      int[] bonus = new int[this.stats.length];
      for (int s = 0; s < bonus.length; ++s) {
         bonus[s] = this.extraStats[s];
      }

      for (int slot = 0; slot < this.equipIds.length; ++slot) {
         // Slots holding -1 are empty and add nothing.
         if (this.equipIds[slot] >= 0) {
            int[] values = GameData.equipItems[this.equipIds[slot]].values;
            // The loop stops at the shorter array, so an item with fewer values than there are
            // stats leaves the remaining stats unchanged.
            for (int s = 0; s < bonus.length && s < values.length; ++s) {
               bonus[s] += values[s];
            }
         }
      }

      return bonus;
   }

   /**
    * The maximum of each stat at the current level, bonuses included.
    */
   public final int[] statValues() {
      int[] bonus = this.getBonuses();
      int[][] table = GameData.roles[this.id].levelValues;
      for (int s = 0; s < bonus.length; ++s) {
         // Level 3 reads column 2 of each stat's row.
         bonus[s] += table[s][this.level - 1];
      }

      return bonus;
   }

   /**
    * Current hp and mp, and the other stats with their bonuses.
    */
   public final int[] effectiveStats() {
      int[] bonus = this.getBonuses();
      for (int s = 0; s < bonus.length; ++s) {
         // hp and mp are current amounts, so no bonus is added; for the other stats the base value
         // plus the bonuses is the effective one.
         bonus[s] = s < 2 ? this.stats[s] : this.stats[s] + bonus[s];
      }

      return bonus;
   }

   /**
    * Full restore: hp and mp back to their maximum.
    */
   public final void recalc() {
      int[] max = this.statValues();
      // Only hp and mp are refilled; the other stored stats keep their values.
      this.stats[0] = max[0];
      this.stats[1] = max[1];
   }

   /**
    * Brings every stat back within its maximum, after the equipment changed.
    */
   public final void reset() {
      int[] max = this.statValues();
      for (int s = 0; s < this.stats.length; ++s) {
         // This only lowers values; hp 120 with a new maximum of 100 becomes 100, while hp 80
         // stays 80.
         if (this.stats[s] > max[s]) {
            this.stats[s] = max[s];
         }
      }
   }

   /**
    * Called once level has gone up by one: each stat gains what the role gains at that level.
    */
   public final void levelUp() {
      int[][] table = GameData.roles[this.id].levelValues;
      for (int s = 0; s < this.stats.length; ++s) {
         // level must already be 2 or more. With level-1 and level-2 values of 50 and 58, reaching
         // level 2 adds 8.
         this.stats[s] += table[s][this.level - 1] - table[s][this.level - 2];
      }
   }
}
