/*
 * Loads the full acupoint list from the server and shows it two ways. One way pairs a meridian
 * list on the left with per-meridian acupoint chips on the right, and the two lists scroll each
 * other. The other is a pinyin-initial view in the center with a letter side bar, and the sort
 * button swaps between the two. Entering the loading state runs loadData, which regroups the
 * response off the main thread into allSortPoint and allLetter before the content state binds all
 * three adapters from those fields and allPointModel. A recently visited list is kept in Hawk as a
 * comma-joined string of "name:id" entries, and any chip tap prepends to it and redraws it.
 */
package com.renvoro.moxibustion.main.home

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.angcyo.http.Http
import com.angcyo.uiview.less.base.helper.TitleItemHelper
import com.angcyo.uiview.less.iview.AffectUI
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.recycler.RBaseItemDecoration
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.recycler.adapter.RModelAdapter
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.widget.WaveSideBarView
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.AllPointModel
import com.renvoro.moxibustion.main.SearchFragment
import com.orhanobut.hawk.Hawk

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * Title-bar fragment whose screen state (loading, content, error) drives when data is fetched and
 * when the lists are built.
 */
class PointFragment : BaseIJTitleFragment() {

    override fun onTitleBackClick(view: View?) {
        super.onTitleBackClick(view)
        IJHttp.userBehavior("穴位列表页", "点击返回")
    }

    /**
     * Sets up the title-bar search button and the sort toggle, then enters the loading state,
     * which starts the first fetch through onAffectChange.
     */
    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: android.os.Bundle?, savedInstanceState: android.os.Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        fragmentContentWrapperLayout?.setBackgroundColor(Color.WHITE)

