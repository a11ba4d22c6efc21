/*
 * Checks how an item's stats are packed two to a row into the static ItemData.skillNames table,
 * with the row count left in ItemData.skillRows. One item is a stored record and the other is
 * built by hand with every stat set. The game is started once for both tests, and each assertion
 * reads the shared static table right after the call that last filled it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stat lines of the item description box (ItemData.computeLayout / buildStatLines), which
 * GameUi.drawItemSlot draws row by row up to ItemData.skillRows.
 */
public class ItemLayoutTest {
    @BeforeClass
    public static void startGame() {
        GameHarness.start();    // the item records are read through the running MIDlet
    }

    @Test
    public void aHalfFilledLastRowIsCountedAndDrawn() {
        ItemData pendant = ItemDb.getItem(0, 206);    // 体力, 真气 and 会心, the last alone in its row
        pendant.computeLayout(92, 155);
        assertEquals(3, ItemData.skillRows);
        assertEquals("会心", ItemData.skillNames[2][0]);
        assertNull(ItemData.skillNames[2][1]);
    }

    @Test
    public void anItemWithEveryStatFillsItsRowsUpToTheLimit() {
        ItemData item = new ItemData();
        item.bonusLuck = item.bonusSense = item.bonusHp = 5;
        item.attackPower = item.defensePower = item.dmgBonus = item.dmgPenalty = item.damageMin = 10;
        item.hitRate = item.speedPower = item.damageMax = 10;
        item.magicPower = item.luckPower = 200;
        assertEquals(7, item.buildStatLines(10));     // four own rows, then 怒气 躲闪 | 会心 速度 | 抗性
        assertEquals("躲闪", ItemData.skillNames[4][1]);
        assertEquals("抗性", ItemData.skillNames[6][0]);
        // A limit of 2 returns 2 rows. The same static table is overwritten by this call, so row 1
        // now starts with 真气 rather than with the stats that filled it before.
        assertEquals(2, item.buildStatLines(2));
        assertEquals("真气", ItemData.skillNames[1][0]);
    }
}
