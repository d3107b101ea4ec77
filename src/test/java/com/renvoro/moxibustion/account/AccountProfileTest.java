/*
 * Drives the settings and profile pages end to end under Robolectric against StubServer. Each test
 * first creates or logs in a user through the Accounts helpers or direct IJHttp calls, then
 * launches the app and taps a row of the Me tab to reach the page. Dialogs are answered with press
 * on their positive or negative button, and server replies are awaited with waitUntil. Results are
 * checked in LoginHelper's user, in Hawk and in serverUser(); on the profile page, edits reach the
 * server only when 保存 is tapped.
 */
package com.renvoro.moxibustion.account;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.renvoro.moxibustion.TestSupport.*;
import static com.renvoro.moxibustion.account.Accounts.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Settings (password, bind / change phone, log out) and the profile page (details, avatar, tags). */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {
    /**
     * Set by openFromMe, which every test here calls before using them.
     */
    private MainActivity activity;
    private View root;

    @Before
    public void setUp() {
        prepare();
    }

    /** Starts the app (the user already logged in) and taps that row of the Me tab. */
    private void openFromMe(String row) {
        activity = launch();
        root = root(activity);
        click(root.findViewById(R.id.nav_me));
        tap(root, row);
    }

    private View page() {
        return Accounts.page(activity);
    }

    private boolean on(Class<?> page) {
        return page.isInstance(top(activity));
    }

    /**
     * Built for the given phone, so the dialog check fails if the page names any other number.
     */
    private static String asks1010(String phone) {
        return "手机号" + phone + "已绑定其他账号，确认后将解除原绑定并绑定到当前账号，是否继续？";
    }

    /** On a bind page: asks for a code for the phone, types it and submits. */
    private void submitWithCode(View page, String phone) {
        // The phone goes in first, since askCode is given that phone along with the verify button;
        // the finish click's answer comes back asynchronously.
        type(page, R.id.phone_edit, phone);
        type(page, R.id.code_edit, askCode(page.findViewById(R.id.verify_button), phone));
        click(page.findViewById(R.id.finish_button));
    }

    @Test
    public void changeLoginPassword() {
        // The mobile is kept to check that the page prefills it and that the server takes the new
        // password.
        String phone = loginFreshUser().getResult().getMobile();
        openFromMe("设置");
        tap(root, "修改登录密码");
        assertTrue(on(ModifyPWFragment.class));
        View page = page();
        assertEquals(phone, ((TextView) page.findViewById(R.id.mobile_view)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // empty code: nothing sent
        // Each missing field is flagged in turn: first the empty code, then the empty password
        // after the code is filled.
        type(page, R.id.code_edit, askCode(page.findViewById(R.id.verify_button), phone));
        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.pw_edit));
        type(page, R.id.pw_edit, "changed8");
        click(page.findViewById(R.id.finish_button));
        // Success returns to SettingFragment, after which the server accepts the new password.
        assertTrue(waitUntil(() -> on(SettingFragment.class)));
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        assertTrue(serverAcceptsPassword(phone, "changed8"));
    }

    @Test
    public void bindPhoneToWechatAccountAfterThe1010Question() {
        // Registered first so its number is already taken when the WeChat user binds it.
        String taken = registerPhoneUser(newPhone()).getResult().getMobile();
        logIn(registerWechatUser("wx-" + newPhone()));
        openFromMe("设置");
        tap(root, "绑定手机");
        assertTrue(on(BindPhoneFragment.class));
        View page = page();

        type(page, R.id.phone_edit, "1234");
        click(page.findViewById(R.id.verify_button));
        assertNotNull(error(page, R.id.phone_edit)); // malformed: no code asked
        assertNull(StubServer.lastCode("1234"));
        submitWithCode(page, taken);
        // The taken number brings up the asks1010 question, and the server keeps the old mobile
        // until it is answered.
        assertTrue(waitUntil(() -> dialogShows(asks1010(taken))));
        assertNotEquals(taken, serverUser().getMobile());

        // Confirming moves the number: after the return to SettingFragment, LoginHelper and the
        // server both show it.
        press(BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> on(SettingFragment.class)));
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertEquals(taken, LoginHelper.INSTANCE.getUserModel().getResult().getMobile());
        assertEquals(taken, serverUser().getMobile());
    }

    @Test
    public void changeTheBoundPhone() {
        logIn(registerWechatUser("wx-" + newPhone()));
        String old = newPhone();
        // Binds the old number over IJHttp with a code from smsCode and isConfirm:true, then
        // fetches the user info and logs in again so the app sees the phone; its userId is kept
        // for the end.
        call(IJHttp.get().bindMobile(IJHttp.user("verifyCode:" + smsCode(old, 4), "mobile:" + old, "isConfirm:true")),
                UserModel.class);
        String userId = logIn(call(IJHttp.get().getUserInfo(IJHttp.user()), UserModel.class)).getResult().getUserId();
        // A second, phone-registered number to move to, already taken.
        String taken = registerPhoneUser(newPhone()).getResult().getMobile();
        openFromMe("设置");
        tap(root, "修改绑定手机");
        assertTrue(on(ModifyPhoneFragment.class));
        View page = page();
        assertEquals(old, ((TextView) page.findViewById(R.id.mobile_view)).getText().toString());

        click(page.findViewById(R.id.finish_button));
        assertNotNull(error(page, R.id.code_edit)); // empty code: nothing sent
        type(page, R.id.code_edit, askCode(page.findViewById(R.id.verify_button), old)); // to the current number
        click(page.findViewById(R.id.finish_button));
        // The code for the current number opens BindPhoneFragment, where the new number is entered
        // as in plain binding.
        assertTrue(waitUntil(() -> on(BindPhoneFragment.class)));

        submitWithCode(page(), taken);
        assertTrue(waitUntil(() -> dialogShows(asks1010(taken))));
        press(BUTTON_POSITIVE);
        assertTrue(waitUntil(() -> on(SettingFragment.class)));
        assertEquals("更换成功", ShadowToast.getTextOfLatestToast());
        assertEquals(taken, serverUser().getMobile());
        // The same userId shows the number moved onto this user rather than the login switching to
        // the other account.
        assertEquals(userId, serverUser().getUserId());
    }

    @Test
    public void logOutAfterConfirming() {
        String phone = loginFreshUser().getResult().getMobile();
        openFromMe("设置");
        tap(root, "退出登录");
        assertTrue(dialogShows("确定退出登录?"));
        press(BUTTON_NEGATIVE); // a mis-tap: still logged in
        assertTrue(LoginHelper.INSTANCE.isLogin());
        assertTrue(on(SettingFragment.class));

        tap(root, "退出登录");
        // Confirming logs out at once. The defaults x and 1 make an absent key fail, so Hawk must
        // hold an empty user JSON and a zero login time.
        press(BUTTON_POSITIVE);
        assertTrue(on(MainFragment.class));
        assertFalse(LoginHelper.INSTANCE.isLogin());
        assertEquals("", Hawk.get("user_model_json", "x"));
        assertEquals(0L, (long) Hawk.get("last_login_time", 1L));
        assertTrue(waitUntil(() -> seek(root, "登录/注册") != null)); // the Me header heard it
        assertNull(findText(root, phone));
    }

    @Test
    public void editDetailsAndSave() {
        loginFreshUser();
        openFromMe("灸友档案");
        assertTrue(on(UserInfoFragment.class));
        assertNull(findText(root, "保存")); // nothing changed yet

        tap(page(), "昵称");
        EditText input = first(dialogView(), EditText.class);
        input.setText("");
        press(BUTTON_POSITIVE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing()); // an empty nickname is not taken
        // Twelve characters are cut to the first ten by the input itself, so the trailing 十一 is
        // dropped.
        input.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", input.getText().toString()); // at most 10 characters
        input.setText("小艾灸友");
        press(BUTTON_POSITIVE);
        assertNotNull(findText(page(), "小艾灸友"));
        // The save text appears only once something has changed, as checked above.
        assertNotNull(findText(root, "保存"));

        tap(page(), "性别");
        // Value 1 is shown as 男 and saved as sex "1", as the last server check expects.
        first(dialogView(), NumberPicker.class).setValue(1);
        press(BUTTON_POSITIVE);
        assertNotNull(findText(page(), "男"));

        // DatePicker months count from zero, so updateDate(1990, 4, 20) below is shown and saved
        // as 1990-05-20.
        tap(page(), "生日");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 20);
        press(BUTTON_POSITIVE);
        assertNotNull(findText(page(), "1990-05-20"));

        tap(page(), "所在城市");
        // Index 2 picks the third province, and the city stays at that province's first entry; the
        // page shows them joined by a space.
        first(dialogView(), NumberPicker.class).setValue(2);
        press(BUTTON_POSITIVE);
        // Read from City with the same indexes, so the check holds for whatever the lists contain.
        String province = City.getProvinces().get(2), city = City.getCities(2).get(0);
        assertNotNull(findText(page(), province + " " + city));

        activity.onBackPressed(); // unsaved edits: asked first
        assertTrue(dialogShows("放弃保存?"));
        press(BUTTON_NEGATIVE); // 继续编辑
        assertTrue(on(UserInfoFragment.class));

        // One save sends all four edits and returns to MainFragment.
        tap(root, "保存");
        assertTrue(waitUntil(() -> on(MainFragment.class)));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("小艾灸友", LoginHelper.INSTANCE.getUserModel().getResult().getNickName());
        assertTrue(Hawk.get("user_model_json", "").contains("小艾灸友"));
        assertTrue(waitUntil(() -> seek(root, "小艾灸友") != null)); // the Me header
        UserModel.ResultBean saved = serverUser();
        assertEquals(Arrays.asList("小艾灸友", "1", "1990-05-20", province, city), Arrays.asList(
                saved.getNickName(), saved.getSex(), saved.getBirthday(), saved.getProvince(), saved.getCity()));
    }

    @Test
    public void discardingEditsSendsNothing() {
        String nick = loginFreshUser().getResult().getNickName();
        openFromMe("灸友档案");
        tap(page(), "昵称");
        first(dialogView(), EditText.class).setText("不要了");
        press(BUTTON_POSITIVE);
        activity.onBackPressed();
        press(BUTTON_POSITIVE); // 放弃
        assertTrue(on(MainFragment.class));
        // Both LoginHelper and the server keep the original nickname, so discarding neither saves
        // nor changes the local copy.
        assertEquals(nick, LoginHelper.INSTANCE.getUserModel().getResult().getNickName());
        assertEquals(nick, serverUser().getNickName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs; decoding the picked file needs java.io opened (pom.xml)
    public void changeAvatarByPickAndCropThenSave() {
        loginFreshUser();
        // The server's head URL before the change, to show the save replaced it.
        String before = serverUser().getOssHeadUrl();
        openFromMe("灸友档案");
        // Held to read its user model, where the local file path of the cropped image lands before
        // any save.
        UserInfoFragment info = (UserInfoFragment) top(activity);
        ShadowActivity shadow = shadowOf(activity);

        tap(page(), "头像");
        // Tapping the avatar starts a chooser for a result; feeding back a content uri makes the
        // page start a circular crop.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertTrue(crop.intent.getBooleanExtra("circleCrop", false));
        // The crop answers with a 40x40 bitmap in the data extra; idle lets the page write it to a
        // file and preview it.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
        idle();

        assertTrue(new File(info.getUserModel().getResult().getLocalHeadUrl()).isFile());
        ImageView avatar = page().findViewById(R.id.image_view);
        assertTrue(waitUntil(() -> avatar.getDrawable() != null)); // previewed
        assertNotNull(findText(root, "保存"));

        tap(root, "保存");
        assertTrue(waitUntil(() -> on(MainFragment.class)));
        String after = serverUser().getOssHeadUrl();
        assertNotEquals(before, after);
        // The uploaded avatar gets a server URL under /upload/avatar-, different from the one
        // before.
        assertTrue(after.contains("/upload/avatar-"));
    }

    @Test
    public void editLifeAndInterestTags() {
        loginFreshUser();
        openFromMe("灸友档案");
        // The tags row opens the same two guide steps used after registering, but they return to
        // UserInfoFragment.
        tap(page(), "生活环境及兴趣标签");
        assertTrue(on(RegStep1Fragment.class));
        tap(page(), "宝妈");
        click(page().findViewById(R.id.next_button));
        assertTrue(on(RegStep2Fragment.class));
        tap(page(), "改善睡眠");
        tap(page(), "女性健康");
        click(page().findViewById(R.id.finish_button));
        assertTrue(on(UserInfoFragment.class));
        List<String> shown = Arrays.asList("宝妈", "改善睡眠", "女性健康");
        // Identity first, then the two hobbies; polled, since the flow layout fills after the
        // return.
        assertTrue(waitUntil(() -> shown.equals(texts(page().findViewById(R.id.flow_layout)))));
        assertEquals("", serverUser().getHobby()); // sent only with the save

        tap(root, "保存");
        assertTrue(waitUntil(() -> on(MainFragment.class)));
        assertEquals("宝妈", serverUser().getIdentity());
        // Hobbies are joined by ';' and identity holds the single tag.
        assertEquals("改善睡眠;女性健康", serverUser().getHobby());
        // openFromMe launches a new activity, so the page is rebuilt from the saved user.
        openFromMe("灸友档案");
        tap(page(), "生活环境及兴趣标签");
        tap(root, "跳过"); // skipping the first step clears the tags
        assertTrue(on(UserInfoFragment.class));
        // Empty means the flow layout holds no visible TextView with text left.
        assertTrue(texts(page().findViewById(R.id.flow_layout)).isEmpty());
    }
}
