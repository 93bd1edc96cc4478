/*
 * Uploads one stored media item to a server as a multipart form POST and records the outcome in a
 * BaseWSResult. The synchronous path reads the owning job and its media list from the Realm
 * database to build the upload URL with a number-of-total segment. It tags the request with the
 * job ID and starts a thirty-minute timer on the main thread that cancels running calls with that
 * tag if the job is still sending. The asynchronous path runs on its own thread with a fixed "1-1"
 * segment and marks the media row as sent on HTTP 200. setMediaDBObject must be called before
 * either path.
 */
package com.calvavex.psm.webservices;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.calvavex.psm.SharedPreferencesManager.DefaultPreferences;
import com.calvavex.psm.SharedPreferencesManager.StandardDevicePreferences;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.webservices.results.BaseWSResult;

import java.io.File;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Relies on inherited state (mApiCallResult, mHttpClient, mAuthToken, mApiCallDoneEventListener);
 * each call overwrites mApiCallResult, so one instance should carry one upload at a time.
 */
public class MediaWS extends BaseWS {

    /**
     * Null until setMediaDBObject is called; both upload methods dereference it without a check.
     */
    private MediaDBObject mMediaDBObject = null;
    /**
     * Created on the main thread by startJobTimer and reassigned on every synchronous upload, so
     * only the latest timer stays referenced here.
     */
    CountDownTimer jobSendCountDownTimer;

    public void setMediaDBObject(MediaDBObject mediaDBObject) {
        this.mMediaDBObject = mediaDBObject;
    }

