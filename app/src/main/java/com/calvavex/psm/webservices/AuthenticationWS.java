package com.calvavex.psm.webservices;

import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.psm.webservices.results.BaseWSResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Signs a user in with a form POST of user name, password and, on 5.1 and newer servers, domain;
 * on 200 the body is the session token. doUserIDApiCall then looks up the user's ID with that
 * token and stores it for ConfigurationWS.
 */
public class AuthenticationWS extends BaseWS
{
    private String mUsername;
    private String mPassword;
    private String mDomain;
    private String mUserID;

    public void setUsername(String username)
    {
        mUsername = username;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public void setDomain(String domain)
    {
        mDomain = domain;
    }

    /**
     * The ID found by the last doUserIDApiCall, or null if it failed.
     */
    public String getUserID()
    {
        return mUserID;
    }

    public void doApiCall()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                doApiCallSynchronous();
            }
        }).start();
    }

    /**
     * Servers older than 5.1 get the v2 call without a domain. On success the token is also kept
     * as this object's auth token. The done listener is notified on every outcome.
     */
    public BaseWSResult doApiCallSynchronous()
    {
        boolean isServerLowerThan51 = PACSScanMobileApp.mDefaultPref.getIsServerLowerThan51();
        String urlString = getServerUrl()
                + (isServerLowerThan51 ? Constants.CONST_AUTH_BASE_URL_V2 : Constants.CONST_AUTH_BASE_URL_V3)
                + "?prodName=PACSSCANMOBILE";

        FormBody.Builder formBuilder = new FormBody.Builder()
                .add("username", mUsername == null ? "" : mUsername)
                .add("password", mPassword == null ? "" : mPassword);
        if (!isServerLowerThan51)
        {
            formBuilder.add("domain", mDomain == null ? "" : mDomain);
        }

        Request request = new Request.Builder().url(urlString).post(formBuilder.build()).build();

        mApiCallResult = new AuthenticationWSResult();

        Response response = null;
        try
        {
            response = mHttpClient.newCall(request).execute();

            mApiCallResult.setWSHttpResponseCode(response.code());
            String body = response.body().string();

            if (response.code() == 200)
            {
                // Strip token of beginning and ending double quotes.
                String tokenString = body.replace("\"", "");

                ((AuthenticationWSResult)mApiCallResult).setToken(tokenString);
                mAuthToken = tokenString;
                mApiCallResult.setSuccessful(true);
                mApiCallResult.setWSResponseMessage("");
            }
            else
            {
                // The server's own text, e.g. why the sign-in was refused, when it sends one.
                mApiCallResult.setSuccessful(false);
                mApiCallResult.setWSResponseMessage(body.isEmpty() ? "Did not receive OK response from server." : body.replace("\"", ""));
            }
        }
        catch (SocketTimeoutException | SocketException e)
        {
            mApiCallResult.setSuccessful(false);
            mApiCallResult.setWSHttpResponseCode(response != null ? response.code() : 408);
            mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            mApiCallResult.setSuccessful(false);
            mApiCallResult.setWSHttpResponseCode(response != null ? response.code() : 0);
            mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            if (mApiCallDoneEventListener != null)
            {
                mApiCallDoneEventListener.onWSCallDoneEvent();
            }
        }

        return mApiCallResult;
    }

    /**
     * On its own thread, finds the signed-in user's ID (the "ID" of the user object the server
     * returns) with the current auth token, stores it in the default preferences (null on failure,
     * so no earlier user's ID lingers) and then calls onUserIDCallDoneEvent.
     */
    public void doUserIDApiCall()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                String urlString = getServerUrl()
                        + Constants.CONST_USER_ID_BASE_URL
                        + mUsername
                        + "?sid=" + mAuthToken;

                Request request = new Request.Builder().url(urlString).build();

                mUserID = null;
                try
                {
                    Response response = mHttpClient.newCall(request).execute();
                    String body = response.body().string();

                    if (response.code() == 200)
                    {
                        String userID = new JSONObject(body).optString("ID");
                        mUserID = userID.isEmpty() ? null : userID;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    PACSScanMobileApp.mDefaultPref.setUserID(mUserID);

                    if (mApiCallDoneEventListener != null)
                    {
                        mApiCallDoneEventListener.onUserIDCallDoneEvent();
                    }
                }
            }
        }).start();
    }

    private String getServerUrl()
    {
        return PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString()
                + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress();
    }
}
