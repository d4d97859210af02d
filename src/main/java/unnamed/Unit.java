package unnamed;

public class Unit {
   public int spriteType;

   public ObjectProperty[] children;

   public ScriptRunner handler;

   public int offsetX;

   public int offsetY;

   public int frameTimer;

   public int state;

   public boolean visible;

   /**
    * States 0 to 2 do nothing. States 3 and 4 pass this unit to handler.start. Any other state is
    * ignored.
    */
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
