/*
 * Base for card games that sends every move through an undoable action history, remembers the
 * source anchor of the latest move and tracks whether the game is won. performAction locates the
 * anchor and then hands the action to ActionRecord, which applies it. updateWon asks the
 * subclass's checkWon and tells the view when the game first becomes won. Manager keeps per-game
 * statistics in shared preferences under keys prefixed by the game class key.
 */
package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.ListIterator;

import org.alrerio.solitaire.CardAnchor;
import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.R;
import org.alrerio.solitaire.SolitaireView;

public abstract class AbstractCardGame implements CardGame {
	private static final long serialVersionUID = 20130608L;

	private ActionRecord actionRecord = new ActionRecord();
	/**
	 * Transient, so after deserialization this and view are null until a new action or setView
	 * sets them again.
	 */
	private transient CardAnchor lastAnchor;
	private transient SolitaireView view;
	private boolean won;

	@Override
	public CardGame.ActionRecord getHistory() {
		return getActionRecord();
	}

	@Override
	public void performAction(ActionRecord.Action action) {
		// Read from the action's own fields, so this does not depend on whether the action has
		// been applied yet.
		lastAnchor = findAnchor(action);
		getActionRecord().record(action);
	}

	protected CardAnchor getLastAnchor() {
		return lastAnchor;
	}

	// Source anchor of the last card move contained in the action, or null.
	private static CardAnchor findAnchor(ActionRecord.Action action) {
		if (action instanceof ActionRecord.MultiAction) {
			ActionRecord.Action[] actions = ((ActionRecord.MultiAction)action).getActions();
			// Walks backwards so the last move in a compound action wins, e.g. [move from A, flip,
			// move from B] yields B.
			for (int i = actions.length - 1; i >= 0; i--) {
				CardAnchor anchor = findAnchor(actions[i]);
				if (anchor != null) {
					return anchor;
				}
			}
		} else if (action instanceof CardAnchor.MoveCardsAction) {
			return ((CardAnchor.MoveCardsAction)action).sourceAnchor;
		}
		return null;
	}

	public ActionRecord getActionRecord() { return actionRecord; }

	@Override
	public boolean canAutoPlay() {
		return false;
	}

	@Override
	public boolean canHint() {
		return false;
	}

	@Override
	public boolean isWon() {
		return won;
	}

	public abstract boolean checkWon();

	/**
	 * setView must have been called before a win is detected, since the view is dereferenced when
	 * the flag turns true.
	 */
	public void updateWon() {
		final boolean won = this.won;
		this.won = checkWon();
		// Notifies only on a false-to-true change, so repeated calls while won do not re-fire; if
		// checkWon later returns false, the flag resets.
		if (!won && this.won) {
			getView().onGameWon();
		}
	}

	@Override
	public void setView(SolitaireView view) {
		this.view = view;
	}

	public SolitaireView getView() {
		return view;
	}

	/**
	 * Holds actions in one list with a cursor: entries before actionsIndex are applied, entries
	 * from it onward were undone and can be redone, and 0 <= actionsIndex <= size holds
	 * throughout.
	 */
	public static class ActionRecord implements CardGame.ActionRecord {
		private static final long serialVersionUID = 20130514L;
		private final ArrayList actions = new ArrayList();
		private int actionsIndex = 0;

		@Override
		public int getActionCount() {
			return actions.size();
		}

		/**
		 * With 5 entries and the cursor at 3 after two undos, the entries at 3 and 4 are dropped,
		 * the new action is applied and stored at 3, and the cursor moves to 4.
		 */
		public void record(Action action) {
			discardRedoable();
			action.apply();
			actions.add(actionsIndex++, action);
		}

		// Applies the action and joins it to the last recorded one, so both are undone together.
		public void mergeLast(Action action) {
			if (actionsIndex == 0) {
				record(action);
			} else {
				discardRedoable();
				action.apply();
				// The previous entry is already applied, so only the new action is applied before
				// both are wrapped into one entry.
				actions.set(actionsIndex - 1, new MultiAction((Action)actions.get(actionsIndex - 1), action));
			}
		}

		private void discardRedoable() {
			actions.subList(actionsIndex, actions.size()).clear();
			assert(actions.size() == actionsIndex);
		}

		@Override
		public boolean redoAll() {
			if (actionsIndex == actions.size()) {
				return false;
			}
			while (actionsIndex < actions.size()) {
				((Action)actions.get(actionsIndex++)).apply();
			}
			return true;
		}

		@Override
		public boolean undoAll() {
			if (actionsIndex == 0) {
				return false;
			}
			while (actionsIndex > 0) {
				((Action)actions.get(--actionsIndex)).revert();
			}
			return true;
		}

		@Override
		public boolean canRedo() {
			return actionsIndex != actions.size();
		}

		@Override
		public boolean canUndo() {
			return actionsIndex != 0;
		}

		@Override
		public boolean redo() {
			if (!canRedo()) {
				return false;
			}
			((Action)actions.get(actionsIndex++)).apply();
			return true;
		}

		@Override
		public boolean undo() {
			if (!canUndo()) {
				return false;
			}
			((Action)actions.get(--actionsIndex)).revert();
			return true;
		}

		public static class MultiAction implements Action {
			private static final long serialVersionUID = 20130514L;
			/**
			 * Never holds a MultiAction, because the constructor flattens children and the field
			 * is set nowhere else.
			 */
			private ArrayList actions;

			public Action[] getActions() {
				return (Action[])actions.toArray(new Action[actions.size()]);
			}

