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

/**
 * Statistics are read, written and cleared under the same "statistics_fortyThieves" key, so all
 * three must change together.
 */
public class FortyThievesCardGame$Manager extends AbstractCardGame$Manager {
    private static final long serialVersionUID = 20130514L;

    @Override
    public CardGame createGame(Context context, Random random) {
        return new FortyThievesCardGame(new Random());
    }

    @Override
    public boolean isOutdated(Context context, CardGame cardGame) {
        // Any other game type is a caller error. A Forty Thieves game is never reported as
        // outdated.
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
        saveStatistics(preferences, cardGame, "statistics_fortyThieves");
    }

    @Override
    public String getName(Context context) {
        return context.getString(R.string.action_forty_thieves);
    }

    @Override
    public Map getAllStatistics(Context context) {
        LinkedHashMap map = super.getStatistics(context, "statistics_fortyThieves");
        // Returns a single entry, keyed by the game's display name.
        return Collections.singletonMap(getName(context), map);
    }

    @Override
    public void resetStatistics(Context context) {
        clearStatistics(context, "statistics_fortyThieves");
    }
}
