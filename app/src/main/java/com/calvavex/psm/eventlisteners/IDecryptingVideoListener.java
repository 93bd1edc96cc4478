/*
 * Paired no-argument callbacks that mark the beginning and end of one operation.
 */
package com.calvavex.psm.eventlisteners;

public interface IDecryptingVideoListener {
    void videoDecryptionBegan();
    void videoDecryptionEnded();
}
