/*
 * Holds one calibration record as a plain bean: project name and number, time, mode and a deletion
 * flag, each read and written through a getter and setter with no checks. Strings start empty and
 * ints at 0, so a new object returns no null until a setter is given one.
 */
package com.prinono.biochemical.entity;

/**
 * 校准者实体，存储创建时间，校准类型，以及项目校准记录
 */
public class Calibrator {
    /**
     * Held as a float, while CalibratorDetails refers to a calibrator through an int field.
     */
    private float id;
    //项目名称
    private String projectName = "";
    //项目编号
    private String projectNumber = "";
    //校准时间
    private String calibratorTime = "";
    //校准模式
    private int calibratorMode = 0;
    //删除标志位
    private int del = 0;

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

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getCalibratorTime() {
        return calibratorTime;
    }

    public void setCalibratorTime(String calibratorTime) {
        this.calibratorTime = calibratorTime;
    }

    public int getCalibratorMode() {
        return calibratorMode;
    }

    public void setCalibratorMode(int calibratorMode) {
        this.calibratorMode = calibratorMode;
    }

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }
}
