/*
 * Response body for the symptom-based prescription screen. result carries the symptom categories,
 * every symptom and the popular diseases, each as id-and-name records. ResultBean also has fields
 * that only its setters fill, a chosen category and a ResultWrapper1 list, so the same bean can
 * hold a grouping built on the client.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 对症处方: 症状分类, 所有症状, 常见疾病
 */
public class AllRecipeModel extends HttpBase {

    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {
        private List<ClassificationListBean> classificationList;
        private List<SymptomListBean> symptomList;
        private List<PopularsBean> populars;

        /**
         * 客户端分组使用
         */
        private ClassificationListBean classificationListBean;
        /**
         * Stays null until setWrapper1List assigns it; nothing in this class fills it.
         */
        private List<ResultWrapper1> wrapper1List;

        public List<ClassificationListBean> getClassificationList() {
            return classificationList;
        }

        public List<SymptomListBean> getSymptomList() {
            return symptomList;
        }

        /**
         * Lets the symptom list be swapped after parsing; it is the only server list here with a
         * setter.
         */
        public void setSymptomList(List<SymptomListBean> symptomList) {
            this.symptomList = symptomList;
        }

        public List<PopularsBean> getPopulars() {
            return populars;
        }

        public ClassificationListBean getClassificationListBean() {
            return classificationListBean;
        }

        public void setClassificationListBean(ClassificationListBean classificationListBean) {
            this.classificationListBean = classificationListBean;
        }

        public List<ResultWrapper1> getWrapper1List() {
            return wrapper1List;
        }

        public void setWrapper1List(List<ResultWrapper1> wrapper1List) {
            this.wrapper1List = wrapper1List;
        }

        public static class ClassificationListBean {
            private String id;
            private String classificationName;

            public String getId() {
                return id;
            }

            public String getClassificationName() {
                return classificationName;
            }
        }

        /**
         * One symptom. firstId links it to a category id, and firstName and secondId are kept
         * exactly as the response sends them.
         */
        public static class SymptomListBean {
            private String id;
            /**
             * 所属分类的id
             */
            private String firstId;
            /**
             * secondId is an int while id and firstId are strings, so comparing across these ids
             * needs a conversion; a missing value reads as 0.
             */
            private int secondId;
            private String symptomName;
            private String firstName;

            public String getId() {
                return id;
            }

            public String getFirstId() {
                return firstId;
            }

            public int getSecondId() {
                return secondId;
            }

            public String getSymptomName() {
                return symptomName;
            }

            public String getFirstName() {
                return firstName;
            }
        }

        public static class PopularsBean {
            private String id;
            private String symptomName;

            public String getId() {
                return id;
            }

            public String getSymptomName() {
                return symptomName;
            }
        }
    }
}
