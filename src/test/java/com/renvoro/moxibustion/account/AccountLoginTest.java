/*
 * Drives the account screens end to end under Robolectric against StubServer. Each test launches
 * MainActivity, opens the Me tab and works the login gate dialog, the password, SMS-code and
 * WeChat logins, registering with its profile guide, and password reset by tapping texts and
 * views. The current page is read through top(activity), and replies from the server are awaited
 * with waitUntil, which runs the main looper while background calls finish. Outcomes are checked
 * in three places: LoginHelper's in-memory user, what Hawk stores, and what the server reports.
 */
package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.angcyo.uiview.less.widget.group.RTabLayout;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.base.FHelper;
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

/** Log in (password, SMS code, WeChat), register and its profile guide, reset a password, the login gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    /**
     * Set only by start(), so a test must reach start or openGate before using them.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        prepare();
    }

    /**
     * System properties outlive a test within the JVM, so the two WeChat ones set by some tests
     * are cleared here for the next.
     */
    @After
    public void tearDown() {
        System.clearProperty("um.wechat.auth");
        System.clearProperty("um.wechat.unionid");
    }

    /**
     * launch frees storage, runs the activity to resumed and drains the main looper; the click on
     * nav_me idles again, so the Me tab is showing on return.
     */
    private void start() {
        activity = launch();
        root = root(activity);
        click(root.findViewById(R.id.nav_me));
    }

    /** Me tab, header tapped while logged out: the login gate. */
    private Dialog openGate() {
        start();
        tap(root, "登录/注册");
        // Right after this check the latest dialog is the gate itself, which callers click buttons
        // on.
        assertTrue(dialogShows("登录后才能使用该功能"));
        return ShadowDialog.getLatestDialog();
    }

    private View page() {
        return Accounts.page(activity);
    }

    /**
     * Checked once, with no waiting; callers wrap it in waitUntil when the page change depends on
     * a server reply.
     */
    private boolean on(Class<?> page) {
        return page.isInstance(top(activity));
    }

    /**
     * Both must hold at the same poll: MainFragment on top and the text found under root, for up
     * to 15 seconds.
     */
    private boolean headerShows(String text) {
        return waitUntil(() -> on(MainFragment.class) && seek(root, text) != null);
    }

    @Test
    public void registerWithSmsCode() {
        // The gate's register button opens LoginFragment, which also holds the register form used
        // below.
        click(openGate().findViewById(R.id.register_button));
        assertTrue(on(LoginFragment.class));
        View page = page();
        String phone = newPhone();

        // A code asked for with no or a malformed number: the field is flagged, no code is made.
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.register_phone_edit));
        type(page, R.id.register_phone_edit, "12345678901");
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.register_phone_edit));
        assertNull(StubServer.lastCode("12345678901"));
        // The phone is typed before askCode, since the checks above show a missing or malformed
        // number gets no code.
        type(page, R.id.register_phone_edit, phone);
        TextView verify = page.findViewById(R.id.verify_button);
        type(page, R.id.code_edit, askCode(verify, phone));
        assertTrue(verify.getText().toString().matches("\\d+s")); // counting down
        assertFalse(verify.isEnabled());
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.register_pw_edit)); // empty password
        type(page, R.id.register_pw_edit, "pw1234");
        click(page.findViewById(R.id.finish_button));
        // Phone, code and password are all valid here, so the unticked agreement box is what
        // refuses the submit, and the user stays logged out.
        assertEquals("请勾选服务协议", ShadowToast.getTextOfLatestToast());
        assertFalse(LoginHelper.INSTANCE.isLogin());

        click(page.findViewById(R.id.service_agreement_box));
        click(page.findViewById(R.id.finish_button));
        // The page changes only after the server answers, hence the wait.
        assertTrue(waitUntil(() -> on(RegStep1Fragment.class))); // the profile guide
        assertTrue(LoginHelper.INSTANCE.isLogin());
        // The stored user JSON, the server's password check and lastLoginUser are three separate
        // traces of the same registration.
        assertTrue(Hawk.get("user_model_json", "").contains(phone));
        assertTrue(serverAcceptsPassword(phone, "pw1234"));
        assertEquals("the next login starts from it", phone, Hawk.get("lastLoginUser", ""));
    }

    /** Where the register page hands over to the guide (the last step of registering), for a fresh user. */
    private void openGuide() {
        // The user is created and logged in before launch, so the guide can be reached without the
        // register form.
        UserModel user = loginFreshUser();
        start();
        // Opens LoginFragment directly, then calls its onRegisterEnd with the user's mobile and
        // PASSWORD as the register form would after success.
        LoginFragment.Companion.start(activity.getSupportFragmentManager(), false);
        idle();
        ((LoginFragment) top(activity)).onRegisterEnd(user.getResult().getMobile(), PASSWORD);
        assertTrue(waitUntil(() -> on(RegStep1Fragment.class)));
    }

    @Test
    public void profileGuideSavesIdentityAndInterests() {
        openGuide();
        // Captured before the guide so the check below shows the refreshed user kept the same
        // token.
        String token = LoginHelper.INSTANCE.getUserModel().getResult().getToken();
        tap(page(), "上班族");
        tap(page(), "经常熬夜");
        click(page().findViewById(R.id.next_button));
        assertTrue(on(RegStep2Fragment.class));
        tap(page(), "艾灸养生");
        click(page().findViewById(R.id.finish_button));
        // MainFragment can be on top before the refresh lands, so the hobby reaching LoginHelper
        // is what marks the save as finished.
        assertTrue(waitUntil(() -> on(MainFragment.class)
                && "艾灸养生".equals(LoginHelper.INSTANCE.getUserModel().getResult().getHobby())));
        UserModel.ResultBean user = LoginHelper.INSTANCE.getUserModel().getResult();
        // Two identity tags come back joined by ';' into one string.
        assertEquals("上班族;经常熬夜", user.getIdentity()); // refreshed from the server
        assertEquals(token, user.getToken());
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
        assertTrue(on(MainFragment.class));
        // Half a second of looper time lets any posted work run before checking that the server
        // kept both fields empty.
        idleFor(500);
        assertEquals("", serverUser().getIdentity());
        assertEquals("", serverUser().getHobby());
    }

    @Test
    public void logInWithPasswordThroughTheGate() {
        // The account exists before launch, and writing lastLoginUser makes the login page prefill
        // that phone, as checked below.
        String phone = registerPhoneUser(newPhone()).getResult().getMobile();
        Hawk.put("lastLoginUser", phone);
        click(openGate().findViewById(R.id.phone_login_button));
        View page = page();
        assertEquals(phone, ((TextView) page.findViewById(R.id.login_phone_edit)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.login_pw_edit)); // empty password: nothing sent
        type(page, R.id.login_pw_edit, "wrong-pw");
        click(page.findViewById(R.id.finish_button));
        // A wrong password is answered asynchronously with a toast, and the page stays open for
        // another try.
        assertTrue(waitUntil(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(on(LoginFragment.class));

        type(page, R.id.login_pw_edit, PASSWORD);
        click(page.findViewById(R.id.finish_button));
        // After this, the header shows the phone, which the later tap uses to find it.
        assertTrue(headerShows(phone)); // page closed, the Me header heard the login
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertTrue(Hawk.get("user_model_json", "").contains(phone));
        assertTrue(Hawk.get("last_login_time", 0L) > 0);
        assertEquals(phone, Hawk.get("lastLoginUser", ""));
        // The gated action did not run by itself: a second tap does it.
        tap(root, phone);
        assertTrue(on(UserInfoFragment.class));
    }

    @Test
    public void logInWithSmsCode() {
        String phone = registerPhoneUser(newPhone()).getResult().getMobile();
        click(openGate().findViewById(R.id.phone_login_button));
        // The code-login link swaps the page for CodeLoginFragment.
        click(page().findViewById(R.id.code_login_view));
        assertTrue(on(CodeLoginFragment.class));
        assertNotNull(findText(root, "短信验证登录"));
        View page = page();

        // A five-digit number is refused with a toast here, where the register page flags the
        // field instead.
        type(page, R.id.login_phone_edit, "13900");
        click(page.findViewById(R.id.verify_button));
        assertEquals("格式不对", ShadowToast.getTextOfLatestToast());
        type(page, R.id.login_phone_edit, phone);
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // no code yet: nothing sent
        type(page, R.id.code_edit, askCode(page.findViewById(R.id.verify_button), phone));
        click(page.findViewById(R.id.finish_button));
        assertTrue(headerShows(phone));
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertEquals(phone, Hawk.get("lastLoginUser", ""));
    }

    @Test
    public void codeLoginPageLeadsToRegister() {
        start();
        // Shown directly through FHelper, not through the gate, so its register link is tested on
        // its own.
        FHelper.INSTANCE.build(activity.getSupportFragmentManager()).showFragment(CodeLoginFragment.class).doIt();
        idle();
        tap(root, "注册");
        assertTrue(on(LoginFragment.class));
        // Tab 0 is where the link must land, so it opens registering rather than password login.
        assertEquals(0, ((RTabLayout) page().findViewById(R.id.tab_layout)).getCurrentItem());
    }

    @Test
    public void wechatLoginFromTheGateAndFromTheLoginPage() {
        // The unionid property gets a new value from newPhone before the gate opens, so the WeChat
        // login below uses an account no earlier test has used.
        System.setProperty("um.wechat.unionid", "wx-union-" + newPhone());
        click(openGate().findViewById(R.id.login_button_layout));
        assertTrue(headerShows("微信用户"));
        UserModel.ResultBean user = LoginHelper.INSTANCE.getUserModel().getResult();
        assertTrue(user.isWxUser());
        assertTrue(Hawk.get("user_model_json", "").contains(user.getUnionId()));

        // The same WeChat account from the login page: the same user, and the page closes.
        LoginHelper.INSTANCE.setUserModel(null);
        // With the in-memory user cleared, the login page is opened with true this time; the same
        // unionid must give back the same userId.
        LoginFragment.Companion.start(activity.getSupportFragmentManager(), true);
        idle();
        click(page().findViewById(R.id.weixin_button));
        assertTrue(waitUntil(() -> on(MainFragment.class)));
        assertEquals(user.getUserId(), LoginHelper.INSTANCE.getUserModel().getResult().getUserId());
    }

    @Test
    public void cancelledWechatAuthOnlyClosesTheLoading() {
        System.setProperty("um.wechat.auth", "cancel");
        Dialog gate = openGate();
        click(gate.findViewById(R.id.login_button_layout));
        // 200 ms of looper time lets the cancelled auth come back; the latest dialog is then the
        // loading one, not the gate.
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
        click(page().findViewById(R.id.forget_view));
        assertTrue(on(ForgetPWFragment.class));
        assertNotNull(findText(root, "找回密码"));
        View page = page();

        type(page, R.id.phone_edit, "123");
        click(page.findViewById(R.id.verify_button));
        // A three-digit phone is flagged and no code is stored for it.
        assertNotNull(error(page, R.id.phone_edit));
        assertNull(StubServer.lastCode("123"));
        type(page, R.id.phone_edit, phone);
        type(page, R.id.code_edit, askCode(page.findViewById(R.id.verify_button), phone));
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.pw_edit)); // empty new password: nothing sent
        type(page, R.id.pw_edit, "newpass9");
        click(page.findViewById(R.id.finish_button));
        // Success returns to LoginFragment, and after it the server takes only the new password.
        assertTrue(waitUntil(() -> on(LoginFragment.class)));
        assertEquals("密码重置成功，请重新登录", ShadowToast.getTextOfLatestToast());
        assertTrue(serverAcceptsPassword(phone, "newpass9"));
        assertFalse(serverAcceptsPassword(phone, PASSWORD));
    }

    @Test
    public void closingTheGateRunsNothing() {
        Dialog gate = openGate();
        click(gate.findViewById(R.id.image_close_view));
        assertFalse(gate.isShowing());
        // Closing leaves MainFragment on top with no login, so no page was opened and nothing ran.
        assertTrue(on(MainFragment.class));
        assertFalse(LoginHelper.INSTANCE.isLogin());
    }
}
