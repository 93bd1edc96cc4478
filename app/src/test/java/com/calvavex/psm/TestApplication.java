package com.calvavex.psm;

import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.calvavex.psm.db.RealmDBWrapper;
import com.calvavex.psm.global.PACSScanMobileApp;
import com.calvavex.psm.models.db.JobDBObject;
import com.calvavex.psm.worker.JobManager;
import com.calvavex.stub.server.StubServer;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The app as each test starts it. A device starts every process afresh; Robolectric keeps the
 * app's static fields from one test to the next, so the singletons that hold the last test's
 * application and the jobs it stored go first. The imaging server stand-in runs once for all tests,
 * and the app's server address setting points at it.
 */
public class TestApplication extends PACSScanMobileApp
{
    public static StubServer server;

    @Override
    public void onCreate()
    {
        try
        {
            for (Class<?> singleton : new Class<?>[] {JobManager.class, Class.forName("com.calvavex.psm.worker.JobQueue")})
            {
                Field instance = singleton.getDeclaredField("mInstance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
            // ProcessLifecycleOwner too: a fresh registry drops the observers of the last tests' apps
            Field registry = ProcessLifecycleOwner.class.getDeclaredField("mRegistry");
            registry.setAccessible(true);
            registry.set(ProcessLifecycleOwner.get(), new LifecycleRegistry(ProcessLifecycleOwner.get()));
            if (server == null) server = new StubServer().start(0);
        }
        catch (ReflectiveOperationException | IOException e)
        {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        mStandardDevicePreferences.setServerAddress("127.0.0.1:" + server.getPort());
        RealmDBWrapper wrapper = new RealmDBWrapper(this);
        if (wrapper.readAllJobs() != null)
        {
            for (JobDBObject job : wrapper.readAllJobs()) wrapper.deleteJobCompletely(job.getID());
        }
        wrapper.destroy();
    }
}
