/*
 * Wraps the fight command-pad animation, loaded from one image and placed 120 pixels above the
 * fight map offset, and lets callers pick one of five frames. animate and render do nothing until
 * show sets visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommandPad {
   
   public Animation pad;
   public boolean visible;
   
   public CommandPad() {
      Image[] imgs = new Image[1];
      imgs[0] = GameUtil.loadImage("/fight/cmdpad.png");
      pad = new Animation("/fight/cmdpad.anu", imgs);
      pad.setPosition(FightScreen.mapOffsetX, (FightScreen.mapOffsetY - 120));
      pad.sprite.loopCount = -1;
   }
   
   public final void show() {
      visible = true;
   }
   public final void hide() {
      visible = false;
   }
   
   public final void setFrame0() {
      pad.setFrame(0);
   }
   public final void setFrame1() {
      pad.setFrame(1);
   }
   public final void setFrame2() {
      pad.setFrame(2);
   }
   public final void setFrame3() {
      pad.setFrame(3);
   }
   public final void setFrame4() {
      pad.setFrame(4);
   }
   
   public final void animate() {
      if (visible) {
         // Returning while the animation is playing means run is only called to start a new play,
         // not on every tick of the current one.
         if (pad.playing)
            return;
         pad.run();
      }
   }
   
   public final void render(Graphics g) {
      if (visible) {
         pad.render(g);
      }
   }
   
}
