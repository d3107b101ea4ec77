// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Page navigation on a FragmentManager. The fragments added to one container, in add order, form
 * the page stack; the last shown one is the top. Pages are added without a back stack entry;
 * back() removes the top page and shows the one below.
 */
public class FragmentHelper {

    public static Builder build(FragmentManager fragmentManager) {
        return new Builder(fragmentManager);
    }

    /** The fragments added to that container, in add order, without {@code exclude}. */
    public static List<Fragment> fragmentsIn(FragmentManager fm, int containerId, Fragment exclude) {
        List<Fragment> list = new ArrayList<>();
        for (Fragment f : fm.getFragments()) {
            if (f != null && f != exclude && f.isAdded() && !f.isRemoving() && f.getId() == containerId) {
                list.add(f);
            }
        }
        return list;
    }

    /** The last added fragment that is not hidden, or null. */
    public static Fragment topFragment(FragmentManager fm) {
        List<Fragment> all = fm.getFragments();
        for (int i = all.size() - 1; i >= 0; i--) {
            Fragment f = all.get(i);
            if (f != null && f.isAdded() && !f.isRemoving() && !f.isHidden() && f.getId() != 0) {
                return f;
            }
        }
        return null;
    }

    /** Removes the fragment and shows the one below it; the last page of an activity closes the activity. */
    public static void back(Fragment fragment) {
        FragmentManager fm = fragment.getFragmentManager();
        if (fm == null || !fragment.isAdded()) {
            return;
        }
        List<Fragment> below = fragmentsIn(fm, fragment.getId(), fragment);
        if (below.isEmpty() && fragment.getParentFragment() == null) {
            Activity activity = fragment.getActivity();
            if (activity != null) {
                activity.finish();
            }
            return;
        }
        FragmentTransaction ft = fm.beginTransaction().remove(fragment);
        if (!below.isEmpty()) {
            ft.show(below.get(below.size() - 1));
        }
        commit(ft);
    }

    static Fragment newInstance(Class<? extends Fragment> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("cannot create " + cls.getName(), e);
        }
    }

    /** Runs the transaction at once when the manager allows it, otherwise queues it. */
    static void commit(FragmentTransaction ft) {
        try {
            ft.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            if (String.valueOf(e.getMessage()).contains("executing transactions")) {
                ft.commitAllowingStateLoss();
            } else {
                throw e;
            }
        }
    }

    public static class Builder {
        private final FragmentManager fm;
        private final Bundle args = new Bundle();
        private final List<Fragment> removes = new ArrayList<>();
        private Fragment fragment;
        private Class<? extends Fragment> fragmentClass;
        private int parentLayoutId;
        private int hideBeforeIndex;

        public Builder(FragmentManager fm) {
            this.fm = fm;
        }

        /** Shows a new instance of that class. */
        public Builder showFragment(Class<? extends Fragment> cls) {
            fragmentClass = cls;
            fragment = null;
            return this;
        }

        public Builder showFragment(Context context, Class<? extends Fragment> cls) {
            return showFragment(cls);
        }

        /** Adds the fragment, or shows it if it is already added. */
        public Builder showFragment(Fragment fragment) {
            this.fragment = fragment;
            fragmentClass = null;
            return this;
        }

        /** Puts the value into the target's arguments (applied at doIt). */
        @SuppressWarnings("unchecked")
        public Builder setArgs(String key, Object value) {
            if (value == null) {
                args.putString(key, null);
            } else if (value instanceof Boolean) {
                args.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                args.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                args.putLong(key, (Long) value);
            } else if (value instanceof Float) {
                args.putFloat(key, (Float) value);
            } else if (value instanceof Double) {
                args.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                args.putString(key, (String) value);
            } else if (value instanceof CharSequence) {
                args.putCharSequence(key, (CharSequence) value);
            } else if (value instanceof Parcelable) {
                args.putParcelable(key, (Parcelable) value);
            } else if (value instanceof ArrayList && allParcelable((ArrayList<?>) value)) {
                args.putParcelableArrayList(key, (ArrayList<Parcelable>) value);
            } else if (value instanceof Serializable) {
                args.putSerializable(key, (Serializable) value);
            } else {
                throw new IllegalArgumentException("unsupported argument " + key + ": " + value.getClass());
            }
            return this;
        }

        private static boolean allParcelable(ArrayList<?> list) {
            for (Object o : list) {
                if (o != null && !(o instanceof Parcelable)) {
                    return false;
                }
            }
            return true;
        }

        public Builder remove(Fragment fragment) {
            removes.add(fragment);
            return this;
        }

        /** Pages are shown without animation. */
        public Builder defaultEnterAnim() {
            return this;
        }

        public Builder parentLayoutId(int id) {
            parentLayoutId = id;
            return this;
        }

        /** Keep only the top {@code index} pages of the container visible; hide (not remove) the older ones. */
        public Builder hideBeforeIndex(int index) {
            hideBeforeIndex = index;
            return this;
        }

        /** The host of a child-manager transaction (the child manager already ties its pages to it). */
        public Builder parentFragment(Fragment fragment) {
            return this;
        }

        public void doIt() {
            Fragment target = fragment != null ? fragment : fragmentClass != null ? newInstance(fragmentClass) : null;
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment r : removes) {
                if (r != null && r.isAdded() && r.getFragmentManager() == fm) {
                    ft.remove(r);
                }
            }
            if (target != null) {
                if (!args.isEmpty()) {
                    if (target.getArguments() == null) {
                        target.setArguments(new Bundle(args));
                    } else {
                        target.getArguments().putAll(args);
                    }
                }
                int containerId = parentLayoutId;
                if (containerId == 0) {
                    Fragment top = topFragment(fm);
                    containerId = top != null ? top.getId() : android.R.id.content;
                }
                List<Fragment> stack = fragmentsIn(fm, containerId, target);
                stack.removeAll(removes);
                if (target.isAdded()) {
                    ft.show(target);
                } else {
                    ft.add(containerId, target, target.getClass().getName());
                }
                if (hideBeforeIndex > 0) {
                    int keep = stack.size() + 1 - hideBeforeIndex;
                    for (int i = 0; i < stack.size(); i++) {
                        if (i < keep) {
                            ft.hide(stack.get(i));
                        } else {
                            ft.show(stack.get(i));
                        }
                    }
                }
            }
            commit(ft);
        }
    }
}
