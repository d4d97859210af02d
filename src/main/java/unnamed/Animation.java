/*
 * Wraps a Sprite with a screen position, a draw-time shift, a facing and play flags. Callers
 * choose an action with setFrame or setAnimation, call advance once per tick, and read done or
 * playing to learn when the action ended. render draws the sprite's current frame at position plus
 * offset.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite placed on the screen. setFrame starts an action over; setAnimation switches to an
 * action only when another one is playing, so it can be called every frame. done tells that the
 * action has played out.
 */
public final class Animation {
   public Sprite sprite;
   public int x;
   public int y;
   /** 1 draws the sprite mirrored. */
   public int direction;
   public boolean done;
   public boolean busy;
   public boolean playing;
   private int offsetX;
   private int offsetY;

   /**
    * Reads the sprite from an .anu resource, drawn with the given images.
    */
   public Animation(String path, Image[] images) {
      try {
         this.sprite = SpriteReader.readSprite(new DataInputStream(this.getClass().getResourceAsStream(path)), images);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.setFrame(0);
   }

   /**
    * Plays an animation of the database, from the shared sprite cache.
    */
   public Animation(AnimationInfo info) {
      // Each Animation gets its own Sprite around the data MediaLoader returns for this entry,
      // keyed by info.index.
      this.sprite = new Sprite(MediaLoader.getAnimation(info.index, info.resIndex, info.frames));
      this.setFrame(0);
   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /**
    * A shift added to the position when drawing, such as a shake.
    */
   public final void setOffset(int dx, int dy) {
      this.offsetX = dx;
      this.offsetY = dy;
   }

   public final void setFrame(int n) {
      this.sprite.setFrame(n);
      // done is cleared so that a caller waiting on it waits for the newly chosen action.
      this.done = false;
   }

   public final void setAnimation(int n) {
      // sprite.action is the action now playing, so repeated calls with the same n never restart
      // it.
      if (n != this.sprite.action) {
         this.setFrame(n);
      }
   }

   /**
    * Plays the current action again from its start.
    */
   public final void run() {
      // Restarts the same action from its start, unlike setAnimation, which would ignore it.
      this.setFrame(this.sprite.action);
      this.playing = true;
   }

   public final void advance() {
      // done mirrors the latest advance result, so it is true only on the tick where the sprite
      // reports the action finished, until setFrame clears it.
      this.done = this.sprite.advance();
      if (this.done) {
         this.playing = false;
      }
   }

   public final void render(Graphics g) {
      // The offset is applied only when drawing, so x and y stay the resting position while a
      // shake is applied.
      this.sprite.draw(g, this.x + this.offsetX, this.y + this.offsetY, this.direction == 1);
   }
}
