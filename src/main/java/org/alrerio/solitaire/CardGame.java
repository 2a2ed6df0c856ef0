package org.alrerio.solitaire;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A solitaire game: its anchors and their layout, its rules and its move history. Games are saved
 * by serialization.
 */
public interface CardGame extends Serializable {

    /**
     * The undoable history of a game.
     */
    interface ActionRecord extends Serializable {

        /**
         * One recorded change to the anchors, which can be applied and reverted.
         */
        interface Action extends Serializable {
            void apply();

            void revert();
        }

        int getActionCount();

        boolean redoAll();

        boolean undoAll();

        boolean canRedo();

        boolean canUndo();

        boolean redo();

        boolean undo();
    }

    /**
     * Creates the games of one type and keeps their settings check and statistics.
     */
    interface Manager extends Serializable {
        CardGame createGame(Context context, Random random);

        boolean hasSettingsChanged(Context context, CardGame game);

        void recordStatistics(Context context, CardGame game);

        String getTitle(Context context);

        Map getAllStatistics(Context context);

        void resetStatistics(Context context);
    }

    ActionRecord getHistory();

    void performAction(ActionRecord.Action action);

    boolean canAutoPlay();

    boolean canHint();

    boolean isWon();

    void setView(SolitaireView view);

    float getWidthInCards();

    float getHeightInCards();

    Iterable<CardAnchor> getAnchors();

    void layout(int viewWidth, int viewHeight, int cardWidth, int cardHeight);

    boolean canDeal();

    boolean deal();

    ActionRecord.Action getHint();

    Pair<CardAnchor, Integer> findFoundationTarget(List<Card> cards);

    CharSequence getHelpText(Resources resources);
}
