#!/usr/bin/env python3
"""Placeholder resources for the game: writes the resource packs /2 ... /15 that the code
opens, into src/main/resources/ (python3, standard library only, deterministic output).

Art is plain-colour placeholder: font glyphs are solid boxes (palette 0 white, 1 yellow,
2 red), the loading bar is a green bar in a grey outline, menu row buttons are dark grey boxes
(blue when selected), the menu and help backdrop is a dark fill; every other sprite is transparent.
Sounds are empty, texts are short labels where the code shows what a string is for. The
puzzles are real sudokus with their solutions.

Pack file (GameScreen.openResourcePack / readRecord), little-endian, always one chunk here:
  u16 record count N, u16 chunk count (1), u16 first record of chunk 0 (0),
  (N+1) x u32 absolute offsets, then the records. Record r is [off[r], off[r+1]); the reader
  skips its first byte, so each non-empty record is written as 0x00 + payload. An empty record
  (equal offsets) reads as byte[0].

Puzzle layouts (read by Board; cell index = y*9 + x, row-major; digits 1..9, 0 = empty):
  162 bytes: bytes 0..80 givens, bytes 81..161 solution.
  243 bytes: 81 givens + 81 solution + 81 open mask (1 = a cell the player must fill, i.e. a
             cell that is empty in the givens; 0 = given).
"""
import os
import random
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u16(v):
    return struct.pack('<H', v)


def pack(records):
    """One-chunk pack: header, offset table, then each record (skipped byte 0x00 + payload)."""
    body, offsets = b'', []
    start = 6 + 4 * (len(records) + 1)
    for payload in records:
        offsets.append(start + len(body))
        if payload:
            body += b'\x00' + payload
    offsets.append(start + len(body))
    head = struct.pack('<HHH', len(records), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets)
    return head + body


# ---------------------------------------------------------------------------------------------
# Sprites (Sprite.parse). Every sprite has the same counts: 64 animations, animation k = 1 frame
# (frame `af`, time 1 so one-shots finish), and cells 0..8 = module 0 (8x12) at (0,0) (fonts:
# space width 8, line height 12, letter spacing 0; drawWrapped reads module 1; Character and
# nextCell need cells 0..8). Highest indices used: frame 80 (board digits 9*8+8), glyph 255
# (identity char map), animation 50 (Character 47 + offset 3). Module 0 of a sprite without the
# pixel flag (0x01000000) is never drawn; rect modules (w, h, rgb, 0xFE fill / 0xFF outline)
# are drawn with fillRect/drawRect whatever the flags.
# ---------------------------------------------------------------------------------------------
ANIMS = 64


def sprite(modules, cells, frames, flags=0, pixels=b'', af=0):
    """modules: (w, h) or (w, h, rgb, kind); cells (module, x, y) are appended to the 9 blank
    cells; frames: (first cell, cell count, bounds w, bounds h). Flag 0x400 = 16-bit cell x/y."""
    cell = '<Bhhb' if flags & 0x400 else '<Bbbb'
    s = b'\x00\x00' + struct.pack('<I', flags) + u16(len(modules))           # ignored, flags
    for m in modules:
        s += bytes([m[3]]) + struct.pack('<I', m[2]) + bytes(m[:2]) if len(m) > 2 else bytes(m)
    cells = [(0, 0, 0)] * 9 + cells
    s += u16(len(cells)) + b''.join(struct.pack(cell, m, x, y, 0) for m, x, y in cells)
    s += u16(len(frames)) + b''.join(struct.pack('<BBH', n, 0, c) for c, n, w, h in frames)
    s += b''.join(bytes([0, 0, w, h]) for c, n, w, h in frames)         # bounds: offX, offY, w, h
    s += u16(ANIMS) + bytes([af, 1, 0, 0, 0]) * ANIMS                   # frame, time, dx, dy, flags
    s += u16(ANIMS) + b''.join(bytes([1, 0]) + u16(k) for k in range(ANIMS))  # count, pad, first
    return s + pixels


BLANK_FRAME = (0, 9, 8, 12)
SPRITE = sprite([(8, 12)] * 2, [], [BLANK_FRAME] * 128)   # transparent (highest frame used 80)


