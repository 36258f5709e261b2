package com.prinono.biochemical.utils.algorithm;

/**
 * 双波长分析工具计算类
 * 核心原理：通过主波长与次波长吸光度差值，抵消干扰因素
 * 计算公式：有效ΔA = ΔA(主波长) - k × ΔA(次波长)
 * 适用方法：终点法、两点终点法、固定时间法
 */
public class DualWavelengthAnalyzer {
    // 默认补偿系数
    private static final double DEFAULT_K = 1.0;

    /**
     * 计算有效吸光度ΔA（减去次波长补偿）
     * @param mainAbs 主波长吸光度
     * @param subAbs 次波长吸光度
     * @param k 补偿系数（为null时使用默认值1.0）
     * @return 有效ΔA值
     */
    public static double calculateEffectiveAbs(double mainAbs, double subAbs, Double k) {
        // 补偿系数（默认1.0）
        double compensationK = k != null ? k : DEFAULT_K;
        // 有效ΔA = 主波长ΔA - k × 次波长ΔA
        return mainAbs - compensationK * subAbs;
    }

    /**
     * 终点法（双波长）：基于有效吸光度计算项目浓度
     * @param mainAbs 主波长吸光度
     * @param subAbs 次波长吸光度
     * @param blankAbs 空白吸光度
     * @param calibrationAbs 校准吸光度
     * @param standardConcentration 标准品浓度
     * @param k 补偿系数
     * @return 项目浓度
     */
    public static double endpointMethod(double mainAbs, double subAbs,
                                        double blankAbs, double calibrationAbs,
                                        double standardConcentration, Double k) {
        // 计算有效吸光度
        double effectiveAbs =
                calculateEffectiveAbs(mainAbs, subAbs, k);
        // Effective value = main − k × sub, with a null k meaning 1.0. Example: main 0.80, sub
        // 0.10, k 0.5 gives 0.75. Only the sample value is corrected; blank and calibration pass
        // through as given.
        System.out.println("有效吸光度====>"+effectiveAbs);
        // The zero-divisor check and rounding to 2 decimals happen in SingleWavelengthAnalyzer, on
        // the effective value.
        return SingleWavelengthAnalyzer.endpointMethod(effectiveAbs, blankAbs,
                calibrationAbs, standardConcentration);
    }

    /**
     * 两点终点法（双波长）：基于有效ΔA计算项目浓度
     * @param mainDeltaA 主波长ΔA
     * @param subDeltaA 次波长ΔA
     * @param blankDeltaA 空白ΔA
     * @param calibrationDeltaA 校准ΔA
     * @param standardConcentration 标准品浓度
     * @param k 补偿系数
     * @return 项目浓度
     */
    public static double twoPointEndpointMethod(double mainDeltaA, double subDeltaA,
                                               double blankDeltaA, double calibrationDeltaA,
                                               double standardConcentration, Double k) {
        // 计算有效ΔA
        double effectiveDeltaA =
                calculateEffectiveAbs(mainDeltaA, subDeltaA, k);
        // Same correction applied to ΔA values; blank and calibration ΔA are not compensated here.
        System.out.println("有效ΔA====>"+effectiveDeltaA);
        return SingleWavelengthAnalyzer.twoPointEndpointMethod(effectiveDeltaA, blankDeltaA,
                calibrationDeltaA, standardConcentration);
    }

    /**
     * 固定时间法（双波长）：基于有效ΔA/min计算项目浓度
     * @param mainRate 主波长ΔA/min
     * @param subRate 次波长ΔA/min
     * @param blankRate 空白ΔA/min
     * @param calibrationRate 校准ΔA/min
     * @param standardConcentration 标准品浓度
     * @param k 补偿系数
     * @return 项目浓度
     */
    public static double rateMethod(double mainRate, double subRate,
                                      double blankRate, double calibrationRate,
                                      double standardConcentration, Double k) {
        // 计算有效ΔA/min
        double effectiveRate =
                calculateEffectiveAbs(mainRate, subRate, k);
        // Same correction applied to ΔA/min rates; blank and calibration rates are not compensated
        // here.
        System.out.println("有效ΔA/min====>"+effectiveRate);
        return SingleWavelengthAnalyzer.rateMethod(effectiveRate, blankRate,
                calibrationRate, standardConcentration);
    }
}
