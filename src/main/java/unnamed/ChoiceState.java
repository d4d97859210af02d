/*
 * Holds a fight request together with the per-fight animation bookkeeping.
 */
package unnamed;

/**
 * What command 38 asks of a fight: the party members and enemies in it, the backdrop, whether
 * escaping is allowed and the script that waits for the result. cleared marks the sprites of
 * GameData.animationData that the fight loads and animations holds one animation per skill;
 * reset() lets them go when the fight is over.
 */
public final class ChoiceState {
   public boolean escapeAllowed;
   public int[] party;
   public int[] enemies;
   public int stage;
   public ScriptRunner sessionRunner;
   /**
    * Both arrays are sized from GameData when the object is created, so the database must already
    * be loaded.
    */
   public boolean[] cleared = new boolean[GameData.animationData.length];
   public Animation[] animations = new Animation[GameData.skills.length];

   public final void reset() {
      for (int i = 0; i < this.cleared.length; ++i) {
         if (this.cleared[i]) {
            // Only cache entries this fight marked are dropped, so sprites cached before the fight
            // stay loaded.
            MediaLoader.animations[i] = null;
         }
      }

      // After reset the animations array is gone, so this object cannot serve another fight.
      this.animations = null;
   }
}
