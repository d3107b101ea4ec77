/*
 * Shows a two-pane catalogue of symptoms: a left list of classifications and a right list where
 * each classification's symptoms appear as chips grouped by secondId, with a flow of popular
 * symptoms above them. Entering the loading state posts loadData, which fetches AllRecipeModel,
 * rebuilds allResult on the io scheduler into one ResultBean per classification, and switches to
 * the content state on success. onAffectChange then builds LeftAdapter over the classifications
 * and RightAdapter over allResult. Both lists have the same length and order, so a position in one
 * names the same classification in the other, and that is how each list keeps the other in step.
 * Chip clicks log a user behaviour event and open SymptomWebFragment for the symptom's detail
 * page; clicks in the right list also record the symptom in historyValue.
 */
package com.renvoro.moxibustion.main.home

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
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
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.AllRecipeModel
import com.renvoro.moxibustion.http.bean.ResultWrapper1
import com.renvoro.moxibustion.http.bean.ResultWrapper2
import com.renvoro.moxibustion.main.SearchFragment
import com.orhanobut.hawk.Hawk
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

/**
 * 所有食疗
 */
class RecipeFragment : BaseIJTitleFragment() {

    /**
     * Holds the last non-null response from loadData, kept even when it is not successful. The
     * content branch of onAffectChange and updateHistory both do nothing while it is null.
     */
    var allRecipeModel: AllRecipeModel? = null

    /**
     * Backed by Hawk under "recipe_history_value". The getter ignores the backing field and always
     * reads the stored string, which defaults to an empty string when nothing is stored.
     */
    var historyValue: String = ""
        get() = Hawk.get("recipe_history_value", "")
        set(value) {
            field = value
            // The new entry goes first and any stored entry equal to it is dropped. For example,
            // stored "a:1," then set "b:2" gives "b:2,a:1,"; setting "a:1" again gives "a:1,b:2,".
            Hawk.put("recipe_history_value", value + "," + historyValue.split(",").filter { it != value }.joinToString(","))
        }

    /**
     * Holds one entry per classification, in classificationList order, filled by the map step in
     * loadData. RightAdapter is built over this same list instance, so right-list position i
     * matches left-list position i.
     */
    val allResult = mutableListOf<AllRecipeModel.ResultBean>()

    /**
     * Runs the base back handling first, then logs the back click as a user behaviour event.
     */
    override fun onTitleBackClick(view: View?) {
        super.onTitleBackClick(view)
        IJHttp.userBehavior("症状列表页面","点击返回")
    }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        fragmentContentWrapperLayout?.setBackgroundColor(Color.WHITE)

