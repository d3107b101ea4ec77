/*
 * Fills one settings-style row through a small builder: build wraps an existing view, the setters
 * only store values and return the same helper for chaining, and doIt is the one step that writes
 * them into the view. Nothing appears on screen until doIt runs, so it must come last.
 */
package com.renvoro.moxibustion.helper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvoro.moxibustion.R;

/**
 * 设置类界面的一行: 左边标题, 右边灰色文本, 点击事件
 */
public class IJItemHelper {

    private final View itemView;
    private String itemText;
    private String itemDarkText;
    private View.OnClickListener clickListener;

    private IJItemHelper(View itemView) {
        this.itemView = itemView;
    }

    public static IJItemHelper build(View itemView) {
        return new IJItemHelper(itemView);
    }

    public IJItemHelper setItemText(String itemText) {
        this.itemText = itemText;
        return this;
    }

    public IJItemHelper setItemDarkText(String itemDarkText) {
        this.itemDarkText = itemDarkText;
        return this;
    }

    public IJItemHelper setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public void doIt() {
        if (itemView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) itemView;
            // A ViewGroup without the title view is emptied and gets the row layout inflated into
            // it. A plain container becomes a row on its first bind, and later binds reuse the
            // inflated views.
            if (group.findViewById(R.id.ij_item_text) == null) {
                group.removeAllViews();
                LayoutInflater.from(group.getContext()).inflate(R.layout.item_ij_info_layout, group, true);
            }
            ((TextView) group.findViewById(R.id.ij_item_text)).setText(itemText);
            ((TextView) group.findViewById(R.id.ij_item_dark_text)).setText(itemDarkText);
        } else if (itemView instanceof TextView) {
            ((TextView) itemView).setText(itemText);
        }
        // A null listener also clears a handler left from an earlier bind of a reused view.
        itemView.setOnClickListener(clickListener);
        //没有点击事件时, 不拦截整行的点击
        itemView.setClickable(clickListener != null);
    }
}
