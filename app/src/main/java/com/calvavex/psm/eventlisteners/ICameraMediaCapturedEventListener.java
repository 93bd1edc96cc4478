/*
 * Callback contract that hands one captured Bitmap to its implementer.
 */
package com.calvavex.psm.eventlisteners;

import android.graphics.Bitmap;

public interface ICameraMediaCapturedEventListener {
    void mediaCaptured(Bitmap bitmap);
}
