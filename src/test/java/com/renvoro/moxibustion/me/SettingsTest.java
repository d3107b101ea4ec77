/*
 * Covers the Settings and About screens under Robolectric: each test launches MainActivity, walks
 * Me then 设置 and checks dialogs, toasts, started intents, notifications and share data. The server
 * starts once for the class; setUp clears UM.lastShare so a share can be tied to the current test,
 * and tearDown turns the update offer back on after a test that switches it off. Rows are found by
 * their label text, and a row's value is read from its dark text view.
 */
package com.renvoro.moxibustion.me;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.angcyo.rtbs.fragment.X5WebFragment;
import com.angcyo.uiview.less.utils.Root;
import com.angcyo.umeng.UM;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.account.Accounts;
import com.renvoro.moxibustion.fragment.setting.AboutMeFragment;
import com.renvoro.moxibustion.fragment.setting.SettingFragment;
import com.renvoro.moxibustion.http.IJHttp;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/** Settings (update check, cache, customer service) and About (app-store page, invite friends). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity a;
    private View root;

    @BeforeClass
    public static void server() {
        startServer();
    }

    @Before
    public void setUp() {
        prepare();
        UM.lastShare = null;
    }

    @After
    public void tearDown() {
        StubServer.offerUpdate(true);
    }

    /** Me tab → 设置. */
    private void openSettings() {
        a = launch();
        root = root(a);
        click(root.findViewById(R.id.nav_me));
        settle(root);
        tap(root, "设置");
        assertTrue(top(a) instanceof SettingFragment);
        settle(root);
    }

    private View page() {
        return top(a).getView();
    }

    /** The grey value on the right of the row with that label. */
    private String value(String label) {
        // clickable goes from the label up to its clickable row, whose dark text child holds the
        // value.
        View row = clickable(findText(page(), label));
        return ((TextView) row.findViewById(R.id.ij_item_dark_text)).getText().toString();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    // ------------------------------------------------------------------ update check

    @Test
    public void manualUpdateCheckIgnoresTheIgnoreListAndSaysWhenCurrent() {
        openSettings();
        tap(page(), "版本更新");
        // The update check is asynchronous, so this waits for a dialog with a version_des view.
        assertTrue(waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.version_des) != null
                && ShadowDialog.getLatestDialog().isShowing()));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(R.id.version_des)).getText().toString().contains("灸小白 1.0.48"));
        // A check started by hand hides the 不再提示 box.
        assertEquals("no 不再提示 by hand", View.GONE, d.findViewById(R.id.not_tip_box).getVisibility());
        click(d.findViewById(R.id.update_button));
        assertFalse(d.isShowing());
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Pressing update closes the dialog and starts a download; success shows as a notification
        // whose title or text is 下载完成, where + "" turns each CharSequence into a String so equals
        // can match.
        assertTrue("download notification", waitUntil(() -> shadowOf(nm).getAllNotifications().stream()
                .anyMatch(n -> "下载完成".equals(shadowOf(n).getContentTitle() + "") || "下载完成".equals(shadowOf(n).getContentText() + ""))));

        // With no update offered the check only toasts and shows no update dialog.
        StubServer.offerUpdate(false);
        tap(page(), "版本更新");
        assertTrue(waitUntil(() -> "已是最新版".equals(ShadowToast.getTextOfLatestToast())));
        assertNull("no update dialog", dialog().findViewById(R.id.version_des));
    }

    // ------------------------------------------------------------------ cache

    @Test
    public void clearCacheShowsSizeAndRefreshesIt() throws Exception {
        // Writes 3 × 1024 × 1024 bytes into the tts folder so the size shown starts with "3.".
        File cached = new File(Root.getAppExternalFolder("tts"), "cached.wav");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[3 * 1024 * 1024]);
        }
        openSettings();
        assertTrue(value("清除缓存"), value("清除缓存").startsWith("3."));
        tap(page(), "清除缓存");
        assertTrue(dialogShows("确定清理缓存?"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> "缓存清理成功".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(cached.exists());
        // After clearing, the row shows 0B and the file is gone.
        assertEquals("0B", value("清除缓存"));

        Dialog before = ShadowDialog.getLatestDialog();
        // With nothing cached the tap only toasts and skips the confirm dialog.
        tap(page(), "清除缓存");
        assertEquals("暂无缓存", ShadowToast.getTextOfLatestToast());
        assertSame("nothing to clear: no dialog", before, ShadowDialog.getLatestDialog());
    }

    // ------------------------------------------------------------------ customer service, app-store page

    @Test
    public void customerServiceCallsAfterConfirmFromSettingsAndAbout() {
        openSettings();
        assertEquals("400-000-0000", value("客服电话"));
        // Drains intents already started, so the checks below see only those the taps start.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the start's permission request
        }
        tap(page(), "客服电话");
        assertTrue(dialogShows("400-000-0000"));
        // Cancelling starts no dial intent.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull("取消: no call", shadowOf(a).getNextStartedActivity());
        tap(page(), "客服电话");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent dial = shadowOf(a).getNextStartedActivity();
        // Confirming starts a dial intent, not a direct call, for the shown number.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-000-0000", dial.getDataString());

        tap(page(), "关于我们");
        assertTrue(top(a) instanceof AboutMeFragment);
        settle(root);
        tap(page(), "客服电话");
        // The About page shows and dials a differently grouped number than Settings.
        assertTrue(dialogShows("400-0000-000"));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("tel:400-0000-000", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutPageOpensAppStorePage() {
        openSettings();
        tap(page(), "关于我们");
        settle(root);
        assertNotNull(findText(page(), "灸小白是蓝牙艾灸设备的手机助手：查找、连接和绑定设备，设置温度与时间；还可以查看穴位、症状调理和养生资讯。"));
        // The logo row opens the app-store page in a web fragment.
        tap(page(), "艾灸设备助手"); // the logo row
        assertTrue(top(a) instanceof X5WebFragment);
        assertEquals("https://android.myapp.com/myapp/detail.htm?apkName=com.renvoro.moxibustion.white&ADTAG=mobile",
                ((X5WebFragment) top(a)).mTargetUrl);
    }

    // ------------------------------------------------------------------ invite friends

    @Test
    public void inviteFriendsNeedsLoginThenSharesToWechat() {
        openSettings();
        tap(page(), "关于我们");
        settle(root);
        tap(page(), "邀请好友");
        // Logged out, the gate dialog shows and nothing is shared.
        assertTrue(dialogShows("登录后才能使用该功能"));
        assertNull("logged out: nothing shared", UM.lastShare);
        dialog().dismiss();

        // A fresh login must return an invitation code, which the share URL carries.
        String code = Accounts.loginFreshUser().getResult().getInvitationCode();
        assertFalse(code == null || code.isEmpty());
        tap(page(), "邀请好友");
        UM.Share share = UM.lastShare;
        assertNotNull(share);
        assertEquals(SHARE_MEDIA.WEIXIN, share.platform);
        assertEquals(IJHttp.BASE_URL + "/ijoouChinaApp/ijoou_App/register.html?invitationCode=" + code, share.url);
        assertEquals("邀请注册Nuvola免费赠送“艾”的豪礼！", share.title);
        assertEquals(R.mipmap.logo, share.thumbResId);
    }
}
