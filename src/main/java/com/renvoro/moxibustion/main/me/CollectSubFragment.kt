/*
 * Shows one page of the user's collected items, with the item type it keeps passed in through
 * get() and read back in onCreate. onLoadData asks IJHttp for 10 items per page, filters them on
 * the client when a type is set, and hands the result to the adapter's load-more handling. Each
 * row shows an image and a name. Tapping a row logs an event and opens a SymptomWebFragment detail
 * page chosen by the item's type. An empty type shows every fetched item.
 */
package com.renvoro.moxibustion.main.me

import android.os.Bundle

import com.angcyo.http.Http
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJRecyclerFragment
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.CollectModel

class CollectSubFragment : BaseIJRecyclerFragment<CollectModel.ResultBean>() {
    companion object {
        const val TYPE = "type"
        /**
         * The type goes into the fragment's arguments Bundle, which Android restores when the
         * fragment is re-created, so the filter survives that.
         */
        fun get(type: String): CollectSubFragment {
            return CollectSubFragment().apply {
                arguments = Bundle().apply {
                    putString(TYPE, type)
                }
            }
        }
    }

    /**
     * The empty string means no filtering. It is also the value used when the argument is missing.
     */
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing Bundle or a null string both fall back to the empty, unfiltered type.
        type = arguments?.getString(TYPE) ?: ""
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        // The page sits inside CollectFragment's pager, which has its own title, so this
        // fragment's title bar is hidden.
        hideTitleBar()
    }

    override fun onCreateAdapter(datas: MutableList<CollectModel.ResultBean>?): RBaseAdapter<CollectModel.ResultBean> {
        return object : RBaseAdapter<CollectModel.ResultBean>(mAttachContext, datas) {
            override fun onBindView(holder: RBaseViewHolder, position: Int, item: CollectModel.ResultBean?) {
                bindItem(holder, position, item)
            }

            override fun getItemLayoutId(viewType: Int): Int {
                return R.layout.item_collect_layout
            }

            fun bindItem(holder: RBaseViewHolder, position: Int, bean: CollectModel.ResultBean?) {

                if (bean != null) {
                    // reset() is called before setUrl so that a recycled holder does not keep what
                    // it showed for its previous item.
                    holder.giv(R.id.image_view).run {
                        reset()
                        setUrl(bean.detailPic)
                    }

                    holder.tv(R.id.text_view).text = bean.detailName

                    holder.click(R.id.item_layout, {
                        IJHttp.userBehavior("个人中心-我的收藏", "点击列表进入详情", bean.type, bean.detailId.toString())
                        // Each known type opens a detail URL built from detailId and passes its
                        // own type tag. Any other type only logs the event and opens nothing.
                        when (bean.type) {
                            "symptom" -> SymptomWebFragment.start(parentFragmentManager(), IJHttp.symptomDetail(bean.detailId.toString()), "symptom", bean.detailId.toString())
                            "acupoint" -> SymptomWebFragment.start(parentFragmentManager(), IJHttp.acupointDetail(bean.detailId.toString()), "acupoint", bean.detailId.toString())
                            "information" -> SymptomWebFragment.start(parentFragmentManager(), IJHttp.articleDetail(bean.detailId.toString()), "information", bean.detailId.toString())
                        }

                    })
                }
            }
        }
    }

    override fun onLoadData() {
        super.onLoadData()

        // The offset comes from the page number: requestPage 1 gives position 0 and requestPage 3
        // gives position 20, each with a count of 10.
        addSubscription(
                IJHttp.get().collectList(IJHttp.user("position:${(requestPage - 1) * 10}", "count:10"))
                        .compose(Http.transformerBean(CollectModel::class.java))
                        .subscribe(object : IJHttpSubscriber<CollectModel>() {
                            override fun onEnd(data: CollectModel?, error: Throwable?) {
                                super.onEnd(data, error)

                                // This runs on every completion, whether the request succeeded or
                                // failed.
                                resetUIStatus()

                                if (data != null && data.isSuccess) {
                                    // currentPage only advances on success. After a failure it
                                    // keeps its earlier value.
                                    currentPage = requestPage

                                    switchToContent()

                                    if (type == "") {
                                        // Unfiltered pages go straight to loadMoreEnd, which
                                        // judges from their size whether more remain.
                                        baseAdapter?.loadMoreEnd(data.result, requestPage, 10)
                                    } else {
                                        // Filtering happens on the client after the fetch. A page
                                        // of 10 fetched items with 3 matches passes a 3-item list
                                        // to loadMoreEnd, still with page size 10. Whether more
                                        // follow is then set from the fetched page, and a full page
                                        // without matches asks for the next one at once.
                                        val list: MutableList<CollectModel.ResultBean> = mutableListOf()
                                        data.result.forEach { bean ->
                                            if (type == bean.type) {
                                                list.add(bean)
                                            }
                                        }
                                        baseAdapter?.loadMoreEnd(list, requestPage, 10)
                                        // This uses the fetched size, not the filtered size. For
                                        // example, 7 fetched items mark the end even if all 7
                                        // match.
                                        baseAdapter?.setNoMore(data.result.size < 10)
                                        // A full page of 10 with no matches loads the next page
                                        // straight away. A short page with no matches stops here,
                                        // since noMore is already set.
                                        if (list.isEmpty() && data.result.size == 10) {
                                            onBaseLoadMore(smartRefreshLayout, baseAdapter)
                                        }
                                    }
                                }

                                // This check is separate from the success check. A null result
                                // without an error switches to neither content nor error.
                                if (error != null) {
                                    switchToError()
                                }
                            }
                        })
        )
    }

}
