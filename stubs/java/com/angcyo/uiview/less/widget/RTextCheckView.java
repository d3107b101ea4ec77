// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

/** A text chip that toggles its checked state on click. */
public class RTextCheckView extends AppCompatCheckedTextView {

    public RTextCheckView(Context context) {
        super(context);
        setClickable(true);
    }

    public RTextCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true); // a tap toggles it (no layout marks it clickable)
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }
}