			public MultiAction(Action... subActions) {
				actions = new ArrayList(Arrays.asList(subActions));
				// Flatten nested multi-actions into this one.
				for (ListIterator i = actions.listIterator(); i.hasNext();) {
					final Action child = (Action)i.next();
					if (child instanceof MultiAction) {
						i.remove();
						for (Action nc : (ArrayList<Action>)((MultiAction)child).actions) {
							i.add(nc);
						}
					}
				}
			}

			@Override
			public void apply() {
				for (ListIterator i = actions.listIterator(); i.hasNext();) {
					((Action)i.next()).apply();
				}
			}

			@Override
			public void revert() {
				// Undoes sub-actions last-first, the reverse of apply.
				for (ListIterator i = actions.listIterator(actions.size()); i.hasPrevious();) {
					((Action)i.previous()).revert();
				}
			}
		}

	}

	public abstract static class Manager implements CardGame.Manager {
		private static final long serialVersionUID = 20130608L;

		/**
		 * Records one finished game; moves is the history's list size, so actions that were undone
		 * but not discarded are still counted.
		 */
		public void saveStatistics(SharedPreferences prefs, CardGame cardGame, String gameClassKey) {
			final int moves = cardGame.getHistory().getActionCount();
			int gamesAttempted = prefs.getInt(gameClassKey + "_gamesAttempted", 0);
			long movesAttempted = prefs.getLong(gameClassKey + "_movesAttempted", 0);
			int gamesWon = prefs.getInt(gameClassKey + "_gamesWon", 0);
			long movesWon = prefs.getLong(gameClassKey + "_movesWon", 0);
			int gamesWonStreak = prefs.getInt(gameClassKey + "_gamesWonStreak", 0);
			int gamesLostStreak = prefs.getInt(gameClassKey + "_gamesLostStreak", 0);
			// If no best streak is stored yet, the current win streak is the starting value.
			int gamesWonBestStreak = prefs.getInt(gameClassKey + "_gamesWonBestStreak", gamesWonStreak);
			++gamesAttempted;
			movesAttempted += moves;
			if (cardGame.isWon()) {
				++gamesWon;
				movesWon += moves;
				++gamesWonStreak;
				gamesLostStreak = 0;
			} else {
				gamesWonStreak = 0;
				++gamesLostStreak;
			}
			// A win in a streak of 3 makes it 4 and the best becomes max(old best, 4); a loss sets
			// the win streak to 0 and adds one to the loss streak.
			gamesWonBestStreak = Math.max(gamesWonBestStreak, gamesWonStreak);
			prefs.edit()
					.putInt(gameClassKey + "_gamesAttempted", gamesAttempted)
					.putLong(gameClassKey + "_movesAttempted", movesAttempted)
					.putInt(gameClassKey + "_gamesWon", gamesWon)
					.putLong(gameClassKey + "_movesWon", movesWon)
					.putInt(gameClassKey + "_gamesWonStreak", gamesWonStreak)
					.putInt(gameClassKey + "_gamesLostStreak", gamesLostStreak)
					.putInt(gameClassKey + "_gamesWonBestStreak", gamesWonBestStreak)
					.apply();
		}

		/**
		 * Returns display labels mapped to formatted values, in insertion order, for showing in a
		 * list.
		 */
		public LinkedHashMap getStatistics(Context context, String gameClassKey) {
			Resources resources = context.getResources();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			LinkedHashMap results = new LinkedHashMap();
			int	gamesAttempted = prefs.getInt(gameClassKey + "_gamesAttempted", 0);
			long movesAttempted = prefs.getLong(gameClassKey + "_movesAttempted", 0);
			int	gamesWon = prefs.getInt(gameClassKey + "_gamesWon", 0);
			long movesWon = prefs.getLong(gameClassKey + "_movesWon", 0);
			int gamesWonStreak = prefs.getInt(gameClassKey + "_gamesWonStreak", 0);
			int gamesLostStreak = prefs.getInt(gameClassKey + "_gamesLostStreak", 0);
			int gamesWonBestStreak = prefs.getInt(gameClassKey + "_gamesWonBestStreak", gamesWonStreak);
			results.put(context.getString(R.string.statistic_games_attempted), Integer.toString(gamesAttempted));
			results.put(context.getString(R.string.statistic_games_won),
					gamesAttempted == 0 ? "0" : String.format("%d (%.1f%%)", gamesWon, gamesWon * 100.0f / gamesAttempted));
			// A zero loss streak means the last game was won or none was played, so the win streak
			// is shown; otherwise the loss streak is shown.
			if (gamesLostStreak == 0) {
				results.put(
					context.getString(R.string.statistic_win_streak),
						resources.getQuantityString(R.plurals.statistic_games, gamesWonStreak, gamesWonStreak));
			} else {
				results.put(
						context.getString(R.string.statistic_loss_streak),
						resources.getQuantityString(R.plurals.statistic_games, gamesLostStreak, gamesLostStreak));
			}
			results.put(
				context.getString(R.string.statistic_win_best_streak),
					resources.getQuantityString(R.plurals.statistic_games, gamesWonBestStreak, gamesWonBestStreak));

			return results;
		}

		public void clearStatistics(Context context, String gameClassKey) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Removing every key makes later reads fall back to their defaults of 0.
			prefs.edit()
					.remove(gameClassKey + "_gamesAttempted")
					.remove(gameClassKey + "_movesAttempted")
					.remove(gameClassKey + "_gamesWon")
					.remove(gameClassKey + "_movesWon")
					.remove(gameClassKey + "_gamesWonStreak")
					.remove(gameClassKey + "_gamesLostStreak")
					.remove(gameClassKey + "_gamesWonBestStreak")
					.apply();
		}

	}

}
