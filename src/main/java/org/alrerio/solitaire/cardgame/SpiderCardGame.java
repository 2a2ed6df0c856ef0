/*
 * Implements Spider solitaire with ten tableau piles, a stock and one foundation that collects
 * completed runs. The constructor builds a deck of one, two or four suits, shuffles it with the
 * given Random, deals the tableau and leaves the rest in the stock; layout then places the anchors
 * for a given screen size. Every move, including each ten-card deal started by clicking the stock,
 * goes through performAction, which records it, turns up newly exposed tableau tops, schedules a
 * settle and checks for a win. getHint and findFoundationTarget both rely on the foundation's
 * findInsertIndex to recognise a complete thirteen-card run. The nested Manager creates games from
 * the suit-count preference and keeps statistics separately for each suit count.
 */
package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.alrerio.solitaire.Card;
import org.alrerio.solitaire.Card.Suit;
import org.alrerio.solitaire.CardAnchor;
import org.alrerio.solitaire.CardAnchor.MoveCardsAction;
import org.alrerio.solitaire.CardAnchor.ToggleHiddenCardsAction;
import org.alrerio.solitaire.CardAnimator;
import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.CardGame.ActionRecord.Action;
import org.alrerio.solitaire.CardTheme;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.cardanchor.AbstractCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor.AceLowCardRankComparator;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor.AnySuitDecreasingSequenceDecider;
import org.alrerio.solitaire.cardanchor.SequenceCardAnchor.SameSuitDecreasingSequenceDecider;
import org.alrerio.solitaire.cardanchor.SplayedCardAnchor.SplayDirection;
import org.alrerio.solitaire.cardgame.AbstractCardGame.ActionRecord.MultiAction;

public class SpiderCardGame extends AbstractCardGame {

	private static final long serialVersionUID = 20130514L;

	private final SpiderCardGame.TableauAnchor[] tableauAnchors;
	private final StockCardAnchor stockAnchor;
	private final FoundationAnchor foundationAnchor;
	/**
	 * Holds the ten tableau piles in order, then the stock, then the foundation; getAnchors hands
	 * out this list directly.
	 */
	private final ArrayList anchors;
	/**
	 * Read by the Manager to detect a changed suit preference and to build the statistics key.
	 */
	final int suits;

	/**
	 * Throws IllegalArgumentException for any suit count other than 1, 2 or 4.
	 */
	public SpiderCardGame(Random rng, int suits) {
		this.tableauAnchors = new SpiderCardGame.TableauAnchor[10];
		this.anchors = new ArrayList();
		this.suits = suits;

		for (int i = 0; i < tableauAnchors.length; i++) {
			tableauAnchors[i] = new SpiderCardGame.TableauAnchor(this);
			tableauAnchors[i].setSplayDirection(SplayDirection.DOWN);
			anchors.add(tableauAnchors[i]);
		}

		stockAnchor = new StockCardAnchor(this);
		anchors.add(stockAnchor);

		foundationAnchor = new FoundationAnchor();
		anchors.add(foundationAnchor);

		ArrayList cards = new ArrayList(104);

		// checkWon expects 104 cards on the foundation, so each suit option has to yield that many
		// cards.
		switch (suits) {
		case 1:
			for (int i = 0; i < 8; i++) {
				cards.addAll(Card.createSuit(Suit.SPADES));
			}
			break;
		case 2:
			for (int i = 0; i < 4; i++) {
				cards.addAll(Card.createSuit(Suit.SPADES));
			}
			for (int i = 0; i < 4; i++) {
				cards.addAll(Card.createSuit(Suit.HEARTS));
			}
			break;
		case 4:
			for (int i = 0; i < 2; i++) {
				cards.addAll(Card.createDeck());
			}
			break;
		default:
			throw new IllegalArgumentException("suits must be 1, 2, or 4");
		}
		Collections.shuffle(cards, rng);

		// The first four piles get six cards, the rest five; only the top card is revealed.
		for (int i = 0; i < tableauAnchors.length; i++) {
			int numCards = i < 4 ? 6 : 5;
			// Cards are taken from the end of the shuffled list; piles 0 to 3 take six and piles 4
			// to 9 take five, 54 cards in all.
			List tableauCards = cards.subList(cards.size() - numCards, cards.size());
			((Card)tableauCards.get(numCards - 1)).setFaceDown(false);
			// The cards are copied into the pile before the clear, because clearing the sublist
			// view removes them from the backing list as well.
			tableauAnchors[i].getCards().addAll(tableauCards);
			tableauCards.clear();
		}
		// With 104 cards, 50 remain here: five deals of ten.
		stockAnchor.getCards().addAll(cards);
	}

