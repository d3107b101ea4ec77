/*
 * Binds a season-high row: when the data is a SeasonHighModel, each entry of its result list
 * becomes a sub-view built from item_home_season_high_sub_layout inside content_wrapper, showing a
 * picture, name, intro and view count. Clicks on a sub-view and on more_view go to itemListener,
 * but only when that listener is an OnSeasonHighItemListener. Any other data type gets only the
 * base class binding.
 */
package com.renvoro.moxibustion.main.home.item

import android.view.View
import android.widget.TextView

import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.angcyo.uiview.less.widget.GlideImageView
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.http.bean.SeasonHighModel

/**
 * <p>Season High Item Holder
 *
 */
class SeasonHighItemHolder : ClickItemHolder() {
    override fun onBindItemDataView(holder: RBaseViewHolder, posInData: Int, dataBean: IExStringDataType?) {
        super.onBindItemDataView(holder, posInData, dataBean)

        // Only SeasonHighModel data builds sub-views and the more_view click, so other beans given
        // to this holder leave content_wrapper untouched.
        if (dataBean is SeasonHighModel) {
            // The callback is used for each element of dataBean.result: getLayoutId supplies the
            // layout and onInitView fills that view for the element at index.
            holder.group(R.id.content_wrapper).addView(dataBean.result,
                object : OnAddViewCallback<SeasonHighModel.ResultBean>() {
                    override fun onInitView(view: View, data: SeasonHighModel.ResultBean?, index: Int) {
                        super.onInitView(view, data, index)
                        data?.let {
                            view.findViewById<GlideImageView>(R.id.image_view).run {
                                // reset runs before setUrl, so the image view starts from its
                                // reset state before the new symptomPic loads.
                                reset()
                                setUrl(data.symptomPic)
                            }
                            view.findViewById<TextView>(R.id.title_view).text = data.symptomName
                            view.findViewById<TextView>(R.id.des_view).text = data.symptomIntro

                            // The count is put directly before the text, so checkTimes 12 shows as
                            // "12查看".
                            view.findViewById<TextView>(R.id.see_view).text = "${data.checkTimes}查看"

                            // The click reports posInData, the row's position, not index, so the
                            // listener tells sub-items apart by the data it receives.
                            holder.click(view, View.OnClickListener {
                                // itemListener is read when the click happens, not when binding,
                                // so a listener set after binding still gets the click.
                                itemListener?.run {
                                    if (this is OnSeasonHighItemListener) {
                                        this.onClickSeasonItem(posInData, data)
                                    }
                                }
                            })
                        }
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.item_home_season_high_sub_layout
                    }
                })

            holder.click(R.id.more_view, View.OnClickListener {
                itemListener?.run {
                    if (this is OnSeasonHighItemListener) {
                        this.onClickMore()
                    }
                }
            })
        }
    }
}
