/*
 * Holds one battle side's units, places them on screen slots and runs that side's turns. setUp()
 * needs units already filled: it turns a percentage layout into slot pixels, maps slots to units,
 * positions each unit's sprites and averages their levels. playTurn() calls advance(), which keeps
 * picking a unit by status action and letting it takeTurn() until every phase runs dry, the battle
 * ends or either side has nothing left. Subclasses supply prepare() and findUnit(), and foeTeam
 * links each unit to the opposing side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Base for one side of a battle. slotMap maps each layout slot to an index in units, or to -1 when
 * the slot is empty.
 */
public abstract class Team {
	/**
	 * Most methods index this without a null check; only resetUnits() and removeCasualties()
	 * handle a null array.
	 */
	public BattleUnit[] units;

	public short stageId;

	public int turnCount;

	public boolean finished;

	public short[] targetIds;

	/**
	 * Set by readHeader() and overwritten with the unit count by resetUnits(); advance() stops as
	 * soon as it is 0.
	 */
	public short targetCount;

	public int actionCount;

	public short flags;

	public int baseTick;

	public int currentTick;

	public int averageLevel;

	public int[] slotMap;

	public short[] orderIndexes;

	/**
	 * Pixel x, y for each slot, computed in setUp() and copied onto the sprites by layoutUnits().
	 */
	public int[][] slotPositions;

	Team foeTeam;

	public Team() {
		turnCount = 0;
		actionCount = 0;
		baseTick = 0;
		// setUp() later replaces this with baseTick.
		currentTick = 1;
		averageLevel = 0;
	}

	public abstract void prepare();

	/**
	 * Runs a turn for this side only while the battle is unfinished, but turnCount still grows and
	 * true is returned either way.
	 */
	public boolean playTurn(final Team foe, final boolean allowFrenzy) {
		if (!finished) {
			// Every unit, alive or not, gets prepareTurn() before any of them acts.
			for (int i = 0; i < units.length; ++i) {
				units[i].prepareTurn();
			}

			advance(foe, allowFrenzy);
			Battle.currentInstance.finishTurn();
		}

		++turnCount;
		return true;
	}

	public abstract BattleUnit findUnit(int action);

	public void readHeader(final DataInputStream dis) {
		// A read error ends reading silently; fields read so far stay, and targetIds holds zeros
		// past the failure.
		try {
			stageId = dis.readShort();
			targetCount = dis.readShort();
			// A negative count from the stream throws NegativeArraySizeException, which the
			// IOException catch does not handle.
			targetIds = new short[targetCount];

			for (int i = 0; i < targetCount; ++i) {
				targetIds[i] = dis.readShort();
			}

		} catch (final IOException ex) {
		}
	}

	public void paint(final Graphics g) {
		for (int i = 0; i < units.length; ++i) {
			units[i].render(g);
		}
	}

	public BattleUnit[] findTargets(final int action, final BattleUnit attacker, final int count) {
		// Candidates keep array order; GameMenu.selectTargets() makes the final choice of count
		// units.
		final Vector v = new Vector(5);

		for (int i = 0; i < units.length; ++i) {
			if (units[i].canUseAction(action) && units[i] != attacker) {
				v.addElement(units[i]);
			}
		}

		final BattleUnit[] group = new BattleUnit[v.size()];
		v.copyInto(group);
		return GameMenu.selectTargets(attacker, group, count, true);
	}

	/**
	 * Slot i holds unit i while units last, and gets slotIndex i. Slots past the
	 * unit count stay -1.
	 */
	public void resetIndices() {
		for (int i = 0; i < slotMap.length; ++i) {
			slotMap[i] = -1;

			if (i < units.length) {
				// initFlag is cleared only for slots that receive a unit.
				units[i].initFlag = 0;
				slotMap[i] = i;
				units[i].slotIndex = i;
			}
		}

	}

