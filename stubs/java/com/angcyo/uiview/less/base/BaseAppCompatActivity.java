// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.angcyo.uiview.less.base.helper.FragmentHelper;
import com.angcyo.uiview.less.recycler.RBaseViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base: a view holder over the window, runtime permissions of needPermissions() through checkPermissions(),
 * the back key routed to the top fragment, and activity-level results handed to the fragments.
 */
public class BaseAppCompatActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST = 0x7f01;

    /** Wraps the window's views; rebuilt by every setContentView. */
    protected RBaseViewHolder viewHolder;

    /** Id of the view that hosts the activity's fragments. */
    public int getFragmentParentLayoutId() {
        return android.R.id.content;
    }

    /** Feature switch (the base does not use it). */
    public boolean gL() {
        return false;
    }

    /** Feature switch (the base does not use it). */
    public boolean gM() {
        return false;
    }

    /** Runtime permissions that checkPermissions() asks for. */
    public String[] needPermissions() {
        return new String[0];
    }

    /** Asks for those permissions of needPermissions() that are not granted yet; a refusal is tolerated. */
    protected void checkPermissions() {
        List<String> need = new ArrayList<>();
        for (String p : needPermissions()) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                need.add(p);
            }
        }
        if (!need.isEmpty()) {
            ActivityCompat.requestPermissions(this, need.toArray(new String[0]), PERMISSION_REQUEST);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Re-declared so that subclasses may take a nullable bundle. */
    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        resetViewHolder();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        resetViewHolder();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        resetViewHolder();
    }

    private void resetViewHolder() {
        viewHolder = new RBaseViewHolder(getWindow().getDecorView());
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment top = FragmentHelper.topFragment(fm);
        if (top instanceof BaseFragment) {
            if (!((BaseFragment) top).onBackPressed(this)) {
                return;
            }
            if (!FragmentHelper.fragmentsIn(fm, top.getId(), top).isEmpty()) {
                FragmentHelper.back(top);
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode & 0xffff0000) == 0) {
            dispatchResult(getSupportFragmentManager(), requestCode, resultCode, data);
        }
    }

    private static void dispatchResult(FragmentManager fm, int requestCode, int resultCode, Intent data) {
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isAdded()) {
                f.onActivityResult(requestCode, resultCode, data);
                dispatchResult(f.getChildFragmentManager(), requestCode, resultCode, data);
            }
        }
    }
}
