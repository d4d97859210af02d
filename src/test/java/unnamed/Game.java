/*
 * Boots the MIDlet headless once, pauses it and takes its ScreenManager, so that each tick is run
 * by the caller. Key helpers turn taps and holds into keyPressed and keyReleased calls. The
 * walking, talking and text helpers loop on player and dialog state in GameData with fixed tick
 * limits, so a stuck game ends the loop rather than hanging.
 */
package unnamed;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import cn.com.miremi.GameMIDlet;

/**
 * Runs the game's MIDlet in MicroEmulator without a window, as the README's start command does,
 * and lets a test drive it tick by tick with key taps.
 */
final class Game {
   /**
    * Negative key codes, passed straight to keyPressed and keyReleased.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   /**
    * Set once by boot and kept for the JVM; every helper that ticks needs boot to have run, which
    * title does.
    */
   private static ScreenManager canvas;

   /** Starts the MIDlet once per JVM and stops its own loop, so that the test runs the ticks. */
   static void boot() {
      if (canvas == null) {
         // 240 by 320 is the screen size that the pixel checks in the tests rely on.
         Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "--quiet",
               "cn.com.miremi.GameMIDlet" });
         MIDletBridge.getMIDletAccess().pauseApp();
         canvas = (ScreenManager) get(GameMIDlet.instance, "canvas");
      }
   }

   static void tick(int n) {
      for (int i = 0; i < n; i++) {
         canvas.tick();
      }
   }

   /** Presses and releases a key between two ticks, then runs one tick. */
   static void press(int keyCode) {
      // Both calls happen before the tick, unlike hold, which keeps the key down through one tick.
      canvas.keyPressed(keyCode);
      canvas.keyReleased(keyCode);
      tick(1);
   }

   /** Taps each key in turn, each followed by the given number of ticks. */
   static void keys(int ticksAfter, int... keyCodes) {
      for (int k : keyCodes) {
         press(k);
         tick(ticksAfter);
      }
   }

   static GameScreen screen() {
      return ScreenManager.getScreen();
   }

   /** Runs ticks until the current screen is of the given class; fails after max ticks. */
   static <T> T until(Class<T> type, int max) {
      // The screen is checked before each tick, so a screen that is already of the class returns
      // with no tick run.
      for (int i = 0; i < max && !type.isInstance(screen()); i++) {
         tick(1);
      }
      if (!type.isInstance(screen())) {
         throw new AssertionError("expected " + type.getSimpleName() + ", screen is " + screen());
      }
      return type.cast(screen());
   }

   /** The title screen, with its intro played. */
   static MenuScreen title() {
      boot();
      ScreenManager.setScreen(new FadeScreen(new MenuScreen(true)));
      MenuScreen menu = until(MenuScreen.class, 30);
      tick(40);
      return menu;
   }

   /** A new game started from the title, on its first map with the welcome dialog closed. */
   static GameEngine newGame() {
      title();
      // Two confirms leave the title for the map; after five ticks, two more close the welcome
      // dialog.
      keys(2, FIRE, FIRE);
      GameEngine game = until(GameEngine.class, 40);
      tick(5);
      keys(3, FIRE, FIRE);
      tick(2);
      return game;
   }

   /** Reads a private field. */
   static Object get(Object o, String name) {
      try {
         // getDeclaredField looks only at the object's own class, so a field declared in a
         // superclass fails here.
         Field f = o.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(o);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Walks the player to a tile: first along the row, then along the column. */
   static void walkTo(int x, int y) {
      ObjectManager p = GameData.player;
      // Each hold is one step. The 60-step cap ends the walk when something blocks the way and
      // leaves the player short of the tile, which callers check.
      for (int i = 0; i < 60 && (p.tileX != x || p.isMoving()); i++) {
         hold(p.tileX < x ? RIGHT : LEFT);
      }
      for (int i = 0; i < 60 && (p.tileY != y || p.isMoving()); i++) {
         hold(p.tileY < y ? DOWN : UP);
      }
      tick(1);
   }

   /** Holds a key for one step of the player. */
   static void hold(int keyCode) {
      canvas.keyPressed(keyCode);
      tick(1);
      canvas.keyReleased(keyCode);
      // Waits for the step to finish, so the next hold starts from a whole tile.
      while (GameData.player.isMoving()) {
         tick(1);
      }
   }

   /** Turns the player toward a direction key without walking (the tile there is taken). */
   static void face(int keyCode) {
      press(keyCode);
      tick(1);
   }

   /** Taps the action key and runs the event's script until it waits for a key or ends. */
   static void talk() {
      press(FIRE);
      tick(4);
   }

   /** Pages through plain text boxes with confirm until none is open or a choice waits. */
   static void readText() {
      // Pressing stops at a choice or a soft-key prompt, which the caller must answer.
      for (int i = 0; i < 40 && GameData.dialogOpen && !GameData.choiceOpen && !GameData.softKeyChoice; i++) {
         press(FIRE);
         tick(2);
      }
      tick(2);
   }

   /** Runs an event's script to its end, paging through plain text boxes on the way. */
   static void finish(MapActor event) {
      for (int i = 0; i < 400 && event.handler.hasCommands(); i++) {
         if (GameData.dialogOpen && !GameData.choiceOpen && !GameData.softKeyChoice) {
            press(FIRE);
         }
         tick(1);
      }
      tick(2);
   }

   /** Walks next to an event from below, faces it and presses the action key. */
   static void talkTo(int x, int y) {
      walkTo(x, y + 1);
      face(UP);
      talk();
   }

   static MapActor actor(int id) {
      for (MapActor a : GameEngine.screen.actors) {
         if (a.actorId == id) {
            return a;
         }
      }
      throw new AssertionError("no actor " + id);
   }
}
