/*
 * Robolectric tests that drive the home tab, the acupoint and symptom list pages, the care tab and
 * web detail pages, each starting from Screens.start with nobody logged in and the home feed
 * loaded. Steps tap views found by their text, then check shown texts, the URL a detail page
 * opened, history kept in Hawk, dialog contents, and server state read back through Accounts.call.
 * Failure cases point IJHttp.BASE_URL at a FailingBackend inside try-with-resources, so the app
 * reaches the normal server again as soon as the block ends and the retry taps that follow can
 * succeed. Detail pages need loadPage before their title buttons respond.
 */
package com.renvoro.moxibustion.content;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.junit.Assert.*;
import static java.util.Arrays.asList;

import android.app.Dialog;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.angcyo.rtbs.fragment.X5WebFragment;
import com.angcyo.uiview.less.recycler.adapter.RBaseAdapter;
import com.angcyo.umeng.UM;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.account.Accounts;
import com.renvoro.moxibustion.base.IJWebFragment;
import com.renvoro.moxibustion.base.SymptomWebFragment;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.DetailModel;
import com.renvoro.moxibustion.http.bean.SeasonHighModel;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.MainFragment;
import com.renvoro.moxibustion.main.SearchFragment;
import com.renvoro.moxibustion.main.home.HomeFragment;
import com.renvoro.moxibustion.main.home.PointFragment;
import com.renvoro.moxibustion.main.home.RecipeFragment;
import com.renvoro.moxibustion.main.ijoou.IJoouFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The home feed, the acupoint and symptom lists, the 调养 tab, detail pages. */
@RunWith(RobolectricTestRunner.class)
public class HomeContentTest extends Screens {
    /**
     * An answer with HTTP status 200 but a result code other than the '1000' that successful
     * answers carry, so the app can only tell the failure from the body; its message is the text
     * the care-tab test expects in the toast and the retry view.
     */
    private static final String BUSY = "{\"resultCode\":\"1001\",\"resultMsg\":\"服务繁忙\"}";

    /**
     * Looked up among the main screen's tabs on every call, so callers always get the current home
     * view.
     */
    private View home() {
        return tab(HomeFragment.class).getView();
    }

    /**
     * byId only returns shown views, so this is null while another tab is in front.
     */
    private RecyclerView feed() {
        return byId(home(), R.id.base_recycler_view);
    }

    /**
     * Waits until the top page is any X5WebFragment, which includes the detail pages these tests
     * open.
     */
    private String url() {
        return page(X5WebFragment.class).mTargetUrl;
    }

    /**
     * Callers end the expected path with "&", so "id=13&" cannot match a page opened with id=130,
     * which a bare prefix would accept.
     */
    private void opened(String page) {
        assertTrue(url().startsWith(APP + page));
    }

    /**
     * Throws NullPointerException when no dialog has been shown yet.
     */
    private static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens 穴位大全 from the home shortcut, once its lists have loaded. */
    private View points() {
        // tap fails with the screen's texts listed when the shortcut is missing.
        tap(root, "穴位大全");
        idleFor(200);
        View page = page(PointFragment.class).getView();
        // The first meridian's name shows once the left list has loaded, and the page is returned
        // only after that.
        assertTrue(waitUntil(() -> findText(page, "手太阴肺经") != null));
        return page;
    }

    private SymptomWebFragment openAcupoint(String name) {
        // No meridian is picked, so only acupoints listed under the meridian shown first can be
        // opened this way.
        tap(byId(points(), R.id.right_recycler_view), name);
        return page(SymptomWebFragment.class);
    }

