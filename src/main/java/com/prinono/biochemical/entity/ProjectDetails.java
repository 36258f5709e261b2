/*
 * Plain holder for one project row: its number, its name, the script text of a whole test file and
 * a delete flag, each with a getter and setter and defaults of empty text and 0.
 */
package com.prinono.biochemical.entity;

/**
 * 项目信息实体，对应project_details表
 */
public class ProjectDetails {
    /**
     * del starts at 0, since callers may not set it and listings read del = 0.
     */
    private float id;
    //项目编号（批号）
    private String projectNumber = "";
    //项目名称
    private String projectName = "";
    //脚本（整个测试文件）
    private String script = "";
    //删除标志位
    private int del = 0;

    public float getId() {
        return id;
    }

    /**
     * A float id keeps whole numbers exact only up to 16,777,216; 16,777,217 would be stored as
     * 16,777,216.
     */
    public void setId(float id) {
        this.id = id;
    }

    public String getProjectNumber() {
        return projectNumber;
    }

    public void setProjectNumber(String projectNumber) {
        this.projectNumber = projectNumber;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getScript() {
        return script;
    }

    /**
     * No length or format check happens here, so whatever text is passed is stored as it is.
     */
    public void setScript(String script) {
        this.script = script;
    }

    public int getDel() {
        return del;
    }

    public void setDel(int del) {
        this.del = del;
    }
}
