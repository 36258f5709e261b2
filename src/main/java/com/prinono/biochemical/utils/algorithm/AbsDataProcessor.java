package com.prinono.biochemical.utils.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 吸光度数据处理工具
 * 功能：提取时间点吸光度、计算ΔA/min、计算时间段ΔA、最近点匹配
 */
public class AbsDataProcessor {
    // 结果保留4位小数，四舍五入
    private static final int RESULT_SCALE = 4;
    /**
     * HALF_UP rounds ties away from zero, e.g. 0.12345 with exact decimal input becomes 0.1235.
     */
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    // 秒转分钟系数（1分钟=60秒，系数=1/60≈0.016666...）
    private static final double SECONDS_TO_MINUTES = 1.0 / 60.0;

    /**
     * （1）读取指定时间（秒级）对应的吸光度
     * @param times 时间数组（秒，与吸光度一一对应）
     * @param absorbances 吸光度数组（Abs）
     * @param specifiedTime 指定要查询的时间（秒，需与times元素匹配）
     * @return 该时间点的Abs值
     * @throws IllegalArgumentException 数组无效、未找到指定时间
     */
    public static double getAbsAtTime(double[] times, double[] absorbances, double specifiedTime) {
        validateArrays(times, absorbances); // 校验数组：非空、等长、长度≥2
        // 遍历查找指定时间（允许浮点微小误差，避免精度问题）
        for (int i = 0; i < times.length; i++) {
            // Matches within 0.001 s. If two times fall inside that tolerance, the first one in
            // the array wins.
            if (Math.abs(times[i] - specifiedTime) < 0.001) {
                return absorbances[i];
            }
        }
        // There is no interpolation: a time between samples throws instead of returning a value.
        throw new IllegalArgumentException("未找到时间点 " + specifiedTime + "s 的数据");
    }

    /**
     * （2）计算单位分钟吸光度差（ΔA/min）
     * 公式：(末点吸光度 - 首点吸光度) / (末点时间 - 首点时间)，时间换算为分钟
     * @param times 时间数组（秒，与吸光度一一对应）
     * @param absorbances 吸光度数组（Abs）
     * @return 单位分钟吸光度差（4位小数）
     */
    public static double calculateDeltaAPerMin(double[] times, double[] absorbances) {
        // The change from the first to the last reading over the minutes between them, e.g. 0.1
        // at 30 s and 0.3 at 90 s give 0.2.
        validateArrays(times, absorbances); // 校验数组：非空、等长、长度≥2
        int last = absorbances.length - 1;
        return round((absorbances[last] - absorbances[0]) / ((times[last] - times[0]) * SECONDS_TO_MINUTES));
    }

    /**
     * （3）计算指定两个时间点之间的吸光度差ΔA
     * 公式：(结束时间吸光度) - (起始时间吸光度)
     * @param absorbances 吸光度数组（Abs）
     * @param indexA 起始索引
     * @param indexB 结束索引
     * @return 吸光度差ΔA（4位小数）
     */
    public static double calculateDeltaA(double[] absorbances, int indexA, int indexB) {
        // 校验数组：非空、长度足够、索引非负
        if (absorbances == null || absorbances.length <= indexB || indexA < 0) {
            throw new IllegalArgumentException("吸光度数组无效或索引越界");
        }
        // 提取起始时间与结束时间的Abs（索引需在数组长度内）
        double absAtEndTime = absorbances[indexB];
        // indexA after indexB is accepted and yields the negated difference, e.g. abs[2]=0.5,
        // abs[5]=0.8 gives 0.3, and swapping the indexes gives -0.3.
        double absAtStartTime = absorbances[indexA];
        // 计算差值并保留4位小数
        return round(absAtEndTime - absAtStartTime);
    }

    /**
     * Binary search, so values must be sorted ascending. Example: {10, 20, 30} with target 24
     * probes 20 (diff 4), then 30 (diff 6), and returns index 1.
     */
    public static int findClosestIndex(double[] values, double target) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("数组不能为null或空");
        }
        // 初始化二分查找区间（左闭右闭）
        int left = 0;
        int right = values.length - 1;
        // 记录最接近的索引及差值
        int closestIndex = 0;
        double minDiff = Double.POSITIVE_INFINITY;

        // 二分查找：当区间非空时继续
        while (left <= right) {
            // 计算中间索引（避免整数溢出）
            int mid = left + (right - left) / 2;
            double currentValue = values[mid];
            double currentDiff = Math.abs(currentValue - target);

            // 更新最接近的索引（若当前元素更接近目标值）
            if (currentDiff < minDiff) {
                minDiff = currentDiff;
                closestIndex = mid;
            }

            // 根据目标值与中间值的关系调整区间
            if (currentValue < target) {
                left = mid + 1; // 目标在右半区，收缩左边界
            } else if (currentValue > target) {
                right = mid - 1; // 目标在左半区，收缩右边界
            } else {
                return mid; // 找到完全相等的元素，直接返回
            }
        }

        // 检查左右相邻元素是否更接近（二分查找可能遗漏边界情况）
        // 检查左侧元素
        if (closestIndex > 0) {
            // Only one step on each side is checked after the search ends.
            double leftDiff = Math.abs(values[closestIndex - 1] - target);
            if (leftDiff < minDiff) {
                minDiff = leftDiff;
                closestIndex = closestIndex - 1;
            }
        }
        // 检查右侧元素
        if (closestIndex < values.length - 1) {
            double rightDiff = Math.abs(values[closestIndex + 1] - target);
            if (rightDiff < minDiff) {
                minDiff = rightDiff;
                closestIndex = closestIndex + 1;
            }
        }

        return closestIndex;
    }

    /**
     * 私有工具方法：校验时间与吸光度数组合法性
     * @param times 时间数组
     * @param absorbances 吸光度数组
     */
    private static void validateArrays(double[] times, double[] absorbances) {
        // Needs at least two points, so a single-sample array throws even when it would hold the
        // requested time.
        if (times == null || absorbances == null || times.length != absorbances.length || times.length < 2) {
            throw new IllegalArgumentException("时间和吸光度数组必须非空、等长且长度≥2");
        }
    }

    /**
     * 四舍五入保留4位小数
     * @param value 待处理数值
     * @return 处理后数值
     */
    private static double round(double value) {
        // new BigDecimal(double) uses the exact binary value, so a value shown as ending in 5 may
        // round down. This differs from AbsorbanceConverter, which uses BigDecimal.valueOf.
        return new BigDecimal(value).setScale(RESULT_SCALE, ROUNDING_MODE).doubleValue();
    }

}
