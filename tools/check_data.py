#!/usr/bin/env python3
"""Replays the game's resource read loops on src/main/resources and checks cross-references.
Run after tools/gen_data.py: python3 tools/check_data.py"""
import os, struct, sys, zlib

RES = os.environ.get('RES') or os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
USED, ERR = set(), []


def need(cond, msg):
    if not cond: ERR.append(msg)
    return cond


class R:
    def __init__(s, path):
        USED.add(path); s.path = path
        s.d = open(os.path.join(RES, path.lstrip('/')), 'rb').read(); s.p = 0
    def take(s, n):
        if s.p + n > len(s.d): raise EOFError('%s: EOF at %d (+%d)' % (s.path, s.p, n))
        s.p += n; return s.d[s.p - n:s.p]
    def f(s, fmt): return struct.unpack('>' + fmt, s.take(struct.calcsize(fmt)))[0]
    s8 = lambda s: s.f('b'); u8 = lambda s: s.f('B'); s16 = lambda s: s.f('h'); s32 = lambda s: s.f('i')
    def utf(s): return s.take(s.f('H')).decode('utf-8')
    def sbytes(s, n): return struct.unpack('>%db' % n, s.take(n))
    def end(s): need(s.p == len(s.d), '%s: %d unread bytes' % (s.path, len(s.d) - s.p))


def texture(path):                                   # GameResources.loadTexture + PNG sanity
    r = R(path + '.p'); size = struct.unpack('>I', r.take(4))[0]
    w, h, n = r.s16(), r.s16(), r.u8()
    body = r.take(size - 5); r.end()
    ihdr = b'IHDR' + struct.pack('>II', w, h) + bytes([8, 3, 0, 0, 0])
    png = (b'\x89PNG\r\n\x1a\n' + struct.pack('>I', 13) + ihdr + struct.pack('>I', zlib.crc32(ihdr))
           + struct.pack('>I', n * 3) + b'PLTE' + body + b'\0\0\0\0IEND\xaeB`\x82')
    p, idat, chunks = 8, b'', []
    while p < len(png):
        ln, kind = struct.unpack('>I4s', png[p:p + 8]); data = png[p + 8:p + 8 + ln]
        need(struct.unpack('>I', png[p + 8 + ln:p + 12 + ln])[0] == zlib.crc32(kind + data), path + ': bad CRC ' + str(kind))
        chunks.append(kind); idat += data if kind == b'IDAT' else b''; p += 12 + ln
    need(chunks[:2] == [b'IHDR', b'PLTE'] and chunks[-1] == b'IEND' and 1 <= n <= 255, path + ': chunk order')
    raw = zlib.decompress(idat)
    need(len(raw) == h * (w + 1) and all(raw[y * (w + 1)] == 0 and max(raw[y * (w + 1) + 1:(y + 1) * (w + 1)]) < n
                                         for y in range(h)), path + ': pixel data')
    return w, h


def sprite(sid):                                     # GameResources.loadSprite
    r = R('/n/%d.hy' % sid)
    parts = [tuple(r.take(4)) for _ in range(r.u8())]
    frames = [[struct.unpack('>4b', r.take(4)) for _ in range(r.u8())] for _ in range(r.u8())]
    anims = []
    for _ in range(r.u8()):
        n = r.u8(); b = r.sbytes(n); half = n >> 1
        anims.append(sum(([b[half + i] & 0xFF] * b[i] for i in range(half)), []))
    r.end(); w, h = texture('/n/%d' % sid)
    for fi, fr in enumerate(frames):
        need(len(fr) >= 2, 'sprite %d frame %d: <2 components' % (sid, fi))
        for c in fr[2:]:
            if need(0 <= c[0] < len(parts) and c[1] in (0, 1, 2, 3), 'sprite %d frame %d: bad part/flip' % (sid, fi)):
                ph, pw, sx, sy = parts[c[0]]; need(sx + pw <= w and sy + ph <= h, 'sprite %d part outside image' % sid)
    for a, seq in enumerate(anims):
        need(seq and all(f < len(frames) for f in seq), 'sprite %d anim %d: empty or bad frame id' % (sid, a))
    return anims, frames


def hits(spr, a):   # does animation a show a frame with a non-empty hit box (component 0)?
    anims, frames = spr; return any(frames[f][0][1] != frames[f][0][2] for f in anims[a])


