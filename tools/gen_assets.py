#!/usr/bin/env python3
"""Writes the placeholder UI pictures and the sound pack into src/main/resources.

Every picture is one plain colour, sized for the code that draws it. No UI picture goes
through GameUtil's palette recolouring (they all load through loadImageCacheTwo/loadImageFile),
so all are truecolour. /s.bin is the sound pack of GameUtil.loadSoundTrack: s32 n, s32 off[n],
then the tracks; track i is off[i+1]-off[i] bytes, so n = tracks + 1.
Run: python3 tools/gen_assets.py
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")

# (path, width, height, colour 0xRRGGBB)
IMAGES = [
    ("/logo.png", 360, 120, 0x202040),
    ("/fengmian.png", 360, 360, 0x1a2a4a),
    ("/u_54.png", 96, 12 * 16, 0xd8c890),  # one 16-px row per GameMenu.mainMenuItems entry (12), GameUi:1679
    ("/u_55.png", 8, 12, 0xf0d040),
    ("/bg.png", 360, 360, 0x101820),
    ("/m1.png", 300, 200, 0x403020),  # height <= 300: GameMenu drawIntro1 fills 300 - height
    ("/m2.png", 240, 40, 0xc0a060),   # width >= 12: drawIntro2 copies width - step*3, step <= 4
    ("/m3.png", 80, 120, 0x806040),
    ("/m4.png", 80, 120, 0x705030),
    ("/m5.png", 80, 120, 0x604830),
    ("/m6.png", 80, 120, 0x907050),
    ("/m7.png", 120, 100, 0x504060),
    ("/m8.png", 120, 100, 0x605070),
    ("/m9.png", 40, 100, 0x203040),   # m9/m10: bands tiled across 360, stacked and centred (drawIntro3)
    ("/m10.png", 40, 100, 0x304050),
    ("/m11.png", 60, 100, 0x405060),
    ("/m12.png", 60, 100, 0x506070),
    ("/b_bat1.png", 360, 360, 0x2a3a20),
    ("/tubiao.png", 64 * 16, 16, 0xa06030),  # 16x16 icon cells by item.iconId, GameUi.drawTubiao
    # glyph strips (GameUi.ICON_PATHS/BORDER_SIZES): 18 cells (encodeString gives 0..17) of the font's cell
    ("/u_32.png", 18 * 5, 5, 0xffffff),
    ("/u_17.png", 18 * 6, 7, 0xf0f0c0),
    ("/u_15.png", 18 * 6, 7, 0xffffff),
    ("/u_26.png", 18 * 6, 7, 0xffe080),
    ("/u_48.png", 18 * 14, 19, 0xff4040),
    ("/u_50.png", 18 * 14, 33, 0xffa020),
    ("/u_49.png", 18 * 11, 13, 0x40ff40),
    ("/u_10.png", 12, 6, 0x7aa0c0),   # scroll bar: 6-px cap column + 6-px thumb column, GameUi.drawVerticalScroll
    ("/u_11.png", 96, 7 * 16, 0xe0d0a0),  # 7 title rows, width <= WIDTH - 2*u_3 width, drawFrameCorners
    ("/u_52.png", 96, 3 * 16, 0xe0c090),  # 3 title rows (titles 7..9), drawFrameCorners
    ("/u_12.png", 4, 4, 0xffff00),    # grid cursor, kept small so it marks the cell without hiding it
    ("/u_18.png", 16, 25, 0x3a5a48),  # top bar tile, drawBattleTitleBar h 25
    ("/u_19.png", 16, 54, 0x2a4a38),  # footer tile, drawRoleFooter/drawPartyFooter y 306 h 54
    ("/u_20.png", 120, 18, 0x456070),
    ("/u_21.png", 60, 3 * 4, 0xc04040),   # 3 rows: background, hp, qi (drawStatusBars)
    ("/u_23.png", 8, 2 * 8, 0xe0e0e0),    # 2 rows; width <= H - H/2 (drawStatusBars draws iconW x iconW at row 1)
    ("/u_47.png", 2 * 12, 60, 0xd06020),  # 2 columns: empty, full (rage gauge)
    ("/u_22.png", 100, 12, 0x506878),
    ("/u_38.png", 3 * 48, 48, 0x8090a0),  # 3 columns by hero typeId, drawRoleFooter
    ("/u_53.png", 48, 48, 0x90a080),
    ("/u_24.png", 90, 44, 0x405868),      # party slot; (slotW + 20) * i + 20 across 360, drawPartyBars
    ("/u_36.png", 90, 44, 0x6080a0),
    ("/u_25.png", 80, 3 * 3, 0xc05050),   # 3 rows: background, hp, qi (drawPartyBars)
    ("/u_39.png", 3 * 20, 20, 0xa0b0c0),  # 3 columns by hero typeId; height <= 23 (drawn at 337 - faceH)
    ("/u_34.png", 16, 10, 0x7a6a50),
    ("/u_35.png", 16, 10, 0x6a5a40),
    ("/u_37.png", 16, 16, 0x4080e0),
    ("/u_9.png", 6, 6, 0xffe040),         # row cursor, drawn at both row corners
    ("/u_3.png", 24, 24, 0x5a4a30),
    ("/u_5.png", 16, 16, 0x8a7a5a),
    ("/u_4.png", 40, 18, 0xc8b890),
    ("/u_8.png", 6, 6, 0x5a4a30),
    ("/u_6.png", 36, 16, 0xa09070),       # tab: 5 stacked in drawTabs (108 high), 3-4 side by side (<= 46 wide)
    ("/u_7.png", 40, 18, 0xd0c090),
    ("/u_13.png", 36, 18, 0xd0c090),
    ("/u_41.png", 12, 12, 0xffd020),
    ("/u_33.png", 72, 24, 0x60a060),      # 2 button rows (drawInlayPanel) and 3 exp-bar rows (drawExpBar); width <= 76
    ("/u_40.png", 7, 7, 0xffffff),
    ("/ui_1.png", 8, 8, 0x806040),
    ("/ui_2.png", 8, 8, 0x605040),        # 9-slice: halves must be >= 1 (drawImageSprite2 divides by them)
    ("/u_28.png", 12, 20, 0x5a4a30),
    ("/u_30.png", 6 * 60, 14, 0x907860),  # 6 tabs; drawFrameTop copies width - 20 from it (width <= 360)
    ("/u_29.png", 13, 16, 0xb09870),
    ("/u_2.png", 26, 6 * 12, 0xe0d0b0),   # 6 label rows, drawFrameTop
    ("/u_14.png", 38, 9, 0x303828),       # value frame; fits 69-px stat cells at +29 and 15-px rows (drawRoleStatsPanel)
    ("/u_16.png", 40, 3 * 20, 0xc03030),  # 3 stamp rows: not reached, reachable, claimed
    ("/u_27.png", 20, 8, 0xfff0a0),
    ("/u_02.png", 15, 6 * 15, 0x70a0d0),  # 15x15 soft-key icons, row = key - 10 (keys 10, 12 used)
    ("/lizi.png", 3 * 4, 4, 0xfff0c0),    # 3 particle frames side by side
    ("/tou.png", 180, 120, 0x503828),
    ("/a_sudu.png", 60, 60, 0xe0e0ff),
    ("/jingcai.png", 60, 30, 0xff8040),
] + [("/cg%d.png" % i, 240, 140, 0x304050 + 0x080808 * i) for i in range(10)] \
  + [("/a_rolehead0%d.png" % i, 80, 85, 0x705848 + 0x101010 * i) for i in range(1, 5)]
# /cg<i>: script op 42 takes any index (GameMenu.showCgPage); 0..9 cover the scene data, 1..5 the credits.
# /a_rolehead0<i+1>.png: GameUi.loadRoleHead scales it to 80x85.


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(w, h, rgb):
    row = b"\0" + bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h, 9)) + chunk(b"IEND", b""))


def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, (n & 127) | 128)
    return bytes(out)


def midi(program, notes, ticks=96):
    """Format 0, one track: tempo 120 bpm, one program, notes one after another."""
    ev = b"\0\xff\x51\x03\x07\xa1\x20" + b"\0" + bytes((0xC0, program))
    for n in notes:
        ev += b"\0" + bytes((0x90, n, 100)) + vlq(ticks) + bytes((0x80, n, 0))
    ev += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(ev)) + ev


# track id -> (program, notes): 0 title, 1 map, 2 battle (GameMenu, StageScene, Battle); 3..7 script music
TRACKS = [
    (0, [60, 64, 67, 72]),
    (48, [57, 60, 64, 60]),
    (30, [52, 52, 55, 52, 58, 57]),
    (73, [67, 69, 71, 72]),
    (19, [48, 55, 52, 48]),
    (40, [72, 71, 69, 67]),
    (11, [76, 79, 84]),
    (89, [45, 52, 57]),
]


def pack(blobs):
    """GameUtil pack (/s.bin, and /hero.bin, /enemy.bin, /army.bin of gen_world): n = blocks + 1
    offsets, the last marks the end."""
    offs, pos = [], 0
    for b in blobs:
        offs.append(pos)
        pos += len(b)
    offs.append(pos)
    return struct.pack(">i", len(offs)) + b"".join(struct.pack(">i", o) for o in offs) + b"".join(blobs)


def main():
    for path, w, h, rgb in IMAGES:
        with open(OUT + path, "wb") as f:
            f.write(png(w, h, rgb))
    with open(OUT + "/s.bin", "wb") as f:
        f.write(pack([midi(p, n) for p, n in TRACKS]))


if __name__ == "__main__":
    main()
