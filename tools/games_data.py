#!/usr/bin/env python3
"""Writes src/main/res/raw/games_list and src/main/res/raw/games_data from the built-in game
definitions held below (the GAMES table).

Each writer mirrors one stream reader of the engine, read for read: BitStack (solitaires/BitStack.kt),
the BuiltinGameInfo constructor of Game.kt, Pack, PileGroup, Pile, CardOrder, Condition,
ConditionGroup, ConditionElement, Coordinate, CardsLayout and CloseRegion, and for the record file
select/BuiltinGameList.kt and select/BuiltinGameInfo.java. Texts are given by their rulesNNN number
(src/main/res/values/strings.xml), which is the offset from rules000 that the files store.

games_list (little-endian): u8 group count; per group u16 name, u8 game count, then per game
u16 name, u8 type | probability << 2 | complexity << 4, u32 position in games_data, u16 rule size,
u16 demo size, u16 help size. A game's id is (group << 8) | its index in the group.
games_data: per game, back to back: rule bits, demo bits (DemoV1.kt), help bits, each padded to bytes.

Run from anywhere: python3 tools/games_data.py
"""
import os
import re
import struct

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RAW = os.path.join(ROOT, "src", "main", "res", "raw")
STRINGS = os.path.join(ROOT, "src", "main", "res", "values", "strings.xml")


class Bits:
    """Bit writer, most significant bit of each byte first, as BitStack reads."""

    def __init__(self):
        self.bits = []

    def flag(self, value):                  # readFlag
        self.bits.append(1 if value else 0)
        return bool(value)

    def int(self, count, value):            # readInt(count)
        assert 0 <= value < 1 << count, (count, value)
        self.bits += [(value >> i) & 1 for i in range(count - 1, -1, -1)]

    def int2(self, short, long, value):     # readInt(short, long): a flag, then short-1 or long-1 bits
        base = 1 << (short - 1)
        if self.flag(value >= base):
            self.int(long - 1, value - base)
        else:
            self.int(short - 1, value)

    def intf(self, count, wide, value):     # readIntF(count, wide): all ones escapes to wide-count more
        escape = (1 << count) - 1
        self.int(count, min(value, escape))
        if value >= escape:
            self.int(wide - count, value - escape)

    def data(self):
        bits = self.bits + [0] * (-len(self.bits) % 8)
        return bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


# CardOrder elements: (suit rule, rank rule, data); data is the sum for SUM.
ANY, SAME_SUIT, ALT_COLOR = 0, 1, 2         # suit rules
UP, DOWN, SUM = 2, 3, 6                     # rank rules (0 = any rank)
ANY_CARD = [(ANY, 0, 0)]
DOWN_ALT = [(ALT_COLOR, DOWN, 0)]
DOWN_SUIT = [(SAME_SUIT, DOWN, 0)]
UP_SUIT = [(SAME_SUIT, UP, 0)]
UP_OR_DOWN = [(ANY, UP, 0), (ANY, DOWN, 0)]
ACE, KING = 0xF0002, 0xF2000                # card masks: suit bits 16..19, rank bit r for rank r

# Coordinates (type, cards, extra offset): from the left/top or right/bottom edge, from the centre,
# or from the centre less half a card.
def L(pos, off=False): return (0, pos, off)
def R(pos, off=False): return (1, pos, off)
def C(pos, off=False): return (2, pos, off)
def H(pos, off=False): return (3, pos, off)
T, B = L, R

# Conditions: ("size", group, pile offset from the checked pile, "=" "<" or ">", n),
# ("order", group, pile offset, CardOrder), and ("all" | "any", conditions...).
def empty(group): return ("size", group, 0, "=", 0)
def full_suit(group): return ("all", ("size", group, 0, "=", 13), ("order", group, 0, DOWN_SUIT))


def w_order(b, elements):                   # CardOrder(game, stack)
    b.int2(1, 4, len(elements) - 1)
    for suit, rank, data in elements:
        assert suit < 6 and rank in (0, 1, UP, DOWN, SUM)   # the others carry data not written here
        b.int(3, suit)
        b.int(3, rank)
        if rank in (UP, DOWN):
            b.flag(False)                   # step 1
        elif rank == SUM:
            b.int2(4, 8, data - 2)


