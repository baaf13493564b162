#!/usr/bin/env python3
"""Writes the game's resource data into src/main/resources (run from anywhere).

The index /h, the banks /a (animations, GameManager), /i (every PNG) and /b (maps, texts,
tables, regions, palettes), the logos, /right.png and the music /m0 to /m17. Art is blank:
each image is one colour of its size. Formats: shared RESOURCES.md.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources")


# ---- containers ------------------------------------------------------------------------------

def container(entries):
    """u32 LE N, N+1 u32 LE absolute offsets, then the entries."""
    n = len(entries)
    pos = 8 + 4 * n
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    return struct.pack("<I", n) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(entries)


# ---- PNG ---------------------------------------------------------------------------------------

def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


def png(width, height, rgb):
    """A 4-bit indexed PNG, PLTE of 16 colours right after IHDR, every pixel colour 0."""
    palette = bytes(rgb) + b"".join(bytes((17 * i, 17 * i, 17 * i)) for i in range(1, 16))
    row = b"\0" + bytes((width + 1) // 2)
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 4, 3, 0, 0, 0))
            + chunk(b"PLTE", palette)
            + chunk(b"IDAT", zlib.compress(row * height))
            + chunk(b"IEND", b""))


IMAGES = {  # id: (width, height), from ResourceIndex.java
    22: (168, 192), 23: (96, 48), 43: (192, 64), 44: (97, 73), 45: (840, 11), 46: (176, 59),
    47: (72, 48), 48: (42, 66), 49: (48, 72), 50: (98, 118), 51: (58, 22), 52: (68, 390),
    53: (48, 24), 54: (234, 48), 55: (74, 32), 56: (36, 30), 57: (282, 54), 58: (186, 324),
    59: (114, 68), 60: (146, 56), 61: (380, 74), 62: (120, 24), 63: (18, 24), 64: (38, 64),
    65: (58, 46), 66: (80, 36), 67: (24, 14), 68: (24, 64), 69: (24, 32), 70: (24, 28),
}
for face in range(24, 43):
    IMAGES[face] = (48, 48)


def colour(i):
    return ((i * 97) % 200 + 40, (i * 57) % 200 + 40, (i * 31) % 200 + 40)


# ---- animations (L_, ids 0 to 20) --------------------------------------------------------------

BOX = bytes((0x00, 0xF8, 0xF0, 0x00, 0xF8, 0xF0, 0x10, 0x10))     # entry at (-8,-16), box A 16x16
LOOP_BOX = bytes((0xA0, 0x01, 0x01, 0x00)) + BOX                  # looping, one frame, box A
ONCE_BOX = bytes((0x20, 0x01, 0x01, 0x00)) + BOX                  # the same, played once
PLAIN = bytes((0x00, 0x01, 0x00, 0x00)) + BOX[:4]                 # played once, one frame, no box
THREE = bytes((0xA0, 0x03, 0x03, 0, 1, 2)) + BOX[:4] * 3 + BOX[4:]  # looping, frames 0 to 2, box A


def attack(x, y, w, h):
    """Played once for three ticks, box A, and a trailer box that reaches x, y, w, h from the
    position."""
    return (bytes((0x20, 0x01, 0x03, 0x00, 0x0C, 0xF8, 0xF0, 0x00, 3, 0, 0, 0, x & 0xFF, y & 0xFF, w, h))
            + BOX[4:])


ATTACK = attack(-16, -16, 32, 32)
UP, RIGHT, DOWN = attack(-20, -56, 40, 56), attack(-8, -32, 48, 40), attack(-20, -16, 40, 48)

# The records that the code and the tables select, by index; none lies inside another.
GUST = {0: ONCE_BOX, 3: ONCE_BOX, 6: ONCE_BOX,                     # stand, also element 4's attack
        9: LOOP_BOX, 29: LOOP_BOX, 49: LOOP_BOX,                   # walk
        69: DOWN, 76: DOWN, 83: DOWN, 90: RIGHT, 97: RIGHT, 104: RIGHT, 111: UP, 118: UP, 125: UP}
ENEMY = {0: ATTACK, 9: ATTACK, 18: ATTACK,                         # attack; 0 is also the Explosion
         27: LOOP_BOX, 30: LOOP_BOX, 34: LOOP_BOX, 43: LOOP_BOX,   # stand and walk, projectiles
         60: ONCE_BOX}                                             # hurt
INTERFACE = {0: THREE, 6: PLAIN, 8: PLAIN, 20: LOOP_BOX}           # drops and icons, HUD, level up, objects
EFFECT = {0: PLAIN, 4: PLAIN, 6: PLAIN, 10: PLAIN,                 # ending, HUD, impact, death or fairy talk
          14: UP, 19: RIGHT, 24: DOWN}                             # the hero's effects, every element


def animation(records):
    """Every other record index a one-frame record played once."""
    data = bytearray(b"\x00\x01\x00\x00" * 300)
    taken = set()
    for k, record in records.items():
        slots = set(range(k, k + (len(record) + 3) // 4))
        assert not slots & taken, "record %d lies inside another" % k
        taken |= slots
        data[4 * k:4 * k + len(record)] = record
    return bytes(data)


# ---- maps (W_, ids 71 to 116) ------------------------------------------------------------------

def tile_map(cols, rows, records=None, music=None):
    """Header, the music id (option 0x10), 8-bit tiles, and on layer-0 maps a record count and
    8-byte records."""
    data = bytes((cols, rows, 0, 8, 0, 24, 24)) if music is None else bytes((cols, rows, 0, 8, 0x10, 24, 24, music))
    data += bytes((c + r) % 8 + 1 for r in range(rows) for c in range(cols))
    if records is not None:
        data += bytes((len(records),))
        for header, x, y, w, h in records:
            data += struct.pack(">HHHBB", header, x // 2, y // 2, w // 2, h // 2)
    return data


def enemy(kind, flag=0):
    return 0x8000 | kind << 6 | flag


def gate(to):
    return 0x4000 | to


def event(text, touch=True):
    return 0xA000 | (0x1000 if touch else 0) | (text - 117)


LEVEL = [  # the first room, map 71, and its copy 82: header, x, y, w, h (pixels)
    (0x0000, 0, 0, 240, 288),          # walkable area
    (enemy(19), 120, 136, 8, 8),       # the hero's spawn point
    (enemy(7, 1), 120, 96, 8, 8),      # a Frog
    (0xC000 | 1 << 6 | 1, 40, 120, 8, 8),  # three Elixirs
    (0xC000 | 1 << 6 | 2, 60, 120, 8, 8),
    (0xC000 | 1 << 6 | 3, 80, 120, 8, 8),
    (event(123), 24, 224, 24, 24),     # a dialog with a face, once
    (gate(72), 228, 120, 12, 48),      # the right edge leads to map 72
    (event(146, False), 140, 16, 24, 24),  # the Mole's shop: potion, shield, sword
    (event(147, False), 172, 16, 24, 24),
    (event(148, False), 204, 16, 24, 24),
]

ROOM2 = [  # map 72
    (0x0000, 0, 0, 240, 288),
    (gate(71), 0, 120, 12, 48),        # back to map 71
    (0x6001, 180, 60, 24, 24),         # a healing point, where the game keeps its checkpoint
    (enemy(7, 2), 160, 200, 8, 8),
    (enemy(0, 4), 48, 240, 8, 8),      # the Frog boss; its defeat gives element 4
    (gate(73), 228, 120, 12, 48),      # on to the final boss
]

BOSS_ROOM = [  # map 73
    (0x0000, 0, 0, 240, 288),
    (gate(72), 0, 120, 12, 48),
    (enemy(6, 3), 120, 100, 8, 8),     # Clara, the final boss
]


# ---- tables (C_, ids 161 to 168) ---------------------------------------------------------------

def table(values):
    payload = bytes(v & 0xFF for v in values)
    return b"\0\0\0\0" + struct.pack("<I", len(payload)) + payload


# C_MenuDataTable: next, back, title line, image, music, background, text line, line count, text
MENUS = [
    (18, -1, -1, 46, -1, 0, 0, 0, 0),       # 0 start image
    (2, -1, -1, 46, 8, 1, 0, 0, 155),       # 1 title
    (2, 1, 0, -1, 8, 2, 0, 0, 155),         # 2 main menu
    (2, 2, 0, -1, 8, 2, 2, 16, 154),        # 3 help
    (9, 2, 0, -1, 8, 2, 0, 0, 156),         # 4 save slots
    (4, 4, 0, -1, 8, 2, 15, 0, 156),        # 5 delete a slot
    (7, -1, -1, -1, 11, 1, 0, 0, 0),        # 6 ending
    (2, 2, 0, -1, 9, 2, 0, 0, 152),         # 7 about
    (-1, 2, 0, -1, 8, 2, 4, 0, 159),        # 8 exit
    (19, -1, -1, -1, -1, 1, 18, 2, 154),    # 9 loading
    (2, 2, 0, -1, 8, 2, 0, 0, 158),         # 10 options
    (12, 17, 0, 30, -1, 2, 0, 0, 153),      # 11 status
    (13, 11, 10, 40, -1, 2, 0, 0, 153),     # 12 elements
    (16, 12, 3, -1, -1, 2, 0, 0, 156),      # 13 save game
    (13, 13, 0, -1, -1, 2, 15, 0, 156),     # 14 delete from save game
    (20, 20, 0, -1, -1, 2, 0, 0, 159),      # 15 quit
    (17, 13, 0, -1, -1, 2, 2, 16, 154),     # 16 help in play
    (11, 16, 0, -1, -1, 2, 0, 0, 159),      # 17 quit to the main menu
    (1, -1, 0, -1, -1, 1, 3, 0, 157),       # 18 sound prompt
]

# C_GameData rows: image, regions, animation, orientation row, idle record, extra images
ASSETS = [
    (58, 179, 11, 0, -1, 0), (60, 181, 12, 0, 20, 0), (52, 173, 5, 0, -1, 0),
    (53, 174, 6, 0, -1, 0), (54, 175, 7, 0, 4, 0), (62, 183, 14, 0, -1, 0),
    (57, 178, 10, 24, 27, 0),  # 6 Goblin
    (55, 176, 8, 24, 27, 0),   # 7 Frog
    (50, 171, 0, 24, 27, 0),   # 8 Clara
    (48, 169, 2, 24, 27, 0),   # 9 Frog boss
]

ENEMY_ROW = (6, -1, 24, 16, 1, 0, 2, 4, -1, 0, 0, 10, 0, -1, 0, 0)
FROG = (7,) + ENEMY_ROW[1:6] + (1,) + ENEMY_ROW[7:]
CLARA = (8, -1, 0, 0, 1, 0, 0, 4, -1, 0, 0, 10, 0, -1, 0, 0)           # stays put; falls to a hit
BOSS_FROG = (9,) + CLARA[1:]
ENEMIES = [BOSS_FROG] + [ENEMY_ROW] * 5 + [CLARA, FROG] + [ENEMY_ROW] * 20
OBJECT_ROW = (1, -1, 4, 0, -1)

ORIENT = ([0, 0, 0, 2] + [0] * 4 + [0, 0, 0, 2] + [6, 3, 0, 3] + [49, 29, 9, 29]
          + [111, 90, 69, 90, 118, 97, 76, 97, 125, 104, 83, 104]
          + [14, 19, 24, 19] * 15 + [30, 27, 27, 27]
          + [30, 27, 27, 27] + [43, 34, 34, 34] + [60, 60, 60, 60] + [18, 9, 0, 9] + [-1] * 4)

PATHS = [0, 1, 2, 3, 1, 2, 3, 0, 2, 3, 0, 1, 3, 0, 1, 2] + [0] * 12 + [3, 0, 4, 0, 5, 0]
BONUS = [2] * 16 + [0] * 7 + [5] * 5 + [-1] * 18
FACES = list(range(24, 43)) + [32]
ONCE = range(120, 138)                                            # dialogs shown only once
SHEETS = (48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 65, 68, 69, 70)  # of D_ 169-189

# ---- music ---------------------------------------------------------------------------------

def midi(note):
    track = bytes((0x00, 0x90, note, 0x40, 0x60, 0x80, note, 0x40, 0x00, 0xFF, 0x2F, 0x00))
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    os.makedirs(os.path.join(OUT, "logo"), exist_ok=True)

    def write(name, data):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)

    # /h: first id and bank letter of each bank, then the 0xFFFF sentinel
    records = [(0, "a"), (22, "i"), (71, "b"), (0xFFFF, "z")]
    index = b"".join(struct.pack("<HB", first, ord(bank)) for first, bank in records)
    write("h", struct.pack("<I", len(records) - 1)
          + b"".join(struct.pack("<I", 8 + 4 * len(records) + 3 * i) for i in range(len(records) - 1))
          + struct.pack("<I", 8 + 4 * len(records) + len(index)) + index)

    anims = [animation(ENEMY) for i in range(21)]
    anims[5] = anims[7] = animation(EFFECT)
    anims[11] = animation(GUST)
    anims[12] = animation(INTERFACE)
    once = sum(1 << (47 - (code - 117)) for code in ONCE)
    manager = bytes((46, 43)) + struct.pack(">HH", 64, 64) + bytes(4 * 46) + once.to_bytes(6, "big")
    write("a", container(anims + [manager]))

    write("i", container([png(*IMAGES[i], colour(i)) for i in range(22, 71)]))

    maps = {i: tile_map(10, 12, records=LEVEL, music=0) for i in range(71, 112)}
    maps[72] = tile_map(10, 12, records=ROOM2, music=1)
    maps[73] = tile_map(10, 12, records=BOSS_ROOM, music=6)
    maps.update({112: tile_map(10, 28), 113: tile_map(10, 14), 114: tile_map(8, 6),
                 115: tile_map(8, 5), 116: tile_map(8, 5)})
    bank_b = [maps[i] for i in range(71, 117)]
    bank_b += [b"\0"] * 43 + [b"\0"]                                   # 117-159 texts, 160 manifest
    bank_b += [table(BONUS), table([v for row in ENEMIES for v in row]), table(FACES),
               table([v for row in ASSETS for v in row] + list(ASSETS[6]) * (31 - len(ASSETS)) + [0, 0, 0]),
               table([v for row in MENUS for v in row]), table(OBJECT_ROW * 20),
               table(ORIENT), table(PATHS)]
    for sheet in SHEETS:                                                # D_: region 0, at most 24x32
        w, h = IMAGES[sheet]
        bank_b.append(b"\0" * 7 + bytes((0, 0, min(w, 24) // 2, min(h, 32) // 2)))
    bank_b += [b"\0" * 4 + b"".join(bytes(colour(190 + p + c)) for c in range(16))
               for p in range(36)]                                      # P_ 190-225
    bank_b += [b"1"]                                                    # 226 version
    write("b", container(bank_b))

    for n in range(3):
        write("logo/logo%d.png" % n, png(120, 60, colour(n)))
    write("right.png", png(24, 24, (255, 255, 255)))
    for n in range(18):
        write("m%d" % n, midi(60 + n))


if __name__ == "__main__":
    main()
