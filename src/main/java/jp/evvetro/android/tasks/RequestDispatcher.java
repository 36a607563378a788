/*
 * Holds two single-thread executors in one lazily created singleton.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background queues for response handling: one for beacon work, one for everything else.
 */
public final class RequestDispatcher {
    private static RequestDispatcher instance;
    /**
     * Each executor runs its tasks one at a time in submission order, so beacon tasks never wait
     * behind tasks of the other queue.
     */
    private final ExecutorService queue = Executors.newSingleThreadExecutor();
    private final ExecutorService beaconQueue = Executors.newSingleThreadExecutor();

    public static synchronized RequestDispatcher getInstance(Context context) {
        if (instance == null) instance = new RequestDispatcher();
        return instance;
    }

    public void enqueue(Runnable task) {
        queue.execute(task);
    }

    public void enqueueBeacon(Runnable task) {
        beaconQueue.execute(task);
    }
}
