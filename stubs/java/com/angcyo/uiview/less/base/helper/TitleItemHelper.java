// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Builds one title-bar item: a TextView (setText) or an ImageView (setSrc), sized for the bar. */
public class TitleItemHelper {

    public static Builder build(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence text;
        private int textColor = Color.WHITE;
        private int src;
        private int visibility = View.VISIBLE;
        private int rightMargin;
        private View.OnClickListener clickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int color) {
            this.textColor = color;
            return this;
        }

        public Builder setSrc(int res) {
            this.src = res;
            return this;
        }

        public Builder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setRightMargin(int px) {
            this.rightMargin = px;
            return this;
        }

        public Builder setClickListener(View.OnClickListener listener) {
            this.clickListener = listener;
            return this;
        }

        public View build() {
            float density = context.getResources().getDisplayMetrics().density;
            int pad = (int) (10 * density);
            View view;
            if (text != null || src == 0) {
                TextView tv = new TextView(context);
                tv.setText(text);
                tv.setTextColor(textColor);
                tv.setTextSize(14);
                tv.setGravity(Gravity.CENTER);
                view = tv;
            } else {
                ImageView iv = new ImageView(context);
                iv.setImageResource(src);
                iv.setScaleType(ImageView.ScaleType.CENTER);
                iv.setMinimumWidth((int) (40 * density));
                view = iv;
            }
            view.setPadding(pad, 0, pad, 0);
            view.setVisibility(visibility);
            view.setOnClickListener(clickListener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            lp.rightMargin = rightMargin;
            view.setLayoutParams(lp);
            return view;
        }
    }
}
