/*
 * Title screen tests that drive MenuScreen through key presses and ticks, and read its private
 * state, selection and scrollers by name through Game's get helper. title() gives a menu already
 * past its prompt, so most tests start in state 1 and follow the state number as keys move between
 * menu, help, about, sound, load list, notice and quit prompt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import javax.microedition.media.Player;

import org.junit.Test;

/** The title screen: prompt, menu, help, sound and the load list. */
public class TitleTest {

   private static int state(MenuScreen menu) {
      // The state field is a Byte, read by reflection.
      return ((Byte) get(menu, "state")).intValue();
   }

   @Test
   public void promptWaitsForTheIntroThenAKeyOpensTheMenu() {
      boot();
      // The fade wraps the menu, so the test waits up to 30 ticks for the menu itself to become
      // the screen.
      ScreenManager.setScreen(new FadeScreen(new MenuScreen(true)));
      MenuScreen menu = until(MenuScreen.class, 30);
      press(FIRE);
      assertEquals("keys are ignored while the intro plays", 0, state(menu));
      tick(40);
      assertTrue(((Animation) get(menu, "menuAnim")).done);
      // 48 is the MIDP key code of the 0 key, so any key works once the intro animation is done.
      press(Canvas_KEY_NUM0);
      assertEquals(1, state(menu));
   }

   private static final int Canvas_KEY_NUM0 = 48;

   @Test
   public void menuWrapsBothWays() {
      MenuScreen menu = title();
      press(FIRE);
      // Selection is counted from 1 to 6: UP from 1 wraps to 6 and DOWN from 6 back to 1, and the
      // menu animation's action follows it.
      assertEquals(1, get(menu, "selectedMenu"));
      press(UP);
      assertEquals(6, get(menu, "selectedMenu"));
      assertEquals(6, ((Animation) get(menu, "menuAnim")).sprite.action);
      press(DOWN);
      assertEquals(1, get(menu, "selectedMenu"));
      keys(0, DOWN, DOWN, DOWN, DOWN, DOWN);
      assertEquals(6, get(menu, "selectedMenu"));
      press(DOWN);
      assertEquals(1, get(menu, "selectedMenu"));
   }

   @Test
   public void helpAndAboutScrollAndReturn() {
      MenuScreen menu = title();
      keys(1, FIRE, DOWN, DOWN, DOWN, FIRE);
      assertEquals(4, state(menu));
      ScrollText help = menu.txtHelpScroller;
      // Lines are 16 px tall, so this text must run past 150 px and scroll.
      assertTrue("the help text runs past its box", help.lines.length * 16 > 150);
      keys(1, DOWN, DOWN, DOWN);
      int scrolled = (Integer) get(help, "scrollY");
      // Each DOWN scrolls 5 px: three give 15 and one UP takes it back to 10.
      assertEquals(15, scrolled);
      press(UP);
      assertEquals(10, get(help, "scrollY"));
      press(RIGHT_SOFT);
      assertEquals(1, state(menu));
      keys(1, DOWN, FIRE);
      assertEquals(5, state(menu));
      assertTrue(menu.txtAboutScroller.lines.length > 0);
      press(FIRE);
      assertEquals(1, state(menu));
   }

   @Test
   public void soundPickIsKeptOnConfirmAndDroppedOnBack() {
      MenuScreen menu = title();
      GameData.soundOn = true;
      keys(1, FIRE, DOWN, DOWN, FIRE);
      assertEquals(3, state(menu));
      // The sound pick starts at the current setting, so confirming at once keeps sound on.
      press(FIRE);
      assertTrue("the pick starts at the setting, so confirming keeps it", GameData.soundOn);
      keys(1, FIRE, RIGHT, FIRE);
      assertEquals(1, state(menu));
      assertFalse(GameData.soundOn);
      tick(1);
      Player player = (Player) get(GameData.music, "player");
      // Turning sound off stops the music player, or leaves none at all.
      assertTrue(player == null || player.getState() != Player.STARTED);

      // LEFT chooses on, but the right soft key drops the pick, so sound stays off until
      // confirmed.
      keys(1, FIRE, LEFT, RIGHT_SOFT);
      assertEquals(1, state(menu));
      assertFalse("back drops the pick", GameData.soundOn);
      keys(1, FIRE, LEFT, FIRE);
      assertTrue(GameData.soundOn);
   }

   @Test
   public void emptySlotShowsNoticeThenReturnsToTheList() {
      MenuScreen menu = title();
      GameData.loadSlots();
      keys(1, FIRE, DOWN, FIRE);
      assertEquals(2, state(menu));
      assertEquals(4, GameData.saveSlots.length);
      for (int i = 0; i < 4; i++) {
         assertFalse(GameData.saveSlots[i].hasData);
      }
      // An empty slot shows a notice that stays for more than 20 ticks but no more than 23, then
      // returns to the list.
      press(FIRE);
      assertEquals(8, state(menu));
      tick(20);
      assertEquals(8, state(menu));
      tick(3);
      assertEquals(2, state(menu));
      press(RIGHT_SOFT);
      assertEquals(1, state(menu));
   }

   @Test
   public void quitPromptBacksOutOrEndsTheMidlet() {
      MenuScreen menu = title();
      // UP wraps the selection to the sixth item, the quit prompt.
      keys(1, FIRE, UP, FIRE);
      assertEquals(6, state(menu));
      press(RIGHT_SOFT);
      assertEquals(1, state(menu));
      // The selection is kept, so FIRE alone reopens the prompt, and FIRE there ends the MIDlet.
      keys(1, FIRE);
      assertEquals(6, state(menu));
      press(FIRE);
      assertTrue("the MIDlet has gone", org.microemu.MIDletBridge.getCurrentMIDlet() != cn.com.miremi.GameMIDlet.instance);
   }
}
