/*
 * Holds one item's stats as public fields and lays out a stat panel for it in static tables that
 * every instance shares. computeLayout sizes a header from the font height, subtitle, owner and
 * trait flags. It then calls buildStatLines to fill skillNames, skillDetails and skillLevels with
 * formatted rows, and stores the total height in layoutHeight. layoutOwner records which item the
 * tables currently describe. clearTables drops that state so the next computeLayout call rebuilds,
 * and laying out another item overwrites the shared tables.
 */
package unnamed;

public class ItemData {
	/**
	 * Shared by all instances and describing the last item laid out; 0 before any layout, set to
	 * -1 by clearTables.
	 */
	public static int layoutWidth = 0;

	public static int layoutHeight = 0;

	public short level;

	public byte classId;
	public int goldReward;
	public boolean visible;
	public byte grade;
	public String name;
	/**
	 * Must be non-null when computeLayout runs, since its length is read there.
	 */
	public String subtitle;
	public short sortOrder;
	public byte typeId;
	public byte subTypeId;
	public byte slotA;
	public byte slotB;
	public byte slotC;
	public byte slotD;

	public short buyPrice;

	public short sellPrice;

	public short speedBase;

	public short magicBase;

	public short hitBase;

	public short iconId;

	public int expValue;

	public boolean isBoss;

	public boolean isHidden;

	public byte costGold;

	public byte costItem;

	public byte cooldown;
	public byte rangeValue;
	public short mpCost;
	public byte professionId;
	public byte ownerId;
	public boolean canEquip;

	public boolean canSell;
	public boolean canStack;

	public boolean canUse;

	public byte element;

	public boolean isRare;

	public short[] growthA;
	public short[] growthB;
	public short[] growthC;
	public short[] growthD;
	public short[] growthG;

	public short maxLevel;

	public short maxHp;

	public short maxMp;

	public short maxAp;

	public byte weaponType;

	public short armorValue;

	public short[] skillIdsA;

	public short[] skillIdsB;

	public short[] skillIdsC;

	public short[] skillIdsD;

	public short attackPower;

	public short defensePower;

	public short speedPower;

	public short magicPower;

	public short luckPower;

	public short stressValue;
	public short damageMin;
	public short damageMax;
	public byte critRate;
	/**
	 * When this and hasExtra are both above zero, computeLayout adds a 14 px header line.
	 */
	public byte hasTrait;
	public short dmgBonus;
	public short dmgPenalty;
	public byte hasExtra;
	public short hitRate;

	public short dodgeRate;

	public short healAmount;

	public short reviveAmount;

	public byte statusA;

	public byte statusB;

	public byte statusC;

	public byte statusD;

	public byte statusE;

	public byte statusF;

	public byte statusG;

	public short timeLimit;
	public short waitTime;
	public short shieldValue;

	public short barrierValue;

	public short counterValue;

	public boolean isPoisoned;

	public boolean isParalyzed;

	public boolean isSilenced;

	public boolean isAsleep;

	public boolean isConfused;

	public short[] effectA;

	public short[] effectB;

	public short[] effectC;

	public short[] effectD;

	public String description;

	public String flavorText;

	public byte stackLimit;

	public byte durability;

	public byte weightValue;

	public byte fadeMode;

	public byte critFlashMode;

	public byte lootRate;

	public byte dropRate;

	public byte stealRate;

	public short bonusPower;

	public byte bonusSpeed;

	public byte bonusLuck;

	public byte bonusSense;

	public byte bonusMagic;

	public byte bonusHp;

	// Filled by ItemDb. animId: effect played on each target; targetCount: targets for slotA 1
	// and 4; costMode 2: canAfford checks hp/qi/rage; costType: cost shown as qi (0) or rage.
	public byte animId;
	public byte targetCount;
	public byte costMode;
	public byte costType;

	@Override
	public String toString() {
		return name;

	}

	/**
	 * Parallel rows: row i of skillNames, skillDetails and skillLevels give a stat's label,
	 * formatted value and level value, with one entry per row for the first four stats and up to
	 * two for the rest; every level value built here is 2.
	 */
	public static String[][] skillNames;

	public static String[][] skillDetails;

	public static int[][] skillLevels;

	/**
	 * Holds the row budget during computeLayout, then the number of rows actually built; -1 after
	 * clearTables.
	 */
	public static int skillRows;

	/**
	 * Compared by reference in computeLayout; null forces the next call to rebuild.
	 */
	public static ItemData layoutOwner;