def w_element(b, cond, index_size):         # ConditionElement(game, stack)
    kind, group, offset = cond[:3]
    b.int(3, {"size": 1, "order": 4}[kind])
    b.int(index_size, group)
    b.int(2, 1 if offset == 0 else 2 if offset > 0 else 3)
    if offset:
        b.intf(4, 10, abs(offset))
    if kind == "size":
        b.int2(1, 2, "=<>".index(cond[3]))
        if b.flag(cond[4] > 0):
            b.intf(4, 13, cond[4] - 1)
    else:
        w_order(b, cond[3])


def c_is_group(cond):
    return cond[0] in ("all", "any")


def w_condition(b, cond, index_size):       # Condition.load
    def flat(c):                            # a group of elements, or one element
        if c_is_group(c):
            b.int2(3, 5, len(c) - 2)
            b.flag(c[0] == "all")
            for e in c[1:]:
                w_element(b, e, index_size)
        else:
            b.int2(3, 5, 0)
            w_element(b, c, index_size)
    if c_is_group(cond) and any(c_is_group(c) for c in cond[1:]):
        b.int2(1, 3, len(cond) - 2)         # a group of groups
        b.flag(cond[0] == "all")
        for c in cond[1:]:
            flat(c)
    else:
        b.int2(1, 3, 0)
        flat(cond)


def w_coord(b, coord):                      # Coordinate(stack)
    kind, pos, off = coord
    b.int(2, kind)
    if kind >= 2 and pos:                   # centred positions are signed, without zero
        pos += 9 if pos < 0 else 8
    b.int2(1, 5, pos)
    b.flag(off)


def w_layout(b, layout):                    # CardsLayout(stack)
    fan, line, top, left, bottom, right = layout   # fan: 0 downwards, 2 to the right
    b.int(2, fan)
    b.int2(1, 2, 0)                         # aligned left/top
    b.flag(False)                           # piles in rows, not columns
    b.int(4, line)                          # piles per row
    for c in (top, left, bottom, right):
        w_coord(b, c)
    b.flag(False)                           # no optimal last row


def w_group(b, g, game, index_size):        # PileGroup(index, game, stack), then each Pile
    count = g["piles"]
    b.intf(4, 10, count - 1)
    b.flag(g.get("foundation", False))
    if game.get("stock"):
        b.flag(g.get("stock_deals_here", False))
    if game["type"] == 1:
        if b.flag("remove_if" in g):
            w_condition(b, g["remove_if"], index_size)
    else:
        remove = g.get("remove", 0)         # 0 none, 1 top card, 3 top card or a group in "series"
        b.int2(1, 3, remove)
        if remove:
            if remove == 3:
                w_order(b, g["series"])
            b.flag(False)                   # no remove condition
            b.flag(False)                   # pile 0 may be emptied
            b.flag(False)                   # not a source for filling spaces
        build, move = g.get("build"), g.get("move")
        b.int(2, 0 if build is None else 2 if move else 1)
        if build is not None:
            if move:
                w_order(b, move)            # order inside a group moved as a unit
            w_order(b, build)               # order on the top card
            if b.flag("add_if" in g):
                w_condition(b, g["add_if"], index_size)
            space = g.get("space")          # None, "any", or the mask of cards allowed on a space
            b.int2(1, 2, 0 if space is None else 1 if space == "any" else 2)
            if space is not None:
                if space != "any":
                    b.int(4, space >> 16)
                    b.int(14, space & 0x3FFF)
                b.flag(False)               # no space condition
                b.flag(False)               # spaces are not filled automatically
    b.flag(False)                           # no fixed card
    deal = g.get("deal", 0)                 # cards dealt to each pile, or a list per pile
    each = isinstance(deal, list)
    b.int2(1, 2, 1 if each else 0)
    if not each:
        b.intf(4, 13, deal)
    face = g.get("face", "up")              # "up", "top" (only the top card up), or face-down counts
    state = 4 if isinstance(face, list) else {"up": 0, "top": 1}[face]
    if each or deal > 0:
        b.int2(1, 3, state)
        if state:
            b.flag(False)                   # top cards open without condition
    if b.flag("finish" in g):
        w_condition(b, g["finish"], index_size)
    w_layout(b, g["layout"])
    b.flag(False)                           # landscape uses the same layout
    b.int2(1, 2, g.get("show", 0))          # 0 all cards, 1 top card only, 2 as many as fit
    for i in range(count):                  # Pile(number, group, stack)
        if each:
            b.intf(4, 13, deal[i])
        if state == 4:                      # CloseRegion.load: one region of face-down cards
            b.intf(3, 8, 1 if face[i] else 0)
            if face[i]:
                b.int2(4, 8, 0)
                b.int2(4, 8, face[i] - 1)


