package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.City;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.MainActivity;
import com.renvoro.moxibustion.R;
import com.renvoro.moxibustion.fragment.ModifyPWFragment;
import com.renvoro.moxibustion.fragment.RegStep1Fragment;
import com.renvoro.moxibustion.fragment.RegStep2Fragment;
import com.renvoro.moxibustion.fragment.UserInfoFragment;
import com.renvoro.moxibustion.fragment.setting.BindPhoneFragment;
import com.renvoro.moxibustion.fragment.setting.ModifyPhoneFragment;
import com.renvoro.moxibustion.fragment.setting.SettingFragment;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.UserModel;
import com.renvoro.moxibustion.main.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Jobs 18–24: settings (password, bind / change phone, log out) and the profile page (details, avatar, tags). */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {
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

    /** Starts the app (user already logged in) and opens the Me tab row with that text. */
    private void openFromMe(String row) {
        activity = launch();
        root = root(activity);
        click(root.findViewById(R.id.nav_me));
        tap(root, row);
    }

    private View page() {
        return top(activity).getView();
    }

    private AlertDialogView dialog() {
        return new AlertDialogView(ShadowDialog.getLatestDialog());
    }

    /** The latest dialog, its texts and buttons. */
    private static final class AlertDialogView {
        final Dialog dialog;

        AlertDialogView(Dialog dialog) {
            this.dialog = dialog;
        }

        boolean shows(String text) {
            return dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null;
        }

        void press(int which) {
            Accounts.press((DialogInterface) dialog, which);
        }
    }

    @Test
    public void changeLoginPassword() {
        String phone = loginFreshUser().getResult().getMobile();
        openFromMe("设置");
        tap(root, "修改登录密码");
        assertTrue(top(activity) instanceof ModifyPWFragment);
        View page = page();
        assertEquals(phone, ((TextView) page.findViewById(R.id.mobile_view)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // empty code: nothing sent
        click(page.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> StubServer.lastCode(phone) != null));
        type(page, R.id.code_edit, StubServer.lastCode(phone));
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.pw_edit));
        type(page, R.id.pw_edit, "changed8");
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> top(activity) instanceof SettingFragment));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(serverAcceptsPassword(phone, "changed8"));
    }

    @Test
    public void bindPhoneToWechatAccountConfirmingThe1010Question() {
        String taken = registerPhoneUser(newPhone()).getResult().getMobile();
        logIn(registerWechatUser("wx-" + newPhone()));
        openFromMe("设置");
        tap(root, "绑定手机");
        assertTrue(top(activity) instanceof BindPhoneFragment);
        View page = page();

        type(page, R.id.phone_edit, "1234");
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.phone_edit)); // malformed: no code asked
        assertNull(StubServer.lastCode("1234"));
        type(page, R.id.phone_edit, taken);
        click(page.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> StubServer.lastCode(taken) != null));
        type(page, R.id.code_edit, StubServer.lastCode(taken));
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> dialog().shows("手机号" + taken + "已绑定其他账号，确认后将解除原绑定并绑定到当前账号，是否继续？")));
        assertNotEquals(taken, serverUser().getMobile());

        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> top(activity) instanceof SettingFragment));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(taken, LoginHelper.INSTANCE.getUserModel().getResult().getMobile());
        assertEquals(taken, serverUser().getMobile());
    }

    @Test
    public void changeTheBoundPhone() {
        UserModel wx = logIn(registerWechatUser("wx-" + newPhone()));
        String old = newPhone();
        call(IJHttp.get().bindMobile(IJHttp.user("verifyCode:" + smsCode(old, 4), "mobile:" + old, "isConfirm:true")),
                UserModel.class);
        UserModel bound = call(IJHttp.get().getUserInfo(IJHttp.user()), UserModel.class);
        logIn(bound);
        String taken = registerPhoneUser(newPhone()).getResult().getMobile();
        openFromMe("设置");
        tap(root, "修改绑定手机");
        assertTrue(top(activity) instanceof ModifyPhoneFragment);
        View page = page();
        assertEquals(old, ((TextView) page.findViewById(R.id.mobile_view)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // empty code: nothing sent
        String earlier = StubServer.lastCode(old);
        click(page.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> !earlier.equals(StubServer.lastCode(old))));
        type(page, R.id.code_edit, StubServer.lastCode(old));
        click(page.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> top(activity) instanceof BindPhoneFragment));

        View bind = page();
        type(bind, R.id.phone_edit, taken);
        click(bind.findViewById(R.id.verify_button));
        assertTrue(waitUntil(() -> StubServer.lastCode(taken) != null));
        type(bind, R.id.code_edit, StubServer.lastCode(taken));
        click(bind.findViewById(R.id.finish_button));
        assertTrue(waitUntil(() -> dialog().shows("手机号" + taken + "已绑定其他账号，确认后将解除原绑定并绑定到当前账号，是否继续？")));
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> top(activity) instanceof SettingFragment));
        assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
        assertEquals(taken, serverUser().getMobile());
        assertEquals(wx.getResult().getUserId(), serverUser().getUserId());
    }

    @Test
    public void logOutAfterConfirming() {
        String phone = loginFreshUser().getResult().getMobile();
        openFromMe("设置");
        tap(root, "退出登录");
        assertTrue(dialog().shows("确定退出登录?"));
        dialog().press(DialogInterface.BUTTON_NEGATIVE); // a mis-tap: still logged in
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertTrue(top(activity) instanceof SettingFragment);

        tap(root, "退出登录");
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(top(activity) instanceof MainFragment);
        assertFalse(LoginHelper.INSTANCE.isLogin());
        assertEquals("", Hawk.get("user_model_json", "x"));
        assertEquals(0L, (long) Hawk.get("last_login_time", 1L));
        assertTrue(waitUntil(() -> findText(root, "登录/注册") != null)); // the Me header heard it
        assertNull(findText(root, phone));
    }

    @Test
    public void editDetailsAndSave() {
        loginFreshUser();
        openFromMe("灸友档案");
        assertTrue(top(activity) instanceof UserInfoFragment);
        assertNull(findText(root, "保存")); // nothing changed yet

        tap(page(), "昵称");
        EditText input = first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        input.setText("");
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // an empty nickname is not taken
        input.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", input.getText().toString()); // at most 10 characters
        input.setText("小艾灸友");
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(findText(page(), "小艾灸友"));
        assertNotNull(findText(root, "保存"));

        tap(page(), "性别");
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(1);
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(findText(page(), "男"));

        tap(page(), "生日");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        Accounts.press(date, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(findText(page(), "1990-05-20"));

        tap(page(), "所在城市");
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), NumberPicker.class).setValue(2);
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        String province = City.getProvinces().get(2), city = City.getCities(2).get(0);
        assertNotNull(findText(page(), province + " " + city));

        activity.onBackPressed(); // unsaved edits: asked first
        assertTrue(dialog().shows("放弃保存?"));
        dialog().press(DialogInterface.BUTTON_NEGATIVE); // 继续编辑
        assertTrue(top(activity) instanceof UserInfoFragment);

        tap(root, "保存");
        assertTrue(waitUntil(() -> top(activity) instanceof MainFragment));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小艾灸友", LoginHelper.INSTANCE.getUserModel().getResult().getNickName());
        assertTrue(Hawk.get("user_model_json", "").contains("小艾灸友"));
        assertNotNull(findText(root, "小艾灸友")); // the Me header
        UserModel.ResultBean saved = serverUser();
        assertEquals("小艾灸友", saved.getNickName());
        assertEquals("1", saved.getSex());
        assertEquals("1990-05-20", saved.getBirthday());
        assertEquals(province, saved.getProvince());
        assertEquals(city, saved.getCity());
    }

    @Test
    public void discardingEditsSendsNothing() {
        String nick = loginFreshUser().getResult().getNickName();
        openFromMe("灸友档案");
        tap(page(), "昵称");
        first(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("不要了");
        dialog().press(DialogInterface.BUTTON_POSITIVE);
        activity.onBackPressed();
        dialog().press(DialogInterface.BUTTON_POSITIVE); // 放弃
        assertTrue(top(activity) instanceof MainFragment);
        assertEquals(nick, LoginHelper.INSTANCE.getUserModel().getResult().getNickName());
        assertEquals(nick, serverUser().getNickName());
    }

    @Test
    public void changeAvatarByPickAndCropThenSave() {
        loginFreshUser();
        String before = serverUser().getOssHeadUrl();
        openFromMe("灸友档案");
        UserInfoFragment info = (UserInfoFragment) top(activity);
        ShadowActivity shadow = shadowOf(activity);

        tap(page(), "头像");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertTrue(crop.intent.getBooleanExtra("circleCrop", false));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        idle();

        String local = info.getUserModel().getResult().getLocalHeadUrl();
        assertTrue(new java.io.File(local).isFile());
        ImageView avatar = page().findViewById(R.id.image_view);
        assertTrue(waitUntil(() -> avatar.getDrawable() != null)); // previewed
        assertNotNull(findText(root, "保存"));

        tap(root, "保存");
        assertTrue(waitUntil(() -> top(activity) instanceof MainFragment));
        String after = serverUser().getOssHeadUrl();
        assertNotEquals(before, after);
        assertTrue(after.contains("/upload/avatar-"));
    }

    @Test
    public void editLifeAndInterestTags() {
        loginFreshUser();
        openFromMe("灸友档案");
        tap(page(), "生活环境及兴趣标签");
        assertTrue(top(activity) instanceof RegStep1Fragment);
        tap(page(), "宝妈");
        click(page().findViewById(R.id.next_button));
        assertTrue(top(activity) instanceof RegStep2Fragment);
        tap(page(), "改善睡眠");
        tap(page(), "女性健康");
        click(page().findViewById(R.id.finish_button));
        assertTrue(top(activity) instanceof UserInfoFragment);
        java.util.List<String> shown = java.util.Arrays.asList("宝妈", "改善睡眠", "女性健康");
        assertTrue(waitUntil(() -> shown.equals(texts(page().findViewById(R.id.flow_layout)))));
        assertEquals("", serverUser().getHobby()); // sent only with the save

        tap(root, "保存");
        assertTrue(waitUntil(() -> top(activity) instanceof MainFragment));
        assertEquals("宝妈", serverUser().getIdentity());
        assertEquals("改善睡眠;女性健康", serverUser().getHobby());
    }
}
