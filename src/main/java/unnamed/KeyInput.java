/*
 * Turns canvas key events into per-tick key bits that the screens query. The event thread calls
 * keyDown and keyUp between ticks, while the game loop calls update at the start of each tick. The
 * synchronized methods keep those two from interleaving. isPressed and isHeld then read the
 * snapshot that update took.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Key state as bits: 1 is key 0, 2..512 keys 1..9, then 1024 up, 2048 down, 4096 left, 8192
 * right, 16384 fire, 32768 left soft key, 65536 right soft key, 262144 '*' and 524288 '#'.
 * ScreenManager feeds the canvas key events in and calls update once per tick; a key pressed and
 * released between two ticks still counts as pressed and held for one tick.
 */
public final class KeyInput {
   /** Bits held during this tick. */
   public static int held;
   /** Whether any key went down since the last tick. */
   public static boolean pressedAny;
   /**
    * Bits that went down before this tick; this is the snapshot isPressed reads.
    */
   private static int pressed;
   /**
    * Bits that are down right now, as the key events left them.
    */
   private static int down;
   /**
    * Every bit that went down since the last update, kept even if the key is already up again.
    */
   private static int latched;

   /**
    * The bit of a canvas key code, or 0 for a key the game does not use.
    */
   public static int bitOf(int keyCode, int gameAction) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
         // Digits map to the low ten bits: KEY_NUM0 gives 1 and KEY_NUM5 gives 32.
         return 1 << (keyCode - Canvas.KEY_NUM0);
      }

      switch (keyCode) {
      case Canvas.KEY_STAR:
         return 262144;
      case Canvas.KEY_POUND:
         return 524288;
      case -6:
         return 32768;
      case -7:
         return 65536;
      }

      switch (gameAction) {
      case Canvas.UP:
         return 1024;
      case Canvas.DOWN:
         return 2048;
      case Canvas.LEFT:
         return 4096;
      case Canvas.RIGHT:
         return 8192;
      case Canvas.FIRE:
         return 16384;
      }

      return 0;
   }

   public static synchronized void keyDown(int bit) {
      down |= bit;
      latched |= bit;
   }

   public static synchronized void keyUp(int bit) {
      down &= ~bit;
   }

   /**
    * Starts a tick: the keys that went down since the last tick become this tick's presses.
    */
   public static synchronized void update() {
      pressed = latched;
      // Or-ing in latched makes a tap that was released before this tick still count as held for
      // this one tick.
      held = down | latched;
      pressedAny = latched != 0;
      latched = 0;
   }

   /** Whether a key of mask went down for this tick. */
   public static boolean isPressed(int mask) {
      return (pressed & mask) != 0;
   }

   /** Whether a key of mask is held during this tick. */
   public static boolean isHeld(int mask) {
      return (held & mask) != 0;
   }

   /**
    * Forgets this tick's keys, so the press that caused a change is not read again by the next
    * state.
    */
   public static synchronized void clear() {
      pressed = 0;
      held = 0;
      pressedAny = false;
   }
}