# ---- fixed and battle sprites (resources.md 3.1)
SPR = {}
for sid, na in [(4, 1), (5, 4), (6, 1), (202, 5), (100, 6), (104, 6), (101, 10), (102, 10), (103, 10),
                (105, 3), (106, 1), (107, 1), (108, 1), (109, 1), (111, 3), (112, 1)] + [(i, 5) for i in range(113, 125)]:
    SPR[sid] = sprite(sid); need(len(SPR[sid][0]) >= na, 'sprite %d: needs %d anims' % (sid, na))
for sid in (101, 102, 103):
    for a in (1, 4, 5, 6, 7, 8, 9): need(hits(SPR[sid], a), 'sprite %d anim %d never hits' % (sid, a))
for sid in range(113, 125):
    for a in (1, 4): need(hits(SPR[sid], a), 'sprite %d anim %d never hits' % (sid, a))
for sid, a in [(105, 0), (105, 1), (105, 2), (106, 0), (107, 0), (108, 0), (109, 0), (111, 0), (111, 1), (111, 2), (112, 0)]:
    need(hits(SPR[sid], a), 'effect %d anim %d never hits' % (sid, a))

# ---- plain images (3.2)
MIN = {'/u/c': (47, 11), '/u/n2': (83, 7), '/u/jqs': (11, 22), '/u/p': (96, 64), '/f/n0': (40, 44),
       '/f/n1': (143, 18), '/f/b': (54, 9)}
for p in ['/u/' + n for n in 'b y n c mon a ic n2 jqs p'.split()] + ['/f/' + n for n in 'bh0 bh1 bh2 bh3 n0 n1 b r h0 h1 h2'.split()]:
    w, h = texture(p); mw, mh = MIN.get(p, (1, 1)); need(w >= mw and h >= mh, p + ': too small')

# ---- music (2.10)
for m in (1, 2):
    r = R('/u/%d.hy' % m); ln = struct.unpack('>I', r.take(4))[0]; smf = r.take(ln); r.end()
    need(smf[:4] == b'MThd' and smf[14:18] == b'MTrk' and smf[-4:] == b'\0\xff\x2f\0'
         and struct.unpack('>I', smf[18:22])[0] == len(smf) - 22, 'music %d: bad SMF' % m)

# ---- dictionary (2.5)
r = R('/d/zk.hy'); B = r.s32(); r.take(B); DICT = [[r.s16() for _ in range(r.s16())] for _ in range(r.s16())]; r.end()
NG = B // 24
need(B % 24 == 0 and len(DICT) >= 83 and all(0 <= g < NG for s in DICT for g in s), 'zk.hy: size or glyph ids')

# ---- items (2.6, 3.4)
r = R('/d/i.hy'); NAMES, ITEMS = [], []
for c in range(3):
    n = r.u8(); NAMES.append([[r.s16() for _ in range(r.s16())] for _ in range(n)])
    ITEMS.append([[r.s16() for _ in range(r.u8())] for _ in range(n)])
r.end()
need(len(ITEMS[0]) >= 72 and len(ITEMS[1]) >= 36 and len(ITEMS[2]) >= 5, 'i.hy: counts')
need(all(0 <= g < NG for c in NAMES for s in c for g in s), 'i.hy: name glyph ids')
for c, recs in enumerate(ITEMS):
    for j, q in enumerate(recs):
        tag = 'item %d' % (c * 100 + j)
        need((5 if c == 2 else 6) <= len(q) <= 14 and -1 <= q[0] <= 2 and q[1] >= 1 and 0 <= q[2] < 24, tag + ': len/owner/level/icon')
        if c == 2: need(q[3] in (10, 11, 12) and q[4] > 0, tag + ': consumable kind'); continue
        need(0 <= q[3] <= 9, tag + ': stat kind')
        pairs = q[5] % 10 if q[5] > 0 else 0
        need(len(q) >= 6 + 2 * pairs and all(0 <= q[6 + 2 * k] <= 9 for k in range(pairs)), tag + ': bonus pairs')
codes = [q[5] for c in (0, 1) for q in ITEMS[c]]
need(any(1 <= x <= 9 for x in codes) and any(x < 0 for x in codes) and any(q[1] > 1 for q in ITEMS[0]), 'i.hy: code variety')
need([ITEMS[0][63 + k][0] for k in range(3)] == [0, 1, 2], 'i.hy: starting gear owners')
ITEMCODES = {c * 100 + j for c in range(3) for j in range(len(ITEMS[c]))}
need(set(range(15)) | set(range(100, 108)) | set(range(200, 205)) | set(range(66, 72)) <= ITEMCODES, 'drop/shop codes')

