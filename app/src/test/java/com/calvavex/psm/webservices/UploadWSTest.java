/*
 * Checks the upload services in the order a job is sent: MetaDataWS posts the metadata and gets a
 * Location back, MediaWS posts a photo under that Location, DeleteJobWS removes the upload, and
 * LoggerWS writes a log entry. postMetadata and postPhoto are the shared steps; the tests then
 * read what TestApplication.server stored, keyed by the job ID that follows "media/" in the
 * Location. postPhoto takes its token from preferences, so a signIn, which stores the token there,
 * has to run before it.
 */
package com.calvavex.psm.webservices;

import static com.calvavex.psm.webservices.WSCalls.signIn;
import static com.calvavex.psm.webservices.WSCalls.url;
import static com.calvavex.psm.webservices.WSCalls.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvavex.psm.TestApplication;
import com.calvavex.psm.Utilities.Constants;
import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.Logger;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.models.db.MediaDBObject;
import com.calvavex.psm.models.db.MetaDataDBObject;
import com.calvavex.psm.webservices.results.BaseWSResult;
import com.calvavex.psm.webservices.results.MetaDataWSResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import kotlin.Unit;

/**
 * A job's upload as JobManager makes it: metadata, then each photo under the metadata's Location,
 * and the upload's delete; and the log.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadWSTest
{
    /**
     * Fixed photo bytes; the server's copy is compared with this array byte for byte.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    /**
     * Posts minimal metadata, an MRN and a submitter, under the given token and returns the typed
     * result synchronously; callers take the Location from it.
     */
    private static MetaDataWSResult postMetadata(String token)
    {
        // The constructor takes the ID of the job the metadata belongs to; a fixed "job" is enough
        // here because nothing is stored locally.
        MetaDataDBObject metaData = new MetaDataDBObject("job");
        metaData.setPatientMrn("MRN1001");
        metaData.setSubmittedBy("jdoe");
        MetaDataWS ws = new MetaDataWS();
        ws.setBaseEndpointUrl(url(Constants.CONST_METADATA_BASE_URL));
        ws.setAuthToken(token);
        ws.setMetaData(metaData, RuntimeEnvironment.getApplication());
        return (MetaDataWSResult) ws.doApiCallSynchronous();
    }

    /**
     * Stores a job posted to location with one photo, as the camera does, and uploads the photo.
     */
    private static BaseWSResult postPhoto(String location)
    {
        // The job is stored with location as its media post location, and the photo under the
        // job's ID, before MediaWS sends the photo.
        JobDBObject job = new JobDBObject();
        job.setPatientName("SMITH^JOHN^A");
        job.setServerMediaPostLocation(location);
        // The photo is item 1 with body part "Hand", and PHOTO is passed in both byte-array
        // places; the server keys the item by that 1, read back as get(1) in the first test.
        MediaDBObject photo = new MediaDBObject(job.getID(), "IMG_1.jpg", "IMG_1.jpg", "jpg", 1, "Hand", "", PHOTO, null, 0, false, "", "", "", PHOTO);
        RealmDBWrapper wrapper = new RealmDBWrapper(RuntimeEnvironment.getApplication());
        wrapper.writeObject(job);
        wrapper.writeObject(photo);
        wrapper.destroy();
        MediaWS ws = new MediaWS();
        ws.setBaseEndpointUrl(url(Constants.CONST_MEDIA_BASE_URL));
        // The token is read from preferences, so an earlier signIn must have stored it.
        ws.setAuthToken(PACSScanMobileApp.mDefaultPref.getAuthenticationToken());
        ws.setMediaDBObject(photo);
        return ws.doApiCallSynchronous();
    }

    @Test
    public void aJobsMetadataAndPhotoAreStored()
    {
        // With CALVAVEX selected, the submitter "jdoe" arrives on the server as "CALVAVEX\jdoe",
        // as checked below.
        PACSScanMobileApp.mDefaultPref.setSelectedDomain("CALVAVEX");
        MetaDataWSResult metadata = postMetadata(signIn("jdoe", "scan123", "CALVAVEX"));
        assertTrue(metadata.IsSuccessful());
        // The job ID is whatever follows "media/" in the Location; a Location ending in
        // .../media/abc gives abc.
        String jobId = metadata.getLocation().split("media/")[1];
        Map<String, String> fields = TestApplication.server.getMetadata(jobId);
        assertEquals("MRN1001", fields.get("patient_mrn"));
        assertEquals("CALVAVEX\\jdoe", fields.get("submitted_by"));

        assertTrue(postPhoto(metadata.getLocation()).IsSuccessful());
        assertArrayEquals(PHOTO, TestApplication.server.getMediaItems(jobId).get(1).data());
    }

    @Test
    public void aDeletedUploadIsGoneAndRefusesItsPhotos()
    {
        JobDBObject job = new JobDBObject();
        job.setServerMediaPostLocation(postMetadata(signIn("jdoe", "scan123", "CALVAVEX")).getLocation());
        // deleteJobSync returns its result directly; afterwards the server has no metadata for the
        // job, so getMetadata gives null.
        assertTrue(new DeleteJobWS().deleteJobSync(job).isSuccessful());
        assertNull(TestApplication.server.getMetadata(job.getServerMediaPostLocation().split("media/")[1]));

        // A photo posted to the deleted Location gets 404, and deleting the same job a second time
        // reports failure.
        assertEquals(404, postPhoto(job.getServerMediaPostLocation()).getWSHttpResponseCode());
        assertFalse(new DeleteJobWS().deleteJobSync(job).isSuccessful());

        JobDBObject other = new JobDBObject();
        // The token the earlier signIn stored is reused from preferences instead of signing in
        // again.
        other.setServerMediaPostLocation(postMetadata(PACSScanMobileApp.mDefaultPref.getAuthenticationToken()).getLocation());
        // The asynchronous delete takes a callback that must return Unit.INSTANCE, as a Kotlin
        // function type requires when written from Java; this one ignores the result.
        new DeleteJobWS().deleteJob(other, result -> Unit.INSTANCE);
        assertNull(TestApplication.server.getMetadata(other.getServerMediaPostLocation().split("media/")[1]));
    }

    @Test
    public void metadataWithAnUnknownTokenIsRefused()
    {
        MetaDataWSResult result = postMetadata("unknown");
        assertFalse(result.IsSuccessful());
        assertEquals(401, result.getWSHttpResponseCode());
    }

    @Test
    public void aLogEntryIsWritten()
    {
        LoggerWS ws = new LoggerWS();
        ws.setBaseEndpointUrl(url(Constants.CONST_WRITE_AUDIT_LOG_BASE_URL));
        ws.setAuthToken(signIn("jdoe", "scan123", "CALVAVEX"));
        Logger logger = new Logger();
        logger.Message = "LoggerWS test entry";
        ws.setLogger(logger);
        // doApiCall is asynchronous and no listener is registered, so the test polls the server's
        // log entries until one carries this message.
        ws.doApiCall();
        waitUntil(() -> TestApplication.server.getLogEntries().stream().anyMatch(entry -> logger.Message.equals(entry.get("message"))));

        // The same instance is reused with a bad token; the wait polls getApiCallResult until its
        // HTTP code is 401.
        ws.setAuthToken("unknown");
        ws.doApiCall();
        waitUntil(() -> ws.getApiCallResult().getWSHttpResponseCode() == 401);
    }
}
