/*
 * Puts the app in the signed-in state without going through the login screen. It makes a sign-in
 * call, then writes the user, domain, departments, selected department and lookup sources through
 * the app's preference classes. Departments and lookup types come from the stub-data.json resource
 * found through StubServer's class. Callers pass the application context before building an
 * activity that expects a session.
 */
package com.calvavex.psm.Activities;

import android.content.Context;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.DepartmentSettingPreferences;
import com.calvavex.psm.models.settings.SettingsCollection;
import com.calvavex.psm.webservices.WSCalls;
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
        // The call's result is not used here; username and domain are written by hand just below.
        WSCalls.signIn("jdoe", "scan123", "CALVAVEX");
        DefaultPreferences preferences = new DefaultPreferences(context);
        preferences.setUsername("jdoe");
        preferences.setSelectedDomain("CALVAVEX");

        JsonObject data;
        // The resource is looked up through StubServer's class, and the reader is closed once the
        // whole object is parsed.
        try (Reader reader = new InputStreamReader(StubServer.class.getResourceAsStream("/stub-data.json"), StandardCharsets.UTF_8))
        {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        DepartmentSettingPreferences departments = new DepartmentSettingPreferences(context);
        departments.setDepartments(new Gson().fromJson(data.get("Settings"), SettingsCollection.class).getDepartmentsList());
        departments.setSelectedDepartment("Dermatology");
        // LookupTypes goes through its JSON text because this preference takes an org.json array,
        // not a Gson element.
        preferences.setLookupSourceDictionary(new JSONArray(data.get("LookupTypes").toString()));
        preferences.setLookupQuerySource("PACS");
    }
}
