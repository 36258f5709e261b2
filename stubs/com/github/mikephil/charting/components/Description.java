// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.components;

/**
 * Never drawn.
 */
public class Description extends ComponentBase {
}
