/*
 * Bundles helpers shared by the app's screens. These cover vibration feedback, an admin log-off
 * that resets two preference stores, conversions between YYYYMMDD and MM/DD/YYYY strings, bitmap
 * rotation by orientation or angle, current date and time strings, and file-size conversion.
 * Device checks report night mode, flash and network state. One rotation variant also rewrites the
 * image file as JPEG. The constructor fetches the preference wrappers and the vibrator service
 * once for the instance methods, while the two size helpers are static and need no instance.
 */
package com.calvavex.psm.Utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.SharedPreferencesManager.OtherSettingsPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class ApplicationUtility {

    //region VARIABLE DECLARATION
    Context mContext;
    DefaultPreferences mDefaultPreferences;
    DepartmentSettingPreferences mDepartmentSettingPreferences;
    OtherSettingsPreferences mOtherSettingsPreferences;
    Vibrator mVibrator;

    //endregion

    public ApplicationUtility(Context context) {
        this.mContext = context;
        mDefaultPreferences = new DefaultPreferences(mContext);
        mDepartmentSettingPreferences = new DepartmentSettingPreferences(mContext);
        mOtherSettingsPreferences = new OtherSettingsPreferences(mContext);
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    public void vibrate() {
        // Vibrates for 10 milliseconds, a short tap; this needs the VIBRATE permission.
        mVibrator.vibrate(10);
    }

    //region LOG OFF ADMIN

    public void logOffAdmin() {
        // Resets the default and other-settings stores; department settings are left as they are.
        mDefaultPreferences.resetDefaultPreferences();
        mOtherSettingsPreferences.resetOtherSettingsPreferences();
    }

    //endregion

    //region CONVERT STRING DATE FORMAT

    //converts a YYYYMMDD date to MM/DD/YYYY
    public String formatDateForDisplay(String data) {
        String returnVal = data;

        // Only 8-character input is reformatted, and any other string is returned unchanged. For
        // example, "12345678" splits into year "1234", month "56" and day "78" and becomes
        // "56/78/1234".
        if (returnVal.length() == 8) {
            //year
            String returnYear = returnVal.substring(0, 4);

            //month
            String returnMonth = returnVal.substring(4, 6);

            //day
            String returnDay = returnVal.substring(6, 8);

            //combine to MM/DD/YYYY
            returnVal = returnMonth + "/" + returnDay + "/" + returnYear; //US
        }

        return returnVal;
    }

    public String formatDateForDicom(String usDate) {
        // Stripping slashes first turns "12/34/5678" into "12345678", which reorders to "5678" +
        // "12" + "34" = "56781234".
        String cleanedUpDateString = usDate.replace("/", "");
        String dicomDate = "";

        // Any other length returns the empty string; for example, "1/2/3456" strips to six
        // characters.
        if (cleanedUpDateString.length() == 8) {
            //year
            String dicomYear = cleanedUpDateString.substring(4, 8);

            //month
            String dicomMonth = cleanedUpDateString.substring(0, 2);

            //day
            String dicomDay = cleanedUpDateString.substring(2, 4);

            //combine to YYYYMMDD
            dicomDate = dicomYear + dicomMonth + dicomDay;
        }

        return dicomDate;
    }

    //endregion

    //region ROTATE BITMAP IMAGE

    public Bitmap getRotatedBitmap(Bitmap original, int screenOrientation) {
        Matrix matrix = new Matrix();
        // Surface constants map to fixed angles: ROTATION_0 gives 90, ROTATION_90 and ROTATION_180
        // give 0, and ROTATION_270 gives 180. Any other value keeps the identity matrix.
        switch (screenOrientation) {
            case Surface.ROTATION_0:
                matrix.setRotate(90);
                break;
            case Surface.ROTATION_90:
                matrix.setRotate(0);
                break;
            case Surface.ROTATION_180:
                matrix.setRotate(0);
                break;
            case Surface.ROTATION_270:
                matrix.setRotate(180);
                break;
        }
        // With a 90-degree matrix createBitmap swaps the dimensions, so a 400x300 bitmap comes
        // back as 300x400; filter true smooths the resampling.
        return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
    }

    private Bitmap rotatedImageBitmap(Bitmap bitmap, int orientation) {
        ExifInterface exifReader = null;
        int exifInformation = exifReader.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
        Matrix matrix = new Matrix();
        switch (exifInformation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
        }

        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public Bitmap rotateBitmapWithOrientation(Bitmap bitmap, String mediaPath, int screenOrientation) {

        Matrix matrix = new Matrix();
        // Here the orientation is given in degrees, not as Surface constants. Only 90 and 180
        // rotate the bitmap; every other value, including 270, leaves it unrotated.
        switch (screenOrientation) {
            case 90:
                matrix.setRotate(90);
                break;
            case 180:
                matrix.setRotate(180);
                break;
        }

        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        File file = new File(mediaPath);

        try {
            // Overwrites the file at mediaPath with the rotated image as a JPEG at quality 90.
            FileOutputStream out = new FileOutputStream(file);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

        } catch (Exception e) {
            // On a write failure the user sees a toast, but the rotated bitmap is still returned,
            // so the in-memory image and the file can differ.
            Log.d("PhotoHandler", "File" + mediaPath + "not saved: "
                    + e.getMessage());
            Toast.makeText(mContext, "Image could not be saved.",
                    Toast.LENGTH_LONG).show();
        }

        return rotatedBitmap;
    }

    public Bitmap rotateBitmapWithRotation(Bitmap original, float rotationAngleDegree) {
        int w = original.getWidth();
        int h = original.getHeight();
        Matrix matrix = new Matrix();
        // Any angle is accepted; for angles that are not multiples of 90 the result grows to the
        // bounding box of the rotated image.
        matrix.setRotate(rotationAngleDegree);
        Bitmap rotatedBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        rotatedBitmap = Bitmap.createBitmap(original, 0, 0, w, h, matrix, true);
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, w, h, true);
        return rotatedBitmap;
    }

    //endregion

    //region COLLECT / RETURN FORMATED DATE COMPONENTS

    public  String getCurrentDateString() {
        // build date information
        Calendar dicomDateInfo = Calendar.getInstance();
        String imageCaptureDay = Integer.toString(dicomDateInfo.get(Calendar.DATE));
        // Calendar.MONTH counts from 0, so adding 1 gives the range 1-12.
        String imageCaptureMonth = Integer.toString(dicomDateInfo.get(Calendar.MONTH) + 1);
        String imageCaptureYear = Integer.toString(dicomDateInfo.get(Calendar.YEAR));

        // create formatted date
        if (Integer.parseInt(imageCaptureDay) <10) {
            String zero = Integer.toString(0);
            imageCaptureDay = zero + imageCaptureDay;
        }

        if (Integer.parseInt(imageCaptureMonth) <10) {
            String zero = Integer.toString(0);
            imageCaptureMonth  = zero + imageCaptureMonth;
        }

        String imageCreationDate = imageCaptureYear + imageCaptureMonth + imageCaptureDay;
        return imageCreationDate;
    }

    public String getCurrentTimeString() {
        String imageCreationTime;
        String imageCaptureHour;
        String imageCaptureMinute;
        String imageCaptureSecond;

        // build time information
        Calendar dicomTimeInfo = Calendar.getInstance();
        // HOUR_OF_DAY runs from 0 to 23, so the result uses the 24-hour clock; after padding,
        // 9:05:07 becomes "090507".
        imageCaptureHour = Integer.toString(dicomTimeInfo.get(Calendar.HOUR_OF_DAY));
        imageCaptureMinute = Integer.toString(dicomTimeInfo.get(Calendar.MINUTE));
        imageCaptureSecond = Integer.toString(dicomTimeInfo.get(Calendar.SECOND));

        // create formatted time

        if (Integer.parseInt(imageCaptureHour) <10) {
            String zero  = Integer.toString(0);
            imageCaptureHour = zero + imageCaptureHour;
        }

        if (Integer.parseInt(imageCaptureMinute) <10) {
            String zero  = Integer.toString(0);
            imageCaptureMinute = zero + imageCaptureMinute;
        }

        if (Integer.parseInt(imageCaptureSecond) <10) {
            String zero  = Integer.toString(0);
            imageCaptureSecond = zero + imageCaptureSecond;
        }
        imageCreationTime = imageCaptureHour + imageCaptureMinute + imageCaptureSecond;

        return imageCreationTime;
    }

    //endregion

    //region COLLECT FILE SIZE

    //whole megabytes only
    public static Double getFileSizeMegaBytes(File file) {
        // The integer division happens before the cast, so fractions are dropped: 1,572,864 bytes
        // gives 1.0, and anything under 1,048,576 bytes gives 0.0.
        return (double) (file.length() / (1024 * 1024));
    }

    public static Double bytesToMB(Double bytes) {
        // Floating-point division keeps the fraction, so 1572864.0 gives 1.5.
        return bytes / (1024 * 1024);
    }

    //endregion

    //region DEVICE INFO

    //gets the user selected system theme - night mode / day mode
    public int getSystemThemeConfiguration() {

        // Masking leaves only the night bits, so the result compares against UI_MODE_NIGHT_YES,
        // UI_MODE_NIGHT_NO or UI_MODE_NIGHT_UNDEFINED.
        return mContext.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }

    //returns true if camera device has a flash
    public boolean deviceHasFlash() {

        // A device-wide feature flag: true when the device declares camera flash support.
        return  mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    //returns true if device has a connected wifi or mobile network
    public boolean deviceHasNetworkConnection() {

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean hasConnection = false;
        boolean haveWifi = false;
        boolean haveMobile = false;

        // Only networks whose type name is WIFI or MOBILE count, compared case-insensitively; any
        // other type is ignored even when connected.
        NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
        for (NetworkInfo networkInfo : networkInfos) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI")) {
                if (networkInfo.isConnected()) {
                    haveWifi = true;
                }
            }

            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE")) {
                if (networkInfo.isConnected()) {
                    haveMobile = true;
                }
            }
        }

        if (haveWifi || haveMobile) {
            hasConnection = true;
        }

        return hasConnection;
    }
    //endregion
}
