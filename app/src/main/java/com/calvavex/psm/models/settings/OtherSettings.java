/*
 * Holds settings that are not tied to a department or device: a retry count and interval, the
 * barcode format and field delimiter, and two flags for series descriptions. SettingsCollection
 * holds one instance, and Gson fills it by field name. Ints default to zero and booleans to false
 * when the reply leaves them out.
 */
package com.calvavex.psm.models.settings;

public class OtherSettings {
    /**
     * Stored exactly as given, with no bound or unit enforced here, so a zero or negative value
     * passes through unchanged.
     */
    private int m_MaxRetries;
    private int m_RetryInterval;

    private String m_BarcodeFormat;
    private boolean m_UseSeriesDesc;
    private String m_BarcodeFieldDelimiter;
    private boolean m_ForceSeriesDescSelection;


    //    Properties
    public int getMaxRetries() {
        return m_MaxRetries;
    }

    public void setMaxRetries(int _value) {
        m_MaxRetries = _value;
    }

    public int getRetryInterval() {
        return m_RetryInterval;
    }

    public void setRetryInterval(int _value) {
        m_RetryInterval = _value;
    }

    public String getBarcodeFormat() {
        return m_BarcodeFormat;
    }

    public void setBarcodeFormat(String _value) {
        m_BarcodeFormat = _value;
    }

    public boolean isUseSeriesDesc() {
        return m_UseSeriesDesc;
    }

    public void setUseSeriesDesc(boolean _value) {
        m_UseSeriesDesc = _value;
    }

    public String getBarcodeFieldDelimiter() {
        return m_BarcodeFieldDelimiter;
    }

    public void setBarcodeFieldDelimiter(String _value) {
        m_BarcodeFieldDelimiter = _value;
    }

    public boolean isForceSeriesDescSelection() {
        return m_ForceSeriesDescSelection;
    }

    public void setForceSeriesDescSelection(boolean _value) {
        m_ForceSeriesDescSelection = _value;
    }

}
