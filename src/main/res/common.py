"""Shared pieces of the resource build: ids, byte packing, archives, PNG images."""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def res_id(number, size):
    """A resource id: low 12 bits the file name, high bits the byte size the game reads."""
    return (size << 12) | number


def source(name):
    """The lines of a readable source file, without comments (#) and blank lines."""
    lines = []
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n")
            if line.strip() and not line.lstrip().startswith("#"):
                lines.append(line)
    return lines


def write(out, name, data, size=None):
    """Writes one resource; a file longer than the size its id encodes is an error."""
    if size is not None and len(data) > size:
        raise SystemExit("%s: %d bytes, more than the %d its id allows" % (name, len(data), size))
    with open(os.path.join(out, name), "wb") as f:
        f.write(data)


def u8(v):
    return struct.pack(">B", v & 0xFF)


def s8(v):
    return struct.pack(">b", v)


def u16(v):
    return struct.pack(">H", v & 0xFFFF)


def s16(v):
    return struct.pack(">h", v)


def s32(v):
    return struct.pack(">i", v)


def archive(blocks):
    """An archive as RICApp.loadResource reads it: u16 count, then the u16 start of
    each block and the end of the last one, then the blocks."""
    offset = 2 + 2 * (len(blocks) + 1)
    table = u16(len(blocks))
    for block in blocks:
        table += u16(offset)
        offset += len(block)
    table += u16(offset)
    return table + b"".join(blocks)


def png(width, height, pixel):
    """A PNG image (8-bit RGBA); pixel(x, y) gives (r, g, b, a)."""
    raw = b""
    for y in range(height):
        raw += b"\0" + b"".join(struct.pack("BBBB", *pixel(x, y)) for x in range(width))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))
