package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.angcyo.http.Http;
import com.angcyo.http.Json;
import com.angcyo.uiview.less.base.helper.FragmentHelper;
import com.angcyo.uiview.less.utils.RUtils;
import com.orhanobut.hawk.Hawk;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.UserModel;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import rx.Observable;
import stubserver.StubServer;

/**
 * Helpers any area's tests may use: fresh users made through the app's own Api (SMS codes read from the
 * stand-in server) and logged in as a login does (LoginHelper.userModel); view look-ups for these screens.
 */
public final class Accounts {
    public static final String PASSWORD = "secret1";
    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() % 90_000_000L);

    private Accounts() {
    }

    /** Before each test: stand-in server, no first-start prompts, no update dialog, nobody logged in. */
    public static void prepare() {
        startServer();
        skipFirstStart();
        Hawk.put("ignoreVersion", ",1048"); // the seeded newer version
        LoginHelper.INSTANCE.getListener().clear(); // pages of earlier tests' activities
        LoginHelper.INSTANCE.setUserModel(null);
    }

    /** A mobile number not used before in this JVM. */
    public static String newPhone() {
        return "139" + String.format("%08d", NEXT.incrementAndGet() % 100_000_000L);
    }

    /** Sends the request through the app's Api and parses the answer (blocking). */
    public static <T> T call(Observable<ResponseBody> request, Class<T> type) {
        try (ResponseBody body = request.toBlocking().single()) {
            return Json.from(body.string(), type);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static RequestBody json(String... keyValues) {
        return Http.getJsonBody(Json.to(Http.map(keyValues)));
    }

    /** Asks for an SMS code (codeUsedType 1 register, 2 password, 3 login, 4 bind) and returns it. */
    public static String smsCode(String phone, int type) {
        call(IJHttp.get().sendCode(json("codeUsedType:" + type, "mobile:" + phone)), UserModel.class);
        return StubServer.lastCode(phone);
    }

    /** Taps the "get code" button and returns the new SMS code the stand-in server made for the phone. */
    public static String askCode(View verifyButton, String phone) {
        String before = StubServer.lastCode(phone);
        click(verifyButton);
        if (!waitUntil(() -> StubServer.lastCode(phone) != null && !StubServer.lastCode(phone).equals(before))) {
            throw new AssertionError("no new code for " + phone);
        }
        return StubServer.lastCode(phone);
    }

    /** Registers a phone user with {@link #PASSWORD}. */
    public static UserModel registerPhoneUser(String phone) {
        UserModel user = call(IJHttp.get().register(json("userType:1", "registerType:1", "mobile:" + phone,
                "password:" + RUtils.md5(PASSWORD), "verifyCode:" + smsCode(phone, 1))), UserModel.class);
        if (user == null || !user.isSuccess()) {
            throw new AssertionError("register " + phone + ": " + (user == null ? null : user.getResultMsg()));
        }
        return user;
    }

    /** Signs in (or up) the WeChat user with that unionId, as LoginHelper.registerByWX does. */
    public static UserModel registerWechatUser(String unionId) {
        return call(IJHttp.get().register(json("userType:1", "registerType:2", "unionId:" + unionId,
                "openId:open-" + unionId)), UserModel.class);
    }

    /** Makes this the app's user (saved to Hawk, listeners told), as after a login. */
    public static UserModel logIn(UserModel user) {
        LoginHelper.INSTANCE.setUserModel(user);
        return user;
    }

    /** Registers a fresh phone user and logs the app in as that user; call before launch(). */
    public static UserModel loginFreshUser() {
        return logIn(registerPhoneUser(newPhone()));
    }

    /** The app's current user as the server has it now. */
    public static UserModel.ResultBean serverUser() {
        return call(IJHttp.get().getUserInfo(IJHttp.user()), UserModel.class).getResult();
    }

    public static boolean serverAcceptsPassword(String phone, String password) {
        UserModel answer = call(IJHttp.get().login(json("userType:1", "loginType:1", "mobile:" + phone,
                "password:" + RUtils.md5(password))), UserModel.class);
        return answer != null && answer.isSuccess();
    }

    // ------------------------------------------------------------------ views

    public static Fragment top(Activity activity) {
        return FragmentHelper.topFragment(((FragmentActivity) activity).getSupportFragmentManager());
    }

    public static View page(Activity activity) {
        return top(activity).getView();
    }

    /** The shown view with that text, scrolling the lists under root to their top, then end, if needed. */
    public static TextView seek(View root, String text) {
        TextView found = findText(root, text);
        for (int i = 0; found == null && i < 2; i++) {
            scrollAll(root, i == 1);
            idleFor(100);
            found = findText(root, text);
        }
        return found;
    }

    /** Taps the row or button showing that text (see {@link #clickable}). */
    public static void tap(View root, String text) {
        View v = seek(root, text);
        if (v == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + texts(root));
        }
        click(clickable(v));
    }

    /** The nearest view from v up that takes a tap. */
    public static View clickable(View v) {
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    private static void scrollAll(View v, boolean toEnd) {
        if (v instanceof RecyclerView && v.isShown() && ((RecyclerView) v).getAdapter() != null) {
            int count = ((RecyclerView) v).getAdapter().getItemCount();
            ((RecyclerView) v).scrollToPosition(toEnd ? Math.max(0, count - 1) : 0);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            scrollAll(((ViewGroup) v).getChildAt(i), toEnd);
        }
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The flag checkEmpty puts on a field (null when none). */
    public static CharSequence error(View root, int id) {
        return ((EditText) root.findViewById(id)).getError();
    }

    public static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether the latest dialog is showing with that text. */
    public static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && findText(dialogView(), text) != null;
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the latest dialog. */
    public static void press(int which) {
        press(ShadowDialog.getLatestDialog(), which);
    }

    public static void press(DialogInterface d, int which) {
        click(d instanceof AlertDialog ? ((AlertDialog) d).getButton(which)
                : ((android.support.v7.app.AlertDialog) d).getButton(which));
    }
}
