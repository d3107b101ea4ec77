// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.iview;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The state UI of a page inside its content wrapper: 1 content, 2 loading, 3 empty, 4 error.
 * Only the view of the current state is shown; the state views are made when first needed.
 */
public class AffectUI {
    public static final int AFFECT_CONTENT = 1;
    public static final int AFFECT_LOADING = 2;
    public static final int AFFECT_EMPTY = 3;
    public static final int AFFECT_ERROR = 4;

    private final ViewGroup parent;
    private final SparseArray<View> views = new SparseArray<>();
    private final View.OnClickListener retryListener;
    private int affect = AFFECT_CONTENT;
    private Object extraObj;

    public AffectUI(ViewGroup parent, View contentView, View.OnClickListener retryListener) {
        this.parent = parent;
        this.retryListener = retryListener;
        views.put(AFFECT_CONTENT, contentView);
    }

    public Object getExtraObj() {
        return extraObj;
    }

    public void setExtraObj(Object extraObj) {
        this.extraObj = extraObj;
    }

    public int getAffect() {
        return affect;
    }

    /** The view of that state, or null for an unknown state. */
    public View getAffectView(int state) {
        View view = views.get(state);
        if (view == null && state >= AFFECT_LOADING && state <= AFFECT_ERROR) {
            Context context = parent.getContext();
            if (state == AFFECT_LOADING) {
                ProgressBar bar = new ProgressBar(context);
                bar.setIndeterminate(true);
                view = bar;
            } else {
                TextView tv = new TextView(context);
                tv.setTextColor(Color.GRAY);
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER);
                tv.setPadding(40, 40, 40, 40);
                if (state == AFFECT_ERROR) {
                    tv.setOnClickListener(retryListener);
                } else {
                    tv.setText("暂无数据");
                }
                view = tv;
            }
            parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            views.put(state, view);
        }
        return view;
    }

    /** Shows the view of that state and hides the others. */
    public void switchAffect(int state) {
        affect = state;
        View show = getAffectView(state);
        if (state == AFFECT_ERROR && show instanceof TextView) {
            ((TextView) show).setText(extraObj == null ? "加载失败, 点击重试" : extraObj + "\n点击重试");
        }
        for (int i = 0; i < views.size(); i++) {
            View v = views.valueAt(i);
            if (v != null) {
                v.setVisibility(v == show ? View.VISIBLE : View.GONE);
            }
        }
    }
}
