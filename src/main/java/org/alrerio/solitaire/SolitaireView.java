/*
 * Draws a card game and turns touch gestures into game actions. Background, empty anchors and
 * settled cards are drawn into a bitmap only when a redraw is requested, while moving, exposed and
 * dragged cards are drawn over it on every frame. A press, a move past the touch slop and a
 * release become a drag and drop; a release without a drag becomes a click, and a delayed runnable
 * handles long presses. Layout changes go through the card animator, whose queue runs settle and
 * redraw tasks after moves end. Exposing an anchor lifts chosen cards into a centred grid so one
 * of them can be dragged.
 */
package org.alrerio.solitaire;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * UI for a {@link CardGame} instance.
 *
 * Handles touch input and dispatches it to the game logic, and renders the cards.
 */
public class SolitaireView extends View {

    /**
     * Auto-move setting.
     */
    public enum AutoMove {
        /**
         * Parsed with valueOf from the stored preference string, so that string must equal one of
         * these names.
         */
        ALWAYS,
        FLING_ONLY,
        NEVER,
    }

    /**
     * Replays a won game one move per step, each step after the previous one's animations.
     */
    final Runnable replayRunnable = new AnimationTickRunnable(this);
    /**
     * Rendering state starts pending so the first onDraw fills the anchor buffer.
     * Consumed with getAndSet in onDraw, so a request made after that point stays set for the next
     * frame.
     */
    private final AtomicBoolean redrawPending = new AtomicBoolean(true);
    /**
     * Enqueued by scheduleSettle, so it runs only after the moves started by a drop have finished.
     */
    private final Runnable settleRunnable = new AutoMoveRunnable(this);
    /**
     * Fling speed threshold in dp per second; shouldAutoMove multiplies it by the screen density
     * to get pixels per second.
     */
    private final int flingThresholdDp = 1250;
    public static int INVALID_POINTER_ID = MotionEvent.INVALID_POINTER_ID;
    private final ViewConfiguration viewConfig;
    private final SolitaireActivity activity;
    /**
     * Created in onSizeChanged, so it stays null until the view first gets a size.
     */
    CardAnimator cardAnimator;
    CardGame game;
    private CardTheme style;
    /**
     * Reallocated at view size on every size change; holds the part of the scene that drawAnchors
     * renders.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private int width, height;
    private int cardWidth, cardHeight;
    /**
     * Point of the last ACTION_DOWN. It is used for the touch-slop test and, at drag start, to
     * pick the card instead of the current finger point.
     */
    private float downX;
    private float downY;
    private int activePointerId = INVALID_POINTER_ID;
    /**
     * Non-null exactly while an anchor is exposed; exposedCards and exposedDragRanges are set and
     * cleared together with it.
     */
    private CardAnchor exposedAnchor;
    private ArrayList exposedCards;
    /**
     * Maps each exposed card, by identity, to its (start index, count) drag range within the
     * exposed anchor.
     */
    private IdentityHashMap exposedDragRanges;
    private CardAnchor dragSource;
    /**
     * (start index, count) of the dragged run in dragSource's card list.
     */
    private Pair dragSourceRange;
    /**
     * A subList view over dragSource's card list, not a copy; null when no drag is in progress.
     */
    private List draggedCards;
    /**
     * Dragged card's top-left minus the touch point at drag start, so the card keeps the same grip
     * point under the finger.
     */
    private PointF dragOffset;
    private boolean dragging;
    private Runnable longPressRunnable;
    /**
     * Reset on every ACTION_DOWN; when true at ACTION_UP, the release is not treated as a click.
     */
    boolean longPressed;
    /**
     * Obtained on ACTION_DOWN and recycled on ACTION_UP or ACTION_CANCEL; dropCards reads it
     * before the recycle.
     */
    private VelocityTracker velocityTracker;