        addRightItem(TitleItemHelper.build(mAttachContext)
                .setSrc(R.drawable.icon_search)
                .setClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        IJHttp.userBehavior("穴位列表页", "点击搜索")
                        FHelper.build(parentFragmentManager())
                                .showFragment(SearchFragment::class.java)
                                .doIt()
                    }
                }).build())

        // The view's tag records which view is showing. A null tag means the meridian lists are
        // visible, so a click reveals the center list and side bar, relabels the button to offer
        // meridian sorting and sets a tag. A second click hides them again and clears the tag.
        baseViewHolder.click(R.id.sort_text_view, object : View.OnClickListener {
            override fun onClick(v: View) {
                if (v.tag == null) {
                    IJHttp.userBehavior("穴位列表页", "点击拼音排序")
                    baseViewHolder.visible(R.id.center_recycler_view, true)
                    baseViewHolder.visible(R.id.wave_bar_view, true)
                    (v as? TextView)?.text = "经络排序"
                    v.tag = "tag"
                } else {
                    IJHttp.userBehavior("穴位列表页", "点击经络排序")
                    baseViewHolder.visible(R.id.center_recycler_view, false)
                    baseViewHolder.visible(R.id.wave_bar_view, false)
                    (v as? TextView)?.text = "首字母排序"
                    v.tag = null
                }
            }
        })

        // Must come last, after the click handlers exist, because this switch leads onAffectChange
        // to schedule loadData.
        switchAffectUI(AffectUI.AFFECT_LOADING)
    }

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_all_point_layout
    }

    override fun getFragmentTitle(): String {
        return "穴位大全"
    }

    override fun onAffectChange(affectUI: AffectUI, fromAffect: Int, toAffect: Int, fromView: View?, toView: View?) {
        super.onAffectChange(affectUI, fromAffect, toAffect, fromView, toView)
        // The loading state starts the load after a 160 ms delay. The content state builds the
        // lists from allPointModel, so it must only be entered once loadData has stored a result.
        if (toAffect == AffectUI.AFFECT_LOADING) {
            baseViewHolder.postDelay(160) { loadData() }
        } else if (toAffect == AffectUI.AFFECT_CONTENT) {
            val tv = baseViewHolder.tv(R.id.title_tip_view)
            tv.setText("最近访问")

            // The history flow is filled on every content entry, before and independently of
            // whether the result list is null.
            updateHistory()

            val resultBeans: MutableList<AllPointModel.ResultBean>? = allPointModel?.result

            if (resultBeans != null) {
                // Left and right adapters share the same result list, so position i in one is the
                // same meridian as position i in the other; the index-based scrolling below
                // depends on that. The center adapter instead reads allSortPoint, which loadData
                // builds.
                val rightAdapter: RightAdapter = RightAdapter(resultBeans)
                val leftAdapter = LeftAdapter(resultBeans)
                val centerAdapter = CenterAdapter(allSortPoint)

                val rightRecyclerView = baseViewHolder.rv(R.id.right_recycler_view)
                rightRecyclerView.setAdapter(rightAdapter)
                rightRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        // Only acts once scrolling settles. The meridian at the top of the right
                        // list becomes the scrolled-to and selected row on the left.
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            val rv = baseViewHolder.rv(R.id.right_recycler_view)
                            val firstVisibleItemIndex = rv.getFirstVisibleItemIndex()
                            baseViewHolder.rv(R.id.left_recycler_view).scrollToFirst(firstVisibleItemIndex)
                            leftAdapter.setSelectorPosition(firstVisibleItemIndex, null, false)
                        }
                    }
                })

                val leftRecyclerView = baseViewHolder.rv(R.id.left_recycler_view)
                leftRecyclerView.addItemDecoration(RBaseItemDecoration(ResUtil.getDimen(R.dimen.base_line), Color.WHITE))
                // The reverse link: choosing a meridian on the left scrolls the right list so that
                // meridian's block is first.
                leftAdapter.addOnModelChangeListener(object : RModelAdapter.SingleChangeListener() {
                    override fun onSelectorChange(selectorList: MutableList<Int>) {
                        super.onSelectorChange(selectorList)
                        val firstOrNull: Int? = selectorList.firstOrNull()
                        if (firstOrNull != null) {
                            baseViewHolder.rv(R.id.right_recycler_view).scrollToFirst(firstOrNull)
                        }
                    }
                })
                // The first meridian is selected before the adapter is attached, so the initial
                // bind already shows it highlighted.
                leftAdapter.setSelectorPosition(0)
                leftRecyclerView.setAdapter(leftAdapter)

                //////////////////////////////////////////////////中间///////////

                baseViewHolder.rv(R.id.center_recycler_view).setAdapter(centerAdapter)

                val waveBarView = baseViewHolder.v<WaveSideBarView>(R.id.wave_bar_view)
                // allLetter has one entry per group in the same order as allSortPoint, so a
                // letter's index is its group's position. For letters [B, C, D], touching C gives
                // index 1 and scrolls the center list to the second group.
                waveBarView.setLetters(allLetter)
                waveBarView.setOnTouchLetterChangeListener { touching, letter ->
                    IJHttp.userBehavior("穴位列表页 - 经络", "点击经络列表切换位置", "meridian", letter)
                    baseViewHolder.rv(R.id.center_recycler_view)
                            .scrollToFirst(allLetter.indexOf(letter))
                }
            }
        }
    }

    /**
     * Stays null until the first response arrives; set in onEnd whether or not the response
     * reports success.
     */
    var allPointModel: AllPointModel? = null

    /**
     * The getter ignores the backing field and always reads Hawk, with an empty string when
     * nothing is stored. The setter prepends the new entry and strips earlier copies of it.
     * Starting from empty, setting "A:1" stores "A:1,", and setting "B:2" next stores "B:2,A:1,".
     */
    var historyValue: String = ""
        get() {
            return Hawk.get("point_history_value", "")
        }
        set(value) {
            field = value
            // historyValue here goes through the getter, so it returns the string stored before
            // this write.
            Hawk.put("point_history_value", value + "," + historyValue.replace(value, ""))

            // Redraws the recent-visit chips as soon as the new string is stored.
            updateHistory()
        }

    /**
     * Pinyin groups, rebuilt on the io thread by loadData and read on the main thread by
     * CenterAdapter.
     */
    val allSortPoint: MutableList<AllPointModel.ResultBean> = mutableListOf()
    /**
     * Group initials in the same order as allSortPoint, fed to the wave side bar.
     */
    val allLetter: MutableList<String> = mutableListOf()

    /**
     * The request is converted to an AllPointModel. Grouping runs in map on an io scheduler, and
     * the subscriber receives the model on the main thread.
     */
    private fun loadData() {
        addSubscription(IJHttp.get().allPoint(IJHttp.user())
                .compose(Http.transformerBean(AllPointModel::class.java))
                .observeOn(Schedulers.io())
                .map(object : Func1<AllPointModel, AllPointModel?> {
                    override fun call(t: AllPointModel?): AllPointModel? {

                        // Cleared before every response, successful or not, so a reload never
                        // appends to older groups.
                        allSortPoint.clear()
                        allLetter.clear()

                        t?.run {
                            if (isSuccess) {
                                //关联起来
                                val acupointListBeans: MutableList<AllPointModel.ResultBean.AcupointListBean> = mutableListOf()
                                // Flattens all meridians' acupoints into one list; meridians with
                                // a null acupointList add nothing.
                                for (resultBean in result) {
                                    resultBean.acupointList?.let {
                                        acupointListBeans.addAll(it)
                                    }
                                }
                                //按拼音排序
                                acupointListBeans.sortWith(object : Comparator<AllPointModel.ResultBean.AcupointListBean?> {
                                    // A null left item sorts after the other. A null pinyin on the
                                    // left also returns 1, and a missing right pinyin compares as
                                    // an empty string. compareTo on String is case-sensitive.
                                    override fun compare(o1: AllPointModel.ResultBean.AcupointListBean?, o2: AllPointModel.ResultBean.AcupointListBean?): Int = if (o1 == null) 1 else (o1.firstPinyin?.compareTo(o2?.firstPinyin ?: "") ?: 1)
                                })

                                //归组 AcupointListBeans
                                var currentFirstPinyin: String = ""//首字母
                                var currentResultBean: AllPointModel.ResultBean? = null
                                // Walks the sorted list and starts a new group whenever the
                                // initial changes, ignoring case. Sorted initials B, B, C give
                                // groups [B×2] and [C×1] and letters [B, C].
                                for (acupoint in acupointListBeans) {
                                    //当匹配不到首字母时,认为是新的一组开始
                                    if (!currentFirstPinyin.equals(acupoint.firstPinyin, true)) {
                                        currentFirstPinyin = acupoint.firstPinyin
                                        allLetter.add(currentFirstPinyin)

                                        // The group just finished is saved before a new one
                                        // replaces it. Each group gets its first acupoint right
                                        // after creation, so the emptiness check never drops a
                                        // group, and letters and groups stay aligned.
                                        currentResultBean?.let {
                                            //add group
                                            if (!RUtils.isListEmpty(currentResultBean?.acupointList)) {
                                                allSortPoint.add(currentResultBean!!)
                                            }
                                        }

                                        currentResultBean = AllPointModel.ResultBean()
                                        currentResultBean?.acupointList = mutableListOf()
                                    }
                                    currentResultBean?.acupointList?.add(acupoint)
                                }

                                // The loop saves a group only when the next initial begins, so the
                                // last group is saved here.
                                currentResultBean?.let {
                                    //add group
                                    if (!RUtils.isListEmpty(currentResultBean?.acupointList)) {
                                        allSortPoint.add(currentResultBean!!)
                                    }
                                }

                            }
                        }
                        // Returns the same model; the regrouped data lives only in the two fields.
                        return t
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : IJHttpSubscriber<AllPointModel?>() {
                    // Handles both outcomes: a bean routes to content when it reports success, and
                    // an error routes to the error view.
                    override fun onEnd(bean: AllPointModel?, error: Throwable?) {
                        super.onEnd(bean, error)

                        bean?.let {
                            // Stored even when the response is unsuccessful. The content state
                            // is entered only on success, and any error switches to the error state.
                            allPointModel = bean

                            if (it.isSuccess) {
                                switchAffectUI(AffectUI.AFFECT_CONTENT)
                            }
                        }

                        error?.let {
                            switchAffectUI(AffectUI.AFFECT_ERROR)
                        }
                    }
                }))
    }

    /**
     * Single-selection list of meridian names; the selected row is highlighted through the text
     * view's selected state.
     */
    inner class LeftAdapter(datas: List<AllPointModel.ResultBean>) : RModelAdapter<AllPointModel.ResultBean>(null, datas) {

        init {
            setModel(RModelAdapter.MODEL_SINGLE)
        }

        /**
         * Left empty because all binding happens in onBindModelView, which also receives the
         * selection state.
         */
        override fun onBindCommonView(holder: RBaseViewHolder, posInData: Int, bean: AllPointModel.ResultBean?) {
        }

        override fun onBindModelView(model: Int, selected: Boolean, holder: RBaseViewHolder, modelPosition: Int, bean: AllPointModel.ResultBean?) {
            super.onBindModelView(model, selected, holder, modelPosition, bean)
            bean?.let {
                val textView = holder.rtv(R.id.text_view)
                textView.text = bean.meridianName
                textView.isSelected = selected
                holder.clickItem(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Goes through the selection model, so the listener registered in
                        // onAffectChange scrolls the right list to this meridian.
                        setSelectorPosition(modelPosition)
                    }
                })
            }
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.point_left_item_layout
        }
    }

    /**
     * One row per meridian: its name as a header, then a chip per acupoint in a flow layout.
     */
    inner class RightAdapter(datas: List<AllPointModel.ResultBean>) : RBaseAdapter<AllPointModel.ResultBean>(null, datas) {
        override fun onBindView(holder: RBaseViewHolder, posInData: Int, bean: AllPointModel.ResultBean?) {
            bean?.let {
                val textView = holder.tv(R.id.tip_view)
                textView.text = bean.meridianName

                val flowLayout = holder.group(R.id.flow_layout)
                // Fills the row's flow layout with one child per acupoint, each inflated from the
                // shared chip layout.
                flowLayout.addView(bean.acupointList, object : OnAddViewCallback<AllPointModel.ResultBean.AcupointListBean?>() {
                    override fun onInitView(itemView: View, acupoint: AllPointModel.ResultBean.AcupointListBean?, position: Int) {
                        super.onInitView(itemView, acupoint, position)
                        acupoint?.let {
                            val tv = itemView.findViewById<TextView>(R.id.text_view)
                            tv.setText(acupoint.acupointName)
                            itemView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    IJHttp.userBehavior("穴位列表页 - 经络", "点击列表进入详情", "acupoint", acupoint.id.toString())
                                    SymptomWebFragment.start(this@PointFragment.parentFragmentManager(), IJHttp.acupointDetail(acupoint.id.toString()), "acupoint", acupoint.id.toString())
                                    // Setting the property writes the "name:id" entry to Hawk and
                                    // redraws the recent-visit flow.
                                    historyValue = "${acupoint.acupointName}:${acupoint.id}"
                                }
                            })
                        }
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.item_point_flow_sub_layout
                    }
                })
            }
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.point_right_item_layout
        }
    }

    /**
     * One row per pinyin group from allSortPoint. The header is the group's initial, taken from
     * its first acupoint.
     */
    inner class CenterAdapter(datas: List<AllPointModel.ResultBean>) : RBaseAdapter<AllPointModel.ResultBean>(null, datas) {
        override fun onBindView(holder: RBaseViewHolder, posInData: Int, bean: AllPointModel.ResultBean?) {
            bean?.let {
                val textView = holder.tv(R.id.tip_view)
                // Shows an empty header when the group has no acupoints or the first one has no
                // pinyin.
                textView.text = bean.acupointList?.let { it.firstOrNull()?.firstPinyin?: "" }

                val flowLayout = holder.group(R.id.flow_layout)
                flowLayout.addView(bean.acupointList, object : OnAddViewCallback<AllPointModel.ResultBean.AcupointListBean?>() {
                    override fun onInitView(itemView: View, acupoint: AllPointModel.ResultBean.AcupointListBean?, position: Int) {
                        super.onInitView(itemView, acupoint, position)
                        acupoint?.let {
                            val tv = itemView.findViewById<TextView>(R.id.text_view)
                            tv.setText(acupoint.acupointName)
                            itemView.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    IJHttp.userBehavior("穴位列表页 - 拼音", "点击列表进入详情", "acupoint", acupoint.id.toString())
                                    SymptomWebFragment.start(this@PointFragment.parentFragmentManager(), IJHttp.acupointDetail(acupoint.id.toString()), "acupoint", acupoint.id.toString())
                                    // Same history recording as the meridian view, so both views
                                    // feed one recent-visit list.
                                    historyValue = "${acupoint.acupointName}:${acupoint.id}"
                                }
                            })
                        }
                    }

                    override fun getLayoutId(): Int {
                        return R.layout.item_point_flow_sub_layout
                    }
                })
            }
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.point_center_item_layout
        }
    }

    /**
     * Rebuilds the recent-visit chips from the stored string on every call; runs on content entry
     * and after each history write.
     */
    private fun updateHistory() {
        val flowGroup = baseViewHolder.group(R.id.flow_layout)
        val split = RUtils.split(historyValue, ",", false, true, 20)
        flowGroup.addView(split, object : OnAddViewCallback<String>() {
            override fun onInitView(itemView: View, data: String?, position: Int) {
                super.onInitView(itemView, data, position)
                data?.let {
                    // Splits an entry at its first colon, so "X:42" shows "X" and opens the detail
                    // page for id "42".
                    val div = data.indexOf(":")
                    val tempTitle = data.subSequence(0, div) //title
                    val tempId = data.subSequence(div + 1, data.length)
                    itemView.findViewById<TextView>(R.id.text_view).text = tempTitle
                    itemView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            IJHttp.userBehavior("穴位列表页", "点击最近访问进入详情", "acupoint", tempId.toString())
                            SymptomWebFragment.start(this@PointFragment.parentFragmentManager(), IJHttp.acupointDetail(tempId.toString()), "acupoint", tempId.toString())
                        }
                    })
                }
            }

            override fun getLayoutId(): Int {
                return R.layout.item_point_flow_sub_layout
            }

        })
    }

}
