package com.renvoro.moxibustion.content;

import static com.renvoro.moxibustion.TestSupport.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchCDTest {
    static void p(String s) { System.out.println("SCRATCH " + s); }

    static Fragment top(MainActivity a) {
        java.util.List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    static View byId(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byId(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test
    public void explore() {
        startServer();
        StubServer.offerUpdate(false);
        skipFirstStart();
        long t0 = System.currentTimeMillis();
        MainActivity a = launch();
        p("launched " + (System.currentTimeMillis() - t0));
        View root = root(a);
        settle(root);
        p("settled " + (System.currentTimeMillis() - t0));
        p("home texts " + texts(root));
        p("fragments " + a.getSupportFragmentManager().getFragments());
        // 穴位大全
        View c = findText(root, "穴位大全");
        p("ctrl " + c);
        if (c != null) {
            click((View) c.getParent());
            idleFor(300);
            settle(root);
            p("point top=" + top(a) + " texts " + texts(top(a).getView()));
            View sort = byId(top(a).getView(), R.id.sort_text_view);
            if (sort != null) { click(sort); settle(root); p("sorted texts " + texts(top(a).getView())); }
            View chip = findText(top(a).getView(), "足三里");
            p("chip " + chip);
            if (chip != null) {
                click((View) chip.getParent());
                idleFor(300);
                settle(root);
                p("detail top=" + top(a) + " texts " + texts(top(a).getView()));
            }
        }
        p("done " + (System.currentTimeMillis() - t0));
    }
}
