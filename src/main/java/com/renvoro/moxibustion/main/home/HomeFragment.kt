/*
 * Builds the home screen as one mixed-type list: banner, a control grid, season-high entries, a
 * section header and a paged information feed, plus a search bar in the title area. registerItems
 * maps each type key to a layout and holder class, and onCreateItemHolder gives each holder a
 * click listener that reports the action through IJHttp before it opens another fragment or web
 * page. loadData runs one RxJava chain that fetches the banner, then the season-high list, then
 * the first information page, hopping to the main thread to update the adapter between requests.
 * page and nextPage are shared by loadData and loadMoreInformationList to work out each feed
 * offset.
 */
package com.renvoro.moxibustion.main.home

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.TextUtils
import android.view.View

import com.angcyo.http.Http
import com.angcyo.http.Json
import com.angcyo.uiview.less.base.BaseExItemFragment
import com.angcyo.uiview.less.iview.AffectUI
import com.angcyo.uiview.less.recycler.RBaseViewHolder
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter
import com.angcyo.uiview.less.recycler.item.IExStringDataType
import com.angcyo.uiview.less.recycler.item.RExItem
import com.angcyo.uiview.less.recycler.item.RExItemHolder
import com.renvoro.moxibustion.R
import com.renvoro.moxibustion.base.FHelper
import com.renvoro.moxibustion.base.IJWebFragment
import com.renvoro.moxibustion.base.SymptomWebFragment
import com.renvoro.moxibustion.helper.LoginHelper
import com.renvoro.moxibustion.http.IJHttp
import com.renvoro.moxibustion.http.IJHttpSubscriber
import com.renvoro.moxibustion.http.bean.BannerModel
import com.renvoro.moxibustion.http.bean.ControlItemBean
import com.renvoro.moxibustion.http.bean.ControlItemModel
import com.renvoro.moxibustion.http.bean.HeaderBean
import com.renvoro.moxibustion.http.bean.InformationModel
import com.renvoro.moxibustion.http.bean.SeasonHighModel
import com.renvoro.moxibustion.main.SearchFragment
import com.renvoro.moxibustion.main.VoiceSearchFragment
import com.renvoro.moxibustion.main.home.item.BannerItemHolder
import com.renvoro.moxibustion.main.home.item.ControlItemHolder
import com.renvoro.moxibustion.main.home.item.InformationHeaderItemHolder
import com.renvoro.moxibustion.main.home.item.InformationItemHolder
import com.renvoro.moxibustion.main.home.item.OnBannerItemListener
import com.renvoro.moxibustion.main.home.item.OnControlItemListener
import com.renvoro.moxibustion.main.home.item.OnInformationItemListener
import com.renvoro.moxibustion.main.home.item.OnSeasonHighItemListener
import com.renvoro.moxibustion.main.home.item.SeasonHighItemHolder
import com.scwang.smartrefresh.layout.api.RefreshLayout

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Func1
import rx.schedulers.Schedulers

class HomeFragment : BaseExItemFragment() {

    /**
     * Type keys that tie each list section to the layout and holder registered for it in
     * registerItems.
     */
    companion object {
        const val ITEM_TYPE_BANNER = "item_type_banner"
        const val ITEM_TYPE_CONTROL = "item_type_control"
        const val ITEM_TYPE_SEASON_HIGH = "item_type_season_high"
        const val ITEM_TYPE_INFORMATION_HEADER = "item_type_information_header"
        const val ITEM_TYPE_INFORMATION = "item_type_information"
    }

    /**
     * 1-based index of the last information page that was shown; the feed offset is (page - 1) *
     * 10.
     */
    var page = 1
    /**
     * Page currently being requested; it is copied into page only after a load-more request
     * returns data.
     */
    var nextPage = page

