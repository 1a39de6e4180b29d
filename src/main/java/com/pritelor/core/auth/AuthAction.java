package com.pritelor.core.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pritelor.core.AppError;
import com.pritelor.core.model.ConfigReader;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.model.DataSet;
import com.pritelor.core.model.Model;
import com.pritelor.core.util.Log;
import com.pritelor.core.util.QueuedThread;

import java.lang.ref.WeakReference;

/**
 * An action performed and tracked through an Authority.
 */
public class AuthAction implements QueuedThread.IQueuedTask {
  //
  // Enums & Interfaces
  //
  public enum Type {
    ACTION_ACCESS,
    ACTION_APP_ACCESS,
    ACTION_ACTIVATE_BADGE,
    ACTION_ACTIVATE_BADGE_CONFIRM,
    ACTION_ACTIVATE_BADGE_RESEND_CODE,
    ACTION_ATTENDEE_DETAILS_SYNC,
    ACTION_ATTENDEE_MY_PROFILE,
    ACTION_ATTENDEE_DB_UPDATE,
    ACTION_ATTENDEE_PROFILE_EXPORT,
    ACTION_ATTENDEE_PROFILE_IMPORT,
    ACTION_ATTENDEE_OPT_IN,
    ACTION_DATA_EXTENSIONS,
    ACTION_DB_UPDATE,
    ACTION_DOCUMENTS,
    ACTION_EVENTBRITE_TICKETS_AVAILABILITY,
    ACTION_FAVORITE_SYNC,
    ACTION_FAVORITE_SYNC_PULL,
    ACTION_FAVORITE_SYNC_UNSYNCED,
    ACTION_FAVORITE_UPDATE,
    ACTION_FEED_UPDATE,
    ACTION_FEEDBACK_SEND,
    ACTION_FEEDBACK_SYNC,
    ACTION_FEEDBACK_SYNC_UNSYNCED,
    ACTION_FRIENDS_SYNC,
    ACTION_FRIENDS_SCHEDULE_SYNC,
    ACTION_GAME_ADD_ACTIONS,
    ACTION_GAME_GET_RANK,
    ACTION_GAME_GET_SECTIONS,
    ACTION_GAME_LEADERBOARD,
    ACTION_INDOOR_FOOTFALL_SEND,
    ACTION_INDOOR_FOOTFALL_CONFIG_DATA_SEND,
    ACTION_IMAGE_SEND,
    ACTION_LEADGEN_PRIVATE_DATA,
    ACTION_LEADGEN_SYNC,
    ACTION_LOG_IN,
    ACTION_LOG_IN_CREATE_ACCOUNT,
    ACTION_LOG_IN_FORGOT_PASSWORD,
    ACTION_LIVE_SESSION_INFO,
    ACTION_LIVE_SESSION_POLLS,
    ACTION_LIVE_SESSION_SET_ACTIVE,
    ACTION_LIVE_SESSION_SET_INACTIVE,
    ACTION_LIVE_SESSION_USERS,
    ACTION_LIVE_SESSION_USERS_DETAILED,
    ACTION_MATCHES,
    ACTION_MESSAGE_LIKE,
    ACTION_MESSAGE_MODERATE_DELETE,
    ACTION_MESSAGE_PSN_SYNC,
    ACTION_MESSAGE_PSN_DETAILS,
    ACTION_MESSAGE_SEND,
    ACTION_MESSAGE_SYNC,
    ACTION_MESSAGE_UNREAD_COUNT,
    ACTION_NOTE_SYNC,
    ACTION_NOTE_SYNC_PULL,
    ACTION_NOTE_SYNC_UNSYNCED,
    ACTION_PID_ACCESS,
    ACTION_POLL_SYNC,
    ACTION_REGISTER,
    ACTION_REGISTRATION_SPOTS,
    ACTION_REGISTRATION_STATUS,
    ACTION_REGISTRATION_SYNC,
    ACTION_REMOTE_ANNOTATIONS,
    ACTION_SHARE_MY_SCHEDULE,
    ACTION_SHARE_MY_SCHEDULE_CHECK_ENABLED,
    ACTION_SHARE_MY_SCHEDULE_ENABLE,
    ACTION_SHARE_POST,
    ACTION_SUBMIT_QUIZ_RESULTS,
    ACTION_SYNC
  }

