/*
 * Script tests that play event scripts through Game's static helpers, then read GameData, the
 * screens and the map actors to check each command's effect. Every test starts from newGame, so
 * the variables, switches, gold and party it checks begin fresh. Interactive commands are driven
 * by key presses, and the script only moves on after a few ticks, which is why presses are
 * followed by tick, readText or finish. Private fields are reached by name through get.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Event scripts, each started by walking to its event on the first map and pressing action. */
public class ScriptTest {

   /**
    * Game variables are plain ints indexed from 0; the tests read them to see which branch a
    * script took.
    */
   private static int var(int i) {
      return GameData.variables[i];
   }

   @Test
   public void dialogChoicesAndTheBlockAfterThem() {
      newGame();
      // Talking to the event at column 4, row 17 opens its first message at once, before any tick.
      talkTo(4, 17);
      assertTrue(GameData.dialogOpen);
      assertEquals("layout command 1", 3, TextBox.defaultRows);
      assertEquals("村长", TextBox.title);
      assertTrue(((String) get(GameData.dialog, "text")).startsWith("欢迎来到柳溪镇"));
      assertNotNull(TextBox.icon);
      // The choice box only opens once the message has been read through.
      readText();
      assertTrue("the choice box is open", GameData.choiceOpen);
      press(DOWN);
      assertEquals(1, GameData.dialog.selected);
      press(FIRE);
      // The script resumes a few ticks after the pick: choosing index 1 leaves var 1 at 2, and
      // index 0 (the second run) leaves 1.
      tick(3);
      readText();
      assertEquals(2, var(1));
      assertTrue("the soft-key choice is open", GameData.softKeyChoice);
      // The left soft key sets switch 3 and var 2 to 12; the right one in the second run clears
      // the switch and gives 11.
      press(LEFT_SOFT);
      tick(4);
      assertTrue(GameData.clearedFlags[3]);
      assertEquals("the branch after the choices reads its own ranges", 12, var(2));
      // With its commands used up, the event can be talked to again.
      assertFalse(actor(1).handler.hasCommands());

      talkTo(4, 17);
      readText();
      press(FIRE);
      tick(3);
      readText();
      assertEquals(1, var(1));
      press(RIGHT_SOFT);
      tick(4);
      assertFalse(GameData.clearedFlags[3]);
      assertEquals(11, var(2));
   }

   @Test
   public void switchesVariablesConditionsLoopsAndStop() {
      newGame();
      talkTo(6, 17);
      // Runs the event's whole script, so the variables below hold their final values.
      finish(actor(2));
      int[] expected = { 3, 5, 0, 1, 0, 20, 10, 6, 17, 0, 0, 2, 500 };
      for (int i = 0; i < expected.length; i++) {
         assertEquals("var " + (10 + i), expected[i], var(10 + i));
      }
      // Each condition kind stores 1 or 2 in vars 30 to 42, depending on which branch ran.
      int[] tests = { 1, 1, 1, 1, 1, 1, 1, 2, 1, 1, 2, 2, 2 };
      for (int i = 0; i < tests.length; i++) {
         assertEquals("condition kind " + i, tests[i], var(30 + i));
      }
      assertEquals("a loop left by its break", 1, var(23));
      assertEquals("the common event ran", 1, var(3));
      assertEquals("the loop ran until the event stopped", 3, var(24));
      assertEquals("nothing runs after the stop", 0, var(25));
      assertFalse(actor(2).handler.hasCommands());
      // The page of event 16 needs switch 5 and var 3, both set above, so it only appears now.
      assertTrue("switch 5 and var 3 bring out their event", actor(16).canPass());
   }

