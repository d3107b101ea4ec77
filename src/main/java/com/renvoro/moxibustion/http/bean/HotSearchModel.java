/*
 * Response body for hot search terms. Each result item carries a display name, an object type and
 * the object's id, all three kept as strings.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

public class HotSearchModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean {
        private String objName;
        private String objType;
        private String objId;

        public String getObjName() {
            return objName;
        }

        public String getObjType() {
            return objType;
        }

        public String getObjId() {
            return objId;
        }
    }
}
