/*
 * Robolectric tests of what a user meets at the first starts of MainActivity: the runtime
 * permission request, the privacy prompt with its two agreement links, the swipeable guide, and
 * the new-version dialog with its download. State carries over between launches through Hawk keys
 * ("showPrivacyDialog", "lastVersionCode", "ignoreVersion"), so each test seeds those keys and
 * then launches one or more activities. VersionHelper keeps its check state between tests, so each
 * test waits for the loading dialog to close before it ends. The static helpers find dialogs by
 * their text and owner, and read guide visibility and notification titles; ShellTest reuses
 * loading() and mainView().
 */
package com.renvoro.moxibustion.start;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.angcyo.uiview.less.utils.ProgressNotify;
import com.google.gson.Gson;
import com.liulishuo.okdownload.DownloadMonitor;
import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.OkDownload;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.TestSupport;
import com.renvoro.moxibustion.helper.VersionHelper;
import com.renvoro.moxibustion.http.bean.VersionModel;
import com.renvoro.moxibustion.main.MainFragment;
import com.renvoro.moxibustion.privacy.PrivacyProtocolActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import stubserver.StubServer;

/** Permissions, the privacy prompt and its links, the guide, the new-version dialog. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    /**
     * Dialog titles that shown() searches for in a dialog's view tree to tell the privacy prompt
     * from the version dialog.
     */
    private static final String PRIVACY_TITLE = "服务协议和隐私政策";
    private static final String VERSION_TITLE = "发现新版本";

    @Before
    public void server() {
        TestSupport.startServer();
    }

    /** Lets the start's version check end, so the next test's check is not skipped (VersionHelper.isCheck). */
    @After
    public void versionCheckEnds() {
        TestSupport.waitUntil(() -> !loading());
    }

    // A first start shows MainFragment with the privacy prompt; the missing permissions are asked
    // for, and a refusal leaves the app running.
    @Test
    public void firstStartShowsMainFragmentWithPrivacyPromptAndAsksPermissions() {
        // Only these two are granted, so the four permissions asserted below are exactly the ones
        // still missing, and they must arrive in that order.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(INTERNET, ACCESS_NETWORK_STATE);
        MainActivity activity = TestSupport.launch();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_wrapper);
        assertTrue(shown instanceof MainFragment);
        Dialog prompt = shown(activity, PRIVACY_TITLE);
        assertNotNull(prompt);
        // The notice is a string resource followed by a fixed suffix; the two bracketed names in
        // it are clickable spans, which promptLinksOpenTheAgreementPages checks.
        assertEquals(activity.getString(R.string.privacy_notice) + "《服务协议》及《隐私政策》。如果您同意，点击【我同意】即可开始使用我们的产品和服务。",
                ((TextView) prompt.findViewById(R.id.privacy_notice_tv)).getText().toString());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION, READ_PHONE_STATE, RECORD_AUDIO),
                Arrays.asList(asked.requestedPermissions));
        // Builds an answer of the same length as the request, with every entry denied, and hands
        // it back as the system would.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        TestSupport.idle();
        // A full refusal must neither finish the activity nor close the prompt.
        assertFalse(activity.isFinishing());
        assertTrue(prompt.isShowing());
    }

    // Agreeing closes the prompt and is remembered; back and outside taps cannot close it without a choice.
    @Test
    public void agreeingToPrivacyTermsIsRemembered() {
        MainActivity activity = TestSupport.launch();
        Dialog prompt = shown(activity, PRIVACY_TITLE);
        // Neither back nor an ACTION_OUTSIDE touch at (-10, -10), which lies outside the window,
        // may dismiss the prompt.
        prompt.onBackPressed();
        prompt.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        TestSupport.idle();
        assertTrue(prompt.isShowing());

        TestSupport.click(prompt.findViewById(R.id.btn_commit));
        assertFalse(prompt.isShowing());
        // The flag defaults to false here, so the assertion passes only if agreeing stored true.
        assertTrue(Hawk.get("showPrivacyDialog", false));
        assertFalse(activity.isFinishing());
        // Lets this start's version check end before the next launch, because a check that is
        // still running makes the next one be skipped.
        TestSupport.waitUntil(() -> !loading());

        MainActivity next = TestSupport.launch();
        assertNull(shown(next, PRIVACY_TITLE));
    }

    // Refusing closes the app, and the prompt comes back at the next start.
    @Test
    public void refusingPrivacyTermsClosesTheAppAndAsksAgain() {
        MainActivity activity = TestSupport.launch();
        TestSupport.click(shown(activity, PRIVACY_TITLE).findViewById(R.id.btn_cancel));
        assertTrue(activity.isFinishing());
        // Refusing must not write the key at all, not even false, so the next launch finds it
        // absent and prompts again.
        assertFalse(Hawk.contains("showPrivacyDialog"));
        TestSupport.waitUntil(() -> !loading());

        MainActivity next = TestSupport.launch();
        assertNotNull(shown(next, PRIVACY_TITLE));
    }

    // Each link of the prompt opens its page with its title; back returns to the prompt.
    @Test
    public void promptLinksOpenTheAgreementPages() {
        MainActivity activity = TestSupport.launch();
        Dialog prompt = shown(activity, PRIVACY_TITLE);
        TextView notice = prompt.findViewById(R.id.privacy_notice_tv);
        String base = "https://service.example/ijoouChinaApp/ijoou_App/jxb/";
        // Each row holds the link text in the notice, the title the page must show, and the URL
        // its WebView must load.
        String[][] links = {{"《服务协议》", "服务协议", base + "serviceAgreement.html"},
                {"《隐私政策》", "隐私政策", base + "userPrivacyAgreement.html"}};
        for (String[] link : links) {
            // The text is read again on each pass, after the previous page has been closed.
            Spanned text = (Spanned) notice.getText();
            // The span must cover exactly the link text: for "《服务协议》" at index s, the start is s
            // and the end is s + 6. If indexOf returns -1, these checks fail.
            int start = text.toString().indexOf(link[0]);
            ClickableSpan[] spans = text.getSpans(start, start + link[0].length(), ClickableSpan.class);
            assertEquals(1, spans.length);
            assertEquals(start, text.getSpanStart(spans[0]));
            assertEquals(start + link[0].length(), text.getSpanEnd(spans[0]));
            // Calls the span directly, as a tap on the link would, and then reads the Intent it
            // started.
            spans[0].onClick(notice);

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(PrivacyProtocolActivity.class.getName(), intent.getComponent().getClassName());
            // The page is built and set up from that Intent separately, because the launcher
            // activity's shadow only records the start.
            PrivacyProtocolActivity page = Robolectric.buildActivity(PrivacyProtocolActivity.class, intent).setup().get();
            assertEquals(link[1], ((TextView) page.findViewById(R.id.tvTitle)).getText().toString());
            assertEquals(link[2], shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
            TestSupport.click(page.findViewById(R.id.btn_back));
            assertTrue(page.isFinishing());
            assertTrue(prompt.isShowing());
        }
    }

    // The guide is swiped through to its end, which opens the main area (here a user of an older version).
    @Test
    public void guideSwipedToItsEndOpensTheMainArea() {
        // The privacy terms are already agreed, and the stored version code 1046 is below 1047,
        // the code the guide writes once it has been shown.
        Hawk.put("showPrivacyDialog", true);
        Hawk.put("lastVersionCode", 1046);
        View main = mainView(TestSupport.launch());
        assertGuide(main, true);
        com.angcyo.uiview.less.widget.pager.RViewPager pager = main.findViewById(R.id.view_pager);
        // Three guide pages: two swipes move from item 0 to item 2, and the guide stays up on the
        // last page.
        assertEquals(3, pager.getAdapter().getCount());
        swipeLeft(pager);
        swipeLeft(pager);
        assertEquals(2, pager.getCurrentItem());
        assertGuide(main, true);
        // A swipe past the last page closes the guide and brings back the bottom bar and content.
        swipeLeft(pager);
        assertGuide(main, false);
        assertEquals(1047, (int) Hawk.get("lastVersionCode", 0));
    }

    // The guide is shown once even when left unfinished; 跳过 leaves it.
    @Test
    public void guideIsShownOnceAndSkipLeavesIt() {
        Hawk.put("showPrivacyDialog", true);
        MainActivity first = TestSupport.launch();
        assertGuide(mainView(first), true);
        // With no stored code, the guide shows and writes 1047 at once, before the user finishes
        // it, so the next launch shows no guide.
        assertEquals(1047, (int) Hawk.get("lastVersionCode", 0));
        TestSupport.waitUntil(() -> !loading());

        assertGuide(mainView(TestSupport.launch()), false);

        // The first activity still shows its guide; tapping tv_jump hides it there.
        TestSupport.click(mainView(first).findViewById(R.id.tv_jump));
        assertGuide(mainView(first), false);
    }

    // The new-version dialog shows the release notes; update downloads the package with a progress notification.
    @Test
    public void newVersionDialogUpdateDownloadsWithNotification() {
        TestSupport.skipFirstStart();
        MainActivity activity = TestSupport.launch();
        // waitUntil returns whether the condition became true, so a dialog that never appears
        // fails here instead of causing a NullPointerException below.
        assertTrue(TestSupport.waitUntil(() -> shown(activity, VERSION_TITLE) != null));
        Dialog dialog = shown(activity, VERSION_TITLE);
        assertTrue(((TextView) dialog.findViewById(R.id.version_des)).getText().toString().startsWith("灸小白 1.0.48"));
        // The not-tip checkbox is offered in this dialog;
        // ignoredVersionIsOfferedAgainUnlessDoNotRemindIsTicked exercises it.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.not_tip_box).getVisibility());

        // A thread-safe list, because the monitor callbacks can run on the downloader's threads
        // while the test thread reads the list.
        List<BreakpointInfo> downloads = new CopyOnWriteArrayList<>();
        // OkDownload.with() builds its singleton from this context, so it has to be set before the
        // call below.
        OkDownloadProvider.context = activity.getApplicationContext();
        OkDownload.with().setMonitor(new DownloadMonitor() {
            public void taskStart(DownloadTask task) {
            }

            public void taskDownloadFromBreakpoint(DownloadTask task, BreakpointInfo info) {
            }

            // Only downloads that start from the beginning are recorded; their BreakpointInfo
            // shows whether the length was known.
            public void taskDownloadFromBeginning(DownloadTask task, BreakpointInfo info, ResumeFailedCause cause) {
                downloads.add(info);
            }

            public void taskEnd(DownloadTask task, EndCause cause, Exception realCause) {
            }
        });
        TestSupport.click(dialog.findViewById(R.id.update_button));
        assertFalse(dialog.isShowing());
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls the title of the latest posted notification until it shows the finished state.
        assertTrue(TestSupport.waitUntil(() -> "下载完成".equals(title(manager))));
        File file = new File(ProgressNotify.instance().getTargetFilePath());
        assertEquals("moxa-1048.apk", file.getName());
        assertTrue(file.length() > 0);
        // A chunked download has no known total length; a non-chunked one lets the notification
        // show real progress.
        assertFalse("the package's size was known, so progress shows", downloads.get(0).isChunked());
    }

    // A download that fails is reported as failed, not as a finished package.
    @Test
    public void failedUpdateDownloadIsReportedAsFailed() {
        TestSupport.skipFirstStart();
        MainActivity activity = TestSupport.launch();
        assertTrue(TestSupport.waitUntil(() -> shown(activity, VERSION_TITLE) != null));
        // The first offer is ignored, and then a dialog is shown directly with version 1049, whose
        // download URL the server does not serve.
        TestSupport.click(shown(activity, VERSION_TITLE).findViewById(R.id.ignore_button));
        VersionHelper.INSTANCE.showDialog(activity, new Gson().fromJson("{\"result\":{\"versionCode\":\"1049\","
                + "\"downloadUrl\":\"https://moxa-app.example:8080/missing/moxa-1049.apk\"}}", VersionModel.class), true);
        TestSupport.click(shown(activity, VERSION_TITLE).findViewById(R.id.update_button));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestSupport.waitUntil(() -> "下载失败".equals(title(manager))));
    }

    // Ignore without the tick asks again next start; with "不再提示" ticked the version is not offered again.
    @Test
    public void ignoredVersionIsOfferedAgainUnlessDoNotRemindIsTicked() {
        TestSupport.skipFirstStart();
        MainActivity first = TestSupport.launch();
        assertTrue(TestSupport.waitUntil(() -> shown(first, VERSION_TITLE) != null));
        TestSupport.click(shown(first, VERSION_TITLE).findViewById(R.id.ignore_button));
        assertNull(shown(first, VERSION_TITLE));
        // Ignoring without the tick must not add 1048 to the stored ignore list, so the second
        // launch offers it again.
        assertFalse(Hawk.get("ignoreVersion", "").contains("1048"));

        MainActivity second = TestSupport.launch();
        assertTrue(TestSupport.waitUntil(() -> shown(second, VERSION_TITLE) != null));
        Dialog dialog = shown(second, VERSION_TITLE);
        TestSupport.click(dialog.findViewById(R.id.not_tip_box));
        assertTrue(((CheckBox) dialog.findViewById(R.id.not_tip_box)).isChecked());
        TestSupport.click(dialog.findViewById(R.id.ignore_button));
        // With the box ticked, ignoring stores 1048, and the third launch's check ends without a
        // dialog.
        assertTrue(Hawk.get("ignoreVersion", "").contains("1048"));

        MainActivity third = TestSupport.launch();
        // Waits for that check to end before asserting that no version dialog is showing.
        TestSupport.waitUntil(() -> !loading());
        assertNull(shown(third, VERSION_TITLE));
    }

    // A check while one runs is skipped (it only ends); a server without a newer version offers nothing.
    @Test
    public void secondCheckIsSkippedAndNoNewerVersionOffersNothing() {
        TestSupport.skipFirstStart();
        TestSupport.launch();
        TestSupport.waitUntil(() -> !loading());
        // A one-element array works as a counter that the lambda can change.
        int[] ends = {0};
        List<VersionModel> offers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // The first call starts a check. The second call, made while the first runs, is
            // skipped and runs only its end callback, so right after the loop ends[0] is 1.
            VersionHelper.INSTANCE.check(null, () -> {
                ends[0]++;
                return Unit.INSTANCE;
            }, offer -> {
                offers.add(offer);
                return Unit.INSTANCE;
            });
        }
        assertEquals(1, ends[0]);
        // The first check then delivers its single offer and ends, which brings ends[0] to 2.
        assertTrue(TestSupport.waitUntil(() -> offers.size() == 1));
        assertEquals("1048", offers.get(0).getResult().getVersionCode());
        assertEquals(2, ends[0]);

        // Makes the server report no newer version; the finally block turns offers back on for
        // later tests.
        StubServer.offerUpdate(false);
        try {
            offers.clear();
            VersionHelper.INSTANCE.check(null, null, offer -> {
                offers.add(offer);
                return Unit.INSTANCE;
            });
            assertTrue(TestSupport.waitUntil(() -> offers.size() == 1));
            // No newer version is delivered to the offer callback as null.
            assertNull(offers.get(0));
        } finally {
            StubServer.offerUpdate(true);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The showing dialog of this activity that shows the text, or null. */
    static Dialog shown(Activity owner, String text) {
        // Goes through every dialog that has been shown during the test, including ones shown by
        // other activities or already dismissed, and keeps only those that are showing, belong to
        // owner, and contain the text somewhere in their view tree.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && owner(dialog) == owner
                    && TestSupport.findText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /** Whether a loading dialog (RDialog.flow, shown while the version check runs) is up. */
    static boolean loading() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any showing dialog that holds a ProgressBar anywhere in its tree counts as loading.
            if (dialog.isShowing() && has(dialog.getWindow().getDecorView(), ProgressBar.class)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search of the view tree: true for the first view that is an instance of type,
     * false if none is.
     */
    private static boolean has(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (has(group.getChildAt(i), type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps ContextWrapper layers until an Activity is found; returns null if the chain ends
        // without one.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    static View mainView(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_wrapper).getView();
    }

    /**
     * The guide and the main area exclude each other: when the guide is VISIBLE, both the bottom
     * bar and the content are GONE, and the other way round.
     */
    private static void assertGuide(View main, boolean guide) {
        assertEquals(guide ? View.VISIBLE : View.GONE, main.findViewById(R.id.layout_guide).getVisibility());
        assertEquals(guide ? View.GONE : View.VISIBLE, main.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(guide ? View.GONE : View.VISIBLE, main.findViewById(R.id.content_wrapper).getVisibility());
    }

    /** A finger drag from right to left across the view. */
    private static void swipeLeft(View view) {
        // For a 1000 px wide view, the finger goes down at x = 900, makes ten moves of 80 px at 10
        // ms steps, and lifts at x = 100 at t + 110 ms.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        float from = view.getWidth() * 0.9f;
        float to = view.getWidth() * 0.1f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Gives the pager a second to settle on its new page before the test reads it.
        TestSupport.idleFor(1000);
    }

    private static String title(NotificationManager manager) {
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Null when nothing has been posted; otherwise the title of the last notification posted,
        // with a missing title coming out as "null".
        return all.isEmpty() ? null : String.valueOf(all.get(all.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