        // Adds a search icon to the title bar. Tapping it logs the event and shows SearchFragment
        // through FHelper on the parent fragment manager.
        addRightItem(TitleItemHelper.build(mAttachContext)
                .setSrc(R.drawable.icon_search)
                .setClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        //进行搜索
                        IJHttp.userBehavior("症状列表页面","点击搜索")
                        FHelper
                                .build(parentFragmentManager())
                                .showFragment(SearchFragment::class.java)
                                .doIt()
                    }
                })
                .build())

        // Hides the sort label in the content layout, since nothing in this fragment fills it.
        baseViewHolder.gone(R.id.sort_text_view)

        // Entering the loading state triggers loadData through onAffectChange.
        switchAffectUI(AffectUI.AFFECT_LOADING)
    }

    /**
     * Drives the screen from the state changes. The content state builds both lists from the
     * loaded data, the loading state schedules loadData, and other states get only the base
     * behaviour.
     */
    override fun onAffectChange(affectUI: AffectUI, fromAffect: Int, toAffect: Int, fromView: View?, toView: View?) {
        super.onAffectChange(affectUI, fromAffect, toAffect, fromView, toView)
        if (toAffect == AffectUI.AFFECT_CONTENT) {
            baseViewHolder.tv(R.id.title_tip_view).setText("常见疾病")

            // Fills the top flow with popular symptoms before the two lists are built.
            updateHistory()

            if (allRecipeModel != null) {

                val rightAdapter = RightAdapter(allResult)
                val leftAdapter = LeftAdapter(allRecipeModel!!.result.classificationList)

                val rightRecyclerView = baseViewHolder.rv(R.id.right_recycler_view)
                rightRecyclerView.adapter = rightAdapter
                // When the right list stops scrolling, its first visible index is used directly as
                // a left-list position. This relies on allResult and classificationList having the
                // same order and length. The left list then scrolls to that index and marks it
                // selected.
                rightRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        super.onScrollStateChanged(recyclerView, newState)
                        //滚动停止
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            val firstVisibleItemIndex = baseViewHolder.rv(R.id.right_recycler_view).firstVisibleItemIndex
                            baseViewHolder.rv(R.id.left_recycler_view).scrollToFirst(firstVisibleItemIndex)
                            leftAdapter.setSelectorPosition(firstVisibleItemIndex, null, false)
                        }
                    }
                })

                val leftRecyclerView = baseViewHolder.rv(R.id.left_recycler_view)
                leftRecyclerView.addItemDecoration(RBaseItemDecoration(ResUtil.getDimen(R.dimen.base_line), Color.WHITE))
                // Handles the reverse direction: a selection change in the left list scrolls the
                // right list so that classification's section comes first. firstOrNull takes the
                // selected index, and an empty selection does nothing.
                leftAdapter.addOnModelChangeListener(object : RModelAdapter.SingleChangeListener() {
                    override fun onSelectorChange(selectorList: MutableList<Int>) {
                        super.onSelectorChange(selectorList)
                        selectorList.firstOrNull()?.let {
                            baseViewHolder.rv(R.id.right_recycler_view).scrollToFirst(it)
                        }
                    }
                })

                // Selecting position 0 before the adapter is attached starts the screen on the
                // first classification.
                leftAdapter.setSelectorPosition(0)
                leftRecyclerView.adapter = leftAdapter

            }

        } else if (toAffect == AffectUI.AFFECT_LOADING) {
            // Loading starts 160 ms after entering the loading state.
            baseViewHolder.postDelay(160L) { loadData() }
        }
    }

    /**
     * A single-selection list of classification names. A row click logs the classification id and
     * selects that row, and the listener set in onAffectChange then scrolls the right list.
     */
    inner class LeftAdapter(datas: List<AllRecipeModel.ResultBean.ClassificationListBean>) :
            RModelAdapter<AllRecipeModel.ResultBean.ClassificationListBean>(null, datas) {

        init {
            setModel(RModelAdapter.MODEL_SINGLE)
        }

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.point_left_item_layout
        }

        /**
         * Left empty because all binding happens in onBindModelView, which also receives the
         * selection state.
         */
        override fun onBindCommonView(holder: RBaseViewHolder, position: Int, bean: AllRecipeModel.ResultBean.ClassificationListBean?) {

        }

        /**
         * Sets the row text to the classification name and marks the text view selected only for
         * the chosen row, so its look follows the single selection.
         */
        override fun onBindModelView(model: Int, select: Boolean, holder: RBaseViewHolder, position: Int, bean: AllRecipeModel.ResultBean.ClassificationListBean?) {
            super.onBindModelView(model, select, holder, position, bean)
            bean?.let {
                val rTextView = holder.rtv(R.id.text_view)
                rTextView.text = it.classificationName
                rTextView.isSelected = select

                holder.clickItem(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        IJHttp.userBehavior("症状列表页面","点击分类列表切换菜单",
                                "classification", bean.id.toString()
                        )
                        setSelectorPosition(position)
                    }


                })
            }
        }

    }

    /**
     * Shows one row per classification. Each row adds its wrapper1List views into view_group and
     * fills the row's tip_view and flow_layout with that classification's symptoms.
     */
    inner class RightAdapter(datas: List<AllRecipeModel.ResultBean>) :
            RBaseAdapter<AllRecipeModel.ResultBean>(null, datas) {

        override fun getItemLayoutId(viewType: Int): Int {
            return R.layout.recipe_right_item_layout
        }

        override fun onBindView(holder: RBaseViewHolder, position: Int, bean: AllRecipeModel.ResultBean?) {

            bean?.let {
                holder.group(R.id.view_group).addView(it.wrapper1List, object : OnAddViewCallback<ResultWrapper1>() {
                    override fun getLayoutId(): Int {
                        return R.layout.point_right_item_layout
                    }

                    override fun onInitView(view: View, data: ResultWrapper1?, index: Int) {
                        super.onInitView(view, data, index)
                        // The tip shows firstName of the first symptom in the first group. It is
                        // null for a classification with no symptoms, because its wrapper2List is
                        // then empty.
                        holder.tv(R.id.tip_view).text = data?.wrapper2List?.firstOrNull()?.listBeans?.firstOrNull()?.firstName
                        // wrapper1List always holds one entry, so the symptoms of all its
                        // ResultWrapper2 groups go into this one flow, in order.
                        holder.group(R.id.flow_layout)
                                .addView(data!!.wrapper2List!!.flatMap { it.listBeans },
                                        object : OnAddViewCallback<AllRecipeModel.ResultBean.SymptomListBean>() {
                                            override fun getLayoutId(): Int {
                                                return R.layout.item_point_flow_sub_layout
                                            }

                                            override fun onInitView(symptomView: View, symptom: AllRecipeModel.ResultBean.SymptomListBean?, symptomIndex: Int) {
                                                super.onInitView(symptomView, symptom, symptomIndex)
                                                if (symptom != null) {
                                                    symptomView.findViewById<TextView>(R.id.text_view).text = symptom.symptomName
                                                    // A chip click logs the symptom id and opens its
                                                    // detail page. It then stores "name:id" at the front
                                                    // of historyValue, so the symptom opened most
                                                    // recently comes first; for example, symptomName "x"
                                                    // with id 7 is stored as "x:7".
                                                    symptomView.setOnClickListener {

                                                        IJHttp.userBehavior("症状列表页面","点击列表进入详情",
                                                                "symptom", symptom.id.toString()
                                                        )
                                                        SymptomWebFragment.start(parentFragmentManager(), IJHttp.symptomDetail(symptom.id.toString()),
                                                                "symptom", symptom.id.toString()
                                                        )
                                                        historyValue = symptom.symptomName + ":" + symptom.id
                                                    }

                                                }
                                            }
                                        })
                    }
                })

            }

        }

    }

    /**
     * Shows result.populars and reads nothing from historyValue. Each popular symptom becomes a
     * chip in the top flow_layout that logs the click and opens that symptom's detail page; unlike
     * the right-list chips, it records no history.
     */
    private fun updateHistory() {

        if (allRecipeModel != null && allRecipeModel!!.result != null) {
            baseViewHolder.group(R.id.flow_layout).addView(allRecipeModel!!.result.populars,
                    object : OnAddViewCallback<AllRecipeModel.ResultBean.PopularsBean>() {
                        override fun getLayoutId(): Int {
                            return R.layout.item_point_flow_sub_layout
                        }

                        override fun onInitView(view: View, symptom: AllRecipeModel.ResultBean.PopularsBean?, index: Int) {
                            super.onInitView(view, symptom, index)
                            symptom?.let {
                                val symptomName = symptom.symptomName
                                val id = symptom.id
                                view.findViewById<TextView>(R.id.text_view).text = symptomName
                                view.setOnClickListener {
                                    IJHttp.userBehavior("症状列表页面","点击常见疾病进入详情",
                                            "symptom", id.toString())
                                    SymptomWebFragment.start(parentFragmentManager(), IJHttp.symptomDetail(id.toString()),
                                            "symptom", id.toString())
                                }
                            }
                        }
                    })
        }

    }

    /**
     * Fetches all recipe data for the current user and converts the response with
     * Http.transformerBean. It regroups the data on the io scheduler and hands the result to onEnd
     * on the main thread.
     */
    private fun loadData() {
        addSubscription(
                IJHttp.get().allRecipe(IJHttp.user())
                        .compose(Http.transformerBean(AllRecipeModel::class.java))
                        .observeOn(Schedulers.io())
                        .map(object : Func1<AllRecipeModel, AllRecipeModel> {
                            override fun call(allRecipeModel: AllRecipeModel): AllRecipeModel {

                                // Rebuilt on the io scheduler before onEnd switches to the content
                                // state, where RightAdapter is built over this list.
                                allResult.clear()

                                //分类
                                for (classificationListBean in allRecipeModel.result.classificationList) {
                                    val resultBean = AllRecipeModel.ResultBean()
                                    resultBean.symptomList = mutableListOf()
                                    resultBean.classificationListBean = classificationListBean
                                    allResult.add(resultBean)

                                    //症状
                                    for (symptomBean in allRecipeModel.result.symptomList) {
                                        if (TextUtils.equals(symptomBean.firstId.toString(),
                                                        classificationListBean.id.toString())) {
                                            resultBean.symptomList.add(symptomBean)
                                        }
                                    }
                                }

                                // Splits each classification's symptoms into runs of equal
                                // consecutive secondId. For example, secondIds 3,3,5,3 give the
                                // groups [3,3], [5], [3]: only neighbouring symptoms are merged,
                                // because the list is not sorted first.
                                for (allResultBean in allResult) {
                                    allResultBean.wrapper1List = mutableListOf()

                                    var resultWrapper2: ResultWrapper2? = null
                                    // -1 means there is no previous symptom, so the first symptom
                                    // never closes a group.
                                    var lastSecondId = -1

                                    val wrapper1 = ResultWrapper1()
                                    wrapper1.wrapper2List = mutableListOf()

                                    allResultBean.wrapper1List.add(wrapper1)

                                    for (listBean in allResultBean.symptomList) {
                                        if (resultWrapper2 == null) {
                                            resultWrapper2 = ResultWrapper2()
                                            resultWrapper2.listBeans = mutableListOf()
                                        }

                                        if (lastSecondId != -1) {
                                            // A change of secondId from the previous symptom
                                            // closes the current ResultWrapper2 and starts a new one.
                                            if (lastSecondId != listBean.secondId) {
                                                // The finished group is added before the next one is
                                                // started, so the groups keep the order of the
                                                // symptoms.
                                                wrapper1.wrapper2List.add(resultWrapper2)
                                                resultWrapper2 = ResultWrapper2()
                                                resultWrapper2.listBeans = mutableListOf()
                                            }
                                        }
                                        resultWrapper2.listBeans.add(listBean)

                                        lastSecondId = listBean.secondId
                                    }

                                    // The last run is never closed inside the loop, so it is
                                    // added here. It stays null when the classification has no
                                    // symptoms, so wrapper2List is left empty.
                                    resultWrapper2?.let {
                                        wrapper1.wrapper2List.add(it)
                                    }

                                }

                                // Returns the same response object unchanged; the regrouped data
                                // lives in allResult, not in the returned model.
                                return allRecipeModel
                            }

                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : IJHttpSubscriber<AllRecipeModel?>() {
                            override fun onEnd(data: AllRecipeModel?, error: Throwable?) {
                                super.onEnd(data, error)
                                // A non-null but unsuccessful response is still stored. With no
                                // error it leaves the UI where it is rather than switching to the
                                // content or error state.
                                if (data != null) {
                                    allRecipeModel = data
                                    if (data.isSuccess) {
                                        switchAffectUI(AffectUI.AFFECT_CONTENT)
                                    }
                                }

                                // Any error switches to the error state, even if data was set above.
                                if (error != null) {
                                    switchAffectUI(AffectUI.AFFECT_ERROR)
                                }
                            }
                        })
        )
    }

    /**
     * Supplies the content layout for the two-pane screen.
     */
    override fun getContentLayoutId(): Int {
        return R.layout.fragment_all_point_layout
    }

    /**
     * Sets the title bar text; title_tip_view is set separately in onAffectChange.
     */
    override fun getFragmentTitle(): String {
        return "症状大全"
    }

}
