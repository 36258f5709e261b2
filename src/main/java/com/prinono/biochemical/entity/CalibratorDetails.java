/*
 * Carries the readings of one calibration run for a project: light intensities, absorbances and
 * collection times for the calibration and blank wells, plus calibration, blank and concentration
 * values. Most intensity and time readings exist twice, as JSON text defaulting to "[]" and as a
 * fastjson2 JSONArray defaulting to an empty array, and each copy has its own getter and setter.
 * Nothing in the class converts one form into the other or keeps them equal, so code that fills
 * one must also fill the other if both are read later. Every member is a plain accessor with no
 * validation.
 */
package com.prinono.biochemical.entity;

import com.alibaba.fastjson2.JSONArray;

/**
 * 校准详情实体，存储运行结果相关信息
 */
public class CalibratorDetails {
    /**
     * A float id that stays 0.0 until setId is called.
     */
    private float id;
    //外键关联Calibrator表中的id
    private int calibratorId;
    //项目名称
    private String projectName = "";
    //校准值
    private String calibrationValue;
    //空白值
    private String blankValue;
    //校准浓度
    private String calibrationConcentration;
    //a) 校准孔的主波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private String calibrationMainLightIntensity = "[]";
    //a) 校准孔的主波长光强;数据结构[[a,b,c],[e,f],[g]...]
    private JSONArray calibrationMainLightIntensityList = new JSONArray();
    //b) 校准孔的副波长光强；数据结构[[a,b,c],[e,f],[g]...]
    private String calibrationSecondaryLightIntensity = "[]";
    //b) 校准孔的副波长光强；数据结构[[a,b,c],[e,f],[g]...]
    private JSONArray calibrationSecondaryLightList = new JSONArray();
    //c) 校准孔的主波长吸光度，数据结构[[a,b,c],[e,f],[g]...]
    private String calibrationMainWavelengthAbsorbance = "[]";
    //校准孔的副波长吸光度，数据结构[[a,b,c],[e,f],[g]...]
    private String calibrationSubWavelengthAbsorbance = "[]";
    //空白孔的主波长光强
    private String blankMainLightIntensity = "[]";
    //空白孔的主波长光强
    private JSONArray blankMainLightIntensityList = new JSONArray();
    //空白孔的副波长光强
    private String blankSecondaryLightIntensity = "[]";
    //空白孔的副波长光强
    private JSONArray blankSecondaryLightList = new JSONArray();
    //空白孔的主波长吸光度
    private String blankMainWavelengthAbsorbance = "[]";
    //空白孔的副波长吸光度
    private String blankSubWavelengthAbsorbance = "[]";
    //样本空白的主波长光强
    private double sampleBlankMainLightIntensity = 0.0d;
    //样本空白的副波长光强
    private double sampleBlankSecondaryLightIntensity = 0.0d;
    //测试时间
    private String collectionTime = "[]";
    //测试时间
    private JSONArray collectionTimeList = new JSONArray();

    public float getId() {
        return id;
    }

    public void setId(float id) {
        this.id = id;
    }

    /**
     * Defaults to 0 until set; the class does not check that a calibrator with this id exists.
     */
    public int getCalibratorId() {
        return calibratorId;
    }

