/*
 * Keeps the party and bag as plain arrays that are replaced, never grown in place, whenever an
 * entry is added or removed; addMember and removeMember keep memberCount equal to members.length.
 * Bag counts all pass through changeCount, and addItem and removeItem route to it by id range, so
 * equipping moves a piece out of equipIds and unequipping moves it back. The use and trade methods
 * pick a target hero through GameMenu, apply the item, and only then take it from the bag. As a
 * Team, prepare copies the members into units, and awardVictory turns the foe team's fallen units
 * into money, drops and experience.
 */
package unnamed;

import java.util.Vector;

/**
 * The player's side: the party (as a battle side), the bag, money, 仙缘 and the cultivation level.
 * The bag holds items (kind 1) in itemIds/itemCounts and the equipment no hero wears (kind 0) in
 * equipIds/equipCounts.
 *
 * Worn equipment is not in the bag. Hero.equipItem and unequipSlot report a piece put on with
 * addItem(id, 1) and a piece taken off with removeItem(id, 1), using equipment ids. Equipment ids
 * (FIRST_EQUIPMENT_ID on) never meet item ids (0..112), so addItem and removeItem tell them
 * apart: an equipment id put on leaves the bag, one taken off comes back into it. Set bonus
 * records (grade 5) only ever sit in the last slot and never enter the bag.
 */
public class ItemRules extends Team {
	/** Party size; the player's battle layout has three places. */
	public static final int MAX_MEMBERS = 3;
	/** Most of one entry the bag holds (two digits are drawn). */
	public static final int MAX_COUNT = 99;
	/** Equipment slots a hero wears; the last of Hero's six slots is the set bonus. */
	public static final int WORN_SLOTS = 5;
	/** Equipment ids start here, above every item id. */
	public static final int FIRST_EQUIPMENT_ID = 200;
	/** Chance in percent of each listed drop of a defeated enemy, doubled by 妙手空空. */
	public static final int DROP_CHANCE = 25;

	/**
	 * Holds the same Hero objects as GameData.heroes, so hp and stats changed through the party
	 * show everywhere.
	 */
	public Hero[] members = new Hero[0];
	public int memberCount;
	public short[] itemIds = new short[0];
	public short[] itemCounts = new short[0];
	public short[] equipIds = new short[0];
	public short[] equipCounts = new short[0];
	/**
	 * Never below 0 through setMoney; the purchase in trade subtracts directly only after checking
	 * that the cost is covered, and setProgress loads a saved value as it is.
	 */
	private int money;
	/**
	 * spendAffinity refuses any cost above the current amount, so spending never takes it below
	 * zero.
	 */
	private int affinity;
	private int cultivationLevel;

	/**
	 * Items the bag keeps out of every list (for example story tokens) have visible cleared.
	 */
	public static boolean isBlocked(ItemData item) {
		return !item.visible;
	}

	public Hero[] getMembers() {
		return members;
	}

	/**
	 * The party in order; aliveOnly leaves out the fallen.
	 */
	public Hero[] getParty(boolean aliveOnly) {
		Vector party = new Vector();
		for (int i = 0; i < memberCount; i++) {
			if (!aliveOnly || members[i].alive) {
				party.addElement(members[i]);
			}
		}
		Hero[] heroes = new Hero[party.size()];
		party.copyInto(heroes);
		return heroes;
	}

	/**
	 * Adds GameData.heroes[heroId] at the end of the party unless it is there already or the party
	 * is full. The first member also becomes the current role.
	 */
	public void addMember(int heroId) {
		Hero hero = GameData.heroes[heroId];
		// A duplicate or a fourth member is ignored without notice, so callers need not check
		// first.
		if (indexOfMember(hero) >= 0 || memberCount >= MAX_MEMBERS) {
			return;
		}
		Hero[] grown = new Hero[memberCount + 1];
		System.arraycopy(members, 0, grown, 0, memberCount);
		grown[memberCount] = hero;
		members = grown;
		memberCount++;
		// Only fills an empty role: adding a second member leaves the current role as it is.
		if (GameData.currentRole == null) {
			GameData.currentRole = hero;
		}
	}

