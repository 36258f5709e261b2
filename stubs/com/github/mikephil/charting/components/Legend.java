// Stand-in for MPAndroidChart, written from the project's calls: only the members it calls.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    private float formSize = 8f;

    public void setFormSize(float size) {
        formSize = size;
    }

    public float getFormSize() {
        return formSize;
    }
}