    public SolitaireView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor there is no activity; at run time the context must be a
        // SolitaireActivity or the cast fails.
        activity = isInEditMode() ? null : (SolitaireActivity) context;
        viewConfig = ViewConfiguration.get(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private AutoMove autoMove;
    private SharedPreferences preferences;

    /**
     * autoMove is null until this runs, and shouldAutoMove switches on it, so it must be loaded
     * before the first drop.
     */
    public void loadAutoMovePreference() {
        autoMove = AutoMove.valueOf(preferences.getString(activity.getString(R.string.pref_key_auto_move), activity.getString(R.string.pref_default_auto_move)));
    }

    /**
     * While the view is disabled, redoAll applies every remaining redo step at once, and when it
     * returns true the cards are laid out again; then every in-flight move is snapped to its
     * target.
     */
    public void finishAnimations() {
        if (!isEnabled() && game != null && game.getHistory().redoAll()) {
            layoutCards();
        }
        if (cardAnimator != null) {
            cardAnimator.finish();
        }
    }

    /**
     * Returns true only when an exposure was open, after laying the cards out again.
     */
    public boolean unexposeAndRefresh() {
        if (unexpose()) {
            layoutCards();
            return true;
        }
        return false;
    }

    /**
     * A new bitmap and animator are made for each size. The animator's speed scale is 1.5 times
     * the diagonal: a 1080 by 1920 view has a diagonal near 2203 px, so the scale is about 3304
     * and a move of that length lasts half a second.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        float maxDistance = 1.5f * (float) Math.sqrt(w * w + h * h);
        cardAnimator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? new FrameCardAnimator(this, maxDistance) : new CardAnimator2(this, maxDistance);
        recalculateSizes();
    }

    public CardGame getGame() {
        return game;
    }

    /**
     * Any drag on the old game is cancelled first. A won game disables the view, which blocks
     * touches and makes the can* queries return false.
     */
    public void setGame(CardGame game) {
        cancelDrag();
        Log.d("o.i.solitaire", "set game to " + game);
        this.game = game;
        game.setView(this);
        recalculateSizes();
        setEnabled(!game.isWon());
    }

    public void setStyle(CardTheme style) {
        Log.d("o.i.solitaire", "set style to " + style);
        this.style = style;
        recalculateSizes();
    }

    /**
     * Does nothing until game, style and a nonzero size are all known, so the three setters can be
     * called in any order.
     */
    private void recalculateSizes() {
        if (game == null || style == null || width == 0 || height == 0) {
            return;
        }
        // Width is limited to 1.6 times the height, then split by the game's width in cards, and
        // height keeps a 3:4 ratio. For a game 7 wide and 4 high on 1920 by 1080, 1728 / 7 gives
        // 246.9 by 329.1, too tall for 4 rows, so fitFactor 0.82 shrinks it to about 202 by 270.
        float newCardWidth = Math.min(width, height * 1.6f) / game.getWidthInCards();
        float newCardHeight = newCardWidth / 0.75f;
        float fitFactor = height / newCardHeight / game.getHeightInCards();
        if (fitFactor < 1) {
            newCardWidth *= fitFactor;
            newCardHeight *= fitFactor;
        }
        cardWidth = (int) newCardWidth;
        cardHeight = (int) newCardHeight;
        style.setCardSize(cardWidth, cardHeight);
        // In-flight moves are snapped before layout so old-size targets do not linger, and snapped
        // again after it so the new placement appears at once instead of animating.
        cardAnimator.finish();
        game.layout(width, height, cardWidth, cardHeight);
        layoutCards();
        cardAnimator.finish();
        requestRedraw();
        postInvalidate();
    }

    /**
     * Places the cards of the anchors and, if an anchor is exposed, the exposed cards; then
     * updates the activity's button states.
     *
     * @see #layoutExposedCards()
     */
    public void layoutCards() {
        for (CardAnchor anchor : game.getAnchors()) {
            // Only anchors flagged dirty are placed; each gets the animator so it can move its
            // cards through it.
            if (anchor.isLayoutDirty()) {
                anchor.place(cardAnimator, style, cardWidth, cardHeight);
            }
        }
        if (isExposed()) {
            layoutExposedCards();
        }
        activity.updateButtonStates();
    }

    /**
     * Lays out the exposed cards in columns centred in the view, moving the ones that already
     * have a position with the animator.
     */
    private void layoutExposedCards() {
        int cardCount = exposedCards.size();
        // Each card takes 7/6 of its size, which is the card plus a one-sixth gap. For height 1920
        // and card height 270 the pitch is 315 and maxRows is 6, so 8 cards make 2 columns, of 6
        // and 2 rows.
        int maxRows = (int) (height / (cardHeight * 1.1666666f));
        int columns = cardCount / maxRows + (cardCount % maxRows != 0 ? 1 : 0);
        // Centres the block: the total pitch minus the one trailing gap, with the rest split
        // evenly on both sides; each column's y is centred the same way for its own row count.
        float x = (width - cardWidth * columns * 1.1666666f + cardWidth * 0.16666667f) / 2;
        int index = 0;
        for (int column = 0; column < columns; column++) {
            int rowCount = Math.min(maxRows, cardCount - index);
            float y = (height - cardHeight * rowCount * 1.1666666f + cardHeight * 0.16666667f) / 2;
            for (int row = 0; row < rowCount; row++) {
                Card card = (Card) exposedCards.get(index);
                PointF cardPos = card.getPosition();
                // Cards with no position yet are placed directly, cards elsewhere animate to their
                // slot, and cards already there are left alone.
                if (cardPos == null) {
                    card.setPosition(new PointF(x, y));
                } else if (!cardPos.equals(x, y)) {
                    cardAnimator.moveCard(card, new PointF(x, y));
                }
                y += cardHeight * 1.1666666f;
                ++index;
            }
            x += cardWidth * 1.1666666f;
        }
    }

    /**
     * Only marks the buffer stale; nothing is repainted until the next onDraw, so callers
     * invalidate separately. The flag is atomic, so it can be set from any thread.
     */
    public void requestRedraw() {
        redrawPending.set(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (style == null) {
            canvas.drawColor(Color.BLACK);
            return;
        }
        assert cardAnimator != null;
        // Below API 16 the whole draw runs while holding CardAnimator2's lock.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((CardAnimator2) cardAnimator).acquireLock();
        }
        // The buffer is rebuilt only when requested; otherwise the last one is reused as is.
        if (redrawPending.getAndSet(false)) {
            bufferCanvas.drawColor(style.getPalette().getBackgroundColor());
            drawAnchors(bufferCanvas);
        }
        canvas.drawBitmap(buffer, 0, 0, null);
        // Half-transparent black dims the table behind the exposed cards, which drawCards then
        // paints above it.
        if (isExposed() && isEnabled()) {
            canvas.drawColor(0x80000000);
        }
        drawCards(canvas);
        // The won state is dimmed over everything, cards included.
        if (!isEnabled()) {
            canvas.drawColor(0x80000000);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            ((CardAnimator2) cardAnimator).releaseLock();
        }
    }

    /**
     * Renders each pile into the buffer from the bottom up and stops at the first animating card,
     * since drawCards draws that card and everything above it on each frame; lifted cards are
     * skipped because they are drawn elsewhere.
     */
    private void drawAnchors(Canvas canvas) {
        if (game == null) {
            return;
        }
        assert style != null;
        for (CardAnchor anchor : game.getAnchors()) {
            PointF anchorPos = anchor.getPosition();
            style.drawEmptyAnchor(canvas, anchorPos.x, anchorPos.y);
            ArrayList<Card> cards = anchor.getCards();
            for (Card card : cards) {
                if (card.isAnimating()) {
                    break;
                }
                if (card.isLifted()) {
                    continue;
                }
                drawCard(canvas, card);
            }
        }
    }

    /**
     * Complements drawAnchors: isMoving stays true once a pile reaches an animating card, so from
     * there up every non-lifted card is drawn here. Exposed cards come next and dragged cards
     * last, so they lie on top.
     */
    private void drawCards(Canvas canvas) {
        if (game == null) {
            return;
        }
        assert style != null;
        if (cardAnimator == null) {
            return;
        }
        for (CardAnchor anchor : game.getAnchors()) {
            boolean isMoving = false;
            ArrayList<Card> cards = anchor.getCards();
            for (Card card : cards) {
                isMoving |= card.isAnimating();
                if (!isMoving || card.isLifted()) {
                    continue;
                }
                drawCard(canvas, card);
            }
        }
        if (exposedCards != null) {
            Iterator iterator = exposedCards.iterator();
            while (iterator.hasNext()) {
                drawCard(canvas, (Card) iterator.next());
            }
        }
        if (draggedCards == null) {
            return;
        }
        Iterator iterator = draggedCards.iterator();
        while (iterator.hasNext()) {
            drawCard(canvas, (Card) iterator.next());
        }
    }

    /**
     * The card must already have a position.
     */
    private void drawCard(Canvas canvas, Card card) {
        assert (style != null);
        PointF cardPos = card.getPosition();
        if (card.isFaceDown()) {
            style.drawCardBack(canvas, cardPos.x, cardPos.y);
        } else {
            style.drawCardFace(canvas, cardPos.x, cardPos.y, card);
        }
    }

    /**
     * A won game is not restarted; a toast is shown and the cards are settled instead. Otherwise
     * the exposure is closed and undoAll rolls back the whole history.
     */
    public void restart() {
        if (!isEnabled()) {
            Toast.makeText(activity, activity.getString(R.string.toast_game_already_won), Toast.LENGTH_SHORT).show();
            settleGame();
            return;
        }
        cancelDrag();
        Log.d("o.i.solitaire", "restart");
        if (unexpose()) {
            layoutCards();
        }
        if (game != null && game.getHistory().undoAll()) {
            layoutCards();
        }
    }

    /**
     * All three return false while the view is disabled or has no game, so nothing is offered for
     * a won game.
     */
    public boolean canRedo() {
        return isEnabled() && game != null && game.getHistory().canRedo();
    }

    public boolean canUndo() {
        return isEnabled() && game != null && game.getHistory().canUndo();
    }

    public boolean canDeal() {
        return isEnabled() && game != null && game.canDeal();
    }

    public void redo() {
        cancelDrag();
        Log.d("o.i.solitaire", "redo");
        if (unexpose()) {
            layoutCards();
        }
        if (game != null && game.getHistory().redo()) {
            layoutCards();
        }
    }

    public void undo() {
        cancelDrag();
        Log.d("o.i.solitaire", "undo");
        if (unexpose()) {
            layoutCards();
        }
        if (game != null && game.getHistory().undo()) {
            layoutCards();
        }
    }

    public void deal() {
        cancelDrag();
        Log.d("o.i.solitaire", "deal");
        if (unexpose()) {
            layoutCards();
        }
        if (game != null && game.deal()) {
            layoutCards();
        }
    }

    /**
     * Disabling the view stops onTouchEvent from handling further touches; the toast uses the
     * number of actions in the history as the move count.
     */
    public void onGameWon() {
        setEnabled(false);
        Resources resources = activity.getResources();
        int moves = game.getHistory().getActionCount();
        Toast.makeText(activity, resources.getQuantityString(R.plurals.toast_game_won_in_n_moves, moves, moves), Toast.LENGTH_LONG).show();
        settleGame();
        activity.collectStatistics();
    }

    /**
     * Pending tasks are dropped and the cards laid out; the redraw task is queued so it runs after
     * the resulting moves end.
     */
    private void settleGame() {
        cardAnimator.clearQueue();
        layoutCards();
        cardAnimator.enqueue(new ScheduledRedrawRunnable(this));
    }

    public boolean isExposed() {
        return exposedAnchor != null;
    }

    public void expose(CardAnchor anchor) {
        Log.d("o.i.solitaire", "expose " + anchor);
        // runLengths parallels the anchor's cards, and each index with a positive length is
        // exposed with drag range (index, length). For [0, 3, 0, 1], cards 1 and 3 are exposed
        // with ranges (1, 3) and (3, 1). Null means the anchor cannot be exposed.
        int[] runLengths = anchor.getRunLengths();
        if (runLengths == null) {
            return;
        }
        ArrayList<Card> cards = anchor.getCards();
        exposedAnchor = anchor;
        exposedDragRanges = new IdentityHashMap();
        exposedCards = new ArrayList();
        for (int i = 0; i < runLengths.length; ++i) {
            if (runLengths[i] > 0) {
                Card card = cards.get(i);
                exposedDragRanges.put(card, Pair.create(i, runLengths[i]));
                exposedCards.add(card);
                card.setLifted(true);
            }
        }
        // With one candidate or none there is nothing to choose, so the exposure is closed again,
        // which lowers that card.
        if (exposedCards.size() <= 1) {
            unexpose();
        }
    }

    /**
     * Cards in the current drag stay lifted, so closing an exposure mid-drag does not drop them
     * back into place.
     */
    public boolean unexpose() {
        if (exposedAnchor == null) {
            return false;
        }
        Log.d("o.i.solitaire", "unexpose");
        exposedAnchor.onCardsChanged();
        for (Card card : (List<Card>) exposedCards) {
            if (draggedCards == null || !draggedCards.contains(card)) {
                card.setLifted(false);
            }
        }
        exposedAnchor = null;
        exposedDragRanges = null;
        exposedCards = null;
        return true;
    }

    /**
     * Returns false while disabled, so a won game ignores the whole gesture; otherwise every event
     * is claimed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each gesture gets a fresh tracker. The long-press runnable is posted for the
                // system timeout and removed once a drag starts or the finger lifts.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                activePointerId = pointerId;
                downX = ev.getX(pointerIndex);
                downY = ev.getY(pointerIndex);
                longPressed = false;
                longPressRunnable = new DelayedTouchRunnable(this, ev, pointerIndex);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                velocityTracker.addMovement(ev);
                if (pointerId != activePointerId) {
                    break;
                }
                final float x = ev.getX(pointerIndex);
                final float y = ev.getY(pointerIndex);
                // Once dragging is set it stays set, so the slop test only decides the first move.
                boolean startDrag = dragging
                        || Math.abs(x - downX) > viewConfig.getScaledTouchSlop()
                        || Math.abs(y - downY) > viewConfig.getScaledTouchSlop();
                if (startDrag) {
                    removeCallbacks(longPressRunnable);
                    // dragCards runs before dragging is updated, because it starts a drag only
                    // while dragging is still false.
                    dragCards(ev, pointerIndex);
                }
                dragging = startDrag;
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(ev);
                removeCallbacks(longPressRunnable);
                // dropCards runs before the tracker is recycled and before activePointerId is
                // reset, since shouldAutoMove reads both.
                if (dragging) {
                    dropCards(ev, pointerIndex);
                } else if (!longPressed) {
                    handleClick(ev, pointerIndex);
                }
                activePointerId = INVALID_POINTER_ID;
                velocityTracker.recycle();
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelDrag();
                activePointerId = INVALID_POINTER_ID;
                removeCallbacks(longPressRunnable);
                velocityTracker.recycle();
                break;
            // When the active pointer lifts, tracking moves to the other of the first two
            // pointers.
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void dragCards(MotionEvent ev, int pointerIndex) {
        // Drag start, on the first move past the slop: pending tasks are dropped and the card
        // under the down point is picked. If no card is there, or it has no drag range,
        // draggedCards stays null, and because dragging is now true no later move retries, so the
        // gesture moves nothing.
        if (!dragging) {
            cardAnimator.clearQueue();
            final float x = downX;
            final float y = downY;
            Pair cardAt = findCardAt(x, y);
            if (cardAt != null) {
                CardAnchor dragAnchor = (CardAnchor) cardAt.first;
                Card dragCard = (Card) cardAt.second;
                Log.d("o.i.solitaire", "attempt drag " + dragCard + " on " + dragAnchor);
                if (!isExposed()) {
                    dragSourceRange = dragAnchor.getDragRange(dragCard);
                } else {
                    dragSourceRange = (Pair) exposedDragRanges.get(dragCard);
                }
                if (dragSourceRange != null) {
                    int dragStart = (Integer) dragSourceRange.first;
                    int dragCount = (Integer) dragSourceRange.second;
                    Log.d("o.i.solitaire", "drag " + dragCount + " card(s) at " + dragStart);
                    dragSource = dragAnchor;
                    draggedCards = dragSource.getCards().subList(dragStart, dragStart + dragCount);
                    PointF cardPos = ((Card) draggedCards.get(0)).getPosition();
                    dragOffset = new PointF(cardPos.x - x, cardPos.y - y);
                    for (Card card : (List<Card>) draggedCards) {
                        card.setLifted(true);
                    }
                    // Closing the exposure leaves the dragged cards lifted, since unexpose skips
                    // them.
                    if (unexpose()) {
                        layoutCards();
                    }
                    requestRedraw();
                }
            }
        }
        if (draggedCards != null) {
            float dragX = ev.getX(pointerIndex);
            float dragY = ev.getY(pointerIndex);
            // Stacks the run from the finger: with offset (-30, -40) and the finger at (500, 800),
            // the first card goes to (470, 760), and each later card sits lower by the spacing of
            // the card above it.
            float cardY = dragY + dragOffset.y;
            for (Card draggedCard : (List<Card>) draggedCards) {
                draggedCard.setPosition(new PointF(dragX + dragOffset.x, cardY));
                cardY += style.getSpacingY(draggedCard.isFaceDown());
            }
            postInvalidate();
        }
    }

    private void dropCards(MotionEvent ev, int pointerIndex) {
        boolean dropped = false;
        boolean shouldAutoMove = false;
        if (draggedCards != null) {
            final float dropX = ev.getX(pointerIndex);
            final float dropY = ev.getY(pointerIndex);
            // Two drop guesses are tried in order: the finger taken as a card's centre, then the
            // dragged card's real top-left. The first anchor that returns an insert index wins.
            Pair nearFinger = findNearestAnchor(dropX - cardWidth / 2, dropY - cardHeight / 2);
            Pair nearCard = findNearestAnchor(dropX + dragOffset.x, dropY + dragOffset.y);
            Pair[] options = new Pair[]{nearFinger, nearCard};
            for (Pair option : options) {
                if (option == null) {
                    continue;
                }
                CardAnchor dropAnchor = (CardAnchor) option.first;
                Card dropCard = (Card) option.second;
                Log.d("o.i.solitaire", "attempt drop onto " + dropCard + " on " + dropAnchor);
                Integer index = dropAnchor.findInsertIndex(dropCard, draggedCards);
                if (index != null) {
                    Log.d("o.i.solitaire", "drop at " + index);
                    for (Card card : (List<Card>) draggedCards) {
                        // Cards are lowered before the move is performed, so they are not left
                        // lifted in their new pile.
                        card.setLifted(false);
                    }
                    CardAnchor.MoveCardsAction move = new CardAnchor.MoveCardsAction(dragSource, (Integer) dragSourceRange.first, dropAnchor, index, (Integer) dragSourceRange.second, false);
                    game.performAction(move);
                    dropped = true;
                    break;
                }
            }
            // Read even after a successful drop, because it also decides whether a settle is
            // scheduled below.
            shouldAutoMove = shouldAutoMove();
            if (!dropped && shouldAutoMove) {
                // When no drop spot was found, auto-move lets the game pick a foundation target
                // for the run.
                Pair autoDropTarget = game.findFoundationTarget(draggedCards);
                if (autoDropTarget != null) {
                    CardAnchor dropAnchor = (CardAnchor) autoDropTarget.first;
                    Integer index = (Integer) autoDropTarget.second;
                    Log.d("o.i.solitaire", "auto-drop on " + dropAnchor + " at " + index);
                    for (Card card : (List<Card>) draggedCards) {
                        card.setLifted(false);
                    }
                    CardAnchor.MoveCardsAction move = new CardAnchor.MoveCardsAction(dragSource, (Integer) dragSourceRange.first, dropAnchor, index, (Integer) dragSourceRange.second, false);
                    game.performAction(move);
                    dropped = true;
                }
            }
            // The source anchor is notified whether or not the cards moved; layoutCards then moves
            // the cards to their new place or back where they came from.
            dragSource.onCardsChanged();
            if (!dropped) {
                for (Card card : (List<Card>) draggedCards) {
                    card.setLifted(false);
                }
            }
            dragSource = null;
            dragSourceRange = null;
            draggedCards = null;
            dragOffset = null;
            layoutCards();
            // A settle is queued only after a drop made with auto-move on.
            if (dropped && shouldAutoMove) {
                scheduleSettle();
            }
        }
    }

    /**
     * Queued on the animator, so the settle waits until the current moves finish.
     */
    public void scheduleSettle() {
        cardAnimator.enqueue(settleRunnable);
    }

    private boolean shouldAutoMove() {
        switch (autoMove) {
            case ALWAYS:
                return true;
            case FLING_ONLY:
                // FLING_ONLY compares squared speeds, so no root is needed. At density 2 the
                // threshold is 2500 px/s; a release at (2000, 1600) px/s gives 6,560,000, which is
                // at least 6,250,000, so it counts as a fling.
                final float flingFactor = getResources().getDisplayMetrics().density * flingThresholdDp;
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity(activePointerId);
                float velocityY = velocityTracker.getYVelocity(activePointerId);
                float velocity2 = velocityX * velocityX + velocityY * velocityY;
                return velocity2 >= flingFactor * flingFactor;
            case NEVER:
                return false;
        }
        throw new IllegalStateException();
    }

    /**
     * A tap while exposed only closes the exposure. Otherwise the tapped card, or null for an
     * empty anchor, goes to the anchor's onClick, and a true result triggers layout.
     */
    private void handleClick(MotionEvent ev, int pointerIndex) {
        cardAnimator.clearQueue();
        if (unexpose()) {
            layoutCards();
            return;
        }
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        Pair cardAt = findCardAt(x, y);
        if (cardAt != null) {
            CardAnchor clickAnchor = (CardAnchor) cardAt.first;
            Card clickCard = (Card) cardAt.second;
            Log.d("o.i.solitaire", "click " + clickCard + " on " + clickAnchor);
            if (clickAnchor.onClick(clickCard)) {
                layoutCards();
            }
        }
    }

    /**
     * Unlike a click, this does not close an exposure first, so while exposed it reaches only
     * lifted cards through findCardAt.
     */
    final void handleLongClick(MotionEvent ev, int pointerIndex) {
        cardAnimator.clearQueue();
        final float x = ev.getX(pointerIndex);
        final float y = ev.getY(pointerIndex);
        Pair cardAt = findCardAt(x, y);
        if (cardAt != null) {
            CardAnchor clickAnchor = (CardAnchor) cardAt.first;
            Card clickCard = (Card) cardAt.second;
            Log.d("o.i.solitaire", "long click " + clickCard + " on " + clickAnchor);
            if (clickAnchor.onLongClick(clickCard)) {
                layoutCards();
            }
        }
    }

    /**
     * The queue is cleared even when there is no drag. During a drag, its cards are lowered and
     * layoutCards moves them back to their pile.
     */
    private void cancelDrag() {
        if (cardAnimator != null) {
            cardAnimator.clearQueue();
        }
        if (draggedCards == null) {
            return;
        }
        Log.d("o.i.solitaire", "cancel drag");
        dragSource.onCardsChanged();
        for (Card card : (List<Card>) draggedCards) {
            card.setLifted(false);
        }
        dragSource = null;
        dragSourceRange = null;
        draggedCards = null;
        dragOffset = null;
        layoutCards();
    }

    /**
     * Returns (anchor, card), (anchor, null) for a hit on an empty anchor's outline, or null when
     * nothing is hit or when hits fall in two anchors. Hit boxes include the left and top edges
     * but not the right and bottom.
     */
    private Pair findCardAt(float x, float y) {
        CardAnchor pickAnchor = null;
        Card pickCard = null;
        for (CardAnchor anchor : game.getAnchors()) {
            final ArrayList<Card> cards = anchor.getCards();
            // Scans each pile from the top, so the topmost card under the point is taken. While
            // exposed, only lifted cards are considered. Animating cards are skipped.
            for (int i = cards.size() - 1; i >= 0; --i) {
                Card card = cards.get(i);
                if (card.isLifted() != isExposed() || card.isAnimating()) {
                    continue;
                }
                PointF cardPos = card.getPosition();
                if (x < cardPos.x || x >= cardPos.x + cardWidth || y < cardPos.y || y >= cardPos.y + cardHeight) {
                    continue;
                }
                // A second anchor also matching makes the touch ambiguous, so nothing is picked.
                if (pickAnchor != null) {
                    return null;
                }
                pickAnchor = anchor;
                pickCard = card;
                break;
            }
            // Empty outlines count only when not exposed.
            if (pickCard == null && anchor.isEmpty() && !isExposed()) {
                PointF anchorPos = anchor.getPosition();
                if (x >= anchorPos.x && x < anchorPos.x + cardWidth && y >= anchorPos.y && y < anchorPos.y + cardHeight) {
                    if (pickAnchor != null) {
                        return null;
                    }
                    pickAnchor = anchor;
                }
            }
        }
        if (pickAnchor == null) {
            return null;
        }
        return Pair.create(pickAnchor, pickCard);
    }

    /**
     * Measures the squared distance from the point to the top-left of each anchor's topmost
     * non-lifted card, or to the anchor itself when there is none, and keeps the closest.
     */
    private Pair findNearestAnchor(float x, float y) {
        float minDistance = Float.POSITIVE_INFINITY;
        CardAnchor minAnchor = null;
        Card minCard = null;
        for (CardAnchor anchor : game.getAnchors()) {
            Card visibleCard = topVisibleCard(anchor);
            PointF pos;
            if (visibleCard != null) {
                pos = visibleCard.getPosition();
            } else {
                pos = anchor.getPosition();
            }
            final float dx = x - pos.x;
            final float dy = y - pos.y;
            float distance = dx * dx + dy * dy;
            if (distance < minDistance) {
                minAnchor = anchor;
                minCard = visibleCard;
                minDistance = distance;
            }
        }
        // Too far from every anchor: 2.5 times half the card diagonal, squared.
        if (minDistance >= (cardWidth * cardWidth + cardHeight * cardHeight) / 4 * 6.25f) {
            return null;
        }
        if (minAnchor == null) {
            return null;
        }
        return Pair.create(minAnchor, minCard);
    }

    /**
     * During a drag the lifted run is skipped, so this returns the card under it; null for an
     * empty or fully lifted pile.
     */
    private Card topVisibleCard(CardAnchor anchor) {
        ArrayList<Card> cards = anchor.getCards();
        for (int i = cards.size() - 1; i >= 0; --i) {
            Card card = cards.get(i);
            if (!card.isLifted()) {
                return card;
            }
        }
        return null;
    }
}
