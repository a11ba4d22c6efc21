#!/usr/bin/env python3
"""Writes the world data into src/main/resources: /hero.bin, /enemy.bin, /army.bin, the sprite
bank /a, the single sprites /<name>.bin, the tile maps /b<k>, the scene bundles /s<k> and the
one-colour placeholder PNGs they name (the PNG writer is tools/gen_assets.py's).

Layouts (big-endian; UTF = u16 length + modified UTF-8):
- pack files (/hero.bin, /enemy.bin, /army.bin; GameUtil.loadPackBlocks): s32 n, s32 off[n],
  blobs; block k = off[k+1]-off[k] bytes, so n = blocks + 1.
  hero block = unit record + Hero extras; enemy block = unit record + drop lists (EnemyUnit);
  army block = s16 stageId, s16 count, s16 unitId[count] (Team.readHeader).
- sprite sheet body (SpriteAnimation): s32 nRect + 4 s32 each; u8 nPart, each 2 skipped bytes,
  u8 m, m x (u16 rect, u16 flip bits, u16 dx, u16 dy); u8 nSeq, each 1 skipped byte, u8 c,
  c cells (little-endian u16: low 10 bits the part, bits 10-15 extra ticks), s16 effectFrame<<8,
  s16 0. Sequence a is action a. /<name>.bin = UTF image base (".png" added) + body; /a =
  u16 75, then 75 x (s16 size, body: UTF image path with ".png", bool tint=false, sheet body).
- /b<k> (TileMap.load, Tile.read) and /s<k> (StageScene.loadStage/readFrom, RoleSprite.read):
  u16 n, s32 off[n] (entry e >= 1 starts off[e-1] bytes after the table, entry 0 and entries
  past n at 0), then the blobs. Scene T is file /s(T/10) entry T%10, map M likewise in /b.
- event scripts: [COND][count][INSTR x count], INSTR = [byteLen = 2*(1+operand words)][op][...].
Run: python3 tools/gen_world.py
"""
import struct
from gen_assets import OUT, pack, png

be = lambda fmt, *v: struct.pack(">" + fmt, *v)


def utf(s):
    b = s.encode("utf-8")
    return be("H", len(b)) + b


def bundle(blobs):
    """/s and /b bundles: entry e >= 1 starts off[e-1] bytes after the table."""
    offs, pos = [], 0
    for b in blobs[:-1]:
        pos += len(b)
        offs.append(pos)
    return be("H", len(offs)) + b"".join(be("i", o) for o in offs) + b"".join(blobs)


