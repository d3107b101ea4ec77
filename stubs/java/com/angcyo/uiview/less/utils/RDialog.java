// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.bigkoo.pickerview.City;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Dialogs: alert / custom content ({@link #build}), loading ({@link #flow}), tip, input, options and date pickers. */
public class RDialog {

    private static WeakReference<Dialog> flowDialog;

    public static Builder build(Context context) {
        return new Builder(context);
    }

    /** Shows a modal loading dialog; {@link #hide()} closes it. */
    public static void flow(Context context) {
        hide();
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(context));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.show();
        flowDialog = new WeakReference<>(dialog);
    }

    /** Hides the loading dialog, if any. */
    public static void hide() {
        Dialog dialog = flowDialog == null ? null : flowDialog.get();
        flowDialog = null;
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (RuntimeException ignored) {
                // the window is already gone
            }
        }
    }

    public static void hide(Context context) {
        hide();
    }

    public static AlertDialog tip(Context context, String text) {
        return build(context).setDialogMessage(text).setPositiveButtonText("确定").showAlertDialog();
    }

    public static InputBuilder input(Context context) {
        return new InputBuilder(context);
    }

    public static OptionBuilder optionBuild(Context context) {
        return new OptionBuilder(context);
    }

    public static TimeBuilder timeBuild(Context context) {
        return new TimeBuilder(context);
    }

    /** Called once the dialog's content exists; the holder wraps the content layout. */
    public static abstract class OnInitListener {
        public abstract void onInitDialog(Dialog dialog, RBaseViewHolder dialogViewHolder);
    }

    /** The same callback as a single-method interface, for lambdas. */
    public interface OnInitDialog {
        void onInitDialog(Dialog dialog, RBaseViewHolder dialogViewHolder);
    }

    public interface OnInputListener {
        void onInputString(String input);
    }

    public static class Builder {
        private final Context context;
        private int contentLayoutId;
        private OnInitDialog initListener;
        private int bgResource;
        private Integer bgColor;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;
        private int dialogWidth;
        private int gravity;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setContentLayoutId(int layoutId) {
            contentLayoutId = layoutId;
            return this;
        }

        public Builder setInitListener(final OnInitListener listener) {
            initListener = listener == null ? null : new OnInitDialog() {
                @Override
                public void onInitDialog(Dialog dialog, RBaseViewHolder dialogViewHolder) {
                    listener.onInitDialog(dialog, dialogViewHolder);
                }
            };
            return this;
        }

        public Builder setInitListener(OnInitDialog listener) {
            initListener = listener;
            return this;
        }

        public Builder setDialogBgResource(int res) {
            bgResource = res;
            return this;
        }

        /** A colour int (ARGB). */
        public Builder setDialogBgColor(int color) {
            bgColor = color;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean value) {
            canceledOnTouchOutside = value;
            return this;
        }

        public Builder setCancelable(boolean value) {
            cancelable = value;
            return this;
        }

        public Builder setDialogWidth(int px) {
            dialogWidth = px;
            return this;
        }

        public Builder setWidthFullScreen() {
            dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            return this;
        }

        public Builder setDialogGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setDialogMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButtonText(String text) {
            positiveText = text;
            return this;
        }

        public Builder setNegativeButtonText(String text) {
            negativeText = text;
            return this;
        }

        public Builder setPositiveButtonListener(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        public AlertDialog showAlertDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(cancelable);
            View contentView = null;
            if (contentLayoutId != 0) {
                contentView = LayoutInflater.from(context).inflate(contentLayoutId, null, false);
                builder.setView(contentView);
            } else {
                builder.setMessage(message);
                builder.setPositiveButton(positiveText == null ? "确定" : positiveText, positiveListener);
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, null);
                }
            }
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                if (bgResource != 0) {
                    window.setBackgroundDrawableResource(bgResource);
                } else if (bgColor != null) {
                    window.setBackgroundDrawable(new ColorDrawable(bgColor));
                }
                if (dialogWidth != 0) {
                    if (dialogWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
                        window.getDecorView().setPadding(0, 0, 0, 0);
                    }
                    window.setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                }
                if (gravity != 0) {
                    window.setGravity(gravity);
                }
            }
            if (contentView != null && initListener != null) {
                initListener.onInitDialog(dialog, new RBaseViewHolder(contentView));
            }
            return dialog;
        }
    }

    public static class InputBuilder {
        private final Context context;
        private boolean canInputEmpty = true;
        private int maxInputLength;
        private boolean showSoftInput;
        private String defaultInputString;
        private OnInputListener inputListener;

        InputBuilder(Context context) {
            this.context = context;
        }

        public InputBuilder setCanInputEmpty(boolean value) {
            canInputEmpty = value;
            return this;
        }

        public InputBuilder setMaxInputLength(int length) {
            maxInputLength = length;
            return this;
        }

        public InputBuilder setShowSoftInput(boolean value) {
            showSoftInput = value;
            return this;
        }

        public InputBuilder setDefaultInputString(String text) {
            defaultInputString = text;
            return this;
        }

        public InputBuilder setInputListener(OnInputListener listener) {
            inputListener = listener;
            return this;
        }

        public AlertDialog doIt() {
            final EditText editText = new EditText(context);
            editText.setSingleLine();
            if (maxInputLength > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxInputLength)});
            }
            if (defaultInputString != null) {
                String text = maxInputLength > 0 && defaultInputString.length() > maxInputLength
                        ? defaultInputString.substring(0, maxInputLength) : defaultInputString;
                editText.setText(text);
                editText.setSelection(text.length());
            }
            final AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(wrap(context, editText))
                    .setPositiveButton("确定", null)
                    .setNegativeButton("取消", null)
                    .create();
            if (showSoftInput && dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            dialog.show();
            editText.requestFocus();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String input = editText.getText().toString().trim();
                    if (!canInputEmpty && TextUtils.isEmpty(input)) {
                        editText.setError("不能为空");
                        return;
                    }
                    dialog.dismiss();
                    if (inputListener != null) {
                        inputListener.onInputString(input);
                    }
                }
            });
            return dialog;
        }
    }

    private static View wrap(Context context, View... views) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, 0);
        for (View view : views) {
            layout.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        return layout;
    }

    /** A list picker, or a province / city (/ district) picker over {@link City}. */
    public static class OptionBuilder {
        private final Context context;
        private List<String> options;
        private int selectOption;
        private OnOptionsSelectListener listener;
        private String province;
        private String city;

        OptionBuilder(Context context) {
            this.context = context;
        }

        public OptionBuilder setPicker(List<String> options) {
            this.options = options;
            return this;
        }

        public OptionBuilder setSelectOptions(int option) {
            selectOption = option;
            return this;
        }

        public OptionBuilder setOptionsSelectListener(OnOptionsSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public OptionBuilder setProvinceCityDistrict(String province, String city, String district) {
            this.province = province;
            this.city = city;
            return this;
        }

        /** {@link City} has no district data: there is no district column to show. */
        public OptionBuilder setShowDistrict(boolean showDistrict) {
            return this;
        }

        /** Shows the list picker. */
        public AlertDialog doIt() {
            final NumberPicker picker = picker(context, options == null ? new ArrayList<String>() : options, selectOption);
            return show(context, wrap(context, picker), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionsSelect(picker.getValue(), 0, 0, picker);
                    }
                }
            });
        }

        /** Shows the province / city picker ({@link City} has no district data, so options3 is 0). */
        public AlertDialog city() {
            final List<String> provinces = City.getProvinces();
            int p = Math.max(0, provinces.indexOf(province));
            final NumberPicker provincePicker = picker(context, provinces, p);
            final List<String> cities = new ArrayList<>(City.getCities(p));
            final NumberPicker cityPicker = picker(context, cities, Math.max(0, cities.indexOf(city)));
            provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker view, int oldVal, int newVal) {
                    cities.clear();
                    cities.addAll(City.getCities(newVal));
                    setValues(cityPicker, cities, 0);
                }
            });
            return show(context, wrap(context, provincePicker, cityPicker), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onOptionsSelect(provincePicker.getValue(), cityPicker.getValue(), 0, v);
                    }
                }
            });
        }
    }

    private static NumberPicker picker(Context context, List<String> values, int select) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        setValues(picker, values, select);
        return picker;
    }

    private static void setValues(NumberPicker picker, List<String> values, int select) {
        List<String> shown = values.isEmpty() ? java.util.Collections.singletonList("") : values;
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(shown.size() - 1);
        picker.setDisplayedValues(shown.toArray(new String[0]));
        picker.setValue(Math.max(0, Math.min(select, shown.size() - 1)));
    }

    private static AlertDialog show(Context context, final View content, final View.OnClickListener onOk) {
        return new AlertDialog.Builder(context)
                .setView(content)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk.onClick(content);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** A date picker. */
    public static class TimeBuilder {
        public static final DateFormat DF = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        private final Context context;
        private final Calendar calendar = Calendar.getInstance();
        private OnTimeSelectListener listener;

        TimeBuilder(Context context) {
            this.context = context;
        }

        /** The initial date; an empty or unparsable text keeps today. */
        public TimeBuilder setDate(String date, String pattern) {
            if (!TextUtils.isEmpty(date)) {
                try {
                    calendar.setTime(new SimpleDateFormat(pattern, Locale.CHINA).parse(date));
                } catch (ParseException ignored) {
                    // keeps today
                }
            }
            return this;
        }

        public TimeBuilder setTimeSelectListener(OnTimeSelectListener listener) {
            this.listener = listener;
            return this;
        }

        public DatePickerDialog doIt() {
            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    Calendar selected = Calendar.getInstance();
                    selected.clear();
                    selected.set(year, month, dayOfMonth);
                    if (listener != null) {
                        listener.onTimeSelect(selected.getTime(), view);
                    }
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            dialog.show();
            return dialog;
        }
    }
}
