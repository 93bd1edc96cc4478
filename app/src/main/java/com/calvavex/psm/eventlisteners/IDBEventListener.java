/*
 * Single no-argument callback; no result data reaches the implementer.
 */
package com.calvavex.psm.eventlisteners;

public interface IDBEventListener {
    void onDBCallDoneEvent();
}
