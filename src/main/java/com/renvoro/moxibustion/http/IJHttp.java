/*
 * Central entry point for the app's HTTP work. It builds service proxies through Http.create
 * against BASE_URL and assembles page URLs for web views, most of which end with a shared query
 * tail from baseParam(). It also builds JSON request bodies carrying the logged-in user's userId
 * and token. Login data is read from LoginHelper.INSTANCE at call time, so results reflect whoever
 * is logged in at that moment. The tracking helpers near the end all funnel into userBehavior,
 * which sends one request per tap through get() and user(...).
 */
package com.renvoro.moxibustion.http;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.angcyo.http.Http;
import com.angcyo.http.HttpSubscriber;
import com.angcyo.http.log.HttpLogFileInterceptor;
import com.angcyo.uiview.less.RApplication;
import com.angcyo.uiview.less.utils.RUtils;
import com.angcyo.uiview.less.utils.Root;
import com.renvoro.moxibustion.helper.LoginHelper;
import com.renvoro.moxibustion.http.bean.HttpBase;
import com.renvoro.moxibustion.http.bean.UserModel;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * 所有的Http服务请求入口
 */
public class IJHttp {

    public static final int PAGE_SIZE = 10;


    /**
     * Host prefix for every page URL below except activate(), aboutMe() and helper(). It is
     * assigned in the static block before any method can read it, and create() reads it again on
     * each call.
     */
    public static String BASE_URL = "";

    static {
        if (isApk()) {
            BASE_URL = "https://moxa-app.example:8080";
        } else {
            BASE_URL = "https://moxa-app.example:8080";
        }
    }

    /**
     * Delegates to create() on every call, so each call builds a new client and service proxy;
     * nothing is cached here.
     */
    public static Api get() {
        return create(Api.class);
    }

    /**
     * 一般情况下使用get()即可, 特殊接口, 需要级别的接口使用此API
     */
    public static <T> T create(@NonNull Class<T> serviceClass) {
        // Each call starts from a fresh builder, so the logging interceptor below is added once
        // per client and never stacks up across calls.
        OkHttpClient.Builder builder = Http.defaultOkHttpClick("IJHttp-TAG");

        // When isApk() is false, request URLs and response messages are also written out through
        // IJLogFile.INSTANCE.http.
        if (!isApk()) {
            builder.addInterceptor(new HttpLogFileInterceptor(new HttpLogFileInterceptor.OnHttpLogIntercept() {
                @Override
                public void onHttpRequestLogIntercept(@NonNull String url) {
                    IJLogFile.INSTANCE.http(url);
                }

                @Override
                public void onHttpResponseLogIntercept(@NonNull String msg) {
                    IJLogFile.INSTANCE.http(msg);
                }
            }));
        }

        // Wraps the finished client with BASE_URL and asks Http.create for an implementation of
        // serviceClass.
        return Http.create(Http.builder(builder.build(), BASE_URL).build(), serviceClass);
    }

    public static boolean isApk() {
        return TextUtils.equals("apk".toLowerCase(), "apk");
    }

    /**
     * The ID comes from Root.initImei() and is sent as registrationId in page URLs and tracking
     * bodies.
     */
    public static String getRegistrationID(Context context) {
        return Root.initImei();
    }

    public static String baseParam() {
        return baseParam(false);
    }

