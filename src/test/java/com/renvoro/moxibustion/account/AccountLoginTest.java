package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.fragment.CodeLoginFragment;
import com.renvoro.moxibustion.fragment.ForgetPWFragment;
import com.renvoro.moxibustion.fragment.LoginFragment;
import com.renvoro.moxibustion.fragment.RegStep1Fragment;
import com.renvoro.moxibustion.fragment.RegStep2Fragment;
import com.renvoro.moxibustion.fragment.UserInfoFragment;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.MainFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 11–17: log in (password, SMS code, WeChat), register and its profile guide, reset a password, the login gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        startServer();
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048"); // the seeded newer version: no update dialog over these screens
        LoginHelper.INSTANCE.getListener().clear(); // pages of earlier tests' activities
        LoginHelper.INSTANCE.setUserModel(null);
    }

    @After
    public void tearDown() {
        System.clearProperty("um.wechat.auth");
        System.clearProperty("um.wechat.unionid");
    }

    /** Starts the app, opens the Me tab and taps the header while logged out: the login gate. */
    private Dialog openGate() {
        activity = launch();
        root = root(activity);
        click(root.findViewById(R.id.nav_me));
        tap(root, "登录/注册");
        Dialog gate = ShadowDialog.getLatestDialog();
        assertTrue(gate.isShowing());
        assertNotNull(findText(gate.getWindow().getDecorView(), "登录后才能使用该功能"));
        return gate;
    }

    private View page() {
        return top(activity).getView();
    }

    private boolean isMainAgain() {
        return top(activity) instanceof MainFragment;
    }

    @Test
    public void registerWithSmsCodeThenProfileGuide() {
        click(openGate().findViewById(R.id.register_button));
        assertTrue(top(activity) instanceof LoginFragment);
        View page = page();
        String phone = newPhone();

        // Asking for a code with no or a malformed number: the field is flagged, no code is made.
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.register_phone_edit));
        type(page, R.id.register_phone_edit, "1390000");
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.register_phone_edit));
        type(page, R.id.register_phone_edit, phone);
        click(page.findViewById(R.id.verify_button));
        TextView verify = page.findViewById(R.id.verify_button);
        assertEquals("60s", verify.getText().toString());
        assertFalse(verify.isEnabled());
        assertTrue(waitUntil(() -> StubServer.lastCode(phone) != null));

        type(page, R.id.code_edit, StubServer.lastCode(phone));
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.register_pw_edit)); // empty password
        type(page, R.id.register_pw_edit, "pw1234");
        click(page.findViewById(R.id.finish_button));
        assertEquals("请勾选服务协议", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginHelper.INSTANCE.isLogin());

        ((CheckBox) page.findViewById(R.id.service_agreement_box)).setChecked(true);
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> top(activity) instanceof RegStep1Fragment));
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertEquals(phone, LoginHelper.INSTANCE.getUserModel().getResult().getMobile());
        assertTrue(Hawk.get("user_model_json", "").contains(phone));
        assertTrue(serverAcceptsPassword(phone, "pw1234"));
    }

    /** A registered user at the point where the register page hands over to the guide (job 12's last step). */
    private UserModel openGuide() {
        UserModel user = loginFreshUser();
        activity = launch();
        root = root(activity);
        click(root.findViewById(R.id.nav_me));
        LoginFragment.Companion.start(activity.getSupportFragmentManager(), false);
        idle();
        ((LoginFragment) top(activity)).onRegisterEnd(user.getResult().getMobile(), PASSWORD);
        assertTrue(waitUntil(() -> top(activity) instanceof RegStep1Fragment));
        return user;
    }

    @Test
    public void profileGuideSavesIdentityAndInterests() {
        openGuide();
        String token = LoginHelper.INSTANCE.getUserModel().getResult().getToken();
        tap(page(), "上班族");
        tap(page(), "经常熬夜");
        click(page().findViewById(R.id.next_button));
        assertTrue(top(activity) instanceof RegStep2Fragment);
        tap(page(), "艾灸养生");
        click(page().findViewById(R.id.finish_button));
        assertTrue(waitUntil(this::isMainAgain));
        assertTrue(waitUntil(() -> "艾灸养生".equals(LoginHelper.INSTANCE.getUserModel().getResult().getHobby())));
        UserModel.ResultBean saved = LoginHelper.INSTANCE.getUserModel().getResult();
        assertEquals("上班族;经常熬夜", saved.getIdentity());
        assertEquals(token, saved.getToken()); // refreshed from the server, token kept
        assertTrue(Hawk.get("user_model_json", "").contains("经常熬夜"));
        assertEquals("上班族;经常熬夜", serverUser().getIdentity());
    }

    @Test
    public void skippingTheProfileGuideSendsNothing() {
        openGuide();
        tap(page(), "学生");
        click(page().findViewById(R.id.next_button));
        tap(page(), "艾灸养生");
        tap(root, "跳过");
        assertTrue(isMainAgain());
        idleFor(500);
        assertEquals("", serverUser().getIdentity());
        assertEquals("", serverUser().getHobby());
    }

    @Test
    public void logInWithPasswordThroughTheGate() {
        String phone = registerPhoneUser(newPhone()).getResult().getMobile();
        Hawk.put("lastLoginUser", phone);
        click(openGate().findViewById(R.id.phone_login_button));
        idle();
        View page = page();
        assertEquals(phone, ((TextView) page.findViewById(R.id.login_phone_edit)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.login_pw_edit)); // empty password: nothing sent
        type(page, R.id.login_pw_edit, "wrong-pw");
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(top(activity) instanceof LoginFragment);

        type(page, R.id.login_pw_edit, PASSWORD);
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(this::isMainAgain));
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertTrue(Hawk.get("user_model_json", "").contains(phone));
        assertTrue(Hawk.get("last_login_time", 0L) > 0);
        assertEquals(phone, Hawk.get("lastLoginUser", ""));
        // The Me header heard the login; the gated action itself did not run (tap again to open it).
        assertNotNull(findText(root, phone));
        tap(root, phone);
        assertTrue(top(activity) instanceof UserInfoFragment);
    }

    @Test
    public void logInWithSmsCode() {
        String phone = registerPhoneUser(newPhone()).getResult().getMobile();
        click(openGate().findViewById(R.id.phone_login_button));
        idle();
        click(page().findViewById(R.id.code_login_view));
        assertTrue(top(activity) instanceof CodeLoginFragment);
        assertNotNull(findText(root, "短信验证登录"));
        View page = page();

        type(page, R.id.login_phone_edit, "13900");
        click(page.findViewById(R.id.verify_button));
        assertEquals("格式不对", ShadowToast.getTextOfLatestToast());
        type(page, R.id.login_phone_edit, phone);
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // no code yet: nothing sent
        click(page.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> StubServer.lastCode(phone) != null));
        type(page, R.id.code_edit, StubServer.lastCode(phone));
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(this::isMainAgain));
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertEquals(phone, Hawk.get("lastLoginUser", ""));
        assertNotNull(findText(root, phone));
    }

    @Test
    public void codeLoginPageLeadsToRegister() {
        activity = launch();
        root = root(activity);
        com.renvoro.moxibustion.base.FHelper.INSTANCE.build(activity.getSupportFragmentManager())
                .showFragment(CodeLoginFragment.class).doIt();
        idle();
        tap(root, "注册");
        assertTrue(top(activity) instanceof LoginFragment);
        assertEquals(0, ((com.angcyo.uiview.less.widget.group.RTabLayout) page().findViewById(R.id.tab_layout)).getCurrentItem());
    }

    @Test
    public void wechatLoginFromTheGateAndFromTheLoginPage() {
        System.setProperty("um.wechat.unionid", "wx-union-" + newPhone());
        click(openGate().findViewById(R.id.login_button_layout));
        assertTrue(waitUntil(() -> LoginHelper.INSTANCE.isLogin()));
        UserModel.ResultBean user = LoginHelper.INSTANCE.getUserModel().getResult();
        assertTrue(user.isWxUser());
        assertTrue(Hawk.get("user_model_json", "").contains(user.getUnionId()));
        assertNotNull(findText(root, "微信用户"));

        // Same WeChat account from the login page: the same user, and the page closes.
        LoginHelper.INSTANCE.setUserModel(null);
        LoginFragment.Companion.start(activity.getSupportFragmentManager(), true);
        idle();
        click(page().findViewById(R.id.weixin_button));
        assertTrue(waitUntil(this::isMainAgain));
        assertEquals(user.getUserId(), LoginHelper.INSTANCE.getUserModel().getResult().getUserId());
    }

    @Test
    public void cancelledWechatAuthOnlyClosesTheLoading() {
        System.setProperty("um.wechat.auth", "cancel");
        Dialog gate = openGate();
        click(gate.findViewById(R.id.login_button_layout));
        idleFor(200);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotSame(gate, loading);
        assertFalse(loading.isShowing());
        assertFalse(LoginHelper.INSTANCE.isLogin());
    }

    @Test
    public void resetForgottenPassword() {
        String phone = registerPhoneUser(newPhone()).getResult().getMobile();
        click(openGate().findViewById(R.id.phone_login_button));
        idle();
        click(page().findViewById(R.id.forget_view));
        assertTrue(top(activity) instanceof ForgetPWFragment);
        assertNotNull(findText(root, "找回密码"));
        View page = page();

        type(page, R.id.phone_edit, "123");
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.phone_edit));
        assertNull(StubServer.lastCode("123"));
        type(page, R.id.phone_edit, phone);
        click(page.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> StubServer.lastCode(phone) != null));
        type(page, R.id.code_edit, StubServer.lastCode(phone));
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.pw_edit)); // empty new password: nothing sent
        type(page, R.id.pw_edit, "newpass9");
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> top(activity) instanceof LoginFragment));
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(serverAcceptsPassword(phone, "newpass9"));
        assertFalse(serverAcceptsPassword(phone, PASSWORD));
    }

    @Test
    public void closingTheGateRunsNothing() {
        Dialog gate = openGate();
        click(gate.findViewById(R.id.image_close_view));
        assertFalse(gate.isShowing());
        assertTrue(isMainAgain());
        assertFalse(LoginHelper.INSTANCE.isLogin());
    }
}
