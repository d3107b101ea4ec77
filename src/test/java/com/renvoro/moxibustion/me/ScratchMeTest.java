package com.renvoro.moxibustion.me;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.HttpBase;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScratchMeTest {
    @BeforeClass public static void server() { startServer(); }

    static void p(Object o) { System.out.println("SCR " + o); }

    static WebView web(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { WebView w = web(((android.view.ViewGroup) v).getChildAt(i)); if (w != null) return w; }
        return null;
    }

    static void pull(View v) {
        if (v instanceof android.support.v4.widget.SwipeRefreshLayout && v.isShown()) {
            try {
                java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
                f.setAccessible(true);
                ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(v)).onRefresh();
                idle();
            } catch (Exception e) { throw new AssertionError(e); }
            p("pulled one " + v);
        }
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) pull(((android.view.ViewGroup) v).getChildAt(i));
    }

    @Test
    public void walk() {
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048");
        loginFreshUser();
        MainActivity a = launch();
        View root = root(a);
        click(root.findViewById(R.id.nav_me));
        tap(root, "福利中心");
        settle(root);
        tap(root, "激活礼品");
        Dialog d = ShadowDialog.getLatestDialog();
        p("dialog " + d + " " + texts(d.getWindow().getDecorView()));
        click(d.findViewById(R.id.finish_button));
        p("empty err=" + ((EditText) d.findViewById(R.id.edit_view)).getError() + " showing=" + d.isShowing());
        ((EditText) d.findViewById(R.id.edit_view)).setText("WRONG-1");
        click(d.findViewById(R.id.finish_button));
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        p("wrong toast=" + ShadowToast.getTextOfLatestToast() + " showing=" + d.isShowing() + " latest=" + ShadowDialog.getLatestDialog());
        ((EditText) d.findViewById(R.id.edit_view)).setText("moxa-1001");
        click(d.findViewById(R.id.finish_button));
        waitUntil(() -> !d.isShowing());
        p("ok toast=" + ShadowToast.getTextOfLatestToast() + " showing=" + d.isShowing());
        settle(root);
        p("after " + texts(top(a).getView()));
        ((EditText) d.findViewById(R.id.edit_view)).setText("SANFU-2001");
        tap(root, "激活礼品");
        Dialog d2 = ShadowDialog.getLatestDialog();
        ((EditText) d2.findViewById(R.id.edit_view)).setText("SANFU-2001");
        click(d2.findViewById(R.id.finish_button));
        waitUntil(() -> !d2.isShowing());
        tap(root, "激活礼品");
        Dialog d3 = ShadowDialog.getLatestDialog();
        ((EditText) d3.findViewById(R.id.edit_view)).setText("MOXA-1002");
        click(d3.findViewById(R.id.finish_button));
        waitUntil(() -> !d3.isShowing());
        settle(root);
        p("after3 " + texts(top(a).getView()));
        pull(top(a).getView());
        settle(root);
        p("pulled " + texts(top(a).getView()));
        tap(root, "查看详情");
        settle(root);
        p("detail1 top=" + top(a) + " " + texts(top(a).getView()));
        click(top(a).getView().findViewById(R.id.activate_button));
        p("none toast=" + ShadowToast.getTextOfLatestToast());
        click(top(a).getView().findViewById(R.id.all_cb));
        p("all " + texts(top(a).getView()));
        click(top(a).getView().findViewById(R.id.activate_button));
        settle(root);
        WebView w = web(top(a).getView());
        p("web top=" + top(a) + " url=" + (w == null ? null : w.getUrl()));
        a.onBackPressed(); idle(); a.onBackPressed(); idle();
        p("back at " + top(a));
        tap(root, "已兑换");
        settle(root);
        p("tab2 " + texts(top(a).getView()));
    }
}
