/*
 * A search screen for acupoints, symptoms and articles. A keyword reaches search from one of four
 * places: the keyboard's search action, a tapped hot word, a tapped history chip, or a
 * "search_keyword" argument. search records the word in lastWord, can store it in a history string
 * kept in Hawk, posts it to the search endpoint and fills searchAdapter with the results. Hot
 * words are fetched once during view setup, cached in hotSearchList and drawn as chips. lastWord
 * is shared by the editor listener, search and the adapter: it blocks a repeat search for the same
 * word and marks the matches. Tapping a result opens a web detail screen chosen by the item's
 * type.
 */
package com.renvoro.moxibustion.main

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.angcyo.http.Http
import com.angcyo.uiview.less.iview.AffectUI
import com.angcyo.uiview.less.kotlin.OnAddViewCallback
import com.angcyo.uiview.less.kotlin.addView
import com.angcyo.uiview.less.kotlin.onEmptyText
import com.angcyo.uiview.less.recycler.RBaseItemDecoration
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.resources.ResUtil
import com.angcyo.uiview.less.utils.RDialog
import com.angcyo.uiview.less.utils.RUtils
import com.angcyo.uiview.less.widget.group.RSoftInputLayout
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.BaseIJTitleFragment
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.HotSearchModel
import com.renvoro.moxibustion.http.bean.SearchModel
import com.renvoro.moxibustion.tts.CloudTTS
import com.orhanobut.hawk.Hawk

/**
 * 搜索, 穴位, 症候, 文章
 */
class SearchFragment : BaseIJTitleFragment() {

    override fun getContentLayoutId(): Int {
        return R.layout.fragment_search_layout
    }

    override fun getFragmentTitle(): String {
        return "搜索"
    }

    override fun switchAffectUI(affect: Int) {
        super.switchAffectUI(affect)
    }

    override fun onTitleBackClick(v: View?) {
        super.onTitleBackClick(v)
        // The user-behavior event is logged after the default back handling has run.
        IJHttp.userBehavior("搜索结果页面", "点击返回")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Set before the request is sent, so pressing search again for the same word, ignoring case,
     * does nothing while the results are still loading or shown. A failed request clears it, so
     * the same word can be searched again.
     */
    var lastWord: String = ""

    /**
     * Every read goes straight to Hawk under "search_history_value", with an empty string when
     * nothing is stored, so the history outlives this fragment. Inside the setter, historyValue
     * therefore still returns the old stored string.
     */
    var historyValue: String = ""
        get() {
            return Hawk.get("search_history_value", "")!!
        }
        set(value) {
            field = value
            // The new word is prepended and any stored entry equal to it dropped. For example,
            // with "a,b," stored, setting "b" gives "b," plus "a," which is "b,a,".
            Hawk.put("search_history_value", "$value,${historyValue.split(",").filter { it != value }.joinToString(",")}")
        }

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        // Both wrapper layouts use the same inner ids, tip_view and flow_layout, so each one is
        // looked up within its own wrapper.
        baseViewHolder.view(R.id.hot_wrapper_layout)
            .findViewById<TextView>(R.id.tip_view)
            .text = "热搜"
        baseViewHolder.view(R.id.history_wrapper_layout)
            .findViewById<TextView>(R.id.tip_view)
            .text = "搜索历史"
        // Clearing writes the empty string to Hawk directly. The historyValue setter always adds
        // the new value and a comma in front, so it cannot store an empty history.
        baseViewHolder.click(R.id.clear_view) {
            Hawk.put("search_history_value", "")
            updateHistory()
        }

        updateHistory()
        baseViewHolder.exV(R.id.edit_query).apply {
            // When the callback's flag is true, the voice-search button shows and the result list
            // hides; when it is false, the reverse happens.
            onEmptyText {
                baseViewHolder.visible(R.id.to_voice_search, it)
                baseViewHolder.visible(R.id.recycler_view, !it)
            }
            // Only IME_ACTION_SEARCH starts a search. The listener returns true for every action,
            // so all editor actions are consumed.
            setOnEditorActionListener { v, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val input = baseViewHolder.exV(R.id.edit_query).string()
                    if (TextUtils.isEmpty(input)) {
                        baseViewHolder.invisible(R.id.recycler_view)
                    } else {
                        if (lastWord.equals(input, true)) {
                        } else {
                            // Typed searches pass save = true, so they enter the history and the
                            // history chips are redrawn.
                            search(input, true)
                            hideSoftInput()
                        }
                    }
                }
                true
            }
        }