	public void layoutUnits() {
		for (int i = 0; i < slotMap.length; ++i) {
			final int index = slotMap[i];

			if (index != -1) {
				final BattleUnit unit = units[index];
				// Each placed unit is relinked to this side and the foe and has its stats reloaded
				// before it is positioned.
				unit.ownTeam = this;
				unit.foeTeam = foeTeam;
				unit.setAnimState(0);
				unit.reloadStats();
				unit.sprite.x = slotPositions[i][0];
				unit.sprite.y = slotPositions[i][1];
				unit.posX = (short) unit.sprite.x;
				unit.posY = (short) unit.sprite.y;

				// This reads facingLeft before it is recomputed below, so the one-pixel lift for
				// slots 3 and up follows the previous facing.
				if (unit.facingLeft && i > 2) {
					unit.posY--;
				}

				// Units left of x = 180 face left. Units that do not face left get their marker
				// and effect sprites mirrored.
				unit.facingLeft = unit.posX < 180;
				// The marker sits 4 px left of the unit and height - 2 px above its foot point.
				unit.markerSprite.x = unit.posX - 4;
				unit.markerSprite.y = unit.posY - unit.height + 2;

				if (unit.hiddenFlag) {
					unit.sprite.mirrored = true;
				}

				if (!unit.facingLeft) {
					unit.markerSprite.mirrored = true;
					unit.effectSprite.mirrored = true;
				}
			}
		}
	}

	public int computeAverageLevel() {
		int sum = 0;

		for (int i = 0; i < units.length; ++i) {
			sum += units[i].level;
		}

		// This averages level. An empty units array makes the integer division throw
		// ArithmeticException.
		return sum / units.length;
	}

	public short countReady() {
		// Counts only alive units; advance() stops once the foe's count reaches 0.
		short count = 0;

		for (int i = 0; i < units.length; ++i) {
			if (units[i].alive) {
				++count;
			}
		}

		return count;
	}

	/**
	 * layout holds percentages scaled by 240/100, then offset by +70 on x and +120 on y. For
	 * example, {50, 25} gives x 190 and y 180, or 181 for an EnemyArmy slot past index 2.
	 */
	public void setUp(final int[][] layout, final Team target) {
		foeTeam = target;
		slotMap = new int[layout.length];
		slotPositions = new int[layout.length][2];

		for (int i = 0; i < slotMap.length; ++i) {
			slotMap[i] = -1;
			slotPositions[i][0] = (layout[i][0] * 240) / 100 + 60 + 10;
			if (this instanceof EnemyArmy && i > 2) {
				slotPositions[i][1] = (layout[i][1] * 240) / 100 + 120 + 1;
			} else {
				slotPositions[i][1] = (layout[i][1] * 240) / 100 + 120;
			}
		}

		// The order is required: resetIndices needs slotMap allocated above, and layoutUnits needs
		// slotMap filled by resetIndices.
		currentTick = baseTick;
		resetIndices();
		finished = false;
		actionCount = 0;
		turnCount = 0;
		layoutUnits();
		averageLevel = computeAverageLevel();
	}

	/**
	 * Unlinks each unit, disposes its sprites and nulls units. After this, paint and the target
	 * searches would throw NullPointerException, while resetUnits falls back to the pool.
	 */
	public void dispose() {
		for (int i = 0; i < units.length; ++i) {
			units[i].ownTeam = null;
			units[i].foeTeam = null;
			units[i].sprite.dispose();
			units[i].effectSprite.dispose();
			units[i].markerSprite.dispose();
			units[i].statusSprite.dispose();
			units[i].sprite = null;
			units[i].effectSprite = null;
			units[i].markerSprite = null;
			units[i].statusSprite = null;
			units[i] = null;
		}

		units = null;
		foeTeam = null;
	}

	/**
	 * With units null, every pooled unit is reset instead. Otherwise targetCount becomes the unit
	 * count, replacing the value read by readHeader.
	 */
	public void resetUnits() {
		if (units == null) {
			for (int i = 0; i < GameData.playerTeam.memberCount; ++i) {
				GameData.playerTeam.members[i].resetForBattle();
			}
		} else {
			for (int i = 0; i < units.length; ++i) {
				units[i].resetForBattle();
				units[i].effectSprite.setActive(false);
				units[i].statusSprite.setActive(false);
			}

			targetCount = (short) units.length;
		}

	}

