/*
 * Handles a click on a favorite view by running a chain of gate checks and, if all pass,
 * confirming and sending a session registration or unregistration. runOnClick calls
 * tryRegistration, which runs the login, role, restriction, start-time and conflict checks in that
 * order and stops at the first that returns true; then an optional warning and the confirmation
 * dialog follow. toggleRegistration either builds a result from config alone or calls the
 * registration API, first checking seats when registering with a seats URL configured. Its shared
 * result handler updates the object's favorite state and posts two bus events. A time conflict can
 * be resolved by unregistering the clashing event and then registering this one.
 */
package com.selbero.azimov.listeners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import com.pritelor.core.model.Product;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.factories.FavoriteFactory;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.model.userData.EventFavorites;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.GetSeatsRequest;
import com.selbero.azimov.services.RegistrationSession;
import com.selbero.azimov.services.Sync;
import com.selbero.azimov.services.SyncRegisterForSessions;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.FavoriteView;

/**
 * 
 * A listener that will show a dialog confirming a favorite registration request
 * before sending the request.
 */
public class RegistrationClickListener extends BaseFavoriteClickListener {
	/**
	 * The object being registered for, unwrapped from the Favorite at construction; every check
	 * and the default toggle act on it.
	 */
	private DataObject mObject;

    /**
     * Listener for toggle registration
     */
	private interface ToggleRegistrationListener {
        /**
         * Callback for onToggleRegistration
         */
        void onToggleRegistrationFinished();
    }

	/**
	 * Constructor
	 * 
	 * @param dataObject
	 *            The {@link Favorite} that the item is to register for
	 * @param activity
	 *            The {@link FragmentActivity} used to create a dialog
	 */
	public RegistrationClickListener(Favorite dataObject,
			FragmentActivity activity, FavoriteView view) {
		super(dataObject, activity, view);
		this.mObject = dataObject.getDataObject();
	}

	@Override
	protected void runOnClick(View v) {
		tryRegistration();
	}
	
	/**
	 * Attempt to register for Details session
	 */
	private void tryRegistration() {		
		// The && chain short-circuits, so the first check to return true (having already shown a
		// dialog or started login) ends the attempt; for example, a logged-out user never reaches
		// the role or time checks.
		if ((!checkForLogin()) && (!checkUserRoles()) && (!checkRegistrationRestrictions()) && (!checkTime())	&& (!checkRegistrationConflict())) {
			// The warning is shown in addition, not instead: the confirmation dialog is still
			// opened right after it.
			checkRegistrationWarning();
			showRegisterSessionDialog();
		}
	}

	/**
	 * Checks whether to display warning dialog
	 */
	private void checkRegistrationWarning() {
		// Runs only when the status is 0. Each configured value goes through Integer.parseInt, so
		// a non-numeric entry throws NumberFormatException. There is no break, so a value listed
		// twice shows the warning twice.
		if (mObject.getFavoriteStatus() == 0) {
			final String[] warn_values = Settings.getStringArray(
					"CONFIG_registration_alert_values", new String[] {});
			final int obj_value = mObject.getRegistrationRequirement();
			for (String predicate : warn_values) {
				int pred_value = Integer.parseInt(predicate);
				if (obj_value == pred_value) {
					final String message = Settings.getString(
							"SEMANTICS_favorite_alert_message",
							R.string.warning_favorite_alert_message);
					final String defaultTitle = Settings.getString(
							"SEMANTICS_favorite_alert_title", R.string.warning);
					// The title falls back through two keys: the cutoff title, else the alert
					// title, else the warning string.
					final String title = Settings.getString(
							"CONFIG_registration_cutoff_title", defaultTitle);
					showWarningDialogWithMessage(message, title);
				}
			}
		}
	}

	/**
	 * Shows registration restricted dialog if the event has a registration
	 * warning code.
	 * 
	 * @return True if registration requirement is restricted and so dialog was
	 *         shown
	 */
	private boolean checkRegistrationRestrictions() {
		// Unlike the warning, a match here blocks registration. The loop breaks on the first
		// match, so only one dialog appears, and an empty config array restricts nothing.
		final String[] warn_values = Settings.getStringArray(
				"CONFIG_registration_restriction_values", new String[] {});
		final int obj_value = mObject.getRegistrationRequirement();
		boolean restricted = false;
		for (String predicate : warn_values) {
			int pred_value = Integer.parseInt(predicate);
			if (obj_value == pred_value) {
				final String message = Settings.getString(
						"SEMANTICS_registration_restriction_message",
						"Please register for this session via the website.");
				final int defaultTitle = R.string.warning;
				final String title = Settings.getString(
						"CONFIG_registration_cutoff_title", defaultTitle);
				showWarningDialogWithMessage(message, title);
				restricted = true;
				break;
			}
		}
		return restricted;
	}
	
