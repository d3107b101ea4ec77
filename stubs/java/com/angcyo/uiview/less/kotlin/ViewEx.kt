// Replacement for the UI framework com.angcyo.uiview.less (not served): its Kotlin extensions, written from the app's callers.
package com.angcyo.uiview.less.kotlin

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.angcyo.uiview.less.RApplication

/** Layout and binding of the children that [addView] makes from a list. */
open class OnAddViewCallback<T> {
    open fun getLayoutId(): Int = 0

    open fun onInitView(view: View, data: T?, index: Int) {
    }
}

/** Makes the group's children match the list: one child per element (reused, extras removed), then onInitView. */
fun <T> ViewGroup.addView(datas: List<T>?, callback: OnAddViewCallback<T>) {
    val size = datas?.size ?: 0
    while (childCount > size) {
        removeViewAt(childCount - 1)
    }
    for (i in 0 until size) {
        val child = if (i < childCount) getChildAt(i) else
            LayoutInflater.from(context).inflate(callback.getLayoutId(), this, false).also { addView(it) }
        callback.onInitView(child, datas!![i], i)
    }
}

/** Text of one child for [getChildTexts]; the default is a TextView's text, null for other views. */
open class OnGetViewTextCallback {
    open fun getViewText(v: View): String? = (v as? TextView)?.text?.toString()
}

/** The non-null texts of the direct children. */
fun ViewGroup.getChildTexts(callback: OnGetViewTextCallback = OnGetViewTextCallback()): MutableList<String> {
    val result = mutableListOf<String>()
    for (i in 0 until childCount) {
        callback.getViewText(getChildAt(i))?.let { result.add(it) }
    }
    return result
}

fun View.visible(show: Boolean = true) {
    visibility = if (show) View.VISIBLE else View.GONE
}

/** Reports whether the text is empty, now and after every change. */
fun TextView.onEmptyText(listener: (empty: Boolean) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            listener(s.isNullOrEmpty())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
    listener(text.isNullOrEmpty())
}

/** Dark status-bar icons (API 23+). */
fun Activity.lightStatusBar(light: Boolean = true) {
    if (Build.VERSION.SDK_INT >= 23) {
        val decor = window.decorView
        val flag = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decor.systemUiVisibility = if (light) decor.systemUiVisibility or flag else decor.systemUiVisibility and flag.inv()
    }
}

/** A drawable, with the context taken from [any] (a Context, Fragment or View), else from the application. */
fun getDrawable(any: Any?, @DrawableRes id: Int): Drawable? {
    val context: Context = when (any) {
        is Context -> any
        is Fragment -> any.context
        is View -> any.context
        else -> null
    } ?: RApplication.getApp()
    return ContextCompat.getDrawable(context, id)
}
