/*
 * Carries the outcome of an operation as a success flag plus an error message.
 */
package com.calvavex.psm.db;

public class DBResult {
    private boolean IsSuccessful;
    private String ErrorMessage;

    /**
     * Starts as a failure with an empty message, so success must be set explicitly.
     */
    public DBResult(){
        IsSuccessful = false; ErrorMessage = "";
    }

    public boolean isSuccessful() {
        return IsSuccessful;
    }

    public void setSuccessful(boolean successful) {
        IsSuccessful = successful;
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }
}