    @Test
    public void homeFeedShowsBannersShortcutsSeasonCardsAndTaggedArticlesAndLoadsMore() {
        // Three banners are expected in the banner list.
        assertEquals(3, ((RecyclerView) byId(home(), R.id.recycler_view)).getAdapter().getItemCount());
        // The first seven texts are the four shortcuts, the season header, its "更多" link and the
        // first season card.
        assertEquals(asList("穴位大全", "对症处方", "百问百答", "每日一灸", "当季高发", "更多", "感冒"), texts(home()).subList(0, 7));
        List<String> cards = texts(row(findText(home(), "颈椎病")));
        // A season card shows the symptom name, then a description, then the view count joined to
        // "查看".
        assertTrue(cards.get(cards.indexOf("颈椎病") + 1).startsWith("久坐低头"));
        assertTrue(cards.get(cards.indexOf("颈椎病") + 2).matches("\\d+查看"));

        assertNotNull(scrollTo(feed(), "热门推荐"));
        assertEquals(asList("三伏灸：冬病夏治正当时", "季节", "三伏灸"), texts(row(scrollTo(feed(), "三伏灸：冬病夏治正当时"))));
        // The 11th and 12th articles come with the second page.
        assertEquals(asList("足三里：人体第一长寿穴", "穴位", "保健"), texts(row(scrollTo(feed(), "足三里：人体第一长寿穴"))));
        assertNotNull(scrollTo(feed(), "艾灸入门：第一次艾灸要注意什么"));
    }

    /**
     * Reads the view count the server holds for that symptom from the season list; -1 when the
     * symptom is absent, which makes the later count + 1 comparison fail.
     */
    private static int views(String symptom) {
        for (SeasonHighModel.ResultBean b : Accounts.call(IJHttp.get().seasonHighList(), SeasonHighModel.class).getResult()) {
            if (symptom.equals(b.getSymptomName())) {
                return b.getCheckTimes();
            }
        }
        return -1;
    }

    @Test
    public void pullToRefreshShowsFreshDataAndABannerFailureShowsTheErrorView() throws Exception {
        int count = views("颈椎病");
        assertTrue(texts(row(findText(home(), "颈椎病"))).contains(count + "查看"));
        tap(findText(home(), "颈椎病"));
        page(SymptomWebFragment.class);
        // Opening the card makes the server count one more view, for example 5 becoming 6.
        assertTrue("the server counts the view", waitUntil(() -> views("颈椎病") == count + 1));
        back();
        pull(home());
        // After the refresh the card shows the server's new count, such as "6查看".
        assertTrue(waitUntil(() -> texts(row(findText(home(), "颈椎病"))).contains((count + 1) + "查看")));

        // While this backend answers, the refresh fails and the error view replaces the feed,
        // shortcuts included.
        try (FailingBackend ignored = new FailingBackend(200, BUSY)) {
            pull(home());
            assertTrue(waitUntil(() -> findText(home(), "加载失败, 点击重试") != null));
            assertNull(findText(home(), "穴位大全"));
        }
        // The backend is closed by now, so the retry reaches the normal server and the feed comes
        // back.
        tap(findText(home(), "加载失败, 点击重试"));
        assertTrue(waitUntil(() -> findText(home(), "当季高发") != null));
    }

    @Test
    public void aFailedLoadMoreAsksForTheSamePageAgain() throws Exception {
        RecyclerView feed = feed();
        RBaseAdapter<?> adapter = (RBaseAdapter<?>) feed.getAdapter();
        // Waits until the first page of articles is in and a further page may be asked for.
        assertTrue("the first page is in", waitUntil(adapter::canLoadMore));
        try (FailingBackend down = new FailingBackend(500, "down")) {
            feed.scrollToPosition(adapter.getItemCount() - 1);
            idle();
            // After the failed request the adapter allows loading more again; the last article of
            // the first page is shown and the second page's first article is not.
            assertTrue(waitUntil(() -> down.hits() >= 1 && adapter.canLoadMore()));
            assertNotNull(findText(feed, "春季养肝，灸这几个穴位"));
            assertNull(findText(feed, "足三里：人体第一长寿穴"));
        }
        // Scrolling up first makes the next scroll to the end reach the end anew, which asks for
        // the page again.
        feed.scrollBy(0, -feed.getHeight());
        idle();
        // Both articles of the second page appear, so the retry asked for the failed page and did
        // not skip it.
        assertNotNull(scrollTo(feed, "足三里：人体第一长寿穴"));
        assertNotNull(scrollTo(feed, "艾灸入门：第一次艾灸要注意什么"));
    }

