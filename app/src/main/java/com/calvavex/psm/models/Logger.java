/*
 * One log entry held as nine string fields that callers fill in before use.
 */
package com.calvavex.psm.models;

public class Logger {
    public String Application_Name;
    public String Class_Name;
    public String Method_Name;
    public String Severity;
    public String Station_Name;
    public String Message;
    public String Thread_Name;
    public String Time_Stamp;
    public String Originating_Ip;

    /**
     * Every field gets a value here, so none starts null; Severity defaults to INFO.
     */
    public Logger(){
        Originating_Ip = "";
        Application_Name = "PACSSCAN_MOBILE";
        Class_Name = "";
        Method_Name = "";
        Severity = "INFO";
        Message = "Sample Message";
        Station_Name = "Android";
        Thread_Name = "";
        Time_Stamp = "";
    }
}
