/*
 * Three no-argument callbacks, one each for add, remove and update.
 */
package com.calvavex.psm.eventlisteners;

public interface IJobQueueListener {
    void onJobAddEventDone();
    void onJobRemoveEventDone();
    void onJobUpdateEventDone();
}
