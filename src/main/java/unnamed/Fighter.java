/*
 * Keeps a fight unit's working stats, its turn gauge and its animation. loadStats fills hp, mp and
 * speed from a stat row and keeps that row, so refreshStats can later restore attack and defense.
 * Each turn adds speed to gauge. The start methods pick the sprite action: 0 stand, 1 attack, 2
 * cast, 3 item.
 */
package unnamed;

/**
 * One unit in a fight, or, in GameData.fighters, the database entry of an enemy: its stats,
 * its actions and what it drops (equipDrops for equipment, itemDrops for consumables, each given
 * when its flag is set). An entry's hp and mp are also the gold and experience it is worth.
 */
public final class Fighter {
   public int id;
   public String name;
   public int x;
   public int y;
   /** 0 for the party, 1 for enemies. */
   public int side;
   /** The unit's row of the fight data. */
   public int[] stats;
   public Animation animation;
   public int hp;
   public int mp;
   public int attack;
   public int defense;
   /** What a turn adds to gauge; a faster unit adds less. */
   public int speed;
   public int gauge;
   public int damage;
   public boolean hidden;
   /** Floating numbers, each {rise in pixels, value}. */
   public ObjectList damageNumbers = new ObjectList();
   public ObjectList healNumbers = new ObjectList();
   public int[] actionIds;
   public int[] equipDrops;
   public boolean[] equipDropFlags;
   public int[] itemDrops;
   public boolean[] itemDropFlags;
   /**
    * This holds the array itself, so later changes to that row show up in refreshStats.
    */
   private int[] source;

   /**
    * Takes hp, mp, attack, defense and speed from a stat array: [0] hp, [1] mp, [2] attack, [3]
    * defense, [4] speed.
    */
   public final void loadStats(int[] values) {
      this.source = values;
      this.hp = values[0];
      this.mp = values[1];
      // The stat is inverted; a speed stat of 40 gives 5 per turn, and 0 or a negative value is
      // treated as 1, giving 200.
      this.speed = 200 / (values[4] > 0 ? values[4] : 1);
      this.refreshStats();
   }

   /**
    * Reads attack and defense again from the stats the unit was loaded from.
    */
   public final void refreshStats() {
      // loadStats must have run first, since it sets source.
      this.attack = this.source[2];
      this.defense = this.source[3];
   }

   /**
    * The unit takes its turn; its next one comes speed later.
    */
   public final void select() {
      // gauge only grows; speeds of 5 and 10 leave gauges of 10 and 20 after two turns each.
      this.gauge += this.speed;
   }

   /**
    * Back in place, standing.
    */
   public final void resetAction() {
      // The draw position is reset as well, undoing any movement made during the action.
      this.animation.setPosition(this.x, this.y);
      this.animation.setFrame(0);
   }

   public final void startAttack() {
      this.animation.setFrame(1);
   }

   public final void startCast() {
      this.animation.setFrame(2);
   }

   public final void startItem() {
      this.animation.setFrame(3);
   }
}
