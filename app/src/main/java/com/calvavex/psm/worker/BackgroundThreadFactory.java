package com.calvavex.psm.worker;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the job pool's threads: daemon threads at background priority, so they never keep the
 * process alive or compete with the UI.
 */
public class BackgroundThreadFactory implements ThreadFactory
{
    private static final AtomicInteger mThreadNumber = new AtomicInteger(1);

    @Override
    public Thread newThread(final Runnable runnable)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "JobWorker-" + mThreadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