	/**
	 * Sets every field to Java's default except visible, which starts true, so arrays and strings,
	 * subtitle included, stay null until assigned.
	 */
	public ItemData() {
		level = 0;
		classId = 0;
		goldReward = 0;
		visible = true;
		grade = 0;
		name = null;
		subtitle = null;
		sortOrder = 0;
		typeId = 0;
		subTypeId = 0;
		slotA = 0;
		slotB = 0;
		slotC = 0;
		slotD = 0;
		buyPrice = 0;
		sellPrice = 0;
		speedBase = 0;
		magicBase = 0;
		hitBase = 0;
		iconId = 0;
		expValue = 0;
		isBoss = false;
		isHidden = false;
		costGold = 0;
		costItem = 0;
		cooldown = 0;
		rangeValue = 0;
		mpCost = 0;
		professionId = 0;
		ownerId = 0;
		canEquip = false;
		canSell = false;
		canStack = false;
		canUse = false;
		element = 0;
		isRare = false;
		growthA = null;
		growthB = null;
		growthC = null;
		growthD = null;
		growthG = null;
		maxLevel = 0;
		maxHp = 0;
		maxMp = 0;
		maxAp = 0;
		weaponType = 0;
		armorValue = 0;
		skillIdsA = null;
		skillIdsB = null;
		skillIdsC = null;
		skillIdsD = null;
		attackPower = 0;
		defensePower = 0;
		speedPower = 0;
		magicPower = 0;
		luckPower = 0;
		stressValue = 0;
		damageMin = 0;
		damageMax = 0;
		critRate = 0;
		hasTrait = 0;
		dmgBonus = 0;
		dmgPenalty = 0;
		hasExtra = 0;
		hitRate = 0;
		dodgeRate = 0;
		healAmount = 0;
		reviveAmount = 0;
		statusA = 0;
		statusB = 0;
		statusC = 0;
		statusD = 0;
		statusE = 0;
		statusF = 0;
		statusG = 0;
		timeLimit = 0;
		waitTime = 0;
		shieldValue = 0;
		barrierValue = 0;
		counterValue = 0;
		isPoisoned = false;
		isParalyzed = false;
		isSilenced = false;
		isAsleep = false;
		isConfused = false;
		effectA = null;
		effectB = null;
		effectC = null;
		effectD = null;
		description = null;
		flavorText = null;
		stackLimit = 0;
		durability = 0;
		weightValue = 0;
		fadeMode = 0;
		critFlashMode = 0;
		lootRate = 0;
		dropRate = 0;
		stealRate = 0;
		bonusPower = 0;
		bonusSpeed = 0;
		bonusLuck = 0;
		bonusSense = 0;
		bonusMagic = 0;
		bonusHp = 0;

	}

	/**
	 * Resetting layoutOwner to null makes the next computeLayout rebuild even for the item laid
	 * out last.
	 */
	public static void clearTables() {
		GameUtil.clearArray(skillNames);
		GameUtil.clearArray(skillDetails);
		skillLevels = null;
		layoutHeight = -1;
		layoutWidth = -1;
		skillRows = -1;
		layoutOwner = null;
	}

