/*
 * User data returned by login, sign-up and profile calls. setResult and most field setters exist,
 * so the record can be changed in place after parsing. userId, unionId, invitationCode and
 * loginTime have no setters and change only when a new ResultBean replaces the old one. Two values
 * are derived from the fields: the avatar to show, which prefers a locally picked file over the
 * uploaded address, and isWxUser, which depends on whether unionId is filled.
 */
package com.renvoro.moxibustion.http.bean;

/**
 * 登录/注册/用户信息返回的用户数据
 */
public class UserModel extends HttpBase {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    /**
     * Replaces the whole user record; anyone still holding the old ResultBean keeps its old
     * values.
     */
    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private String userId;
        private String token;
        private String mobile;
        private String nickName;
        /**
         * "0" 女, "1" 男
         */
        private String sex;
        /**
         * yyyy-MM-dd
         */
        private String birthday;
        private String province;
        private String city;
        /**
         * 标签, 用 ; 分隔
         */
        private String identity;
        private String hobby;
        /**
         * 本地选择的头像文件路径(客户端使用)
         */
        private String localHeadUrl;
        private String ossHeadUrl;
        /**
         * 微信用户才有
         */
        private String unionId;
        private String invitationCode;
        /**
         * 登录日期 yyyy-MM-dd
         */
        private String loginTime;

        /**
         * 显示的头像: 本地新选择的优先
         */
        public String getHeadUrl() {
            // An empty local path counts as unset. For example, localHeadUrl "/sdcard/h.jpg" wins
            // even when ossHeadUrl is set, while an empty localHeadUrl returns ossHeadUrl as it
            // is, null included.
            if (localHeadUrl != null && localHeadUrl.length() > 0) {
                return localHeadUrl;
            }
            return ossHeadUrl;
        }

        public boolean isWxUser() {
            // A null or empty unionId gives false; any other value, even whitespace, gives true.
            return unionId != null && unionId.length() > 0;
        }

        public String getUserId() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        /**
         * The token can be updated on its own, without replacing the rest of the record.
         */
        public void setToken(String token) {
            this.token = token;
        }

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getSex() {
            return sex;
        }

        public void setSex(String sex) {
            this.sex = sex;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getIdentity() {
            return identity;
        }

        public void setIdentity(String identity) {
            this.identity = identity;
        }

        public String getHobby() {
            return hobby;
        }

        public void setHobby(String hobby) {
            this.hobby = hobby;
        }

        public String getLocalHeadUrl() {
            return localHeadUrl;
        }

        /**
         * While non-empty this takes precedence in getHeadUrl; set it to null or empty to show
         * ossHeadUrl again.
         */
        public void setLocalHeadUrl(String localHeadUrl) {
            this.localHeadUrl = localHeadUrl;
        }

        public String getOssHeadUrl() {
            return ossHeadUrl;
        }

        public void setOssHeadUrl(String ossHeadUrl) {
            this.ossHeadUrl = ossHeadUrl;
        }

        public String getUnionId() {
            return unionId;
        }

        public String getInvitationCode() {
            return invitationCode;
        }

        public String getLoginTime() {
            return loginTime;
        }
    }
}
