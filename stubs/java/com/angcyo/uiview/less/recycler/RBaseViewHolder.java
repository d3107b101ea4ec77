// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.angcyo.uiview.less.widget.ExEditText;
import com.angcyo.uiview.less.widget.GlideImageView;
import com.angcyo.uiview.less.widget.RTextView;

import java.lang.reflect.Field;

/** Holder over a row, a fragment root, a dialog root or an activity content view. */
public class RBaseViewHolder extends RecyclerView.ViewHolder {

    public RBaseViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T v(int id) {
        return (T) itemView.findViewById(id);
    }

    public View view(int id) {
        return v(id);
    }

    public TextView tv(int id) {
        return v(id);
    }

    public RTextView rtv(int id) {
        return v(id);
    }

    public ExEditText exV(int id) {
        return v(id);
    }

    public GlideImageView giv(int id) {
        return v(id);
    }

    public ImageView imageView(int id) {
        return v(id);
    }

    public CheckBox cb(int id) {
        return v(id);
    }

    public ViewGroup group(int id) {
        return v(id);
    }

    public ViewGroup group(View view) {
        return (ViewGroup) view;
    }

    public RRecyclerView rv(int id) {
        return v(id);
    }

    public RRecyclerView reV(int id) {
        return v(id);
    }

    public RBaseViewHolder click(int id, View.OnClickListener listener) {
        return click(v(id), listener);
    }

    public RBaseViewHolder click(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    public RBaseViewHolder clickItem(View.OnClickListener listener) {
        return click(itemView, listener);
    }

    public RBaseViewHolder clickView(int id) {
        View view = v(id);
        if (view != null) {
            view.performClick();
        }
        return this;
    }

    public RBaseViewHolder text(int id, CharSequence text, View.OnClickListener listener) {
        TextView textView = tv(id);
        if (textView != null) {
            textView.setText(text);
            textView.setOnClickListener(listener);
        }
        return this;
    }

    private RBaseViewHolder visibility(int id, int visibility) {
        View view = v(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
        return this;
    }

    public RBaseViewHolder visible(int id) {
        return visibility(id, View.VISIBLE);
    }

    public RBaseViewHolder visible(int id, boolean visible) {
        return visibility(id, visible ? View.VISIBLE : View.GONE);
    }

    public RBaseViewHolder gone(int id) {
        return visibility(id, View.GONE);
    }

    public RBaseViewHolder invisible(int id) {
        return visibility(id, View.INVISIBLE);
    }

    public RBaseViewHolder invisible(int id, boolean invisible) {
        return visibility(id, invisible ? View.INVISIBLE : View.VISIBLE);
    }

    public void post(Runnable r) {
        itemView.post(r);
    }

    public void postDelay(long delayMillis, Runnable r) {
        itemView.postDelayed(r, delayMillis);
    }

    /** Sets the text of every TextView whose id name equals a field name of the bean. */
    public void fillView(Object bean) {
        if (bean == null) {
            return;
        }
        android.content.Context context = itemView.getContext();
        for (Class<?> cls = bean.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                int id = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
                if (id == 0) {
                    continue;
                }
                View view = itemView.findViewById(id);
                if (view instanceof TextView) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(bean);
                        ((TextView) view).setText(value == null ? "" : String.valueOf(value));
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
