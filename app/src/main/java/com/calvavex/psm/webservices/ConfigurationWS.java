/*
 * Downloads the app's configuration and, on newer servers, keeps only the departments assigned to
 * the signed-in user. doApiCall runs on a new thread and sends a GET to the base endpoint with the
 * session token as sid. On a 200 reply, Gson turns the body into a SettingsCollection. The stored
 * server-version flag then decides whether that collection goes straight into the
 * ConfigurationWSResult or first passes through fetchUserDepartments on the same thread. Every
 * path ends by firing the completion listener, and the caller then reads the result through
 * doApiCallSynchronous.
 */
package com.calvavex.psm.webservices;

import com.google.gson.Gson;
import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.settings.DepartmentSettings;
import com.calvavex.psm.models.settings.SettingsCollection;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.ConfigurationWSResult;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class ConfigurationWS extends BaseWS
{

    /**
     * Makes no request; it returns the result object that doApiCall assigned most recently.
     */
    @Override
    public BaseWSResult doApiCallSynchronous() {
        return mApiCallResult;
    }


    @Override
    public void doApiCall() {

        new Thread(new Runnable() {
            public void run() {
                String baseUrl = getBaseEndpointUrl();
                baseUrl = baseUrl + "?sid=" + mAuthToken;

                Request.Builder builder = new Request.Builder();
                builder = builder.url(baseUrl);

                Request request = builder.build();

                mApiCallResult = new ConfigurationWSResult();

                Response response = null;

                try
                {

                    response = mHttpClient.newCall(request).execute();

                    mApiCallResult.setWSHttpResponseCode(response.code());

                    // Any code other than 200 fails the call and skips parsing. The response is
                    // closed here because its body is never read.
                    if (response.code() != 200)
                    {
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        response.close();
                        if(mApiCallDoneEventListener != null)
                            mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                    else
                    {
                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSResponseMessage("");

                        Gson gson = new Gson();
                        String responseString = response.body().string();

                        // Default Gson matches JSON keys to the field names as declared, such as
                        // m_DepartmentsList. A malformed body throws JsonSyntaxException, which
                        // reaches the general catch below with code 200 already recorded.
                        SettingsCollection settingsCollection = gson.fromJson(responseString, SettingsCollection.class);
                        DefaultPreferences defaultPreferences = PACSScanMobileApp.mDefaultPref;

                        String logonUserID = defaultPreferences.getUserID();
                        // On this path the collection and the completion event come from
                        // fetchUserDepartments, a second request made on this same thread. With no
                        // stored user ID the departments cannot be narrowed, so the call fails.
                        if(!defaultPreferences.getIsServerLowerThan51())
                        {
                            // Newer servers: keep only the departments assigned to the user
                            if (logonUserID != null)
                                fetchUserDepartments(logonUserID, (ConfigurationWSResult)mApiCallResult, settingsCollection);
                            else
                            {
                                mApiCallResult.setSuccessful(false);
                                if(mApiCallDoneEventListener != null)
                                    mApiCallDoneEventListener.onWSCallDoneEvent();
                            }
                        }
                        else
                        {
                            ((ConfigurationWSResult) mApiCallResult).setSettingsCollection(settingsCollection);
                            if(mApiCallDoneEventListener != null)
                                mApiCallDoneEventListener.onWSCallDoneEvent();
                        }

                    }


                }
                catch (SocketTimeoutException s)
                {
                    // If execute itself timed out, response is still null and 408 is recorded as
                    // the code. A timeout after a response arrived keeps that response's code.
                    mApiCallResult.setSuccessful(false);
                    if(response!=null)
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    else
                        mApiCallResult.setWSHttpResponseCode(408);
                    mApiCallResult.setWSResponseMessage("Socket Exception: " + s.getMessage());

                    //Event to indicate Web Service call completed.
                    mApiCallDoneEventListener.onWSCallDoneEvent();
                }

                catch (SocketException s)
                {
                    // Handles other socket errors the same way, again recording 408 when no
                    // response arrived.
                    mApiCallResult.setSuccessful(false);
                    if(response!=null)
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    else
                        mApiCallResult.setWSHttpResponseCode(408);
                    mApiCallResult.setWSResponseMessage("Socket Exception: " + s.getMessage());

                    //Event to indicate Web Service call completed.
                    mApiCallDoneEventListener.onWSCallDoneEvent();
                }
                catch(Exception e)
                {

                    // Catches everything not caught above, including Gson parse errors and
                    // unchecked exceptions thrown inside fetchUserDepartments. A code of 0 here
                    // means no response was received.
                    mApiCallResult.setSuccessful(false);
                    if(response!=null)
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    else
                        mApiCallResult.setWSHttpResponseCode(0);
                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());

                    // The catch blocks call the listener without a null check, so a listener must
                    // be registered before doApiCall for these paths to finish normally.
                    e.printStackTrace();
                    //Event to indicate Web Service call completed.
                    mApiCallDoneEventListener.onWSCallDoneEvent();

                }
            }

        }).start();
    }

    /**
     * Runs synchronously on the caller's thread and builds its URL from the stored server address,
     * not from getBaseEndpointUrl. Only a 200 reply sets the settings; every outcome fires the event.
     */
    private void fetchUserDepartments(String userID, ConfigurationWSResult result, SettingsCollection settingsCollection)
    {
        // The token comes from the stored preferences rather than mAuthToken. The user ID is
        // appended as given, with no URL encoding.
        String fetchUserDeptsUrl = PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString() + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress() +
                "/api/v3/user/management/user/dept/" +
                userID +
                "?sid=" + PACSScanMobileApp.mDefaultPref.getAuthenticationToken();

        Request.Builder builder = new Request.Builder();
        builder = builder.url(fetchUserDeptsUrl);

        Request request = builder.build();

        Response response = null;
        try {
            response = mHttpClient.newCall(request).execute();

            // On any code other than 200, this second reply's code replaces the 200 stored by the
            // first request. On success, that 200 stays in the result.
            if (response.code() == 200) {
                String responseString = response.body().string();

                JSONArray departmentsList = new JSONArray(responseString);

                ArrayList<String> departmentNameList = new ArrayList<>();

                for(int i = 0 ; i < departmentsList.length() ; i++){
                    // The reply must be a JSON array of strings. A non-string element throws
                    // ClassCastException, which this method does not catch, so it reaches the
                    // general catch in doApiCall.
                    departmentNameList.add((String)departmentsList.get(i));
                }

                ArrayList<DepartmentSettings> matchedDepartments = new ArrayList<>();

                // Keeps the server's department order and adds a department once for each matching
                // name, so a name listed twice adds it twice. For example, departments CT and MR
                // with names ct and CT give CT, CT. A user with no matching names gets an empty
                // list, yet the call still succeeds. A reply with no departments list throws
                // NullPointerException here, which doApiCall's general catch handles.
                for (DepartmentSettings d : settingsCollection.getDepartmentsList()) {
                    for (String s : departmentNameList) {
                        if (d.getName().equalsIgnoreCase(s))
                            matchedDepartments.add(d);
                    }
                }

                settingsCollection.setDepartmentsList(matchedDepartments);

                result.setSettingsCollection(settingsCollection);

                result.setSuccessful(true);
                result.setWSResponseMessage("");

                //Event to indicate Web Service call completed.
                if (mApiCallDoneEventListener != null)
                    mApiCallDoneEventListener.onWSCallDoneEvent();

            }
            else {
                result.setSuccessful(false);
                result.setWSHttpResponseCode(response.code());
                result.setWSResponseMessage("Did not receive OK response from server.");
                response.close();
                if (mApiCallDoneEventListener != null)
                    mApiCallDoneEventListener.onWSCallDoneEvent();
            }
        } catch (IOException | JSONException e) {
            // IO and JSON errors mark the result failed, but its response code stays the 200
            // recorded by the first request.
            e.printStackTrace();
            result.setSuccessful(false);
            result.setWSResponseMessage("Exception: " + e.getMessage());
            if (mApiCallDoneEventListener != null)
                mApiCallDoneEventListener.onWSCallDoneEvent();
        }
    }
}
