/*
 * Indexes the item file once, then rebuilds a record from the raw bytes whenever it is asked for.
 * load() walks the three kind sections in order and parses each record fully, only to learn where
 * it ends and what its id is, and it keeps the record's start offset. getItem does a linear search
 * of that kind's ids, and read() reparses from the stored offset. Names, grades, filtered lists
 * and shop lists all go through getItem.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The equipment (kind 0), item (kind 1) and skill (kind 2) records, read from /item.bin on first
 * use. Every lookup parses the record again, so each caller gets its own ItemData.
 *
 * /item.bin (big-endian; UTF = u16 length + modified UTF-8) holds three sections, kind 0, 1 and 2,
 * each s16 count followed by count records of this layout:
 * s16 sortOrder, s8 grade, UTF name, UTF subtitle, s8 element, s16 iconId, s16 buyPrice,
 * s16 sellPrice, s8 rangeValue (level), s8 ownerId (hero id + 1),
 * s8 professionId (profession + 1), s16 flags (bit 0 visible, 1 isBoss, 2 isHidden, 3 canUse,
 * 4 canEquip, 5 canSell, 6 canStack, 7 isPoisoned, 8 isParalyzed, 9 isSilenced, 10 isAsleep),
 * s16 attackPower, defensePower, hitRate, dmgBonus, dmgPenalty, damageMin, speedPower, damageMax,
 * magicPower, luckPower, s8 bonusLuck, bonusSense, bonusMagic, bonusHp, s8 slotA, s8 targetCount,
 * s8 slotB, s16 speedBase, s8 slotC, s16 magicBase, s8 slotD, s16 hitBase, s16 mpCost,
 * s16 reviveAmount, s8 animId, weightValue, fadeMode, critFlashMode, s16 barrierValue, counterValue,
 * s8 hasExtra, hasTrait, critRate, s8 bonusSpeed, dropRate, stealRate, s16 bonusPower, s8 costMode,
 * costType, s8 statusD, s16 timeLimit, s8 statusE, s16 waitTime, s8 statusF, s16 shieldValue.
 * tools/gen_items.py writes it. Ids: items 0..112, skills 0..91, equipment from 200 on.
 */
public class ItemDb {
	/** Type label by [classId][grade]. */
	public static String[][] typeNames = {
			{"头盔", "铠甲", "武器", "靴子", "首饰", "套装"},
			{"药品", "秘籍", "药品", "任务物品", "物品", "材料"},
			{"攻击技能", "辅助技能", "被动技能"}
	};

	/**
	 * The whole file, kept so read() can reparse any record later; it stays null until the first
	 * getItem triggers load().
	 */
	private static byte[] data;

	/** Record ids and their offsets in data, per kind. */
	private static short[][] ids;
	/**
	 * offsets[kind][i] is the byte position of the record whose id is ids[kind][i]; both arrays
	 * have the section's count as their length.
	 */
	private static int[][] offsets;

	/**
	 * A fresh record, or null when the kind has no record with that id.
	 */
	public static ItemData getItem(int kind, int id) {
		if (data == null) {
			load();
		}
		// Linear search in file order over the records' sortOrder values, so with duplicate ids
		// the first record wins, and an id absent from the kind gives null.
		for (int i = 0; i < ids[kind].length; i++) {
			if (ids[kind][i] == id) {
				return read(kind, offsets[kind][i]);
			}
		}
		return null;
	}

	/**
	 * The grade of the record: the slot of a piece of equipment, the use of an item, the kind of a
	 * skill. -1 when there is no such record.
	 */
	public static int getItemType(int kind, int id) {
		ItemData item = getItem(kind, id);
		return item == null ? -1 : item.grade;
	}

	/**
	 * The records of ids whose grade bit (1 << (21 + grade)) is set in mask; 0x600000 keeps grades
	 * 0 and 1. Entries of -1 are empty and skipped.
	 */
	public static ItemData[] getItemsFiltered(int kind, short[] ids, int mask) {
		Vector found = new Vector();
		for (int i = 0; i < ids.length; i++) {
			// Negative ids are never looked up, and an id missing from the file also yields null
			// and is skipped.
			ItemData item = ids[i] < 0 ? null : getItem(kind, ids[i]);
			// Shift binds weaker than +, so this tests bit 21 + grade: grade 0 is 0x200000, grade
			// 1 is 0x400000, grade 2 is 0x800000.
			if (item != null && (mask & 1 << 21 + item.grade) != 0) {
				found.addElement(item);
			}
		}
		return toItemArray(found);
	}

	public static ItemData[] toItemArray(Vector items) {
		ItemData[] array = new ItemData[items.size()];
		items.copyInto(array);
		return array;
	}

	public static ItemData[] getShopItems(int kind, int[] ids) {
		ItemData[] items = new ItemData[ids.length];
		for (int i = 0; i < ids.length; i++) {
			// Unlike getItemsFiltered, a missing id leaves null in its slot, so the result keeps
			// the length and order of ids.
			items[i] = getItem(kind, ids[i]);
		}
		return items;
	}

