/*
 * Points each web-service object at a StubServer path taken from Constants and, through signedIn,
 * gives it a token from a fresh sign-in. Each object then runs through call and its parsed result
 * is checked. assertRefused swaps in an unknown token and expects 401, so every test ends with it.
 * For the configuration call, the user ID and the setIsServerLowerThan51 flag in mDefaultPref
 * decide whether departments are filtered to the user's.
 */
package com.calvavex.psm.webservices;

import static com.calvavex.psm.webservices.WSCalls.call;
import static com.calvavex.psm.webservices.WSCalls.signIn;
import static com.calvavex.psm.webservices.WSCalls.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.LookupResult;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.BodyMapWSResult;
import com.calvavex.psm.webservices.results.ConfigurationWSResult;
import com.calvavex.psm.webservices.results.LookupTypeListWSResult;
import com.calvavex.psm.webservices.results.LookupWSResult;
import com.calvavex.psm.webservices.results.URLLaunchResult;
import com.calvavex.stub.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * After sign-in: the settings, lookup types, patient lookup, body map, and the launch URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationLookupWSTest
{
    /**
     * Generic so the caller gets its own service type back and can go on calling its setters.
     */
    private static <T extends BaseWS> T signedIn(T ws, String path)
    {
        ws.setBaseEndpointUrl(url(path));
        ws.setAuthToken(signIn("asmith", "wound456", "NORTHWING"));
        return ws;
    }

    private static void assertRefused(BaseWS ws)
    {
        // Replaces the token on the same object and leaves it invalid, which is why this check
        // comes last in each test.
        ws.setAuthToken("unknown");
        BaseWSResult result = call(ws);
        assertFalse(result.IsSuccessful());
        assertEquals(401, result.getWSHttpResponseCode());
    }

    @Test
    public void theSettingsKeepOnlyTheUsersDepartments()
    {
        ConfigurationWS ws = signedIn(new ConfigurationWS(), Constants.CONST_CONFIGURATION_BASE_URL);
        AuthenticationWS user = new AuthenticationWS();
        user.setUsername("asmith");
        user.setAuthToken(ws.getAuthToken());
        // Fetches the user's ID first; the lines below show that the configuration call depends on
        // it.
        call(user, "userID", user::doUserIDApiCall);

        ConfigurationWSResult result = (ConfigurationWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        assertEquals(1, result.getSettingsCollection().getDepartmentsList().size());
        assertEquals("Wound Care", result.getSettingsCollection().getDepartmentsList().get(0).getName());
        assertEquals(3, result.getSettingsCollection().getOtherSettings().getMaxRetries());

        // The user's departments are not found, or there is no user ID to ask for them by
        PACSScanMobileApp.mDefaultPref.setUserID("999");
        // A user ID with no departments gives 404, and the failure is also recorded in
        // getApiCallResult.
        assertEquals(404, call(ws).getWSHttpResponseCode());
        assertFalse(ws.getApiCallResult().IsSuccessful());
        PACSScanMobileApp.mDefaultPref.setUserID(null);
        // With no user ID stored the call fails without any request for departments.
        assertFalse(call(ws).IsSuccessful());

        PACSScanMobileApp.mDefaultPref.setIsServerLowerThan51(true);
        result = (ConfigurationWSResult) call(ws);
        assertEquals(2, result.getSettingsCollection().getDepartmentsList().size());

        assertRefused(ws);
    }

    @Test
    public void theLookupTypesAreListed()
    {
        LookupTypeListWS ws = signedIn(new LookupTypeListWS(), Constants.CONST_LOOKUP_TYPE_LIST_BASE_URL);
        LookupTypeListWSResult result = (LookupTypeListWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        // toString renders the list as a JSON array, so this checks both the entries and their
        // order.
        assertEquals("[\"PACS:QUERY_PACS\",\"Worklist:QUERY_WORKLIST\",\"Epic:QUERY_EPIC_WS\"]", result.getLookupTypeList().toString());

        assertRefused(ws);
    }

    @Test
    public void aLookupFindsThePatientsThatMatch()
    {
        LookupWS ws = signedIn(new LookupWS(), Constants.CONST_LOOKUP_BASE_URL);
        ws.setLookupSourceName("QUERY_PACS");
        ws.setStationName("robolectric");
        ws.setDepartmentName("Wound Care");
        ws.setLookupPatientName("SMITH");
        ws.setLookupMRN("MRN1001");
        // With name and MRN both given, exactly one patient matches, and that patient has two
        // studies.
        LookupResult[] found = ((LookupWSResult) call(ws)).getResult();
        assertEquals(1, found.length);
        assertEquals("SMITH^JOHN^A", found[0].getPatientInfo().getName());
        assertEquals(2, found[0].getStudyList().size());

        // With the MRN cleared, the accession picks out a different patient.
        ws.setLookupMRN(null);
        ws.setLookupAccession("ACC2003");
        found = ((LookupWSResult) call(ws)).getResult();
        assertEquals("SMITHSON^MARY", found[0].getPatientInfo().getName());

        ws.setLookupPatientName("NOBODY");
        // No match is a successful call with an empty array, not a failure.
        LookupWSResult result = (LookupWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        assertEquals(0, result.getResult().length);

        assertRefused(ws);
    }

    @Test
    public void theBodyMapIsReadIntoItsRegions()
    {
        BodyMapWS ws = signedIn(new BodyMapWS(), Constants.CONST_BODYMAP_BASE_URL);
        BodyMapWSResult result = (BodyMapWSResult) call(ws);
        assertTrue(result.IsSuccessful());
        assertEquals(Arrays.asList("Face", "Scalp", "Neck"), result.getHeadArray());
        assertEquals(Arrays.asList("Chest", "Upper Back"), result.getUpperTorsoArray());
        assertEquals(Arrays.asList("Abdomen", "Lower Back"), result.getLowerTorsoArray());
        assertEquals(Arrays.asList("Elbow", "Hand", "Thumb", "Palm"), result.getArmArray());
        assertEquals(Arrays.asList("Knee", "Foot", "Heel", "Toe"), result.getLegArray());

        assertRefused(ws);
    }

    @Test
    public void launchArgsAreDecryptedToTheLaunchURL()
    {
        // The launch call is made without signing in first.
        URLLaunchWS ws = new URLLaunchWS();
        ws.setBaseEndpointUrl(url(Constants.CONST_LAUNCH_BASE_URL));
        // encodeLaunchArgs produces arguments the StubServer can decrypt back to this URL, whose
        // query parameters the result exposes.
        ws.setLaunchArgs(StubServer.encodeLaunchArgs("pacsscan://launch?username=jdoe&mrn=MRN1001"));
        URLLaunchResult result = (URLLaunchResult) call(ws);
        assertTrue(result.IsSuccessful());
        assertEquals("MRN1001", result.getDecryptedLaunchURL().getQueryParameter("mrn"));

        ws.setLaunchArgs("");
        // Empty launch arguments are answered with 400.
        result = (URLLaunchResult) call(ws);
        assertFalse(result.IsSuccessful());
        assertEquals(400, result.getWSHttpResponseCode());

        // No server answers
        ws.setBaseEndpointUrl("http://server.invalid" + Constants.CONST_LAUNCH_BASE_URL);
        // The reserved .invalid domain never resolves, so the call fails without any HTTP answer.
        assertFalse(call(ws).IsSuccessful());
    }
}
