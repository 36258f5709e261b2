/*
 * Plain holder for one detection range row: a project name with low and high detection limits as
 * doubles, read and written only through its getters and setters.
 */
package com.prinono.biochemical.entity;

/**
 * 检测范围实体，对应detection_range表
 */
public class DetectionRange {
    /**
     * A blank instance has the range 0~0.
     */
    private float id;
    //项目名称
    private String projectName = "";
    //低检测值
    private double rangeLow = 0.0d;
    //高检测值
    private double rangeHigh = 0.0d;

    public float getId() {
        return id;
    }

    /**
     * As a float, the id holds whole numbers exactly only up to 16,777,216; larger ids round to a
     * neighbouring value.
     */
    public void setId(float id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public double getRangeLow() {
        return rangeLow;
    }

    public void setRangeLow(double rangeLow) {
        this.rangeLow = rangeLow;
    }

    public double getRangeHigh() {
        return rangeHigh;
    }

    public void setRangeHigh(double rangeHigh) {
        this.rangeHigh = rangeHigh;
    }
}
