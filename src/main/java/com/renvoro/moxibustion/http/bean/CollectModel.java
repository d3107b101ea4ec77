/*
 * Response body for the user's favorites. Each result entry holds the saved item's id, name and
 * picture, and a type string that says which kind of detail the id belongs to.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 收藏列表
 */
public class CollectModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String detailId;
        private String detailName;
        private String detailPic;
        /**
         * symptom / acupoint / information
         */
        private String type;

        public String getDetailId() {
            return detailId;
        }

        public String getDetailName() {
            return detailName;
        }

        public String getDetailPic() {
            return detailPic;
        }

        public String getType() {
            return type;
        }
    }
}
