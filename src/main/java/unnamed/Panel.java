/*
 * Draws a filled box with two nested outlines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The framed box behind menus and dialogs, in the colors of the dialog frame.
 */
public final class Panel {
   public static void draw(Graphics g, int x, int y, int width, int height) {
      g.setColor(135695);
      g.fillRect(x, y, width, height);
      g.setColor(612684);
      // drawRect covers width + 1 pixels, so width - 1 keeps the outline inside the filled area.
      g.drawRect(x, y, width - 1, height - 1);
      g.setColor(10993852);
      g.drawRect(x + 1, y + 1, width - 3, height - 3);
   }
}
