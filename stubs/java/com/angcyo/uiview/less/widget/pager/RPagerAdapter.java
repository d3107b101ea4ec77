// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.pager;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** Pager adapter whose pages are inflated from {@link #getLayoutId} and bound in {@link #initItemView}. */
public abstract class RPagerAdapter extends PagerAdapter {

    /** Layout id of the page at {@code position}. */
    public abstract int getLayoutId(int position, int viewType);

    /** Binds a page after its layout is inflated. */
    public void initItemView(View rootView, int position, int viewType) {
    }

    public int getItemType(int position) {
        return 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int viewType = getItemType(position);
        View root = LayoutInflater.from(container.getContext()).inflate(getLayoutId(position, viewType), container, false);
        container.addView(root);
        initItemView(root, position, viewType);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
