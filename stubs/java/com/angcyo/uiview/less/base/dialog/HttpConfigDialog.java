// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Debug dialog to edit the server base URL. */
public class HttpConfigDialog {

    public static void show(Context context, String defaultUrl, final Function1<? super String, Unit> onUrl) {
        final EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setText(defaultUrl);
        new AlertDialog.Builder(context)
                .setTitle("服务器地址")
                .setView(edit)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUrl.invoke(edit.getText().toString().trim());
                    }
                })
                .show();
    }
}