   @Test
   public void screenEffectsMusicEmoticonsAndCamera() {
      newGame();
      walkTo(8, 18);
      face(UP);
      press(FIRE);
      MapEngine map = GameEngine.screen;
      assertTrue("flash", map.flashing);
      // The flash ends within 6 ticks and the shake within 10 more, then snow holds for the next
      // 22.
      tick(6);
      assertFalse(map.flashing);
      assertTrue("shake", map.shaking);
      tick(10);
      assertFalse(map.shaking);
      assertEquals("snow", 2, map.weather);
      tick(22);
      assertEquals("sparks", 1, map.weather);
      Image shot = Image.createImage(240, 320);
      map.paint(shot.getGraphics());
      int[] rgb = new int[240 * 320];
      shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      int white = 0;
      for (int c : rgb) {
         white += (c & 0xffffff) == 0xffffff ? 1 : 0;
      }
      // Only pure white pixels are counted, and with the camera scrolled down they must stay
      // within 100 * 17 = 1700.
      assertTrue("rain drops stay short with the camera moved", GameData.tileMap.offsetY > 0 && white <= 100 * 17);
      // Ticks until the pan starts, at most 30; by then the weather is off and music and emoticons
      // are set.
      for (int i = 0; i < 30 && !GameData.cameraPanning; i++) {
         tick(1);
      }
      assertEquals(0, map.weather);
      assertEquals("music track", 0, GameData.music.currentTrack);
      assertEquals(60, GameData.music.volume);
      assertNotNull("emoticon over the event", actor(3).bubble);
      assertNotNull("emoticon over the player", GameData.player.bubble);
      assertTrue("the camera pans and the script waits", GameData.cameraPanning);
      // The camera stops following anything while it pans, and the script waits for it.
      assertEquals(null, ((MapScene) map).followTarget);
      for (int i = 0; i < 80 && GameData.cameraPanning; i++) {
         tick(1);
      }
      assertFalse(GameData.cameraPanning);
      // The pan rests when column 12 (12 * 16 = 192 px) sits at the middle of the 240 px screen:
      // 192 - 120 = 72.
      assertEquals(12 * 16 - 120, GameData.tileMap.offsetX);
      // After 14 more ticks the camera follows the player again and the script reaches var 43.
      tick(14);
      assertTrue(((MapScene) map).followTarget == GameData.player);
      assertEquals(1, var(43));
      readText();
      tick(30);
      assertNull("the emoticon has played out", actor(3).bubble);
   }

   @Test
   public void partyItemsAndMembers() {
      newGame();
      talkTo(10, 17);
      finish(actor(4));
      assertEquals(600, GameData.gold);
      assertEquals(3, GameData.itemCounts[0]);
      assertEquals(2, GameData.itemCounts[2]);
      assertEquals(1, GameData.equipCounts[1]);
      assertEquals(1, GameData.equipCounts[2]);
      assertEquals(1, GameData.equipCounts[3]);
      assertTrue(GameData.cardOwned[2]);
      EventSlot lead = GameData.cards[0];
      // Lead attack becomes 25, and its hp is still at the maximum after the stat changes.
      assertEquals("22 adds to attack", 25, lead.stats[2]);
      assertTrue("23 sets a state", lead.flags[1]);
      assertEquals(10, lead.exp);
      assertEquals("26 adds an ability bonus", 3, lead.getBonuses()[4]);
      assertTrue("27 teaches a skill", lead.skills.size == 3 && ((Integer) lead.skills.get(2)).intValue() == 3);
      assertEquals(lead.statValues()[0], lead.stats[0]);
      assertEquals("31 changes the walking graphic", 1, lead.index);
      EventSlot second = GameData.cards[1];
      assertEquals("25 raises the level", 2, second.level);
      // Raising the level sets exp to the first threshold and attack to the level 2 column.
      assertEquals(GameData.roles[1].expThresholds[0], second.exp);
      assertEquals(GameData.roles[1].levelValues[2][1], second.stats[2]);
      assertEquals("28 puts an item in a slot", 1, second.equipIds[0]);
      assertEquals("29 renames", "明秋", GameData.cards[2].name);
   }

   @Test
   public void moveRoutesWaitAndEventPositions() {
      newGame();
      talkTo(14, 17);
      MapActor self = actor(5);
      // After two ticks the event heads for column 15, since targetX is in pixels at 16 per tile.
      tick(2);
      assertEquals("its own route has begun", 15, self.targetX / 16);
      assertEquals(0, var(52));
      boolean swapped = false;
      boolean through = false;
      // Runs until the script sets var 52 after its routes, at most 300 ticks, noting on the way
      // whether the two events ever stood swapped and whether this one passed through the player's
      // tile.
      for (int i = 0; i < 300 && var(52) == 0; i++) {
         tick(1);
         swapped |= self.tileX == 16 && self.tileY == 17 && actor(6).tileX == 14 && actor(6).tileY == 15;
         through |= self.tileX == 14 && self.tileY == 18;
      }
      assertTrue("the skipping route stepped through the player", through);
      assertTrue("the script waited for the routes", swapped);
      assertEquals(1, var(52));
      assertEquals("86 set the speed back", 4, self.moveSpeed);
      // Both events end back on row 17, with their columns exchanged from the swapped moment.
      assertEquals(14, self.tileX);
      assertEquals(17, self.tileY);
      assertEquals(16, actor(6).tileX);
      assertEquals(17, actor(6).tileY);
      assertEquals("the player walked its route and back", 14, GameData.player.tileX);
      assertEquals(18, GameData.player.tileY);
      readText();
   }

