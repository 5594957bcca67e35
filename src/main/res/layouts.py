"""Screen layouts: the archive /11 (20 blocks, block b = layout id >> 12) from layouts.txt.

Layout (SpriteLayer.updateState): 20-byte header (s32 id at 2, centre x y at 7 8, w h at 10 11,
entry count at 17), then 20 bytes an entry: u16 kind, s32 ref, u8 type, u8 x y, s8 depth, u8 w h,
u16 mode, rgb, u8 frame (text boxes: alignment, 1 left, 2 right), u8 scale x y (128 = default).
"""
from common import archive, res_id, s8, s32, source, u16, u8, write

ARCHIVE = (11, 5766)  # res_id 23617547
BLOCKS = 20
TYPES = {"S": 2, "T": 3, "H": 5}


def num(field, none=0):
    return none if field == "-" else int(field)


def entry(f):
    """kind T x y z w h text [rgb] [< or >] | kind H x y z w h mode | kind S x y z sprite"""
    kind, t, x, y, z = int(f[0]), TYPES[f[1]], int(f[2]), int(f[3]), int(f[4])
    w = h = mode = rgb = 0
    align = {"<": 1, ">": 2}.get(f[-1], 0)  # text aligned left / right (else centred)
    if align:
        f = f[:-1]
    if t == 2:
        ref = int(f[5])
    else:
        w, h = int(f[5]), int(f[6])
        ref = num(f[7], 0xFFFF) if t == 3 else 0
        mode = num(f[7]) if t == 5 else 0
        rgb = int(f[8], 16) if len(f) > 8 else 0
    return (u16(kind) + s32(ref) + u8(t) + u8(x) + u8(y) + s8(z) + u8(w) + u8(h) + u16(mode)
            + s32(rgb)[1:] + u8(align) + u8(128) + u8(128))


def load():
    """{block: (layout id, name, header numbers, [entry fields])} in file order."""
    layouts = {}
    for line in source("layouts.txt"):
        fields = line.split()
        if fields[0] == "=":
            number = int(fields[1])
            if number & 0xFFF != ARCHIVE[0] or (number >> 12) in layouts:
                raise SystemExit("layouts.txt: bad layout id %d" % number)
            entries = []
            layouts[number >> 12] = (number, fields[2], [int(v) for v in fields[3:7]], entries)
        else:
            entries.append(fields)
    return layouts


def block(number, head, entries):
    cx, cy, w, h = head
    return (u16(0) + s32(number) + u8(0) + u8(cx) + u8(cy) + u8(0) + u8(w) + u8(h)
            + bytes(5) + u8(len(entries)) + u16(0) + b"".join(entry(f) for f in entries))


def build(out):
    layouts = load()
    if sorted(layouts) != list(range(BLOCKS)):
        raise SystemExit("layouts.txt: need the %d layouts 11, 4107 ... 77835" % BLOCKS)
    blocks = [block(layouts[b][0], layouts[b][2], layouts[b][3]) for b in range(BLOCKS)]
    assert res_id(*ARCHIVE) == 23617547
    write(out, str(ARCHIVE[0]), archive(blocks), ARCHIVE[1])
