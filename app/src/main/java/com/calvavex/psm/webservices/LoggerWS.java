/*
 * Posts one Logger entry to the server as a multipart form on a background thread. setLogger must
 * be called before doApiCall, because the worker reads every field of the stored logger when it
 * builds the body. The only outcome kept is the HTTP status written into mApiCallResult, plus a
 * debug log line. No done listener is called, and the synchronous variant returns null without a
 * request.
 */
package com.calvavex.psm.webservices;

import android.util.Log;

import com.calvavex.psm.models.Logger;
import com.calvavex.psm.webservices.results.BaseWSResult;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

public class LoggerWS extends BaseWS
{
    /**
     * The entry to send; the worker thread reads it, so replacing it after doApiCall can change
     * what is posted if the body has not been built yet.
     */
    private Logger logger;

    public LoggerWS() {
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Override
    public void doApiCall()
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The auth token is appended straight onto the base endpoint URL, with no
                // separator or parameter name added here.
                String ServerURL = getBaseEndpointUrl() + mAuthToken;

                // construct multipart form body
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("originating_ip", logger.Originating_Ip)
                        .addFormDataPart("application_name", logger.Application_Name)
                        .addFormDataPart("class_name", logger.Class_Name)
                        .addFormDataPart("method_name", logger.Method_Name)
                        .addFormDataPart("severity", logger.Severity)
                        .addFormDataPart("message", logger.Message)
                        .addFormDataPart("station_name", logger.Station_Name)
                        .addFormDataPart("thread_name", logger.Thread_Name)
                        .addFormDataPart("time_stamp", logger.Time_Stamp)
                        .build();

                Request httpRequest = new Request.Builder().url(ServerURL).post(requestBody).build();

                try {
                    // A blocking execute is fine here because it runs on the worker thread, not
                    // the caller's.
                    Response response = mHttpClient.newCall(httpRequest).execute();
                    mApiCallResult.setWSHttpResponseCode(response.code());
                    if(response.code() == 200) {
                        Log.d("", "Successfully sent encrypted url to the server");
                    } else {
                        Log.d("", "There was an error sending the encrypted url to the server.");
                    }
                    // Closed on both branches so the connection is released whether or not the
                    // post succeeded.
                    response.close();
                } catch (SocketTimeoutException e) {
                } catch (IOException e) {
                    // Reached for I/O failures other than timeouts, which the previous catch ends
                    // silently; in both cases the stored status code is left unchanged.
                    e.printStackTrace();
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
