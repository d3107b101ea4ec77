/*
 * Drives the Me tab end to end under Robolectric against the server started by startServer: tests
 * seed favourites, views and gifts through direct API calls, launch MainActivity, tap through the
 * screens and check the lists, dialogs, toasts and web URLs that result. The server starts once
 * for the class and prepare() runs before each test. The helpers read the current top fragment
 * through Accounts.top, so each check follows whatever screen the last tap opened. Pager pages are
 * reached through the top fragment's child fragments by index, so tab(i) relies on that order
 * matching the tabs.
 */
package com.renvoro.moxibustion.me;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.angcyo.http.Json;
import com.angcyo.rtbs.fragment.X5WebFragment;
import com.renvoro.moxibustion.account.Accounts;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.base.SymptomWebFragment;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.FuliSubModel;
import com.renvoro.moxibustion.http.bean.HttpBase;
import com.renvoro.moxibustion.main.me.CollectFragment;
import com.renvoro.moxibustion.main.me.FootprintFragment;
import com.renvoro.moxibustion.main.me.FuliDetail1Fragment;
import com.renvoro.moxibustion.main.me.FuliDetail2Fragment;
import com.renvoro.moxibustion.main.me.FuliFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StubServer;

/** Favourites, recently browsed, welfare (lists, activation, redeeming, records), messages, help. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    /**
     * Set by openMe; the helpers top(), page() and back() all read it, so openMe must run before
     * any of them.
     */
    private MainActivity a;
    private View root;

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Before
    public void setUp() {
        prepare();
    }

    /** Starts the app and opens the Me tab. */
    private void openMe() {
        a = launch();
        root = root(a);
        // Settling after the tab switch lets the Me page lay out before tests search it by text.
        click(root.findViewById(R.id.nav_me));
        settle(root);
    }

    private Fragment top() {
        return Accounts.top(a);
    }

    private View page() {
        return top().getView();
    }

    private static void collect(String type, int id) {
        // Works through the HTTP API as the logged-in user, not the UI, and fails the test at once
        // unless the server reports success; collecting the same item again un-collects it, which
        // the favourites test relies on.
        assertTrue(call(IJHttp.get().collect(IJHttp.user("type:" + type, "detailId:" + id)), HttpBase.class).isSuccess());
    }

    /** The page of a pager (tabs) screen at that index. */
    private View tab(int index) {
        // The index follows the child fragment manager's list, which is taken to match the pager's
        // tab order: 0 all, 1 symptoms, 2 information, 3 acupoints in these tests.
        return top().getChildFragmentManager().getFragments().get(index).getView();
    }

    private static RecyclerView list(View v) {
        return first(v, RecyclerView.class);
    }

    private static int rows(View v) {
        return list(v).getAdapter().getItemCount();
    }

    private String webUrl() {
        assertTrue(top() instanceof X5WebFragment);
        // The instanceof check runs first, so a wrong screen fails as an assertion rather than as
        // a ClassCastException on the cast.
        return ((X5WebFragment) top()).mTargetUrl;
    }

    private void back() {
        a.onBackPressed();
        // idle() runs pending main-looper work so the popped screen is gone before the next top()
        // check.
        idle();
    }

    // ------------------------------------------------------------------ favourites

    @Test
    public void favouritesByCategoryTenAtATimeAndOpenOne() throws Exception {
        loginFreshUser();
        // Symptoms 1 to 8, then one information item and two acupoints, make 11 favourites, listed
        // newest collected first.
        for (int id = 1; id <= 8; id++) {
            collect("symptom", id);
        }
        collect("information", 12);
        collect("acupoint", 8);
        collect("acupoint", 13); // 11 in all, newest first: 关元, 足三里, 三伏灸…, 宫寒 … 咳嗽, 感冒
        openMe();
        tap(root, "我的收藏");
        assertTrue(top() instanceof CollectFragment);
        settle(root);
        // Only the newest 10 of the 11 load at first, so the oldest, the first symptom collected,
        // is absent.
        assertEquals("全部: the first 10 until scrolled", 10, rows(tab(0)));
        assertNull(findText(tab(0), "感冒"));
        // Those first 10 are 2 acupoints, 1 information item and 7 symptoms (2 + 1 + 7 = 10), so
        // the symptom tab shows 7 before it loads more.
        assertEquals("症状: filtered from those 10", 7, rows(tab(1)));
        list(tab(1)).scrollToPosition(6);
        // Scrolling to the last of the 7 rows requests the next page, which adds the remaining
        // symptom for 8.
        assertTrue("then the 11th, a symptom too", waitUntil(() -> rows(tab(1)) == 8));
        assertNotNull(findText(tab(2), "三伏灸：冬病夏治正当时"));
        assertEquals(1, rows(tab(2)));
        assertNotNull(findText(tab(3), "关元"));
        assertNotNull(findText(tab(3), "足三里"));
        assertEquals(2, rows(tab(3)));

        // Tapping the tab title switches the pager and is expected to post a behaviour event the
        // server records.
        tap(page(), "穴位");
        assertEquals(3, first(page(), ViewPager.class).getCurrentItem());
        assertTrue(waitUntil(() -> StubServer.lastBehavior().contains("点击穴位分类")));
        clickable(findText(tab(3), "足三里")).performClick();
        idle();
        assertTrue(top() instanceof SymptomWebFragment);
        // Acupoint 8 is the row tapped, so its id must reach the detail page's query string.
        assertTrue(webUrl(), webUrl().contains("/acupointDetail.html?id=8&userId="));
        back();

        // Un-collected elsewhere: a pull on 全部 brings the list up to date.
        collect("acupoint", 13);
        // Acupoint 13 is now removed, leaving 10 favourites; after the pull 足三里 is newest and the
        // oldest fits in the first page, at index 9.
        pull(tab(0));
        settle(tab(0));
        assertEquals("足三里", texts(list(tab(0))).get(0));
        list(tab(0)).scrollToPosition(9);
        settle(root);
        assertNotNull("the 11th moved up", findText(tab(0), "感冒"));
    }

    @Test
    public void aCategoryShowsItsFavouritesOlderThanTheLastTen() {
        // One symptom followed by ten newer information items pushes the symptom out of the newest
        // ten, so the symptom tab must fetch past that first page to show it.
        loginFreshUser();
        collect("symptom", 1);
        for (int id = 1; id <= 10; id++) {
            collect("information", id);
        }
        openMe();
        tap(root, "我的收藏");
        assertTrue(waitUntil(() -> findText(tab(1), "感冒") != null));
        assertEquals(1, rows(tab(1)));
    }

    // ------------------------------------------------------------------ recently browsed

    @Test
    public void footprintPagesByTenAndOpensOne() {
        loginFreshUser();
        // Each symptom detail fetched counts as a view, 13 in all, giving a first page of 10 and a
        // second of 3.
        for (int id = 1; id <= 13; id++) {
            call(IJHttp.get().symptomDetail(IJHttp.user("id:" + id)), HttpBase.class);
        }
        openMe();
        tap(root, "最近浏览");
        assertTrue(top() instanceof FootprintFragment);
        settle(root);
        RecyclerView rv = list(page());
        assertEquals(10, rv.getAdapter().getItemCount());
        assertEquals("手脚冰凉", texts(rv).get(0)); // id 13, the last one viewed
        rv.scrollToPosition(9);
        assertTrue("the next page loads at the end", waitUntil(() -> rv.getAdapter().getItemCount() == 13));
        // Row 12 is the end of the list, where symptom 1, the earliest viewed, sits.
        rv.scrollToPosition(12);
        settle(root);
        assertNotNull(findText(rv, "感冒"));
        clickable(findText(rv, "感冒")).performClick();
        idle();
        assertTrue(top() instanceof SymptomWebFragment);
        assertTrue(webUrl(), webUrl().contains("/symptomDetail.html?id=1&userId="));
    }

    // ------------------------------------------------------------------ welfare

    @Test
    public void welfareActivateRedeemAndRecords() throws Exception {
        String userId = loginFreshUser().getResult().getUserId();
        openMe();
        tap(root, "福利中心");
        assertTrue(top() instanceof FuliFragment);
        settle(root);
        // A fresh user has no gifts, so both tabs show the empty message.
        assertNotNull(findText(tab(0), "当前没有兑换的礼品哦~"));
        assertNotNull(findText(tab(1), "当前没有兑换的礼品哦~"));

        tap(page(), "激活礼品");
        Dialog d = ShadowDialog.getLatestDialog();
        EditText code = d.findViewById(R.id.edit_view);
        // Submitting an empty code sets an error on the field instead of closing the dialog.
        click(d.findViewById(R.id.finish_button));
        assertEquals("empty code refused", "请输入激活码", String.valueOf(code.getError()));
        // An unknown code brings a toast while the dialog stays open with its text.
        code.setText("MOXA-9999");
        click(d.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> "激活码无效，请检查后重新输入".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue("kept open with the code", d.isShowing());
        assertEquals("MOXA-9999", code.getText().toString());
        // The lowercase form of a code succeeds here, so the check is expected to ignore case.
        code.setText("moxa-1003");
        click(d.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> !d.isShowing()));
        assertEquals("激活成功，新用户艾灸礼包已放入福利中心", ShadowToast.getTextOfLatestToast());
        tap(page(), "激活礼品");
        Dialog d2 = ShadowDialog.getLatestDialog();
        ((EditText) d2.findViewById(R.id.edit_view)).setText("MOXA-1004");
        click(d2.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> !d2.isShowing()));

        pull(tab(0));
        settle(tab(0));
        // After the pull, both activations appear as one row for activity 1 with a count of 4.
        assertEquals(List.of("礼品", "礼品数量：", "4", "活动编号：", "1", "查看详情"), texts(list(tab(0))));
        tap(tab(0), "查看详情");
        assertTrue(top() instanceof FuliDetail1Fragment);
        settle(root);
        View act = page().findViewById(R.id.activate_button);
        // With nothing selected the button only toasts and stays on the detail page.
        click(act);
        assertEquals("暂无选择", ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof FuliDetail1Fragment);
        RecyclerView rv = list(page());
        click(rv.getChildAt(1)); // the first gift row
        // One gift row counts 2; select-all counts 4, the activity total; unticking select-all
        // clears the count from the button.
        assertEquals("确认兑换(2)", ((TextView) act).getText().toString());
        click(page().findViewById(R.id.all_cb));
        assertEquals("确认兑换(4)", ((TextView) act).getText().toString());
        click(page().findViewById(R.id.all_cb));
        assertEquals("确认兑换", ((TextView) act).getText().toString());
        click(rv.getChildAt(2));
        // With one row of 2 selected, redeem opens the web page with checkedActNumber=2.
        click(act);
        String url = webUrl();
        assertTrue(url, url.startsWith("https://moxa-app.example/ijoouWechat/index.html#/ijoouWelfareAgency?userId=" + userId
                + "&actId=1&checkedActNumber=2&actUserId="));
        assertTrue(url.endsWith("&isApp=1"));

        // The page's 确认兑换 form, as the web page posts it.
        String gift = url.replaceAll(".*actUserId=([^&]*).*", "$1");
        // Drops everything from # and swaps index.html for redeem to reach the form endpoint, then
        // posts as the page would.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url.replaceAll("#.*", "").replace("index.html", "redeem"))
                .post(new FormBody.Builder().add("userId", userId).add("actUserId", gift).build()).build()).execute()) {
            assertTrue(r.body().string().contains("已提交兑换申请"));
        }
        // Two backs leave the web page and then the detail page.
        back();
        back();
        assertTrue(top() instanceof FuliFragment);
        tap(page(), "已兑换");
        assertEquals(1, first(page(), ViewPager.class).getCurrentItem());
        // Both tabs are pulled so each reloads after the redeem request.
        pull(tab(1));
        settle(tab(1));
        pull(tab(0));
        settle(tab(0));
        // Index 2 of the row texts is the count: 4 minus the 2 submitted leaves 2.
        assertEquals("one gift left to redeem", "2", texts(list(tab(0))).get(2));
        tap(tab(1), "查看详情");
        assertTrue(top() instanceof FuliDetail2Fragment);
        settle(root);
        View status = findText(page(), "待审核");
        assertNotNull(texts(page()).toString(), status);
        // Tapping the 待审核 badge opens a tip dialog that the finish button closes.
        click(status);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertNotNull(findText(tip.getWindow().getDecorView(), "状态说明"));
        click(tip.findViewById(R.id.finish_button));
        assertFalse(tip.isShowing());
    }

    /** The welfare record badges and which of them explain themselves (the stand-in server's gifts stay 待审核). */
    @Test
    public void recordStatusBadgesAndTip() {
        loginFreshUser();
        openMe();
        // Three records differing only in auditStatus and presentedStatus, built from JSON so each
        // badge can be shown without server data.
        FuliSubModel model = Json.from("{actId:'2',sumTotalGiftNum:'3',list:["
                + "{id:'7',totalGiftNum:1,lastUpdatedDate:'0',auditStatus:'1',presentedStatus:'0'},"
                + "{id:'8',totalGiftNum:1,lastUpdatedDate:'0',auditStatus:'1',presentedStatus:'1'},"
                + "{id:'9',totalGiftNum:1,lastUpdatedDate:'0',auditStatus:'0',presentedStatus:'1'}]}", FuliSubModel.class);
        // Opens the record page directly with this model rather than through the welfare list.
        FuliDetail2Fragment.Companion.show(a.getSupportFragmentManager(), model);
        settle(root);
        assertEquals("header total hidden", View.GONE, page().findViewById(R.id.sumTotalGiftNum).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        click(findText(page(), "已发货"));
        // No new dialog means the 已发货 badge opens no tip.
        assertSame("已发货: no tip", before, ShadowDialog.getLatestDialog());
        click(findText(page(), "待发货"));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertNotSame(before, tip);
        assertTrue(tip.isShowing());
        click(tip.findViewById(R.id.finish_button));
        assertNotNull("audit comes first", findText(page(), "待审核"));
    }

    // ------------------------------------------------------------------ messages and help

    @Test
    public void messageCentreUnreadCountAndHelp() throws Exception {
        // Starts logged out, so the unread count must not show.
        openMe();
        assertNull("logged out: no count", findText(root, "3条未读"));
        tap(root, "消息中心");
        Dialog gate = ShadowDialog.getLatestDialog();
        assertNotNull(findText(gate.getWindow().getDecorView(), "登录后才能使用该功能"));
        // The login gate shows while the screen stays on the main fragment.
        assertTrue(top() instanceof com.renvoro.moxibustion.main.MainFragment);
        gate.dismiss();

        tap(root, "帮助与反馈");
        // Help opens while logged out; its URL carries a registrationId rather than a user id.
        assertTrue(webUrl(), webUrl().startsWith(IJHttp.BASE_URL + "/ijoouChinaApp/ijoou_App/helper.html?type=android&registrationId="));
        click(page().findViewById(R.id.base_title_back_view));
        // The title bar's back view must post a behaviour naming both the page and the action.
        assertTrue(waitUntil(() -> StubServer.lastBehavior().contains("帮助与反馈") && StubServer.lastBehavior().contains("点击返回")));
        tap(root, "使用帮助");
        // The 使用帮助 row opens exactly the URL IJHttp.helper() builds.
        assertEquals(IJHttp.helper(), webUrl());
        back();

        String userId = loginFreshUser().getResult().getUserId();
        // Logging in makes the Me tab fetch the unread count, 3 for a fresh user.
        assertTrue(waitUntil(() -> findText(root, "3条未读") != null));
        tap(root, "消息中心");
        String url = webUrl();
        assertTrue(url, url.startsWith(IJHttp.BASE_URL + "/ijoouChinaApp/ijoou_App/message.html?type=android&userId=" + userId + "&token="));
        // Fetches the message page over HTTP as the web view would; the server then treats the
        // messages as read.
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertTrue(r.body().string().contains("三伏灸专题上线")); // what the page shows; reading marks them read
        }
        back();
        click(root.findViewById(R.id.nav_home));
        // Leaving the tab and coming back refetches the count, which is now gone.
        click(root.findViewById(R.id.nav_me));
        assertTrue("count refreshed on coming back", waitUntil(() -> findText(root, "消息中心") != null && findText(root, "3条未读") == null));
    }
}
