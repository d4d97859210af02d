/*
 * Runs one turn-based fight as a GameScreen: load() builds both sides from the static choiceState
 * and a packed fight table, then update() advances a phase machine once per frame and paint()
 * draws the same state. Each turn goes to the living unit with the lowest gauge; party units
 * choose attack, skill, item or escape by polled keys, while enemies choose at random. An action
 * passes through target choice and an effect phase driven by animation hit boxes, then reaches
 * phase 11, which decides whether the fight goes on. A win runs a staged reward screen that writes
 * experience, levels, skills, gold and drops into GameData; every exit writes hp and mp back,
 * resets and nulls choiceState and returns to the parent screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * paint() picks its overlay from the same phase value that update() dispatches on, so setting
 * phase changes both what runs and what is drawn.
 */
public final class FightScreen implements GameScreen {
	/**
	 * Static so the caller can set it before load(); initUnits and registerSkills read it, and
	 * every exit path resets it and sets it to null, so each fight needs a new one.
	 */
	public static ChoiceState choiceState;
	public int stageId;
	public Fighter currentFighter;
	/**
	 * Index into whichever side the current choice targets: enemyUnits for attacks and
	 * foe-targeted skills or items, playerUnits for ally-targeted ones, with the sides swapped
	 * when an enemy acts.
	 */
	public int targetIndex;
	public Fighter[] playerUnits;
	public Fighter[] enemyUnits;
	/**
	 * Copied from choiceState; decides whether the escape command leaves the fight (phase 19) or
	 * only shows a popup and passes the turn (phase 16).
	 */
	public boolean escapeAllowed;
	public CommandPad commandMenu;
	public Image selectImage;
	public Image digitsImage;
	public Image digitsSmall;
	public Image digitsTiny;
	public Image digitsGreen;
	public AnimatedSprite backSprite;
	public Image digitsOrange;
	public Image levelUpImage;
	public Image heroImage1;
	public Image heroImage2;
	public Image heroImage3;
	public Image arrowImage;
	public Image barImage;
	public Image goldFont;
	public Image digitsBold;
	public Image explosionImage;
	public Image goldPlusImage;
	public Panel panel;
	public ScrollList actionMenu;
	public boolean menuOpen;
	/**
	 * These three arrays are passed unchanged to every ScrollList built for the item and skill
	 * lists.
	 */
	public final int[] menuAnchorX = { 0, 2 };
	public final int[] menuAnchorY = { 76, 20 };
	public final int[] menuSpacing = { 36, 40 };
	/**
	 * Items listed by buildItemMenu, by menu row; rows past the last listed item stay null, which
	 * updateItemMenu reads as no choice.
	 */
	public RecordData[] itemSlots;
	/** The skills listed by buildSkillMenu, by menu row. */
	public Action[] actionSlots;
	/**
	 * Damage and heal numbers rise hitSpeed pixels per frame and are dropped once the rise passes
	 * hitRemoveLimit: starting at 0 they reach 22 on the 11th advance and are removed then.
	 */
	private int hitRemoveLimit = 20;
	private int hitSpeed = 2;
	/**
	 * Item chosen in phase 4; the low nibble of its kind picks the target case in phases 15 and
	 * 14, and values[0] and values[1] are its hp and mp amounts.
	 */
	public RecordData selectedItem;
	/**
	 * Skill chosen by the player in phase 3, or at random for an enemy; costs[0] is the heal per
	 * hit box, costs[1] the mp cost and costs[2] the power used by applyDamage.
	 */
	public Action selectedAction;
	/**
	 * Effect animation of selectedAction, taken from choiceState.animations; null for an action
	 * without one, which every effect method treats as having no hit boxes and as done.
	 */
	public Animation activeAnimation;
	/**
	 * Popup for the escape result; updateEscape and updateFail wait for its finished flag.
	 */
	public TextBox resultPopup;
	/**
	 * Reward message for sub-states 5 to 7; messageShowing says whether one is active.
	 */
	public TextBox messagePopup;
	/**
	 * rewardExp and rewardGold are fixed by prepareResults and stay unchanged while the reward
	 * screen counts them into GameData.
	 */
	private int rewardExp;
	private int rewardGold;
	/**
	 * Drop ids queued by collectItemRewards and collectEquipRewards and taken from the front, one
	 * per message.
	 */
	private Vector itemRewardQueue;
	private Vector equipRewardQueue;
	/**
	 * One queue of learned skill ids per party unit, in playerUnits order; a unit's queue stays
	 * null until it gains a level.
	 */
	public Vector[] learnedSkillQueues;
	/**
	 * displayOrder and displayIsPlayer are what the turn strip draws; turnOrder and turnIsPlayer
	 * are what the fight acts on, and the acting unit is always taken from slot 0.
	 */
	public int[] displayOrder;
	public int[] turnOrder;
	public boolean[] displayIsPlayer;
	public boolean[] turnIsPlayer;
	/**
	 * Current step of the fight: -1 opening wait, 0 next turn, 1 command choice, 2 attack target,
	 * 3 skill list, 4 item list, 6 attack, 8 skill target, 11 end-of-action check, 12 outcome, 13
	 * skill effect, 14 item effect, 15 item target, 16 escape refused, 17 reward screen, 18 not
	 * enough mana, 19 escape granted.
	 */
	public int phase;
	public AnimatedSprite headSprite;
	/**
	 * unitTypes, playerIds, playerStats, enemyIds and enemyStats come from the fight table read by
	 * loadFightData and are indexed by unit id; unitTypes picks the portrait in renderUnits.
	 */
	public int[] unitTypes;
	public int[] playerIds;
	public int[][] playerStats;
	public int[] enemyIds;
	public int[][] enemyStats;
	/**
	 * Centre of the battle layout, read from the fight table: party units stand at mapOffsetX plus
	 * a slot offset, enemies at mapOffsetX minus it, and the backdrop is anchored here.
	 */
	public static int mapOffsetX;
	public static int mapOffsetY;
	/**
	 * Three slot offsets from the fight table; a unit's slot index selects one, so a side can use
	 * at most three slots.
	 */
	public int[] slotOffsetX;
	public int[] slotOffsetY;
	private Image slashImage;
	private ScriptRunner session;
	/**
	 * displayActive starts the turn strip's slide when a new order is computed; slideOffset runs
	 * from 0 down to -3 and back, moving the strip 10 pixels per step.
	 */
	private boolean displayActive;
	private int slideOffset;
	/**
	 * Frame counter for the opening wait in updateStart; it is never reset, so only the first
	 * start waits.
	 */
	private int actionWait;
	/**
	 * Frame counter for the not-enough-mana message.
	 */
	private int idleTimer;
	private GameScreen parentScreen;
	private Image backdropImage;
	public static int modeMenu = 0;
	public static int modeTarget = 1;
	public static int modeAttack = 2;
	public static int modeSkill = 3;
	public static int modeWait = 5;
	/**
	 * Step of the reward screen in phase 17, from 0 to 8; updateExitFight and renderByState both
	 * switch on it.
	 */
	public int subState;
	/**
	 * Frame counter shared by the reward sub-states and the message timing; each sub-state sets it
	 * back to 0 before moving on.
	 */
	public int frameCounter;
	/**
	 * Party index that the experience and learned-skill sub-states are working on.
	 */
	public int unitIndex;
	/**
	 * pauseTicks and hitTicks count down from 6 and 3 and double as pixel offsets, so the
	 * experience, level and gold labels slide up into place as they reach 0.
	 */
	public int pauseTicks;
	public int hitTicks;
	/**
	 * Set for a unit once it gains a level on this reward screen; it keeps the level label drawn
	 * and adds the hitTicks wait.
	 */
	public boolean[] levelUpFlags;
	public boolean messageShowing;
	/**
	 * hitStep and shakeAmount drive updateShake; a hit box with [3] above 10 sets shakeAmount and
	 * resets hitStep.
	 */
	private int hitStep;
	private int shakeAmount;
	/**
	 * Amount counted so far in the experience or gold count-up, compared with the reward to find
	 * the last, smaller step.
	 */
	private int accumulator;
	private int expStep = 7;
	private int goldStep = 7;
	/**
	 * computeRewardGold divides the gold reward by this to get goldStep.
	 */
	private int stepDivisor = 20;
	/**
	 * Head images indexed by unit id, not by position; only the ids in this fight are loaded.
	 */
	private Image[] enemyHeads;
	private Image[] playerHeads;

	/**
	 * Builds a fresh two-column list of owned items, name in column 0 and count in column 1. Only
	 * items with a count above 0 and a nonzero high nibble in kind get a row.
	 */
	private void buildItemMenu() {
		actionMenu = new ScrollList(100, 80, 20, menuAnchorX, menuAnchorY,
				menuSpacing);

		// Slots are packed by menu row, not by item id, so row r of the list is itemSlots[r].
		itemSlots = new RecordData[GameData.itemCounts.length];
		int count = 0;
		for (int i = 0; i < GameData.itemCounts.length; i++) {
			if (GameData.itemCounts[i] > 0) {

				if ((GameData.consumables[i].kind & 240) != 0
						&& (GameData.consumables[i].kind & 240) != 3) {
					// One row with as many cells as the list has columns.
					ItemSlots slot = new ItemSlots(actionMenu.columnCount);
					itemSlots[count++] = GameData.consumables[i];

					String name = GameData.consumables[i].name;

					int amount = GameData.itemCounts[i];

					slot.setValue(0, name);
					slot.setValue(1, new Integer(amount));

					actionMenu.addItem(slot);

				}
			}

		}

	}

	/**
	 * Builds the skill list for the current party unit from its card's skill ids, in the card's
	 * order; actionSlots is packed by row like itemSlots, and entries past the last row stay null.
	 */
	private void buildSkillMenu() {
		actionMenu = new ScrollList(100, 80, 20, menuAnchorX, menuAnchorY,
				menuSpacing);

		int count = GameData.cards[currentFighter.id].skills.size;
		actionSlots = new Action[count];
		int rows = 0;
		for (int i = 0; i < count; i++) {
			int skillId = ((Integer) GameData.cards[currentFighter.id].skills
					.get(i)).intValue();
			if ((GameData.skills[skillId].kind & 240) != 0
					&& (GameData.skills[skillId].kind & 240) != 3) {
				ItemSlots slot = new ItemSlots(actionMenu.columnCount);
				actionSlots[rows++] = GameData.skills[skillId];

				String name = GameData.skills[skillId].name;

				// The cost column gets the mp cost negated: a cost of 12 is stored as -12.
				int cost = -GameData.skills[skillId].costs[1];

				slot.setValue(0, name);
				slot.setValue(1, new Integer(cost));

				actionMenu.addItem(slot);

			}

		}

	}

	/**
	 * Only allocates the fixed-size arrays and keeps the parent; the fight itself is built in
	 * load(), after choiceState has been set.
	 */
	public FightScreen(GameScreen parent) {

		// Nine turn slots for both the live order and the strip; computeTurnOrder fills every
		// slot.
		this.displayOrder = new int[9];
		this.turnOrder = new int[9];
		this.displayIsPlayer = new boolean[9];
		this.turnIsPlayer = new boolean[9];
		this.frameCounter = 0;
		// Starting values for the reward screen's label slides, matched by the resets in
		// updateGainExp.
		this.pauseTicks = 6;
		this.hitTicks = 3;

		// Phase -1 makes the first update() run the opening wait.
		this.phase = -1;

		this.slotOffsetX = new int[3];
		this.slotOffsetY = new int[3];

		this.itemRewardQueue = new Vector();
		this.equipRewardQueue = new Vector();

		// Screen that every exit path returns to.
		parentScreen = parent;

	}

	/**
	 * Creates one Fighter per id in choiceState.party and choiceState.enemies, in the same order,
	 * and copies the stage, the escape flag and the script runner.
	 */
	private void initUnits() {
		// The cursor starts on index 0.
		targetIndex = 0;

		playerUnits = new Fighter[choiceState.party.length];
		enemyUnits = new Fighter[choiceState.enemies.length];
		for (int i = 0; i < playerUnits.length; i++) {
			playerUnits[i] = new Fighter();
			playerUnits[i].id = choiceState.party[i];
		}
		for (int i = 0; i < enemyUnits.length; i++) {
			enemyUnits[i] = new Fighter();
			enemyUnits[i].id = choiceState.enemies[i];
		}

		stageId = choiceState.stage;
		escapeAllowed = choiceState.escapeAllowed;

		session = choiceState.sessionRunner;
	}

