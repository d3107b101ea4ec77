// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.angcyo.uiview.less.base.helper.ViewGroupHelper;
import com.angcyo.uiview.less.iview.AffectUI;
import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.widget.group.FragmentContentWrapperLayout;
import com.renvoro.moxibustion.R;

/**
 * A page with a title bar (back view, title, right items) above a content wrapper that holds
 * getContentLayoutId() and the state views (AffectUI). Order: title bar, content, initBaseTitleLayout,
 * initRightControlLayout, then onInitBaseView.
 */
public class BaseTitleFragment extends BaseFragment {
    public static final String KEY_HIDE_TITLE_BAR = "key_hide_title_bar";
    public static final String KEY_HIDE_TITLE = "key_hide_title";
    public static final String KEY_FLOAT_TITLE_BAR = "key_float_title_bar";

    /** Root of the title bar. */
    protected ViewGroup titleBarLayout;
    protected ViewGroup leftControlLayout;
    protected ViewGroup rightControlLayout;
    protected TextView baseTitleView;
    protected FragmentContentWrapperLayout fragmentContentWrapperLayout;
    /** The inflated getContentLayoutId() (an empty frame when there is none). */
    protected View contentLayout;
    protected AffectUI affectUI;

    @Override
    protected int getLayoutId() {
        return R.layout.base_title_fragment_layout;
    }

    /** Layout inflated into the content wrapper; none by default. */
    protected int getContentLayoutId() {
        return 0;
    }

    /** Text of the title view. */
    protected String getFragmentTitle() {
        return null;
    }

    @Override
    protected void initBaseView(RBaseViewHolder viewHolder, Bundle arguments, Bundle savedInstanceState) {
        super.initBaseView(viewHolder, arguments, savedInstanceState);
        View root = viewHolder.itemView;
        titleBarLayout = root.findViewById(R.id.base_title_bar_layout);
        leftControlLayout = root.findViewById(R.id.base_title_left_layout);
        rightControlLayout = root.findViewById(R.id.base_title_right_layout);
        baseTitleView = root.findViewById(R.id.base_title_view);
        fragmentContentWrapperLayout = root.findViewById(R.id.base_content_wrapper);
        int contentId = getContentLayoutId();
        contentLayout = contentId != 0
                ? LayoutInflater.from(root.getContext()).inflate(contentId, fragmentContentWrapperLayout, false)
                : new FrameLayout(root.getContext());
        fragmentContentWrapperLayout.addView(contentLayout);
        affectUI = new AffectUI(fragmentContentWrapperLayout, contentLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAffectRetry();
            }
        });
        initBaseTitleLayout(arguments);
        initBaseContentLayout(viewHolder, arguments);
        initRightControlLayout();
        onInitBaseView(viewHolder, arguments, savedInstanceState);
    }

    /** Builds the title bar; reads key_hide_title_bar, key_hide_title and key_float_title_bar. */
    protected void initBaseTitleLayout(Bundle arguments) {
        baseTitleView.setText(getFragmentTitle());
        View back = titleBarLayout.findViewById(R.id.base_title_back_view);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleBackClick(v);
            }
        });
        if (arguments != null) {
            if (arguments.getBoolean(KEY_HIDE_TITLE_BAR, false)) {
                hideTitleBar();
            }
            if (arguments.getBoolean(KEY_HIDE_TITLE, false)) {
                hideTitleView();
            }
            if (arguments.getBoolean(KEY_FLOAT_TITLE_BAR, false)) {
                floatTitleBar();
            }
        }
    }

    /** Hook for subclasses that wire their content before the right items and onInitBaseView. */
    protected void initBaseContentLayout(RBaseViewHolder viewHolder, Bundle arguments) {
    }

    /** Hook for adding right-side title items; the base adds nothing. */
    protected void initRightControlLayout() {
    }

    protected void onInitBaseView(RBaseViewHolder viewHolder, Bundle arguments, Bundle savedInstanceState) {
    }

    protected void onTitleBackClick(View view) {
        backFragment();
    }

    public ViewGroupHelper titleControl() {
        return new ViewGroupHelper(titleBarLayout);
    }

    public ViewGroupHelper leftControl() {
        return new ViewGroupHelper(leftControlLayout);
    }

    public ViewGroupHelper rightControl() {
        return new ViewGroupHelper(rightControlLayout);
    }

    public void addRightItem(View view) {
        rightControl().addView(view);
    }

    /** The title bar overlays the content instead of sitting above it. */
    public void floatTitleBar() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) fragmentContentWrapperLayout.getLayoutParams();
        lp.removeRule(RelativeLayout.BELOW);
        fragmentContentWrapperLayout.setLayoutParams(lp);
    }

    public void hideTitleView() {
        baseTitleView.setVisibility(View.GONE);
    }

    public void hideTitleBar() {
        titleBarLayout.setVisibility(View.GONE);
        floatTitleBar();
    }

    /** Drops the bar's default look (its background). */
    public void hideBaseStyle() {
        titleBarLayout.setBackground(null);
    }

    public void setTitleBarLayoutColor(int color) {
        titleBarLayout.setBackgroundColor(color);
    }

    /** Replaces the bar's content with that layout. */
    public void replaceTitleBarLayout(int layoutId) {
        titleBarLayout.removeAllViews();
        LayoutInflater.from(titleBarLayout.getContext()).inflate(layoutId, titleBarLayout, true);
    }

    /** Switches the state UI (1 content, 2 loading, 3 empty, 4 error) and reports it to onAffectChange. */
    public void switchAffectUI(int affect) {
        if (affectUI == null) {
            return;
        }
        int from = affectUI.getAffect();
        View fromView = affectUI.getAffectView(from);
        affectUI.switchAffect(affect);
        if (from != affect) {
            onAffectChange(affectUI, from, affect, fromView, affectUI.getAffectView(affect));
        }
    }

    protected void onAffectChange(AffectUI affectUI, int fromAffect, int toAffect, View fromView, View toView) {
    }

    /** A tap on the error view: back to loading. */
    protected void onAffectRetry() {
        switchAffectUI(AffectUI.AFFECT_LOADING);
    }

    public void switchToContent() {
        switchAffectUI(AffectUI.AFFECT_CONTENT);
    }

    public void switchToError() {
        switchAffectUI(AffectUI.AFFECT_ERROR);
    }
}
