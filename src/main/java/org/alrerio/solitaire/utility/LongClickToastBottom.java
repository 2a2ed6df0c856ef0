/*
 * Stateless long-click listener shared as one instance that shows the clicked view's content
 * description as a short toast. The toast is positioned relative to the window's visible frame.
 */
package org.alrerio.solitaire.utility;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows the view's content description in a toast anchored
 * to the bottom right when the view is long clicked.
 */
public final class LongClickToastBottom implements View.OnLongClickListener {
    private static final LongClickToastBottom instance = new LongClickToastBottom();

    public static LongClickToastBottom getInstance() {
        return instance;
    }

    private LongClickToastBottom() {

    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();

        Rect root_location = new Rect();
        view.getRootView().getWindowVisibleDisplayFrame(root_location);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // The view's top-left corner relative to the visible frame, because toast offsets are
        // measured from that frame's edges.
        int p_x = location[0] - root_location.left;
        int p_y = location[1] - root_location.top;

        int height = view.getHeight();

        Toast toast = Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT);
        // With RIGHT|BOTTOM gravity, the x offset puts the toast's right edge at the view's left
        // edge, and the y offset puts its bottom at the view's vertical middle. For example, a
        // 1080x1920 frame with a view at (100, 500) and height 80 gives offsets 980 and 1380.
        toast.setGravity(
                Gravity.RIGHT | Gravity.BOTTOM,
                root_location.width() - p_x,
                root_location.height() - p_y - height / 2
        );
        toast.show();
        // Returning true consumes the long click.
        return true;
    }

}