	/**
	 * maxLeft caps the row count; the tables are reallocated at that size, so rows past the
	 * returned count stay null.
	 */
	public int buildStatLines(final int maxLeft) {
		skillNames = new String[maxLeft][];
		skillDetails = new String[maxLeft][];
		skillLevels = new int[maxLeft][];
		final String[] labels = {
				"\u4f53\u529b", "\u771f\u6c14", "\u653b\u51fb", "\u9632\u5fa1", "\u6012\u6c14", "\u8eb2\u95ea",
				"\u4f1a\u5fc3", "\u901f\u5ea6", "\u6297\u6027"
		};
		// Each row is {level, a, b}; the first four stats combine a and b into their text, a
		// fourth element marks a range, and for the last five only b is shown, with a of 1 adding
		// a percent sign. Integer division makes magicPower 1550 give 15, shown as "15%", while
		// any value under 100 gives 0 and the stat is skipped.
		final int[][] values = {
				{
						2, this.bonusLuck, this.attackPower
				}, {
						2, this.bonusSense, this.defensePower
				}, {
						2, this.dmgBonus, this.dmgPenalty, -1
				}, {
						2, this.bonusHp, this.damageMin
				}, {
						2, 0, this.hitRate
				}, {
						2, 1, this.magicPower / 100
				}, {
						2, 1, this.luckPower / 100
				}, {
						2, 0, this.speedPower
				}, {
						2, 0, this.damageMax
				}
		};
		int leftIndex = 0;
		int rightIndex = 0;

		for (int i = 0; i < labels.length; ++i) {
			// The first four stats take a full row each and are skipped only when both parts are
			// zero.
			if (i < 4) {
				if (values[i][1] == 0 && values[i][2] == 0) {
					continue;
				}

				skillLevels[leftIndex] = new int[] {
						values[i][0]
				};
				skillNames[leftIndex] = new String[] {
						labels[i]
				};
				String text = null;
				final int[] entry = values[i];

				// Examples: dmgBonus 5 and dmgPenalty 9 give "5 - 9"; bonusLuck 10 and attackPower
				// 30 give "10% + 30"; a 10 with b 0 gives "10%". If neither part is positive, as
				// with negatives, the row is kept but its text stays null.
				if (entry.length >= 4) {
					if (entry[1] != 0 || entry[2] != 0) {
						text = new StringBuffer().append(entry[1]).append(" - ").append(entry[2]).toString();
					}
				} else if (entry[1] > 0 && entry[2] > 0) {
					text = new StringBuffer().append(entry[1]).append("% + ").append(entry[2]).toString();
				} else if (entry[1] > 0) {
					text = new StringBuffer().append(entry[1]).append("%").toString();
				} else if (entry[2] > 0) {
					text = new StringBuffer().append("").append(entry[2]).toString();
				}

				skillDetails[leftIndex] = new String[] {
						text
				};
				++leftIndex;
			} else {
				// The last five stats are packed two per row, skipping a zero value; a row's
				// arrays are allocated when its first entry arrives.
				if (values[i][2] == 0) {
					continue;
				}

				if (skillLevels[leftIndex] == null) {
					skillLevels[leftIndex] = new int[2];
					skillNames[leftIndex] = new String[2];
					skillDetails[leftIndex] = new String[2];
				}

				skillLevels[leftIndex][rightIndex] = values[i][0];
				skillNames[leftIndex][rightIndex] = labels[i];

				if (values[i][1] == 1) {
					skillDetails[leftIndex][rightIndex] = new StringBuffer().append("").append(values[i][2]).append("%").toString();
				} else {
					skillDetails[leftIndex][rightIndex] = new StringBuffer().append("").append(values[i][2]).toString();
				}

				// Both slots are filled, so move to a fresh row and the left slot.
				if (rightIndex == 1) {
					++leftIndex;
					rightIndex = 0;
				} else {
					++rightIndex;
				}
			}

			// Checked after each stat, so building stops once the row budget is used up.
			if (leftIndex >= maxLeft) {
				break;
			}
		}

		// A half-filled last row counts too.
		return leftIndex + rightIndex;
	}

	/**
	 * Recomputes only when a different item asks. A repeat call for the same item keeps the old
	 * tables even if maxHeight changed.
	 */
	public void computeLayout(final int width, final int maxHeight) {
		if (layoutOwner != this) {
			// The width is only stored here; it plays no part in the height calculation.
			layoutWidth = width;
			layoutOwner = this;
			// Header height is the title height, plus another for a non-empty subtitle (subtitle
			// must be non-null), plus 14 px always. Add 14 for an owner and 14 when hasTrait and
			// hasExtra are both positive.
			int height = ClipRegion.fontHeight;
			if (subtitle.length() > 0) {
				height += ClipRegion.fontHeight;
			}

			height += 14;
			if (ownerId != 0) {
				height += 14;
			}

			if (hasTrait > 0 && hasExtra > 0) {
				height += 14;
			}

			// Rows of 14 px that fit below the header: maxHeight 200 with a 60 px header gives (200 -
			// 60) / 14 = 10. A shortfall of 14 or more gives a negative size that array allocation
			// rejects.
			skillRows = (maxHeight - height) / 14;
			// Replaces the budget with the rows actually built, so the loop below reads only
			// filled rows.
			skillRows = buildStatLines(skillRows);
			int totalLines = 0;

			// Counts labels, not rows: a row holding two paired stats adds 28 px and a single-stat
			// row 14 px.
			for (int i = 0; i < skillRows; ++i) {
				final String[] line = skillNames[i];

				for (int j = 0; j < line.length; ++j) {
					if (line[j] != null) {
						++totalLines;
					}
				}
			}

			// Example: a 60 px header with three labels gives 60 + 3 * 14 = 102.
			layoutHeight = height + totalLines * 14;
		}

	}
}
