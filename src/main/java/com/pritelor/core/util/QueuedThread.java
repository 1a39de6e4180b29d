package com.pritelor.core.util;

import android.support.annotation.NonNull;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A special thread class that allows scheduling long-term actions.
 * @see Thread
 */
public final class QueuedThread extends Thread
{
    /**
     * Queued task interface. Task are executed sequentially. The call method could take long to execute.
     * Unless the |isCancelled| is true, the Queued thread always calls |call| on each enqueued task.
     */
    public interface IQueuedTask {

        /**
         * Called by the QueuedThread object
         */
        void call() throws Exception;

        /**
         * Indicates whether the task is currently cancelled by the caller.
         * @return true if cancelled
         */
        boolean isCancelled();
    }

    /**
     * Creates and starts a new queued thread
     * @param name The name of the thread
     */
    public QueuedThread(@NonNull String name)
    {
        // Field initializers run right after super(), so mQueue and mStateSync already exist when
        // start() launches run.
        super(name);
        start();
    }

    @NonNull
    private final LinkedBlockingQueue<IQueuedTask> mQueue  = new LinkedBlockingQueue<>();

    // Mark the thread interrupted or suspended
    private volatile boolean mInterrupted;
    private volatile boolean mIsSuspended;

    // The object used for synchronizing state changes between threads
    private final Object mStateSync = new Object();
    /**
     * Creates a non-blocking copy of the queue
     * @return The contents of the queue at the moment it is called
     */
    public LinkedBlockingQueue<IQueuedTask> copyQueue() {
        return new LinkedBlockingQueue<>(mQueue);
    }

    /**
     * Thread entry point.
     */
    @Override
    public void run () {
        while (!mInterrupted) {
            iterate();
        }
    }

    /**
     * One iteration of the thread message loop.
     */
    private void iterate() {
        // Wait for a task to arrive
        synchronized (mStateSync) {
            // The task is peeked, not removed, while holding the lock. The loop waits while the
            // queue is empty or the thread is suspended.
            final IQueuedTask task = mQueue.peek();
            if ((null == task) || mIsSuspended) {
                try {
                    mStateSync.wait ();
                    // After any wake-up the loop starts over, so mInterrupted, suspension and the
                    // queue are all checked again.
                    return;
                }
                catch (final InterruptedException ignored) {
                    // Sets mInterrupted so run ends; no further task is taken.
                    interrupt();
                    return;
                }
            }
        }
        // Polled outside the lock, so a long call does not block enqueue. The result can be null
        // if the queue was cleared in between.
        final IQueuedTask task = mQueue.poll();
        // Optionally handle and discard the message
        if ((null != task) && !task.isCancelled()) {
            try {
                task.call();
            }
            catch (final Throwable t) {
                // Any Throwable is caught so one failing task doesn't end the loop.
                Log.e (getName(), task.toString(), t);
            }
        }
    }

    /**
     * Enqueues a task to be called
     * @param task The task which should be call()'ed
     */
    public void enqueue (@NonNull final IQueuedTask task) {
        synchronized (mStateSync) {
            mQueue.add (task);
            mStateSync.notifyAll ();
        }
    }

    /**
     * Clears the threads's message queue
     */
    public void resetMessageQueue ()
    {
        synchronized (mStateSync) {
            mQueue.clear ();
            mStateSync.notifyAll ();
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        // The loop stops at its next check of this flag. A task already running is allowed to
        // finish.
        mInterrupted = true;
        // Notify all to avoid thread hanging
        synchronized (mStateSync) {
            mStateSync.notifyAll ();
        }
    }

    /**
     * Checks whether the Queued thread is suspended. Suspended threads don't take queued tasks for execution
     * @return true if suspended.
     */
    public boolean isSuspended ()
    {
        return mIsSuspended;
    }

    /**
     * Suspends or resumes execution of the thread. Suspended threads don't take queued tasks for execution
     * @param isSuspended new value for the isSuspended.
     */
    public void	setSuspended (boolean isSuspended)
    {
        synchronized (mStateSync) {
            mIsSuspended = isSuspended;
            // Resuming wakes the waiting loop. Suspending does not stop a task that has already
            // been polled.
            mStateSync.notifyAll ();
        }
    }
}
