/*
 * Runs as its own screen for twelve update steps. The first six darken the existing picture, and
 * at step six the target's load runs while the screen is black. The target is then updated and
 * painted under a shade that thins each step, until ScreenManager is handed the target at step
 * twelve.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passes to another screen: darkens what is on show, loads the new screen in the dark, lets it
 * run while it brightens, then hands over to it.
 */
public final class FadeScreen implements GameScreen {
   private static final int STEPS = 6;
   private GameScreen target;
   private int step;

   public FadeScreen(GameScreen target) {
      this.target = target;
   }

   public void load() {
   }

   public void update() {
      // Steps 1 to 5 only count; when the count reaches 6 the target is loaded exactly once.
      if (this.step < STEPS) {
         if (++this.step == STEPS) {
            this.target.load();
         }

         return;
      }

      // The target is updated on the hand-over step too, so it sees no skipped frame.
      if (++this.step >= 2 * STEPS) {
         ScreenManager.setScreen(this.target);
      }

      this.target.update();
   }

   public void paint(Graphics g) {
      if (this.step < STEPS) {
         // Only a light black layer is drawn over what was drawn before, so the darkening builds
         // up over the steps.
         shade(g, 64);
      } else if (this.step == STEPS) {
         shade(g, 255);
      } else {
         this.target.paint(g);
         // Step 7 gives 255*5/6 = 212 and step 11 gives 42, so the target appears gradually.
         shade(g, 255 * (2 * STEPS - this.step) / STEPS);
      }
   }

   /**
    * Lays black of the given opacity (0 to 255) over the screen.
    */
   private static void shade(Graphics g, int alpha) {
      // A 240 by 16 strip is built on each call and drawn 20 times to cover 320 rows.
      int[] band = new int[240 * 16];
      for (int i = 0; i < band.length; ++i) {
         band[i] = alpha << 24;
      }

      Image strip = Image.createRGBImage(band, 240, 16, true);
      for (int y = 0; y < 320; y += 16) {
         g.drawImage(strip, 0, y, Graphics.TOP | Graphics.LEFT);
      }
   }
}
