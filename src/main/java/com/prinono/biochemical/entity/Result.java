/*
 * Plain holder for one biochemical result row, pairing the serial number, sample ID and reagent
 * disk batch with the tested project, the pet and owner details and the test start and end times.
 * It only stores values: no setter checks, converts or links one field to another. sampleType,
 * petSex, petSpecies and ageGroup are bare ints here, and only sampleType has its codes noted
 * beside it; times and the pet's age are kept as text.
 */
package com.prinono.biochemical.entity;

/**
 * 生化结果实体，对应result表
 */
public class Result {
    /**
     * Text fields start as empty strings and numbers as 0, like the sibling entities. The id is a
     * float so DatabaseUtils.parsingClass skips it, and del starts at 0 because listings read del = 0.
     */
    private float id;
    //流水号
    private String serialNumber = "";
    //试剂盘批号
    private String reagentDiskBatchNumber = "";
    //样本ID
    private String sampleId = "";
    //项目名缩写
    private String projectNumber = "";
    //项目名
    private String projectName = "";
    //样本类型（0：血清，1：全血...）
    private int sampleType = 0;
    //主人姓名
    private String ownersName = "";
    //宠物名
    private String petName = "";
    //宠物年龄（月）
    private String petAge = "";
    //宠物年龄组
    private int ageGroup = 0;
    //宠物性别
    private int petSex = 0;
    //宠物种类
    private int petSpecies = 0;
    //测试开始时间
    private String testStartTime = "";
    //测试结束时间
    private String testEndTime = "";
    //删除标志位
    private int del = 0;

    public float getId() {
        return id;
    }

    /**
     * Float ids are exact only up to 16,777,216; 16,777,217 would be stored as 16,777,216.
     */
    public void setId(float id) {
        this.id = id;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getReagentDiskBatchNumber() {
        return reagentDiskBatchNumber;
    }

    public void setReagentDiskBatchNumber(String reagentDiskBatchNumber) {
        this.reagentDiskBatchNumber = reagentDiskBatchNumber;
    }

    public String getSampleId() {
        return sampleId;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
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

    public int getSampleType() {
        return sampleType;
    }

    /**
     * The value is stored as given; a number outside the codes noted on the field is not rejected.
     */
    public void setSampleType(int sampleType) {
        this.sampleType = sampleType;
    }

    public String getOwnersName() {
        return ownersName;
    }

    public void setOwnersName(String ownersName) {
        this.ownersName = ownersName;
    }

    public String getPetName() {
        return petName;
    }

    public void setPetName(String petName) {
        this.petName = petName;
    }

    public String getPetAge() {
        return petAge;
    }

    /**
     * petAge is free text, so nothing here stops a non-numeric value, and setting it never changes
     * ageGroup, nor the other way round.
     */
    public void setPetAge(String petAge) {
        this.petAge = petAge;
    }

    public int getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(int ageGroup) {
        this.ageGroup = ageGroup;
    }

    public int getPetSex() {
        return petSex;
    }

    public void setPetSex(int petSex) {
        this.petSex = petSex;
    }

    public int getPetSpecies() {
        return petSpecies;
    }

    public void setPetSpecies(int petSpecies) {
        this.petSpecies = petSpecies;
    }

    public String getTestStartTime() {
        return testStartTime;
    }

    /**
     * Start and end times are plain Strings, so no order between them is enforced, and comparing
     * them as text only works when both use the same fixed-width format.
     */
    public void setTestStartTime(String testStartTime) {
        this.testStartTime = testStartTime;
    }

    public String getTestEndTime() {
        return testEndTime;
    }

    public void setTestEndTime(String testEndTime) {
        this.testEndTime = testEndTime;
    }

    public int getDel() {
        return del;
    }
}
