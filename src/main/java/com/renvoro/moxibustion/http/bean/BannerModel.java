/*
 * Response body for the home-page carousel. The whole response is also one list item, tagged with
 * the fixed key item_type_banner.
 */
package com.renvoro.moxibustion.http.bean;

import android.support.annotation.NonNull;

import com.angcyo.uiview.less.recycler.item.IExStringDataType;

import java.util.List;

/**
 * 首页轮播
 */
public class BannerModel extends HttpBase implements IExStringDataType {

    private List<ResultBean> result;

    public List<ResultBean> getResult() {
        return result;
    }

    @NonNull
    @Override
    public String getItemDataType() {
        return "item_type_banner";
    }

    /**
     * One slide: its image address is bannerUrl and its link target is linkUrl.
     */
    public static class ResultBean {
        private String id;
        private String bannerUrl;
        private String linkUrl;

        public String getId() {
            return id;
        }

        public String getBannerUrl() {
            return bannerUrl;
        }

        public String getLinkUrl() {
            return linkUrl;
        }
    }
}
