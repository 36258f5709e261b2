/*
 * Converts light intensities to absorbance by subtracting the blank from both sample and
 * reference, dividing, and taking -log10 of that ratio, rounded to 4 places. For example, sample
 * 60, reference 110 and blank 10 give 50/100 = 0.5, and -log10(0.5) gives 0.3010. The array
 * version applies the same conversion to each sample against one reference and blank.
 */
package com.prinono.biochemical.utils.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 光强值转吸光度(Abs)工具
 * 计算逻辑：
 * （样品采样光强值-空白采样光强值）/ （参考采样光强值 - 空白采样光强值）
 * 再取常用对数的负数 -log10（ ... ）
 * 公式：Abs = -log₁₀( (sampleIntensity - blankIntensity) / (referenceIntensity - blankIntensity) )
 */
public class AbsorbanceConverter {
    // 默认保留4位小数
    private static final int DECIMAL_PLACES = 4;
    // 四舍五入模式
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;

    /**
     * 核心方法：将单个光强值转换为吸光度
     * @param sampleIntensities 样品光强值
     * @param referenceIntensity 参考光强值（单个值）
     * @param blankIntensity 空白光强值（背景/本底）
     * @return 吸光度（4位小数）
     */
    public static double convertToAbs(double sampleIntensities, double referenceIntensity, double blankIntensity) {
        // 1. 分子计算：(样品光强 - 空白光强)
        double numerator = sampleIntensities - blankIntensity;
        // 2. 分母计算：(参考光强 - 空白光强)
        double denominator = referenceIntensity - blankIntensity;
        // 3. 校验分母合法性：必须大于0（避免除数为0或负数导致无效结果）
        if (denominator <= 0) {
            // This rejects a reference intensity that is not above the blank.
            throw new IllegalArgumentException("校正后的参考光强必须大于0");
        }
        // 4. 计算内层比值：分子/分母
        double ratio = numerator / denominator;
        // 5. 校验比值合法性：必须大于0（避免对数计算报错）
        if (ratio <= 0) {
            // A sample at or below the blank makes the ratio non-positive, and this throws a
            // different exception type from the reference check.
            throw new ArithmeticException("透光率不能≤0 (当前值: " + ratio + ")");
        }
        // 6. 计算吸光度：-log₁₀(ratio) → 先取常用对数（Math.log10），再取负
        double Abs = -Math.log10(ratio);
        // The result is negative when the sample is brighter than the reference, e.g. ratio 2
        // gives -0.3010.
        return round(Abs);
    }

    // 数组版本：支持批量转换（内部调用单个值转换方法）
    public static double[] convertArray(double[] sampleIntensities, double referenceIntensity, double blankIntensity) {
        // If any element fails, the whole call throws and no partial array is returned.
        double[] absArray = new double[sampleIntensities.length];
        for (int i = 0; i < sampleIntensities.length; i++) {
            absArray[i] = convertToAbs(sampleIntensities[i], referenceIntensity, blankIntensity);
        }
        return absArray;
    }

    // 工具方法：四舍五入保留指定位数（用于控制结果精度）
    private static double round(double Abs) {
        // BigDecimal.valueOf rounds the double's shortest decimal form, so 0.30105 becomes 0.3011.
        return BigDecimal.valueOf(Abs)
                .setScale(DECIMAL_PLACES, ROUNDING_MODE)
                .doubleValue();
    }

}
