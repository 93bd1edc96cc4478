package com.calvavex.psm.webservices;

import static org.junit.Assert.assertTrue;

import com.calvavex.psm.eventlisteners.IWebServiceEventListener;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.psm.webservices.results.BaseWSResult;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the web service tests share: the stand-in's URLs, a signed-in session, and a bounded wait
 * for a call's listener event.
 */
public final class WSCalls
{
    /**
     * The app's server address setting, which TestApplication points at the stand-in, plus path.
     */
    static String url(String path)
    {
        return PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString()
                + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress() + path;
    }

    /**
     * Signs the user in and keeps the token where the app reads it.
     */
    public static String signIn(String username, String password, String domain)
    {
        AuthenticationWS ws = new AuthenticationWS();
        ws.setUsername(username);
        ws.setPassword(password);
        ws.setDomain(domain);
        String token = ((AuthenticationWSResult) ws.doApiCallSynchronous()).getToken();
        PACSScanMobileApp.mDefaultPref.setAuthenticationToken(token);
        return token;
    }

    /**
     * Runs ws.doApiCall and waits for onWSCallDoneEvent.
     */
    static BaseWSResult call(BaseWS ws)
    {
        return call(ws, "done", ws::doApiCall);
    }

    /**
     * Runs start and waits for the listener event ("domain", "userID" or "done"); the result after.
     */
    static BaseWSResult call(BaseWS ws, String event, Runnable start)
    {
        List<String> events = new CopyOnWriteArrayList<>();
        ws.registerApiCallDoneEventListener(new IWebServiceEventListener()
        {
            public void onDomainCallDoneEvent() { events.add("domain"); }
            public void onUserIDCallDoneEvent() { events.add("userID"); }
            public void onWSCallDoneEvent() { events.add("done"); }
        });
        start.run();
        waitUntil(() -> events.contains(event));
        return ws.getApiCallResult();
    }

    /**
     * At most 10 s, idling the main looper.
     */
    static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }
}
