/*
 * Converts identifiers between camelCase and underscore form, for single strings and for every key
 * of a map. The string methods split the input into words with a regular expression and join them
 * again; null or empty input is returned unchanged. The map methods empty the given map as they
 * copy converted keys into a new HashMap.
 */
package com.prinono.biochemical.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CamelToUnderlineConvertUtil {

    /**
     * 将驼峰命名法转换为下划线命名法
     */
    public static String camelToUnderline(String Camel) {
        // Characters outside the word pattern, such as underscores or non-ASCII letters, are
        // dropped. The first letter is uppercased so that the first word also matches. "userName"
        // gives "user_name", and "HTTPCode" gives "h_t_t_p_code" because each lone capital forms
        // its own word.
        String temp = Camel;
        if (Camel != null && !"".equals(Camel)) {
            char firstChar = Camel.charAt(0);
            String firstUpper = String.valueOf(firstChar).toUpperCase();
            String firstReplace = firstUpper + Camel.substring(1);
            StringBuffer sb = new StringBuffer();
            // Java提供的正则表达式迭代器
            Matcher matcher = Pattern.compile("[A-Z]([a-z\\d]+)?").matcher(firstReplace);
            // 不断匹配以大写字母开头的单词 直到找不到
            while (matcher.find()) {
                // 将匹配到的单词转小写后添加进sb，不是最后一个单词时追加下划线
                sb.append(matcher.group().toLowerCase());
                // A separator follows each word unless that match ends the string, so unmatched
                // trailing characters leave a final underscore: "userName_" gives "user_name_".
                sb.append(matcher.end() == firstReplace.length() ? "" : "_");
            }
            temp = sb.toString();
        }

        return temp;
    }


    /**
     * 转换为驼峰命名，
     * underLine 下划线命名的字符串，
     * lowerCaseFirst 为true时首字母小写，否则首字母大写
     * */
    public static String underlineToCamel(String underLine, boolean lowerCaseFirst) {
        String temp = underLine;
        if (underLine != null && !"".equals(underLine)) {
            StringBuffer sb = new StringBuffer();
            Matcher matcher = Pattern.compile("([A-Za-z\\d]+)(_)?").matcher(underLine);
            while (matcher.find()) {
                String word = matcher.group();
                // Only a match starting at index 0 can stay lowercase: "user_name" with
                // lowerCaseFirst gives "userName", while "_id" starts its first match at 1 and
                // becomes "Id".
                sb.append(lowerCaseFirst && matcher.start() == 0 ? Character.toLowerCase(word.charAt(0)) : Character.toUpperCase(word.charAt(0)));
                int index = word.lastIndexOf('_');
                // A word with a trailing underscore has it cut off, and the rest of its letters
                // are lowercased.
                if (index > 0) {
                    sb.append(word.substring(1, index).toLowerCase());
                } else {
                    sb.append(word.substring(1).toLowerCase());
                }
            }
            temp = sb.toString();
        }

        return temp;
    }

    // 将Map的键转换为驼峰命名，处理过的条目会从传入的Map中移除
    public static Map<String, Object> underlineToCamel(Map<String, Object> parameterMap) {
        Map<String, Object> resultMap =new HashMap<String, Object>();
        Iterator<Map.Entry<String, Object>> entries = parameterMap.entrySet().iterator();

        while(entries.hasNext()) {
            Map.Entry<String, Object> entry =entries.next();
            if(entry.getKey() != null && entry.getKey() instanceof String) {
                // Keys that convert to the same name overwrite each other, and the value that
                // survives depends on HashMap iteration order.
                resultMap.put(underlineToCamel(entry.getKey(), true), entry.getValue());
            }
            // Removing through the iterator empties the caller's map, including entries with a
            // null key, without a ConcurrentModificationException.
            entries.remove();
        }
        return resultMap;

    }

    // 将Map的键转换为下划线命名，处理过的条目会从传入的Map中移除
    public static Map<String, Object> camelToUnderline(Map<String, Object> parameterMap) {
        Map<String, Object> resultMap =new HashMap<String, Object>();
        for(Iterator<Map.Entry<String, Object>> entries = parameterMap.entrySet().iterator(); entries.hasNext();) {
            Map.Entry<String, Object> entry =entries.next();
            if(entry.getKey() != null && entry.getKey() instanceof String) {
                resultMap.put(camelToUnderline(entry.getKey()), entry.getValue());
            }
            entries.remove();
        }
        return resultMap;
    }
}
