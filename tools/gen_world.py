#!/usr/bin/env python3
"""Generates the level data: /a.bin, /c.bin, /p0.bin, /s.bin, the mini-maps /sm_<n>.bin and the
placeholder animation, tile and mini-map PNGs, into src/main/resources of the checkout given as argv[1]
(default: this checkout)."""
import os, struct, sys, zlib

ROOT = os.path.join(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(os.path.abspath(__file__)), '..'), 'src/main/resources')
LEVELS = 88                      # c.bin and p0.bin records 0..87


def png(path, w, h, colours):
    """Flat PNG; colours is a list of (x0, x1, rgb) vertical bands covering 0..w."""
    row = b''.join(bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255))
                   for x in range(w) for (x0, x1, rgb) in colours if x0 <= x < x1)
    raw = b''.join(b'\0' + row for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)


def archive(records, shares=None):
    """The archive format: u16 N; N x {s32 end; s16 share}; data. A shared record adds no bytes."""
    shares = shares or {}
    table, data, end = b'', b'', 0
    for i, r in enumerate(records):
        if i in shares:
            table += struct.pack('>ih', end, shares[i])
        else:
            data += r
            end += len(r)
            table += struct.pack('>iH', end, 0xFFFF)
    return struct.pack('>H', len(records)) + table + data


# ---- a.bin ----------------------------------------------------------------------------------
# Animation.load: u8 flags; u8 n, n x u8 image; s8 bx, s8 by, u8 bw, u8 bh; u8 actions,
# actions x { u8 next; u8 frames; frames x { u8 img; u8 sx; u8 sy; u8 w; u8 h; s8 ox; s8 oy;
# u8 ticks; s8 ax; s8 ay; u8 aw; u8 ah } }
LOOP, REMOVE = 255, 254
IMG_HERO, IMG_ENEMY, IMG_FX, IMG_FACE = 0, 1, 2, 3     # Resources.animationImageNames


