/*
 * Models a player-controlled battle unit: it reads fixed per-hero data from a stream, grows stats
 * by level, manages six equipment slots and a learned-skill list, and saves or restores progress.
 * loadBaseStats adds saved base bonuses, each equipped item and each passive skill on top of the
 * base class values. equipItem, unequipSlot and gainExp change slots, skills or level and then
 * call reloadStats. The last equipment slot holds a set bonus item that updateSetBonus recomputes
 * from the other pieces. Several methods return per-stat deltas by taking statsSnapshot before and
 * after a change, and canUseItem leaves its refusal reason in statusMessage for callers to show.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Hero
  extends BattleUnit
{
  public static final int STATUS_NONE = 0;
  public static final int STATUS_MAX = 7;
  /**
   * Written and read as the last field of the save record; a loaded save restores it.
   */
  boolean skipTurn;
  /**
   * Read from the stream as a short but cast to byte, so only its low 8 bits are kept; canUseItem
   * compares it with an item's 1-based professionId.
   */
  private short profession;
  public int extraValue;
  /**
   * Per-level growth amounts read by loadFromStream and added, times the level count, to the
   * loaded bases in applyLevelGrowth.
   */
  private short growthStrength;
  private short growthAgility;
  private short growthVitality;
  private short growthIntellect;
  private short growthSpirit;
  private short growthLuck;
  private short growthDefense;
  private short growthResist;
  /**
   * Six entries after loadFromStream, each an item id or -1 for empty; the last entry is
   * overwritten by updateSetBonus with the set bonus item.
   */
  private short[] equipSlots;
  /**
   * Saved bonuses that loadBaseStats adds to the totals: baseStrength to maxHp, baseAgility2 to
   * maxQi, baseVitality to maxRage, and so on.
   */
  public short baseStrength = 0;
  public short baseAgility2 = 0;
  public short baseVitality = 0;
  public short baseIntellect = 0;
  public short baseSpirit = 0;
  public short baseLuck2 = 0;
  public short baseDefense2 = 0;
  public short baseResist = 0;
  public short baseSpecial = 0;
  /**
   * Cleared to 0 by resetForBattle.
   */
  public int actionCount = 0;
  /**
   * Last command chosen; it starts at 2 and is passed back to the menu as the default for the next
   * choice.
   */
  int targetMode = 2;

  /**
   * Builds the list from the team inventory: an id qualifies when its type is in itemTypes, it
   * passes the grade/boss test (always passed when includeAll is true), and ItemRules does not
   * block it. Each returned item's level is set to the owned count, so callers read quantity from
   * that field.
   */
  public static ItemData[] getMatchingItems(int[] itemTypes, boolean includeAll)
  {
    Vector matches = new Vector();
    for (int i = 0; i < GameData.playerTeam.itemIds.length; i++) {
      if (GameUtil.containsInt(ItemDb.getItemType(1, GameData.playerTeam.itemIds[i]), itemTypes))
      {
        ItemData item = ItemDb.getItem(1, GameData.playerTeam.itemIds[i]);
        if (((includeAll) || ((item.grade != 0) && (item.grade != 2)) || (!item.isBoss)) && 
          (!ItemRules.isBlocked(item)))
        {
          item.level = GameData.playerTeam.itemCounts[i];
          matches.addElement(item);
        }
      }
    }
    return ItemDb.toItemArray(matches);
  }

  /**
   * Each stat gets a flat amount plus a percent of the hero's loaded base. Example: attackPower
   * 15, bonusLuck 10, loadedMaxHpBase 200 gives maxHp +15 +20. Integer division drops fractions.
   */
  private void addItemBonuses(ItemData item) {
    maxHp += item.attackPower + item.bonusLuck * loadedMaxHpBase / 100;
    maxQi += item.defensePower + item.bonusSense * loadedMaxQiBase / 100;
    maxRage += item.hitRate;
    baseAgility += item.dmgBonus + item.bonusMagic * loadedAgilityBase / 100;
    baseLuck += item.dmgPenalty + item.bonusMagic * loadedLuckBase / 100;
    basePower += item.damageMin + item.bonusHp * loadedPowerBase / 100;
    baseDodgeChance += item.magicPower;
    baseDefense += item.speedPower;
    baseHitChance += item.luckPower;
  }

  /**
   * Each level band from 10 to 59 produces its message once, guarded by a flag in levelUpShown
   * that is set when the message is returned. Example: level 25 with levelUpShown[1] == 0 returns
   * levelUpValues[1] as text and sets the flag; a second call returns "". Levels below 10 or from
   * 60 up always give "".
   */
  public static String levelUpWarning(int level) { String message = "";

    System.out.println("level == " + level);
    if ((level >= 10) && (level < 20) && (GameData.levelUpShown[0] == 0))
    {
      message = "" + GameData.levelUpValues[0];
      System.out.println(GameData.levelUpValues[0] + "levelUpwarn调用了！！！");
      System.out.println("=====" + message);
      GameData.levelUpShown[0] = 1;
    }
    else if ((level >= 20) && (level < 30) && (GameData.levelUpShown[1] == 0)) {
      message = "" + GameData.levelUpValues[1];
      GameData.levelUpShown[1] = 1;
    }
    else if ((level >= 30) && (level < 40) && (GameData.levelUpShown[2] == 0)) {
      message = "" + GameData.levelUpValues[2];
      GameData.levelUpShown[2] = 1;
    }
    else if ((level >= 40) && (level < 50) && (GameData.levelUpShown[3] == 0)) {
      message = "" + GameData.levelUpValues[3];
      GameData.levelUpShown[3] = 1;
    }
    else if ((level >= 50) && (level < 60) && (GameData.levelUpShown[4] == 0)) {
      message = "" + GameData.levelUpValues[4];
      GameData.levelUpShown[4] = 1;
    }

    return message;
  }

  /**
   * Returns the first and last skill id of the tier group containing skillId, and the group's
   * size; ids 80 to 91 each form a group of one, and ids outside 0 to 91 leave the array all
   * zeros.
   */
  public static int[] skillRange(int skillId)
  {
    int[] range = new int[3];
    if ((skillId >= 0) && (skillId <= 4))
    {
      range[0] = 0;
      range[1] = 4;
      // The third entry is the inclusive size, e.g. ids 0 to 4 give 5.
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 5) && (skillId <= 6))
    {
      range[0] = 5;
      range[1] = 6;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 7) && (skillId <= 13))
    {
      range[0] = 7;
      range[1] = 13;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 14) && (skillId <= 18))
    {
      range[0] = 14;
      range[1] = 18;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 19) && (skillId <= 23))
    {
      range[0] = 19;
      range[1] = 23;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 24) && (skillId <= 27))
    {
      range[0] = 24;
      range[1] = 27;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 28) && (skillId <= 34))
    {
      range[0] = 28;
      range[1] = 34;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 35) && (skillId <= 39))
    {
      range[0] = 35;
      range[1] = 39;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 40) && (skillId <= 44))
    {
      range[0] = 40;
      range[1] = 44;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 45) && (skillId <= 49))
    {
      range[0] = 45;
      range[1] = 49;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 50) && (skillId <= 55))
    {
      range[0] = 50;
      range[1] = 55;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 56) && (skillId <= 61))
    {
      range[0] = 56;
      range[1] = 61;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 62) && (skillId <= 67))
    {
      range[0] = 62;
      range[1] = 67;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 68) && (skillId <= 74))
    {
      range[0] = 68;
      range[1] = 74;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 75) && (skillId <= 79))
    {
      range[0] = 75;
      range[1] = 79;
      range[2] = (range[1] - range[0] + 1);
    }
    else if ((skillId >= 80) && (skillId <= 91))
    {
      range[0] = skillId;
      range[1] = skillId;
      range[2] = (range[1] - range[0] + 1);
    }

    return range;
  }

  @Override
  public void loadFromStream(DataInputStream stream)
  {
    // The base class reads its part of the stream first and sets typeId, which is used below to
    // index baseDefenses.
    super.loadFromStream(stream);
    try {
      // Fields are read in a fixed order, and the unnamed readShort calls only move the stream
      // past values this class does not keep, so removing one would shift every later field. An
      // IOException ends reading quietly, leaving later fields at their prior values.
      loadedMaxQiBase = stream.readShort();
      loadedMaxRageBase = stream.readShort();
      this.profession = (byte) stream.readShort();
      stream.readShort();
      this.loadedBaseDefenseBase = GameData.baseDefenses[typeId];
      this.growthAgility = stream.readShort();
      stream.readShort();
      this.growthIntellect = stream.readShort();
      this.growthSpirit = stream.readShort();
      this.growthLuck = stream.readShort();
      this.growthDefense = stream.readShort();
      this.growthResist = stream.readShort();
      this.growthStrength = stream.readShort();
      // A count-prefixed list that is skipped entry by entry.
      short count = stream.readShort();
      for (int n = 0; n < count; n++) {
        stream.readShort();
      }
      // Every slot starts empty (-1); a save loaded later through readSaveData replaces the array.
      this.equipSlots = new short[6];
      for (int n = 0; n < this.equipSlots.length; n++) {
        this.equipSlots[n] = -1;
      }
      short[] zeros = new short[this.equipSlots.length];
      for (int n = 0; n < zeros.length; n++) {
        zeros[n] = 0;
      }
      // Another count-prefixed list; it is read to advance the stream, then the trailing UTF
      // string is consumed.
      int[] values = new int[stream.readShort()];
      for (int n = 0; n < values.length; n++) {
        values[n] = stream.readShort();
      }

      stream.readUTF();
    }
    catch (IOException ex)
    {
    }
  }

  @Override
  public int chooseAction(boolean random)
  {
    Tracer.trace(name);
    // In random mode the result is mode 2 whichever way the roll falls; otherwise the menu picks,
    // starting from the previous mode.
    if (random) {
      if (GameUtil.randomInt(99) < 50)
        this.targetMode = 2;
      else
        this.targetMode = 2;
    }
    else {
      this.targetMode = GameMenu.chooseCommand(this, this.targetMode);
    }
    return this.targetMode;
  }

  @Override
  public ItemData chooseSkill(boolean random)
  {
    // Filters the hero's own skill ids with the given mask; in random mode a random entry is
    // returned, or null when the list is empty or null.
    ItemData[] skills = ItemDb.getItemsFiltered(2, this.skillIds, 0x600000);
    if (random) {
      if (skills != null && skills.length > 0)
        return skills[GameUtil.randomInt(skills.length - 1)];
      return null;
    }

    return GameMenu.selectItemForRole(skills, this);
  }

  @Override
  public ItemData chooseItem(boolean random)
  {
    // Candidates are inventory items of types 0 and 2, with includeAll true so the grade/boss test
    // is passed; random mode returns null when none exist.
    ItemData[] items = getMatchingItems(new int[] { 0, 2 }, true);
    if (random) {
      if (items.length > 0)
        return items[GameUtil.randomRange(0, items.length - 1)];
      return null;
    }

    return GameMenu.chooseBattleItem(items, this);
  }

  /**
   * Looks the id up as an equipment item and really equips it through equipItem, returning the
   * stat change or null when the hero cannot use it.
   */
  public int[] getEquipStatsDelta(int slot, int itemId)
  {
    return equipItem(slot, ItemDb.getItem(0, itemId));
  }

  /**
   * Returns false and sets statusMessage on refusal. Equipment (classId 0) is checked for owner
   * and profession; a grade 1 skill book (classId 1) carries the skill id in mpCost and is checked
   * for owner, level, already known, downgrade and prerequisite. Every item then passes the alive
   * and level checks unless refused earlier.
   */
  public boolean canUseItem(ItemData item, boolean ignoreLevel)
  {
    boolean usable = false;

    if (!super.canAfford(item)) {
      usable = false;
    }
    else {
      byte category = item.classId;

      if (category == 0) {
        // ownerId and professionId are 1-based; 0 means no restriction. ownerId is compared with
        // typeId, professionId with profession.
        if ((item.ownerId != 0) && (item.ownerId - 1 != this.typeId)) {
          this.statusMessage = ("此装备为" + GameData.heroes[(item.ownerId - 1)].name + "专用");
          return false;
        }

        if ((item.professionId != 0) && (this.profession != item.professionId - 1)) {
          this.statusMessage = "不能使用";
          return false;
        }
      } else if ((category == 1) && 
        (item.grade == 1)) {
        ItemData skill = ItemDb.getItem(2, item.mpCost);

        if ((item.ownerId != 0) && (item.ownerId - 1 != this.typeId)) {
          this.statusMessage = ("此技能书为" + GameData.heroes[(item.ownerId - 1)].name + "专用");
          return false;
        }
        if (item.rangeValue > this.level) {
          this.statusMessage = "使用级别不够";
          return false;
        }

        if (GameUtil.containsShort(item.mpCost, this.skillIds)) {
          this.statusMessage = "已领悟此技能";
          return false;
        }

        // Downgrade rule: if any higher id in the same group is already known, learning is
        // refused. Example: book for skill 9 in group 7 to 13 gives offset 2, so ids 10 to 13 are
        // checked.
        int[] range = skillRange(item.mpCost);
        int rangeStart = range[0];
        int offset = item.mpCost - rangeStart;
        for (int n = offset + 1; n < range[2]; n++) {
          if (GameUtil.containsShort((short)(rangeStart + n), this.skillIds)) {
            this.statusMessage = "不可降级学习";
            return false;
          }
        }

        // A book above the first of its group needs the skill's prerequisite id, held in
        // reviveAmount, to be known.
        if ((offset > 0) && (!GameUtil.containsShort(skill.reviveAmount, this.skillIds))) {
          this.statusMessage = "请学习上级技能";
          return false;
        }
      }

      // A dead hero may only use items with isHidden set; ignoreLevel skips the level check, which
      // getEquippableItems uses to list items not yet usable.
      if ((!this.alive) && (!item.isHidden)) {
        this.statusMessage = "角色已经死亡";
        usable = false;
      } else if ((ignoreLevel) || (this.level >= item.rangeValue)) {
        usable = true;
      }
      else {
        this.statusMessage = "使用级别不够";
        usable = false;
      }
    }

    return usable;
  }

  /**
   * Returns null without change when the item is unusable; a null item empties the slot. The
   * previous id is passed to removeItem and the new id to addItem on the team inventory, then
   * updateSetBonus runs before reloadStats so the bonus slot is counted in the new totals.
   */
  public int[] equipItem(int slot, ItemData item) {
    int[] result;
    if ((item != null) && (!canAfford(item)))
      result = null;
    else {
      int[] before = statsSnapshot();
      short previous = this.equipSlots[slot];
      if (previous > -1) {
        GameData.playerTeam.removeItem(previous, 1);
      }
      if (item == null)
        this.equipSlots[slot] = -1;
      else {
        this.equipSlots[slot] = item.sortOrder;//添加装备

        GameData.playerTeam.addItem(item.sortOrder, 1);
      }

      updateSetBonus();
      reloadStats();
      result = statsSnapshot();
      // Turns the new snapshot into a per-stat delta against the stats before the change.
      for (int i = 0; i < before.length; i++)
        result[i] -= before[i];
    }

    return result;
  }
  /**
   * Returns first minus second per stat; a null item counts as all zeros. The indices follow the
   * same stats as statsSnapshot.
   */
  public int[] compareStats(ItemData first, ItemData second) {
    int[] secondStats = new int[7];
    int[] diff = new int[7];
    int[] firstStats = new int[7];
    if (first != null) {
      firstStats[0] = first.dmgBonus;
      firstStats[1] = first.dmgPenalty;
      firstStats[2] = first.attackPower;
      firstStats[3] = first.defensePower;
      firstStats[4] = first.damageMin;
      firstStats[5] = first.magicPower;
      firstStats[6] = first.luckPower;
    }
    if (second != null) {
      secondStats[0] = second.dmgBonus;
      secondStats[1] = second.dmgPenalty;
      secondStats[2] = second.attackPower;
      secondStats[3] = second.defensePower;
      secondStats[4] = second.damageMin;
      secondStats[5] = second.magicPower;
      secondStats[6] = second.luckPower;
    }

    for (int i = 0; i < firstStats.length; i++) {
      diff[i] = (firstStats[i] - secondStats[i]);
    }
    return diff;
  }

  @Override
  public boolean applyItem(ItemData item)
  {
    boolean result;
    // Only grade 1 items are skill books here: they learn skill mpCost; all others go to the base
    // class. A refused book shows statusMessage and returns without reloading stats.
    if (item.grade != 1) {
      result = super.applyItem(item);
    }
    else
    {
      if (canAfford(item)) {
        result = learnSkill(item.mpCost);
      }
      else {
        GameMenu.showMessageDefault(this.statusMessage);
        return false;
      }
    }
    reloadStats();
    return result;
  }

  public void writeSaveData(DataOutputStream out)
  {
    try
    {
      // Record layout: slot count byte, slot ids, skill count byte, skill ids, level byte, exp
      // int, eight base shorts, loadedMaxHpBase, hp, qi, rage, skipTurn. readSaveData reads the same
      // order, so both must change together.
      out.writeByte(this.equipSlots.length);
      for (int i = 0; i < this.equipSlots.length; i++) {
        out.writeShort(this.equipSlots[i]);
      }
      out.writeByte(this.skillIds.length);
      for (int i = 0; i < this.skillIds.length; i++) {
        out.writeShort(this.skillIds[i]);
      }
      // Level is written as one byte, and readSaveData reads it back as a signed byte.
      out.writeByte(this.level);
      out.writeInt(this.exp);
      out.writeShort(this.baseIntellect);
      out.writeShort(this.baseSpirit);
      out.writeShort(this.baseLuck2);
      out.writeShort(this.baseResist);
      out.writeShort(this.baseDefense2);
      out.writeShort(this.baseStrength);
      out.writeShort(this.baseAgility2);
      out.writeShort(this.baseVitality);
      out.writeShort(this.loadedMaxHpBase);
      out.writeShort(this.hp);
      out.writeShort(this.qi);
      out.writeShort(this.rage);
      out.writeBoolean(this.skipTurn);
    }
    catch (IOException ex)
    {
    }
  }

  /**
   * Applies the item for real and returns the change in each statsSnapshot entry.
   */
  public int[] useItemDelta(ItemData item) {
    int[] before = statsSnapshot();
    applyItem(item);
    int[] after = statsSnapshot();
    for (int i = 0; i < before.length; i++) {
      after[i] -= before[i];
    }
    return after;
  }

  /**
   * Growth is applied before the level moves; a zero count does nothing, and a negative count
   * removes growth.
   */
  public void addLevels(int levels) {
    if (levels != 0) {
      applyLevelGrowth(levels);
      this.level = ((short)(this.level + levels));
    }
  }

  /**
   * Growth is per level and multiplied by the level count. Example: growthStrength 12 over 3
   * levels adds 36 to loadedMaxHpBase. A negative count subtracts growth.
   */
  public void applyLevelGrowth(int levels) {
    // Each growth field feeds one loaded base: strength to max HP, agility to max qi, vitality to
    // max rage, then intellect, spirit, luck, defense and resist to agility, luck, power, dodge
    // and hit.
    this.loadedMaxHpBase += this.growthStrength * levels;
    this.loadedMaxQiBase += this.growthAgility * levels;
    this.loadedMaxRageBase += this.growthVitality * levels;
    this.loadedAgilityBase += this.growthIntellect * levels;
    this.loadedLuckBase += this.growthSpirit * levels;
    this.loadedPowerBase += this.growthLuck * levels;
    this.loadedDodgeBase += this.growthDefense * levels;
    this.loadedHitBase += this.growthResist * levels;
  }

  @Override
  public void setAnimState(int state)
  {
    // Integer division decides the threshold: maxHp 300 gives 100, so hp 99 plays animation 3
    // instead of the idle state 0.
    if (state == 0 && this.alive && this.hp < this.maxHp / 3) {
      this.sprite.play(3, true, false, true, false, this.sprite.x, this.sprite.y);
      this.effectCounter = this.sprite.effectFrame;
    }
    else
      super.setAnimState(state);
  }

  /**
   * If the new skill's prerequisite id (reviveAmount) is already known, that entry is replaced in
   * place as an upgrade; otherwise the id is appended. Example: knowing 7 and learning 8 whose
   * prerequisite is 7 turns 7 into 8. Returns false with a message when the id is already known.
   */
  public boolean learnSkill(int skillId) {
    boolean learned = false;
    ItemData skill = ItemDb.getItem(2, skillId);
    if (!GameUtil.containsShort((short)skillId, this.skillIds)) {
      for (int i = 0; i < this.skillIds.length; i++) {
        if (this.skillIds[i] == skill.reviveAmount) {
          this.statusMessage = (skill.name + "等级提升");
          this.skillIds[i] = ((short)skillId);
          return true;
        }
      }

      this.statusMessage = ("习得" + skill.name);
      short[] expanded = new short[this.skillIds.length + 1];
      GameUtil.arraycopy(this.skillIds, 0, expanded, 0, this.skillIds.length);
      expanded[this.skillIds.length] = ((short)skillId);
      this.skillIds = expanded;
      learned = true;
    }
    else {
      this.statusMessage = ("已经领悟" + skill.name);
    }
    return learned;
  }

  public boolean forgetSkill(int skillId) {
    boolean removed = false;
    // Entries after the removed id move down one place, so the remaining order is kept.
    if (GameUtil.containsShort(skillId, this.skillIds)) {
      short[] shrunk = new short[this.skillIds.length - 1];

      boolean found = false;
      for (int i = 0; i < this.skillIds.length; i++) {
        if (this.skillIds[i] == skillId)
          found = true;
        else if (found)
          shrunk[(i - 1)] = this.skillIds[i];
        else
          shrunk[i] = this.skillIds[i];
      }

      this.skillIds = shrunk;
      removed = true;
    }
    return removed;
  }

  public ItemData getEquippedItem(int slot) {
    // Negative slot values mean empty and yield null.
    return this.equipSlots[slot] < 0 ? null : ItemDb.getItem(0, this.equipSlots[slot]);
  }

  public ItemData[] getEquippableItems(int slot) {
    // Offers inventory items for this slot other than the one already in it, checked with the
    // level requirement ignored.
    ItemData[] candidates = GameData.playerTeam.getEquipsBySlots(new int[] { slot });
    Vector usable = new Vector();

    ItemData equipped = getEquippedItem(slot);
    for (int k = 0; k < candidates.length; k++) {
      if (((equipped == null) || (equipped.sortOrder != candidates[k].sortOrder)) && 
        (canUseItem(candidates[k], true))) {
        usable.addElement(candidates[k]);
      }
    }

    return ItemDb.toItemArray(usable);
  }

  /**
   * Empties the slot and passes the old id to removeItem. The second reloadStats picks up the
   * bonus slot that updateSetBonus may have changed, and the returned array is the per-stat
   * change.
   */
  public int[] unequipSlot(int slot) {
    int[] before = statsSnapshot();
    short itemId = this.equipSlots[slot];
    this.equipSlots[slot] = -1;
    if (itemId > -1) {
      GameData.playerTeam.removeItem(itemId, 1);
    }
    reloadStats();
    updateSetBonus();
    reloadStats();
    int[] after = statsSnapshot();
    for (int i = 0; i < before.length; i++) {
      after[i] -= before[i];
    }
    return after;
  }

  /**
   * Compares without equipping: the slot is item.grade, and an empty slot is compared with a fresh
   * ItemData. All seven entries of the snapshot are overwritten with field differences in
   * statsSnapshot order. Returns null when the hero cannot use the item.
   */
  public int[] previewEquipDelta(ItemData item) {
    int[] result;
    if (!canAfford(item)) {
      result = null;
    }
    else {
      result = statsSnapshot();
      ItemData current = getEquippedItem(item.grade);
      if (current == null) {
        current = new ItemData();
      }
      result[0] = (item.dmgBonus - current.dmgBonus);
      result[1] = (item.dmgPenalty - current.dmgPenalty);
      result[2] = (item.attackPower - current.attackPower);
      result[3] = (item.defensePower - current.defensePower);
      result[4] = (item.damageMin - current.damageMin);
      result[5] = (item.magicPower - current.magicPower);
      result[6] = (item.luckPower - current.luckPower);
    }
    return result;
  }

  public int[] previewSlotDelta(ItemData item)
  {
    // Goes through equipItem, so the item is actually placed in slot item.grade and the inventory
    // calls run.
    return equipItem(item.grade, item);
  }

  @Override
  public boolean canAfford(ItemData item)
  {
    // Routes base class affordability checks through the hero's full usage rules, level included.
    return canUseItem(item, false);
  }

  public void gainExp(int exp, boolean pauseAfter)
  {
    // Dead heroes and heroes at or past the last table index gain nothing.
    if (!this.alive) {
      return;
    }
    if (this.level >= GameData.expTable.length - 1)
    {
      return;
    }
    this.exp += exp;
    StringBuffer messages = new StringBuffer();
    int[] statsBefore = statsSnapshot();
    short oldLevel = this.level;
    // exp counts within the current level; expTable[level] is the cost of the
    // next level. Example: level 3 with 80 exp, expTable[3] = 100, gaining 50 gives level 4 with
    // 30 exp left.
    while (this.exp >= GameData.expTable[this.level])
    {
      if (this.level >= GameData.levelCap) {
        // At the cap, GameData.purchase(9) is called; if levelCap then exceeds the level the loop
        // tries again, otherwise a toast is shown and levelling stops with the surplus exp kept.
        GameData.purchase(9);
        if (this.level < GameData.levelCap) {
          continue;
        }
        GameMenu.showToast("等级限制无法升级", 0);
        break;
      }

      this.exp -= GameData.expTable[this.level];
      this.level = ((short)(this.level + 1));
      // Reaching the final table index pins exp to the last table value and leaves the loop.
      if (this.level >= GameData.expTable.length - 1) {
        this.exp = GameData.expTable[(GameData.expTable.length - 1)];
        break;
      }

      applyLevelGrowth(1);
      reloadStats();
      resetForBattle();

      // A skill may be granted per level from learnSkillTable; each resulting message is appended
      // with '|' as separator for the summary dialog.
      short skillId = GameData.learnSkillTable[this.typeId][this.level];
      if (skillId != -1) {
        learnSkill(skillId);
        messages.append(this.statusMessage);
        messages.append('|');
      }
    }
    if (this.level > oldLevel) {
      GameMenu.showScrollConfirm(this.name + "升级了", oldLevel + "级->" + this.level + "级|" + messages.toString(), true);
      if (pauseAfter) {
        GameMenu.waitFrames(1);
      }
      // The shown delta covers all levels gained in this call, measured against the snapshot taken
      // before the loop.
      int[] delta = statsSnapshot();
      for (int i = 0; i < delta.length; i++) {
        delta[i] -= statsBefore[i];
      }

      GameMenu.applyStatDelta(this, delta, true, false);
    }

    // Only the hero with typeId 0 triggers the level band messages.
    if (this.typeId == 0) {
      String warning = levelUpWarning(this.level);
      if (!warning.equals("")) {
        GameMenu.showToast(warning, 5);
      }
    }
    if (pauseAfter)
      GameMenu.waitFrames(1);
  }

  public void readSaveData(DataInputStream in)
  {
    try {
      // Mirrors writeSaveData field by field. An IOException stops reading quietly, leaving later
      // fields as they were.
      this.equipSlots = new short[in.readByte()];
      for (int i = 0; i < this.equipSlots.length; i++) {
        this.equipSlots[i] = in.readShort();
      }
      this.skillIds = new short[in.readByte()];
      for (int i = 0; i < this.skillIds.length; i++) {
        this.skillIds[i] = in.readShort();
      }
      this.level = ((short)in.readByte());
      // Growth for every level above baseLevel is reapplied to the loaded bases, then
      // loadedMaxHpBase is overwritten by its saved value.
      applyLevelGrowth(this.level - this.baseLevel);
      this.exp = in.readInt();
      this.baseIntellect = in.readShort();
      this.baseSpirit = in.readShort();
      this.baseLuck2 = in.readShort();
      this.baseResist = in.readShort();
      this.baseDefense2 = in.readShort();
      this.baseStrength = in.readShort();
      this.baseAgility2 = in.readShort();
      this.baseVitality = in.readShort();
      this.loadedMaxHpBase = in.readShort();
      // Stats are rebuilt and reset before hp, qi and rage are read, so the saved values replace
      // the reset ones; hp of 0 or less marks the hero dead.
      reloadStats();
      resetForBattle();
      this.hp = in.readShort();
      this.qi = in.readShort();
      this.rage = in.readShort();
      if (this.hp <= 0) {
        this.hp = 0;
        this.alive = false;
      }
      this.skipTurn = in.readBoolean();
    }
    catch (IOException ex)
    {
    }
  }

  public String getExpText() {
    // Shows "--/--" when there is no next-level cost, i.e. the level is past the table.
    return getExpNeeded() > 0 ? this.exp + "/" + getExpNeeded() : "--/--";
  }

  public int getExpNeeded() {
    // expTable[level] is the exp needed within the current level; 0 beyond the table.
    return this.level < GameData.expTable.length ? GameData.expTable[this.level] : 0;
  }

  public int getProfession() {
    return this.profession;
  }

  @Override
  public void loadBaseStats()
  {
    super.loadBaseStats();
    // After the base class totals, the saved base bonuses are added, then each filled equipment
    // slot (the set bonus slot included), then each learned skill whose type is 2.
    this.maxHp += this.baseStrength;
    this.maxQi += this.baseAgility2;
    this.maxRage += this.baseVitality;
    this.baseAgility += this.baseIntellect;
    this.baseLuck += this.baseSpirit;
    this.basePower += this.baseLuck2;
    this.baseDodgeChance += this.baseDefense2;
    this.baseHitChance += this.baseResist;
    this.baseDefense += this.baseSpecial;

    for (int i = 0; i < this.equipSlots.length; i++) {
      if (this.equipSlots[i] > -1) {
        addItemBonuses(ItemDb.getItem(0, this.equipSlots[i]));
      }
    }

    for (int i = 0; i < this.skillIds.length; i++)
      if ((this.skillIds[i] > -1) && (ItemDb.getItemType(2, this.skillIds[i]) == 2))
        addItemBonuses(ItemDb.getItem(2, this.skillIds[i]));
  }

  @Override
  public void resetForBattle()
  {
    super.resetForBattle();
    this.actionCount = 0;
  }

  public ItemData[] getLearnedSkills()
  {
    Vector skills = new Vector();
    for (int i = 0; i < this.skillIds.length; i++) {
      if (this.skillIds[i] != -1) {
        skills.addElement(ItemDb.getItem(2, this.skillIds[i]));
      }
    }

    return ItemDb.toItemArray(skills);
  }

  public int[] statsSnapshot() {
    // Order matches compareStats and previewEquipDelta: agility, luck, max HP, max qi, power,
    // dodge, hit, which are the stats addItemBonuses raises from dmgBonus, dmgPenalty,
    // attackPower, defensePower, damageMin, magicPower and luckPower.
    return new int[] { this.baseAgility, this.baseLuck, this.maxHp, this.maxQi, this.basePower, this.baseDodgeChance, this.baseHitChance };
  }

  public ItemData[] getEquipmentArray()
  {
    // Empty slots appear as null entries.
    ItemData[] items = new ItemData[this.equipSlots.length];
    for (int i = 0; i < this.equipSlots.length; i++) {
      items[i] = getEquippedItem(i);
    }
    return items;
  }

  //套装属性加成
  public void updateSetBonus()
  {
    // Counts equipped pieces of each set. The first set whose count is 3 or more and equals a
    // listed tier puts that tier's bonus item in the last slot and returns. A set below 3 pieces
    // clears the slot, so the slot ends empty unless some tier matches. Example: a set with tiers
    // {3, 5} and 4 pieces matches no tier and leaves the slot as it was.
    if (this.equipSlots != null) {
      int count = 0;
      for (int set = 0; set < GameData.setBonusTable.length; set++) {
        for (int piece = 0; piece < GameData.setBonusTable[set][0].length; piece++) {
          if (GameUtil.containsShort((short)GameData.setBonusTable[set][0][piece], this.equipSlots))
            count++;
        }
        if (count >= 3) {
          for (int tier = 0; tier < GameData.setBonusTable[set][1].length; tier++) {
            if (count == GameData.setBonusTable[set][1][tier]) {
              short bonusItem = (short)GameData.setBonusTable[set][2][tier];
              this.equipSlots[(this.equipSlots.length - 1)] = bonusItem;
              return;
            }
          }
          count = 0;
        } else {
          this.equipSlots[(this.equipSlots.length - 1)] = -1;
          count = 0;
        }
      }
    }
  }
}