def w_rules(game):                          # Game(activity, BuiltinGameInfo)
    b = Bits()
    b.flag(True)                            # mirror layout allowed
    b.flag(False)                           # the fields the engine skips
    b.int(1, 0)
    b.flag(False)
    b.flag(game.get("deal_by_one", False))  # deal round the piles one card at a time
    b.flag(False)                           # no redeal of the tableau
    if game["type"] == 1:
        w_order(b, game["trash"])
    else:
        b.int(2, game.get("autoplay", 0))   # 0 off, 2 to foundations within one card of the lowest
        b.flag(True)                        # no wrap from king to ace
    stock = game.get("stock")               # Pack(game, stack)
    if b.flag(stock is not None):
        b.int2(3, 5, stock["deal"] - 1)
        b.int2(3, 4, stock["rounds"])       # turns of the waste; 11 = unlimited
        b.flag(stock.get("win_with_stock", False))
    b.int2(2, 4, 0)                         # one deck
    b.flag(False)                           # no jokers
    b.flag(True)                            # all four suits
    x, y = game["stock_at"]
    w_coord(b, x)
    w_coord(b, y)
    b.flag(False)                           # same place in landscape
    groups = game["groups"]
    index_size = max(1, (len(groups) - 1).bit_length())
    b.intf(2, 4, index_size - 1)
    b.int(index_size, len(groups) - 1)
    for g in groups:
        w_group(b, g, game, index_size)
    return b.data()


def w_help(purpose, sections):              # BuiltinGameInfo.getPurpose / getRulesText
    b = Bits()
    b.int2(8, 12, purpose)
    b.intf(3, 8, len(sections))
    for title, where, items in sections:
        b.flag(where is not None)
        b.int2(8, 12, title)
        if where is not None:
            b.int2(8, 12, where)
        b.intf(3, 8, len(items))
        for item in items:
            b.int2(8, 12, item)
    return b.data()


PACK = [(suit, rank) for rank in range(1, 14) for suit in range(4)]    # Pack.init order
STOCK = "stock"                             # a demo step: a move (from pile, to pile, card count),
                                            # STOCK (a tap), or a list of (pile, card number) to trash


def cards(text):                            # "T3 A0": rank (A, 2-9, T, J, Q, K) and suit of each card
    return [(int(c[1]), "A23456789TJQK".index(c[0]) + 1) for c in text.split()]


def pile_deals(game):                       # the cards each pile is dealt, in pile order
    return [g["deal"][i] if isinstance(g.get("deal"), list) else g.get("deal", 0)
            for g in game["groups"] for i in range(g["piles"])]


def deal_order(game):                       # Game.fastDeal: the pile of each dealt card
    need, order = pile_deals(game), []
    while any(need):
        for i in range(len(need)):
            take = min(need[i], 1 if game.get("deal_by_one") else need[i])
            order += [i] * take
            need[i] -= take
    return order


def start_pack(game, layout):               # the pack that deals the piles of layout (bottom card
    order = deal_order(game)                # first), the cards of no pile left in the stock
    dealt = [layout[i][order[:k].count(i)] for k, i in enumerate(order)]
    return [c for c in PACK if c not in dealt] + dealt[::-1]


def to_foundations(game):
    """The unshuffled pack deals every pile lowest card on top, so each card is played to a
    foundation as soon as it fits, with a tap on the stock when none does."""
    groups = [g for g in game["groups"] for _ in range(g["piles"])]
    piles, stock = [[] for _ in groups], list(PACK)
    for i in deal_order(game):
        piles[i].append(stock.pop())
    steps = []
    while stock or any(p and not g.get("foundation") for p, g in zip(piles, groups)):
        step = next(((i, f, 1) for i, p in enumerate(piles) if p and not groups[i].get("foundation")
                     for f, q in enumerate(piles) if groups[f].get("foundation")
                     and (q[-1] == (p[-1][0], p[-1][1] - 1) if q else p[-1][1] == 1)), STOCK)
        if step == STOCK:
            n = game["stock"]["deal"]
            for p, g in zip(piles, groups):
                if g.get("stock_deals_here"):
                    p += stock[-n:][::-1]
                    del stock[-n:]
        else:
            piles[step[1]].append(piles[step[0]].pop())
        steps.append(step)
    return PACK, steps


