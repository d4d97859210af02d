/*
 * Drives whole fights through the headless game. enter walks up to a map event, pages its text and
 * waits for the FightScreen to reach phase 1, and attackWhile and waitForPartyTurn then step the
 * fight by ticks and key taps. Each case reads the fight's public phase and units, and after the
 * fight reads the GameData fields that the event's script sets from the result. Cases that change
 * shared data restore it in a finally block, because the game and GameData live on for the rest of
 * the JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Fights started by command 38, from the encounter to the branch the script takes after. */
public class BattleTest {

   /**
    * fightPending must already be set once the text is paged, before the fight screen appears; up
    * to 40 ticks then let the opening run until phase 1.
    */
   private static FightScreen enter(int x, int y) {
      talkTo(x, y);
      readText();
      assertTrue("command 38 holds the map for its transition", GameData.fightPending);
      FightScreen fight = until(FightScreen.class, 80);
      for (int i = 0; i < 40 && fight.phase != 1; i++) {
         tick(1);
      }
      return fight;
   }

   /** Attacks on every party turn, and takes the rewards, until the fight is over. */
   private static void attackUntilOver(FightScreen fight) {
      // The loop ends only on phase -2, on a change of screen or after 3000 steps, so the
      // assertion below fails if the steps ran out.
      attackWhile(fight, -2);
      assertTrue("the fight is over", screen() instanceof GameEngine);
   }

   /** Attacks on every party turn while the fight is on screen and not in the given phase. */
   private static void attackWhile(FightScreen fight, int phase) {
      // Each iteration does one thing: UP on a party turn in phase 1, FIRE on a party turn in
      // phase 2 or when phase 17 waits in subState 8, and otherwise a tick.
      for (int i = 0; i < 3000 && screen() == fight && fight.phase != phase; i++) {
         if (fight.phase == 1 && fight.currentFighter.side == 0) {
            press(UP);
         } else if (fight.phase == 2 && fight.currentFighter.side == 0 || fight.phase == 17 && fight.subState == 8) {
            press(FIRE);
         } else {
            tick(1);
         }
      }
   }

   private static void waitForPartyTurn(FightScreen fight) {
      // The assertion on the phase alone reports that 400 ticks passed without a party turn.
      for (int i = 0; i < 400 && !(fight.phase == 1 && fight.currentFighter.side == 0); i++) {
         tick(1);
      }
      assertEquals(1, fight.phase);
   }

   @Test
   public void winningGivesExperienceGoldLevelsSkillsAndDrops() {
      newGame();
      FightScreen fight = enter(16, 17);
      assertEquals(2, fight.playerUnits.length);
      assertEquals(2, fight.enemyUnits.length);
      assertEquals("on a tie the strip puts the party first", 0, fight.turnOrder[0]);
      assertTrue(fight.turnIsPlayer[0]);
      int gold = GameData.gold;
      attackUntilOver(fight);
      assertFalse(GameData.fightPending);
      assertEquals(0, GameData.mode);
      // Three ticks run before actor 6's script is driven to its end; variable 60 then holds the
      // branch the script took.
      tick(3);
      finish(actor(6));
      assertEquals("branch 0", 1, GameData.variables[60]);
      // Both enemies come from fighters[0]; its 40 hp twice gives the 80 gold.
      assertEquals("gold is the enemies' hp", gold + 80, GameData.gold);
      assertEquals("experience is their mp", 20, GameData.cards[0].exp);
      assertEquals(2, GameData.cards[0].level);
      assertTrue("level 2 teaches skill 2", GameData.cards[0].skills.size == 3);
      assertEquals("drops", 2, GameData.itemCounts[0]);
      assertEquals(2, GameData.equipCounts[2]);
   }

