/*
 * Runs the solitaire game screen and keeps one game alive across restarts by saving and loading
 * it. onCreate wires the buttons and popup menu, then restores the last manager and game from a
 * gzip-compressed Java-serialized file in app-private storage. If that fails it falls back to a
 * new Klondike game. onResume reapplies the orientation, auto-move, color scheme and card style
 * preferences, and replaces an unplayed game when its settings changed; onPause writes the manager
 * and game back. The shared state is the gameManager field plus the view's game, and the file
 * always holds the manager first and the game second.
 */
package org.alrerio.solitaire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.alrerio.solitaire.cardgame.FortyThievesCardGame;
import org.alrerio.solitaire.cardgame.FreeCellCardGame;
import org.alrerio.solitaire.cardgame.KlondikeCardGame;
import org.alrerio.solitaire.cardgame.SpiderCardGame;
import org.alrerio.solitaire.cardrender.ClassicCardRenderer;
import org.alrerio.solitaire.cardrender.DarkGreenPalette;
import org.alrerio.solitaire.cardrender.DiamondPatternCardBackRenderer;
import org.alrerio.solitaire.cardrender.GreenPalette;
import org.alrerio.solitaire.cardrender.ResourceCardRenderer;
import org.alrerio.solitaire.utility.LongClickToastBottom;
import org.alrerio.solitaire.utility.LongClickToastTop;

/**
 * Main activity for playing Solitaire.
 *
 */
public class SolitaireActivity extends Activity {

    /**
     * Maps each game-type menu item id to the manager that creates that game. onActionNewGameClick
     * looks managers up here, and onActionStatisticsClick lists every value.
     */
    public static final Map gameManagersByMenuId;

    static {
        // Keys are autoboxed resource ids, so lookups with item.getItemId() match by Integer
        // equality; the map is wrapped unmodifiable at the end of the block, so later put calls
        // throw.
        Map map = new HashMap();
        map.put(R.id.action_forty_thieves, new FortyThievesCardGame.Manager());
        map.put(R.id.action_freecell, new FreeCellCardGame.Manager());
        map.put(R.id.action_klondike, new KlondikeCardGame.Manager());
        map.put(R.id.action_spider, new SpiderCardGame.Manager());
        gameManagersByMenuId = Collections.unmodifiableMap(map);
    }

    /**
     * Default shared preferences, set in onCreate and read on every onResume; onResume depends on
     * onCreate having run first.
     */
    private SharedPreferences preferences;

    SolitaireView solitaireView;
    /**
     * Manager of the game currently in solitaireView. It is saved beside the game, used to check
     * for changed settings, to record statistics and to find the current title, and replaced when
     * a new game type is started without a prompt.
     */
    CardGame.Manager gameManager;

