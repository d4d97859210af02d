package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game: a walkable map or a cutscene. It carries the screen effects that scripts
 * start: the flash (command 10: colour mapX for mapY ticks), the shake (command 11: cutsceneX
 * pixels for cutsceneY ticks) and the weather (command 12). A script waits while an effect's flag
 * is set; the effect clears it when it is over.
 */
public abstract class MapEngine {
   public MapActor[] actors = new MapActor[0];
   /** The point a camera pan (command 35) goes to, in map pixels. */
   public int requestX;
   public int requestY;
   public boolean mapPending;
   public int mapX;
   public int mapY;
   /** Ticks of flash left; -1 when none is showing. */
   public int fadeProgress = -1;
   public boolean cutscenePending;
   public int cutsceneX;
   public int cutsceneY;
   /** Counts a shake up to 0. */
   public int epilogueTimer;
   /** 0 clear, 1 sparks, 2 snow. */
   public byte weather;

   public abstract void update();

   public abstract void paint(Graphics g);

   /**
    * Covers the screen in the flash colour, one tick of the flash per call.
    */
   public final void renderFade(Graphics g) {
      if (this.fadeProgress < 0) {
         this.fadeProgress = this.mapY;
      }

      g.setColor(this.mapX);
      g.fillRect(0, 0, 240, 320);
      if (--this.fadeProgress < 0) {
         this.mapPending = false;
      }
   }

   /**
    * Shifts what is drawn next to one side or the other, one tick of the shake per call.
    */
   public final void drawEpilogue(Graphics g) {
      if (this.epilogueTimer >= 0) {
         this.epilogueTimer = -this.cutsceneY;
      }

      g.translate((this.epilogueTimer & 1) == 0 ? this.cutsceneX : -this.cutsceneX, 0);
      if (++this.epilogueTimer >= 0) {
         this.cutscenePending = false;
      }
   }
}
