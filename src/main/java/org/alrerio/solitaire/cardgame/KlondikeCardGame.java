/*
 * Implements Klondike solitaire: the constructor builds the stock, the waste, four foundations and
 * seven tableau piles, then deals a shuffled deck onto them. layout places every pile in view
 * pixels from the card size. After each action, performAction turns up any face-down card left on
 * top of a tableau pile and then updates the won state. deal moves cards from the stock to the
 * waste, or sends the whole waste back to the stock once the stock is empty. Manager builds games
 * from the cards-per-deal preference and keeps statistics under a separate key for each
 * cards-per-deal value.
 */
package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Pair;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.CardAnchor;
import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor;

public class KlondikeCardGame extends AbstractCardGame {

    private static final long serialVersionUID = 20130514L;

    /**
     * Holds every pile in the order stock, waste, foundations, tableau, and getAnchors returns
     * this list itself.
     */
    private final ArrayList<CardAnchor> anchors = new ArrayList<CardAnchor>();

    private final KlondikeCardGame.FoundationAnchor foundationAnchors[] = new KlondikeCardGame.FoundationAnchor[4];

    private final KlondikeCardGame.TableauAnchor[] tableauAnchors = new KlondikeCardGame.TableauAnchor[7];

    private final KlondikeCardGame.StockCardAnchor stockAnchor;
    private final KlondikeCardGame.WasteCardAnchor wasteAnchor;
    /**
     * Sets how many cards one deal moves from stock to waste. Manager compares it with the saved
     * preference and adds it to the statistics key.
     */
    final int cardsPerDeal;

    /**
     * Initial (random) dealing of cards in a new Klondike game.
     */
    public KlondikeCardGame(final Random random, final int cardsPerDeal) {
    	this.cardsPerDeal = cardsPerDeal;

        this.stockAnchor = new KlondikeCardGame.StockCardAnchor(this);
        this.anchors.add(this.stockAnchor);

        this.wasteAnchor = new KlondikeCardGame.WasteCardAnchor();
        this.wasteAnchor.setSplayDirection(SplayedCardAnchor.SplayDirection.RIGHT);
        this.anchors.add(this.wasteAnchor);

        for (int i = 0; i < this.foundationAnchors.length; ++i) {
	        this.foundationAnchors[i] = new KlondikeCardGame.FoundationAnchor();
	        this.anchors.add(this.foundationAnchors[i]);
        }

        for (int i = 0; i < this.tableauAnchors.length; ++i) {
	        this.tableauAnchors[i] = new KlondikeCardGame.TableauAnchor(this);
	        this.tableauAnchors[i].setSplayDirection(SplayedCardAnchor.SplayDirection.DOWN);
	        this.anchors.add(this.tableauAnchors[i]);
        }

        // Each tableau pile i takes the last i+1 cards of the shuffled deck, so the piles hold 1
        // to 7 cards and 28 cards in all. Whatever remains goes to the stock.
        ArrayList<Card> cards = Card.createDeck();
        Collections.shuffle(cards, random);
        for (int i = 0; i < this.tableauAnchors.length; ++i) {
        	List<Card> subList = cards.subList(cards.size() - (i+1), cards.size());
            // Only the last card of each slice is turned face up here.
            subList.get(subList.size()-1).setFaceDown(false);
            this.tableauAnchors[i].getCards().addAll(subList);
            // The subList is a view of the deck, so clearing it after addAll removes these cards
            // from the deck. The next pile and the stock then never receive them.
            subList.clear();
        }
        this.stockAnchor.getCards().addAll(cards);
    }

    @Override
    public float getWidthInCards() {
        return 8.333333f;
    }

    @Override
    public float getHeightInCards() {
        // This evaluates as 8.5f * 6 = 51.0, then / 10 = 5.1.
        return 8.5f * 6/10;
    }

    @Override
    public Iterable<CardAnchor> getAnchors() {
        return this.anchors;
    }