	/**
	 * Builds a fight in a fixed order: the units first, then the fight table, since the placement
	 * below reads mapOffsetX and the slot offsets it loads, then images, unit stats and
	 * animations, the backdrop and both turn orders.
	 */
	private void initFight() {
		initUnits();
		loadFightData();

		panel = new Panel();

		selectImage = GameUtil
				.loadImage("/fight/map_choose.png");

		digitsImage = GameUtil
				.loadImage("/common/num03.png");
		digitsSmall = GameUtil
				.loadImage("/common/num02.png");
		digitsGreen = GameUtil
				.loadImage("/common/num06.png");
		headSprite = new AnimatedSprite("/fight/head.png",
				3, 0, 0, (byte) 0);
		backSprite = new AnimatedSprite("/fight/back.png",
				3, 0, 0, (byte) 0);
		barImage = GameUtil.loadImage("/fight/lvtiao.png");

		goldFont = GameUtil.loadImage("/common/goldfont.png");

		digitsBold = GameUtil.loadImage("/common/num07.png");

		explosionImage = GameUtil
				.loadImage("/fight/explus.png");

		heroImage1 = GameUtil.loadImage("/common/zhujue1.png");
		heroImage2 = GameUtil.loadImage("/common/zhujue2.png");
		heroImage3 = GameUtil.loadImage("/common/zhujue3.png");

		digitsTiny = GameUtil
				.loadImage("/common/num00.png");

		slashImage = GameUtil.loadImage("/common/semi.png");
		arrowImage = GameUtil.loadImage("/fight/jiantou.png");
		digitsOrange = GameUtil
				.loadImage("/common/num05.png");

		levelUpImage = GameUtil.loadImage("/fight/lvup.png");
		goldPlusImage = GameUtil.loadImage("/fight/goldplus.png");

		int index = 0;

		// Sized by the role count and filled at each party unit's id, so every party id must be
		// below that count.
		playerHeads = new Image[GameData.roles.length];
		for (int i = 0; i < playerUnits.length; i++) {
			playerHeads[playerUnits[i].id] = GameUtil.loadImage(new StringBuffer().append("/head/a").append(playerUnits[i].id).append(".png").toString());
		}

		// Sized by the enemy database length and filled at each enemy's id, so every enemy id must
		// be below it.
		enemyHeads = new Image[GameData.fighters.length];
		for (int i = 0; i < enemyUnits.length; i++) {
			System.out.println(enemyUnits[i].id);
			enemyHeads[enemyUnits[i].id] = GameUtil.loadImage(new StringBuffer().append("/head/e").append(enemyUnits[i].id).append(".png").toString());
		}

		// Both sized to the party; a unit's entries share its index in playerUnits.
		levelUpFlags = new boolean[playerUnits.length];
		learnedSkillQueues = new Vector[playerUnits.length];

		// Walks the owned-card flags and fills the party in order: the n-th owned card configures
		// playerUnits[n], whose id came from choiceState. The slot offset comes from the card
		// index i, not from n, and there must be no more owned cards than party units.
		for (int i = 0; i < GameData.cardOwned.length; i++) {
			if (GameData.cardOwned[i])
			{
				playerUnits[index].name = GameData.cards[playerUnits[index].id].name;
				// Example: mapOffsetX 120 and slotOffsetX[i] 60 put the unit at x 180; an enemy in
				// slot i stands at 60.
				playerUnits[index].x = (mapOffsetX + slotOffsetX[i]);
				playerUnits[index].y = (mapOffsetY + slotOffsetY[i]);

				// Assigns the table row itself, so the unit and playerStats share one array.
				playerUnits[index].stats = playerStats[playerUnits[index].id];
				// Each unit gets its own Animation from the data row that playerIds gives for its
				// id, and that row's index is marked in choiceState.cleared.
				playerUnits[index].animation = new Animation(
						GameData.animationData[this.playerIds[playerUnits[index].id]]);
				choiceState.cleared[GameData.animationData[this.playerIds[playerUnits[index].id]].index] = true;
				playerUnits[index].resetAction();

				// Battle values come from the card's effective stats, loaded after the table row
				// is set.
				playerUnits[index].loadStats(GameData.cards[playerUnits[index].id].effectiveStats());

				// side 0 marks a party unit and side 1 an enemy; targeting, the max-hp lookup and
				// every effect phase branch on it.
				playerUnits[index].side = 0;

				// Needs side set first, since registerSkills picks the card or the enemy entry by
				// side.
				registerSkills(playerUnits[index]);

				index++;
			}
		}

		// Enemies take slot i in choiceState order, mirrored to the party across mapOffsetX, and
		// load their values from their database entry.
		for (int i = 0; i < enemyUnits.length; i++)
		{
			enemyUnits[i].name = GameData.fighters[enemyUnits[i].id].name;
			enemyUnits[i].x = (mapOffsetX - slotOffsetX[i]);
			enemyUnits[i].y = (mapOffsetY + slotOffsetY[i]);

			enemyUnits[i].stats = this.enemyStats[enemyUnits[i].id];

			enemyUnits[i].animation = new Animation(
					GameData.animationData[this.enemyIds[enemyUnits[i].id]]);
			choiceState.cleared[GameData.animationData[this.enemyIds[(enemyUnits[i].id)]].index] = true;
			enemyUnits[i].resetAction();

			enemyUnits[i].loadStats(GameData.fighters[enemyUnits[i].id].stats);

			enemyUnits[i].side = 1;

			registerSkills(enemyUnits[i]);
		}

		// Created before the first update, which calls animate() on it every frame.
		commandMenu = new CommandPad();
		// background picture of this stage, read from the packed resources
		byte[] bytes = MediaLoader.readEntry(MediaLoader.mediaPaths[1], stageId);
		backdropImage = Image.createImage(bytes, 0, bytes.length);
		// Both orders start from the same gauges, so the strip and the first turn agree; later the
		// strip copies turnOrder only after its slide.
		computeTurnOrder(turnOrder, turnIsPlayer);
		computeTurnOrder(displayOrder, displayIsPlayer);
		// Set again after loading, so the first update() always runs the opening wait.
		phase = -1;
	}

	/**
	 * Creates one Animation per action index in choiceState.animations, and only if it is missing
	 * and the action has one (animIndex -1 is none). Fighters that share an action therefore share
	 * a single animation instance.
	 */
	private static void registerSkills(Fighter fighter) {
		// Party units take their skills from their card.
		if (fighter.side == 0) {
			EventSlot slot = GameData.cards[fighter.id];
			for (int index = 0; index < slot.skills.size; index++) {
				Action skill = GameData.skills[((Integer) slot.skills.get(index)).intValue()];
				if (skill.animIndex != -1 && choiceState.animations[skill.index] == null) {
					choiceState.animations[skill.index] = new Animation(
							GameData.animationData[skill.animIndex]);
				}
			}
		}
		// Enemies take their actions from their database entry.
		if (fighter.side == 1){
			int[] actionIds = GameData.fighters[fighter.id].actionIds;
			for (int index = 0; index < actionIds.length; index++) {
				int actionId = GameData.fighters[fighter.id].actionIds[index];
				Action action = GameData.skills[actionId];
				if (action.animIndex != -1 && choiceState.animations[action.index] == null) {
					choiceState.animations[action.index] = new Animation(
							GameData.animationData[action.animIndex]);
				}
			}
		}
	}

	/**
	 * Plans the next order.length turns on copies of the gauges, so the units' gauges are not
	 * changed here. Each slot takes the living unit with the lowest timer and adds its speed to
	 * that timer. Party units are scanned first and a unit wins only with a strictly lower timer,
	 * so ties go to the party, and within a side to the lower index.
	 */
	private void computeTurnOrder(int[] order, boolean[] isPlayerTurn) {
		int chosen = 0;

		int[] playerTimers = new int[this.playerUnits.length];
		int[] enemyTimers = new int[this.enemyUnits.length];
		for (int i = 0; i < this.playerUnits.length; i++) {
			playerTimers[i] = this.playerUnits[i].gauge;
		}
		for (int i = 0; i < this.enemyUnits.length; i++) {
			enemyTimers[i] = this.enemyUnits[i].gauge;
		}
		boolean playerTurn = false;
		// Example: a party unit with gauge 0 and speed 30 against an enemy with gauge 10 and speed
		// 20 gives party, enemy, party (30 ties 30), enemy, enemy (50 beats 60), party.
		for (int j = 0; j < order.length; j++) {
			// No timer starts above this bar; if no unit is alive nothing beats it, and the slot
			// repeats the previous choice.
			int best = 10000;
			for (int k = 0; k < this.playerUnits.length; k++) {
				if ((this.playerUnits[k].hp > 0) && (playerTimers[k] < best)) {
					best = playerTimers[k];
					chosen = k;
					playerTurn = true;
				}
			}
			for (int k = 0; k < this.enemyUnits.length; k++) {
				if ((this.enemyUnits[k].hp > 0) && (enemyTimers[k] < best)) {
					best = enemyTimers[k];
					chosen = k;
					playerTurn = false;
				}
			}
			// The last slot's timer is not advanced, since no later slot reads it.
			if ((playerTurn) && (j < order.length - 1)) {
				playerTimers[chosen] += this.playerUnits[chosen].speed;
			}
			if ((!playerTurn) && (j < order.length - 1)) {
				enemyTimers[chosen] += this.enemyUnits[chosen].speed;
			}
			order[j] = chosen;
			isPlayerTurn[j] = playerTurn;
		}
	}

	/**
	 * Reads the fight table as big-endian ints: the unit-type count and values, the party count
	 * with its ids and eight stats per entry, the same for enemies, then mapOffsetX, mapOffsetY
	 * and three x,y slot pairs. On an IOException reading stops quietly and whatever was read
	 * stays set.
	 */
	private void loadFightData() {
		try {
			DataInputStream stream = new DataInputStream(getClass()
					.getResourceAsStream("/database/fights/d_d_fight_240_320"));
			this.unitTypes = new int[stream.readInt()];
			for (int i = 0; i < this.unitTypes.length; i++) {
				this.unitTypes[i] = stream.readInt();
			}
			int playerCount = stream.readInt();
			this.playerIds = new int[playerCount];
			for (int i = 0; i < this.playerIds.length; i++) {
				this.playerIds[i] = stream.readInt();
			}
			// Eight stats per entry, one row per id.
			this.playerStats = new int[playerCount][8];
			for (int i = 0; i < this.playerStats.length; i++) {
				for (int j = 0; j < 8; j++) {
					this.playerStats[i][j] = stream.readInt();
				}
			}
			int enemyCount = stream.readInt();
			this.enemyIds = new int[enemyCount];
			for (int i = 0; i < this.enemyIds.length; i++) {
				this.enemyIds[i] = stream.readInt();
			}
			this.enemyStats = new int[enemyCount][8];
			for (int i = 0; i < this.enemyStats.length; i++) {
				for (int j = 0; j < 8; j++) {
					this.enemyStats[i][j] = stream.readInt();
				}
			}
			mapOffsetX = stream.readInt();
			mapOffsetY = stream.readInt();
			for (int i = 0; i < 3; i++) {
				this.slotOffsetX[i] = stream.readInt();
				this.slotOffsetY[i] = stream.readInt();
			}
			stream.close();
			return;
		} catch (IOException e1) {
		}
	}

	/**
	 * Runs one frame: matches the music to the sound setting, runs the handler of the current
	 * phase, then advances every fighter's animation and the command pad, whatever the phase.
	 */
	public final void update() {
		if (GameData.soundOn) {
			GameData.music.resume(GameData.music.volume);
		} else {
			GameData.music.stop();
		}
		// A handler that sets phase hands over to the next handler on the following frame.
		switch (this.phase) {
		case -1:
			updateStart(); break;
		case 0:
			updateEnemyTurn(); break;
		case 1:
			updateMoveSelect(); break;
		case 2:
			updateTargetSelect(); break;
		case 3:
			updateSkillSelect(); break;
		case 4:
			updateItemMenu(); break;
		case 6:
			updateAttackAnim(); break;
		case 8:
			updateActionTarget(); break;
		case 11:
			updateEnd(); break;
		case 12:
			updateResult(); break;
		case 13:
			updateActionEffect(); break;
		case 14:
			updateItemUse(); break;
		case 15:
			updateItemTarget(); break;
		case 16:
			updateFail(); break;
		case 17:
			updateExitFight();
			break;
		case 18:
			updateNoMana();
			break;
		case 19:
			updateEscape();
			break;
		default:
			break;
		}
		// Animations advance after the phase handler, so a handler sees each animation's state
		// from before this frame's step.
		for (int index = 0; index < this.playerUnits.length; index++) {
			this.playerUnits[index].animation.advance();
		}
		for (int index = 0; index < this.enemyUnits.length; index++) {
			this.enemyUnits[index].animation.advance();
		}
		this.commandMenu.animate();
	}

	/**
	 * Waits for the escape popup to finish, then leaves with GameData.mode 2; hp and mp were
	 * written back when escape was chosen.
	 */
	private void updateEscape() {
		this.resultPopup.update();
		if (this.resultPopup.finished) {
			GameData.fightPending = false;
			session.pendingJump = true;
			GameData.mode = 2;
			choiceState.reset();
			choiceState = null;
			ScreenManager.setScreen(this.parentScreen);
		}
	}

	/**
	 * Holds the not-enough-mana message for 22 frames (idleTimer is checked before it grows, so
	 * the check passes at 21) or until that key is held, then returns to the command choice; input
	 * is cleared every frame.
	 */
	private void updateNoMana() {
		if ((this.idleTimer++ > 20)
				|| (KeyInput.isHeld(65536))) {
			this.idleTimer = 0;
			setState(1);
		}
		KeyInput.clear();
	}

