package com.pritelor.core.startup;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.QueuedThread;
import com.pritelor.core.util.Util;

import java.lang.ref.WeakReference;

/**
 * Common component for actions executed during startup.
 */
public abstract class StartupAction implements QueuedThread.IQueuedTask {
	/**
	 * Set by cancel() before its handle() call, so callbacks triggered by the cancel already see
	 * isCancelled() as true.
	 */
	private boolean mIsCancelled;
	/**
	 * Weak, so a pending action does not keep the host activity alive; handle() skips the activity
	 * once it has been collected.
	 */
	private final WeakReference<StartupActivity> mStartupActivity;
	@Nullable
	private final IListener mListener;
	private boolean mHandled;
	private final Handler mHandler;

	/**
	 * Must be built on the UI thread for work and callbacks to be posted there; built elsewhere,
	 * or in unit tests, mHandler stays null and everything runs synchronously on the calling
	 * thread.
	 */
	public StartupAction(@NonNull StartupActivity startupActivity,
			@Nullable IListener listener) {
		mStartupActivity = new WeakReference<>(startupActivity);
		mListener = listener;
		// We are currently running on the UI thread? Then lookup a handler
		if (Looper.getMainLooper().getThread() == Thread.currentThread()
				&& !Util.isUnitTest()) {
			mHandler = new Handler();
		} else {
			mHandler = null;
		}
	}

	public String toString() {
		return getClass().getSimpleName();
	}

	@Nullable
	public final StartupActivity getStartupActivity() {
		return mStartupActivity.get();
	}

	/**
	 * Execute the action on the UI thread
	 */
	@Override
	public void call() {
		// Without a handler doExec() runs on the caller's thread; with one it is queued and call()
		// returns before it runs.
		if (mHandler == null) {
			doExec();
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					doExec();
				}
			});
		}
	}

	/**
	 * Execute sending the callback
	 * 
	 * @param success true if the call is considered successful
	 * @param error error (can be null if successful)
	 */
	public final void handle(final boolean success, @Nullable final AppError error) {
		if (mHandled) {
			Log.e(this,
					"Should never call handle() more than once on a StartupAction");
		}
		mHandled = true;
		// Let the listener know
		if (mListener != null){
			if(mHandler == null){
				mListener.complete(this, success, error);
			}
			else{
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						mListener.complete(StartupAction.this, success, error);
					}
				});
			}
		}
		// Handle in the host activity
		StartupActivity activity = getStartupActivity();
		// With a handler the listener is posted but the activity is told at once, so the activity
		// sees the result before the listener does.
		if (activity != null) {
			activity.handle(success, error);
		}
	}

	/**
	 * Execute the action
	 */
	protected abstract void doExec();

	/**
	 * @return True if the action should be executed, false if it should not
	 */
	public abstract boolean shouldExec();

	/**
	 * Called when the action is successful
	 */
	public final void success() {
		handle(true, null);
	}

	public boolean isCancelled() {
		return mIsCancelled;
	}

	/**
	 * Cancel this action
	 */
	public final void cancel() {
		mIsCancelled = true;
		handle(false, null);
	}

	/**
	 * Called with an error
	 * 
	 * @param error Error which happened during the action
	 */
	public final void failure(@Nullable AppError error) {
		handle(false, error);
	}

	/**
	 * Update the current progress value
	 * 
	 * @param progress double (0.1 = 10%, 1.0 = 100%)
	 */
	public final void progress(final double progress) {
		if (mListener != null) {
			if (mHandler == null) {
				mListener.progress(this, progress);
			} else {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						mListener.progress(StartupAction.this, progress);
					}
				});
			}
		}
	}

	/**
	 * Listen to events from the encapsulated action.
	 */
	public interface IListener {
		/**
		 * Report back progress from the update
		 * 
		 * @param action Startup action receiving the progress.
		 * @param progress The progress (0.1 = 10%, 1.0 = 100%)
		 */
		public void progress(@NonNull StartupAction action, double progress);

		/**
		 * Complete event
		 * 
		 * @param action Startup action that completed.
		 * @param success Whether the action was successful
		 * @param error Error or null if success is true
		 */
		public void complete(@NonNull StartupAction action, boolean success,
				@Nullable AppError error);
	}
}
