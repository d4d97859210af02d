/*
 * Draws two soft-key labels with the shared font. The short form places them at fixed corners of a
 * 240 by 320 screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Soft-key labels: by default the left one in the bottom left corner and the right one in the
 * bottom right corner, or each at its own point and anchor.
 */
public final class ButtonBar {
   public static void draw(Graphics g, String left, String right, int color) {
      // y 318 and x 2 or 238 leave a two-pixel margin from the bottom and side edges.
      draw(g, left, right, color, 2, 318, 238, 318, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT);
   }

   public static void draw(Graphics g, String left, String right, int color, int leftX, int leftY, int rightX, int rightY, int leftAnchor, int rightAnchor) {
      // The font and colour stay set on the Graphics after the call.
      g.setFont(Fonts.font);
      g.setColor(color);
      g.drawString(left, leftX, leftY, leftAnchor);
      g.drawString(right, rightX, rightY, rightAnchor);
   }
}
