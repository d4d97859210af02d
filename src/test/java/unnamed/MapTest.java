/*
 * Starts a new game for each case and checks map mode through GameData and the current MapScene.
 * The cases cover where the player and events stand, what blocks walking, how the camera follows,
 * how scripted and parallel events run, and where the door and the memory event lead. Two cases
 * paint into an off-screen 240×320 image and read its pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Map mode: the first map, walking, events, scene moves and the cutscene. */
public class MapTest {

   @Test
   public void newGameOpensTheFirstMapWithPlayerAndEvents() {
      newGame();
      assertTrue(GameEngine.screen instanceof MapScene);
      assertEquals(0, GameData.stage);
      assertEquals(0, GameData.mode);
      assertEquals(12, GameData.player.tileX);
      assertEquals(20, GameData.player.tileY);
      assertEquals(16, GameEngine.screen.actors.length);
      assertTrue(GameData.drawList.size > 1);
      // Actor 10's auto-run script set cleared flag 2 and disabled itself on start.
      assertTrue("the auto-run greeting ran once and erased itself", GameData.clearedFlags[2] && actor(10).disabled);
      assertFalse("the event behind switch 5 is not there yet", actor(16).canPass());
      assertEquals(500, GameData.gold);
      assertTrue(GameData.cardOwned[0] && GameData.cardOwned[1] && !GameData.cardOwned[2]);
   }

   @Test
   public void playerWalksIsStoppedAndTheCameraFollows() {
      newGame();
      walkTo(12, 24);
      walkTo(16, 24);
      assertEquals(16, GameData.player.tileX);
      hold(UP);
      hold(UP);
      // Two steps up from row 24 end at 23, one tile below the water.
      assertEquals("water at row 22 stops the player", 23, GameData.player.tileY);
      walkTo(1, 23);
      hold(LEFT);
      assertEquals("the wall at column 0 stops the player", 1, GameData.player.tileX);
      walkTo(2, 21);
      hold(UP);
      assertEquals("the event at 2,20 stops the player", 21, GameData.player.tileY);
      assertEquals(2, GameData.player.direction);
      int cameraY = GameData.tileMap.offsetY;
      walkTo(3, 21);
      walkTo(3, 11);
      assertEquals(11, GameData.player.tileY);
      assertTrue("the camera followed up", GameData.tileMap.offsetY < cameraY);
      // The camera keeps the player 160 pixels below the top edge, half of the 320-pixel screen.
      assertEquals(GameData.player.pixelY - 160, GameData.tileMap.offsetY);
   }

   @Test
   public void routedEventsWalkAndParallelEventsKeepRunning() {
      newGame();
      MapActor walker = actor(12);
      int x = walker.pixelX;
      int count = GameData.variables[9];
      tick(60);
      assertTrue("the walker moved along its route", walker.pixelX != x || walker.isMoving());
      // 60 ticks let the parallel event's counter in variable 9 rise by at least 2.
      assertTrue("the parallel counter went on", GameData.variables[9] >= count + 2);
      assertTrue("the player keeps free control beside a parallel event", GameData.freeControl);
   }

   @Test
   public void doorMovesToTheHouseAndBackAndTheMemoryPlaysTheCutscene() {
      newGame();
      walkTo(12, 27);
      hold(DOWN);
      tick(3);
      assertEquals(1, GameData.stage);
      assertTrue(GameEngine.screen instanceof MapScene);
      assertEquals(6, GameData.player.tileX);
      assertEquals(7, GameData.player.tileY);
      assertEquals(2, GameData.player.direction);
      // The house map is smaller than 240×320, so both margins are positive and the map is drawn
      // centred.
      assertTrue("a map smaller than the screen is centred", GameData.marginX > 0 && GameData.marginY > 0);
      MapScene house = (MapScene) GameEngine.screen;
      house.weather = 2;
      house.particleAlive[0] = true;
      // Puts one live flake at x = offsetX + 240 − 2·marginX + 4 and screen y = offsetY + 160 −
      // marginY, which the assertion expects to fall over the right border at mid height.
      house.particlePos[0][0] = house.particleScreenPos[0][0] = GameData.tileMap.offsetX + 240 - 2 * GameData.marginX + 4;
      house.particlePos[0][1] = 1000;
      house.particleScreenPos[0][1] = GameData.tileMap.offsetY + 160 - GameData.marginY;
      Image shot = Image.createImage(240, 320);
      house.paint(shot.getGraphics());
      int[] bar = new int[GameData.marginX * 320];
      // Reads the rightmost marginX columns over all 320 rows; only the low 24 bits are compared,
      // so alpha is ignored.
      shot.getRGB(bar, 0, GameData.marginX, 240 - GameData.marginX, 0, GameData.marginX, 320);
      for (int c : bar) {
         assertEquals("the right border hides a flake over it at mid height", 0, c & 0xffffff);
      }
      // Weather goes back to 0 so that later ticks draw no flakes.
      house.weather = 0;

      walkTo(6, 3);
      face(UP);
      talk();
      assertTrue(GameData.softKeyChoice);
      // LEFT_SOFT answers the soft-key prompt and starts the cutscene: stage 2, mode 1.
      press(LEFT_SOFT);
      tick(3);
      assertEquals(2, GameData.stage);
      assertEquals(1, GameData.mode);
      CutsceneScreen cut = (CutsceneScreen) GameEngine.screen;
      assertTrue(cut.animation != null);
      tick(3);
      assertTrue("the cutscene's script shows its text", GameData.dialogOpen);
   }

   @Test
   public void scrollingDrawsTheEmptyCellsItUncoversBlack() {
      newGame();
      // A fresh TileMap of tileset 0, apart from the game's own map. Row 22 is emptied, and with
      // offsetY 40 it is drawn at y = 22 × 16 − 40 = 312, inside the 320-pixel image.
      TileMap map = new TileMap(GameData.tilesets[0]);
      for (int x = 0; x < map.mapCols; x++) {
         map.tiles[22][x] = 0;
      }
      map.offsetY = 40;
      map.updateScroll();
      Image shot = Image.createImage(240, 320);
      map.draw(shot.getGraphics());
      int[] row = new int[240];
      shot.getRGB(row, 0, 240, 0, 22 * 16 - 40, 240, 1);
      for (int c : row) {
         assertEquals("row 22, now empty, at the foot of the screen", 0, c & 0xffffff);
      }
   }
}
