/*
 * Runs the game on its own thread at one tick per TICK milliseconds. It routes canvas key events
 * into KeyInput and each tick into the current screen. A screen set by setScreen during update is
 * the one painted in that same tick.
 */
package unnamed;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas and loop: every tick it reads the keys, updates the current screen and
 * paints it.
 */
public final class ScreenManager extends GameCanvas implements Runnable {
   /** Milliseconds per tick. */
   public static final int TICK = 80;
   private static GameScreen current;
   private volatile boolean running;
   private Thread thread;

   public ScreenManager() {
      // false leaves key events on, so keyPressed and keyReleased pass every event to KeyInput.
      super(false);
      this.setFullScreenMode(true);
   }

   public static void setScreen(GameScreen screen) {
      current = screen;
   }

   public static GameScreen getScreen() {
      return current;
   }

   public final void start() {
      if (!this.running) {
         this.running = true;
         this.thread = new Thread(this);
         this.thread.start();
      }
   }

   /**
    * Ends the loop, and waits for it unless called from it.
    */
   public final void stop() {
      this.running = false;
      // Joining from the loop thread itself would wait forever, so in that case stop only clears
      // the flag.
      if (this.thread != null && this.thread != Thread.currentThread()) {
         try {
            this.thread.join();
         } catch (InterruptedException e) {
         }
      }
   }

   public void run() {
      while (this.running) {
         long start = System.currentTimeMillis();
         try {
            this.tick();
         } catch (Throwable e) {
            // An error in a tick is printed, and the loop goes on with the next tick.
            e.printStackTrace();
         }

         // A tick that took 30 ms sleeps the remaining 50 ms. One that took longer than 80 ms
         // starts the next tick at once.
         long rest = TICK - (System.currentTimeMillis() - start);
         if (rest > 0) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   /**
    * One tick of the game.
    */
   public final void tick() {
      // Keys are read first so that update sees this tick's presses.
      KeyInput.update();
      if (current != null) {
         current.update();
      }

      // No screen once the MIDlet has ended: nothing is drawn then.
      if (current != null) {
         current.paint(this.getGraphics());
         this.flushGraphics();
      }
   }

   protected void keyPressed(int keyCode) {
      KeyInput.keyDown(this.bitOf(keyCode));
   }

   protected void keyReleased(int keyCode) {
      KeyInput.keyUp(this.bitOf(keyCode));
   }

   private int bitOf(int keyCode) {
      int action = 0;
      try {
         // getGameAction rejects invalid key codes. Such a key then maps by its code alone.
         action = this.getGameAction(keyCode);
      } catch (IllegalArgumentException e) {
      }

      return KeyInput.bitOf(keyCode, action);
   }
}
