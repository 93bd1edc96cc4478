/*
 * Posts one scan job's metadata to the server as a multipart form and records the outcome in a
 * MetaDataWSResult. The session token goes in the query string. setMetaData must run first,
 * because both send paths read mMetaData and the synchronous path also reads mDefaultPreferences.
 * doApiCall sends on a new thread and signals mApiCallDoneEventListener when it finishes, while
 * doApiCallSynchronous sends on the caller's thread and returns the result. In both, a 201
 * response counts as success and its Location header is kept; any other code or a caught exception
 * gives a failed result with an HTTP code and a message.
 */
package com.calvavex.psm.webservices;

import android.content.Context;
import android.os.Build;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.MetaDataWSResult;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Relies on members inherited from BaseWS: mAuthToken, mHttpClient, mApiCallResult,
 * mApiCallDoneEventListener and getBaseEndpointUrl.
 */
public class MetaDataWS extends BaseWS
{
    /**
     * Source of every form field except is_paper_scan; it stays null until setMetaData is called.
     */
    private MetaDataDBObject mMetaData;
    /**
     * Read only by doApiCallSynchronous, to build the submitted_by value from the selected domain
     * and the launch-job settings.
     */
    private DefaultPreferences mDefaultPreferences;
    /**
     * Must be called before either send method, since both dereference mMetaData when they build
     * the form.
     */
    public void setMetaData(MetaDataDBObject _metaData, Context context)
    {
        mMetaData = _metaData;

        mDefaultPreferences = new DefaultPreferences(context);
    }

    /**
     * Returns at once and does the post on a new Thread. The outcome is left in mApiCallResult,
     * and the listener is called from that worker thread, not the caller's.
     */
    public void doApiCall()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // The product name is fixed and the session token is appended exactly as it is
                // stored. The form built next sends station_name and submitted_by straight from
                // the metadata, and is_paper_scan is always "false".
                String urlString = getBaseEndpointUrl() + "?prodName=PACSSCANMOBILE&sid=" + mAuthToken;

                // Add meta data form fields to request.
                RequestBody multipartFormData = new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("patient_mrn", mMetaData.getPatientMrn())
                        .addFormDataPart("patient_first_name", mMetaData.getPatientFirstName())
                        .addFormDataPart("patient_last_name", mMetaData.getPatientLastName())
                        .addFormDataPart("patient_middle_name", mMetaData.getPatientMiddleName())
                        .addFormDataPart("patient_dob", mMetaData.getPatientDob())
                        .addFormDataPart("patient_sex", mMetaData.getPatientSex())
                        .addFormDataPart("body_part", mMetaData.getBodyPart())
                        .addFormDataPart("confidentiality_code", mMetaData.getConfidentialityCode())
                        .addFormDataPart("department_name", mMetaData.getDepartmentName())
                        .addFormDataPart("destination_archive", mMetaData.getDestinationArchive())
                        .addFormDataPart("epic_param_dat", mMetaData.getEpicParamDat())
                        .addFormDataPart("epic_param_env", mMetaData.getEpicParamEnv())
                        .addFormDataPart("epic_param_mode", mMetaData.getEpicParamMode())
                        .addFormDataPart("epic_param_prov", mMetaData.getEpicParamProv())
                        .addFormDataPart("epic_url_launch", mMetaData.getEpicUrlLaunch())
                        .addFormDataPart("lookup_name", mMetaData.getLookupName())
                        .addFormDataPart("modality", mMetaData.getModality())
                        .addFormDataPart("patient_history", mMetaData.getPatientHistory())
                        .addFormDataPart("performing_physician", mMetaData.getPerformingPhysician())
                        .addFormDataPart("referring_physician", mMetaData.getReferringPhysician())
                        .addFormDataPart("series_desc", mMetaData.getSeriesDesc())
                        .addFormDataPart("station_name", mMetaData.getStationName())
                        .addFormDataPart("study_accession", mMetaData.getStudyAccession())
                        .addFormDataPart("study_date", mMetaData.getStudyDate())
                        .addFormDataPart("study_desc", mMetaData.getStudyDesc())
                        .addFormDataPart("study_time", mMetaData.getStudyTime())
                        .addFormDataPart("study_uid", mMetaData.getStudyUid())
                        .addFormDataPart("submitted_by", mMetaData.getSubmittedBy())
                        .addFormDataPart("is_paper_scan", "false")
                        .build();



