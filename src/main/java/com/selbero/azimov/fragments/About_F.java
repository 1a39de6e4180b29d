/*
 * Builds the About screen as one scrolling list of rows held by a MergeAdapter. initDataset reads
 * a JSON array of section descriptors from Settings and maps each known "type" to an init method
 * that appends one or more rows. If no known type is found, it adds the image, action list and
 * text sections instead. Row clicks lead to static helpers that are also callable from elsewhere:
 * they open the store, compose a feedback email or show a share dialog, and most log an analytics
 * event and trigger a game action.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.pritelor.core.util.JsonUtil;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.dialogs.TellAFriendDialogFragment;
import com.selbero.azimov.game.GameActionType;
import com.selbero.azimov.game.GameApi;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.pojo.Nav;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.ReplaceInfoUtil;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.AzimovImageView;
import com.selbero.azimov.view.AzimovTextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class About_F extends AzimovList_F {

	/**
	 * Built-in layout used when neither config key holds a section list: image, then action rows,
	 * then description text.
	 */
	private static final String DEFAULT_JSON = "[" +
			"{\"type\":\"info_image\"}, " +
			"{\"type\":\"action_list\"}, " +
			"{\"type\":\"info_text\"}" +
			"]";

	public static final String TAG = "About_F";

	/**
	 * Adds one row showing title and an optional remote icon, with a fallback drawable when
	 * image_url gives none.
	 */
	protected void initUrl(MergeAdapter mergeAdapter, final String title, final String url, final String image_url) {
		View view = ViewUtil.MakeRowItem.with(getApplicationContext(), title)
				.setThumbnailUrl(image_url).setThumbnailDefault(R.drawable.ic_social_website)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The network check runs before the URL check, so it is made even when url
						// is empty; the site opens only when both pass.
						if (NetworkUtil.internetConnectedOrCrouton(getActivity())
								&& !TextUtils.isEmpty(url)) {

							Util.OpenWebSite.with(About_F.this.getActivity(), url).open();


						}

					}
				}).getView();
		mergeAdapter.addView(view);

	}

	/**
	 * Each JSON element adds rows in array order, so the config controls both which sections
	 * appear and their order. Example: [{"type":"settings"},{"type":"foo"}] adds only the settings
	 * row, because "foo" reaches the default branch. [{"type":"foo"}] leaves hasKnown false, so
	 * the three default sections are added.
	 */
	@Override
	protected void initDataset() {

		// Sets the analytics page fields before any rows are built.
		initGA();

		MergeAdapter mergeAdapter = new MergeAdapter();

		/*
		 * Get sections as an array object
		 */
		boolean hasKnown = false;

		// Lookup order: CONFIG_about_json_array first; if that is null or empty,
		// CONFIG_about_sections; if that is also absent, DEFAULT_JSON.
		String jsonStr = Settings.getString("CONFIG_about_json_array", null);
		if (TextUtils.isEmpty(jsonStr)){
			jsonStr = Settings.getString("CONFIG_about_sections", DEFAULT_JSON);
        }

		try {

			JSONArray jsonArr = new JSONArray(jsonStr);
			for (int i = 0; i < jsonArr.length(); i++) {

				JSONObject jsonObject = jsonArr.getJSONObject(i);
				// getString throws JSONException when "type" is missing. That ends the loop, but
				// rows added by earlier elements stay in the adapter.
				String type = jsonObject.getString("type");

				switch(type){

					case "info_image":
						initInfoImage(mergeAdapter);
						hasKnown = true;
						break;

					case "action_list":
						initActionList(mergeAdapter);
						hasKnown = true;
						break;

					case "info_text":
						initInfoText(mergeAdapter);
						hasKnown = true;
						break;

					// hasKnown becomes true even when initSettings adds no row, so a config
					// listing only "settings" can yield an empty list.
					case "settings":
						initSettings(mergeAdapter);
						hasKnown = true;
						break;

					case "poweredby":
						initPoweredBy(mergeAdapter);
						hasKnown = true;
						break;

					// All three type names share one handler. Each field has a primary key and a
					// fallback key: text or title, url or link_url, icon_url or picture_url.
					case "url":
					case "oreilly":
					case "custom":
						String title = JsonUtil.nullString(jsonObject, "text");
						if (title == null) title = JsonUtil.nullString(jsonObject, "title");
						String url = jsonObject.optString("url", null);
						if (url == null) url = JsonUtil.nullString(jsonObject, "link_url");
						String image_url = jsonObject.optString("icon_url", null);
						if (image_url == null) image_url = JsonUtil.nullString(jsonObject, "picture_url");
						initUrl(mergeAdapter, title, url, image_url);
						hasKnown = true;
						break;

					case "tellafriend":
						initTellAFriend(mergeAdapter);
						hasKnown = true;
						break;

					case "sendfeedback":
						initSendFeedback(mergeAdapter);
						hasKnown = true;
						break;

					case "ratethisapp":
						initRateThisApp(mergeAdapter);
						hasKnown = true;
						break;

					// Unknown types are skipped silently and do not set hasKnown.
					default:
						break;

				}

			}

		} catch (JSONException e) {
			// A malformed string is only logged. If it failed before any known type was handled,
			// the check below still fills in the default sections.
			e.printStackTrace();
		}

		// Fallback so the screen is never built from zero recognized sections.
		if (!hasKnown){

			initInfoImage(mergeAdapter);
			initActionList(mergeAdapter);
			initInfoText(mergeAdapter);

		}

		// The adapter is attached only after every row is added.
		setListAdapter(mergeAdapter);

		// A Nav whose action is "send_feedback" opens the feedback email as soon as the list is
		// set up.
		final Nav nav = getNav();
		if ((nav != null) && (TextUtils.equals(nav.getAction(), "send_feedback"))) {
			sendFeedback(getApplicationContext());
		}
	}

	/**
	 * Full-width logo row; CENTER_INSIDE with adjustViewBounds lets the row height follow the
	 * image's aspect ratio.
	 */
	protected void initInfoImage(MergeAdapter mergeAdapter) {
		// <!--- Info Image -->
		ImageView infoImage = new AzimovImageView(getActivity());
		infoImage.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		infoImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		infoImage.setImageDrawable(Theme.DrawableBuilder.with(this.getActivity())
				.res(R.drawable.info_res_info_logo)
				.build());
		infoImage.setAdjustViewBounds(true);

		mergeAdapter.addView(infoImage);
	}

	/**
	 * Overridable source of the description text; the value may be null, and initInfoText handles
	 * that case.
	 */
	protected String getDescription(){
		return Settings.getString("info_info_text");
	}

	/**
	 * Description text followed by an optional device id line. No row is added when the combined
	 * text is empty.
	 */
	private void initInfoText(MergeAdapter mergeAdapter) {

		// add info text
		String infoStr = "";

		// The device id string must parse as a UUID. Its most significant 64 bits are shown as a
		// positive decimal, e.g. bits of -5 display as 5.
		if (getResources().getBoolean(R.bool.info_show_uuid)) {

			try {

				UUID uuid = UUID.fromString(Util.deviceUniqueId(getActivity()));
				long currUUID = Math.abs(uuid.getMostSignificantBits());

				infoStr += "\n\n";
				infoStr += getString(R.string.x_uuid, String.valueOf(currUUID));

			} catch (NullPointerException e) {

				// A NullPointerException while building the id line closes the hosting activity.
				getActivity().finish();

			}

		}

		// A null description is replaced by the id text alone; otherwise the id text is appended,
		// after two newlines.
		String description = getDescription();
		if (description == null){

			description = infoStr;

		} else {

            description += infoStr;

        }

		// Example: with the UUID flag off and a null description, the text is "", so the text row
		// is skipped.
		if (!TextUtils.isEmpty(description)) {

			AzimovTextView infoTextView = new AzimovTextView(getActivity());

			ViewUtil.setDescriptionText(description, infoTextView);

			infoTextView.setLineSpacing(Theme.GetDimension.with(getApplicationContext()).res(R.dimen.line_space_extra_description).getDimensionFloat(), 1);

			// Uses the same 10dp padding on all four sides.
			int padding10dp = Util.dpToPixel(10);
			infoTextView.setPadding(padding10dp, padding10dp, padding10dp, padding10dp);


			mergeAdapter.addView(infoTextView);

		}
	}

	/**
	 * Each row builder here reads CONFIG_about_sections_show_left_image, default true, to decide
	 * whether a left icon is shown.
	 */
	private void initRateThisApp(MergeAdapter mergeAdapter) {

		// <!--- Rate this app -->
		boolean showImage = Settings.getBoolean("CONFIG_about_sections_show_left_image", true);
		ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.rate_this_app);

		if (showImage) {
			row.setThumbnailDefault(R.drawable.ic_social_rate);
		}

		View llView = row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				rateThisApp(getActivity());

			}
		}).getView();
		mergeAdapter.addView(llView);
	}

	private void initSendFeedback(MergeAdapter mergeAdapter) {

		// <!--- Send Feedback -->
		boolean showImage = Settings.getBoolean("CONFIG_about_sections_show_left_image", true);

        ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.send_feedback);

		if (showImage) {
			row.setThumbnailDefault(R.drawable.ic_social_feedback);
		}

		View llView = row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				sendFeedback(getActivity());

			}
		}).getView();
		mergeAdapter.addView(llView);
	}


	private void initPoweredBy(MergeAdapter mergeAdapter) {
		// <!--- Powered by -->
		boolean showImage = Settings.getBoolean("CONFIG_about_sections_show_left_image", true);
		ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.powered_by_company);

		if (showImage) {
			row.setThumbnailDefault(R.drawable.ic_social_eventbase);
		}

		View llView = row
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						poweredByClick();

					}
				}).getView();
		mergeAdapter.addView(llView);
	}

	private void initTellAFriend(MergeAdapter mergeAdapter) {

		// <!--- Tell a Friend -->
		boolean showImage = Settings.getBoolean("CONFIG_about_sections_show_left_image", true);
		ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getApplicationContext(), R.string.tell_a_friend);

		if (showImage) {
			row.setThumbnailDefault(R.drawable.ic_social_tellafriend);
		}

		View llView = row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				tellAFriend(getActivity());

			}
		}).getView();
		mergeAdapter.addView(llView);
	}


	/**
	 * The row is added only when Settings_F.hasSettings reports a settings screen. A click posts a
	 * Nav to "/settings" through ReplaceInfoUtil instead of starting an activity directly.
	 */
	private void initSettings(MergeAdapter mergeAdapter) {

		// <!--- Settings Screen -->
		if (Settings_F.hasSettings(getApplicationContext())) {

			boolean showImage = Settings.getBoolean("CONFIG_about_sections_show_left_image", true);
			ViewUtil.MakeRowItem row = ViewUtil.MakeRowItem.with(getApplicationContext(),R.string.app_preferences);

			if (showImage) {
				row.setThumbnailDefault(R.drawable.ic_social_settings);
			}

			View llView = row
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							Nav nav = new Nav("/settings");
							ReplaceInfoUtil.post(nav);

						}
					}).getView();
			mergeAdapter.addView(llView);

		}
	}

	/**
	 * Five rows in fixed order. Each has its own display flag with a default of true, so a missing
	 * key shows that row.
	 */
	private void initActionList(MergeAdapter mergeAdapter) {

		if (Settings.getBoolean("CONFIG_about_display_app_settings", true)) {

			initSettings(mergeAdapter);

		}
		if (Settings.getBoolean("CONFIG_about_display_rate_this_app", true)) {

			initRateThisApp(mergeAdapter);

		}
		if (Settings.getBoolean("CONFIG_about_display_tell_a_friend", true)) {

			initTellAFriend(mergeAdapter);

		}
		if (Settings.getBoolean("CONFIG_about_display_send_feedback", true)) {

			initSendFeedback(mergeAdapter);

		}
		if (Settings.getBoolean("CONFIG_about_display_powered_by", true)) {

			initPoweredBy(mergeAdapter);

		}

	}

	/**
	 * Static so it can run without this fragment. Subject and body come from Settings and pass
	 * through ShareUtil.formatSettingsValues, then the device description is appended to the body.
	 * The event is tracked before the email is composed.
	 */
	public static void sendFeedback(final Context context) {

		/*
		 * Email body from settings
		 */
		String body = Settings.getString("info_info_feedback_body", "");
		body = ShareUtil.formatSettingsValues(body);

		/*
		 * Email subject from settings
		 */
		String subject = Settings.getString("info_info_feedback_subject", "");
		subject = ShareUtil.formatSettingsValues(subject);

		/*
		 * Append the description
		 */
		body = body + Util.getDeviceDescription(context);

		/*
		 * Analytics
		 */
		AnalyticsUtils.getInstance()
				.trackEvent(Model.getPid() + "/About This App",
						"Send Feedback", "", 0);

		/*
		 * Email the configured feedback address
		 */
		Util.email(context, new String[] { Settings.getString("info_info_feedback_email") },
				subject, body, null, context.getString(R.string.send_feedback));
		// Fires the game action after the email call, whether or not the user sends the message.
		GameApi.getInstance().triggerAction(GameActionType.ABOUT_SEND_FEEDBACK);

	}

	/**
	 * The analytics event, store launch and game action all happen only when the network check
	 * passes.
	 */
	public static void rateThisApp(final Activity activity) {

		if (NetworkUtil.internetConnectedOrCrouton(activity)) {

			/*
			 * Analytics
			 */
			AnalyticsUtils.getInstance()
					.trackEvent(Model.getPid() + "/About This App",
							"Rate this App", "", 0);

			/*
			 * Open the market to rate this app
			 */
			Util.market(activity, activity.getString(R.string.rate_this_app)+"...");
			GameApi.getInstance().triggerAction(GameActionType.ABOUT_RATE);

		}
	}

	/**
	 * Precondition: activity must be a FragmentActivity, or the cast throws ClassCastException.
	 * The dialog is shown with an empty tag.
	 */
	public static void tellAFriend(final Activity activity) {

		TellAFriendDialogFragment tellAFriendDialogFragment = new TellAFriendDialogFragment();
		tellAFriendDialogFragment.show(((FragmentActivity) activity)
						.getSupportFragmentManager(),
				"");
	}

	/**
	 * Opens the powered-by site only when the network check passes and the site string resource is
	 * not empty.
	 */
	private void poweredByClick() {

		if (NetworkUtil.internetConnectedOrCrouton(getActivity())) {

			/*
			 * Open the powered-by website
			 */
			String xomoUrl = getString(R.string.powered_by_website);
			if (!TextUtils.isEmpty(xomoUrl)){

				Util.browser_intent(getActivity(), xomoUrl, getString(R.string.powered_by_company)+"...");

			}


		}

	}

	/**
	 * Page URI is built from the current Model pid, so it reflects the pid active when this runs.
	 */
	@Override
	public void initGA() {
		mGAPageUri = Model.getPid() + "/About This App";
		mGATrackPage = true;
	}
}
