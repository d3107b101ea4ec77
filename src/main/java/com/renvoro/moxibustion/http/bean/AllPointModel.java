/*
 * Response body for the acupoint list grouped by meridian. Each result entry names one meridian
 * and carries its acupoints, each with a string id, a name and a first pinyin letter.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 穴位列表, 按经络分组
 */
public class AllPointModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String meridianName;
        private List<AcupointListBean> acupointList;

        public String getMeridianName() {
            return meridianName;
        }

        public List<AcupointListBean> getAcupointList() {
            return acupointList;
        }

        /**
         * The only setter here, so a group's acupoint list can be replaced after the response is
         * read while the meridian name stays as sent.
         */
        public void setAcupointList(List<AcupointListBean> acupointList) {
            this.acupointList = acupointList;
        }

        public static class AcupointListBean {
            private String id;
            private String acupointName;
            /**
             * 拼音首字母
             */
            private String firstPinyin;

            public String getId() {
                return id;
            }

            public String getAcupointName() {
                return acupointName;
            }

            public String getFirstPinyin() {
                return firstPinyin;
            }
        }
    }
}