	/**
	 * @return True if the session has already started.
	 */
	private boolean checkTime() {

		// Only Event objects carry a start time, so other DataObjects never hit this cutoff.
		if (mObject instanceof Event) {
			Event event = (Event) mObject;
			final long buffer_seconds = Settings.getLong("CONFIG_registration_cutoff_time_start_buffer", 0L);
			final long buffer_millis = buffer_seconds * 1000; // Seconds to milliseconds
			// Registration closes buffer seconds before the start: with a 600 s buffer and a 10:00
			// start, any click after 09:50 is refused. A zero buffer refuses only once the start
			// has passed.
			if ((event.timeStart().getTime() - buffer_millis) < System.currentTimeMillis()) {
				String message = Settings.getString("SEMANTICS_registration_cutoff_time_start_alert_message", R.string.registration_cutoff);
				showWarningDialogWithMessage(message);
				return true;
			}
		}
		return false;
	}

	/**
	 * @return True if user is not permissioned to register.
	 */
	private boolean checkUserRoles() {
		boolean unregistered = false;
		// A null result is replaced by an empty array, so the loop runs zero times and no role
		// blocks registration.
		String[] unregroles = Settings.getArray( "CONFIG_nonregistering_roles", ",");
		if(unregroles == null) {
			unregroles = new String[] {};
		}
		for (String role : unregroles) {
			// Any single matching role is enough to refuse, and the loop stops there.
			if (Sync.hasRole(role)) {
				String message = Settings.getString(
						"SEMANTICS_registration_unauthorized_message",
						R.string.registration_unauthorized);
				showWarningDialogWithMessage(message);
				unregistered = true;
				break;
			}
		}
		return unregistered;
	}

	/**
	 * @return True if user is not logged in.
	 */
	private boolean checkForLogin() {
		boolean mustLogin = false;
		// When logged out, login is started and the attempt ends. The listener callbacks are
		// empty, so the user must click again after logging in.
		if (!AttendeeApi.getInstance().isLoggedIn()) {
			AttendeeApi.getInstance().login(mActivity,
					new AttendeeApi.OnAttendeeActivatedListener() {
						@Override
						public void onCancel() {
						}
						
						@Override
						public void onFail() {
							
						}

						@Override
						public void onAttendeeActivated(boolean attendeeComplete) {
							
						}
					});
			mustLogin = true;
		}
		return mustLogin;
	}

	/**
	 * @return True if there is conflict
	 */
	private boolean checkRegistrationConflict() {
		boolean hasConflict = false;
		// Skipped when disabled in config, for non-Event objects, and when the object is already a
		// favorite, since that click unregisters.
		if (Settings.getBoolean("CONFIG_registration_enable_conflict_check",
				true) && (mObject instanceof Event) && !mObject.isFavorite()) {
			final Event event = (Event) mObject;
			final boolean checkRequiredConflicts = Settings.getBoolean(
					"CONFIG_registration_conflict_check_required_only", true);
			// Gives the serial of a clashing event, or -1 for none; the setting controls the flag
			// passed on here.
			final long conflictSerial = EventFavorites.checkTimeConflict(mActivity, event,
					checkRequiredConflicts);
			if (conflictSerial != -1) {
				handleConflict(conflictSerial);
				// Returns true even though the user may still proceed from the conflict dialog;
				// that path registers through switchConflictedRegistration, not through
				// tryRegistration.
				return true;
			}
		}
		return hasConflict;
	}

