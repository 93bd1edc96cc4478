/*
 * Deletes a job on the server with an HTTP DELETE through OkHttp. The URL is built from the
 * device's protocol string and server address, the job id cut from the job's server media post
 * location, and the authentication token as the sid query value. deleteJob hands the result to a
 * callback, and deleteJobSync returns it. Both calls block on the current thread, and both count
 * only status 200 as success.
 */
package com.calvavex.psm.webservices

import com.calvavex.psm.global.PACSScanMobileApp
import com.calvavex.psm.models.db.JobDBObject
import com.calvavex.psm.webservices.results.BaseWSResult
import com.calvavex.psm.webservices.results.DeleteJobWSResult
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * This class allows the developer to delete a job on the server.
 */
class DeleteJobWS : BaseWS() {

    // not going to implement these just yet.
    override fun doApiCall() {
        TODO("Not yet implemented")
    }
    override fun doApiCallSynchronous(): BaseWSResult {
        TODO("Not yet implemented")
    }


    /**
     * Blocks on execute() and calls the callback exactly once on the calling thread. Like
     * deleteJobSync, it sends a DELETE for the job id after "media/" in the post location.
     */
    fun deleteJob(job: JobDBObject, callback: (DeleteJobWSResult) -> Unit) {
        val httpProtocolString = PACSScanMobileApp.mStandardDevicePreferences.httpProtocolString
        val serverAddress = PACSScanMobileApp.mStandardDevicePreferences.serverAddress
        val sId = PACSScanMobileApp.mDefaultPref.authenticationToken
        val serverMediaPostLocation = job.getServerMediaPostLocation()

        // The id is whatever follows the first "media/". For example, "x/media/42" splits into
        // ["x/", "42"], which gives "42". With no "media/" the id is empty, and
        // "a/media/7/media/8" gives "7/".
        val deleteJobUrl = "$httpProtocolString$serverAddress/api/v1/job/delete/${serverMediaPostLocation.split("media/").getOrElse(1) { "" }}?sid=$sId"

        val builder = Request.Builder()
        builder.url(deleteJobUrl).delete()

        val request = builder.build()

        val wsResult = DeleteJobWSResult()
        val client = OkHttpClient()

        try {
            val response = client.newCall(request).execute()
            // Only the status code is used, so the body is closed at once.
            response.close()
            // Any other status, even another 2xx such as 204, counts as a failure.
            if(response.code != 200) {
                wsResult.setSuccessful(false)
                callback(wsResult)
            } else {
                wsResult.setSuccessful(true)
                callback(wsResult)
            }
        } catch (ex: Exception) {
            // Network or I/O errors from execute() still reach the callback, as a failure.
            wsResult.setSuccessful(false)
            callback(wsResult)
        }

    }


    /**
     * Sends the same request as deleteJob but returns the result. The size check yields the same
     * id as getOrElse.
     */
    fun deleteJobSync(job: JobDBObject): DeleteJobWSResult {
        val httpProtocolString = PACSScanMobileApp.mStandardDevicePreferences.httpProtocolString
        val serverAddress = PACSScanMobileApp.mStandardDevicePreferences.serverAddress
        val sId = PACSScanMobileApp.mDefaultPref.authenticationToken
        val serverMediaPostLocation = job.getServerMediaPostLocation()

        val split = serverMediaPostLocation.split("media/")
        var jobId = ""
        if(split.size > 1) {
            jobId = split[1]
        }

        val deleteJobUrl = "$httpProtocolString$serverAddress/api/v1/job/delete/$jobId?sid=$sId"

        val builder = Request.Builder()
        // Like deleteJob, this request uses the DELETE method.
        builder.url(deleteJobUrl).delete()

        val request = builder.build()

        val wsResult = DeleteJobWSResult()
        // Each call creates its own OkHttpClient, so no client is shared between calls.
        val client = OkHttpClient()

        try {
            val response = client.newCall(request).execute()
            response.close()
            if(response.code != 200) {
                wsResult.setSuccessful(false)
                return wsResult
            } else {
                wsResult.setSuccessful(true)
                return wsResult
            }
        } catch (ex: Exception) {
            wsResult.setSuccessful(false)
            return wsResult
        }

    }

}