  /**
   * Receives progress reports from progress(), with the value passed through unchanged.
   */
  public interface IProgressListener {
    void progress(@NonNull final AuthAction action, final double progress);
  }

  /**
   * Receives the result of an action. success() passes a null error, and so does cancel().
   */
  public interface IListener {
    void complete(@NonNull final AuthAction action, final boolean success, @Nullable final AppError error);
  }

  //
  // Members
  //
  private final WeakReference<Activity> mActivity;
  private final Type mType;
  private final @Nullable
  DataObject mObj;
  private final @Nullable
  AuthAction mParent;
  private final @NonNull
  Authority mAuthority;
  private final @Nullable
  IListener mListener;
  private final @Nullable
  IProgressListener mProgress;
  private final @Nullable
  Handler mHandler;
  private boolean mHandled;
  private boolean mIsCancelled;

  //
  // Constructors
  //

  /**
   * Generic constructor to be used when no callbacks are needed.
   *
   * @param type type of action to be performed.
   * @param obj  optional DataObject passed to the action.
   */
  public AuthAction(final Type type, final @Nullable DataObject obj) {
    this(null, null, type, obj, null, null);
  }

  /**
   * Generic constructor to be used when no progress callbacks are needed.
   *
   * @param activity optional Activity associated with the action.
   * @param type     type of action to be performed.
   * @param obj      optional DataObject passed to the action.
   * @param listener called by the action when the action has completed.
   */
  public AuthAction(final @Nullable Activity activity, final Type type, final @Nullable DataObject obj, final @Nullable IListener listener) {
    this(null, activity, type, obj, listener, null);
  }

  /**
   * Generic constructor.
   *
   * @param activity optional Activity associated with the action.
   * @param type     type of action to be performed.
   * @param obj      optional DataObject passed to the action.
   * @param listener called by the action when the action has completed.
   * @param progress called by the action when the action reports on its progress.
   */
  public AuthAction(final @Nullable Activity activity,
                    final Type type,
                    final @Nullable DataObject obj,
                    final @Nullable IListener listener,
                    final @Nullable IProgressListener progress) {
    this(null, activity, type, obj, listener, progress);
  }

  /**
   * Generic constructor with a specific authority instead of using the default one.
   *
   * @param authority specific authority to use.
   * @param activity  optional Activity associated with the action.
   * @param type      type of action to be performed.
   * @param obj       optional DataObject passed to the action.
   * @param listener  called by the action when the action has completed.
   * @param progress  called by the action when the action reports on its progress.
   */
  public AuthAction(final @Nullable Authority authority,
                    final @Nullable Activity activity,
                    final Type type,
                    final @Nullable DataObject obj,
                    final @Nullable IListener listener,
                    final @Nullable IProgressListener progress) {
    mParent = null;
    // Held weakly so a queued action does not keep a finished Activity alive, and getActivity()
    // can return null later.
    mActivity = activity == null ? null : new WeakReference<>(activity);
    mType = type;
    mObj = obj;
    mListener = listener;
    mProgress = progress;
    // The other fields are assigned before this lookup because it receives this half-built action
    // and may read its type or object. mAuthority and mHandler are still unset at that point.
    mAuthority = authority == null ? Auth.sharedInstance().authorityForAction(this) : authority;

    // callbacks are posted back to the main thread only when the action was created there
    if (((mListener != null) || (mProgress != null)) && (Looper.getMainLooper().getThread() == Thread.currentThread()) && !mAuthority.unitTestLoaded()) {
      mHandler = new Handler();
    } else {
      mHandler = null;
    }
  }