    @Override
    public void layout(final int viewWidth, final int viewHeight,
            final int cardWidth, final int cardHeight) {
        // Gaps between piles are one sixth of a card's width or height.
        final float cardWidthGapRatio = 1/6f;
        final float cardHeightGapRatio = 1/6f;
        final float horizontalPadding = cardWidth * cardWidthGapRatio;
        final float verticalPadding = cardHeight * cardHeightGapRatio;
        // Centres a row of seven cards and six gaps. For example, cardWidth 60 gives a gap of 10
        // and a row of 480, so a view 600 wide gives hStart 60.
        final float hStart = (viewWidth - (7 * cardWidth +
        		6 * horizontalPadding))/2;
        RectF bounds;
        float x;
        float y;

        final RectF cardBounds = new RectF(0, 0, cardWidth, cardHeight);
        bounds = new RectF(cardBounds);
        x = hStart;
        y = verticalPadding;
        bounds.offsetTo(x, y);
        this.stockAnchor.setBounds(bounds);

        // The waste is two cards plus one gap wide, so its rightward splay stays within columns 1
        // and 2.
        bounds = new RectF(0, 0, cardWidth * 2 +
        		1 * cardWidth * cardWidthGapRatio, cardHeight);
        x += cardWidth + cardWidth * cardWidthGapRatio;
        y = verticalPadding;
        bounds.offsetTo(x, y);
        this.wasteAnchor.setBounds(bounds);

        bounds = new RectF(cardBounds);
        // Starting from the waste column, this skips two column steps so the foundations sit in
        // columns 3 to 6. They line up with the tableau because both use the same step.
        x += 2 * (cardWidth +
        		cardWidth * cardWidthGapRatio);
        bounds.offsetTo(x, y);
        for (KlondikeCardGame.FoundationAnchor anchor : this.foundationAnchors) {
        	anchor.setBounds(bounds);
        	// A fresh RectF is made before offsetting, so the rectangle already handed to a pile
        	// is not moved afterwards.
        	bounds = new RectF(bounds);
            bounds.offset(cardWidth + cardWidth * cardWidthGapRatio, 0);
        }

        // Tableau piles take the rest of the view height below the top row and three gaps. For
        // example, cardHeight 90 gives a gap of 15, so y is 90 + 30 = 120 and the height is
        // viewHeight - 135.
        bounds = new RectF(0, 0, cardWidth, viewHeight -
        		3 * (cardHeight * cardHeightGapRatio) - 1 * cardHeight);
        x = hStart;
        y = 1 * cardHeight + 2 * (cardHeight * cardHeightGapRatio);
        bounds.offsetTo(x, y);
        for (KlondikeCardGame.TableauAnchor anchor : this.tableauAnchors) {
        	anchor.setBounds(bounds);
        	bounds = new RectF(bounds);
            bounds.offset(cardWidth + cardWidth * cardWidthGapRatio, 0);
        }
    }

    @Override
    public void performAction(final CardGame.ActionRecord.Action action) {
    	// The flips below run after the superclass has applied the action, so they see the piles
    	// in their new state.
    	super.performAction(action);

        // Turn up any hidden card left on top of a tableau pile.
        for (KlondikeCardGame.TableauAnchor anchor : this.tableauAnchors) {
            final ArrayList<Card> cards = anchor.getCards();
            final int size = cards.size();
            if (size > 0) {
                Card card = cards.get(size-1);
                if (card.isFaceDown()) {
                    // The flip is merged into the last recorded action instead of being recorded
                    // as an action of its own.
                    this.getActionRecord().mergeLast(new CardAnchor.ToggleHiddenCardsAction(
                    		anchor, size-1, 1));
                }
            }
        }

        // The won check runs after the flips, so it sees the final state of every pile.
        this.updateWon();
    }

	@Override
	public boolean canDeal() {
		// Dealing is always offered. deal itself does nothing when both the stock and the waste
		// are empty.
		return true;
	}