	/**
	 * Ten card widths plus eleven gaps of a sixth of a card, matching the spacing that layout
	 * uses.
	 */
	@Override
	public float getWidthInCards() {
		return 11.833333f;
	}

	@Override
	public float getHeightInCards() {
		return 5.1f;
	}

	@Override
	public Iterable getAnchors() {
		return anchors;
	}

	@Override
	public void layout(int width, int height, int cardWidth, int cardHeight) {
		final float xSpacingBetweenCards = cardWidth / 6.0f;
		final float ySpacingBetweenCards = cardHeight / 6.0f;
		// Centres a row of ten cards and nine gaps; for width 1000 and cardWidth 60 the gap is 10,
		// the row 690 and the padding 155.
		final float leftPadding = (width - (cardWidth * 10.0f + xSpacingBetweenCards * 9.0f)) / 2.0f;
		RectF cardRect = new RectF(0, 0, cardWidth, cardHeight);

		// Leaves room below the piles for the stock and foundation row: one card height plus three
		// gaps are subtracted.
		RectF tableauGroupRect = new RectF(0, 0, cardWidth, height - (ySpacingBetweenCards * 3.0f) - cardHeight * 1.0f);
		tableauGroupRect.offsetTo(leftPadding, ySpacingBetweenCards);
		for (SpiderCardGame.TableauAnchor anchor : tableauAnchors) {
			anchor.setBounds(tableauGroupRect);
			// The next pile gets a new copy, so the rectangle just passed to setBounds is not
			// shifted afterwards.
			tableauGroupRect = new RectF(tableauGroupRect);
			tableauGroupRect.offset(cardWidth + xSpacingBetweenCards, 0);
		}

		// The stock sits under the first column, one gap above the bottom edge.
		PointF stockPos = new PointF(leftPadding, height - ySpacingBetweenCards * 1.0f - cardHeight * 1.0f);
		stockAnchor.setPosition(stockPos);

		RectF foundationRect = new RectF(cardRect);
		// Right edge lands at width - leftPadding + 1, one pixel past the last tableau column's
		// right edge, level with the stock.
		foundationRect.offsetTo(width - leftPadding - cardWidth * 1.0f + 1.0f, height - ySpacingBetweenCards * 1.0f - cardHeight * 1.0f);
		foundationAnchor.setBounds(foundationRect);
	}

	@Override
	public void performAction(Action action) {
		if (action instanceof MoveCardsAction) {
			MoveCardsAction moveAction = (MoveCardsAction)action;
			// A forward move onto the foundation is rebuilt with reverse set, matching the form
			// getHint produces.
			if (moveAction.destinationAnchor == foundationAnchor && !moveAction.reverse) {
				action = new MoveCardsAction(moveAction.sourceAnchor, moveAction.sourceIndex, moveAction.destinationAnchor, moveAction.destinationIndex, moveAction.count, true);
			}
		}
		super.performAction(action);
		// Reveal any hidden card left on top of a tableau pile.
		for (SpiderCardGame.TableauAnchor anchor : tableauAnchors) {
			ArrayList tableauCards = anchor.getCards();
			int cardsCount = tableauCards.size();
			if (cardsCount > 0 && ((Card)tableauCards.get(cardsCount - 1)).isFaceDown()) {
				// The flip is merged into the last recorded action instead of being logged as a
				// step of its own.
				getActionRecord().mergeLast(new ToggleHiddenCardsAction(anchor, cardsCount - 1, 1));
			}
		}
		getView().scheduleSettle();
		// The auto-move that carries a finished run to the foundation is queued before the win check.
		updateWon();
	}