	/**
	 * Handles a conflict
	 * @param conflictSerial 
	 */
	private void handleConflict(final long conflictSerial) {
		// With a seats URL set, the conflict dialog is offered only if the session still has
		// seats; without one it is shown directly.
		if (!TextUtils.isEmpty(Settings.getString("API_get_seats_url"))) {
			Product
					.getInstance()
					.getSeatRequest(mActivity, mObject.original_serial(),
							new GetSeatsRequest.OnSeatsResultsListener() {
								public void OnResult(final Integer integer) {
									// null means the seat request failed and a count of zero or
									// less means the session is full. Only a positive count
									// reaches the dialog, which is built on the UI thread.
									if (integer == null) {
										ViewUtil
												.displayAlertMsgOnUI(R.string.generic_error_msg);
									} else if (integer <= 0) {
										ViewUtil
												.displayAlertMsgOnUI("Sorry, this session is now full");
									} else {
										Util.runOnUiThread(mActivity,
												new Runnable() {
													public void run() {
														showConflictToUser(conflictSerial);
													}
												});
									}
								}
							}).startRequest();
		} else {
			showConflictToUser(conflictSerial);
		}
	}

	/**
	 * Shows a dialog notifying the user of the conflict and handling response
	 */
	private void showConflictToUser(final long conflictSerial) {
		final String title = Settings.getString(
				"SEMANTICS_registration_conflict_alert_title",
				R.string.registration_conflict_title);
		final String conflictMessage = Settings.getString(
				"SEMANTICS_registration_conflict_alert_message",
				R.string.registration_conflict_message);

		// A new Event built from the serial supplies the name and time for the message.
		final Event conflictEvent = new Event(conflictSerial);
		final String conflictEventName = conflictEvent.name();
		final String conflictEventTime = conflictEvent.getTimeFormatted(mActivity);
		// The configured message is a format string that receives the conflicting event's name and
		// then its formatted time.
		final String message = String.format(conflictMessage,
				conflictEventName, conflictEventTime);
		final AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(title)
				.setMessage(message)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(R.string.proceed,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface paramDialogInterface,int paramInt) {
								// Proceed starts by unregistering the conflicting event; Cancel
								// does nothing.
								switchConflictedRegistration(conflictEvent);
							}
						}).create();
		dialog.show();
	}

	/**
	 * Switches the conflicted event
	 */
	private void switchConflictedRegistration(final Event conflictEvent) {
		// The unregister runs first, and this object is registered only from its completion
		// callback, so the two requests never overlap. That callback fires whether or not the
		// unregister succeeded. It never fires if the offline check returns early. The second
		// toggle has no listener, which ends the chain.
		toggleRegistration(conflictEvent, /* unregister */true,	FavoriteFactory.getInstance().getFavorite(conflictEvent), 
				new ToggleRegistrationListener() {
					@Override
					public void onToggleRegistrationFinished() {
						toggleRegistration(mObject, false, mFavorite);
					}
				});
	}

    /**
	 * Shows dialog for registering for session
	 */
	public void showRegisterSessionDialog() {
		// A current favorite means this click unregisters; that one flag selects the message, both
		// button labels and which popup setting is read.
		final boolean unregister = mObject.isFavorite();
		
		int messageId;
		int negativeButonId;
		int positiveButtonId;
		// The popup needs both the global setting and the one for this direction; if either is
		// false, the code skips straight to the toggle.
		final boolean enablePopup = Settings.getBoolean("CONFIG_event_registration_popup_enabled", true)
				&& Settings.getBoolean(unregister ? "CONFIG_event_registration_popup_negative_enabled"
						: "CONFIG_event_registration_popup_positive_enabled", true);
		messageId = unregister ? R.string.schedule_event_registered_alert_message
				: R.string.schedule_event_unregistered_alert_message;
		negativeButonId = unregister ? R.string.schedule_event_registered_negative_button
				: R.string.schedule_event_unregistered_negative_button;
		positiveButtonId = unregister ? R.string.schedule_event_registered_positive_button
				: R.string.schedule_event_unregistered_positive_button;

		if (enablePopup) {
			// The title is the object's name unless the title setting is false. Only the positive
			// button sends the request.
			new AlertDialog.Builder(this.mActivity)
					.setTitle(
							Settings.getBoolean(
									"CONFIG_event_registration_popup_title_enabled",
									true) ? mObject.name() : null)
					.setMessage(messageId)
					.setNegativeButton(negativeButonId,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Noop
								}
							})
					.setPositiveButton(positiveButtonId,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									toggleRegistration(mObject, unregister,
											mFavorite, null);
								}
							}).create().show();
		} else {
			toggleRegistration(mObject, unregister, mFavorite, null);
		}
	}
	
	/**
	 * Convenience overload that passes no completion listener.
	 */
	protected void toggleRegistration(final DataObject dataObject,
			final boolean cancelRequest, Favorite mFavorite) {
		toggleRegistration(dataObject, cancelRequest, mFavorite, null);
	}

	/**
	 * Toggles whether this {@link DataObject} will be registered for
	 * 
	 * @param dataObject
	 *            The dataObject to register for
	 * @param cancelRequest
	 *            Whether to remove the user from registration
	 */
	protected void toggleRegistration(final DataObject dataObject,
			final boolean cancelRequest, Favorite mFavorite,
			final ToggleRegistrationListener listener) {

		// Shared result handler for all three request paths below; it closes over dataObject,
		// cancelRequest and listener.
		final SyncRegisterForSessions.IOnRegisterForSessionsResult onRegisterForSessionsResult = new SyncRegisterForSessions.IOnRegisterForSessionsResult() {

			@Override
			public void OnRefreshRegistrationStatus(
					final boolean succeededOperation, int status) {
				if (succeededOperation) {
					// succeededOperation alone chooses between setFavorite and removeFavorite;
					// only a registration of an Event also updates the feedback favorite.
					dataObject.setFavorite(mActivity);
					if (!cancelRequest && dataObject instanceof Event) {
						EventFavorites.updateFavoriteInFeedback(
								dataObject.serial(), true);
					}
				} else {
					dataObject.removeFavorite(mActivity);
				}

				// Two events follow: a favorite-status change driven by succeededOperation, and a
				// registration state driven by cancelRequest alone, so the state event is posted
				// whatever the outcome.
				BusProvider.getInstance().post(
						new FavoriteStatusChange(
								succeededOperation ? FavoriteStatus.FAVORITED
										: FavoriteStatus.UNFAVORITED,
								dataObject, null));

				final RegistrationSession.STATE state = cancelRequest ? RegistrationSession.STATE.UNREGISTERED
						: RegistrationSession.STATE.REGISTERED;
				final RegistrationSession.OnRegistrationStateChanged event = new RegistrationSession.OnRegistrationStateChanged(
						state);
				BusProvider.getInstance().post(event);

				// Called after both bus posts, whatever the result; this is the hook that chains
				// the conflict switch.
				if (listener != null) {
					listener.onToggleRegistrationFinished();
				}
			}
		};

		// In no-request mode no network call is made. The handler runs at once with success
		// meaning the current status is 0, so status 0 ends up favorited and any other status
		// unfavorited.
		if (Settings.getBoolean("CONFIG_event_registration_no_request", false)) {
			onRegisterForSessionsResult.OnRefreshRegistrationStatus(
					dataObject.getFavoriteStatus() == 0, 0);
		} else {
			// When offline, the method returns without calling the handler, so a waiting listener
			// is never notified.
			if (!NetworkUtil.internetConnectedOrCrouton(mActivity)) {
				return;
			}

			// Unregistering, or registering without a seats URL, goes straight to the registration
			// API; registering with a seats URL checks seats first.
			if (cancelRequest
					|| TextUtils
							.isEmpty(Settings.getString("API_get_seats_url"))) {
				Product
						.getInstance()
						.getRegistrationApi()
						.run(mActivity, dataObject.name(),
								dataObject.original_serial(), cancelRequest,
								onRegisterForSessionsResult);
			} else {
				Product
						.getInstance()
						.getSeatRequest(mActivity,
								dataObject.original_serial(),
								new GetSeatsRequest.OnSeatsResultsListener() {
									@Override
									public void OnResult(final Integer integer) {
										// The seat result is dropped when mActivity is null and
										// otherwise handled on the UI thread. null means the
										// request failed and a count of 0 or less means the
										// session is full, so only a positive count sends the
										// registration.
										if (mActivity != null) {
											mActivity
													.runOnUiThread(new Runnable() {
														@Override
														public void run() {
															if (integer == null) {
																ViewUtil
																		.displayAlertMsgOnUI(R.string.generic_error_msg);
															} else if (integer <= 0) {
																ViewUtil
																		.displayAlertMsgOnUI("Sorry, this session is now full");
															} else {
																Product
																		.getInstance()
																		.getRegistrationApi()
																		.run(mActivity,
																				dataObject
																						.name(),
																				dataObject
																						.original_serial(),
																				cancelRequest,
																				onRegisterForSessionsResult);
															}
														}
													});
										}
									}
								}).startRequest();
			}
		}
	}
}
