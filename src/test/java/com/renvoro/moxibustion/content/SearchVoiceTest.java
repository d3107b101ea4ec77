/*
 * Drives the search page under Robolectric: typing a query and pressing the keyboard's Search key,
 * tapping hot-word and history chips, clearing history, and the voice page that fills in a heard
 * phrase, searches it and speaks an answer. Helpers read result rows and history chips straight
 * from the view tree, and tests poll with waitUntil because results arrive asynchronously. A
 * MediaPlayer info provider set before each test records every data source the app plays, so
 * spoken sentences are checked against speech(text) sources. The heard phrase is set through the
 * baidu_voice.heard system property, which tearDown clears after every test.
 */
package com.renvoro.moxibustion.content;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.junit.Assert.*;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.renvoro.baidu_voice.asr.BaiduAsrManager;
import com.renvoro.baidu_voice.listener.BaiduAsrListener;
import com.renvoro.baidu_voice.result.UnitResult;
import com.renvoro.baidu_voice.result.UnitResult.UnitResponseBean.ResponseBean;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.base.SymptomWebFragment;
import com.renvoro.moxibustion.main.MainFragment;
import com.renvoro.moxibustion.main.SearchFragment;
import com.renvoro.moxibustion.main.VoiceSearchFragment;
import com.renvoro.moxibustion.tts.CloudTTS;
import com.renvoro.moxibustion.tts.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Search by text, hot words and history, clearing it, search by voice. */
@RunWith(RobolectricTestRunner.class)
public class SearchVoiceTest extends Screens {
    /** What the app's MediaPlayer was given to play (CloudTTS plays the audio the TTS host makes). */
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    /**
     * Each test gets a new instance, so played starts empty; the provider reports every source as
     * 500 ms of media with no preparation delay, so playback can go ahead at once.
     */
    @Before
    public void hearPlayback() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @After
    public void tearDown() {
        // Clearing matters because leftVoiceSearchStaysQuietAfterItsLastPrompt sets no phrase and
        // expects the not-understood apology.
        System.clearProperty("baidu_voice.heard");
    }

    private View openSearch() {
        // Tapping the home screen's search hint opens SearchFragment, whose root view all the
        // helpers below read.
        tap(root, "搜索你感兴趣的内容");
        return page(SearchFragment.class).getView();
    }

    /** Types the words and presses the keyboard's Search key. */
    private static void search(View page, String words) {
        EditText query = byId(page, R.id.edit_query);
        query.setText(words);
        // Calling onEditorAction with IME_ACTION_SEARCH runs the field's editor-action handling as
        // the keyboard's Search key would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static List<String> results(View page) {
        View list = page.findViewById(R.id.recycler_view);
        // A hidden list counts as no results, so rows left over from an earlier search are not
        // read while the list is hidden.
        return list.isShown() ? texts(list) : emptyList();
    }

    /** The history chips (after the "搜索历史" label). */
    private static List<String> history(View page) {
        List<String> texts = texts(page.findViewById(R.id.history_wrapper_layout));
        // The first text is the section label and is dropped; the label must be present, since
        // with no texts at all subList(1, 0) would throw.
        return texts.subList(1, texts.size());
    }

    private static void waitForResults(View page) {
        // Fails the test if waitUntil gives up before any result row text appears.
        assertTrue(waitUntil(() -> !results(page).isEmpty()));
    }

    @Test
    public void searchShowsHighlightedResultsAndOpensOne() {
        View page = openSearch();
        search(page, "足三里");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog must be up straight after the Search key and close once rows arrive.
        assertTrue(loading.isShowing());
        waitForResults(page);
        assertFalse(loading.isShowing());
        assertEquals(asList("足三里", "足三里：人体第一长寿穴"), results(page));
        Spanned article = (Spanned) findText(page.findViewById(R.id.recycler_view), "足三里：人体第一长寿穴").getText();
        // Only the matched part of a title is coloured: for the query 足三里 there is exactly one
        // span, from 0 to 3, the query's three characters.
        ForegroundColorSpan[] marks = article.getSpans(0, article.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(0, article.getSpanStart(marks[0]));
        assertEquals(3, article.getSpanEnd(marks[0]));
        assertEquals(asList("足三里"), history(page));
        search(page, "三里");
        // A shorter query contained in an earlier one is added in front without removing or
        // trimming the earlier entry.
        assertEquals("an earlier word stays whole", asList("三里", "足三里"), history(page));
        // Waits for the second search's loading dialog to close before tapping a row.
        assertTrue(waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));

        tap(page.findViewById(R.id.recycler_view), "足三里");
        // Only the URL prefix up to '&' is checked; the tapped point must open the detail page for
        // id 8.
        assertTrue(page(SymptomWebFragment.class).mTargetUrl.startsWith(APP + "acupointDetail.html?id=8&"));
    }

