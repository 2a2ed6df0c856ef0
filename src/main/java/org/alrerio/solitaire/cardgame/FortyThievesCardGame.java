/*
 * Sets up and runs a two-deck game of Forty Thieves with ten tableau piles, eight foundations, a
 * stock and a waste row. The constructor builds the anchors in a fixed order (stock, foundations,
 * waste, tableaus), shuffles 104 cards, deals four face-up cards to each pile and leaves the rest
 * in the stock. Every action goes through performAction, which replays it against a copy of the
 * pile sizes to enforce the move-size limit before running it and updating the win state. Hints
 * look for a top card that can go onto a foundation. The nested Manager creates games and keeps
 * statistics under one preference key.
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

public class FortyThievesCardGame extends AbstractCardGame {

    private static final long serialVersionUID = 20130514L;

    /**
     * One foundation per suit of each deck. checkWon needs all eight to hold 13 cards, which is 8
     * × 13 = 104, the whole two-deck pack.
     */
    private final FortyThievesCardGame.FoundationAnchor[] foundationAnchors = new FortyThievesCardGame.FoundationAnchor[8];

    private final FortyThievesCardGame.TableauAnchor[] tableauAnchors = new FortyThievesCardGame.TableauAnchor[10];

    private final FortyThievesCardGame.StockCardAnchor stockAnchor;

    private final FortyThievesCardGame.WasteCardAnchor wasteAnchor;

    /**
     * Holds every anchor in the order stock, foundations, waste, tableaus, and getAnchors returns
     * this same list.
     */
    private final ArrayList anchors = new ArrayList();

    public FortyThievesCardGame(Random random) {
        stockAnchor = new FortyThievesCardGame.StockCardAnchor(this);
        anchors.add(stockAnchor);

        for (int i = 0; i < foundationAnchors.length; ++i) {
            foundationAnchors[i] = new FortyThievesCardGame.FoundationAnchor();
            anchors.add(foundationAnchors[i]);
        }

        wasteAnchor = new FortyThievesCardGame.WasteCardAnchor();
        wasteAnchor.setSplayDirection(SplayedCardAnchor.SplayDirection.RIGHT);
        anchors.add(wasteAnchor);

        for (int i = 0; i < tableauAnchors.length; ++i) {
            tableauAnchors[i] = new FortyThievesCardGame.TableauAnchor(this);
            tableauAnchors[i].setSplayDirection(SplayedCardAnchor.SplayDirection.DOWN);
            anchors.add(tableauAnchors[i]);
        }

        // Two decks
        ArrayList<Card> cards = Card.createDeck();
        // Two standard decks give 104 cards before shuffling.
        cards.addAll(Card.createDeck());
        Collections.shuffle(cards, random);

        // Four face-up cards on each tableau pile
        for (FortyThievesCardGame.TableauAnchor tableauAnchor : tableauAnchors) {
            // The sublist is a view of the last four cards. Clearing it after the copy removes
            // those cards from the list, so the next pile takes the next four. Ten piles use 40
            // cards and leave 64 for the stock.
            List<Card> subList = cards.subList(cards.size() - 4, cards.size());
            for (Card card : subList) {
                card.setFaceDown(false);
            }
            // The copy must happen before subList.clear(), or the pile would receive nothing.
            tableauAnchor.getCards().addAll(subList);
            subList.clear();
        }

        stockAnchor.getCards().addAll(cards);
    }

    @Override
    public float getWidthInCards() {
        // Ten card widths plus eleven gaps of one sixth of a card: 10 + 11/6 ≈ 11.8333. That is
        // the nine gaps between columns plus one margin on each side.
        return 11.833333F;
    }

    @Override
    public float getHeightInCards() {
        // Two card rows plus four gaps of one sixth (about 2.667), plus one card height as the
        // minimum tableau height, gives about 3.667.
        return 3.6666667F;
    }

    @Override
    public Iterable getAnchors() {
        return anchors;
    }

    @Override
    public void layout(int viewWidth, int viewHeight, int cardWidth, int cardHeight) {
        float hGap = cardWidth / 6f;
        float vGap = cardHeight / 6f;
        // Centres ten columns and nine gaps in the view. For example, viewWidth 1200 and cardWidth
        // 90 give hGap 15, a row of 900 + 135 = 1035, and leftX 82.5.
        float leftX = (viewWidth - (10f * cardWidth + 9f * hGap)) / 2f;

        RectF stockRect = new RectF(0, 0, cardWidth, cardHeight);
        stockRect.offsetTo(leftX, vGap);
        stockAnchor.setBounds(stockRect);

        RectF foundationRect = new RectF(0, 0, cardWidth, cardHeight);
        // Foundations start at the third column, so the second column of the top row stays empty
        // and the eight foundations fill columns three to ten.
        foundationRect.offsetTo(leftX + 2f * cardWidth + 2f * hGap, vGap);
        for (FortyThievesCardGame.FoundationAnchor anchor : foundationAnchors) {
            anchor.setBounds(foundationRect);
            // A fresh copy is offset, so the rectangle already passed to the previous anchor is
            // not changed by this loop.
            foundationRect = new RectF(foundationRect);
            foundationRect.offset(cardWidth + hGap, 0f);
        }

        // The waste spans the full ten-column width on the second row, so its cards can spread to
        // the right.
        RectF wasteRect = new RectF(0, 0, 10f * cardWidth + 9f * hGap, cardHeight);
        wasteRect.offsetTo(leftX, vGap + cardHeight + vGap);
        wasteAnchor.setBounds(wasteRect);

        // Tableau piles take whatever height is left below the two rows, after a gap above and a
        // gap at the bottom.
        RectF tableauRect = new RectF(0, 0, cardWidth, viewHeight - 4f * vGap - 2f * cardHeight);
        tableauRect.offsetTo(leftX, 3f * vGap + 2f * cardHeight);
        for (FortyThievesCardGame.TableauAnchor anchor : tableauAnchors) {
            anchor.setBounds(tableauRect);
            tableauRect = new RectF(tableauRect);
            tableauRect.offset(cardWidth + hGap, 0f);
        }
    }

    @Override
    public void performAction(CardGame.ActionRecord.Action action) {
        // A rejected action is dropped without running, and updateWon is only reached after an
        // accepted one.
        if (isMoveAllowed(action)) {
            super.performAction(action);
            updateWon();
        }
    }

    private boolean isMoveAllowed(CardGame.ActionRecord.Action action) {
        // Works on a copy of the pile sizes, so each part of a multi-part action is checked
        // against the sizes left by the earlier parts, without touching the real piles.
        int[] sizes = new int[tableauAnchors.length];
        for (int i = 0; i < tableauAnchors.length; ++i) {
            sizes[i] = tableauAnchors[i].getCards().size();
        }
        return isAllowedWithSizes(action, sizes);
    }

    private boolean isAllowedWithSizes(CardGame.ActionRecord.Action action, int[] sizes) {
        // All parts share one sizes array, and the first failing part rejects the whole action. An
        // action with no parts is allowed.
        if (action instanceof AbstractCardGame.ActionRecord.MultiAction) {
            AbstractCardGame.ActionRecord.MultiAction multiAction =
                    (AbstractCardGame.ActionRecord.MultiAction) action;
            for (CardGame.ActionRecord.Action singleAction : multiAction.getActions()) {
                if (!isAllowedWithSizes(singleAction, sizes)) {
                    return false;
                }
            }
        } else if (action instanceof CardAnchor.MoveCardsAction) {
            CardAnchor.MoveCardsAction moveAction = (CardAnchor.MoveCardsAction) action;
            int freeTableauCount = 0;
            for (int i = 0; i < tableauAnchors.length; ++i) {
                // The source and destination piles never count as free, even if the move empties
                // the source. For example, moving 3 cards from pile 0 to pile 1 while piles 4 and
                // 7 are empty gives 2 free piles, so up to 3 cards are allowed and the move is
                // accepted.
                if (tableauAnchors[i] == moveAction.sourceAnchor) {
                    sizes[i] -= moveAction.count;
                } else if (tableauAnchors[i] == moveAction.destinationAnchor) {
                    sizes[i] += moveAction.count;
                } else if (sizes[i] == 0) {
                    ++freeTableauCount;
                }
            }

            // Each empty tableau pile allows one more card to be moved at once
            int allowedMoveCount = 1 + freeTableauCount;
            if (moveAction.count > allowedMoveCount) {
                // Needs the game to be attached to a view. The toast reports the allowed count
                // with the matching plural form.
                Context context = getView().getContext();
                Toast.makeText(context, context.getResources().getQuantityString(
                        R.plurals.toast_only_move_n_cards, allowedMoveCount, allowedMoveCount), Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean canDeal() {
        return !stockAnchor.isEmpty();
    }

    @Override
    public boolean deal() {
        if (canDeal()) {
            // Moves the stock's top card, at index stockCount − 1, to the end of the waste. It
            // then toggles the hidden state of that one card at its new waste index. Both steps go
            // through performAction as a single action.
            int stockCount = stockAnchor.getCards().size();
            int wasteCount = wasteAnchor.getCards().size();
            performAction(new AbstractCardGame.ActionRecord.MultiAction(
                    new CardAnchor.MoveCardsAction(stockAnchor, stockCount - 1, wasteAnchor, wasteCount, 1, true),
                    new CardAnchor.ToggleHiddenCardsAction(wasteAnchor, wasteCount, 1)
            ));
            return true;
        }
        return false;
    }

    @Override
    public boolean checkWon() {
        for (FortyThievesCardGame.FoundationAnchor foundationAnchor : foundationAnchors) {
            // Any foundation short of 13 cards means the game is not won yet.
            if (foundationAnchor.getCards().size() != 13) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CardGame.ActionRecord.Action getHint() {
        {
            // The last-used anchor, if any, is tried first. The block keeps these names from
            // clashing with the loop below.
            CardAnchor anchor = getLastAnchor();
            CardGame.ActionRecord.Action action;
            if (anchor != null && (action = findFoundationMove(anchor)) != null) {
                return action;
            }
        }
        ArrayList anchors = new ArrayList();
        anchors.addAll(Arrays.asList(tableauAnchors));
        // Only tableau piles are searched here, in the order set by FortyThievesAnchorComparator.
        // The first pile whose top card fits a foundation gives the hint, and null means no
        // foundation move exists.
        Collections.sort(anchors, new FortyThievesAnchorComparator(this));
        for (Iterator iter = anchors.iterator(); iter.hasNext();) {
            CardAnchor anchor = (CardAnchor) iter.next();
            CardGame.ActionRecord.Action action = findFoundationMove(anchor);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    private CardGame.ActionRecord.Action findFoundationMove(CardAnchor anchor) {
        ArrayList cards = anchor.getCards();
        int count = cards.size();
        if (count > 0) {
            // Only the top card is offered, as a one-element list.
            List cardList = cards.subList(count - 1, count);
            Pair pair = findFoundationTarget(cardList);
            if (pair != null) {
                // Moves one card from index count − 1 to the foundation at the index that
                // findFoundationTarget returned.
                return new CardAnchor.MoveCardsAction(
                        anchor, count - 1, (CardAnchor) pair.first, (Integer) pair.second, 1, false);
            }
        }
        return null;
    }

    @Override
    public Pair findFoundationTarget(List list) {
        // Checks the foundations in array order and returns the first that accepts the cards,
        // paired with its insert index. An empty foundation is tested with a null top card.
        for (FortyThievesCardGame.FoundationAnchor foundationAnchor : foundationAnchors) {
            CardAnchor anchor = foundationAnchor;
            ArrayList cards = anchor.getCards();
            int count = cards.size();
            Card topCard = count > 0 ? (Card) cards.get(count - 1) : null;
            Integer index = anchor.findInsertIndex(topCard, list);
            if (index != null) {
                return Pair.create(anchor, index);
            }
        }
        return null;
    }

    @Override
    public CharSequence getHelpText(Resources resources) {
        return Html.fromHtml(resources.getString(R.string.dialog_message_help_forty_thieves));
    }

    static class FoundationAnchor extends SequenceCardAnchor {

        private static final long serialVersionUID = 20130514L;

        public FoundationAnchor() {
            // Foundations build up in one suit, with aces ranked low.
            super(new SequenceCardAnchor.SameSuitIncreasingSequenceDecider(
                    SequenceCardAnchor.AceLowCardRankComparator.getInstance(), true));
        }

        @Override
        public Pair getDragRange(Card card) {
            // Foundation cards are never dragged.
            return null;
        }
    }

    public static class Manager extends AbstractCardGame.Manager {
        private static final long serialVersionUID = 20130514L;

        @Override
        public CardGame createGame(Context context, Random random) {
            return new FortyThievesCardGame(random);
        }

        @Override
        public boolean hasSettingsChanged(Context context, CardGame cardGame) {
            // Any other game type is rejected. This game has no settings, so it always reports no
            // change.
            if (!(cardGame instanceof FortyThievesCardGame)) {
                throw new IllegalArgumentException();
            }
            return false;
        }

        @Override
        public void recordStatistics(Context context, CardGame cardGame) {
            if (!(cardGame instanceof FortyThievesCardGame)) {
                throw new IllegalArgumentException();
            }
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The same key is used by getAllStatistics and resetStatistics.
            saveStatistics(preferences, cardGame, "statistics_fortyThieves");
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(R.string.action_forty_thieves);
        }

        @Override
        public Map getAllStatistics(Context context) {
            LinkedHashMap map = super.getStatistics(context, "statistics_fortyThieves");
            // Returns a single-entry map keyed by this game's title.
            return Collections.singletonMap(getTitle(context), map);
        }

        @Override
        public void resetStatistics(Context context) {
            clearStatistics(context, "statistics_fortyThieves");
        }
    }

    /**
     * Face-down stock. A click deals, and a long click only reports how many cards remain.
     */
    static class StockCardAnchor extends SplayedCardAnchor {

        private static final long serialVersionUID = 20130514L;

        /**
         * Used to deal on click and to reach the view for the toast.
         */
        final FortyThievesCardGame game;

        StockCardAnchor(FortyThievesCardGame game) {
            this.game = game;
        }

        @Override
        public boolean onClick(Card card) {
            // A click deals one card. The result is false once the stock is empty.
            return game.deal();
        }

        @Override
        public Integer findInsertIndex(Card card, List list) {
            // Returning null means no cards can ever be dropped onto the stock.
            return null;
        }

        @Override
        public boolean onLongClick(Card card) {
            // The toast text uses the current stack size for both the plural choice and the number
            // shown.
            int count = stack.size();
            Context context = game.getView().getContext();
            Toast.makeText(context, context.getResources().getQuantityString(
                    R.plurals.toast_n_cards_in_stock, count, count), Toast.LENGTH_SHORT).show();
            // The toast shows the count, and nothing needs a new layout.
            return false;
        }

        @Override
        public int[] getRunLengths() {
            return null;
        }

        @Override
        public Pair getDragRange(Card card) {
            return null;
        }
    }

    static class TableauAnchor extends SequenceCardAnchor {

        private static final long serialVersionUID = 20130514L;

        final FortyThievesCardGame game;

        public TableauAnchor(FortyThievesCardGame game) {
            // Tableau piles build down in one suit, with aces ranked low.
            super(new SequenceCardAnchor.SameSuitDecreasingSequenceDecider(
                    SequenceCardAnchor.AceLowCardRankComparator.getInstance(), false));
            this.game = game;
        }

        @Override
        public boolean onClick(Card card) {
            // A click spreads this pile's run in the view.
            game.getView().expose(this);
            return true;
        }
    }

    static class WasteCardAnchor extends SplayedCardAnchor {

        private static final long serialVersionUID = 20130514L;

        @Override
        public Pair getDragRange(Card card) {
            int count = stack.size();
            // Only the top card can be dragged, given as its index and a count of one.
            if (count > 0 && card == stack.get(count - 1)) {
                return Pair.create(count - 1, 1);
            }
            return null;
        }

        @Override
        public int[] getRunLengths() {
            return null;
        }

        @Override
        public Integer findInsertIndex(Card card, List list) {
            // Returning null means nothing can be dropped onto the waste. It only fills through
            // deal.
            return null;
        }
    }
}
