/*
 * One no-argument callback that carries no status value or payload.
 */
package com.calvavex.psm.eventlisteners;

public interface IJobStatusUpdateListener {
    void onJobStatusUpdate();
}