	/**
	 * Opening wait, then the first turn goes to turnOrder[0]; the command pad is shown and input
	 * cleared only for a party unit, so a key held during the wait is not read as a command.
	 */
	private void updateStart() {
		// Passes on the 22nd frame; since actionWait is never reset, a restart from updateResult
		// skips the wait.
		if (this.actionWait++ > 20) {
			this.commandMenu.hide();
			if (this.turnIsPlayer[0]) {
				this.currentFighter = this.playerUnits[this.turnOrder[0]];
				this.currentFighter.select();
			} else {
				this.currentFighter = this.enemyUnits[this.turnOrder[0]];
				this.currentFighter.select();
			}
			if (this.currentFighter.side == 0) {
				this.commandMenu.setFrame0();
				this.commandMenu.show();
				KeyInput.clear();
			}
			this.phase = 1;
		}
	}

	/**
	 * Reward screen: 0 to 2 reveal the panel rows, the party rows and the gold, 3 counts
	 * experience, 4 counts gold, 5 to 7 show learned skills, items and equipment, and 8 waits for
	 * the leave key; each step raises subState itself when done.
	 */
	private void updateExitFight() {
		switch (this.subState) {
		case 0:
			updateRevealFrames(); return;
		case 1:
			updateRevealRows(); return;
		case 2:
			updateRevealGold(); return;
		case 3:
			updateGainExp(); return;
		case 4:
			updateGainGold(); return;
		case 5:
			updateLearnedSkills(); return;
		case 6:
			updateItemRewards(); return;
		case 7:
			updateEquipRewards(); return;
		case 8:
			updateWaitLeave();
		}
	}

	/**
	 * Leaves the won fight once that key is held; subState goes back to 0 and the keys are cleared
	 * after the screen switch.
	 */
	private void updateWaitLeave() {
		if (KeyInput.isHeld(49184)) {
			this.subState = 0;
			GameData.fightPending = false;
			session.pendingJump = true;
			choiceState.reset();
			choiceState = null;
			ScreenManager.setScreen(this.parentScreen);
			KeyInput.clear();
		}
	}

	/**
	 * Shows one message per queued equipment id; the count is added when the message is created,
	 * not when it closes. A message closes once the popup has finished and at least 31 frames have
	 * passed, and when the queue is empty and no message is left the leave wait begins.
	 */
	private void updateEquipRewards() {
		if (this.equipRewardQueue.size() > 0) {
			if (!this.messageShowing) {
				int equipId = ((Integer) this.equipRewardQueue.firstElement()).intValue();
				this.messagePopup = new TextBox(new StringBuffer().append("/C[ffffff]得到了/C[ffff00]").append(GameData.equipItems[equipId].name).toString(), 240, 20);
				GameData.equipCounts[equipId] += 1;
				this.equipRewardQueue.removeElementAt(0);
				this.messageShowing = true;
			}
		} else if (!this.messageShowing) {
			this.subState += 1;
		}
		if (this.messageShowing) {
			KeyInput.clear();
			this.messagePopup.update();
			this.frameCounter += 1;
			if ((this.messagePopup.finished)
					&& (this.frameCounter > 30)) {
				this.messageShowing = false;
				this.frameCounter = 0;
			}
		}
	}

	/**
	 * Same steps as updateEquipRewards for consumables, adding 1 to itemCounts per queued id.
	 */
	private void updateItemRewards() {
		if (this.itemRewardQueue.size() > 0) {
			if (!this.messageShowing) {
				int itemId = ((Integer) this.itemRewardQueue.firstElement()).intValue();
				this.messagePopup = new TextBox(new StringBuffer().append("/C[ffffff]得到了/C[ffff00]").append(GameData.consumables[itemId].name).toString(), 240, 20);
				GameData.itemCounts[itemId] += 1;
				this.itemRewardQueue.removeElementAt(0);
				this.messageShowing = true;
			}
		} else if (!this.messageShowing) {
			this.subState += 1;
		}
		if (this.messageShowing) {
			KeyInput.clear();
			this.messagePopup.update();
			this.frameCounter += 1;
			if ((this.messagePopup.finished)
					&& (this.frameCounter > 30)) {
				this.messageShowing = false;
				this.frameCounter = 0;
			}
		}
	}

	/**
	 * Goes through the party in order and shows one message per skill a unit learned; a unit with
	 * a null or empty queue is passed in one frame. After the last unit, unitIndex goes back to 0.
	 */
	private void updateLearnedSkills() {
		if ((this.learnedSkillQueues[this.unitIndex] != null)
				&& (this.learnedSkillQueues[this.unitIndex].size() > 0)) {
			if (!this.messageShowing) {
				int skillId = ((Integer) this.learnedSkillQueues[this.unitIndex].firstElement()).intValue();
				this.messagePopup = new TextBox(new StringBuffer().append("/C[ff00]").append(this.playerUnits[this.unitIndex].name).append("/C[ffffff]学会了技能/C[ffff00]").append(GameData.skills[skillId].name).toString(), 240, 20);

				// The skill was already added to the card by tryLearnSkill; this only removes it
				// from the message queue.
				this.learnedSkillQueues[this.unitIndex].removeElementAt(0);
				this.messageShowing = true;
			}
		} else if (!this.messageShowing) {
			this.unitIndex += 1;
			if (this.unitIndex >= this.playerUnits.length) {
				this.subState += 1;
				this.unitIndex = 0;
			}
		}
		if (this.messageShowing) {
			KeyInput.clear();
			this.messagePopup.update();
			this.frameCounter += 1;
			if ((this.messagePopup.finished)
					&& (this.frameCounter > 30)) {
				this.messageShowing = false;
				this.frameCounter = 0;
			}
		}
	}

	/**
	 * Counts the gold up into GameData.gold over rewardGold / goldStep + 1 frames. The last
	 * frame adds only the remainder, so the total equals rewardGold. Example: rewardGold 130 and
	 * goldStep 6 give 21 frames of +6, which is 126, and then +4 on frame 22.
	 */
	private void updateGainGold() {
		this.frameCounter += 1;
		// pauseTicks bounds how soon the step can end, since the count must be over and at least 6
		// frames must have passed; renderGoldCounter also uses it to slide the gold label.
		this.pauseTicks -= 1;
		if (this.pauseTicks <= 0) {
			this.pauseTicks = 0;
		}
		if ((this.frameCounter > this.rewardGold / this.goldStep + 1)
				&& (this.pauseTicks <= 0)) {
			this.frameCounter = 0;
			this.pauseTicks = 6;
			this.accumulator = 0;
			this.subState += 1;
			return;
		} else {
			System.out.println(new StringBuffer().append("obtainMoney").append(this.accumulator).toString());
		}
		if (this.frameCounter <= this.rewardGold / this.goldStep + 1) {
			this.accumulator += this.goldStep;
			if (this.accumulator - this.rewardGold > 0) {
				GameData.gold += this.rewardGold - this.rewardGold / this.goldStep * this.goldStep;
				return;
			}
			GameData.gold += this.goldStep;
		}
	}

	/**
	 * Gives every living unit the full rewardExp as experience, in steps of expStep per frame.
	 * Example: rewardExp 30 with step 7 adds 7, 7, 7, 7 and then the remainder 2 on frame 5; 28 adds
	 * 7 four times and then 0. Units at 0 hp are skipped at once, with their counters reset.
	 */
	private void updateGainExp() {
		if (this.playerUnits[this.unitIndex].hp <= 0) {
			this.unitIndex += 1;
			this.frameCounter = 0;
			this.accumulator = 0;
			this.pauseTicks = 6;
			this.hitTicks = 3;
			if (this.unitIndex >= this.playerUnits.length) {
				this.subState += 1;
				this.accumulator = 0;
				this.unitIndex = 0;
				return;
			}
		} else {
			this.frameCounter += 1;
			this.pauseTicks -= 1;
			if (this.pauseTicks <= 0) {
				this.pauseTicks = 0;
			}
			// hitTicks counts down only for a unit that gained a level, adding a short wait for
			// its level label.
			if (this.levelUpFlags[this.unitIndex]) {
				this.hitTicks -= 1;
				if (this.hitTicks <= 0) {
					this.hitTicks = 0;
				}
			}
			if (this.frameCounter <= this.rewardExp / this.expStep + 1) {
				this.accumulator += this.expStep;
				if (this.accumulator - this.rewardExp > 0) {
					GameData.cards[this.playerUnits[this.unitIndex].id].exp += this.rewardExp - this.rewardExp / this.expStep * this.expStep;
				}
				else {
					GameData.cards[this.playerUnits[this.unitIndex].id].exp += this.expStep;
				}
				// At most one level per frame: a level is gained when exp reaches
				// expThresholds[level - 1] and level is below maxLevel. Example: at level 2 with
				// thresholds 100 and 250, reaching exp 250 makes it level 3.
				if ((GameData.cards[this.playerUnits[this.unitIndex].id].exp >= GameData.roles[this.playerUnits[this.unitIndex].id].expThresholds[(GameData.cards[this.playerUnits[this.unitIndex].id].level - 1)])
						&& (GameData.cards[this.playerUnits[this.unitIndex].id].level < GameData.roles[this.playerUnits[this.unitIndex].id].maxLevel)) {
					this.levelUpFlags[this.unitIndex] = true;
					GameData.cards[this.playerUnits[this.unitIndex].id].level += 1;
					// levelUp() is called after level has been raised.
					GameData.cards[this.playerUnits[this.unitIndex].id].levelUp();
					if (this.learnedSkillQueues[this.unitIndex] == null) {
						this.learnedSkillQueues[this.unitIndex] = new Vector();
					}
					// Each learnLevels entry equal to the new level teaches the skill at the same
					// index of skillIds; only skills the card did not have are queued for a
					// message.
					int[] levelUpLevels = GameData.roles[this.playerUnits[this.unitIndex].id].learnLevels;
					for (int index = 0; index < levelUpLevels.length; index++) {
						if ((levelUpLevels[index] == GameData.cards[this.playerUnits[this.unitIndex].id].level)
								&& (tryLearnSkill(GameData.cards[this.playerUnits[this.unitIndex].id], GameData.roles[this.playerUnits[this.unitIndex].id].skillIds[index]))) {
							this.learnedSkillQueues[this.unitIndex].addElement(new Integer(GameData.roles[this.playerUnits[this.unitIndex].id].skillIds[index]));
						}
					}
				}
			}
			// Moving on needs the count to be over, at least 6 frames, and, for a unit that gained
			// a level, hitTicks at 0 as well.
			if ((this.frameCounter > this.rewardExp / this.expStep + 1)
					&& (this.pauseTicks <= 0)
					&& ((!this.levelUpFlags[this.unitIndex]) || (this.hitTicks <= 0))) {
				this.unitIndex += 1;
				this.frameCounter = 0;
				this.accumulator = 0;
				this.pauseTicks = 6;
				this.hitTicks = 3;
				if (this.unitIndex >= this.playerUnits.length) {
					this.subState += 1;
					this.accumulator = 0;
					this.unitIndex = 0;
				}
			}
		}
	}

