// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;

/** EditText with empty / phone-number checks. */
public class ExEditText extends AppCompatEditText {

    public ExEditText(Context context) {
        super(context);
    }

    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** The trimmed text. */
    public String string() {
        return getText() == null ? "" : getText().toString().trim();
    }

    /** True (and the field is flagged) when the text is empty. */
    public boolean checkEmpty() {
        if (TextUtils.isEmpty(string())) {
            alert(TextUtils.isEmpty(getHint()) ? "不能为空" : getHint());
            return true;
        }
        return false;
    }

    /** Like {@link #checkEmpty()}; with {@code checkPhone} a malformed phone number fails too. */
    public boolean checkEmpty(boolean checkPhone) {
        if (checkEmpty()) {
            return true;
        }
        if (checkPhone && !isPhone()) {
            alert("手机号码格式不正确");
            return true;
        }
        return false;
    }

    /** A mainland mobile number: 1, then 3-9, then 9 digits. */
    public boolean isPhone() {
        return string().matches("1[3-9]\\d{9}");
    }

    public void setInputText(String text) {
        setText(text == null ? "" : text);
        setSelection(length());
    }

    public void hideSoftInput() {
        InputMethodManager manager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private void alert(CharSequence message) {
        requestFocus();
        setError(message);
        TranslateAnimation shake = new TranslateAnimation(0, 10 * getResources().getDisplayMetrics().density, 0, 0);
        shake.setDuration(300);
        shake.setInterpolator(new CycleInterpolator(3));
        startAnimation(shake);
    }
}
