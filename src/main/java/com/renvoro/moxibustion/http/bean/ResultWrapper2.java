/*
 * Inner grouping level: a public list of SymptomListBean entries, null until assigned.
 */
package com.renvoro.moxibustion.http.bean;

import java.util.List;

/**
 * 对症处方的包装类
 */

public class ResultWrapper2 {
    public List<AllRecipeModel.ResultBean.SymptomListBean> listBeans;
}
