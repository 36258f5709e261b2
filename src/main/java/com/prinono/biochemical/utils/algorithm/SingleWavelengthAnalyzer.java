package com.prinono.biochemical.utils.algorithm;

import android.util.Log;

/**
 * 单波长分析工具计算类
 * 包含终点法、两点终点法、固定时间法（速率法）等分析方法
 * 计算公式：结果 = (样品值 - 空白值) / (校准值 - 空白值) × 浓度
 */
public class SingleWavelengthAnalyzer {
    /**
     * Results keep 2 decimals; AbsDataProcessor and AbsorbanceConverter keep 4.
     */
    private static final int RESULT_SCALE = 2; // 结果保留小数位数

    /**
     * 1. 终点法计算
     * @param sampleAbs 样品吸光度
     * @param blankAbs 空白吸光度
     * @param calibrationAbs 校准吸光度（标准液吸光度）
     * @param concentration 标准品浓度
     * @return 终点法结果（浓度或活性）
     */
    public static double endpointMethod(double sampleAbs, double blankAbs,
                                        double calibrationAbs, double concentration) {
        validateInputs(sampleAbs, blankAbs, calibrationAbs, concentration);
        // Example: sample 0.45, blank 0.05, calibration 0.85, concentration 100 gives 0.40 / 0.80
        // × 100 = 50.00.
        double result = ((sampleAbs - blankAbs) / (calibrationAbs - blankAbs) * concentration);
        return round(result);
    }

    /**
     * 2. 两点终点法计算
     * @param sampleDeltaA 样品ΔA
     * @param blankDeltaA 空白ΔA
     * @param calibrationDeltaA 校准ΔA
     * @param concentration 标准品浓度
     * @return 两点终点法结果
     */
    public static double twoPointEndpointMethod(double sampleDeltaA, double blankDeltaA,
                                                double calibrationDeltaA, double concentration) {
        validateInputs(sampleDeltaA, blankDeltaA, calibrationDeltaA, concentration);
        double result = ((sampleDeltaA - blankDeltaA) / (calibrationDeltaA - blankDeltaA) * concentration);
        return round(result);
    }

    /**
     * 3. 固定时间法（速率法）计算
     * @param sampleRate 样品ΔA/min
     * @param blankRate 空白ΔA/min
     * @param calibrationRate 校准ΔA/min
     * @param concentration 标准品浓度
     * @return 固定时间法结果
     */
    public static double rateMethod(double sampleRate, double blankRate,
                                    double calibrationRate, double concentration) {
        validateInputs(sampleRate, blankRate, calibrationRate, concentration);
        double result = ((sampleRate - blankRate) / (calibrationRate - blankRate) * concentration);
        return round(result);
    }

    // 输入验证：校准值与空白值之差不能为零
    private static void validateInputs(double... values) {
        // Relies on argument order (sample, blank, calibration, concentration): index 2 minus
        // index 1 is calibration minus blank. Reordering the arguments in callers silently checks
        // the wrong pair.
        if (values.length >= 3 && values[2] - values[1] == 0) {
            throw new IllegalArgumentException("校准与空白的差值不能为零");
        }
    }

    // 结果四舍五入
    private static double round(double value) {
        // Logs the unrounded value on every call.
        Log.i("计算后的结果=====>", String.valueOf(value));
        // Math.round sends ties toward positive infinity, so 0.125 gives 0.13 but −0.125 gives
        // −0.12.
        return Math.round(value * Math.pow(10, RESULT_SCALE)) / Math.pow(10, RESULT_SCALE);
    }
}
