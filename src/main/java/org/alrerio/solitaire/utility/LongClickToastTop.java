/*
 * Stateless long-click listener shared as one instance that shows the view's content description
 * in a short toast just under the view, positioned within the window's visible frame.
 */
package org.alrerio.solitaire.utility;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

/**
 * Shows the view's content description in a toast below the view
 * when it is long clicked.
 */
public final class LongClickToastTop implements View.OnLongClickListener {
    private static final LongClickToastTop instance = new LongClickToastTop();

    public static LongClickToastTop getInstance() {
        return instance;
    }

    private LongClickToastTop() {

    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();

        Rect root_location = new Rect();
        view.getRootView().getWindowVisibleDisplayFrame(root_location);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // The view's top-left corner relative to the visible frame, from whose edges the toast
        // offsets are measured.
        int p_x = location[0] - root_location.left;
        int p_y = location[1] - root_location.top;

        int width = view.getWidth();
        int height = view.getHeight();

        Toast toast = Toast.makeText(context, view.getContentDescription(), Toast.LENGTH_SHORT);
        // With RIGHT|TOP gravity, the toast's right edge sits at the view's horizontal centre and
        // its top at the view's bottom. For example, a 1080-wide frame with a 200x80 view at (100,
        // 500) gives offsets 880 and 580.
        toast.setGravity(
                Gravity.RIGHT | Gravity.TOP,
                root_location.width() - p_x - width / 2,
                p_y + height
        );
        toast.show();
        // Returning true consumes the long click.
        return true;
    }

}
