// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.components;

/**
 * No y axis is drawn.
 */
public class YAxis extends AxisBase {
}