# ---- preset units (2.9)
r = R('/d/u.hy'); U = r.s8(); UNAMES = [r.utf() for _ in range(U)]; K = r.s8()
UNITS = [[r.s16() for _ in range(K)] for _ in range(U)]; r.end()
need(U >= 2 and K >= 23, 'u.hy: size')
for u in UNITS:
    need(u[10] != 0 and u[16] != 0 and 0 <= u[9] <= 11 and 1 <= u[11] <= 99 and -1 <= u[7] <= 6 and -1 <= u[15] <= 6
         and all(x in ITEMCODES for x in u[20:23]), 'u.hy: unit %s' % u)

# ---- string tables (2.7)
r = R('/s/n.hy'); SCENES = [r.utf() for _ in range(r.u8())]; DIALOG = [r.utf() for _ in range(r.u8())]
LABELS = [r.utf() for _ in range(r.u8())]; r.end(); STAGES = len(DIALOG) >> 1
need(STAGES >= 1, 'n.hy: stageCount')

# ---- levels, maps, scripts (2.3, 2.4, 2.8)
LEVELS, MAPS = {}, {}
lv = 0
while os.path.exists(os.path.join(RES, 'w', '%d.hy' % lv)):
    r = R('/w/%d.hy' % lv); style, mp, cover = r.s8(), r.s8(), r.s8()
    ents = []
    for _ in range(r.u8()):
        t, x, y = r.s8(), r.s16(), r.s16(); ents.append((t, x, y, r.sbytes(r.s8())))
    r.end()
    cov = '%dc' % cover if cover != 11 else '11m'
    tiles = []
    for name in ('%dm' % mp, cov):
        w, h = texture('/m/' + name); need(16 <= w < 2048, name + ': sheet width'); tiles.append((w >> 4) * (h >> 4))
    texture('/f/1m' if mp == 0 else '/f/%dm' % mp)
    m = R('/m/%d.hy' % style); W, H = m.s8(), m.s8(); cells = m.take(W * H * 2); types = struct.unpack('>%db' % (W * H), m.take(W * H)); m.end()
    for i in range(W * H):
        for layer in (0, 1):
            b = cells[2 * i + layer]; need(b == 63 or (b & 63) < tiles[layer], 'map %d: tile %d out of sheet' % (style, b))
    MAPS[lv] = (W, H, types)
    need(len(ents) >= 4 and all(e[3][1] & 0x10 for e in ents[:4]) and not any(e[3][1] & 0x10 for e in ents[4:]), 'level %d: heroes' % lv)
    actors = {}
    for k, (t, x, y, bs) in enumerate(ents):
        fl = bs[1] & 0xFF
        mn = 13 if fl & 0x40 else 7 if fl & 0x18 else 11 if fl & 4 else 10 if fl & 0x20 else 12 if fl & 0x80 and not fl & 2 else 6
        need(t >= 0 and len(bs) >= mn, 'level %d entry %d: type/len' % (lv, k))
        if t not in SPR: SPR[t] = sprite(t)
        need(0 <= bs[0] < len(SPR[t][0]), 'level %d entry %d: start anim' % (lv, k))
        need(types[(x >> 4) + (y >> 4) * W] == -1, 'level %d entry %d at (%d,%d) not on floor' % (lv, k, x, y))
        if fl & 0x18: need(bs[6] not in actors, 'duplicate actor %d' % bs[6]); actors[bs[6]] = t
        if fl & 0x20 and not fl & 0x18: need(bs[7] in (0, 1) and bs[7] * 100 + bs[8] in ITEMCODES, 'chest item')
    for t in [e[0] for e in ents[:4]]:
        ls = {len(a) for a in SPR[t][0]}
        need(len(SPR[t][0]) >= 12 and len(ls) == 1 and max(len(a) for a in SPR[5][0]) <= min(ls), 'hero sprite %d anims' % t)
    need(sorted(e[3][6] for e in ents[:4]) == [0, 1, 2, 3], 'level %d: hero actor ids' % lv)
    LEVELS[lv] = (ents, actors); lv += 1
need(len(SCENES) >= len(LEVELS), 'n.hy: one scene name per level')

