package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.angcyo.uiview.less.base.helper.FragmentHelper;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    @Before
    public void setUp() {
        startServer();
    }

    static View clickable(View v) {
        while (v != null && !v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    @Test
    public void explore() {
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048");
        System.out.println(System.currentTimeMillis()+" TEXTS0");
        MainActivity a = launch();
        System.out.println(System.currentTimeMillis()+" TEXTSL");
        View root = root(a);
        settle(root);
        System.out.println(System.currentTimeMillis()+" TEXTS1 " + texts(root));
        click(root.findViewById(R.id.nav_me));
        settle(root);
        System.out.println(System.currentTimeMillis()+" TEXTS2 " + texts(root));
        click(clickable(findText(root, "登录/注册")));
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d + " " + (d == null ? "" : texts(d.getWindow().getDecorView())));
        click(d.findViewById(R.id.register_button));
        settle(root);
        Fragment top = FragmentHelper.topFragment(a.getSupportFragmentManager());
        System.out.println("TOP " + top + " TEXTS3 " + texts(top.getView()));
    }
}
