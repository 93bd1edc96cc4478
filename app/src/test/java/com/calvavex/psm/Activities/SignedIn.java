package com.calvavex.psm.Activities;

import android.content.Context;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.models.settings.SettingsCollection;
import com.calvavex.psm.webservices.AuthenticationWS;
import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.stub.server.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The signed-in state sign-in leaves, made here with the app's own setters and the server
 * stand-in's values: jdoe's session token, the Dermatology department and the PACS lookup source.
 */
final class SignedIn
{
    static void asJdoe(Context context) throws Exception
    {
        AuthenticationWS authentication = new AuthenticationWS();
        authentication.setUsername("jdoe");
        authentication.setPassword("scan123");
        authentication.setDomain("CALVAVEX");
        DefaultPreferences preferences = new DefaultPreferences(context);
        preferences.setAuthenticationToken(((AuthenticationWSResult) authentication.doApiCallSynchronous()).getToken());
        preferences.setUsername("jdoe");
        preferences.setSelectedDomain("CALVAVEX");

        JsonObject data;
        try (Reader reader = new InputStreamReader(StubServer.class.getResourceAsStream("/stub-data.json"), StandardCharsets.UTF_8))
        {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        DepartmentSettingPreferences departments = new DepartmentSettingPreferences(context);
        departments.setDepartments(new Gson().fromJson(data.get("Settings"), SettingsCollection.class).getDepartmentsList());
        departments.setSelectedDepartment("Dermatology");
        preferences.setLookupSourceDictionary(new JSONArray(data.get("LookupTypes").toString()));
        preferences.setLookupQuerySource("PACS");
    }
}
