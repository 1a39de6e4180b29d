package com.pritelor.core.util;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.selbero.azimov.Controller;
import com.selbero.azimov.pojo.Nav;

import java.util.HashMap;

/**
 * Util methods for activity
 */
public class ActivityUtil {

    /**
     * Activity result listeners and their request code
     */
    private static final HashMap<Integer, IActivityResultListener> sActivityResultListeners = new HashMap<>();

    /**
     * AppCompat's action bar id is looked up in the app's own package, the framework one in
     * "android". May return null when no such view exists, e.g. with no action bar.
     */
    public static ViewGroup getActionBarView(@NonNull final Activity activity) {
        String packageName = "android";
        if (activity instanceof AppCompatActivity) {
            packageName = activity.getPackageName();
        }
        int rid = activity.getResources().
                getIdentifier("action_bar", "id", packageName);
        return (ViewGroup) activity.findViewById(rid);
    }

    /**
     * Add a double tap listener on the actionbar to send a bug report with a screenshot
     */
    public static void addDebugGestureListener(@NonNull final Activity activity,
                                               @NonNull Fragment f) {
        final ViewGroup actionBar = getActionBarView(activity);
        // Null when the window has no action bar view; then nothing is attached.
        if (actionBar != null) {
            actionBar.setOnTouchListener(new View.OnTouchListener() {
                private GestureDetector gestureDetector = new GestureDetector(activity,
                        new GestureDetector.SimpleOnGestureListener() {

                            @Override
                            public boolean onDoubleTap(MotionEvent e) {

                                // Create screen shot of the window and send bug report
                                String path = Util.takeScreenshot(activity, activity.getWindow().getDecorView());
                                Nav nav = new Nav("/report_bug");
                                nav.setBugScreenShotPath(path);
                                Controller.sharedInstance().handleNav(nav);
                                return super.onDoubleTap(e);
                            }
                        });

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    Log.d("TEST", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                    gestureDetector.onTouchEvent(event);
                    // Returning true consumes the touch so the detector keeps receiving the rest
                    // of the gesture up to the second tap.
                    return true;
                }
            });
        }

    }

    /**
     * Listen for the result of a request for starting an activity for result.
     * Note: make sure the listener is permanent (that is, static inner class). If it can be removed
     * or if it can be destroyed (e.g. if the listener is an activity, that can be killed)
     * there can be issue with the handling.
     *
     * @param activity                      Context
     * @param intent                        Intent to start
     * @param requestCode                   Request code in startActivity call
     * @param permanentInternalActivityClass Listener that is awaiting result.
     */
    public static void startActivityForResult(@NonNull Activity activity,
                                              @NonNull Intent intent,
                                              int requestCode,
                                              @NonNull IActivityResultListener permanentInternalActivityClass) {
        // sanity check : can not start for activity listener if it is an activity
        boolean canWork = true;
        // Listeners live in a static map that outlives any activity, so an Activity instance is
        // refused: the error is logged and the intent is never started.
        if (permanentInternalActivityClass instanceof Activity) {
            canWork = false;
        }
        // Only one listener is kept per request code; registering again with the same code
        // replaces the earlier one before the activity is started.
        if (!canWork) {
            Log.e(activity, Log.currentMethodName() + ": won't work, activity can be deleted, listener must be independent static class");
        } else {
            // register the listener
            sActivityResultListeners.put(requestCode, permanentInternalActivityClass);
            // start activity for result
            activity.startActivityForResult(intent, requestCode);
        }

    }

    /**
     * Handle an activity result for a request started by startActivityForResult
     *
     * @param hostActivity      Activity which handles the callback.
     * @param requestCode       Request code parameter provided by the call. A call
     *                          must have been previously registered with the ActivityUtil (ensuring
     *                          that this returns true)
     * @param resultCode        Result code
     * @param returnIntent Intent to return
     * @return True if this handled the requested activity and the listener
     * should not handled the result
     */
    public static boolean handleListenedActivityResult(@NonNull Activity hostActivity,
                                                       int requestCode,
                                                       int resultCode,
                                                       Intent returnIntent) {
        //activity result was forwarded
        IActivityResultListener listener = sActivityResultListeners.get(requestCode);
        // The listener is removed only after it returns, so a second result for the same code
        // returns false; if the listener throws, it stays registered.
        if (listener != null) {
            // handle listener
            listener.onActivityResult(hostActivity, requestCode, resultCode, returnIntent);
            // remove listener, handled. Only one listener per request code is kept
            sActivityResultListeners.remove(requestCode);
        }
        // Hosts should call this from onActivityResult and handle the result themselves only when
        // it returns false.
        return (listener != null);
    }

    public interface IActivityResultListener {
        void onActivityResult(@NonNull Activity hostActivity, int requestCode, int resultCode, Intent data);
    }

}
