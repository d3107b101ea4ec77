/*
 * Runs MainActivity's device tab under Robolectric against simulated BLE devices (SimDevice) and
 * an HTTP server started once per class, covering scanning, binding, unbinding, saved devices,
 * live status alerts, the settings screen and firmware upgrade. Devices are steered through the
 * system properties ble.devices, ble.enabled and ble.scanMillis and through SimDevice fields such
 * as inRange, silent and dropOn, and checked through what each device received. Time moves by
 * stepping the paused main looper 50 ms at a time with a short real sleep for the Rx io threads;
 * until() repeats this until a condition holds or 20 real seconds pass. newProcess() replaces the
 * IJBle and BleNotification singletons by reflection so restart() can act as a new app process,
 * and tearDown lets pending switch-off writes land before resetting devices and Hawk storage.
 */
package com.renvoro.moxibustion.device;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.angcyo.ble.HEX;
import com.angcyo.ble.sim.SimDevice;
import com.angcyo.http.Http;
import com.angcyo.http.Json;
import com.angcyo.uiview.less.utils.RUtils;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.DfuService;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.helper.CheckDeviceUtil;
import com.renvoro.moxibustion.helper.IJBle;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.DeviceBean;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.ble.BleFragment;
import com.renvoro.moxibustion.main.ble.BleNotification;
import com.renvoro.moxibustion.main.ble.SetAllFragment;
import com.renvoro.moxibustion.tts.CloudTTS;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;
import stubserver.StubServer;

/** The device tab against the simulated devices of stubs/ (ble.devices, SimDevice). */
@RunWith(RobolectricTestRunner.class)
public class DeviceTabTest {
    /**
     * The two addresses put into ble.devices in setUp; sim(mac) looks devices up by them.
     */
    static final String MAC_A = "C8:FD:19:3A:00:10", MAC_B = "C8:FD:19:3A:00:20";
    /**
     * Taken from the clock's last seven digits so phone numbers differ between runs; login()
     * increments it for each new user.
     */
    static int phone = (int) (System.currentTimeMillis() % 10_000_000);

    ActivityController<MainActivity> controller;
    MainActivity a;
    /**
     * Every data source the app's MediaPlayer is given, filled by the provider set in setUp and
     * read by spoken().
     */
    final List<DataSource> played = new CopyOnWriteArrayList<>();

    /** Before the first app start: CloudTTS makes its OkHttp client then, which must trust the stand-in. */
    @BeforeClass
    public static void server() {
        startServer();
    }

