package com.renvoro.moxibustion.start;

import android.app.Dialog;
import android.view.View;

import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void explore() {
        TestSupport.startServer();
        MainActivity a = TestSupport.launch();
        View root = TestSupport.root(a);
        TestSupport.settle(root);
        System.out.println("TEXTS " + TestSupport.texts(root));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            System.out.println("DIALOG showing=" + d.isShowing() + " " + TestSupport.texts(d.getWindow().getDecorView()));
        }
        System.out.println("FRAGS " + a.getSupportFragmentManager().getFragments());
    }
}
