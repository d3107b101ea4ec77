// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.angcyo.uiview.less.base.helper.FragmentHelper;
import com.angcyo.uiview.less.recycler.RBaseViewHolder;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Fragment base: inflates getLayoutId(), wraps the root in baseViewHolder and calls initBaseView once.
 * Keeps the Rx subscriptions of the page and closes the page through backFragment().
 */
public abstract class BaseFragment extends Fragment {
    /** The context given to onAttach; null before that. */
    protected Context mAttachContext;
    /** Holder over the fragment's root view. */
    protected RBaseViewHolder baseViewHolder;
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    protected abstract int getLayoutId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAttachContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        baseViewHolder = new RBaseViewHolder(root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initBaseView(baseViewHolder, getArguments(), savedInstanceState);
    }

    /** Called once after the root is inflated. */
    protected void initBaseView(RBaseViewHolder viewHolder, Bundle arguments, Bundle savedInstanceState) {
    }

    /** Called when hidden or userVisibleHint change. */
    protected void switchVisible(boolean oldHidden, boolean oldUserVisibleHint, boolean visible) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        switchVisible(!hidden, getUserVisibleHint(), !hidden && getUserVisibleHint());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean old = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (old != isVisibleToUser) {
            switchVisible(isHidden(), old, isVisibleToUser && !isHidden());
        }
    }

    /** The manager new pages are pushed onto: the activity's, also for fragments inside child managers. */
    public FragmentManager parentFragmentManager() {
        Fragment f = this;
        while (f.getParentFragment() != null) {
            f = f.getParentFragment();
        }
        FragmentManager fm = f.getFragmentManager();
        if (fm == null && getActivity() != null) {
            fm = getActivity().getSupportFragmentManager();
        }
        return fm;
    }

    public FragmentManager getParentFragmentManager() {
        return parentFragmentManager();
    }

    public void addSubscription(Subscription subscription) {
        if (subscription != null) {
            subscriptions.add(subscription);
        }
    }

    /** Cancels the current subscriptions; new ones can still be added. */
    public void onCancelSubscriptions() {
        subscriptions.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.clear();
    }

    public void hideSoftInput() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        IBinder token = null;
        View view = getView();
        if (view != null) {
            token = view.getWindowToken();
        }
        if (token == null && activity.getCurrentFocus() != null) {
            token = activity.getCurrentFocus().getWindowToken();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && token != null) {
            imm.hideSoftInputFromWindow(token, 0);
        }
    }

    /** Closes this page if onBackPressed allows it. */
    public void backFragment() {
        backFragment(true);
    }

    public void backFragment(boolean checkBackPressed) {
        FragmentActivity activity = getActivity();
        if (checkBackPressed && activity != null && !onBackPressed(activity)) {
            return;
        }
        FragmentHelper.back(this);
    }

    /** True if the page may close. */
    public boolean onBackPressed(Activity activity) {
        return true;
    }
}
