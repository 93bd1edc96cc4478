/*
 * Gathers the fixed values the rest of the app shares: preference and setting keys, job status
 * labels, relative web service paths, launch URL parameter names, and a few display labels and
 * numbers. None of it holds state or runs logic, and callers read the fields directly. Each field
 * is a static final literal, so Java copies its value into every class that uses it at compile
 * time, and a changed value takes effect only once those classes are rebuilt. DataUtility, for
 * instance, joins the app's files directory, CONST_JOB_MEDIA_PATH and the current job ID to find a
 * job's media folder.
 */
package com.calvavex.psm.Utilities;

/**
 * Declares only public static final fields and no constructor of its own, so an instance made
 * through the default constructor carries no data of its own.
 */
public class Constants {

    /**
     * Setting keys are plain strings, and their values differ in case style (camelCase,
     * PascalCase), so any lookup must use the exact value held here.
     */
    public static final String CONST_DEPARTMENT_PREFERENCES_NAME_SETTING = "departmentPrefsName";
    public static final String CONST_ALLOW_CAMERA_IMPORT = "allowCameraImport";
    public static final String CONST_ALLOW_VIDEO = "allowVideo";
    public static final String CONST_MAX_PHOTO_QUALITY = "maxPhotoQuality";
    public static final String CONST_MAX_VIDEO_QUALITY = "videoQuality";
    public static final String CONST_MAX_VIDEO_LENGTH = "maxVideoLength";
    public static final String CONST_MAX_VIDEO_FRAME_RATE = "videoFrameRate";
    public static final String CONST_RETRY_INTERVAL  = "retryInterval";
    public static final String CONST_RETRY_USE_SERIES_DESCRIPTION  = "useSeriesDescription";
    public static final String CONST_MAX_RETRIES  = "maxRetries";
    public static final String CONST_TOUCH_ID_ENABLED = "TouchIDEnabled";
    public static final String CONST_DID_PROMPT_USER_FOR_TOUCH_ID = "didPromptUserForTouchID";
    public static final String CONST_AUTHENTICATION_TOKEN = "AuthenticationToken";
    public static final String CONST_ALLOW_PERSISTENT_LOGIN = "allowPersistentLogin";
    public static final String CONST_REMEMBER_USER_CREDENTIALS = "rememberUserCredentials";
    public static final String CONST_CURRENT_JOBID = "currentJobID";
    public static final String CONST_EPIC_WEB_SERVICES_LOOKUP_SOURCE = "QUERY_EPIC_WS";
    /**
     * Starts and ends with a slash because DataUtility puts it between the files directory path,
     * which has no trailing separator, and the job ID; for example, a files directory of
     * /data/x/files and job 42 give /data/x/files/PSM_Job_Media/42.
     */
    public static final String CONST_JOB_MEDIA_PATH = "/PSM_Job_Media/";
    /**
     * The two values differ in case, lowercase "jpg" against uppercase "MP4", so a case-sensitive
     * comparison must match each one exactly.
     */
    public static final String CONST_MIME_TYPE_JPEG = "jpg";
    public static final String CONST_MIME_TYPE_MPEG = "MP4";
    public static final String CONST_CONFIDENTIALITY_CODE_RESTRICTED = "Restricted";
    public static final String CONST_CONFIDENTIALITY_CODE_NORMAL = "Normal";
    /**
     * Job status labels. At run time only the string values are seen, so changing a value changes
     * what is matched, while renaming a field does not; the two metadata fields below use SEND in
     * their names but SENDING in their values.
     */
    public static final String CONST_JOB_STATUS_CREATED = "JOB_CREATED";
    public static final String CONST_JOB_STATUS_SENDING_MEDIA  = "SENDING_MEDIA";
    public static final String CONST_JOB_STATUS_SENDING_MEDIA_COMPLETE  = "SENDING_MEDIA_COMPLETE";
    public static final String CONST_JOB_STATUS_SENDING_MEDIA_ERROR  = "SENDING_MEDIA_ERROR";
    public static final String CONST_JOB_STATUS_SENDING_METADATA  = "SENDING_METADATA";
    public static final String CONST_JOB_STATUS_SEND_METADATA_COMPLETE  = "SENDING_METADATA_COMPLETE";
    public static final String CONST_JOB_STATUS_SEND_METADATA_ERROR  = "SENDING_METADATA_ERROR";
    public static final String CONST_JOB_STATUS_READY = "JOB_READY";
    public static final String CONST_JOB_STATUS_UNKNOWN = "UNKNOWN";
    public static final String CONST_BARCODE_FORCE_SERIES_DESCRIPTION = "forceSeriesDescription";
    public static final String CONST_BARCODE_FORMAT_ACCESSION = "ACCESSION";
    public static final String CONST_BARCODE_FORMAT_MRN = "MRN";
    public static final String CONST_BARCODE_FIELD_FORMAT = "barcodeFormat";
    public static final String CONST_BARCODE_FIELD_DELIMITER = "barcodeFieldDelimiter";
    public static final String CONST_DEPARTMENT_SETTING = "DepartmentSetting";
    public static final String CONST_MODALITY_SETTING = "ModalitySetting";
    public static final String CONST_DEVICE_NAME = "DeviceName";
    public static final String CONST_DEVICE_LANGUAGE = "DeviceLanguage";
    public static final String CONST_DTF_FORMAT = "DTFFormat";
    public static final String CONST_SERIES_DESCRIPTION = "SeriesDescription";
    /**
     * Unlike the keys around it, this value is a readable phrase rather than a short key.
     */
    public static final String CONST_SELECT_SERIES_DESCRIPTION_STRING = "Select a description";
    public static final String CONST_USERNAME = "username";
    public static final String CONST_SERVER_ADDRESS = "ServerAddress";
    public static final String CONST_HTTP_PROTOCOL = "HttpProtocol";
    public static final String CONST_IS_SECURE_URL = "IsSecureURL";
    public static final String CONST_DESTINATION_GROUP_LIST_SETTING = "destinationGroupList";
    public static final String CONST_SUPPORTED_DEVICE_LIST_SETTING = "supportedDeviceList";
    public static final String CONST_DEFAULT_QUERY_SOURCE_SETTING = "defaultQuerySource";
    public static final String CONST_LOOKUP_QUERY_SOURCE = "LookupQuerySource";
    public static final String CONST_AE_TITLE_SETTING = "aeTitleSetting";
    public static final String CONST_DEPARTMENT_SERIES_DESCRIPTIONS_SETTING = "departmentSeriesDescriptions";
    public static final String CONST_EHR_DEPARTMENT_CODES_SETTING = "ehrDepartmentCodes";
    /**
     * The *_BASE_URL values are relative paths beginning with a slash; on their own they hold no
     * scheme or host.
     */
    public static final String CONST_LOOKUP_TYPE_LIST_BASE_URL = "/api/v1/config/lookuptypelist";
    public static final String CONST_LAUNCH_BASE_URL = "/api/v1/config/ehr/epic/args/decrypt";
    public static final String CONST_LOOKUP_BASE_URL = "/api/v2/query";
    public static final String CONST_BODYMAP_BASE_URL = "/api/v1/config/bodymap";
    public static final String CONST_METADATA_BASE_URL = "/api/v2/data/metadata";
    public static final String CONST_MEDIA_BASE_URL = "/api/v2/data/media";
    public static final String CONST_CONFIGURATION_BASE_URL = "/api/v1/config/all";
    public static final String CONST_IS_DEFAULT_SETTING = "isDefaultSetting";
    public static final String CONST_OTHER_SETTINGS = "otherSettings";
    /**
     * Ends in an open query parameter, so the value is appended directly after the equals sign
     * with nothing in between.
     */
    public static final String CONST_WRITE_AUDIT_LOG_BASE_URL = "/api/v1/log/write?sid=";
    /**
     * Ends with a bare question mark, so everything appended after it forms the query string.
     */
    public static final String CONST_USER_PERMISSION_BASE_URL = "/api/v3/user/management/permission/user?";
    public static final String CONST_RENEW_SESSION_BASE_URL = "/api/v2/user/renewsession";
    public static final String CONST_AUTH_BASE_URL_V2 = "/api/v2/user/authenticate";
    public static final String CONST_AUTH_BASE_URL_V3 = "/api/v3/user/authenticate";
    public static final String CONST_CORE_VERSION_511 = "5.1.0";
    public static final String CONST_CORE_VERSION_500 = "5.0.0";
    /**
     * Like the audit log path, this ends in an open query parameter whose value is appended
     * directly.
     */
    public static final String CONST_DOMAINS_BASE_URL  = "/api/v3/user/management/ldap/all?sid=";
    /**
     * Ends with a slash, so the next path segment is appended straight after it.
     */
    public static final String CONST_USER_DEPARTMENTS_BASE_URL = "/api/v3/user/management/user/dept/";
    public static final String CONST_GET_CORE_SERVER_VERSION_BASE_URL = "/api/v1/server/version";
    public static final String CONST_LOOKUP_LIST_SETTING = "lookupList";
    /**
     * Also ends with a slash, so the following segment is joined without adding a separator.
     */
    public static final String CONST_USER_ID_BASE_URL = "/api/v3/user/management/user/find/";
    public static final String CONST_UNDO_MODIFIED_IMAGE_FLAG = "undoModifiedImageFlag";
    public static final String CONST_UNDO_MOD_FILES_LIST_FLAG = "modFilesList";
    public static final String CONST_USER_DID_START_DRAWING_FLAG = "userStartedDrawing";
    public static final String CONST_USER_DID_UNDO_INDIVIDUAL_MEDIA_OBJECT_FLAG = "userDidUndoIndividualMediaObject";
    public static final String CONST_TOUCH_ID_ALLOWED = "touchIDAllowed";
    public static final String CONST_REMEMBER_ME_USERNAME = "rememberMeUsername";
    public static final String CONST__REMEMBER_ME_PASSWORD = "rememberMePassword";
    public static final String CONST_CAPTURE_MODE_PHOTO = "Photo";
    public static final String CONST_CAPTURE_MODE_VIDEO = "Video";
    public static final String CONST_DEVICE_TYPE = "DeviceType";
    public static final int CONST_1000MB = 1000;
    /**
     * Every launch parameter name in this group is an all-lowercase string.
     */
    public static final String CONST_URL_LAUNCH_PARAM_ISSSL = "isssl";
    public static final String CONST_URL_LAUNCH_PARAM_SERVERIP = "serverip";
    public static final String CONST_URL_LAUNCH_PARAM_RETURN_URL = "returnurl";
    public static final String CONST_URL_LAUNCH_PARAM_AUTO_QUERY = "autoquery";
    /**
     * Holds the same value as CONST_USERNAME, so the two strings are equal and either one matches
     * the same text.
     */
    public static final String CONST_URL_LAUNCH_PARAM_USERNAME = "username";
    public static final String CONST_URL_LAUNCH_PARAM_DOMAIN = "domain";
    public static final String CONST_URL_LAUNCH_PARAM_PASSWORD = "password";
    public static final String CONST_URL_LAUNCH_PARAM_SCROLL = "scroll";
    public static final String CONST_URL_LAUNCH_PARAM_MRN = "mrn";
    public static final String CONST_URL_LAUNCH_PARAM_ACC = "acc";
    public static final String CONST_URL_LAUNCH_PARAM_OPERATOR = "operator";
    public static final String CONST_URL_LAUNCH_PARAM_PATIENTNAME = "patientname";
    public static final String CONST_URL_LAUNCH_PARAM_FIRSTNAME = "firstname";
    public static final String CONST_URL_LAUNCH_PARAM_MIDDLENAME = "middlename";
    public static final String CONST_URL_LAUNCH_PARAM_LASTNAME = "lastname";
    public static final String CONST_URL_LAUNCH_PARAM_DOB = "dob";
    public static final String CONST_URL_LAUNCH_PARAM_SEX = "sex";
    public static final String CONST_URL_LAUNCH_PARAM_DEPARTMENT = "department";
    public static final String CONST_URL_LAUNCH_PARAM_STUDY_DESCRIPTION = "studydesc";
    public static final String CONST_URL_LAUNCH_PARAM_ALLOW_QUERY = "allowquery";

}
