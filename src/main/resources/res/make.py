#!/usr/bin/env python3
"""Writes the numbered resources /res/<id> that ByteReader reads: placeholder images, sprite sets,
palettes, sounds and the level data. Art is blank: every frame is a plain rectangle, outlined or
filled in one colour. Run it again after a change: python3 make.py."""
import os, re, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SOURCES = os.path.join(HERE, '..', '..', 'java', 'unnamed')


def out(rid, data):
    with open(os.path.join(HERE, str(rid)), 'wb') as f:
        f.write(data)


def png(w, h, pixels):
    """pixels: rows of (r, g, b, a) tuples."""
    raw = b''.join(b'\0' + b''.join(struct.pack('4B', *p) for p in row) for row in pixels)
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def rect(w, h, colour, filled):
    """One frame: the colour index (1) on its border, or everywhere when filled; 0 is see-through."""
    return [[1 if filled or x in (0, w - 1) or y in (0, h - 1) else 0 for x in range(w)] for y in range(h)]


def rgba(colour, index):
    return (colour >> 16 & 255, colour >> 8 & 255, colour & 255, 255) if index else (0, 0, 0, 0)


def image(w, h, colour, filled=False):
    return png(w, h, [[rgba(colour, i) for i in row] for row in rect(w, h, colour, filled)])


# ---- sprite sets: description (SpriteSet.readParts) and frames (a PNG, or a stream for flag 2) ----

def s16(*v): return struct.pack('>%dh' % len(v), *v)
def u16(*v): return struct.pack('>%dH' % len(v), *v)
def u8(*v): return bytes(x & 255 for x in v)


class Sprite:
    """frames: [(w, h, colour, filled)]; groups: list of part lists [(x, y, frame)];
    pieces: list of piece lists [(dx, dy, group, ticks)]."""

    def __init__(self, frames, groups, pieces):
        self.frames, self.groups, self.pieces = frames, groups, pieces

    def layout(self):
        # frames of the same look share one region of the image
        regions, x = {}, 0
        for f in self.frames:
            if f not in regions:
                regions[f] = x
                x += f[0]
        return regions, max(x, 1), max(f[1] for f in self.frames)

    def description(self, stream):
        d = u8(0) + u16(len(self.frames))
        if not stream:
            regions = self.layout()[0]
            d += s16(*[regions[f] for f in self.frames]) + s16(*[0] * len(self.frames))
        d += u8(*[f[0] for f in self.frames]) + u8(*[f[1] for f in self.frames])
        parts = [p for g in self.groups for p in g]
        d += u16(len(self.groups)) + u8(*[len(g) for g in self.groups]) + u16(len(parts))
        d += s16(*[p[0] for p in parts]) + s16(*[p[1] for p in parts])
        d += u8(*[p[2] for p in parts]) + u8(*[0] * len(parts))
        pieces = [p for g in self.pieces for p in g]
        d += u16(len(self.pieces)) + u8(*[len(g) for g in self.pieces]) + u16(len(pieces))
        for k in range(4):
            d += u8(*[p[k] for p in pieces])
        return d + u8(*[0] * len(pieces))

    def image(self):
        regions, w, h = self.layout()
        rows = [[(0, 0, 0, 0)] * w for _ in range(h)]
        for f, x0 in regions.items():
            for y, row in enumerate(rect(*f)):
                for x, i in enumerate(row):
                    rows[y][x0 + x] = rgba(f[2], i)
        return png(w, h, rows)

    def stream(self):
        """Depth 50 (run-length), one RGB565 palette: 0xF81F see-through, then one colour per frame."""
        colours = sorted(set(f[2] for f in self.frames))
        rgb565 = lambda c: (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31)
        d = u8(50, 5, 1, 1 + len(colours)) + u16(0xF81F, *[rgb565(c) for c in colours])
        data = []
        for w, h, colour, filled in self.frames:
            index = 1 + colours.index(colour)
            pixels = [index if i else 0 for row in rect(w, h, colour, filled) for i in row]
            enc, i = b'', 0
            while i < len(pixels):
                n = 1
                while i + n < len(pixels) and n < 128 and pixels[i + n] == pixels[i]:
                    n += 1
                enc += u8(128 | n - 1, pixels[i]) if n > 1 else u8(pixels[i])
                i += n
            data.append(enc)
        return d + u16(*[len(e) for e in data]) + b''.join(data)