def write(path, data):
    with open(OUT + path, "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- sprite sheets
# name -> (w, h, colour, anchor, cells per action). One rectangle = the whole image, one part;
# anchor "foot" puts the image above the origin (map and battle units), "centre" centres it; a
# list of (dx, dy) gives each action its own part (the helm marks the chosen command: skill left,
# attack centre, item right, shop below, strike above).
FOOT, CENTRE = "foot", "centre"
SHEETS = {
    # map sprites (/a entries; actions 0-3 stand down/left/right/up, 4-7 walk)
    "/r_hero0": (24, 32, 0x3060c0, FOOT, [1, 1, 1, 1, 2, 2, 2, 2]),
    "/r_hero1": (24, 32, 0xc06090, FOOT, [1, 1, 1, 1, 2, 2, 2, 2]),
    "/r_hero2": (24, 32, 0x404040, FOOT, [1, 1, 1, 1, 2, 2, 2, 2]),
    "/r_npc0": (24, 32, 0xa08040, FOOT, [1, 1, 1, 1]),
    "/r_mon0": (32, 24, 0x806060, FOOT, [2, 2, 2, 2]),
    "/r_exit": (8, 8, 0xffff00, CENTRE, [1]),
    # battle units: 0 idle, 1 attack (hero hit frames reach 5), 2 cast, 3 low-hp idle, 4 death, 5 walk-up
    "/f_h0": (40, 64, 0x3060c0, FOOT, [2, 6, 4, 2, 3, 3]),
    "/f_h1": (40, 64, 0xc06090, FOOT, [2, 6, 4, 2, 3, 3]),
    "/f_h2": (40, 64, 0x404040, FOOT, [2, 6, 4, 2, 3, 3]),
    "/f_m0": (48, 40, 0x806060, FOOT, [2, 4, 1, 1, 3, 3]),   # GameData.attackAnimNames[i] = "/f_m" + i
    "/f_m1": (40, 32, 0x60a040, FOOT, [2, 4, 1, 1, 3, 3]),
    "/f_m2": (40, 64, 0x705030, FOOT, [2, 4, 1, 1, 3, 3]),
    "/f_m10": (72, 72, 0x40a0a0, FOOT, [2, 4, 1, 1, 3, 3]),
    # battle overlays: helm 0-4 (GameMenu.chooseCommand), effect per animId (hit frames in
    # GameData.effectHitFrames: default {2}, 6/16/17 up to 6, 22 up to 12), tip 0, debuff 0-5
    "/f_helm": (24, 24, 0xe0e0e0, [(-40, -12), (-12, -12), (16, -12), (-12, 16), (-12, -40)], [1] * 5),
    "/f_effect": (48, 48, 0xffe080, FOOT, [8 if a in (6, 16, 17) else 14 if a == 22 else 4 for a in range(24)]),
    "/f_tip": (12, 8, 0xff4040, FOOT, [2]),
    "/f_debuff": (24, 24, 0x8080ff, FOOT, [2] * 6),
    # intro (GameMenu.drawIntro1: a_p1 action 0, a_p2 action 1), character page (action 1)
    "/a_p1": (120, 80, 0xc04020, FOOT, [6]),
    "/a_p2": (40, 40, 0xffa040, CENTRE, [4, 4]),
    "/a_role01": (48, 64, 0x3060c0, FOOT, [2, 2]),
    "/a_role02": (48, 64, 0xc06090, FOOT, [2, 2]),
    "/a_role03": (48, 64, 0x404040, FOOT, [2, 2]),
    "/a_role04": (48, 64, 0x808080, FOOT, [2, 2]),
    # speaker portraits (GameMenu.createRoleHead, param0 of the sprite); the 80x85 PNGs exist
    "/a_rolehead01": (80, 85, None, "head", [1]),
    "/a_rolehead02": (80, 85, None, "head", [1]),
}


def sheet_body(name):
    w, h, _, anchor, lengths = SHEETS[name]
    offsets = anchor if isinstance(anchor, list) else \
        [{FOOT: (-w // 2, -h), CENTRE: (-w // 2, -h // 2), "head": (0, -h)}[anchor]]
    out = be("i", 1) + be("4i", 0, 0, w, h) + be("B", len(offsets))
    for dx, dy in offsets:
        out += b"\0\0" + be("B", 1) + be("4H", 0, 0, dx & 0xFFFF, dy & 0xFFFF)
    out += be("B", len(lengths))
    for a, n in enumerate(lengths):   # cells of action a show part a (or the only part), one tick each
        out += be("BB", 0, n) + struct.pack("<H", a if len(offsets) > 1 else 0) * n + be("hh", 0, 0)
    return out


def write_sheets():
    for name, (w, h, rgb, _, _) in SHEETS.items():
        if rgb is not None:
            write(name + ".png", png(w, h, rgb))
        if not name.startswith("/r_"):
            write(name + ".bin", utf(name) + sheet_body(name))


BANK = ["/r_hero0", "/r_npc0", "/r_mon0", "/r_exit", "/r_hero1", "/r_hero2"]   # /a slots 0..5; the other 69 are empty
HERO_RES, NPC_RES, MON_RES, EXIT_RES = range(4)
PARTY_RES = [HERO_RES, 4, 5]   # map sprite of hero id (roleId) 0, 1, 2


def write_bank():
    out = be("H", 75)
    for n in range(75):
        body = utf(BANK[n] + ".png") + be("?", False) + sheet_body(BANK[n]) if n < len(BANK) else b""
        out += be("h", len(body)) + body
    write("/a", out)


# ---------------------------------------------------------------- units
def unit(name, code, type_id, atk, dfn, dodge, crit, hp, hit, level, exp, path, skills,
         taunt="", chance=0, size=(40, 64)):
    out = utf(name) + utf(code) + be("hh", type_id, 0)
    out += be("6i", atk[0], atk[1], dfn, dodge, crit, hp)
    out += be("6h", 0, hit, 5, 10, 0, 0)          # -, counterRate (hit %), defenseRate, defenseDivisor, -, -
    out += be("9h", *[0] * 9)                     # ice/water/thunder resists and status chances
    out += be("hH", level, exp) + utf(path) + be("h", -1) + utf(taunt) + be("hh", 0, chance)
    out += be("hhh", size[0], size[1], len(skills)) + be("%dh" % len(skills), *skills)
    return out


# id = typeId = profession; (name, attack, defence, hp, skill, description)
HEROES = [("云飞", (20, 30), 20, 320, 0, "剑客"),
          ("林婉", (14, 22), 16, 260, 24, "医者"),
          ("夜影", (24, 34), 12, 240, 50, "刺客")]


def hero(i):
    name, atk, dfn, hp, skill, text = HEROES[i]
    out = unit(name, "h%d" % i, i, atk, dfn, 500, 1000, hp, 95, 1, 0, "/f_h%d" % i, [skill])
    out += be("4h", 100, 100, i, 0)             # maxQi, maxRage, profession, -
    out += be("2h", 8, 0)                       # growthAgility (qi per level), -
    out += be("6h", 3, 4, 2, 10, 10, 30)        # growth attack min/max, defence, dodge, crit, hp
    return out + be("h", 0) + be("h", 0) + utf(text)


# unit id -> (name, attack, defence, hp, level, exp, sheet, skills, taunt, equip drops, item drops)
ENEMIES = {
    0: ("野狼", (10, 16), 5, 90, 1, 20, "/f_m0", [86], "嗷呜！", [], [0]),
    1: ("毒蛇", (8, 14), 5, 70, 2, 25, "/f_m1", [90], "", [], [4]),
    2: ("山贼", (14, 20), 10, 150, 2, 40, "/f_m2", [], "此路是我开！", [200], [0]),
}
BEAST_SKILLS = [87, 88, 89, 91]
for k in range(10):   # handbook beasts, GameData.beastUnlocks ids 30..39
    beast = ["青龙", "白虎", "朱雀", "玄武", "麒麟", "九尾狐", "饕餮", "穷奇", "梼杌", "混沌"][k]
    ENEMIES[30 + k] = (beast, (30 + 4 * k, 45 + 5 * k), 20 + 2 * k, 400 + 60 * k, 5 + k, 150 + 20 * k,
                       "/f_m10", [BEAST_SKILLS[k % 4]], "", [], [105 + k % 2])


def enemy(uid):
    name, atk, dfn, hp, level, exp, path, skills, taunt, equips, items = ENEMIES[uid]
    w, h = SHEETS[path][:2]
    out = unit(name, "m%d" % uid, 0, atk, dfn, 300, 500, hp, 85, level, exp, path, skills, taunt, 30, (w, h))
    return out + be("h", len(equips)) + b"".join(be("h", e) for e in equips) \
        + be("h", len(items)) + b"".join(be("h", i) for i in items)


ARMIES = [[0, 0], [2], [1, 0, 1], [30]]   # army id -> unit ids (stageId 0)


def write_units():
    write("/hero.bin", pack([hero(i) for i in range(len(HEROES))]))
    # ids 3..29 are empty blocks: no army names them
    write("/enemy.bin", pack([enemy(u) if u in ENEMIES else b"" for u in range(max(ENEMIES) + 1)]))
    write("/army.bin", pack([be("hh", 0, len(a)) + b"".join(be("h", u) for u in a) for a in ARMIES]))


# ---------------------------------------------------------------- maps
CELL = 24
TILES = {"/t_grass": 0x4a8a3a, "/t_wall": 0x6a5a4a, "/t_sand": 0xc0a868, "/t_holy": 0x6050a0}


def tile_map(ground, cols, rows, walls, area=0):
    """Layers: 0 ground (every cell), 1 walls (cell 0 where a wall), 2 attributes (wall bit 1,
    area type in the upper bits); all grid layers, so the map is active (scroll cache)."""
    out = be("biBBBBh", 0, 0, CELL, CELL, cols, rows, 3)
    cells = [(c, r) in walls for r in range(rows) for c in range(cols)]
    out += be("bhh", 2, 0, 0) + utf(ground + ".png") + be("%dh" % len(cells), *[0] * len(cells))
    out += be("bhh", 2, 0, 0) + utf("/t_wall.png") + be("%dh" % len(cells), *[0 if w else -1 for w in cells])
    out += be("bhh", 3, 0, 0) + utf("") + be("%dh" % len(cells), *[1 if w else area << 1 for w in cells])
    return out


def ring(cols, rows, gaps=()):
    return {(c, r) for r in range(rows) for c in range(cols)
            if (c in (0, cols - 1) or r in (0, rows - 1)) and (c, r) not in gaps}


# map 10 (/b1 entry 0): 20x20 village, gap east at rows 9-10; map 11 (/b1 entry 1): 15x15 path,
# gap west at row 7; map 40 (/b4 entry 0): 15x15 training ground, area type 2.
MAP10 = tile_map("/t_grass", 20, 20, ring(20, 20, {(19, 9), (19, 10)}) | {(c, 12) for c in range(3, 9)})
MAP11 = tile_map("/t_sand", 15, 15, ring(15, 15, {(0, 7)}) | {(7, r) for r in range(3, 7)})
MAP40 = tile_map("/t_holy", 15, 15, ring(15, 15), area=2)


def write_maps():
    for name, rgb in TILES.items():
        write(name + ".png", png(CELL, CELL, rgb))
    write("/b1", bundle([MAP10, MAP11]))
    write("/b4", bundle([MAP40]))


# ---------------------------------------------------------------- event assembler
def V(x):              # literal operand
    return [0, x]


def VAR(n):            # GameData.vars[n]
    return [2, n]


def op(code, *words):
    return [2 * (1 + len(words)), code] + list(words)


def eq(a, b):          # COND a == b
    return [0] + a + [0] + b


def at_least(a, b):    # COND a >= b
    return [0] + a + [5] + b


def all_(*conds):      # COND AND
    return [1, len(conds)] + sum(conds, [])


def pressed(bit):      # COND key bit pressed (system variables 10-23 are bits 1 << 0 .. 1 << 13)
    return eq([1, 9 + bit.bit_length()], V(1))


A_KEY, TOP_EDGE = 512, 2048   # ClipRegion.BIT_A, BIT_TOP (a tap on the top edge between the corners)


TRUE = [1, 0]


def if_(cond, then, other=()):
    words = [0] + cond + [0, len(then)] + sum(then, []) + [0, len(other)] + sum(other, [])
    return op(4, *words)


class Scene:
    def __init__(self, name, map_id):
        self.name, self.map_id, self.strings, self.sprites, self.events = name, map_id, [], [], []

    def S(self, text):     # string operand
        if text not in self.strings:
            self.strings.append(text)
        return V(self.strings.index(text))

    def sprite(self, res, flags, x, y, box, role=-1, trigger=0, key=0, params=(), visible=True, action=0,
               active=True):
        self.sprites.append(be("hihhbb????4hbbbb", res, flags, x, y, action, 1, active, visible, False, False,
                               *box, role, trigger, key, len(params)) + b"".join(be("h", p) for p in params))
        return len(self.sprites) - 1

    def event(self, keys, instrs, cond=TRUE):
        words = cond + [len(instrs)] + sum(instrs, [])
        self.events.append(be("b", len(keys)) + bytes(keys) + be("h", 2 * len(words)) + be("%dh" % len(words), *words))

    def blob(self):
        res = sum(1 << r for r in range(len(BANK)))
        out = utf(self.name) + be("h", self.map_id) + be("bqq", 2, res, 0) + be("bbb", 2, 2, 2)
        out += be("h", len(self.strings)) + b"".join(utf(s) for s in self.strings)
        out += be("h", len(self.sprites)) + b"".join(self.sprites)
        out += be("h", 0)                           # no cut-scenes (and so no cut-scene code)
        return out + be("h", len(self.events)) + b"".join(self.events)

    def hero(self, x, y):   # party sprite of hero 0; placeSprite widens its box (reach) to +-32
        self.me = self.sprite(HERO_RES, 0x800, x, y, (-16, -16, 16, 16), role=0, params=(1,))
        return self.me

    def party(self):
        """Map sprites of heroes 1 and 2, out of use until they are in the party; the scene's
        refreshSprites then has them follow the leader. Listed last, so the other indices stay."""
        for role in (1, 2):
            self.sprite(PARTY_RES[role], 0x800, 0, 0, (-16, -16, 16, 16), role=role, params=(0,), active=False)

    def hints(self):
        """Key 8 events: the A key says the hint for the story step vars[0] (0 find the elder,
        1 the snakes, 8 the holy land); the top-edge tap opens the monster drop list (op 101)."""
        self.event([8], [if_(eq(VAR(0), V(0)), [op(28, *V(0), *self.S("提示：先去找村长谈谈。"))]),
                         if_(eq(VAR(0), V(1)), [op(28, *V(0), *self.S("提示：出村往东到村外小路，赶走毒蛇。"))]),
                         if_(at_least(VAR(0), V(8)), [op(28, *V(0), *self.S("提示：元婴修炼已开启，可从队伍菜单进入。"))])],
                   cond=pressed(A_KEY))
        self.event([8], [op(101)], cond=pressed(TOP_EDGE))

    def exit(self, x, y, key, to, edge):
        """Walking into the box (touch key) walks the hero on to edge (op 18), then changes scene."""
        self.sprite(EXIT_RES, 0, x, y, (-12, -24, 12, 24), trigger=1, key=key, visible=False)
        self.event([key], [op(18, *V(self.me), *V(edge[0]), *V(edge[1]), *V(4)),
                           op(26, *V(to[0]), *V(to[1]), *V(to[2]), *V(to[3]))])

    def battle(self, result_var, army, title, text, flags=0):
        """Op 81: fight army, result (1 win, 2 lose, 3 fled, 4 enemy fled) into vars[result_var];
        text (title as speaker) is said first unless empty; music 0 = the battle track. The
        eleven booleans set the flag bits 0x2, 0x8, 0x4, 0x10, 0x20, ... 0x800 in this order."""
        bools = [(flags >> b) & 1 for b in (1, 3, 2, 4, 5, 6, 7, 8, 9, 10, 11)]
        return op(81, 2, result_var, *V(army), *self.S(title), *self.S(text), *V(0), *V(0), *V(0),
                  *sum((V(b) for b in bools), []))

    def monster(self, x, y, key, army, title, result_var, beaten_var, flags=0):
        """A visible monster: touching it fights army; a win removes it for good
        (vars[beaten_var] = 1, checked on load, key 0)."""
        s = self.sprite(MON_RES, 0x2, x, y, (-16, -16, 16, 16), trigger=1, key=key, params=(0, army))
        won = if_(eq(VAR(result_var), V(1)), [op(22, *V(s)), op(1, 2, beaten_var, *V(1))])
        self.event([key], [self.battle(result_var, army, title, "", flags), won])
        self.event([0], [op(22, *V(s))], cond=eq(VAR(beaten_var), V(1)))


def scene10():
    s = Scene("新手村", 10)
    me = s.hero(180, 180)
    elder = s.sprite(NPC_RES, 0x1, 180, 100, (-12, -12, 12, 12), trigger=2, key=20, params=(2,))
    s.exit(468, 240, 21, (11, 36, 180, 2), (476, 240))
    s.monster(360, 360, 22, 0, "野狼", 14, 12)
    duel = s.battle(11, 1, "山贼", "看招！", 0x800)   # a lost duel is no game over
    s.event([20], [
        op(27, *s.S("村长"), *V(elder), *V(0), *s.S("年轻人，村外的小路上野狼出没，要多加小心。")),
        op(27, *s.S("云飞"), *V(me), *V(0), *s.S("多谢村长提醒。")),
        # the first talk is story step 1 (vars[0] 0 -> 1), and hero 1 joins
        if_(eq(VAR(0), V(0)), [op(1, 2, 0, *V(1)), op(69, *V(1)), op(28, *V(0), *s.S("林婉加入了队伍！"))]),
        op(28, *V(0), *s.S("村长打量了你一番。")),
        op(38, 2, 10, *s.S("村长：你想做什么？"), *s.S("购买药品|切磋武艺|保存进度|告辞"), *V(0), *V(0)),
        if_(eq(VAR(10), V(0)), [op(56, *V(0))]),
        if_(eq(VAR(10), V(1)), [duel, if_(eq(VAR(11), V(1)), [op(28, *V(0), *s.S("村长：好身手！"))],
                                          [op(28, *V(0), *s.S("村长：还需多加磨练。"))])]),
        if_(eq(VAR(10), V(2)), [op(39, 2, 13, *s.S("要保存进度吗？")), if_(eq(VAR(13), V(1)), [op(40)])]),
    ])
    # the prologue (op 100, GameMenu.playIntro) and the story-hint notice (op 98) once, when the
    # scene first loads: vars[1] marks it seen
    s.event([0], [op(100), op(98), op(1, 2, 1, *V(1))], cond=eq(VAR(1), V(0)))
    s.party()
    # a wandering sage right of the elder: inlay (op 84), cultivation (op 92), handbook (op 91)
    s.sprite(NPC_RES, 0x1, 300, 100, (-12, -12, 12, 12), trigger=2, key=30, params=(2,))
    s.event([30], [
        op(38, 2, 20, *s.S("道人：贫道能为你做些什么？"), *s.S("镶嵌灵石|修炼元婴|翻阅图鉴|告辞"), *V(0), *V(0)),
        if_(eq(VAR(20), V(0)), [op(84, *V(0))]),
        if_(eq(VAR(20), V(1)), [op(92)]),
        if_(eq(VAR(20), V(2)), [op(91)]),
    ])
    # a wolf in the top-left corner (left along y 180, then up) fought with flag 0x2: the party
    # fights by itself (auto); beaten mark vars[17]
    s.monster(60, 60, 23, 0, "野狼", 14, 17, flags=0x2)
    s.hints()
    return s.blob()


def scene11():
    s = Scene("村外小路", 11)
    s.hero(36, 180)
    s.exit(12, 180, 21, (10, 440, 240, 1), (4, 180))
    s.monster(270, 270, 22, 2, "毒蛇", 14, 15)
    s.party()
    s.hints()
    # the drop-list notice (op 99) on the first load: vars[18] marks it seen
    s.event([0], [op(99), op(1, 2, 18, *V(1))], cond=eq(VAR(18), V(0)))
    # story step 8 (vars[0] 1 -> 8) and hero 2 joins, on the first frame with the snakes beaten
    # (vars[15]) after the elder's talk, whichever came first
    s.event([3], [op(1, 2, 0, *V(8)), op(69, *V(2)), op(28, *V(0), *s.S("夜影加入了队伍！"))],
            cond=all_(eq(VAR(15), V(1)), eq(VAR(0), V(1))))
    return s.blob()


def scene44():
    # /s4 holds one blob and no offsets, so entry 4 falls back to it; the hero comes in at
    # (167, 232) (GameMenu.runTrainingToggle) and leaves through the same menu toggle.
    s = Scene("元婴圣地", 40)
    s.hero(167, 232)
    s.monster(240, 120, 22, 3, "青龙", 14, 16, flags=0x800)
    s.party()
    s.hints()
    return s.blob()


def main():
    write_sheets()
    write_bank()
    write_units()
    write_maps()
    write("/s1", bundle([scene10(), scene11()]))
    write("/s4", bundle([scene44()]))


if __name__ == "__main__":
    main()
