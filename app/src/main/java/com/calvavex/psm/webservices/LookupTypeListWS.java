/*
 * Downloads the list of lookup types from the endpoint on a background thread, passing the session
 * id as a sid query parameter. A 200 body is parsed into an org.json JSONArray and stored on a
 * fresh LookupTypeListWSResult in mApiCallResult, together with the status code. Other statuses
 * mark the result failed and set a message. onWSCallDoneEvent is raised from finally on every
 * path, including exceptions, and the synchronous variant returns null without a request.
 */
package com.calvavex.psm.webservices;

import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.LookupTypeListWSResult;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class LookupTypeListWS extends BaseWS
{
    public LookupTypeListWS()
    {
    }

    @Override
    public void doApiCall()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String ServerURL = getBaseEndpointUrl() + "?sid=" + mAuthToken;

                Request.Builder builder = new Request.Builder();
                builder.url(ServerURL);
                Request request = builder
                        .build();

                // Replaced before the request so the status and list belong to this call only.
                mApiCallResult = new LookupTypeListWSResult();
                try {
                    Response response = mHttpClient.newCall(request).execute();
                    // The status is recorded before branching, so a listener sees the real code
                    // for both success and failure.
                    mApiCallResult.setWSHttpResponseCode(response.code());
                    if(response.code() != 200) {
                        // Didn't get the response we wanted back from the server.
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        response.close();
                    } else {
                        // Read data on the worker thread
                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSResponseMessage("");
                        final String responseData = response.body().string();
                        // The body must be a top-level JSON array. Anything else throws
                        // JSONException, which marks the call failed.
                        JSONArray jsonArray = new JSONArray(responseData);
                        ((LookupTypeListWSResult)mApiCallResult).setLookupTypeList(jsonArray);
                    }
                } catch (IOException e) {
                    // An I/O failure only prints the stack trace; this handler changes no flag or
                    // message.
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mApiCallResult.setSuccessful(false);
                } finally {
                    if (mApiCallDoneEventListener != null) {
                        // The finally block runs after any outcome, so a listener gets exactly one
                        // callback per doApiCall.
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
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
