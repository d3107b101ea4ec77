// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.widget.pager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** Pager of fragments; the current page is user-visible only while the parent fragment is. */
public class RFragmentAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragments;
    private Fragment parentFragment;

    public RFragmentAdapter(FragmentManager fm, List<? extends Fragment> fragments) {
        super(fm);
        this.fragments = new ArrayList<>(fragments);
    }

    public RFragmentAdapter setParentFragment(Fragment fragment) {
        parentFragment = fragment;
        return this;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (parentFragment != null && (parentFragment.isHidden() || !parentFragment.getUserVisibleHint())) {
            ((Fragment) object).setUserVisibleHint(false);
        }
    }
}
