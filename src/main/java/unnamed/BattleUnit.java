/*
 * Abstract base for one combatant in a turn-based battle. It holds raw stats read by
 * loadFromStream, base copies made by loadBaseStats and current values set by restoreCurrentStats
 * and refreshStats, plus status and buff timers, three helper sprites and a ring queue of floating
 * damage numbers. A turn runs takeTurn, then performTurnChoice, which asks the subclass's
 * chooseAction, chooseSkill or chooseItem and dispatches to the attack, skill, item, shop or
 * strike routine. Those routines pick targets through Team, write each target's lastDamage, then
 * play the hits out frame by frame with GameMenu.waitFrames and apply them through changeHp.
 * render draws the sprites and the number queue, which is also what ages the numbers.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public abstract class BattleUnit {
	/**
	 * Matches the 8 rows of damageNumbers; the ring-queue code uses the literal 8 as its modulus.
	 */
	public static final int ACTION_QUEUE_SIZE = 8;

	public static final int STANCE_NORMAL = 0;
	public static final int STANCE_ADVANCE = 1;
	public static final int STANCE_GUARD = 2;
	public static final int STANCE_SKILL = 3;
	public static final int STANCE_ITEM = 4;
	public static final int STANCE_FINISH = 5;
	public static final int STANCE_RETREAT = 6;
	public static final int TARGET_SELF = 0;
	public static final int TARGET_ALLY = 1;
	public static final int TARGET_ENEMY = 2;
	public static final int TARGET_ALL = 3;
	public static final int TARGET_RANDOM = 4;

	public static final byte SIDE_LEFT = 0;
	public static final byte SIDE_RIGHT = 1;
	public static final byte SIDE_CENTER = 2;

	public static final int FORM_HUMAN = 0;
	public static final int FORM_BEAST = 1;

	private static final int BASE_MOVE_GAP = 10;

	private static final int BASE_ATTACK_GAP = 10;

	public static final byte ELEMENT_WIND = 3;
	public static final byte ELEMENT_EARTH = 4;
	public static final byte ELEMENT_WATER = 5;
	public static final byte ELEMENT_LIGHT = 6;
	public static final byte ELEMENT_DARK = 7;
	public static final byte ELEMENT_ICE = 8;
	public static final byte ELEMENT_THUNDER = 9;

	public static final int FLAG_SHIELD = 2;
	public static final int FLAG_ARMOR = 4;
	public static final int FLAG_EVADE = 8;
	public static final int FLAG_COUNTER = 16;
	public static final int RESULT_MISS = 0;
	public static final int RESULT_HIT = 1;

	public static final int RESULT_CRIT = 2;


	public static final int ANIM_IDLE = 0;
	public static final int ANIM_WALK = 1;
	public static final int ANIM_ATTACK = 2;
	public static final int ANIM_HURT = 3;
	public static final int ANIM_CAST = 4;
	public static final int ANIM_DIE = 5;
	public static final int ANIM_STAND = 0;

	public static final int ANIM_SKILL_START = 3;
	public static final int ANIM_SKILL_HIT = 4;

	public static final int ANIM_ITEM_USE = 2;
	public static final int ANIM_CHARGE = 5;


	public static final int ANIM_BLOCK = 1;

	public static final int ANIM_RECOIL = 1;


	public static final int ANIM_BOW = 0;
	public static final int ANIM_FLEE = 1;
	public static final int ANIM_TAUNT = 2;
	public static final int ANIM_VICTORY = 3;
	public static final int ANIM_GUARD_UP = 4;
	public static final int ANIM_GUARD_DOWN = 5;
	public static final int ANIM_RESET = 0;
	public static final int ANIM_SPECIAL = 6;
	public static final int ANIM_WAVE = 2;
	public static final int ANIM_JUMP = 3;
	public static final int ANIM_SPIN = 4;
	public static final int ANIM_FALL = 5;
	public static final int ANIM_FINISH = 17;

	public static final int ANIM_KNEEL = 7;

	public static final int ANIM_SUMMON = 2;
	public static final int ANIM_CUTSCENE = 22;

	/**
	 * Shared by all units and incremented once per addDamageNumber call.
	 */
	public static int damageNumberCount = 0;

	/**
	 * Per-frame offsets for a floating number, indexed by elapsed life. A new number starts with
	 * life 8. After each draw its life drops and the entry at 7 - life is added, so the steps run
	 * 0..7: one still step, then seven 12-pixel rises, 84 pixels in all. When life falls below 0,
	 * the number is dropped.
	 */
	public static final int[][] floatSteps = {{0, 0}, {0, -12}, {0, -12}, {0, -12}, {0, -12}, {0, -12}, {0, -12}, {0, -12}};

	/**
	 * Starting life of each floating number, stored in column 4 of damageNumbers.
	 */
	public static final int FLOAT_SLOT_COUNT = floatSteps.length;

	/**
	 * Swapped with ownTeam for the length of a confused unit's action in takeTurn.
	 */
	public Team foeTeam;

	public short stateFlag;
	public short initFlag;
	public int extraValue;
	// Layout slot index (Team.resetIndices).
	public int slotIndex;
	public boolean aiControlled;

	/**
	 * changeHp keeps this within 0..maxHp.
	 */
	public int hp;

	/**
	 * Percent taken straight off incoming damage in calcDamage.
	 */
	public short defenseRate;
	public short baseDefenseRate;

	/**
	 * Read from the attacking unit by attackOne as its chance and turn count for status kind 1.
	 * resistIce is subtracted from that chance when this unit is the one receiving the status.
	 */
	public short freezeChance;
	public short baseFreezeChance;
	public short freezeTurns;
	public short baseFreezeTurns;
	public short resistIce;
	public short baseResistIce;

	/**
	 * Chance and turns for status kind 2, used the same way; resistWater is the matching
	 * resistance.
	 */
	public short burnChance;
	public short baseBurnChance;
	public short burnTurns;
	public short baseBurnTurns;
	public short resistWater;
	public short baseResistWater;

	/**
	 * Chance and turns for status kind 3, used the same way; resistThunder, declared below, is the
	 * matching resistance.
	 */
	public short confuseChance;
	public short baseConfuseChance;
	public short confuseTurns;

	public int maxHp;

	public int qi;
	public int maxQi;

	public int rage;
	public int maxRage;

	/**
	 * agility and luck are the two arguments to GameUtil.randomRange for the base attack value,
	 * and luck is added once more on a critical.
	 */
	public int agility;
	public int baseAgility;

	public int luck;
	public int baseLuck;

	public int power;
	public int basePower;

	/**
	 * Compared against GameUtil.randomInt(9999), not randomInt(99) as the percent fields are.
	 */
	public int dodgeChance;
	public int baseDodgeChance;

	/**
	 * attackGroup and applyAction treat this as the critical-hit chance, rolled against
	 * randomInt(9999). A critical adds luck and shows the critical popup.
	 */
	public int hitChance;
	public int baseHitChance;

	/**
	 * restoreCurrentStats resets this from baseCounterRate, but every resolveHit call overwrites
	 * it with the hit percentage for that target.
	 */
	public short counterRate;
	public short baseCounterRate;

	/**
	 * Cleared by prepareTurn and set once the unit's turn is over. performItem sets it for the
	 * whole player team.
	 */
	public boolean readyFlag;
	/**
	 * While true, render draws markerSprite over the unit. Action code clears it once targeting is
	 * done.
	 */
	public boolean marked;

	/**
	 * Buff amounts added to the base stats by refreshStats while buffTurns is above 0.
	 */
	public int buffLuck;

	public int buffAgility;

	public int buffPower;

	public int buffDefense;

	/**
	 * Signed HP change for the current hit, negative for damage. resolveHit and applyHitDamage set
	 * it to the planned damage. changeHp then overwrites it with the amount actually requested,
	 * less any overheal. A value of 0 means a miss.
	 */
	private int lastDamage;
	/**
	 * Set by applyHitDamage. performSkill uses it to choose the critical popup kind and the
	 * critical flash.
	 */
	private boolean lastCrit;

	/**
	 * Head and tail of the damageNumbers ring. When they are equal the ring is empty. Entries run
	 * from head up to, but not including, tail, modulo 8.
	 */
	public int queueHead;
	public int queueTail;

	public Team ownTeam;

	/**
	 * Reason text left by canAfford or applyItem. canAfford sets it to null before checking.
	 */
	public String statusMessage;
	/**
	 * Actual qi change from the last changeQi after clamping. performItem shows it as the popup
	 * for qi-only items.
	 */
	int qiDelta;

	public short baseConfuseTurns;
	public short resistThunder;
	public short baseResistThunder;

	/**
	 * Copied into baseDefense by loadBaseStats. loadFromStream does not read it.
	 */
	public int loadedBaseDefenseBase;
	/**
	 * baseDefense plus buffDefense while a defense buff lasts.
	 */
	public int defense;
	public int baseDefense;

	public short baseLevel;

	/**
	 * Chooses the fixed screen side in slideSprites. Also used by performNormalAttack to decide
	 * whether a confused unit must turn around.
	 */
	public boolean facingLeft;
	public boolean hiddenFlag;

	/**
	 * effectSprite follows the body sprite through setPosition. statusSprite plays the status or
	 * buff animation. markerSprite is drawn while marked.
	 */
	public RoleSprite effectSprite;
	public RoleSprite markerSprite;
	public RoleSprite statusSprite;

	/**
	 * Copied from sprite.effectFrame by setAnimState. performSkill keeps waiting while a target's
	 * value is nonzero and its sprite has not finished.
	 */
	public int effectCounter;

	public int exp = 0;

	public short[] skillIds = new short[0];

	public short lastSkillId = -1;

	/**
	 * Home position. Knockback code treats a target as back in place once sprite.x is within 1
	 * pixel of posX.
	 */
	public short posX = 20;
	public short posY = 20;

	public boolean alive = true;

	/**
	 * statusType 1 skips the unit's action and freezes its animation. Type 2 costs 10% of maxHp
	 * each turn. Type 3 swaps ownTeam and foeTeam for the action. statusTurns counts down in
	 * takeTurn.
	 */
	public short statusTurns = 0;
	public short statusType = 0;
	/**
	 * buffType 1 raises luck and agility, 2 raises power and 3 raises defense. buffTurns is
	 * consumed one per refreshStats call.
	 */
	public short buffTurns = 0;
	public short buffType = 0;

	/**
	 * Eight rows of seven ints. Column 0 is the x drift, 1 the y offset from posY, 4 the remaining
	 * life, 5 the value and 6 the display kind.
	 */
	public int[][] damageNumbers;

	/**
	 * Read and cleared by playEffect. When set, effect 3 is drawn 30 pixels to the left.
	 */
	private boolean flipPending;

	public String name;
	public String code;

	public short typeId;

	public String path;
	// Image variant handed to SpriteAnimation with path (GameUtil.loadImageByType type; 0 = as is).
	public int imageType;

	public RoleSprite sprite;

	public short level;
	public String tauntText;
	public short tauntType;
	public short tauntChance;
	/**
	 * Half the sum of two units' widths is the gap left when moveTowardTarget closes in. height
	 * places the status sprite above the head and the first floating number at mid-body.
	 */
	public short width;
	public short height;

	/**
	 * Raw values from loadFromStream or the copy constructor. loadBaseStats copies them into the
	 * base fields, so changing them has no effect until it runs again.
	 */
	public int loadedAgilityBase;
	public int loadedLuckBase;
	public int loadedPowerBase;
	public int loadedDodgeBase;
	public int loadedHitBase;
	public int loadedMaxHpBase;
	public int loadedMaxQiBase;
	public int loadedMaxRageBase;
	public short loadedCounterRateBase;
	public short loadedDefenseRateBase;
	/**
	 * Divides the target's own power inside calcDamage. A zero makes that integer division throw
	 * ArithmeticException.
	 */
	public short defenseDivisor;
	public short loadedFreezeChance;
	public short loadedFreezeTurns;
	public short loadedResistIceBase;
	public short loadedBurnChance;
	public short loadedBurnTurns;
	public short loadedResistWaterBase;
	public short loadedConfuseChance;
	public short loadedConfuseTurns;
	public short loadedResistThunderBase;

	/**
	 * Allocates the 8 by 7 damage-number ring. Sprites and teams are assigned elsewhere.
	 */
	public BattleUnit() {
		int[] is = {8, 7};
		damageNumbers = (int[][]) Array.newInstance(int.class, is);
		flipPending = false;
	}

	/**
	 * Copies identity, skills, sprite, position and the loaded raw stats. Base and current stats,
	 * teams and the effect, status and marker sprites are not copied, so the copy has only loaded
	 * values until loadBaseStats and restoreCurrentStats run.
	 */
	public BattleUnit(BattleUnit aa1) {
		int[] is = {8, 7};
		damageNumbers = (int[][]) Array.newInstance(int.class, is);
		flipPending = false;
		this.name = aa1.name;
		this.code = aa1.code;
		this.typeId = aa1.typeId;
		this.path = aa1.path;
		this.lastSkillId = aa1.lastSkillId;
		this.skillIds = GameUtil.cloneShortArray(aa1.skillIds);
		if (aa1.sprite != null) this.sprite = aa1.sprite.copy();
		this.level = aa1.level;
		this.exp = aa1.exp;
		this.tauntText = aa1.tauntText;
		this.tauntType = aa1.tauntType;
		this.tauntChance = aa1.tauntChance;
		this.width = aa1.width;
		this.height = aa1.height;
		this.posX = aa1.posX;
		this.posY = aa1.posY;
		this.loadedAgilityBase = aa1.loadedAgilityBase;
		this.loadedLuckBase = aa1.loadedLuckBase;
		this.loadedPowerBase = aa1.loadedPowerBase;
		this.loadedDodgeBase = aa1.loadedDodgeBase;
		this.loadedHitBase = aa1.loadedHitBase;
		this.loadedMaxHpBase = aa1.loadedMaxHpBase;
		this.loadedMaxQiBase = aa1.loadedMaxQiBase;
		this.loadedMaxRageBase = aa1.loadedMaxRageBase;
		this.loadedCounterRateBase = aa1.loadedCounterRateBase;
		this.loadedDefenseRateBase = aa1.loadedDefenseRateBase;
		this.defenseDivisor = aa1.defenseDivisor;
		this.loadedFreezeChance = aa1.loadedFreezeChance;
		this.loadedFreezeTurns = aa1.loadedFreezeTurns;
		this.loadedResistIceBase = aa1.loadedResistIceBase;
		this.loadedBurnChance = aa1.loadedBurnChance;
		this.loadedBurnTurns = aa1.loadedBurnTurns;
		this.loadedResistWaterBase = aa1.loadedResistWaterBase;
		this.loadedConfuseChance = aa1.loadedConfuseChance;
		this.loadedConfuseTurns = aa1.loadedConfuseTurns;
		this.loadedResistThunderBase = aa1.loadedResistThunderBase;
	}

	/**
	 * Grade 0 rolls a critical, then scales the roll by barrierValue percent and adds
	 * counterValue. Example: roll 50 plus luck 20 on a critical gives 70; 70 * 150 / 100 = 105;
	 * plus 5 gives 110, which is passed to applyHitDamage for each target. Grade 1 waits out the
	 * caster's effect and applies the item's values to each target directly. Either way, each
	 * target is then unmarked and plays d1.animId.
	 */
	private void applyAction(ItemData d1, BattleUnit[] aas) {
		boolean z1 = true;
		if (d1.grade == 0) {
			if (GameUtil.randomInt(9999) >= this.hitChance)
				z1 = false;
			int e1 = GameUtil.randomRange(this.agility, this.luck);
			int i = (e1 + (z1 ? this.luck : 0)) * (d1.barrierValue + 100) / 100;
			i += d1.counterValue;
			for (int i1 = 0; i1 < aas.length; i1++)
				applyHitDamage(aas[i1], i, z1, d1);
		} else if (d1.grade == 1) {
			GameMenu.waitFrames(effectSprite.duration());
			for (int i1 = 0; i1 < aas.length; i1++)
				aas[i1].applyEffectDirectly(d1);
		} else {
			System.out.println("这块儿还没实现呢,找程序员解决,哦买嘎~");
		}
		for (int i1 = 0; i1 < aas.length; i1++) {
			aas[i1].marked = false;
			aas[i1].playEffect(d1.animId);
		}
	}

	/**
	 * Each target first gets its lastDamage from resolveHit. Each nonzero amount is then split
	 * into as many parts as the attacker's animation has hit frames. The parts are shown and
	 * applied on those frames while the targets recoil. Returns true if any target's checkDeath
	 * reports death.
	 */
	private boolean attackGroup(BattleUnit[] aas) {
		Battle.battleCounter = 0;
		boolean z1;
		if (GameUtil.randomInt(9999) < this.hitChance)
			z1 = true;
		else
			z1 = false;
		int i = GameUtil.randomRange(this.agility, this.luck) + (z1 ? this.luck : 0);
		for (int i1 = 0; i1 < aas.length; i1++) {
			aas[i1].marked = false;
			resolveHit(aas[i1], i, z1);
		}
		setAnimState(1);
		int[] is;
		// Monsters find their hit frames by matching the end of a name in GameData.attackAnimNames
		// against the sprite's animation name. Heroes index heroHitFrames by typeId and by whether
		// the attack is a critical.
		if (!(this instanceof Hero)) {
			int i1 = 0;
			while (true) {
				if (i1 >= GameData.attackAnimNames.length) {
					i1 = -1;
					break;
				}
				if (GameData.attackAnimNames[i1].endsWith(this.sprite.animation.animInternalName))
					break;
				i1++;
			}
			if (i1 > -1)
				is = GameData.attackHitFrames[i1];
			else
				is = null;
		} else {
			is = GameData.heroHitFrames[this.typeId][z1 ? 1 : 0];
		}
		// A sprite missing from attackAnimNames, or an empty hit-frame list, would deal no
		// damage, so a single hit on frame 0 is used instead.
		if (is == null || is.length <= 0) {
			is = new int[]{0};
		}
		// When a target has no split, because its damage is 0 or there are no hit frames, the loop
		// runs 5 frames with a single hit at frame 1. The frame count and hit list come from the
		// last target processed.
		int[][] is1 = new int[aas.length][];
		int i2 = is.length;
		int i1 = 0;
		for (int i3 = 0; i3 < aas.length; i3++) {
			if (aas[i3].lastDamage != 0 && i2 > 0)
				is1[i3] = GameUtil.splitIntoParts(aas[i3].lastDamage, i2, 30);
			if (is1[i3] == null) {
				i1 = 5;
				is = new int[]{1};
				is1[i3] = new int[]{aas[i3].lastDamage};
			} else {
				i1 = Math.max(3, this.sprite.duration());
			}
		}
		int i3;
		// The direction is -1 when the attacker stands right of the first target. i4 is the lunge
		// of a one-frame sprite, i5 the sidestep of a missed target and i6 the knockback of a hit
		// target.
		if (this.posX > aas[0].posX)
			i3 = -1;
		else
			i3 = 1;
		int i4 = i3 * 4;
		int i5 = i3 * 10;
		int i6 = i3 * 4;
		int i7 = 0;
		for (int i8 = 0; i8 < i1; i8++) {
			for (int i9 = 0; i9 < aas.length; i9++) {
				if (i8 == 1 && aas[i9].lastDamage == 0) {
					aas[i9].setPosition(aas[i9].posX + i5, aas[i9].posY);
					aas[i9].addDamageNumber(0, 4);
				}
			}
			// A hit is checked only when the sprite starts a new frame. A multi-frame sprite hits
			// when its frame index is in the hit list, and the position in that list picks the
			// damage part. A one-frame sprite hits only on loop frame is[0].
			if (this.sprite.frameTick == 0) {
				int i10;
				if (1 < this.sprite.frameCount()) {
					i10 = GameUtil.indexOfInt(this.sprite.frameIndex, is);
				} else {
					if (i8 == is[0]) {
						this.setPosition(this.sprite.x + i4, this.sprite.y);
						i10 = 0;
					} else
						i10 = -1;
				}
				if (i10 >= 0) {
					for (int i11 = 0; i11 < aas.length; i11++) {
						if (aas[i11].lastDamage != 0) {
							aas[i11].setPosition(aas[i11].posX + i6, aas[i11].posY);
							aas[i11].addDamageNumber(is1[i11][i10], z1 ? 3 : 2);
							aas[i11].changeHp(is1[i11][i10]);
							if (z1) {
								GameMenu.shake(is.length, 1);
							}
							effectSprite.play(7, true, true, false, false, aas[i11].sprite.x, aas[i11].sprite.y);
						}
					}
					i7 = 1;
				}
			} else if (i7 != 0) {
				boolean z2 = true;
				for (int i10 = 0; i10 < aas.length; i10++) {
					BattleUnit aa1 = aas[i10];
					if (aa1.lastDamage != 0 && Math.abs(aa1.posX - aa1.sprite.x) > 1) {
						if (i7 == 1) {
							aa1.setPosition(aa1.sprite.x - i3 * 4, aa1.posY);
						} else {
							aa1.setPosition(aa1.sprite.x + i3 * 2, aa1.posY);
						}
						z2 = false;
					} else {
						aa1.setPosition(aa1.posX, aa1.posY);
					}
				}
				i7 *= -1;
				if (z2)
					i7 = 0;
			}
			GameMenu.waitFrames(1);
		}
		Battle.battleSwitch = false;
		// wait until the target's floating numbers have all faded out
		while (aas[0].queueHead != aas[0].queueTail) {
			GameMenu.waitFrames(1);
		}
		boolean z2 = false;
		for (int i8 = 0; i8 < aas.length; i8++) {
			// posX/posY are the home position and setPosition moves only the sprites, so this
			// snaps each target back before its death check.
			aas[i8].sprite.x = aas[i8].posX;
			if (aas[i8].checkDeath(this))
				z2 = true;
		}
		return z2;
	}

	private String buildPopupText(int i, int i1) {
		String s = "";
		switch (i) {
			case 0:
				s = "+" + i1;
				break;
			case 1:
				s = "+" + i1;
				break;
			case 2:
				s = "" + i1;
				break;
			case 3:
				s = "暴" + i1;
				break;
			case 4:
				s = "闪避";
				break;
			default:
				break;
		}
		return s;
	}

	/**
	 * i is the value and i1 the kind. Kinds 0 and 1 show "+", 2 shows "-", 3 is the critical text
	 * and 4 is the dodge text. When the ring is full the oldest entry is overwritten. Example:
	 * head 0, tail 7; the new entry goes to slot 7, tail wraps to 0 and equals head, so head moves
	 * to 1.
	 */
	private void addDamageNumber(int i, int i1) {
		damageNumberCount++;
		this.damageNumbers[this.queueTail][0] = 0;
		this.damageNumbers[this.queueTail][1] = -this.height / 2;
		this.damageNumbers[this.queueTail][4] = FLOAT_SLOT_COUNT;
		this.damageNumbers[this.queueTail][5] = i;
		this.damageNumbers[this.queueTail][6] = i1;
		// ring buffer of floating numbers; the oldest one is dropped when it is full
		this.queueTail++;
		this.queueTail %= 8;
		if (this.queueTail == this.queueHead) {
			this.queueHead++;
			this.queueHead %= 8;
		}
		drawDamageQueue(null);
	}

	/**
	 * Example: raw 110 against defenseRate 20, power 30 and defenseDivisor 3 gives 110 * (100 - 20
	 * - 10) / 100 = 77. A negative result becomes 1. An enemy attacker in a battle with flag 0x40
	 * deals maxHp + 9999, which always empties the target.
	 */
	private int calcDamage(BattleUnit aa1, int i) {
		int i1;
		if ((Battle.battleFlags & 0x40) != 0 && (this instanceof EnemyUnit)) {
			i1 = aa1.maxHp + 9999;
		} else {
			i1 = i * (100 - aa1.defenseRate - aa1.power / aa1.defenseDivisor) / 100;
			if (i1 < 0)
				i1 = 1;
		}
		return i1;
	}

	/**
	 * Used by skills with isAsleep: the two units are placed at fixed map positions, sides set by
	 * facingLeft, before the camera is reset to x 0.
	 */
	private void slideSprites(BattleUnit aa1) {
		if (this.facingLeft) {
			this.setPosition(108, 281);
			aa1.setPosition(252, 280);
		} else {
			this.setPosition(252, 281);
			aa1.setPosition(108, 280);
		}
	}

	/**
	 * Draws nothing, and does not age the entry, unless g is non-null and the sprite is visible
	 * and active. The font byte is 9 for heals, 7 for damage and 8 otherwise. Entries share one
	 * lifetime and are drawn oldest first, so the one that expires is always at queueHead.
	 */
	private void drawDamageNumber(Graphics g, int i) {
		int i1 = 8;
		if ((this.sprite.visible && this.sprite.active ? 1 : 0) != 0 && g != null) {
			int i2 = this.damageNumbers[i][6];
			int i3 = this.damageNumbers[i][5];
			byte[] bs = null;
			switch (i2) {
				case 0:
					bs = GameMenu.encodeString("+" + Math.abs(i3));
					i1 = 9;
					break;
				case 1:
					bs = GameMenu.encodeString("+" + Math.abs(i3));
					i1 = 9;
					break;
				case 2:
					i1 = 7;
					bs = GameMenu.encodeString("-" + Math.abs(i3));
					break;
				case 3:
					bs = GameMenu.encodeString("暴抱-" + Math.abs(i3));
					break;
				case 4:
					bs = GameMenu.encodeString("闪避");
					break;
				default:
					break;
			}
			// Enemy numbers sit 3 pixels right of posX; others sit 20 pixels left.
			int i4 = this instanceof EnemyUnit ? 3 : -20;
			int i5 = this.posX - Battle.cameraX + this.damageNumbers[i][0] + i4;
			int i6 = this.posY - Battle.cameraY;
			GameUi.drawGlyphs(g, (byte) i1, 0, bs, i5, this.damageNumbers[i][1] + i6, (byte) 2);
			if (--this.damageNumbers[i][4] < 0) {
				this.queueHead++;
				this.queueHead %= 8;
			} else {
				int i7 = floatSteps.length - 1 - this.damageNumbers[i][4];
				this.damageNumbers[i][0] += floatSteps[i7][0];
				int[] is = this.damageNumbers[i];
				int i8 = is[1];
				is[1] = floatSteps[i7][1] + i8;
			}
		}
	}

	/**
	 * True when the battle id is in this fixed list. takeTurn and performTurnChoice then skip
	 * tryFlee on a battleResult of 2.
	 */
	public static boolean hasBlockingFlags(int i) {
		return GameUtil.containsInt(i, new int[]{56, 91, 92, 93, 94, 95, 96, 97, 102});
	}

	/**
	 * Pays a skill's cost or gain on the caster, using the same formulas canAfford checks.
	 * Example: statusE -10 with qi 200 and waitTime -30 gives -20 - 30 = -50 qi. HP is touched
	 * only if one of its two terms is nonzero.
	 */
	private void applyRecovery(ItemData d1) {
		if (d1.statusD != 0 || d1.timeLimit != 0)
			changeHp(d1.statusD * this.hp / 100 + d1.timeLimit);
		changeQi(d1.statusE * this.qi / 100 + d1.waitTime);
		changeRage(d1.statusF * this.rage / 100 + d1.shieldValue);
	}

	/**
	 * Needs a nonzero kind in bonusSpeed and a positive turn count in dropRate. The amount is the
	 * base stat times stealRate percent plus bonusPower: baseLuck 40, stealRate 25 and bonusPower
	 * 5 give +15. refreshStats runs at once and uses one turn, so dropRate 3 leaves buffTurns at
	 * 2.
	 */
	private boolean applyStatusBuff(ItemData d1) {
		boolean z1 = false;
		if (d1.bonusSpeed != 0 && d1.dropRate > 0) {
			this.buffTurns = (short) d1.dropRate;
			this.buffType = (short) d1.bonusSpeed;
			switch (d1.bonusSpeed) {
				case 1:
					this.buffLuck = this.baseLuck * d1.stealRate / 100 + d1.bonusPower;
					this.buffAgility = this.baseAgility * d1.stealRate / 100 + d1.bonusPower;
					break;
				case 2:
					this.buffPower = this.basePower * d1.stealRate / 100 + d1.bonusPower;
					break;
				case 3:
					this.buffDefense = this.baseDefense * d1.stealRate / 100 + d1.bonusPower;
					break;
				default:
					break;
			}
			updateEffectSprite(false);
			this.refreshStats();
			z1 = true;
		}
		return z1;
	}

	/**
	 * Walks the ring oldest first. Example: head 6, tail 2 draws slots 6 and 7, then 0 and 1.
	 */
	private void drawDamageQueue(Graphics g) {
		if (this.queueHead != this.queueTail) {
			if (this.queueHead < this.queueTail) {
				for (int index = this.queueHead; index < this.queueTail; index++) {
					this.drawDamageNumber(g, index);
				}
			} else {
				for (int index = this.queueHead; index < 8; index++) {
					this.drawDamageNumber(g, index);
				}
				for (int i = 0; i < this.queueTail; i++) {
					this.drawDamageNumber(g, i);
				}
			}
		}
	}

	/**
	 * Each call while buffed uses one turn and applies base + buff. At 0, stats revert to base and
	 * buffType and the buff amounts are cleared, so a later buff of another kind adds only its own.
	 */
	private void refreshStats() {
		if (this.buffTurns > 0) {
			this.buffTurns--;
			this.agility = this.baseAgility + this.buffAgility;
			this.luck = this.baseLuck + this.buffLuck;
			this.power = this.basePower + this.buffPower;
			this.defense = this.baseDefense + this.buffDefense;
		} else {
			this.buffType = 0;
			this.buffTurns = 0;
			this.buffLuck = this.buffAgility = this.buffPower = this.buffDefense = 0;
			this.agility = this.baseAgility;
			this.luck = this.baseLuck;
			this.power = this.basePower;
			this.defense = this.baseDefense;
		}
	}

	/**
	 * Allowed only when battle flags 8 and 0x40 are both clear and GameData.purchase(6) returns
	 * true. Success sets battleResult to 0 and the player team's actionCount to 300.
	 */
	private boolean tryFlee() {
		boolean z1 = false;
		if ((Battle.battleFlags & 8) == 0 && (Battle.battleFlags & 0x40) == 0 && GameData.purchase(6)) {
			GameData.fleeCount++;
			GameData.playerTeam.actionCount = 300;
			Battle.battleResult = 0;
			z1 = true;
		}
		return z1;
	}

	/**
	 * Hides the unit's own team and dims the screen while effect 22 plays, flashing on each of its
	 * listed hit frames. Afterwards it removes the enemy army's casualties and shows the team
	 * again. Always returns true, so the turn counts as used.
	 */
	private boolean runSummon() {
		int i = 0;
		GameMenu.waitFrames(3);
		GameMenu.setDimmed(true);
		for (int i1 = 0; i1 < this.ownTeam.units.length; i1++)
			this.ownTeam.units[i1].sprite.setVisible(false);
		this.playEffect(22);
		int d1 = this.effectSprite.duration();
		int i1 = (this.posX > this.foeTeam.units[0].posX ? -1 : 1) * 8;
		for (int i2 = 0; i2 < d1; i2++) {
			if (GameUtil.indexOfInt(i2, GameData.effectHitFrames[22]) >= 0)
				GameMenu.startFlash(1, (byte) 2);
			GameMenu.waitFrames(1);
		}
		Battle.currentInstance.enemyArmy.removeCasualties();
		GameMenu.waitFrames(5);
		GameMenu.setDimmed(false);
		for (; i < this.ownTeam.units.length; i++)
			this.ownTeam.units[i].sprite.setVisible(true);
		return true;
	}

	/**
	 * render draws effect 22 at these offsets from the fixed point (120, 254), which is (108,
	 * 212), without applying the camera.
	 */
	private int[] getSummonOffset() {
		return new int[]{-12, -42};
	}

	/**
	 * Overwrites this.counterRate as the hit percentage: baseCounterRate + (own level - target
	 * level)/3. Example: 80 + (30-15)/3 = 85. lastDamage is reset first, so a miss or dodge leaves
	 * 0.
	 */
	protected void resolveHit(BattleUnit aa1, int i, boolean z1) {
		aa1.lastDamage = 0;
		// Integer division truncates toward zero. Level gaps of 2 or less change nothing, and a
		// gap of -4 subtracts 1.
		this.counterRate = (short) (this.baseCounterRate + (this.level - aa1.level) / 3);
		// An enemy under flag 0x40 gets 999, which always passes the percent roll and also skips
		// the dodge roll. A target with status 1 cannot dodge. A landed hit gives 10 rage to both
		// sides.
		if ((Battle.battleFlags & 0x40) != 0 && (this instanceof EnemyUnit)) {
			this.counterRate = 999;
		}
		if (GameUtil.randomInt(99) < this.counterRate) {
			if (this.counterRate == 999 || GameUtil.randomInt(9999) >= aa1.dodgeChance || aa1.statusType == 1) {
				aa1.lastDamage = -this.calcDamage(aa1, i);
				this.changeRage(10);
				aa1.changeRage(10);
			} else {
				Battle.setCaption(aa1.name + "躲过攻击");
			}
		}
	}

	/**
	 * Skill damage: no hit or dodge roll, so every target gets the full calcDamage result.
	 */
	protected void applyHitDamage(BattleUnit aa1, int i, boolean crit, ItemData d1) {
		aa1.lastDamage = -this.calcDamage(aa1, i);
		aa1.lastCrit = crit;
	}

	/**
	 * Walks so that the two bodies' edges end about 10 pixels apart. A hero with typeId above 0
	 * stops flush, or 10 pixels closer when z1 is set. Example: dx 150 with widths 40 and 30 gives
	 * 150 - 35 - 10 = 105 for a monster, covered in duration() steps. Integer division drops any
	 * remainder, so 100 over 7 steps stops at 98.
	 */
	public void moveTowardTarget(BattleUnit aa1, boolean z1) {
		int i = -1;
		if (aa1 != null) {
			setAnimState(5);
			int i1 = aa1.sprite.x - sprite.x;
			int i2 = aa1.sprite.y - sprite.y;

			int i3;
			if (this instanceof Hero && this.typeId > 0) {
				if (z1) {
					i3 = (i1 > 0 ? 1 : i) * (Math.abs(i1) - (aa1.width + this.width) / 2 + 10);
				} else {
					i3 = (i1 > 0 ? 1 : i) * (Math.abs(i1) - (aa1.width + this.width) / 2);
				}
			} else {
				i3 = (i1 > 0 ? 1 : i) * (Math.abs(i1) - (aa1.width + this.width) / 2 - 10);
			}
			int d1 = sprite.duration();
			// Monsters whose sheet has 5 or fewer actions have no walk cycle, so they cover the
			// distance in 3 frames.
			if (this instanceof EnemyUnit && sprite.animation.frameCells.length <= 5) {
				d1 = 3;
			}
			int i4 = i3 / d1;
			int i5 = i2 / d1;
			for (int i6 = 1; i6 <= d1; i6++) {
				this.setPosition(this.posX + GameUtil.clampValue(i4 * i6, 0, i3), this.posY + GameUtil.clampValue(i5 * i6, 0, i2));
				Battle.scrollCamera(i4, 0);
				GameMenu.waitFrames(1);
			}
			// The unit ends at least one pixel lower than the target on screen.
			int max = Math.max(sprite.y, aa1.sprite.y + 1);

			updateEffectSprite(true);
			this.setPosition(sprite.x, max);
		}
	}

	/**
	 * isPoisoned dims the screen. isParalyzed hides the caster's team except the caster.
	 * isSilenced hides the foes except the chosen target.
	 */
	public void playActionVisuals(ItemData d1, BattleUnit aa1) {
		GameMenu.setDimmed(d1.isPoisoned);
		if (d1.isParalyzed) {
			for (int i = 0; i < this.ownTeam.units.length; i++)
				this.ownTeam.units[i].sprite.setVisible(false);
			this.sprite.setVisible(true);
		}
		if (d1.isSilenced) {
			for (int i = 0; i < this.foeTeam.units.length; i++)
				this.foeTeam.units[i].sprite.setVisible(false);
			aa1.sprite.setVisible(true);
		}
	}

	/**
	 * The field order must match the data exactly. The unnamed readShort calls skip values this
	 * class does not keep. An IOException stops reading silently, leaving later fields at their
	 * previous values. exp is read unsigned, so it covers 0..65535.
	 */
	public void loadFromStream(DataInputStream dis) {
		try {
			this.name = dis.readUTF();
			this.code = dis.readUTF();
			this.typeId = dis.readShort();
			dis.readShort();
			this.loadedAgilityBase = dis.readInt();
			this.loadedLuckBase = dis.readInt();
			this.loadedPowerBase = dis.readInt();
			this.loadedDodgeBase = dis.readInt();
			this.loadedHitBase = dis.readInt();
			this.loadedMaxHpBase = dis.readInt();
			dis.readShort();
			this.loadedCounterRateBase = dis.readShort();
			this.loadedDefenseRateBase = dis.readShort();
			this.defenseDivisor = dis.readShort();
			dis.readShort();
			dis.readShort();
			this.loadedResistIceBase = dis.readShort();
			this.loadedFreezeChance = dis.readShort();
			this.loadedFreezeTurns = dis.readShort();
			this.loadedResistWaterBase = dis.readShort();
			this.loadedBurnChance = dis.readShort();
			this.loadedBurnTurns = dis.readShort();
			this.loadedResistThunderBase = dis.readShort();
			this.loadedConfuseChance = dis.readShort();
			this.loadedConfuseTurns = dis.readShort();
			this.baseLevel = dis.readShort();
			this.level = this.baseLevel;
			this.exp = dis.readUnsignedShort();
			this.path = dis.readUTF();
			this.lastSkillId = dis.readShort();
			this.tauntText = dis.readUTF();
			this.tauntType = dis.readShort();
			this.tauntChance = dis.readShort();
			this.width = dis.readShort();
			this.height = dis.readShort();
			this.skillIds = new short[dis.readShort()];
			for (int i = 0; i < this.skillIds.length; i++)
				this.skillIds[i] = dis.readShort();
		} catch (IOException ignored) {
		}
	}

	/**
	 * kind is in i, turns in turns and the chance percent in i1. The matching resistance comes off
	 * first: a chance of 60 against resistIce 25 becomes randomInt(99) < 35. A success replaces
	 * any current status and restarts its animation.
	 */
	protected boolean tryApplyStatus(int i, short turns, int i1) {
		boolean z1 = false;
		if (i != 0 && turns > 0) {
			switch (i) {
				case 1:
					i1 -= this.resistIce;
					break;
				case 2:
					i1 -= this.resistWater;
					break;
				case 3:
					i1 -= this.resistThunder;
					break;
				default:
					break;
			}
			if (GameUtil.randomInt(99) < i1) {
				this.statusType = (short) i;
				this.statusTurns = turns;
				String[] ss = {"无", "冰冻", "灼烧", "混乱"};
				Battle.setCaption(this.name + ss[this.statusType] + turns + "回合");
				updateEffectSprite(true);
				z1 = true;
			}
		}
		return z1;
	}

	/**
	 * Returns true whenever hp is at or below zero, whether or not the unit was already dead, and
	 * then marks it dead with state 4.
	 */
	protected boolean checkDeath(BattleUnit attacker) {
		boolean dead = false;
		if (this.hp <= 0) {
			this.alive = false;
			setAnimState(4);
			clearStatus();
			dead = true;
		}
		return dead;
	}

	/**
	 * slotA 0 to 2 target the unit's own team and 3 to 5 the foes. 0 and 3 pick one unit, 1 and 4
	 * pick targetCount units, and 2 and 5 take the whole team by random pick. isHidden items,
	 * which revive in applyItem, pass mode 0 to Team instead of 2.
	 */
	protected BattleUnit[] selectTargets(boolean z1, ItemData d1) {
		int i = 1;
		Team team;
		switch (d1.slotA) {
			case 0:
				team = this.ownTeam;
				break;
			case 1:
				team = this.ownTeam;
				i = d1.targetCount;
				break;
			case 2:
				team = this.ownTeam;
				i = this.ownTeam.units.length;
				z1 = true;
				break;
			case 3:
				team = this.foeTeam;
				break;
			case 4:
				team = this.foeTeam;
				i = d1.targetCount;
				break;
			case 5:
				team = this.foeTeam;
				i = this.foeTeam.units.length;
				z1 = true;
				break;
			default:
				team = null;
				break;
		}
		int i1 = 0;
		if (!d1.isHidden)
			i1 = 2;
		return z1 ? team.pickRandomTargets(i1, null, i) : team.findTargets(i1, null, i);
	}

	/**
	 * Moves only the body and effect sprites; posX and posY stay as home. updateEffectSprite(true)
	 * replays the status animation at the new spot.
	 */
	public void setPosition(int x, int y) {
		this.sprite.x = x;
		this.sprite.y = y;
		this.effectSprite.x = this.sprite.x;
		this.effectSprite.y = this.sprite.y;
		updateEffectSprite(true);
	}

	protected abstract int chooseAction(boolean autoCombat);

	protected abstract ItemData chooseSkill(boolean autoCombat);

	protected abstract ItemData chooseItem(boolean autoCombat);

	/**
	 * Returns 0 when the action was cancelled, 2 when the battle ended with result 2 and no
	 * flight, and 1 otherwise. Enemies always decide automatically. Dead or status-1 units skip
	 * straight to status upkeep.
	 */
	protected int takeTurn(boolean z1) {
		if (this instanceof EnemyUnit)
			z1 = true;
		if (this.alive && this.statusType != 1) {
			// confusion makes the unit act for the other side
			if (this.statusType == 3) {
				Team team = this.ownTeam;
				this.ownTeam = this.foeTeam;
				this.foeTeam = team;
			}
			int ar = performTurnChoice(z1);
			if (this.statusType == 3) {
				Team team = this.ownTeam;
				this.ownTeam = this.foeTeam;
				this.foeTeam = team;
			}
			if (ar != 1)
				return ar;
			else
				this.marked = false;
		}
		if (this.ownTeam.finished)
			this.readyFlag = true;
		else {
			// A battleResult of 1 clears any status before it can tick.
			if (Battle.battleResult == 1) {
				statusTurns = 0;
				clearStatus();
			}
			if (statusTurns > 0) {
				statusTurns--;
				if (statusType == 2) {
					// Burn costs 10% of maxHp per turn: maxHp 250 gives -25. changeHp's return
					// value is the amount shown, so an HP of 10 shows -10.
					addDamageNumber(changeHp(-(maxHp * 10) / 100), 2);
					GameMenu.waitFrames(5);
					Battle.currentInstance.finishTurn();
					if (hp <= 0) {
						checkDeath(null);
					}
					if (Battle.battleResult == 2) {
						if (!BattleUnit.hasBlockingFlags(Battle.battleId) && !tryFlee())
							return 2;
					}
				}
				// The status lasts exactly statusTurns of this unit's turns, then its sprite is
				// switched off.
				if (statusTurns <= 0) {
					statusTurns = 0;
					statusType = 0;
					statusSprite.setActive(false);
				}
			}
			readyFlag = true;
		}
		return 1;
	}

	/**
	 * Repeats until an action reports it used the turn. Cancel returns 0 at once, and openShop
	 * always returns false, so the unit chooses again after shopping. After each attempt
	 * finishTurn runs; a battleResult of 2 tries to flee, unless the battle id is listed, and
	 * returns 2.
	 */
	public int performTurnChoice(boolean z1) {
		boolean z2 = false;
		int aj;
		while (!z2) {
			Battle.panCameraToUnit(this, 32);
			aj = this.chooseAction(z1);
			this.marked = false;
			switch (aj) {
				case 0:
					Battle.setCaption("取消出手");
					return 0;
				case 1:
					Battle.setCaption("释放技能");
					z2 = performSkill(z1);
					break;
				case 2:
					Battle.setCaption("普通攻击");
					z2 = performNormalAttack(z1);
					break;
				case 3:
					Battle.setCaption("使用物品");
					z2 = performItem(z1);
					break;
				case 4:
					Battle.setCaption("商店购物");
					z2 = openShop(GameData.playerTeam);
					break;
				case 5:
					z2 = tryLethalStrike();
					Battle.setCaption("一击必杀");
					break;
				default:
					break;
			}
			Battle.currentInstance.finishTurn();
			if (Battle.battleResult != 2)
				continue;
			if (!hasBlockingFlags(Battle.battleId)) {
				tryFlee();
			}
			return 2;
		}
		return 1;
	}

	/**
	 * Automatic mode picks a random living foe and returns true even when none is found. Manual
	 * mode returns false when nothing is chosen, which sends performTurnChoice back to the menu.
	 */
	protected boolean performNormalAttack(boolean z1) {
		boolean z2 = true;
		Battle.setCaption("选择被打的对象");
		BattleUnit[] aas;
		if (z1) {
			aas = this.foeTeam.pickRandomTargets(2, this, 1);
			GameMenu.waitFrames(5);
			if (aas == null || aas.length <= 0) {
				return z2;
			}
		} else {
			aas = this.foeTeam.findTargets(2, this, 1);
		}
		if (aas != null && aas.length > 0) {
			Battle.setCaption(this.name + "开始攻击");
			// tauntType 0 shows the taunt before the attack and type 1 after it, each at
			// tauntChance percent.
			if (this.tauntText.length() > 0 && this.tauntType == 0 && GameUtil.randomInt(99) < this.tauntChance) {
				Battle.setCaption(this.tauntText);
				GameMenu.waitFrames(3);
			}
			// A confused unit may be attacking its own side, so it turns to face the target. The
			// original flip is restored after the attack.
			boolean flipped = this.sprite.flipX;
			if (this.statusType == 3) {
				if (this.facingLeft && this.posX >= aas[0].posX || !this.facingLeft && this.posX <= aas[0].posX)
					this.sprite.flipX = !this.sprite.flipX;
			}

			this.approach(aas[0]);
			boolean a1 = this.attackGroup(aas);
			if (this.tauntText.length() > 0 && this.tauntType == 1 && GameUtil.randomInt(99) < this.tauntChance) {
				Battle.setCaption(this.tauntText);
			}
			this.setPosition(this.posX, this.posY);
			this.setAnimState(0);
			if (a1)
				GameMenu.waitFrames(5);
			Battle.panCameraToUnit(this, 32);
			this.sprite.flipX = flipped;
			GameMenu.waitFrames(5);
			Battle.setCaption(null);
		} else {
			z2 = false;
		}
		return z2;
	}

	/**
	 * z1 true replays the status animation, looping, at the sprite. Status 1 sits at the feet and
	 * the others above the head. z1 false plays the buff animation once.
	 */
	protected void updateEffectSprite(boolean z1) {
		if (z1) {
			switch (this.statusType) {
				case 1:
					this.statusSprite.play(2, true, false, true, false, this.sprite.x, this.sprite.y);
					break;
				case 2:
					this.statusSprite.play(0, true, false, true, false, this.sprite.x, this.sprite.y - this.height);
					break;
				case 3:
					this.statusSprite.play(1, true, false, true, false, this.sprite.x, this.sprite.y - this.height);
					break;
				default:
					break;
			}
		} else {
			switch (this.buffType) {
				case 1:
					this.statusSprite.play(3, true, true, false, false, this.sprite.x, this.sprite.y - this.height);
					break;
				case 2:
					this.statusSprite.play(4, true, true, false, false, this.sprite.x, this.sprite.y - this.height);
					break;
				case 3:
					this.statusSprite.play(5, true, true, false, false, this.sprite.x, this.sprite.y);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Pays the cost, computes every target's lastDamage through applyAction, then walks the target
	 * effect's frames. Damage is applied in parts on its hit frames, with fade and flash at the
	 * first hit frame and recoil after each grade-0 hit. It then waits for animations, rolls
	 * statuses or buffs and checks deaths. Returns false only when no skill or no target was
	 * chosen.
	 */
	protected boolean performSkill(boolean z1) {
		Battle.setCaption("选择技能");
		ItemData d1 = this.chooseSkill(z1);
		boolean z2;
		if (d1 == null) {
			z2 = false;
		} else {
			BattleUnit[] aas = this.selectTargets(z1, d1);
			if (aas != null && aas.length > 0) {
				Battle.panCameraToUnit(this, 32);
				Battle.setCaption("使用技能" + d1.name);
				// weightValue 2 applies the hide and dim visuals before the effect starts;
				// weightValue 1 applies them at the first hit frame.
				if (d1.weightValue == 2) {
					this.playActionVisuals(d1, aas[0]);
					GameMenu.waitFrames(2);
				}
				if (d1.isAsleep) {
					this.slideSprites(aas[0]);
					Battle.setCameraImmediate(0, Battle.cameraY);
				}
				applyRecovery(d1);
				if (this instanceof EnemyUnit) {
					this.setAnimState(0);
				} else {
					this.setAnimState(2);
				}
				Battle.panCameraToUnit(aas[0], 32);
				this.applyAction(d1, aas);
				// The first hit frame of the target's effect is stored in statusB and triggers the
				// fade and critical flash.
				int[] is = GameData.effectHitFrames[aas[0].effectSprite.animId];
				d1.statusB = (byte) is[0];
				// Rows start empty and are filled only for targets with nonzero lastDamage; only
				// those rows are indexed below.
				int[] is1 = {aas.length, 0};
				int[][] is2 = (int[][]) Array.newInstance(int.class, is1);
				for (int i = 0; i < aas.length; i++) {
					if (aas[i].lastDamage != 0)
						is2[i] = GameUtil.splitIntoParts(aas[i].lastDamage, is.length, 30);
				}
				int d2 = aas[0].effectSprite.duration();
				int i = 1;
				if (this.posX > aas[0].posX)
					i = -1;
				int i1 = i * 3;
				int i2 = 0;
				int i3 = 0;
				for (int i4 = 0; i4 < d2; i4++) {
					if (i4 == d1.statusB) {
						effectSprite.duration();
						GameMenu.setFade(2, d1.fadeMode);
						for (int i5 = 0; i5 < aas.length; i5++) {
							if (aas[i5].lastCrit) {
								GameMenu.startFlash(2, d1.critFlashMode);
								break;
							}
						}
						if (d1.weightValue == 1) {
							this.playActionVisuals(d1, aas[0]);
						}
					}
					int a1 = GameUtil.indexOfInt(i4, is);
					if (a1 >= 0 && (d1.grade == 0 || d1.grade == 1)) {
						for (int i5 = 0; i5 < aas.length; i5++) {
							if (aas[i5].lastDamage != 0) {
								aas[i5].changeHp(is2[i5][a1]);
								if (d1.grade == 0) {
									aas[i5].addDamageNumber(is2[i5][a1], aas[i5].lastCrit ? 3 : 2);
								} else {
									aas[i5].addDamageNumber(is2[i5][a1], 0);
								}
							} else if (d1.grade == 1) {
								if (d1.speedBase != 0 || d1.slotB != 0) {
									aas[i5].addDamageNumber(0, 0);
								}
							} else {
								aas[i5].addDamageNumber(0, 2);
							}
							if (d1.grade == 0) {
								aas[i5].setPosition(aas[i5].posX + i1, aas[i5].posY);
								i2 = 1;
							}
						}
					}
					// shake the hit targets back and forth until they are back in place
					if (i2 != 0) {
						boolean z4 = true;
						for (int i5 = 0; i5 < aas.length; i5++) {
							BattleUnit aa1 = aas[i5];
							if (aa1.lastDamage != 0 && Math.abs(aa1.posX - aa1.sprite.x) > 1) {
								aa1.setPosition(aa1.sprite.x - (i2 == 1 ? 4 : -2) * i, aa1.posY);
								z4 = false;
							} else {
								aa1.setPosition(aa1.posX, aa1.posY);
							}
						}
						i2 *= -1;
						if (z4)
							i2 = 0;
					}
					i3++;
					GameMenu.waitFrames(1);
				}
				GameMenu.setDimmed(false);
				this.setAnimState(0);
				// i3 already counts the effect-loop frames, so this extra wait ends once the
				// running total passes 30. Example: a 20-frame effect allows about 11 more frames.
				while (!aas[0].sprite.finished && aas[0].effectCounter != 0) {
					GameMenu.waitFrames(1);
					int i4 = i3 + 1;
					if (i3 > 30) {
						System.out.println("出问题了这里,唉杯具");
						break;
					}
					i3 = i4;
				}
				for (int i4 = 0; i4 < aas.length; i4++) {
					aas[i4].setAnimState(0);
				}
				int i4 = 0;
				for (int i5 = 0; i5 < aas.length; i5++) {
					// Grade 0 may inflict the hasExtra status for hasTrait turns at critRate
					// percent; grade 1 applies a buff. The final wait covers the longest status or
					// death effect, plus 2 frames.
					if (d1.grade == 0 && d1.hasExtra != 0) {
						if (aas[i5].tryApplyStatus(d1.hasExtra, (short) d1.hasTrait, d1.critRate)) {
							i4 = Math.max(i4, aas[i5].statusSprite.duration());
						}
						i4 = Math.max(i4, aas[i5].statusSprite.duration());
					} else if (d1.grade == 1) {
						if (aas[i5].applyStatusBuff(d1)) {
							i4 = aas[i5].statusSprite.duration();
						}
					}
					if (aas[i5].checkDeath(this)) {
						i4 = aas[i5].effectSprite.duration();
					}
				}
				GameMenu.waitFrames(i4 + 2);
				Battle.currentInstance.restoreLivingUnits();
				z2 = true;
			} else {
				z2 = false;
			}
		}
		return z2;
	}

	/**
	 * Returns true when the turn was used. Items with canUse act on the user, end the round with
	 * battleResult 3 and mark all player units ready, unless battle flag 4 forbids it. Other items
	 * consume one unit, apply to the chosen targets and show the HP change, or the qi change for
	 * items without HP terms. Items marked isBoss return false, so the unit acts again.
	 */
	protected boolean performItem(boolean z1) {
		boolean z2 = false;
		Battle.setCaption("选择物品");
		ItemData usedItem = this.chooseItem(z1);
		if (usedItem != null) {
			// Item ids 107..112 are refused in battle.
			if (usedItem.sortOrder >= 107 && usedItem.sortOrder <= 112) {
				GameMenu.showMessageDefault(usedItem.name + "不能在战斗中使用");
			} else {
				Battle.setCaption("使用物品" + usedItem.name);
				if (usedItem.canUse) {
					if ((Battle.battleFlags & 4) != 0) {
						GameMenu.showToast("不允许逃跑", -1);
					} else {
						this.applyItem(usedItem);
						GameData.playerTeam.removeItem(usedItem.sortOrder, 1);
						this.playEffect(2);
						GameMenu.waitFrames(this.effectSprite.duration());
						this.setAnimState(0);
						GameMenu.waitFrames(2);
						Battle.battleResult = 3;
						for (int i = 0; i < GameData.playerTeam.units.length; i++)
							GameData.playerTeam.units[i].readyFlag = true;
						z2 = true;
					}
				} else {
					BattleUnit[] aas = this.selectTargets(z1, usedItem);
					if (aas != null && aas.length != 0) {
						GameData.playerTeam.removeItem(usedItem.sortOrder, 1);
						for (int i1 = 0; i1 < aas.length; i1++) {
							aas[i1].applyItem(usedItem);
							if (usedItem.slotB == 0 && usedItem.speedBase == 0) {
								if (usedItem.slotC != 0 || usedItem.magicBase != 0) {
									aas[i1].addDamageNumber(aas[i1].qiDelta, 1);
								}
							} else {
								aas[i1].addDamageNumber(aas[i1].lastDamage, 0);
							}
							aas[i1].playEffect(2);
						}
						GameMenu.waitFrames(Math.max(aas[0].sprite.duration(), aas[0].effectSprite.duration()));
						this.setAnimState(0);
						for (int i1 = 0; i1 < aas.length; i1++)
							aas[i1].setAnimState(0);
						GameMenu.waitFrames(1);
						if (!usedItem.isBoss)
							z2 = true;
					}
				}
			}
		}
		return z2;
	}

	/**
	 * Tries freeze, then burn, then confuse on this unit, using aa1's chances and turn counts. The
	 * first success stops the chain.
	 */
	protected void attackOne(BattleUnit aa1) {
		if (!this.tryApplyStatus(1, aa1.freezeTurns, aa1.freezeChance)) {
			if (!this.tryApplyStatus(2, aa1.burnTurns, aa1.burnChance)) {
				this.tryApplyStatus(3, aa1.confuseTurns, aa1.confuseChance);
			}
		}
	}

	public void approach(BattleUnit aa1) {
		this.moveTowardTarget(aa1, false);
	}

	/**
	 * Casts this unit to Hero. It always returns false, so performTurnChoice asks for another
	 * action after the shop closes.
	 */
	protected boolean openShop(Team team) {
		GameMenu.showBattleShop((Hero) this, ItemDb.getShopItems(1, GameData.shopTables[0][1]));
		return false;
	}

	/**
	 * Grade 0 heals by a percent of max plus a flat amount: maxHp 300 with slotB 20 and speedBase
	 * 50 gives +110. With isHidden it first revives; otherwise a dead unit is refused with a
	 * message and returns false. Grade 2 removes status 1, 2 or 3 when canEquip, canSell or
	 * canStack is set. Every call that reaches the end counts in GameData.itemUseCounts.
	 */
	public boolean applyItem(ItemData d1) {
		boolean z1 = true;
		boolean z2 = false;
		switch (d1.grade) {
			case 0:
				if (d1.isHidden) {
					this.alive = true;
					if (Battle.currentInstance != null) {
						this.clearStatus();
						if (this.statusSprite != null)
							this.statusSprite.visible = false;
					}
				} else if (!this.alive) {
					this.statusMessage = "死亡角色无法使用";
					return z2;
				}
				if (this.alive) {
					this.changeHp(this.maxHp * d1.slotB / 100 + d1.speedBase);
					this.changeQi(this.maxQi * d1.slotC / 100 + d1.magicBase);
				}
				break;
			case 2:
				if (d1.canEquip && this.statusType == 1 || d1.canSell && this.statusType == 2 || d1.canStack && this.statusType == 3) {
					this.statusTurns = 0;
					this.statusType = 0;
					if (this.statusSprite != null)
						this.statusSprite.visible = false;
				}
				break;
			default:
				System.out.println("这里不应该出现此物,哦买嘎~ " + this.name);
				z1 = false;
				break;
		}
		GameData.itemUseCounts[d1.sortOrder]++;
		z2 = z1;
		return z2;
	}

	/**
	 * A dead unit always shows state 4, whatever was requested; negative states are ignored. State 0
	 * loops; state 5 (the approach) falls back to 0 on a sheet with no sixth action.
	 */
	protected void setAnimState(int state) {
		if (state >= 0) {
			if (!this.alive) {
				state = 4;
			}

			switch (state) {
				case 0:
					this.sprite.play(0, true, false, true, false, this.sprite.x, this.sprite.y);
					break;
				case 5: {
					int animIndex = (this.sprite.animation.frameCells.length <= 5) || (this.sprite.animation.frameCells[5].length <= 0) ? 0 : state;
					this.sprite.play(animIndex, true, false, false, false, this.sprite.x, this.sprite.y);
					break;
				}
				default:
					this.sprite.play(state, true, false, false, false, this.sprite.x, this.sprite.y);
					break;
			}

			this.effectCounter = this.sprite.effectFrame;
		}
	}

	/**
	 * Bit 2 needs a living unit. Bits 4, 8 and 16 are refused under status 3, 2 and 1
	 * respectively. Example: mask 6 on a confused living unit returns false.
	 */
	public boolean canUseAction(int i) {
		return (this.alive || (i & FLAG_SHIELD) == 0) && (this.statusType != 3 || (i & FLAG_ARMOR) == 0) && (this.statusType != 2 || (i & FLAG_EVADE) == 0)
				&& (this.statusType != 1 || (i & FLAG_COUNTER) == 0);
	}

	/**
	 * Returns the actual change. Example: hp 90 of 100 given +30 ends at 100, lastDamage becomes
	 * 20 and the return is 10. An enemy under flag 0x40 takes no HP change, but lastDamage is
	 * still recorded. Reaching 0 clears alive; the death animation is left to checkDeath.
	 */
	protected int changeHp(int lastDamage) {
		int hp = this.hp;
		if ((Battle.battleFlags & 0x40) == 0 || !(this instanceof EnemyUnit)) {
			this.hp += lastDamage;
		}

		this.lastDamage = lastDamage;
		if (this.hp <= 0) {
			this.hp = 0;
			this.alive = false;
		} else if (this.hp > this.maxHp) {
			this.lastDamage -= this.hp - this.maxHp;
			this.hp = this.maxHp;
		}
		return this.hp - hp;
	}

	/**
	 * Example: qi 95 of 100 given +20 ends at 100 with qiDelta 5.
	 */
	protected void changeQi(int i) {
		int qi = this.qi;
		this.qi = GameUtil.clampValue(this.qi + i, 0, this.maxQi);
		this.qiDelta = this.qi - qi;
	}

	protected void changeRage(int i) {
		this.rage = GameUtil.clampValue(this.rage + i, 0, this.maxRage);
	}

	/**
	 * Effect 3 is raised two-thirds up the body (height 60 gives 40 pixels) and moved 15 pixels
	 * right for heroes. Every other effect sits at the body's origin. Negative ids are ignored.
	 */
	protected void playEffect(int i) {
		if (i >= 0) {
			this.effectSprite.play(i, true, true, false, false, this.sprite.x, this.sprite.y);
			if (i == 3) {
				this.effectSprite.y = this.sprite.y - this.height / 3 * 2;
				if (this.flipPending) {
					this.effectSprite.x = this.sprite.x - 30;
					this.flipPending = false;
				}
				if (this instanceof Hero) {
					this.effectSprite.x += 15;
				}
			} else {
				this.flipPending = false;
				this.effectSprite.y = this.sprite.y;
				this.effectSprite.x = this.sprite.x;
			}
		}
	}

	/**
	 * Checks only costMode 2 items, with the same formulas applyRecovery uses. HP must stay above
	 * 0, while qi and rage may reach exactly 0. Example: qi 40 with waitTime -50 gives -10, which
	 * is refused.
	 */
	protected boolean canAfford(ItemData d1) {
		boolean z1 = false;
		this.statusMessage = null;
		if (d1.costMode == 2) {
			if (this.hp + d1.timeLimit + d1.statusD * this.hp / 100 <= 0) {
				this.statusMessage = "生命不足";
				return z1;
			}
			if (this.qi + d1.waitTime + d1.statusE * this.qi / 100 < 0) {
				this.statusMessage = "真气不足";
				return z1;
			}
			if (this.rage + d1.shieldValue + d1.statusF * this.rage / 100 < 0) {
				this.statusMessage = "怒气不足";
				return z1;
			}
		}
		return true;
	}

	/**
	 * Applies percent-of-max plus flat changes to HP, qi and rage. isHidden also revives the unit
	 * and clears the status and buff counters, but does not touch statusSprite.
	 */
	public void applyEffectDirectly(ItemData d1) {
		this.lastDamage = this.changeHp(this.maxHp * d1.slotB / 100 + d1.speedBase);
		this.changeQi(this.maxQi * d1.slotC / 100 + d1.magicBase);
		this.changeRage(this.maxRage * d1.slotD / 100 + d1.hitBase);
		if (d1.isHidden) {
			this.alive = true;
			this.statusTurns = 0;
			this.statusType = 0;
			this.buffTurns = 0;
			this.buffType = 0;
		}
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Draws the body, status, marker and effect sprites, then the number queue. A status-1 unit's
	 * body animation does not advance. The status sprite is drawn only for living, visible units.
	 */
	protected void render(Graphics g) {
		int i;
		if (this.sprite.visible && this.sprite.active) i = 1;
		else i = 0;
		if (i != 0) {
			this.sprite.draw(g, Battle.cameraX, Battle.cameraY);
		}
		if (this.statusType != 1) this.sprite.update();
		if (i != 0 && this.statusSprite.visible && this.alive) {
			this.statusSprite.x = this.sprite.x;
			this.statusSprite.y = this.sprite.y - this.height;
			if (this.statusType == 1) {
				this.statusSprite.y = this.sprite.y;
			}
			this.statusSprite.draw(g, Battle.cameraX, Battle.cameraY);
			this.statusSprite.update();
		}
		if (i != 0 && this.marked) {
			this.markerSprite.visible = true;
			this.markerSprite.active = true;
			this.markerSprite.looping = true;
			this.markerSprite.draw(g, Battle.cameraX, Battle.cameraY);
			this.markerSprite.update();
		} else {
			this.markerSprite.visible = false;
			this.markerSprite.active = false;
		}
		if (this.effectSprite.visible) {
			if (this.effectSprite.animId == 22) {
				int[] is = this.getSummonOffset();
				this.effectSprite.animation.drawPart(g, is[0] + 120, is[1] + 254, false, false, this.effectSprite.currentFrame);
			} else {
				this.effectSprite.draw(g, Battle.cameraX, Battle.cameraY);
			}
			this.effectSprite.update();
		}
		this.drawDamageQueue(g);
	}

	/**
	 * Resets every current stat to its base. Buff amounts stop applying, although buffTurns and
	 * buffType are kept.
	 */
	public void restoreCurrentStats() {
		this.hp = GameUtil.clampValue(this.hp, 0, this.maxHp);
		this.qi = GameUtil.clampValue(this.qi, 0, this.maxQi);
		this.rage = GameUtil.clampValue(this.rage, 0, this.maxRage);

		this.agility = this.baseAgility;
		this.luck = this.baseLuck;
		this.power = this.basePower;
		this.defense = this.baseDefense;

		this.dodgeChance = this.baseDodgeChance;
		this.hitChance = this.baseHitChance;

		this.counterRate = this.baseCounterRate;
		this.defenseRate = this.baseDefenseRate;

		this.freezeChance = this.baseFreezeChance;
		this.freezeTurns = this.baseFreezeTurns;
		this.resistIce = this.baseResistIce;
		this.burnChance = this.baseBurnChance;
		this.burnTurns = this.baseBurnTurns;
		this.resistWater = this.baseResistWater;
		this.confuseChance = this.baseConfuseChance;
		this.confuseTurns = this.baseConfuseTurns;
		this.resistThunder = this.baseResistThunder;
	}

	/**
	 * Copies the loaded values into the base fields. restoreCurrentStats must run afterwards
	 * before current values reflect them, which is the order reloadStats uses.
	 */
	public void loadBaseStats() {
		this.maxHp = this.loadedMaxHpBase;
		this.maxQi = this.loadedMaxQiBase;
		this.maxRage = this.loadedMaxRageBase;

		this.baseAgility = this.loadedAgilityBase;
		this.baseLuck = this.loadedLuckBase;
		this.basePower = this.loadedPowerBase;

		this.baseDodgeChance = this.loadedDodgeBase;
		this.baseHitChance = this.loadedHitBase;

		this.baseCounterRate = this.loadedCounterRateBase;
		this.baseDefenseRate = this.loadedDefenseRateBase;
		this.baseDefense = this.loadedBaseDefenseBase;

		this.baseFreezeChance = this.loadedFreezeChance;
		this.baseFreezeTurns = this.loadedFreezeTurns;
		this.baseResistIce = this.loadedResistIceBase;
		this.baseBurnChance = this.loadedBurnChance;
		this.baseBurnTurns = this.loadedBurnTurns;
		this.baseResistWater = this.loadedResistWaterBase;
		this.baseConfuseChance = this.loadedConfuseChance;
		this.baseConfuseTurns = this.loadedConfuseTurns;
		this.baseResistThunder = this.loadedResistThunderBase;

		if (Battle.currentInstance != null)
			this.onSpriteUpdate();
	}

	/**
	 * Refills HP and qi but not rage, which is only clamped.
	 */
	public void resetForBattle() {
		this.alive = true;
		this.hp = this.maxHp;
		this.qi = this.maxQi;
		this.buffTurns = 0;
		this.buffType = 0;
		this.statusTurns = 0;
		this.statusType = 0;
		this.restoreCurrentStats();
	}

	/**
	 * Runs once per round for living units. Each call uses one buff turn through refreshStats.
	 */
	public void prepareTurn() {
		if (this.alive) {
			this.readyFlag = false;
			this.marked = false;
			this.setAnimState(0);
			this.refreshStats();
		}
	}

	protected boolean boostDefense() {
		// Adds half of basePower plus level until the next refreshStats. Example: 40 and 12 give
		// +32.
		this.power += this.basePower * 50 / 100 + this.level;
		this.effectSprite.play(2, true, true, false, false, this.sprite.x, this.sprite.y);
		GameMenu.waitFrames(10);
		return true;
	}

	/**
	 * Battle flag 0x40 blocks this with a toast. Otherwise it runs only when GameData.purchase(5)
	 * returns true.
	 */
	protected boolean tryLethalStrike() {
		if ((Battle.battleFlags & 0x40) == 0) {
			if (GameData.purchase(5))
				return this.runSummon();
		} else {
			GameMenu.showToast("当前操作不可用", -1);
		}
		return false;
	}

	public void clearStatus() {
		this.statusTurns = 0;
		this.statusType = 0;
		this.buffTurns = 0;
		this.buffType = 0;
		if (this.statusSprite != null) {
			this.statusSprite.setActive(false);
		}
	}

	public void onSpriteUpdate() {
		if (this.initFlag == 0) {
		}
	}

	public void reloadStats() {
		loadBaseStats();
		restoreCurrentStats();
	}
}
