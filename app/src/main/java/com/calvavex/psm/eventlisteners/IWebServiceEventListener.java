/*
 * Three no-argument callbacks; none of them passes a result to the implementer.
 */
package com.calvavex.psm.eventlisteners;

public interface IWebServiceEventListener {
    void onDomainCallDoneEvent();
    void onUserIDCallDoneEvent();
    void onWSCallDoneEvent();
}
