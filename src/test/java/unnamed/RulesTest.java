/*
 * Unit tests that drive the key latch, the sorted draw list, sprite stepping, member stat
 * derivation, number drawing and dialog wrapping directly, with no running map. KeyInput keeps
 * static state, so its test leaves every key released at the end. Tests that need the loaded
 * tables call Game.boot first. The drawing tests paint into an off-screen Image and read pixels
 * back, so they check layout by colour, not by calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on: keys, draw order, sprite playback, party member stats, number
 * strips and dialog line breaks.
 */
public class RulesTest {

   @Test
   public void aTapBetweenTwoTicksCountsOnceAndClearForgetsIt() {
      // A key pressed and released before any update must still be seen on the next tick. The mask
      // 49184 (32768 + 16384 + 32) contains bit 16384, so the tap shows through it.
      KeyInput.keyDown(16384);
      KeyInput.keyUp(16384);
      KeyInput.update();
      assertTrue(KeyInput.isPressed(49184));
      assertTrue(KeyInput.isHeld(49184));
      assertTrue(KeyInput.pressedAny);
      // With no key down, a second update drops the latched tap, so it counts exactly once.
      KeyInput.update();
      assertFalse("seen once", KeyInput.isPressed(49184));
      assertFalse(KeyInput.isHeld(49184));

      // 1028 is 1024 + 4, so the mask covers the held key; two updates move it past its first
      // tick.
      KeyInput.keyDown(1024);
      KeyInput.update();
      KeyInput.update();
      assertFalse("a held key is pressed only on its first tick", KeyInput.isPressed(1028));
      assertTrue(KeyInput.isHeld(1028));
      // clear forgets the held bit even though the key is still physically down.
      KeyInput.clear();
      assertFalse(KeyInput.isHeld(1028));
      // Releasing the key after clear must still leave held at 0, not in some stale state.
      KeyInput.keyUp(1024);
      KeyInput.update();
      assertEquals(0, KeyInput.held);
   }

   @Test
   public void drawListKeepsActorsInRowOrder() {
      ObjectList list = new ObjectList();
      // The duplicate 10 checks that equal rows are accepted, not dropped.
      int[] ys = { 50, 10, 90, 30, 70, 10 };
      for (int y : ys) {
         MapActor a = new MapActor();
         a.pixelY = y;
         list.add(a);
      }
      // A non-actor is also accepted; the reads below expect it after every actor.
      list.add("not an actor");
      list.rewind();
      int last = -1;
      for (int i = 0; i < ys.length; i++) {
         int y = ((MapActor) list.next()).pixelY;
         assertTrue(y >= last);
         last = y;
      }
      assertEquals("not an actor", list.next());
      // remove reports whether anything was found, so the absent string gives false and size
      // returns to the six actors.
      assertTrue(list.remove((Object) "not an actor"));
      assertFalse(list.remove((Object) "gone"));
      assertEquals(ys.length, list.size);
   }

   private static Sprite sprite() {
      Sprite s = new Sprite();
      // two frames; action 0 shows them 2 ticks each, once; action 1 shows frame 1 forever
      s.actions = new short[] { 0, 2, 1, 0, 2, 1, 0, 0 };
      // Steps pair a frame with its ticks: (0,2), (1,2), (1,3).
      s.steps = new short[] { 0, 2, 1, 2, 1, 3 };
      s.hitBoxes = new int[] { 0, 0, 25, 13, 1 };
      // Four values per frame; frame 1's second value, -22, is what getBounds gives once playback
      // rests on frame 1.
      s.bounds = new short[] { -8, -20, 16, 24, -8, -22, 16, 24 };
      return s;
   }

   @Test
   public void anActionPlaysItsStepsThenEndsOrLoops() {
      Sprite s = sprite();
      s.setFrame(0);
      assertEquals(0, s.currentFrame());
      // Frame 0 lasts 2 ticks, so after two advances frame 1 shows; its 2 ticks end on the fourth
      // advance, which returns true.
      assertFalse(s.advance());
      assertFalse(s.advance());
      assertEquals(1, s.currentFrame());
      assertFalse(s.advance());
      assertTrue("played once", s.advance());
      assertTrue(s.advance());
      assertEquals("it stays on its last step", 1, s.currentFrame());
      assertEquals(-22, s.getBounds()[1]);

      s.setFrame(1);
      for (int i = 0; i < 20; i++) {
         assertFalse("a play count of 0 repeats forever", s.advance());
      }
   }

   @Test
   public void hitBoxesCountOncePerFrameShown() {
      Sprite s = sprite();
      // Frame 0 carries no hit box, so count starts at 0; frame 1 carries the single box.
      s.setFrame(0);
      assertEquals(0, s.count());
      s.advance();
      s.advance();
      assertEquals(1, s.count());
      assertEquals(25, s.get(0)[2]);
      assertEquals("not again for the same frame", 0, s.count());
      // lastFrame is what stops a repeat, so resetting it makes the same frame report its box
      // again.
      s.lastFrame = -1;
      assertEquals(1, s.count());
   }

