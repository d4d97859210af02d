/*
 * Drives the MIDlet lifecycle. The first startApp builds the shared game state and opens the title
 * screen behind a fade. Later startApp calls only show the canvas again and restart its loop.
 * pauseApp and destroyApp stop the loop and the music.
 */
package cn.com.miremi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.FadeScreen;
import unnamed.GameData;
import unnamed.MediaLoader;
import unnamed.MenuScreen;
import unnamed.ScreenManager;
import unnamed.Stage;

/**
 * The MIDlet: loads the database, media and save summaries, then runs the game loop from the
 * title screen.
 */
public final class GameMIDlet extends MIDlet {
   public static GameMIDlet instance;
   private ScreenManager canvas;

   protected void startApp() {
      // canvas doubles as the first-start marker, so resuming after pauseApp keeps all loaded data
      // and the current screen.
      if (this.canvas == null) {
         instance = this;
         GameData.init();
         MediaLoader.loadAll();
         GameData.loadSlots();
         // Music is created before any screen exists, because pauseApp and destroyApp use it
         // unconditionally.
         GameData.music = new Stage();
         this.canvas = new ScreenManager();
         ScreenManager.setScreen(new FadeScreen(new MenuScreen(true)));
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      this.canvas.start();
   }

   protected void pauseApp() {
      this.canvas.stop();
      GameData.music.stop();
   }

   protected void destroyApp(boolean unconditional) {
      this.canvas.stop();
      // Clearing the screen drops the reference to whatever screen was running.
      ScreenManager.setScreen(null);
      GameData.music.release();
   }

   /**
    * destroyApp is called here by hand because notifyDestroyed does not invoke it.
    */
   public static void quitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
