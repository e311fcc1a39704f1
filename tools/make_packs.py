#!/usr/bin/env python3
"""Writes the placeholder resource packs src/main/resources/d1, d2 and d3.

Run from anywhere:  python3 tools/make_packs.py
Python 3 standard library only. The layout follows the readers in Game.java
(loadResource, readResource, storeResource, createImage, splitPalettes,
loadMusic) and Effect.java (loadWithPalettes).

Content is the plainest that works: every picture is one plain colour, every
tune is a silent MIDI file, every string is a short label of its use.

Formats, all written by the helpers below:
  pack        u16le count C = entries + 1, C x u32le offsets from the first
              data byte (0, ..., total), then the entries back to back.
  PNG         8-bit indexed (colour type 3), every pixel index 0.
  block       multi-palette image: be32 size, be32 A, be32 P, be32 B, then the
              PNG cut around its whole PLTE chunk: A bytes before it, B bytes
              after it, then K complete PLTE chunks of P bytes (each with its
              own CRC). Any stored or team palette rebuilds a valid PNG.
  sheet       sprite-sheet descriptor: 6 zero bytes; modules (x, y, w, h);
              parts (module, dx, dy, 0); frames (parts, 0, u16 first part)
              plus 4 zero bytes each; animation frames (frame, ticks, dx, dy,
              flags); animations (frames, 0, u16 first animation frame).
              Every count is u16le.
  strings     a table is two entries: the ASCII strings each ended by 0x00,
              and u16le n, n x u16le offset just past each string's 0x00.
  MIDI        Standard MIDI File, format 0, one track holding only its end.
"""
import binascii
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

PAL_SIZE = 16   # entries in every palette: P = 12 + 3 * 16 = 60 bytes, the same
                # for /d1#18 (team palettes) and every team-recolourable image.

WHITE, GREY, BLACK = (255, 255, 255), (128, 128, 128), (0, 0, 0)
TEAM_COLOURS = [(220, 40, 40), (40, 80, 220), (40, 170, 60), (240, 210, 40), (40, 200, 210),
                (200, 60, 200), (240, 140, 30), (255, 255, 255), (120, 60, 160), (110, 110, 110)]
THEME_COLOURS = [(255, 255, 255), (230, 230, 230), (200, 200, 200)]   # net, court themes 0..2


def u16(n):
    return struct.pack('<H', n)


# ---- PNG and multi-palette blocks ------------------------------------------

def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', binascii.crc32(kind + data))


def plte(colour):
    """A whole PLTE chunk: entry 0 is the colour, the rest black."""
    return chunk(b'PLTE', bytes(colour) + bytes(BLACK) * (PAL_SIZE - 1))


def png_parts(w, h):
    """The PNG without its palette: (signature + IHDR, IDAT + IEND)."""
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    rows = (b'\0' + bytes(w)) * h          # filter byte 0, then w pixels of index 0
    tail = chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b'')
    return head, tail


def png(w, h, colour=WHITE):
    head, tail = png_parts(w, h)
    return head + plte(colour) + tail


def block(w, h, colours):
    """Multi-palette image with one stored palette per colour."""
    head, tail = png_parts(w, h)
    pals = [plte(c) for c in colours]
    p = len(pals[0])
    return (struct.pack('>IIII', len(head) + p + len(tail), len(head), p, len(tail))
            + head + tail + b''.join(pals))


# ---- sprite-sheet descriptors ----------------------------------------------

def sheet(modules, parts, frames, anim_frames, anims):
    out = bytes(6)
    out += u16(len(modules)) + b''.join(struct.pack('BBBB', *m) for m in modules)
    out += u16(len(parts)) + b''.join(struct.pack('Bbbx', *p) for p in parts)
    out += u16(len(frames)) + b''.join(struct.pack('<BxH', *f) for f in frames)
    out += bytes(4 * len(frames))
    out += u16(len(anim_frames)) + b''.join(struct.pack('BBbbB', *t) for t in anim_frames)
    out += u16(len(anims)) + b''.join(struct.pack('<BxH', *a) for a in anims)
    return out


def plain_sheet(anims, length, w, h, dx, dy):
    """One w x h module drawn at (dx, dy); `anims` animations of `length`
    frames, each frame lasting one tick."""
    return sheet([(0, 0, w, h)], [(0, dx, dy)], [(1, 0)],
                 [(0, 1, 0, 0, 0)] * (anims * length),
                 [(length, a * length) for a in range(anims)])


# Font: glyph part i draws module i; module 0 (3 x 5) is the space and sets the
# 5-pixel glyph height, so lines are 9 pixels apart; 81 glyphs of 4 x 5.
FONT = sheet([(0, 0, 3, 5)] + [(0, 0, 4, 5)] * 81, [(i, 0, 0) for i in range(82)],
             [(82, 0)], [(0, 1, 0, 0, 0)], [(1, 0)])


def char_map():
    """256 bytes, character code -> glyph part (0..81). '!'..'`' -> 1..64,
    lower case as upper case, '{|}~' -> 65..68, the rest 0."""
    m = bytearray(256)
    for c in range(0x21, 0x61):
        m[c] = c - 0x20
    for c in range(ord('a'), ord('z') + 1):
        m[c] = m[c - 32]
    for i, c in enumerate('{|}~'):
        m[ord(c)] = 65 + i
    return bytes(m)


