// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/** "Get code" button that disables itself and counts down 60 s in its text. */
public class VerifyButton extends AppCompatTextView {

    private static final int SECONDS = 60;
    private CharSequence originalText;
    private int remain;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (remain <= 0) {
                endCountDown();
                return;
            }
            setText(remain + "s");
            remain--;
            postDelayed(this, 1000);
        }
    };

    public VerifyButton(Context context) {
        super(context);
    }

    public VerifyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountDown() {
        if (originalText == null) {
            originalText = getText();
        }
        removeCallbacks(tick);
        setEnabled(false);
        remain = SECONDS;
        tick.run();
    }

    public void endCountDown() {
        removeCallbacks(tick);
        if (originalText != null) {
            setText(originalText);
            originalText = null;
        }
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }
}
