package com.parse;

import android.os.AsyncTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/** Test helper: points the Parse SDK at another server address, and tells whether the app or the SDK still has background work running. */
public class ServerSwitch {

    /**
     * Returns the previous address so callers can restore it in a finally block. retryDelay is the
     * SDK's first retry delay, in ms.
     */
    public static String pointAt(String server, long retryDelay) throws MalformedURLException {
        String before = ParseRESTCommand.server.toString();
        ParseRESTCommand.server = new URL(server);
        ParseRequest.setDefaultInitialRetryDelay(retryDelay);
        return before;
    }

    /** True while a background task, a Parse request or a Parse continuation runs or waits. */
    public static boolean busy() {
        for (Executor executor : new Executor[] {AsyncTask.THREAD_POOL_EXECUTOR, ParseRequest.NETWORK_EXECUTOR, bolts.Task.BACKGROUND_EXECUTOR}) {
            ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
            // Running or queued work on any of the three pools counts. One check can fall between
            // tasks, so callers wait for several quiet checks in a row.
            if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
