package com.renvoro.moxibustion.device;

import static com.renvoro.moxibustion.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.angcyo.ble.sim.SimDevice;
import com.angcyo.http.Http;
import com.angcyo.http.Json;
import com.angcyo.uiview.less.utils.RUtils;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.TestSupport;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchDeviceTest {
    static void login(String mobile) throws Exception {
        IJHttp.get().sendCode(Http.getJsonBody(Http.mapJson("codeUsedType:1", "mobile:" + mobile))).toBlocking().first().string();
        String code = StubServer.lastCode(mobile);
        String pw = RUtils.md5("secret1");
        System.out.println("reg: " + IJHttp.get().register(Http.getJsonBody(Http.mapJson("userType:1", "registerType:1", "mobile:" + mobile, "password:" + pw, "verifyCode:" + code))).toBlocking().first().string());
        String s = IJHttp.get().login(Http.getJsonBody(Http.mapJson("userType:1", "loginType:1", "mobile:" + mobile, "password:" + pw))).toBlocking().first().string();
        System.out.println("login: " + s);
        LoginHelper.INSTANCE.setUserModel(Json.from(s, UserModel.class));
        System.out.println("isLogin " + LoginHelper.INSTANCE.isLogin());
    }

    static void run(long ms) {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(3); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void explore() throws Exception {
        System.setProperty("ble.scanMillis", "1000");
        startServer();
        StubServer.offerUpdate(false);
        skipFirstStart();
        MainActivity a = launch();
        View root = root(a);
        settle(root);
        System.out.println("T0 " + texts(root));
        click(a.findViewById(R.id.nav_ble));
        settle(root);
        System.out.println("T1 " + texts(root));
        click(a.findViewById(R.id.btn_start));
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("dlg " + (d == null ? null : texts(d.getWindow().getDecorView())));
        d.dismiss();
        login("13900000001");
        click(a.findViewById(R.id.btn_start));
        run(4000);
        System.out.println("T2 " + texts(root));
        d = ShadowDialog.getLatestDialog();
        System.out.println("dlg " + (d == null ? null : d.isShowing() + " " + texts(d.getWindow().getDecorView())));
        System.out.println("sim " + SimDevice.all().get(0).received);
    }
}
