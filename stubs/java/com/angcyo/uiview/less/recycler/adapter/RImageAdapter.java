// Replacement for the UI framework com.angcyo.uiview.less (not served): written from the app's callers.
package com.angcyo.uiview.less.recycler.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.angcyo.uiview.less.recycler.RBaseViewHolder;
import com.angcyo.uiview.less.widget.GlideImageView;

import java.util.List;

/** One full-size image per row, loaded from {@link #getImageUrl}. */
public abstract class RImageAdapter<T> extends RModelAdapter<T> {

    public RImageAdapter(Context context, List<? extends T> datas) {
        super(context, datas);
    }

    public abstract String getImageUrl(int position, T bean);

    @Override
    public int getItemLayoutId(int viewType) {
        return 0;
    }

    @Override
    public RBaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_STATE) {
            return super.onCreateViewHolder(parent, viewType);
        }
        GlideImageView imageView = new GlideImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return new RBaseViewHolder(imageView);
    }

    @Override
    public void onBindCommonView(RBaseViewHolder holder, int position, T bean) {
        GlideImageView imageView = (GlideImageView) holder.itemView;
        imageView.reset();
        imageView.setUrl(getImageUrl(position, bean));
    }
}
