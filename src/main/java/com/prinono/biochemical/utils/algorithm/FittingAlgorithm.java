/*
 * Fits a least-squares line y = slope·x + intercept and scores it with R². It can also produce the
 * fitted y values. calculateLinearRegression returns {slope, intercept}, and those two values are
 * what the other two methods take.
 */
package com.prinono.biochemical.utils.algorithm;

public class FittingAlgorithm {

    public static double[] calculateLinearRegression(double[] xValues, double[] yValues) {
        if (xValues.length != yValues.length) {
            throw new IllegalArgumentException("x 和 y 数组的长度必须相等");
        }
        int n = xValues.length;
        double sumX = 0, sumY = 0, sumXY = 0, sumXX = 0;

        for (int i = 0; i < n; i++) {
            sumX += xValues[i];
            sumY += yValues[i];
            sumXY += xValues[i] * yValues[i];
            sumXX += xValues[i] * xValues[i];
        }

        // The denominator is zero when all x values are equal or the arrays are empty. For x
        // {1,2,3} and y {2,4,6}, the sums give 3×14 − 36 = 6, slope (84 − 72)/6 = 2 and intercept
        // 0.
        double denominator = n * sumXX - sumX * sumX;
        if (denominator == 0) {
            throw new ArithmeticException("分母为零，无法计算斜率（可能所有x值相同）");
        }

        double slope = (n * sumXY - sumX * sumY) / denominator;
        double intercept = (sumY - slope * sumX) / n;
        return new double[]{slope, intercept};
    }

    public static double calculateRSquared(double[] xValues, double[] yValues, double slope, double intercept) {
        // The point count comes from xValues alone, and yValues is not length-checked here.
        int n = xValues.length;
        double yMean = 0;
        for (double y : yValues) {
            yMean += y;
        }
        yMean /= n;

        double ssTot = 0;
        double ssRes = 0;
        for (int i = 0; i < n; i++) {
            ssTot += Math.pow(yValues[i] - yMean, 2);
            // 使用原始数据点计算回归值，不进行四舍五入
            double yFitted = slope * xValues[i] + intercept;
            ssRes += Math.pow(yValues[i] - yFitted, 2);
        }
        // Constant y values make ssTot zero, which gives NaN or -Infinity; a perfect fit gives
        // ssRes 0 and an R² of 1.
        return 1 - (ssRes / ssTot);
    }


// 把线性回归补齐，用y=kx+b 算出来补齐
    public static double[] calculateFittedLine(double[] xValues, double slope, double intercept) {
        // There is one fitted value per x, in the same order.
        double[] fittedY = new double[xValues.length];
        for (int i = 0; i < xValues.length; i++) {
            fittedY[i] = slope * xValues[i] + intercept; // kx + b
        }
        return fittedY;
    }
}
