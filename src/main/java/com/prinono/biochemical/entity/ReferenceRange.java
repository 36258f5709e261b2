/*
 * Plain holder for one reference range row: project name, unit, low and high reference values as
 * text, and pet species as an int, with projectName and petSpecies typed the same as in Result.
 */
package com.prinono.biochemical.entity;

/**
 * 参考范围实体，对应reference_range表
 */
public class ReferenceRange {
    /**
     * rangeLow and rangeHigh hold JSON lists indexed by age group.
     */
    private float id;
    //项目名称
    private String projectName = "";
    //单位
    private String unit = "";
    //低参考值
    private String rangeLow = "";
    //高参考值
    private String rangeHigh = "";
    //宠物种类
    private int petSpecies = 0;

    public float getId() {
        return id;
    }

    public void setId(float id) {
        this.id = id;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getRangeLow() {
        return rangeLow;
    }

    /**
     * The limits are Strings, not doubles as in DetectionRange, so a caller must parse them before
     * comparing them with a measured value.
     */
    public void setRangeLow(String rangeLow) {
        this.rangeLow = rangeLow;
    }

    public String getRangeHigh() {
        return rangeHigh;
    }

    public void setRangeHigh(String rangeHigh) {
        this.rangeHigh = rangeHigh;
    }

    public int getPetSpecies() {
        return petSpecies;
    }

    public void setPetSpecies(int petSpecies) {
        this.petSpecies = petSpecies;
    }
}