                Request.Builder requestBuilder = new Request.Builder()
                        .url(urlString)
                        .post(multipartFormData);

                Request metaDataPost = requestBuilder.build();
                
                // A new result object is made for each call, so the listener sees only this call's
                // outcome.
                mApiCallResult = new MetaDataWSResult();

                Response response = null;

                try
                {
                    // Blocks the worker thread until the server replies or the client throws.
                    response = mHttpClient.newCall(metaDataPost).execute();

                    // The status code is recorded before the branch, so a failed result still
                    // carries the real code the server returned.
                    mApiCallResult.setWSHttpResponseCode(response.code());
                    response.close();

                    // Only 201 counts as success; 200 or any other 2xx code goes to the failure
                    // branch.
                    if (response.code() == 201)
                    {
                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSResponseMessage("");

                        // Keeps only the last path segment of the Location header. For example,
                        // "/media/abc123" becomes "abc123".
                        String mediaLocation = response.header("Location");
                        mediaLocation = mediaLocation.substring(mediaLocation.lastIndexOf('/') + 1);

                        ((MetaDataWSResult)mApiCallResult).setLocation(mediaLocation);

                        // Store the media location on the owning job.
                        PACSScanMobileApp.getJobManager().updateJobServerMediaPostLocation(
                                mMetaData.getBelongsToJobID(),
                                mediaLocation);
                    }
                    else
                    {
                        // The message is the same for every non-201 code; the actual code was
                        // already stored above.
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                    }
                }
                catch (SocketTimeoutException e)
                {
                    // With no response, 408 (Request Timeout) is reported so that callers can see
                    // a timeout even though the server never answered.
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
                    // Uses the same handling as a timeout. Without a response the code is again
                    // 408, not the real cause of the socket failure.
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
                    // Catches everything else, such as IO failures.
                    mApiCallResult.setSuccessful(false);

                    if (response != null)
                    {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    }
                    else
                    {
                        // 0 marks a failure that has no HTTP status at all.
                        mApiCallResult.setWSHttpResponseCode(0);
                    }

                    mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
                finally
                {
                    // The listener runs in finally, so it fires after success, after a non-201
                    // reply and after every caught exception.
                    if (mApiCallDoneEventListener != null)
                    {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread and returns mApiCallResult. Unlike doApiCall, it computes
     * submitted_by from preferences, does not update the job and does not notify the listener.
     */
    @Override
    public BaseWSResult doApiCallSynchronous()
    {
        String dob = mMetaData.getPatientDob();

        String endpoint = getBaseEndpointUrl();

        new StandardDevicePreferences(PACSScanMobileApp.getJobManager().getAppContext());
        new DefaultPreferences(PACSScanMobileApp.getJobManager().getAppContext());

        String submittedBy = mDefaultPreferences.getSelectedDomain()
                + "\\" + mMetaData.getSubmittedBy();

        // For launch jobs, the launch operator replaces the metadata submitter. If no operator is
        // set (null or empty), the stored username is used instead.
        if(mDefaultPreferences.getIsLaunchJob()) {
            if(mDefaultPreferences.getLaunchJobOperator() == null ||
                    mDefaultPreferences.getLaunchJobOperator().isEmpty()) {
                submittedBy = mDefaultPreferences.getSelectedDomain()
                        + "\\" + mDefaultPreferences.getUsername();
            } else {
                submittedBy = mDefaultPreferences.getSelectedDomain()
                        + "\\" + mDefaultPreferences.getLaunchJobOperator();
            }
        }

        // The URL has the same form as in doApiCall. The form that follows also matches, except
        // that station_name is the device manufacturer from Build.MANUFACTURER and submitted_by is
        // the value computed above.
        String urlString = endpoint + "?prodName=PACSSCANMOBILE&sid=" + mAuthToken;

        // Add meta data form fields to request.
        RequestBody multipartFormData = new MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("patient_mrn", mMetaData.getPatientMrn())
        .addFormDataPart("patient_first_name", mMetaData.getPatientFirstName())
        .addFormDataPart("patient_last_name", mMetaData.getPatientLastName())
        .addFormDataPart("patient_middle_name", mMetaData.getPatientMiddleName())
        .addFormDataPart("patient_dob", mMetaData.getPatientDob())
        .addFormDataPart("patient_sex", mMetaData.getPatientSex())
        .addFormDataPart("body_part", mMetaData.getBodyPart())
        .addFormDataPart("confidentiality_code", mMetaData.getConfidentialityCode())
        .addFormDataPart("department_name", mMetaData.getDepartmentName())
        .addFormDataPart("destination_archive", mMetaData.getDestinationArchive())
        .addFormDataPart("epic_param_dat", mMetaData.getEpicParamDat())
        .addFormDataPart("epic_param_env", mMetaData.getEpicParamEnv())
        .addFormDataPart("epic_param_mode", mMetaData.getEpicParamMode())
        .addFormDataPart("epic_param_prov", mMetaData.getEpicParamProv())
        .addFormDataPart("epic_url_launch", mMetaData.getEpicUrlLaunch())
        .addFormDataPart("lookup_name", mMetaData.getLookupName())
        .addFormDataPart("modality", mMetaData.getModality())
        .addFormDataPart("patient_history", mMetaData.getPatientHistory())
        .addFormDataPart("performing_physician", mMetaData.getPerformingPhysician())
        .addFormDataPart("referring_physician", mMetaData.getReferringPhysician())
        .addFormDataPart("series_desc", mMetaData.getSeriesDesc())
        .addFormDataPart("station_name", Build.MANUFACTURER)
        .addFormDataPart("study_accession", mMetaData.getStudyAccession())
        .addFormDataPart("study_date", mMetaData.getStudyDate())
        .addFormDataPart("study_desc", mMetaData.getStudyDesc())
        .addFormDataPart("study_time", mMetaData.getStudyTime())
        .addFormDataPart("study_uid", mMetaData.getStudyUid())
        .addFormDataPart("submitted_by", submittedBy)
        .addFormDataPart("is_paper_scan", "false")
        .build();



        Request.Builder requestBuilder = new Request.Builder()
                .url(urlString)
                .post(multipartFormData);

        Request metaDataPost = requestBuilder.build();

        // Replaces any earlier result, so the returned object describes only this call.
        mApiCallResult = new MetaDataWSResult();

        // Synchronous calls should already be running on
        // a background thread.

        Response response = null;

        try
        {
            // Runs the request on the caller's thread and blocks until a reply or an exception.
            response = mHttpClient.newCall(metaDataPost).execute();

            // The code is recorded before the branch, so the returned result carries it on failure
            // as well.
            mApiCallResult.setWSHttpResponseCode(response.code());
            response.close();

            if (response.code() == 201)
            {
                // Unlike doApiCall, this stores the whole Location header value without trimming
                // it to the last segment, and it does not write the value to the job.
                String mediaLocation = response.header("Location");

                ((MetaDataWSResult)mApiCallResult).setLocation(mediaLocation);

                mApiCallResult.setWSResponseMessage("");
                mApiCallResult.setSuccessful(true);
            }
            else
            {
                // No message is set on this path; only the failure flag and the code already
                // stored describe it.
                mApiCallResult.setSuccessful(false);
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
                // With no response, a timeout is reported as 408, the same as in doApiCall.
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
                // Socket failures without a response are also reported as 408.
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
                // 0 marks a failure that has no HTTP status.
                mApiCallResult.setWSHttpResponseCode(0);
            }

            mApiCallResult.setWSResponseMessage("Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // Returns the same object that is stored in mApiCallResult, so callers reading that field
        // see the same outcome.
        return mApiCallResult;
    }
}
