/*
 * Detail response for a symptom, acupoint or article that maps only the favorite flag inside
 * result.
 */
package com.renvoro.moxibustion.http.bean;

/**
 * 症状/穴位/资讯详情, 只用到收藏状态
 */
public class DetailModel extends HttpBase {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        /**
         * "1" 表示已收藏
         */
        private String collectedString;

        public String getCollectedString() {
            return collectedString;
        }
    }
}
