package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * An enemy unit. It always acts by itself: a random skill from its skill list or a normal attack.
 */
public class EnemyUnit extends BattleUnit {
	// Drops: equipment ids (ItemDb kind 0) and item ids (kind 1).
	public short[] dropEquipIds = new short[0];
	public short[] dropItemIds = new short[0];

	public EnemyUnit() {
		aiControlled = true;
	}

	/**
	 * Record layout (block unitId of /enemy.bin): the BattleUnit record read by
	 * BattleUnit.loadFromStream, then s16 n + s16[n] equipment drop ids, then s16 m + s16[m] item
	 * drop ids. On an IOException the fields read so far are kept.
	 */
	@Override
	public void loadFromStream(DataInputStream dis) {
		super.loadFromStream(dis);
		try {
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
	 * Returns true whenever hp is at or below zero, and then marks the unit dead with state 4.
	 */
	@Override
	public boolean counterAttack(BattleUnit attacker) {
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
	 * 1 (skill) half of the time when a skill is available, otherwise 2 (attack). An enemy plays
	 * automatically whatever autoCombat says.
	 */
	@Override
	public int chooseAction(boolean autoCombat) {
		if (this.skillIds.length > 0 && GameUtil.randomInt(99) < 50)
			return 1;
		return 2;
	}

	/**
	 * A random skill among its usable ones, or null when there is none.
	 */
	@Override
	public ItemData chooseSkill(boolean autoCombat) {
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

	/**
	 * A dead unit always shows state 4. State 0 loops; state 5 (the approach) falls back to 0 on
	 * a sheet with no sixth action.
	 */
	@Override
	public void setAnimState(int state) {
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
}
