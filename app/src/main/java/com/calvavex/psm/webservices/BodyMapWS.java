/*
 * Fetches the body map from the server and turns it into five flat lists of part names. doApiCall
 * starts a background thread that sends a GET to the base endpoint, with the session token passed
 * as sid. On a 200 reply it walks the BodyParts array, copies the SubParts names of each
 * recognised region into the lists held by this object, and passes each list to the
 * BodyMapWSResult. Whether the call succeeds, gets another code or throws, the finally block fires
 * the completion listener, which tells the caller the result is ready to read.
 */
package com.calvavex.psm.webservices;

import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.BodyMapWSResult;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements body map web service call.
 */
public class BodyMapWS extends BaseWS
{
      /**
       * These are instance fields, not locals, and nothing clears them, so each doApiCall on the
       * same object appends to whatever earlier calls left here.
       */
      ArrayList<String> armArray = new ArrayList<String>();

       ArrayList<String> legArray = new ArrayList<String>();

    ArrayList<String> headArray = new ArrayList<String>();

    ArrayList<String> upperTorsoArray = new ArrayList<String>();

    ArrayList<String> lowerTorsoArray = new ArrayList<String>();


    /**
     * Starts no request. It returns whatever result doApiCall has stored so far, so it is only
     * meaningful after the completion event.
     */
    @Override
    public BaseWSResult doApiCallSynchronous() {
        return mApiCallResult;
    }



    @Override
    public void doApiCall()
    {

        new Thread(new Runnable() {
            public void run() {
                String baseUrl = getBaseEndpointUrl();
                        baseUrl = baseUrl + "?sid=" + mAuthToken;

                Request.Builder builder = new Request.Builder();
                        builder = builder.url(baseUrl);

                Request request = builder.build();

                // A fresh result replaces the old one before the request is sent, so on an
                // IOException the caller gets this result without any response code from this
                // call.
                mApiCallResult = new BodyMapWSResult();
                try
                {
                    Response response = mHttpClient.newCall(request).execute();
                    mApiCallResult.setWSHttpResponseCode(response.code());

                    // Any code other than 200, including other 2xx codes, counts as a failure and
                    // leaves every list on the result unset.
                    if (response.code() != 200) {
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                        response.close();
                    }
                    else {
                        // Success is recorded before the body is parsed, so a JSONException
                        // further down leaves the result marked successful, with only the regions
                        // processed up to that point set.
                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSResponseMessage("");

                        // OkHttp's string() reads the whole body and closes it, so this branch
                        // needs no explicit close.
                        JSONObject obj = new JSONObject(response.body().string());

                        JSONArray bodyPart = obj.getJSONArray("BodyParts");


                        for (int i = 0; i < bodyPart.length(); i++) {
                            JSONObject c = bodyPart.getJSONObject(i);

                            String Name = c.getString("Name");
                            // Region names are matched exactly and case-sensitively by separate
                            // ifs. An entry that matches none of them is skipped, and a region
                            // named twice appends to the same list again.
                            if(Name.equals("Arm"))
                            {
                                // getJSONArray throws a JSONException when SubParts is missing,
                                // and that stops parsing of every later entry.
                                JSONArray subParts = c.getJSONArray("SubParts");
                                if(subParts !=null)
                                {
                                    for(int a = 0; a < subParts.length(); a ++)
                                    {
                                        JSONObject arm = subParts.getJSONObject(a);
                                        armArray.add(arm.getString("Name"));

                                        // Hand's own SubParts are added right after Hand itself,
                                        // flattening two levels into one list. For example,
                                        // SubParts Upper Arm and Hand, with Thumb and Finger under
                                        // Hand, give Upper Arm, Hand, Thumb, Finger.
                                        if(arm.getString("Name").equals("Hand"))
                                        {
                                            JSONArray handParts = arm.getJSONArray("SubParts");
                                            if(handParts!=null)
                                            {
                                                for(int h = 0; h < handParts.length(); h++)
                                                {
                                                    JSONObject hand = handParts.getJSONObject(h);
                                                    armArray.add(hand.getString("Name"));
                                                }
                                            }
                                        }

                                    }
                                    ((BodyMapWSResult)mApiCallResult).setArmArray(armArray);
                                }
                            }
                            if(Name.equals("Leg"))
                            {
                                JSONArray subParts =  c.getJSONArray("SubParts");
                                if(subParts!=null)
                                {
                                    for(int l = 0; l < subParts.length(); l ++)
                                    {
                                        JSONObject leg = subParts.getJSONObject(l);
                                        legArray.add(leg.getString("Name"));

                                        // Applies the same two-level flattening used for Hand in
                                        // the arm branch, this time to Foot.
                                        if(leg.getString("Name").equals("Foot"))
                                        {
                                            JSONArray footParts = leg.getJSONArray("SubParts");
                                            if(footParts!=null)
                                            {
                                                for(int f = 0; f < footParts.length(); f++)
                                                {
                                                    JSONObject foot = footParts.getJSONObject(f);
                                                    legArray.add(foot.getString("Name"));
                                                }
                                            }
                                        }
                                    }
                                    ((BodyMapWSResult)mApiCallResult).setLegArray(legArray);
                                }
                            }

                            if(Name.equals("Head"))
                            {
                                JSONArray subParts = c.getJSONArray("SubParts");
                                if(subParts != null)
                                {
                                    // Head and both torso regions read only one level, so any
                                    // SubParts nested under their entries are ignored.
                                    for(int h = 0; h < subParts.length(); h++)
                                    {
                                        JSONObject head = subParts.getJSONObject(h);

                                        headArray.add(head.getString("Name"));
                                    }
                                    ((BodyMapWSResult)mApiCallResult).setHeadArray(headArray);
                                }
                            }

                            if(Name.equals("Upper Torso"))
                            {
                                JSONArray subParts = c.getJSONArray("SubParts");
                                if(subParts != null)
                                {
                                    for(int u = 0; u < subParts.length(); u++)
                                    {
                                        JSONObject upperTorso = subParts.getJSONObject(u);

                                        upperTorsoArray.add(upperTorso.getString("Name"));
                                    }
                                    ((BodyMapWSResult)mApiCallResult).setUpperTorsoArray(upperTorsoArray);
                                }
                            }

                            if(Name.equals("Lower Torso"))
                            {
                                JSONArray subParts = c.getJSONArray("SubParts");
                                if(subParts != null)
                                {
                                    for(int lt = 0; lt < subParts.length(); lt++)
                                    {
                                        JSONObject lowerTorso = subParts.getJSONObject(lt);

                                        lowerTorsoArray.add(lowerTorso.getString("Name"));
                                    }
                                    ((BodyMapWSResult)mApiCallResult).setLowerTorsoArray(lowerTorsoArray);
                                }
                            }

                        }

                    }

                }
                catch (IOException e)
                {
                    // Exceptions are only printed, and the result keeps whatever state it had when
                    // the exception occurred.
                    e.printStackTrace();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs after either catch as well as on success, so the listener fires on
                    // every path. It runs on this background thread, not on the caller's thread.
                    if (mApiCallDoneEventListener != null)
                    {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }


            }
        }).start();;
    }
}
