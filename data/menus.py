# Menu tables of /r0, read by setScene with readShorts(offset, byteLength).
#
# Encoding: each row is three signed 16-bit shorts, BIG-ENDIAN (high byte first, as
# readShorts decodes them): textId, target, itemType. Write negative
# values in two's complement (e.g. struct.pack('>hhh', ...)). 6 bytes per row; the tables are
# contiguous from 41999 to 42539 (code offset; /r0 file offset = code offset - 41470).
#
# textId: string id in text.txt, or -1 for none (rows laid out by setScene itself, images,
#         separators, sliders).
# target: scene number >= 0 that handleMenuKeys enters on fire, or a negative action code that
#         handleMenuKeys returns to the frame loop. -1 means "no action".
# itemType: TextItem type. Selectable: 1, 2, 3, 5, 6, 8, 11, 16, 17. Others are display only
#         (0/4/9 text, 14 separator, 15 image).
#
# Action codes (handled by the frame loop):
#   -1   nothing
#   -2   Quick Game: resume a saved quick match (matchData[2] & 8) via scene 14, else scene 5
#   -3   Career: resume the career (scene 14 if a career match is saved, else matchData[76]
#        or the ladder scene of the player's tier); with no career (matchData[73] < 0) set up
#        a new one: matchData[73] = 0, scene 17
#   -4   New Career: scene 15 (confirm) if a career exists, else the set-up of -3
#   -5   game row: in scene 5 matchData[0] = selectedIndex, activeRecord = 0, scene 19;
#        in scene 21 scene 22 (which reads selectedIndex)
#   -6   How to Play: cursorPos = 0, scene 10
#   -7   name entered (scene 17): buildName(), scene 18
#   -8   Reset Hints: flags &= ~0x78, dirty, scene 35
#   -10  ranking row in scenes 25/26/27 (set by setScene itself): challenge, as the Start key
#   -20  toggle music (flags bit 2, then refreshMusic)
#   -21  toggle sounds (flags bit 0)
#   -22  toggle vibration (flags bit 1)
#   -40  cycle the aiming aid (defaultAimingAid 0..2; the type-17 row's variant)
#   -41  cycle games per match (gamesPerMatch[0]; the type-3 row's variant)
#   -42  proceed, as the left soft key: scene 19 -> 23; scene 18 -> start the career (24)
#   -43  cycle lives per player in the lives game (type-3 row)
#   -44  switch the career game 8-Ball <-> 9-Ball (matchData[73] ^= 1), scene 18 again
#   -116 .. -124  toggle defaultRules bit (-code - 100): 16 three fouls lose, 17 ball to
#        rail after contact, 18 solo run, 19 move cue ball after a foul, 20 two shots after a
#        foul, 21 two shots on the 8 too, 22 call the pocket for the 8, 23 break fouls cost
#        no life, 24 a life for every pot

MENUS = {
    # scene 19, 8-Ball (quick game rules): header, -, aiming aid, games, solo, 4 rule toggles, -, Continue
    41999: [
        (243, -1, 0),
        (-1, -1, 14),
        (247, -40, 17),
        (358, -41, 3),
        (59, -118, 2),
        (100, -119, 2),
        (101, -120, 2),
        (102, -121, 2),
        (103, -122, 2),
        (-1, -1, 14),
        (2, -42, 1),
    ],
    # scene 19, 9-Ball and 6-Ball: header, -, aiming aid, games, solo, three fouls, rail, -, Continue
    42065: [
        (243, -1, 0),
        (-1, -1, 14),
        (247, -40, 17),
        (358, -41, 3),
        (59, -118, 2),
        (104, -116, 2),
        (105, -117, 2),
        (-1, -1, 14),
        (2, -42, 1),
    ],
    # scenes 18/19, Race to 60: header, -, aiming aid, games, solo, move cue ball after foul, -, Continue
    42119: [
        (243, -1, 0),
        (-1, -1, 14),
        (247, -40, 17),
        (358, -41, 3),
        (59, -118, 2),
        (100, -119, 2),
        (-1, -1, 14),
        (2, -42, 1),
    ],
    # scenes 18/19, Lives: header, -, aiming aid, lives, safe break, life per pot, -, Continue
    42167: [
        (243, -1, 0),
        (-1, -1, 14),
        (247, -40, 17),
        (99, -43, 3),
        (106, -123, 2),
        (107, -124, 2),
        (-1, -1, 14),
        (2, -42, 1),
    ],
    # scene 18, 8-Ball (new career): header, game switch, -, aiming aid, 4 rule toggles, Start
    42215: [
        (8, -1, 0),
        (244, -44, 1),
        (-1, -1, 14),
        (247, -40, 17),
        (100, -119, 2),
        (101, -120, 2),
        (102, -121, 2),
        (103, -122, 2),
        (5, -42, 1),
    ],
    # scene 18, 9-Ball (new career): header, game switch, -, aiming aid, three fouls, rail, Start
    42269: [
        (8, -1, 0),
        (245, -44, 1),
        (-1, -1, 14),
        (247, -40, 17),
        (104, -116, 2),
        (105, -117, 2),
        (5, -42, 1),
    ],
    # scene 3, main menu: Quick Game, Career, Records, Options, Help (Exit is the right soft key)
    42311: [
        (6, -2, 1),
        (7, -3, 1),
        (13, 16, 1),
        (10, 4, 1),
        (11, 6, 1),
    ],
    # scene 4, options: Settings, New Career, About, Reset Hints (last row read only while a hint flag is set)
    42341: [
        (12, 7, 1),
        (8, -4, 1),
        (14, 9, 1),
        (15, -8, 1),
    ],
    # scenes 15/36, confirm (Yes/No soft keys): image, "Are you sure?", -, "Saved progress will be lost."
    42365: [
        (-1, -1, 15),
        (231, -1, 0),
        (-1, -1, 14),
        (235, -1, 0),
    ],
    # scenes 5 and 21, the five games (row index = variant): 5 -> rules 19, 21 -> rules text 22
    42389: [
        (16, -5, 1),
        (17, -5, 1),
        (18, -5, 1),
        (19, -5, 1),
        (20, -5, 1),
    ],
    # scene 6, help: How to Play (pages 85..98), Rules (game list 21)
    42419: [
        (29, -6, 1),
        (62, 21, 1),
    ],
    # scene 17, name: header, name editor (items[1], type 6)
    42431: [
        (236, -1, 0),
        (-1, -7, 6),
    ],
    # scene 7, settings: music, sounds, vibration (lines laid out by setScene), Table Colours
    42443: [
        (-1, -20, 1),
        (-1, -21, 1),
        (-1, -22, 1),
        (23, 8, 1),
    ],
    # scene 8, colours: cloth slider (clothHue), preview spacer (items[1]), background slider (backgroundHue)
    42467: [
        (-1, -1, 16),
        (-1, -1, 15),
        (-1, -1, 16),
    ],
    # scene 16, records: Quick Games stats, 8-Ball career stats, 9-Ball career stats, Cues & Trophies
    42485: [
        (9, 34, 1),
        (21, 32, 1),
        (22, 33, 1),
        (25, 28, 1),
    ],
    # scene 12, pause menu: Continue (back to play), Rules of this game, Quit Match
    42509: [
        (2, 11, 1),
        (62, 20, 1),
        (63, 13, 1),
    ],
    # scene 13, leave the match? (Yes/No soft keys): question, note
    42527: [
        (76, -1, 0),
        (77, -1, 0),
    ],
}
