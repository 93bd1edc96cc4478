/*
 * Carries the launch Uri that URLLaunchWS sets after an HTTP 200 response; until set,
 * getDecryptedLaunchURL returns null.
 */
package com.calvavex.psm.webservices.results;

import android.net.Uri;

public class URLLaunchResult extends BaseWSResult {

    public Uri decryptedLaunchURL;

    public Uri getDecryptedLaunchURL() {
        return decryptedLaunchURL;
    }

    public void setDecryptedLaunchURL(Uri decryptedLaunchURL) {
        this.decryptedLaunchURL = decryptedLaunchURL;
    }
}
