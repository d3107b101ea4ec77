/*
 * Response body for the app version check. result gives the new-version flag, the version code, a
 * description and the download address. Every field is a string, versionCode included.
 */
package com.renvoro.moxibustion.http.bean;

public class VersionModel extends HttpBase {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * "1" 表示有新版本
         */
        private String type;
        private String versionCode;
        private String descr;
        private String downloadUrl;

        public String getType() {
            return type;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public String getDescr() {
            return descr;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }
    }
}
