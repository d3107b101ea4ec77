package com.renvoro.moxibustion.content;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.angcyo.rtbs.fragment.X5WebFragment;
import com.google.gson.JsonParser;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.account.Accounts;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.BeforeClass;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Base of the content tests: the app started on the home tab for each test, view look-ups, and stand-ins for
 * what Robolectric lacks (web engine, spinner animation).
 */
abstract class Screens {
    static final String APP = "https://moxa-app.example:8080/ijoouChinaApp/ijoou_App/";
    MainActivity a;
    View root;

    /** Before the first app start: CloudTTS makes its OkHttp client then, which must trust the stand-in. */
    @BeforeClass
    public static void server() {
        startServer();
    }

    /** Logged out, first start done, the offered update ignored; the home feed loaded. */
    @Before
    public void start() {
        LoginHelper.INSTANCE.setUserModel(null);
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048");
        a = launch();
        root = root(a);
        assertTrue(waitUntil(() -> findText(root, "当季高发") != null));
    }

    Fragment top() {
        return Accounts.top(a);
    }

    /** The page on top, once it is of that type. */
    <T extends Fragment> T page(Class<T> type) {
        assertTrue("expected " + type.getSimpleName() + ", is " + top(), waitUntil(() -> type.isInstance(top())));
        return type.cast(top());
    }

    void back() {
        a.onBackPressed();
        idle();
    }

    /** A tab page of the main screen. */
    <T extends Fragment> T tab(Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** The first shown view with that id. */
    @SuppressWarnings("unchecked")
    static <T extends View> T byId(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = byId(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return (T) found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest one above it that handles taps. */
    static void tap(View v) {
        assertNotNull("nothing to tap", v);
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        click(v);
    }

    static void tap(View root, String text) {
        TextView v = findText(root, text);
        assertNotNull("no \"" + text + "\" in " + texts(root), v);
        tap(v);
    }

    /** Scrolls the list down (loading more on the way) until a row shows the text, else null. */
    static TextView scrollTo(RecyclerView list, String text) {
        for (int i = 0; i < 30 && findText(list, text) == null; i++) {
            list.scrollBy(0, list.getHeight() / 2);
            waitUntil(() -> findText(list, text) != null || list.canScrollVertically(1));
            if (!list.canScrollVertically(1) && findText(list, text) == null) {
                break;
            }
        }
        return findText(list, text);
    }

    /** The row (direct child of a list) that holds the view. */
    static View row(View v) {
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Plays the web engine's part (none under Robolectric): fetches the page, reports its title and its end. */
    static void loadPage(X5WebFragment page) throws Exception {
        String html = http(new Request.Builder().url(page.mTargetUrl).build());
        String title = html.substring(html.indexOf("<title>") + 7, html.indexOf("</title>"));
        shadowOf(page.mWebView).getWebChromeClient().onReceivedTitle(page.mWebView, title);
        shadowOf(page.mWebView).getWebViewClient().onPageFinished(page.mWebView, page.mTargetUrl);
        idle();
    }

    /** The title-bar items of a detail page: 0 the favourite star, 1 share. */
    static ImageView titleItem(Fragment page, int index) {
        return (ImageView) ((ViewGroup) page.getView().findViewById(R.id.base_title_right_layout)).getChildAt(index);
    }

    static boolean showsDrawable(ImageView v, int drawable) {
        return v.getDrawable() != null
                && v.getDrawable().getConstantState() == v.getResources().getDrawable(drawable).getConstantState();
    }

    /** The URL of the audio the TTS host makes for this text. */
    static String speech(String text) throws Exception {
        String body = "{\"type\":\"url\",\"tts\":{\"text\":\"" + text + "\"}}";
        String answer = http(new Request.Builder().url("https://api.tgenie.cn/api/v1/ba/tts")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build());
        return JsonParser.parseString(answer).getAsJsonObject().getAsJsonObject("result").getAsJsonObject("tts")
                .get("url").getAsString();
    }

    private static String http(Request request) throws Exception {
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return r.body().string();
        }
    }

    /** A backend that answers every request with one status and body; the app uses it until closed. */
    static final class FailingBackend implements AutoCloseable {
        private final HttpServer server;
        private final String base = IJHttp.BASE_URL;
        private final AtomicInteger hits = new AtomicInteger();

        FailingBackend(int status, String body) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                hits.incrementAndGet();
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(status, bytes.length);
                ex.getResponseBody().write(bytes);
                ex.close();
            });
            server.start();
            IJHttp.BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
        }

        int hits() {
            return hits.get();
        }

        @Override
        public void close() {
            IJHttp.BASE_URL = base;
            server.stop(0);
        }
    }
}