    override fun onInitBaseView(viewHolder: RBaseViewHolder, arguments: Bundle?, savedInstanceState: Bundle?) {
        super.onInitBaseView(viewHolder, arguments, savedInstanceState)
        // The white background is set before the title bar content is replaced with the search
        // layout.
        titleBarLayout.setBackgroundColor(Color.WHITE)

        replaceTitleBarLayout(R.layout.layout_search)

        viewHolder.text(R.id.search_text_view, "搜索你感兴趣的内容", object : View.OnClickListener {
            override fun onClick(v: View?) {
                FHelper.build(parentFragmentManager())
                        .showFragment(SearchFragment::class.java)
                        .doIt()
            }
        })

        viewHolder.imageView(R.id.to_voice_search).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                FHelper.build(parentFragmentManager())
                        .showFragment(VoiceSearchFragment::class.java)
                        .doIt()
            }
        })

        // Shows the loading state until the banner response in loadData switches to content.
        switchAffectUI(AffectUI.AFFECT_LOADING)
    }

    /**
     * Each RExItem joins a type key, a layout and a holder class; onCreateItemHolder later matches
     * these holder classes to attach listeners.
     */
    override fun registerItems(allRegItems: ArrayList<RExItem<String, IExStringDataType>>) {
        //Banner
        allRegItems.add(RExItem(ITEM_TYPE_BANNER, R.layout.item_home_banner, BannerItemHolder::class.java))

        //控制器
        allRegItems.add(RExItem(ITEM_TYPE_CONTROL, R.layout.item_home_control, ControlItemHolder::class.java))

        //当季高发
        allRegItems.add(RExItem(ITEM_TYPE_SEASON_HIGH, R.layout.item_home_season_high, SeasonHighItemHolder::class.java))

        //资讯头
        allRegItems.add(
            RExItem(
                ITEM_TYPE_INFORMATION_HEADER,
                R.layout.item_home_information_header,
                InformationHeaderItemHolder::class.java
            )
        )

        //资讯
        allRegItems.add(
            RExItem(
                ITEM_TYPE_INFORMATION,
                R.layout.item_home_information,
                InformationItemHolder::class.java
            )
        )
    }

    /**
     * Holders are told apart by class, and each branch sets that holder's itemListener; holders of
     * any other class, such as the information header, get no listener.
     */
    override fun onCreateItemHolder(itemHolder: RExItemHolder<IExStringDataType>) {
        super.onCreateItemHolder(itemHolder)
        if (itemHolder is BannerItemHolder) {
            itemHolder.itemListener = (object : OnBannerItemListener() {
                override fun onClickBannerItem(position: Int, dataBean: BannerModel.ResultBean?) {
                    //点击Banner
                    dataBean?.let {
                        //行为上报
                        IJHttp.banner(dataBean.id.toString())

                        // The click is reported even when there is no link, but a web page opens
                        // only for a non-empty linkUrl.
                        if(!TextUtils.isEmpty(dataBean.linkUrl)){
                            IJWebFragment.start(parentFragmentManager(),dataBean.linkUrl)
                        }
                    }
                }
            })
        } else if (itemHolder is ControlItemHolder) {
            itemHolder.itemListener = (object : OnControlItemListener() {
                override fun onClickControlItem(position: Int, dataBean: ControlItemBean) {
                    super.onClickControlItem(position, dataBean)
                    //点击控制器
                    when (dataBean.type) {
                        ControlItemHolder.ITEM_TYPE_POINT -> {
                            //穴位
                            IJHttp.control3()
                            FHelper.build(parentFragmentManager())
                                .showFragment(PointFragment())
                                .doIt()
                        }
                        ControlItemHolder.ITEM_TYPE_RECIPE -> {
                            //条理食补
                            IJHttp.control2()
                            FHelper.build(parentFragmentManager())
                                .showFragment(RecipeFragment())
                                .doIt()
                        }
                        ControlItemHolder.ITEM_TYPE_QUESTION -> {
                            //公众号文章
                            IJHttp.control4()
                            IJWebFragment.start(parentFragmentManager(),"http://mp.weixin.qq.com/s?__biz=MzU0NTYwMDg1NQ==&mid=100003969&idx=1&sn=bea328935ed1fa11b97cf3e1babf3163&chksm=7b6b34b94c1cbdaf5bc59e216989c03a9c5d982201954728916cf703702ca3f38061e45055ad#rd")
                        }
                        ControlItemHolder.ITEM_TYPE_SHOP -> {
                            //铜钱
                            IJHttp.control4()
                            IJWebFragment.start(parentFragmentManager(),"https://h5.youzan.com/wscshop/home/kxG600kZq7?alias=kxG600kZq7&redirect_count=1&sl=41XDOd&sf=wx_sm&is_share=1")
                        }
                        ControlItemHolder.ITEM_TYPE_CHECK_IN -> {
                            //我的健康账本
                            LoginHelper.checkLogin(requireActivity(), parentFragmentManager()) {
                                IJWebFragment.start(parentFragmentManager(),"https://app.example/healthApp/index.html#/?userId=${LoginHelper.getUserInfo().userId}&openId=userId")
                            }
                        }
                    }
                }
            })
        } else if (itemHolder is SeasonHighItemHolder) {
            itemHolder.itemListener = (object : OnSeasonHighItemListener() {
                // The "more" action opens the same RecipeFragment as the recipe control item,
                // after its own behavior report.
                override fun onClickMore() {
                    IJHttp.behavior5()
                    FHelper.build(parentFragmentManager())
                        .showFragment(RecipeFragment())
                        .doIt()
                }

                override fun onClickSeasonItem(posInData: Int, data: SeasonHighModel.ResultBean) {
                    IJHttp.behavior6(data.id)
                    // Season items open a web fragment on the symptom-detail URL built from the
                    // item id, tagged "symptom" and passed that id.
                    SymptomWebFragment.start(parentFragmentManager(), IJHttp.symptomDetail(data.id) ,"symptom",data.id)
                }
            })
        } else if (itemHolder is InformationItemHolder) {
            itemHolder.itemListener = (object : OnInformationItemListener() {
                override fun onClickInformationItem(posInData: Int, data: InformationModel.ResultBean) {
                    IJHttp.behavior7(data.id)
                    // Information items use the same web fragment with the article-detail URL and
                    // the "information" tag.
                    SymptomWebFragment.start(parentFragmentManager(), IJHttp.articleDetail(data.id),"information",data.id)
                }
            })
        }
    }

    override fun onFirstPageSetData(datas: MutableList<out IExStringDataType>?) {
        // Passes first-page data to the adapter together with the information type key, so it goes
        // to the feed section.
        getExItemAdapter()?.replaceDataList(datas, ITEM_TYPE_INFORMATION)
    }

    override fun onBaseRefresh(refreshLayout: RefreshLayout?) {
        // Pull to refresh rebuilds every section from scratch through loadData.
        loadData()
    }

    override fun onBaseLoadMore(refreshLayout: RefreshLayout?, adapter: RBaseAdapter<IExStringDataType>?) {
        // Asks for the page after the last one shown; if page is 2, nextPage becomes 3 and the
        // request starts at position 20. page itself is only moved forward when data comes back.
        nextPage = page + 1
        loadMoreInformationList()
    }

    fun loadData() {

        // Cancels any running request, including a load-more, so an older response can't write
        // into the list after it has been reset.
        onCancelSubscriptions()
        resetUIStatus()

        // Starting over from page 1 gives feed position 0 for the first information request.
        page = 1

        nextPage = page

        addSubscription(
            //获取Banner
            IJHttp.get()
                .bannerGetList()
                .compose(Http.transformerBean(BannerModel::class.java))
                //更新UI-Banner
                .observeOn(AndroidSchedulers.mainThread())
                .map(object : Func1<BannerModel, BannerModel> {
                    // Runs on the main thread because of the observeOn above, which makes the
                    // adapter and UI state changes here safe.
                    override fun call(model: BannerModel): BannerModel? {
                        if (model.isSuccess) {
                            switchAffectUI(AffectUI.AFFECT_CONTENT)
                            getExItemAdapter()?.replaceData(model)
                        } else {
                            // Throwing inside map turns an unsuccessful banner response into an Rx
                            // error, so the later requests are skipped and the subscriber gets the
                            // error instead.
                            throw IllegalArgumentException("Banner数据异常")
                        }
                        return model;
                    }
                })
                //更新UI-控制器(伪)
                .map(object : Func1<BannerModel,BannerModel>{
                    override fun call(model: BannerModel?): BannerModel? {
                       // The control section needs no request; an empty ControlItemModel is
                       // inserted and the banner model is passed on unchanged.
                       getExItemAdapter()?.replaceData(ControlItemModel())
                        return model
                    }
                })
                //获取当季高发
                .observeOn(Schedulers.io())
                .flatMap(object : Func1<BannerModel, Observable<SeasonHighModel>> {
                    // The banner model is not used; it only orders the season-high request after
                    // the banner section is in place.
                    override fun call(model: BannerModel): Observable<SeasonHighModel> {
                        return IJHttp.get()
                            .seasonHighList()
                            .compose(Http.transformerBean(SeasonHighModel::class.java))
                    }
                })
                //更新UI-当季高发
                .observeOn(AndroidSchedulers.mainThread())
                .map(object : Func1<SeasonHighModel, String> {
                    override fun call(model: SeasonHighModel): String? {
                        // A failed season-high response leaves that section unchanged but does not
                        // stop the chain.
                        if (model.isSuccess) {
                            getExItemAdapter()?.replaceData(model)
                        }
                        // The header is added whether or not the season-high data succeeded, so
                        // the feed below it always has its title.
                        getExItemAdapter()?.replaceData(HeaderBean("热门推荐"))
                        // The returned string only moves the chain forward; the next flatMap
                        // ignores it.
                        return ""
                    }
                })
                //获取资讯
                .observeOn(Schedulers.io())
                .flatMap(object : Func1<String, Observable<InformationModel>> {
                    override fun call(s: String): Observable<InformationModel> {
                        // Asks for 10 items starting at (page - 1) * 10, which is position 0 right
                        // after the reset.
                        return IJHttp.get()
                            .informationList(
                                Http.getJsonBody(
                                    Json.to(
                                        Http.map(
                                            "position:${(page - 1) * 10}",
                                            "count:10"
                                        )
                                    )
                                )
                            ).compose(Http.transformerBean(InformationModel::class.java))
                    }
                })
                //更新UI-资讯
                .observeOn(AndroidSchedulers.mainThread())
                .map(object : Func1<InformationModel, String> {
                    override fun call(model: InformationModel): String? {
                        if (model.isSuccess) {
                            // Hands the first page to the adapter with its page number and a page
                            // size of 10, the same count sent in the request.
                            getExItemAdapter()?.loadMoreEnd(model.result, page, 10)
                        }
                        return ""
                    }
                })
                //开始订阅并监听返回结果
                .subscribe(object : IJHttpSubscriber<String>() {
                    override fun onEnd(data: String?, error: Throwable?) {
                        super.onEnd(data, error)
                        // The refresh indicator stops on both success and error; only an error
                        // swaps in the error state.
                        smartRefreshLayout.finishRefresh()
                        if (error != null) {
                            switchToError()
                        }
                    }
                })
        )
    }

    fun loadMoreInformationList() {
        // Cancels any request still running, so a refresh that is still loading is dropped when a
        // load-more starts.
        onCancelSubscriptions()
        addSubscription(
            IJHttp.get().informationList(
                Http.getJsonBody(
                    Json.to(
                        Http.map("position:${(nextPage - 1) * 10}", "count:10")
                    )
                )
            ).compose(Http.transformerBean(InformationModel::class.java))
                .subscribe(object : IJHttpSubscriber<InformationModel>() {
                    // There is no observeOn in this chain, so the thread this callback runs on
                    // depends on Http.transformerBean and IJHttpSubscriber.
                    override fun onEnd(data: InformationModel?, error: Throwable?) {
                        super.onEnd(data, error)

                        //页码+1 当成功时更新页码
                        data?.let {
                            // page moves forward only when data arrives; after an error it stays
                            // the same, so the next load-more asks for the same offset again.
                            page = nextPage
                            getExItemAdapter()?.loadMoreEnd(data.result, page, 10)
                        }

                        error?.let {
                            // Errors only mark the load-more as failed; the items already shown
                            // stay in the list.
                            getExItemAdapter()?.loadMoreError()
                        }

                    }
                })
        )
    }
}
