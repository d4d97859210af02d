/*
 * Runs the title and main menu as a state machine. State 0 waits for a key after the intro
 * animation, 1 is the six-entry menu, 2 the save-slot list, 3 the sound switch, 4 help, 5 about, 6
 * quit confirmation and 8 a short no-record notice, while state 7 only draws. update moves between
 * states on key masks and starts a new game, a load or app exit. paint always renders the menu
 * animation and overlays the panel of the current state. load must run before the first update,
 * since it creates the animation, images, scrollers and menu music.
 */
package unnamed;

import cn.com.miremi.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements GameScreen {
   private boolean isFirstMenu;
   private Animation menuAnim;
   /**
    * Ranges from 1 to 6 and doubles as the menu animation index; animation 0 is the intro.
    */
   private int selectedMenu = 1;
   private byte state;
   private int blinkTimer;
   private Panel bg;
   /**
    * Ranges from 0 to 3 and is the row highlighted in the slot list.
    */
   private int selectedSlot;
   private Image imgNum;
   private Image imgColon;
   private Image imgSlash;
   private Image imgLoading;
   private int noticeTicks;
   public ScrollText txtHelpScroller;
   public ScrollText txtAboutScroller;
   /**
    * Pending sound setting shown in state 3; it is copied to GameData.soundOn only on confirm.
    */
   private boolean soundChoice;

   public void update() {
      // Music is resumed or stopped on every update, so a change to soundOn takes effect on the
      // next frame.
      if(GameData.soundOn) {
         GameData.music.resume(GameData.music.volume);
      } else {
         GameData.music.stop();
      }

      this.menuAnim.advance();
      switch(this.state) {
      case 0:
         // A key leaves the intro only after its animation has finished, and input is cleared
         // before the menu state begins.
         if(this.menuAnim.done && (KeyInput.held != 0 || KeyInput.pressedAny)) {
            this.menuAnim.setAnimation(1);
            KeyInput.clear();
            this.state = 1;
         }

         return;
      case 1:
         // Mask 2304 moves forward and 1028 back through entries 1 to 6, wrapping at both ends,
         // and the animation switches to show the new entry. Mask 49184 opens the entry.
         if(KeyInput.isHeld(2304)) {
            this.selectedMenu++;
            if(this.selectedMenu > 6) {
               this.selectedMenu = 1;
            }

            this.menuAnim.setAnimation(this.selectedMenu);
         }

         if(KeyInput.isHeld(1028)) {
            this.selectedMenu--;
            if(this.selectedMenu < 1) {
               this.selectedMenu = 6;
            }

            this.menuAnim.setAnimation(this.selectedMenu);
         }

         if(KeyInput.isHeld(49184)) {
            switch(this.selectedMenu) {
            case 1:
               GameData.music.stop();
               GameData.music.release();
               ScreenManager.setScreen(new FadeScreen(new GameEngine(true, false)));
               return;
            case 2:
               this.state = 2;
               return;
            case 3:
               this.state = 3;
               // The live setting is copied so that backing out of state 3 discards any change.
               this.soundChoice = GameData.soundOn;
               return;
            case 4:
               this.state = 4;
               return;
            case 5:
               this.state = 5;
               return;
            case 6:
               this.state = 6;
            }
         }
         break;
      case 2:
         if(KeyInput.isHeld(2304)) {
            this.selectedSlot++;
            if(this.selectedSlot > 3) {
               this.selectedSlot = 0;
            }
         }

         if(KeyInput.isHeld(1028)) {
            this.selectedSlot--;
            if(this.selectedSlot < 0) {
               this.selectedSlot = 3;
            }
         }

         if(KeyInput.isHeld(49184)) {
            // A slot with data starts the engine in load mode with GameData.loadSlot set. An empty
            // slot shows the notice in state 8 instead.
            if(GameData.saveSlots[this.selectedSlot].hasData) {
               GameData.music.stop();
               GameData.music.release();
               GameData.loadSlot = this.selectedSlot;
               ScreenManager.setScreen(new FadeScreen(new GameEngine(true, true)));
            } else {
               this.state = 8;
            }
         }

         if(KeyInput.isHeld(65536)) {
            this.state = 1;
            return;
         }
         break;
      case 3:
         if(KeyInput.isPressed(4112)) {
            this.soundChoice = true;
         }

         if(KeyInput.isPressed(8256)) {
            this.soundChoice = false;
         }

         if(KeyInput.isPressed(65536)) {
            this.state = 1;
         }

         if(KeyInput.isPressed(49184)) {
            GameData.soundOn = this.soundChoice;
            this.state = 1;
            return;
         }

         return;
      case 4:
         this.txtHelpScroller.handleScrollKeys();
         if(KeyInput.isPressed(65536) || KeyInput.isPressed(49184)) {
            this.state = 1;
            return;
         }
         break;
      case 5:
         this.txtAboutScroller.handleScrollKeys();
         if(KeyInput.isPressed(65536) || KeyInput.isPressed(49184)) {
            this.state = 1;
            return;
         }
         break;
      case 6:
         if(KeyInput.isHeld(49184)) {
            GameMIDlet.quitApp();
         }

         if(KeyInput.isHeld(65536)) {
            this.state = 1;
            return;
         }
         break;
      case 7:
      default:
         return;
      case 8:
         // Because of the post-increment, the notice closes on the 22nd tick (noticeTicks 21 > 20),
         // or earlier on back or confirm. It then returns to the slot list with the counter reset.
         if(this.noticeTicks++ > 20 || KeyInput.isHeld(65536) || KeyInput.isHeld(49184)) {
            this.noticeTicks = 0;
            this.state = 2;
         }
      }

   }

   public void paint(Graphics g) {
      this.menuAnim.render(g);
      g.setFont(Fonts.font);
      switch(this.state) {
      case 0:
         g.drawImage(this.imgLoading, 120, 300, 33);
         if(this.menuAnim.done) {
            g.setColor(16711680);
            // blinkTimer cycles 0, 1, 2, 3, and the text is skipped when the value before the
            // increment, mod 3, is 1. It is therefore hidden on one paint in every four.
            if(this.blinkTimer++ % 3 != 1) {
               GameUtil.drawOutlinedString(g, "请按任意键继续", 120, 270, 17, 16711680, 16777215);
            }

            this.blinkTimer %= 4;
            return;
         }
         break;
      case 1:
         return;
      case 2:
         this.drawRecords(g);
         break;
      case 3:
         this.drawSoundSwitch(g);
         break;
      case 4:
         this.drawHelp(g);
         break;
      case 5:
         this.drawAbout(g);
         break;
      case 6:
         this.drawQuitConfirm(g);
         break;
      case 7:
         this.drawRecords(g);
         this.drawLoading(g);
         break;
      case 8:
         this.drawRecords(g);
         this.drawNoRecords(g);
      }

   }

   private static void drawButtons(Graphics g, String left, String right) {
      ButtonBar.draw(g, left, right, 16777215);
   }

   private static void drawButtonsAt(Graphics g, String btn1, String btn2, int bx, int by, int bx2, int by2, int btnTx, int btnTy) {
      ButtonBar.draw(g, btn1, btn2, 16777215, bx, by, bx2, by2, btnTx, btnTy);
   }

   private void drawNoRecords(Graphics g) {
      Panel.draw(g, 60, 145, 120, 30);
      g.setColor(16777215);
      g.drawString("无记录", 120, 150, 17);
      drawButtons(g, "确定", "返回");
   }

   private void drawLoading(Graphics g) {
      Panel.draw(g, 60, 145, 120, 30);
      g.setColor(16777215);
      g.drawString("正在读取...", 120, 150, 17);
   }

   private void drawAbout(Graphics g) {
      Panel.draw(g, 50, 60, 140, 180);
      GameUtil.drawOutlinedString(g, "关于", 53, 63, 20, 16711680, 0);
      this.txtAboutScroller.paint(g, 53, 80);
      drawButtons(g, "确定", "返回");
   }

   private void drawHelp(Graphics g) {
      Panel.draw(g, 50, 60, 140, 180);
      GameUtil.drawOutlinedString(g, "游戏帮助", 53, 63, 20, 16711680, 0);
      this.txtHelpScroller.paint(g, 53, 80);
      drawButtons(g, "确定", "返回");
   }

   private void drawSoundSwitch(Graphics g) {
      Panel.draw(g, 60, 130, 120, 60);
      g.setColor(16777215);
      g.drawString("声音开关", 120, 135, 17);
      g.setColor(16777215);
      g.drawString("声音开关", 120, 135, 17);
      drawButtons(g, "确定", "返回");
      // The active option is outlined and the other drawn in plain grey. The left option is
      // anchored bottom-left at x 62 and the right one bottom-right at x 178.
      if(this.soundChoice) {
         GameUtil.drawOutlinedString(g, "开启", 62, 185, 36, 16777215, 43520);
         g.setColor(10066329);
         g.drawString("关闭", 178, 185, 40);
      } else {
         g.setColor(10066329);
         g.drawString("开启", 62, 185, 36);
         GameUtil.drawOutlinedString(g, "关闭", 178, 185, 40, 16777215, 43520);
      }

   }

   private void drawRecords(Graphics g) {
      Panel.draw(g, 70, 60, 100, 180);
      GameUtil.drawOutlinedString(g, "读取记录", 77, 65, 20, 170, 16777215);
      g.setColor(13158);
      // Highlight bar behind the selected row. Rows are 35 px tall from y 85, so slot 2 is lit
      // from y 155.
      g.fillRect(75, 85 + this.selectedSlot * 35, 90, 35);

      for(int i = 0; i < GameData.saveSlots.length; ++i) {
         g.setColor(16777215);
         if(GameData.saveSlots[i].image == null) {
            g.drawString("空记录", 76, 86 + i * 35, 20);
         } else {
            g.drawImage(GameData.saveSlots[i].image, 76, 86 + i * 35, 20);
            // The date goes on the upper line at y 91 plus the row offset, and the time sits half
            // the thumbnail's height lower.
            GameUtil.drawThreeNumbers(g, this.imgNum, this.imgSlash, GameData.saveSlots[i].year, GameData.saveSlots[i].month, GameData.saveSlots[i].day, 116, 91 + i * 35, 20, 0);
            GameUtil.drawNumberPair(g, this.imgNum, this.imgColon, GameData.saveSlots[i].hour, GameData.saveSlots[i].minute, 116, 91 + GameData.saveSlots[i].image.getHeight() / 2 + i * 35, 20, 0);
         }
      }

      drawButtons(g, "确定", "返回");
   }

   private void drawQuitConfirm(Graphics g) {
      Panel.draw(g, 60, 130, 120, 60);
      g.setColor(16777215);
      g.drawString("退出遊戲？", 120, 135, 17);
      drawButtonsAt(g, "確定", "返回", 62, 188, 178, 188, 36, 40);
   }

   public void load() {
      // Frames 00menu.png to 07menu.png feed the menu animation; 08menu.png is loaded separately
      // as the image shown in state 0.
      Image[] menuAnimImages = new Image[8];

      for(int i = 0; i < menuAnimImages.length; ++i) {
         menuAnimImages[i] = GameUtil.loadImage("/menu/0" + i + "menu.png");
      }

      this.menuAnim = new Animation("/menu/menu.anu", menuAnimImages);
      this.menuAnim.setPosition(0, 0);
      this.menuAnim.setAnimation(0);
      this.menuAnim.sprite.frameIndex = -1;
      // A first menu starts in the intro state. Otherwise the intro is skipped and the main menu
      // opens on entry 1.
      if(this.isFirstMenu) {
         this.menuAnim.setAnimation(0);
      } else {
         this.state = 1;
         this.menuAnim.setAnimation(1);
      }

      this.bg = new Panel();
      this.imgLoading = GameUtil.loadImage("/menu/08menu.png");
      this.imgSlash = GameUtil.loadImage("/common/semi.png");
      this.imgColon = GameUtil.loadImage("/common/maohao.png");
      this.imgNum = GameUtil.loadImage("/common/num00.png");
      this.txtHelpScroller = new ScrollText(125, 150, "/menu/help.txt");
      this.txtAboutScroller = new ScrollText(125, 150, "/menu/about.txt");
      // update resumes playback with music.volume, which is set here to the same 50 used to start
      // the track.
      GameData.music.loop = -1;
      GameData.music.play("/menu.mid", 50);
      GameData.music.volume = 50;
   }

   public void onChange(int prevState) {
   }

   public MenuScreen(boolean isFirstMenu) {
      this.isFirstMenu = isFirstMenu;
   }
}
