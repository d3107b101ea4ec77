// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.angcyo.uiview.less.skin.SkinHelper;

/** TextView with an optional left colour bar and highlighting of a word. */
public class RTextView extends AppCompatTextView {

    private int leftWidth;
    private final Paint paint = new Paint();

    public RTextView(Context context) {
        super(context);
    }

    public RTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Width in px of the bar drawn at the left edge; 0 removes it. */
    public void setLeftWidth(int px) {
        leftWidth = px;
        invalidate();
    }

    /** Colours every occurrence (ignoring case) of {@code word} in the current text. */
    public void setHighlightWord(String word) {
        CharSequence text = getText();
        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(text)) {
            return;
        }
        SpannableString span = new SpannableString(text);
        String lower = text.toString().toLowerCase();
        String key = word.toLowerCase();
        int color = SkinHelper.getSkin().getThemeColor();
        for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
            span.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(span);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (leftWidth > 0) {
            paint.setColor(SkinHelper.getSkin().getThemeColor());
            canvas.drawRect(getScrollX(), 0, getScrollX() + leftWidth, getHeight(), paint);
        }
    }
}
