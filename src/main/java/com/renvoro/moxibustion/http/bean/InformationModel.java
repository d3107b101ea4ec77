/*
 * Response body for the article list. Each result article has an id, a picture, a title and a
 * label string. Unlike BannerModel and SeasonHighModel, the type key sits on each article rather
 * than on the response, so every article is its own list item.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

import java.util.List;

/**
 * 资讯列表
 */
public class InformationModel extends HttpBase {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    public static class ResultBean implements IExStringDataType {
        private String id;
        private String inforPic;
        private String inforName;
        /**
         * 标签, 用 ; 分隔
         */
        private String label;

        public String getId() {
            return id;
        }

        public String getInforPic() {
            return inforPic;
        }

        public String getInforName() {
            return inforName;
        }

        public String getLabel() {
            return label;
        }

        @NonNull
        @Override
        public String getItemDataType() {
            // The same fixed key for every article.
            return "item_type_information";
        }
    }
}
