/*
 * Cuts one image into a strip of equal frames and draws a single frame, optionally mirrored, at a
 * fixed shift from the given point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into equal frames, side by side (or stacked when vertical is 1), drawn one at a
 * time shifted by offsetX, offsetY.
 */
public final class AnimatedSprite {
   private Image image;
   private int frameWidth;
   private int frameHeight;
   private int offsetX;
   private int offsetY;
   private byte vertical;

   public AnimatedSprite(String path, int frames, int offsetX, int offsetY, byte vertical) {
      this.image = GameUtil.loadImage(path);
      this.vertical = vertical;
      // The frame size is fixed once here by integer division, so leftover pixels are never drawn;
      // 300 px wide with 4 frames gives 75.
      this.frameWidth = vertical == 1 ? this.image.getWidth() : this.image.getWidth() / frames;
      this.frameHeight = vertical == 1 ? this.image.getHeight() / frames : this.image.getHeight();
      this.offsetX = offsetX;
      this.offsetY = offsetY;
   }

   public final void drawFrame(int frame, Graphics g, int x, int y, boolean mirror) {
      // The frame picks a column, or a row when vertical; frame 2 of 75-wide frames starts at x
      // 150.
      int sx = this.vertical == 1 ? 0 : frame * this.frameWidth;
      int sy = this.vertical == 1 ? frame * this.frameHeight : 0;
      // Mirroring flips only the cut region; the offset is still added unflipped to the
      // destination.
      g.drawRegion(this.image, sx, sy, this.frameWidth, this.frameHeight, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
            x + this.offsetX, y + this.offsetY, Graphics.TOP | Graphics.LEFT);
   }
}
