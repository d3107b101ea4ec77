/*
 * Shows one list of gift models as a sub-screen, with the list kind fixed by a type string passed
 * in through get(). onCreate reads that string from the arguments; onBaseRefresh sends it in the
 * list request; and the adapter's item binder uses it to set the activate button's state and
 * choose which detail screen opens. Each refresh loads the list in one request, and load-more
 * reports that nothing more is left, so no further pages are fetched.
 */
package com.renvoro.moxibustion.main.me

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.angcyo.http.Http
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.recycler.widget.ItemShowStateLayout
import com.angcyo.uiview.less.utils.IGetItemString
import com.angcyo.uiview.less.utils.RUtils
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJRecyclerFragment
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.FuliModel
import com.renvoro.moxibustion.http.bean.FuliSubModel
import com.scwang.smartrefresh.layout.api.RefreshLayout

/**
 * 福利中心 子界面
 */
class FuliSubFragment : BaseIJRecyclerFragment<FuliSubModel>() {

    /**
     * Use get() to create this fragment: it stores type under TYPE in the arguments bundle, so
     * onCreate can read it back, and it is still there when the fragment is recreated from its
     * arguments.
     */
    companion object {
        const val TYPE = "type"
        fun get(type: String): FuliSubFragment {
            val fragment = FuliSubFragment()
            val bundle = Bundle()
            bundle.putString(TYPE, type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Holds "" until onCreate runs. A missing argument also leaves it "", which never equals "1".
     */
    var type: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before any refresh or bind, because both read type. For example, get("1")
        // gives type "1", and a missing value gives "".
        type = arguments?.getString(TYPE).orEmpty()
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        hideTitleBar()
    }

    override fun onCreateAdapter(items: MutableList<FuliSubModel>?): RBaseAdapter<FuliSubModel> {
        return object : RBaseAdapter<FuliSubModel>(mAttachContext, items) {

            override fun onBindView(holder: RBaseViewHolder, position: Int, bean: FuliSubModel?) {
                fillItem(holder, position, bean)
            }

            /**
             * When the model is null nothing is bound, so the row keeps whatever its views already
             * show.
             */
            private fun fillItem(holder: RBaseViewHolder, position: Int, model: FuliSubModel?) {
                model?.let {
                    holder.fillView(model)

                    // The second argument is true only for type "1", so only that list kind
                    // changes the activate button's state.
                    holder.invisible(R.id.activate_button, type == "1")

                    holder.click(R.id.activate_button, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Joins the ids in model.list with commas through the IGetItemString.
                            // For example, ids 3 and 7 give "3,7". The cast assumes every entry is
                            // a FuliSubModel.ListBean.
                            val codeList = RUtils.connect(model.list, ",", IGetItemString { (it as FuliSubModel.ListBean).id.toString() })
                            // Opens the web screen with what IJHttp.activate builds from actId,
                            // sumTotalGiftNum and the joined ids, all passed as strings.
                            IJWebFragment.start(parentFragmentManager(), IJHttp.activate(model.actId.toString(), model.sumTotalGiftNum.toString(), codeList))
                        }
                    })
                    holder.click(R.id.detail_button, object : View.OnClickListener {
                        override fun onClick(view: View?) {
                            // Type "1" opens FuliDetail1Fragment. Every other type, including "",
                            // opens FuliDetail2Fragment.
                            if (type == "1") {
                                FuliDetail1Fragment.show(parentFragmentManager(), model)
                            } else {
                                FuliDetail2Fragment.show(parentFragmentManager(), model)
                            }
                        }
                    })
                }
            }

            /**
             * Sets the empty-state tip text after the default binding, so the state layout must
             * contain a TextView with id base_empty_tip_view.
             */
            override fun onBindShowStateView(showStateLayout: ItemShowStateLayout, state: Int) {
                super.onBindShowStateView(showStateLayout, state)
                (showStateLayout.findViewById<View>(R.id.base_empty_tip_view) as TextView).setText("当前没有兑换的礼品哦~")
            }

            override fun getItemLayoutId(viewType: Int): Int {
                return R.layout.item_fuli_layout
            }
        }
    }

    override fun onBaseLoadMore(refreshLayout: RefreshLayout?, adapter: RBaseAdapter<FuliSubModel>?) {
        super.onBaseLoadMore(refreshLayout, adapter)

        // Marks the adapter as having no more data, so paging stops after the single refresh load.
        adapter?.noMore = true
    }

    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        super.onBaseRefresh(refreshLayout)

        // Requests this tab's list with the argument "listType:<type>", for example "listType:1".
        // The subscription is handed to addSubscription.
        addSubscription(IJHttp.get()
                .getFuliList(IJHttp.user("listType:$type"))
                .compose(Http.transformerBean(FuliModel::class.java))
                .subscribe(object : IJHttpSubscriber<FuliModel>() {
                    override fun onEnd(data: FuliModel?, error: Throwable?) {
                        super.onEnd(data, error)

                        // Resets the UI status first, then applies each outcome. A successful body
                        // switches to content, and any error switches to the error view. When the
                        // body is null or unsuccessful and the error is null, neither switch is
                        // called.
                        resetUIStatus()
                        if (null != data && data.isSuccess) {
                            switchToContent()
                            // Hands the result list to the adapter together with requestPage and
                            // 10.
                            baseAdapter?.loadMoreEnd(data.result, requestPage, 10)
                        }

                        if (null != error) {
                            switchToError()
                        }
                    }
                }))

    }

}
