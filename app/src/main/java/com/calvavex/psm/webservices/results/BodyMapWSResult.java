/*
 * Holds five lists of strings, one each for arm, leg, head, upper torso and lower torso. Each list
 * starts empty rather than null, so getters return an empty list until filled.
 */
package com.calvavex.psm.webservices.results;

import java.util.ArrayList;

public class BodyMapWSResult extends BaseWSResult {
    /**
     * The fields are public, so callers may change them directly as well as through the setters; a
     * setter stores the given list itself, and passing null makes the matching getter return null.
     */
    public ArrayList<String> armArray = new ArrayList<>();
    public ArrayList<String> legArray = new ArrayList<>();
    public ArrayList<String> headArray = new ArrayList<>();
    public ArrayList<String> upperTorsoArray = new ArrayList<>();
    public ArrayList<String> lowerTorsoArray = new ArrayList<>();

    public ArrayList<String> getArmArray() {
        return armArray;
    }

    public void setArmArray(ArrayList<String> armArray) {
        this.armArray = armArray;
    }

    public ArrayList<String> getLegArray() {
        return legArray;
    }

    public void setLegArray(ArrayList<String> legArray) {
        this.legArray = legArray;
    }

    public ArrayList<String> getHeadArray() {
        return headArray;
    }

    public void setHeadArray(ArrayList<String> headArray) {
        this.headArray = headArray;
    }

    public ArrayList<String> getUpperTorsoArray() {
        return upperTorsoArray;
    }

    public void setUpperTorsoArray(ArrayList<String> upperTorsoArray) {
        this.upperTorsoArray = upperTorsoArray;
    }

    public ArrayList<String> getLowerTorsoArray() {
        return lowerTorsoArray;
    }

    public void setLowerTorsoArray(ArrayList<String> lowerTorsoArray) {
        this.lowerTorsoArray = lowerTorsoArray;
    }
}
