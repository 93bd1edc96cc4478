/*
 * Carries a location string, null until setLocation; the field is protected so subclasses can read
 * or write it directly.
 */
package com.calvavex.psm.webservices.results;

public class MetaDataWSResult extends BaseWSResult {
    protected String mLocation;

    public MetaDataWSResult() {

    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        this.mLocation = location;
    }
}