def w_demo(game):                           # DemoV1.play: the start pack, then the steps
    pack, steps = game["demo"](game)
    assert sorted(pack) == sorted(PACK)
    b = Bits()
    for suit, rank in pack:
        b.int(2, suit)
        b.int(4, rank)
    pile_bits = max(1, (len(pile_deals(game)) - 1).bit_length())
    series = game["type"] != 1 and any(g.get("remove") == 3 or g.get("move") for g in game["groups"])
    for step in steps:
        if step == STOCK:
            b.int(3, 2)
        elif isinstance(step, list):
            b.int(3, 3)
            b.int2(2, 4, len(step) - 1)
            for pile, number in step:
                b.int(pile_bits, pile)
                b.int2(5, 8, number)
        else:
            b.int(3, 1)
            b.int(pile_bits, step[0])
            b.int(pile_bits, step[1])
            if series:                      # isUseCardSeries
                b.int2(3, 7, step[2] - 1)
    b.int(3, 0)                             # end
    return b.data()


# ---- the games --------------------------------------------------------------------------------
# A game: type (0 move cards, 1 remove cards to the trash by the `trash` order, 2 tap cards to the
# foundation), autoplay, deal_by_one, stock (cards per deal, rounds, win_with_stock) and stock_at,
# the pile groups in order, help = (purpose, [(title, place or None, [items])]) in rulesNNN numbers,
# and demo, which gives the demo's start pack and steps for the game.
# A group: piles; foundation; stock_deals_here (the stock deals to its piles); remove (0 none, 1 top
# card, 3 top card or a group following `series`); build (order on the top card; with `move`, groups
# following `move` may be added too); add_if; space (mask of the cards allowed on an empty pile,
# "any" or None); deal (cards per pile, or a list per pile); face; finish (condition for the win);
# remove_if (type 1: when the top card may go); layout (fan, piles per row, top, left, bottom, right);
# show. Conditions name groups by their index in the game.

def foundations(at=(L(0), L(3))):
    """Four foundations built up by suit from the ace; the game is won when each holds 13 cards."""
    return dict(piles=4, foundation=True, build=UP_SUIT, space=ACE, finish=("size", 0, 0, "=", 13),
                layout=(0, 4, T(0), at[0], T(0), at[1]), show=1)

TABLEAU7 = (0, 7, T(1, True), L(0), B(0), R(0))

def klondike(deal):
    return dict(type=0, autoplay=2, deal_by_one=True,
        stock=dict(deal=deal, rounds=11), stock_at=(R(0, True), T(0)), demo=to_foundations,
        groups=[foundations(),
                dict(piles=7, remove=3, series=DOWN_ALT, build=DOWN_ALT, move=DOWN_ALT, space=KING,
                     deal=[1, 2, 3, 4, 5, 6, 7], face="top", layout=TABLEAU7),
                dict(piles=1, stock_deals_here=True, remove=1,
                     layout=(2, 1, T(0), L(4), T(0), R(1, True)), show=2)],
        help=(2, [(3, 67, [5]),                     # 4 foundation piles (top left): up by suit
                  (90, None, [585, 42, 23, 24, 29]),  # 7 tableau piles: deal, down in alternating
                                                      # colors, top card or group, as a unit, kings
                  (71, 65, [81 if deal == 1 else 168, 166]),  # Stock: deals 1 or 3, unlimited
                  (103, 84, [10])]))                  # Waste: top card to foundation or tableau

YUKON = dict(type=0, autoplay=2, deal_by_one=True, stock_at=(L(0), T(0)), demo=to_foundations,
    groups=[foundations(),
            dict(piles=7, remove=3, series=ANY_CARD, build=DOWN_ALT, move=ANY_CARD, space=KING,
                 deal=[1, 6, 7, 8, 9, 10, 11], face=[0, 1, 2, 3, 4, 5, 6], layout=TABLEAU7)],
    help=(2, [(3, 67, [5]),                         # 4 foundation piles (top left): up by suit
              (90, None, [586, 42, 587, 29])]))      # 7 tableau piles: deal, alternating colors,
                                                     # any face-up card with its cover, kings