  /**
   * Constructor for a child Action sharing its parent's type, object and authority.
   *
   * @param parent   Action to derive from
   * @param listener called by the action when the action has completed.
   */
  AuthAction(final @NonNull AuthAction parent, final @Nullable IListener listener) {
    // A child never has a handler or a progress listener, so its completion runs on the thread
    // that calls handle(). Its activity is read once now, and if the parent's activity is already
    // gone, the child holds none.
    mParent = parent;
    final Activity parentActivity = parent.getActivity();
    mActivity = parentActivity == null ? null : new WeakReference<>(parentActivity);
    mType = parent.mType;
    mObj = parent.mObj;
    mAuthority = parent.mAuthority;
    mListener = listener;
    mProgress = null;
    mHandler = null;
  }

  //
  // AuthAction
  //
  @Override
  public String toString() {
    return this.getClass().getSimpleName() + ":" + this.getAuthority() + ":" + mType.toString();
  }

  /**
   * returns the parent Action for this Action.
   */
  public final @Nullable
  AuthAction getParent() {
    return mParent;
  }

  /**
   * activity getter.
   */
  public final @Nullable
  Activity getActivity() {
    return (mActivity == null) ? null : mActivity.get();
  }

  /**
   * returns the static application Context.
   */
  public final @NonNull
  Context getContext() {
    return Auth.sharedInstance().getContext();
  }

  /**
   * getter for the type of the Action.
   */
  public final Type getType() {
    return mType;
  }

  /**
   * getter for DataObject, if one was passed to the Action.
   */
  public final @Nullable
  DataObject getObj() {
    return mObj;
  }

  /**
   * getter for the AuthCredentials object associated with the action.
   */
  public final @NonNull
  AuthCredentials getCredentials() {
    return mAuthority.credentialsForAction(this);
  }

  /**
   * getter.  override to return an optimized UID
   */
  public @NonNull
  String getUid() {
    // Real objects give a per-object uid, for example the type name, a colon and the guid. Objects
    // that are not real share one uid per database type, and with no object the uid is toString(),
    // which includes the authority.
    if ((mObj != null) && mObj.isReal()) {
      return mType.toString() + ":" + mObj.getGuid();
    } else if (mObj != null) {
      return mType.toString() + ":" + mObj.getDbTypeName();
    } else {
      return toString();
    }
  }

  /**
   * getter for the Authorization PID of the Action.
   */
  public @Nullable
  String getAuthPid() {
    // if this is a data set, get its uid, otherwise use the selected pid or the default pid.
    String authPid = Model.sharedInstance().getSelectedPid();
    // A DataSet always overrides the selected pid. If its uid is null, the result falls back to
    // the default pid, not the selected one.
    if (mObj instanceof DataSet) {
      authPid = mObj.getUid();
    }

    if (authPid == null) {
      authPid = ConfigReader.getDefaultPid();
    }

    return authPid;
  }

  /**
   * getter for the Authority instance that will be responsible for the Action.
   */
  public final @NonNull
  Authority getAuthority() {
    return mAuthority;
  }

  /**
   * returns true if the Authority supports this Action.
   */
  public final boolean isSupported() {
    return mAuthority.supports(this);
  }

  /**
   * returns true if the operation will fail (or is simply unlikely to succeed) if attempted without an active connection.
   */
  public final boolean needsOnline() {
    return mAuthority.needsOnline(this);
  }

  /**
   * returns true if the operation requires a valid logged in user to perform the action.
   */
  public final boolean needsLogin() {
    return mAuthority.needsLogin(this);
  }

  /**
   * returns true if the user is logged in with the credentials' strategy.
   */
  public final boolean isLoggedIn() {
    return mAuthority.isLoggedIn(this, getCredentials().getStrategy());
  }

  /**
   * returns true if the Authority allows this Action.
   */
  public final boolean isAllowed() {
    return mAuthority.allows(this);
  }

