#!/usr/bin/env python3
"""Writes the game's data files (src/main/resources) in their plainest working form: sprites whose
images are flat-colour rectangles, short English texts, one small level, tiny MIDI sounds and a
flat PNG, in the formats that the readers in src/main/java parse (see the comments below).
Run: python3 tools/gendata.py"""
import math, os, struct, unicodedata, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
le = lambda fmt, *v: struct.pack('<' + fmt, *v)   # GameCanvas.readShort/readInt/readUnsignedShort
be = lambda fmt, *v: struct.pack('>' + fmt, *v)   # DataInputStream's own readShort/readInt/...


def utf(s):  # DataInputStream.readUTF (ASCII text only here)
    return be('H', len(s.encode())) + s.encode()


def strings(table):  # GameCanvas.readStrings: LE short count, then readUTF each
    return le('h', len(table)) + b''.join(utf(s) for s in table)


def sprite(n, images, use={}, blank=(), flags=0, parts=None, bounds={}, tail=b''):
    """Sprite.readFrom: n part lists and n animations (animation i = one module showing part list
    i). images: (kind, ARGB, w, h, dx, dy); kind 254 fills, 255 outlines, 0 is a pixel frame whose
    ARGB is its colour set (flags 0x1000004: palettes and pixels follow in tail; decodePixels reads
    the frame's colour set, hence 0x4). parts: (image, dx, dy), by default part k = image k at its
    (dx, dy). Part list i shows use.get(i, 0), a part or (first part, count), or nothing when i is
    in blank; its bounds (dx, dy, w, h; w is a font glyph's advance) are bounds.get(i) or those of
    its first part's image."""
    parts = parts or [(i, im[4], im[5]) for i, im in enumerate(images)]
    b = le('hiH', 0, flags, len(images))  # version (ignored), flags, image count
    b += b''.join((le('BI', k, c & 0xFFFFFFFF) if k >= 254 else le('B', k) + le('B', c) * (flags >> 2 & 1))
                  + le('hh', w, h) for k, c, w, h, _, _ in images)
    b += le('H', len(parts)) + b''.join(le('Bbbb', i, dx, dy, 0) for i, dx, dy in parts)
    lists = [(0, 0) if i in blank else use.get(i, 0) for i in range(n)]
    lists = [(p, 1) if isinstance(p, int) else p for p in lists]
    b += le('H', n) + b''.join(le('BBh', c, 0, p) for p, c in lists)
    b += b''.join(le('bbBB', *bounds.get(i, images[parts[p][0]][4:6] + images[parts[p][0]][2:4]))
                  for i, (p, _) in enumerate(lists))
    b += le('H', n) + b''.join(le('BBbbB', i, 1, 0, 0, 0) for i in range(n))
    return b + le('H', n) + b''.join(le('BBh', 1, 0, i) for i in range(n)) + tail


