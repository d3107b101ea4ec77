// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.base;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.recycler.RRecyclerView;
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter;
import com.angcyo.uiview.less.widget.RSmartRefreshLayout;
import com.renvoro.moxibustion.R;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.List;

/**
 * A title page whose content is an RSmartRefreshLayout (id base_refresh_layout) around an RRecyclerView
 * (id base_recycler_view). The first load is onBaseRefresh(null) once the page is built; pulling down
 * calls onBaseRefresh again; the adapter asks for onBaseLoadMore when its last row shows after a full page.
 */
public abstract class BaseRecyclerFragment<T> extends BaseTitleFragment {
    protected RSmartRefreshLayout smartRefreshLayout;
    protected RRecyclerView recyclerView;
    protected RBaseAdapter<T> baseAdapter;

    @Override
    protected int getContentLayoutId() {
        return R.layout.base_recycler_content_layout;
    }

    protected abstract RBaseAdapter<T> onCreateAdapter(List<T> datas);

    @Override
    protected void initBaseContentLayout(RBaseViewHolder viewHolder, Bundle arguments) {
        super.initBaseContentLayout(viewHolder, arguments);
        View root = viewHolder.itemView;
        smartRefreshLayout = root.findViewById(R.id.base_refresh_layout);
        recyclerView = root.findViewById(R.id.base_recycler_view);
        baseAdapter = onCreateAdapter(null);
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(root.getContext()));
            }
            recyclerView.setAdapter(baseAdapter);
        }
        if (baseAdapter != null) {
            baseAdapter.setOnLoadMoreListener(new RBaseAdapter.OnAdapterLoadMoreListener() {
                @Override
                public void onAdapterLoadMore(RBaseAdapter<?> adapter) {
                    onBaseLoadMore(smartRefreshLayout, baseAdapter);
                }
            });
        }
        if (smartRefreshLayout != null) {
            smartRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    onBaseRefresh(smartRefreshLayout);
                }
            });
        }
    }

    @Override
    protected void initBaseView(RBaseViewHolder viewHolder, Bundle arguments, Bundle savedInstanceState) {
        super.initBaseView(viewHolder, arguments, savedInstanceState);
        onBaseRefresh(null);
    }

    @Override
    protected void onAffectRetry() {
        super.onAffectRetry();
        onBaseRefresh(null);
    }

    /** Load the first page (at start with null, and on pull-to-refresh). */
    public void onBaseRefresh(RefreshLayout refreshLayout) {
    }

    /** Load the next page. */
    public void onBaseLoadMore(RefreshLayout refreshLayout, RBaseAdapter<T> adapter) {
    }

    /** Ends the refresh animation. */
    public void resetUIStatus() {
        if (smartRefreshLayout != null) {
            smartRefreshLayout.finishRefresh();
        }
    }
}
