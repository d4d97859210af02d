/*
 * Declares the three callbacks each screen gives ScreenManager's loop: a one-time setup, a
 * per-tick step and a draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One screen driven by ScreenManager. load runs once before the screen is first shown (FadeScreen
 * calls it); update and paint run every tick while it is current.
 */
public interface GameScreen {
   public void load();

   public void update();

   public void paint(Graphics g);
}