	/*
	 * Dealing is only possible while the stock has cards and no tableau pile is empty.
	 */
	@Override
	public boolean canDeal() {
		if (!stockAnchor.isEmpty()) {
			for (SpiderCardGame.TableauAnchor anchor : tableauAnchors) {
				if (anchor.isEmpty()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/*
	 * Deals one card from the stock onto each tableau pile.
	 */
	@Override
	public boolean deal() {
		if (canDeal()) {
			// Source indices are all counted from the original stock size and descend: with 50
			// cards, pile 0 takes index 49 and pile 9 index 40.
			final int available = stockAnchor.getCards().size();
			ArrayList actions = new ArrayList();
			for (int i = 0; i < tableauAnchors.length; i++) {
				SpiderCardGame.TableauAnchor anchor = tableauAnchors[i];
				final int anchorSize = anchor.getCards().size();
				actions.add(new MoveCardsAction(stockAnchor, available - 1 - i, anchor, anchorSize, 1, false));
			}
			// All ten moves are wrapped in one MultiAction, so performAction records them together
			// and runs the reveal pass once.
			performAction(new MultiAction((Action[])actions.toArray(new Action[actions.size()])));
			return true;
		}
		return false;
	}

	@Override
	public boolean checkWon() {
		// Only whole runs reach the foundation, so 104 cards there means every run is done.
		return foundationAnchor.getCards().size() == 104;
	}

	/**
	 * Only the top thirteen cards of each pile are tested, scanning piles from left to right;
	 * piles shorter than that are skipped, and null means no run is ready.
	 */
	@Override
	public Action getHint() {
		for (TableauAnchor anchor : tableauAnchors) {
			ArrayList cards = anchor.getCards();
			int size = cards.size();
			if (size >= 13) {
				int index = size - 13;
				List cardsSubList = cards.subList(index, size);
				Pair target = findFoundationTarget(cardsSubList);
				if (target != null) {
					return new MoveCardsAction(anchor, index, (CardAnchor)target.first, (Integer)target.second, 13, true);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the foundation and the insert index it reports, or null when the foundation rejects
	 * the cards.
	 */
	@Override
	public Pair findFoundationTarget(List cards) {
		// No single card is passed; the foundation judges the whole list.
		Integer index = foundationAnchor.findInsertIndex(null, cards);
		if (index != null) {
			return new Pair(foundationAnchor, index);
		}
		return null;
	}

	@Override
	public CharSequence getHelpText(Resources resources) {
		String text = resources.getString(R.string.dialog_message_help_spider);
		return Html.fromHtml(text);
	}

	/**
	 * Tableau pile built on two ace-low decreasing-sequence deciders, one requiring the same suit
	 * and one allowing any suit.
	 */
	static class TableauAnchor extends SequenceCardAnchor {

		private static final long serialVersionUID = 20130514L;
		final SpiderCardGame game;

		public TableauAnchor(SpiderCardGame game) {
			super(new SameSuitDecreasingSequenceDecider(AceLowCardRankComparator.getInstance(), false),
					new AnySuitDecreasingSequenceDecider(AceLowCardRankComparator.getInstance(), false));
			this.game = game;
		}

		@Override
		public boolean onClick(Card card) {
			// A click only spreads this pile's run in the view.
			game.getView().expose(this);
			return true;
		}

	}

	/**
	 * Stock pile that deals when clicked and accepts neither drags nor drops.
	 */
	static class StockCardAnchor extends AbstractCardAnchor {

		private static final long serialVersionUID = 20130514L;
		final SpiderCardGame game;

		StockCardAnchor(SpiderCardGame game) {
			this.game = game;
		}

		@Override
		public boolean onClick(Card card) {
			// A click on the stock triggers a deal; the result is whether it dealt.
			return game.deal();
		}

		/*
		 * Lays the stock out in groups of ten, one group per remaining deal.
		 */
		@Override
		public void place(CardAnimator animator, CardTheme theme, float width, float height) {
			float x = position.x;
			float y = position.y;

			final int size = stack.size();
			for (int i = 0; i < size; i++) {
				Card card = stack.get(i);
				// Lifted cards are left where they are; a card with no position is placed at once,
				// and one elsewhere is animated to its spot.
				if (!card.isLifted()) {
					PointF cardPos = card.getPosition();
					if (cardPos == null) {
						card.setPosition(new PointF(x, y));
					} else if (!cardPos.equals(x, y)) {
						animator.moveCard(card, new PointF(x, y));
					}
				}
				// After every tenth card the position moves right by one spacing, so 50 cards form
				// five stacks.
				x = i % 10 == 9 ? x + theme.getSpacingX(true) : x;
			}

			// Marks the placement as up to date.
			layoutDirty = false;
		}

		/**
		 * Null for every query here and below: the stock offers no runs, drag range or insert
		 * position.
		 */
		@Override
		public int[] getRunLengths() {
			return null;
		}

		@Override
		public Pair getDragRange(Card card) {
			return null;
		}

		@Override
		public Integer findInsertIndex(Card card, List cards) {
			return null;
		}
	}

	/**
	 * Single foundation pile holding completed runs, checked with an ace-low same-suit decreasing
	 * decider.
	 */
	static class FoundationAnchor extends SequenceCardAnchor {

		private static final long serialVersionUID = 20130706L;

		public FoundationAnchor() {
			super(new SameSuitDecreasingSequenceDecider(new AceLowCardRankComparator(), true));
		}

		/*
		 * Each completed run of thirteen cards is shown as its own pile, shifted to the left.
		 */
		@Override
		public void place(CardAnimator animator, CardTheme theme, float width, float height) {
			final float basex = position.x;
			final float y = position.y;

			// Starts far enough left that the last full run ends at the anchor position: 39 cards
			// give three runs at -2, -1 and 0 spacings.
			float x = basex - theme.getSpacingX(false) * (stack.size() / 13 - 1);

			final int size = stack.size();
			for (int i = 0; i < size; i++) {
				Card card = stack.get(i);
				if (!card.isLifted()) {
					PointF cardPos = card.getPosition();
					if (cardPos == null) {
						card.setPosition(new PointF(x, y));
					} else if (!cardPos.equals(x, y)) {
						animator.moveCard(card, new PointF(x, y));
					}
				}
				// Moves right one spacing after each thirteenth card, so each run of thirteen
				// shares one spot.
				x = i % 13 == 12 ? x + theme.getSpacingX(false) : x;
			}

			layoutDirty = false;
		}

		@Override
		public int[] getRunLengths() {
			return null;
		}

		@Override
		public Pair getDragRange(Card card) {
			return null;
		}

		/*
		 * Only a full, face-up, same-suit run of thirteen cards can be moved here.
		 */
		@Override
		public Integer findInsertIndex(Card card, List cards) {
			// The card argument is ignored. Exactly thirteen cards are required; the first is
			// checked against a null predecessor, and each later one against the card before it.
			Integer out = null;
			if (cards.size() == 13) {
				// An accepted run goes on top of everything already collected.
				out = stack.size();
				Card previous = null;
				for (Card current : (List<Card>)cards) {
					if (!current.isFaceDown()) {
						if (dropCardSequenceDecider.isValidSequence(previous, current)) {
							previous = current;
							continue;
						}
					}
					// A face-down card or a broken sequence rejects the whole list.
					out = null;
					break;
				}
			}
			return out;
		}

	}

	/**
	 * Creates Spider games and handles per-suit-count settings and statistics.
	 */
	public static class Manager extends AbstractCardGame.Manager {

		private static final long serialVersionUID = 20130514L;

		public Manager() {
		}

		@Override
		public CardGame createGame(Context context, Random rng) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference is stored as a string; a non-numeric value makes Integer.valueOf
			// throw, and a number other than 1, 2 or 4 makes the constructor throw.
			int suits = Integer.valueOf(prefs.getString(context.getString(R.string.pref_key_spider_number_of_suits), context.getString(R.string.pref_default_spider_number_of_suits)));
			return new SpiderCardGame(rng, suits);
		}

		@Override
		public boolean hasSettingsChanged(Context context, CardGame game) {
			if (!(game instanceof SpiderCardGame)) {
				throw new IllegalArgumentException();
			}
			SpiderCardGame spiderGame = (SpiderCardGame)game;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			int suits = Integer.valueOf(prefs.getString(context.getString(R.string.pref_key_spider_number_of_suits), context.getString(R.string.pref_default_spider_number_of_suits)));
			// True when the stored suit count differs from the one the game was built with.
			return suits != spiderGame.suits;
		}

		@Override
		public void recordStatistics(Context context, CardGame game) {
			if (!(game instanceof SpiderCardGame)) {
				throw new IllegalArgumentException();
			}
			SpiderCardGame spiderGame = (SpiderCardGame)game;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A two-suit game produces the key statistics_spider/2, the same key getAllStatistics
			// builds from the resource value 2.
			String key = "statistics_spider/" + spiderGame.suits;
			saveStatistics(prefs, game, key);
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(R.string.action_spider);
		}

		@Override
		public Map getAllStatistics(Context context) {
			Resources resources = context.getResources();
			// Titles and values are paired by position; the loop walks the titles array and reads
			// values at the same index.
			String[] titles = resources.getStringArray(R.array.pref_spider_number_of_suits_list_titles);
			String[] values = resources.getStringArray(R.array.pref_spider_number_of_suits_list_values);
			// LinkedHashMap keeps the entries in resource order.
			LinkedHashMap map = new LinkedHashMap();
			for (int i = 0; i < titles.length; i++) {
				String key = "statistics_spider/" + values[i];
				map.put(titles[i], getStatistics(context, key));
			}
			return map;
		}

		@Override
		public void resetStatistics(Context context) {
			Resources resources = context.getResources();
			String[] values = resources.getStringArray(R.array.pref_spider_number_of_suits_list_values);
			// Clears the statistics of every suit count listed in the resources.
			for (int i = 0; i < values.length; i++) {
				String key = "statistics_spider/" + values[i];
				clearStatistics(context, key);
			}
		}

	}

}
