/*
 * Runs submitted tasks on one shared cached thread pool. Threads are made as needed and reused
 * when idle. They are named "ThreadManager" and marked daemon, so they do not keep the process
 * alive.
 */
package com.selbero.azimov.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work on background threads.
 */
public class ThreadManager
{
    private static final ThreadManager INSTANCE = new ThreadManager();

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(runnable ->
    {
        Thread thread = new Thread(runnable, "ThreadManager");
        thread.setDaemon(true);
        return thread;
    });

    public static ThreadManager getInstance()
    {
        return INSTANCE;
    }

    public void run(Runnable runnable)
    {
        mExecutor.execute(runnable);
    }
}
