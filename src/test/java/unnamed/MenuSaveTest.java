/*
 * Opens the map's game menu with the right soft key and steps through its pages by key taps. It
 * reads the private state, menuIndex and other fields through Game.get to check where the menu is.
 * Changes to shared tables, such as consumable effects or skill costs, are undone in finally. The
 * last case saves into slot 0, goes back to the title and loads, then compares the restored
 * GameData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

/** The game menu opened from the map, its pages, saving and loading. */
public class MenuSaveTest {

   private static GameMenu open() {
      press(RIGHT_SOFT);
      GameMenu menu = until(GameMenu.class, 5);
      // Opening the menu takes a full-width shot of the map as background and a 32-pixel-wide
      // thumbnail, the same width the saved slot's image has.
      assertNotNull("a shot of the game screen", PlayerData.background);
      assertEquals(240, PlayerData.background.getWidth());
      assertEquals(32, PlayerData.screenshot.getWidth());
      return menu;
   }

   private static int state(GameMenu menu) {
      // state and menuIndex are byte fields, so reflection returns a boxed Byte.
      return ((Byte) get(menu, "state")).intValue();
   }

   private static int index(GameMenu menu) {
      return ((Byte) get(menu, "menuIndex")).intValue();
   }

   @Test
   public void menuKeyOpensTheMenuWhichWrapsAndGoesBack() {
      newGame();
      GameMenu menu = open();
      assertEquals(1, index(menu));
      // The menu starts on index 1 and wraps: UP from 1 goes to 7, and DOWN from 7 goes back to 1.
      press(UP);
      assertEquals(7, index(menu));
      press(DOWN);
      assertEquals(1, index(menu));
      keys(0, FIRE);
      assertEquals("status", 1, state(menu));
      keys(0, DOWN);
      assertEquals(1, get(menu, "charIndex"));
      keys(0, DOWN);
      // Only cards 0 and 1 are owned, so DOWN from index 1 wraps to 0.
      assertEquals("only party members", 0, get(menu, "charIndex"));
      // Two right soft keys close the status page and then the menu, clearing menuRequested.
      keys(0, RIGHT_SOFT, RIGHT_SOFT);
      assertTrue(screen() instanceof GameEngine);
      assertFalse(GameData.menuRequested);
      tick(2);
      assertTrue("the map goes on", GameData.freeControl);
   }

   @Test
   public void itemsHealAMemberAndAreUsedUp() {
      newGame();
      GameData.itemCounts[0] = 2;
      GameData.cards[1].stats[0] = 10;
      GameMenu menu = open();
      keys(0, DOWN, FIRE);
      assertEquals(2, state(menu));
      press(FIRE);
      tick(3);
      assertEquals("the target panel slid in", 12, state(menu));
      keys(0, DOWN, FIRE);
      assertEquals(10, state(menu));
      assertEquals(1, GameData.itemCounts[0]);
      // A heal of 50 takes card 1 from 10 hp to 60 and uses one of the two items. State 10 shows
      // the message, and 40 ticks return to the item list in state 2.
      assertEquals(60, GameData.cards[1].stats[0]);
      tick(40);
      assertEquals(2, state(menu));

      GameData.itemCounts[0] = 3;
      int[] effect = GameData.consumables[0].values;
      try {
         // With an all-zero effect nothing changes and the menu goes straight back to state 2 with
         // no message; with 5 to 9, the message lists each stat's gain with its label.
         GameData.consumables[0].values = new int[effect.length];
         press(FIRE);
         tick(3);
         keys(0, DOWN, FIRE);
         tick(2);
         assertEquals("no gain, no message", 2, state(menu));
         GameData.consumables[0].values = new int[] { 5, 6, 7, 8, 9 };
         press(FIRE);
         tick(3);
         keys(0, DOWN, FIRE);
         tick(1);
         String text = (String) get(get(menu, "messageBox"), "text");
         assertTrue(text, text.contains("5/C[ffffff]点/C[ffff00]" + GameData.statLabels[0])
               && text.contains("9/C[ffffff]点/C[ffff00]" + GameData.statLabels[4]));
         tick(40);
         assertEquals(2, state(menu));
      } finally {
         GameData.consumables[0].values = effect;
      }
   }

   @Test
   public void equipmentChangesUnlessTheSlotIsFixed() {
      newGame();
      // Per the assertions below, the party event at 10,17 leaves attack at 25 and adds the amulet
      // that sits in slot 3.
      talkTo(10, 17);
      finish(actor(4));
      GameMenu menu = open();
      keys(0, DOWN, DOWN, FIRE);
      assertEquals(3, state(menu));
      press(FIRE);
      assertEquals(11, state(menu));
      assertEquals("the bronze sword fits the weapon slot", 1, menu.equipIndices.size());
      press(FIRE);
      assertEquals(1, GameData.cards[0].equipIds[0]);
      assertEquals("the iron sword went back to stock", 1, GameData.equipCounts[0]);
      assertEquals(0, GameData.equipCounts[1]);
      // Effective attack is the base 25 plus the sword's 18, which is 43.
      assertEquals("25 attack after the party event, 18 from the sword", 25 + 18, GameData.cards[0].effectiveStats()[2]);
      press(RIGHT_SOFT);
      keys(0, UP, FIRE);
      assertEquals(3, get(menu, "slotIndex"));
      keys(0, RIGHT_SOFT, FIRE);
      assertEquals(11, state(menu));
      assertEquals("the party event's amulet is listed", 1, menu.equipIndices.size());
      press(FIRE);
      // The amulet's slot is fixed, so confirming shows a message in state 18 and equipIds[3]
      // stays 3.
      assertEquals("装备固定不可更换", 18, state(menu));
      assertEquals(3, GameData.cards[0].equipIds[3]);
   }

