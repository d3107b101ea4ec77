/*
 * Response body for recently viewed entries. Each result item gives an id, the title to show and a
 * type string that names the kind of entry.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 最近浏览
 */
public class FootprintModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String titleName;
        /**
         * symptom / acupoint / information
         */
        private String type;

        public String getId() {
            return id;
        }

        public String getTitleName() {
            return titleName;
        }

        public String getType() {
            return type;
        }
    }
}
