package org.alrerio.solitaire.cardgame;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.alrerio.solitaire.CardGame;
import org.alrerio.solitaire.R;

	/**
	 * Keeps separate statistics for each cards-per-deal value, under keys such as
	 * "statistics_klondike/3".
	 */
	public class KlondikeCardGame$Manager extends AbstractCardGame.Manager {

	    private static final long serialVersionUID = 20130514L;

	    @Override
		public CardGame createGame(Context context, final Random rnd) {
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        // The preference is stored as a string; Integer.valueOf throws NumberFormatException
	        // if it is not a number.
	        final int cardsPerDeal = Integer.valueOf(
	                prefs.getString(context.getString(R.string.pref_key_klondike_cards_per_deal),
	                        context.getString(R.string.pref_default_klondike_cards_per_deal)));
	        return new KlondikeCardGame(new Random(), cardsPerDeal);
	    }
	
	    @Override
	    public boolean settingsChanged(Context context, final CardGame game) {
	        // Any game type other than Klondike is rejected with an exception.
	        if (!(game instanceof KlondikeCardGame)) {
	            throw new IllegalArgumentException();
	        }
	        final KlondikeCardGame klondikeGame = (KlondikeCardGame) game;
	
	        // Check whether the cards per deal preference has changed.
	        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        final int cardsPerDeal = Integer.valueOf(
	                prefs.getString(context.getString(R.string.pref_key_klondike_cards_per_deal),
	                        context.getString(R.string.pref_default_klondike_cards_per_deal)));
	        // True means the running game was dealt with a different draw count than the
	        // preference now holds.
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
			// clearAllStatistics. Otherwise saved statistics are neither shown nor cleared.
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
			final String titles[] =
					resources.getStringArray(R.array.pref_klondike_cards_per_deal_list_titles);
			final String values[] =
					resources.getStringArray(R.array.pref_klondike_cards_per_deal_list_values);
			final LinkedHashMap<String, Object> eligibleGames =
					new LinkedHashMap<String, Object>();
			// titles and values are parallel arrays. The LinkedHashMap keeps one entry per title
			// in array order.
			for (int i = 0; i < titles.length; ++i) {
				final String section_key = "statistics_klondike" + "/" + values[i];
				eligibleGames.put(titles[i], getStatistics(context, section_key));
			}
			return eligibleGames;
		}
	
		@Override
		public void clearAllStatistics(Context context) {
	        final String values[] =
	                context.getResources().getStringArray(
	                		R.array.pref_klondike_cards_per_deal_list_values);
	        for (int i = 0; i < values.length; ++i) {
	            clearStatistics(context, "statistics_klondike" + "/" + values[i]);
	        }
		}

	}
