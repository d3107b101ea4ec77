// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvoro.moxibustion.R;

/** An adapter's state row: loading (1), empty (2) or error (3); 0 shows nothing. */
public class ItemShowStateLayout extends FrameLayout {

    private final ProgressBar loadingView;
    private final TextView emptyView;
    private final TextView errorView;

    public ItemShowStateLayout(Context context) {
        this(context, null);
    }

    public ItemShowStateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (40 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        loadingView = new ProgressBar(context);
        emptyView = text(context, "暂无数据");
        emptyView.setId(R.id.base_empty_tip_view);
        errorView = text(context, "加载失败, 点击重试");
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(loadingView, lp);
        addView(emptyView, new LayoutParams(lp));
        addView(errorView, new LayoutParams(lp));
        setShowState(0);
    }

    private static TextView text(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.parseColor("#999999"));
        view.setGravity(Gravity.CENTER);
        return view;
    }

    public void setShowState(int state) {
        loadingView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        errorView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
    }
}