   @Test
   public void shopSellsForGoldAndLetsTheScriptGoOn() {
      newGame();
      talkTo(18, 17);
      readText();
      assertTrue(screen() instanceof ItemHolder);
      press(FIRE);
      // The first buy leaves 480 gold and one of item 0.
      assertEquals(480, GameData.gold);
      assertEquals(1, GameData.itemCounts[0]);
      // The third entry costs 480 - 400 = 80 and adds one of equipment 1.
      keys(0, DOWN, DOWN, FIRE);
      assertEquals(400, GameData.gold);
      assertEquals(1, GameData.equipCounts[1]);
      GameData.gold = 10;
      // With only 10 gold the same buy changes neither gold nor count.
      press(FIRE);
      assertEquals("refused when the gold is short", 10, GameData.gold);
      assertEquals(1, GameData.equipCounts[1]);
      // Leaving the shop returns to the map and the script resumes with its next message.
      press(RIGHT_SOFT);
      assertTrue(screen() instanceof GameEngine);
      assertFalse(GameData.shopOpen);
      tick(3);
      assertTrue("the script goes on after the shop", GameData.dialogOpen);
   }

   @Test
   public void textMessagePurchasesAreRefusedUnlessAlreadyBought() {
      newGame();
      talkTo(20, 17);
      assertTrue(GameData.choiceOpen);
      // The first option opens the SMS scene for message 0; sending fails, so the game level stays
      // at 1, var 61 becomes 2 and flag 0 is not set.
      press(FIRE);
      SmsScene sms = until(SmsScene.class, 20);
      assertEquals(0, SmsScene.info.number);
      press(FIRE);
      until(GameEngine.class, 20);
      assertEquals("the host refuses the message: not bought", 1, GameData.level);
      tick(3);
      assertEquals(2, var(61));
      assertFalse(ScriptRunner.readFlag(0));
      readText();

      // Stores byte 1 under the record sms1, so the next pick counts as already bought.
      GameUtil.readWriteRecord(false, new byte[] { 1 }, "sms1");
      talkTo(20, 17);
      // The second option then sets var 61 to 1 without opening any scene.
      keys(0, DOWN, FIRE);
      tick(4);
      assertTrue("a bought hidden item opens no scene", screen() instanceof GameEngine);
      assertEquals(1, var(61));

      // From row 18 facing up, the player talks to the same event again.
      walkTo(20, 18);
      face(UP);
      talk();
      // The third option opens the SMS scene; backing out sets var 61 to 2 and takes no gold.
      keys(0, DOWN, DOWN, FIRE);
      until(SmsScene.class, 20);
      press(RIGHT_SOFT);
      until(GameEngine.class, 20);
      tick(3);
      assertEquals("cancelled", 2, var(61));
      assertEquals(500, GameData.gold);
   }

   @Test
   public void menuCommandOpensTheGameMenuAndTitleCommandLeaves() {
      newGame();
      talkTo(12, 14);
      assertTrue(GameData.softKeyChoice);
      // The left soft key opens the game menu, and the right one returns to the map.
      press(LEFT_SOFT);
      tick(4);
      assertTrue(screen() instanceof GameMenu);
      press(RIGHT_SOFT);
      assertTrue(screen() instanceof GameEngine);
      tick(2);
      talkTo(12, 14);
      // Picking the other soft key sends the game back to the title, which opens straight at its
      // menu.
      press(RIGHT_SOFT);
      MenuScreen title = until(MenuScreen.class, 40);
      assertEquals("the title menu opens without the intro", 1, ((Byte) get(title, "state")).intValue());
      assertNull(GameEngine.screen);
   }

   @Test
   public void touchEventTriggersWhenItWalksIntoThePlayer() {
      newGame();
      // The three walks bring the player near the event of actor 13, which then walks into the
      // player within 60 ticks.
      walkTo(21, 20);
      walkTo(21, 25);
      walkTo(20, 25);
      MapActor toucher = actor(13);
      for (int i = 0; i < 60 && !toucher.handler.hasCommands(); i++) {
         tick(1);
      }
      assertTrue("it walked into the player and started its script", toucher.handler.hasCommands());
      // It stopped while heading for row 25, the row the player stands on.
      assertEquals(25, toucher.targetY / 16);
      finish(toucher);
      assertEquals(1, var(62));
      // The script then moved it back to row 23 or above.
      assertTrue("34 put it back by its home, away from the player", toucher.tileY <= 23);
   }

   @Test
   public void theCommandAfterAnEraseStillRuns() {
      newGame();
      MapActor event = actor(1);
      // Builds an erase command followed by a switch command setting switch 7 on, so the test does
      // not depend on map data.
      ObjectProperty erase = new ObjectProperty();
      erase.type = 15;
      ObjectProperty on = new ObjectProperty();
      on.type = 16;
      on.args = new Object[] { Integer.valueOf(7), Boolean.TRUE };
      event.commands = new ObjectProperty[] { erase, on };
      event.handler.start(event);
      // One tick runs both commands: erasing disables the event but does not stop the rest of its
      // script.
      tick(1);
      assertTrue(event.disabled);
      assertTrue("switch 7 was set after the erase", GameData.clearedFlags[7]);
   }
}
