package com.pritelor.core.startup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.pritelor.core.AppError;
import com.pritelor.core.util.Log;

import java.util.List;

/**
 * Runs the app's startup steps one after the other: each StartupAction that should run is called
 * and reports back through handle(). A success moves on to the next step; a failure shows its
 * error and stops. When every step has succeeded, onStartupComplete() is called.
 * <p/>
 * The steps start once the subclass has built its views (after onCreate).
 */
public abstract class StartupActivity extends AppCompatActivity {

    @Nullable
    private List<StartupAction> mActions;
    private int mIndex = -1;
    private boolean mStarted;

    /**
     * @return the steps to run, in order; called once
     */
    @NonNull
    protected abstract List<StartupAction> createStartupActions();

    /**
     * Called on the UI thread when every step has succeeded.
     */
    protected abstract void onStartupComplete();

    /**
     * Called on the UI thread when a step failed (error shown already) or was cancelled (no
     * error). Startup stops there.
     */
    protected void onStartupFailed(@NonNull StartupAction action, @Nullable AppError error) {
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!mStarted) {
            mStarted = true;
            mActions = createStartupActions();
            next();
        }
    }

    /**
     * @return the step running now, or null
     */
    @Nullable
    public StartupAction getCurrentAction() {
        return mActions != null && mIndex >= 0 && mIndex < mActions.size() ? mActions.get(mIndex) : null;
    }

    private void next() {
        if (mActions == null || isFinishing()) {
            return;
        }
        while (++mIndex < mActions.size()) {
            StartupAction action = mActions.get(mIndex);
            if (action.shouldExec()) {
                Log.d(this, "startup step " + action);
                action.call();
                return;
            }
        }
        onStartupComplete();
    }

    /**
     * Result of the current step, from StartupAction.handle on any thread.
     */
    public void handle(final boolean success, @Nullable final AppError error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StartupAction action = getCurrentAction();
                if (action == null) {
                    return;
                }
                if (success) {
                    next();
                } else {
                    if (error != null) {
                        AppError.showError(error);
                    }
                    mIndex = mActions.size();
                    onStartupFailed(action, error);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        StartupAction action = getCurrentAction();
        if (action != null && !action.isCancelled()) {
            mActions = null;
            action.cancel();
        }
        super.onDestroy();
    }
}
