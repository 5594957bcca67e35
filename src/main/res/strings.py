"""String tables /61 (English) /62 (French) /63 (German) /64 (Italian) /65 (Spanish) from strings.txt.

Format (RICApp.readBlock): byte 0 unused, u16 count N, N+1 u16 offsets (text i = [off[i], off[i+1])),
then the texts, ISO-8859-1. readBlock needs off[i+1] < the size in the id, so each file is kept one
byte shorter than that size. Every id below COUNT exists; ids strings.txt does not list get FILLER.
"""
from common import source, u16, write

FILES = ((61, 3989), (62, 4589), (63, 4484), (64, 4408), (65, 4375))  # en fr de it es
COUNT = 258  # the code reads ids up to 257
FILLER = b"-"


def load():
    """{id: [en, fr, de, it, es]} from strings.txt (one text = the same in all five)."""
    table = {}
    for line in source("strings.txt"):
        cols = line.split("\t")
        number, texts = int(cols[0]), cols[1:]
        if len(texts) == 1:
            texts = texts * 5
        if len(texts) != 5 or number in table or not all(texts):
            raise SystemExit("strings.txt: bad line: %r" % line)
        table[number] = texts
    return table


def table_bytes(table, lang):
    count = max(COUNT, max(table) + 1)
    texts = [table[i][lang].encode("iso-8859-1") if i in table else FILLER for i in range(count)]
    offset = 3 + 2 * (count + 1)
    head = b"\0" + u16(count)
    for text in texts:
        head += u16(offset)
        offset += len(text)
    return head + u16(offset) + b"".join(texts)


def build(out):
    table = load()
    for lang, (number, size) in enumerate(FILES):
        write(out, str(number), table_bytes(table, lang), size - 1)
