/*
 * Holds the capture and display settings for one device. Gson fills it from the configuration
 * reply, using the field names as keys, and instances appear both in SettingsCollection's device
 * list and in each DepartmentSettings' supported devices. The allow-video and allow-image flags
 * are stored as strings, while persistent login and camera import are booleans, so callers must
 * read the two kinds differently. Any field missing from the JSON keeps its Java default: null for
 * strings, zero for ints and false for booleans.
 */
package com.calvavex.psm.models.settings;

public class DeviceSettings
{
    private String m_DeviceType;
    private String m_PhotoQlty;
    private String m_VideoQlty;
    /**
     * This is zero when the reply leaves it out, and nothing here rejects a zero or negative
     * value.
     */
    private int m_VideoFrameRate;
    private int m_MaxVideoLength;
    private String m_AllowVideo;
    private boolean m_AllowPersistentLogin;
    private boolean m_AllowCameraImport;
    private String m_DTFormat;
    private String m_KBLanguage;
    private String m_DeviceLanguage;
    private String m_AllowImage;

    // Properties

    public String getDeviceType() { return m_DeviceType; }

    public void setDeviceType(String _value) { m_DeviceType = _value; }

    public String getPhotoQlty() { return m_PhotoQlty; }

    public void setPhotoQlty(String _value) { m_PhotoQlty = _value; }


    public String getVideoQlty() {
        return m_VideoQlty;
    }

    public void setVideoQlty(String _value) { m_VideoQlty = _value; }

    public int getVideoFrameRate() { return m_VideoFrameRate; }

    public void setVideoFrameRate(int _value) { m_VideoFrameRate = _value; }

    public int getMaxVideoLength() {
        return m_MaxVideoLength;
    }

    public void setMaxVideoLength(int _value) {
        m_MaxVideoLength = _value;
    }

    public String getAllowVideo() {
        return m_AllowVideo;
    }

    public void setAllowVideo(String _value) {
        m_AllowVideo = _value;
    }

    public boolean isAllowPersistentLogin() {
        return m_AllowPersistentLogin;
    }

    public void setAllowPersistentLogin(boolean _value) {
        m_AllowPersistentLogin = _value;
    }

    public boolean isAllowCameraImport() {
        return m_AllowCameraImport;
    }

    public void setAllowCameraImport(boolean _value) {
        m_AllowCameraImport = _value;
    }

    public String getDTFormat() {
        return m_DTFormat;
    }

    public void setDTFormat(String _value) {
        m_DTFormat = _value;
    }

    /**
     * Reads m_KBLanguage. Its setter is named setKBLanguage, so the getter and setter of this
     * field do not share a name.
     */
    public String getKeyBoardLanguage() {
        return m_KBLanguage;
    }

    public void setKBLanguage(String _value) {
        m_KBLanguage = _value;
    }

    public String getDeviceLanguage() {
        return m_DeviceLanguage;
    }

    public void setDeviceLanguage(String _value) {
        m_DeviceLanguage = _value;
    }

    public String getAllowImage() {
        return m_AllowImage;
    }

    public void setAllowImage(String _value) {
        m_AllowImage = _value;
    }

}
