#!/usr/bin/env python3
"""Writes src/main/resources/item.bin, the equipment, item and skill records read by unnamed.ItemDb.

Layout (big-endian, as java.io.DataInputStream reads it; UTF = u16 length + modified UTF-8):
three sections in the order kind 0 (equipment), kind 1 (items), kind 2 (skills), each
    s16 count, then count records:
    s16 id (sortOrder)      s8 grade                UTF name                UTF text (subtitle)
    s8 colour (element)     s16 icon (iconId)    s16 buy (buyPrice)    s16 sell (sellPrice)
    s8 level (rangeValue)   s8 owner (ownerId: hero id + 1, 0 anyone)
    s8 profession (professionId: profession + 1, 0 any)
    s16 flags: bit 0 visible, 1 isBoss, 2 isHidden, 3 canUse, 4 canEquip, 5 canSell, 6 canStack,
               7 isPoisoned, 8 isParalyzed, 9 isSilenced, 10 isAsleep
    s16 x10: attackPower (hp), defensePower (qi), hitRate (rage), dmgBonus (low attack),
             dmgPenalty (high attack), damageMin (defence), speedPower (speed), damageMax (resist),
             magicPower (dodge, 1/100 %), luckPower (critical, 1/100 %)
    s8 x4: bonusLuck (hp %), bonusSense (qi %), bonusMagic (attack %), bonusHp (defence %)
    s8 slotA (targets: 0 own one, 1 own targetCount, 2 own all, 3 foe one, 4 foe targetCount,
       5 foe all), s8 targetCount, s8 slotB (hp % of max), s16 speedBase (hp), s8 slotC (qi %),
       s16 magicBase (qi), s8 slotD (rage %), s16 hitBase (rage)
    s16 mpCost (skill taught by a book)      s16 reviveAmount (previous tier of a skill, -1 none)
    s8 animId, s8 weightValue, s8 fadeMode, s8 critFlashMode
    s16 barrierValue (damage +%), s16 counterValue (damage +)
    s8 hasExtra (status 1 freeze, 2 burn, 3 confuse), s8 hasTrait (turns), s8 critRate (chance %)
    s8 bonusSpeed (buff 1 attack, 2 defence, 3 speed), s8 dropRate (turns), s8 stealRate (%),
       s16 bonusPower
    s8 costMode (2 = cost checked), s8 costType (0 qi, 1 rage)
    s8 statusD, s16 timeLimit, s8 statusE, s16 waitTime, s8 statusF, s16 shieldValue
       (cost or gain of hp, qi and rage: percent of the current value plus a flat part)
Ids: items 0..112, skills 0..91, equipment 200..303 (equipment ids never meet item ids, so
ItemRules can tell them apart). The tables in unnamed/GameData.java use these ids.
Run: python3 tools/gen_items.py
"""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "item.bin")

FLAGS = ["visible", "isBoss", "isHidden", "canUse", "canEquip", "canSell", "canStack",
         "isPoisoned", "isParalyzed", "isSilenced", "isAsleep"]
STATS = ["attackPower", "defensePower", "hitRate", "dmgBonus", "dmgPenalty", "damageMin",
         "speedPower", "damageMax", "magicPower", "luckPower"]
PERCENTS = ["bonusLuck", "bonusSense", "bonusMagic", "bonusHp"]


def utf(s):
    b = s.encode("utf-8")
    return struct.pack(">H", len(b)) + b


def record(r):
    g = lambda k, d=0: r.get(k, d)
    flags = 0
    for bit, name in enumerate(FLAGS):
        if g(name, name == "visible"):
            flags |= 1 << bit
    out = struct.pack(">hb", r["id"], r["grade"]) + utf(r["name"]) + utf(r["text"])
    out += struct.pack(">bhhhbbbh", g("element"), g("icon"), g("buy"), g("sell"), g("level"),
                       g("owner"), g("profession"), flags)
    out += struct.pack(">10h", *[g(k) for k in STATS])
    out += struct.pack(">4b", *[g(k) for k in PERCENTS])
    out += struct.pack(">bbbhbhbh", g("slotA"), g("targetCount"), g("slotB"), g("speedBase"),
                       g("slotC"), g("magicBase"), g("slotD"), g("hitBase"))
    out += struct.pack(">hh", g("mpCost"), g("reviveAmount", -1))
    out += struct.pack(">bbbb", g("animId"), g("weightValue"), g("fadeMode"), g("critFlashMode"))
    out += struct.pack(">hh", g("barrierValue"), g("counterValue"))
    out += struct.pack(">bbb", g("hasExtra"), g("hasTrait"), g("critRate"))
    out += struct.pack(">bbbh", g("bonusSpeed"), g("dropRate"), g("stealRate"), g("bonusPower"))
    out += struct.pack(">bb", g("costMode"), g("costType"))
    out += struct.pack(">bhbhbh", g("statusD"), g("timeLimit"), g("statusE"), g("waitTime"),
                       g("statusF"), g("shieldValue"))
    return out