    /**
     * Returns a query tail that always starts with '&', so it must follow a URL that already has
     * '?'. When logged in, it adds userId and token, plus the URI-encoded head URL when isArticle
     * is true. Any exception while reading the user model, such as from a null model, is printed
     * and skipped, so registrationId and versionCode are still appended. Example: logged out gives
     * "&registrationId=<id>&versionCode=<code>".
     */
    public static String baseParam(boolean isArticle) {
        StringBuilder builder = new StringBuilder();
        if (LoginHelper.INSTANCE.isLogin()) {
            try {
                builder.append("&userId=")
                        .append(LoginHelper.INSTANCE.getUserModel().getResult().getUserId())
                        .append("&token=")
                        .append(LoginHelper.INSTANCE.getUserModel().getResult().getToken());
                if (isArticle) {
                    builder.append("&ossHeadUrl=")
                            .append(Uri.encode(LoginHelper.INSTANCE.getUserModel().getResult().getHeadUrl()));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        builder.append("&registrationId=").append(getRegistrationID(RApplication.getApp()))
                .append("&versionCode=").append(RUtils.getAppVersionCode(RApplication.getApp()));

        return builder.toString();
    }

    /**
     * 基础请求
     */
    public static RequestBody user() {
        // Logged out sends a literal "{}" body with a UTF-8 JSON type, so the request still goes
        // out without credentials. Logged in sends a JSON body that Http.mapJson builds from the
        // userId and token "key:value" strings.
        UserModel userModel = LoginHelper.INSTANCE.getUserModel();
        if (userModel == null) {
            return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), "{}");
        }
        return Http.getJsonBody(Http.mapJson(
                "userId:" + userModel.getResult().getUserId(),
                "token:" + userModel.getResult().getToken()
        ));
    }

    /**
     * Unlike user(), this always sends userId and token, as empty values when logged out, followed
     * by the caller's extra "key:value" entries in their given order. Example: user("page:1")
     * while logged out passes "userId:", "token:", "page:1" to Http.mapJson.
     */
    public static RequestBody user(String... params) {
        String userId = "";
        String token = "";

        UserModel userModel = LoginHelper.INSTANCE.getUserModel();

        if (userModel != null) {
            userId += userModel.getResult().getUserId();
            token = userModel.getResult().getToken();
        }

        List<String> list = new ArrayList<>();
        list.add("userId:" + userId);
        list.add("token:" + token);

        for (String param : params) {
            list.add(param);
        }

        return Http.getJsonBody(Http.mapJson(list.toArray(new String[list.size()])));
    }

    /**
     * 症状详情
     */
    public static String symptomDetail(String symptomId) {
        // The id goes right after '?' and baseParam() supplies the rest, giving BASE_URL + path +
        // "?id=<id>" + the login, registrationId and versionCode parameters.
        return BASE_URL + "/ijoouChinaApp/ijoou_App/symptomDetail.html?id=" + symptomId + baseParam();
    }

    /**
     * 穴位详情
     */
    public static String acupointDetail(String acupointid) {
        return BASE_URL + "/ijoouChinaApp/ijoou_App/acupointDetail.html?id=" + acupointid + baseParam();
    }

    /**
     * 文章详情
     */
    public static String articleDetail(String id) {
        // Only this page passes true to baseParam, so only it carries ossHeadUrl in its tail.
        return BASE_URL + "/ijoouChinaApp/ijoou_App/articleDetail.html?id=" + id + baseParam(true);
    }

    /**
     * 文章详情, 收藏url
     */
    public static String articleDetailUrl(String url) {
        // headUrl stays empty when the user model cannot be read, so ossHeadUrl is still appended,
        // only empty. The url argument is appended directly after the path prefix and must already
        // contain its own '?', because this method joins with '&'. No baseParam() tail is added
        // here.
        String headUrl = "";
        try {
            headUrl = LoginHelper.INSTANCE.getUserModel().getResult().getHeadUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BASE_URL + "/ijoouChinaApp/ijoou_App" + url +  "&ossHeadUrl=" + Uri.encode(headUrl);
    }

    /**
     * 消息中心
     */
    public static String message() {
        // Message and feedback pages put "type=android" first, then the baseParam() tail.
        return BASE_URL + "/ijoouChinaApp/ijoou_App/message.html?type=android" + baseParam();
    }

    /**
     * 帮助与反馈
     */
    public static String feedback() {
        return BASE_URL + "/ijoouChinaApp/ijoou_App/helper.html?type=android" + baseParam();
    }

    /**
     * 服务协议
     */
    public static String serviceAgreement() {
        // Fixed page with no user or device parameters.
        return BASE_URL + "/ijoouChinaApp/ijoou_App/ijoouService.html";
    }

    /**
     * 分享与邀请
     */
    public static String register() {
        // invitationCode is left empty when nobody is logged in.
        String code = "";
        UserModel model = LoginHelper.INSTANCE.getUserModel();

        if (model != null) {
            code += model.getResult().getInvitationCode();
        }

        return BASE_URL + "/ijoouChinaApp/ijoou_App/register.html?invitationCode=" + code;
    }

    /**
     * 激活, 福利
     */
    public static String activate(String actId, String checkedActNumber, String actUserId) {

        // Built on its own fixed host and hash route rather than BASE_URL. The arguments are
        // appended as given, userId is empty when logged out, and isApp=1 is always last.
        String code = "";
        UserModel model = LoginHelper.INSTANCE.getUserModel();

        if (model != null) {
            code += model.getResult().getUserId();
        }

        String url = "https://moxa-app.example/ijoouWechat/index.html#/ijoouWelfareAgency?";
        url += "userId=" + code;
        url += "&actId=" + actId;
        url += "&checkedActNumber=" + checkedActNumber;
        url += "&actUserId=" + actUserId;
        url += "&isApp=1";
        return url;
    }

    /**
     * 用户行为记录
     */

    public static void userBehavior(String buttonPosition, String buttonName,
                                    String detailType, String detailId) {
        get().userBehavior(user(
                "versionCode:" + RUtils.getAppVersionName(),
                "registrationId:" + getRegistrationID(RApplication.getApp()),
                "buttonPosition:" + buttonPosition,
                "buttonName:" + buttonName,
                "appType:" + "1",
                "detailId:" + detailId,
                "detailType:" + detailType
        )).compose(Http.transformerBean(HttpBase.class))
                .subscribe(new HttpSubscriber<HttpBase>());
    }

    /**
     * Passes empty detailType and detailId. The four-argument form builds its body with user(...):
     * credentials first, then versionCode taken from RUtils.getAppVersionName(), registrationId,
     * buttonPosition, buttonName, appType 1, detailId and detailType. It subscribes with a bare
     * HttpSubscriber, so the reply is not inspected here.
     */
    public static void userBehavior(String buttonPosition, String buttonName) {
        userBehavior(buttonPosition, buttonName, "", "");
    }


    /**
     * 行为Id为1的        参数为Banner的id
     */
    public static void banner(String id) {
        // Each helper below fixes the page and button label passed to userBehavior. Helpers that
        // take an id also fix a detail type naming what the id refers to; for a banner that type
        // is "Banner".
        userBehavior("首页",
                "点击Banner",
                "Banner",
                id);
    }

    /**
     * 行为Id为2的           穴位大全
     */
    public static void control2() {
        // Home-screen taps with no detail id go through the two-argument overload.
        userBehavior("首页", "点击穴位大全");
    }

    /**
     * 行为Id为3的           对症处方
     */
    public static void control3() {
        userBehavior("首页", "点击对症处方");
    }

    /**
     * 行为Id为4的           ijoou商城
     */
    public static void control4() {
        userBehavior("首页", "点击ijoou商城");
    }

    /**
     * 行为Id为5的           本季高发更多
     */
    public static void behavior5() {
        userBehavior("首页", "点击本季高发更多");
    }

    /**
     * 行为Id为6的           本季高发详情  参数为症状的id
     */
    public static void behavior6(String id) {
        // Seasonal symptom entry reports the symptom id with detail type "symptom-seasonHigh".
        userBehavior("首页",
                "点击进入本季高发详情",
                "symptom-seasonHigh",
                id);
    }

    /**
     * 行为Id为7的           资讯详情  参数为资讯的id
     */
    public static void behavior7(String id) {
        // Article entry from the home screen reports the article id with detail type
        // "information".
        userBehavior("首页",
                "点击进入资讯详情",
                "information",
                id);
    }

    /**
     * 行为Id为8的           一级菜单-首页
     */
    public static void behavior8() {
        // The three first-level menu taps all report page "首页" and send no detail.
        userBehavior("首页",
                "点击一级菜单-首页");
    }

    /**
     * 行为Id为9的           一级菜单-调养
     */
    public static void behavior9() {
        userBehavior("首页",
                "点击一级菜单-调养");
    }

    /**
     * 行为Id为10的           一级菜单-我的
     */
    public static void behavior10() {
        userBehavior("首页",
                "点击一级菜单-我的");
    }

    /**
     * 行为Id为11的           资讯详情页0-返回按钮  参数为资讯的id
     */
    public static void behavior11(String id) {
        // Article detail page taps (back, share, favorite) all send the article id with detail
        // type "information".
        userBehavior("资讯详情页",
                "点击返回",
                "information",
                id);
    }

    /**
     * 行为Id为12的           资讯详情页1-分享按钮  参数为资讯的id
     */
    public static void behavior12(String id) {
        userBehavior("资讯详情页",
                "点击分享",
                "information",
                id);
    }

    /**
     * 资讯详情页2-收藏按钮  参数为资讯的id
     */
    public static void behavior14(String id) {
        userBehavior("资讯详情页",
                "点击收藏",
                "information",
                id);
    }

    /**
     * 行为Id为15的           穴位详情页0-返回按钮  参数为穴位的id
     */
    public static void behavior15(String id) {
        // Acupoint detail page taps (back, favorite, forward) send the acupoint id with detail
        // type "acupoint".
        userBehavior("穴位详情页",
                "点击返回",
                "acupoint",
                id);
    }

    /**
     * 行为Id为16的           穴位详情页1-收藏按钮  参数为穴位的id
     */
    public static void behavior16(String id) {
        userBehavior("穴位详情页",
                "点击收藏",
                "acupoint",
                id);
    }

    /**
     * 行为Id为17的           穴位详情页2-转发按钮  参数为穴位的id
     */
    public static void behavior17(String id) {
        userBehavior("穴位详情页",
                "点击转发",
                "acupoint",
                id);
    }

    /**
     * 行为Id为19的           症状详情页0-返回按钮  参数为症状的id
     */
    public static void behavior19(String id) {
        // Symptom detail page taps (back, favorite, forward) send the symptom id with detail type
        // "stmptom".
        userBehavior("症状详情页",
                "点击返回",
                "stmptom",
                id);
    }

    /**
     * 行为Id为20的           症状详情页1-收藏按钮  参数为症状的id
     */
    public static void behavior20(String id) {
        userBehavior("症状详情页",
                "点击收藏",
                "stmptom",
                id);
    }

    /**
     * 行为Id为21的           症状详情页2-转发按钮  参数为症状的id
     */
    public static void behavior21(String id) {
        userBehavior("症状详情页",
                "点击转发",
                "stmptom",
                id);
    }

    /**
     * 行为Id为23的           帮助与反馈返回
     */
    public static void behavior23() {
        // Back tap on the help and feedback page, sent without a detail id.
        userBehavior("帮助与反馈",
                "点击返回");
    }

    /**
     * 关于我们点击更多
     */
    public static String aboutMe() {
        // Returns a fixed external page that depends on neither BASE_URL nor login state.
        return "https://android.myapp.com/myapp/detail.htm?apkName=com.renvoro.moxibustion.white&ADTAG=mobile";
    }

    /**
     * 使用帮助
     */
    public static String helper() {
        // Returns a fixed external article address with no user parameters appended.
        return "http://mp.weixin.qq.com/s?__biz=MzU0NTYwMDg1NQ==&mid=100003969&idx=1&sn=bea328935ed1fa11b97cf3e1babf3163&chksm=7b6b34b94c1cbdaf5bc59e216989c03a9c5d982201954728916cf703702ca3f38061e45055ad#rd";
    }


}
