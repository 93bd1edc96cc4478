/*
 * Holds five lists of body-part names, one each for arm, leg, head, upper torso and lower torso.
 * Each list starts empty and can be reached both as a public field and through a getter and
 * setter. Getters return the live list, and setters store the caller's list itself, so a change
 * made on either side shows on the other. Neither constructor sets anything, so a new instance
 * always has five empty lists.
 */
package com.calvavex.psm.models.settings;

import android.content.Context;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;

import java.util.ArrayList;

public final class BodyParts {

    public ArrayList<String> armArray = new ArrayList<String>();

    public ArrayList<String> legArray = new ArrayList<String>();

    public ArrayList<String> headArray = new ArrayList<String>();

    public ArrayList<String> upperTorsoArray = new ArrayList<String>();

    public ArrayList<String> lowerTorsoArray = new ArrayList<String>();

   DefaultPreferences mDefaultPreferences;

    Context mContext;

    public BodyParts()
    {

    }



    /**
     * Takes a Context but keeps nothing from it, so mContext and mDefaultPreferences stay null
     * after either constructor.
     */
    public BodyParts(Context context)
    {

    }

    public final ArrayList<String> getArmArray() {
        return armArray;
    }

    public void setArmArray(ArrayList<String> armArray) { this.armArray = armArray; }

    public final ArrayList<String> getHeadArray() {
        return headArray;
    }

    public final void setHeadArray(ArrayList<String> headArray) { this.headArray = headArray;}


    public ArrayList<String> getLegArray() {
        return legArray;
    }

    public void setLegArray(ArrayList<String> legArray) {this.legArray = legArray;}

    public ArrayList<String> getUpperTorsoArray()
    {
        return upperTorsoArray;
    }

    public void setUpperTorsoArray(ArrayList<String> upperTorsoArray)

    {
        this.upperTorsoArray = upperTorsoArray;
    }


    public ArrayList<String> getLowerTorsoArray()
    {
        return lowerTorsoArray;
    }

    public void setLowerTorsoArray(ArrayList<String> lowerTorsoArray)

    {
        this.lowerTorsoArray = lowerTorsoArray;
    }


}
