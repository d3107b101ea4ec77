package com.renvoro.moxibustion.content;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.angcyo.umeng.UM;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.base.SymptomWebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchCDTest {
    static void p(String s) { System.out.println("SCRATCH " + s); }

    static Fragment top(MainActivity a) {
        List<Fragment> fs = a.getSupportFragmentManager().getFragments();
        return fs.get(fs.size() - 1);
    }

    static View byId(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = byId(g.getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    MainActivity start() {
        startServer();
        StubServer.offerUpdate(false);
        skipFirstStart();
        MainActivity a = launch();
        settle(root(a));
        return a;
    }


    static final okhttp3.MediaType JSON = okhttp3.MediaType.parse("application/json; charset=utf-8");
    static String post(String path, String json) throws Exception {
        okhttp3.Request req = new okhttp3.Request.Builder().url("http://moxa-app.example:8080/ijoouChinaApp/" + path)
                .post(okhttp3.RequestBody.create(JSON, json)).build();
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(req).execute()) { return r.body().string(); }
    }
    static void login(String mobile) throws Exception {
        post("userController/user/sendMessage", "{\"mobile\":\"" + mobile + "\",\"codeUsedType\":\"1\"}");
        String body = post("userController/user/register", "{\"userType\":\"1\",\"registerType\":\"1\",\"mobile\":\"" + mobile
                + "\",\"password\":\"e10adc3949ba59abbe56e057f20f883e\",\"verifyCode\":\"" + StubServer.lastCode(mobile) + "\"}");
        p("register " + body);
        com.renvoro.moxibustion.helper.LoginHelper.INSTANCE.setUserModel(com.angcyo.http.Json.from(body, com.renvoro.moxibustion.http.bean.UserModel.class));
    }


    static com.sun.net.httpserver.HttpServer failing(int status, String body) throws Exception {
        com.sun.net.httpserver.HttpServer h = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        h.createContext("/", ex -> { byte[] b = body.getBytes("UTF-8"); ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8"); ex.sendResponseHeaders(status, b.length); ex.getResponseBody().write(b); ex.close(); });
        h.start();
        return h;
    }

    static boolean pull(View srl) {
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 30; y < 400; y += 20) srl.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        boolean r = ((android.support.v4.widget.SwipeRefreshLayout) srl).isRefreshing();
        idleFor(1000);
        return r;
    }

    @org.junit.Ignore @Test
    public void more2() throws Exception {
        MainActivity a = start();
        View root = root(a);
        Fragment home = a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(0);
        click((View) findText(root, "感冒").getParent());
        idleFor(300); settle(root);
        p("season top=" + top(a) + " url=" + ((SymptomWebFragment) top(a)).mTargetUrl);
        a.onBackPressed(); idle(); settle(root);
        p("before pull " + texts(home.getView()));
        View srl = byId(home.getView(), R.id.base_refresh_layout);
        p("pull refreshing=" + pull(srl));
        settle(root);
        p("after pull " + texts(home.getView()));
        click(findText(root, "更多"));
        idleFor(300); settle(root);
        p("more top=" + top(a));
        a.onBackPressed(); idle(); settle(root);
        click((View) findText(root, "百问百答").getParent());
        idleFor(300); settle(root);
        p("qa top=" + top(a) + " url=" + (top(a) instanceof com.angcyo.rtbs.fragment.X5WebFragment ? ((com.angcyo.rtbs.fragment.X5WebFragment) top(a)).mTargetUrl : ""));
        a.onBackPressed(); idle(); settle(root);
        click((View) findText(root, "每日一灸").getParent());
        idleFor(300);
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        p("checkin dialog " + (d == null ? null : texts(d.getWindow().getDecorView())) + " top=" + top(a));
        d.cancel(); idle();
        login("13900000002");
        click((View) findText(root, "每日一灸").getParent());
        idleFor(300); settle(root);
        p("checkin top=" + top(a) + " url=" + (top(a) instanceof com.angcyo.rtbs.fragment.X5WebFragment ? ((com.angcyo.rtbs.fragment.X5WebFragment) top(a)).mTargetUrl : ""));
        a.onBackPressed(); idle(); settle(root);
        // failing server for home
        String base = com.renvoro.moxibustion.http.IJHttp.BASE_URL;
        com.sun.net.httpserver.HttpServer h = failing(200, "{\"resultCode\":\"1001\",\"resultMsg\":\"服务繁忙\"}");
        try {
            com.renvoro.moxibustion.http.IJHttp.BASE_URL = "http://127.0.0.1:" + h.getAddress().getPort();
            pull(srl);
            settle(root);
            p("home after failing pull " + texts(home.getView()) + " toast " + ShadowToast.getTextOfLatestToast());
            click(byId(root, R.id.nav_ijoou));
            idleFor(300); settle(root);
            Fragment ij = a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments().get(1);
            p("ijoou frag " + ij + " texts " + texts(ij.getView()) + " toast " + ShadowToast.getTextOfLatestToast());
            pull(byId(ij.getView(), R.id.base_refresh_layout)); settle(root);
            p("ijoou after pull " + texts(ij.getView()) + " toast " + ShadowToast.getTextOfLatestToast());
        } finally {
            com.renvoro.moxibustion.http.IJHttp.BASE_URL = base;
            h.stop(0);
        }
    }

    @Test
    public void voiceApology() throws Exception {
        final List<String> played = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds.toString()); return new ShadowMediaPlayer.MediaInfo(500, 0); });
        org.robolectric.shadows.ShadowLog.stream = System.out;
        MainActivity a = start();
        View root = root(a);
        try {
            okhttp3.Request req = new okhttp3.Request.Builder().url("https://api.tgenie.cn/api/v1/ba/tts")
                .post(okhttp3.RequestBody.create(JSON, "{\"tts\":{\"text\":\"测试\"}}")).build();
            try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(req).execute()) { p("direct tts " + r.body().string()); }
        } catch (Exception e) { p("direct tts failed " + e); e.printStackTrace(System.out); }
        System.setProperty("baidu_voice.heard", "");
        click(byId(root, R.id.nav_voice));
        idleFor(100);
        View vf = top(a).getView();
        p("voice texts0 " + texts(vf));
        waitUntil(() -> played.size() >= 1);
        p("played " + played.size() + " texts " + texts(vf));
        idleFor(100);
        p("texts after 100 " + texts(vf));
        idleFor(450);
        p("texts after 550 " + texts(vf));
        waitUntil(() -> played.size() >= 2);
        p("played " + played.size() + " texts " + texts(vf));
        click(byId(vf, R.id.close_voice_search));
        idleFor(2000);
        p("closed top=" + top(a) + " played " + played.size());
    }
}
