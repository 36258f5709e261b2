/*
 * Orders measurement maps before biochemical measurement, changing and returning the list it is
 * given. One shared comparator puts larger "timer" values first and, when timers are equal, puts
 * maps without an "r2" key before maps that have one. A small list, or one where maps without "r2"
 * outnumber those with it, is simply sorted. Otherwise the list is rebuilt from the two groups as
 * traced at the split loop.
 */
package com.prinono.biochemical.utils.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * ListSortUtil
 */
public class ListSortUtil {

    /**
     * List<Map<String, Object>> 类型　数据生物化学前处理测量之前排列通用方法
     *      　* timer指的是测量时间
     *      　* r2包含算H扣血空
     * @param examine
     * @return
     */
    public static List<Map<String, Object>> sort(List<Map<String, Object>> examine) {
        // 比较器　按测量时间降序，时间相同时含 "r2" 的排在后面
        Comparator<Map<String, Object>> comparator = (map1, map2) -> {
            // 首先处理 timer 字段
            int timer1 = (int) map1.get("timer");
            // Each map must hold an Integer under "timer". A missing key throws
            // NullPointerException on unboxing and any other type throws ClassCastException,
            // either of which aborts the sort.
            int timer2 = (int) map2.get("timer");

            if (timer1 != timer2) {
                return Integer.compare(timer2, timer1); // 降序
            }

            // 如果 timer 相等，根据 "r2" 的存在进行排序，r2 排在后面
            boolean hasR2_1 = map1.containsKey("r2");
            boolean hasR2_2 = map2.containsKey("r2");

            // Only whether "r2" is present matters, not its value. Maps equal on both keys keep
            // their relative order because List.sort is stable.
            if (hasR2_1 && !hasR2_2) {
                return 1;  // map1 有 "r2", 排在 map2 后
            } else if (!hasR2_1 && hasR2_2) {
                return -1; // map2 有 "r2", 排在 map1 后
            } else {
                return 0;  // 相同情况下不需要进一步排序
            }
        };

        // Maps with "r2" are counted by streaming; the others are counted by subtraction from the
        // size.
        long r2join = examine.stream().filter(map -> map.containsKey("r2")).count();
        long others = examine.size() - r2join;

        // 是否采用排序算法
        if (examine.size() > 10 && others <= r2join) {
            // 存在 "r2" 的 Map 集合
            List<Map<String, Object>> r2join_list = new ArrayList<>();
            // 非 "r2" 的 Map 集合
            List<Map<String, Object>> others_list = new ArrayList<>();

            // Example: 12 maps, 8 with "r2" and 4 without. The 4 others are sorted and the last 3,
            // which have the smallest timers, are held back, leaving 1. The 8 r2 maps are sorted
            // and their first 4, which have the largest timers, are merged with that 1 and
            // re-sorted. The result is those 5, then the other 4 r2 maps in order, then the 3
            // held-back maps, so all 12 are kept.
            for (Map<String, Object> item : examine) {
                if (item.containsKey("r2")) {
                    r2join_list.add(item);
                } else {
                    others_list.add(item);
                }
            }

            // 对非 "r2" 集合进行排序
            others_list.sort(comparator);

            int othersSize = others_list.size();
            List<Map<String, Object>> othersLast3;
            List<Map<String, Object>> others_remain;
            if (othersSize >= 3) {
                int startIndex = othersSize - 3;
                othersLast3 = new ArrayList<>(others_list.subList(startIndex, othersSize));
                others_remain = new ArrayList<>(others_list.subList(0, startIndex));
            } else {
                // 如果元素少于 3 个，直接取所有
                othersLast3 = new ArrayList<>(others_list);
                others_remain = new ArrayList<>(); // 没有剩余部分
            }

            // 对 "r2" 集合进行排序
            r2join_list.sort(comparator);

            int r2joinSize = r2join_list.size();
            List<Map<String, Object>> r2joinFirst4;
            List<Map<String, Object>> r2join_remain;
            if (r2joinSize >= 4) {
                r2joinFirst4 = new ArrayList<>(r2join_list.subList(0, 4));
                r2join_remain = new ArrayList<>(r2join_list.subList(4, r2joinSize));
            } else {
                r2joinFirst4 = new ArrayList<>(r2join_list);
                r2join_remain = new ArrayList<>(); // 没有剩余部分
            }

            // 合并排序后的非 "r2" 集合和 "r2" 集合的第一部分
            List<Map<String, Object>> combinedList = new ArrayList<>();
            combinedList.addAll(others_remain); // others_list 中除了最后3个
            combinedList.addAll(r2joinFirst4); // r2join_list 的第一部分

            // Only this merged front part is re-sorted. The two tails appended after it keep their
            // own order and are not mixed into it, so the final list is not ordered by timer
            // overall.
            combinedList.sort(comparator);

            // 将 r2join_remain 和 othersLast3 添加到合并后的集合中
            combinedList.addAll(r2join_remain); // r2join_list 的剩余部分
            combinedList.addAll(othersLast3); // 最后3个 others_list 的元素

            // The caller's list is cleared and refilled in place, so it must be mutable, and the
            // same instance is returned.
            examine.clear();

            examine.addAll(combinedList);

        } else {
            // Taken when the list has 10 or fewer maps, or when maps without "r2" outnumber those
            // with it.
            examine.sort(comparator);
        }

        return examine;
    }
}
