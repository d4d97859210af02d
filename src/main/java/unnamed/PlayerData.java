/*
 * Gathers the menu's data and makes the save thumbnail. load takes the same arrays GameData holds,
 * so changes made through them show in GameData. gold, by contrast, is copied as a number.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The game menu's view of the party, items, equipment and gold in GameData, with the shot of
 * the game screen taken when the menu opened and its thumbnail for a save.
 */
public final class PlayerData {
   /** The game screen when the menu opened, 240x320. */
   public static Image background;
   /** background cut down to 32x32. */
   public static Image screenshot;
   public EventSlot[] members;
   public boolean[] partyMembers;
   public int[] consumableCounts;
   public int[] equipCounts;
   public int gold;

   public final void load() {
      this.members = GameData.cards;
      this.partyMembers = GameData.cardOwned;
      this.consumableCounts = GameData.itemCounts;
      this.equipCounts = GameData.equipCounts;
      this.gold = GameData.gold;
      int[] screen = new int[240 * 320];
      // background must be set before load runs.
      background.getRGB(screen, 0, 240, 0, 0, 240, 320);
      int[] thumb = new int[32 * 32];
      for (int y = 0; y < 32; ++y) {
         for (int x = 0; x < 32; ++x) {
            // Nearest-pixel sampling: row y * 10 spans 320 in 32 steps and column x * 240 / 32
            // spans 240. So x = 3, y = 31 reads pixel (22, 310).
            thumb[y * 32 + x] = screen[(y * 10) * 240 + x * 240 / 32];
         }
      }

      screenshot = Image.createRGBImage(thumb, 32, 32, false);
   }

   /**
    * Lets the shots go when the menu closes.
    */
   public static void reset() {
      background = null;
      screenshot = null;
   }
}