	public void removeMember(int heroId) {
		int index = indexOfMember(GameData.heroes[heroId]);
		if (index < 0) {
			return;
		}
		// Two copies close the gap: removing index 1 of [A,B,C] copies A, then copies C into place
		// 1, giving [A,C].
		Hero[] shrunk = new Hero[memberCount - 1];
		System.arraycopy(members, 0, shrunk, 0, index);
		System.arraycopy(members, index + 1, shrunk, index, memberCount - 1 - index);
		members = shrunk;
		memberCount--;
		// Removing the current role hands it to the new first member, or to null when the party is
		// now empty.
		if (GameData.currentRole == GameData.heroes[heroId]) {
			GameData.currentRole = memberCount > 0 ? members[0] : null;
		}
	}

	/**
	 * Makes party member index the current role shown on the field.
	 */
	public void selectMember(int index) {
		if (index >= 0 && index < memberCount) {
			GameData.currentRole = members[index];
		}
	}

	private int indexOfMember(Hero hero) {
		for (int i = 0; i < memberCount; i++) {
			if (members[i] == hero) {
				return i;
			}
		}
		return -1;
	}

	public int getMoney() {
		return money;
	}

	public void setMoney(int amount) {
		// Clamps at 0: addMoney(-500) with 300 held leaves 0 rather than -200.
		money = Math.max(0, amount);
	}

	public void addMoney(int amount) {
		setMoney(money + amount);
	}

	/**
	 * Spends 仙缘 (the cultivation screen's currency); false, with a notice, when there is too
	 * little.
	 */
	public boolean spendAffinity(int cost) {
		if (affinity < cost) {
			GameMenu.showToast("仙缘不足", 10);
			return false;
		}
		affinity -= cost;
		return true;
	}

	public int getAffinity() {
		return affinity;
	}

	public void addAffinity(int amount) {
		affinity += amount;
	}

	public int getCultivationLevel() {
		return cultivationLevel;
	}

	public void raiseCultivation() {
		// The level can reach cultivationNames.length itself, one past the last name index.
		if (cultivationLevel < GameData.cultivationNames.length) {
			cultivationLevel++;
		}
	}

	/**
	 * For a loaded game.
	 */
	void setProgress(int money, int affinity, int cultivationLevel) {
		this.money = money;
		this.affinity = affinity;
		this.cultivationLevel = cultivationLevel;
	}

	static boolean isEquipmentId(int id) {
		return id >= FIRST_EQUIPMENT_ID;
	}

	/**
	 * Adds n of item id to the bag. An equipment id is a piece a hero has put on: it leaves the
	 * bag.
	 */
	public void addItem(int id, int n) {
		if (isEquipmentId(id)) {
			// Putting a piece on takes it from equipCounts, so the sign is flipped: n counts
			// pieces now worn.
			changeCount(true, id, -n);
		} else {
			changeCount(false, id, n);
		}
	}

	/**
	 * Takes n of item id from the bag. An equipment id is a piece a hero has taken off: it comes
	 * back into the bag, except a set bonus record.
	 */
	public void removeItem(int id, int n) {
		if (!isEquipmentId(id)) {
			changeCount(false, id, -n);
		} else if (ItemDb.getItemType(0, id) != 5) {
			changeCount(true, id, n);
		}
	}

	public void addEquipment(int id, int n) {
		changeCount(true, id, n);
	}

	public void removeEquipment(int id, int n) {
		changeCount(true, id, -n);
	}