	/**
	 * Adds skillId to the card's skill list unless it is already there, and returns true only when
	 * it was added, so a duplicate is neither added nor announced.
	 */
	private static boolean tryLearnSkill(EventSlot slot, int skillId) {
		int found = 0;
		for (int index = 0; index < slot.skills.size; index++) {
			if (((Integer) slot.skills.get(index)).intValue() == skillId) {
				found = 1;
			}
		}
		if (found == 0) {
			slot.skills.add(new Integer(skillId));
		}
		if (found == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Waits 6 frames; renderGold shows the gold line from frame 5, when frameCounter / 5 reaches
	 * 1.
	 */
	private void updateRevealGold() {
		this.frameCounter += 1;
		if (this.frameCounter > 5) {
			this.subState += 1;
			this.frameCounter = 0;
		}
	}

	/**
	 * Runs 5 frames per party unit plus one while renderPlayerStats adds a row every 5 frames; 3
	 * units take 16 frames.
	 */
	private void updateRevealRows() {
		this.frameCounter += 1;
		if (this.frameCounter > this.playerUnits.length * 5) {
			this.subState += 1;
			this.frameCounter = 0;
		}
	}

	/**
	 * Runs 3 frames while renderRowSprites draws frameCounter panel rows, one more each frame.
	 */
	private void updateRevealFrames() {
		this.frameCounter += 1;
		if (this.frameCounter > 2) {
			this.frameCounter = 0;
			this.subState += 1;
		}
	}

	/**
	 * Settles the outcome set by updateEnd. A win (mode 0) fixes the rewards and opens the reward
	 * screen. Otherwise, with flag 54 of GameData.clearedFlags and script flag 1 both set, the
	 * party is restored to full and shown again and the fight restarts at phase -1, while enemies
	 * keep their current hp; without them hp and mp are written back and the fight is left.
	 */
	private void updateResult() {
		if (GameData.mode == 0) {
			prepareResults();
			this.phase = 17;
			return;
		}
		if ((GameData.clearedFlags[54])
				&& (ScriptRunner.readFlag(1))) {
			for (int index = 0; index < this.playerUnits.length; index++) {
				this.playerUnits[index].hp = GameData.cards[this.playerUnits[index].id].statValues()[0];

				this.playerUnits[index].mp = GameData.cards[this.playerUnits[index].id].statValues()[1];

				this.playerUnits[index].hidden = false;
			}
			this.phase = -1;
		} else {
			for (int index = 0; index < this.playerUnits.length; index++) {
				applyUnitHp(index);
			}
			GameData.fightPending = false;
			session.pendingJump = true;
			choiceState.reset();
			choiceState = null;
			ScreenManager.setScreen(this.parentScreen);
		}
	}

	/**
	 * The experience reward is the sum of the mp value of each enemy's database entry; every
	 * living party unit gets this full amount.
	 */
	private void computeRewardExp() {
		int total = 0;
		for (int i = 0; i < this.enemyUnits.length; i++) {
			total += GameData.fighters[this.enemyUnits[i].id].mp;
		}
		this.rewardExp = total;
	}

	/**
	 * Writes hp and mp back first, then fixes both rewards and fills both drop queues before phase
	 * 17 begins.
	 */
	private void prepareResults() {
		for (int index = 0; index < this.playerUnits.length; index++) {
			applyUnitHp(index);
		}

		computeRewardExp();
		computeRewardGold();
		collectItemRewards();
		collectEquipRewards();
	}

	/**
	 * Draws from the enemies' equipDrops and equipDropFlags, and each flagged entry is queued
	 * separately. In sub-state 7 every queued id adds 1 to equipCounts.
	 */
	private void collectEquipRewards() {
		// A fresh queue on each call, so calling it again does not add the drops twice.
		this.equipRewardQueue = new Vector();
		for (int i = 0; i < this.enemyUnits.length; i++) {
			int[] equipDrops = GameData.fighters[this.enemyUnits[i].id].equipDrops;
			for (int j = 0; j < equipDrops.length; j++) {
				if (GameData.fighters[this.enemyUnits[i].id].equipDropFlags[j]) {
					this.equipRewardQueue.addElement(new Integer(equipDrops[j]));
				}
			}
		}
	}

	/**
	 * Draws from the enemies' itemDrops and itemDropFlags. In sub-state 6 every queued id adds 1 to
	 * itemCounts.
	 */
	private void collectItemRewards() {
		this.itemRewardQueue = new Vector();
		for (int i = 0; i < this.enemyUnits.length; i++) {
			int[] itemDrops = GameData.fighters[this.enemyUnits[i].id].itemDrops;
			for (int j = 0; j < itemDrops.length; j++) {
				if (GameData.fighters[this.enemyUnits[i].id].itemDropFlags[j]) {
					this.itemRewardQueue.addElement(new Integer(itemDrops[j]));
				}
			}
		}
	}

	/**
	 * Enemy hp totals become the gold reward. goldStep is a twentieth of the total and at least
	 * 1, so the count-up takes about 21 frames. Example: 130 gives a step of 6.
	 */
	private void computeRewardGold() {
		int total = 0;
		for (int i = 0; i < this.enemyUnits.length; i++) {
			total += GameData.fighters[this.enemyUnits[i].id].hp;
		}
		this.rewardGold = total;
		// Example: a total of 15 gives 15 / 20 = 0, raised to 1, so the count-up adds 1 per frame
		// for 16 frames.
		this.goldStep = (this.rewardGold / this.stepDivisor);
		if (this.goldStep <= 0) {
			this.goldStep = 1;
		}
	}

	/**
	 * Writes a unit's battle hp and mp to its card: hp is stored as at least 1, so a downed unit
	 * leaves with 1 hp, and mp as at least 0.
	 */
	private void applyUnitHp(int index) {
		if (this.playerUnits[index].hp <= 0) {
			GameData.cards[this.playerUnits[index].id].stats[0] = 1;
		} else {
			GameData.cards[this.playerUnits[index].id].stats[0] = this.playerUnits[index].hp;
		}
		if (this.playerUnits[index].mp <= 0) {
			GameData.cards[this.playerUnits[index].id].stats[1] = 0;
		} else {
			GameData.cards[this.playerUnits[index].id].stats[1] = this.playerUnits[index].mp;
		}
	}

	/**
	 * After the popup, phase 11 finds the enemies still alive and passes the turn, so a refused
	 * escape costs the unit its turn.
	 */
	private void updateFail() {
		this.resultPopup.update();
		if (this.resultPopup.finished) {
			this.phase = 11;
		}
	}

	/**
	 * Runs each frame of phase 14 and hands over to the helper for the item's target; a kind
	 * outside the two high nibbles has no case here.
	 */
	private void updateItemUse() {
		// high nibble: usable kind, low nibble: target (1 self, 2 one ally, 3 all allies, 4 one foe, 5 all foes)
		if (((this.selectedItem.kind & 0xF0) == 16)
				|| ((this.selectedItem.kind & 0xF0) == 32)) {
			switch (this.selectedItem.kind & 0xF) {
			case 1:
				useItemOnAlly(this.currentFighter);
				return;
			case 2:
				useItemOnAlly(this.playerUnits[this.targetIndex]);
				return;
			case 3:
				useItemOnAllies(this.playerUnits);
				return;
			case 4:
				useItemOnFoe(this.enemyUnits[this.targetIndex]);
				return;
			case 5:
				useItemOnFoes(this.enemyUnits);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Applies the item once, on the first frame the user's animation is done and not busy; busy
	 * then marks it as applied. The damage numbers rise each frame, and phase 11 follows once they
	 * are gone.
	 */
	private void useItemOnFoe(Fighter fighter) {
		if ((!this.currentFighter.animation.busy)
				&& (this.currentFighter.animation.done)) {
			this.currentFighter.resetAction();
			useSelectedItem();

			applyItemDamage(fighter);

			this.currentFighter.animation.busy = true;
		}
		advanceDamage(fighter);
		if ((this.currentFighter.animation.busy)
				&& (!hasEffects(fighter))) {
			this.phase = 11;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Same steps over every living foe; the item is used up once, and the action ends when no foe
	 * has a number left.
	 */
	private void useItemOnFoes(Fighter[] fighters) {
		if ((!this.currentFighter.animation.busy)
				&& (this.currentFighter.animation.done)) {
			this.currentFighter.resetAction();
			useSelectedItem();
			for (int index = 0; index < fighters.length; index++) {
				if (fighters[index].hp > 0) {
					applyItemDamage(fighters[index]);
				}
			}
			this.currentFighter.animation.busy = true;
		}
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].hp > 0) {
				advanceDamage(fighters[index]);
			}
		}
		if ((this.currentFighter.animation.busy)
				&& (!anyEffects(fighters))) {
			this.phase = 11;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * One of the chosen item is used up if its kind is used up on use: once per use, whatever the
	 * number of targets. Menu rows list only owned items, so the row is not the item's index.
	 */
	private void useSelectedItem() {
		for (int index = 0; index < GameData.consumables.length; index++) {
			if (this.selectedItem.enabled && GameData.consumables[index] == this.selectedItem) {
				GameData.itemCounts[index] -= 1;
			}
		}
	}

	/**
	 * Queues one number for the hp loss and subtracts values[0] from hp and values[1] from mp with
	 * no lower bound; updateEnd treats hp at or below 0 as down.
	 */
	private void applyItemDamage(Fighter fighter)

	{
		// Each number is an int pair: [0] is its rise in pixels, grown by advanceDamage or
		// advanceHits, and [1] the value drawn.
		int[] pair = new int[2];
		pair[1] = this.selectedItem.values[0];
		fighter.damageNumbers.add(pair);

		fighter.hp -= this.selectedItem.values[0];
		fighter.mp -= this.selectedItem.values[1];
	}

	/**
	 * Heal counterpart of useItemOnFoe: it queues heal numbers and ends when the target has none
	 * left.
	 */
	private void useItemOnAlly(Fighter fighter)
	{
		if ((!this.currentFighter.animation.busy)
				&& (this.currentFighter.animation.done)) {
			this.currentFighter.resetAction();
			useSelectedItem();
			applyHealItem(fighter);
			this.currentFighter.animation.busy = true;
		}
		advanceHits(fighter);
		if ((this.currentFighter.animation.busy)
				&& (!canTakeHit(fighter))) {
			this.phase = 11;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Same steps over every living ally, ending when no ally has a heal number left.
	 */
	private void useItemOnAllies(Fighter[] fighters) {
		if ((!this.currentFighter.animation.busy)
				&& (this.currentFighter.animation.done)) {
			this.currentFighter.resetAction();
			useSelectedItem();
			for (int index = 0; index < fighters.length; index++) {
				if (fighters[index].hp > 0) {
					applyHealItem(fighters[index]);
				}
			}
			this.currentFighter.animation.busy = true;
		}
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].hp > 0) {
				advanceHits(fighters[index]);
			}
		}
		if ((this.currentFighter.animation.busy)
				&& (!anyHit(fighters))) {
			this.phase = 11;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Queues two heal numbers, hp then mp, which rise together, then adds both amounts capped at
	 * the card's maxima. Example: hp 90 of 100 with values[0] 30 ends at 100, though the number
	 * shows 30.
	 */
	private void applyHealItem(Fighter fighter) {
		int[] pair = new int[2];

		pair[1] = this.selectedItem.values[0];

		fighter.healNumbers.add(pair);

		int[] pair2 = new int[2];

		pair2[1] = this.selectedItem.values[1];

		fighter.healNumbers.add(pair2);
		fighter.hp += this.selectedItem.values[0];
		fighter.mp += this.selectedItem.values[1];
		if (fighter.hp > GameData.cards[fighter.id].statValues()[0])
		{
			fighter.hp = GameData.cards[fighter.id].statValues()[0];
		}
		if (fighter.mp > GameData.cards[fighter.id].statValues()[1])
		{
			fighter.mp = GameData.cards[fighter.id].statValues()[1];
		}
	}

	/**
	 * Phase 13 applies selectedAction by its target nibble, mirrored for an enemy caster, whose
	 * allies are enemyUnits and whose foes are playerUnits. The effect animation advances after
	 * the helper, so the helper reads the hit boxes before this frame's step.
	 */
	private void updateActionEffect() {
		if (this.currentFighter.side == 0) {
			if (((this.selectedAction.kind & 0xF0) == 16)
					|| ((this.selectedAction.kind & 0xF0) == 32)) {
				switch (this.selectedAction.kind & 0xF) {
				case 1:
					applyBuff(this.currentFighter);
					break;
				case 2:
					applyBuff(this.playerUnits[this.targetIndex]);
					break;
				case 3:
					applyBuffAll(this.playerUnits);
					break;
				case 4:
					applyAttack(this.enemyUnits[this.targetIndex]);
					break;
				case 5:
					applyAttackAll(this.enemyUnits);
					break;
				default:
					break;
				}
			}
		} else if (((this.selectedAction.kind & 0xF0) == 16)
				|| ((this.selectedAction.kind & 0xF0) == 32)) {
			switch (this.selectedAction.kind & 0xF) {
			case 1:
				applyBuff(this.currentFighter);
				break;
			case 2:
				applyBuff(this.enemyUnits[this.targetIndex]);
				break;
			case 3:
				applyBuffAll(this.enemyUnits);
				break;
			case 4:
				applyAttack(this.playerUnits[this.targetIndex]);
				break;
			case 5:
				applyAttackAll(this.playerUnits);
				break;
			default:
				break;
			}
		}
		// The helper may have set activeAnimation to null when the action ended, hence the check.
		if (this.activeAnimation != null) {
			this.activeAnimation.advance();
		}
	}

	/**
	 * Each hit box entry of the effect animation with [2] > 10 deals damage, and each with [3] >
	 * 10 restarts the shake at [3] - 10. Values of 10 or less mean no damage or no shake. The
	 * action ends only when the numbers are gone, the effect animation is done and the shake has
	 * stopped. An action without an effect animation has no hit boxes, so it only ends the turn.
	 */
	private void applyAttack(Fighter fighter)
	{
		// The caster's animation being done marks the action as started; busy gates the end check
		// below.
		if (this.currentFighter.animation.done) {
			this.currentFighter.resetAction();
			this.currentFighter.animation.busy = true;
		}

		int count = this.activeAnimation == null ? 0 : this.activeAnimation.sprite.count();
		for (int index = 0; index < count; index++) {
			int[] hit = this.activeAnimation.sprite.get(index);
			System.out.println(new StringBuffer().append("collision").append(hit[0]).append(",").append(hit[1]).append(",").append(hit[2]).append(",").append(hit[3]).toString());
			if (hit[2] - 10 > 0) {
				applyDamage(hit[2] - 10, fighter);
			}
			if (hit[3] - 10 > 0) {
				this.shakeAmount = (hit[3] - 10);
				this.hitStep = 0;
			}
		}
		advanceDamage(fighter);
		updateShake();
		if ((!hasEffects(fighter))
				&& (this.currentFighter.animation.busy)
				&& (this.activeAnimation == null || this.activeAnimation.done)
				&& (this.shakeAmount == 0)) {
			this.phase = 11;
			this.activeAnimation = null;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Each hit box entry hits every living foe; when several entries shake, the last one's value
	 * is kept.
	 */
	private void applyAttackAll(Fighter[] fighters)
	{
		if (this.currentFighter.animation.done) {
			this.currentFighter.resetAction();
			this.currentFighter.animation.busy = true;
		}
		int count = this.activeAnimation == null ? 0 : this.activeAnimation.sprite.count();
		for (int index = 0; index < count; index++) {
			int[] hit = this.activeAnimation.sprite.get(index);
			for (int j = 0; j < fighters.length; j++) {
				if (fighters[j].hp > 0) {
					System.out.println(new StringBuffer().append("群collision[0]").append(hit[0]).append("collision[1]").append(hit[1]).append("collision[2]").append(hit[2]).append("collision[3]").append(hit[3]).toString());
					if (hit[2] - 10 > 0) {
						applyDamage(hit[2] - 10, fighters[j]);
					}
					if (hit[3] - 10 > 0) {
						this.shakeAmount = (hit[3] - 10);

						this.hitStep = 0;
					}
				}
			}
		}
		for (int index = 0; index < fighters.length; index++) {
			advanceDamage(fighters[index]);
		}
		updateShake();
		if ((!anyEffects(fighters))
				&& (this.currentFighter.animation.busy)
				&& (this.activeAnimation == null || this.activeAnimation.done)
				&& (this.shakeAmount == 0)) {
			this.phase = 11;
			this.activeAnimation = null;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Damage is (costs[2] - defense) * amount / 10, or 0 when defense is higher, and hp stops at
	 * 0. Example: power 50, defense 20 and a hit box value of 15 (amount 5) deal 30 * 5 / 10 = 15.
	 * refreshStats is called before defense is read.
	 */
	private void applyDamage(int amount, Fighter fighter) {
		int[] pair = new int[2];

		fighter.refreshStats();

		if (this.selectedAction.costs[2] - fighter.defense < 0) {
			fighter.damage = 0;
		} else {
			fighter.damage = ((this.selectedAction.costs[2] - fighter.defense) * amount / 10);
		}
		pair[1] = fighter.damage;
		fighter.hp -= pair[1];
		if (fighter.hp <= 0) {
			fighter.hp = 0;
		}
		fighter.damageNumbers.add(pair);
	}

	/**
	 * Every hit box entry, whatever its values, heals costs[0] hp, capped at the unit's maximum
	 * hp: the card's for the party, the database entry's for an enemy.
	 */
	private void applyBuff(Fighter fighter)
	{
		if (this.currentFighter.animation.done) {
			this.currentFighter.resetAction();
			this.currentFighter.animation.busy = true;
		}
		int count = this.activeAnimation == null ? 0 : this.activeAnimation.sprite.count();
		for (int index = 0; index < count; index++) {
			this.activeAnimation.sprite.get(index);
			applyHealEffect(fighter);
		}
		advanceHits(fighter);
		if ((this.currentFighter.animation.busy)
				&& (this.activeAnimation == null || this.activeAnimation.done)
				&& (!canTakeHit(fighter))) {
			this.phase = 11;
			this.activeAnimation = null;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * Each hit box entry heals every living unit of the side once.
	 */
	private void applyBuffAll(Fighter[] fighters)
	{
		if (this.currentFighter.animation.done) {
			this.currentFighter.resetAction();
			this.currentFighter.animation.busy = true;
		}
		int count = this.activeAnimation == null ? 0 : this.activeAnimation.sprite.count();
		for (int index = 0; index < count; index++) {
			this.activeAnimation.sprite.get(index);
			for (int j = 0; j < fighters.length; j++) {
				if (fighters[j].hp > 0) {
					applyHealEffect(fighters[j]);
				}
			}
		}
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].hp > 0) {
				advanceHits(fighters[index]);
			}
		}
		if ((this.currentFighter.animation.busy)
				&& (this.activeAnimation == null || this.activeAnimation.done)
				&& (!anyHit(fighters))) {
			this.phase = 11;
			this.activeAnimation = null;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * True while the unit still has heal numbers on screen.
	 */
	private static boolean canTakeHit(Fighter fighter) {
		if (fighter.healNumbers.size <= 0) return false;
		return true;
	}

	/**
	 * True while any unit of the array still has heal numbers on screen.
	 */
	private static boolean anyHit(Fighter[] fighters) {
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].healNumbers.size > 0) return true;
		}
		return false;
	}

	/**
	 * Same rise and removal as advanceDamage, for heal numbers.
	 */
	private void advanceHits(Fighter fighter)
	{
		for (int index = 0; index < fighter.healNumbers.size; index++) {
			int[] pair = (int[])fighter.healNumbers.get(index);
			pair[0] += this.hitSpeed;
			if (pair[0] > this.hitRemoveLimit) {
				fighter.healNumbers.remove(index);
				// Stepping back after a removal keeps the entry that moved into this index from
				// being skipped.
				index--;
			}
		}
	}

	/**
	 * The heal number shows costs[0] even when the cap cuts the actual gain.
	 */
	private void applyHealEffect(Fighter fighter) {
		int[] pair = new int[2];
		pair[1] = this.selectedAction.costs[0];

		fighter.hp += pair[1];

		fighter.healNumbers.add(pair);
		int maxHp = fighter.side == 0 ? GameData.cards[fighter.id].statValues()[0] : GameData.fighters[fighter.id].stats[0];
		if (fighter.hp > maxHp) {
			fighter.hp = maxHp;
		}
	}

	/**
	 * Phase 8 settles the target, spends costs[1] mp and starts the cast, moving to phase 13. Self
	 * and whole-side kinds start at once; single-target kinds let the player move the cursor when
	 * more than one candidate lives, start on the confirm key or return to the skill list on the
	 * back key. An enemy caster picks a random living target.
	 */
	private void updateActionTarget() {
		if ((this.currentFighter.side == 0)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32))) {
			switch (this.selectedAction.kind & 0xF) {
			case 1:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				this.commandMenu.hide();
				this.menuOpen = false;
				break;
			case 2:
				this.currentFighter.animation.setPosition(this.currentFighter.x, this.currentFighter.y);
				this.commandMenu.hide();
				this.menuOpen = false;
				// With one ally alive the cursor is put on it and the cast starts without waiting
				// for a key.
				if (countAlive(this.playerUnits) > 1) {
					cyclePlayerTarget();
				} else {
					for (int index = 0; index < this.playerUnits.length; index++) {
						if (this.playerUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}
					this.currentFighter.startCast();
					this.currentFighter.mp -= this.selectedAction.costs[1];
					this.phase = 13;
				}
				// Confirm here uses the mask 16384, not the 49184 used for attacks and items.
				if (KeyInput.isPressed(16384)) {
					this.currentFighter.startCast();
					this.currentFighter.mp -= this.selectedAction.costs[1];
					this.phase = 13;
				}
				if (KeyInput.isPressed(65536)) {
					this.phase = 3;
				}
				break;
			case 3:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				this.commandMenu.hide();
				this.menuOpen = false;
				break;
			case 4:
				this.commandMenu.hide();
				this.menuOpen = false;
				if (countAlive(this.enemyUnits) > 1) {
					cycleEnemyTarget();
				} else {
					// targetIndex already points at the one living enemy, set in updateSkillSelect
					// and corrected by setState.
					this.currentFighter.startCast();
					this.currentFighter.mp -= this.selectedAction.costs[1];
					this.phase = 13;
				}
				if (KeyInput.isPressed(16384)) {
					this.currentFighter.startCast();
					this.currentFighter.mp -= this.selectedAction.costs[1];
					this.phase = 13;
				}
				if (KeyInput.isPressed(65536)) {
					this.phase = 3;
				}
				break;
			case 5:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				this.commandMenu.hide();
				this.menuOpen = false;
				break;
			default:
				break;
			}
		}
		if ((this.currentFighter.side == 1)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32))) {
			switch (this.selectedAction.kind & 0xF) {
			case 1:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				return;
			case 2:
				// Random picks are redrawn until they land on a living unit; the caster's own side
				// always has one, the caster itself.
				this.targetIndex = GameUtil.randomInt(0, this.enemyUnits.length - 1);
				while (this.enemyUnits[this.targetIndex].hp <= 0) {
					this.targetIndex = GameUtil.randomInt(0, this.enemyUnits.length - 1);
				}
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				return;
			case 3:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				return;
			case 4:
				this.targetIndex = GameUtil.randomInt(0, this.playerUnits.length - 1);
				while (this.playerUnits[this.targetIndex].hp <= 0) {
					this.targetIndex = GameUtil.randomInt(0, this.playerUnits.length - 1);
				}
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				return;
			case 5:
				this.currentFighter.startCast();
				this.currentFighter.mp -= this.selectedAction.costs[1];
				this.phase = 13;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Moves the cursor back or forward on those two key masks, wrapping at the ends and skipping
	 * downed units. Example: with three units, cursor 0 and unit 2 down, stepping back wraps to 2
	 * and goes on to 1. Needs at least one living unit.
	 */
	private void cyclePlayerTarget() {
		if (KeyInput.isPressed(4112)) {
			this.targetIndex -= 1;
			if (this.targetIndex < 0) {
				this.targetIndex = this.playerUnits.length - 1;
			}
			while (this.playerUnits[this.targetIndex].hp <= 0) {
				this.targetIndex -= 1;
				if (this.targetIndex < 0) {
					this.targetIndex = this.playerUnits.length - 1;
				}
			}
		}
		if (KeyInput.isPressed(8256)) {
			this.targetIndex += 1;
			if (this.targetIndex > this.playerUnits.length - 1) {
				this.targetIndex = 0;
			}
			while (this.playerUnits[this.targetIndex].hp <= 0) {
				this.targetIndex += 1;
				if (this.targetIndex > this.playerUnits.length - 1) {
					this.targetIndex = 0;
				}
			}
		}
	}

	/**
	 * Phase 11, after every action, checks only the side opposing the current unit. If any of it
	 * lives, its living units' actions are reset and phase 0 gives out the next turn, while its
	 * downed units are hidden. If all are down, phase 12 settles the fight, with mode 0 after a
	 * party action and mode 1 after an enemy action.
	 */
	private void updateEnd()
	{
		int allDown = 1;
		if (this.currentFighter.side == 0) {
			for (int index = 0; index < this.enemyUnits.length; index++) {
				if (this.enemyUnits[index].hp > 0) {
					this.enemyUnits[index].resetAction();
					this.phase = 0;
					allDown = 0;
				} else {
					this.enemyUnits[index].hidden = true;
				}
			}
			if (allDown == 0) {
				return;
			}
			this.phase = 12;
			GameData.mode = 0;
			return;
		}
		for (int index = 0; index < this.playerUnits.length; index++) {
			if (this.playerUnits[index].hp > 0) {
				this.playerUnits[index].resetAction();
				this.phase = 0;
				allDown = 0;
			} else {
				this.playerUnits[index].hidden = true;
				// Clamps hp to 0, as item damage can leave it below.
				this.playerUnits[index].hp = 0;
			}
		}
		if (allDown == 0) {
			return;
		}
		this.phase = 12;
		GameData.mode = 1;
	}

	/**
	 * Phase 6 is a plain attack: hit boxes come from the attacker's own animation, not an effect
	 * animation. Boxes with [2] above 10 deal attack-based damage to the target on the opposing
	 * side and [3] above 10 restarts the shake; the turn ends when the target's numbers are gone
	 * and the shake has stopped.
	 */
	private void updateAttackAnim() {
		if (this.currentFighter.animation.done) {
			this.currentFighter.resetAction();
			this.currentFighter.animation.busy = true;
		}
		int count = this.currentFighter.animation.sprite.count();
		for (int index = 0; index < count; index++) {
			int[] hit;
			if ((hit = this.currentFighter.animation.sprite.get(index))[2] - 10 > 0) {
				System.out.println(new StringBuffer().append("collision").append(hit[0]).append(",").append(hit[1]).append(",").append(hit[2]).append(",").append(hit[3]).toString());
				if (this.currentFighter.side == 0) {
					applyAttackDamage(hit[2] - 10, this.enemyUnits[this.targetIndex]);
				} else {
					applyAttackDamage(hit[2] - 10, this.playerUnits[this.targetIndex]);
				}
			}
			if (hit[3] - 10 > 0) {
				this.shakeAmount = (hit[3] - 10);
				this.hitStep = 0;
			}
		}
		System.out.println(new StringBuffer().append("target").append(this.targetIndex).toString());
		if (this.currentFighter.side == 0) {
			advanceDamage(this.enemyUnits[this.targetIndex]);
		} else {
			advanceDamage(this.playerUnits[this.targetIndex]);
		}
		updateShake();
		if ((this.currentFighter.animation.busy)
				&& (this.currentFighter.side == 0 ? !hasEffects(this.enemyUnits[this.targetIndex]) : !hasEffects(this.playerUnits[this.targetIndex]))
				&& (this.shakeAmount == 0)) {
			this.phase = 11;
			this.currentFighter.animation.busy = false;
		}
	}

	/**
	 * GameData.fightShakeY is the shared vertical offset for the backdrop and every fighter animation. A
	 * shake of 3 gives the offsets 3, -3, 2, -2, 1, -1 and then 0. Callers wait for shakeAmount ==
	 * 0 before ending the action.
	 */
	private void updateShake()
	{
		if (this.shakeAmount == 0) {
			GameData.fightShakeY = 0;
			return;
		}
		GameData.fightShakeY = this.shakeAmount;
		this.hitStep += 1;
		if (this.hitStep == 1) {
			this.shakeAmount = (-this.shakeAmount);
		}
		if (this.hitStep == 2) {
			this.shakeAmount = (-this.shakeAmount);
			this.hitStep = 0;
			this.shakeAmount -= 1;
		}
	}

	private void advanceDamage(Fighter fighter)
	{
		for (int index = 0; index < fighter.damageNumbers.size; index++) {
			int[] pair = (int[])fighter.damageNumbers.get(index);
			pair[0] += this.hitSpeed;
			if (pair[0] > this.hitRemoveLimit) {
				fighter.damageNumbers.remove(index);
				// Stepping back after a removal keeps the entry that moved into this index from
				// being skipped.
				index--;
			}
		}
	}

	private static boolean hasEffects(Fighter fighter) {
		if (fighter.damageNumbers.size <= 0) return false;
		return true;
	}

	private static boolean anyEffects(Fighter[] fighters) {
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].damageNumbers.size > 0) return true;
		}
		return false;
	}

	/**
	 * Like applyDamage with the attacker's attack in place of the action's power. Example: attack
	 * 40, defense 25 and a hit box value of 20 deal 15 * 10 / 10 = 15.
	 */
	private void applyAttackDamage(int amount, Fighter fighter) {
		int[] pair = new int[2];

		fighter.refreshStats();

		if (this.currentFighter.attack - fighter.defense < 0) {
			fighter.damage = 0;
		} else {
			fighter.damage = ((this.currentFighter.attack - fighter.defense) * amount / 10);
		}
		pair[1] = fighter.damage;
		fighter.hp -= pair[1];
		if (fighter.hp <= 0) {
			fighter.hp = 0;
		}
		fighter.damageNumbers.add(pair);
	}

	/**
	 * Phase 2: the player moves the cursor over living enemies, confirms to start the attack or
	 * backs out to phase 1; an enemy picks a random living party unit and goes straight to phase
	 * 6.
	 */
	private void updateTargetSelect() {
		if (this.currentFighter.side == 0) {
			cycleEnemyTarget();
			if (KeyInput.isPressed(49184)) {
				this.currentFighter.startAttack();
				this.phase = 6;
			}
			if (KeyInput.isPressed(65536)) {
				this.phase = 1;
			}
		}
		if (this.currentFighter.side == 1) {
			this.targetIndex = GameUtil.randomInt(0, this.playerUnits.length - 1);
			while (this.playerUnits[this.targetIndex].hp <= 0) {
				this.targetIndex = GameUtil.randomInt(0, this.playerUnits.length - 1);
			}
			this.phase = 6;
		}
	}

	/**
	 * Same cursor rule as cyclePlayerTarget, over enemyUnits.
	 */
	private void cycleEnemyTarget() {
		if (KeyInput.isPressed(4112)) {
			this.targetIndex -= 1;
			if (this.targetIndex < 0) {
				this.targetIndex = this.enemyUnits.length - 1;
			}
			while (this.enemyUnits[this.targetIndex].hp <= 0) {
				this.targetIndex -= 1;
				if (this.targetIndex < 0) {
					this.targetIndex = this.enemyUnits.length - 1;
				}
			}
		}
		if (KeyInput.isPressed(8256)) {
			this.targetIndex += 1;
			if (this.targetIndex > this.enemyUnits.length - 1) {
				this.targetIndex = 0;
			}
			while (this.enemyUnits[this.targetIndex].hp <= 0) {
				this.targetIndex += 1;
				if (this.targetIndex > this.enemyUnits.length - 1) {
					this.targetIndex = 0;
				}
			}
		}
	}

	/**
	 * An empty row leaves selectedItem null and returns to the command choice. For single targets
	 * the cursor starts on the last living unit.
	 */
	private void updateItemMenu()
	{
		// menuOpen makes renderBoard draw the list panel.
		this.menuOpen = true;
		if (KeyInput.isPressed(1028)) {
			this.actionMenu.moveUp();
		} else if (KeyInput.isPressed(2304)) {
			this.actionMenu.moveDown();
		}
		if (KeyInput.isPressed(49184)) {
			int selected = this.actionMenu.selected;
			// itemSlots is packed by row, so the row index is used directly.
			this.selectedItem = this.itemSlots[selected];
			if (this.selectedItem != null) {
				this.currentFighter.resetAction();
				if (((this.selectedItem.kind & 0xF0) == 16)
						|| ((this.selectedItem.kind & 0xF0) == 32)) {
					switch (this.selectedItem.kind & 0xF) {
					case 2:
						for (int index = 0; index < this.playerUnits.length; index++) {
							if (this.playerUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}
						break;
					case 4:
						for (int index = 0; index < this.enemyUnits.length; index++) {
							if (this.enemyUnits[index].hp > 0) {
								this.targetIndex = index;
							}
						}
						break;
					default:
						break;
					}
				}
				setState(15);
				return;
			}
			this.phase = 1;
		} else if (KeyInput.isPressed(65536)) {
			this.phase = 1;
		}
	}

	/**
	 * Phase 3. The player picks from the list built by buildSkillMenu, and the mp check happens
	 * here, before a target is chosen, so phase 8 spends costs[1] without checking again. An enemy
	 * reaches this phase only with mp above 0, picks a random action from its entry and passes
	 * direction 1 instead of 0.
	 */
	private void updateSkillSelect()
	{
		if (this.currentFighter.side == 0) {
			this.menuOpen = true;
			if (KeyInput.isPressed(1028)) {
				this.actionMenu.moveUp();
			} else if (KeyInput.isPressed(2304)) {
				this.actionMenu.moveDown();
			}
			if (KeyInput.isPressed(49184)) {
				int selected = this.actionMenu.selected;
				// With an empty list there is no row to read, so confirm does nothing.
				if (this.actionMenu.items.size > 0) {
					this.selectedAction = this.actionSlots[selected];
					pickActionAnimation(0);
					if (this.selectedAction.costs[1] <= this.currentFighter.mp) {
						if (((this.selectedAction.kind & 0xF0) == 16)
								|| ((this.selectedAction.kind & 0xF0) == 32)) {
							switch (this.selectedAction.kind & 0xF) {
							case 2:
								for (int index = 0; index < this.playerUnits.length; index++) {
									if (this.playerUnits[index].hp > 0) {
										this.targetIndex = index;
									}
								}
								break;
							case 4:
								for (int index = 0; index < this.enemyUnits.length; index++) {
									if (this.enemyUnits[index].hp > 0) {
										this.targetIndex = index;
									}
								}
								break;
							default:
								break;
							}
						}
						setState(8);
					} else {
						// not enough mana
						setState(18);
					}
				}
			} else if (KeyInput.isPressed(65536)) {
				this.phase = 1;
			}
		}
		if (this.currentFighter.side == 1) {
			int actionId = GameData.fighters[this.currentFighter.id].actionIds[GameUtil.randomInt(0, GameData.fighters[this.currentFighter.id].actionIds.length - 1)];
			this.selectedAction = GameData.skills[actionId];
			pickActionAnimation(1);
			this.phase = 8;
		}
	}

	/**
	 * The selected action's effect animation, rewound to frame 0 with lastFrame -1 so the hit
	 * boxes of frame 0 fire again, facing direction; none when the action has no animation
	 * (animIndex -1).
	 */
	private void pickActionAnimation(int direction) {
		if (this.selectedAction.animIndex == -1) {
			this.activeAnimation = null;
		} else {
			this.activeAnimation = choiceState.animations[this.selectedAction.index];
			this.activeAnimation.setFrame(0);
			this.activeAnimation.sprite.lastFrame = -1;
			this.activeAnimation.direction = direction;
		}
	}

	/**
	 * Phase 1, the command choice; the unit's animation is moved to x mapOffsetX every frame. For
	 * the party, four key masks choose attack, skill list, item list or escape, each setting its
	 * own command pad frame. An enemy casts when the coin flip succeeds and it has actions and mp
	 * left, and attacks otherwise.
	 */
	private void updateMoveSelect()
	{
		this.menuOpen = false;
		this.currentFighter.animation.setPosition(mapOffsetX, this.currentFighter.animation.y);
		if (this.currentFighter.side == 0) {
			this.commandMenu.setFrame0();
			this.commandMenu.show();
			if (KeyInput.isPressed(1028)) {
				this.commandMenu.setFrame1();
				// With several enemies alive the cursor starts on the last living one; with one,
				// the attack starts at once.
				if (countAlive(this.enemyUnits) > 1) {
					for (int index = 0; index < this.enemyUnits.length; index++) {
						if (this.enemyUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}
					setState(2);
				} else {
					for (int index = 0; index < this.enemyUnits.length; index++) {
						if (this.enemyUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}
					this.currentFighter.startAttack();
					this.phase = 6;
				}
			} else if (KeyInput.isPressed(8256)) {
				buildSkillMenu();
				this.commandMenu.setFrame2();
				this.phase = 3;
			} else if (KeyInput.isPressed(2304)) {
				buildItemMenu();
				this.commandMenu.setFrame3();
				this.phase = 4;
			} else if (KeyInput.isPressed(4112)) {
				this.commandMenu.setFrame4();
				// Escape depends only on escapeAllowed; when it is granted, hp and mp are written
				// back before the popup.
				if (this.escapeAllowed) {
					for (int index = 0; index < this.playerUnits.length; index++) {
						applyUnitHp(index);
					}
					this.resultPopup = new TextBox("逃跑成功!", 100, 25);
					this.currentFighter.resetAction();
					this.phase = 19;
				} else {
					this.resultPopup = new TextBox("逃跑失败!", 100, 25);
					this.currentFighter.resetAction();
					this.phase = 16;
				}
			}
		}
		if (this.currentFighter.side == 1) {
			if (GameUtil.randomInt(0, 1) != 0 && GameData.fighters[this.currentFighter.id].actionIds.length > 0 && this.currentFighter.mp > 0) {
				this.currentFighter.startCast();
				this.phase = 3;
				return;
			}
			this.currentFighter.startAttack();
			this.phase = 2;
		}
	}

	/**
	 * Counts units with hp above 0.
	 */
	private static int countAlive(Fighter[] fighters) {
		int count = 0;
		for (int index = 0; index < fighters.length; index++) {
			if (fighters[index].hp > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Sets phase and, for 2, 8 and 15, walks targetIndex down with wrap until it lands on a living
	 * unit. Example: enemies alive, down, down with the cursor on 2 move to 1, then 0. The side
	 * must have a living unit for the walk to end.
	 */
	private void setState(int state) {
		this.phase = state;
		// move the target back onto a unit that is still alive
		switch (this.phase) {
		case 2:
			while (this.enemyUnits[this.targetIndex].hp <= 0) {
				this.targetIndex -= 1;
				if (this.targetIndex < 0) {
					this.targetIndex = (this.enemyUnits.length - 1);
				}
			}
			break;
		case 8:
			if (((this.selectedAction.kind & 0xF0) != 16)
					&& ((this.selectedAction.kind & 0xF0) != 32)) break;
			switch (this.selectedAction.kind & 0xF) {
			case 2:
				while (this.playerUnits[this.targetIndex].hp <= 0) {
					this.targetIndex -= 1;
					if (this.targetIndex < 0) {
						this.targetIndex = (this.playerUnits.length - 1);
					}
				}
				break;
			case 4:
				while (this.enemyUnits[this.targetIndex].hp <= 0) {
					this.targetIndex -= 1;
					if (this.targetIndex < 0) {
						this.targetIndex = (this.enemyUnits.length - 1);
					}
				}
				break;
			default:
				break;
			}
			return;
		case 15:
			if (((this.selectedItem.kind & 0xF0) != 16)
					&& ((this.selectedItem.kind & 0xF0) != 32)) break;
			switch (this.selectedItem.kind & 0xF) {
			case 2:
				while (this.playerUnits[this.targetIndex].hp <= 0) {
					this.targetIndex -= 1;
					if (this.targetIndex < 0) {
						this.targetIndex = (this.playerUnits.length - 1);
					}
				}
				return;
			case 4:
				while (this.enemyUnits[this.targetIndex].hp <= 0) {
					this.targetIndex -= 1;
					if (this.targetIndex < 0) {
						this.targetIndex = (this.enemyUnits.length - 1);
					}
				}
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Phase 15, the item form of phase 8: self and whole-side kinds go straight to phase 14;
	 * single targets use the cursor when more than one candidate lives, the confirm key starts the
	 * item and the back key returns to the item list. No mp is spent.
	 */
	private void updateItemTarget() {
		if ((this.currentFighter.side == 0)
				&& (((this.selectedItem.kind & 0xF0) == 16) || ((this.selectedItem.kind & 0xF0) == 32))) {
			switch (this.selectedItem.kind & 0xF) {
			case 1:
				this.currentFighter.startItem();
				this.commandMenu.hide();
				this.menuOpen = false;
				this.phase = 14;
				return;
			case 2:
				this.commandMenu.hide();
				this.menuOpen = false;
				if (countAlive(this.playerUnits) > 1) {
					cyclePlayerTarget();
				} else {
					for (int index = 0; index < this.playerUnits.length; index++) {
						if (this.playerUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}
					this.currentFighter.startItem();
					this.phase = 14;
				}
				if (KeyInput.isPressed(49184)) {
					this.currentFighter.startItem();
					this.phase = 14;
				}
				if (KeyInput.isPressed(65536)) {
					this.phase = 4;
					return;
				}
				break;
			case 3:
				this.currentFighter.startItem();
				this.commandMenu.hide();
				this.menuOpen = false;
				this.phase = 14;
				return;
			case 4:
				this.commandMenu.hide();
				this.menuOpen = false;
				if (countAlive(this.enemyUnits) > 1) {
					cycleEnemyTarget();
				} else {
					for (int index = 0; index < this.enemyUnits.length; index++) {
						if (this.enemyUnits[index].hp > 0) {
							this.targetIndex = index;
						}
					}
					this.currentFighter.startItem();
					this.phase = 14;
				}
				if (KeyInput.isPressed(49184)) {
					this.currentFighter.startItem();
					this.phase = 14;
				}
				if (KeyInput.isPressed(65536)) {
					this.phase = 4;
					return;
				}
				break;
			case 5:
				this.currentFighter.startItem();
				this.commandMenu.hide();
				this.menuOpen = false;
				this.phase = 14;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Phase 0 gives out the next turn for either side: it recomputes the order from the gauges,
	 * makes turnOrder[0] the current unit and starts the turn strip's slide.
	 */
	private void updateEnemyTurn()
	{
		this.commandMenu.hide();
		computeTurnOrder(this.turnOrder, this.turnIsPlayer);
		if (this.turnIsPlayer[0]) {
			this.currentFighter = this.playerUnits[this.turnOrder[0]];
			this.currentFighter.select();
		} else {
			this.currentFighter = this.enemyUnits[this.turnOrder[0]];
			this.currentFighter.select();
		}
		if (this.currentFighter.side == 0) {
			this.commandMenu.setFrame0();
			this.commandMenu.show();
			// Input is cleared so a key from the last action is not read as a command.
			KeyInput.clear();
		}
		this.displayActive = true;

		this.phase = 1;
	}

	/**
	 * The screen is 240 x 320. Anchor 33 places the backdrop by its bottom centre, offset by
	 * GameData.fightShakeX and the shake.
	 */
	public final void paint(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setFont(Fonts.font);
		graphics.drawImage(this.backdropImage, GameData.fightShakeX + mapOffsetX, GameData.fightShakeY + mapOffsetY, 33);


		// Draw order: turn strip, units with the command pad and list, then the party panel, with
		// the current phase's overlay on top.
		renderTurnOrder(graphics);
		renderBoard(graphics);
		renderUnits(graphics);
		switch (this.phase) {
		case 0:
			return;
		case 2:
			renderEnemyCursor(graphics);
			return;
		case 6:
			renderTargetPreview(graphics);
			return;
		case 8:
			renderActionCursor(graphics);
			return;
		case 9:
			renderAttackFx(graphics);
			return;
		case 13:
			renderAttackFx(graphics);
			renderActionTargets(graphics);
			return;
		case 14:
			renderItemNumbers(graphics);
			return;
		case 15:
			renderItemCursor(graphics);
			return;
		case 16:
			renderResultPopup(graphics);
			return;
		case 17:
			renderByState(graphics);
			return;
		case 18:
			renderNoMana(graphics);
			return;
		case 19:
			renderResult(graphics);
			break;
		default:
			break;
		}
	}

	private void renderResult(Graphics graphics) {
		this.resultPopup.paint(graphics);
	}

	/**
	 * A 100 x 30 panel with the message centred at x 120, the middle of the 240-wide screen
	 * (anchor 17 is top and horizontal centre).
	 */
	private void renderNoMana(Graphics graphics) {
		Panel.draw(graphics, 70, 145, 100, 30);

		graphics.setColor(2236962);

		graphics.drawString("法力不足！", 120, 150, 17);
	}

	/**
	 * Draws the nine upcoming turns as heads 35 pixels apart from x 15, so slots 7 and 8 fall past
	 * the right edge. This method also moves the slide: on a new turn the strip rises for four
	 * frames to y -25, takes the new order, then drops back over three frames.
	 */
	private void renderTurnOrder(Graphics graphics) {
		if (this.displayActive) {
			this.slideOffset -= 1;
			if (this.slideOffset < -3) {
				this.displayActive = false;
				this.slideOffset = -3;
				// Copies, so the strip keeps this order through the next slide.
				System.arraycopy(this.turnIsPlayer, 0, this.displayIsPlayer, 0, this.turnIsPlayer.length);
				System.arraycopy(this.turnOrder, 0, this.displayOrder, 0, this.turnOrder.length);
			}
		} else {
			this.slideOffset += 1;
			if (this.slideOffset >= 0) this.slideOffset = 0;
		}

		graphics.drawImage(this.arrowImage, 5, 15, 20);
		// The strip reads the display copies, so it keeps the old order while sliding out.
		for (int index = 0; index < this.turnOrder.length; index++) {
			if (this.displayIsPlayer[index]) {
				renderPlayerHead(graphics, this.playerUnits[this.displayOrder[index]].id, 15 + index * 35, 5 + 10 * this.slideOffset);
			}
			if (!this.displayIsPlayer[index]) {
				System.out.println(this.enemyUnits[this.displayOrder[index]].id);
				renderEnemyHead(graphics, this.enemyUnits[this.displayOrder[index]].id, 15 + index * 35, 5 + 10 * this.slideOffset);
			}
		}
	}

	/**
	 * Anchor 20 places the head by its top-left corner.
	 */
	private void renderEnemyHead(Graphics graphics, int id, int x, int y)
	{
		graphics.drawImage(this.enemyHeads[id], x, y, 20);
	}

	private void renderPlayerHead(Graphics graphics, int id, int x, int y)
	{
		graphics.drawImage(this.playerHeads[id], x, y, 20);
	}

	/**
	 * Draws the reward screen cumulatively: each sub-state draws the parts of earlier ones in
	 * their final state, plus its own part animated by the counters.
	 */
	private void renderByState(Graphics graphics) {
		switch (this.subState) {
		case 0:
			renderRowSprites(graphics, 55, 95, this.frameCounter);
			return;
		case 1:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.frameCounter / 5);
			return;
		case 2:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderGold(graphics, this.frameCounter / 5);
			return;
		case 3:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.unitIndex, this.pauseTicks, this.hitTicks);

			renderGold(graphics, 1);
			return;
		case 4:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.playerUnits.length, 0, 0);
			renderGold(graphics, 1);
			renderGoldCounter(graphics, this.pauseTicks);
			return;
		case 5:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.playerUnits.length, 0, 0);
			renderGold(graphics, 1);
			renderGoldCounter(graphics, 0);
			renderMessageC(graphics);
			return;
		case 6:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.playerUnits.length, 0, 0);
			renderGold(graphics, 1);
			renderGoldCounter(graphics, 0);
			renderMessageB(graphics);
			return;
		case 7:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.playerUnits.length, 0, 0);
			renderGold(graphics, 1);
			renderGoldCounter(graphics, 0);
			renderMessage(graphics);
			return;
		case 8:
			renderRowSprites(graphics, 55, 95, 3);
			renderPlayerStats(graphics, this.playerUnits.length);
			renderPlayerRows(graphics, this.playerUnits.length, 0, 0);
			renderGold(graphics, 1);
			renderGoldCounter(graphics, 0); renderMessage(graphics);
			return;
		}
	}

	/**
	 * Draws the current reward message while one is active.
	 */
	private void renderMessage(Graphics graphics) {
		if (this.messageShowing) {
			this.messagePopup.paint(graphics);
		}
	}

	private void renderMessageB(Graphics graphics) {
		if (this.messageShowing) {
			this.messagePopup.paint(graphics);
		}
	}

	private void renderMessageC(Graphics graphics) {
		if (this.messageShowing) {
			this.messagePopup.paint(graphics);
		}
	}

	/**
	 * Draws the gold gained, pushed down by amount: pauseTicks during the count, so it rises 6
	 * pixels into place, and 0 afterwards.
	 */
	private void renderGoldCounter(Graphics graphics, int amount)
	{
		graphics.drawImage(this.goldPlusImage, 90, 210 + amount, 20);

		GameUtil.drawNumber(graphics, this.digitsBold, this.rewardGold, 96, 208 + amount, 20, 0);
	}

	/**
	 * For living units, rows before count show the experience gained and, after a level, the level
	 * label at rest; row count is shifted by the two offsets so it slides in. Rows are 35 pixels
	 * apart from y 95.
	 */
	private void renderPlayerRows(Graphics graphics, int count, int expOffsetY, int levelOffsetY)
	{
		for (int row = 0; row < this.playerUnits.length; row++) {
			if (this.playerUnits[row].hp > 0) {
				if (row < count) {
					graphics.drawImage(this.explosionImage, 125, row * 35 + 95 + 21, 20);

					GameUtil.drawNumber(graphics, this.digitsTiny, this.rewardExp, 130, row * 35 + 95 + 19, 20, 0);
					if (this.levelUpFlags[row]) {
						graphics.drawImage(this.levelUpImage, 145, row * 35 + 95 + 7, 20);

						GameUtil.drawNumber(graphics, this.digitsOrange, GameData.cards[this.playerUnits[row].id].level, 125, row * 35 + 95 + 9, 20, 0);
					}
				}

				if (row == count) {
					graphics.drawImage(this.explosionImage, 125, row * 35 + 95 + 21 + expOffsetY, 20);

					GameUtil.drawNumber(graphics, this.digitsTiny, this.rewardExp, 130, row * 35 + 95 + 19 + expOffsetY, 20, 0);
					if (this.levelUpFlags[row]) {
						graphics.drawImage(this.levelUpImage, 145, row * 35 + 95 + 7 + levelOffsetY, 20);

						GameUtil.drawNumber(graphics, this.digitsOrange, GameData.cards[this.playerUnits[row].id].level, 125, row * 35 + 95 + 9, 20, 0);
					}
				}
			}
		}
	}

	/**
	 * Shows the running GameData.gold right-aligned at x 180 (anchor 24 is top right), so the
	 * count-up is seen as it happens; nothing is drawn while count is 0.
	 */
	private void renderGold(Graphics graphics, int count)
	{
		if (count >= 1) {
			graphics.drawImage(this.goldFont, 60, 207, 20);

			GameUtil.drawNumber(graphics, this.digitsBold, GameData.gold, 180, 208, 24, 0);
		}
	}

	/**
	 * Draws the first count party rows: head frame by unit id, level, experience and an experience
	 * bar.
	 */
	private void renderPlayerStats(Graphics graphics, int count) {
		for (int i = 0; i < count; i++) {
			this.headSprite.drawFrame(this.playerUnits[i].id, graphics, 60, i * 35 + 95 + 7, false);

			graphics.drawImage(this.barImage, 100, i * 35 + 95 + 8, 20);

			GameUtil.drawNumber(graphics, this.digitsGreen, GameData.cards[this.playerUnits[i].id].level, 125, i * 35 + 95 + 8, 20, 0);

			GameUtil.drawNumber(graphics, this.digitsTiny, GameData.cards[this.playerUnits[i].id].exp, 175, i * 35 + 95 + 19, 24, 0);

			graphics.setColor(6710886);
			// width of the experience bar part already filled, out of 50
			int j;
			// Example: level 2 with thresholds 100 and 250 and exp 175 gives (175 - 100) * 50 /
			// 150 = 25; at level 1 the bar spans 0 to the first threshold.
			if (GameData.cards[this.playerUnits[i].id].level - 2 >= 0)
				j = (GameData.cards[this.playerUnits[i].id].exp - GameData.roles[this.playerUnits[i].id].expThresholds[(GameData.cards[this.playerUnits[i].id].level - 2)]) * 50 / (GameData.roles[this.playerUnits[i].id].expThresholds[(GameData.cards[this.playerUnits[i].id].level - 1)] - GameData.roles[this.playerUnits[i].id].expThresholds[(GameData.cards[this.playerUnits[i].id].level - 2)]);

			else {
				j = GameData.cards[this.playerUnits[i].id].exp * 50 / GameData.roles[this.playerUnits[i].id].expThresholds[(GameData.cards[this.playerUnits[i].id].level - 1)];
			}

			// Covers the unfilled right part of the 50-pixel bar, starting at x 126 + j.
			graphics.fillRect(126 + j, 122 + i * 35, 50 - j, 3);
		}
	}

	/**
	 * Stacks count frames of backSprite 44 pixels apart.
	 */
	private void renderRowSprites(Graphics graphics, int x, int y, int count)
	{
		for (int slot = 0; slot < count; slot++) {
			this.backSprite.drawFrame(slot, graphics, x, y + slot * 44, false);
		}
	}

	private void renderResultPopup(Graphics graphics) {
		this.resultPopup.paint(graphics);
	}

	/**
	 * Each party unit gets an 80-pixel column (240 / 3) along the bottom; the portrait depends on
	 * the unit's type, and only types 2, 3 and 7 have one.
	 */
	private void renderUnits(Graphics graphics)
	{
		for (int index = 0; index < this.playerUnits.length; index++) {
			if (this.unitTypes[this.playerUnits[index].id] == 2) {
				graphics.drawImage(this.heroImage1, index * 240 / 3 + 2, 202, 20);
			}

			if (this.unitTypes[this.playerUnits[index].id] == 3) {
				graphics.drawImage(this.heroImage2, index * 240 / 3 + 2, 202, 20);
			}

			if (this.unitTypes[this.playerUnits[index].id] == 7) {
				graphics.drawImage(this.heroImage3, index * 240 / 3 + 2, 202, 20);
			}
			renderUnitBars(graphics, index);
		}
	}

	/**
	 * Draws hp and mp as current over maximum, right-aligned at the column's right edge less 3,
	 * each above a 75-pixel bar. Filled width is value * 75 / maximum: hp 40 of 120 fills 25
	 * pixels. A maximum of 0 would make the division throw ArithmeticException.
	 */
	private void renderUnitBars(Graphics graphics, int index)
	{
		GameUtil.drawNumberWithIconLeft(graphics, this.digitsTiny, this.slashImage, this.playerUnits[index].hp, GameData.cards[this.playerUnits[index].id].statValues()[0], (index + 1) * 240 / 3 - 3, 277, 24, 0);

		GameUtil.drawNumberWithIconLeft(graphics, this.digitsTiny, this.slashImage, this.playerUnits[index].mp, GameData.cards[this.playerUnits[index].id].statValues()[1], (index + 1) * 240 / 3 - 3, 277 + this.digitsTiny.getHeight() + 9, 24, 0);

		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(6710886);
		graphics.fillRect(index * 240 / 3 + 2, 277 + this.digitsTiny.getHeight() + 1, 75, 6);

		graphics.fillRect(index * 240 / 3 + 2, 277 + 2 * this.digitsTiny.getHeight() + 10, 75, 6);

		graphics.setColor(16711680);
		graphics.fillRect(index * 240 / 3 + 2, 277 + this.digitsTiny.getHeight() + 1, this.playerUnits[index].hp * 75 / GameData.cards[this.playerUnits[index].id].statValues()[0], 6);

		graphics.setColor(255);
		graphics.fillRect(index * 240 / 3 + 2, 277 + 2 * this.digitsTiny.getHeight() + 10, this.playerUnits[index].mp * 75 / GameData.cards[this.playerUnits[index].id].statValues()[1], 6);
	}

	/**
	 * Draws the numbers of the item in use over the units it targets; renderPlayerHits draws heal
	 * numbers and renderEnemyHits damage numbers, so allies show heals and foes show damage.
	 */
	private void renderItemNumbers(Graphics graphics)
	{
		if ((this.currentFighter.side == 0)
				&& (((this.selectedItem.kind & 0xF0) == 16) || ((this.selectedItem.kind & 0xF0) == 32)))
		{
			switch (this.selectedItem.kind & 0xF)
			{
			case 1:
				renderPlayerHits(graphics, this.currentFighter.x, this.currentFighter.y, this.currentFighter);
				break;
			case 2:
				renderPlayerHits(graphics, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, this.playerUnits[this.targetIndex]);
				break;
			case 3:
				for (int index = 0; index < this.playerUnits.length; index++) {
					renderPlayerHits(graphics, this.playerUnits[index].x, this.playerUnits[index].y, this.playerUnits[index]);
				}
				break;
			case 4:
				renderEnemyHits(graphics, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, this.enemyUnits[this.targetIndex]);
				break;
			case 5:
				for (int index = 0; index < this.enemyUnits.length; index++) {
					renderEnemyHits(graphics, this.enemyUnits[index].x, this.enemyUnits[index].y, this.enemyUnits[index]);
				}

			}

		}

		if ((this.currentFighter.side == 1)
				&& (((this.selectedItem.kind & 0xF0) == 16) || ((this.selectedItem.kind & 0xF0) == 32))) {
			switch (this.selectedItem.kind & 0xF) {
			case 1:
				renderPlayerHits(graphics, this.currentFighter.x, this.currentFighter.y, this.currentFighter);
				return;
			case 2:
				renderEnemyHits(graphics, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, this.playerUnits[this.targetIndex]);
				return;
			case 3:
				for (int index = 0; index < this.playerUnits.length; index++) {
					renderEnemyHits(graphics, this.playerUnits[index].x, this.playerUnits[index].y, this.playerUnits[index]);
				}
				return;
			case 4:
				renderPlayerHits(graphics, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, this.enemyUnits[this.targetIndex]);
				return;
			case 5:
				for (int index = 0; index < this.enemyUnits.length; index++) {
					renderPlayerHits(graphics, this.enemyUnits[index].x, this.enemyUnits[index].y, this.enemyUnits[index]);
				}
			}

		}
	}

	/**
	 * Draws the selection marker at the chosen unit for single-target items, anchored top and
	 * horizontal centre; the bound check skips an out-of-range index.
	 */
	private void renderItemCursor(Graphics graphics)
	{
		if ((this.currentFighter.side == 0)
				&& (((this.selectedItem.kind & 0xF0) == 16) || ((this.selectedItem.kind & 0xF0) == 32)))
		{
			switch (this.selectedItem.kind & 0xF)
			{
			case 2:
				if (this.targetIndex < this.playerUnits.length) {
					graphics.drawImage(this.selectImage, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, 17);

					return;
				}
				break;
			case 4:
				if (this.targetIndex < this.enemyUnits.length)
					graphics.drawImage(this.selectImage, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, 17);
			}
		}
	}

	/**
	 * During an attack, draws the damage numbers over the target on the opposing side.
	 */
	private void renderTargetPreview(Graphics graphics)
	{
		if (this.currentFighter.side == 0) {
			renderEnemyHits(graphics, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, this.enemyUnits[this.targetIndex]);
		}

		if (this.currentFighter.side == 1)
			renderEnemyHits(graphics, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, this.playerUnits[this.targetIndex]);
	}

	/**
	 * Draws the numbers of the skill in use over its targets, heal numbers on the caster's side
	 * and damage numbers on the other.
	 */
	private void renderActionTargets(Graphics graphics)
	{
		if ((this.currentFighter.side == 0)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32)))
		{
			switch (this.selectedAction.kind & 0xF)
			{
			case 1:
				renderPlayerHits(graphics, this.currentFighter.x, this.currentFighter.y, this.currentFighter);
				break;
			case 2:
				renderPlayerHits(graphics, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, this.playerUnits[this.targetIndex]);
				break;
			case 3:
				for (int index = 0; index < this.playerUnits.length; index++) {
					renderPlayerHits(graphics, this.playerUnits[index].x, this.playerUnits[index].y, this.playerUnits[index]);
				}
				break;
			case 4:
				renderEnemyHits(graphics, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, this.enemyUnits[this.targetIndex]);
				break;
			case 5:
				for (int index = 0; index < this.enemyUnits.length; index++) {
					renderEnemyHits(graphics, this.enemyUnits[index].x, this.enemyUnits[index].y, this.enemyUnits[index]);
				}

			}

		}

		if ((this.currentFighter.side == 1)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32))) {
			switch (this.selectedAction.kind & 0xF) {
			case 1:
				renderPlayerHits(graphics, this.currentFighter.x, this.currentFighter.y, this.currentFighter);
				return;
			case 2:
				renderPlayerHits(graphics, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, this.enemyUnits[this.targetIndex]);
				return;
			case 3:
				for (int index = 0; index < this.enemyUnits.length; index++) {
					renderPlayerHits(graphics, this.enemyUnits[index].x, this.enemyUnits[index].y, this.enemyUnits[index]);
				}
				return;
			case 4:
				renderEnemyHits(graphics, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, this.playerUnits[this.targetIndex]);
				return;
			case 5:
				for (int index = 0; index < this.playerUnits.length; index++) {
					renderEnemyHits(graphics, this.playerUnits[index].x, this.playerUnits[index].y, this.playerUnits[index]);
				}
			}

		}
	}

	/**
	 * Places the effect animation on its target before rendering; whole-side kinds use the average
	 * x of that side, downed units included, and the caster's y. Example: x 60, 100 and 140 give
	 * 100.
	 */
	private void renderAttackFx(Graphics graphics) {
		if (this.activeAnimation == null) return;
		if ((this.currentFighter.side == 0)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32)))
		{
			switch (this.selectedAction.kind & 0xF)
			{
			case 1:
				this.activeAnimation.setPosition(this.currentFighter.x, this.currentFighter.y);

				this.activeAnimation.render(graphics);
				break;
			case 2:
				this.activeAnimation.setPosition(this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y);

				this.activeAnimation.render(graphics);
				break;
			case 3:
				int sum = 0;
				for (int index = 0; index < this.playerUnits.length; index++) {
					sum += this.playerUnits[index].x;
				}
				this.activeAnimation.setPosition(sum / this.playerUnits.length, this.currentFighter.y);

				this.activeAnimation.render(graphics);
				break;
			case 4:
				this.activeAnimation.setPosition(this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y);

				this.activeAnimation.render(graphics);
				break;
			case 5:
				sum = 0;
				for (int index = 0; index < this.enemyUnits.length; index++) {
					sum += this.enemyUnits[index].x;
				}
				this.activeAnimation.setPosition(sum / this.enemyUnits.length, this.currentFighter.y);

				this.activeAnimation.render(graphics);

			}

		}

		if ((this.currentFighter.side == 1)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32))) {
			switch (this.selectedAction.kind & 0xF) {
			case 1:
				this.activeAnimation.setPosition(this.currentFighter.x, this.currentFighter.y);

				this.activeAnimation.render(graphics);
				return;
			case 2:
				this.activeAnimation.setPosition(this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y);

				this.activeAnimation.render(graphics);
				return;
			case 3:
				int sum = 0;
				for (int index = 0; index < this.enemyUnits.length; index++) {
					sum += this.enemyUnits[index].x;
				}
				this.activeAnimation.setPosition(sum / this.enemyUnits.length, this.currentFighter.y);

				this.activeAnimation.render(graphics);
				return;
			case 4:
				this.activeAnimation.setPosition(this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y);

				this.activeAnimation.render(graphics);
				return;
			case 5:
				sum = 0;
				for (int index = 0; index < this.playerUnits.length; index++) {
					sum += this.playerUnits[index].x;
				}
				this.activeAnimation.setPosition(sum / this.playerUnits.length, this.currentFighter.y);

				this.activeAnimation.render(graphics);
			}

		}
	}

	/**
	 * Draws each damage number 30 pixels above the unit plus its rise pair[0], so numbers climb as
	 * advanceDamage grows pair[0].
	 */
	private void renderEnemyHits(Graphics graphics, int x, int y, Fighter fighter)
	{
		for (int index = 0; index < fighter.damageNumbers.size; index++) {
			int[] pair = (int[])fighter.damageNumbers.get(index);

			GameUtil.drawNumber(graphics, this.digitsSmall, pair[1], x, y - pair[0] - 30, 3, 0);
		}
	}

	/**
	 * Same placement for heal numbers, in another digit image.
	 */
	private void renderPlayerHits(Graphics graphics, int x, int y, Fighter fighter)
	{
		for (int index = 0; index < fighter.healNumbers.size; index++) {
			int[] pair = (int[])fighter.healNumbers.get(index);

			GameUtil.drawNumber(graphics, this.digitsImage, pair[1], x, y - pair[0] - 30, 3, 0);
		}
	}

	/**
	 * Selection marker for single-target skills, drawn like the item cursor.
	 */
	private void renderActionCursor(Graphics graphics)
	{
		if ((this.currentFighter.side == 0)
				&& (((this.selectedAction.kind & 0xF0) == 16) || ((this.selectedAction.kind & 0xF0) == 32)))
		{
			switch (this.selectedAction.kind & 0xF)
			{
			case 2:
				if (this.targetIndex < this.playerUnits.length) {
					graphics.drawImage(this.selectImage, this.playerUnits[this.targetIndex].x, this.playerUnits[this.targetIndex].y, 17);

					return;
				}
				break;
			case 4:
				if (this.targetIndex < this.enemyUnits.length)
					graphics.drawImage(this.selectImage, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, 17);
			}
		}
	}

	/**
	 * Marker over the chosen enemy during phase 2, for a party unit only.
	 */
	private void renderEnemyCursor(Graphics graphics)
	{
		if ((this.currentFighter.side == 0)
				&& (this.targetIndex < this.enemyUnits.length))
			graphics.drawImage(this.selectImage, this.enemyUnits[this.targetIndex].x, this.enemyUnits[this.targetIndex].y, 17);
	}

	/**
	 * Enemies are drawn before the party, and the command pad and the open list last, so the menus
	 * stay on top. Hidden units are skipped, and each animation gets the shake offset.
	 */
	private void renderBoard(Graphics graphics)
	{
		for (int index = 0; index < this.enemyUnits.length; index++) {
			Fighter fighter = this.enemyUnits[index];
			if (!fighter.hidden) {

				fighter.animation.setOffset(0, GameData.fightShakeY);
				fighter.animation.render(graphics);
			}
		}

		for (int index = 0; index < this.playerUnits.length; index++) {
			Fighter fighter = this.playerUnits[index];
			if (!fighter.hidden) {

				fighter.animation.setOffset(0, GameData.fightShakeY);
				fighter.animation.render(graphics);
			}
		}

		this.commandMenu.render(graphics);

		if (this.menuOpen) {
			Panel.draw(graphics, 25, 70, 110, 100);

			this.actionMenu.draw(graphics, 30, 75);
		}
	}

	/**
	 * Empty: input is read by polling KeyInput inside update().
	 */
	public final void onKeyPress(int keyCode) {
	}

	/**
	 * Builds the whole fight; choiceState must be set before this call.
	 */
	public final void load() {
		initFight();
	}
}