def font(colours):
    """Glyph frames 33..255 (every char > ' ') draw module 1: a 6x10 box inside its 8x12 cell,
    one colour per palette. Frames 0..32 stay blank. Palettes: ARGB (0x8888), 2 entries
    (transparent, colour); pixels raw 8-bit (codec 0x5602), 96 bytes per 8x12 module."""
    box = bytes(int(0 < x < 7 and 0 < y < 11) for y in range(12) for x in range(8))
    pix = struct.pack('<HBB', 0x8888, len(colours), 2)
    pix += b''.join(struct.pack('<II', 0, 0xFF000000 | c) for c in colours)
    pix += u16(0x5602) + u16(96) + bytes(96) + u16(96) + box
    frames = [BLANK_FRAME] * 33 + [(9, 1, 8, 12)] * 223
    return sprite([(8, 12)] * 2, [(1, 0, 0)], frames, 0x01000000, pix)


# Fonts r1, r2 (and unused r3) are cached for every palette: white, yellow, red (fonts select
# 0, 1 and 2 for normal/highlight/blink). r4 and r5 are cached for palette 0 only, and selecting
# an uncached palette draws nothing, so they get one palette (white) and ignore the others.
FONT3, FONT1 = font([0xFFFFFF, 0xFFFF00, 0xFF0000]), font([0xFFFFFF])
# Loading bar (/2 r12 and /3 r5; both are alertSprite in drawLoadingScreen, /3 r5 after loading
# step 2): frame 1 = module 1, a green 200x12 bar centred at (180,320), clipped to the progress
# (frame 1 bounds = bar size, cell 0 = bar offset); frame 0 = its grey outline. /3 r5 frame 1 is
# also drawn as an in-game overlay (drawOverlays); frames 5, 18, 41 and the animations are blank.
BAR = sprite([(8, 12), (200, 12, 0x00C000, 0xFE), (201, 13, 0x808080, 0xFF)],
             [(1, -100, -6), (2, -101, -7)],
             [(10, 1, 201, 13), (9, 1, 200, 12)] + [BLANK_FRAME] * 126, af=2)
# Menu row buttons (/3 r9 buttonSprite, drawn at (180, rowY + 48), label top at rowY + 57):
# frame 0 = dark grey 300x40 box, frame 1 (selected row) = blue, each two 150x40 fill modules at
# x -150 and 0 (16-bit cell offsets), y -5. Frame 39 and the animations are blank.
BUTTON = sprite([(8, 12), (150, 40, 0x404040, 0xFE), (150, 40, 0x2050D0, 0xFE)],
                [(1, -150, -5), (1, 0, -5), (2, -150, -5), (2, 0, -5)],
                [(9, 2, 150, 40), (11, 2, 150, 40)] + [BLANK_FRAME] * 126, 0x400, af=2)
# Backdrop (/3 r10 background: frame 0 under the menus, the slide, about and the title; /3 r1
# background2: frame 0 under help): a dark blue-grey 360x640 fill of eight 180x160 modules, so
# each page paints over the last one. The other frames and the animations are blank.
BACKDROP = sprite([(8, 12), (180, 160, 0x203040, 0xFE)],
                  [(1, x, y) for x in (-180, 0) for y in (-320, -160, 0, 160)],
                  [(9, 8, 180, 160)] + [BLANK_FRAME] * 127, 0x400)

