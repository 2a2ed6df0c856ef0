/*
 * Plays each game through synthetic touches, bar buttons and menu actions on a real
 * SolitaireActivity, then checks pile contents, card flags, toasts, buttons and history. start()
 * stores the auto-move setting, starts the activity and replaces its game and manager with ones
 * the test built. That game has usually been filled first by deal(), which places chosen cards on
 * anchors by index. The fields view and anchors belong to the game last started, and the per-game
 * comments give the anchor indexes. Gestures carry explicit event times, so drag length decides
 * between a slow drag and a fling. idle() then runs the resulting animations and queued
 * auto-moves.
 */
package org.alrerio.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.alrerio.solitaire.Card.Rank;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.cardgame.FortyThievesCardGame;
import org.alrerio.solitaire.cardgame.FreeCellCardGame;
import org.alrerio.solitaire.cardgame.KlondikeCardGame;
import org.alrerio.solitaire.cardgame.SpiderCardGame;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Play as a user plays: touches on the SolitaireView, the bar's buttons and the menu, with the main
 * looper advanced so that card moves and queued auto-moves run.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
    /**
     * The fields are reassigned by each start() call. Tests that loop over cases therefore work on
     * the latest activity each time round.
     */
    private SolitaireActivity activity;
    private SolitaireView view;
    /**
     * Anchors in getAnchors order, so that index i matches the layout comments for each game.
     */
    private List<CardAnchor> anchors;

    /**
     * The preference is written before the activity is built, so the activity reads it when it is
     * created.
     */
    private void start(String autoMove, CardGame game, CardGame.Manager manager) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("auto_move", autoMove).commit();
        activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        view = activity.solitaireView;
        // The manager is set along with the game so that statistics and settings checks refer to
        // the test's game type, not to the one the activity started with.
        activity.gameManager = manager;
        view.setGame(game);
        anchors = anchorsOf(game);
        idle();
    }

    private static List<CardAnchor> anchorsOf(CardGame game) {
        List<CardAnchor> list = new ArrayList<CardAnchor>();
        for (CardAnchor anchor : game.getAnchors()) {
            list.add(anchor);
        }
        return list;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static Card card(Rank rank, Suit suit, boolean faceDown) {
        Card card = new Card(rank, suit);
        card.setFaceDown(faceDown);
        return card;
    }

    /** Empties every anchor of the game, then fills the given ones. */
    private static void deal(CardGame game, Object... anchorsAndCards) {
        List<CardAnchor> list = anchorsOf(game);
        for (CardAnchor anchor : list) {
            anchor.getCards().clear();
        }
        for (int i = 0; i < anchorsAndCards.length; i += 2) {
            List<Card> cards = list.get((Integer) anchorsAndCards[i]).getCards();
            for (Card card : (Card[]) anchorsAndCards[i + 1]) {
                cards.add(card);
            }
        }
    }

    private List<Card> cards(int anchor) {
        return anchors.get(anchor).getCards();
    }

    private Card top(int anchor) {
        List<Card> cards = cards(anchor);
        // Throws on an empty pile, so it is used only where the pile holds cards.
        return cards.get(cards.size() - 1);
    }

    /** A card is 3:4, and piles stand a sixth of a card apart. */
    private float cardWidth(int pile, int nextPile) {
        // For example, piles 70 px apart give a card width of 60 px.
        return (anchors.get(nextPile).getPosition().x - anchors.get(pile).getPosition().x) * 6 / 7;
    }

    private void touch(int action, long downTime, long time, float x, float y) {
        // Single pointer with meta state 0, sent straight to the view rather than through the
        // activity.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
    }

    private void tap(PointF at) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, at.x, at.y);
        // The finger is down for 50 ms at one point, which makes this a tap and not a long press
        // or a drag.
        touch(MotionEvent.ACTION_UP, now, now + 50, at.x, at.y);
        idle();
    }

    private void longPress(PointF at) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, at.x, at.y);
        // The simulated clock moves past the long-press timeout while the finger is down, so the
        // long press fires before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, now, SystemClock.uptimeMillis(), at.x, at.y);
        idle();
    }

    /** Drags from one point to another in the given time; a short time is a fling. */
    private void drag(PointF from, PointF to, long millis) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, from.x, from.y);
        // The move to the midpoint halfway through the time, then to the end, gives the view a
        // speed. For example, a 20 ms drag is read as a fling and a 500 ms drag as a slow move.
        touch(MotionEvent.ACTION_MOVE, now, now + millis / 2, (from.x + to.x) / 2, (from.y + to.y) / 2);
        touch(MotionEvent.ACTION_MOVE, now, now + millis, to.x, to.y);
        // The up event carries the same time and place as the last move, so the release happens
        // where the drag ended.
        touch(MotionEvent.ACTION_UP, now, now + millis, to.x, to.y);
        idle();
    }

    /** The card's position at each frame, from the next frame until it stops moving. */
    private static List<PointF> watch(final Card card) {
        final List<PointF> positions = new ArrayList<PointF>();
        // Each frame records the position and reposts the callback, up to 200 entries. The list
        // fills only while the caller runs the looper.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                // The position is copied, so later changes to the card's PointF do not alter the
                // entries already recorded.
                positions.add(new PointF(card.getPosition().x, card.getPosition().y));
                if (positions.size() < 200) {
                    Choreographer.getInstance().postFrameCallback(this);
                }
            }
        });
        return positions;
    }

    private PointF inside(Card card, float dx, float dy) {
        // This is an offset from the card's top-left corner. (width/2, 5) lands near the top edge,
        // and (width/2, width*2/3) lands lower on the card's face.
        return new PointF(card.getPosition().x + dx, card.getPosition().y + dy);
    }

    private PointF inside(CardAnchor anchor, float dx, float dy) {
        return new PointF(anchor.getPosition().x + dx, anchor.getPosition().y + dy);
    }

    private KlondikeCardGame klondike(int cardsPerDeal) {
        // The fixed seed makes the deal the same on every run.
        return new KlondikeCardGame(new Random(7), cardsPerDeal);
    }

    // Klondike anchors: 0 stock, 1 waste, 2-5 foundations, 6-12 tableau.

    @Test
    public void klondikeStockDealsCardsPerDealAndRedeals() {
        for (int perDeal : new int[]{1, 3}) {
            KlondikeCardGame game = klondike(perDeal);
            start("NEVER", game, new KlondikeCardGame.Manager());
            int deals = 0;
            // Each tap on the stock's top card deals perDeal cards to the waste.
            while (!cards(0).isEmpty()) {
                Card stockTop = top(0);
                tap(inside(stockTop, 5, 5));
                deals++;
                // the stock's top card is the first of the cards the deal turns over
                assertSame(stockTop, cards(1).get((deals - 1) * perDeal));
                assertFalse(top(1).isFaceDown());
            }
            // 24 is what the 28-card tableau leaves of a 52-card deck.
            assertEquals(24, cards(1).size());
            // an empty stock turns the waste back over
            tap(inside(anchors.get(0), 5, 5));
            assertEquals(24, cards(0).size());
            assertTrue(cards(1).isEmpty());
            for (Card card : cards(0)) {
                assertTrue(card.isFaceDown());
            }
        }
    }

    @Test
    public void klondikeDragMovesByTheRulesAndTurnsUpTheCardLeft() {
        KlondikeCardGame game = klondike(1);
        Card five = card(Rank.FIVE, Suit.CLUBS, true);
        Card queen = card(Rank.QUEEN, Suit.HEARTS, false);
        Card king = card(Rank.KING, Suit.SPADES, false);
        Card jack = card(Rank.JACK, Suit.DIAMONDS, false);
        // Pile 6 holds a face-down five under a red queen. Piles 7 and 8 hold a lone black king
        // and a red jack.
        deal(game, 6, new Card[]{five, queen}, 7, new Card[]{king}, 8, new Card[]{jack});
        start("NEVER", game, new KlondikeCardGame.Manager());
        float width = cardWidth(6, 7);

        // a red jack on a red queen is refused: the jack goes back
        PointF jackAt = new PointF(jack.getPosition().x, jack.getPosition().y);
        drag(inside(jack, width / 2, 5), inside(queen, width / 2, width * 2 / 3), 500);
        assertEquals(1, cards(8).size());
        // A refused drop puts the jack back exactly where it was.
        assertEquals(jackAt, jack.getPosition());

        drag(inside(queen, width / 2, 5), inside(king, width / 2, width * 2 / 3), 500);
        assertEquals(List.of(king, queen), cards(7));
        assertEquals(List.of(five), cards(6));
        // Moving the queen uncovers the five and turns it face up. Lifting ends with the move.
        assertFalse(five.isFaceDown());
        assertFalse(queen.isLifted());
        // The move and the turn-up together make a single history entry.
        assertEquals(1, game.getHistory().getActionCount());
    }

    @Test
    public void klondikeLongPressOnStockShowsCount() {
        start("NEVER", klondike(3), new KlondikeCardGame.Manager());
        longPress(inside(top(0), 5, 5));
        // The long press only reports the stock count and deals nothing.
        assertEquals("24 cards in the stock", ShadowToast.getTextOfLatestToast());
        assertEquals(24, cards(0).size());
    }

    @Test
    public void klondikeTapSpreadsRunAndTapOrBackClosesIt() {
        KlondikeCardGame game = klondike(1);
        Card nine = card(Rank.NINE, Suit.SPADES, false);
        Card eight = card(Rank.EIGHT, Suit.HEARTS, false);
        Card seven = card(Rank.SEVEN, Suit.CLUBS, false);
        // Pile 6 holds a face-down two under a nine-eight-seven run of alternating colours.
        deal(game, 6, new Card[]{card(Rank.TWO, Suit.CLUBS, true), nine, eight, seven});
        start("NEVER", game, new KlondikeCardGame.Manager());

        // A tap on the bottom card spreads the face-up run and lifts all three run cards. The
        // face-down two is not lifted.
        tap(inside(seven, 5, 5));
        assertTrue(view.isExposed());
        assertTrue(nine.isLifted() && eight.isLifted() && seven.isLifted());
        // A tap in the corner, away from the spread, closes it.
        tap(new PointF(1, 1));
        assertFalse(view.isExposed());
        assertFalse(seven.isLifted());

        tap(inside(seven, 5, 5));
        assertTrue(view.isExposed());
        // Back closes the spread instead of finishing the activity.
        activity.onBackPressed();
        assertFalse(view.isExposed());
        assertFalse(activity.isFinishing());
    }

    // FreeCell anchors: 0-3 free cells, 4-7 foundations, 8-15 tableau.

    @Test
    public void freeCellTakesOneCardAndRefusesTooLongRun() {
        FreeCellCardGame game = new FreeCellCardGame(new Random(3));
        Card ten = card(Rank.TEN, Suit.SPADES, false);
        Card nine = card(Rank.NINE, Suit.HEARTS, false);
        Card eight = card(Rank.EIGHT, Suit.CLUBS, false);
        Card jack = card(Rank.JACK, Suit.HEARTS, false);
        Card[] fillers = new Card[7];
        for (int i = 0; i < 7; i++) {
            fillers[i] = card(Rank.values()[i], Suit.DIAMONDS, false);
        }
        // Free cells 0-2 each hold a king, which leaves only cell 3 free. Every tableau pile holds
        // at least one card, so no empty pile adds capacity.
        deal(game, 0, new Card[]{card(Rank.KING, Suit.CLUBS, false)}, 1, new Card[]{card(Rank.KING, Suit.HEARTS, false)},
                2, new Card[]{card(Rank.KING, Suit.SPADES, false)},
                8, new Card[]{ten, nine, eight}, 9, new Card[]{jack}, 10, new Card[]{fillers[0]}, 11, new Card[]{fillers[1]},
                12, new Card[]{fillers[2]}, 13, new Card[]{fillers[3]}, 14, new Card[]{fillers[4]}, 15, new Card[]{fillers[5], fillers[6]});
        start("NEVER", game, new FreeCellCardGame.Manager());
        float width = cardWidth(8, 9);

        // one free cell left: a run of three is refused with the toast
        drag(inside(ten, width / 2, 5), inside(jack, width / 2, width * 2 / 3), 500);
        // With one free cell and no empty pile, the limit is two cards, so the three-card run
        // stays where it is.
        assertEquals("You can only move 2 cards at once.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, cards(8).size());
        assertEquals(1, cards(9).size());

        // the free cell takes the eight, but not a second card
        drag(inside(eight, width / 2, width * 2 / 3), inside(anchors.get(3), width / 2, width * 2 / 3), 500);
        assertEquals(List.of(eight), cards(3));
        // A filled free cell refuses a second card, so the nine stays on pile 8.
        drag(inside(nine, width / 2, width * 2 / 3), inside(anchors.get(3), width / 2, width * 2 / 3), 500);
        assertEquals(List.of(eight), cards(3));
        assertEquals(2, cards(8).size());

        // a run of two with no free cell left is refused too, a single card is not
        drag(inside(ten, width / 2, 5), inside(jack, width / 2, width * 2 / 3), 500);
        assertEquals("You can only move 1 card at once.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, cards(8).size());
    }

    // Forty Thieves anchors: 0 stock, 1-8 foundations, 9 waste, 10-19 tableau.

    @Test
    public void fortyThievesDealsOneCardAndLimitsRuns() {
        FortyThievesCardGame game = new FortyThievesCardGame(new Random(5));
        start("NEVER", game, new FortyThievesCardGame.Manager());
        // 64 is what the 40 dealt tableau cards leave of two 52-card decks.
        assertEquals(64, cards(0).size());
        Card stockTop = top(0);
        // The deal button with a null view turns the stock's top card face up onto the waste.
        activity.onDealButtonClick(null);
        idle();
        assertEquals(List.of(stockTop), cards(9));
        assertFalse(stockTop.isFaceDown());
        assertEquals(63, cards(0).size());

        Card queen = card(Rank.QUEEN, Suit.SPADES, false);
        Card jack = card(Rank.JACK, Suit.SPADES, false);
        Card king = card(Rank.KING, Suit.SPADES, false);
        // Layout pairs for piles 10-19: the queen-jack run on 10, the king on 11, and a two of
        // hearts on each of 12-19. deal() empties every other anchor, including the stock.
        Object[] layout = new Object[20];
        layout[0] = 10;
        layout[1] = new Card[]{queen, jack};
        layout[2] = 11;
        layout[3] = new Card[]{king};
        for (int pile = 12; pile < 20; pile++) {
            layout[2 * (pile - 10)] = pile;
            layout[2 * (pile - 10) + 1] = new Card[]{card(Rank.TWO, Suit.HEARTS, false)};
        }
        deal(game, layout);
        // deal() edited the lists after start, so setGame lays the cards out again.
        view.setGame(game);
        idle();
        float width = cardWidth(10, 11);
        drag(inside(queen, width / 2, 5), inside(king, width / 2, width * 2 / 3), 500);
        // With the stock empty and no pile free, only a single card may move, so the two-card run
        // onto the king is refused.
        assertEquals("You can only move 1 card at once.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(king), cards(11));
    }

    // Spider anchors: 0-9 tableau, 10 stock, 11 foundation.

    @Test
    public void spiderDealsOneCardOnEachPileButNotOntoAnEmptyOne() {
        for (int suits : new int[]{1, 2, 4}) {
            // The Random seed is the suit count, so each variant's deal can be repeated.
            SpiderCardGame game = new SpiderCardGame(new Random(suits), suits);
            start("NEVER", game, new SpiderCardGame.Manager());
            java.util.Set<Suit> seen = java.util.EnumSet.noneOf(Suit.class);
            for (CardAnchor anchor : anchors) {
                for (Object card : anchor.getCards()) {
                    seen.add(((Card) card).getSuit());
                }
            }
            // Counts the distinct suits over all anchors, which must equal the variant's suit
            // count.
            assertEquals(suits, seen.size());
            assertEquals(50, cards(10).size());
            List<Card> stock = new ArrayList<Card>(cards(10));
            // 50 is what the 54 dealt cards leave of two decks. A tap on the stock deals one
            // face-up card to each of the ten piles.
            tap(inside(top(10), 5, 5));
            assertEquals(40, cards(10).size());
            for (int pile = 0; pile < 10; pile++) {
                // Cards leave from the stock's top, so pile p receives the stock card at index
                // 49-p. Piles 0-3 held one card more than the others before the deal.
                assertSame(stock.get(49 - pile), top(pile));
                assertFalse(top(pile).isFaceDown());
                assertEquals(pile < 4 ? 7 : 6, cards(pile).size());
            }

            cards(3).clear();
            // The pile is emptied directly, so the anchor is told of the change before the view
            // decides whether a deal is allowed.
            anchors.get(3).onCardsChanged();
            assertFalse(view.canDeal());
            activity.onDealButtonClick(null);
            idle();
            // With a pile empty, the deal button does nothing and the stock keeps its 40 cards.
            assertEquals(40, cards(10).size());
        }
    }

    @Test
    public void spiderFinishedRunGoesToFoundation() {
        SpiderCardGame game = new SpiderCardGame(new Random(1), 1);
        Card[] run = new Card[12];
        for (int i = 0; i < 12; i++) {
            // Pile 0 holds a king-to-two run of spades, and the ace on pile 1 covers a face-down
            // four.
            run[i] = card(Rank.values()[12 - i], Suit.SPADES, false);
        }
        Card ace = card(Rank.ACE, Suit.SPADES, false);
        Card[] stock = new Card[10];
        for (int i = 0; i < 10; i++) {
            stock[i] = card(Rank.FIVE, Suit.SPADES, true);
        }
        deal(game, 0, run, 1, new Card[]{card(Rank.FOUR, Suit.SPADES, true), ace}, 2, new Card[]{card(Rank.NINE, Suit.SPADES, false)},
                3, new Card[]{card(Rank.NINE, Suit.SPADES, false)}, 4, new Card[]{card(Rank.NINE, Suit.SPADES, false)},
                5, new Card[]{card(Rank.NINE, Suit.SPADES, false)}, 6, new Card[]{card(Rank.NINE, Suit.SPADES, false)},
                7, new Card[]{card(Rank.NINE, Suit.SPADES, false)}, 8, new Card[]{card(Rank.NINE, Suit.SPADES, false)},
                9, new Card[]{card(Rank.NINE, Suit.SPADES, false)}, 10, stock);
        start("NEVER", game, new SpiderCardGame.Manager());
        float width = cardWidth(0, 1);
        // Dropping the ace onto the two completes king-to-ace, so all 13 cards leave pile 0 for
        // the foundation. The four left on pile 1 turns face up.
        drag(inside(ace, width / 2, 5), inside(top(0), width / 2, width * 2 / 3), 500);
        assertTrue(cards(0).isEmpty());
        assertEquals(13, cards(11).size());
        assertFalse(top(1).isFaceDown());
    }

    @Test
    public void autoMoveFollowsTheSetting() {
        // ALWAYS and a fling under FLING_ONLY carry the turned-up ace home; NEVER and a slow drag
        // under FLING_ONLY leave it.
        Object[][] cases = {{"ALWAYS", 500L, true}, {"FLING_ONLY", 500L, false}, {"FLING_ONLY", 20L, true}, {"NEVER", 20L, false}};
        for (Object[] c : cases) {
            KlondikeCardGame game = klondike(1);
            Card ace = card(Rank.ACE, Suit.SPADES, true);
            Card two = card(Rank.TWO, Suit.HEARTS, false);
            Card three = card(Rank.THREE, Suit.CLUBS, false);
            // The two covers a face-down ace. Moving the two onto the three on pile 12 turns the
            // ace up, which leaves it free to go home by auto-move.
            deal(game, 6, new Card[]{ace, two}, 12, new Card[]{three});
            start((String) c[0], game, new KlondikeCardGame.Manager());
            float width = cardWidth(6, 7);
            drag(inside(two, width / 2, 5), inside(three, width / 2, width * 2 / 3), (Long) c[1]);
            assertEquals(List.of(three, two), cards(12));
            // The case is named in the failure message. The ace is gone from pile 6 exactly when
            // the setting allowed an auto-move.
            assertEquals(c[0] + " " + c[1], c[2], cards(6).isEmpty());
        }
    }

    @Test
    public void dropFarFromEveryPileGoesToFoundationWithAutoMove() {
        for (String autoMove : new String[]{"ALWAYS", "NEVER"}) {
            KlondikeCardGame game = klondike(1);
            Card ace = card(Rank.ACE, Suit.HEARTS, false);
            deal(game, 6, new Card[]{ace});
            start(autoMove, game, new KlondikeCardGame.Manager());
            // Drops the ace near the view's bottom-right corner. Under ALWAYS it then goes to the
            // first foundation (anchor 2), and under NEVER it stays where it was.
            drag(inside(ace, 5, 5), new PointF(view.getWidth() - 2, view.getHeight() - 2), 500);
            assertEquals(autoMove, autoMove.equals("ALWAYS"), cards(2).contains(ace));
        }
    }

    @Test
    public void undoRedoDealButtonsFollowTheHistory() {
        KlondikeCardGame game = klondike(1);
        start("NEVER", game, new KlondikeCardGame.Manager());
        android.view.View undo = activity.findViewById(R.id.button_undo);
        android.view.View redo = activity.findViewById(R.id.button_redo);
        android.view.View dealButton = activity.findViewById(R.id.button_deal);
        assertFalse(undo.isEnabled());
        // A disabled bar button is drawn at a quarter opacity, and an enabled one at full opacity.
        assertEquals(0.25f, undo.getAlpha(), 0);
        assertFalse(redo.isEnabled());
        assertTrue(dealButton.isEnabled());

        // A one-card deal is a single history entry, so one undo empties the waste and enables
        // redo.
        dealButton.performClick();
        idle();
        assertEquals(1, cards(1).size());
        assertTrue(undo.isEnabled());
        assertEquals(1f, undo.getAlpha(), 0);
        assertFalse(redo.isEnabled());

        undo.performClick();
        idle();
        assertTrue(cards(1).isEmpty());
        assertEquals(24, cards(0).size());
        assertFalse(undo.isEnabled());
        assertTrue(redo.isEnabled());

        redo.performClick();
        idle();
        assertEquals(1, cards(1).size());
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
    }

    @Test
    public void winShowsMovesDimsBoardRecordsStatisticsAndReplays() {
        KlondikeCardGame game = klondike(1);
        Object[] layout = new Object[10];
        Card king = null;
        // Fills foundations 2-5 with whole face-up suits, except that the king of the last suit
        // (spades) is placed alone on pile 6.
        for (int f = 0; f < 4; f++) {
            List<Card> suit = Card.createSuit(Suit.values()[f]);
            for (Card card : suit) {
                card.setFaceDown(false);
            }
            if (f == 3) {
                king = suit.remove(12);
            }
            layout[2 * f] = 2 + f;
            layout[2 * f + 1] = suit.toArray(new Card[0]);
        }
        layout[8] = 6;
        layout[9] = new Card[]{king};
        deal(game, layout);
        start("NEVER", game, new KlondikeCardGame.Manager());
        float width = cardWidth(6, 7);

        long now = SystemClock.uptimeMillis();
        PointF from = inside(king, width / 2, 5);
        PointF to = inside(top(5), width / 2, width * 2 / 3);
        // The events are sent without idling, so the assertions below see the state right after
        // the winning drop.
        touch(MotionEvent.ACTION_DOWN, now, now, from.x, from.y);
        touch(MotionEvent.ACTION_MOVE, now, now + 100, to.x, to.y);
        touch(MotionEvent.ACTION_UP, now, now + 100, to.x, to.y);
        assertTrue(game.isWon());
        assertEquals("You won in 1 move!", ShadowToast.getTextOfLatestToast());
        // The win disables the view and records a one-card-deal Klondike win in the statistics.
        assertFalse(view.isEnabled());
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("statistics_klondike/1_gamesWon", 0));

        List<PointF> kingAtEachFrame = watch(king);
        idle();
        boolean replayed = false;
        for (PointF at : kingAtEachFrame) {
            // During the replay the king at some frame sits lower than its final place, which
            // shows the game was played back rather than left standing.
            replayed |= at.y > top(5).getPosition().y + 1;
        }
        assertTrue(replayed);
        assertEquals(13, cards(5).size());
        // The replay ends with the history at its last move, so nothing is left to redo.
        assertFalse(game.getHistory().canRedo());
        // a won board takes no touches
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, to.x, to.y, 0)));
    }

    @Test
    public void restartGoesBackToTheDeal() {
        KlondikeCardGame game = klondike(3);
        start("NEVER", game, new KlondikeCardGame.Manager());
        List<Card> stock = new ArrayList<Card>(cards(0));
        activity.findViewById(R.id.button_deal).performClick();
        activity.findViewById(R.id.button_deal).performClick();
        idle();
        activity.findViewById(R.id.button_menu).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        menu.getMenu().performIdentifierAction(R.id.action_restart_game, 0);
        idle();
        assertEquals(stock, cards(0));
        assertTrue(cards(1).isEmpty());
        // Restart undoes every move: the stock is back in its original order, and the undone deals
        // can be redone.
        assertTrue(game.getHistory().canRedo());
    }

    @Test
    public void cardMovesAnimateToTheirPlaces() {
        start("NEVER", klondike(1), new KlondikeCardGame.Manager());
        Card card = top(0);
        PointF from = new PointF(card.getPosition().x, card.getPosition().y);
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now, now, from.x + 5, from.y + 5);
        touch(MotionEvent.ACTION_UP, now, now + 50, from.x + 5, from.y + 5);
        // The move starts at once. The card is marked as animating but is still drawn at the
        // stock.
        assertTrue(card.isAnimating());
        assertEquals(from, card.getPosition());
        List<PointF> positions = watch(card);
        idle();
        assertFalse(card.isAnimating());
        PointF target = anchors.get(1).getPosition();
        // When the animation ends, the card sits exactly on the waste anchor's position.
        assertEquals(target, card.getPosition());
        // in between, the card went from the stock towards the waste, frame by frame
        float lastX = from.x;
        int between = 0;
        for (PointF at : positions) {
            // Each frame's x stays between the last frame's x and the target, so the card never
            // moves backwards or overshoots. More than three frames fall strictly between the
            // start and the end.
            assertTrue(at.x >= lastX && at.x <= target.x);
            between += at.x > from.x && at.x < target.x ? 1 : 0;
            lastX = at.x;
        }
        assertTrue(between > 3);
    }

    @Test
    public void cardAnimator2MovesCardThenRunsQueuedTask() throws Exception {
        start("NEVER", klondike(1), new KlondikeCardGame.Manager());
        // The animator is built on the test's view, separate from the one the view already uses.
        CardAnimator2 animator = new CardAnimator2(view, 1000);
        Card card = card(Rank.ACE, Suit.CLUBS, false);
        card.setPosition(new PointF(0, 0));
        final boolean[] ran = new boolean[1];
        animator.moveCard(card, new PointF(100, 50));
        // The queued task waits for the move, so when it runs, the card must already be at rest at
        // the target.
        animator.enqueue(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        assertTrue(card.isAnimating());
        // Sleeps real time and runs due looper tasks, for up to 200 rounds, until the queued task
        // has run.
        for (int i = 0; i < 200 && !ran[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ran[0]);
        assertFalse(card.isAnimating());
        assertEquals(new PointF(100, 50), card.getPosition());
    }
}