   @Test
   public void aTwoLevelGainCountsEveryStepAndKeepsEachLearnedSkill() {
      newGame();
      int mp = GameData.fighters[0].mp;
      // Both enemies are built from fighters[0], so mp 35 gives 35 + 35 = 70 experience, enough
      // for two level-ups in one fight.
      GameData.fighters[0].mp = 35;
      try {
         FightScreen fight = enter(16, 17);
         attackWhile(fight, 17);
         Set<Object> shown = new HashSet<Object>();
         // After phase 17 the loop keeps confirming each popup that waits in subState 8 and
         // records every text, so a message replaced by a later one is still seen.
         for (int i = 0; i < 3000 && screen() == fight; i++) {
            if (fight.messagePopup != null) {
               shown.add(get(fight.messagePopup, "text"));
            }
            if (fight.subState == 8) {
               press(FIRE);
            } else {
               tick(1);
            }
         }
         assertEquals("70 is ten full steps of 7", 70, GameData.cards[0].exp);
         assertEquals(3, GameData.cards[0].level);
         assertTrue("level 2's skill is announced though level 3 came in the same fight", shown.contains(
               "/C[ff00]" + GameData.cards[0].name + "/C[ffffff]学会了技能/C[ffff00]" + GameData.skills[2].name));
      } finally {
         GameData.fighters[0].mp = mp;
      }
   }

   @Test
   public void anItemForAllIsUsedOnceAndASkillRowCastsTheSkillItShows() {
      newGame();
      GameData.itemCounts[1] = 2;
      FightScreen fight = enter(16, 17);
      // DOWN then FIRE in phase 1 uses item 1, and the loop waits while phase 14 plays it out; the
      // assertion expects a single use to reach both members.
      keys(1, DOWN, FIRE);
      for (int i = 0; i < 80 && fight.phase == 14; i++) {
         tick(1);
      }
      assertEquals("one use heals both members", 1, GameData.itemCounts[1]);

      waitForPartyTurn(fight);
      ObjectList known = GameData.cards[fight.currentFighter.id].skills;
      Action first = GameData.skills[((Integer) known.get(0)).intValue()];
      int kind = first.kind;
      // The first known skill gets kind 0x04 until the finally block; the assertion expects the
      // fight's list to leave it out, so that row 0 shows the second skill.
      first.kind = 0x04;
      try {
         keys(1, RIGHT, FIRE);
         assertEquals("row 0 lists the second skill", GameData.skills[((Integer) known.get(1)).intValue()], fight.selectedAction);
      } finally {
         first.kind = kind;
      }
   }

   @Test
   public void enemyHealsStopAtTheirOwnMaxAndAnActionWithoutAnimationPassesTheTurn() {
      newGame();
      int[] actions = GameData.fighters[0].actionIds;
      int anim = GameData.skills[0].animIndex;
      // The enemies may only use action 3, and party skill 0 gets animIndex -1, which the
      // assertion below expects to do no damage.
      GameData.fighters[0].actionIds = new int[] { 3 };
      GameData.skills[0].animIndex = -1;
      try {
         FightScreen fight = enter(16, 17);
         boolean healed = false;
         for (int i = 0; i < 3000 && !(healed && fight.phase == 11); i++) {
            // healed latches once an enemy turn reaches phase 13; the loop ends when phase 11
            // follows it.
            healed |= fight.phase == 13 && fight.currentFighter.side == 1;
            if (fight.phase == 1 && fight.currentFighter.side == 0) {
               // RIGHT, FIRE, FIRE on a party turn casts the first skill at the target the cursor
               // starts on.
               keys(1, RIGHT, FIRE, FIRE);
            } else {
               tick(1);
            }
         }
         assertTrue("a wolf cast its heal for all", healed && fight.phase == 11);
         for (Fighter wolf : fight.enemyUnits) {
            assertEquals("no hit boxes, no harm; a heal stops at the wolf's own 40 hp", 40, wolf.hp);
         }
      } finally {
         GameData.fighters[0].actionIds = actions;
         GameData.skills[0].animIndex = anim;
      }
   }

