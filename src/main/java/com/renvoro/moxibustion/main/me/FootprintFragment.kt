/*
 * Shows a paged list of recently browsed items from the server, ten per page, and opens a web
 * detail page for the tapped item. onLoadData asks for an offset derived from requestPage. On
 * success it records currentPage, shows the content and hands the rows to the adapter built in
 * onCreateAdapter. Each row shows its title. On a click it logs a behavior event, then routes by
 * the item's type string to SymptomWebFragment.
 */
package com.renvoro.moxibustion.main.me

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import com.angcyo.http.Http
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.RExItemDecoration
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.resources.ResUtil
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJRecyclerFragment
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.FootprintModel

class FootprintFragment : BaseIJRecyclerFragment<FootprintModel.ResultBean>() {
    override fun onTitleBackClick(view: View?) {
        super.onTitleBackClick(view)
        // Logs the back tap as a user behavior event after the base handling has run.
        IJHttp.userBehavior("最近浏览页面","点击返回")
    }
    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        smartRefreshLayout?.setBackgroundColor(ResUtil.getColor(R.color.bg_color))

        // The first row gets a larger top gap (base_xhdpi) and every later row the smaller
        // base_line gap, so only the list's top edge has the wide margin.
        recyclerView?.addItemDecoration(RExItemDecoration(object :RExItemDecoration.SingleItemCallback(){
            override fun getItemOffsets2(outRect: Rect, position: Int, edge: Int) {
                if(position == 0) {
                    outRect.top = ResUtil.getDimen(R.dimen.base_xhdpi)
                }else{
                    outRect.top = ResUtil.getDimen(R.dimen.base_line)
                }
            }
        }))
    }

    override fun onCreateAdapter(datas: MutableList<FootprintModel.ResultBean>?): RBaseAdapter<FootprintModel.ResultBean> {
        return object : RBaseAdapter<FootprintModel.ResultBean>(){

            override fun onBindView(holder: RBaseViewHolder, position: Int, bean: FootprintModel.ResultBean?) {
                // A null bean leaves the recycled row untouched, so it keeps whatever text and
                // click listener it was last bound with.
                if(bean != null){
                    holder.tv(R.id.text_view).text = bean.titleName

                    holder.clickItem(View.OnClickListener {
                        // The event is logged before routing, so it is sent even for a type that
                        // matches no branch below.
                        IJHttp.userBehavior("最近浏览页面","点击进入详情",bean.type, bean.id.toString())
                        // Types other than symptom, acupoint and information match no branch, so
                        // the tap does nothing more. Each branch passes that type's detail URL,
                        // the same type string and the id as text.
                        when(bean.type){
                            "symptom" -> {
                                SymptomWebFragment.start(parentFragmentManager(),
                                        IJHttp.symptomDetail(bean.id.toString()),"symptom",
                                        bean.id.toString())
                            }

                            "acupoint" -> {
                                SymptomWebFragment.start(parentFragmentManager(),
                                        IJHttp.acupointDetail(bean.id.toString()),"acupoint",
                                        bean.id.toString())
                            }

                            "information" -> {
                                SymptomWebFragment.start(parentFragmentManager(),
                                        IJHttp.articleDetail(bean.id.toString()),"information",
                                        bean.id.toString())
                            }
                        }

                    })
                }
            }

            override fun getItemLayoutId(viewType: Int): Int {
                return R.layout.item_footprint_layout
            }
        }

    }

    override fun onLoadData() {
        super.onLoadData()
        // The offset is (requestPage-1)*10 with count 10, so page 1 asks for position 0 and page 3
        // for position 20. The 10 here must match the page size given to loadMoreEnd below.
        addSubscription(IJHttp.get().getFootprint(
                IJHttp.user("position:${(requestPage-1)*10}","count:10"))
                .compose(Http.transformerBean(FootprintModel::class.java))
                .subscribe(object :IJHttpSubscriber<FootprintModel>(){
                    override fun onEnd(data: FootprintModel?, error: Throwable?) {
                        super.onEnd(data, error)
                        // Only a non-null, successful response advances currentPage and shows
                        // content. A response that is not successful and carries no error changes
                        // nothing on screen.
                        if(data != null && data.isSuccess){
                            currentPage = requestPage
                            switchToContent()
                            resetUIStatus()
                            baseAdapter?.loadMoreEnd(data.result,requestPage,10)
                        }
                        // Checked apart from the success branch, so any error switches to the
                        // error view.
                        if(error != null){
                            switchToError()
                        }
                    }
                }))
    }

    override fun getFragmentTitle(): String = "最近浏览"
}
