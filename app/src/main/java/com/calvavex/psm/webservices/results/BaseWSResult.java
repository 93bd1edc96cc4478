/*
 * Holds the outcome that web service calls report: a success flag, a message and an HTTP status
 * code, each with a getter and setter. Subclasses add a call-specific payload.
 */
package com.calvavex.psm.webservices.results;

public class BaseWSResult {
    private boolean IsSuccessful = false;
    private String WSResponseMessage = "";
    /**
     * Defaults to 200, so a result whose code was never set reads as 200.
     */
    private int WSHttpResponseCode = 200;

    public boolean IsSuccessful() {
        return IsSuccessful;
    }

    public void setSuccessful(boolean successful) {
        IsSuccessful = successful;
    }

    public void setWSResponseMessage(String WSResponseMessage) {
        this.WSResponseMessage = WSResponseMessage;
    }

    public void setWSHttpResponseCode(int WSHttpResponseCode) {
        this.WSHttpResponseCode = WSHttpResponseCode;
    }

    public int getWSHttpResponseCode() {
        return this.WSHttpResponseCode;
    }

    public String getWSResponseMessage() {
        return this.WSResponseMessage;
    }
}
