package com.calvavex.psm.webservices;

import com.calvavex.psm.eventlisteners.IWebServiceEventListener;
import com.calvavex.psm.webservices.results.BaseWSResult;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Common state of every web service call: endpoint, session token, station and department, the
 * done listener, the last result and an HTTP client of its own. Subclasses make the request.
 */
public abstract class BaseWS
{
    protected BaseWSResult mApiCallResult;
    protected OkHttpClient mHttpClient;
    protected IWebServiceEventListener mApiCallDoneEventListener;
    protected String mBaseEndpointUrl;
    protected String mAuthToken;
    protected String mStationName;
    protected String mDepartmentName;
    protected String mLaunchArgs;

    /**
     * Starts with an empty, unsuccessful result. Timeouts are long so that a video upload or a
     * slow server reply is not cut off.
     */
    public BaseWS()
    {
        mApiCallResult = new BaseWSResult();
        mHttpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.MINUTES)
                .readTimeout(10, TimeUnit.MINUTES)
                .build();
    }

    public abstract void doApiCall();

    public abstract BaseWSResult doApiCallSynchronous();

    public void registerApiCallDoneEventListener(IWebServiceEventListener listener)
    {
        mApiCallDoneEventListener = listener;
    }

    public BaseWSResult getApiCallResult()
    {
        return mApiCallResult;
    }

    public String getBaseEndpointUrl()
    {
        return mBaseEndpointUrl;
    }

    public void setBaseEndpointUrl(String baseEndpointUrl)
    {
        mBaseEndpointUrl = baseEndpointUrl;
    }

    public String getAuthToken()
    {
        return mAuthToken;
    }

    public void setAuthToken(String authToken)
    {
        mAuthToken = authToken;
    }

    public String getStationName()
    {
        return mStationName;
    }

    public void setStationName(String stationName)
    {
        mStationName = stationName;
    }

    public String getDepartmentName()
    {
        return mDepartmentName;
    }

    public void setDepartmentName(String departmentName)
    {
        mDepartmentName = departmentName;
    }

    public String getLaunchArgs()
    {
        return mLaunchArgs;
    }

    public void setLaunchArgs(String launchArgs)
    {
        mLaunchArgs = launchArgs;
    }
}