    @Override
    public BaseWSResult doApiCallSynchronous() {

        MediaType mediaType = null;
        // The mime type is matched exactly and case-sensitively: "jpg" gives image/jpg, "MP4"
        // gives video/MP4, and any other value leaves mediaType null.
        if (mMediaDBObject.getMimeType().toString().equals("jpg")) {
            mediaType = MediaType.parse("image/" + mMediaDBObject.getMimeType().toString());
        } else if (mMediaDBObject.getMimeType().toString().equals("MP4")) {
            mediaType = MediaType.parse("video/" + mMediaDBObject.getMimeType().toString());
        }

        RealmDBWrapper realmDBWrapper = null;
        JobDBObject jobDBObject = null;
        List<MediaDBObject> mediaList = null;
        // Any exception from the database reads is swallowed and leaves jobDBObject or mediaList
        // null; the finally block releases the wrapper whether or not the reads succeed.
        try {
            realmDBWrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
            jobDBObject = realmDBWrapper.readJob(mMediaDBObject.getBelongsToJobID());
            mediaList = realmDBWrapper.readAllMediaObjects(mMediaDBObject.getBelongsToJobID());
        } catch (Exception ex) {
        } finally {
            if (realmDBWrapper != null) {
                realmDBWrapper.destroy();
            }
        }

        // Builds the position segment of the URL, e.g. media number 2 in a job holding 5 media
        // objects gives "2-5".
        String mediaCount = mMediaDBObject.getMediaNumber() + "-" + mediaList.size();

        StandardDevicePreferences standardDevicePreferences = new StandardDevicePreferences(PACSScanMobileApp.getJobManager().getAppContext());
        DefaultPreferences defaultPreferences = new DefaultPreferences(PACSScanMobileApp.getJobManager().getAppContext());

        // The path is the job's post location, the file name and the count, and the query carries
        // the body part and the session token from mAuthToken.
        String mediaPOSTUrl = jobDBObject.getServerMediaPostLocation().toString() + "/" + mMediaDBObject.getFileName() + "/" + mediaCount + "?prodName=PACSSCANMOBILE&otherParams=" + mMediaDBObject.getBodyPart() + "&sid=" + this.mAuthToken;

        MultipartBodyNoHeader postBody = null;
        // JPEG data is posted from memory, preferring the edited bytes and falling back to the
        // original bytes when no edit exists.
        if (mMediaDBObject.getMimeType().toString().equals("jpg")) {
            byte[] data = null;
            if (mMediaDBObject.getModifiedImageBytes() == null) {
                data = mMediaDBObject.getOriginalImageBytes();
            } else {
                data = mMediaDBObject.getModifiedImageBytes();
            }
            postBody = new MultipartBodyNoHeader.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", mMediaDBObject.getFileName().toString(), RequestBody.create(null, data))
                    .build();
        } else {
            // Every non-"jpg" type is streamed from the file path; if building the body throws, a
            // 500 result is returned before any request is made and without notifying the
            // listener.
            try {
                Log.d("!!!DECRYPTING!!!", "decrypting video file");
                Log.d("!!!DECRYPTING!!!", "decrypting done");
                File file = new File(mMediaDBObject.getFilePath());
                postBody = new MultipartBodyNoHeader.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", mMediaDBObject.getFileName().toString(), RequestBody.create(null, file))
                        .build();
            } catch (Exception e) {
                Log.d("!!!DECRYPTING Excep!!!", e.getMessage());
                mApiCallResult = new BaseWSResult();
                mApiCallResult.setSuccessful(false);
                mApiCallResult.setWSResponseMessage("Decryption error");
                mApiCallResult.setWSHttpResponseCode(500);
                return mApiCallResult;
            }
        }

        // The job ID tag lets the timer in startJobTimer find this call among the dispatcher's
        // running calls.
        Request request = new Request.Builder().url(mediaPOSTUrl).post(postBody).tag(jobDBObject.getID()).build();

        mApiCallResult = new BaseWSResult();
        Response response = null;

        try {
            Log.d("!!!SENDING TO SERVER!!!", "sending file to server");
            // The timer gets the object returned by JobDBObject.clone, so its later status check
            // reads that object and not jobDBObject.
            JobDBObject jobToSend = JobDBObject.clone(jobDBObject);
            // Started before execute because execute blocks this thread until the server answers
            // or the call fails or is cancelled.
            startJobTimer(jobToSend);

            response = mHttpClient.newCall(request).execute();

            Log.d("!!!Response server!!!", Integer.toString(response.code()));

            mApiCallResult.setWSHttpResponseCode(response.code());
            // The code is read into the result before closing, and the later checks only use
            // code(), not the body.
            response.close();
            if (response.code() != 200) {
                mApiCallResult.setSuccessful(false);
                mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
            } else {
                mApiCallResult.setSuccessful(true);
                mApiCallResult.setWSHttpResponseCode(response.code());
                mApiCallResult.setWSResponseMessage("");
            }
        } catch (SocketTimeoutException stex) {
            mApiCallResult.setSuccessful(false);
            if (response != null) {
                mApiCallResult.setWSHttpResponseCode(response.code());
            } else {
                // A timeout with no response is reported as 408 so callers can tell it apart from
                // other failures, which get 0.
                mApiCallResult.setWSHttpResponseCode(408);
            }
            mApiCallResult.setWSResponseMessage("Socket Exception: " + stex.getMessage());
        } catch (Exception ex) {
            mApiCallResult.setSuccessful(false);
            if (response != null) {
                mApiCallResult.setWSHttpResponseCode(response.code());
            } else {
                mApiCallResult.setWSHttpResponseCode(0);
            }
            //if there was a socket Exception then set the response code to a # we prescribe and check it
            // so we know there was a Exception
            String exceptionMessage = ex.getLocalizedMessage();
            if ("Socket closed".equals(exceptionMessage)) {
                mApiCallResult.setWSHttpResponseCode(1000);
            }

            mApiCallResult.setWSResponseMessage("Exception: " + ex.getMessage());
            ex.printStackTrace();
        } finally {
            // Runs after success and after every caught failure of the request, so the listener
            // always learns the call ended once the request was built.
            if (mApiCallDoneEventListener != null) {
                mApiCallDoneEventListener.onWSCallDoneEvent();
            }
        }

        return mApiCallResult;
    }


