package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.R;

public class FreeCellCardGame$Manager extends AbstractCardGame$Manager {

	private static final long serialVersionUID = 20130514L;


	@Override
	public CardGame createGame(Context context, Random r) {
		return new FreeCellCardGame(new Random());
	}

	/**
	 * A non-FreeCell game is rejected. A FreeCell game never reports saved state.
	 */
	@Override
	public boolean hasSavedState(Context context, CardGame game) {
		if (!(game instanceof FreeCellCardGame)) {
			throw new IllegalArgumentException();
		}

		return false;
	}

	@Override
	public void saveStatistics(Context context, CardGame game) {
		if (!(game instanceof FreeCellCardGame)) {
			throw new IllegalArgumentException();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The key statistics_freeCell must match the key used in getStatistics and
		// resetStatistics, or those will miss these figures.
		saveStatistics(prefs, game, "statistics_freeCell");
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.action_freecell);
	}

	@Override
	public Map getStatistics(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context);
		LinkedHashMap result = super.getStatistics(context, "statistics_freeCell");
		// The returned map holds one entry, keyed by this game's title.
		return Collections.singletonMap(getTitle(context), result);
	}

	@Override
	public void resetStatistics(Context context) {
		clearStatistics(context, "statistics_freeCell");
	}

}