    @Test
    public void aBannerOpensItsPageAndOneWithoutLinkOpensNothing() {
        RecyclerView banners = byId(home(), R.id.recycler_view);
        tap(banners.getChildAt(0));
        // The first banner links to article 12.
        assertEquals(APP + "articleDetail.html?id=12", page(IJWebFragment.class).mTargetUrl);
        back();

        // Scrolls so the third banner is laid out; it is then the last child.
        banners.scrollToPosition(2);
        idle();
        tap(banners.getChildAt(banners.getChildCount() - 1));
        // A banner without a link only records a behaviour on the server carrying its detailId 3.
        assertTrue(waitUntil(() -> String.valueOf(stubserver.StubServer.lastBehavior()).contains("\"detailId\":\"3\"")));
        // Gives a wrongly opened page time to appear before checking that the main screen is still
        // on top.
        idleFor(300);
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void acupointsByMeridianOpenTheDetailAndAreRecorded() {
        View page = points();
        View right = byId(page, R.id.right_recycler_view);
        assertNull(findText(right, "关元"));
        tap(byId(page, R.id.left_recycler_view), "任脉");
        tap(right, "关元");
        opened("acupointDetail.html?id=13&");
        // History is kept as "name:id," entries in one Hawk string.
        assertEquals("关元:13,", Hawk.get("point_history_value"));
    }

    @Test
    public void acupointsAtoZJumpByTheLetterBar() {
        View page = points();
        tap(page, "首字母排序");
        assertNotNull(findText(page, "经络排序"));
        assertEquals(asList("B", "C", "D", "F", "G", "H", "L", "M", "Q", "S", "T", "X", "Y", "Z"),
                ((PointFragment) top()).getAllLetter());
        View bar = byId(page, R.id.wave_bar_view);
        RecyclerView center = byId(page, R.id.center_recycler_view);
        assertNull(findText(center, "气海"));
        // The bar splits its height evenly among the 14 letters; Q has index 8, so the touch lands
        // at 8.5 fourteenths of the height, the middle of its slot.
        float y = (8 + 0.5f) * bar.getHeight() / 14;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, y, 0));
        idle();
        // The first row of the letter list is now the Q header with its acupoints.
        assertEquals(asList("Q", "曲池", "气海"), texts(center.getChildAt(0)));
        tap(center, "气海");
        opened("acupointDetail.html?id=14&");
        assertEquals("气海:14,", Hawk.get("point_history_value"));
        back();

