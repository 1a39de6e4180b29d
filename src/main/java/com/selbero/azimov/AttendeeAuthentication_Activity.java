/*
 * Hosts the attendee authentication fragment and closes itself when a local login broadcast
 * arrives. onCreate adds the fragment on first creation and registers the login receiver, which
 * onDestroy unregisters. On back press, if login is required at app start and the user is not
 * logged in, it broadcasts a request to exit the whole app instead of just closing.
 */
package com.selbero.azimov;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import com.selbero.azimov.controllers.CroutonController;
import com.selbero.azimov.fragments.AttendeeAuthentication_F;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.Log;

public class AttendeeAuthentication_Activity extends MultiEventPicker_Activity {

	/** The Action broadcast on login */
	public static final String INTENT_ACTION_LOGIN = "com.selbero.azimov.AttendeeAuthentication_Activity.INTENT_ACTION_LOGIN";


	/**
	 * Finishes the activity when INTENT_ACTION_LOGIN is broadcast locally; it is registered in
	 * onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiverLogin = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish(); // nothing else to do here...
		}
	};

	/** The crouton controller **/
	private CroutonController mCroutonController;

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		mCroutonController = new CroutonController(this);

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.get("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_OPTIONS") != null) {
			}

		}
		
		// switch out fragments...
		if (savedState == null) {
			// Runs only on fresh creation; after recreation the fragment manager restores the
			// existing fragment, so adding it again would stack a duplicate.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			AttendeeAuthentication_F contentFragment = new AttendeeAuthentication_F();
			// The fragment receives the same extras the activity was started with.
			contentFragment.setArguments(getIntent().getExtras());

			ft.add(R.id.layout, contentFragment);
			ft.commit();
		}


		// register the login receiver.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLogin,
				new IntentFilter(INTENT_ACTION_LOGIN));

	}

	@Override
	protected void onResume() {
		super.onResume();

		mCroutonController.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

		mCroutonController.onPause();

	}


	@Override
	protected void onDestroy() {
		mCroutonController = null;

		// unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
		// that case is logged rather than crashing teardown.
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLogin);
		} catch (IllegalArgumentException e){
			Log.e(this, "onDestroy", e);
			
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false keeps the options menu from being shown.
		return false;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			// Zero animation resources close the screen with no exit transition.
			overridePendingTransition(0, 0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Leaving here unauthenticated when login is mandatory would expose the app, so the whole
		// app is asked to close instead.
		if(AttendeeApi.needsLoginOnAppStart(this) && !AttendeeApi.getInstance().isLoggedIn()){
			// send message to Azimov_Activity to exit the application
			Intent mIntent = new Intent("com.selbero.azimov.Azimov_Activity.ACTIVITY_KILL");
			mIntent.putExtra("com.selbero.azimov.Azimov_Activity.EXTRA_INTENT_ACTION_KILL_ALL", true);
			LocalBroadcastManager.getInstance(this).sendBroadcast(mIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}
}