    @Test
    public void emptyQueryAndTheSameWordAgainSendNothingAndNoMatchShowsTheEmptyState() {
        View page = openSearch();
        // Shown dialogs are counted before and after: a search that starts a request shows a
        // loading dialog, so an unchanged count means none was sent.
        int dialogs = ShadowDialog.getShownDialogs().size();
        search(page, "");
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(page.findViewById(R.id.recycler_view).isShown());
        // An empty query neither shows the list nor adds a history chip.
        assertEquals(emptyList(), history(page));

        search(page, "zusanli");
        waitForResults(page);
        assertEquals(asList("足三里"), results(page));
        dialogs = ShadowDialog.getShownDialogs().size();
        // Differs from the last query only in letter case: no dialog and no new chip, so repeated
        // words are compared ignoring case.
        search(page, "ZuSanLi");
        idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(asList("zusanli"), history(page));

        search(page, "没有这个词");
        // A query with no match shows one placeholder row in a visible list instead of hiding it.
        assertTrue(waitUntil(() -> results(page).equals(asList("暂无数据"))));
    }

    @Test
    public void hotWordsAndPastSearchesRunAgain() {
        View page = openSearch();
        View hot = page.findViewById(R.id.hot_wrapper_layout);
        // Hot words load from the server; more than one text means chips beyond the label have
        // arrived.
        assertTrue(waitUntil(() -> texts(hot).size() > 1));
        assertEquals(asList("热搜", "失眠", "足三里", "颈椎病", "三伏灸：冬病夏治正当时", "关元", "痛经"), texts(hot));
        tap(hot, "失眠");
        // Tapping a hot chip copies its word into the query box before searching.
        assertEquals("失眠", ((TextView) page.findViewById(R.id.edit_query)).getText().toString());
        assertTrue(waitUntil(() -> results(page).equals(asList("失眠", "失眠多梦？睡前灸涌泉"))));
        tap(hot, "关元");
        assertTrue(waitUntil(() -> results(page).equals(asList("关元"))));
        // History lists the newest search first.
        assertEquals(asList("关元", "失眠"), history(page));

        tap(page.findViewById(R.id.history_wrapper_layout), "失眠");
        assertEquals("失眠", ((TextView) page.findViewById(R.id.edit_query)).getText().toString());
        assertTrue(waitUntil(() -> results(page).equals(asList("失眠", "失眠多梦？睡前灸涌泉"))));
        // Re-running a search from its history chip does not move it to the front.
        assertEquals("a past search keeps its place", asList("关元", "失眠"), history(page));
    }

    @Test
    public void clearingTheHistoryRemovesItsChips() {
        View page = openSearch();
        search(page, "关元");
        waitForResults(page);
        assertEquals(asList("关元"), history(page));
        tap(page, "清空历史记录");
        assertEquals(emptyList(), history(page));
        // Clearing also rewrites the stored history under search_history_value, not just the
        // chips.
        assertEquals("", Hawk.get("search_history_value"));
    }

    @Test
    public void voiceSearchShowsWhatWasHeardSearchesItAndSpeaksTheAnswer() throws Exception {
        // Set before opening the voice page so its first listening round hears this phrase.
        System.setProperty("baidu_voice.heard", "颈椎病");
        tap(byId(root, R.id.nav_voice));
        View voice = page(VoiceSearchFragment.class).getView();
        assertNotNull(findText(voice, "正在聆听…"));
        // Lets 400 ms of looper time pass so the recognition result can reach the page's text
        // view.
        idleFor(400);
        assertEquals("颈椎病", ((TextView) voice.findViewById(R.id.voice_text)).getText().toString());

        SearchFragment search = page(SearchFragment.class);
        waitForResults(search.getView());
        assertEquals(asList("颈椎病"), results(search.getView()));
        assertEquals(asList("颈椎病"), history(search.getView()));
        // The answer is identified by the source speech(text) yields for the exact sentence, so
        // wording and playback are checked together.
        DataSource answer = DataSource.toDataSource(speech("为您找到以下颈椎病相关结果"));
        assertTrue(waitUntil(() -> played.contains(answer)));
        back();
        // Going back shows MainFragment on top, not the voice page.
        assertTrue("the voice page was replaced", waitUntil(() -> top() instanceof MainFragment));
    }

