/*
 * Runs the shop on top of the screen that opened it. It reads the goods from the static batch and
 * buys straight into GameData's gold and item counts. Each tick, update moves the cursor, buys or
 * leaves. paint draws the parent first, then the list, a short-lived message and the button bar.
 * batch must be set before the screen runs, because every method reads it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The shop command 39 opens with its goods in batch. Up and down pick a good, confirm buys one
 * when the gold is enough, back leaves and lets the waiting script go on.
 */
public final class ItemHolder implements GameScreen {
   public static ItemBatch batch;
   private GameScreen parent;
   private int cursor;
   private String message;
   /**
    * Ticks the last message stays on screen. buy sets it to 20, which is about 1.6 s at a TICK of
    * 80 ms.
    */
   private int messageTimer;

   public ItemHolder(GameScreen parent) {
      this.parent = parent;
   }

   public void load() {
      this.cursor = 0;
   }

   public void update() {
      if (this.messageTimer > 0) {
         --this.messageTimer;
      }

      int count = batch.ids.length;
      // Mask 2304 is key 8 or down. Moving past the last good wraps to the first.
      if (KeyInput.isPressed(2304)) {
         this.cursor = (this.cursor + 1) % count;
      }

      if (KeyInput.isPressed(1028)) {
         // Adding count before the modulo keeps the result non-negative: with 3 goods, up from 0
         // gives (0 + 3 - 1) % 3 = 2.
         this.cursor = (this.cursor + count - 1) % count;
      }

      // Mask 49184 is key 5, fire or the left soft key; 65536 below is the right soft key.
      if (KeyInput.isPressed(49184)) {
         this.buy(this.cursor);
      }

      if (KeyInput.isPressed(65536)) {
         batch = null;
         GameData.shopOpen = false;
         ScreenManager.setScreen(this.parent);
      }
   }

   /**
    * Buys one of entry i: kind 0 adds a consumable, any other kind an equipment item.
    */
   private void buy(int i) {
      if (GameData.gold < batch.prices[i]) {
         this.message = "金钱不足!";
      } else {
         GameData.gold -= batch.prices[i];
         if (batch.kinds[i] == 0) {
            ++GameData.itemCounts[batch.ids[i]];
         } else {
            ++GameData.equipCounts[batch.ids[i]];
         }

         this.message = "购买了" + this.nameOf(i);
      }

      // Set on both outcomes, so a failed purchase also shows its message for 20 ticks.
      this.messageTimer = 20;
   }

   private String nameOf(int i) {
      return batch.kinds[i] == 0 ? GameData.consumables[batch.ids[i]].name : GameData.equipItems[batch.ids[i]].name;
   }

   private int ownedOf(int i) {
      return batch.kinds[i] == 0 ? GameData.itemCounts[batch.ids[i]] : GameData.equipCounts[batch.ids[i]];
   }

   public void paint(Graphics g) {
      this.parent.paint(g);
      g.setFont(Fonts.font);
      int rowHeight = Fonts.font.getHeight() + 4;
      // One row for the title and gold plus one per good, with 20 pixels of margin.
      Panel.draw(g, 10, 30, 220, 20 + rowHeight * (batch.ids.length + 1));
      g.setColor(16776960);
      g.drawString("商店", 20, 38, Graphics.TOP | Graphics.LEFT);
      g.drawString("金钱 " + GameData.gold, 220, 38, Graphics.TOP | Graphics.RIGHT);
      for (int i = 0; i < batch.ids.length; ++i) {
         int y = 38 + rowHeight * (i + 1);
         if (i == this.cursor) {
            g.setColor(13158);
            g.fillRect(14, y - 2, 212, rowHeight);
         }

         g.setColor(16777215);
         g.drawString(this.nameOf(i), 20, y, Graphics.TOP | Graphics.LEFT);
         g.drawString(batch.prices[i] + "  x" + this.ownedOf(i), 220, y, Graphics.TOP | Graphics.RIGHT);
      }

      if (this.messageTimer > 0) {
         Panel.draw(g, 40, 250, 160, 30);
         g.setColor(16777215);
         g.drawString(this.message, 120, 256, Graphics.TOP | Graphics.HCENTER);
      }

      Panel.draw(g, 0, 300, 240, 20);
      ButtonBar.draw(g, "购买", "离开", 16777215);
   }
}