    private ImageButton menuButton;
    private PopupMenu menuPopup;
    private View buttonBar;
    private ImageButton undoButton;
    private ImageButton dealButton;
    private ImageButton redoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_solitaire);
        buttonBar = findViewById(R.id.button_bar);

        // add long click listeners to the buttons
        redoButton = (ImageButton) findViewById(R.id.button_redo);
        undoButton = (ImageButton) findViewById(R.id.button_undo);
        dealButton = (ImageButton) findViewById(R.id.button_deal);

        // Portrait uses the top-toast handler and landscape the bottom one; any other orientation
        // value leaves it null, so the three buttons get null as their long-click listener.
        View.OnLongClickListener longClickHandler;
        switch (getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                longClickHandler = LongClickToastTop.getInstance();
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                longClickHandler = LongClickToastBottom.getInstance();
                break;
            default:
                longClickHandler = null;
                break;
        }

        for (ImageButton button : new ImageButton[]{redoButton, undoButton, dealButton}) {
            button.setOnLongClickListener(longClickHandler);
        }

        menuButton = (ImageButton) findViewById(R.id.button_menu);
        // The popup is anchored to the menu button and filled from the same menu resource that
        // onCreateOptionsMenu inflates; onMenuButtonClick shows it.
        menuPopup = new PopupMenu(this, menuButton);
        getMenuInflater().inflate(R.menu.solitaire, menuPopup.getMenu());
        // getDragToOpenListener exists only from API 19, so on older devices the popup opens only
        // through the click handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            menuButton.setOnTouchListener(menuPopup.getDragToOpenListener());
        }

        solitaireView = (SolitaireView) findViewById(R.id.view_solitaire);

        // load saved game
        Pair initialState = loadGameState(this);
        // Either half of the pair can be null. For example, if the manager deserializes but the
        // game does not, the saved manager is kept and a fresh game of that type is created below.
        gameManager = (CardGame.Manager) initialState.first;
        CardGame game = (CardGame) initialState.second;

        // if loading fails, fall back to a new Klondike game
        if (gameManager == null) gameManager = new KlondikeCardGame.Manager();
        // Runs after the manager fallback, so gameManager is never null here.
        if (game == null) game = gameManager.createGame(this, new Random());

        solitaireView.setGame(game);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // apply display orientation preferences
        Set allowedDisplayOrientations = preferences.getStringSet(
                getString(R.string.pref_key_display_orientation),
                new HashSet(Arrays.asList(getResources().getStringArray(
                        R.array.pref_display_orientation_defaults))));
        // The preference stores plain strings. With both present the screen rotates freely by
        // sensor, with one it is limited to that orientation, and with neither the requested
        // orientation is left unchanged.
        boolean portrait = allowedDisplayOrientations.contains("PORTRAIT");
        boolean landscape = allowedDisplayOrientations.contains("LANDSCAPE");
        if (portrait && landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (portrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if (landscape) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // load play automatically preference
        solitaireView.loadAutoMovePreference();

        // the game settings changed since the current game was started
        if (gameManager.hasSettingsChanged(this, solitaireView.getGame())) {
            // A game counts as in progress when canRedo or canUndo is true. Otherwise it is
            // replaced with a new one without asking.
            if (solitaireView.canRedo() || solitaireView.canUndo()) {
                // the game is in progress, so only notify the user
                new AlertDialog.Builder(this)
                        .setMessage(R.string.dialog_message_game_settings_changed)
                        .setPositiveButton(R.string.dialog_positive_game_settings_changed, null)
                        .create()
                        .show();
            } else {
                // nothing has been played yet, so start a new game with the new settings
                solitaireView.setGame(gameManager.createGame(this, new Random()));
            }
        }

        // get color scheme from preference
        CardStyle colorScheme;
        // valueOf throws IllegalArgumentException if the stored string is not a constant name. The
        // default branch throws only if a constant is added to ColorSchemes without a matching
        // case.
        SolitaireActivity.ColorSchemes colorSchemes = SolitaireActivity.ColorSchemes.valueOf(
                preferences.getString(getString(R.string.pref_key_color_scheme),
                        getString(R.string.pref_default_color_scheme)));
        switch (colorSchemes) {
            case NORMAL:
                colorScheme = new GreenPalette();
                break;
            case NIGHT:
                colorScheme = new DarkGreenPalette();
                break;
            default:
                throw new IllegalStateException("Should never happen!");
        }

        // make button bar color a darker shade of the background color
        int buttonBarBackgroundColor = colorScheme.getBackgroundColor();
        float[] hsv = new float[3];
        Color.colorToHSV(buttonBarBackgroundColor, hsv);
        hsv[2] = hsv[2] * 0.5f;
        buttonBarBackgroundColor = Color.HSVToColor(hsv);
        buttonBar.setBackgroundColor(buttonBarBackgroundColor);

        // get card style from preference
        ResourceCardRenderer cardRenderer;
        // NORMAL selects the diamond-pattern back renderer and LARGE the classic one. Both get
        // colorScheme, so the cards follow the palette chosen above.
        SolitaireActivity.CardStyles cardStyles = SolitaireActivity.CardStyles.valueOf(
                preferences.getString(getString(R.string.pref_key_card_style),
                        getString(R.string.pref_default_card_style)));
        switch (cardStyles) {
            case NORMAL:
                cardRenderer = new DiamondPatternCardBackRenderer(getResources(), colorScheme);
                break;
            case LARGE:
                cardRenderer = new ClassicCardRenderer(getResources(), colorScheme);
                break;
            default:
                throw new IllegalStateException("Should never happen!");
        }

        // Applied last so the renderer reflects both the color scheme and the card style read in
        // this pass.
        solitaireView.setStyle(cardRenderer);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onPause runs whenever the activity leaves the foreground, including when
        // SettingsActivity opens, so the file always holds the latest game before onCreate may
        // need to read it back.
        solitaireView.finishAnimations();

        saveGameState(this, gameManager, solitaireView.getGame());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // A true result from unexposeAndRefresh consumes the back press; only a false result lets
        // the default behavior finish the activity.
        if (!solitaireView.unexposeAndRefresh()) super.onBackPressed();
    }

    public void onRedoButtonClick(@SuppressWarnings("unused") View button) {
        solitaireView.redo();
    }

    public void onUndoButtonClick(@SuppressWarnings("unused") View button) {
        solitaireView.undo();
    }

    public void onDealButtonClick(@SuppressWarnings("unused") View button) {
        solitaireView.deal();
    }

    /**
     * Each button is enabled only when its action is possible, and disabled buttons are drawn at
     * 25% opacity instead of full.
     */
    public void updateButtonStates() {
        boolean redoable = solitaireView.canRedo();
        redoButton.setEnabled(redoable);
        redoButton.setAlpha(redoable ? 1.0f : 0.25f);

        boolean undoable = solitaireView.canUndo();
        undoButton.setEnabled(undoable);
        undoButton.setAlpha(undoable ? 1.0f : 0.25f);

        boolean deal = solitaireView.canDeal();
        dealButton.setEnabled(deal);
        dealButton.setAlpha(deal ? 1.0f : 0.25f);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        // Uses the same menu resource as the popup, so both menus offer the same actions.
        getMenuInflater().inflate(R.menu.solitaire, menu);
        return true;
    }

    public void onMenuButtonClick(@SuppressWarnings("unused") View button) {
        menuPopup.show();
    }

    public void onActionNewGameClick(MenuItem item) {
        // An id missing from gameManagersByMenuId throws, so every game-type item in the menu must
        // have an entry in the static map.
        final CardGame.Manager manager = (CardGame.Manager) gameManagersByMenuId.get(item.getItemId());
        if (manager == null) throw new IllegalStateException();

        // Uses the same in-progress rule as onResume. A game with undo or redo history needs
        // confirmation through the dialog, whose positive listener receives the chosen manager;
        // the null negative listener only dismisses it.
        if (solitaireView.canRedo() || solitaireView.canUndo()) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.dialog_title_abandon_game))
                    .setMessage(getString(R.string.dialog_message_abandon_game))
                    .setPositiveButton(getString(R.string.dialog_positive_abandon_game),
                            new NewGameClickListener(this, manager))
                    .setNegativeButton(getString(R.string.dialog_negative_abandon_game),
                            null)
                    .create()
                    .show();
        } else {
            // The manager is switched before the game so the pair saved in onPause and the
            // statistics both refer to the new game type.
            gameManager = manager;
            solitaireView.setGame(manager.createGame(this, new Random()));
        }
    }

    public void onActionRestartGameClick(@SuppressWarnings("unused") MenuItem item) {
        solitaireView.restart();
    }

    public void onActionStatisticsClick(@SuppressWarnings("unused") MenuItem item) {
        LayoutInflater inflater = getLayoutInflater();

        // create view with sorted titles to choose statistics
        TreeMap treeMap = new TreeMap();
        for (CardGame.Manager manager : (Collection<CardGame.Manager>) gameManagersByMenuId.values()) {
            treeMap.put(manager.getTitle(this), manager);
        }
        // Spinner position i shows titles.get(i), which is a key of treeMap, so the listeners can
        // map a selected title back to its manager.
        final List titles = new ArrayList(treeMap.keySet());

        LinearLayout titleLayout = (LinearLayout) inflater.inflate(R.layout.statistics_dialog_title, null);
        Spinner spinner = (Spinner) titleLayout.findViewById(R.id.spinner);
        ArrayAdapter spinnerArrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, titles);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerArrayAdapter);

        // The scroll view starts empty and becomes the dialog body; it is handed to the spinner
        // listener along with the inflater and treeMap.
        final ScrollView scrollView = new ScrollView(this);
        spinner.setOnItemSelectedListener(new StatisticsSpinnerListener(this, scrollView, inflater, treeMap));

        // select current game type
        String currentGameTitle = gameManager.getTitle(this);
        // Preselects the current game type. If its title is not in the list, the spinner keeps its
        // first entry.
        for (int i = 0; i < titles.size(); ++i) {
            if (((String) titles.get(i)).equals(currentGameTitle)) {
                spinner.setSelection(i);
                break;
            }
        }

        // The positive button just closes the dialog. The negative button gets the spinner and
        // treeMap so it can tell which game type is selected.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(scrollView)
                .setPositiveButton(getString(R.string.dialog_positive_statistics), null)
                .setNegativeButton(
                        getString(R.string.dialog_negative_statistics),
                        new ResetStatisticsClickListener(this, spinner, treeMap))
                .create();
        // The custom title carries the spinner, so the game-type chooser sits above the scrolling
        // statistics.
        dialog.setCustomTitle(titleLayout);
        dialog.show();
    }

    public void onActionHelpClick(@SuppressWarnings("unused") MenuItem item) {
        // Joins the general help, parsed from HTML, with the help text of the current game into
        // one message.
        CharSequence message = TextUtils.concat(
                Html.fromHtml(getString(R.string.dialog_message_help)),
                solitaireView.getGame().getHelpText(getResources()));
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_help)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_positive_help, null)
                .create()
                .show();
    }

    public void onActionSettingsClick(@SuppressWarnings("unused") MenuItem item) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * Any exception from recordStatistics is logged and swallowed, so a statistics failure does
     * not interrupt the game.
     */
    public void collectStatistics() {
        try {
            gameManager.recordStatistics(this, solitaireView.getGame());
        } catch (Exception e) {
            Log.e("o.i.solitaire", "collecting statistics failed", e);
        }
    }

    /**
     * Reads the private file "game" through gzip and Java deserialization, first the manager and
     * then the game. Any failure leaves the parts not yet read as null and is logged; a missing
     * file, as on first launch, gets its own message. The returned Pair itself is never null.
     */
    private static Pair loadGameState(Context context) {
        FileInputStream fileInputStream = null;
        GZIPInputStream gzipInputStream = null;
        ObjectInputStream objectInputStream = null;
        CardGame game = null;
        CardGame.Manager gameManager = null;
        try {
            Log.d("o.i.solitaire", "load game state");
            fileInputStream = context.openFileInput("game");
            gzipInputStream = new GZIPInputStream(fileInputStream);
            objectInputStream = new ObjectInputStream(gzipInputStream);
            // The casts assume the file was written by saveGameState; a ClassCastException or an
            // unknown class falls into the generic catch.
            gameManager = (CardGame.Manager) objectInputStream.readObject();
            game = (CardGame) objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            Log.e("o.i.solitaire", "game state file not found", e);
        } catch (Exception e) {
            Log.e("o.i.solitaire", "game state loading failure", e);
        } finally {
            // Closing the outermost stream that was opened also closes the streams it wraps. For
            // example, if GZIPInputStream rejects a bad header, only the file stream exists and
            // only it is closed.
            try {
                if (objectInputStream != null) objectInputStream.close();
                else if (gzipInputStream != null) gzipInputStream.close();
                else if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                Log.e("o.i.solitaire", "game state file I/O failure", e);
            }
        }

        return Pair.create(gameManager, game);
    }

    /**
     * Writes the manager and then the game, in the order loadGameState reads them back. Both must
     * be Serializable; a NotSerializableException is an IOException and is logged by the second
     * catch.
     */
    private static void saveGameState(Context context, CardGame.Manager gameManager, CardGame game) {
        FileOutputStream fileOutputStream = null;
        GZIPOutputStream gzipOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            Log.d("o.i.solitaire", "save game state");

            // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
            fileOutputStream = context.openFileOutput("game", Context.MODE_PRIVATE);
            gzipOutputStream = new GZIPOutputStream(fileOutputStream);
            objectOutputStream = new ObjectOutputStream(gzipOutputStream);
            objectOutputStream.writeObject(gameManager);
            objectOutputStream.writeObject(game);
        } catch (FileNotFoundException e) {
            Log.e("o.i.solitaire", "game state file not found", e);
        } catch (IOException e) {
            Log.e("o.i.solitaire", "game state file I/O failure", e);
        } finally {
            try {
                // Closing the ObjectOutputStream flushes it and closes the gzip stream, which
                // writes the gzip trailer; the file is complete only after this close.
                if (objectOutputStream != null) objectOutputStream.close();
                else if (gzipOutputStream != null) gzipOutputStream.close();
                else if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                Log.e("o.i.solitaire", "game state file I/O failure", e);
            }
        }

        // Logged after the streams close, so the size covers the finished compressed file; a file
        // that was never created reports 0.
        Log.d("o.i.solitaire", String.format("game state file is %d bytes",
                context.getFileStreamPath("game").length()));
    }

    /**
     * Constant names must match the strings stored under the card style preference, because
     * onResume converts them with valueOf.
     */
    public enum CardStyles {
        NORMAL,
        LARGE
    }

    /**
     * Constant names must match the stored color scheme strings; each constant maps to one palette
     * in onResume.
     */
    public enum ColorSchemes {
        NORMAL,
        NIGHT
    }
}