        baseViewHolder.rv(R.id.recycler_view)
            .run {
                // The field guard adds the divider decoration at most once per fragment instance,
                // so running this setup again does not stack lines.
                if (itemDecoration == null) {
                    itemDecoration = RBaseItemDecoration(ResUtil.getDimen(R.dimen.base_line), ResUtil.getColor(R.color.line_color)).apply {
                        setDrawFirstVLine(true)
                        setDrawLastVLine(true)
                    }
                    addItemDecoration(itemDecoration!!)
                }
                adapter = searchAdapter
            }

        // Posting delays the keyboard request until the edit field has been attached and laid out.
        baseViewHolder.post {
            RSoftInputLayout.showSoftInput(baseViewHolder.exV(R.id.edit_query))
        }

        hotWord()

        // A keyword passed in arguments is searched with save and speak both on. It goes into the
        // history, and a successful result is announced through CloudTTS.
        arguments?.getString("search_keyword")?.let {
            if (!TextUtils.isEmpty(it)) {
                search(it, true, true)
                baseViewHolder.exV(R.id.edit_query).hideSoftInput()
            }
        }
        baseViewHolder.imageView(R.id.to_voice_search)
            .setOnClickListener {
                // After the voice search screen is shown, backFragment closes this screen, so
                // voice search takes its place rather than sitting on top of it.
                FHelper.build(parentFragmentManager())
                    .showFragment(VoiceSearchFragment::class.java)
                    .doIt()
                backFragment()
            }
    }

    /**
     * hotWord clears and refills this list on each successful response, and updateHotWord then
     * draws it.
     */
    val hotSearchList = mutableListOf<HotSearchModel.ResultBean>()

    var itemDecoration: RBaseItemDecoration? = null

    /**
     * The adapter is built with mAttachContext when the fragment is constructed, and search fills
     * it through resetData.
     */
    val searchAdapter: RBaseAdapter<SearchModel.ResultBean> =
        object : RBaseAdapter<SearchModel.ResultBean>(mAttachContext) {

            override fun getItemLayoutId(viewType: Int): Int {
                return R.layout.item_search_layout
            }

            override fun onBindView(holder: RBaseViewHolder, position: Int, bean: SearchModel.ResultBean?) {
                holder.apply {
                    // The keyboard is hidden every time a row is bound, not only when a result is
                    // tapped.
                    this@SearchFragment.hideSoftInput()
                    bean?.let {
                        val textView = holder.rtv(R.id.text_view)
                        textView.text = it.name
                        textView.setHighlightWord(lastWord)

                        clickItem { _ ->
                            this@SearchFragment.hideSoftInput()
                            IJHttp.userBehavior("搜索结果页面", "点击结果列表进入详情", it.type, it.id.toString())
                            // Types are matched ignoring case. Any other type opens nothing,
                            // although the behavior event above has already been logged.
                            when {
                                "acupoint".equals(it.type, true) -> {
                                    SymptomWebFragment.start(
                                        parentFragmentManager(),
                                        IJHttp.acupointDetail(it.id.toString()),
                                        "acupoint",
                                        it.id.toString()
                                    )
                                }
                                "symptom".equals(it.type, true) -> {
                                    SymptomWebFragment.start(
                                        parentFragmentManager(),
                                        IJHttp.symptomDetail(it.id.toString()),
                                        "symptom",
                                        it.id.toString()
                                    )
                                }
                                "information".equals(it.type, true) -> {
                                    SymptomWebFragment.start(
                                        parentFragmentManager(),
                                        IJHttp.articleDetail(it.id.toString()),
                                        "information",
                                        it.id.toString()
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Each hot word becomes a chip. A tap fills the edit field and calls search with save on, so
     * hot words also enter the history. Unlike the editor path, this does not check lastWord
     * first.
     */
    private fun updateHotWord() {
        baseViewHolder.view(R.id.hot_wrapper_layout)
            .findViewById<ViewGroup>(R.id.flow_layout)
            .addView(hotSearchList, object : OnAddViewCallback<HotSearchModel.ResultBean>() {
                override fun getLayoutId(): Int {
                    return R.layout.item_point_flow_sub_layout
                }

                override fun onInitView(itemView: View, bean: HotSearchModel.ResultBean?, index: Int) {
                    super.onInitView(itemView, bean, index)
                    bean?.let {
                        itemView.findViewById<TextView>(R.id.text_view).text = it.objName
                        itemView.setOnClickListener {
                            IJHttp.userBehavior("搜索结果界面", "点击热搜进入详情", bean.objType, bean.objId)
                            baseViewHolder.exV(R.id.edit_query)
                                .setInputText(bean.objName)
                            search(bean.objName, true)
                        }
                    }
                }
            })
    }

    private fun updateHistory() {
        baseViewHolder.view(R.id.history_wrapper_layout)
            .findViewById<ViewGroup>(R.id.flow_layout)
            .addView(RUtils.split(historyValue, ",", false, true, 20), object : OnAddViewCallback<String>() {
                override fun getLayoutId(): Int {
                    return R.layout.item_point_flow_sub_layout
                }

                override fun onInitView(itemView: View, item: String?, index: Int) {
                    super.onInitView(itemView, item, index)
                    item?.let {
                        itemView.findViewById<TextView>(R.id.text_view).text = it
                        itemView.setOnClickListener {
                            IJHttp.userBehavior("搜索结果界面", "点击搜索历史进入详情")
                            baseViewHolder.exV(R.id.edit_query)
                                .setInputText(item)
                            // History taps search without save, so picking an old entry leaves the
                            // stored order unchanged.
                            search(item)
                        }
                    }
                }
            })
    }

    /**
     * lastWord and the history change before the request is sent, so the chips update at once
     * whatever the result. For example, with "zusanli," stored, search("ai", true) stores
     * "ai,zusanli," and redraws the chips. The loading dialog opened by RDialog.flow stays up
     * until onEnd.
     */
    fun search(word: String, save: Boolean = false, speak: Boolean = false) {
        lastWord = word
        if (save) {
            historyValue = lastWord
            updateHistory()
        }
        RDialog.flow(mAttachContext)
        val requestBody = Http.getJsonBody(Http.mapJson("keyword:$word"))
        addSubscription(IJHttp.get()
            .search(requestBody)
            .compose(Http.transformerBean(SearchModel::class.java))
            .subscribe(object : IJHttpSubscriber<SearchModel>() {
                override fun onEnd(data: SearchModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    baseViewHolder.exV(R.id.edit_query)
                        .hideSoftInput()
                    // Only a response with isSuccess shows the list. An empty result switches the
                    // adapter to its empty state, and any other result replaces the adapter's
                    // data.
                    if (data?.isSuccess == true) {
                        if (speak) {
                            // The spoken announcement is made only when speak was requested and
                            // the response succeeded.
                            CloudTTS.getInstance().tts("为您找到以下${word}相关结果", false)
                        }
                        baseViewHolder.visible(R.id.recycler_view)
                        if (RUtils.isListEmpty(data.result)) {
                            searchAdapter.setShowState(RBaseAdapter.STATE_EMPTY)
                        } else {
                            searchAdapter.setShowState(RBaseAdapter.STATE_NORMAL)
                            searchAdapter.resetData(data.result)
                        }
                    } else {
                        // A failed response clears lastWord, so the same word can be searched
                        // again.
                        lastWord = ""
                    }
                    // A thrown error switches the whole screen to the error state, independent of
                    // the isSuccess branch above.
                    if (error != null) {
                        switchAffectUI(AffectUI.AFFECT_ERROR)
                    }
                    // The dialog is hidden on every outcome, which matches RDialog.flow in search.
                    RDialog.hide()
                }
            })
        )
    }

    /**
     * If the response does not succeed, hotSearchList and the hot-word chips stay as they were.
     */
    fun hotWord() {
        addSubscription(IJHttp.get()
            .hotSearch()
            .compose(Http.transformerBean(HotSearchModel::class.java))
            .subscribe(object : IJHttpSubscriber<HotSearchModel>() {
                override fun onEnd(data: HotSearchModel?, error: Throwable?) {
                    super.onEnd(data, error)
                    if (data?.isSuccess == true) {
                        // Clearing before addAll means a reload replaces the cached hot words
                        // instead of adding to them.
                        hotSearchList.clear()
                        hotSearchList.addAll(data.result)
                        updateHotWord()
                    }
                }
            })
        )
    }
}