    @Test
    public void voiceSearchApologisesWhenNothingIsUnderstoodThenListensAgain() throws Exception {
        // An empty phrase stands for nothing understood, which must bring the apology.
        System.setProperty("baidu_voice.heard", "");
        tap(byId(root, R.id.nav_voice));
        page(VoiceSearchFragment.class);
        DataSource apology = DataSource.toDataSource(speech("抱歉，我无法找到您说的内容，请尝试其他说法"));
        assertTrue(waitUntil(() -> played.contains(apology)));
        assertTrue(top() instanceof VoiceSearchFragment);

        // The user speaks again: listening restarts by itself once the apology has been played.
        System.setProperty("baidu_voice.heard", "足三里");
        SearchFragment search = page(SearchFragment.class);
        waitForResults(search.getView());
        // After the automatic second round, results match those of typing the same word.
        assertEquals(asList("足三里", "足三里：人体第一长寿穴"), results(search.getView()));
    }

    @Test
    public void leftVoiceSearchStaysQuietAfterItsLastPrompt() throws Exception {
        tap(byId(root, R.id.nav_voice));
        page(VoiceSearchFragment.class);
        DataSource apology = DataSource.toDataSource(speech("抱歉，我无法找到您说的内容，请尝试其他说法"));
        assertTrue(waitUntil(() -> played.contains(apology)));
        back();
        // Five real seconds; waitUntil's result is ignored because its condition only turns true
        // when the time is up, which gives any further round time to play.
        long end = System.currentTimeMillis() + 5000;
        waitUntil(() -> System.currentTimeMillis() > end);
        // Exactly one apology played means no new listening round started after leaving.
        assertEquals("no new listening round once the page is gone", 1, played.stream().filter(apology::equals).count());
        assertTrue(top() instanceof MainFragment);
    }

    @Test
    public void anUnderstandingWithoutWordsAndABadSpeechAnswerAreSurvived() throws Exception {
        // Util.parseAscii is checked on its own for giving a hex form of a non-ASCII character.
        assertEquals("non-ASCII text in hex", "E8B6B3", Util.parseAscii("足"));
        tap(byId(root, R.id.nav_voice));
        page(VoiceSearchFragment.class);
        // Recognition is cancelled first, then the manager's private listener is called directly
        // with a result built here.
        BaiduAsrManager.instance().cancelAsr();
        Field field = BaiduAsrManager.class.getDeclaredField("listener");
        field.setAccessible(true);
        BaiduAsrListener asr = (BaiduAsrListener) field.get(BaiduAsrManager.instance());
        // A response with an empty schema and no words must be treated as not understood, leading
        // to the apology.
        UnitResult.UnitResponseBean unit = new UnitResult.UnitResponseBean();
        unit.response = new ResponseBean();
        unit.response.schema = new ResponseBean.SchemaBean();
        asr.onUnitFinish(asList(unit));
        DataSource apology = DataSource.toDataSource(speech("抱歉，我无法找到您说的内容，请尝试其他说法"));
        assertTrue(waitUntil(() -> played.contains(apology)));

        // The speech host answers with an error page: the answer is dropped, and nothing crashes.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // One worker thread; afterExecute receives any exception or error a task threw, so a
        // failure on the OkHttp callback thread lands in crashes instead of being lost.
        ThreadPoolExecutor worker = new ThreadPoolExecutor(1, 1, 0, SECONDS, new LinkedBlockingQueue<>()) {
            @Override
            protected void afterExecute(Runnable r, Throwable t) {
                if (t != null) {
                    crashes.add(t);
                }
            }
        };
        // CloudTTS's private client is swapped for one whose interceptor answers every request
        // with a 502 HTML body without network, and whose async calls run on worker.
        field = CloudTTS.class.getDeclaredField("okHttpClient");
        field.setAccessible(true);
        Object client = field.get(CloudTTS.getInstance());
        field.set(CloudTTS.getInstance(), new OkHttpClient.Builder().dispatcher(new Dispatcher(worker))
                .addInterceptor(chain -> new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                        .code(502).message("Bad Gateway")
                        .body(ResponseBody.create(MediaType.parse("text/html"), "<html>Bad Gateway</html>")).build())
                .build());
        CloudTTS.getInstance().tts("抱歉", false);
        // shutdown still runs the queued call; awaitTermination waits up to 10 s so its callback
        // has finished before crashes is read.
        worker.shutdown();
        assertTrue(worker.awaitTermination(10, SECONDS));
        // The singleton's original client is put back so later tests do not inherit the failing
        // one.
        field.set(CloudTTS.getInstance(), client);
        assertEquals(emptyList(), crashes);
    }
}
