/*
 * Checks the game rules under Robolectric: the deck, the sequence deciders, the drag and drop
 * ranges of a pile, move limits in FreeCell and Forty Thieves, Spider's foundation, the undo
 * record, card actions, seeded deals, statistics and vector graphic parsing. Most tests build a
 * game, empty every anchor with anchors(), and then lay cards by hand with put() and run() so that
 * each case starts from a known layout. Tests that read a toast or statistics first build a
 * SolitaireActivity, which supplies the view and context those need. Rank.values() is indexed
 * directly, so these tests depend on the enum's order.
 */
package org.alrerio.solitaire;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.alrerio.solitaire.Card.Rank;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor.AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor.CardSequenceDecider;
import org.alrerio.solitaire.cardgame.AbstractCardGame;
import org.alrerio.solitaire.cardgame.FortyThievesCardGame;
import org.alrerio.solitaire.cardgame.FreeCellCardGame;
import org.alrerio.solitaire.cardgame.KlondikeCardGame;
import org.alrerio.solitaire.cardgame.SpiderCardGame;
import org.alrerio.solitaire.utility.PathGraphic;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules the play rests on: sequences, move limits, the deck and the action record.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Shared by every decider below. The last asserts of the decider test show that rank steps do
     * not wrap: nothing is above a king and nothing is below an ace.
     */
    private static final AceLowCardRankComparator ACE_LOW = AceLowCardRankComparator.getInstance();

    /**
     * new Card starts face down, as the hidden card in the anchor test relies on, so this helper
     * turns the card face up for tests that need visible cards.
     */
    private static Card card(Rank rank, Suit suit) {
        Card card = new Card(rank, suit);
        card.setFaceDown(false);
        return card;
    }

    @Test
    public void deckHasEveryCardOnceAndFaceDown() {
        List<Card> deck = Card.createDeck();
        assertEquals(52, deck.size());
        // Set.add returns false on a repeat, so any duplicate rank and suit pair fails the assert
        // on the next line.
        java.util.Set<String> seen = new java.util.HashSet<String>();
        for (Card card : deck) {
            assertTrue(seen.add(card.getRank() + " " + card.getSuit()));
            assertTrue(card.isFaceDown());
        }
        List<Card> hearts = Card.createSuit(Suit.HEARTS);
        assertEquals(13, hearts.size());
        assertEquals(Rank.ACE, hearts.get(0).getRank());
        assertEquals(Rank.KING, hearts.get(12).getRank());
        assertEquals(Suit.Color.RED, Suit.DIAMONDS.getColor());
        assertEquals(Suit.Color.BLACK, Suit.CLUBS.getColor());
    }

    @Test
    public void sequenceDecidersFollowSuitColourAndRank() {
        // With true, an empty pile (null before) takes only a king. With false, as in the assert
        // just below, any rank may start a pile.
        CardSequenceDecider alternating = new SequenceCardAnchor.AlternatingColorSuitDecreasingSequenceDecider(ACE_LOW, true);
        assertTrue(alternating.isValidSequence(card(Rank.EIGHT, Suit.SPADES), card(Rank.SEVEN, Suit.HEARTS)));
        assertFalse(alternating.isValidSequence(card(Rank.EIGHT, Suit.SPADES), card(Rank.SEVEN, Suit.CLUBS)));
        assertFalse(alternating.isValidSequence(card(Rank.EIGHT, Suit.SPADES), card(Rank.SIX, Suit.HEARTS)));
        assertTrue(alternating.isValidSequence(null, card(Rank.KING, Suit.HEARTS)));
        assertFalse(alternating.isValidSequence(null, card(Rank.QUEEN, Suit.HEARTS)));
        // An ace followed by a king is refused, because ranks do not wrap around.
        assertFalse(alternating.isValidSequence(card(Rank.ACE, Suit.SPADES), card(Rank.KING, Suit.HEARTS)));
        assertTrue(new SequenceCardAnchor.AlternatingColorSuitDecreasingSequenceDecider(ACE_LOW, false)
                .isValidSequence(null, card(Rank.FIVE, Suit.HEARTS)));

        CardSequenceDecider sameSuit = new SequenceCardAnchor.SameSuitDecreasingSequenceDecider(ACE_LOW, false);
        assertTrue(sameSuit.isValidSequence(card(Rank.TEN, Suit.SPADES), card(Rank.NINE, Suit.SPADES)));
        assertFalse(sameSuit.isValidSequence(card(Rank.TEN, Suit.SPADES), card(Rank.NINE, Suit.CLUBS)));

        CardSequenceDecider anySuit = new SequenceCardAnchor.AnySuitDecreasingSequenceDecider(ACE_LOW, false);
        assertTrue(anySuit.isValidSequence(card(Rank.TEN, Suit.SPADES), card(Rank.NINE, Suit.SPADES)));
        assertTrue(anySuit.isValidSequence(card(Rank.TEN, Suit.SPADES), card(Rank.NINE, Suit.HEARTS)));
        assertFalse(anySuit.isValidSequence(card(Rank.TEN, Suit.SPADES), card(Rank.TEN, Suit.HEARTS)));

        // With true, an increasing foundation must start with an ace. Each later card must be the
        // same suit and exactly one rank higher, and a king cannot be followed by an ace.
        CardSequenceDecider foundation = new SequenceCardAnchor.SameSuitIncreasingSequenceDecider(ACE_LOW, true);
        assertTrue(foundation.isValidSequence(null, card(Rank.ACE, Suit.CLUBS)));
        assertFalse(foundation.isValidSequence(null, card(Rank.TWO, Suit.CLUBS)));
        assertTrue(foundation.isValidSequence(card(Rank.ACE, Suit.CLUBS), card(Rank.TWO, Suit.CLUBS)));
        assertFalse(foundation.isValidSequence(card(Rank.ACE, Suit.CLUBS), card(Rank.TWO, Suit.SPADES)));
        assertFalse(foundation.isValidSequence(card(Rank.KING, Suit.CLUBS), card(Rank.ACE, Suit.CLUBS)));
        assertNull(ACE_LOW.getNextHigherRank(Rank.KING));
        assertNull(ACE_LOW.getNextLowerRank(Rank.ACE));
    }

    @Test
    public void sequenceAnchorFindsTheFaceUpRunAndWhereCardsGo() {
        // Spider's piles: runs of one suit are dragged, any suit is dropped
        SequenceCardAnchor pile = new SequenceCardAnchor(new SequenceCardAnchor.SameSuitDecreasingSequenceDecider(ACE_LOW, false),
                new SequenceCardAnchor.AnySuitDecreasingSequenceDecider(ACE_LOW, false));
        // Left face down, so it can never be dragged and its run length is 0.
        Card hidden = new Card(Rank.SIX, Suit.SPADES);
        Card ten = card(Rank.TEN, Suit.SPADES);
        Card nine = card(Rank.NINE, Suit.HEARTS);
        Card eight = card(Rank.EIGHT, Suit.HEARTS);
        Card seven = card(Rank.SEVEN, Suit.HEARTS);
        pile.getCards().addAll(Arrays.asList(hidden, ten, nine, eight, seven));
        // A drag range is (start index, count) from the card to the top of the pile. The nine at
        // index 2 leads nine, eight, seven of hearts, which gives (2, 3).
        assertEquals(Pair.create(2, 3), pile.getDragRange(nine));
        assertEquals(Pair.create(4, 1), pile.getDragRange(seven));
        assertNull(pile.getDragRange(hidden));
        // Each entry is the length of the same-suit run from that index to the top, or 0 when no
        // such run reaches the top. The ten of spades gets 0 because the hearts above it break the
        // suit.
        assertArrayEquals(new int[]{0, 0, 3, 2, 1}, pile.getRunLengths());
        // Any suit may be dropped, so the six of clubs fits on the seven of hearts and goes at
        // index 5, the end of the five-card pile.
        assertEquals(Integer.valueOf(5), pile.findInsertIndex(null, List.of(card(Rank.SIX, Suit.CLUBS))));
        assertNull(pile.findInsertIndex(null, List.of(card(Rank.FIVE, Suit.CLUBS))));
        // Refused even though the first card fits on the seven, because the four does not follow
        // the six.
        assertNull(pile.findInsertIndex(null, List.of(card(Rank.SIX, Suit.CLUBS), card(Rank.FOUR, Suit.CLUBS))));
    }

    @Test
    public void spiderFoundationTakesOnlyAFullFaceUpRunOfOneSuit() {
        // Adding each card at position 0 reverses createSuit's ace-to-king order, so the run reads
        // king down to ace, as it would lie on a pile.
        SpiderCardGame game = new SpiderCardGame(new Random(1), 2);
        List<Card> run = new ArrayList<Card>();
        for (Card card : Card.createSuit(Suit.HEARTS)) {
            card.setFaceDown(false);
            run.add(0, card);
        }
        assertTrue(game.findFoundationTarget(run) != null);
        // The first twelve cards, king to two, lack the ace, so no foundation takes them.
        assertNull(game.findFoundationTarget(run.subList(0, 12)));
        run.get(5).setFaceDown(true);
        assertNull(game.findFoundationTarget(run));
        run.get(5).setFaceDown(false);
        // Index 6 holds the seven. Swapping in the seven of spades keeps the rank but breaks the
        // single suit.
        run.set(6, card(Rank.SEVEN, Suit.SPADES));
        assertNull(game.findFoundationTarget(run));
        assertTrue(game.findFoundationTarget(run.subList(0, 1)) == null);
    }

    /**
     * Empties every anchor of the game, in getAnchors order, so each test can place exactly the
     * cards it needs by index.
     */
    private static List<CardAnchor> anchors(CardGame game) {
        List<CardAnchor> anchors = new ArrayList<CardAnchor>();
        for (CardAnchor anchor : game.getAnchors()) {
            anchor.getCards().clear();
            anchors.add(anchor);
        }
        return anchors;
    }

    private static void put(CardAnchor anchor, Card... cards) {
        anchor.getCards().addAll(Arrays.asList(cards));
    }

    /**
     * Counts down from index 12 of Rank.values(), alternating spades at even positions and hearts
     * at odd ones. Any length up to 13 stays in range.
     */
    private static Card[] run(int length) {
        Card[] run = new Card[length];
        for (int i = 0; i < length; i++) {
            run[i] = card(Rank.values()[12 - i], i % 2 == 0 ? Suit.SPADES : Suit.HEARTS);
        }
        return run;
    }

    @Test
    public void freeCellRunLimitCountsEmptyCellsAndOtherEmptyPiles() {
        // A real activity gives the game a view, and ShadowToast then reads back the refusal
        // message.
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        FreeCellCardGame game = new FreeCellCardGame(new Random(1));
        game.setView(activity.solitaireView);
        // anchors: 0-3 free cells, 4-7 foundations, 8-15 tableau
        List<CardAnchor> anchors = anchors(game);
        put(anchors.get(0), card(Rank.TWO, Suit.CLUBS));
        put(anchors.get(1), card(Rank.TWO, Suit.HEARTS));
        put(anchors.get(8), run(5));
        for (int pile = 9; pile < 14; pile++) {
            put(anchors.get(pile), card(Rank.THREE, Suit.CLUBS));
        }
        // two free cells and two empty piles: (2 + 1) * 2 * 2 = 12, but moving onto one of the
        // empty piles leaves only the other: (2 + 1) * 2 = 6
        game.performAction(new CardAnchor.MoveCardsAction(anchors.get(8), 0, anchors.get(14), 0, 5, false));
        assertEquals(5, anchors.get(14).getCards().size());
        game.getHistory().undo();
        put(anchors.get(2), card(Rank.TWO, Suit.SPADES));
        put(anchors.get(3), card(Rank.TWO, Suit.DIAMONDS));
        // no free cell, one other empty pile: 1 * 2 = 2
        game.performAction(new CardAnchor.MoveCardsAction(anchors.get(8), 2, anchors.get(14), 0, 3, false));
        // The test expects the history to hold only the first, undone move: the refused move adds
        // no entry.
        assertEquals("You can only move 2 cards at once.", ShadowToast.getTextOfLatestToast());
        assertTrue(anchors.get(14).getCards().isEmpty());
        assertEquals(1, game.getHistory().getActionCount());
    }

    @Test
    public void fortyThievesMovesOneCardAndOneMorePerEmptyPile() {
        // Built only for its view, which lets the refusal toast be read.
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        FortyThievesCardGame game = new FortyThievesCardGame(new Random(1));
        game.setView(activity.solitaireView);
        // anchors: 0 stock, 1-8 foundations, 9 waste, 10-19 tableau
        List<CardAnchor> anchors = anchors(game);
        put(anchors.get(10), run(3));
        // Piles 11 to 17 get a card each, so only piles 18 and 19 are empty.
        for (int pile = 11; pile < 18; pile++) {
            put(anchors.get(pile), card(Rank.TWO, Suit.CLUBS));
        }
        // piles 18 and 19 are empty; moving onto 19 leaves one: 1 + 1 = 2
        game.performAction(new CardAnchor.MoveCardsAction(anchors.get(10), 0, anchors.get(19), 0, 3, false));
        assertEquals("You can only move 2 cards at once.", ShadowToast.getTextOfLatestToast());
        game.performAction(new CardAnchor.MoveCardsAction(anchors.get(10), 1, anchors.get(19), 0, 2, false));
        assertEquals(2, anchors.get(19).getCards().size());
        assertEquals(1, game.getHistory().getActionCount());
    }

    /** An action that appends its name to a log on apply and a minus and its name on revert. */
    private static CardGame.ActionRecord.Action step(final StringBuilder log, final String name) {
        return new CardGame.ActionRecord.Action() {
            @Override
            public void apply() {
                log.append(name);
            }

            @Override
            public void revert() {
                log.append('-').append(name);
            }
        };
    }

    @Test
    public void actionRecordUndoesRedoesMergesAndRewinds() {
        StringBuilder log = new StringBuilder();
        AbstractCardGame.ActionRecord record = new AbstractCardGame.ActionRecord();
        // On an empty record, undo and undoAll report false instead of failing.
        assertFalse(record.undo());
        assertFalse(record.undoAll());
        record.record(step(log, "a"));
        record.record(step(log, "b"));
        // mergeLast applies c at once and joins it to b. That is why three steps are logged but
        // only two actions are counted.
        record.mergeLast(step(log, "c"));
        assertEquals("abc", log.toString());
        assertEquals(2, record.getActionCount());

        // a merged action is undone with the one it joined, in reverse order
        assertTrue(record.undo());
        assertEquals("abc-c-b", log.toString());
        assertTrue(record.canRedo());
        // Redo reapplies the merged pair in its first order, b then c.
        assertTrue(record.redo());
        assertEquals("abc-c-bbc", log.toString());

        log.setLength(0);
        assertTrue(record.undoAll());
        assertEquals("-c-b-a", log.toString());
        assertFalse(record.canUndo());
        // The first redoAll reapplies a, b and c in order. The second finds nothing left and
        // returns false.
        assertTrue(record.redoAll());
        assertFalse(record.redoAll());
        assertEquals("-c-b-aabc", log.toString());

        // a new action drops what was waiting for redo
        record.undo();
        record.record(step(log, "d"));
        assertFalse(record.canRedo());
        // After the undo, b is dropped when d is recorded, so the count of 2 is a and d.
        assertEquals(2, record.getActionCount());
        // merging into an empty record records the action
        AbstractCardGame.ActionRecord empty = new AbstractCardGame.ActionRecord();
        empty.mergeLast(step(log, "e"));
        assertEquals(1, empty.getActionCount());

        // nested multi-actions are flattened
        AbstractCardGame.ActionRecord.MultiAction multi = new AbstractCardGame.ActionRecord.MultiAction(
                step(log, "x"), new AbstractCardGame.ActionRecord.MultiAction(step(log, "y"), step(log, "z")));
        // The inner MultiAction's two actions are spread into the outer one, giving x, y, z
        // instead of x plus a nested group.
        assertEquals(3, multi.getActions().length);
    }

    @Test
    public void cardActionsMoveFlipAndRevert() {
        SequenceCardAnchor from = new SequenceCardAnchor(new SequenceCardAnchor.AnySuitDecreasingSequenceDecider(ACE_LOW, false));
        SequenceCardAnchor to = new SequenceCardAnchor(new SequenceCardAnchor.AnySuitDecreasingSequenceDecider(ACE_LOW, false));
        // a and c stay face down, while b is turned up. The toggle below relies on this mix.
        Card a = new Card(Rank.ACE, Suit.CLUBS);
        Card b = card(Rank.TWO, Suit.CLUBS);
        Card c = new Card(Rank.THREE, Suit.CLUBS);
        put(from, a, b, c);
        put(to, card(Rank.KING, Suit.HEARTS));

        // Moves three cards from index 0 of from to index 1 of to. With the final true they arrive
        // reversed: a, b, c become c, b, a after the king.
        CardGame.ActionRecord.Action move = new CardAnchor.MoveCardsAction(from, 0, to, 1, 3, true);
        move.apply();
        assertTrue(from.getCards().isEmpty());
        assertEquals(List.of(c, b, a), to.getCards().subList(1, 4));
        // Revert puts the cards back in their first order and trims to back to the king alone.
        move.revert();
        assertEquals(List.of(a, b, c), from.getCards());
        assertEquals(1, to.getCards().size());

        // Inverts the face of the two cards at indices 0 and 1: a turns up and b turns down. c is
        // outside the range and stays down.
        CardGame.ActionRecord.Action flip = new CardAnchor.ToggleHiddenCardsAction(from, 0, 2);
        flip.apply();
        assertFalse(a.isFaceDown());
        assertTrue(b.isFaceDown());
        assertTrue(c.isFaceDown());
        flip.revert();
        assertTrue(a.isFaceDown());
        assertFalse(b.isFaceDown());

        from.setStackedCount(1);
        // Revert brings back the stacked count from before apply, 1, not a fixed default.
        CardGame.ActionRecord.Action stack = new org.alrerio.solitaire.cardanchor.SplayedCardAnchor.SetStackedCountAction(from, 3);
        stack.apply();
        assertEquals(3, from.getStackedCount());
        stack.revert();
        assertEquals(1, from.getStackedCount());
    }

    /**
     * Puts each suit's thirteen cards, ace first, on anchors 2 to 5 and then asks the game whether
     * it is won. setGame comes first so the win is handled through the activity's view.
     */
    private static KlondikeCardGame wonKlondike(SolitaireView view) {
        KlondikeCardGame game = new KlondikeCardGame(new Random(1), 3);
        List<CardAnchor> anchors = anchors(game);
        for (int f = 0; f < 4; f++) {
            put(anchors.get(2 + f), Card.createSuit(Suit.values()[f]).toArray(new Card[0]));
        }
        view.setGame(game);
        game.updateWon();
        return game;
    }

    /**
     * Builds one string of rank, suit and face state per card, with '|' between anchors, so two
     * deals compare equal only if every anchor holds the same cards in the same order and state.
     */
    private static String deal(CardGame game) {
        StringBuilder deal = new StringBuilder();
        for (CardAnchor anchor : game.getAnchors()) {
            for (Card card : (List<Card>) anchor.getCards()) {
                deal.append(card.getRank()).append(card.getSuit()).append(card.isFaceDown()).append(' ');
            }
            deal.append('|');
        }
        return deal.toString();
    }

    @Test
    public void managersDealTheSameGameFromTheSameSeed() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        CardGame.Manager[] managers = {new KlondikeCardGame.Manager(), new FreeCellCardGame.Manager(),
                new FortyThievesCardGame.Manager(), new SpiderCardGame.Manager()};
        for (CardGame.Manager manager : managers) {
            // Each manager must deal identical layouts from two generators seeded 7, and a
            // different one from seed 8.
            String first = deal(manager.createGame(context, new Random(7)));
            assertEquals(first, deal(manager.createGame(context, new Random(7))));
            assertFalse(first.equals(deal(manager.createGame(context, new Random(8)))));
        }
    }

    @Test
    public void statisticsKeepStreaksPerVariantAndReset() {
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        KlondikeCardGame.Manager manager = new KlondikeCardGame.Manager();
        // two wins recorded by the app as they happen, then a loss
        assertTrue(wonKlondike(activity.solitaireView).isWon());
        wonKlondike(activity.solitaireView);
        // A fresh, unplayed game recorded as finished counts as a loss for the three-card variant.
        manager.recordStatistics(activity, new KlondikeCardGame(new Random(2), 3));

        Map stats = manager.getAllStatistics(activity);
        // Both variants are listed in this order even when one has no games.
        assertEquals(Arrays.asList("One card", "Three cards"), new ArrayList<Object>(stats.keySet()));
        Map three = (Map) stats.get("Three cards");
        assertEquals("3", three.get("Games played"));
        // Two wins out of three games is 2/3, shown as 66.7%.
        assertEquals("2 (66.7%)", three.get("Games won"));
        assertEquals("1 game", three.get("Current losing streak"));
        // After a loss the current winning streak is absent rather than zero, while the best
        // streak of 2 is kept.
        assertFalse(three.containsKey("Current winning streak"));
        assertEquals("2 games", three.get("Best winning streak"));
        assertEquals("0", ((Map) stats.get("One card")).get("Games played"));

        manager.resetStatistics(activity);
        three = (Map) manager.getAllStatistics(activity).get("Three cards");
        assertEquals("0", three.get("Games played"));
        // After a reset, the current winning streak reappears at zero.
        assertEquals("0 games", three.get("Current winning streak"));
        assertEquals("0 games", three.get("Best winning streak"));
    }

    @Test
    public void pathGraphicReadsGoodGraphicAndRefusesTruncatedOne() throws Exception {
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        // The spade graphic is expected to measure 20 by 20 units.
        PathGraphic spade = PathGraphic.load(resources, R.drawable.spade_big);
        assertEquals(20f, spade.getWidth(), 0);
        assertEquals(20f, spade.getHeight(), 0);

        byte[] whole;
        try (InputStream in = resources.openRawResource(R.drawable.spade_big)) {
            whole = in.readAllBytes();
        }
        // parse is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method parse = PathGraphic.class.getDeclaredMethod("parse", InputStream.class);
        parse.setAccessible(true);
        try {
            // Dropping the last three bytes must make parse throw. Reflection wraps the exception
            // in InvocationTargetException, and fail() runs only if nothing was thrown.
            parse.invoke(null, new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 3)));
            fail();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof PathGraphic.ParseException);
        }
    }
}
