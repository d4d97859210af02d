/*
 * Base of every scene, holding its actors and the state of the effects that scripts turn on.
 * Subclasses supply update and paint. drawFlash and drawShake each advance their effect by one
 * tick per call and clear its flag at the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game: a walkable map or a cutscene. It carries the screen effects that scripts
 * start: the flash (command 10: colour flashColor for flashTicks ticks), the shake (command 11:
 * shakeDistance pixels for shakeTicks ticks) and the weather (command 12). A script waits while an
 * effect's flag is set; the effect clears it when it is over.
 */
public abstract class MapEngine {
   public MapActor[] actors = new MapActor[0];
   /** The point a camera pan (command 35) goes to, in map pixels. */
   public int requestX;
   public int requestY;
   public boolean flashing;
   public int flashColor;
   public int flashTicks;
   /** Ticks of flash left; -1 when none is showing. */
   public int flashTimer = -1;
   public boolean shaking;
   public int shakeDistance;
   public int shakeTicks;
   /** Counts a shake up to 0. */
   public int shakeTimer;
   /** 0 clear, 1 sparks, 2 snow. */
   public byte weather;

   public abstract void update();

   public abstract void paint(Graphics g);

   /**
    * Covers the screen in the flash colour, one tick of the flash per call.
    */
   public final void drawFlash(Graphics g) {
      if (this.flashTimer < 0) {
         // A new flash starts from flashTicks and fills once per call until the counter drops
         // below 0. So flashTicks 2 covers three calls (2, 1, 0), and the third call clears
         // flashing.
         this.flashTimer = this.flashTicks;
      }

      g.setColor(this.flashColor);
      g.fillRect(0, 0, 240, 320);
      if (--this.flashTimer < 0) {
         this.flashing = false;
      }
   }

   /**
    * Shifts what is drawn next to one side or the other, one tick of the shake per call.
    */
   public final void drawShake(Graphics g) {
      if (this.shakeTimer >= 0) {
         // A new shake counts up from -shakeTicks. With shakeTicks 3 it shifts -d, +d, -d on the
         // values -3, -2, -1, and the third call reaches 0 and clears shaking.
         this.shakeTimer = -this.shakeTicks;
      }

      // The translation stays on g; nothing here moves it back.
      g.translate((this.shakeTimer & 1) == 0 ? this.shakeDistance : -this.shakeDistance, 0);
      if (++this.shakeTimer >= 0) {
         this.shaking = false;
      }
   }
}
