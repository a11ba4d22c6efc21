/*
 * Builds the enemy side of a battle from an army id. load reads the army header and then one
 * EnemyUnit per listed unit id. prepare runs load and then gets each unit ready to fight.
 */
package unnamed;

/**
 * The enemy side of a battle. Army block id of /army.bin is the readHeader record (s16 stageId,
 * s16 count, s16 unitId[count]); each unit id is a block of /enemy.bin read by EnemyUnit.
 */
public class EnemyArmy extends Team {
	private int id;

	public EnemyArmy(int id) {
		this.id = id;
	}

	/**
	 * Reads the header and one EnemyUnit per unit id, so units holds exactly targetCount units.
	 * No sprites are loaded.
	 */
	public void load() {
		readHeader(GameUtil.openDataInput(GameUtil.loadBytesAt("/army.bin", id)));
		// units is sized from targetCount, which readHeader sets, so the header must be read
		// before this line.
		units = new BattleUnit[targetCount];

		for (int i = 0; i < targetCount; ++i) {
			final EnemyUnit unit = new EnemyUnit();
			unit.loadFromStream(GameUtil.openDataInput(GameUtil.loadBytesAt("/enemy.bin", targetIds[i])));
			units[i] = unit;
		}
	}

	/**
	 * Loads the army and leaves every unit with its stats built and hp and qi full. Each unit keeps
	 * the path read from its record and imageType 0 (image as is) for Battle.loadUnitSprites.
	 */
	@Override
	public void prepare() {
		load();

		for (int i = 0; i < units.length; ++i) {
			// Stats are built before resetForBattle fills hp and qi.
			units[i].reloadStats();
			units[i].resetForBattle();
		}
	}

	/**
	 * The enemy always plays with boost on, so this is not reached in a battle.
	 */
	@Override
	public BattleUnit findUnit(int actionMask) {
		return findAvailableUnit(actionMask);
	}
}