	/**
	 * The bag lists stay exactly as long as their entries (Hero.getMatchingItems walks itemIds to
	 * its length): a new id is appended, an entry that reaches 0 is dropped, and a count stops at
	 * MAX_COUNT.
	 */
	private void changeCount(boolean equipment, int id, int n) {
		short[] ids = equipment ? equipIds : itemIds;
		short[] counts = equipment ? equipCounts : itemCounts;
		int index = GameUtil.indexOfShort(id, ids);
		if (index < 0) {
			// A missing id with a non-positive n changes nothing, so removing what the bag lacks
			// has no effect.
			if (n <= 0) {
				return;
			}
			index = ids.length;
			// New entries go at the end; ids and counts are resized together so that index i still
			// pairs them.
			ids = resize(ids, index, 1);
			counts = resize(counts, index, 1);
			ids[index] = (short) id;
		}
		// With 95 held, adding 10 gives min(105, 99) = 99 and the surplus is lost; with 3 held,
		// removing 5 gives -2, which drops the entry.
		int count = Math.min(counts[index] + n, MAX_COUNT);
		if (count > 0) {
			counts[index] = (short) count;
		} else {
			ids = resize(ids, index, -1);
			counts = resize(counts, index, -1);
		}
		// resize returns new arrays, so the fields must be reassigned; when no resize happened,
		// the write to counts[index] already changed the field's own array.
		if (equipment) {
			equipIds = ids;
			equipCounts = counts;
		} else {
			itemIds = ids;
			itemCounts = counts;
		}
	}

	/**
	 * A copy with one entry opened (step 1) or removed (step -1) at index.
	 */
	private static short[] resize(short[] array, int index, int step) {
		short[] copy = new short[array.length + step];
		System.arraycopy(array, 0, copy, 0, index);
		// Opening at index 1 of a length-3 array copies 1 element, then 2 elements from 1 to 2,
		// leaving slot 1 at 0. Removing at 1 gives a copy of length 2 with rest 1, so element 2
		// moves to 1.
		int rest = step > 0 ? array.length - index : copy.length - index;
		System.arraycopy(array, step > 0 ? index : index + 1, copy, step > 0 ? index + 1 : index, rest);
		return copy;
	}