	@Override
    public boolean deal() {
        // This is the waste size before the deal. It is the index where dealt cards are inserted,
        // and it is also the count moved back during a recycle.
        final int oldWasteSize = this.wasteAnchor.getCards().size();
        if (!this.stockAnchor.isEmpty()) {
            final int stockSize = this.stockAnchor.getCards().size();
            // Takes at most the cards still in the stock. For example, a stock of 24 with 3 per
            // deal moves indices 21 to 23, while a stock of 2 moves both cards.
            final int drawInc = Math.min(this.cardsPerDeal, stockSize);
            // In one recorded action, this stores the old waste size as the stacked count, moves
            // the top cards to the end of the waste, and turns them face up.
            this.performAction(new AbstractCardGame.ActionRecord.MultiAction(
            		new SplayedCardAnchor.SetStackedCountAction(this.wasteAnchor, oldWasteSize),
            		new CardAnchor.MoveCardsAction(this.stockAnchor,
            				stockSize - drawInc, this.wasteAnchor, oldWasteSize, drawInc, true),
                    new CardAnchor.ToggleHiddenCardsAction(
                    		this.wasteAnchor, oldWasteSize, drawInc)));
        } else if (!this.wasteAnchor.isEmpty()) {
            // When the stock is empty, the whole waste goes back to the start of the stock with
            // its cards toggled, and the stacked count is reset to 0.
            this.performAction(new AbstractCardGame.ActionRecord.MultiAction(
            		new SplayedCardAnchor.SetStackedCountAction(this.wasteAnchor, 0),
                    new CardAnchor.MoveCardsAction(this.wasteAnchor, 0,
                            this.stockAnchor, 0, oldWasteSize, true),
                    new CardAnchor.ToggleHiddenCardsAction(
                    		this.stockAnchor, 0, oldWasteSize)));
        }
        // The result says whether any cards are left to deal or recycle after this call.
        return !this.stockAnchor.isEmpty() || !this.wasteAnchor.isEmpty();
    }

    @Override
    public boolean checkWon() {
        // The game counts as won only when every foundation holds exactly 13 cards. The loop stops
        // at the first foundation that does not.
        boolean won = true;
        for (CardAnchor anchor : this.foundationAnchors) {
            ArrayList<Card> cards = anchor.getCards();
            if (cards.size() != 13) {
                won = false;
                break;
            }
        }
        return won;
    }

    /**
     * Find a move action that can move a card from the passed anchor.
     */
    private CardGame.ActionRecord.Action findMoveAction(final CardAnchor fromAnchor) {
        // The result is null for an empty pile or when no foundation accepts the top card.
        CardGame.ActionRecord.Action rval = null;
        final ArrayList<Card> fromCards = fromAnchor.getCards();
        final int fromSize = fromCards.size();
        if (fromSize > 0) {
            // Only the top card of the pile is tried, and findFoundationTarget searches only the
            // foundations.
            final List<Card> sequence =
                    fromCards.subList(fromSize - 1, fromSize);
            final Pair<CardAnchor, Integer> pair = findFoundationTarget(sequence);
            if (pair != null) {
                rval = new CardAnchor.MoveCardsAction(
                        fromAnchor, fromSize - 1,
                        pair.first, pair.second, 1, false);
            }
        }
        return rval;
    }

	@Override
    public CardGame.ActionRecord.Action getHint() {
        CardGame.ActionRecord.Action rval;
        // The pile named by getLastAnchor is tried first. If it gives no move, the tableau piles
        // are tried in comparator order. The waste is tried only when it is that pile.
        final CardAnchor lastAnchor = getLastAnchor();
        if (lastAnchor != null && null != (rval = findMoveAction(lastAnchor))) {
            return rval;
        } else {
            // The piles are sorted in a copy, so the fixed array order used by layout and
            // performAction stays unchanged.
            final ArrayList<KlondikeCardGame.TableauAnchor> copy = new ArrayList<KlondikeCardGame.TableauAnchor>();
            copy.addAll(Arrays.asList(this.tableauAnchors));
            Collections.sort(copy, new KlondikeAnchorComparator(this));
            for (KlondikeCardGame.TableauAnchor anchor : copy) {
                if (null != (rval = findMoveAction(anchor))) {
                    return rval;
                }
            }
        }
        return null;
    }