WHITE, GREY, YELLOW, GREEN, RED, BLUE, ORANGE = 0xFFFFFF, 0x808080, 0xFFD800, 0x30C040, 0xE03030, 0x4060FF, 0xFF8000
GEMS = [0xE02020, 0x20C040, 0x3050FF, 0xF0D000, 0xC040E0, 0xF08020, 0x20D0D0, 0xF0F0F0, 0x906030, 0xF070B0]
CELLS = [0x182848, 0x60A0D0, 0x284018, 0x503060, 0x404040, 0x605030, 0x1E5A28, 0x5A1E1E, 0x182848]


def sprite(groups, size=(16, 16), colour=WHITE, filled=False, sizes={}, parts={}, frames=1, pieces=None):
    """groups drawn at (0, 0) with one frame each; sizes: {group: (w, h[, colour[, filled]])}; parts:
    {group: [(x, y, w, h)]} for groups drawn off their origin; frames: at least this many frames."""
    fr, gs = [], []
    def frame(spec):
        spec = tuple(spec) + (colour, filled)[len(spec) - 2:]
        if spec not in fr:
            fr.append(spec)
        return fr.index(spec)
    for g in range(groups):
        if g in parts:
            gs.append([(x, y, frame((w, h) + tuple(rest))) for x, y, w, h, *rest in parts[g]])
        else:
            gs.append([(0, 0, frame(sizes.get(g, size)))])
    while len(fr) < frames:
        fr.append(fr[0])
    return Sprite(fr, gs, pieces or [[(0, 0, 0, 1)] * 8 for _ in range(8)])


def blink(a, b, ticks=2, count=8):
    return [(0, 0, a if i % 2 == 0 else b, ticks) for i in range(count)]


