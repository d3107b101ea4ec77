/*
 * Response body for recommended acupoints and frequent symptoms. Code and message come from
 * HttpBase, and result holds two lists of id-and-name pairs. There are no setters, so result or
 * either list stays null when nothing fills it from the response.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 推荐穴位和高发症状
 */
public class AcupointModel extends HttpBase {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<PopularAcupointBean> popularAcupoint;
        private List<HighSymptomBean> highSymptom;

        public List<PopularAcupointBean> getPopularAcupoint() {
            return popularAcupoint;
        }

        public List<HighSymptomBean> getHighSymptom() {
            return highSymptom;
        }

        public static class PopularAcupointBean {
            private int id;
            private String acupointName;

            public int getId() {
                return id;
            }

            public String getAcupointName() {
                return acupointName;
            }
        }

        public static class HighSymptomBean {
            private int id;
            private String symptomName;

            public int getId() {
                return id;
            }

            public String getSymptomName() {
                return symptomName;
            }
        }
    }
}