def fr(w, h, ticks, ox=None, oy=None, box=(0, 0, 0, 0), img=0, sx=0):
    """img indexes the animation's own image list; sx is the source x in that image."""
    ox = -(w // 2) if ox is None else ox
    oy = -h if oy is None else oy
    return struct.pack('>BBBBBbbBbbBB', img, sx, 0, w, h, ox, oy, ticks, *box)


def anim(flags, images, body, actions):
    """actions: dict action -> (next, [frames])."""
    n = max(actions) + 1
    out = struct.pack('>BB', flags, len(images)) + bytes(images) + struct.pack('>bbBB', *body)
    out += bytes([n])
    for a in range(n):
        nxt, frames = actions.get(a, (LOOP, []))
        out += bytes([nxt, len(frames)]) + b''.join(frames)
    return struct.pack('>H', 0) + out          # the u16 loadAnimation skips


def fighter(img, w, h, strike, windup, recover, flags, sx=0):
    """Idle 0, hurt 1, walk 2 and 18, attacks 10 and 11, dead 19; the image is w + 16 wide from sx."""
    walk = (LOOP, [fr(w, h, 4, sx=sx), fr(w, h - 1, 4, sx=sx)])
    return anim(flags, [img], (-(w // 2), -h, w, h), {
        0: (LOOP, [fr(w, h, 8, sx=sx)]),
        1: (0, [fr(w, h - 2, 8, sx=sx)]),
        2: walk,
        10: (0, [fr(w, h, windup, sx=sx), fr(w + 12, h, 3, -(w // 2), box=strike, sx=sx),
                 fr(w + 4, h, recover, -(w // 2), sx=sx), fr(w, h, 4, sx=sx)]),
        11: (0, [fr(w, h, 2, sx=sx), fr(w + 16, h - 4, 4, -(w // 2), box=strike[:2] + (strike[2] + 6, strike[3]), sx=sx),
                 fr(w, h, recover, sx=sx)]),
        18: walk,
        19: (LOOP, [fr(h, 8, 8, sx=sx)]),
    })


def effect(frames):
    return anim(0, [IMG_FX], (0, 0, 0, 0), {0: (REMOVE, frames)})


a = [None] * 52
a[0] = fighter(IMG_HERO, 14, 24, (4, -20, 22, 18), 2, 4, 0)        # hero
a[1] = fighter(IMG_ENEMY, 16, 22, (4, -18, 18, 14), 12, 8, 4)      # enemy, may turn hostile
a[22] = effect([fr(8, 8, 2), fr(12, 12, 2)])                       # hit spark
a[23] = effect([fr(16, 8, 3), fr(20, 4, 3)])                       # death puff
a[31] = effect([fr(20, 32, 3), fr(12, 32, 3), fr(20, 32, 3)])  # level up
for i in range(9):                                                  # skill effects 40..48
    s = 16 + 8 * (i % 3)
    box = (-(s // 2), -s, s, s)
    a[40 + i] = effect([fr(s, s, 3, box=box), fr(s + 4, s, 3, box=box),
                        fr(s, s - 4, 3)])
a[51] = anim(0, [IMG_FACE], (0, 0, 0, 0),                            # portraits, left 0..5, right 6..13
             {k: (LOOP, [fr(42, 48, 8, 0 if k <= 5 else -42, -48)]) for k in range(14)})
# The scripted actors stand in bands of face.png right of the portrait: 2 guide, 3 talker,
# 4 shopkeeper, 5 teacher, 6 save point, 7 door (16 x 24 each), 8 the boss (24 x 32, band 40 wide).
NPC_COLOURS = (0x40C040, 0xE0E040, 0xE08020, 0x9050D0, 0x40D0E0, 0x704020)
for i in range(6):
    a[2 + i] = anim(0, [IMG_FACE], (0, 0, 0, 0), {0: (LOOP, [fr(16, 24, 8, sx=42 + 16 * i)])})
a[8] = fighter(IMG_FACE, 24, 32, (6, -26, 24, 20), 10, 8, 4, sx=138)
shares = {i: 0 for i in range(52) if a[i] is None}
A_BIN = archive([r or b'' for r in a], shares)

# ---- p0.bin ---------------------------------------------------------------------------------
# u8 L; L x { s8 kind; s16 cols; s16 rows; s8 tileW; s8 tileH; cells: s16, the last layer s8 }
def walled(cols, rows, inner=()):
    walls = set(inner)
    for c in range(cols):
        walls |= {(c, 0), (c, rows - 1)}
    for r in range(rows):
        walls |= {(0, r), (cols - 1, r)}
    return cols, rows, walls


def tilemap(m):
    cols, rows, walls = m
    layer0 = b''.join(struct.pack('>h', 2 if (c, r) in walls else 1) for r in range(rows) for c in range(cols))
    layer2 = bytes(1 if (c, r) in walls else 0 for r in range(rows) for c in range(cols))
    return (bytes([3]) + struct.pack('>bhhbb', 0, cols, rows, 16, 16) + layer0
            + struct.pack('>bhhbb', 0, 1, 1, 16, 16) + struct.pack('>h', 0)
            + struct.pack('>bhhbb', 0, cols, rows, 16, 16) + layer2)


FIELD_MAP = walled(24, 18, {(c, 6) for c in range(4, 11)} | {(15, r) for r in range(8, 15)}
                   | {(8, 11), (9, 11), (8, 12), (9, 12)})
BOSS_MAP = walled(16, 14, {(5, 9), (10, 9)})       # level 7, the boss's hall
ROOM_MAP = walled(11, 13)                           # level 4 (the SMS gate) and 87 (the ghost market)
P0_BIN = archive([tilemap(FIELD_MAP) if i == 0 else tilemap(BOSS_MAP) if i == 7 else tilemap(ROOM_MAP) if i == 4 else b''
                  for i in range(LEVELS)], {i: 4 if i == 87 else 0 for i in range(1, LEVELS) if i not in (4, 7)})


def minimap(m, gw, gh):
    """/sm_<n>.bin (GameCanvas.loadMiniMap): s8, s8 value type 1 (u8), s16, s16, s16 miniMapCols, s16 miniMapRows,
    then u8 cells: tile + 1 of image 48, 2 (wall) where most of the cell's map tiles are walls, else 1."""
    cols, rows, walls = m
    cells = b''
    for gr in range(gh):
        for gc in range(gw):
            tiles = [(c, r) for r in range(gr * rows // gh, (gr + 1) * rows // gh)
                     for c in range(gc * cols // gw, (gc + 1) * cols // gw)]
            cells += bytes([2 if 2 * sum(t in walls for t in tiles) > len(tiles) else 1])
    return struct.pack('>bbhhhh', 0, 1, 0, 0, gw, gh) + cells


SM = {6: minimap(FIELD_MAP, 6, 6), 7: minimap(BOSS_MAP, 4, 4), 4: minimap(ROOM_MAP, 3, 3)}

# ---- c.bin ----------------------------------------------------------------------------------
HERO, ENEMY, BOSS, TALKER, SHOP, TEACHER, SAVE, DOOR, GUIDE = 0, 1, 3, 4, 5, 6, 7, 8, 9   # Player2 kinds


def block(kind, facing, anim_id, tx, ty, zone, level, hp, atk, df, exp, money, drop, script=b''):
    """Player2.init: +0 u16 len; +2 u8 kind; +3 u8 facing; +4 s32 anim; +8 s16 x, y, unused;
    +14 4 x s16 zone (tiles); +22 s16 level, hp, atk, def, exp, money, drop; +36 script."""
    body = (struct.pack('>BBihhh', kind, facing, anim_id, tx * 16 + 8, ty * 16 + 12, 0) + struct.pack('>4h', *zone)
            + struct.pack('>7h', level, hp, atk, df, exp, money, drop) + script)
    return struct.pack('>H', len(body) - 4) + body


def group(anim_id, waves):
    """waves: [(drop, [(tx, ty, hp, atk, exp, money), ...]), ...]"""
    out = struct.pack('>hb', anim_id, len(waves))
    for drop, enemies in waves:
        out += struct.pack('>hb', drop, len(enemies))
        for tx, ty, hp, atk, exp, money in enemies:
            out += struct.pack('>hhhhBB', tx * 16 + 8, ty * 16 + 12, hp, atk, exp, money)
    return out


def scene(objects, blocks, groups):
    return (bytes([0]) + struct.pack('>H', len(objects)) + b''.join(struct.pack('>h', o) for o in objects)
            + struct.pack('>H', len(blocks)) + b''.join(blocks) + bytes([len(groups)]) + b''.join(groups))


def hero(tx, ty, track, sm, map_index, story=-1):
    """Hero tail (Player2.enterLevel): u8 music track; s8 mini-map sm_<n> (-1 none); u8 its map index;
    s16 story text, shown once a game (-1 none)."""
    return block(HERO, 0, 0, tx, ty, (0, 0, 0, 0), 1, 100, 10, 3, 0, 0, -1, struct.pack('>bbbh', track, sm, map_index, story))


def npc(kind, anim_id, tx, ty, script):
    return block(kind, 1, anim_id, tx, ty, (0, 0, 0, 0), 1, 1, 0, 0, 0, 0, -1, script)


def ids(*xs):
    """List tail (shopkeeper: item types, teacher: skills): u8 n, n x s16."""
    return bytes([len(xs)]) + b''.join(struct.pack('>h', x) for x in xs)


def door(tx, ty, level):
    """Door tail: s16 level (-1: back to where the ghost-market trip began)."""
    return npc(DOOR, 7, tx, ty, struct.pack('>h', level))


GUARDS = [
    block(ENEMY, 1, 1, 12, 3, (8, 1, 22, 5), 1, 30, 8, 0, 20, 10, -1),
    block(ENEMY, 1, 1, 6, 14, (1, 7, 14, 16), 2, 40, 9, 1, 25, 15, 17),
]
WAVES = [group(1, [(-1, [(20, 14, 30, 8, 20, 10)]), (10, [(20, 3, 30, 8, 20, 10), (21, 15, 30, 8, 20, 12)])])]
# Talker tail: u8 n, n x { u8 speaker (portrait 0..13); s16 name; s16 text } (s.bin ids).
TALK = bytes([3]) + struct.pack('>bhh', 6, 2, 3) + struct.pack('>bhh', 0, 1, 4) + struct.pack('>bhh', 6, 2, 5)
# Guide tail: u8 n, n x { s8 stepType; s8 expectedAction; s16 ticker text; s16 item given; s16 gold
# given; s8 quick slot for the given item, or the first skill when none is given (-1 none) }.
LESSON = bytes([6]) + b''.join(struct.pack('>bbhhhb', *st) for st in [
    (1, 5, 6, -1, 0, -1),       # walk right
    (0, 10, 7, -1, 0, -1),      # left soft key goes on; the right one skips (saves, level 6 again)
    (3, 7, 8, 21, 0, 0),        # use up the 大力丸 in quick slot 0
    (4, 8, 9, -1, 0, 1),        # cast the first skill from quick slot 1: MP spent
    (6, 12, 10, -1, 20, -1),    # buy 方解石
    (8, -2, 11, 8, 50, -1),     # compose 粗纸符_良 from 粗纸符 + 方解石 and the 50 fee; the end
])
LEVEL6 = scene([0, 1, 2, 3, 4, 5, 6, 7], [hero(3, 4, 1, 6, 0)] + GUARDS + [
    npc(TALKER, 3, 1, 3, TALK),
    npc(GUIDE, 2, 6, 3, LESSON),
    npc(SHOP, 4, 17, 8, ids(17, 20, 21, 22, 0, 3, 6, 8, 10, 11, 12, 13)),
    npc(TEACHER, 5, 20, 8, ids(0, 1, 2, 3, 4, 5, 6)),
    npc(SAVE, 6, 17, 12, b''),
    door(21, 12, 7),
], WAVES)
LEVEL1 = scene([0, 1], [hero(3, 4, 1, 6, 1)] + GUARDS, WAVES)
LEVEL7 = scene([0, 7, 8], [
    hero(3, 11, 3, 7, 2, 12),
    block(BOSS, 1, 8, 8, 5, (1, 1, 14, 8), 5, 60, 8, 4, 300, 200, -1),
    door(1, 11, 6),
    door(14, 11, 4),
], [])
LEVEL4 = scene([0, 7], [hero(5, 10, 1, 4, 3), door(5, 2, 7)], [])
MARKET = scene([0, 4, 7], [hero(5, 10, 1, 4, 4), npc(SHOP, 4, 5, 4, ids(17, 20, 23, 1, 2, 4, 5, 7)), door(1, 10, -1)], [])
SCENES = {0: LEVEL6, 1: LEVEL1, 4: LEVEL4, 6: LEVEL6, 7: LEVEL7, 87: MARKET}
C_BIN = archive([SCENES.get(i, b'') for i in range(LEVELS)])   # c.bin is read by size: no sharing

# ---- s.bin ----------------------------------------------------------------------------------
STRINGS = [
    '无', '主角', '老村长',
    '少侠留步！近来鬼门大开，阎王手下的小妖四处作乱，村子里很不太平。东边的鬼门后面就是阎王的洞府，千万小心。',
    '放心吧，我这就去会会阎王！',
    '去之前先到商人那里备些药，存档点可以保存进度。',
    '按6键向右走',
    '按左软键继续教学，按右软键跳过教学',
    '按1键服下快捷栏里的大力丸',
    '按3键施展剑气，会耗费气力',
    '给你20两，到商人那里买一块方解石',
    '再给你粗纸符和50两，到商人那里合成粗纸符_良',
    '传说阎王练成了不死之身，^从此鬼门大开，^小妖横行人间。^少侠一路追到鬼门，^阎王的洞府就在眼前……',
]
S_BIN = struct.pack('>H', len(STRINGS)) + b''.join(struct.pack('>H', len(s.encode())) + s.encode() for s in STRINGS)

for name, data in [('a.bin', A_BIN), ('c.bin', C_BIN), ('p0.bin', P0_BIN), ('s.bin', S_BIN)] + [
        ('sm_%d.bin' % n, d) for n, d in SM.items()]:
    open(os.path.join(ROOT, name), 'wb').write(data)
png(os.path.join(ROOT, 'a/hero.png'), 32, 24, [(0, 32, 0x3060E0)])
png(os.path.join(ROOT, 'a/enemy.png'), 32, 22, [(0, 32, 0xD02020)])
png(os.path.join(ROOT, 'a/fx.png'), 40, 40, [(0, 40, 0xF0E040)])
png(os.path.join(ROOT, 'a/face.png'), 178, 48, [(0, 42, 0x909090)]
    + [(42 + 16 * i, 58 + 16 * i, c) for i, c in enumerate(NPC_COLOURS)] + [(138, 178, 0x801010)])
# Mini-map tiles of state 37: floor 0, wall 1, the rest unused, the hero's cell marker at x 112.
png(os.path.join(ROOT, 'i48.png'), 128, 16, [(0, 16, 0x50A050), (16, 112, 0x808080), (112, 128, 0xFFE000)])
png(os.path.join(ROOT, 't/tiles.png'), 32, 16, [(0, 16, 0x2E5A2E), (16, 32, 0x707070)])   # floor, wall
print('a.bin', len(A_BIN), 'c.bin', len(C_BIN), 'p0.bin', len(P0_BIN), 's.bin', len(S_BIN))
