/*
 * Only states 3 and 4 act on update, each passing the unit to its handler's start; every other
 * state returns at once.
 */
package unnamed;

public class Unit {
   public int spriteType;

   public ObjectProperty[] commands;

   public ScriptRunner handler;

   public int tileX;

   public int tileY;

   public int direction;

   public int state;

   public boolean visible;

   public boolean paused;

   public final void update() {
      switch (this.state) {
      case 0 :
      case 1 :
      case 2 : {
         return;
      }
      case 3 : {
         this.handler.start(this);
         return;
      }
      case 4 : {
         this.handler.start(this);
         return;
      }
      }
   }
}
