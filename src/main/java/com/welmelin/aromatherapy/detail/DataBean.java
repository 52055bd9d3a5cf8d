/*
 * Holds one drawable resource id per banner item; getBannerData builds a new list on each call
 * with two items, banner1 then banner2, in that order.
 */
package com.welmelin.aromatherapy.detail;

import com.welmelin.aromatherapy.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One banner item: a drawable that Glide loads.
 */
public class DataBean {
    public Integer imageRes;

    public DataBean(Integer imageRes) {
        this.imageRes = imageRes;
    }

    public static List<DataBean> getBannerData() {
        List<DataBean> list = new ArrayList<>();
        list.add(new DataBean(R.drawable.banner1));
        list.add(new DataBean(R.drawable.banner2));
        return list;
    }
}
