/*
 * Plain bean for one age-group label tied to a species code and a language code, with no
 * validation in any setter.
 */
package com.prinono.biochemical.entity;

public class PetAgeGroup {
    //年龄段
    private String ageGroup = "";
    //物种
    private int petSpecies;
    //语言
    private int language;

    public String getAgeGroup() {
        return ageGroup;
    }

    public void setAgeGroup(String ageGroup) {
        this.ageGroup = ageGroup;
    }

    /**
     * Both codes are ints that start at 0 until set.
     */
    public int getPetSpecies() {
        return petSpecies;
    }

    public void setPetSpecies(int petSpecies) {
        this.petSpecies = petSpecies;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
    }
}
