#!/usr/bin/env python3
"""Writes every placeholder data file the game loads into src/main/resources/.

Formats follow the loaders (GameResources, Camera, Sounds, GameData, BattleScreen). Art is solid-colour palette PNGs, text is short placeholder
prose, glyphs are abstract patterns. Run: python3 tools/gen_data.py
"""
import colorsys, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
FILES = {}


def put(path, data):
    FILES[path] = data
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def sb(*v): return struct.pack('>%db' % len(v), *v)          # signed bytes
def ub(*v): return bytes(v)                                   # unsigned bytes
def s16(*v): return struct.pack('>%dh' % len(v), *v)
def utf(s): b = s.encode('utf-8'); return struct.pack('>H', len(b)) + b


# ---------------------------------------------------------------- images (.p, see resources.md 2.1)
_ncol = [0]


def colour():
    """Next distinct colour: golden-ratio hue walk, alternating brightness."""
    i = _ncol[0]; _ncol[0] += 1
    r, g, b = colorsys.hsv_to_rgb((i * 0.618034) % 1.0, 0.55 + 0.4 * (i % 2), 0.95 - 0.3 * ((i // 2) % 2))
    return int(r * 255), int(g * 255), int(b * 255)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def tex(w, h, ncolours=1):
    """8-bit palette PNG (one solid colour per 16x16 cell, cycling through ncolours) -> .p bytes."""
    pal = [colour() for _ in range(ncolours)]
    per_row = max(1, w // 16)
    raw = b''.join(b'\0' + bytes(((x // 16) + (y // 16) * per_row) % ncolours for x in range(w))
                   for y in range(h))
    png = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
           + chunk(b'PLTE', b''.join(bytes(c) for c in pal)) + chunk(b'IDAT', zlib.compress(raw, 9))
           + chunk(b'IEND', b''))
    n = len(png)
    return struct.pack('>IhhB', n - 48, w, h, ncolours) + png[41:n - 12]


# ---------------------------------------------------------------- sprites (/n/<id>.hy, 2.2)
EMPTY = (0, 0, 0, 0)


def sprite(sid, w, h, anims, hit, body, hit1=None, dy=0):
    """One part (the whole w x h image) drawn with the feet at the origin; frame 1 bobs 1 px up.
    Boxes are [bottom, left, right, top]. anims: one [frame, frame] list per animation id."""
    part = ub(h, w, 0, 0)
    fr = lambda hb, lift: ub(3) + sb(*hb) + sb(*body) + sb(0, 0, -(w // 2), dy - h - lift)
    frames = ub(2) + fr(hit, 0) + fr(hit if hit1 is None else hit1, 1)
    an = ub(len(anims)) + b''.join(ub(4, 1, 1, a, b) for a, b in anims)
    put('/n/%d.hy' % sid, ub(1) + part + frames + an)
    put('/n/%d.p' % sid, tex(w, h))


HERO_HIT, HERO_BODY = (4, -9, 9, -8), (2, -7, 7, -6)
NPC_HIT = (8, -13, 13, -12)
STAND, WALK = [0, 0], [0, 1]
for t in range(4):                        # heroes 0-3: 0-3 stand, 4-7 walk, 8-11 carpet
    sprite(t, 16, 24, [STAND] * 4 + [WALK] * 4 + [STAND] * 4, HERO_HIT, HERO_BODY, dy=2)
sprite(4, 16, 16, [WALK] * 2, EMPTY, EMPTY)                         # animSpriteA (bubble)
sprite(5, 32, 16, [WALK] * 4, HERO_HIT, HERO_BODY, dy=4)            # flying carpet
sprite(6, 24, 24, [WALK] * 2, EMPTY, EMPTY, dy=4)                   # encounter flash
for t in (7, 8, 11, 12):                                            # NPCs (4 facings)
    sprite(t, 16, 24, [STAND] * 4, NPC_HIT, HERO_BODY, dy=2)
sprite(9, 16, 14, [STAND] * 2, (8, -14, 14, -12), (2, -8, 8, -6), dy=2)   # chest
sprite(10, 16, 16, [WALK] * 2, (6, -10, 10, -12), (2, -6, 6, -8), dy=2)   # roaming enemy
sprite(202, 8, 8, [WALK] * 5, EMPTY, EMPTY)                         # quest target marker
sprite(100, 16, 16, [STAND] * 6, EMPTY, EMPTY, dy=8)                # battle menu icons
sprite(104, 16, 16, [WALK] * 6, EMPTY, EMPTY, dy=8)                 # hit effects
# Battle actors: frame 0 has an empty hit box, frame 1 ("strike") a non-empty one, so each
# [0,1] attack/skill cycle lands exactly one hit (GhostSteering.isAlignedToTile).
STRIKE = (8, -24, 24, -40)
for t in (101, 102, 103):   # 0 stand, 1 attack, 2 hit, 3 fallen, 4-9 skills
    sprite(t, 32, 40, [STAND, WALK, STAND, STAND] + [WALK] * 6, EMPTY, (2, -12, 12, -8), STRIKE)
for t in range(113, 125):   # 0 idle, 1 attack, 2-3 spare, 4 skill
    sprite(t, 40, 40, [STAND, WALK, STAND, STAND, WALK], EMPTY, (2, -16, 16, -8), STRIKE)
for t in (105, 106, 107, 108, 109, 111, 112):
    sprite(t, 32, 32, [WALK] * 3, EMPTY, EMPTY, STRIKE, dy=16)

# ---------------------------------------------------------------- plain images (3.2)
for name, (w, h) in {'b': (16, 16), 'y': (16, 16), 'n': (16, 16), 'c': (47, 11), 'mon': (16, 16),
                     'a': (8, 8), 'ic': (96, 20), 'n2': (83, 7), 'jqs': (11, 22)}.items():
    put('/u/%s.p' % name, tex(w, h))
put('/u/p.p', tex(96, 64, 8))             # 24 icons of 16x16, 6 per row, 8 colours
for name, (w, h) in {'1m': (240, 80), 'bh0': (12, 12), 'bh1': (12, 12), 'bh2': (12, 12),
                     'bh3': (12, 12), 'n0': (40, 44), 'n1': (143, 18), 'b': (54, 9), 'r': (120, 8),
                     'h0': (40, 40), 'h1': (40, 40), 'h2': (40, 40)}.items():
    put('/f/%s.p' % name, tex(w, h))


# ---------------------------------------------------------------- music (/u/<id>.hy, 2.10)
def midi(notes):
    trk = ub(0, 0xC0, 0) + b''.join(ub(0, 0x90, n, 96, 0x60, 0x80, n, 0) for n in notes)
    trk += ub(0, 0xFF, 0x2F, 0)
    smf = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
    return struct.pack('>I', len(smf)) + smf


put('/u/1.hy', midi([60, 64, 67, 72]))
put('/u/2.hy', midi([57, 60, 64, 62]))

# ---------------------------------------------------------------- glyphs (/d/zk.hy, 2.5)
PATTERNS = [lambda x, y: False,                                   # 0 blank
            lambda x, y: x in (0, 11) or y in (0, 11),            # 1 box outline
            lambda x, y: 1 <= x <= 10 and 1 <= y <= 10,           # 2 solid block
            lambda x, y: (x // 2 + y // 2) % 2 == 0,              # 3 checker
            lambda x, y: x % 3 == 0,                              # 4 vertical stripes
            lambda x, y: x % 4 == 1 and y % 4 == 1]               # 5 dot grid
glyphs = b''.join(struct.pack('>12H', *[sum(1 << (15 - x) for x in range(12) if f(x, y)) for y in range(12)])
                 for f in PATTERNS)
NG = len(PATTERNS)


def gstr(seed, n):
    """Placeholder glyph string of n abstract glyphs (ids 1..5)."""
    return [1 + (seed + 2 * k) % (NG - 1) for k in range(n)]


DICT = [gstr(i, 1 + i % 4) for i in range(83)]
put('/d/zk.hy', struct.pack('>i', len(glyphs)) + glyphs + s16(len(DICT))
    + b''.join(s16(len(g), *g) for g in DICT))

# ---------------------------------------------------------------- items (/d/i.hy, 2.6 / 3.4)
BONUS = [[0, 7, 6, 8, 2, 9], [1, 4, 5, 8, 2, 9]]      # GameData.skillEffectKinds rows
CODES = [10, -1, 11, 2, 12, 1]                        # appraised / rolled / unappraised mix


def gear(c, j):
    owner = -1 if (j % 4 == 3 or c == 1) else j % 3
    lvl = 1 + j // 6
    icon = owner * 6 + j % 6 if owner >= 0 else 18 + j % 6
    kind = [0, 0, 0, 6][j % 4] if c == 0 else [1, 1, 2, 3, 4][j % 5]
    value = (3 + 2 * lvl) * (4 if kind in (2, 3) else 1)
    code = CODES[j % 6]
    # Starting gear: strong enough that a level-1 party wins most fights with 1-3 roaming enemies
    if c == 0 and 63 <= j <= 65:                      # starting weapons of heroes 0-2
        owner, lvl, icon, kind, value, code = j - 63, 1, (j - 63) * 6, 0, 40, 10
    if c == 1 and j == 35:                            # starting armour 135
        owner, lvl, icon, kind, value, code = -1, 1, 18, 1, 60, 10
    rec = [owner, lvl, icon, kind, value, code]
    for k in range(code % 10 if code > 0 else 0):
        rec += [BONUS[c][(j + k) % 6], 2 + lvl + k]
    return rec


POTIONS = [(10, 30), (10, 60), (11, 30), (11, 60), (12, 50)]   # +%HP, +%MP, set HP%
ITEMS = [[gear(0, j) for j in range(72)], [gear(1, j) for j in range(36)],
         [[-1, 1, 19 + k, kd, v] for k, (kd, v) in enumerate(POTIONS)]]
data = b''
for c, recs in enumerate(ITEMS):
    data += ub(len(recs))
    data += b''.join(s16(len(g), *g) for g in (gstr(j + c, 2 + j % 3) for j in range(len(recs))))
    data += b''.join(ub(len(r)) + s16(*r) for r in recs)
put('/d/i.hy', data)

# ---------------------------------------------------------------- preset enemies (/d/u.hy, 2.9)
#        atk def hp/10 -  dodge spd crit eff hgt spr div lvl sk% skl mul sfx sdiv exp g/10 drop% d0  d1  d2
UNITS = [('Gate Guard',
          [100, 10, 8, 0, 5, 30, 5, -1, 48, 0, 1, 2, 20, 11, 12, 1, 1, 30, 10, 50, 5, 100, 200]),
         ('Gate Captain',
          [110, 15, 12, 0, 8, 34, 8, 0, 56, 5, 1, 3, 25, 12, 10, 0, 2, 45, 15, 60, 6, 101, 201])]
UNITS += UNITS[1:] * 11                # units 2-12; 12 and up are bosses, who leave a relic
put('/d/u.hy', ub(len(UNITS)) + b''.join(utf(n) for n, _ in UNITS) + ub(23)
    + b''.join(s16(*s) for _, s in UNITS))

# ---------------------------------------------------------------- maps (/m/<n>.hy, 2.4)
# '#' border wall (type -2), 'x' obstacle (type 0, cover tile), '.' floor (-1), A/B/C doors (cue 9/10/11)
CUES = {'A': 9, 'B': 10, 'C': 11}


def mapfile(rows):
    cells, types = b'', b''
    for row in rows:
        for ch in row:
            tile, cover, kind = {'#': (1, 63, -2), 'x': (3, 0, 0), '.': (0, 63, -1)}.get(ch, (2, 63, CUES.get(ch)))
            cells += ub(tile, cover)
            types += sb(kind)
    return sb(len(rows[0]), len(rows)) + cells + types


MAP0 = ['#########AA#########'] + ['#' + r + '#' for r in [
    '..................', '..................', '..................', '..................',
    '...........xx.....', '...........xx.....', '..................', '..................',
    '..................', '.xxxxxx...........', '..................', '...............x..',
    '...............x..', '...............x..', '...............x..', '..................']] + [
    '#..................C', '#..................C'] + ['#' + r + '#' for r in [
    '..................', '..................', '..xx..............', '..xx..............',
    '..................', '..................']] + ['#' * 20]
MAP1 = ['#' * 18] + ['#' + r + '#' for r in
                     ['................'] * 4 + ['...xx......xx...'] + ['................'] * 6
                     + ['..xxxx....xxxx..'] + ['................'] * 10] + ['########BB########']
for n, rows in enumerate((MAP0, MAP1)):
    put('/m/%d.hy' % n, mapfile(rows))
    put('/m/%dm.p' % n, tex(64, 16, 4))      # tiles: 0 floor, 1 wall, 2 door, 3 obstacle
    put('/m/%dc.p' % n, tex(16, 16))         # cover tile 0 (drawn over obstacles)

# ---------------------------------------------------------------- levels (/w/<n>.hy, 2.3)
VIEW = (8, -16, 16, -32)


def level(style, entries):
    out = sb(style, style, style) + ub(len(entries))
    for t, x, y, cfg in entries:
        out += sb(t) + s16(x, y) + sb(len(cfg), *cfg)
    return out


def heroes(x, y): return [(t, x, y, [1, 0x10, *VIEW, t]) for t in range(4)]
def npc(t, x, y, actor, anim=1): return (t, x, y, [anim, 0x08, *VIEW, actor])


SPAWN0 = (168, 364, 0)        # new game: level 0, tile (10,22), facing up
put('/w/0.hy', level(0, heroes(*SPAWN0[:2]) + [
    npc(7, 104, 140, 10),                                   # villager, tile (6,8)
    npc(8, 232, 188, 12),                                   # guard (scripted battle), tile (14,11)
    (9, 56, 60, [0, 0x20, *VIEW, 20, 0, 16, 3]),            # chest: flag 20, item 16, 300 gold
    (10, 88, 316, [0, 0x04, *VIEW, 2, 1, 0, 48, 0]),        # roaming enemy, level base 2
    npc(13, 216, 348, 30),                                  # phone booth (save page), tile (13,21)
    (14, 264, 56, [0, 0x80 - 256, *VIEW, 1, 0, 24, 0, 0, 22]),    # cue (flags 0x80): a light drifting x 264-289, cue 22
    (14, 40, 232, [0, 0x40, 0, 16, -1, -16, 0, 16, -1, -16, 2, 0, 23])]))   # zone (never drawn): hit box
#                  16-bit [16, -16, 16, -16] around tile (2,14), stage 2, cue 23
sprite(13, 16, 32, [STAND] * 4, NPC_HIT, HERO_BODY, dy=2)  # phone booth
sprite(14, 16, 16, [WALK], (8, -10, 10, -12), EMPTY, dy=4)  # drifting light: touched, never in the way
put('/w/1.hy', level(1, heroes(144, 348) + [
    npc(11, 88, 140, 20),                                   # keeper, tile (5,8)
    npc(12, 184, 140, 21)]))                                # sage (ending), tile (11,8)


# ---------------------------------------------------------------- scripts (/s/e<n>.hy, 2.8)
def script(extra, cmds):
    """cmds: lists of ints, str (text -> string index), list of str (consecutive strings),
    tuple (16-bit values), '@L' (label: goto target in op 11, relative offset in op 31);
    a bare '@L' string in cmds defines a label."""
    labels, real = {}, []
    for c in cmds:
        if isinstance(c, str): labels[c] = len(real)
        else: real.append(c)
    strings, out = [], b''
    for i, c in enumerate(real):
        b = []
        for v in c:
            if isinstance(v, str) and v.startswith('@'):
                b += [labels[v] - i - 1] if c[0] == 31 else list(struct.pack('>H', labels[v] - 1))
            elif isinstance(v, str) or isinstance(v, list):
                b += list(struct.pack('>H', len(strings)))
                strings += [v] if isinstance(v, str) else v
            elif isinstance(v, tuple): b += list(struct.pack('>%dH' % len(v), *v))
            else: b.append(v & 0xFF)
        out += ub(len(b), *b)
    return (sb(len(extra), *extra) + struct.pack('>i', len(real)) + out
            + struct.pack('>i', len(strings)) + b''.join(utf(s) for s in strings))


put('/s/e0.hy', script([9, 3], [
    [0, 1, 0],                                              # RAID intro, stage 0 only
    [2, 15, 'A quiet morning settles over the valley village.'],
    [2, 0, "Let's see if anyone needs a hand today."],
    [7, 1], [33, 1, (104, 140)], [4],
    '@E', [0, 0], [11, '@E'],                               # EVENT block for later visits
    [37, 21, 10, (280, 320), 1],                            # load: flag 21 puts the villager by the east gate
    [3, 10, 1],                                             # villager, stage 1
    [2, 15, 'Villager: Strange lights drift past the east gate every night.'],
    [29, 2, ['We will look into it.', 'What kind of lights?']], [31, '@A', '@B'],
    '@A', [2, 0, 'Leave it to us.'], [19, -1, 1], [11, '@X'],
    '@B', [2, 1, 'Lights at night? That sounds like trouble.'],
    [2, 15, 'Villager: Pale blue ones. Keep to the lantern path and stay together.'], [36, 21, 0],
    '@X', [7, 2], [33, 2, (304, 288)],
    [2, 15, 'Villager: I have unbarred the east gate for you.'], [4],
    [3, 10, -1],                                            # villager, any other stage
    [30, 21, 1], [2, 15, 'Villager: Remember, keep to the lantern path.'],
    [2, 15, 'Villager: Safe travels, friends.'], [4],
    [3, 12, 2],                                             # guard, stage 2: two presets
    [2, 15, 'Guard: Two of us this time. Ready?'], [0, 2, 2, 12, 0, 0],   # the captain as a boss
    [2, 15, 'Guard: You have grown strong.'], [4],
    [3, 12, -1],                                            # guard, other stages: one preset
    [2, 15, 'Guard: Nobody passes without a friendly sparring match!'], [0, 2, 1, 0, 0, 0],
    [2, 15, 'Guard: Not bad at all. Off you go.'], [4],
    [3, 30, -1], [32],                                      # phone booth: the save page
    [8, 9, 1, 0, (144, 348), 0],                            # door A (north) -> level 1 south
    [8, 11, 1, 2, (232, 60), 1],                            # door B (east), open from stage 2
    [2, 15, 'The east gate is barred. Perhaps the villagers know why.'], [4],
    [14, 22], [2, 15, 'A pale blue light brushes past and fades.'], [36, 22, 0], [4],   # cue 22, once
    [14, 23], [2, 15, 'Lantern stones line the path here, still warm.'], [36, 23, 0], [4]]))   # zone 23

put('/s/e1.hy', script([5, 7], [
    [33, 1, (144, 368)], [33, 2, (184, 140)],
    '@E', [0, 0], [11, '@E'],
    [3, 20, -1],                                            # keeper: the other script hooks
    [2, 15, 'Keeper: Watch my friend by the far pillar.'],
    [24, 21, 1], [6, 10], [24, 21, 0],
    [28, 0, 0], [2, 15, 'Keeper: Just a little trick of the light.'], [28, 0, 1],
    [5, 0, 9, 2, 4], [5, 1, (21,)], [5, 1, (0,)],
    [30, 20, 1], [2, 15, 'Keeper: I see you opened the old chest in the village.'],
    [2, 15, 'Keeper: Farewell for now.'], [20, 2], [99, 21], [4],
    [2, 15, 'Keeper: The villager told you of the lights? Forget them.'], [36, 21, 1], [4],
    [3, 21, -1],                                            # sage: ending, back home or game over
    [2, 15, 'Sage: Your journey may end here, if you wish.'],
    [29, 3, ['Finish the journey.', 'Not yet.', 'Give up.']], [31, '@Y', '@N', '@G'],
    '@Y', [2, 0, 'We did it. Time to head home.'], [20, 1],
    '@N', [2, 15, 'Sage: Then rest in the village a while.'], [8, 12, 0, 0, (168, 300), 1],
    '@G', [2, 15, 'Sage: So be it.'], [38],
    [8, 10, 0, 0, (160, 44), 1]]))                          # door back -> level 0 by door A

put('/s/n.hy', ub(2) + utf('Valley Village') + utf('Lantern Hall') + ub(6)
    + b''.join(utf(s) for s in ['Prologue', 'A new day begins in the village.',
                                'Ask around', 'Talk to the villager west of the square.',
                                'The east gate', 'Go through the east gate.'])
    + ub(1) + utf('Placeholder'))

if __name__ == '__main__':
    print('%d files, %d bytes -> %s' % (len(FILES), sum(map(len, FILES.values())), os.path.normpath(OUT)))