        tap(page, "经络排序");
        assertNotNull(findText(page, "首字母排序"));
        // Going back to meridian order hides the letter list.
        assertFalse(center.isShown());
    }

    @Test
    public void recentAcupointsShowNewestFirstOnceAndReopen() {
        View page = points();
        View right = byId(page, R.id.right_recycler_view);
        View recent = byId(page, R.id.flow_layout);
        tap(right, "足三里");
        back();
        tap(right, "中府");
        back();
        assertNotNull(findText(page, "最近访问"));
        // Most recently opened comes first.
        assertEquals(asList("中府", "足三里"), texts(recent));

        tap(recent, "足三里");
        opened("acupointDetail.html?id=8&");
        back();
        // Opening an acupoint from the recent list leaves the order unchanged.
        assertEquals(asList("中府", "足三里"), texts(recent));
        tap(right, "足三里");
        back();
        // Opening it again from the meridian list moves it to the front without adding a second
        // entry.
        assertEquals(asList("足三里", "中府"), texts(recent));
    }

    @Test
    public void symptomsByCategoryAndCommonOnesOpenTheirDetail() {
        tap(root, "对症处方");
        idleFor(200);
        View page = page(RecipeFragment.class).getView();
        assertTrue(waitUntil(() -> findText(page, "内科") != null));
        View right = byId(page, R.id.right_recycler_view);
        assertNull(findText(right, "免疫力低下"));
        tap(byId(page, R.id.left_recycler_view), "保健");
        tap(right, "免疫力低下");
        opened("symptomDetail.html?id=15&");
        back();

        assertNotNull(findText(page, "常见疾病"));
        tap(byId(page, R.id.flow_layout), "腰痛");
        opened("symptomDetail.html?id=11&");
    }

    @Test
    public void everySymptomOfAClassShowsOnceWhateverItsSubgroupAndAnEmptyClassShowsNone() throws Exception {
        // One symptom template: all three symptoms belong to class 1, 感冒 in subgroup 1 and the
        // others in subgroup 2, while class 2 has none.
        String s = "{id:%d,symptomName:'%s',firstId:1,secondId:%d,firstName:'内科'}";
        String list = "{resultCode:'1000',result:{populars:[],classificationList:[{id:1,classificationName:'内科'},"
                + "{id:2,classificationName:'妇科'}],symptomList:[" + String.format(s, 1, "感冒", 1) + ","
                + String.format(s, 2, "咳嗽", 2) + "," + String.format(s, 3, "胃痛", 2) + "]}}";
        // Every request gets this list while the block runs, the list page's request included.
        try (FailingBackend ignored = new FailingBackend(200, list)) {
            tap(root, "对症处方");
            View page = page(RecipeFragment.class).getView();
            assertTrue(waitUntil(() -> findText(page, "妇科") != null));
            // The right list holds the class header followed by the class's three symptoms,
            // whatever their subgroup.
            assertEquals(asList("内科", "感冒", "咳嗽", "胃痛"), texts(byId(page, R.id.right_recycler_view)));
        }
    }

    @Test
    public void aSeasonHighCardOpensItsSymptomAndMoreOpensTheList() {
        tap(home(), "颈椎病");
        opened("symptomDetail.html?id=9&");
        back();
        tap(home(), "更多");
        assertNotNull(findText(page(RecipeFragment.class).getView(), "症状大全"));
    }

    @Test
    public void aRecommendedArticleOpensWithShareButNoFavourite() {
        tap(scrollTo(feed(), "三伏灸：冬病夏治正当时"));
        SymptomWebFragment page = page(SymptomWebFragment.class);
        assertTrue(page.mTargetUrl.startsWith(APP + "articleDetail.html?id=12&"));
        // Title item 0 is the favourite star, hidden here; item 1, share, stays visible.
        assertEquals(View.GONE, titleItem(page, 0).getVisibility());
        assertEquals(View.VISIBLE, titleItem(page, 1).getVisibility());
    }

    @Test
    public void theQuestionsShortcutOpensTheWechatArticle() {
        tap(root, "百问百答");
        assertTrue(url().startsWith("http://mp.weixin.qq.com/s?__biz=MzU0NTYwMDg1NQ==&mid=100003969"));
    }

    @Test
    public void dailyMoxibustionAsksForLoginThenOpensTheUsersPage() {
        tap(root, "每日一灸");
        // With nobody logged in, the shortcut shows a login prompt instead of opening a page.
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertTrue(texts(dialog()).contains("请先登录"));
        tap(dialog(), "关闭");
        assertFalse(gate.isShowing());
        idleFor(300);
        assertTrue(top() instanceof MainFragment);

        UserModel user = Accounts.loginFreshUser();
        tap(root, "每日一灸");
        // Once logged in, the page address carries the user's id taken from the register answer.
        assertEquals("https://app.example/healthApp/index.html#/?userId=" + user.getResult().getUserId() + "&openId=userId", url());
    }

    @Test
    public void theCareTabListsPopularAcupointsAndHighSymptomsAndItsShortcuts() {
        tap(byId(root, R.id.nav_ijoou));
        View tab = tab(IJoouFragment.class).getView();
        assertTrue(waitUntil(() -> findText(tab, "常用穴位") != null));
        // The care tab lists its two shortcuts, then popular acupoints, then high symptoms, in
        // this order.
        assertEquals(asList("穴位大全", "症状调理", "常用穴位", "足三里", "关元", "三阴交", "合谷", "神阙", "大椎",
                "高发症状", "失眠", "痛经", "颈椎病", "腰痛"), texts(byId(tab, R.id.base_recycler_view)));
        tap(tab, "关元");
        opened("acupointDetail.html?id=13&");
        back();
        tap(tab, "痛经");
        opened("symptomDetail.html?id=6&");
        back();
        tap(byId(tab, R.id.point_button));
        page(PointFragment.class);
        back();
        tap(byId(tab, R.id.recipe_button));
        page(RecipeFragment.class);
        back();
        tap(tab, "输入症状、穴位搜索");
        page(SearchFragment.class);
    }

    @Test
    public void aCareTabServerFailureShowsItsMessageAndRetries() throws Exception {
        tap(byId(root, R.id.nav_ijoou));
        View tab = tab(IJoouFragment.class).getView();
        assertTrue(waitUntil(() -> findText(tab, "常用穴位") != null));
        try (FailingBackend ignored = new FailingBackend(200, BUSY)) {
            pull(tab);
            assertTrue(waitUntil(() -> findText(tab, "服务繁忙\n点击重试") != null));
            assertEquals("服务繁忙", ShadowToast.getTextOfLatestToast());
            assertNull(findText(tab, "常用穴位"));
        }
        tap(tab, "服务繁忙\n点击重试");
        assertTrue(waitUntil(() -> findText(tab, "常用穴位") != null));
    }

    /**
     * Asks the server for the acupoint detail as the current user; the collected flag comes back
     * as "1" or "0".
     */
    private String serverCollected(String id) {
        return Accounts.call(IJHttp.get().acupointDetail(IJHttp.user("id:" + id, "position:1", "count:1")),
                DetailModel.class).getResult().getCollectedString();
    }

    @Test
    public void theFavouriteStarNeedsALoadedPageAndALoginAndFollowsTheServer() throws Exception {
        SymptomWebFragment page = openAcupoint("足三里");
        ImageView star = titleItem(page, 0);
        // Counting shown dialogs checks that a tap before the page loads opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(star);
        assertEquals("ignored while the page loads", dialogs, ShadowDialog.getShownDialogs().size());

        loadPage(page);
        tap(star);
        assertTrue(texts(dialog()).contains("请先登录"));
        // Cancelling the login prompt leaves the star unfilled.
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(showsDrawable(star, R.drawable.icon_white_collection));

        Accounts.loginFreshUser();
        tap(star);
        assertTrue(waitUntil(() -> showsDrawable(star, R.drawable.icon_full_collection)));
        // The tap collected acupoint 8 on the server.
        assertEquals("1", serverCollected("8"));

        // Leaves the detail page and the acupoint list so the detail is opened anew.
        back();
        back();
        SymptomWebFragment again = openAcupoint("足三里");
        ImageView star2 = titleItem(again, 0);
        // Before any page load, the filled star comes from the detail request made when the page
        // opens.
        assertTrue("state from the detail call", waitUntil(() -> showsDrawable(star2, R.drawable.icon_full_collection)));
        loadPage(again);
        tap(star2);
        assertTrue(waitUntil(() -> showsDrawable(star2, R.drawable.icon_white_collection)));
        assertEquals("0", serverCollected("8"));
    }

    @Test
    public void shareSendsThePageLinkAndTitleToWechatFriendsOrMoments() throws Exception {
        // Cleared so the null check after cancelling shows that cancel shared nothing, not just
        // that an earlier test left no value.
        UM.lastShare = null;
        SymptomWebFragment page = openAcupoint("足三里");
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(titleItem(page, 1));
        assertEquals("ignored while the page loads", dialogs, ShadowDialog.getShownDialogs().size());

        loadPage(page);
        tap(titleItem(page, 1));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(asList("分享到", "微信好友", "朋友圈", "取消"), texts(dialog()));
        tap(dialog(), "取消");
        assertFalse(sheet.isShowing());
        assertNull(UM.lastShare);

        tap(titleItem(page, 1));
        sheet = ShadowDialog.getLatestDialog();
        tap(dialog(), "朋友圈");
        assertFalse(sheet.isShowing());
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, UM.lastShare.platform);
        // The shared link is the page's own URL and the title is the one loadPage reported.
        assertEquals(page.mTargetUrl, UM.lastShare.url);
        assertEquals("足三里", UM.lastShare.title);

        tap(titleItem(page, 1));
        tap(dialog(), "微信好友");
        assertEquals(SHARE_MEDIA.WEIXIN, UM.lastShare.platform);
    }
}