FREECELL = dict(type=0, autoplay=2, deal_by_one=True, stock_at=(L(0), T(0)), demo=to_foundations,
    groups=[foundations(at=(R(3), R(0))),
            dict(piles=4, remove=1, build=ANY_CARD, add_if=("size", 1, 0, "<", 1), space="any",
                 layout=(0, 4, T(0), L(0), T(0), L(3)), show=1),
            dict(piles=8, remove=1, build=DOWN_ALT, space="any", deal=[7, 7, 7, 7, 6, 6, 6, 6],
                 layout=(0, 8, T(1, True), L(0), B(0), R(0)))],
    help=(2, [(249, 67, [59, 10]),                  # 4 free cells (top left): one card each
              (3, 65, [5]),                          # 4 foundation piles (top right)
              (69, None, [588, 42, 37, 589, 25])]))  # 8 tableau piles: deal, alternating colors,
                                                     # top card, groups through cells, any card

def scorpion_demo(game):
    """Suits 0-2 from the king down to the seven on piles 4-6; pile 0 gives them the next cards,
    then suit 3 goes from pile 3 to the emptied pile 0 and the others complete the four suits, the
    face-down cards (the first three of piles 0-3) each turned up on the way."""
    layout = [cards(p) for p in ("61 A0 20 60 50 40 30", "43 A2 22 52 42 32 53",
                                 "62 A1 21 51 41 31 63", "73 83 93 K3 Q3 J3 T3",
                                 "K0 Q0 J0 T0 90 80 70", "K1 Q1 J1 T1 91 81 71",
                                 "K2 Q2 J2 T2 92 82 72")]
    return start_pack(game, layout), [(0, 4, 4), (0, 4, 1), (0, 4, 1), (0, 5, 1),
                                      (3, 0, 4), (3, 0, 1), (3, 0, 1), (3, 0, 1),
                                      (2, 0, 1), (2, 5, 3), (2, 5, 1), (2, 5, 1), (2, 6, 1),
                                      (1, 0, 1), (1, 6, 3), (1, 6, 1), (1, 6, 1), (1, 0, 1),
                                      STOCK, (1, 0, 1), (2, 0, 1)]    # the stock's 3, 2, A of suit 3

SCORPION = dict(type=0, deal_by_one=True, demo=scorpion_demo,
    stock=dict(deal=1, rounds=0), stock_at=(R(0), T(0)),
    groups=[dict(piles=7, stock_deals_here=True, remove=3, series=ANY_CARD, build=DOWN_SUIT,
                 move=ANY_CARD, space=KING, deal=7, face=[3, 3, 3, 3, 0, 0, 0],
                 finish=("any", empty(0), full_suit(0)),
                 layout=(0, 7, T(0), L(0), B(0), R(1)))],
    help=(511, [(90, None, [590, 21, 349, 29]),     # 7 tableau piles: deal, down by suit, any
                (71, 65, [591])]))                   # group, kings; Stock: 1 card to piles 1-3

