/*
 * Fetches the LDAP domain list from the configured server on a background thread. A 200 reply is
 * parsed with Gson into DomainSetting objects and stored in the app's default preferences. The
 * outcome goes into a fresh DomainWSResult in mApiCallResult. The done listener's
 * onDomainCallDoneEvent fires from the finally block on every path, so a listener runs on the
 * worker thread after the result is filled in. The synchronous variant makes no request and
 * returns null.
 */
package com.calvavex.psm.webservices;

import com.google.gson.Gson;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.DomainSetting;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.DomainWSResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class DomainWS extends BaseWS {

    @Override
    public void doApiCall() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The URL comes from the device's protocol and server address preferences rather
                // than getBaseEndpointUrl, and the sid query parameter is left empty.
                String ServerURL = PACSScanMobileApp.mStandardDevicePreferences.getHttpProtocolString() + PACSScanMobileApp.mStandardDevicePreferences.getServerAddress() + "/api/v3/user/management/ldap/all?sid=";

                Request.Builder builder = new Request.Builder();
                builder.url(ServerURL);

                Request request = builder
                        .build();

                // A new result object on each call, so a listener never sees state left by an
                // earlier call.
                mApiCallResult = new DomainWSResult();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    if (response.code() != 200) {
                        // Didn't get the response we wanted back from the server.
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        // Any non-200 status is recorded as 404, not as the status the server
                        // actually sent.
                        mApiCallResult.setWSHttpResponseCode(404);
                        response.close();
                    } else {
                        // Read data on the worker thread
                        final String responseData = response.body().string();

                        //Parse json
                        Gson gson = new Gson();
                        DomainSetting[] domainSettings = gson.fromJson(responseData, DomainSetting[].class);

                        //Store domain
                        PACSScanMobileApp.mDefaultPref.setDomainList(domainSettings);

                        mApiCallResult.setSuccessful(true);
                    }
                } catch (IOException e) {
                    // An I/O failure also records 404 but does not set the success flag or a
                    // message.
                    mApiCallResult.setWSHttpResponseCode(404);
                    e.printStackTrace();
                } finally {
                    if (mApiCallDoneEventListener != null)
                        mApiCallDoneEventListener.onDomainCallDoneEvent();
                }

            }
        });

        thread.start();
    }

    @Override
    public BaseWSResult doApiCallSynchronous() {
        return null;
    }
}