  /**
   * returns true if the authorization service has throttled this Action.
   */
  public final boolean isThrottled() {
    return mAuthority.throttled(this);
  }

  /**
   * returns an array of Strategies required by this operation.
   */
  public final Auth.Strategy[] requiredServices() {
    return mAuthority.requiredServices(this);
  }

  /**
   * returns a reference to the last error returned by this Action.
   */
  public final AppError lastError() {
    return mAuthority.lastError(this);
  }

  /**
   * Adds this Action to the Authority's queue.
   */
  public final void enqueue() {
    mAuthority.enqueue(this);
  }

  /**
   * Adds this Action to the Authority's queue without validation.
   */
  public final void enqueueWithoutValidation() {
    mAuthority.enqueueWithoutValidation(this);
  }

  /**
   * Logs in through the Authority with the credentials' strategy.
   */
  public final void login() {
    mAuthority.login(this, getCredentials().getStrategy());
  }

  /**
   * Logs out through the Authority.
   */
  public final void logout() {
    mAuthority.logout(this);
  }

  /**
   * updates the Authority's throttles for this Action.
   */
  public final void updateThrottle() {
    mAuthority.updateThrottle(this);
  }

  /**
   * resets the Authority's throttles for this Action.
   */
  public final void resetThrottle() {
    mAuthority.resetThrottle(this);
  }

  //
  // IQueuedTask
  //
  @Override
  public final void call() {
    mAuthority.perform(this);
  }

  /**
   * should never need to call directly or override.  records the result and notifies the listener or parent.
   */
  @SuppressWarnings({"ConstantConditions"})
  public final void handle(final boolean success, @Nullable final AppError error) {
    // A repeat call is only logged. The flag is set again and the listener or parent is notified a
    // second time.
    if (mHandled) {
      Log.e(this, "Should never call handle() more than once on an Action");
    }

    mHandled = true;

    // Stored before any callback so a listener calling lastError() sees this result. A success
    // passes null here and clears the earlier error.
    mAuthority.setLastError(this, error);

    // A listener takes the place of the parent. The parent is notified only when this action has
    // no listener, unless the listener forwards through handleWithParent().
    if (mListener != null) {
      if (mHandler == null) {
        mListener.complete(this, success, error);
      } else {
        // Posted, so the listener runs later on the main thread and after handle() has returned.
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mListener.complete(AuthAction.this, success, error);
          }
        });
      }
    } else {
      handleWithParent(success, error);
    }
  }

  /**
   * forwards the result to the parent Action, if there is one.
   */
  public final void handleWithParent(final boolean success, @Nullable final AppError error) {
    // Does nothing for a top-level action. The parent then applies its own listener-or-parent
    // rule.
    if (mParent != null) {
      mParent.handle(success, error);
    }
  }

  /**
   * should be called by the implementation when the operation has completed successfully.
   */
  public final void success() {
    handle(true, null);
  }

  @Override
  public boolean isCancelled() {
    return mIsCancelled;
  }

  /**
   * should be called by the implementation to cancel the current operation.
   */
  public final void cancel() {
    // Set before handle() so the listener already sees isCancelled() as true. A cancel reaches the
    // listener as a failure with a null error.
    mIsCancelled = true;
    handle(false, null);
  }

  /**
   * should be called by the implementation when the operation has failed, optionally setting a failure reason.
   */
  public final void failure(@Nullable final AppError error) {
    handle(false, error);
  }

  /**
   * should be called every time the operation makes progress.
   */
  @SuppressWarnings({"ConstantConditions"})
  public final void progress(final double progress) {
    // Progress is dropped when there is no progress listener. It goes through the same handler as
    // completion, and posted updates run in the order they were reported.
    if (mProgress != null) {
      if (mHandler == null) {
        mProgress.progress(this, progress);
      } else {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            mProgress.progress(AuthAction.this, progress);
          }
        });
      }
    }
  }
}