def quest_map():
    # the map and, in group 1, the places of its levels: eight slots in two zigzag columns
    slots = [(30 + (i % 2) * 110 + (i // 2) * 10, 12 + (i // 2) * 38, 20, 20, YELLOW) for i in range(8)]
    return sprite(2, parts={0: [(0, 0, 200, 170, GREEN)], 1: slots})


def slots():
    s = {
        0: sprite(12, (44, 18), sizes={7: (60, 20), 8: (60, 20)}),
        6: sprite(8, (8, 6), parts={0: [(0, 0, 240, 20)], 1: [(0, -24, 240, 24)], 7: [(0, 0, 240, 24)]}),
        7: sprite(21, (142, 4), sizes={8: (142, 20, BLUE), 9: (5, 20, BLUE), 10: (146, 24, YELLOW), 11: (146, 24, YELLOW),
                                        12: (218, 12, 0x2A4A9A), 17: (10, 20), 19: (10, 16), 20: (8, 2, YELLOW, True)}),
        8: sprite(1, (240, 320), GREY),
        9: sprite(28, (12, 12), YELLOW, sizes={20: (10, 10, GREY), 21: (10, 10, YELLOW, True), 23: (10, 10, YELLOW, True),
                                                26: (160, 16, WHITE), 2: (20, 12), 4: (20, 12), 6: (20, 12), 22: (20, 12)}),
        10: sprite(4, (24, 24), parts={g: [(-12, -12, 24, 24, GEMS[g], True)] for g in range(4)}),
        11: sprite(5, (120, 16), sizes={0: (120, 8), 2: (120, 8)}, parts={2: [(0, 0, 120, 8), (0, 8, 120, 8)]}, frames=5),
        15: sprite(17, (30, 30)),
        16: sprite(21, (140, 16), sizes={18: (2, 8, GREEN, True), 19: (2, 8, YELLOW, True), 20: (2, 8, RED, True)}),
        17: sprite(4, (40, 40), YELLOW),
        19: sprite(12, (8, 12), YELLOW, True, frames=14),
        33: sprite(9, parts={g: [(1, 1, 25, 25, CELLS[g], True)] for g in range(9)}),
        88: sprite(3, parts={0: [(0, 0, 24, 24)], 1: [(-100, 0, 100, 100)], 2: [(-50, -100, 100, 100)]}),
        92: sprite(2, (60, 60)),
        98: sprite(1, (16, 16), YELLOW),
        102: sprite(5, parts={g: [(-8, -8, 16, 16, [WHITE, GREY, YELLOW, GREEN, RED][g], g != 4)] for g in range(5)}),
        103: sprite(1, (120, 20)),
        104: sprite(3, (26, 8), GREEN, True),
    }
    for slot in range(1, 6):
        s[slot] = quest_map()
    for slot in range(20, 26):
        s[slot] = sprite(1, (240, 320), GREY)
    frame = [(-110, -110, 220, 220, YELLOW)]
    for slot, levels in zip(range(26, 33), [6, 7, 7, 7, 8, 4, 12]):
        s[slot] = sprite(3 * levels, parts={g: frame for g in range(3 * levels)})
    s[97] = sprite(61, parts={g: frame for g in range(61)})
    for t in range(34):
        # a gem of piece type t, drawn 2 pixels into its 27-pixel cell; its animations blink
        c = GEMS[t % len(GEMS)]
        s[45 + t] = sprite(29, parts={0: [(4, 4, 19, 19, c, True)], 1: [(4, 4, 19, 19, c, False)]},
                           pieces=[blink(0, 1)] * 8)
    return s


def main():
    sources = open(os.path.join(SOURCES, 'SpriteLoader.java')).read()
    table = lambda name: [int(v) for v in re.search(name + r' = \{([^}]*)\}', sources).group(1).split(',')]
    descriptions, images, flags = table('resourceIds'), table('altResourceIds'), table('resourceFlags')
    made = slots()
    streams = {}
    for slot in range(105):
        s = made.get(slot) or sprite(29, (16, 16))
        stream = flags[slot] & 2 != 0
        out(descriptions[slot], s.description(stream))
        if stream:
            streams.setdefault(images[slot], s.stream())
        elif slot != 97:   # 97 reads the stream 217 as an image, which gives no image
            out(images[slot], s.image())
    for rid, data in streams.items():
        out(rid, data)
    # the four sets outside the slots: title background, its two side pieces, the publisher logo
    for rid, s in [(36, sprite(1, (240, 320), GREY)), (38, sprite(1, (120, 60))), (40, sprite(1, (120, 60))),
                   (42, sprite(1, parts={0: [(-60, -30, 120, 60)]}))]:
        out(rid, s.description(False))
        out(rid + 1, s.image())
    # stand-alone images: splash 21, intro background 22, logo 23, 24 and 34 unused, the legal
    # background 25, the intro pieces 26-31, 32 and 33
    for rid, (w, h) in {21: (200, 120), 22: (240, 320), 23: (120, 60), 24: (1, 1), 25: (240, 320), 32: (60, 20),
                        33: (40, 40), 34: (1, 1)}.items():
        out(rid, image(w, h, WHITE))
    for rid in range(26, 32):
        out(rid, image(30, 30, GEMS[rid - 26], True))
    # palettes of the cell set 33, one per quest: (from, to) colour pairs that tint the cells
    for chapter in range(5):
        tint = [0x000030, 0x003000, 0x302000, 0x300030, 0x303030][chapter]
        pairs = b''.join(struct.pack('>II', 0xFF000000 | c, 0xFF000000 | (c + tint) & 0xFFFFFF) for c in CELLS)
        out(210 + chapter, pairs)
    # sounds: a MIDI file of one short note each
    for rid in list(range(9, 21)) + [35]:
        track = u8(0, 0x90, 48 + rid, 96, 48, 0x80, 48 + rid, 64, 0, 0xFF, 0x2F, 0)
        out(rid, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- level data: tagged records (GameBoard.loadPieceSet and the other readers) and layout grids ----

def rec(tag, fmt='', *values):
    return u8(tag) + struct.pack('>' + fmt, *values)


def layout(rows, cols, cells=None):
    """4 header bytes, then columns, rows and the cells row by row; cell type 0 is a plain cell."""
    cells = cells or [[0] * cols for _ in range(rows)]
    return b'\0\0\0\0' + u8(cols, rows) + b''.join(u8(*row) for row in cells)


POSITIONS = rec(0, 'hhBB', 0, 0, 0, 0) * 2            # loadPieceSet needs two in a row
GEMS_12345 = b''.join(rec(1, 'BB', t, 1) for t in range(5))
QUEST_LEVELS = [6, 7, 7, 7, 8]
QUEST_SIZE = [(6, 6), (7, 7), (7, 7), (7, 7), (8, 8)]


def quest_level(briefing, seconds):
    # Goal 0 (clear every marked cell). The time (below 256) and the goal text (below 256) make
    # loadCellData, which reads the whole record as tags 0, 1 and 2 only, skip past the end after
    # the goal record; check_walk proves it.
    return POSITIONS + GEMS_12345 + rec(2, 'Bi', 0, 0) + rec(4, 'h', seconds) + rec(3, 'hhhh', briefing, -1, 152, 618)


def region(quest):
    # rewards for the silver, hidden and gold clears, then the hidden goal: a line of four
    return rec(5, 'b', 4 + quest) + rec(6, 'b', 9 + quest) + rec(7, 'b', 14 + quest) + rec(9, 'Bih', 0, 4, 619)


def puzzle(n):
    """Two rows of pieces that one swap clears, on the bottom of an 8 x 8 board; 3 moves."""
    a, b = n % 5, (n + 1) % 5
    col = n % 6
    pieces = [[-1] * 8 for _ in range(8)]
    pieces[6][col:col + 3] = [a, b, a]
    pieces[7][col:col + 3] = [b, a, b]
    return POSITIONS + rec(10, 'BBi', 0, 0, 3) + rec(3, 'hhhh', 620, 621, 622, 623), layout(8, 8, pieces)


def challenge():
    pairs = GEMS_12345 + rec(1, 'BB', 5, 1) + rec(1, 'BB', 7, 1)   # types 1, 3 drop the last two, 6 only 5
    goals = [(3, 4, 5), (20000, 40000, 60000), (3, 5, 8), (10, 15, 20)]   # per theme, per speed
    return POSITIONS + pairs + rec(4, 'h', 180) + b''.join(rec(11, 'iii', *g) for g in goals)


def check_walk(data, goal):
    """loadCellData's reading of a quest record: it must end on the real goal, without a read past
    the end."""
    i, kind = 0, None
    while i < len(data):
        tag, i = data[i], i + 1
        if tag == 0:
            i += 6
        elif tag == 1:
            i += 2
        elif tag == 2:
            assert i + 5 <= len(data), 'read past the end'
            kind, i = (data[i], struct.unpack('>i', data[i + 1:i + 5])[0]), i + 5
    assert kind == goal, (kind, goal)


def levels():
    source = open(os.path.join(SOURCES, 'GameBoard.java')).read()
    table = lambda name: [[int(v) for v in re.findall(r'-?\d+', row)] for row in
                          re.findall(r'new short\[\]\{([^}]*)\}', source[source.index(name + ' = '):][:6000])]
    stages, puzzles = table('stageResourceIds'), table('PUZZLE_RESOURCES')
    for q, count in enumerate(QUEST_LEVELS):
        out(stages[q][0], region(q))
        for level in range(count):
            ids = stages[q][level * 4:level * 4 + 4]
            for slot, briefing in ((1, 616), (2, 617)):
                data = quest_level(briefing, 240 - 20 * (slot - 1))
                check_walk(data, (0, 0))
                out(ids[slot], data)
            out(ids[3], layout(*QUEST_SIZE[q]))
        for level in range(6):
            definition, pieces = puzzle(q * 6 + level)
            ids = puzzles[q][level * 3:level * 3 + 3]
            out(ids[0], definition)
            out(ids[1], layout(8, 8))
            out(ids[2], pieces)
    bonus = [int(v) for v in re.search(r'BONUS_RESOURCES = new short\[\]\{([^}]*)\}', source).group(1).split(',')]
    for level in range(12):
        out(bonus[level * 2], POSITIONS + GEMS_12345 + rec(4, 'h', 20 + 2 * level) + rec(3, 'hhhh', 624, -1, 625, 626))
        out(bonus[level * 2 + 1], layout(8, 8))
    challenges = [int(v) for v in re.search(r'CHALLENGE_RESOURCES = new short\[\]\{([^}]*)\}', source).group(1).split(',')]
    for c in range(4):
        out(challenges[c * 2], challenge())
        out(challenges[c * 2 + 1], layout(7, 7))


if __name__ == '__main__':
    main()
    levels()
