/*
 * Runs a FreeCell deal: the constructor creates four free cells, four foundations and eight
 * tableau piles, records them in one anchor list, and deals a shuffled deck face up onto the
 * tableau. layout places the three rows of anchors for a given screen size. Each move passes
 * through performAction, which copies the current pile sizes and lets checkMoveLimits apply each
 * step of a compound move to those copies, refusing any run longer than the free space allows.
 * Hints come from getHint, which only looks for single-card moves to a foundation. Manager creates
 * games and keeps their statistics under one preference key.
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
import java.util.Iterator;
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

/**
 * The game engine for a game of FreeCell solitaire.
 */
public class FreeCellCardGame extends AbstractCardGame {

	private static final long serialVersionUID = 20130514L;

	/**
	 * Each free cell accepts only one card, and only when it is empty; see
	 * FreeCellAnchor.findInsertIndex.
	 */
	private final FreeCellCardGame.FreeCellAnchor[] freeCellAnchors = new FreeCellCardGame.FreeCellAnchor[4];

	private final FreeCellCardGame.FoundationAnchor[] foundationAnchors = new FreeCellCardGame.FoundationAnchor[4];

	private final FreeCellCardGame.TableauAnchor[] tableauAnchors = new FreeCellCardGame.TableauAnchor[8];

	/**
	 * Holds the free cells, then the foundations, then the tableau piles, in the order the
	 * constructor adds them; getAnchors returns this list.
	 */
	private final ArrayList anchors = new ArrayList();


	public FreeCellCardGame(Random r) {
		for (int i = 0; i < freeCellAnchors.length; i++) {
			freeCellAnchors[i] = new FreeCellCardGame.FreeCellAnchor();
			anchors.add(freeCellAnchors[i]);
		}

		for (int i = 0; i < foundationAnchors.length; i++) {
			foundationAnchors[i] = new FreeCellCardGame.FoundationAnchor();
			anchors.add(foundationAnchors[i]);
		}

		for (int i = 0; i < tableauAnchors.length; i++) {
			tableauAnchors[i] = new FreeCellCardGame.TableauAnchor(this);
			tableauAnchors[i].setSplayDirection(SplayedCardAnchor.SplayDirection.DOWN);
			anchors.add(tableauAnchors[i]);
		}

		ArrayList cards = Card.createDeck();
		Collections.shuffle(cards, r);

		// The first four piles get 7 cards and the rest get 6, so 4×7 + 4×6 = 52 cards are dealt,
		// and the assertion expects that to use up the deck.
		for (int i = 0; i < tableauAnchors.length; i++) {
			int numCardsDealt = i < 4 ? 7 : 6;
			List c = cards.subList(cards.size() - numCardsDealt, cards.size());

			for (Card card : (List<Card>) c) {
				card.setFaceDown(false);
			}

			tableauAnchors[i].getCards().addAll(c);
			// The sub-list is a view of the deck, so clearing it removes the dealt cards from the
			// deck. It must come after addAll, or the pile would receive nothing.
			c.clear();
		}
		assert (cards.isEmpty());
	}

