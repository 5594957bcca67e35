"""The level archives /41 (levels 1-10) and /51 (levels 11-20), from levels.txt.

A level: u32 inputFlags, u16 0 (no variable part), 0, u8 record count, 0, 0, 0, then one
18-byte record per object: s32 type, u16 tag, 3 x 0, s16 x, s16 y (pixels from the play
area's top-left, the hot spot), s8 z, u8 variant, u24 drop mask.
"""
from common import source, write, archive, res_id, u8, s8, u16, s16, s32

ARCHIVES = ((41, 6614), (51, 6056))  # ids 27090985 and 24805427, ten levels each
CELL_W, CELL_H = 16, 8
# map character -> (type id, variant, z)
KINDS = {"a": (827416, 0, 0), "b": (839703, 0, 0), "o": (843801, 0, 0), "E": (815123, 0, 0),
         "M": (1331227, 0, 0), "H": (876566, 0, 0), "U": (860180, 3, 0), "D": (847893, 4, 0),
         "T": (901126, 0, 10), "B": (1724420, 0, 100), "C": (1724420, 6, 100)}
PICKUP_BRICK = 856090


def parse():
    """[(flags, [(type, x, y, z, variant, mask)])] in file order."""
    levels = []
    for line in source("levels.txt"):
        words = line.split()
        if words[0] == "level":
            flags = int(words[3]) if len(words) > 3 else 0
            levels.append((flags, [], {}))
            row = 0
        elif words[0] == "drop":
            levels[-1][2][words[1]] = sum(1 << int(lane) for lane in words[2:])
        else:
            for col, ch in enumerate(line.strip()):
                # the engine adds 0.5 px: an odd-sized sprite at x - 1 is centred on x
                x, y = CELL_W * col + CELL_W // 2 - 1, CELL_H * row + CELL_H // 2 - 1
                if ch.isdigit():
                    levels[-1][1].append((PICKUP_BRICK, x, y, 0, 0, levels[-1][2][ch]))
                elif ch != ".":
                    kind, variant, z = KINDS[ch]
                    levels[-1][1].append((kind, x, y, z, variant, 0))
            row += 1
    return [(flags, records) for flags, records, _ in levels]


def level(flags, records):
    data = s32(flags) + u16(0) + u8(0) + u8(len(records)) + u8(0) * 3
    for kind, x, y, z, variant, mask in records:
        data += s32(kind) + u16(0) + u8(0) * 3 + s16(x) + s16(y) + s8(z) + u8(variant)
        data += u8(mask >> 16) + u16(mask)
    return data


def build(out):
    levels = parse()
    assert len(levels) == 20
    for i, (number, size) in enumerate(ARCHIVES):
        data = archive([level(*lv) for lv in levels[10 * i:10 * i + 10]])
        write(out, str(number), data, size)
    assert [res_id(n, s) for n, s in ARCHIVES] == [27090985, 24805427]
