/*
 * Robolectric tests drive SolitaireActivity from outside the board: they seed the default
 * SharedPreferences or the saved game file, start the activity, then press bar buttons, walk the
 * popup menu and read the resulting dialogs, toasts, preferences and game state. The helpers share
 * one pattern: each action on the activity ends with idle(), so posted work, dialogs and card
 * moves have run before the assertions. A few tests keep an ActivityController instead of the
 * started activity, so that they can pause, resume or destroy it and check what the activity does
 * at those points.
 */
package org.alrerio.solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.alrerio.solitaire.cardgame.FortyThievesCardGame;
import org.alrerio.solitaire.cardgame.FreeCellCardGame;
import org.alrerio.solitaire.cardgame.KlondikeCardGame;
import org.alrerio.solitaire.cardgame.SpiderCardGame;
import org.alrerio.solitaire.cardrender.DarkGreenPalette;
import org.alrerio.solitaire.cardrender.GreenPalette;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * What surrounds the game: start and saved game, the menu, statistics, help, settings, the debug
 * log and the bar's long-press toasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AroundTheGameTest {

    /**
     * Tests write settings here before startActivity, so the new activity reads them while it is
     * being created.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Advances the main looper by three seconds of simulated time, so posted tasks and card
     * animations run to completion before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /**
     * setup() runs the activity through create, start and resume. The idle afterwards lets any
     * work posted at startup finish before the caller looks at the game.
     */
    private static SolitaireActivity startActivity() {
        SolitaireActivity activity = Robolectric.buildActivity(SolitaireActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * path holds the ids of submenu items followed by the id of the final item. For example,
     * (action_new_game, action_spider) opens the new-game submenu and then performs its Spider
     * item. The popup is read through ShadowPopupMenu as the latest one shown, so the menu-button
     * click must come first.
     */
    private static void clickMenu(SolitaireActivity activity, int... path) {
        activity.findViewById(R.id.button_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // Every id but the last names an item whose submenu is opened. A missing id fails here
        // with a NullPointerException rather than an assertion.
        for (int i = 0; i < path.length - 1; i++) {
            menu = menu.findItem(path[i]).getSubMenu();
        }
        // performIdentifierAction returns true only when the item exists and was handled, so a
        // wrong final id fails here.
        assertTrue(menu.performIdentifierAction(path[path.length - 1], 0));
        idle();
    }

    /**
     * A click on the deal button, the same path a user takes.
     */
    private static void dealOnce(SolitaireActivity activity) {
        activity.findViewById(R.id.button_deal).performClick();
        idle();
    }

    /**
     * Flattens a view tree into text, depth first, with each TextView's text (Buttons included,
     * being TextViews) followed by a newline. Other leaf views add nothing. This lets a dialog be
     * matched as a block such as "Games played\n0\n".
     */
    private static String text(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    @Test
    public void startPicksCardStyleAndColours() {
        // Each pair is a card_style value followed by a color_scheme value, and a fresh activity
        // is started for each pair.
        for (String[] setting : new String[][]{{"NORMAL", "NORMAL"}, {"LARGE", "NIGHT"}}) {
            prefs().edit().putString("card_style", setting[0]).putString("color_scheme", setting[1]).commit();
            SolitaireActivity activity = startActivity();
            // The expected bar colour is the palette's table colour with its HSV value halved.
            // NIGHT selects DarkGreenPalette, and the other schemes select GreenPalette.
            int background = (setting[1].equals("NIGHT") ? new DarkGreenPalette() : new GreenPalette()).getBackgroundColor();
            float[] hsv = new float[3];
            Color.colorToHSV(background, hsv);
            hsv[2] /= 2;
            assertEquals(Color.HSVToColor(hsv),
                    ((ColorDrawable) activity.findViewById(R.id.button_bar).getBackground()).getColor());

            // face-down cards of a pile overlap by a twelfth of a card's height in the normal style,
            // a tenth in the large one
            List<CardAnchor> anchors = toList(activity.solitaireView.getGame());
            // Adjacent piles stand a card width plus a sixth of it apart (7/6 of a width), and a
            // card is 3:4. For example, a 140 px gap gives a 120 px width and a 160 px height.
            float cardHeight = (anchors.get(7).getPosition().x - anchors.get(6).getPosition().x) * 6 / 7 / 0.75f;
            // Anchor 12 is the last tableau pile of the starting Klondike deal. The y step between
            // its first two cards is the face-down overlap.
            List<Card> pile = anchors.get(12).getCards();
            float step = pile.get(1).getPosition().y - pile.get(0).getPosition().y;
            // The 0.5 tolerance absorbs pixel rounding. For example, a 160 px card gives a normal
            // step of about 13.3 and a ratio of 12.
            assertEquals(setting[0].equals("LARGE") ? 10 : 12, cardHeight / step, 0.5);
        }
    }

    @Test
    public void gameIsSavedOnPauseAndRestoredWithItsHistory() {
        // The controller is kept so that the first activity can be paused, stopped and destroyed
        // explicitly.
        ActivityController<SolitaireActivity> controller = Robolectric.buildActivity(SolitaireActivity.class).setup();
        idle();
        SolitaireActivity activity = controller.get();
        // Two deals leave two history entries, which must survive the save.
        dealOnce(activity);
        dealOnce(activity);
        CardGame game = activity.solitaireView.getGame();
        List<String> cards = describe(game);
        // The first activity is gone before the second starts, so the second can only get its game
        // from what was saved.
        controller.pause().stop().destroy();

        SolitaireActivity restored = startActivity();
        CardGame again = restored.solitaireView.getGame();
        // A different object with the same cards shows that the game was read back, not shared in
        // memory.
        assertNotSame(game, again);
        assertEquals(cards, describe(again));
        assertEquals(2, again.getHistory().getActionCount());
        // Undoing both restored deals returns all 24 stock cards to anchor 0. That shows the
        // restored history still acts on the restored anchors.
        restored.findViewById(R.id.button_undo).performClick();
        restored.findViewById(R.id.button_undo).performClick();
        idle();
        assertEquals(24, toList(again).get(0).getCards().size());
    }

    /** Every card of every anchor, in order, with its face. */
    private static List<String> describe(CardGame game) {
        List<String> cards = new ArrayList<String>();
        for (CardAnchor anchor : game.getAnchors()) {
            for (Object card : anchor.getCards()) {
                // Rank, suit and face flag per card, in anchor order. Equal lists mean the same
                // layout with the same faces.
                cards.add(((Card) card).getRank() + " " + ((Card) card).getSuit() + " " + ((Card) card).isFaceDown());
            }
        }
        return cards;
    }

    @Test
    public void unreadableSaveGivesNewKlondikeDeal() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Writes text that is not a serialized game into the private file "game", which the
        // activity reads at startup.
        try (java.io.OutputStream out = context.openFileOutput("game", Context.MODE_PRIVATE)) {
            out.write("not a saved game".getBytes());
        }
        SolitaireActivity activity = startActivity();
        assertTrue(activity.solitaireView.getGame() instanceof KlondikeCardGame);
        assertTrue(activity.gameManager instanceof KlondikeCardGame.Manager);
        // The fallback game is freshly dealt, so it has no history.
        assertEquals(0, activity.solitaireView.getGame().getHistory().getActionCount());
    }

    @Test
    public void newGameMenuSwitchesGameAndAsksFirstWhenInProgress() {
        SolitaireActivity activity = startActivity();
        // Each row pairs a new-game menu id with the class it must produce. Klondike comes last so
        // that the following steps start from Klondike.
        Object[][] games = {{R.id.action_spider, SpiderCardGame.class}, {R.id.action_freecell, FreeCellCardGame.class},
                {R.id.action_forty_thieves, FortyThievesCardGame.class}, {R.id.action_klondike, KlondikeCardGame.class}};
        for (Object[] game : games) {
            // Nothing has been played yet, so no confirmation is shown and the switch happens at
            // once.
            clickMenu(activity, R.id.action_new_game, (Integer) game[0]);
            assertSame(game[1], activity.solitaireView.getGame().getClass());
        }

        dealOnce(activity);
        CardGame inProgress = activity.solitaireView.getGame();
        // After a deal the game counts as in progress, so choosing another game first asks. Until
        // the positive button is pressed, the old game stays in place.
        clickMenu(activity, R.id.action_new_game, R.id.action_spider);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertSame(inProgress, activity.solitaireView.getGame());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.solitaireView.getGame() instanceof SpiderCardGame);
        assertTrue(activity.gameManager instanceof SpiderCardGame.Manager);
        // Abandoning the Klondike game records it as attempted and as a loss. The key is the
        // three-card variant that the default cards-per-deal setting gives.
        assertEquals(1, prefs().getInt("statistics_klondike/3_gamesAttempted", 0));
        assertEquals(1, prefs().getInt("statistics_klondike/3_gamesLostStreak", 0));
    }

    @Test
    public void statisticsDialogShowsEachGameByVariantAndResets() {
        // Seeds two-suit Spider counters: four played, one won, a current and best streak of one.
        prefs().edit().putInt("statistics_spider/2_gamesAttempted", 4).putInt("statistics_spider/2_gamesWon", 1)
                .putInt("statistics_spider/2_gamesWonStreak", 1).putInt("statistics_spider/2_gamesWonBestStreak", 1).commit();
        SolitaireActivity activity = startActivity();
        clickMenu(activity, R.id.action_new_game, R.id.action_spider);
        clickMenu(activity, R.id.action_statistics);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.Spinner spinner = (android.widget.Spinner) dialog.findViewById(R.id.spinner);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            titles.add((String) spinner.getItemAtPosition(i));
        }
        // The spinner lists one title per game, in this order, and preselects the game being
        // played.
        assertEquals(Arrays.asList("Forty Thieves", "FreeCell", "Klondike", "Spider"), titles);
        assertEquals("Spider", spinner.getSelectedItem());
        String shown = text(dialog.getWindow().getDecorView());
        assertTrue(shown, shown.contains("One suit\nGames played\n0\n"));
        // Spider's statistics are grouped by suit count. One win in four games shows as "1
        // (25.0%)", and a section with no games played shows only a zero count.
        assertTrue(shown, shown.contains("Two suits\nGames played\n4\nGames won\n1 (25.0%)\nCurrent winning streak\n1 game\n"));
        assertTrue(shown, shown.contains("Four suits\n"));

        // Position 1 is FreeCell, which has no variant headings, so no "suit" text appears.
        spinner.setSelection(1);
        idle();
        shown = text(dialog.getWindow().getDecorView());
        assertFalse(shown, shown.contains("suit"));
        assertTrue(shown, shown.contains("Games played\n0\n"));
        // The spinner is moved back to Spider so the reset below applies to Spider.
        spinner.setSelection(3);
        idle();

        // The negative button asks for confirmation first, so the counters are still present until
        // the positive button is pressed.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("All statistics of Spider will be deleted.", shadowOf(confirm).getMessage().toString());
        assertEquals(4, prefs().getInt("statistics_spider/2_gamesAttempted", 0));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().contains("statistics_spider/2_gamesAttempted"));
    }

    @Test
    public void helpShowsGeneralHelpAndTheGamesRules() {
        SolitaireActivity activity = startActivity();
        clickMenu(activity, R.id.action_new_game, R.id.action_forty_thieves);
        clickMenu(activity, R.id.action_help);
        // The help message puts the general instructions first and the current game's rules after
        // them.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Drag a card"));
        assertTrue(message, message.contains("Forty Thieves: two decks."));
    }

    private static PreferenceFragment openSettings(SolitaireActivity activity) {
        clickMenu(activity, R.id.action_settings);
        // Robolectric records the started intent instead of launching it, so the settings activity
        // is built by hand from that intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        idle();
        // The settings fragment sits in the activity's content view.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsShowChoicesAndRefuseAnEmptyOrientationSet() {
        prefs().edit().putString("auto_move", "FLING_ONLY").commit();
        PreferenceFragment settings = openSettings(startActivity());
        // Each list preference shows its current entry as its summary, whether that value was
        // stored beforehand or is the default.
        assertEquals("Only when flung", settings.findPreference("auto_move").getSummary());
        assertEquals("Three cards", settings.findPreference("klondike_cards_per_deal").getSummary());
        ListPreference suits = (ListPreference) settings.findPreference("spider_number_of_suits");
        assertEquals("One suit", suits.getSummary());
        // The change listener accepts a new suit count and updates the summary to the new entry.
        assertTrue(suits.getOnPreferenceChangeListener().onPreferenceChange(suits, "4"));
        assertEquals("Four suits", suits.getSummary());

        MultiSelectListPreference orientation = (MultiSelectListPreference) settings.findPreference("display_orientation");
        // The default orientation set has two entries, which the summary joins with ", ".
        assertEquals(2, orientation.getSummary().toString().split(", ").length);
        Preference.OnPreferenceChangeListener guard = orientation.getOnPreferenceChangeListener();
        // An empty set is refused (false), so it is never stored. A single entry is accepted, and
        // the summary then shows that one name.
        assertFalse(guard.onPreferenceChange(orientation, new HashSet<String>()));
        assertTrue(guard.onPreferenceChange(orientation, new HashSet<String>(List.of("LANDSCAPE"))));
        assertEquals("Landscape", orientation.getSummary());
    }

    @Test
    public void threeQuickTapsOnAboutShareTheDebugLog() throws Exception {
        SolitaireActivity activity = startActivity();
        PreferenceFragment settings = openSettings(activity);
        Preference about = settings.findPreference("about");
        Preference.OnPreferenceClickListener listener = about.getOnPreferenceClickListener();
        // Real time passes during the sleep. After it, two quick taps are not enough, because the
        // first tap came too long before them.
        listener.onPreferenceClick(about);
        Thread.sleep(600);
        listener.onPreferenceClick(about);
        listener.onPreferenceClick(about);
        assertEquals(null, shadowOf(settings.getActivity()).getNextStartedActivity());
        // The third quick tap in a row shares the log as a multi-stream send intent whose first
        // stream is the debug log provider's URI.
        listener.onPreferenceClick(about);
        Intent share = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("Solitaire debug log", share.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://org.alrerio.solitaire.debuglog/debug.log"), streams.get(0));

        // with no app to take it, a dialog says so
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Three more quick taps ask to share again, and this time the failure ends in a message
        // dialog.
        for (int i = 0; i < 3; i++) {
            listener.onPreferenceClick(about);
        }
        assertEquals("No app can send the debug log.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void changedGameSettingStartsNewGameOrTellsWhenInProgress() {
        // The controller is kept so that settings can be changed between pause and resume, where
        // the activity compares them.
        ActivityController<SolitaireActivity> controller = Robolectric.buildActivity(SolitaireActivity.class).setup();
        idle();
        SolitaireActivity activity = controller.get();
        CardGame first = activity.solitaireView.getGame();
        controller.pause();
        // Nothing has been played, so changing cards per deal replaces the game with a one-card
        // Klondike deal. A single deal then leaves exactly one card on the waste (anchor 1).
        prefs().edit().putString("klondike_cards_per_deal", "1").commit();
        controller.resume();
        idle();
        assertNotSame(first, activity.solitaireView.getGame());
        dealOnce(activity);
        assertEquals(1, toList(activity.solitaireView.getGame()).get(1).getCards().size());

        clickMenu(activity, R.id.action_new_game, R.id.action_spider);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A deal makes the Spider game an in-progress game, so a changed suit count only produces
        // a notice and the game object stays the same.
        dealOnce(activity);
        CardGame spider = activity.solitaireView.getGame();
        controller.pause();
        prefs().edit().putString("spider_number_of_suits", "2").commit();
        controller.resume();
        idle();
        assertSame(spider, activity.solitaireView.getGame());
        assertEquals("The changed settings take effect with the next game.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static List<CardAnchor> toList(CardGame game) {
        // Copies the Iterable so that anchors can be reached by index.
        List<CardAnchor> anchors = new ArrayList<CardAnchor>();
        for (CardAnchor anchor : game.getAnchors()) {
            anchors.add(anchor);
        }
        return anchors;
    }

    @Test
    public void orientationPreferenceIsApplied() {
        // Each case pairs a stored orientation set with the requested orientation it must produce.
        // Both entries together give SCREEN_ORIENTATION_SENSOR.
        Object[][] cases = {{new String[]{"PORTRAIT"}, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT},
                {new String[]{"LANDSCAPE"}, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE},
                {new String[]{"PORTRAIT", "LANDSCAPE"}, ActivityInfo.SCREEN_ORIENTATION_SENSOR}};
        for (Object[] c : cases) {
            prefs().edit().putStringSet("display_orientation", new HashSet<String>(Arrays.asList((String[]) c[0]))).commit();
            assertEquals(c[1], startActivity().getRequestedOrientation());
        }
    }

    @Test
    public void debugLogProviderServesHeaderAndLog() throws Exception {
        SolitaireActivity activity = startActivity();
        Uri uri = Uri.parse("content://org.alrerio.solitaire.debuglog/debug.log");
        // The provider reports plain text, and its query returns a cursor whose first column holds
        // the file name.
        assertEquals("text/plain", activity.getContentResolver().getType(uri));
        android.database.Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("debug.log", cursor.getString(0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Robolectric's pipe is a file: the report is written before it is read
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[4096];
            // Reads until read returns -1, so the whole report is collected.
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String log = bytes.toString("UTF-8");
        // The report starts with the package and version lines, a blank line, then the device
        // lines, followed by the log. The log includes the entry written while the saved game was
        // loaded at startup.
        assertTrue(log, log.startsWith("package: org.alrerio.solitaire\nversion: 1.0 (1)\n\nandroid: "));
        assertTrue(log, log.contains("\nmodel: "));
        assertTrue(log, log.contains("o.i.solitaire: load game state"));
    }

    @Test
    public void longPressOnBarButtonShowsItsDescription() {
        SolitaireActivity activity = startActivity();
        View deal = activity.findViewById(R.id.button_deal);
        long now = SystemClock.uptimeMillis();
        // The looper runs past the long-press timeout while the finger is down, so the long-press
        // handler fires before the up event.
        deal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        deal.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // The toast carries the button's description, "Deal".
        assertEquals("Deal", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowToast.getLatestToast());
        // a long press is not a click: nothing was dealt
        assertEquals(0, activity.solitaireView.getGame().getHistory().getActionCount());
    }
}