   @Test
   public void setAnimationKeepsAPlayingActionSetFrameRestartsIt() {
      Game.boot();
      AnimationInfo info = GameData.animationData[2];
      Animation a = new Animation(info);
      assertSame("sprites of one entry share their data", MediaLoader.animations[2].clips, a.sprite.clips);
      // Three advances move frameIndex; setAnimation with the action already playing keeps it,
      // while setFrame restarts at 0.
      a.setFrame(1);
      a.advance();
      a.advance();
      a.advance();
      int step = a.sprite.frameIndex;
      a.setAnimation(1);
      assertEquals(step, a.sprite.frameIndex);
      a.setFrame(1);
      assertEquals(0, a.sprite.frameIndex);
      // Twenty ticks exceed the attack's length, so done shows the action does not loop.
      for (int i = 0; i < 20; i++) {
         a.advance();
      }
      assertTrue("the attack plays once", a.done);
   }

   @Test
   public void memberStatsFollowLevelEquipmentAndAbilities() {
      Game.boot();
      EventSlot m = new EventSlot(0);
      // Rows are stats and columns are levels: a level 1 member reads column 0 and a level 2
      // member column 1.
      int[][] table = GameData.roles[0].levelValues;
      assertEquals("the iron sword adds 10 attack", table[2][0] + 10, m.effectiveStats()[2]);
      assertEquals("the amulet adds 20 hp to the maximum", table[0][0] + 20, m.statValues()[0]);
      assertEquals("a new member starts at full hp", m.statValues()[0], m.stats[0]);
      m.extraStats[3] = 4;
      assertEquals(table[3][0] + 4, m.effectiveStats()[3]);
      // Emptying slot 3 lowers maximum hp, and reset clamps current hp down to it.
      m.equipIds[3] = -1;
      m.reset();
      assertEquals("without the amulet hp is cut to the new maximum", table[0][0], m.stats[0]);
      // levelUp raises current hp by the gain in maximum, 1 + (table[0][1] - table[0][0]), rather
      // than refilling; recalc then fills it to the new maximum.
      m.stats[0] = 1;
      m.level = 2;
      m.levelUp();
      assertEquals(1 + table[0][1] - table[0][0], m.stats[0]);
      assertEquals(table[2][1], m.stats[2]);
      m.recalc();
      assertEquals(table[0][1], m.stats[0]);
   }

   /** A strip of 4x4 cells, cell i in colour base + i. */
   private static Image strip(int cells, int base) {
      Image img = Image.createImage(cells * 4, 4);
      Graphics g = img.getGraphics();
      for (int i = 0; i < cells; i++) {
         g.setColor(base + i);
         g.fillRect(i * 4, 0, 4, 4);
      }
      return img;
   }

   /** The colours of n cells of a row from cell first on, read at the cells' bottom line y. */
   private static int[] cells(Image shot, int y, int first, int n) {
      int[] c = new int[n];
      for (int k = 0; k < n; k++) {
         // Samples one pixel inside each 4 px cell, at x = cell * 4 + 1; the alpha byte is masked
         // off.
         shot.getRGB(c, k, 1, (first + k) * 4 + 1, y, 1, 1);
         c[k] &= 0xffffff;
      }
      return c;
   }

   @Test
   public void paddedNumbersShowLeadingZerosWithTheirIconsInLine() {
      Game.boot();
      Image digits = strip(10, 0x202020);
      Image icon = strip(1, 0xff0000);
      Image shot = Image.createImage(40, 36);
      Graphics g = shot.getGraphics();
      GameUtil.drawThreeNumbers(g, digits, icon, 2024, 5, 3, 0, 4, 20, 2);
      GameUtil.drawNumberPair(g, digits, icon, 9, 5, 0, 16, 20, 2);
      GameUtil.drawNumberWithIconLeft(g, digits, icon, 7, 12, 40, 28, 24, 2);
      int d = 0x202020, s = 0xff0000;
      // 2024 keeps its four digits, while 5 and 3 are padded to 05 and 03, each after the icon.
      assertArrayEquals(new int[] { d + 2, d, d + 2, d + 4, s, d, d + 5, s, d, d + 3 }, cells(shot, 7, 0, 10));
      assertArrayEquals(new int[] { d, d + 9, s, d, d + 5 }, cells(shot, 19, 0, 5));
      // Cells 5 to 9 span x 20 to 39, so the right edge of 07, icon, 12 falls on x 40.
      assertArrayEquals("right-aligned at x 40", new int[] { d, d + 7, s, d + 1, d + 2 }, cells(shot, 31, 5, 5));
   }

   @Test
   public void eachNewlineInADialogWrapsOnceAndAFinalOneEndsTheText() {
      Game.boot();
      int h = Fonts.font.getHeight();
      TextBox box = new TextBox("一\n\n二\n", 200, 4 * h);
      Image shot = Image.createImage(240, 320);
      Graphics g = shot.getGraphics();
      for (int i = 0; i < 200 && !box.finished; i++) {
         box.update();
         box.paint(g);
      }
      assertTrue(box.finished);
      int[] ink = new int[4];
      int[] rgb = new int[200 * 4 * h];
      // The box is read from x 20 and centred vertically in the 320 px shot, 200 px wide and four
      // text rows tall.
      shot.getRGB(rgb, 0, 200, 20, (320 - 4 * h) / 2, 200, 4 * h);
      for (int i = 0; i < rgb.length; i++) {
         // Each pixel is counted into the band of its text row: i / (200 * h) gives rows 0 to 3.
         ink[i / (200 * h)] += (rgb[i] & 0xffffff) != 0 ? 1 : 0;
      }
      assertTrue("rows 0 and 2 hold text, 1 is blank", ink[0] > 0 && ink[1] == 0 && ink[2] > 0 && ink[3] == 0);
   }
}