# ---------------------------------------------------------------------------------------------
# Texts ("/15" records 0, 1, 2 = tables of exactly 14, 223, 253 strings; textCounts in
# GameScreen). Each string is Latin-1 bytes + 0x00. Strings with no label are a single
# space, not empty: an empty string wraps to 0 lines and the text-reveal code then indexes
# line -1 (drawHighScoreTable, drawMenuPanel), so "" would crash there.
# ---------------------------------------------------------------------------------------------
BLANK = ' '
TEXT_COUNTS = (14, 223, 253)
LABELS = [
    {   # table 0: loaded first; the sound question and the soft-key captions
        1: 'OK', 2: 'Back',            # left / right soft key (the right key goes back)
        3: 'OK',                       # the single button of the notice dialog
        8: 'Sound on?',                # left key turns sound on, right key off (handleSoundKeys)
        9: 'Yes', 10: 'No',            # soft keys under that question and the last dialog text
        11: 'Next',                    # left soft key that shows the next dialog text
    },
    {   # table 1: main menus (drawMenuItems table 1) and yes/no popups (openPopup)
        0: 'Loading failed',           # shown with "..." after a load failure
        10: 'Help', 11: 'About', 12: 'Options', 14: 'Exit',   # main menu items (and page titles)
        28: 'Difficulty 1', 29: 'Difficulty 2', 30: 'Difficulty 3', 31: 'Difficulty 4',
        32: 'Difficulty 5',            # difficulty names 28 + level
        48: 'Yes', 49: 'No',           # popup answers (the first one runs the action)
        51: 'Sound', 53: 'Reset data', 87: 'Achievements',     # options page items
        56: 'Reset all data?', 57: 'Exit game?', 63: 'Return to main menu?', 222: 'Restart?',
        60: 'Press any key',           # blinking title prompt
        107: 'Achievements',           # achievements screen title
    },
    {   # table 2: in-game menus, settings and dialogs
        4: 'Options', 8: 'Resume', 11: 'Exit', 12: 'Help', 15: 'Restart', 16: 'Sound',
        17: 'Main menu',               # pause menu items (handleMainKeys)
        20: 'Background', 22: 'Digits',  # theme setting rows (backdrop / board digit set)
        44: 'Return to main menu?', 45: 'Exit game?',  # pause confirmation dialogs
    },
]


def text_table(t):
    return b''.join(LABELS[t].get(i, BLANK).encode('latin-1') + b'\x00'
                    for i in range(TEXT_COUNTS[t]))


