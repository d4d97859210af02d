/*
 * Checks that every database table and media resource can be read through the game's own loaders.
 * It also checks that a scene, a sprite file and a fight's setup come out with the expected
 * values. Output printed while loading is captured and searched for "error" and "fail".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The database and the resources, read through the game's own readers. */
public class DataTest {

   @Test
   public void everyResourceLoadsWithoutAnError() {
      Game.boot();
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // System.out is swapped for a buffer and restored in finally, before any assertion on the
      // log can fail.
      System.setOut(new PrintStream(printed));
      try {
         GameData.init();
         MediaLoader.loadAll();
         for (int field = 0; field < MediaLoader.mediaPaths.length; field++) {
            // The first big-endian int of each media file is taken as its image count; every index
            // below it must load.
            int count = new DataInputStream(MediaLoader.class.getResourceAsStream(MediaLoader.mediaPaths[field])).readInt();
            for (int i = 0; i < count; i++) {
               assertNotNull(MediaLoader.getImage(field, i));
            }
         }
         for (int i = 0; i < GameData.animationData.length; i++) {
            assertNotNull(new Animation(GameData.animationData[i]).sprite.images);
         }
         for (int i = 0; i < GameData.tilesets.length; i++) {
            assertNotNull(new TileMap(GameData.tilesets[i]).buffer);
         }
      } catch (Exception e) {
         // Checked exceptions from the loaders become assertion failures with their cause kept.
         throw new AssertionError(e);
      } finally {
         System.setOut(out);
      }
      String log = printed.toString();
      assertTrue(log, log.indexOf("error") < 0 && log.indexOf("fail") < 0);
      assertEquals(3, GameData.roles.length);
      assertEquals(5, GameData.skills.length);
      assertEquals("方小石", GameData.roles[0].name);
      assertEquals(0x12, GameData.consumables[0].kind);
      assertEquals(40, GameData.fighters[0].hp);
   }

   @Test
   public void sceneSpriteAndFightDataReadThroughTheirReaders() throws Exception {
      Game.newGame();
      DataInputStream scene = new DataInputStream(new ByteArrayInputStream(MediaLoader.readEntry("/database/d_d_scene", 1)));
      // The first byte of a scene entry selects its kind, and 0 is a map scene; MapScene then
      // reads the rest of the same stream.
      assertEquals("a map scene", 0, scene.readByte());
      MapScene house = new MapScene(scene);
      assertEquals(3, house.actors.length);
      assertEquals(12, GameData.tileMap.mapCols);
      assertEquals("the house's walls", 1, house.tiles[0][0]);
      assertEquals(0, house.tiles[1][1]);
      assertEquals(6, house.actors[1].tileX);
      assertEquals(33, house.actors[0].commands[0].type);

      // Eight blank 1×1 images give the sprite reader one picture per frame; bounds hold four ints
      // per frame and actions four per action.
      Sprite menu = SpriteReader.readSprite(new DataInputStream(getClass().getResourceAsStream("/menu/menu.anu")),
            new javax.microedition.lcdui.Image[] { GameUtil.createImage(1, 1), GameUtil.createImage(1, 1), GameUtil.createImage(1, 1),
                  GameUtil.createImage(1, 1), GameUtil.createImage(1, 1), GameUtil.createImage(1, 1), GameUtil.createImage(1, 1),
                  GameUtil.createImage(1, 1) });
      assertEquals("eight frames, one per picture", 8, menu.bounds.length / 4);
      assertEquals(240, menu.bounds[2]);
      assertEquals("seven actions", 7 * 4, menu.actions.length);

      // load reads the party and enemy ids from the static choiceState, so it must be set before
      // the screen is built. Enemy id 2 then gives unit type 7, 999 hp and an x of 120 − 60 = 60.
      FightScreen.choiceState = new ChoiceState();
      FightScreen.choiceState.party = new int[] { 0, 1 };
      FightScreen.choiceState.enemies = new int[] { 2 };
      FightScreen fight = new FightScreen(null);
      fight.load();
      assertEquals(120, FightScreen.mapOffsetX);
      assertEquals(190, FightScreen.mapOffsetY);
      assertEquals(7, fight.unitTypes[2]);
      assertEquals(120 - 60, fight.enemyUnits[0].x);
      assertEquals(999, fight.enemyUnits[0].hp);
      assertEquals(GameData.cards[0].effectiveStats()[0], fight.playerUnits[0].hp);
   }
}
