/*
 * Search results. Each item has an id, a display name and a type string naming the kind of entry,
 * so one list can mix acupoints, symptoms and articles.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

public class SearchModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String id;
        private String name;
        /**
         * acupoint / symptom / information
         */
        private String type;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