	public void removeCasualties() {
		if (units != null) {
			for (int i = 0; i < units.length; ++i) {
				if (units[i].alive) {
					// Every living unit loses 999999999 hp and then gets checkDeath with no
					// attacker.
					units[i].changeHp(-999999999);
					units[i].checkDeath(null);
				}
			}
		}

	}

	/**
	 * Returns one consecutive run of eligible units from a random start, not independent picks.
	 * With 5 eligible and count 2, the run starts at randomRange(0, 3). If nothing qualifies, the
	 * result is empty.
	 */
	public BattleUnit[] pickRandomTargets(final int action, final BattleUnit excluded, final int count) {
		final Vector v = new Vector();

		for (int i = 0; i < units.length; ++i) {
			if (units[i] != excluded && units[i].canUseAction(action)) {
				v.addElement(units[i]);
			}
		}

		final int targetCount = Math.min(count, v.size());
		// With nothing eligible, targetCount is 0, the range is 0..0 and the loop below adds
		// nothing.
		final int offset = GameUtil.randomRange(0, v.size() - targetCount);
		final BattleUnit[] out = new BattleUnit[targetCount];

		for (int i = 0; i < targetCount; ++i) {
			out[i] = (BattleUnit) v.elementAt(offset + i);
		}

		return out;
	}

	/**
	 * Phases follow status order 22, 18, 2. Units act one at a time until none is found, then the
	 * next phase starts with boost forced on, so later phases always use findAvailableUnit.
	 */
	public void advance(final Team foe, boolean boost) {
		final int[] statusOrder = {
				22, 18, 2
		};
		boolean done = false;
		int phase = 0;

		// Ends when done is set or after all three phases have found no unit.
		while (!done && phase < statusOrder.length) {
			BattleUnit unit;

			// findUnit() is the subclass's choice, while findAvailableUnit() takes the first unit
			// without readyFlag.
			if (boost) {
				unit = findAvailableUnit(statusOrder[phase]);
			} else {
				unit = findUnit(statusOrder[phase]);
			}

			if (unit != null) {
				{
					Battle.panCameraToUnit(unit, 16);
					unit.marked = false;
					// Shifts the unit 4 px along x by its facing for the turn; the shift after
					// takeTurn undoes it.
					if (unit.facingLeft) {
						unit.setPosition(unit.sprite.x + 4, unit.sprite.y);
					} else {
						unit.setPosition(unit.sprite.x - 4, unit.sprite.y);
					}

					GameMenu.setPhase(2);
					final int result = unit.takeTurn(boost);
					if (unit.facingLeft) {
						unit.setPosition(unit.sprite.x - 4, unit.sprite.y);
					} else {
						unit.setPosition(unit.sprite.x + 4, unit.sprite.y);
					}

					GameMenu.setPhase(1);
					// A finished battle ends the loop unless battleFlags bit 0x4 is set; a
					// takeTurn result of 2 always ends it.
					done = finished && (Battle.battleFlags & 0x4) == 0;
					if (2 == result) {
						done = true;
					}
				}
			} else {
				// A phase ends only when no unit is found, so one phase can run many turns before
				// the next status in the order.
				++phase;
				boost = true;
			}

			// The loop also stops once this side has no targets or the foe has no living unit.
			if (targetCount != 0 && foe.countReady() != 0) {
			} else {
				done = true;
			}
		}

	}

	/**
	 * Returns the first unit in array order that has no readyFlag and can use the action, or null.
	 */
	public BattleUnit findAvailableUnit(final int action) {
		for (int i = 0; i < units.length; ++i) {
			if (!units[i].readyFlag && units[i].canUseAction(action)) {
				return units[i];
			}
		}

		return null;
	}
}