    public void setCalibratorId(int calibratorId) {
        this.calibratorId = calibratorId;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * Unlike most text fields here, the calibration value, blank value and concentration have no
     * initial value, so each of these getters returns null until its setter runs.
     */
    public String getCalibrationValue() {
        return calibrationValue;
    }

    public void setCalibrationValue(String calibrationValue) {
        this.calibrationValue = calibrationValue;
    }

    public String getBlankValue() {
        return blankValue;
    }

    public void setBlankValue(String blankValue) {
        this.blankValue = blankValue;
    }

    public String getCalibrationConcentration() {
        return calibrationConcentration;
    }

    public void setCalibrationConcentration(String calibrationConcentration) {
        this.calibrationConcentration = calibrationConcentration;
    }

    /**
     * Returns the text form of the main-wavelength intensities; a fresh object gives "[]", not
     * null, so callers can parse it without a null check.
     */
    public String getCalibrationMainLightIntensity() {
        return calibrationMainLightIntensity;
    }

    public void setCalibrationMainLightIntensity(String calibrationMainLightIntensity) {
        this.calibrationMainLightIntensity = calibrationMainLightIntensity;
    }

    /**
     * Returns the stored JSONArray itself rather than a copy, so adding to the result changes this
     * object, while the text from getCalibrationMainLightIntensity stays as it was.
     */
    public JSONArray getCalibrationMainLightIntensityList() {
        return calibrationMainLightIntensityList;
    }

    /**
     * Keeps the passed reference; a null argument is stored as null, and the text form is left
     * untouched.
     */
    public void setCalibrationMainLightIntensityList(JSONArray calibrationMainLightIntensityList) {
        this.calibrationMainLightIntensityList = calibrationMainLightIntensityList;
    }

    public String getCalibrationSecondaryLightIntensity() {
        return calibrationSecondaryLightIntensity;
    }

    public void setCalibrationSecondaryLightIntensity(String calibrationSecondaryLightIntensity) {
        this.calibrationSecondaryLightIntensity = calibrationSecondaryLightIntensity;
    }

    public JSONArray getCalibrationSecondaryLightList() {
        return calibrationSecondaryLightList;
    }

    public void setCalibrationSecondaryLightList(JSONArray calibrationSecondaryLightList) {
        this.calibrationSecondaryLightList = calibrationSecondaryLightList;
    }

    /**
     * Absorbance readings, for both wavelengths and both well types, exist only as text, with no
     * JSONArray counterpart.
     */
    public String getCalibrationMainWavelengthAbsorbance() {
        return calibrationMainWavelengthAbsorbance;
    }

    public void setCalibrationMainWavelengthAbsorbance(String calibrationMainWavelengthAbsorbance) {
        this.calibrationMainWavelengthAbsorbance = calibrationMainWavelengthAbsorbance;
    }

    public String getCalibrationSubWavelengthAbsorbance() {
        return calibrationSubWavelengthAbsorbance;
    }

    public void setCalibrationSubWavelengthAbsorbance(String calibrationSubWavelengthAbsorbance) {
        this.calibrationSubWavelengthAbsorbance = calibrationSubWavelengthAbsorbance;
    }

    public String getBlankMainLightIntensity() {
        return blankMainLightIntensity;
    }

    public void setBlankMainLightIntensity(String blankMainLightIntensity) {
        this.blankMainLightIntensity = blankMainLightIntensity;
    }

    /**
     * Same pairing as the calibration well: the blank-well intensities have a text copy and a list
     * copy that are set separately.
     */
    public JSONArray getBlankMainLightIntensityList() {
        return blankMainLightIntensityList;
    }

    public void setBlankMainLightIntensityList(JSONArray blankMainLightIntensityList) {
        this.blankMainLightIntensityList = blankMainLightIntensityList;
    }

    public String getBlankSecondaryLightIntensity() {
        return blankSecondaryLightIntensity;
    }

    public void setBlankSecondaryLightIntensity(String blankSecondaryLightIntensity) {
        this.blankSecondaryLightIntensity = blankSecondaryLightIntensity;
    }

    public JSONArray getBlankSecondaryLightList() {
        return blankSecondaryLightList;
    }

    public void setBlankSecondaryLightList(JSONArray blankSecondaryLightList) {
        this.blankSecondaryLightList = blankSecondaryLightList;
    }

    public String getBlankMainWavelengthAbsorbance() {
        return blankMainWavelengthAbsorbance;
    }

    public void setBlankMainWavelengthAbsorbance(String blankMainWavelengthAbsorbance) {
        this.blankMainWavelengthAbsorbance = blankMainWavelengthAbsorbance;
    }

    public String getBlankSubWavelengthAbsorbance() {
        return blankSubWavelengthAbsorbance;
    }

    public void setBlankSubWavelengthAbsorbance(String blankSubWavelengthAbsorbance) {
        this.blankSubWavelengthAbsorbance = blankSubWavelengthAbsorbance;
    }

    /**
     * The sample-blank intensities are single doubles starting at 0.0, not nested arrays like the
     * well readings.
     */
    public double getSampleBlankMainLightIntensity() {
        return sampleBlankMainLightIntensity;
    }

    public void setSampleBlankMainLightIntensity(double sampleBlankMainLightIntensity) {
        this.sampleBlankMainLightIntensity = sampleBlankMainLightIntensity;
    }

    public double getSampleBlankSecondaryLightIntensity() {
        return sampleBlankSecondaryLightIntensity;
    }

    public void setSampleBlankSecondaryLightIntensity(double sampleBlankSecondaryLightIntensity) {
        this.sampleBlankSecondaryLightIntensity = sampleBlankSecondaryLightIntensity;
    }

    public String getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = collectionTime;
    }

    /**
     * List form of the collection times; independent of getCollectionTime, which starts as "[]".
     */
    public JSONArray getCollectionTimeList() {
        return collectionTimeList;
    }

    /**
     * Stores the reference given, so later changes the caller makes to that array show up through
     * getCollectionTimeList.
     */
    public void setCollectionTimeList(JSONArray collectionTimeList) {
        this.collectionTimeList = collectionTimeList;
    }
}