def box(colour, w=16, h=16, kind=255):  # one image centred on the anchor
    return (kind, colour, w, h, -(w // 2), -(h // 2))


# Font sprites: part list c-33 for '!'..'~', 94.. for the characters of CharMap.EXTRA, 128 for
# space. Glyph table for '!'..'~' (hand-drawn): bits 45..47 width, then 9 rows of 5 bits from the
# top (bit 4 = left column); rows 0..6 reach the baseline, 7..8 are descenders.
GLYPHS = [
    0x308421004000, 0x74A000000000, 0xAA57D5F52800, 0xA47D1C5F1000, 0xB8C888898C00, 0xAC9511593400,
    0x308000000000, 0x644421041000, 0x704108444000, 0xA0255D520000, 0xA0213E420000, 0x400000042200,
    0x80003C000000, 0x200000004000, 0xA11088844000, 0xAE8CEB98B800, 0xA46108423800, 0xAE8844447C00,
    0xBF110418B800, 0xA232A5F10800, 0xBF878218B800, 0xA6443D18B800, 0xBF0888842000, 0xAE8C5D18B800,
    0xAE8C5E113000, 0x200400080000, 0x400200042200, 0x822220820800, 0x800781E00000, 0x904104444000,
    0xAE8844401000, 0xAE8DEB683800, 0xAE8C7F18C400, 0xBE8C7D18F800, 0xAE8C2108B800, 0xBE8C6318F800,
    0xBF843D087C00, 0xBF843D084000, 0xAE8C2F18BC00, 0xB18C7F18C400, 0x7C4210847000, 0xA71084293000,
    0xB19531494400, 0xB08421087C00, 0xB1DD6B18C400, 0xB18E6B38C400, 0xAE8C6318B800, 0xBE8C7D084000,
    0xAE8C63593400, 0xBE8C7D494400, 0xAF841C10F800, 0xBF2108421000, 0xB18C6318B800, 0xB18C63151000,
    0xB18C6B5AA800, 0xB18A88A8C400, 0xB18A88421000, 0xBF0888887C00, 0x7C8421087000, 0xB04208210400,
    0x7C2108427000, 0xA45440000000, 0xA000000003E0, 0x504000000000, 0x800304E93800, 0x908725297000,
    0x8003A1083800, 0x8213A5293800, 0x800325E83800, 0x6C8721084000, 0x8003A529384C, 0x908725294800,
    0x300421084000, 0x640108421098, 0x9084A98A4800, 0x508421082000, 0xA006AB5AD400, 0x800725294800,
    0x800325293000, 0x800725297210, 0x8003A5293842, 0x8005B1084000, 0x8003A0C17000, 0x684710841000,
    0x8004A5293800, 0xA00463151000, 0xA004635AA800, 0xA00454454400, 0x8004A529384C, 0x800784C87800,
    0x644220841000, 0x308421084000, 0x704208844000, 0xA0022A200000]
# Text colours: the code picks palette 0..8 (drawString's colour; a backslash-digit escape up to 9),
# so 10 one-colour ARGB4444 palettes, all light: white, yellow, green, red, orange, blue, grey,
# pink, cyan, violet.
INKS = [0xFFFF, 0xFFF6, 0xF9F9, 0xFF77, 0xFFB4, 0xF9CF, 0xFCCC, 0xFF9B, 0xF9FF, 0xFDAF]
# Pixel frames hold no transparent pixels (MicroEmulator's drawRGB copies alpha 0 as black), so a
# glyph is a part list of opaque strokes: frames 0..4 are 1..5 px across, 5..12 are 2..9 px down.
STROKES = [(0, 0, w, 1, 0, 0) for w in range(1, 6)] + [(0, 0, 1, h, 0, 0) for h in range(2, 10)]


def strokes(v):  # cover a glyph's pixels with the longest runs first, as (frame, dx, dy) parts
    on = {(x, y) for y in range(9) for x in range(5) if v >> (5 * (8 - y) + 4 - x) & 1}
    left, out = set(on), []
    while left:
        runs = []
        for x, y in sorted(left):
            for dx, dy in ((1, 0), (0, 1)):
                a = b = 0
                while (x - (a + 1) * dx, y - (a + 1) * dy) in on:
                    a += 1
                while (x + (b + 1) * dx, y + (b + 1) * dy) in on:
                    b += 1
                run = {(x + k * dx, y + k * dy) for k in range(-a, b + 1)}
                runs.append((len(run & left), dy, x - a * dx, y - a * dy, len(run), run))
        _, down, x, y, n, run = max(runs, key=lambda r: r[:2])  # ties: a vertical stroke
        out.append((n + 3 if down and n > 1 else n - 1, x, y + 1))
        left -= run
    return out


ACCENTED = '¡©¿ÀÁÂÃÄÇÈÉÊËÌÍÏÑÒÓÔÕÖÙÚÛÜßü'  # CharMap.EXTRA up to U+00FF: lists 94..121 draw their base
# glyph; lists 122..127 (arrows and signs, drawn from /FL12 instead) and 128 (space) are blank
BASE = list(range(94)) + [ord({'¡': '!', '©': 'C', '¿': '?', 'ß': 'B'}.get(c) or unicodedata.normalize('NFD', c)[0])
                          - 33 for c in ACCENTED]
PARTS, FIRST = [], []
for v in GLYPHS:
    FIRST.append((len(PARTS), len(strokes(v))))
    PARTS += strokes(v)
FONT = sprite(129, STROKES, {i: FIRST[g] for i, g in enumerate(BASE)}, range(len(BASE), 129), 0x1000004, PARTS,
              {i: (0, 1, (GLYPHS[BASE[i]] >> 45) + 1 if i < len(BASE) else 3, 9) for i in range(129)},
              le('hBB', 17476, len(INKS), 1) + le('%dH' % len(INKS), *INKS)  # palettes of 1 colour
              + le('h', 25840) + b''.join(le('HB', 1, w * h - 1) for _, _, w, h, _, _ in STROKES))  # w*h x colour 0
DARK = 0xFF203040
# Boxes and rows are a dark fill under their outline: text drawn on a row hides the row's old text
UI = sprite(128, [box(-1), box(-1, 70, 6, 254), box(DARK, 164, 120, 254), box(-1, 164, 120),
                  box(DARK, 120, 18, 254), box(-1, 120, 18), box(DARK, 120, 18, 254),
                  box(0xFFFFCC00, 120, 18), (254, -1, 6, 30, 0, 0)],
            use={82: 1, 83: 1, 81: (2, 2), 92: (2, 2), 55: (4, 2), 70: (6, 2), 99: 8})
LOGO = sprite(16, [box(0xFFFFCC00, 100, 40)])
SPLASH = sprite(4, [(254, DARK, 176, 220, 0, 0)])
COLOURS = {1: 0xFF3060FF, 2: 0xFFFF3030, 3: 0xFF30C030, 5: 0xFFFFD000}


# The hero, level sprite 0: pixel frames whose colour sets Sprite.colorRemap = paletteRemaps[0] maps to
# a palette (0..4, column 6 of the equipped item): set 0 the armour (type 4), 2 the ring (type 3), 3
# the sword (type 2); set 1, the head, stays palette 0. Each palette has one ARGB4444 colour.
TIERS = [0xF888, 0xFA63, 0xFCCD, 0xFFC2, 0xF46F]
HERO_SETS = [TIERS, [0xFFCA] * 5, TIERS, TIERS]
HERO_FRAMES = [(0, 1, 8, 7, -4, -24), (0, 0, 10, 12, -5, -17), (0, 2, 3, 3, -8, -11), (0, 3, 3, 16, 5, -22)]
HERO = sprite(128, HERO_FRAMES, {i: (0, len(HERO_FRAMES)) for i in range(128)}, (), 0x1000004, None,
              {i: (-8, -24, 16, 24) for i in range(128)},
              le('h', 17476) + b''.join(le('BB', len(p), 1) + le('%dH' % len(p), *p) for p in HERO_SETS)
              + le('h', 25840) + b''.join(le('HB', 1, w * h - 1) for _, _, w, h, _, _ in HERO_FRAMES))  # w*h x colour 0


def obj_sprite(i):  # level sprites: 17 stays blank (its format needs Sprite.colorRemap)
    return HERO if i == 0 else sprite(128, [(255, COLOURS.get(i, 0xFFA0A0A0), 16, 24, -8, -24)],
                                      blank=range(128) if i == 17 else ())


def midi():  # one short note, format 0
    trk = bytes([0, 0x90, 60, 64, 96, 0x80, 60, 64, 0, 0xFF, 0x2F, 0])
    return b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', len(trk)) + trk


def sounds(n):  # GameCanvas.loadSounds & co: n x (readUTF type, BE int length, bytes)
    return b''.join(utf('audio/midi') + be('i', len(midi())) + midi() for _ in range(n))


def png(w, h, rgb):
    chunk = lambda t, d: be('I', len(d)) + t + d + be('I', zlib.crc32(t + d))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- texts: extraStrings, ids 1000.. (index = id - 1000) ----
T = {1000: 'Main menu', 1001: 'Yes', 1002: 'Quit', 1003: 'No', 1004: 'Cancel', 1005: 'Paused',
     1006: 'Resume', 1007: 'Music', 1008: 'Sound effects', 1009: 'Off', 1010: 'On', 1011: 'Enable sound?',
     1012: 'HP', 1013: 'MP', 1014: 'Spirit', 1018: 'spirit', 1023: 'Press any key',
     1024: 'Put this gem in the socket?', 1026: 'Continue', 1027: 'New game', 1028: 'Exit',
     1030: 'About', 1033: 'Choose your hero.', 1034: 'Name:', 1035: 'That name is taken.',
     1038: 'Help', 1053: 'About\nPlaceholder data for testing.\nVersion X.X.X',
     1054: 'Help\nArrows or 2/4/6/8 move. 5 attacks and talks. Left soft key opens the menu.',
     1056: 'Continue?', 1059: 'Leave this screen?', 1060: 'Save and go to the title?',
     1061: 'Next', 1063: 'Quit the game?', 1065: 'Thanks for playing!', 1066: 'Loading...',
     1067: 'Saving...', 1103: 'Press 5 to start', 1112: 'Strength', 1113: 'Defense', 1114: 'Agility',
     1115: 'Magic', 1142: 'Choose a gem', 1143: 'gold', 1144: 'Hero', 1145: 'Points to spend',
     1146: 'Options', 1147: 'Erase saves', 1148: 'Empty', 1192: 'Offense', 1194: 'Accuracy', 1195: 'Defense',
     1196: 'Armor', 1197: 'Evasion', 1199: 'Magic', 1200: 'Magic attack', 1201: 'Magic defense',
     1202: '5: details', 1203: '5: back', 1204: 'Buy ', 1205: 'Sell ', 1207: 'Level', 1211: 'Sell ',
     1218: 'Erase all saved games?', 1219: 'Start', 1220: 'New quest', 1221: 'Quest complete',
     1222: 'Saving...', 1223: 'Price', 1259: 'Keep the points you spent?', 1264: 'Reward',
     1265: ' for ', 1266: 'Empty socket', 1268: 'Attack', 1269: 'Next', 1270: 'You finished the game!',
     1275: 'Your hero cannot use this gem.', 1276: '5: equip', 1277: 'Slot', 1278: 'More games',
     1285: 'Placeholder data', 1286: 'The end. Thanks for playing.'}
for i, s in enumerate(['Controls', 'Combat', 'Items', 'Skills', 'Quests']):
    T[1039 + i] = s  # help topics; their texts are 1212..1216
    T[1212 + i] = s + ': placeholder help text for this topic.'
for i in range(7):
    T[1046 + i] = 'Tip %d: talk to people in the village.' % (i + 1)
for i in range(35):
    T[1068 + i], T[1151 + i] = 'Quest %d: talk to the elder again.' % (i + 1), 'Quest %d' % (i + 1)
for i, s in enumerate(['Status', 'Equipment', 'Sockets', 'Quests', 'Buy', 'Sell', 'Upgrade', 'Items']):
    T[1104 + i] = s
for i, s in enumerate(['Warrior', 'Mage', 'Ranger', 'Knight', 'Wizard', 'Hunter']):
    T[1186 + i] = s
for i in range(9):  # skills: name and description pairs 1116..1141
    T[1116 + 2 * i], T[1117 + 2 * i] = 'Skill %d' % (i + 1), 'Skill %d: placeholder.' % (i + 1)
for k, s in {1224: 'Helmet', 1225: 'Gem', 1227: 'Weapon', 1228: 'Ring', 1231: 'Armor',
             1232: 'Relic'}.items():
    T[k] = s
for k, (s, first) in enumerate([('Sword', 1233), ('Armor', 1238), ('Ring', 1243), ('Helmet', 1254)]):
    for i in range(5):
        T[first + i] = '%s %d' % (s, i + 1)
for i, s in enumerate(['Ruby', 'Big ruby', 'Topaz', 'Big topaz', 'Emerald', 'Big emerald']):
    T[1248 + i] = s
for i in range(4):
    T[1260 + i] = 'Take this item off?'
for i, s in enumerate(['Village', 'Forest', 'Caves', 'Castle', 'Tower']):
    T[1280 + i] = s
EXTRA = [T.get(i, 'Text %d' % i) for i in range(1000, 1290)]

# ---- /config layouts: drawOpOffsets/drawOps. 80 layouts x 10 commands; every command is
# [10, opcode, 9 args] so (command, field) addresses the same word in every layout. ----
# screens: 53 yes/no question (cmd 1 question, 6/7 rows, 8 cursor, 9 its answers: layout 54), 71 save
# slots, 6 dialog box, 22 item bar, 23 HUD (bars: cmd 3 HP, 4 MP, 5 spirit), 72 pause menu, 18..20
# popup; others draw nothing
L = {53: {0: [7, 24, 92, 0, 88, 110], 1: [6, -1, 88, 62, 17, 1], 6: [7, 24, 55, 0, 88, 114],
          7: [7, 24, 55, 0, 88, 137], 8: [7, 24, 70, 0, 88, 114], 9: [19, 54]},
     54: {0: [6, 1001, 88, 111, 3, 1], 1: [6, 1003, 88, 135, 3, 1]},  # over the rows of 53
     71: dict([(i, [7, 24, 55, 0, 88, 76 + 25 * i]) for i in range(4)]
              + [(4, [7, 24, 70, 0, 88, 76]), (5, [6, 1027, 88, 15, 17, 1])]),
     6: {0: [1, 0x10, 0x1030], 1: [4, 0, 0, 176, 64], 2: [6, -1, 16, 4, 20], 3: [12, -1, 10, 24, 20, 0, 8, 155, 0, 3],
         4: [6, 1061, 170, 62, 40]},
     22: {1: [7, 28, 24, 0, 120, 16], 2: [7, 28, 24, 0, 140, 16]},
     23: {0: [1, 0x20, 0x2020], 1: [4, 0, 0, 176, 32], 2: [19, 22], 3: [21, 24, 83, 40, 8, 5, 5, 67, 6],
          4: [21, 24, 83, 40, 20, 5, 17, 67, 6], 5: [21, 24, 99, 150, 1, 150, 1, 6, 30]},
     72: {0: [7, 24, 81, 0, 88, 94]}}
for k in (18, 19, 20):
    L[k] = {0: [17, 0, 0], 1: [7, 24, 92, 0, 0, 60]}  # code moves cmd 0 (translate)
OPS = []
OFFS = []
for lay in range(80):
    OFFS.append(len(OPS))
    OPS.append(10)
    for c in range(10):
        OPS += [10] + (L.get(lay, {}).get(c, [0]) + [0] * 10)[:10]
KINDS = [-1] * 128  # defaultSpriteByType: default sprite per object type
KINDS[1], KINDS[2], KINDS[5] = 0, 2, 5  # the hero's sprite is 0, as drawHeroPortrait's
CONFIG = (be('B', len(KINDS)) + bytes(k & 255 for k in KINDS) + strings(EXTRA) + be('hh', 0, 0) * 3
          + be('h', 0) * 2 + be('h', len(OFFS)) + be('%dh' % len(OFFS), *OFFS)
          + be('h', len(OPS)) + be('%dh' % len(OPS), *OPS)
          + be('b', 91) + b''.join(be('i', round(math.sin(math.radians(a)) * 65536)) for a in range(91))
          + be('b', 91) + b''.join(be('i', min(round(math.tan(math.radians(a)) * 65536), 2 ** 31 - 1)) for a in range(91)))

# ---- /l1../l10: objects, script blocks, level texts, map. Stage s of GameCanvas.stageNumbers (10
# stages) opens /l<s+1>; every stage is this same small level, but for the last one's elder. ----
W = H = 12
# Characters (type 8, Actor2): params[4] the script that talking to them starts (Actor.talk), [5] 1 for
# the seller (Actor2.sendEvent 1 opens the shop), [12] their sprite. Flags 0x80 keep the trigger area
# from waking them (they stand still, and their scripts use no object tracks that would); 0x88 also
# hides the elder's second record, which takes his place once the quest is given.
npc = lambda oid, x, y, flags, script, seller: [8, oid, x, y, flags, 0, script, seller] + [0] * 6 + [3]


def objects(elder):  # the elder's first record talks by script `elder`
    return b''.join(le('B%dh' % len(o), len(o), *o) for o in [
        [1, 1, 48, 96, 0, 0, 0],            # player
        [2, 2, 144, 96, 0, 0, 0],           # enemy (Actor2)
        [5, 3, 96, 48, 0, 0, 0],            # active object
        npc(4, 48, 160, 0x80, elder, 0),    # the elder: gives the quest
        [83, 5, 0, 0, 0, W * 16, H * 16],   # trigger area over the whole map
        npc(6, 48, 160, 0x88, 3, 0),        # the elder again: ends the quest
        npc(7, 144, 160, 0x80, 2, 1)])      # the seller


# loadScriptBlocks: a track is its type (0: of no object), a pad byte, its record count, then each
# record's key frame, command count and commands
def track(records):
    return le('Bxh', 0, len(records)) + b''.join(le('hB', f, len(c)) + b''.join(c) for f, c in records)


op = lambda code, *v: le('B%dh' % len(v), code, *v)  # runScripts: opcode byte, LE short operands
say = lambda text, name=0: op(39, 1, text, name)  # 39 code 1: dialog of level text `text`, named `name`


def scripts(*blocks):  # a count byte, then each script's id, track count, 2 unused bytes, tracks
    return le('B', len(blocks)) + b''.join(le('hB2x', sid, len(t)) + b''.join(t) for sid, t in blocks)


# Talking to the elder: his words, then (38 code 7, at frame 1: after the dialog) script 11 gives
# quest 0 (opcode 133) and puts his second record in his place (39 codes 3 and 4: flag 8, hidden);
# that one's words, then script 13 ends the quest (135) with its reward. On the last stage the elder
# has script 4: his words, then the ending (38 code 18). Closing the seller's dialog opens the shop.
def level(elder):
    objs = objects(elder)
    scr = scripts((1, [track([(0, [say(2)]), (1, [op(38, 7, 11)])])]),
                  (11, [track([(0, [op(133, 0), op(39, 3, 4, 8), op(39, 4, 6, 8)])])]),
                  (3, [track([(0, [say(3)]), (1, [op(38, 7, 13)])])]),
                  (13, [track([(0, [op(135, 0, 0)])])]),
                  (2, [track([(0, [say(4, 1)])])]),
                  (4, [track([(0, [say(5)]), (1, [op(38, 18, 0)])])]))
    return (be('i', len(objs)) + objs + be('i', len(scr)) + scr
            + strings(['Elder', 'Seller', 'Please defeat the monster, then talk to me again.',
                       'Thank you, hero! Take this reward.', 'Welcome! Have a look at my wares.',
                       'You have saved the land. Farewell, hero!'])
            + b'\0' + le('hh', W, H)   # map inline: layer 0 (tile 0), flips 3, back tileset,
            + be('i', W * H) + bytes(W * H) + be('i', W * H // 4) + bytes(W * H // 4) + utf('/t1')
            + be('i', W * H) + b'\xff' * (W * H) + be('i', W * H // 4) + bytes(W * H // 4) + utf('/t1')
            + be('i', W * H) + bytes(W * H) + b'\0')  # layer 1 (240..255: none), flips 4, front
# tileset, collision layer 6 (all 0), and the byte that step 12 skips

ARCH = b''.join(be('bi', i, len(obj_sprite(i))) + obj_sprite(i)
                for i in range(60) if i not in (24, 25, 31, 32)) + be('b', -1)
CJK = '获得花费等级：殿下←↑→↓♀♂'
FILES = {
    'fonts': b''.join(be('i', len(s)) + s if i < 2 else b'\0' + be('i', len(s)) + s
                      for i, s in enumerate([FONT, FONT, UI, LOGO])),
    'splash': SPLASH, 'config': CONFIG, 'sprites': ARCH, **{'l%d' % (s + 1): level(1 if s < 9 else 4) for s in range(10)},
    't1': sprite(4, [(254, 0xFF306030, 16, 16, 0, 0)]),
    'FL12': be('ii', 12, len(CJK)) + CJK.encode('utf-16-be') + be('h', 0xFFF) * (12 * len(CJK)),
    'sound': sounds(16), 'sound2': sounds(1), 'sound3': sounds(3), 'sound.mid': midi(),
    'last.png': png(176, 220, (32, 48, 64)),
}
os.makedirs(OUT, exist_ok=True)
for name, data in FILES.items():
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
    print('%-10s %7d bytes' % (name, len(data)))
