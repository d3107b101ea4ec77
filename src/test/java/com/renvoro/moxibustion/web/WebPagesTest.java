package com.renvoro.moxibustion.web;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.angcyo.rtbs.X5WebView;
import com.angcyo.rtbs.fragment.X5WebFragment;
import com.angcyo.uiview.less.widget.group.RTabLayout;
import com.angcyo.uiview.less.widget.pager.RViewPager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.base.FHelper;
import com.renvoro.moxibustion.base.IJWebFragment;
import com.renvoro.moxibustion.base.SymptomWebFragment;
import com.renvoro.moxibustion.fragment.LoginFragment;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.HttpBase;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.MainFragment;
import com.renvoro.moxibustion.pager.Page1Fragment;
import com.renvoro.moxibustion.pager.Page4Fragment;
import com.renvoro.moxibustion.pager.PagerFragment;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * In-app web pages (IJWebFragment / SymptomWebFragment on X5WebFragment), the JS bridge handlers
 * toLogin, loginValue, outLogin, collectionValue and msgToReply, the web page screen, pages opened from the Me tab,
 * and PagerFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private static final String APP = IJHttp.BASE_URL + "/ijoouChinaApp/ijoou_App/";

    private MainActivity activity;
    private View root;

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Before
    public void setUp() {
        prepare();
    }

    // ------------------------------------------------------------------ the page side of the bridge

    /**
     * A page shown in the view. Robolectric's WebView loads and runs no page, so this plays the engine's part: it
     * fetches the page from the stand-in server, reports start, title and finish to the view's clients (X5WebView
     * installs the bridge on finish), then runs the page's own bridge calls. Its buttons and links act as a tap
     * in the page would: a button sends its bridge message the way the bridge's page side does.
     */
    static final class Page {
        final X5WebView view;
        final String url;
        final String html;
        /** The callback id of the last message this page sent on its own. */
        String sent;
        private static int callbacks;

        Page(X5WebView view, String url) {
            this.view = view;
            this.url = url;
            try (Response r = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                assertEquals(url, 200, r.code());
                html = r.body().string();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
            shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
            shadowOf(view).getWebChromeClient().onReceivedTitle(view, unescape(group("<title>(.*?)</title>", 1)));
            shadowOf(view).getWebViewClient().onPageFinished(view, url);
            idle();
            Matcher auto = Pattern.compile("<script>ij\\('(\\w+)',(\\{.*?\\})\\);</script>").matcher(html);
            while (auto.find()) {
                sent = send(view, auto.group(1), json(auto.group(2)));
            }
        }

        /** The page now asked of the fragment's view (its last loadUrl). */
        static Page of(X5WebFragment f) {
            return load(f.mWebView, shadowOf(f.mWebView).getLastLoadedUrl());
        }

        /** A page load: a new history entry, unless it reloads the current one. */
        static Page load(X5WebView view, String url) {
            android.webkit.WebHistoryItem current = view.copyBackForwardList().getCurrentItem();
            if (current == null || !url.equals(current.getUrl())) {
                shadowOf(view).pushEntryToHistory(url);
            }
            return new Page(view, url);
        }

        private String group(String regex, int group) {
            Matcher m = Pattern.compile(regex).matcher(html);
            assertTrue(regex + " in " + html, m.find());
            return m.group(group);
        }

        /** Taps the page's button with that text; returns the bridge's callback id. */
        String tap(String button) {
            Matcher m = Pattern.compile("<button onclick=\"ij\\('(\\w+)',(\\{[^\"]*\\})\\)\">" + Pattern.quote(button) + "</button>")
                    .matcher(html);
            assertTrue("button " + button + " in " + html, m.find());
            return send(view, m.group(1), json(unescape(m.group(2))));
        }

        /** Follows the page's link with that text: a new page in the view's history. */
        Page follow(String link) {
            String href = unescape(group("<a href='([^']*)'>" + Pattern.quote(link) + "</a>", 1));
            String dir = url.substring(0, url.indexOf('?'));
            return load(view, dir.substring(0, dir.lastIndexOf('/') + 1) + href);
        }

        /** A message from the page, as the page side of the bridge sends it; returns its callback id. */
        static String send(X5WebView view, String handler, String data) {
            JsonObject m = new JsonObject();
            m.addProperty("handlerName", handler);
            m.addProperty("data", data);
            m.addProperty("callbackId", "cb_" + (++callbacks));
            view.receivePageMessage(m.toString());
            idle();
            return m.get("callbackId").getAsString();
        }

        /** The answer the page got for that callback id (null if none). */
        static String answer(X5WebView view, String callbackId) {
            Matcher m = Pattern.compile("_handleResponse\\((\"[^\"]*\"),(\".*\")\\);$")
                    .matcher(String.valueOf(shadowOf(view).getLastEvaluatedJavascript()));
            Gson gson = new Gson();
            return m.find() && callbackId.equals(gson.fromJson(m.group(1), String.class))
                    ? gson.fromJson(m.group(2), String.class) : null;
        }

        String answer(String callbackId) {
            return answer(view, callbackId);
        }

        /** A JS object literal of these pages ({key:'value'}) as the JSON the page sends. */
        static String json(String literal) {
            return literal.replaceAll("([{,])(\\w+):", "$1\"$2\":").replace('\'', '"');
        }

        static String unescape(String s) {
            return s.replace("&#39;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
    }

    // ------------------------------------------------------------------ screens

    private Fragment topPage() {
        return top(activity);
    }

    private <T extends Fragment> T topPage(Class<T> type) {
        assertTrue("top is " + topPage(), type.isInstance(topPage()));
        return type.cast(topPage());
    }

    private void start() {
        activity = launch();
        root = root(activity);
    }

    private void openMeRow(String row) {
        click(root.findViewById(R.id.nav_me));
        tap(root, row);
    }

    private static String title(X5WebFragment f) {
        return ((TextView) f.getView().findViewById(R.id.base_title_view)).getText().toString();
    }

    private static View closeIcon(X5WebFragment f) {
        return f.getView().findViewById(com.angcyo.rtbs.R.id.base_title_close_view);
    }

    /** The resource of the favourite star (the first right item of the title bar). */
    private static int star(X5WebFragment f) {
        ImageView star = (ImageView) ((android.view.ViewGroup) f.getView().findViewById(R.id.base_title_right_layout)).getChildAt(0);
        return shadowOf(star.getDrawable()).getCreatedFromResId();
    }

    private static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean isLoginGate(Dialog d) {
        return d != null && findText(d.getWindow().getDecorView(), "登录后才能使用该功能") != null;
    }

    // ------------------------------------------------------------------ tests

    /** The register page's service agreement opens in the web screen with the page's title. */
    @Test
    public void serviceAgreementFromRegisterPage() {
        start();
        openMeRow("登录/注册");
        click(shownDialog().findViewById(R.id.register_button));
        LoginFragment login = topPage(LoginFragment.class);
        click(login.getView().findViewById(R.id.service_agreement));

        IJWebFragment web = topPage(IJWebFragment.class);
        assertEquals(APP + "ijoouService.html", web.mTargetUrl);
        Page.of(web);
        assertEquals("用户服务协议", title(web));
        assertTrue(web.isPageLoadFinish);

        click(web.getView().findViewById(R.id.base_title_back_view));
        assertSame(login, topPage());
    }

    /** A page's toLogin asks a logged-out user to log in; once logged in, the same tap reloads the page. */
    @Test
    public void pageAsksToLogInThenReloads() {
        start();
        SymptomWebFragment.Companion.start(activity.getSupportFragmentManager(), IJHttp.articleDetail("2"),
                SymptomWebFragment.TYPE_INFORMATION, "2");
        idle();
        SymptomWebFragment web = topPage(SymptomWebFragment.class);
        Page page = Page.of(web);
        assertEquals("足三里：人体第一长寿穴", web.pageTitle);

        String cb = page.tap("登录后收藏");
        assertEquals("收到:{}", page.answer(cb));
        Dialog gate = shownDialog();
        assertTrue(isLoginGate(gate));
        assertTrue(web.isPageLoadFinish); // not reloaded
        click(gate.findViewById(R.id.image_close_view));
        assertNull(shownDialog());

        loginFreshUser();
        cb = page.tap("登录后收藏");
        assertEquals("收到:{}", page.answer(cb));
        assertNull(shownDialog());
        assertFalse(web.isPageLoadFinish); // loading again
        assertEquals(web.mTargetUrl, shadowOf(web.mWebView).getLastLoadedUrl());
        assertSame(web, topPage());
    }

    /** The loginValue rules: only loginValue "1004" goes to the login gate; other values and a non-JSON payload are answered and ignored. */
    @Test
    public void loginValueOnly1004AsksToLogIn() {
        start();
        SymptomWebFragment.Companion.start(activity.getSupportFragmentManager(), IJHttp.articleDetail("3"),
                SymptomWebFragment.TYPE_INFORMATION, "3");
        idle();
        SymptomWebFragment web = topPage(SymptomWebFragment.class);
        Page page = Page.of(web);

        for (String data : new String[]{"{\"loginValue\":\"1000\"}", "{}", "not json"}) {
            String cb = Page.send(web.mWebView, "loginValue", data);
            assertEquals("收到:" + data, page.answer(cb));
            assertNull(data, shownDialog());
            assertTrue(data, web.isPageLoadFinish);
        }

        String cb = page.tap("登录后评论");
        assertEquals("收到:{\"loginValue\":\"1004\"}", page.answer(cb));
        assertTrue(isLoginGate(shownDialog()));
        click(shownDialog().findViewById(R.id.image_close_view));

        loginFreshUser();
        page.tap("登录后评论");
        assertNull(shownDialog());
        assertFalse(web.isPageLoadFinish); // reloads
    }

    /** 帮助与反馈 on the Me tab opens its page; the page's close button (outLogin) closes it. */
    @Test
    public void helpPageFromMeTabClosesItself() {
        start();
        openMeRow("帮助与反馈");
        IJWebFragment web = topPage(IJWebFragment.class);
        assertTrue(web.mTargetUrl, web.mTargetUrl.startsWith(APP + "helper.html?type=android"));
        Page page = Page.of(web);
        assertEquals("帮助与反馈", title(web));

        String cb = page.tap("关闭");
        assertEquals("收到:{}", page.answer(cb));
        assertTrue(topPage() instanceof MainFragment);
        assertNotNull(findText(root, "帮助与反馈")); // back on the Me tab
    }

    /**
     * The page tells the star. A user who collected 感冒 sees a filled star; following the page's link to an
     * acupoint not collected empties it. A payload without the key empties it; a non-JSON payload keeps it.
     */
    @Test
    public void pageSetsFavouriteStar() {
        UserModel user = loginFreshUser();
        HttpBase collected = call(IJHttp.get().collect(IJHttp.user("detailId:1", "type:symptom")), HttpBase.class);
        assertTrue(collected.isSuccess());
        start();
        SymptomWebFragment.Companion.start(activity.getSupportFragmentManager(), IJHttp.symptomDetail("1"),
                SymptomWebFragment.TYPE_SYMPTOM, "1");
        SymptomWebFragment web = topPage(SymptomWebFragment.class);
        assertTrue(web.mTargetUrl, web.mTargetUrl.contains("&userId=" + user.getResult().getUserId()));
        assertTrue(waitUntil(() -> star(web) == R.drawable.icon_full_collection)); // the detail request

        Page page = Page.of(web);
        assertEquals("收到:{\"collectionValue\":\"1\"}", page.answer(page.sent));
        assertEquals(R.drawable.icon_full_collection, star(web));
        page.follow("大椎");
        assertEquals(R.drawable.icon_white_collection, star(web));
        assertEquals("大椎", web.pageTitle);

        Page.send(web.mWebView, "collectionValue", "{\"collectionValue\":\"1\"}");
        assertEquals(R.drawable.icon_full_collection, star(web));
        Page.send(web.mWebView, "collectionValue", "not json");
        assertEquals(R.drawable.icon_full_collection, star(web));
        Page.send(web.mWebView, "collectionValue", "{}");
        assertEquals(R.drawable.icon_white_collection, star(web));
    }

    /** 消息中心 on the Me tab; a message's 查看 (msgToReply) opens the article in a new web page. */
    @Test
    public void messageOpensArticleReplyPage() {
        UserModel user = loginFreshUser();
        start();
        openMeRow("消息中心");
        IJWebFragment messages = topPage(IJWebFragment.class);
        assertTrue(messages.mTargetUrl, messages.mTargetUrl.startsWith(APP + "message.html?type=android&userId="));
        Page page = Page.of(messages);
        assertEquals("消息中心", title(messages));

        String cb = page.tap("查看");
        UserModel.ResultBean me = user.getResult();
        String path = "/articleDetail.html?id=1&userId=" + me.getUserId() + "&token=" + me.getToken();
        assertEquals("收到:{\"url\":\"" + path + "\"}", Page.answer(messages.mWebView, cb));
        IJWebFragment article = topPage(IJWebFragment.class);
        assertNotSame(messages, article);
        assertEquals(IJHttp.BASE_URL + "/ijoouChinaApp/ijoou_App" + path + "&ossHeadUrl=" + Uri.encode(me.getHeadUrl()), article.mTargetUrl);
        Page.of(article);
        assertEquals("艾灸入门：第一次艾灸要注意什么", title(article));

        click(article.getView().findViewById(R.id.base_title_back_view));
        assertSame(messages, topPage());
        assertTrue(messages.isVisible());
    }

    /** Back goes back in the page's history first; the close icon appears once there is history and leaves at once. */
    @Test
    public void backAndClose() {
        start();
        SymptomWebFragment.Companion.start(activity.getSupportFragmentManager(), IJHttp.symptomDetail("1"),
                SymptomWebFragment.TYPE_SYMPTOM, "1");
        idle();
        SymptomWebFragment web = topPage(SymptomWebFragment.class);
        Page page = Page.of(web);
        assertEquals("感冒", web.pageTitle);
        assertEquals(View.GONE, closeIcon(web).getVisibility());

        page.follow("大椎");
        assertEquals(View.VISIBLE, closeIcon(web).getVisibility());
        activity.onBackPressed();
        idle();
        assertSame(web, topPage()); // back in the page
        assertEquals(page.url, web.mWebView.getUrl());
        new Page(web.mWebView, page.url);
        assertEquals("感冒", web.pageTitle);
        activity.onBackPressed();
        idle();
        assertTrue(topPage() instanceof MainFragment);

        SymptomWebFragment.Companion.start(activity.getSupportFragmentManager(), IJHttp.symptomDetail("1"),
                SymptomWebFragment.TYPE_SYMPTOM, "1");
        idle();
        SymptomWebFragment again = topPage(SymptomWebFragment.class);
        Page.of(again).follow("大椎");
        click(closeIcon(again));
        assertTrue(topPage() instanceof MainFragment);
    }

    /** PagerFragment shown as the app shows a page: four pages; swiping moves the tab with it. */
    @Test
    public void pagerFragmentFourPagesAndTabs() {
        start();
        FHelper.INSTANCE.build(activity.getSupportFragmentManager()).showFragment(new PagerFragment()).doIt();
        idle();
        PagerFragment pager = topPage(PagerFragment.class);
        RViewPager viewPager = pager.getView().findViewById(R.id.view_pager);
        RTabLayout tabs = pager.getView().findViewById(R.id.tab_layout);
        assertEquals(4, viewPager.getAdapter().getCount());
        assertEquals(4, tabs.getChildCount());
        assertEquals(0, tabs.getCurrentItem());
        assertTrue(tabs.getChildAt(0).isSelected());
        assertTrue(pager.getChildFragmentManager().getFragments().get(0) instanceof Page1Fragment);

        viewPager.setCurrentItem(3);
        idle();
        assertEquals(3, tabs.getCurrentItem());
        assertTrue(tabs.getChildAt(3).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
        Fragment shown = null;
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (f instanceof Page4Fragment) {
                shown = f;
            }
        }
        assertNotNull(shown);
        assertNotNull(shown.getView().findViewById(R.id.me_name_view));
    }
}
