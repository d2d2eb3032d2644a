#!/usr/bin/env python3
"""Writes the game's three resources into src/main/resources/: rditch, r0 and text.

The code addresses one space of 95379 bytes: offsets below 41470 are in rditch,
offsets 41470.. are in r0 at (offset - 41470). Every block below is placed at the
offset the code reads; readInts/readShorts decode big-endian,
readBytes takes bytes as they are. All art is a blank placeholder (one flat
colour or fully transparent); 3D figures and textures are zero blocks of their
exact length. Standard library only.

    python3 data/make_resources.py [--text FILE] [--menus FILE] [--out DIR]
                                   [-v] [--manifest FILE]
"""
import argparse, importlib.util, itertools, math, os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
RDITCH_LEN, R0_BASE, R0_LEN = 41470, 41470, 53909
END = R0_BASE + R0_LEN                      # 95379


# ---------------------------------------------------------------- helpers
def ints(*v):   return struct.pack('>%di' % len(v), *v)     # readInts: big-endian
def shorts(*v): return struct.pack('>%dh' % len(v), *v)     # readShorts: big-endian, signed


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb=None, length=None):
    """A w x h image of one flat colour (rgb None: fully transparent), paletted, every
    palette entry that colour. With a length, the PNG is made exactly that long by a
    private ancillary chunk 'prVt' before IEND, so the chunk walk of loadTintedPng ends
    exactly at the length. The palette entries' red byte is the tint level loadTintedPng
    reads (0: the ball colour)."""
    rgb3 = bytes([(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255]) if rgb is not None else b'\0\0\0'
    end = _chunk(b'IEND', b'')
    # padding below 12 bytes cannot be a chunk: vary bit depth, palette size (+3 bytes an
    # entry), empty stored deflate blocks (+5 bytes each), filter byte and zlib strategy
    for depth, entries, empties, strategy, flt in itertools.product(
            (1, 2, 4, 8), (1, 2, 3, 4), range(3), (0, 1, 2, 3, 4), range(5)):
        if entries > 2 ** depth:
            continue
        raw = (bytes([flt]) + bytes((w * depth + 7) // 8)) * h
        c = zlib.compressobj(9, zlib.DEFLATED, 15, 9, strategy)
        z = c.compress(raw) + c.flush()
        z = z[:2] + b'\0\0\0\xff\xff' * empties + z[2:]
        body = (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, depth, 3, 0, 0, 0))
                + _chunk(b'PLTE', rgb3 * entries) + (_chunk(b'tRNS', bytes(entries)) if rgb is None else b'')
                + _chunk(b'IDAT', z))
        if length is None:
            return body + end
        pad = length - len(body) - len(end)
        if pad == 0:
            return body + end
        if pad >= 12:
            return body + _chunk(b'prVt', bytes(pad - 12)) + end
    raise ValueError('no %dx%d PNG fits in %s bytes' % (w, h, length))


def vlq(n):
    out = [n & 127]
    while n > 127:
        n >>= 7
        out.insert(0, (n & 127) | 128)
    return bytes(out)


def midi(notes, ticks=96):
    """Format-0 MIDI file playing (note, duration in ticks) pairs one after another."""
    ev = b''.join(vlq(0) + bytes([0x90, n, 100]) + vlq(d) + bytes([0x80, n, 0]) for n, d in notes)
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks) + b'MTrk' + struct.pack('>I', len(ev)) + ev


