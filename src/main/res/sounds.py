"""The four MIDI jingles: Standard MIDI Files (format 0, one track) of exactly the byte size
SoundPlayer reads; text meta events pad the track up to that size."""
from common import write, u16

# file, bytes, GM program (0-based), tempo (beats a minute),
# notes: name + octave (C4 = middle C) or r for a rest, /n = length in sixteenths
JINGLES = (
    ("safety_bumper.mid", 118, 9, 200, "G4/1 C5/1 G5/2"),
    ("explosion.mid", 227, 127, 160, "C4/1 A3/1 F3/1 D3/1 C3/2 G2/2 C2/6"),
    ("game_over.mid", 222, 56, 96, "G4/3 r/1 F#4/3 r/1 F4/3 r/1 E4/10"),
    ("powerup.mid", 129, 80, 180, "C5/1 E5/1 G5/1 C6/3"),
)
TICKS = 96  # a quarter note
STEPS = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def vlq(n):
    out = bytes([n & 127])
    while n > 127:
        n >>= 7
        out = bytes([n & 127 | 128]) + out
    return out


def note(name):
    octave = int(name[-1])
    return 12 * (octave + 1) + STEPS[name[0]] + name[1:-1].count("#")


def track(program, tempo, notes):
    us = 60000000 // tempo
    data = b"\0\xff\x51\x03" + bytes([us >> 16, us >> 8 & 255, us & 255]) + b"\0\xc0" + bytes([program])
    wait = 0
    for token in notes.split():
        name, length = token.split("/")
        ticks = int(length) * TICKS // 4
        if name == "r":
            wait += ticks
            continue
        key = note(name)
        data += vlq(wait) + bytes([0x90, key, 100]) + vlq(ticks) + bytes([0x80, key, 0])
        wait = 0
    return data + b"\0\xff\x2f\0"


def padding(need, text):
    """Text meta events (delta 0) of exactly need bytes."""
    events = b""
    while need > 0:
        n = need - 4 if need <= 131 else min(127, need - 8)
        assert n >= 0, "no room for the padding"
        events += b"\0\xff\x01" + bytes([n]) + (text * (n // len(text) + 1))[:n]
        need -= n + 4
    return events


def midi(name, size, program, tempo, notes):
    body = track(program, tempo, notes)
    body = padding(size - 22 - len(body), name[:-4].replace("_", " ").encode("ascii") + b" jingle. ") + body
    return b"MThd" + bytes([0, 0, 0, 6]) + u16(0) + u16(1) + u16(TICKS) + b"MTrk" + len(body).to_bytes(4, "big") + body


def build(out):
    for name, size, program, tempo, notes in JINGLES:
        data = midi(name, size, program, tempo, notes)
        assert len(data) == size
        write(out, name, data, size)
