// Stand-in for com.angcyo.umeng.UMInfoBean (Umeng, not served): the WeChat user info of a sign-in.
package com.angcyo.umeng;

import java.util.Map;

public class UMInfoBean {
    public String openid;
    public String unionid;
    public String name;
    public String iconurl;
    public String country;
    public String province;
    public String city;
    public String language;

    public static UMInfoBean from(Map<String, String> map) {
        UMInfoBean bean = new UMInfoBean();
        bean.openid = map.get("openid");
        bean.unionid = map.get("unionid");
        bean.name = map.get("name");
        bean.iconurl = map.get("iconurl");
        bean.country = map.get("country");
        bean.province = map.get("province");
        bean.city = map.get("city");
        bean.language = map.get("language");
        return bean;
    }
}