    @Override
    public void doApiCall() {

        // The upload runs off the caller's thread; the result is only available through
        // mApiCallResult once the done listener fires.
        Thread apiCallThread = new Thread(new Runnable() {
            @Override
            public void run() {

                final File f = new File(mMediaDBObject.getFilePath());

                MediaType mediaType = null;
                if (mMediaDBObject.getMimeType().toString().equals("jpg")) {
                    mediaType = MediaType.parse("image/" + mMediaDBObject.getMimeType().toString());
                } else if (mMediaDBObject.getMimeType().toString().equals("MP4")) {
                    mediaType = MediaType.parse("video/" + mMediaDBObject.getMimeType().toString());
                }

                // Unlike the synchronous path, this URL is prefixed by getBaseEndpointUrl, reads
                // the job from the job manager, and always sends "1-1" as the position.
                String mediaPOSTUrl = getBaseEndpointUrl()
                        + "/" + PACSScanMobileApp.getJobManager().getJob(mMediaDBObject.getBelongsToJobID()).getServerMediaPostLocation()
                        + "/" + mMediaDBObject.getFileName()
                        + "/" + "1-1"
                        + "?prodName=PACSSCANMOBILE&otherParams=" + mMediaDBObject.getBodyPart()
                        + "&sid=" + mAuthToken;

                MultipartBodyNoHeader postBody = new MultipartBodyNoHeader.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("file", mMediaDBObject.getFileName(), RequestBody.create(null, f))
                        .build();
                
                // No tag is set here, so the job timer cannot match and cancel this call.
                Request request = new Request.Builder().url(mediaPOSTUrl).post(postBody).build();

                mApiCallResult = new BaseWSResult();
                Response response = null;

                try {
                    response = mHttpClient.newCall(request).execute();

                    mApiCallResult.setWSHttpResponseCode(response.code());
                    response.close();
                    if (response.code() != 200) {
                        mApiCallResult.setSuccessful(false);
                        mApiCallResult.setWSResponseMessage("Did not receive OK response from server.");
                    } else {
                        //update database to indicate that was successfully sent
                        RealmDBWrapper realmDBWrapper = new RealmDBWrapper(PACSScanMobileApp.getJobManager().getAppContext());
                        // The sent flag is written only on HTTP 200; failed uploads leave the row
                        // unchanged.
                        realmDBWrapper.updateMediaObjectIsSent(mMediaDBObject.getID(), true);
                        realmDBWrapper.destroy();

                        mApiCallResult.setSuccessful(true);
                        mApiCallResult.setWSHttpResponseCode(response.code());
                        mApiCallResult.setWSResponseMessage("");
                    }
                } catch (SocketTimeoutException stex) {
                    mApiCallResult.setSuccessful(false);
                    if (response != null) {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    } else {
                        mApiCallResult.setWSHttpResponseCode(408);
                    }
                    mApiCallResult.setWSResponseMessage("Socket Exception: " + stex.getMessage());
                } catch (SocketException ex) {
                    mApiCallResult.setSuccessful(false);
                    if (response != null) {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    } else {
                        mApiCallResult.setWSHttpResponseCode(408);
                    }
                    mApiCallResult.setWSResponseMessage("Socket Exception: " + ex.getMessage());
                } catch (Exception ex) {
                    mApiCallResult.setSuccessful(false);
                    if (response != null) {
                        mApiCallResult.setWSHttpResponseCode(response.code());
                    } else {
                        // Any other failure without a response gets code 0, the same convention as
                        // the synchronous path.
                        mApiCallResult.setWSHttpResponseCode(0);
                    }
                    mApiCallResult.setWSResponseMessage("Exception: " + ex.getMessage());
                    ex.printStackTrace();
                } finally {
                    if (mApiCallDoneEventListener != null) {
                        mApiCallDoneEventListener.onWSCallDoneEvent();
                    }
                }
            }
        });

        apiCallThread.start();
    }

    private void startJobTimer(final JobDBObject jobDBObject) {
        // Binding the handler to the main looper makes the CountDownTimer be created there, so its
        // onTick and onFinish callbacks run on the main thread.
        final Handler handler = new Handler(PACSScanMobileApp.getJobManager().getAppContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                //run the jobSendCountDownTimer
                jobSendCountDownTimer = new CountDownTimer(1800000, 1000) {
                    public void onTick(long msSecTilFinished) {
                        // Integer division drops the fraction, e.g. 90,500 ms remaining logs 90.
                        Log.d("Job Timer:", "seconds remaining: " + msSecTilFinished / 1000);
                    }

                    public void onFinish() {
                        Log.d("Job Timer:", "Timer Finished");
                        // Cancels only when the status of the object passed in is SENDING_METADATA
                        // or SENDING_MEDIA; the status is not reread from the database.
                        if (jobDBObject.getStatus().equals("SENDING_METADATA") || jobDBObject.getStatus().equals("SENDING_MEDIA")) {
                            mHttpClient.dispatcher().runningCalls();
                            mHttpClient.dispatcher().queuedCalls();
                            // Only running calls are checked, so a queued call with the same tag
                            // is left alone.
                            for (Call call : mHttpClient.dispatcher().runningCalls()) {
                                // Matches the tag set in doApiCallSynchronous; cancelling makes
                                // the blocked execute throw, which lands in that method's
                                // exception handling.
                                if (call.request().tag().equals(jobDBObject.getID())) {
                                    Log.e("Job Timer:", "Canceling Job " + jobDBObject.getID());
                                    call.cancel();
                                }
                            }
                        }
                    }
                }.start();
            }
        });
    }

}