PAGE = plain_sheet(22, 12, 8, 16, -4, -16)   # side pages: 22 animations x 12 frames,
                                             # an 8 x 16 figure standing on its anchor
MISC = plain_sheet(22, 12, 4, 4, -2, -4)     # ball, marks, overlays, scoreboard marker
TEAM_IMAGE = block(16, 16, [GREY])           # team-recoloured page image, K = 1


# ---- string tables -----------------------------------------------------------

def table(strings):
    data, ends = b'', []
    for s in strings:
        data += s.encode('ascii') + b'\0'
        ends.append(len(data))
    return [data, u16(len(ends)) + b''.join(u16(e) for e in ends)]


TABLE0 = [  # 24: commands, menu words, headings (/d1#7, #8)
    'Start', 'Back', 'OK', '-', 'Yes', 'No', 'Press 5', 'Loading...',
    'CPU', 'P1', 'Match', 'Game', 'On', 'Off', 'Loading match', 'About',
    'Quit?', 'Controls', 'Controls 1', 'Controls 2', 'Page 1', 'Page 2', 'Page 3', 'Menu']

HELP = 'HELP\nVersion X.X.X\nHelp line 3\nHelp line 4\nHelp line 5\nHelp line 6\nHelp line 7\nHelp line 8\nHelp line 9'

TABLE1 = [  # 38: menus, setup, bracket, help (/d1#5, #6)
    'Enable sound?', 'Main menu',
    'Quick match', 'Exhibition', 'Tournament', 'Sound', 'About', 'Help', 'Exit',
    'Choose team', 'Choose opponent', 'Tournament',
    'Aim', 'Power', 'Serve', 'Speed', 'Volley',
    'Match setup', 'CPU level', 'Games', 'Sets', 'Court',
    'Easy', 'Normal', 'Hard', 'Clay', 'Hard', 'Grass',
    'Sound', '-', 'Quarter', 'Semi', 'Final',
    'You lost.\nPlay again', 'You won\nthe cup!', 'Next match', HELP, '(c) placeholder']

TABLE2 = [  # 28: pause menu, stats, result, score calls (/d1#2, #3)
    '-', 'Resume', 'Quit match', 'Options', 'About', 'Exit game',
    'Sound', 'Controls', 'Back',
    '1st serve|%', 'Double|faults', 'Points|won', 'You win!', 'You lose', '-',
    'Out', 'Fault', 'Double fault', 'Game point', 'Set point', 'Set', 'Match',
    'Match point', 'Deuce', 'Ad in', 'Ad out', 'Ace!', 'Winner!']

TABLE4 = ['30', '35', '30', '35', '30', '35', '30']   # ball bounce damping (%), 3 per court theme


# ---- MIDI ---------------------------------------------------------------------

# Format 0, one track, 96 ticks per quarter; the track is End of Track after 96 ticks.
SILENT_MIDI = (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
               + b'MTrk' + struct.pack('>I', 4) + bytes([96, 0xFF, 0x2F, 0x00]))


# ---- the packs ----------------------------------------------------------------

D1 = (table(TABLE4)                                        # 0, 1
      + table(TABLE2)                                      # 2, 3
      + [png(98, 56)]                                      # 4  splash
      + table(TABLE1)                                      # 5, 6
      + table(TABLE0)                                      # 7, 8
      + [png(110, 70),                                     # 9  title background
         sheet([(0, 0, 88, 8)], [(0, -44, -8)], [(1, 0)],  # 10 net sheet
               [(0, 1, 0, 0, 0)], [(1, 0)]),
         block(88, 8, THEME_COLOURS),                      # 11 net image, a palette per theme
         plain_sheet(1, 1, 8, 8, 0, 0),                    # 12 pitch decoration sheet
         png(8, 8),                                        # 13 its image
         png(100, 42),                                     # 14 team icons, 5 x 2 cells of 20 x 21
         png(128, 20),                                     # 15 menu header
         png(24, 24),                                      # 16 button
         plain_sheet(1, 1, 8, 8, 0, 0),                    # 17 palette-holder sheet
         block(8, 8, TEAM_COLOURS),                        # 18 team palettes 0..9
         png(102, 10)]                                     # 19 strip on the pitch
      + [SILENT_MIDI] * 9)                                 # 20..28 tunes

D2 = ([FONT, char_map(), png(4, 5),                        # 0 font, 1 charMap, 2 font image
       PAGE, TEAM_IMAGE, TEAM_IMAGE,                       # 3 home movement page, 4-5 images
       PAGE] + [TEAM_IMAGE] * 8                            # 6 home stroke page, 7-14 images
      + [MISC, png(8, 8), png(8, 8), MISC])                # 15 overlay sheet, 16 its image,
                                                           # 17 scoreboard image, 18 its sheet

D3 = ([PAGE, TEAM_IMAGE, TEAM_IMAGE,                       # 0 away movement page, 1-2 images
       PAGE] + [TEAM_IMAGE] * 8)                           # 3 away stroke page, 4-11 images


def pack(entries):
    offsets = [0]
    for e in entries:
        assert e, 'an empty entry reads as missing'
        offsets.append(offsets[-1] + len(e))
    return u16(len(offsets)) + struct.pack('<%dI' % len(offsets), *offsets) + b''.join(entries)


if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, entries in (('d1', D1), ('d2', D2), ('d3', D3)):
        data = pack(entries)
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%s: %d entries, %d bytes' % (name, len(entries), len(data)))
