"""Sprite resources and their PNG images, from sprites.txt.

Each sprite becomes the file /N (or block b of the archive /7 when N is 7) in the format
F, N, gridSize, frame time, s32 flags, u16 categories, u16 image, N x (first, count),
F x (x, y, w, h, originX, originY); its frames are drawn side by side into /<image>.png.
"""
from common import source, write, archive, png, res_id, u8, u16, s32

ARCHIVE_SIZE = 1955  # the archive /7 (id 8007687)


def parse_frames(tokens):
    """[(w, h, rgb, shape)] from tokens like 2*8x6:ff2020 or 10*5x7:ffffff:d."""
    frames = []
    for token in tokens:
        count, _, spec = token.rpartition("*")
        size, colour, shape = (spec.split(":") + [""])[:3]
        w, h = (int(v) for v in size.split("x"))
        for i in range(int(count or 1)):
            frames.append((w, h, int(colour, 16), shape + str(i) if shape == "d" else shape))
    return frames


def inside(w, h, shape, x, y, glyphs):
    if shape == "o":
        return ((2 * x + 1 - w) / w) ** 2 + ((2 * y + 1 - h) / h) ** 2 <= 1.0
    if shape in ("v", "^"):
        row = h - 1 - y if shape == "v" else y
        return abs(2 * x - (w - 1)) <= (w - 1) * row // (h - 1)
    if shape.startswith("d"):
        return glyphs[int(shape[1:])][y] >> (w - 1 - x) & 1
    return True


def image(frames, glyphs):
    """Places the frames in rows (u8 coordinates) and returns (positions, png bytes)."""
    places, x, y, row_h, width = [], 0, 0, 0, 0
    for w, h, _, _ in frames:
        if x + w > 240:
            x, y, row_h = 0, y + row_h, 0
        places.append((x, y))
        x, row_h, width = x + w, max(row_h, h), max(width, x + w)
    height = y + row_h

    def pixel(px, py):
        for (fx, fy), (w, h, rgb, shape) in zip(places, frames):
            if fx <= px < fx + w and fy <= py < fy + h:
                if inside(w, h, shape, px - fx, py - fy, glyphs):
                    return (rgb >> 16, rgb >> 8 & 255, rgb & 255, 255)
        return (0, 0, 0, 0)
    return places, png(width, height, pixel)


def build(out):
    lines = source("sprites.txt")
    glyphs = []
    for line in lines:
        if line.startswith("glyphs"):
            glyphs = [[int(g[i:i + 2], 16) for i in range(0, 14, 2)] for g in line.split()[1:]]
    blocks = {}
    for line in lines:
        if line.startswith("glyphs"):
            continue
        head, states, frames = line.split("|")
        sid, img, flags, cats, time, grid = (int(v, 0) for v in head.split())
        states = [tuple(int(v) for v in s.split(":")) for s in states.split()]
        frames = parse_frames(frames.split())
        data = u8(len(frames)) + u8(len(states)) + u8(grid) + u8(time) + s32(flags) + u16(cats) + u16(img)
        for first, count in states:
            data += u8(first) + u8(count)
        if frames:
            places, picture = image(frames, glyphs)
            write(out, "%d.png" % img, picture)
            for (x, y), (w, h, _, _) in zip(places, frames):
                data += u8(x) + u8(y) + u8(w) + u8(h) + u8(w // 2) + u8(h // 2)
        if sid & 0xFFF == 7:
            blocks[sid >> 12] = data
        else:
            write(out, str(sid & 0xFFF), data, sid >> 12)
    write(out, "7", archive([blocks[b] for b in sorted(blocks)]), ARCHIVE_SIZE)
    assert res_id(7, ARCHIVE_SIZE) == 8007687
    # the picture RICApp shows on a black screen at the start and on exit: a plain block
    write(out, "Plz.png", png(48, 16, lambda x, y: (0x30, 0x40, 0x90, 255)))
