/*
 * Checks the sign-in web services against TestApplication.server: the server version, the domain
 * list saved to preferences, authentication with its token and user ID, signing in with no domain
 * when the lower-than-5.1 preference is set, and session renewal. Each test drives a service
 * through WSCalls.call, which starts the asynchronous call, idles the main looper until the
 * listener event arrives, then reads getApiCallResult. The failure cases come from pointing the
 * server address at a wrong path or from sending a wrong password or token.
 */
package com.calvavex.psm.webservices;

import static com.calvavex.psm.webservices.WSCalls.call;
import static com.calvavex.psm.webservices.WSCalls.signIn;
import static com.calvavex.psm.webservices.WSCalls.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calvavex.psm.TestApplication;
import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.ServerVersionWSResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Before and at sign-in: server version, domains, sign-in with the user's ID, session renewal.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInWSTest
{
    @Test
    public void theServerVersionIsAskedOfTheSetServer()
    {
        ServerVersionWS ws = new ServerVersionWS();
        BaseWSResult result = call(ws);
        assertTrue(result.IsSuccessful());
        // On success the version is carried as the result's response message.
        assertEquals("5.1.1", result.getWSResponseMessage());
        // doApiCallSynchronous on the same instance returns the typed result, so getServerVersion
        // can be checked as well as the message the asynchronous path reported.
        assertEquals("5.1.1", ((ServerVersionWSResult) ws.doApiCallSynchronous()).getServerVersion());

        // Appending /wrong keeps the host and port but makes every path miss; the same ws instance
        // picks up the new address on its next call, which then fails.
        PACSScanMobileApp.mStandardDevicePreferences.setServerAddress("127.0.0.1:" + TestApplication.server.getPort() + "/wrong");
        result = call(ws);
        assertFalse(result.IsSuccessful());
        assertEquals("Did not receive OK response from server.", result.getWSResponseMessage());
    }

    @Test
    public void theDomainsAreStored()
    {
        DomainWS ws = new DomainWS();
        // DomainWS reports through onDomainCallDoneEvent rather than the generic done event, so
        // the wait is on "domain"; the domains are then read back from preferences in the order
        // the server gave them.
        assertTrue(call(ws, "domain", ws::doApiCall).IsSuccessful());
        assertEquals("Calvavex", PACSScanMobileApp.mDefaultPref.getDomainList()[0].getName());
        assertEquals("NORTHWING", PACSScanMobileApp.mDefaultPref.getDomainList()[1].getDomain());

        PACSScanMobileApp.mStandardDevicePreferences.setServerAddress("127.0.0.1:" + TestApplication.server.getPort() + "/wrong");
        BaseWSResult result = call(ws, "domain", ws::doApiCall);
        assertFalse(result.IsSuccessful());
        // The wrong path shows up as the HTTP status, 404, not only as a failed flag.
        assertEquals(404, result.getWSHttpResponseCode());
    }

    @Test
    public void signingInGivesATokenAndTheUsersID()
    {
        AuthenticationWS ws = new AuthenticationWS();
        ws.setUsername("jdoe");
        ws.setPassword("scan123");
        ws.setDomain("CALVAVEX");
        // The cast holds because AuthenticationWS yields an AuthenticationWSResult, while call
        // returns the base type.
        AuthenticationWSResult result = (AuthenticationWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        // Only the token's length, 32, is fixed; its characters are not checked.
        assertEquals(32, result.getToken().length());

        // The user-ID lookup is a second call on the same signed-in instance and reports through
        // onUserIDCallDoneEvent; its outcome is read from preferences, not from the returned
        // result.
        call(ws, "userID", ws::doUserIDApiCall);
        assertEquals("101", PACSScanMobileApp.mDefaultPref.getUserID());

        // One changed character in the password is enough to get 401 and the server's message.
        ws.setPassword("scan124");
        result = (AuthenticationWSResult) call(ws);
        assertFalse(result.IsSuccessful());
        assertEquals(401, result.getWSHttpResponseCode());
        assertEquals("Invalid user name, password or domain.", result.getWSResponseMessage());
    }

    @Test
    public void anOlderServerSignsInWithoutADomain()
    {
        PACSScanMobileApp.mDefaultPref.setIsServerLowerThan51(true);
        // With the preference set, signIn passes a null domain and still has to get a token back.
        assertNotNull(signIn("asmith", "wound456", null));
    }

    @Test
    public void aSessionIsRenewedWithItsToken()
    {
        RenewSessionWS ws = new RenewSessionWS();
        // RenewSessionWS has its endpoint built by hand from the same server address that url()
        // reads.
        ws.setBaseEndpointUrl(url(Constants.CONST_RENEW_SESSION_BASE_URL));
        ws.setStationName("robolectric");
        ws.setDepartmentName("Dermatology");
        ws.setAuthToken(signIn("jdoe", "scan123", "CALVAVEX"));
        AuthenticationWSResult result = (AuthenticationWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        // Renewal hands back the same token it was sent, not a new one.
        assertEquals(ws.getAuthToken(), result.getToken());

        ws.setAuthToken("unknown");
        // The rejected renewal runs synchronously, so no listener wait is needed.
        result = (AuthenticationWSResult) ws.doApiCallSynchronous();
        assertFalse(result.IsSuccessful());
        assertEquals(401, result.getWSHttpResponseCode());
    }
}