	@Override
    public Pair<CardAnchor, Integer> findFoundationTarget(final List<Card> cards) {
        // Returns the first foundation, in array order, whose findInsertIndex accepts the cards,
        // paired with that index. It returns null when none accepts.
        Pair<CardAnchor, Integer> rval = null;
        for (KlondikeCardGame.FoundationAnchor anchor : this.foundationAnchors) {
	        final ArrayList<Card> targetCards = anchor.getCards();
	        // An empty foundation passes null as its top card.
	        final Card targetCard = targetCards.size() > 0 ? targetCards.get(targetCards.size() - 1) : null;
	        final Integer insertIndex = anchor.findInsertIndex(targetCard, cards);
	        if (insertIndex != null) {
	        	rval = Pair.create(anchor, insertIndex);
	        	break;
	        }
        }
        return rval;
    }

	@Override
	public CharSequence getHelpText(Resources resources) {
        return Html.fromHtml(resources.getString(R.string.dialog_message_help_klondike));
	}

    /**
     * A foundation builds up in one suit with aces low, and only its top card can be dragged.
     */
    static class FoundationAnchor extends SequenceCardAnchor {
        private static final long serialVersionUID = 20130514L;

        public FoundationAnchor() {
            super(new SequenceCardAnchor.SameSuitIncreasingSequenceDecider(
                    SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
        }

        @Override
        public Pair<Integer, Integer> getDragRange(Card card) {
            // The result is (index of the top card, count 1). For example, a five-card pile gives
            // (4, 1) for its top card and null for any other card.
            Pair<Integer, Integer> rval = null;
            int cutoff = this.stack.size();
            if (cutoff > 0) {
                if (card == this.stack.get(cutoff-1)) {
                    rval = Pair.create(cutoff-1, 1);
                }
            }
            return rval;
        }
    }

	public static class Manager extends AbstractCardGame.Manager {

	    private static final long serialVersionUID = 20130514L;

	    @Override
		public CardGame createGame(Context context, final Random rnd) {
	        // The cards-per-deal preference is stored as a string. Integer.valueOf throws
	        // NumberFormatException if the string is not numeric.
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        final int cardsPerDeal = Integer.valueOf(
	                prefs.getString(context.getString(R.string.pref_key_klondike_cards_per_deal),
	                        context.getString(R.string.pref_default_klondike_cards_per_deal)));
	        return new KlondikeCardGame(rnd, cardsPerDeal);
	    }
	
	    @Override
	    public boolean hasSettingsChanged(Context context, final CardGame game) {
	        // Only Klondike games are accepted. Any other game type throws
	        // IllegalArgumentException.
	        if (!(game instanceof KlondikeCardGame)) {
	            throw new IllegalArgumentException();
	        }
	        final KlondikeCardGame klondikeGame = (KlondikeCardGame) game;
	
	        // Check whether the cards per deal preference has changed.
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        final int cardsPerDeal = Integer.valueOf(
	                prefs.getString(context.getString(R.string.pref_key_klondike_cards_per_deal),
	                        context.getString(R.string.pref_default_klondike_cards_per_deal)));
	        // A change means the running game was dealt with a different cards-per-deal value than
	        // the current preference.
	        if (cardsPerDeal != klondikeGame.cardsPerDeal) {
	            return true;
	        }
	
	        return false;
	    }
	
		@Override
		public void recordStatistics(Context context, CardGame game) {
	        if (!(game instanceof KlondikeCardGame)) {
	            throw new IllegalArgumentException();
	        }
	        final KlondikeCardGame klondikeGame = (KlondikeCardGame) game;
	
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// This key must match the ones built from the list values in getAllStatistics and
			// resetStatistics. Otherwise saved statistics are neither shown nor cleared.
			saveStatistics(prefs, game, "statistics_klondike" +
					"/" + klondikeGame.cardsPerDeal);
		}

		@Override
	    public String getTitle(final Context context) {
        	return context.getString(R.string.action_klondike);
		}

		@Override
		public Map getAllStatistics(final Context context) {
			final Resources resources = context.getResources();
			// Titles and values are paired by index, so both resource arrays must list the same
			// options in the same order.
			final String titles[] =
					resources.getStringArray(R.array.pref_klondike_cards_per_deal_list_titles);
			final String values[] =
					resources.getStringArray(R.array.pref_klondike_cards_per_deal_list_values);
			// The LinkedHashMap keeps the resource list order, so statistics come back in the same
			// order as the preference options.
			final LinkedHashMap<String, Object> eligibleGames =
					new LinkedHashMap<String, Object>();
			for (int i = 0; i < titles.length; ++i) {
				// This builds the same key that recordStatistics uses for the matching
				// cards-per-deal value.
				final String section_key = "statistics_klondike" + "/" + values[i];
				eligibleGames.put(titles[i], getStatistics(context, section_key));
			}
			return eligibleGames;
		}
	
		@Override
		public void resetStatistics(Context context) {
	        final String values[] =
	                context.getResources().getStringArray(
	                		R.array.pref_klondike_cards_per_deal_list_values);
	        for (int i = 0; i < values.length; ++i) {
	            // Clears the statistics for every listed cards-per-deal value, including values
	            // never played.
	            clearStatistics(context, "statistics_klondike" + "/" + values[i]);
	        }
		}

	}

    /** A pile that can be used for drawing and re-drawing cards. */
    static class StockCardAnchor extends SplayedCardAnchor {
        private static final long serialVersionUID = 20130514L;

        /**
         * Kept so that clicks can call deal and the long-click toast can reach the view's Context.
         */
        final KlondikeCardGame game;

        StockCardAnchor(final KlondikeCardGame game) {
            this.game = game;
        }

        @Override
        public Pair<Integer, Integer> getDragRange(Card card) {
            // Returning null means no card in the stock can be dragged.
            return null;
        }

        @Override
        public int[] getRunLengths() {
            return null;
        }

        @Override
        public Integer findInsertIndex(final Card card, final List<Card> cards) {
            // Returning null rejects every drop onto the stock.
            return null;
        }

        @Override
        public boolean onClick(Card card) {
            // A click on the stock deals. The result is whether the stock or the waste still holds
            // cards.
            return this.game.deal();
        }

        @Override
        public boolean onLongClick(Card card) {
            // A long click shows the stock count in a toast, and nothing needs a new layout.
            int numCards = this.stack.size();
            Context context = this.game.getView().getContext();
            Toast.makeText(context, context.getResources().getQuantityString(
                    R.plurals.toast_n_cards_in_stock, numCards, numCards), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /** One of the seven tableau piles. */
    static class TableauAnchor extends SequenceCardAnchor {
        private static final long serialVersionUID = 20130514L;

        final KlondikeCardGame game;

        public TableauAnchor(KlondikeCardGame game) {
            super(new SequenceCardAnchor.AlternatingColorSuitDecreasingSequenceDecider(
                    SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
            this.game = game;
        }

        @Override
        public boolean onClick(Card card) {
            // A click asks the view to expose this pile and always returns true.
            this.game.getView().expose(this);
            return true;
        }
    }

    /** A stack that can be used to organize the waste cards. */
    static class WasteCardAnchor extends SplayedCardAnchor {
        private static final long serialVersionUID = 20130514L;

        @Override
        public Pair<Integer, Integer> getDragRange(Card card) {
            // As in FoundationAnchor, only the top card gives a range, (size - 1, 1), and any
            // other card gives null.
            Pair<Integer, Integer> rval = null;
            int cutoff = this.stack.size();
            if (cutoff > 0) {
                if (card == this.stack.get(cutoff-1)) {
                    rval = Pair.create(cutoff-1, 1);
                }
            }
            return rval;
        }

        @Override
        public int[] getRunLengths() {
            return null;
        }

        @Override
        public Integer findInsertIndex(final Card card, final List<Card> cards) {
            // Returning null rejects every drop onto the waste.
            return null;
        }
    }
}