OPS = {0, 2, 3, 4, 5, 6, 7, 8, 11, 19, 20, 24, 28, 29, 30, 31, 32, 33, 36, 37, 38, 39, 99}   # the opcodes these scripts use
SCRIPTS = {}
for lv, (ents, actors) in LEVELS.items():
    r = R('/s/e%d.hy' % lv); extra = r.sbytes(r.s8())
    cmds = [r.sbytes(r.u8()) for _ in range(r.s32())]
    strs = [r.utf() for _ in range(r.s32())]; r.end()
    W, H, types = MAPS[lv]; tag = 'e%d' % lv
    need(extra and all(0 <= x <= 11 for x in extra), tag + ': extra bytes')
    w16 = lambda c, i: ((c[i] & 0xFF) << 8) | (c[i + 1] & 0xFF)
    def floor(l, x, y): Wl, Hl, tl = MAPS[l]; return 0 <= x < Wl * 16 and 0 <= y < Hl * 16 and tl[(x >> 4) + (y >> 4) * Wl] == -1
    for i, c in enumerate(cmds):
        op = c[0]; t = '%s cmd %d %s' % (tag, i, list(c))
        need(op in OPS, t + ': unexpected opcode')
        if op == 0: need(c[1] in (0, 1, 2) and (c[1] != 2 or (1 <= c[2] <= 3 and all(0 <= u < U for u in c[3:3 + c[2]]))), t)
        if op == 2: need(len(c) >= 4 and w16(c, 2) < len(strs) and c[1] in (0, 1, 2, 3, 15), t)
        if op == 29: need(w16(c, 2) + c[1] <= len(strs) and cmds[i + 1][0] == 31 and len(cmds[i + 1]) == c[1] + 1, t)
        if op == 31: need(all(0 <= i + o + 1 < len(cmds) for o in c[1:]), t)
        if op == 11: need(w16(c, 1) + 1 < len(cmds), t)
        if op == 3: need(c[1] in actors and (c[2] == -1 or 0 <= c[2] < STAGES), t + ': marker actor/stage')
        if op == 5: need((c[2] < W and c[3] < H) if c[1] == 0 else w16(c, 2) in actors, t)
        if op == 7: need(0 <= c[1] < STAGES, t)
        if op == 8: need(c[2] in LEVELS and floor(c[2], w16(c, 4), w16(c, 6)) and 0 <= c[8] < 12, t + ': door')
        if op == 19: need(-4 <= c[1] <= -1, t)
        if op == 24: need(c[1] in actors and c[2] in (0, 1), t)
        if op == 28: need(0 <= c[1] <= 3 and c[2] in (0, 1), t)
        if op == 30: need(c[2] >= 1, t)
        if op == 33: need(0 <= c[1] < STAGES and 0 <= w16(c, 2) < W * 16 and 0 <= w16(c, 4) < H * 16, t)
        if op == 36: need(c[2] in (0, 1), t)
        if op == 37: need(c[2] in actors and floor(lv, w16(c, 3), w16(c, 5)), t)
    for cue in {x for x in types if x >= 9}: need(any(c[0] == 8 and c[1] == cue for c in cmds), tag + ': no door for cue %d' % cue)
    # flow: from every entry point, walk until a stopping command; never run into a marker or a door
    entries = [0] + [i + 1 for i, c in enumerate(cmds) if c[0] == 3 or (c[0] == 8 and c[3] > 0)]
    seen = set()
    while entries:
        i = entries.pop()
        if i in seen: continue
        seen.add(i)
        if not need(0 <= i < len(cmds), '%s: flow runs off the end' % tag): continue
        c = cmds[i]
        if not need(c[0] not in (3, 14, 37) and (c[0] != 8 or c[1] not in types), '%s: flow reaches cmd %d %s' % (tag, i, list(c))): continue
        if c[0] in (4, 32, 38, 39) or (c[0] == 20 and c[1] == 1) or (c[0] == 8 and c[3] <= 0): continue
        if c[0] == 99: entries.append(i + 2); continue
        if c[0] == 0 and c[1] == 0: entries.append(i + 1); continue     # a spurious advance after EVENT
        if c[0] == 0 and c[1] == 1: entries += [i + 1] + [j for j in range(i + 1, len(cmds)) if cmds[j][0] == 0][:1]; continue
        if c[0] == 11: entries.append(w16(c, 1) + 1); continue
        if c[0] == 31: entries += [i + o + 1 for o in c[1:]]; continue
        if c[0] == 30: entries.append(i + 1 + c[2])
        entries.append(i + 1)
    SCRIPTS[lv] = (cmds, strs, extra)

for p in sorted(USED - {'/' + os.path.relpath(os.path.join(d, f), RES) for d, _, fs in os.walk(RES) for f in fs}):
    ERR.append('missing ' + p)
extra_files = sorted({'/' + os.path.relpath(os.path.join(d, f), RES) for d, _, fs in os.walk(RES) for f in fs} - USED)
need(not extra_files, 'files never read: %s' % extra_files)
if __name__ == '__main__':
    print('%d files read, %d levels, %d errors' % (len(USED), len(LEVELS), len(ERR)))
    for e in ERR: print('  ' + e)
    sys.exit(1 if ERR else 0)
