package com.renvoro.moxibustion.http

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.POST
import rx.Observable

/**
 * 请求接口的地址
 */
interface Api {

    //首页轮播
    @POST("/ijoouChinaApp/universalController/banner/getList")
    fun bannerGetList(
    )
            : Observable<ResponseBody>

    //推荐穴位
    @POST("/ijoouChinaApp/acupointController/acupoint/popularAcupoint")
    fun popularAcupoint(
    )
            : Observable<ResponseBody>

    //现季高发
    @POST("/ijoouChinaApp/symptomController/symptom/seasonHighList")
    fun seasonHighList(
    )
            : Observable<ResponseBody>

    //穴位列表
    @POST("/ijoouChinaApp/acupointController/acupoint/getList")
    fun allPoint(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //所有症状
    @POST("/ijoouChinaApp/symptomController/symptom/getList")
    fun allRecipe(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //热门搜索
    @POST("/ijoouChinaApp/universalController/universal/hotSearch")
    fun hotSearch(
    )
            : Observable<ResponseBody>

    //检查版本
    @POST("/ijoouChinaApp/universalController/app/checkAppVersion")
    fun checkAppVersion(
    )
            : Observable<ResponseBody>

    //注册
    @POST("/ijoouChinaApp/userController/user/register")
    fun register(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //发送验证码
    @POST("/ijoouChinaApp/userController/user/sendMessage")
    fun sendCode(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //登陆
    @POST("/ijoouChinaApp/userController/user/login")
    fun login(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //忘记密码
    @POST("/ijoouChinaApp/userController/user/forgetPassword")
    fun forgetPassword(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>
    //修改密码
    @POST("/ijoouChinaApp/userController/user/updatePassword")
    fun updatePassword(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //搜索
    @POST("/ijoouChinaApp/universalController/universal/search")
    fun search(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //收藏或移除
    @POST("/ijoouChinaApp/collectionController/user/collect")
    fun collect(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //收藏列表
    @POST("/ijoouChinaApp/collectionController/user/collectList")
    fun collectList(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>


    //更换手机
    @POST("/ijoouChinaApp/userController/user/changeMobile")
    fun changeMobile(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //绑定手机
    @POST("/ijoouChinaApp/userController/user/bindMobile")
    fun bindMobile(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //邮箱或手机验证码核实
    @POST("/ijoouChinaApp/userController/user/auditVerifyCode")
    fun auditVerifyCode(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //获取未读消息数
    @POST("/ijoouChinaApp/messageController/user/getUnreadMsgCount")
    fun getUnreadMsgCount(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //获取足迹列表
    @POST("/ijoouChinaApp/userController/user/getFootprint")
    fun getFootprint(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //获取用户详细信息接口
    @POST("/ijoouChinaApp/userController/user/getUserInfo")
    fun getUserInfo(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //修改用户信息（仅提供修改头像）
    @POST("/ijoouChinaApp/userController/user/updateUserInfo")
    fun updateUserIco(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //修改用户信息（提供修改用户个人资料）
    @POST("/ijoouChinaApp/userController/user/updateUserInfo")
    fun updateUserInfo(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //症状详情
    @POST("/ijoouChinaApp/symptomController/symptom/getDetail")
    fun symptomDetail(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //穴位详情
    @POST("/ijoouChinaApp/acupointController/acupoint/getDetail")
    fun acupointDetail(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //资讯列表
    @POST("/ijoouChinaApp/informationController/information/getList")
    fun informationList(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //资讯详情
    @POST("/ijoouChinaApp/informationController/information/getDetail")
    fun informationDetail(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //用户行为上报
    @POST("https://service.example:10010/ijoouStatistics/userOperationController/userBehavior")
    fun userBehavior(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //获取活动福利列表
    @POST("/ijoouChinaApp/activityUserController/activityUser/getList")
    fun getFuliList(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>

    //激活领取礼包
    @POST("/ijoouChinaApp/activityUserController/user/activateGift")
    fun activateGift(
        @Body body: RequestBody
    )
            : Observable<ResponseBody>


}
