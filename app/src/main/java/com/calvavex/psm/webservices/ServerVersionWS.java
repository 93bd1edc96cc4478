/*
 * Fetches the server's version string with a GET whose URL comes from the app-wide device
 * preferences rather than getBaseEndpointUrl, and it sends no session token. The async path
 * returns the unquoted version as the response message and then notifies the done listener. The
 * synchronous path stores it through setServerVersion, leaves the message empty and notifies no
 * listener. Both paths catch only IOException, and neither catch block sets a status code.
 */
package com.calvavex.psm.webservices;

import android.util.Log;

import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.ServerVersionWSResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Queries the server's version endpoint with a plain GET.
 */
public class ServerVersionWS extends BaseWS
{
    @Override
    public void doApiCall()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // The URL is built when the thread runs, from whatever protocol and server address
                // the preferences hold at that moment, and no product name or sid is added.
                String urlString = PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString()
                        + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress()
                        + "/api/v1/server/version";

                Request.Builder requestBuilder = new Request.Builder();

                requestBuilder.url(urlString);

                Request versionRequest = requestBuilder.build();

                mApiCallResult = new ServerVersionWSResult();

                Response response = null;
                try
                {
                    response = mHttpClient.newCall(versionRequest).execute();

                    // This is set before the branch, so a failure while reading the body keeps the
                    // server's status.
                    mApiCallResult.setWSHttpResponseCode(response.code());

                    if (response.code() == 200)
                    {
                        mApiCallResult.setSuccessful(true);

                        // Strip beginning and ending double quotes.
                        String serverVersion = response.body().string().replace("\"", "");
                        // In this async path the version text goes into the response message, not
                        // setServerVersion.
                        mApiCallResult.setWSResponseMessage(serverVersion);
                    }
                    else
                    {
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        response.close();
                    }
                }
                catch (IOException e)
                {
                    // The finally block still notifies the listener.
                    e.printStackTrace();
                    // No status is set here. If execute() threw, the result keeps the code it was
                    // created with; if the body read threw, it keeps the code stored above.
                    mApiCallResult.setSuccessful(false);
                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());

                }
                finally
                {
                    // This block also runs when a runtime exception escapes the try: the listener
                    // fires, and then the exception ends the thread.
                    if (mApiCallDoneEventListener != null)
                    {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }
            }
        }).start();
    }

    /**
     * Runs on the calling thread and notifies no listener. A runtime exception from the request is
     * not caught here and reaches the caller.
     */
    @Override
    public BaseWSResult doApiCallSynchronous()
    {
        String urlString = PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString()
                + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress()
                + "/api/v1/server/version";

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(urlString);

        Request versionRequest = requestBuilder.build();

        mApiCallResult = new ServerVersionWSResult();

        Response response = null;

        try
        {
            response = mHttpClient.newCall(versionRequest).execute();

            mApiCallResult.setWSHttpResponseCode(response.code());

            if (response.code() == 200)
            {
                mApiCallResult.setSuccessful(true);
                // The message is cleared here, so callers of this path read the version from the
                // result's server-version field, not from the message.
                mApiCallResult.setWSResponseMessage("");
                String serverVersion = response.body().string().replace("\"", "");
                ((ServerVersionWSResult) mApiCallResult).setServerVersion(serverVersion);
                Log.d("!!!!!", "");
            }
            else
            {
                mApiCallResult.setSuccessful(false);
                mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                response.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            mApiCallResult.setSuccessful(false);
            mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
        }

        return mApiCallResult;
    }

    private String getUserID()
    {
        return "";
    }
}