	/**
	 * How many the party has: kind 0 equipment, in the bag or worn by a member; kind 1 items.
	 */
	public int countItem(int kind, int id) {
		if (kind == 1) {
			int index = GameUtil.indexOfShort(id, itemIds);
			return index < 0 ? 0 : itemCounts[index];
		}
		int index = GameUtil.indexOfShort(id, equipIds);
		int count = index < 0 ? 0 : equipCounts[index];
		// Worn pieces count one per slot, so two members wearing the same id add 2; only the first
		// WORN_SLOTS slots are checked, which leaves out the set bonus slot.
		for (int i = 0; i < memberCount; i++) {
			for (int slot = 0; slot < WORN_SLOTS; slot++) {
				ItemData worn = members[i].getEquippedItem(slot);
				if (worn != null && worn.sortOrder == id) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Orders both bag lists by id.
	 */
	public void sortItems() {
		sortById(itemIds, itemCounts);
		sortById(equipIds, equipCounts);
	}

	private static void sortById(short[] ids, short[] counts) {
		for (int i = 1; i < ids.length; i++) {
			// Insertion sort that swaps ids and counts together so each pair stays matched; it is
			// stable and cheap for short bag lists.
			for (int j = i; j > 0 && ids[j - 1] > ids[j]; j--) {
				short id = ids[j];
				ids[j] = ids[j - 1];
				ids[j - 1] = id;
				short count = counts[j];
				counts[j] = counts[j - 1];
				counts[j - 1] = count;
			}
		}
	}

	/**
	 * The equipment in the bag whose slot (grade) is one of slots, each with level = count.
	 */
	public ItemData[] getEquipsBySlots(int[] slots) {
		Vector found = new Vector();
		for (int i = 0; i < equipIds.length; i++) {
			ItemData item = ItemDb.getItem(0, equipIds[i]);
			if (GameUtil.containsInt(item.grade, slots) && !isBlocked(item)) {
				// level is used to carry the bag count to the list; each ItemData is a fresh parse
				// from ItemDb, so no shared record is changed.
				item.level = equipCounts[i];
				found.addElement(item);
			}
		}
		return ItemDb.toItemArray(found);
	}

	public ItemData[] getEquips() {
		return getEquipsBySlots(new int[] {0, 1, 2, 3, 4});
	}

	/**
	 * Everything the party has: the bag's equipment and items, and the equipment the members wear.
	 */
	public ItemData[] getAllItems() {
		Vector all = new Vector();
		ItemData[] equips = getEquips();
		for (int i = 0; i < equips.length; i++) {
			all.addElement(equips[i]);
		}
		for (int i = 0; i < memberCount; i++) {
			for (int slot = 0; slot < WORN_SLOTS; slot++) {
				ItemData worn = members[i].getEquippedItem(slot);
				if (worn != null) {
					// Worn pieces are listed as one entry per slot with level 1, not merged with a
					// bag entry of the same id.
					worn.level = 1;
					all.addElement(worn);
				}
			}
		}
		for (int i = 0; i < itemIds.length; i++) {
			ItemData item = ItemDb.getItem(1, itemIds[i]);
			item.level = itemCounts[i];
			all.addElement(item);
		}
		return ItemDb.toItemArray(all);
	}

	public void discard(ItemData item, int count) {
		if (item.classId == 0) {
			removeEquipment(item.sortOrder, count);
		} else {
			removeItem(item.sortOrder, count);
		}
	}

	/**
	 * Uses a bag item outside battle. Items 107..112 raise a chosen member's stats for good;
	 * recovery items heal one chosen member, or every member when they target the whole side
	 * (slotA 2); the item is used up only when it worked. Cures and the escape charm only work in
	 * battle.
	 */
	public void useItem(ItemData item) {
		// These ids are checked first, so grade and canUse never block them.
		if (item.sortOrder >= 107 && item.sortOrder <= 112) {
			Hero hero = GameMenu.selectEquipRole();
			if (hero == null) {
				return;
			}
			int[] before = hero.statsSnapshot();
			GameMenu.applyStatBonus(item.sortOrder, hero);
			// The change is measured as after minus before, so applyStatDelta shows only what this
			// item added.
			int[] delta = GameUtil.subtractArrays(hero.statsSnapshot(), before);
			removeItem(item.sortOrder, 1);
			GameMenu.applyStatDelta(hero, delta, true, true);
			return;
		}
		// Only grade 0 items without canUse reach the healing path; every other item gets the
		// battle-only notice.
		if (item.grade != 0 || item.canUse) {
			GameMenu.showToast("只能在战斗中使用", 10);
			return;
		}
		Hero[] targets;
		if (item.slotA == 2) {
			targets = GameMenu.filterActiveRoles(getMembers());
		} else {
			Hero hero = GameMenu.selectEquipRole();
			if (hero == null) {
				return;
			}
			targets = new Hero[] {hero};
		}
		// hp and qi are saved before applyItem so that drawStatBars can animate from the old
		// values.
		int[] oldHp = new int[targets.length];
		int[] oldQi = new int[targets.length];
		boolean used = false;
		for (int i = 0; i < targets.length; i++) {
			oldHp[i] = targets[i].hp;
			oldQi[i] = targets[i].qi;
			if (targets[i].applyItem(item)) {
				used = true;
			}
		}
		if (!used) {
			// With one target, its statusMessage explains the refusal; for the whole party a
			// generic notice is shown.
			GameMenu.showToast(targets.length == 1 ? targets[0].statusMessage : "无法使用", 10);
			return;
		}
		removeItem(item.sortOrder, 1);
		GameMenu.drawStatBars(targets, oldHp, oldQi);
	}

	/**
	 * A chosen member reads the book (grade 1), which teaches skill mpCost; the book is used up
	 * when it did. Hero.applyItem shows why a member cannot read it.
	 */
	public boolean learnSkill(ItemData book) {
		Hero hero = GameMenu.selectEquipRole();
		// A cancelled choice and a refusal both return false, and the book stays in the bag.
		if (hero == null || !hero.applyItem(book)) {
			return false;
		}
		removeItem(book.sortOrder, 1);
		return true;
	}

	/**
	 * Selling: how many the bag holds. Buying: how many more fit (MAX_COUNT per entry); money is
	 * checked by trade.
	 */
	public int maxTradeCount(int id, int kind, boolean selling) {
		int held;
		if (kind == 0) {
			int index = GameUtil.indexOfShort(id, equipIds);
			held = index < 0 ? 0 : equipCounts[index];
		} else {
			// For kind 0 only the bag entry counts, not countItem(0), so worn pieces cannot be
			// sold and do not lower the buy limit.
			held = countItem(1, id);
		}
		return selling ? held : MAX_COUNT - held;
	}

	/**
	 * Selling pays sellPrice each; buying costs buyPrice / priceDivisor each and is refused
	 * when the money does not cover it.
	 */
	public void trade(ItemData item, boolean selling, int count) {
		if (selling) {
			discard(item, count);
			addMoney(item.sellPrice * count);
			return;
		}
		// Integer division per item happens before multiplying: buyPrice 25, priceDivisor 2 and
		// count 3 cost 12 * 3 = 36, not 37.
		int cost = item.buyPrice / GameData.priceDivisor * count;
		if (money < cost) {
			GameMenu.showToast("金钱不足", 10);
			return;
		}
		money -= cost;
		// Bought equipment goes straight into equipCounts through addEquipment, because addItem
		// would treat an equipment id as a piece being put on.
		if (item.classId == 0) {
			addEquipment(item.sortOrder, count);
		} else {
			addItem(item.sortOrder, count);
		}
	}

	/**
	 * A new units array from the party, as it is: hp and deaths carry over between battles.
	 */
	@Override
	public void prepare() {
		units = new BattleUnit[memberCount];
		for (int i = 0; i < memberCount; i++) {
			units[i] = members[i];
		}
		targetCount = (short) memberCount;
	}

	@Override
	public BattleUnit findUnit(int action) {
		return findAvailableUnit(action);
	}

	/**
	 * After a won battle: money (half of the defeated enemies' exp), each listed drop of every
	 * defeated enemy with DROP_CHANCE percent (twice that with 妙手空空), then the exp, times
	 * GameData.expMultiplier, for every living member through Hero.gainExp, which shows level-ups.
	 */
	public void awardVictory() {
		int exp = 0;
		Vector drops = new Vector();
		int chance = GameData.hasStealSkill ? DROP_CHANCE * 2 : DROP_CHANCE;
		BattleUnit[] foes = foeTeam.units;
		for (int i = 0; i < foes.length; i++) {
			if (foes[i].alive) {
				continue;
			}
			exp += foes[i].exp;
			if (foes[i] instanceof EnemyUnit) {
				EnemyUnit foe = (EnemyUnit) foes[i];
				for (int k = 0; k < foe.dropEquipIds.length; k++) {
					if (GameUtil.randomInt(99) < chance) {
						addEquipment(foe.dropEquipIds[k], 1);
						drops.addElement(ItemDb.getName(0, foe.dropEquipIds[k], false));
					}
				}
				for (int k = 0; k < foe.dropItemIds.length; k++) {
					if (GameUtil.randomInt(99) < chance) {
						addItem(foe.dropItemIds[k], 1);
						drops.addElement(ItemDb.getName(1, foe.dropItemIds[k], false));
					}
				}
			}
		}
		// Gold comes from the raw exp before the multiplier: foes worth 30 and 45 give exp 75 and
		// gold 37, and with expMultiplier 2 the exp passed on becomes 150.
		int gold = exp / 2;
		exp *= GameData.expMultiplier;
		addMoney(gold);
		StringBuffer text = new StringBuffer().append("获得经验").append(exp).append("|获得金钱").append(gold);
		for (int i = 0; i < drops.size(); i++) {
			text.append("|获得：").append(drops.elementAt(i)).append("×1");
		}
		GameMenu.showToast(text.toString(), 10);
		// The exp is not split: each member is given the full total.
		for (int i = 0; i < memberCount; i++) {
			members[i].gainExp(exp, true);
		}
	}
}