def golf_demo(game):
    """A run up from the ace to the king, down to the ace and up to the queen: its first card is
    dealt to the foundation, the others by fives to the tableau piles, each five taken top first."""
    ranks = list(range(1, 14)) + list(range(12, 0, -1)) + list(range(2, 13))
    run = [(ranks[:i].count(r), r) for i, r in enumerate(ranks)]
    return (start_pack(game, [run[:1]] + [run[i + 5:i:-1] for i in range(0, 35, 5)]),
            [(1 + i // 5, 0, 1) for i in range(35)])

GOLF = dict(type=2, demo=golf_demo,
    stock=dict(deal=1, rounds=0, win_with_stock=True), stock_at=(C(-1, True), B(0, True)),
    groups=[dict(piles=1, foundation=True, stock_deals_here=True, build=UP_OR_DOWN, deal=1,
                 layout=(0, 1, B(0), C(0, True), B(0), C(1, True)), show=1),
            dict(piles=7, remove=1, deal=5, finish=empty(1),
                 layout=(0, 7, T(0), L(0), B(1), R(0)))],
    help=(504, [(90, None, [592, 593, 557]),        # 7 tableau piles: 5 face up, top card, no building
                (505, 107, [594, 574]),              # Foundation: up or down, no wrap
                (71, 107, [595, 283])]))             # Stock: 1 card to the foundation, no redeals

def pyramid_row(row, rows=7):
    """Row `row` of a pyramid: row + 1 one-card piles, each free once the two below it are empty.
    Rows step half a card from the centre of the screen."""
    count, half, i = row + 1, (row + 1) // 2, row - rows // 2
    kind = H if count % 2 else C
    if (i - 1) % 2 == 0:
        top, bottom = C(int((i - 1) / 2)), C(int((i - 1) / 2) + 1)
    else:
        top = bottom = H(i // 2)
    g = dict(piles=count, deal=1, finish=empty(row), show=1,
             layout=(0, count, top, kind(-half), bottom, kind(half)))
    if row < rows - 1:
        g["remove_if"] = ("all", empty(row + 1), ("size", row + 1, 1, "=", 0))
    return g

def pyramid_demo(game):
    """Row by row from the bottom: each king alone, the other cards by pairs of 13 side by side."""
    rows = [cards(r) for r in ("K0", "60 70", "K1 50 80", "30 T0 40 90", "K2 A0 Q0 20 J0",
                               "41 91 51 81 61 71", "K3 A1 Q1 21 J1 31 T1")]
    steps = []
    for r in reversed(range(7)):
        i = 0
        while i <= r:
            n = 1 if rows[r][i][1] == 13 else 2
            steps.append([(r * (r + 1) // 2 + i + j, 0) for j in range(n)])
            i += n
    return start_pack(game, [[c] for row in rows for c in row] + [[]]), steps

PYRAMID = dict(type=1, trash=[(ANY, SUM, 13)], demo=pyramid_demo,
    stock=dict(deal=1, rounds=2, win_with_stock=True), stock_at=(L(0), T(0)),
    groups=[pyramid_row(r) for r in range(7)]
           + [dict(piles=1, stock_deals_here=True, layout=(0, 1, T(0), L(1, True), T(0), L(1, True)),
                   show=1)],
    help=(446, [(447, None, [437, 438, 439, 440]),  # Pyramid: pairs of 13, kings alone, uncovered
                (71, 67, [81, 154]),                 # Stock: 1 card to the waste, 2 redeals
                (103, 84, [85])]))                   # Waste: its top card pairs with the pyramid

# Groups in file order: (name, [(name, probability 0..3, complexity 0..15, game), ...]).
# Ids: Klondike 0, Klondike by threes 1, Yukon 2, FreeCell 256, Scorpion 257, Golf 512, Pyramid 513.
GAMES = [
    (575, [(578, 1, 3, klondike(1)), (579, 0, 4, klondike(3)), (580, 1, 5, YUKON)]),
    (576, [(581, 3, 4, FREECELL), (582, 1, 5, SCORPION)]),
    (577, [(583, 1, 2, GOLF), (584, 1, 2, PYRAMID)]),
]


def check_texts():
    """Every text used must be a real rulesNNN string, not a "Standard rule NNN." placeholder."""
    texts = dict((int(n), t) for n, t in re.findall(r'<string name="rules(\d{3})">(.*?)</string>',
                                                    open(STRINGS, encoding="utf-8").read()))
    used = []
    for name, games in GAMES:
        used.append(name)
        for game_name, _, _, game in games:
            purpose, sections = game["help"]
            used += [game_name, purpose]
            for title, where, items in sections:
                used += [title] + ([where] if where is not None else []) + items
    bad = [n for n in used if n not in texts or texts[n].startswith("Standard rule")]
    assert not bad, "placeholder or missing texts: %s" % bad


def main():
    check_texts()
    listing, data = bytearray([len(GAMES)]), bytearray()
    for name, games in GAMES:
        listing += struct.pack("<HB", name, len(games))
        for game_name, probability, complexity, game in games:
            rules, demo, help = w_rules(game), w_demo(game), w_help(*game["help"])
            listing += struct.pack("<HBIHHH", game_name,
                                   game["type"] | probability << 2 | complexity << 4,
                                   len(data), len(rules), len(demo), len(help))
            data += rules + demo + help
    with open(os.path.join(RAW, "games_list"), "wb") as f:
        f.write(listing)
    with open(os.path.join(RAW, "games_data"), "wb") as f:
        f.write(data)


if __name__ == "__main__":
    main()
