/*
 * An enemy unit that adds two drop lists to the BattleUnit record and picks its own moves at
 * random. chooseAction decides between a skill and an attack, chooseSkill draws one of the skills
 * ItemDb reports as usable, and chooseItem never gives anything.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy unit. It always acts by itself: a random skill from its skill list or a normal attack.
 */
public class EnemyUnit extends BattleUnit {
	// Drops: equipment ids (ItemDb kind 0) and item ids (kind 1).
	public short[] dropEquipIds = new short[0];
	/**
	 * Both lists start empty, so a record that ends before them leaves no drops instead of null
	 * arrays.
	 */
	public short[] dropItemIds = new short[0];

	/**
	 * Record layout (block unitId of /enemy.bin): the BattleUnit record read by
	 * BattleUnit.loadFromStream, then s16 n + s16[n] equipment drop ids, then s16 m + s16[m] item
	 * drop ids. On an IOException the fields read so far are kept.
	 */
	@Override
	public void loadFromStream(DataInputStream dis) {
		super.loadFromStream(dis);
		try {
			// Each count comes before its ids, and a count of 0 gives an empty array.
			this.dropEquipIds = new short[dis.readShort()];
			for (int i = 0; i < this.dropEquipIds.length; i++)
				this.dropEquipIds[i] = dis.readShort();
			this.dropItemIds = new short[dis.readShort()];
			for (int i = 0; i < this.dropItemIds.length; i++)
				this.dropItemIds[i] = dis.readShort();
		} catch (IOException ignored) {
		}
	}

	/**
	 * 1 (skill) half of the time when a skill is available, otherwise 2 (attack). An enemy plays
	 * automatically whatever autoCombat says.
	 */
	@Override
	public int chooseAction(boolean autoCombat) {
		// A unit with no skills always attacks, and no random number is drawn.
		if (this.skillIds.length > 0 && GameUtil.randomInt(99) < 50)
			return 1;
		return 2;
	}

	/**
	 * A random skill among its usable ones, or null when there is none.
	 */
	@Override
	public ItemData chooseSkill(boolean autoCombat) {
		// Looks up skillIds as ItemDb kind 2 with the mask passed as is; a null result and an
		// empty one both lead to null.
		ItemData[] skills = ItemDb.getItemsFiltered(2, this.skillIds, 0x600000);
		if (skills != null && skills.length > 0)
			return skills[GameUtil.randomInt(skills.length - 1)];
		return null;
	}

	/**
	 * Enemies carry no items.
	 */
	@Override
	public ItemData chooseItem(boolean autoCombat) {
		return null;
	}
}
