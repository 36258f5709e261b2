/*
 * Thin static wrappers over fastjson2 that turn JSON text into maps and typed lists and back, plus
 * one that copies a parsed array into a primitive double array.
 */
package com.prinono.biochemical.utils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import java.util.List;
import java.util.Map;

/**
 * JSON helpers on fastjson2. Parsed objects and arrays are JSONObject (a Map) and JSONArray (a
 * List); whole numbers come back as Integer, or Long when too large, and decimals as BigDecimal.
 */
public class JsonUtil {

    //JSON对象文本转Map
    public static Map<String, Object> parseJsonToMap(String json) {
        return JSON.parseObject(json);
    }

    //Map转JSON文本
    public static String parseMapToJson(Map<String, Object> map) {
        return JSON.toJSONString(map);
    }

    /**
     * Returns a mutable list. An element that is not a number, such as "--" or "12.3↑", throws
     * JSONException.
     */
    public static List<Double> jsonToDoubleList(String json) {
        return JSON.parseArray(json, Double.class);
    }

    //JSON数组文本转字符串集合，数字转为其文本
    public static List<String> jsonToStringList(String json) {
        return JSON.parseArray(json, String.class);
    }

    //JSON数组转double数组
    public static double[] jsonArrayToDouble(JSONArray jsonArray) {
        // The result has the array's size, so index i of the output always matches index i of the
        // input, and a null array throws NullPointerException before any element is read.
        double[] values = new double[jsonArray.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = jsonArray.getDoubleValue(i);
        }
        return values;
    }
}
