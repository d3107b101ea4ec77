// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.helper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Chained control over a view group (the title bar and its parts): select a view, then style it.
 * A call on a missing selection or a view of the wrong kind does nothing.
 */
public class ViewGroupHelper {
    private final ViewGroup root;
    private View selected;

    public ViewGroupHelper(ViewGroup root) {
        this.root = root;
        this.selected = root;
    }

    /** Selects the view with that id, searching from the wrapped group (which counts itself). */
    public ViewGroupHelper selector(int id) {
        selected = root == null ? null : root.findViewById(id);
        return this;
    }

    /** Selects the n-th child of the wrapped group. */
    public ViewGroupHelper selectorByIndex(int index) {
        selected = root != null && index >= 0 && index < root.getChildCount() ? root.getChildAt(index) : null;
        return this;
    }

    public ViewGroupHelper setImageResource(int res) {
        if (selected instanceof ImageView) {
            ((ImageView) selected).setImageResource(res);
        }
        return this;
    }

    public ViewGroupHelper setTextColor(int color) {
        if (selected instanceof TextView) {
            ((TextView) selected).setTextColor(color);
        }
        return this;
    }

    public ViewGroupHelper setBackgroundColor(int color) {
        if (selected != null) {
            selected.setBackgroundColor(color);
        }
        return this;
    }

    public ViewGroupHelper setVisibility(int visibility) {
        if (selected != null) {
            selected.setVisibility(visibility);
        }
        return this;
    }

    public ViewGroupHelper visible(int visibility) {
        return setVisibility(visibility);
    }

    /** Appends the view to the wrapped group. */
    public ViewGroupHelper addView(View view) {
        if (root != null && view != null) {
            root.addView(view);
        }
        return this;
    }
}
