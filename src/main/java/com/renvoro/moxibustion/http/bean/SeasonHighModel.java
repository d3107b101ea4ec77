/*
 * Response body for symptoms that are common this season. Like BannerModel, the whole response is
 * one list item with the fixed key item_type_season_high, and result holds the symptoms.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

import java.util.List;

/**
 * 本季高发
 */
public class SeasonHighModel extends HttpBase implements IExStringDataType {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_season_high";
    }

    public static class ResultBean {
        private String id;
        private String symptomPic;
        private String symptomName;
        private String symptomIntro;
        /**
         * checkTimes is a primitive int, so a missing value reads as 0 rather than null.
         */
        private int checkTimes;

        public String getId() {
            return id;
        }

        public String getSymptomPic() {
            return symptomPic;
        }

        public String getSymptomName() {
            return symptomName;
        }

        public String getSymptomIntro() {
            return symptomIntro;
        }

        public int getCheckTimes() {
            return checkTimes;
        }
    }
}
