/*
 * Asks a web service, in a GET request on a new background thread, to turn launch arguments into a
 * launch URL. The response body, stripped of double quotes, is parsed into a Uri and stored in a
 * fresh URLLaunchResult held in the shared mApiCallResult. The registered done listener is told
 * afterwards, so mApiCallResult should be read only after that event. Only the asynchronous path
 * produces a result; doApiCallSynchronous returns null.
 */
package com.calvavex.psm.webservices;

import android.net.Uri;

import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.URLLaunchResult;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Request;
import okhttp3.Response;

public class URLLaunchWS extends BaseWS {
    @Override
    public void doApiCall() {
        Thread webserviceGet = new Thread(new Runnable() {
            @Override
            public void run() {
                // Only '+' is percent-encoded, because a literal plus in a query string is
                // commonly decoded as a space; other characters in the launch arguments go into
                // the URL unchanged.
                final String wsGETUrl = getBaseEndpointUrl() + "?args=" + getLaunchArgs().replace("+", "%2B");


                Request httpRequest;
                final Request.Builder httpRequestBuilder = new Request.Builder();
                httpRequestBuilder.url(wsGETUrl);
                httpRequest = httpRequestBuilder.build();
                // A new result replaces any earlier one before the request is sent, so the catch
                // block always has an object to fill.
                mApiCallResult = new URLLaunchResult();
                Response httpResponse;

                try {
                    httpResponse = mHttpClient.newCall(httpRequest).execute();

                    mApiCallResult.setWSHttpResponseCode(httpResponse.code());

                    if (httpResponse.code() != HttpURLConnection.HTTP_OK) {
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        httpResponse.close();
                    }
                    else {
                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSResponseMessage("");

                        String launchURL = httpResponse.body().string();
                        // Removes every double quote, so a body of "abc" (quotes included) becomes
                        // abc before Uri.parse.
                        launchURL = launchURL.replace("\"", "");

                        ((URLLaunchResult)mApiCallResult).setDecryptedLaunchURL(Uri.parse(launchURL));
                    }

                    // Runs for any HTTP status; the catch below notifies when execute or reading the
                    // body throws IOException.
                    if (mApiCallDoneEventListener != null) {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    mApiCallResult.setSuccessful(false);
                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
                    if (mApiCallDoneEventListener != null) {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }
            }
        });

        webserviceGet.start();
    }

    @Override
    public BaseWSResult doApiCallSynchronous() {
        return null;
    }
}
