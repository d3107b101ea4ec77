// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.angcyo.uiview.less.RApplication;
import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.recycler.widget.ItemShowStateLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a data list, with a state row (loading / empty / error) and page-wise loading.
 * Positions passed to the bind hooks are positions in the data list.
 */
public abstract class RBaseAdapter<T> extends RecyclerView.Adapter<RBaseViewHolder> {

    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;

    /** View type of the state row. */
    protected static final int TYPE_STATE = -0x7f00;

    protected Context mContext;
    protected List<T> mAllDatas;
    protected int mShowState = STATE_NORMAL;
    private boolean noMore;
    private boolean loadMoreReady;
    private boolean loadMoreRunning;
    private OnAdapterLoadMoreListener loadMoreListener;

    public RBaseAdapter() {
        this(null, null);
    }

    public RBaseAdapter(Context context) {
        this(context, null);
    }

    public RBaseAdapter(Context context, List<? extends T> datas) {
        mContext = context;
        mAllDatas = datas == null ? new ArrayList<T>() : new ArrayList<T>(datas);
    }

    /** The context given at construction, else the application. */
    public Context getContext() {
        return mContext == null ? RApplication.getApp() : mContext;
    }

    public abstract int getItemLayoutId(int viewType);

    public abstract void onBindView(RBaseViewHolder holder, int posInData, T bean);

    /** Hook: the state row is shown for {@code state} (1 loading, 2 empty, 3 error). */
    public void onBindShowStateView(ItemShowStateLayout showStateLayout, int state) {
    }

    /** View type of the data row at {@code posInData}. */
    public int getItemType(int posInData) {
        return 0;
    }

    protected int getHeaderCount() {
        return 0;
    }

    protected int getHeaderViewType() {
        return 0;
    }

    protected void onBindHeader(RBaseViewHolder holder, int posInHeader) {
    }

    @Override
    public int getItemCount() {
        return mShowState != STATE_NORMAL ? 1 : getHeaderCount() + mAllDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (mShowState != STATE_NORMAL) {
            return TYPE_STATE;
        }
        int headerCount = getHeaderCount();
        return position < headerCount ? getHeaderViewType() : getItemType(position - headerCount);
    }

    @Override
    public RBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_STATE) {
            ItemShowStateLayout layout = new ItemShowStateLayout(parent.getContext());
            layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RBaseViewHolder(layout);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        return new RBaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RBaseViewHolder holder, int position) {
        if (mShowState != STATE_NORMAL) {
            ItemShowStateLayout layout = (ItemShowStateLayout) holder.itemView;
            layout.setShowState(mShowState);
            onBindShowStateView(layout, mShowState);
            return;
        }
        int headerCount = getHeaderCount();
        if (position < headerCount) {
            onBindHeader(holder, position);
        } else {
            int posInData = position - headerCount;
            onBindView(holder, posInData, mAllDatas.get(posInData));
        }
        if (position == getItemCount() - 1 && loadMoreListener != null && canLoadMore()) {
            loadMoreRunning = true;
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreListener.onAdapterLoadMore(RBaseAdapter.this);
                }
            });
        }
    }

    public void setShowState(int state) {
        if (mShowState != state) {
            mShowState = state;
            notifyDataSetChanged();
        }
    }

    public int getAllDataCount() {
        return mAllDatas.size();
    }

    public void resetData(List<? extends T> datas) {
        mAllDatas = datas == null ? new ArrayList<T>() : new ArrayList<T>(datas);
        mShowState = STATE_NORMAL;
        notifyDataSetChanged();
    }

    public void resetData(RecyclerView recyclerView, List<? extends T> datas) {
        resetData(datas);
    }

    public void resetAllData(List<? extends T> datas) {
        resetData(datas);
    }

    public void appendData(List<? extends T> datas) {
        if (datas == null || datas.isEmpty()) {
            return;
        }
        int start = getHeaderCount() + mAllDatas.size();
        mAllDatas.addAll(datas);
        if (mShowState != STATE_NORMAL) {
            mShowState = STATE_NORMAL;
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(start, datas.size());
        }
    }

    /** Page 1 replaces the data, later pages append; a short page means no more. */
    public void loadMoreEnd(List<? extends T> datas, int page, int pageSize) {
        int size = datas == null ? 0 : datas.size();
        if (page <= 1) {
            resetData(datas);
            if (size == 0 && getHeaderCount() == 0) {
                setShowState(STATE_EMPTY);
            }
        } else {
            appendData(datas);
        }
        endLoadMore(size < pageSize);
    }

    /** A page was delivered: load-more may start again unless {@code noMore}. */
    protected void endLoadMore(boolean noMore) {
        this.noMore = noMore;
        loadMoreReady = true;
        loadMoreRunning = false;
    }

    /** The last load-more failed: it is tried again when the last row is bound next. */
    public void loadMoreError() {
        loadMoreRunning = false;
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        loadMoreRunning = false;
    }

    public boolean getNoMore() {
        return noMore;
    }

    /** True after a full page was delivered by loadMoreEnd, while no load-more is running and there may be more. */
    public boolean canLoadMore() {
        return loadMoreReady && !noMore && !loadMoreRunning && mShowState == STATE_NORMAL;
    }

    /** Marks a load-more as started (the listener path does this itself). */
    public void setLoadMoreRunning() {
        loadMoreRunning = true;
    }

    public void setOnLoadMoreListener(OnAdapterLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void deleteItem(T bean) {
        int index = mAllDatas.indexOf(bean);
        if (index >= 0) {
            mAllDatas.remove(index);
            onDataRemoved(bean);
            notifyItemRemoved(getHeaderCount() + index);
        }
    }

    protected void onDataRemoved(T bean) {
    }

    public void notifyItemChanged(T bean) {
        int index = mAllDatas.indexOf(bean);
        if (index >= 0 && mShowState == STATE_NORMAL) {
            notifyItemChanged(getHeaderCount() + index);
        }
    }

    public interface OnAdapterLoadMoreListener {
        void onAdapterLoadMore(RBaseAdapter<?> adapter);
    }
}