   @Test
   public void skillsCheckManaAndItemsHit() {
      newGame();
      GameData.itemCounts[2] = 1;
      FightScreen fight = enter(16, 17);
      Fighter me = fight.currentFighter;
      Fighter wolf = fight.enemyUnits[1];
      int mp = me.mp;
      // RIGHT, FIRE, FIRE picks the fire ball and its target, which puts the fight in phase 13 at
      // once.
      keys(1, RIGHT, FIRE, FIRE);
      assertEquals(13, fight.phase);
      assertEquals("mana is paid when the cast starts", mp - 5, me.mp);
      for (int i = 0; i < 80 && fight.phase == 13; i++) {
         tick(1);
      }
      // Damage (40 − 6) × 10 / 10 = 34 leaves the 40-hp wolf at 6.
      assertEquals("fire ball: (40 - 6) * 10 / 10", 40 - 34, wolf.hp);

      waitForPartyTurn(fight);
      // With no mana, the same pick goes to phase 18 instead of casting, and 25 ticks bring the
      // fight back to phase 1.
      fight.currentFighter.mp = 0;
      keys(1, RIGHT, FIRE);
      assertEquals("法力不足", 18, fight.phase);
      tick(25);
      assertEquals(1, fight.phase);

      keys(1, DOWN);
      assertEquals(4, fight.phase);
      keys(1, FIRE);
      assertEquals("the cursor starts on the last wolf standing", 1, fight.targetIndex);
      // LEFT moves the cursor from index 1 to 0 before the dart is confirmed.
      keys(1, LEFT, FIRE);
      for (int i = 0; i < 80 && fight.phase == 14; i++) {
         tick(1);
      }
      assertEquals("the dart is used up", 0, GameData.itemCounts[2]);
      assertEquals("the dart hit the first wolf for 30", 40 - 30, fight.enemyUnits[0].hp);
   }

   @Test
   public void escapeTakesTheThirdBranch() {
      newGame();
      FightScreen fight = enter(16, 17);
      press(LEFT);
      assertEquals("逃跑成功!", 19, fight.phase);
      until(GameEngine.class, 100);
      assertEquals(2, GameData.mode);
      assertFalse(GameData.fightPending);
      finish(actor(6));
      // After a flight the script writes 3 into variable 60, where a win wrote 1.
      assertEquals(3, GameData.variables[60]);
      assertTrue("the map goes on", GameData.freeControl);
   }

   @Test
   public void lostFightStaysLostUnlessTheReviveWasBought() {
      newGame();
      walkTo(12, 21);
      FightScreen fight = enter(2, 20);
      press(LEFT);
      assertEquals("逃跑失败!", 16, fight.phase);
      attackUntilOver(fight);
      // Mode is 1 after a loss, against 0 after a win and 2 after a flight.
      assertEquals(1, GameData.mode);
      finish(actor(15));
      assertEquals("branch 1", 2, GameData.variables[63]);
      assertEquals("hp is written back", 1, GameData.cards[0].stats[0]);

      // Passes the single byte 1 with record name "sms1" to readWriteRecord; after that the fight
      // at 2,20 counts the revive as bought, and one tick after phase 12 resets it to phase -1
      // with full hp.
      GameUtil.readWriteRecord(false, new byte[] { 1 }, "sms1");
      fight = enter(2, 20);
      attackWhile(fight, 12);
      tick(1);
      assertEquals("bought: the party revives and fights again", -1, fight.phase);
      assertEquals(GameData.cards[0].statValues()[0], fight.playerUnits[0].hp);
   }

   @Test
   public void cutsceneFightReturnsToItsScript() {
      newGame();
      // Steps through the door at 12,27 into the house, answers the memory at 6,3 with the left
      // soft key, and pages the cutscene text until its fight starts.
      walkTo(12, 27);
      hold(DOWN);
      tick(3);
      walkTo(6, 3);
      face(UP);
      talk();
      press(LEFT_SOFT);
      tick(3);
      assertTrue(GameEngine.screen instanceof CutsceneScreen);
      readText();
      for (int i = 0; i < 100 && !GameData.dialogOpen; i++) {
         tick(1);
      }
      readText();
      FightScreen fight = until(FightScreen.class, 100);
      for (int i = 0; i < 40 && fight.phase != 1; i++) {
         tick(1);
      }
      press(LEFT);
      until(GameEngine.class, 100);
      tick(3);
      readText();
      assertEquals(3, GameData.variables[64]);
      // Stage 2 is the cutscene; up to 10 ticks let it hand back to the house at stage 1.
      for (int i = 0; i < 10 && GameData.stage == 2; i++) {
         tick(1);
      }
      assertTrue(GameData.clearedFlags[6]);
      assertEquals("the cutscene ends on the house", 1, GameData.stage);
   }
}
