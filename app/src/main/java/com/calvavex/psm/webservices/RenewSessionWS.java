/*
 * Renews the session with a GET to the base endpoint that carries the current token and the
 * encoded station and department names, and keeps the unquoted response body as the new token only
 * on a 200 reply. doApiCall runs the request on a new thread and reports back through the done
 * listener. doApiCallSynchronous runs it on the caller's thread, notifies the same listener and
 * returns the result. Both replace mApiCallResult with a fresh AuthenticationWSResult. A socket
 * failure with no response reports 408, and any other failure with no response reports 0.
 */
package com.calvavex.psm.webservices;

import android.net.Uri;

import com.calvavex.psm.webservices.results.AuthenticationWSResult;
import com.calvavex.psm.webservices.results.BaseWSResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Renews a session with a GET that carries the current token, station and department. On 200 the
 * response body is the new token.
 */
public class RenewSessionWS extends BaseWS
{
    /**
     * Returns at once. The worker thread assigns mApiCallResult when it runs, so read the outcome
     * only once onWSCallDoneEvent fires.
     */
    public void doApiCall()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // The station and department values are encoded; the token is appended as it is.
                String urlString = getBaseEndpointUrl()
                        + "?prodName=PACSSCANMOBILE"
                        + "&stnName=" + Uri.encode(mStationName)
                        + "&deptName=" + Uri.encode(mDepartmentName)
                        + "&sid=" + getAuthToken();

                Request.Builder requestBuilder = new Request.Builder();

                requestBuilder.url(urlString);
                Request renewSession = requestBuilder.build();

                // A fresh AuthenticationWSResult is created per call, so a token from an earlier
                // call is not carried over.
                mApiCallResult = new AuthenticationWSResult();

                Response response = null;
                try
                {
                    // execute() blocks this worker thread until the server replies or the client's
                    // timeouts fire. If it throws, response stays null, and the catch blocks use
                    // that to choose 408 or 0.
                    response = mHttpClient.newCall(renewSession).execute();

                    // The status is stored before the branch, so a call that throws later still
                    // keeps the server's real code.
                    mApiCallResult.setWSHttpResponseCode(response.code());

                    // Only 200 is treated as success. The body is read only in this branch.
                    if (response.code() == 200)
                    {
                        // In OkHttp, string() reads the whole body into memory and closes it,
                        // which is why only the failure branch below calls close().
                        mApiCallResult.setSuccessful(true);
                        // replace() removes every double quote, not only the outer pair, e.g.
                        // "\"abc123\"" gives abc123.
                        mApiCallResult.setWSResponseMessage("");

                        // Strip token of beginning and ending double quotes.
                        String tokenString = response.body().string().replace("\"", "");

                        ((AuthenticationWSResult)mApiCallResult).setToken(tokenString);
                    }
                    else
                    {
                        // The failure message is fixed text. The body is never read in this
                        // branch, so any error detail the server sent is dropped.
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        response.close();
                    }
                }
                catch (SocketTimeoutException e)
                {
                    // SocketTimeoutException is not a SocketException, so this catch and the next
                    // handle separate cases. Both must stay above the generic catch, because Java
                    // rejects a catch placed after a broader one that already covers it.
                    mApiCallResult.setSuccessful(false);

                    // response is non-null only when execute() returned and a later step threw,
                    // for example a timeout while reading a 200 body. In that case the real
                    // status, such as 200, is kept while successful is false.
                    if (response != null)
                    {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else
                    {
                        mApiCallResult.setWSHttpResponseCode(408);
                    }

                    mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());
                }
                catch (SocketException e)
                {
                    mApiCallResult.setSuccessful(false);

                    if (response != null)
                    {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else
                    {
                        mApiCallResult.setWSHttpResponseCode(408);
                    }

                    mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());
                }
                catch (Exception e)
                {
                    // This also catches runtime exceptions and any other IOException, so the
                    // listener in the finally block is still reached.
                    mApiCallResult.setSuccessful(false);

                    if (response != null)
                    {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else
                    {
                        mApiCallResult.setWSHttpResponseCode(0);
                    }

                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    // This runs on the worker thread after every caught outcome, so a listener
                    // that touches the UI has to post that work to the main thread.
                    if (mApiCallDoneEventListener != null)
                    {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }
            }
        }).start();

    }

    /**
     * Unlike MetaDataWS, this synchronous variant also notifies the done listener.
     */
    public BaseWSResult doApiCallSynchronous()
    {
        // The URL matches the async path. getAuthToken() is read here, at call time, so the
        // current token must already be stored.
        String urlString = getBaseEndpointUrl()
                + "?prodName=PACSSCANMOBILE"
                + "&stnName=" + Uri.encode(mStationName)
                + "&deptName=" + Uri.encode(mDepartmentName)
                + "&sid=" + getAuthToken();

        Request.Builder requestBuilder = new Request.Builder();

        requestBuilder.url(urlString);
        Request renewSession = requestBuilder.build();

        // The returned reference is this same object. A later call assigns a new object to the
        // field but leaves a result the caller already holds unchanged.
        mApiCallResult = new AuthenticationWSResult();

        // Synchronous calls should already be running on
        // a background thread.

        Response response = null;
        try
        {
            response = mHttpClient.newCall(renewSession).execute();

            mApiCallResult.setWSHttpResponseCode(response.code());

            if (response.code() == 200)
            {
                mApiCallResult.setSuccessful(true);
                mApiCallResult.setWSResponseMessage("");

                // Strip token of beginning and ending double quotes.
                String tokenString = response.body().string().replace("\"", "");

                ((AuthenticationWSResult)mApiCallResult).setToken(tokenString);
            }
            else
            {
                mApiCallResult.setSuccessful(false);
                mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                response.close();
            }
        }
        catch (SocketTimeoutException e)
        {
            mApiCallResult.setSuccessful(false);

            if (response != null)
            {
                mApiCallResult.setWSHttpResponseCode(response.code());
            }
            else
            {
                mApiCallResult.setWSHttpResponseCode(408);
            }

            mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());
        }
        catch (SocketException e)
        {
            mApiCallResult.setSuccessful(false);

            if (response != null)
            {
                mApiCallResult.setWSHttpResponseCode(response.code());
            }
            else
            {
                mApiCallResult.setWSHttpResponseCode(408);
            }

            mApiCallResult.setWSResponseMessage("Socket Exception: " + e.getMessage());
        }
        catch (Exception e)
        {
            mApiCallResult.setSuccessful(false);

            if (response != null)
            {
                mApiCallResult.setWSHttpResponseCode(response.code());
            }
            else
            {
                // A code of 0 tells callers that no HTTP status was obtained, which keeps it apart
                // from the 408 used for socket failures.
                mApiCallResult.setWSHttpResponseCode(0);
            }

            mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
            e.printStackTrace();
        }
        finally
        {
            // The listener runs before the result is returned, on the caller's thread.
            if (mApiCallDoneEventListener != null)
            {
                mApiCallDoneEventListener.onWSCallDoneEvent();
            }
        }

        return mApiCallResult;
    }
}