def write_utf(s):
    """java.io.DataOutputStream.writeUTF: 2-byte length + modified UTF-8 of the UTF-16 units."""
    units = struct.unpack('<%dH' % (len(s.encode('utf-16-le')) // 2), s.encode('utf-16-le'))
    out = bytearray()
    for c in units:
        if 1 <= c <= 0x7f:
            out.append(c)
        elif c <= 0x7ff:
            out += bytes([0xc0 | c >> 6, 0x80 | c & 63])
        else:
            out += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    assert len(out) < 65536, s[:40]
    return struct.pack('>H', len(out)) + bytes(out), len(units)


class Space:
    """The 95379-byte code address space with a record of every block placed in it."""
    def __init__(self):
        self.buf = bytearray(END)
        self.blocks = []                 # (offset, length, kind, reader)
        self.free = {}                   # region name -> [next, end]

    def put(self, off, data, kind, who):
        length = len(data)
        assert off + length <= RDITCH_LEN or off >= R0_BASE, 'block %d+%d crosses rditch/r0' % (off, length)
        assert off + length <= END, (off, length)
        self.buf[off:off + len(data)] = data
        self.blocks.append((off, length, kind, who))
        return off

    def region(self, name, start, end):
        self.free[name] = [start, end]

    def alloc(self, name, data, kind, who):
        r = self.free[name]
        off = r[0]
        assert off + len(data) <= r[1], 'region %s full' % name
        r[0] += len(data)
        return self.put(off, data, kind, who)

    def check(self):
        b = sorted(self.blocks)
        for (o1, l1, k1, _), (o2, l2, k2, _) in zip(b, b[1:]):
            assert o1 + l1 <= o2, 'overlap: %s @%d+%d and %s @%d' % (k1, o1, l1, k2, o2)
        return b


# ---------------------------------------------------------------- data
GLYPHS = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~"
assert len(GLYPHS) == 94


def glyph_widths(big):
    """95 bytes: one width per glyph of TextItem's glyph string, then the space width.
    The 13-px font stays <= 6 wide: name entry (TextItem type 6) draws it in 6-px slots."""
    w = []
    for c in GLYPHS:
        if c in "!',.:;|il":      w.append(2)
        elif c in "\"()[]`I1j{}": w.append(3)
        elif c in "MWmw@%#&~":    w.append(6 if big else 7)
        else:                     w.append(5)
    return bytes(w + [3])


def glyph_sheet_rows(widths, sheet_w):
    """Rows drawBitmapText/TextItem walk through: a glyph that would pass the right edge
    starts the next row (TextItem.java drawBitmapText and paint case 6)."""
    rows, row_end = 1, 0
    for wd in widths[:94]:
        row_end += wd
        if row_end > sheet_w:
            rows, row_end = rows + 1, wd
    return rows


# aim, tactics, power (0..10) of the 17 computer opponents, weak to strong
CARD_LEVELS = [(1, 0, 2), (2, 1, 1), (2, 2, 3), (3, 2, 2), (3, 4, 3), (4, 3, 5), (4, 5, 4), (5, 5, 6), (6, 5, 5),
               (6, 7, 6), (7, 6, 8), (7, 8, 7), (8, 8, 8), (9, 8, 9), (9, 9, 10), (10, 9, 9), (10, 10, 10)]

# 11 ball colours (ballColors): 0 cue, 1..8 the numbered colours, 9/10 the two 8-ball groups
BALL_COLOURS = [0xFFFFFF, 0xF0C000, 0x1040C0, 0xD02020, 0x602080, 0xF07010, 0x108040, 0x801818, 0x101010,
                0xC00000, 0xF0D000]

# --- table, in table units (positions carry 8 fraction bits elsewhere; these shorts don't)
CX, CY = 537, 920                      # centre
LX, RX, TY, BY = 132, 942, 132, 1708   # cushion lines: a ball centre stops 24.4 (6250/256) inside
CORNER_MOUTH = 70                      # rails stop this far from each corner
MID_HALF = 50                          # half the middle pocket mouth
JAW_DEPTH, MID_SLANT = 50, 10          # how far jaws run into the pocket; middle jaws converge by 10
POCKETS = [(112, 112, 32), (962, 112, 32),       # index = row*2 + side: top-left, top-right,
           (110, CY, 30), (964, CY, 30),         # middle-left, middle-right,
           (112, 1728, 32), (962, 1728, 32)]     # bottom-left, bottom-right; (x, y, radius)


def angle_of(nx, ny):
    """simulatePhysics: normal = (sin a, -cos a) with a in degrees."""
    return math.degrees(math.atan2(nx, -ny))


def cushions():
    """18 segments x (x1, y1, angle1, x2, y2, angle2, nx, ny), normals 256 long pointing
    into the table. Six groups (jaw, rail, jaw) going clockwise from the top rail, so the
    rails are segments 1, 4, 7, 10, 13, 16 (the AI's bounce search in updateFrame tests
    exactly those as whole lines). Rails have equal angles (no end caps); jaws start at the
    rail end (the nose) and have different angles, which turns on their end caps."""
    m, h = CORNER_MOUTH, MID_HALF
    # rail start, rail end, pocket at start, pocket at end, jaw direction at start/end
    rails = [((LX + m, TY), (RX - m, TY), 0, 1),
             ((RX, TY + m), (RX, CY - h), 1, 3),
             ((RX, CY + h), (RX, BY - m), 3, 5),
             ((RX - m, BY), (LX + m, BY), 5, 4),
             ((LX, BY - m), (LX, CY + h), 4, 2),
             ((LX, CY - h), (LX, TY + m), 2, 0)]
    segs = []
    for p, q, pk_a, pk_b in rails:
        dx, dy = q[0] - p[0], q[1] - p[1]
        ln = math.hypot(dx, dy)
        # inward normal: perpendicular to the rail, towards the centre
        nx, ny = -dy / ln, dx / ln
        if (CX - p[0]) * nx + (CY - p[1]) * ny < 0:
            nx, ny = -nx, -ny
        rail_a = angle_of(nx, ny)

        def jaw(nose, pk):
            px, py = POCKETS[pk][:2]
            if pk in (2, 3):          # middle pocket: straight out, converging slightly
                out = (-1 if px < CX else 1, 0)
                tip = (nose[0] + out[0] * JAW_DEPTH, nose[1] + (MID_SLANT if py > nose[1] else -MID_SLANT))
            else:                     # corner: along the diagonal into the pocket
                sx, sy = (-1 if px < CX else 1), (-1 if py < CY else 1)
                tip = (nose[0] + sx * JAW_DEPTH, nose[1] + sy * JAW_DEPTH)
            jx, jy = tip[0] - nose[0], tip[1] - nose[1]
            jl = math.hypot(jx, jy)
            jnx, jny = -jy / jl, jx / jl
            if (px - nose[0]) * jnx + (py - nose[1]) * jny < 0:    # face the pocket channel
                jnx, jny = -jnx, -jny
            ja = angle_of(jnx, jny)
            ja = rail_a + (ja - rail_a + 180) % 360 - 180           # nearest to the rail angle
            a1 = round((rail_a + ja) / 2)                           # rounded nose
            return [nose[0], nose[1], a1, round(tip[0]), round(tip[1]), round(ja),
                    round(jnx * 256), round(jny * 256)]
        rail = [p[0], p[1], round(rail_a), q[0], q[1], round(rail_a), round(nx * 256), round(ny * 256)]
        segs += [jaw(p, pk_a), rail, jaw(q, pk_b)]
    return segs


# --- racks (loadRackLayout / setupRack; advanceTurn)
CUE_SPOT = (537, 430)                  # anchor 0: inside the cue-placement area y 156..460
APEX_Y, SPACING = 1314, 52             # foot spot; 52 > contact 48.8 even after the +-1 unit jitter


def rack(rows):
    """Anchors (<<8) for the cue ball then rows of balls, apex towards the cue ball."""
    pts = [CUE_SPOT]
    for r, n in enumerate(rows):
        for k in range(n):
            pts.append((CX + (k - (n - 1) / 2) * SPACING, APEX_Y + r * SPACING * math.sqrt(3) / 2))
    return [round(x * 256) for x, _ in pts], [round(y * 256) for _, y in pts]


NUMBERED = [0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 6, 7]       # ball number -> colour (9.. striped)
# (rows, startBallNumbers = ball number per slot, ballToColor = colour per ball number)
# index 5 is the middle of the third row: the black (3) in 8-ball, the 9, the 6; anchor 5 is
# also where advanceTurn respots.
VARIANTS = [
    ([1, 2, 3, 4, 5], [0, 1, 2, 1, 1, 3, 2, 2, 1, 2, 1, 1, 2, 2, 1, 2], [0, 9, 10, 8] + [0] * 12),   # 8-ball
    ([1, 2, 3, 2, 1], [0, 1, 2, 3, 4, 9, 5, 6, 7, 8], NUMBERED[:10]),                                # 9-ball
    ([1, 2, 3], [0, 1, 2, 3, 4, 6, 5], NUMBERED[:7]),                                                # 6-ball
    ([1, 2, 3, 4, 5], list(range(16)), NUMBERED),                                                    # points
    ([1, 2, 3, 4, 5], list(range(16)), NUMBERED),                                                    # lives
]

# --- images loaded by initGame (PoolMIDlet.java), all in rditch: offset, length, w, h, colour, name
INIT_IMAGES = [
    (1449, 159, 24, 10, 0xFFFFFF, 'speechTailImage: speech tail, 2 halves'),
    (1608, 274, 7, 9, 0xFFFFFF, 'sliderMarkerImage: gradient-bar marker'),
    (1882, 350, 40, 16, 0xFFFFFF, 'thinkingBottomImage: 2 halves'),
    (2232, 283, 24, 24, 0x808080, 'cueBallImage: 2x2 cells of 12'),
    (2515, 404, 120, 24, 0x808080, 'gameCountImage: 10x2 cells of 12'),
    (2919, 127, 8, 8, 0xFFFF00, 'selectedMarkImage'),
    (3046, 197, 12, 12, 0xFFFFFF, 'freeShotImage'),
    (3243, 132, 10, 10, 0xFFFFFF, 'aimTargetImage'),
    (3375, 157, 20, 14, 0xFFFFFF, 'thinkingTopImage'),
    (3532, 354, 12, 24, 0xFFFF00, 'selectionArrowImage: 2 frames of 12x12 stacked'),
    (3886, 436, 48, 24, 0xFFFFFF, 'coinImage: 2 halves of 24'),
    (8512, 555, 16, 16, 0xFFFFFF, 'blockedPlacementImage: quarters of 8'),
    (13968, 308, 120, 10, 0x000000, 'ballNumberImage: 15 digits of 8x10'),
    (14386, 183, 24, 20, 0xFFFFFF, 'arrowImage: 2 halves of 12'),
    (14569, 543, 60, 10, 0xFFC000, 'ratingStarsImage: 6 columns of 10'),
    (15112, 146, 8, 12, 0x604020, 'ratingBarImage'),
    (15258, 156, 7, 7, 0xFF0000, 'avatarImage'),
    (15414, 351, 46, 34, 0xFFFFFF, 'shotModesImage: 2x2 of 23x17'),
    (15765, 372, 70, 14, 0xFFFFFF, 'groupIconsImage: 5 icons of 14'),
    (16137, 139, 20, 16, 0xFFFFFF, 'scoreBarImage'),
    (16276, 505, 24, 24, 0xC0C0C0, 'goalImage'),
]
TINT = (14276, 110, 12, 12)            # loadTintedPng source: palette red byte 0 = the ball colour
SPLASH = (16781, 12105, 176, 176, 0x103020)
GLYPH_SHEETS = [(9067, 2239, 0, 13, 'largeFontImage: 13-px glyph sheet'),     # (offset, length, widths at, row)
                (11306, 2662, 95, 12, 'smallFontImage: 12-px glyph sheet')]
GLYPH_SHEET_W, GLYPH_COLOUR = 96, 0xFFFFFF

# --- images in r0 loaded by setScene and drawScreen
SCENE_IMAGES = [
    (42539, 510, 32, 16, 0x404040, 'drawScreen 0: bottom screws, tiled'),
    (43049, 161, 16, 16, 0xA08060, 'drawScreen 0: cork'),
    (43210, 151, 40, 12, 0xFFFFFF, 'drawScreen 1/3: heading'),
    (43361, 212, 16, 6, 0x404040, 'drawScreen 4: panel bottom, tiled'),
    (43573, 420, 60, 12, 0x606060, 'scenes 18/19: gaugeImage'),
    (43993, 957, 96, 16, 0xFFFFFF, 'scene 25: sparkle, 6 frames of 16'),
    (44950, 726, 48, 48, 0x404040, 'scene 28: locked overlay (cuebImage)'),
    (45676, 461, 120, 32, 0xF0E0A0, 'drawScreen 0: title'),
    (46137, 318, 78, 20, 0x206080, 'drawScreen 0: top strip, 3 tiles of 26'),
    (46455, 162, 32, 32, 0xFFFFFF, 'scenes 15/36: item image'),
    (46617, 522, 88, 24, 0x806040, 'drawScreen 0: border, 8 frames of 11'),
    (47139, 113, 8, 14, 0xFFE080, 'scene 26/drawScreen 4: highlight tile'),
    (47252, 145, 10, 14, 0xFFE080, 'scene 26: strip end (balImage)'),
    (47397, 215, 8, 20, 0x604020, 'drawScreen 4: panel left'),
    (47612, 236, 16, 20, 0x806040, 'drawScreen 4: panel centre, tiled'),
    (47848, 204, 8, 20, 0x604020, 'drawScreen 4: panel right'),
    (48052, 2409, 64, 64, 0xFFFFFF, 'scene 27: flagsImage, 4x4 icons of 16'),
    (50461, 697, 32, 32, 0x1E5A32, 'drawScreen: background tile'),
    (66061, 1715, 128, 64, 0xF0E0A0, 'scene 2: logo'),
]

# nine-patch frames (frameData): piece sizes, outsets = piece sizes, fill colour, PNG colour
NINE = 4
FRAME_FILLS = [0xF0E8D0, 0x203040, 0xF0F0F0, 0xE0E0E0, 0xF0F0F0, 0xFFFFFF, 0xF0F0F0, 0xF0F0F0, 0xF0F0F0, 0xF0F0F0]
FRAME_BORDER = 0x404040

# 3D figures and textures: zero blocks of their exact length (the stand-in renderer reads none)
CUE_MODELS = [(78348, 1274), (79622, 1274), (80896, 1561)]   # loadFigure colour groups 0, 5, 10
CUE_MODEL_OF = [0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2]              # 11 cues
TROPHIES = [(86896, 807), (87703, 1136), (88839, 1136)] + [(89975 + i * 1080, 1080) for i in range(5)]
FIGURES = [(67776, 415, 'figure: called-pocket marker'), (68191, 500, 'figure: coin'),
           (68691, 5174, 'texture: coin'), (73865, 2563, 'figure: table'), (76428, 590, 'figure: room'),
           (77018, 1330, 'figure: ball'), (82692, 2102, 'texture: trophy 87703'),
           (84794, 2102, 'texture: trophy 88839')]
# colour offsets loadFigure writes (3 bytes each) into each figure
FIGURE_WRITES = {73865: [1620, 1623, 1626], 76428: [336], 77018: [896, 899],
                 78348: [0x3A4, 0x39E, 0x3A1, 0x3AA, 0x3A7], 79622: [0x3B0, 0x3AA, 0x3AD, 0x3B3, 0x3B6],
                 80896: [0x41F, 0x419, 0x41C, 0x422, 0x425]}
CUE_PALETTE = [0xC89858, 0xA06830, 0x704020, 0x402010, 0xE0C090, 0x201810,  # woods
               0xC0C0C0, 0xE0C040, 0xB08040,                                # metals
               0xFFFFFF, 0x101010, 0xC02020, 0x2040C0, 0x20A040, 0xE0E020,  # colours
               0x8040A0, 0x3080C0, 0x4060A0]                                # blue chalk tip etc.
CUE_PARTS = [[c % 6, 6 + c % 3, 16 if c % 2 else 17, (c * 5 + 3) % 18, 9 + c % 9] for c in range(11)]

# music (loadMusic/playMusic): notes, priority. A playing track keeps playing over new ones of
# lower priority.
TRACKS = [([(48, 12)], 2),   # 0 shot
          ([(72, 6)], 3), ([(76, 6)], 3),            # 1/2 ball hits
          ([(45, 6)], 3), ([(43, 8)], 3),            # 3/4 cushion
          ([(84, 12)], 4),                           # 5 coin
          ([(40, 24)], 5),                           # 6 pocket
          ([(50, 24), (45, 24)], 6),                 # 7 life lost (lives variant)
          ([(52, 48), (48, 48), (45, 96)], 8),       # 8 lost
          ([(60, 48), (64, 48), (67, 96)], 8),       # 9 won
          ([(64, 24), (69, 24)], 6),                 # 10 life gained (lives variant)
          ([(72, 24), (76, 24), (79, 48)], 9),       # 11 achievement
          ([(60, 96), (64, 96), (67, 96), (64, 96)], 1)]   # 12 menu music

# menu tables (setScene): offset -> length in bytes as the code reads it
MENU_LENGTHS = {41999: 66, 42065: 54, 42119: 48, 42167: 48, 42215: 54, 42269: 42, 42311: 30, 42341: 24,
                42365: 24, 42389: 30, 42419: 12, 42431: 12, 42443: 24, 42467: 18, 42485: 24, 42509: 18,
                42527: 12}
MENU_START, MENU_END = 41999, 42539


# ---------------------------------------------------------------- build
def portrait_colour(i):
    r, g, b = (int(127 + 100 * math.cos(i * 0.9 + k * 2.1)) for k in range(3))
    return r << 16 | g << 8 | b


def load_menus(path):
    if not os.path.exists(path):
        return None
    spec = importlib.util.spec_from_file_location('menus', path)
    mod = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(mod)
    return mod.MENUS


def load_text(path):
    if not os.path.exists(path):
        return None
    with open(path, encoding='utf-8') as f:
        lines = f.read().split('\n')
    if lines and lines[-1] == '':
        lines.pop()
    lines = [l.rstrip('\r').replace('\\n', '\n') for l in lines]
    assert len(lines) == 380, '%s has %d lines, the code reads 380' % (path, len(lines))
    return lines


def build(space, menus, warn):
    put = space.put
    # --- rditch tables
    w13, w12 = glyph_widths(True), glyph_widths(False)
    put(0, w13, 'bytes', 'glyph widths 13-px (largeFontWidths)')
    put(95, w12, 'bytes', 'glyph widths 12-px (smallFontWidths)')
    assert len(CARD_LEVELS) == 17 and all(0 <= v <= 10 for t in CARD_LEVELS for v in t)
    put(190, bytes(v for t in CARD_LEVELS for v in t), 'bytes', 'cardLevels')
    segs = cushions()
    assert len(segs) == 18
    put(241, shorts(*[v for s in segs for v in s]), 'shorts', 'cushions')
    put(529, shorts(*[v for p in POCKETS for v in p]), 'shorts', 'pockets')
    put(565, ints(*BALL_COLOURS), 'ints', 'ball colours (ballColors)')

    for off, ln, w, h, col, name in INIT_IMAGES:
        put(off, png(w, h, col, ln), 'png %dx%d' % (w, h), 'initGame ' + name)
    put(TINT[0], png(TINT[2], TINT[3], 0x000000, TINT[1]), 'png %dx%d pal' % TINT[2:], 'loadTintedPng ball icon x11')
    for off, ln, at, row, name in GLYPH_SHEETS:
        widths = space.buf[at:at + 95]
        h = row * glyph_sheet_rows(widths, GLYPH_SHEET_W)
        put(off, png(GLYPH_SHEET_W, h, GLYPH_COLOUR, ln), 'png %dx%d' % (GLYPH_SHEET_W, h), 'initGame ' + name)
    put(SPLASH[0], png(SPLASH[2], SPLASH[3], SPLASH[4], SPLASH[1]), 'png %dx%d' % SPLASH[2:4], 'setScene 0 splash')

    # nine-patch frames: PNGs in the gap 4322..8512 (rditch: loaded by initGame)
    space.region('frames', 4322, 8512)
    frame_data = []
    for i, fill in enumerate(FRAME_FILLS):
        data = png(3 * NINE, 3 * NINE, FRAME_BORDER)
        off = space.alloc('frames', data, 'png %dx%d' % (3 * NINE, 3 * NINE), 'frameData %d nine-patch' % i)
        frame_data += [off, len(data), NINE, NINE, NINE, NINE, NINE, NINE, NINE, NINE, NINE, NINE, fill]
    put(609, ints(*frame_data), 'ints', 'frameData')

    # music: table at 28886, tracks after it
    space.region('midi', 29042, RDITCH_LEN)
    table = []
    for i, (notes, prio) in enumerate(TRACKS):
        data = midi(notes)
        table += [space.alloc('midi', data, 'midi', 'music track %d' % i), len(data), prio]
    put(28886, ints(*table), 'ints', 'music table')

    # --- r0: portraits, racks in the free run 51158..66061
    space.region('r0free', 51158, 66061)
    ftab = []
    for i in range(20):
        for size in (20, 40):
            data = png(size, size, portrait_colour(i))
            ftab += [space.alloc('r0free', data, 'png %dx%d' % (size, size), 'portrait %d (%d px)' % (i, size)), len(data)]
    put(1129, ints(*ftab), 'ints', 'portraitOffsets (portraits)')

    vtab = []
    for v, (rows, groups, colours) in enumerate(VARIANTS):
        ax, ay = rack(rows)
        n = len(ax)
        assert len(groups) == len(colours) == n and groups[0] == 0, v
        assert max(groups) < len(colours) and all(0 <= c < 11 for c in colours)
        vtab += [space.alloc('r0free', ints(*ax), 'ints', 'variant %d startPosX' % v),
                 space.alloc('r0free', ints(*ay), 'ints', 'variant %d startPosY' % v),
                 space.alloc('r0free', bytes(groups), 'bytes', 'variant %d startBallNumbers' % v),
                 space.alloc('r0free', bytes(colours), 'bytes', 'variant %d ballToColor' % v), n]
    assert VARIANTS[0][1][5] == 3 and VARIANTS[1][1][5] == 9 and VARIANTS[2][1][5] == 6
    put(41470, ints(*vtab), 'ints', 'variant rack table')

    pairs = [CUE_MODELS[m] for m in CUE_MODEL_OF] + TROPHIES
    assert len(pairs) == 19
    put(41570, ints(*[v for p in pairs for v in p]), 'ints', 'cue/trophy figure table')

    # menus
    if menus is None:
        warn('menus.py missing: menu tables left zero')
    else:
        assert set(menus) == set(MENU_LENGTHS), 'menu offsets differ: %s' % sorted(set(menus) ^ set(MENU_LENGTHS))
        starts = sorted(MENU_LENGTHS) + [MENU_END]
        for off in sorted(menus):
            rows = menus[off]
            data = shorts(*[v for r in rows for v in r])
            assert all(len(r) == 3 for r in rows), off
            assert len(data) == MENU_LENGTHS[off], 'menu %d: %d rows, the code reads %d bytes' % (off, len(rows), MENU_LENGTHS[off])
            assert MENU_START <= off and off + len(data) <= starts[starts.index(off) + 1] <= MENU_END
            put(off, data, 'shorts', 'menu table (%d rows)' % len(rows))

    for off, ln, w, h, col, name in SCENE_IMAGES:
        put(off, png(w, h, col, ln), 'png %dx%d' % (w, h), name)

    # 3D figures, textures, cue palette
    for off, ln, name in FIGURES:
        put(off, bytes(ln), 'block', name)
    for off, ln in CUE_MODELS:
        put(off, bytes(ln), 'block', 'figure: cue model')
    for i, (off, ln) in enumerate(TROPHIES):
        put(off, bytes(ln), 'block', 'figure: trophy %d' % (11 + i))
    for off, offsets in FIGURE_WRITES.items():
        ln = dict(CUE_MODELS + [(o, l) for o, l, _ in FIGURES])[off]
        assert max(offsets) + 3 <= ln, 'loadFigure writes past figure %d' % off
    assert all(0 <= p < 18 for c in CUE_PARTS for p in c)
    put(82457, bytes(p for c in CUE_PARTS for p in c), 'bytes', 'cue palette indices')
    put(82512, b''.join(bytes(3) + c.to_bytes(3, 'big') + bytes(4) for c in CUE_PALETTE), 'bytes', 'cue palette')


def build_text(lines):
    out, total = bytearray(), 0
    for s in lines:
        data, n = write_utf(s)
        out += data
        total += n
    assert total <= 17222, 'text holds %d chars, textChars holds 17222' % total
    return bytes(out), total


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument('--text', default=os.path.join(HERE, 'text.txt'))
    ap.add_argument('--menus', default=os.path.join(HERE, 'menus.py'))
    ap.add_argument('--out', default=os.path.join(HERE, '..', 'src', 'main', 'resources'))
    ap.add_argument('--manifest', help='write "file offset length w h" for every PNG block')
    ap.add_argument('-v', action='store_true', help='print the block table')
    a = ap.parse_args()
    warnings = []
    warn = lambda msg: (warnings.append(msg), print('WARNING: ' + msg, file=sys.stderr))

    space = Space()
    build(space, load_menus(a.menus), warn)
    blocks = space.check()

    lines = load_text(a.text)
    if lines is None:
        warn('%s missing: writing 380 placeholder strings' % a.text)
        lines = ['#%d %%1%% %%2%%' % i for i in range(380)]
    text, nchars = build_text(lines)

    os.makedirs(a.out, exist_ok=True)
    for name, data in (('rditch', space.buf[:RDITCH_LEN]), ('r0', space.buf[R0_BASE:]), ('text', text)):
        with open(os.path.join(a.out, name), 'wb') as f:
            f.write(data)
    assert os.path.getsize(os.path.join(a.out, 'rditch')) == 41470
    assert os.path.getsize(os.path.join(a.out, 'r0')) == 53909

    if a.manifest:
        with open(a.manifest, 'w') as f:
            for off, ln, kind, who in blocks:
                if kind.startswith('png'):
                    w, h = kind.split()[1].split('x')
                    f.write('%s %d %d %s %s %d\n' % ('r0' if off >= R0_BASE else 'rditch',
                            off - R0_BASE if off >= R0_BASE else off, ln, w, h, 1 if 'Tinted' in who else 0))
    if a.v:
        for off, ln, kind, who in blocks:
            print('%-6s %6d %6d  %-15s %s' % ('r0' if off >= R0_BASE else 'rditch', off, ln, kind, who))
    used = sum(l for _, l, _, _ in blocks)
    print('rditch 41470, r0 53909, text %d bytes (%d chars): %d blocks, %d bytes used, %d warnings'
          % (len(text), nchars, len(blocks), used, len(warnings)))


if __name__ == '__main__':
    main()
