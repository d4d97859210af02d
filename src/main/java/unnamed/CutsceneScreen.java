/*
 * Plays a scripted cutscene read from a data stream. The constructor reads a display type, a media
 * index and a command list, and from them builds either an animation or a full-screen image.
 * update ticks the script unless a fight is pending. paint draws MapEngine's flash or shake, then
 * the scene on black, and, while a fight is pending, a transition of closing black bands that ends
 * by switching to a fight screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CutsceneScreen extends MapEngine {
   public byte type;
   public int value;
   public Image image;
   public Animation animation;
   public MainScreen script;
   private int transitionStep;

   public void update() {
      if(!GameData.fightPending) {
         this.script.tick();
      }
   }

   public void paint(Graphics g) {
      // The flash and the shake hide the scene while their timers are non-negative.
      if(this.flashing) {
         this.drawFlash(g);
         if(this.flashTimer >= 0) {
            return;
         }
      }

      if(this.shaking) {
         this.drawShake(g);
         if(this.shakeTimer >= 0) {
            return;
         }
      }

      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      switch(this.type) {
      case 0:
         if(this.animation != null) {
            this.animation.setPosition(120, 160);
            this.animation.advance();
            this.animation.render(g);
         }
         break;
      case 1:
         if(this.image != null) {
            g.drawImage(this.image, 0, 0, 20);
         }
      }

      if(GameData.fightPending) {
         this.drawTransition(g);
      }

   }

   private void drawTransition(Graphics g) {
      if(this.transitionStep == 1 || this.transitionStep == 3) {
         g.setColor(16777215);
         g.fillRect(0, 0, 240, 320);
      }

      // The bands close on a point 10 px above the player's pixelY. At step 5 a 112 px strip stays
      // open: with playerY 150 the top bar is 94 px high, and the bottom bar starts at 206 and
      // runs 114 px down to 320. Steps 6 to 13 keep 32 px open, step 14 keeps 4 px, and later
      // steps blacken everything.
      int playerY = GameData.player.pixelY - 10;
      g.setColor(0);
      if(this.transitionStep == 5) {
         g.fillRect(0, 0, 240, playerY - 16 - 40);
         g.fillRect(0, playerY + 16 + 40, 240, 320 - playerY - 16 - 40);
      }

      if(this.transitionStep > 5 && this.transitionStep < 14) {
         g.fillRect(0, 0, 240, playerY - 16);
         g.fillRect(0, playerY + 16, 240, 320 - playerY - 16);
      }

      if(this.transitionStep == 14) {
         g.fillRect(0, 0, 240, playerY - 2);
         g.fillRect(0, playerY + 2, 240, 320 - playerY - 2);
      }

      if(this.transitionStep > 14) {
         g.fillRect(0, 0, 240, 320);
      }

      // The counter moves once per paint, so the transition's length depends on the repaint rate.
      // On the paint that takes it to 41, the counter resets and the current screen is handed to
      // FightScreen inside a FadeScreen.
      ++this.transitionStep;
      if(this.transitionStep > 40) {
         this.transitionStep = 0;
         ScreenManager.setScreen(new FadeScreen(new FightScreen(ScreenManager.getScreen())));
      }

   }

   /**
    * The script object exists before reading starts, so init still runs on it when an IOException
    * ends the loop early.
    */
   private void readScript(DataInputStream dis) {
      try {
         this.script = new MainScreen();
         int count = dis.readInt();
         this.script.commands = new ObjectProperty[count];

         for(int i = 0; i < count; ++i) {
            int type = dis.readInt();
            this.script.commands[i] = new ObjectProperty();
            this.script.commands[i].type = type;
            this.script.commands[i].args = GameData.readValue(dis, type);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.script.init();
   }

   /**
    * The stream holds a type byte, a media index int and then the script, and must be read in that
    * order. A negative index leaves the animation or image null, and paint then skips it.
    */
   public CutsceneScreen(DataInputStream dis) {
      try {
         this.type = dis.readByte();
         this.value = dis.readInt();
         this.readScript(dis);
      } catch (IOException e) {
         e.printStackTrace();
      }

      switch(this.type) {
      case 0:
         if(this.value >= 0) {
            this.animation = new Animation(GameData.animationData[this.value]);
         }
         break;
      case 1:
         if(this.value >= 0) {
            this.image = MediaLoader.getImage(1, this.value);
         }
      }

      GameData.player = new ObjectManager();
   }
}