	@Override
	public float getWidthInCards() {
		return 10.166667f;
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
	public void layout(int width, int height, int cardWidth,
			int cardHeight) {
		final float horizontalSpacing = cardWidth / 6.0f;
		final float verticalSpacing = cardHeight / 6.0f;

		// Centres a row eight cards wide with eleven spacings. For example, width 800 and
		// cardWidth 60 give a spacing of 10, a row width of 590 and startX 105.
		float startX = (width - (8.0f * cardWidth + 11.0f * horizontalSpacing)) / 2;

		float x = startX;
		float y = verticalSpacing;
		RectF position = new RectF(0, 0, cardWidth, cardHeight);
		position.offsetTo(x, y);

		for (FreeCellCardGame.FreeCellAnchor a : freeCellAnchors) {
			a.setBounds(position);

			// Each anchor gets a fresh rectangle, so offsetting for the next anchor never changes
			// the one already passed to setBounds.
			position = new RectF(position);
			position.offset(cardWidth + horizontalSpacing, 0);
		}

		// The foundations end at startX + 8 cards + 11 spacings, which is the right edge of the
		// centred row. This leaves a gap of five spacings after the fourth free cell.
		x = startX + 4.0f * cardWidth + 8.0f * horizontalSpacing;
		y = verticalSpacing;
		position = new RectF(0, 0, cardWidth, cardHeight);
		position.offsetTo(x, y);

		for (FreeCellCardGame.FoundationAnchor a : foundationAnchors) {
			a.setBounds(position);

			position = new RectF(position);
			position.offset(cardWidth + horizontalSpacing, 0);
		}

		// The tableau starts two spacings in, so its eight piles and seven gaps sit inside the row
		// with two spacings spare on the right.
		x = startX + 2.0f * horizontalSpacing;
		y = 2.0f * verticalSpacing + 1.0f * cardHeight;
		// A tableau pile is as tall as the space left below the top row, less three vertical
		// spacings.
		position = new RectF(0, 0, cardWidth, height - 3.0f * verticalSpacing - 1.0f * cardHeight);
		position.offsetTo(x, y);

		for (FreeCellCardGame.TableauAnchor a : tableauAnchors) {
			a.setBounds(position);

			position = new RectF(position);
			position.offset(cardWidth + horizontalSpacing, 0);
		}
	}

	@Override
	public void performAction(CardGame.ActionRecord.Action a) {
		if (isMoveAllowed(a)) {
			super.performAction(a);

			// The win state is updated only after a move that was allowed and performed.
			updateWon();
		}
	}

	private boolean isMoveAllowed(CardGame.ActionRecord.Action a) {
		// The sizes are copies, so checking a move never changes the real piles.
		int[] freeCellSizes = new int[freeCellAnchors.length];

		for (int i = 0; i < freeCellAnchors.length; i++) {
			freeCellSizes[i] = freeCellAnchors[i].getCards().size();
		}

		int[] tableauSizes = new int[tableauAnchors.length];

		for (int i = 0; i < tableauAnchors.length; i++) {
			tableauSizes[i] = tableauAnchors[i].getCards().size();
		}

		return checkMoveLimits(a, freeCellSizes, tableauSizes);
	}

	private boolean checkMoveLimits(CardGame.ActionRecord.Action a, int[] freeCellSizes, int[] tableauSizes) {
		// The sub-actions share the same size arrays, so each step is judged against the piles as
		// the earlier steps leave them.
		if (a instanceof AbstractCardGame.ActionRecord.MultiAction) {
			CardGame.ActionRecord.Action[] actions = ((AbstractCardGame.ActionRecord.MultiAction)a).getActions();

			for (CardGame.ActionRecord.Action action : actions) {
				if (!checkMoveLimits(action, freeCellSizes, tableauSizes)) {
					return false;
				}
			}
		} else if (a instanceof CardAnchor.MoveCardsAction) {
			CardAnchor.MoveCardsAction m = (CardAnchor.MoveCardsAction)a;

			// Only anchors other than this move's source and destination count as empty, and their
			// sizes are read after earlier steps have adjusted them.
			int numEmptyFreeCells = 0;
			for (int i = 0; i < freeCellAnchors.length; i++) {
				if (freeCellAnchors[i] == m.sourceAnchor) {
					freeCellSizes[i] -= m.count;
				} else if (freeCellAnchors[i] == m.destinationAnchor) {
					freeCellSizes[i] += m.count;
				} else if (freeCellSizes[i] == 0) {
					numEmptyFreeCells = numEmptyFreeCells + 1;
				}
			}

			int numEmptyTableauPiles = 0;
			for (int i = 0; i < tableauAnchors.length; i++) {
				if (tableauAnchors[i] == m.sourceAnchor) {
					tableauSizes[i] -= m.count;
				} else if (tableauAnchors[i] == m.destinationAnchor) {
					tableauSizes[i] += m.count;
				} else if (tableauSizes[i] == 0) {
					numEmptyTableauPiles = numEmptyTableauPiles + 1;
				}
			}

			// Largest run movable using the empty free cells and empty tableau piles
			int intermediateSize = (numEmptyFreeCells + 1) * (1 << numEmptyTableauPiles);
			// For example, two empty free cells and one empty tableau pile give (2+1)×2 = 6, so a
			// seven-card move is refused. With nothing empty the limit is 1.
			if (m.count > intermediateSize) {
				// The refusal is shown to the player as a toast that states the limit, and the
				// action is then dropped.
				Context c = getView().getContext();
				Resources res = c.getResources();

				Toast t = Toast.makeText(
					c,
					res.getQuantityString(
						R.plurals.toast_only_move_n_cards,
						intermediateSize, intermediateSize
					),
					Toast.LENGTH_LONG
				);
				t.show();
				return false;
			}
		}

		return true;
	}

	@Override
	public CardGame.ActionRecord.Action getHint() {
		// The anchor the player last touched is checked first, so the hint follows the player's
		// current focus.
		CardAnchor last = getLastAnchor();

		if (last != null) {
			CardGame.ActionRecord.Action a = findHintMoveFrom(last);

			if (a != null) {
				return a;
			}
		}

		// Foundations are not searched as sources. The other piles are tried in the order
		// FreeCellAnchorComparator gives, and the first pile with a foundation move wins.
		ArrayList anchors = new ArrayList();

		anchors.addAll(Arrays.asList(tableauAnchors));
		anchors.addAll(Arrays.asList(freeCellAnchors));

		Collections.sort(anchors, new FreeCellAnchorComparator(this));

		for (Iterator it = anchors.iterator(); it.hasNext(); ) {
			CardAnchor anchor = (CardAnchor)it.next();
			CardGame.ActionRecord.Action a = findHintMoveFrom(anchor);

			if (a != null) {
				return a;
			}
		}

		// Returns null when no top card can go to a foundation.
		return null;
	}

	private CardGame.ActionRecord.Action findHintMoveFrom(CardAnchor sourceAnchor) {
		ArrayList sourceStack = sourceAnchor.getCards();
		int sourceStackSize = sourceStack.size();

		if (sourceStackSize > 0) {
			// Only the top card is considered, so each hint moves exactly one card.
			List cards = sourceStack.subList(sourceStackSize - 1, sourceStackSize);
			Pair p = findFoundationTarget(cards);

			if (p != null) {
				CardAnchor destinationAnchor = (CardAnchor)p.first;
				int destinationIndex = (Integer)p.second;

				return new CardAnchor.MoveCardsAction(sourceAnchor, sourceStackSize - 1, destinationAnchor, destinationIndex, 1, false);
			}
		}

		return null;
	}

	@Override
	public Pair findFoundationTarget(List cards) {
		for (FreeCellCardGame.FoundationAnchor a : foundationAnchors) {
			ArrayList stack = a.getCards();
			// An empty foundation passes a null top card, which lets findInsertIndex decide
			// whether the moved card can start a pile.
			Card topCard = stack.size() > 0 ? (Card)stack.get(stack.size() - 1) : null;
			Integer insertIndex = a.findInsertIndex(topCard, cards);

			if (insertIndex != null) {
				// The first foundation in array order that accepts the cards is returned as the
				// target.
				return Pair.create(a, insertIndex);
			}
		}

		return null;
	}

	/**
	 * FreeCell deals every card at the start, so there is never anything to deal.
	 */
	@Override
	public boolean canDeal() {
		return false;
	}

	@Override
	public boolean deal() {
		return false;
	}

	@Override
	public boolean checkWon() {
		for (FreeCellCardGame.FoundationAnchor a : foundationAnchors) {
			// The game is won only when each of the four foundations holds 13 cards.
			if (a.getCards().size() != 13) {
				return false;
			}
		}

		return true;
	}

	@Override
	public CharSequence getHelpText(Resources res) {
		return Html.fromHtml(res.getString(R.string.dialog_message_help_freecell));
	}

	static class FoundationAnchor extends SequenceCardAnchor {

		private static final long serialVersionUID = 20130514L;


		public FoundationAnchor() {
			// Foundations build upward in one suit, with the ace ranked low.
			super(new SequenceCardAnchor.SameSuitIncreasingSequenceDecider(SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
		}

		@Override
		public Pair getDragRange(Card c) {
			// Returns no drag range, as a free cell also does when it is empty.
			return null;
		}

	}

	static class FreeCellAnchor extends SplayedCardAnchor {

		private static final long serialVersionUID = 20130514L;


		@Override
		public Pair getDragRange(Card c) {
			if (stack.isEmpty()) {
				return null;
			}
			// A free cell holds at most one card, so the range always covers just that card.
			return Pair.create(0, 1);
		}

		@Override
		public int[] getRunLengths() {
			return null;
		}


		@Override
		public Integer findInsertIndex(Card firstCard, List cards) {
			// Ignores firstCard. A free cell accepts exactly one card, and only while it is empty.
			return stack.isEmpty() && cards.size() == 1 ? 0 : null;
		}

	}

	public static class Manager extends AbstractCardGame.Manager {

		private static final long serialVersionUID = 20130514L;


		@Override
		public CardGame createGame(Context context, Random r) {
			return new FreeCellCardGame(r);
		}

		@Override
		public boolean hasSettingsChanged(Context context, CardGame game) {
			// Passing a game of another type throws IllegalArgumentException. Otherwise this
			// always returns false.
			if (!(game instanceof FreeCellCardGame)) {
				throw new IllegalArgumentException();
			}

			return false;
		}

		@Override
		public void recordStatistics(Context context, CardGame game) {
			if (!(game instanceof FreeCellCardGame)) {
				throw new IllegalArgumentException();
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The same key is used by getAllStatistics and resetStatistics, so all three work on
			// one set of stored statistics.
			saveStatistics(prefs, game, "statistics_freeCell");
		}

		@Override
		public String getTitle(Context context) {
			return context.getString(R.string.action_freecell);
		}

		@Override
		public Map getAllStatistics(Context context) {
			LinkedHashMap result = super.getStatistics(context, "statistics_freeCell");
			// The result is a single-entry map keyed by the game's display title.
			return Collections.singletonMap(getTitle(context), result);
		}

		@Override
		public void resetStatistics(Context context) {
			clearStatistics(context, "statistics_freeCell");
		}

	}

	static class TableauAnchor extends SequenceCardAnchor {

		private static final long serialVersionUID = 20130514L;

		final FreeCellCardGame game;


		public TableauAnchor(FreeCellCardGame game) {
			// Tableau piles build downward in alternating colours, with the ace ranked low.
			super(new SequenceCardAnchor.AlternatingColorSuitDecreasingSequenceDecider(SequenceCardAnchor.AceLowCardRankComparator.getInstance(), false));
			// The game is kept so that onClick can reach the game's view.
			this.game = game;
		}

		@Override
		public boolean onClick(Card firstCard) {
			// A click spreads this pile's run in the view.
			game.getView().expose(this);
			return true;
		}

	}
}
