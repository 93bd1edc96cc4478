/*
 * Runs a patient lookup against a named lookup source on a background thread and turns the JSON
 * array reply into LookupResult objects with Gson. Callers first set the source and any of name,
 * MRN and accession. doApiCall builds a path from the non-empty criteria, followed by product,
 * station, department and session query parameters. It then fills a fresh LookupWSResult with
 * success, status and message. Each exception is caught and mapped to a status code, and
 * onWSCallDoneEvent fires from finally.
 */
package com.calvavex.psm.webservices;

import android.net.Uri;

import com.google.gson.Gson;
import com.calvavex.psm.models.LookupResult;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.LookupWSResult;

import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.Request;
import okhttp3.Response;

public class LookupWS extends BaseWS
{
    /**
     * Inserted as a path segment without encoding, between the base endpoint and the criteria.
     */
    private String LookupSourceName;
    /**
     * Search criteria; a null or empty value is left out of the path entirely.
     */
    private String LookupPatientName;
    private String LookupMRN;
    private String LookupAccession;


    @Override
    public BaseWSResult doApiCallSynchronous() {

        // No request is made here; this returns whatever mApiCallResult holds. Because doApiCall
        // replaces that object on its worker thread, reading it before the done callback can give
        // an earlier or partly filled result.
        return mApiCallResult;
    }

    @Override
    public void doApiCall()
    {

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String ServerURL = getBaseEndpointUrl();

                String ApiParams = "";

                // Search criteria are joined as comma-separated key=value pairs in the path
                if (LookupPatientName!=null && LookupPatientName.length()>0){
                    ApiParams = "name=" + Uri.encode(LookupPatientName);
                }

                if (LookupMRN!=null && LookupMRN.length()>0){
                    if (ApiParams.length()>0){
                        ApiParams += ", mrn=" + Uri.encode(LookupMRN);
                    }else{
                        ApiParams = "mrn=" + Uri.encode(LookupMRN);
                    }
                }

                if (LookupAccession!=null && LookupAccession.length()>0){
                    if (ApiParams.length()>0){
                        ApiParams += ", accession=" + Uri.encode(LookupAccession);
                    }else{
                        ApiParams = "accession=" + Uri.encode(LookupAccession);
                    }

                }
                // The query string is added even when no criteria were set, giving a path like
                // base/S1/?prodName=... with an empty criteria segment.
                ApiParams += "?";
                ApiParams += "prodName=" + "PACSSCANMOBILE";
                ApiParams += "&";
                ApiParams += "stnName=" + Uri.encode(mStationName);
                ApiParams += "&";
                ApiParams += "deptName=" + Uri.encode(mDepartmentName);
                ApiParams += "&";
                // The session id is appended as is, while station and department names are
                // encoded.
                ApiParams += "sid=" + mAuthToken;

                // For source "S1" and MRN "42" this gives base +
                // "/S1/mrn=42?prodName=PACSSCANMOBILE&stnName=…&deptName=…&sid=…".
                ServerURL = ServerURL +"/"+LookupSourceName +"/"+ ApiParams;

                Request.Builder builder = new Request.Builder();
                builder.url(ServerURL);

                Request request = builder
                        .build();

                mApiCallResult = new LookupWSResult();
                // Declared outside the try so the catch blocks can tell whether any reply was
                // received.
                Response response = null;
                try {
                    response = mHttpClient.newCall(request).execute();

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

                        Gson gson = new Gson();

                        LookupResult[] lookupResult = gson.fromJson(responseData, LookupResult[].class);

                        ((LookupWSResult)mApiCallResult).setResult(lookupResult);
                    }
                } catch (SocketTimeoutException e){
                    // If no reply arrived, a timeout records 408 (HTTP_CLIENT_TIMEOUT); if a
                    // response exists, for instance when reading the body timed out, its real code
                    // is kept.
                    mApiCallResult.setSuccessful(false);
                    if (response != null){
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else{
                        mApiCallResult.setWSHttpResponseCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    }
                    mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());

                }catch (SocketException e){
                    // Other socket errors use the same mapping as a timeout, including 408 when no
                    // reply arrived.
                    mApiCallResult.setSuccessful(false);

                    if (response != null){
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else{
                        mApiCallResult.setWSHttpResponseCode(HttpURLConnection.HTTP_CLIENT_TIMEOUT);
                    }

                    mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());

                }catch (Exception e){
                    // Catches everything else, such as a Gson parse failure on a 200 body, which
                    // turns the earlier success back to false; a code of 0 means no HTTP reply was
                    // received.
                    mApiCallResult.setSuccessful(false);
                    if (response != null){
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else{
                        mApiCallResult.setWSHttpResponseCode(0);
                    }
                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());

                    e.printStackTrace();

                } finally {
                    // The finally block runs after every outcome, so the listener is told once per
                    // call even when an exception was mapped above.
                    if (mApiCallDoneEventListener != null)
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                }

            }
        });

        thread.start();
    }

    public String getLookupSourceName(String LookupSourceName) {
        return this.LookupSourceName;
    }

    public void setLookupSourceName(String lookupSourceName) {
        LookupSourceName = lookupSourceName;
    }

    public String getLookupPatientName() {
        return LookupPatientName;
    }

    public void setLookupPatientName(String lookupPatientName) {
        LookupPatientName = lookupPatientName;
    }

    public String getLookupMRN() {
        return LookupMRN;
    }

    public void setLookupMRN(String lookupMRN) {
        LookupMRN = lookupMRN;
    }

    public String getLookupAccession() {
        return LookupAccession;
    }

    public void setLookupAccession(String lookupAccession) {
        LookupAccession = lookupAccession;
    }

}