	/**
	 * withType adds the type label in brackets, as in "青铜盔(头盔)".
	 */
	public static String getName(int kind, int id, boolean withType) {
		ItemData item = getItem(kind, id);
		if (item == null) {
			// An unknown id gives the empty string rather than null, so callers can concatenate
			// the result directly.
			return "";
		}
		return withType ? item.name + "(" + typeNames[kind][item.grade] + ")" : item.name;
	}

	/**
	 * Tab 0 is the main quests, tab 1 the side quests.
	 */
	public static int[][] getQuests(byte tab) {
		return tab == 0 ? GameData.levelRewards : GameData.collectRewards;
	}

	private static void load() {
		try {
			data = GameUtil.readFileBytes("/item.bin");
			// A stream over the same bytes, so the number of bytes read so far is data.length
			// minus available().
			DataInputStream dis = GameUtil.openDataInput(data);
			ids = new short[3][];
			offsets = new int[3][];
			for (int kind = 0; kind < 3; kind++) {
				// Sections are read back to back, so kind 0's last record must end exactly where
				// kind 1's count begins.
				int count = dis.readShort();
				ids[kind] = new short[count];
				offsets[kind] = new int[count];
				for (int i = 0; i < count; i++) {
					// The offset is taken before the record is parsed: kind 0's first record
					// starts at 2, just after its s16 count, and each later one starts where
					// readRecord stopped.
					offsets[kind][i] = data.length - dis.available();
					ids[kind][i] = readRecord(dis, kind).sortOrder;
				}
			}
		} catch (IOException e) {
			// On an IOException the error goes to GameUtil.showError and loading stops at that
			// point.
			GameUtil.showError("item.bin " + e);
		}
	}

	private static ItemData read(int kind, int offset) {
		try {
			DataInputStream dis = GameUtil.openDataInput(data);
			dis.skipBytes(offset);
			return readRecord(dis, kind);
		} catch (IOException e) {
			// A read failure gives null, the same answer as an unknown id.
			return null;
		}
	}

	private static ItemData readRecord(DataInputStream dis, int kind) throws IOException {
		ItemData it = new ItemData();
		// classId is not stored in the record; it comes from the section being read, which is how
		// discard and trade tell equipment from items.
		it.classId = (byte) kind;
		// The reads must follow the file layout exactly: reading one field with the wrong width
		// shifts every later field and the offset of every later record.
		it.sortOrder = dis.readShort();
		it.grade = dis.readByte();
		it.name = dis.readUTF();
		it.subtitle = dis.readUTF();
		it.element = dis.readByte();
		it.iconId = dis.readShort();
		it.buyPrice = dis.readShort();
		it.sellPrice = dis.readShort();
		it.rangeValue = dis.readByte();
		it.ownerId = dis.readByte();
		it.professionId = dis.readByte();
		// Only bits 0 to 10 of the s16 are used, each becoming one boolean.
		int flags = dis.readShort();
		it.visible = (flags & 1) != 0;
		it.isBoss = (flags & 2) != 0;
		it.isHidden = (flags & 4) != 0;
		it.canUse = (flags & 8) != 0;
		it.canEquip = (flags & 16) != 0;
		it.canSell = (flags & 32) != 0;
		it.canStack = (flags & 64) != 0;
		it.isPoisoned = (flags & 128) != 0;
		it.isParalyzed = (flags & 256) != 0;
		it.isSilenced = (flags & 512) != 0;
		it.isAsleep = (flags & 1024) != 0;
		it.attackPower = dis.readShort();
		it.defensePower = dis.readShort();
		it.hitRate = dis.readShort();
		it.dmgBonus = dis.readShort();
		it.dmgPenalty = dis.readShort();
		it.damageMin = dis.readShort();
		it.speedPower = dis.readShort();
		it.damageMax = dis.readShort();
		it.magicPower = dis.readShort();
		it.luckPower = dis.readShort();
		it.bonusLuck = dis.readByte();
		it.bonusSense = dis.readByte();
		it.bonusMagic = dis.readByte();
		it.bonusHp = dis.readByte();
		it.slotA = dis.readByte();
		it.targetCount = dis.readByte();
		it.slotB = dis.readByte();
		it.speedBase = dis.readShort();
		it.slotC = dis.readByte();
		it.magicBase = dis.readShort();
		it.slotD = dis.readByte();
		it.hitBase = dis.readShort();
		it.mpCost = dis.readShort();
		it.reviveAmount = dis.readShort();
		it.animId = dis.readByte();
		it.weightValue = dis.readByte();
		it.fadeMode = dis.readByte();
		it.critFlashMode = dis.readByte();
		it.barrierValue = dis.readShort();
		it.counterValue = dis.readShort();
		it.hasExtra = dis.readByte();
		it.hasTrait = dis.readByte();
		it.critRate = dis.readByte();
		it.bonusSpeed = dis.readByte();
		it.dropRate = dis.readByte();
		it.stealRate = dis.readByte();
		it.bonusPower = dis.readShort();
		it.costMode = dis.readByte();
		it.costType = dis.readByte();
		it.statusD = dis.readByte();
		it.timeLimit = dis.readShort();
		it.statusE = dis.readByte();
		it.waitTime = dis.readShort();
		it.statusF = dis.readByte();
		it.shieldValue = dis.readShort();
		return it;
	}
}