def stat_text(r):
    names = [("dmgBonus", "低攻"), ("dmgPenalty", "高攻"), ("attackPower", "体力"), ("defensePower", "真气"),
             ("damageMin", "防御"), ("speedPower", "速度")]
    parts = ["%s+%d" % (n, r[k]) for k, n in names if r.get(k)]
    parts += ["%s+%d.%02d%%" % (n, r[k] // 100, r[k] % 100) for k, n in (("magicPower", "躲闪"), ("luckPower", "会心")) if r.get(k)]
    parts += ["%s+%d%%" % (n, r[k]) for k, n in (("bonusLuck", "体力"), ("bonusSense", "真气"), ("bonusMagic", "攻击"), ("bonusHp", "防御")) if r.get(k)]
    return "，".join(parts)


# ---------------------------------------------------------------- skills (kind 2), ids 0..91
NUM = "一二三四五六七"
# first id, tiers, hero, name, kind, effect animation, level the first tier comes at
GROUPS = [
    (0, 5, 0, "破空剑", "single", 4, 1), (5, 2, 0, "回元诀", "heal", 5, 5), (7, 7, 0, "万剑诀", "all", 6, 12),
    (14, 5, 0, "冰封剑", "freeze", 7, 20), (19, 5, 0, "剑心诀", "buffatk", 8, 28),
    (24, 4, 1, "回春术", "heal", 9, 1), (28, 7, 1, "甘霖术", "healall", 10, 12), (35, 5, 1, "烈焰掌", "burn", 11, 5),
    (40, 5, 1, "天雷引", "multi", 3, 20), (45, 5, 1, "金钟罩", "buffdef", 13, 28),
    (50, 6, 2, "追魂刺", "single", 14, 1), (56, 6, 2, "迷魂术", "confuse", 15, 5), (62, 6, 2, "风卷残云", "all", 16, 12),
    (68, 7, 2, "绝杀", "rage", 17, 20), (75, 5, 2, "凝气诀", "qiall", 18, 28),
]


def hero_skill(sid, t, kind, anim, prev):
    """t is the tier, 1-based."""
    r = dict(id=sid, animId=anim, reviveAmount=prev, costMode=2, icon=25)
    if kind in ("single", "all", "multi", "freeze", "burn", "confuse", "rage"):
        r.update(grade=0, critFlashMode=2)
        if kind == "single":
            r.update(slotA=3, barrierValue=20 * t, counterValue=15 * t, waitTime=-(6 + 6 * t))
            r["text"] = "攻击单个敌人，威力提升%d%%" % (20 * t)
        elif kind == "all":
            r.update(slotA=5, barrierValue=10 * t - 20, counterValue=10 * t, waitTime=-(15 + 8 * t),
                     weightValue=2, isPoisoned=True)
            r["text"] = "攻击全体敌人"
        elif kind == "multi":
            n = 2 if t < 4 else 3
            r.update(slotA=4, targetCount=n, barrierValue=10 * t, counterValue=12 * t, waitTime=-(10 + 7 * t))
            r["text"] = "攻击%d个敌人" % n
        elif kind == "rage":
            r.update(slotA=3, barrierValue=80 + 30 * t, counterValue=30 * t, costType=1, shieldValue=-(40 + 5 * t),
                     weightValue=2, isPoisoned=True)
            r["text"] = "消耗怒气重创单个敌人，威力提升%d%%" % (80 + 30 * t)
        else:
            status = {"freeze": (1, "冰冻"), "burn": (2, "灼烧"), "confuse": (3, "混乱")}[kind]
            r.update(slotA=3, barrierValue=10 * t, counterValue=10 * t, waitTime=-(10 + 6 * t),
                     hasExtra=status[0], hasTrait=2 + t // 3, critRate=30 + 8 * t)
            r["text"] = "攻击单个敌人，有%d%%几率使其%s%d回合" % (30 + 8 * t, status[1], 2 + t // 3)
    else:
        r.update(grade=1)
        if kind == "heal":
            r.update(slotA=0, speedBase=150 * t + 50, waitTime=-(8 + 6 * t))
            r["text"] = "恢复一名队友%d点体力" % (150 * t + 50)
        elif kind == "healall":
            r.update(slotA=2, speedBase=100 * t, waitTime=-(15 + 8 * t))
            r["text"] = "恢复全体队友%d点体力" % (100 * t)
            if t >= 5:
                r.update(isHidden=True, slotB=10 * (t - 4))
                r["text"] += "，并复活倒下的队友"
        elif kind == "buffatk":
            r.update(slotA=0, bonusSpeed=1, dropRate=3, stealRate=10 + 5 * t, bonusPower=5 * t, costType=1,
                     shieldValue=-(20 + 5 * t))
            r["text"] = "消耗怒气，3回合内一名队友攻击提升%d%%" % (10 + 5 * t)
        elif kind == "buffdef":
            r.update(slotA=2, bonusSpeed=2, dropRate=3, stealRate=10 + 5 * t, bonusPower=5 * t, waitTime=-(12 + 6 * t))
            r["text"] = "3回合内全体队友防御提升%d%%" % (10 + 5 * t)
        elif kind == "qiall":
            r.update(slotA=2, magicBase=40 * t, costType=1, shieldValue=-(20 + 4 * t))
            r["text"] = "消耗怒气，恢复全体队友%d点真气" % (40 * t)
    return r


skills = {}
books = []   # (skill id, hero, level, tier)
for first, tiers, hero, name, kind, anim, lv in GROUPS:
    for i in range(tiers):
        sid = first + i
        r = hero_skill(sid, i + 1, kind, anim, first + i - 1 if i > 0 else -1)
        r["name"] = "%s·%s重" % (name, NUM[i])
        skills[sid] = r
        if i > 0:
            books.append((sid, hero, lv + 6 * i, i + 1))

PASSIVES = [(80, "铁骨", "attackPower", 200, "体力", 15), (81, "灵台", "defensePower", 100, "真气", 25),
            (82, "金刚", "damageMin", 20, "防御", 35), (83, "轻身", "magicPower", 300, "躲闪", 40),
            (84, "慧眼", "luckPower", 300, "会心", 45), (85, "怒意", "hitRate", 50, "怒气", 50)]
for sid, name, stat, value, label, lv in PASSIVES:
    shown = "%d.%02d%%" % (value // 100, value % 100) if stat in ("magicPower", "luckPower") else str(value)
    skills[sid] = dict(id=sid, grade=2, name=name, text="被动技能，%s+%s" % (label, shown), icon=25, **{stat: value})

MONSTER = [
    (86, "撕咬", dict(grade=0, slotA=3, barrierValue=30, animId=19, critFlashMode=2), "撕咬单个敌人"),
    (87, "寒冰吐息", dict(grade=0, slotA=3, barrierValue=10, animId=20, hasExtra=1, hasTrait=2, critRate=40), "喷出寒气，可能冰冻敌人"),
    (88, "烈焰吐息", dict(grade=0, slotA=5, animId=21, weightValue=2, isPoisoned=True), "喷出烈焰，攻击全体敌人"),
    (89, "妖雷", dict(grade=0, slotA=4, targetCount=2, animId=3, hasExtra=3, hasTrait=2, critRate=30), "召唤妖雷，可能使敌人混乱"),
    (90, "毒牙", dict(grade=0, slotA=3, barrierValue=20, animId=19, hasExtra=2, hasTrait=3, critRate=40), "毒牙噬咬，可能使敌人灼烧"),
    (91, "狂暴", dict(grade=1, slotA=0, bonusSpeed=1, dropRate=3, stealRate=30, animId=20), "3回合内攻击提升30%"),
]
for sid, name, fields, text in MONSTER:
    skills[sid] = dict(id=sid, name=name, text=text, icon=25, **fields)

# ---------------------------------------------------------------- equipment (kind 0), ids 200..303
TIERS = [(1, "青铜"), (10, "精铁"), (20, "寒铁"), (30, "赤铜"), (40, "紫金"), (50, "玄晶"), (60, "天罡"), (80, "太虚")]
WEAPONS = [("剑", 2), ("扇", 3), ("匕", 4)]   # per hero: name suffix, icon
equip = []


SLOT_NAMES = ["头盔", "铠甲", "武器", "靴子", "首饰"]


def add_equip(r):
    r["id"] = 200 + len(equip)
    equip.append(r)
    return r["id"]


def price(t, factor):
    return int(60 * (t + 1) * (t + 1) * factor)


tier_weapons = []   # [tier][hero] -> id
tier_armors = []
for t, (lv, pre) in enumerate(TIERS):
    colour = 3 if t == 7 else 0
    def base(slot, suffix, icon, factor, **stats):
        b = price(t, factor)
        return dict(grade=slot, name=pre + suffix, text="%s打造的%s" % (pre, SLOT_NAMES[slot]), level=lv, icon=icon,
                    buy=b, sell=b // 2, element=colour, **stats)
    add_equip(base(0, "盔", 0, 1, defensePower=20 + 20 * t, damageMin=2 + 3 * t))
    tier_armors.append(add_equip(base(1, "甲", 1, 1.5, attackPower=40 + 50 * t, damageMin=4 + 5 * t)))
    row = []
    for h, (suffix, icon) in enumerate(WEAPONS):
        extra = {"defensePower": 10 + 10 * t} if h == 1 else {}
        row.append(add_equip(base(2, suffix, icon, 2, owner=h + 1, dmgBonus=6 + 10 * t, dmgPenalty=10 + 14 * t, **extra)))
    tier_weapons.append(row)
    add_equip(base(3, "靴", 6, 1, magicPower=100 + 50 * t, speedPower=2 + 2 * t))
    add_equip(base(4, "坠", 7, 1.5, luckPower=100 + 50 * t, attackPower=20 + 20 * t, defensePower=10 + 10 * t))

SETS = [("青云", 25, 3), ("玄天", 55, 6)]   # name, level, tier whose stats are raised by a fifth
for name, lv, t in SETS:
    up = lambda v: v * 6 // 5
    pieces = [
        (0, "冠", 0, 1, dict(defensePower=up(20 + 20 * t), damageMin=up(2 + 3 * t))),
        (1, "袍", 1, 1.5, dict(attackPower=up(40 + 50 * t), damageMin=up(4 + 5 * t))),
        (2, "剑", 5, 2, dict(dmgBonus=up(6 + 10 * t), dmgPenalty=up(10 + 14 * t))),
        (3, "履", 6, 1, dict(magicPower=up(100 + 50 * t), speedPower=up(2 + 2 * t))),
        (4, "佩", 7, 1.5, dict(luckPower=up(100 + 50 * t), attackPower=up(20 + 20 * t), defensePower=up(10 + 10 * t))),
    ]
    for slot, suffix, icon, factor, stats in pieces:
        b = price(t + 1, factor)
        r = dict(grade=slot, name=name + suffix, level=lv, icon=icon, buy=b, sell=b // 2, element=2, **stats)
        r["text"] = "%s套装之一，集齐三件以上另有加成" % name
        add_equip(r)
for s, (name, lv, t) in enumerate(SETS):
    k = s + 1
    bonus = [dict(bonusLuck=5 * k), dict(bonusLuck=5 * k, bonusSense=5 * k),
             dict(bonusLuck=10 * k, bonusSense=10 * k, bonusMagic=10 * k)]
    for n, stats in zip((3, 4, 5), bonus):
        r = dict(grade=5, name="%s套装·%d件" % (name, n), level=lv, icon=8, element=2, **stats)
        r["text"] = "穿戴%d件%s套装：%s" % (n, name, stat_text(r))
        add_equip(r)

GEM_FIRE, GEM_EARTH = 105, 106
for row in tier_weapons:
    for wid in row:
        w = equip[wid - 200]
        r = dict(w, name="炎·" + w["name"], dmgBonus=w["dmgBonus"] * 13 // 10, dmgPenalty=w["dmgPenalty"] * 13 // 10,
                 buy=w["buy"] * 3 // 2, sell=w["sell"] * 3 // 2, element=1, text="镶嵌了火灵石的" + w["name"])
        del r["id"]
        add_equip(r)
for aid in tier_armors:
    a = equip[aid - 200]
    r = dict(a, name="玄·" + a["name"], attackPower=a["attackPower"] * 13 // 10, damageMin=a["damageMin"] * 13 // 10,
             buy=a["buy"] * 3 // 2, sell=a["sell"] * 3 // 2, element=1, text="镶嵌了玄灵石的" + a["name"])
    del r["id"]
    add_equip(r)

# ---------------------------------------------------------------- items (kind 1), ids 0..112
items = {}


def add_item(iid, name, grade, text, icon, buy, **kw):
    items[iid] = dict(id=iid, name=name, grade=grade, text=text, icon=icon, buy=buy, sell=buy // 2, **kw)


add_item(0, "止血草", 0, "恢复一名队友60点体力", 10, 20, speedBase=60)
add_item(1, "金创药", 0, "恢复一名队友200点体力", 10, 80, speedBase=200)
add_item(2, "续命丹", 0, "恢复一名队友600点体力", 10, 300, speedBase=600)
add_item(3, "九转丹", 0, "体力全满", 10, 1500, slotB=100)
add_item(4, "回气散", 0, "恢复一名队友40点真气", 11, 30, magicBase=40)
add_item(5, "聚气丹", 0, "恢复一名队友120点真气", 11, 120, magicBase=120)
add_item(6, "凝神丹", 0, "恢复一名队友400点真气", 11, 450, magicBase=400)
add_item(7, "大还丹", 0, "恢复一名队友一半体力和真气", 12, 800, slotB=50, slotC=50)
add_item(8, "回春散", 0, "恢复全体队友300点体力", 13, 600, slotA=2, speedBase=300)
add_item(9, "还魂香", 0, "复活一名队友，恢复30%体力", 14, 300, slotB=30, isHidden=True)
add_item(10, "九转还魂丹", 0, "复活一名队友，体力真气全满", 14, 2000, slotB=100, slotC=100, isHidden=True)
add_item(11, "遁地符", 0, "战斗中使用，带领全队逃离战斗", 15, 100, canUse=True)
add_item(12, "解冻丹", 2, "解除冰冻", 16, 60, canEquip=True)
add_item(13, "清凉散", 2, "解除灼烧", 16, 60, canSell=True)
add_item(14, "清心丹", 2, "解除混乱", 16, 60, canStack=True)
add_item(15, "万灵丹", 2, "解除冰冻、灼烧和混乱", 16, 200, canEquip=True, canSell=True, canStack=True)
iid = 16
for sid, hero, lv, tier in books:
    s = skills[sid]
    add_item(iid, "《%s》" % s["name"], 1, "领悟%s：%s" % (s["name"], s["text"]), 17 + hero,
             100 + 50 * lv, mpCost=sid, level=lv, owner=hero + 1)
    iid += 1
for sid, name, stat, value, label, lv in PASSIVES:
    add_item(iid, "《%s》" % name, 1, "领悟被动技能%s：%s" % (name, skills[sid]["text"]), 20, 3000 + 100 * lv,
             mpCost=sid, level=lv)
    iid += 1
assert iid == 87
for i, (name, text) in enumerate([("家书", "一封尚未拆开的家书"), ("青龙令", "青龙堂的令牌"),
                                  ("藏宝图残片", "一张残缺的藏宝图"), ("铜钥匙", "不知能打开哪扇门"),
                                  ("龙纹玉佩", "雕着龙纹的古玉佩"), ("上古残卷", "记载着上古秘闻的残卷")]):
    add_item(87 + i, name, 3, text, 21, 0)
for i, (name, sell) in enumerate([("狼牙", 10), ("蛇胆", 15), ("虎骨", 25), ("熊皮", 30), ("鹰羽", 40), ("蛛丝", 50),
                                  ("妖丹", 80), ("鬼火石", 100), ("龙鳞", 150), ("凤羽", 200), ("寒冰晶", 300),
                                  ("紫晶石", 400)]):
    add_item(93 + i, name, 5, "可以卖给商店的材料", 22, sell * 2)
items[GEM_FIRE] = dict(id=GEM_FIRE, name="火灵石", grade=5, text="镶嵌到武器上，攻击提升三成", icon=23, buy=800, sell=200)
items[GEM_EARTH] = dict(id=GEM_EARTH, name="玄灵石", grade=5, text="镶嵌到铠甲上，体力和防御提升三成", icon=23, buy=800, sell=200)
for i, (name, text) in enumerate([("狂龙丹", "永久提升攻击5点"), ("培元丹", "永久提升体力50点"), ("养神丹", "永久提升真气30点"),
                                  ("金刚丹", "永久提升防御5点"), ("飞燕丹", "永久提升躲闪0.5%"), ("慧心丹", "永久提升会心0.5%")]):
    items[107 + i] = dict(id=107 + i, name=name, grade=0, text=text + "，不能在战斗中使用", icon=24, buy=5000, sell=1000)
assert sorted(items) == list(range(113)) and sorted(skills) == list(range(92)) and len(equip) == 104


def main():
    data = b""
    for kind, table in ((0, equip), (1, [items[i] for i in range(113)]), (2, [skills[i] for i in range(92)])):
        data += struct.pack(">h", len(table))
        for r in table:
            data += record(r)
    with open(OUT, "wb") as f:
        f.write(data)
    print("wrote %s (%d bytes)" % (OUT, len(data)))


if __name__ == "__main__":
    main()