   @Test
   public void healingSkillNeedsMana() {
      newGame();
      GameData.cards[1].stats[0] = 5;
      GameMenu menu = open();
      keys(0, DOWN, DOWN, DOWN, FIRE);
      assertEquals(4, state(menu));
      keys(0, DOWN, FIRE);
      tick(3);
      assertEquals(14, state(menu));
      int mp = GameData.cards[0].stats[1];
      keys(0, DOWN, FIRE);
      assertEquals(15, state(menu));
      // Worked: 5 + 30 = 35 hp for card 1, paid with 4 of card 0's mana.
      assertEquals(35, GameData.cards[1].stats[0]);
      assertEquals(mp - 4, GameData.cards[0].stats[1]);
      tick(40);
      assertEquals(14, state(menu));
      int[] costs = GameData.skills[1].costs;
      try {
         GameData.skills[1].costs = new int[] { 30, 4, 0, 2, 0 };
         press(FIRE);
         tick(1);
         String text = (String) get(get(menu, "messageBox"), "text");
         assertTrue(text, text.contains("30/C[ffffff]点/C[ffff00]" + GameData.statLabels[0])
               && text.contains("2/C[ffffff]点/C[ffff00]" + GameData.statLabels[3]));
      } finally {
         GameData.skills[1].costs = costs;
      }
      tick(40);
      assertEquals(14, state(menu));
      // With 1 mana the cast is refused in state 19.
      GameData.cards[0].stats[1] = 1;
      press(FIRE);
      assertEquals("法力不足", 19, state(menu));
   }

   @Test
   public void soundSwitchInTheMenu() {
      newGame();
      GameMenu menu = open();
      keys(0, DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(5, state(menu));
      press(FIRE);
      // The on/off pick starts at the current setting, so confirming at once keeps sound on; RIGHT
      // then picks off, and LEFT picks on again.
      assertTrue("the pick starts at the setting, so confirming keeps it", GameData.soundOn);
      keys(0, FIRE, RIGHT, FIRE);
      assertFalse(GameData.soundOn);
      keys(0, FIRE, LEFT, FIRE);
      assertTrue(GameData.soundOn);
   }

   @Test
   public void saveAndLoadRestoreTheGame() {
      newGame();
      walkTo(11, 20);
      GameData.gold = 777;
      GameData.clearedFlags[40] = true;
      GameData.variables[70] = 5;
      GameData.itemCounts[1] = 4;
      GameData.cardOwned[2] = true;
      GameMenu menu = open();
      keys(0, DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);
      assertEquals(6, state(menu));
      press(DOWN);
      press(FIRE);
      // Slot 1 has not been bought, so confirming it leaves the menu in state 6. Slot 0 saves
      // through state 17, and a second save there asks first in state 16, which the left soft key
      // cancels.
      assertEquals("slot 1 stays closed: not bought", 6, state(menu));
      press(UP);
      press(FIRE);
      assertEquals(17, state(menu));
      tick(1);
      assertEquals(6, state(menu));
      assertTrue(GameData.saveSlots[0].hasData);
      press(FIRE);
      assertEquals("a used slot asks first", 16, state(menu));
      press(LEFT_SOFT);
      assertEquals(6, state(menu));

      // loadSlots rereads the summary records, so the checks below see what was stored.
      GameData.loadSlots();
      assertTrue("the summary record holds the slot", GameData.saveSlots[0].hasData);
      assertEquals(32, GameData.saveSlots[0].image.getWidth());
      assertTrue(GameData.saveSlots[0].year > 2000);
      // The saved hour is taken in the Asia/Shanghai time zone.
      assertEquals("the hour of the day in China", Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).get(Calendar.HOUR_OF_DAY),
            GameData.saveSlots[0].hour);
      assertFalse(GameData.saveSlots[1].hasData);

      keys(0, RIGHT_SOFT, DOWN, FIRE);
      assertEquals(7, index(menu));
      MenuScreen title = until(MenuScreen.class, 30);
      // The title reached from the menu starts in state 1, past its intro; DOWN, FIRE, FIRE there
      // loads slot 0.
      assertEquals("back to the title without its intro", 1, ((Byte) get(title, "state")).intValue());
      keys(1, DOWN, FIRE, FIRE);
      until(GameEngine.class, 40);
      tick(2);
      assertEquals(0, GameData.stage);
      assertEquals(11, GameData.player.tileX);
      assertEquals(20, GameData.player.tileY);
      // Loading puts the player at the centre of the tile: 11 × 16 + 8 = 184 pixels.
      assertEquals(11 * 16 + 8, GameData.player.pixelX);
      assertEquals(777, GameData.gold);
      assertTrue(GameData.clearedFlags[40]);
      assertEquals(5, GameData.variables[70]);
      assertEquals(4, GameData.itemCounts[1]);
      assertTrue(GameData.cardOwned[2]);
      assertTrue("the greeting was erased before the save", actor(10).disabled);
   }
}