# ---------------------------------------------------------------------------------------------
# Sudoku puzzles, made deterministically: shuffle a valid base grid (digits, bands, rows in a
# band, stacks, columns in a stack, transpose), then remove cells while the solution stays
# unique. Each record is filled with shuffled copies of a few such puzzles.
# ---------------------------------------------------------------------------------------------
rng = random.Random(20240501)
BASE = [(3 * y + y // 3 + x) % 9 + 1 for y in range(9) for x in range(9)]
UNITS = ([[y * 9 + x for x in range(9)] for y in range(9)] +
         [[y * 9 + x for y in range(9)] for x in range(9)] +
         [[(b // 3 * 3 + i // 3) * 9 + b % 3 * 3 + i % 3 for i in range(9)] for b in range(9)])
PEERS = [set(c for u in UNITS if k in u for c in u) - {k} for k in range(81)]


def is_valid_solution(grid):
    return all(sorted(grid[c] for c in u) == list(range(1, 10)) for u in UNITS)


def solve(grid, limit=2):
    """Returns up to `limit` solutions of grid (backtracking, fewest candidates first)."""
    grid, found = list(grid), []

    def search():
        best, best_cands = None, None
        for k in range(81):
            if grid[k] == 0:
                cands = set(range(1, 10)) - {grid[p] for p in PEERS[k]}
                if best is None or len(cands) < len(best_cands):
                    best, best_cands = k, cands
                    if len(cands) <= 1:
                        break
        if best is None:
            found.append(list(grid))
            return len(found) >= limit
        for d in sorted(best_cands):
            grid[best] = d
            if search():
                return True
        grid[best] = 0
        return False

    search()
    return found


def shuffled(*grids):
    """Applies one random validity-preserving transform to each grid (0 stays 0)."""
    digit = [0] + rng.sample(range(1, 10), 9)
    def order():
        return [b * 3 + i for b in rng.sample(range(3), 3) for i in rng.sample(range(3), 3)]
    rows, cols, flip = order(), order(), rng.random() < 0.5
    out = []
    for g in grids:
        t = [digit[g[rows[y] * 9 + cols[x]]] for y in range(9) for x in range(9)]
        out.append([t[x * 9 + y] for y in range(9) for x in range(9)] if flip else t)
    return out


def make_puzzle(givens_target, keep_empty=(), run=False):
    """run: cells are removed in reading order from a random cell, so that the open cells lie
    together and the cursor needs few moves between them."""
    (solution,) = shuffled(BASE)
    puzzle = list(solution)
    for k in keep_empty:
        puzzle[k] = 0
    order = rng.sample(range(81), 81)
    if run:
        order = [(order[0] + i) % 81 for i in range(81)]
    for k in order:
        if sum(1 for v in puzzle if v) <= givens_target:
            break
        if puzzle[k]:
            puzzle[k] = 0
            if len(solve(puzzle)) != 1:
                puzzle[k] = solution[k]
    check(puzzle, solution, unique=True)
    return puzzle, solution


def check(puzzle, solution, unique=False):
    assert is_valid_solution(solution), 'solution is not a valid sudoku grid'
    assert all(p in (0, s) for p, s in zip(puzzle, solution)), 'givens disagree with solution'
    if unique:
        assert solve(puzzle) == [solution], 'puzzle has no unique solution'


def puzzle_record(count, givens_target, size, seeds=3, run=False):
    """`count` puzzles of `size` (162 or 243) bytes, from `seeds` generated puzzles."""
    base = [make_puzzle(givens_target, run=run) for _ in range(seeds)]
    out = b''
    for i in range(count):
        puzzle, solution = shuffled(*base[i % seeds])
        check(puzzle, solution, unique=True)
        out += bytes(puzzle) + bytes(solution)
        if size == 243:
            out += bytes(1 if v == 0 else 0 for v in puzzle)
    return out


def puzzle_packs():
    # /6 r0: the tutorial puzzle (mode 6 and the menu board), 162 bytes. The tutorial script
    # (topicOneScript/topicThreeScript in GameScreen) reveals, enters and clears these cells, so
    # they are left empty.
    tutorial = make_puzzle(40, keep_empty=(0, 3, 8, 9, 19, 20, 28, 30, 63, 72))
    six = [bytes(tutorial[0]) + bytes(tutorial[1])]
    # /6 r1..r5: difficulty 0..4, puzzleCounts = {125,125,125,125,100} puzzles x 162 bytes;
    # puzzle i at byte 162*i. Fewer givens for harder levels.
    for count, givens in zip((125, 125, 125, 125, 100), (40, 34, 30, 27, 24)):
        six.append(puzzle_record(count, givens, 162))
    # /7 r0..r2 (mode 3, pool per difficulty 0..2) and /8 r0..r2 (mode 5, speedPuzzleCounts =
    # {50,50,50}): exactly 50 puzzles x 243 bytes each. These modes give a board 60 s (mode 3)
    # or 15 s (mode 5 in the career), so their boards leave only 10/15/20 and 4/5/6 cells open;
    # in mode 3 the player moves the cursor to each of them, so they lie together.
    seven = [puzzle_record(50, g, 243, run=True) for g in (71, 66, 61)]
    eight = [puzzle_record(50, g, 243) for g in (77, 76, 75)]
    return six, seven, eight


def main():
    six, seven, eight = puzzle_packs()
    packs = {
        # /2: r0 font char map (array record: 0x08 = byte[], u16 length 256; identity map),
        #     r1..r5 fonts (r3 unused, r5 has no char map), r6..r11 board digit sets,
        #     r12 loading bar, r13 spinner.
        '2': [bytes([0x08]) + u16(256) + bytes(range(256))] + [FONT3] * 3 + [FONT1] * 2
             + [SPRITE] * 6 + [BAR, SPRITE],
        '3': [SPRITE, BACKDROP] + [SPRITE] * 3 + [BAR] + [SPRITE] * 3 + [BUTTON, BACKDROP, SPRITE],
        '4': [SPRITE] * 7,       # title buttons, dialog characters, result banners
        '5': [SPRITE] * 26,      # in-game graphics (backdrops 0..5, board overlays 6..11, ...)
        '6': six,                # puzzles, 162-byte layout
        '7': seven,              # mode 3 puzzles, 243-byte layout
        '8': eight,              # mode 5 puzzles, 243-byte layout
        '10': [SPRITE] * 6,      # modes 7 and 8 (r0 unused)
        '11': [SPRITE] * 4,      # campaign map and help
        '13': [SPRITE] * 6,      # stage footer animations, one per stage 0..5
        '14': [b''] * 24,        # sounds 0..23: empty (the player creation fails silently)
        '15': [text_table(t) for t in range(3)],  # text tables 0..2
    }
    os.makedirs(OUT, exist_ok=True)
    for name, records in packs.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(pack(records))


if __name__ == '__main__':
    main()
