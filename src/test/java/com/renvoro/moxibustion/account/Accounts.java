package com.renvoro.moxibustion.account;

import static com.renvoro.moxibustion.TestSupport.findText;
import static com.renvoro.moxibustion.TestSupport.idle;
import static com.renvoro.moxibustion.TestSupport.idleFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.angcyo.http.Http;
import com.angcyo.http.Json;
import com.angcyo.uiview.less.base.helper.FragmentHelper;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.IJHttp;
import com.renvoro.moxibustion.http.bean.UserModel;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.ResponseBody;
import rx.Observable;
import stubserver.StubServer;

/**
 * Account helpers any area's tests may use: fresh users made through the app's own Api (the SMS code read
 * from the stand-in server) and logged in the way a login does (LoginHelper.userModel), plus a few view
 * helpers for these screens.
 */
public final class Accounts {
    public static final String PASSWORD = "secret1";
    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() % 90_000_000L);

    private Accounts() {
    }

    /** A mobile number not used before in this JVM. */
    public static String newPhone() {
        return "139" + String.format("%08d", NEXT.incrementAndGet() % 100_000_000L);
    }

    /** Sends the request through the app's Api and parses the answer (blocking, on the calling thread). */
    public static <T> T call(Observable<ResponseBody> request, Class<T> type) {
        try (ResponseBody body = request.toBlocking().single()) {
            return Json.from(body.string(), type);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static okhttp3.RequestBody json(String... keyValues) {
        return Http.getJsonBody(Json.to(Http.map(keyValues)));
    }

    /** Asks the stand-in server for an SMS code (codeUsedType 1 register, 2 password, 3 login, 4 bind) and returns it. */
    public static String smsCode(String phone, int type) {
        call(IJHttp.get().sendCode(json("codeUsedType:" + type, "mobile:" + phone)), UserModel.class);
        return StubServer.lastCode(phone);
    }

    /** Registers a phone user with {@link #PASSWORD}; the answer carries the user and a token of today. */
    public static UserModel registerPhoneUser(String phone) {
        UserModel user = call(IJHttp.get().register(json("userType:1", "registerType:1", "registrationId:test",
                "mobile:" + phone, "password:" + com.angcyo.uiview.less.utils.RUtils.md5(PASSWORD),
                "verifyCode:" + smsCode(phone, 1))), UserModel.class);
        if (user == null || !user.isSuccess()) {
            throw new AssertionError("register " + phone + ": " + (user == null ? null : user.getResultMsg()));
        }
        return user;
    }

    /** Signs in (or up) a WeChat user with that unionId, as LoginHelper.registerByWX does. */
    public static UserModel registerWechatUser(String unionId) {
        return call(IJHttp.get().register(json("userType:1", "registerType:2", "unionId:" + unionId,
                "openId:open-" + unionId, "nickName:微信" + unionId.substring(unionId.length() - 4))), UserModel.class);
    }

    /** Makes the app's current user (saved to Hawk, listeners told), as after a login. Call before launch(). */
    public static UserModel logIn(UserModel user) {
        LoginHelper.INSTANCE.setUserModel(user);
        return user;
    }

    /** Registers a fresh phone user and logs the app in as that user. */
    public static UserModel loginFreshUser() {
        return logIn(registerPhoneUser(newPhone()));
    }

    /** The current user as the server has it now (getUserInfo with the app's user and token). */
    public static UserModel.ResultBean serverUser() {
        return call(IJHttp.get().getUserInfo(IJHttp.user()), UserModel.class).getResult();
    }

    /** Whether the server accepts this phone and password (a login through the Api). */
    public static boolean serverAcceptsPassword(String phone, String password) {
        UserModel answer = call(IJHttp.get().login(json("userType:1", "loginType:1", "registrationId:test",
                "mobile:" + phone, "password:" + com.angcyo.uiview.less.utils.RUtils.md5(password))), UserModel.class);
        return answer != null && answer.isSuccess();
    }

    // ------------------------------------------------------------------ views

    public static Fragment top(Activity activity) {
        return FragmentHelper.topFragment(((android.support.v4.app.FragmentActivity) activity).getSupportFragmentManager());
    }

    /** The nearest view, from v up, that takes a tap. */
    public static View clickable(View v) {
        while (v != null && !v.isClickable()) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    /** Taps the row or button showing that text, scrolling the lists under root to it if needed. */
    public static void tap(View root, String text) {
        View found = findText(root, text);
        for (int i = 0; found == null && i < 3; i++) {
            scrollAll(root);
            idleFor(100);
            found = findText(root, text);
        }
        if (found == null) {
            throw new AssertionError("no \"" + text + "\" on screen: " + com.renvoro.moxibustion.TestSupport.texts(root));
        }
        View target = clickable(found);
        target.performClick();
        idle();
    }

    private static void scrollAll(View v) {
        if (v instanceof RecyclerView && v.isShown()) {
            RecyclerView rv = (RecyclerView) v;
            if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) {
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                scrollAll(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static CharSequence error(View root, int id) {
        return ((EditText) root.findViewById(id)).getError();
    }

    /** Taps a button of an AlertDialog (support or framework). */
    public static void press(DialogInterface dialog, int which) {
        View button = dialog instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        idle();
    }

    /** The first view of that type under v, or null. */
    public static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
