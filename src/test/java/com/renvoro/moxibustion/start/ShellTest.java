/*
 * Robolectric tests of the running app once the first-start steps are done: switching between the
 * bottom tabs of MainFragment, keeping a saved login across a simulated restart, starting and
 * shutting down the app's parts, and reporting tab changes to the server. A restart is simulated
 * by loading LoginHelper again in a child class loader, so its initialisation reads the saved user
 * from Hawk again while Hawk and UserModel stay shared. Every test begins with no logged-in user
 * and waits for the version check to end, through FirstStartTest.loading(), before it finishes.
 */
package com.renvoro.moxibustion.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.angcyo.http.Json;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.renvoro.baidu_voice.asr.BaiduAsrManager;
import com.renvoro.moxibustion.App;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.TestSupport;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.MainFragment;
import com.renvoro.moxibustion.main.ble.BleFragment;
import com.renvoro.moxibustion.main.home.HomeFragment;
import com.renvoro.moxibustion.main.ijoou.IJoouFragment;
import com.renvoro.moxibustion.main.me.MeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.StubServer;

/** The bottom tabs, staying logged in over a restart, the start of every part, usage reports. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * One day in milliseconds, used to move loginTime and last_login_time into the past.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void start() {
        TestSupport.startServer();
        TestSupport.skipFirstStart();
        LoginHelper.INSTANCE.setUserModel(null); // the singleton outlives earlier tests
    }

    @After
    public void versionCheckEnds() {
        // Lets the start's version check end, so the next test's check is not skipped.
        TestSupport.waitUntil(() -> !FirstStartTest.loading());
    }

    // Each bottom tab shows its page; re-tapping the selected tab does nothing (debug tools never run).
    @Test
    public void bottomTabsShowTheirPages() {
        MainActivity activity = TestSupport.launch();
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        View view = main.getView();
        assertTrue(TestSupport.waitUntil(() -> shownTab(main) instanceof HomeFragment));

        // Each row holds the tab's button id, the fragment that must then be the one visible page,
        // and a text that must appear on it.
        Object[][] tabs = {{R.id.nav_ijoou, IJoouFragment.class, "症状调理"},
                {R.id.nav_ble, BleFragment.class, "点击开始，查找附近的艾灸设备"},
                {R.id.nav_me, MeFragment.class, "登录/注册"},
                {R.id.nav_home, HomeFragment.class, "当季高发"}};
        for (Object[] tab : tabs) {
            TestSupport.click(view.findViewById((Integer) tab[0]));
            assertTrue(tab[1] + " shown", TestSupport.waitUntil(() -> ((Class<?>) tab[1]).isInstance(shownTab(main))
                    && TestSupport.findText(view, (String) tab[2]) != null));
        }
        // After each tab has been visited once, all four pages stay in the child manager;
        // switching hides pages rather than removing them.
        assertEquals(4, main.getChildFragmentManager().getFragments().size());

        // Counts are taken before the selected tab is tapped again, to show that no fragment is
        // pushed, no dialog opens, and BASE_URL is unchanged.
        String baseUrl = IJHttp.BASE_URL;
        int pushed = activity.getSupportFragmentManager().getFragments().size();
        int dialogs = ShadowDialog.getShownDialogs().size();
        TestSupport.click(view.findViewById(R.id.nav_home));
        TestSupport.idleFor(500);
        assertTrue(shownTab(main) instanceof HomeFragment);
        assertEquals(pushed, activity.getSupportFragmentManager().getFragments().size());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(baseUrl, IJHttp.BASE_URL);
    }

    // A login is kept over a restart for 2 days, but counts only on the day of its loginTime.
    @Test
    public void loginIsKeptOverARestartWithinLoginHelperRules() throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - DAY));
        try {
            // A loginTime of today: the restarted helper keeps the user and counts it as logged
            // in.
            LoginHelper.INSTANCE.setUserModel(user("u-a7-1", today));
            Object restarted = freshLoginHelper();
            assertEquals("u-a7-1", userId(restarted));
            assertTrue(isLogin(restarted));

            LoginHelper.INSTANCE.setUserModel(user("u-a7-2", yesterday));
            // A loginTime and last_login_time of one day ago: the user is kept but no longer
            // counts as logged in.
            Hawk.put("last_login_time", System.currentTimeMillis() - DAY);
            restarted = freshLoginHelper();
            assertEquals("u-a7-2", userId(restarted));
            assertFalse(isLogin(restarted));

            LoginHelper.INSTANCE.setUserModel(user("u-a7-3", today));
            // A last_login_time just over two days back: the user is dropped and the saved JSON is
            // cleared to "", where the "?" default would show a missing key.
            Hawk.put("last_login_time", System.currentTimeMillis() - 2 * DAY - 60_000);
            restarted = freshLoginHelper();
            assertNull(userId(restarted));
            assertFalse(isLogin(restarted));
            assertEquals("", Hawk.get("user_model_json", "?"));
        } finally {
            LoginHelper.INSTANCE.setUserModel(null);
        }
    }

    // App.onInit() and MainActivity start every part (the stand-ins accept it); the offline speech engine is
    // loaded while MainActivity lives and unloaded when it is destroyed.
    @Test
    public void startReadiesEveryPartAndUnloadsSpeechEngineOnDestroy() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        // Makes the engine start from "not loaded", so the check below can only pass if this start
        // loads it.
        BaiduAsrManager.instance().unloadOfflineEngine(); // the engine is a singleton: start from "not loaded"
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.content_wrapper) instanceof MainFragment);
        assertTrue(BaiduAsrManager.instance().isOfflineEngineLoaded());

        // The check ends before the activity is destroyed, so no loading dialog is left behind.
        TestSupport.waitUntil(() -> !FirstStartTest.loading());
        controller.pause().stop().destroy();
        assertFalse(BaiduAsrManager.instance().isOfflineEngineLoaded());
    }

    // A tab change is reported to the statistics host, with the logged-in user's id and token.
    @Test
    public void tabChangeIsReportedToTheStatisticsHost() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            LoginHelper.INSTANCE.setUserModel(user("u-a9-1", today));
            View view = FirstStartTest.mainView(TestSupport.launch());
            // String.valueOf guards against a null value before the first report reaches the
            // server.
            assertTrue(TestSupport.waitUntil(() -> String.valueOf(StubServer.lastBehavior()).contains("u-a9-1")));
            assertTrue(StubServer.lastBehavior().contains("点击一级菜单-首页"));
            TestSupport.click(view.findViewById(R.id.nav_ijoou));
            assertTrue(TestSupport.waitUntil(() -> String.valueOf(StubServer.lastBehavior()).contains("点击一级菜单-调养")));
            JsonObject report = JsonParser.parseString(StubServer.lastBehavior()).getAsJsonObject();
            assertEquals("首页", report.get("buttonPosition").getAsString());
            assertEquals("1", report.get("appType").getAsString());
            assertEquals("u-a9-1", report.get("userId").getAsString());
            // The token is the one that user() built as "t-" + userId.
            assertEquals("t-u-a9-1", report.get("token").getAsString());
            assertFalse(report.get("registrationId").getAsString().isEmpty());

            TestSupport.click(view.findViewById(R.id.nav_me));
            assertTrue(TestSupport.waitUntil(() -> String.valueOf(StubServer.lastBehavior()).contains("点击一级菜单-我的")));
        } finally {
            LoginHelper.INSTANCE.setUserModel(null);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Fragment shownTab(MainFragment main) {
        // Returns the single added page that is not hidden; the assertion fails if two pages are
        // visible at once.
        FragmentManager manager = main.getChildFragmentManager();
        Fragment shown = null;
        for (Fragment fragment : manager.getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                assertNull("one tab page at a time", shown);
                shown = fragment;
            }
        }
        return shown;
    }

    private static UserModel user(String userId, String loginTime) {
        // Builds a login response whose token is "t-" followed by the userId, and whose loginTime
        // is the given date.
        return Json.from("{\"resultCode\":\"1000\",\"result\":{\"userId\":\"" + userId + "\",\"token\":\"t-" + userId
                + "\",\"loginTime\":\"" + loginTime + "\"}}", UserModel.class);
    }

    /**
     * LoginHelper as the next start of the app has it: the class initialised afresh (its init reads the saved user
     * from Hawk), everything else shared.
     */
    private static Object freshLoginHelper() throws Exception {
        ClassLoader parent = LoginHelper.class.getClassLoader();
        String name = LoginHelper.class.getName();
        byte[] bytes;
        // Reads LoginHelper's bytecode from the normal class loader, so the child loader below can
        // define the same class a second time.
        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
            bytes = in.readAllBytes();
        }
        // The child loader defines only LoginHelper itself and passes every other class to the
        // parent, so the static initialisation runs again while UserModel, Hawk and the rest stay
        // shared. findLoadedClass prevents a second defineClass, which would throw LinkageError.
        ClassLoader restart = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) {
                    return super.loadClass(className, resolve);
                }
                Class<?> loaded = findLoadedClass(className);
                return loaded != null ? loaded : defineClass(className, bytes, 0, bytes.length);
            }
        };
        // The INSTANCE field is read by reflection, since this LoginHelper is a different class
        // from the one the test was compiled against.
        return restart.loadClass(name).getField("INSTANCE").get(null);
    }

    private static String userId(Object loginHelper) throws Exception {
        // The method is called by reflection on the reloaded class; its UserModel can be cast
        // because the parent loader supplies that class.
        UserModel model = (UserModel) loginHelper.getClass().getMethod("getUserModel").invoke(loginHelper);
        return model == null ? null : model.getResult().getUserId();
    }

    private static boolean isLogin(Object loginHelper) throws Exception {
        return (Boolean) loginHelper.getClass().getMethod("isLogin").invoke(loginHelper);
    }
}
