/*
 * Plays the game screen. load either sets up a new game's data and opens the starting scene, or
 * loads a save slot. Each update runs the dialog and then the scene. It then acts on the flags
 * they leave in GameData: loaded false means a scene change to GameData.stage. menuRequested means
 * open the game menu over a snapshot of the current frame. shopOpen with a batch means open the
 * shop. paint draws the scene and then the dialog in screen coordinates.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game being played: it runs the current scene and the open dialog, and serves what scripts
 * ask for: a scene move (command 33), the game menu (command 41 or the menu key) and the shop
 * (command 39).
 */
public final class GameEngine implements GameScreen {
   /** The scene being played: a MapScene or a CutsceneScreen. */
   public static MapEngine screen;
   private boolean newGame;
   private boolean loadSlot;

   /**
    * newGame sets up the data of a new game; loadSlot then loads save slot GameData.loadSlot over
    * it.
    */
   public GameEngine(boolean newGame, boolean loadSlot) {
      this.newGame = newGame;
      this.loadSlot = loadSlot;
   }

   /**
    * Reads scene n of /database/d_d_scene (a leading byte: 0 map, 1 cutscene) and makes it the
    * current one. GameData.mode tells scripts which kind it is.
    */
   public static void setStage(int n) {
      GameData.stage = n;
      // A scene change is requested elsewhere by setting loaded false with a new stage; update
      // then calls this.
      GameData.loaded = true;
      byte[] data = MediaLoader.readEntry("/database/d_d_scene", n);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      try {
         // If the read fails, mode keeps its previous value and the scene constructor reads from
         // the stream left after the failure.
         GameData.mode = in.readByte();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // The scene is built from the rest of the entry, after the kind byte.
      screen = GameData.mode == 0 ? (MapEngine) new MapScene(in) : new CutsceneScreen(in);
   }

   public void load() {
      if (this.newGame) {
         // Every per-game table is recreated at the size the database gives.
         GameData.clearedFlags = new boolean[GameData.switchCount];
         GameData.variables = new int[GameData.variableCount];
         GameData.cards = new EventSlot[GameData.roles.length];
         GameData.cardOwned = new boolean[GameData.roles.length];
         for (int i = 0; i < GameData.cards.length; ++i) {
            GameData.cards[i] = new EventSlot(i);
            // A role starts in the party only when its inParty is set.
            GameData.cardOwned[i] = GameData.roles[i].inParty;
         }

         GameData.itemCounts = new int[GameData.consumables.length];
         GameData.equipCounts = new int[GameData.equipItems.length];
         GameData.gold = GameData.startGold;
         GameData.coinCount = 0;
         GameData.stage = GameData.startStage;
         GameData.playerX = GameData.startX;
         GameData.playerY = GameData.startY;
         GameData.playerDirection = GameData.startDirection;
         GameData.fightPending = false;
         GameData.dialogOpen = false;
         GameData.shopOpen = false;
         GameData.menuRequested = false;
         GameData.cameraPanning = false;
      }

      if (this.loadSlot) {
         GameData.loadGame(GameData.loadSlot);
         // The save wrote the player's tile into GameData after the scene placed it.
         if (screen instanceof MapScene) {
            GameData.player.init();
         }
      } else {
         // Without a save to load, the stage set above for a new game, or the one already in
         // GameData, is opened.
         setStage(GameData.stage);
      }
   }

   public void update() {
      // freeControl is set again every frame before the dialog and the scene run, so either can
      // clear it for this frame only.
      GameData.freeControl = true;
      if (GameData.dialogOpen && GameData.dialog != null) {
         GameData.dialog.update();
      }

      screen.update();
      // The scene change waits until the old scene has finished its update for this frame.
      if (!GameData.loaded) {
         setStage(GameData.stage);
      } else if (GameData.menuRequested) {
         // A snapshot of the current frame, dialog included, becomes the backdrop the menu is
         // drawn over.
         PlayerData.background = Image.createImage(240, 320);
         this.paint(PlayerData.background.getGraphics());
         GameMenu menu = new GameMenu(this);
         menu.load();
         ScreenManager.setScreen(menu);
      } else if (GameData.shopOpen && ItemHolder.batch != null) {
         ItemHolder shop = new ItemHolder(this);
         shop.load();
         ScreenManager.setScreen(shop);
      }
   }

   public void paint(Graphics g) {
      screen.paint(g);
      // The translation the scene left is undone, so the dialog is drawn in screen coordinates.
      g.translate(-g.getTranslateX(), -g.getTranslateY());
      if (GameData.dialogOpen && GameData.dialog != null) {
         GameData.dialog.paint(g);
      }
   }
}