    @Before
    public void setUp() throws Exception {
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048");
        System.setProperty("ble.scanMillis", "500");
        // With the property cleared Bluetooth counts as on; tests that need it off set it to
        // false.
        System.clearProperty("ble.enabled");
        System.setProperty("ble.devices", "ijoou-A:" + MAC_A + ",ijoou-B:" + MAC_B);
        // Each test starts with unbound devices and a logged-out user.
        SimDevice.reset();
        LoginHelper.INSTANCE.setUserModel(null);
        // Built after the resets so IJBle reads the clean state and not the previous test's
        // devices.
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(500, 0);
        });
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Read before destroy, since the number of shown devices sets how long the switch-off
            // writes take.
            int shown = IJBle.instance().getShowList().size();
            controller.pause().stop().destroy();
            // IJBle switches each shown device off from an io thread (A0 00 between two pauses): let those
            // writes land here, not on the next test's devices of the same address.
            long end = System.currentTimeMillis() + shown * 2 * IJBle.SLEEP_MILLIS + 300;
            while (System.currentTimeMillis() < end) {
                step();
            }
        }
        System.clearProperty("ble.devices");
        System.clearProperty("ble.enabled");
        System.clearProperty("ble.scanMillis");
        SimDevice.reset();
        // Removes stored passwords, names and user data so nothing carries over to the next test.
        Hawk.deleteAll();
        newProcess(); // the next test class starts with no devices saved or in memory
    }

    // ---------------------------------------------------------------- scan (decline)

    @Test
    public void scanAsksLoginAndBluetoothDeclineAndNothingFound() throws Exception {
        // B out of range, so only A can be found in this test.
        sim(MAC_B).inRange = false;
        open();
        click(v(R.id.btn_start));
        assertNotNull("logged out: login dialog", dialogWith("请先登录"));
        // Logged out: the login dialog appears and nothing is written to A.
        assertTrue(sim(MAC_A).received.isEmpty());
        ShadowDialog.getLatestDialog().dismiss();

        login();
        // With Bluetooth off, the start button asks the system to enable it through
        // startActivityForResult.
        System.setProperty("ble.enabled", "false");
        click(v(R.id.btn_start));
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(32904, ask.requestCode);
        // Declining gives a toast asking to switch Bluetooth on by hand, and the start panel
        // stays.
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("请手动打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.ly_start_ijoou));

        click(v(R.id.btn_start));
        ask = shadowOf(a).getNextStartedActivityForResult();
        // Switched on before the OK result arrives so the app finds Bluetooth on when it goes on
        // scanning.
        System.setProperty("ble.enabled", "true");
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        idle();
        until(() -> shown(R.id.bind_wrap_layout));
        // A newly found device is preselected and already connected before it is bound.
        assertTrue("new device preselected", ((CheckBox) row("A1").findViewById(R.id.check_box)).isChecked());
        assertTrue(sim(MAC_A).isConnected());

        click(v(R.id.cancel_bind_button));
        assertNotNull(dialogWith("断开连接中...."));
        until(() -> !sim(MAC_A).isConnected() && shown(R.id.ly_start_ijoou));
        // Cancelling disconnects A and leaves it unbound, with nothing left in the connected list.
        assertFalse("declined: not bound", sim(MAC_A).isBound());
        assertTrue(IJBle.getConnectedList().isEmpty());

        // A out of range too: the scan ends in a failure dialog with the hint to move the device
        // closer.
        sim(MAC_A).inRange = false;
        click(v(R.id.btn_start));
        until(() -> dialogWith("连接失败") != null);
        assertNotNull(dialogWith("请确认设备已开机并靠近手机，然后重试"));
        assertTrue(shown(R.id.ly_start_ijoou));
    }

    // ---------------------------------------------------------------- a device drops midway

    @Test
    public void dropBeforePasswordReplyLetsTheRoundGoOn() throws Exception {
        // A stays silent, so the round waits on its password reply; dropping the link then must
        // not stall the scan, and B still gets switched on.
        sim(MAC_A).silent = true;
        login();
        open();
        click(v(R.id.btn_start));
        until(() -> !sim(MAC_A).received.isEmpty());
        sim(MAC_A).dropLink();
        until(() -> sim(MAC_B).on && shown(R.id.bind_wrap_layout));
    }

    @Test
    public void dropWhileReadingLetsTheNextDeviceBeRead() throws Exception {
        login();
        open();
        scanAndBindAll();
        restart();
        // With A's dropOn set to 0xA5, connect-all must still go on to B: B ends switched on and
        // its connect button hidden.
        sim(MAC_A).dropOn = 0xA5;
        click(v(R.id.set_all_view));
        until(() -> sim(MAC_B).on && !row("B1").findViewById(R.id.btn_connect_device).isShown());
    }

    // ---------------------------------------------------------------- order, temperature band

    @Test
    public void deviceAFirstAndUnreadTemperature() {
        DeviceBean a = new DeviceBean(), b = new DeviceBean();
        a.showName = "A";
        b.showName = "B";
        List<DeviceBean> list = new ArrayList<>(Arrays.asList(b, a));
        // DeviceBeans sort by showName, so A comes before B whatever the list order.
        Collections.sort(list);
        assertSame(a, list.get(0));
        b.toggle = 1;
        b.temperature = "";
        // An empty temperature string with toggle 1 does not throw and gives mode 1.
        assertEquals(1, b.getTemperature_mode());
    }

    // ---------------------------------------------------------------- bind and unbind

    @Test
    public void bindSelectedOnlyThenUnbind() throws Exception {
        login();
        open();
        scan();
        assertTrue(shown(R.id.bind_wrap_layout));
        click(row("A1").findViewById(R.id.check_box));
        click(row("B1").findViewById(R.id.check_box));
        click(v(R.id.bind_button));
        assertEquals("请选择需要绑定的设备.", ShadowToast.getTextOfLatestToast());
        // Unchecking both gives the choose-a-device toast and no command starting with B3 reaches
        // A.
        assertFalse(sim(MAC_A).received.stream().anyMatch(f -> f.startsWith("B3")));

        click(row("A1").findViewById(R.id.check_box));
        // performClick is checked right away, so the progress dialog is seen before any stepping
        // lets binding finish.
        v(R.id.bind_button).performClick();
        assertNotNull(dialogWith("正在绑定..."));
        until(() -> dialogWith("绑定成功") != null);
        click(dialogWith("绑定成功").findViewById(R.id.sure_view));
        // After confirming, the unselected B is disconnected and its row removed.
        until(() -> !sim(MAC_B).isConnected() && row("B1") == null);
        assertTrue(shown(R.id.set_wrap_layout));
        assertEquals("设置全部", text(R.id.set_all_view));
        assertTrue(sim(MAC_A).isBound());
        assertFalse(sim(MAC_B).isBound());
        String pwd = IJBle.getDevicePassword(MAC_A);
        // The first eight hex characters (four bytes) of the stored password are what A now holds.
        assertEquals(pwd.substring(0, 8), HEX.hexString(sim(MAC_A).password));
        assertEquals(1, IJBle.getConnectedList().size());

        click(v(R.id.to_unbind_button));
        assertTrue(shown(R.id.unbind_wrap_layout));
        click(v(R.id.unbind_button));
        assertEquals("请选择需要解绑的设备.", ShadowToast.getTextOfLatestToast());
        click(row("A1").findViewById(R.id.check_box));
        v(R.id.unbind_button).performClick();
        assertNotNull(dialogWith("正在解绑..."));
        until(() -> row("A1") == null && !sim(MAC_A).isConnected());
        assertFalse("B5 restores the default password", sim(MAC_A).isBound());
        // Unbinding also clears the stored password and display name.
        assertEquals("", IJBle.getDevicePassword(MAC_A));
        assertEquals("", IJBle.getDeviceShowName(MAC_A));
        assertTrue(IJBle.getConnectedList().isEmpty());
    }

    // ---------------------------------------------------------------- saved devices

    @Test
    public void savedDevicesSurviveRestartAndConnectOneByOne() throws Exception {
        String userId = login();
        open();
        scanAndBindAll();
        // After a restart the saved devices are listed with connect buttons while neither is
        // connected.
        restart();
        assertTrue("history view", shown(R.id.history_tip_view));
        assertEquals("连接全部", text(R.id.set_all_view));
        assertTrue(row("A1").findViewById(R.id.btn_connect_device).isShown());
        assertTrue(row("B1").findViewById(R.id.delete_device).isShown());
        assertFalse(sim(MAC_A).isConnected() || sim(MAC_B).isConnected());

        String pwdB = IJBle.getDevicePassword(MAC_B);
        row("B1").findViewById(R.id.btn_connect_device).performClick();
        assertNotNull(dialogWith("正在连接..."));
        until(() -> sim(MAC_B).isConnected() && dialogWith("每日打卡") != null);
        // Connecting B sends B4 with the stored password's first four bytes, two hex characters
        // each.
        assertTrue("stored password checked", sim(MAC_B).received.contains(
                HEX.hexString(IJBle.cmd("B4", pwdB.substring(0, 2), pwdB.substring(2, 4), pwdB.substring(4, 6), pwdB.substring(6, 8)))));
        assertFalse(sim(MAC_A).isConnected());
        until(() -> !row("B1").findViewById(R.id.btn_connect_device).isShown());

        click(dialogWith("每日打卡").findViewById(R.id.sure_view));
        until(() -> webUrl() != null);
        // The first connection of the day shows a check-in dialog whose page URL carries the
        // logged-in user's id.
        assertEquals("https://checkin.example/app/index.html#/?userId=" + userId + "&openId=userId", webUrl());
        a.onBackPressed();
        idle();

        click(row("A1").findViewById(R.id.tv_equipment_code));
        until(() -> sim(MAC_A).isConnected() && !row("A1").findViewById(R.id.btn_connect_device).isShown());
        // A second connection, with time passing, brings no second check-in dialog.
        runFor(1000);
        assertNull("check-in at most once a day", dialogWith("每日打卡"));
    }

    // ---------------------------------------------------------------- connect all (bound elsewhere), forget

    @Test
    public void connectAllWarnsBoundElsewhereThenForget() throws Exception {
        login();
        open();
        scanAndBindAll();
        restart();
        // B is bound by another phone before connect-all.
        sim(MAC_B).bindByOtherPhone();
        System.setProperty("ble.enabled", "false");
        click(v(R.id.set_all_view));
        // Bluetooth off: connect-all first asks to enable it, with the same request code as the
        // scan.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(32904, ask.requestCode);
        System.setProperty("ble.enabled", "true");
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertNotNull("resumes connecting the saved devices", dialogWith("正在连接..."));
        until(() -> dialogWith("已被其他手机绑定") != null);
        Dialog warn = dialogWith("已被其他手机绑定");
        // B is named in the warning, stays disconnected, while A connects.
        assertTrue(String.join("", texts(warn.getWindow().getDecorView())).contains("您的历史连接设备: B1 已被其他手机绑定"));
        assertTrue(sim(MAC_A).isConnected());
        assertFalse(sim(MAC_B).isConnected());
        click(warn.findViewById(R.id.sure_view));

        // A connected row hides its delete button, so only B can be deleted.
        assertFalse("no delete on a connected row", row("A1").findViewById(R.id.delete_device).isShown());
        click(row("B1").findViewById(R.id.delete_device));
        // Cancelling the confirmation keeps B's row.
        click(dialogWith("确定删除该设备记录？").findViewById(R.id.cancel_view));
        assertNotNull(row("B1"));
        click(row("B1").findViewById(R.id.delete_device));
        click(dialogWith("确定删除该设备记录？").findViewById(R.id.tv_delete));
        until(() -> row("B1") == null);
        // Deleting B leaves A connected and clears B's stored name.
        assertEquals(1, IJBle.getConnectedList().size());
        assertEquals("", IJBle.getDeviceShowName(MAC_B));

        // Deleting all history returns to the start panel and clears A's password.
        click(v(R.id.delete_all_history));
        click(dialogWith("确定删除该设备记录？").findViewById(R.id.tv_delete));
        until(() -> shown(R.id.ly_start_ijoou));
        assertTrue(IJBle.getConnectedList().isEmpty());
        assertEquals("", IJBle.getDevicePassword(MAC_A));
        // The default 0L tells a removed value apart from a kept one: 1 shows device_type_A
        // survives delete-all.
        assertEquals(1L, (long) Hawk.get("device_type_A", 0L));
    }

    // ---------------------------------------------------------------- search new

    @Test
    public void searchNewWhileSavedListed() throws Exception {
        // B out of range during the first bind, so only A is saved.
        sim(MAC_B).inRange = false;
        login();
        open();
        scanAndBindAll();
        restart();
        sim(MAC_A).inRange = false;
        v(R.id.search_new_device).performClick();
        assertNotNull(dialogWith("正在查找新设备"));
        // With no device in range, searching new shows a not-found dialog and the saved list
        // stays.
        until(() -> dialogWith("没有找到新设备，请确认设备已开机") != null);
        assertTrue(shown(R.id.history_tip_view));
        click(dialogWith("没有找到新设备").findViewById(R.id.sure_view));

        sim(MAC_A).inRange = true;
        sim(MAC_B).inRange = true;
        click(v(R.id.search_new_device));
        until(() -> shown(R.id.bind_wrap_layout) && row("B1") != null);
        // The new device B is preselected; the saved A shows no checkbox yet is connected and
        // bound.
        assertTrue(((CheckBox) row("B1").findViewById(R.id.check_box)).isChecked());
        assertFalse("saved device needs no binding", row("A1").findViewById(R.id.check_box).isShown());
        assertTrue(sim(MAC_A).isConnected() && sim(MAC_A).isBound());
    }

    // ---------------------------------------------------------------- live status and alerts

    @Test
    public void liveStatusAndSpokenAlerts() throws Exception {
        // B out of range so only A is bound and watched.
        sim(MAC_B).inRange = false;
        login();
        open();
        scanAndBindAll();
        // A's starting status shows 45 and 30, with the low-temperature background.
        until(() -> "45".equals(rowText("A1", R.id.tv_temperature)) && "30".equals(rowText("A1", R.id.tv_time)));
        assertEquals(R.drawable.icon_bt_bg_low, bg(row("A1")));
        // Each simulated minute lowers the shown time by one.
        sim(MAC_A).tickMinute();
        until(() -> "29".equals(rowText("A1", R.id.tv_time)));
        sim(MAC_A).setBattery(50);
        // Battery level 50 shows as progress 60, so the bar does not show the raw level.
        until(() -> ((ProgressBar) row("A1").findViewById(R.id.battery)).getProgress() == 60);

        sim(MAC_A).setBattery(5);
        String low = "A1设备电量不足，请及时充电";
        // A low battery is both spoken and posted as one notification.
        assertTrue(waitUntil(() -> spoken(low) && notifications().size() == 1));
        assertEquals("设备电量不足", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        sim(MAC_A).setBattery(4);
        runFor(1000);
        // A further drop to 4 posts no second notification.
        assertEquals("low battery told once", 1, notifications().size());

        // Pressing the device button stops it: the row shows not working, takes the time-out
        // background and the stop is spoken.
        sim(MAC_A).pressButton();
        until(() -> "未工作".equals(rowText("A1", R.id.tv_time)));
        assertEquals(R.drawable.icon_bt_bg_time_out, bg(row("A1")));
        assertTrue(waitUntil(() -> spoken("A1设备已停止工作")));

        // A lost link is spoken and the row goes back to the saved list, keeping its data.
        sim(MAC_A).dropLink();
        assertTrue(waitUntil(() -> spoken("A1设备蓝牙已断开")));
        until(() -> shown(R.id.history_tip_view) && "连接全部".equals(text(R.id.set_all_view)));
        assertEquals("the saved entry keeps its data", "A1", IJBle.getConnectedList().get(0).showName);
    }

    // ---------------------------------------------------------------- temperature, time, switch off

    @Test
    public void setTemperatureAndTimeThenSwitchOff() throws Exception {
        login();
        open();
        scanAndBindAll();
        click(row("A1").findViewById(R.id.tv_equipment_code));
        View s = setScreen();
        assertEquals("A1", ((TextView) s.findViewById(R.id.selector_device_tip_view)).getText().toString());
        ((SeekBar) s.findViewById(R.id.temperatureSeekBar)).setProgress(53);
        ((SeekBar) s.findViewById(R.id.timeSeekBar)).setProgress(16);
        // Temperature progress 53 shows 50 and time progress 16 shows 10.
        assertEquals("50", ((TextView) s.findViewById(R.id.tv_temperature)).getText().toString());
        assertEquals("10", ((TextView) s.findViewById(R.id.tv_time)).getText().toString());
        click(s.findViewById(R.id.finish_view));
        assertNull("no warning at 50 °C", dialogWith("温度提醒"));
        // At 50 no warning appears; A receives time 10 and raw temperature 62, while B keeps 30
        // and 55.
        until(() -> frag(SetAllFragment.class) == null && sim(MAC_A).time == 10 && sim(MAC_A).rawTemp == 62);
        assertEquals(30, sim(MAC_B).time);
        assertEquals(55, sim(MAC_B).rawTemp);
        until(() -> "50".equals(rowText("A1", R.id.tv_temperature)) && "10".equals(rowText("A1", R.id.tv_time)));
        assertEquals(R.drawable.icon_bt_bg_middle, bg(row("A1")));

        click(v(R.id.set_all_view));
        s = setScreen();
        // With connect-all every connected name is listed, each followed by the separator.
        assertEquals("A1、B1、", ((TextView) s.findViewById(R.id.selector_device_tip_view)).getText().toString());
        ((SeekBar) s.findViewById(R.id.temperatureSeekBar)).setProgress(80);
        click(s.findViewById(R.id.finish_view));
        dialogWith("温度提醒").cancel(); // backs out and picks 60 °C instead of 55
        ((SeekBar) s.findViewById(R.id.temperatureSeekBar)).setProgress(100);
        // Counted before the confirmation so any write before OK would show as extra entries.
        int sent = sim(MAC_A).received.size();
        click(s.findViewById(R.id.finish_view));
        assertNotNull(dialogWith("温度提醒"));
        assertTrue(waitUntil(() -> spoken("当前温度较高，请注意防止烫伤")));
        assertEquals("nothing written before the confirmation", sent, sim(MAC_A).received.size());
        click(dialogWith("温度提醒").findViewById(R.id.ok_view));
        // After OK both devices receive raw temperature 75, shown as 60 with the high-temperature
        // background.
        until(() -> frag(SetAllFragment.class) == null && sim(MAC_A).rawTemp == 75 && sim(MAC_B).rawTemp == 75);
        until(() -> "60".equals(rowText("B1", R.id.tv_temperature)));
        assertEquals(R.drawable.icon_bt_bg_high, bg(row("B1")));

        click(row("A1").findViewById(R.id.tv_equipment_code));
        // Cancel on a single device's screen switches it off and disconnects it, and this user
        // disconnect is not announced.
        click(setScreen().findViewById(R.id.cancel_view));
        until(() -> !sim(MAC_A).isConnected() && row("A1").findViewById(R.id.btn_connect_device).isShown());
        assertFalse(sim(MAC_A).on);
        assertTrue(sim(MAC_B).isConnected());
        assertFalse("a user disconnect is not announced", CloudTTS.getInstance().isNotified("TTS_BLE_DISCONNECT", "A1"));

        click(v(R.id.set_all_view));
        // Cancel from connect-all disconnects the remaining B too.
        click(setScreen().findViewById(R.id.cancel_view));
        until(() -> !sim(MAC_B).isConnected() && row("B1").findViewById(R.id.btn_connect_device).isShown());
    }

    // ---------------------------------------------------------------- firmware upgrade

    @Test
    public void firmwareUpgradeFromSettings() throws Exception {
        login();
        open();
        click(v(R.id.nav_me));
        clickText("设置");
        // The upgrade row appears only once a bound device needs upgrading.
        assertNull("no upgrade row without an outdated device", findText(root(a), "设备升级"));
        a.onBackPressed();
        idle();
        click(v(R.id.nav_ble));
        scanAndBindAll();
        click(v(R.id.nav_me));
        clickText("设置");
        clickText("设备升级");
        assertNotNull(findText(root(a), "升级"));
        a.onBackPressed();
        idle();
        // An error broadcast after the upgrade screen is closed must not show an error dialog.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR));
        idle();
        assertNull("a closed upgrade screen hears nothing", dialogWith("升级出错"));
        clickText("设备升级");

        upgrade("A1", MAC_A);
        // Upgrading A runs to 100%, shows success and leaves the device reconnected with version
        // 190201.
        until(() -> "100%".equals(textIn(dialogWith("正在升级…"), R.id.update_percent)));
        until(() -> dialogWith("升级成功") != null);
        assertNotNull(dialogWith("快去体验一下新版本吧!"));
        assertEquals(190201, sim(MAC_A).versionNumber());
        until(() -> sim(MAC_A).isConnected());
        click(dialogWith("升级成功").findViewById(R.id.sure_view));
        // After success A is no longer listed for upgrade.
        assertNull(findText(root(a), "A1"));

        // The OTA file is truncated to empty, so B's upgrade fails and B keeps version 190102.
        new FileOutputStream(CheckDeviceUtil.getInstance().getBleOtaFileName()).close();
        upgrade("B1", MAC_B);
        until(() -> dialogWith("升级出错，请稍后重试！") != null);
        assertEquals(190102, sim(MAC_B).versionNumber());
    }

    private void upgrade(String name, String mac) {
        View row = findText(root(a), name);
        // Climbs from the name's text view to the row that sits directly in the RecyclerView.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        click(row.findViewById(R.id.btn_connect_device));
        assertNotNull(dialogWith("正在升级…"));
        Context app = a.getApplication();
        // Robolectric records started services without running them, so the test waits for the
        // start intent and runs DfuService itself.
        until(() -> shadowOf((android.app.Application) app).peekNextStartedService() != null);
        Intent service = shadowOf((android.app.Application) app).getNextStartedService();
        // The DFU target address must be the simulated device's own dfuMac.
        assertEquals(sim(mac).dfuMac(), service.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_DEVICE_ADDRESS"));
        Robolectric.buildService(DfuService.class, service).create().startCommand(0, 1);
    }

    // ---------------------------------------------------------------- helpers

    /** As a new app process: IJBle and the notification helper are built again from saved state. */
    static void newProcess() throws Exception {
        // IJBle's private constructor builds a new instance that replaces the one held in its
        // Holder class.
        Constructor<IJBle> c = IJBle.class.getDeclaredConstructor();
        c.setAccessible(true);
        Field f = Class.forName(IJBle.class.getName() + "$Holder").getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, c.newInstance());
        // The BleNotification singleton field is nulled along with IJBle.
        Field n = BleNotification.class.getDeclaredField("instance");
        n.setAccessible(true);
        n.set(null, null);
    }

    void open() {
        // Storage is freed before each launch; setup then creates, starts and resumes the
        // activity.
        freeStorage();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        idle();
        click(v(R.id.nav_ble));
    }

    /** The user leaves the app (its devices are switched off and let go) and starts it again. */
    void restart() throws Exception {
        controller.pause().stop().destroy();
        controller = null;
        // Waits until every simulated device is free before building the new process state.
        until(() -> SimDevice.all().stream().noneMatch(SimDevice::isConnected));
        newProcess();
        open();
    }

    /** Registers and logs in a new user through the stand-in server; returns the user id. */
    static String login() throws Exception {
        // Phone numbers are 139 followed by eight digits; for example phone 1234567 gives
        // 13901234567.
        String mobile = "139" + String.format("%08d", phone++ % 100_000_000);
        // The blocking calls wait for each response, and register uses the code the server last
        // issued for this number.
        IJHttp.get().sendCode(Http.getJsonBody(Http.mapJson("codeUsedType:1", "mobile:" + mobile))).toBlocking().first().string();
        String pw = RUtils.md5("secret1");
        IJHttp.get().register(Http.getJsonBody(Http.mapJson("userType:1", "registerType:1", "mobile:" + mobile,
                "password:" + pw, "verifyCode:" + StubServer.lastCode(mobile)))).toBlocking().first().string();
        String json = IJHttp.get().login(Http.getJsonBody(Http.mapJson("userType:1", "loginType:1", "mobile:" + mobile,
                "password:" + pw))).toBlocking().first().string();
        UserModel user = Json.from(json, UserModel.class);
        LoginHelper.INSTANCE.setUserModel(user);
        assertTrue(LoginHelper.INSTANCE.isLogin());
        return user.getResult().getUserId();
    }

    void scan() {
        click(v(R.id.btn_start));
        // Ends on the bind panel, or on the set panel once the history tip is gone (&& binds
        // before ||).
        until(() -> shown(R.id.bind_wrap_layout) || shown(R.id.set_wrap_layout) && !shown(R.id.history_tip_view));
    }

    void scanAndBindAll() {
        scan();
        click(v(R.id.bind_button));
        until(() -> dialogWith("绑定成功") != null);
        click(dialogWith("绑定成功").findViewById(R.id.sure_view));
        until(() -> shown(R.id.set_wrap_layout));
    }

    /** Runs fake time (with a little real time for the Rx io threads) until the condition holds. */
    void until(BooleanSupplier condition) {
        // A 20-second real-time limit; on failure the message lists screen texts, the texts of
        // shown dialogs and each device's link state and received commands.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder dialogs = new StringBuilder();
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    dialogs.append(d.isShowing() ? texts(d.getWindow().getDecorView()) : "");
                }
                for (SimDevice d : SimDevice.all()) {
                    dialogs.append(" ").append(d.mac).append(d.isConnected() ? " linked " : " free ").append(d.received);
                }
                fail("timed out; screen " + texts(root(a)) + " dialogs " + dialogs);
            }
            step();
        }
    }

    static void runFor(long fakeMillis) {
        for (long t = 0; t < fakeMillis; t += 50) {
            step();
        }
    }

    static void step() {
        // 50 ms of looper time, then a 4 ms real sleep so background threads can post their
        // results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        try {
            Thread.sleep(4);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static SimDevice sim(String mac) {
        return SimDevice.get(mac);
    }

    View v(int id) {
        return a.findViewById(id);
    }

    boolean shown(int id) {
        View view = bleView().findViewById(id);
        return view != null && view.isShown();
    }

    String text(int id) {
        return ((TextView) bleView().findViewById(id)).getText().toString();
    }

    View bleView() {
        return frag(BleFragment.class).getView();
    }

    /** The device list row whose name is shown, or null. */
    View row(String name) {
        RecyclerView list = bleView().findViewById(R.id.ble_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Hidden rows are skipped; contentEquals compares the shown text without converting it
            // to a String.
            if (child.isShown() && name.contentEquals(((TextView) child.findViewById(R.id.tv_equipment_code)).getText())) {
                return child;
            }
        }
        return null;
    }

    String rowText(String name, int id) {
        View row = row(name);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    static int bg(View row) {
        // The resource id the name's background was created from tells the temperature band.
        return shadowOf(row.findViewById(R.id.tv_equipment_code).getBackground()).getCreatedFromResId();
    }

    View setScreen() {
        // Waits until the fragment is added and its view created.
        until(() -> frag(SetAllFragment.class) != null && frag(SetAllFragment.class).getView() != null);
        return frag(SetAllFragment.class).getView();
    }

    <T extends Fragment> T frag(Class<T> type) {
        return find(a.getSupportFragmentManager(), type);
    }

    /**
     * Depth-first through child fragment managers; returns the first added fragment of the type.
     */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T inner = find(f.getChildFragmentManager(), type);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** The newest shown dialog with a text containing the given text, or null. */
    static Dialog dialogWith(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searched from the newest dialog, so the latest match wins.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains(text))) {
                return d;
            }
        }
        return null;
    }

    static String textIn(Dialog d, int id) {
        return d == null ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    void clickText(String text) {
        View view = findText(root(a), text);
        // Not found on screen: scrolls every list to its end, waits 300 ms and looks once more.
        if (view == null) {
            scrollDown(root(a));
            runFor(300);
            view = findText(root(a), text);
        }
        assertNotNull(text, view);
        // Climbs to the nearest ancestor with a click listener, since the text view itself may not
        // handle taps.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        click(view);
        runFor(300);
    }

    static void scrollDown(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            RecyclerView list = (RecyclerView) view;
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                scrollDown(g.getChildAt(i));
            }
        }
    }

    String webUrl() {
        WebView web = findWeb(root(a));
        return web == null ? null : web.getUrl();
    }

    static WebView findWeb(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = findWeb(g.getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) a.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** Whether the audio the TTS stand-in made for exactly this text was played. */
    boolean spoken(String text) {
        try {
            // The MD5 of the UTF-8 text, printed in hex by BigInteger, names the audio file the
            // TTS server makes for that text.
            String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16);
            return played.contains(DataSource.toDataSource("https://moxa-app.example:8080/tts/" + md5 + ".wav"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
