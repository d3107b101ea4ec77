// Replacement for com.bigkoo.pickerview.City (not served): a small province/city dataset for the city picker.
package com.bigkoo.pickerview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class City {
    private static final String[][] DATA = {
            {"北京市", "北京市"},
            {"上海市", "上海市"},
            {"天津市", "天津市"},
            {"重庆市", "重庆市"},
            {"广东省", "广州市", "深圳市", "珠海市", "佛山市", "东莞市"},
            {"浙江省", "杭州市", "宁波市", "温州市", "绍兴市"},
            {"江苏省", "南京市", "苏州市", "无锡市", "常州市"},
            {"山东省", "济南市", "青岛市", "烟台市", "潍坊市"},
            {"四川省", "成都市", "绵阳市", "宜宾市"},
            {"湖北省", "武汉市", "宜昌市", "襄阳市"},
            {"河南省", "郑州市", "洛阳市", "开封市"},
            {"福建省", "福州市", "厦门市", "泉州市"},
    };

    private City() {
    }

    public static List<String> getProvinces() {
        List<String> list = new ArrayList<>();
        for (String[] p : DATA) {
            list.add(p[0]);
        }
        return list;
    }

    public static List<String> getCities(int provinceIndex) {
        if (provinceIndex < 0 || provinceIndex >= DATA.length) {
            return Collections.emptyList();
        }
        String[] p = DATA[provinceIndex];
        return new ArrayList<>(Arrays.asList(p).subList(1, p.length));
    }

    /** [province, city, district] for the picker's indexes; the dataset has no districts, so district is "". */
    public static List<String> getProvinceCityDistrict(int provinceIndex, int cityIndex, int districtIndex) {
        List<String> provinces = getProvinces();
        String province = provinceIndex >= 0 && provinceIndex < provinces.size() ? provinces.get(provinceIndex) : "";
        List<String> cities = getCities(provinceIndex);
        String city = cityIndex >= 0 && cityIndex < cities.size() ? cities.get(cityIndex) : "";
        return new ArrayList<>(Arrays.asList(province, city, ""));
    }
}
