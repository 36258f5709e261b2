/*
 * Carries the outcome of one test cup: serial number, cup number, project, result text and unit,
 * plus the raw main and secondary light intensities, absorbances and collection times behind it.
 * As in CalibratorDetails, intensities and times are kept both as JSON text defaulting to "[]" and
 * as JSONArray lists, each set on its own with nothing keeping the two equal. Blank-well
 * intensities are single doubles here, and the end time is a plain string. Java serialization
 * writes every non-transient field, so any field added must be serializable too.
 */
package com.prinono.biochemical.entity;

import com.alibaba.fastjson2.JSONArray;

import java.io.Serializable;

/**
 * 结果详情实体类，记录运行结果相关信息
 */
public class ResultDetails implements Serializable {
    private  String serialNumber = "";

    //试杯号
    private int cup;
    //项目名称
    private  String projectName = "";
    //结果
    private String result = "[0,0,0]";
    //单位
    private String unit = "";
    //a) 测量孔的主波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private  String mainLightIntensity = "[]";
    //a) 测量孔的主波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private JSONArray mainLightIntensityList = new JSONArray();
    //b) 测量孔的副波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private String secondaryLightIntensity = "[]";
    //b) 测量孔的副波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private JSONArray secondaryLightList = new JSONArray();
    //c) 测量孔的主波长吸光度;数据结构[[a,b,c],[e,f],[g]...]
    private String mainWavelengthAbsorbance = "[]";
    //测量孔的副波长吸光度;数据结构[[a,b,c],[e,f],[g]...]
    private String subWavelengthAbsorbance = "[]";
    //测试时间
    private String collectionTime = "[]";
    //测试时间
    private JSONArray collectionTimeList = new JSONArray();
    //空白孔的主波长光强
    private double blankMainLightIntensity = 0.0d;
    //空白孔的副波长光强
    private double blankSecondaryLightIntensity = 0.0d;
    //测试结束时间
    private String testEndTime = "";

    /**
     * Serial number starts as an empty string, not null.
     */
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * Cup number starts at 0; no range is checked.
     */
    public int getCup() {
        return cup;
    }

    public void setCup(int cup) {
        this.cup = cup;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Returns the text as stored; a new object gives "[0,0,0]" rather than an empty string.
     */
    public String getResult() {
        return result;
    }

    /**
     * The default "[0,0,0]" is a JSON array in text form with one entry per species (dog, cat,
     * horse), not a number. Any value passed here is stored unchanged.
     */
    public void setResult(String result) {
        this.result = result;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMainLightIntensity() {
        return mainLightIntensity;
    }

    public void setMainLightIntensity(String mainLightIntensity) {
        this.mainLightIntensity = mainLightIntensity;
    }

    /**
     * Returns the stored JSONArray itself, so changes through the result show in this object while
     * getMainLightIntensity keeps its old text.
     */
    public JSONArray getMainLightIntensityList() {
        return mainLightIntensityList;
    }

    public void setMainLightIntensityList(JSONArray mainLightIntensityList) {
        this.mainLightIntensityList = mainLightIntensityList;
    }

    public String getSecondaryLightIntensity() {
        return secondaryLightIntensity;
    }

    public void setSecondaryLightIntensity(String secondaryLightIntensity) {
        this.secondaryLightIntensity = secondaryLightIntensity;
    }

    public JSONArray getSecondaryLightList() {
        return secondaryLightList;
    }

    public void setSecondaryLightList(JSONArray secondaryLightList) {
        this.secondaryLightList = secondaryLightList;
    }

    /**
     * Absorbances, main and secondary, are kept only as text.
     */
    public String getMainWavelengthAbsorbance() {
        return mainWavelengthAbsorbance;
    }

    public void setMainWavelengthAbsorbance(String mainWavelengthAbsorbance) {
        this.mainWavelengthAbsorbance = mainWavelengthAbsorbance;
    }

    public String getSubWavelengthAbsorbance() {
        return subWavelengthAbsorbance;
    }

    public void setSubWavelengthAbsorbance(String subWavelengthAbsorbance) {
        this.subWavelengthAbsorbance = subWavelengthAbsorbance;
    }

    /**
     * Text form of collection times, "[]" on a new object; the list form from
     * getCollectionTimeList is separate.
     */
    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    public JSONArray getCollectionTimeList() {
        return collectionTimeList;
    }

    /**
     * Stores the given array reference; the text form is not updated.
     */
    public void setCollectionTimeList(JSONArray collectionTimeList) {
        this.collectionTimeList = collectionTimeList;
    }

    /**
     * Unlike the per-cup readings, each blank intensity here is one number, 0.0 until set.
     */
    public double getBlankMainLightIntensity() {
        return blankMainLightIntensity;
    }

    public void setBlankMainLightIntensity(double blankMainLightIntensity) {
        this.blankMainLightIntensity = blankMainLightIntensity;
    }

    public double getBlankSecondaryLightIntensity() {
        return blankSecondaryLightIntensity;
    }

    public void setBlankSecondaryLightIntensity(double blankSecondaryLightIntensity) {
        this.blankSecondaryLightIntensity = blankSecondaryLightIntensity;
    }

    /**
     * Empty string until set; no time format is enforced.
     */
    public String getTestEndTime() {
        return testEndTime;
    }

    public void setTestEndTime(String testEndTime) {
        this.testEndTime = testEndTime;
    }
}
