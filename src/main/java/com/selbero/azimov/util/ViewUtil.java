package com.selbero.azimov.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.HeaderType;
import com.selbero.azimov.model.Reflect;
import com.selbero.azimov.model.Theme;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.InteractiveNotifAction;
import com.selbero.azimov.view.AzimovTagHandler;
import com.selbero.azimov.view.HeaderView;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class ViewUtil {

	// tag of the dialog fragment that may host its own crouton place
	public static final String DIALOG_FRAGMENT_WITH_CROUTON = "login";

	// string tag used in logging
	private static final String TAG = ViewUtil.class.toString();

	/**
	 * Utility method to show / hide a {@link TextView} based on its content
	 * 
	 * @param tv
	 *            The {@link TextView}
	 * @param v
	 *            The text value
	 */
	public static void setOrHideTextView(TextView tv, String v) {
		// Empty or null text hides the view without clearing it, so the previous text remains if
		// it is shown again.
		if (TextUtils.isEmpty(v)) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(v);
		}
	}

	/**
	 * Get a view visibility based on a boolean value
	 * 
	 * @param v
	 *            The boolean value
	 * @return The visibility ({@link View#VISIBLE} or
	 *         {@link View#GONE})
	 */
	public static int getVisibility(boolean v) {
		return v ? View.VISIBLE : View.GONE;
	}

	/**
	 * Generates a single-line type view.
	 * 
	 * @param context
	 *            the android context
	 * @param thumbnailUrl
	 *            the thunbnail url
	 * @param defaultThumbnailDrawable
	 *            the default Drawable to use
	 * @param labelStr
	 *            the main label text
	 * @param serial
	 *            the serial number set as the view tag
	 * @param onClickListener
	 *            the optional external onClick listener
	 * @param layoutRes
	 *            the layout you want to use
	 * @param showDivider
	 *            boolean for divider
	 * @return the View
	 */
	private static View makeRow1LineItem(final Context context, final String thumbnailUrl,
		final Drawable defaultThumbnailDrawable, final String labelStr, final int serial,
		final View.OnClickListener onClickListener, int layoutRes, final boolean showDivider) {

		/*
		 * 1 line row:
		 * [ icon ] [ label ] [ options_button ]
		 */

		final View v;
		v = View.inflate(context, layoutRes, null);

		// The serial is stored as the row's tag so click listeners can tell which item was tapped.
		v.setTag(serial);
		if (onClickListener != null) {
			v.setOnClickListener(onClickListener);
		}

		final TextView tvTitle = (TextView) v.findViewById(R.id.title);
		tvTitle.setText(labelStr);

		final ImageView ivThumbnail = (ImageView) v.findViewById(R.id.thumbnail);

		// With neither a URL nor a default drawable, the thumbnail is removed. The title is
		// shifted by the thumbnail's left padding plus a small extra, so titles line up with rows
		// that have images.
		if (thumbnailUrl == null && defaultThumbnailDrawable == null) {
			ivThumbnail.setVisibility(View.GONE);

			// put a manual padding to keep text alignment aligned
			tvTitle.setPadding(ivThumbnail.getPaddingLeft() + Util.dpToPixel(5), tvTitle.getPaddingTop(),
				tvTitle.getPaddingRight(), tvTitle.getPaddingBottom());

		} else {
			ivThumbnail.setVisibility(View.VISIBLE);
			ImageUtil.populateImageView(context, ivThumbnail, thumbnailUrl, defaultThumbnailDrawable);
		}

		// show or hide the divider
		final View div = (View) v.findViewById(R.id.divider);
		div.setVisibility(showDivider ? View.VISIBLE : View.GONE);

		return v;
	}

	/**
	 * Generates a two-lines or two-labels type view.
	 * 
	 * @param context
	 *            the android context
	 * @param thumbnailUrl
	 *            the thunbnail url
	 * @param defaultThumbnailDrawable
	 *            The default Thumbnail drawable to use
	 * @param titleStr
	 *            the main title text
	 * @param subtitleStr
	 *            the subtitle sub title text
	 * @param serial
	 *            the serial number set as the view tag
	 * @param onClickListener
	 *            the optional external onClick listener
	 * @param layoutRes
	 *            the layout to use
	 * @param showDivider
	 *            show the divider
	 * 
	 * @return the View
	 */
	private static View makeRow2LineItem(final Context context, final String thumbnailUrl,
		final Drawable defaultThumbnailDrawable, final String titleStr, final String subtitleStr, final int serial,
		final View.OnClickListener onClickListener, final int layoutRes, final boolean showDivider) {

		/*
		 * 2 line row:
		 * [ icon ] [ name ] [ options_button
		 * ]
		 * [ icon ] [ details ] [
		 * options_button ]
		 */

		final View v;

		v = View.inflate(context, layoutRes, null);

		v.setTag(serial);

		final TextView tvTitle = (TextView) v.findViewById(R.id.title);
		tvTitle.setText(titleStr);

		final TextView tvSubtitle = (TextView) v.findViewById(R.id.subtitle);
		tvSubtitle.setText(subtitleStr);

		final ImageView ivThumbnail = (ImageView) v.findViewById(R.id.thumbnail);

		// Rows without a thumbnail get 10 dp side and 5 dp top/bottom padding on the whole row
		// instead.
		if (thumbnailUrl == null && defaultThumbnailDrawable == null) {
			final int lrPadding = Util.dpToPixel(10), tbPadding = Util.dpToPixel(5);
			v.setPadding(lrPadding, tbPadding, lrPadding, tbPadding);
			ivThumbnail.setVisibility(View.GONE);
		} else {
			ivThumbnail.setVisibility(View.VISIBLE);
			ImageUtil.PopulateImageView.with(ivThumbnail, thumbnailUrl).placeholder(defaultThumbnailDrawable).run();
		}

		if (onClickListener != null) {
			v.setOnClickListener(onClickListener);
		}

		// show or hide the divider
		final View div = (View) v.findViewById(R.id.divider);
		div.setVisibility(showDivider ? View.VISIBLE : View.GONE);

		return v;
	}

	/**
	 * Generates a Separator / section header type view. Shows the detailed
	 * section header by
	 * default
	 * 
	 * @param context
	 *            the Android Context
	 * @param titleRes
	 *            the section title text
	 * @return the {@link View}
	 */
	@Deprecated
	public static View makeSectionHeaderItem(Context context, int titleRes) {
		// Equivalent to the builder with empty theme prefix and suffix and no side padding.
		return MakeSectionHeaderItem.with(context, titleRes).getView();
	}

	/**
	 * Generates a Separator / section header type view
	 * 
	 * @param context
	 *            the Android Context
	 * @param title
	 *            the section title text
	 * @param sidePadding
	 *            the side padding in px
	 * @param themePrefix
	 *            the theme prefix to use
	 * @param themeSuffix
	 *            the theme suffix to use
	 * @return the {@link View}
	 */
	private static View makeSectionHeaderItem(Context context, String title, int sidePadding, String themePrefix,
			String themeSuffix) {
		// inflate the view
		final View v = View.inflate(context, R.layout.section_header, null);

		styleSectionHeaderItem(context, title, sidePadding, themePrefix, themeSuffix, v);

		return v;
	}

	public static void styleSectionHeaderItem(Context context, String title, int sidePadding, String themePrefix,
			String themeSuffix, final View v) {
		// we want the section height to be absolutely horizontally aligned hence
		// the manual padding
		v.setPadding(v.getPaddingLeft() + sidePadding, v.getPaddingTop(), v.getPaddingRight() + sidePadding,
				v.getPaddingBottom());

		// use the themed background drawable
		Reflect.setViewBackgroundDrawable(
			v,
			Theme.DrawableBuilder.with(context).prefix(themePrefix).res(R.drawable.section_header_bg)
				.suffix(themeSuffix).build());

		final View underline = v.findViewById(R.id.underline);
		Integer underlineColor = Theme.GetColor.with(context).prefix(themePrefix)
			.res(R.color.section_header_underlineColor).suffix(themeSuffix).getColor();
		underline.setBackgroundColor(underlineColor);
		// The underline height comes from a themed dimension, truncated to whole pixels.
		underline.getLayoutParams().height = Theme.GetDimension
			.with(context)
			.prefix(themePrefix)
			.res(R.dimen.section_header_height)
			.suffix(themeSuffix)
			.getDimensionFloat().intValue();

		// With an empty title the title view keeps its layout defaults and none of the text
		// theming below is applied.
		if (!TextUtils.isEmpty(title)) {

			TextView tv = (TextView) v.findViewById(R.id.detail_item_title);

			Integer sectionHeaderTextUppercase = Theme.GetDimension.with(context).prefix(themePrefix)
				.res(R.integer.section_header_textUppercase).suffix(themeSuffix).getDimensionInt();
			// The theme integer enables upper case only when it equals exactly 1. Any other value
			// leaves the layout's own setting.
			if (sectionHeaderTextUppercase == 1) {
				tv.setAllCaps(true);
			}

			tv.setText(title);
			Integer titleColor = Theme.GetColor.with(context).prefix(themePrefix)
				.res(R.color.section_header_textColor).suffix(themeSuffix).getColor();
			tv.setTextColor(titleColor);

			Integer textGravity = Theme.GetDimension.with(context).prefix(themePrefix)
				.res(R.integer.section_header_textGravity).suffix(themeSuffix).getDimensionInt();
			tv.setGravity(textGravity);

			Float fontSize = Theme.GetDimension.with(context).prefix(themePrefix).res(R.dimen.section_header_textSize)
				.suffix(themeSuffix).getDimensionSp();
			tv.setTextSize(fontSize);
		}

		// Section headers must not react to touches like normal rows.
		v.setClickable(false);
	}

	/**
	 * @deprecated
	 *             Generates a list header item.
	 * 
	 * @param context
	 *            the Stylish Context object
	 * @param title
	 *            the header title
	 * @param subtitle
	 *            the header subtitle, hidden if null
	 * @return the {@link View} header view
	 */
	@Deprecated
	public static View makeListHeaderItem2Lines(Context context, String title, String subtitle) {

		final View v = View.inflate(context, R.layout.list_header_2lines, null);

		TextView tvName = (TextView) v.findViewById(R.id.title);
		int headerTextColor = Theme.getColor(context, R.color.row_list_header_textColor);
		tvName.setTextColor(headerTextColor);
		tvName.setText(title);

		TextView tvSub = (TextView) v.findViewById(R.id.subtitle);

		if (subtitle != null) {
			tvSub.setTextColor(headerTextColor);
			tvSub.setText(subtitle);
			tvSub.setVisibility(View.VISIBLE);
		} else {
			tvSub.setVisibility(View.GONE);
		}

		return v;
	}

	/**
	 * @deprecated
	 *             Generates a "read more" / "show more" type view.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param text
	 *            The text to show and hide
	 * @param numChars
	 *            The number of characters to show.
	 * @return the {@link View} header view
	 */
	@Deprecated
	public static View makeExpandableTextView(final Context context, final String text, final int numChars) {

		final LayoutInflater inflater = LayoutInflater.from(context);

		final View v = inflater.inflate(R.layout.expandable_text, null, false);

		final View button = (View) v.findViewById(R.id.expandBtn);
		final TextView text1 = (TextView) v.findViewById(R.id.text1);
		text1.setVisibility(View.VISIBLE);

		final View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				final TextView showMore = (TextView) button.findViewById(R.id.label);
				final ImageView showMoreArror = (ImageView) button.findViewById(R.id.image);

				// The button tag is true while the full text is shown, so a tap truncates it, and
				// false while truncated, so a tap shows it all.
				boolean isContracted = ((Boolean) view.getTag()).booleanValue();
				if (isContracted) {
					view.setTag(Boolean.valueOf(false));
					// Truncation can only happen when the text is longer than numChars, since
					// shorter text hides the button at creation. For example, "abcdefghij" with
					// numChars 4 shows "abcd...".
					text1.setText(text.substring(0, numChars) + "...");
					button.setVisibility(View.VISIBLE);
					showMore.setText(R.string.show_more);
					showMoreArror.setImageResource(R.drawable.showall_downarrow);
				} else {
					view.setTag(Boolean.valueOf(true));
					text1.setText(text);
					showMore.setText(R.string.show_less);
					showMoreArror.setImageResource(R.drawable.showall_uparrow);
				}

			}
		};

		// The initial state depends only on length. Text of exactly numChars characters is shown
		// whole with no button.
		if (text.length() > numChars) {
			button.setTag(Boolean.valueOf(false));
			text1.setText(text.substring(0, numChars) + "...");
			button.setVisibility(View.VISIBLE);
		} else {
			button.setTag(Boolean.valueOf(true));
			text1.setText(text);
			button.setVisibility(View.GONE);
		}

		button.setOnClickListener(ocl);

		return v;
	}

	/**
	 * Generate expandable view by setting a maxLines on a {@link TextView}.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param text
	 *            the text
	 * @return the {@link View} containing the detailed view "show more"
	 */
	public static View makeDescriptionShowMoreView(final Context context, final String text) {

		return makeDescriptionShowMoreView(context, text, getMaxDescrLines());
	}

	public static final int MAX_DESCR_LINES = 4;

	private static int getMaxDescrLines() {
		// The configured number of lines falls back to MAX_DESCR_LINES (4) when the setting is
		// absent.
		return Settings.getInt("CONFIG_description_show_more_max_lines", MAX_DESCR_LINES);
	}

	public static View makeDescriptionShowMoreView(final Context context, final String text, final int maxLines) {

		final LayoutInflater inflater = LayoutInflater.from(context);

		// inflate the "showmore" view from (horizontal) xml
		final View descriptionShowMoreView = inflater.inflate(R.layout.description_show_more, null);
		populateDescriptionShowMoreView(descriptionShowMoreView, text, maxLines);
		return descriptionShowMoreView;
	}

	/**
	 * Populate the show more view
	 * 
	 * @param descriptionShowMoreView
	 *            the inflated show more view from xml
	 * @param text
	 *            the text to fill into the {@link TextView} element
	 */
	public static void populateDescriptionShowMoreView(final View descriptionShowMoreView, final String text) {

		populateDescriptionShowMoreView(descriptionShowMoreView, text, getMaxDescrLines());
	}

	public static void populateDescriptionShowMoreView(final View descriptionShowMoreView, final String text,
			final int maxLines) {
		final TextView showMoreLabel = (TextView) descriptionShowMoreView.findViewById(R.id.label);
		showMoreLabel.setText(R.string.show_more);

		// get the expand button
		final View expandDescriptionView = (View) descriptionShowMoreView.findViewById(R.id.expandDescriptionBtn);

		// get the content view
		final TextView descriptionTV = (TextView) descriptionShowMoreView.findViewById(R.id.descriptionText);

		// important: we set its maxLines
		descriptionTV.setVisibility(View.VISIBLE);
		descriptionTV.setMaxLines(maxLines);

		// keep the collapsed state of the TextView element in its tag
		// for simpler content view juggling / maxLines striping
		descriptionTV.setTag(Boolean.valueOf(true));

		descriptionTV.setBackgroundResource(R.color.transparent);
		descriptionTV.setLineSpacing(Theme.GetDimension.with(descriptionTV.getContext())
			.res(R.dimen.line_space_extra_description).getDimensionFloat(), 1.0f);

		setDescriptionText(text, descriptionTV);

		final View.OnClickListener expandDescriptionClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
				final TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);

				// determine if we are expanded or contracted
				final Boolean isContracted = (Boolean) descriptionTV.getTag();

				// .. toggle next
				if (isContracted) {
					// we are contracted now, so we expand
					descriptionTV.setMaxLines(Integer.MAX_VALUE);
					arrowRight.setImageResource(R.drawable.showall_uparrow);
					expandTextView.setText(R.string.show_less);
				} else {
					// we are unlimited so we contract
					descriptionTV.setMaxLines(maxLines);
					arrowRight.setImageResource(R.drawable.showall_downarrow);
					expandTextView.setText(R.string.show_more);
				}

				// "toggle" the state
				descriptionTV.setTag(Boolean.valueOf(!isContracted.booleanValue()));

			}
		};

		final ViewTreeObserver viewTreeObserver = descriptionTV.getViewTreeObserver();
		if (viewTreeObserver != null) {

			// perform line count on the text about to be rendered
			// to determine if its actually necessary to enable the show more
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// if not more lines than predefined, skip it
					if (descriptionTV.getLineCount() > maxLines) {
						expandDescriptionView.setVisibility(View.VISIBLE);
						final ImageView arrowRight = (ImageView) expandDescriptionView.findViewById(R.id.image);
						final TextView expandTextView = (TextView) expandDescriptionView.findViewById(R.id.label);

						arrowRight.setImageResource(R.drawable.showall_downarrow);
						expandTextView.setText(R.string.show_more);
						expandDescriptionView.setOnClickListener(expandDescriptionClickListener);
					} else {
						expandDescriptionView.setVisibility(View.GONE);
					}

					// The listener removes itself so the check runs only once. Returning true lets
					// this frame draw normally.
					descriptionTV.getViewTreeObserver().removeOnPreDrawListener(this);
					return true;
				}
			});
		}
	}

	public static void setDescriptionText(final String text, final TextView descriptionTV) {
		setDescriptionText(text, descriptionTV, false);

	}

	/**
	 * Displays the text, as HTML if it contains HTML markup
	 * 
	 * @param text
	 * @param descriptionTV
	 * @param inDialog
	 */
	public static void setDescriptionText(final String text, final TextView descriptionTV, boolean inDialog) {
		// Text counts as HTML only if it contains "<html>", "</p>" or "</a>". Anything else,
		// including null or empty text, is set as plain text and any earlier movement method stays
		// as it was.
		if (TextUtils.isEmpty(text)
			|| (!text.contains("<html>") && !text.contains("</p>") && !text.contains("</a>"))) {
			// this simply displays the text as raw text
			descriptionTV.setText(text);
		} else {
			// this one displays the text as html and handles links
			String textHTMLFormat = text.replaceAll("\t", " ").replaceAll("\u201d", "\"");

			descriptionTV.setText(Html.fromHtml(textHTMLFormat, null, new AzimovTagHandler()));

			// Make links clickable and replace their spans so they open in the in-app browser
			descriptionTV.setMovementMethod(LinkMovementMethod.getInstance());
			// The cast relies on the TextView holding a Spannable. A TextView with a movement
			// method set keeps its text as spannable, which is why the movement method is set
			// first.
			SpannableString current = (SpannableString) descriptionTV.getText();
			URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
			// Each link keeps its exact range but is swapped for an InAppBrowserURLSpan carrying
			// the same URL. inDialog is passed through so the span knows where it was tapped. The
			// span array is a snapshot, so removing and adding spans inside the loop is fine.
			for (URLSpan span : spans) {
				int start = current.getSpanStart(span);
				int end = current.getSpanEnd(span);
				current.removeSpan(span);
				current.setSpan(
					new InAppBrowserURLSpan(span.getURL(), inDialog, descriptionTV.getContext()),
					start,
					end,
					0);
			}
		}
	}

	/**
	 * Make list separator item with default color and with margins
	 * 
	 * @param context
	 * @return
	 */
	public static View makeListSeparatorItem(final Context context) {
		return makeListSeparatorItem(context, true);
	}

	/**
	 * Make list separator item with default color and conditional margins
	 * 
	 * @param context
	 * @param margin
	 * @return
	 */
	public static View makeListSeparatorItem(final Context context, boolean margin) {
		return makeListSeparatorItem(context, context.getResources().getColor(R.color.divider_line), margin);
	}

	/**
	 * Make list separator item with chosen color and conditional margins
	 * 
	 * @param context
	 * @param separatorColor
	 * @param margin
	 * @return
	 */
	public static View makeListSeparatorItem(final Context context, int separatorColor, boolean margin) {
		final LayoutInflater inflater = LayoutInflater.from(context);

		final View v = inflater.inflate(R.layout.listitem_separator, null, false);
		View separator = (View) v.findViewById(R.id.separator);
		separator.setBackgroundColor(separatorColor);
		if (margin) {
			final int marginInPx = Util.dpToPixel(4);
			// The cast requires the separator to sit inside a LinearLayout in listitem_separator.
			// The same 4 dp margin goes above and below.
			LinearLayout.LayoutParams parameters = (LinearLayout.LayoutParams) separator.getLayoutParams();
			parameters.setMargins(0, marginInPx, 0, marginInPx);
		}
		return v;
	}

	/**
	 * Make Header item using DEFAULT {@link HeaderType}
	 * 
	 * @param context
	 * @return
	 */
	public static View makeHeaderItem(Context context) {
		return makeHeaderItem(context, HeaderType.DEFAULT);
	}

	/**
	 * Make Header item using custom {@link HeaderType}
	 * 
	 * @param context
	 * @param headerType
	 * @return
	 */
	public static View makeHeaderItem(Context context, HeaderType headerType) {
		View v;
		switch (headerType) {
			// WIDE and WIDE_XL share one layout. Any type not listed uses the plain details
			// header.
			case WIDE:
			case WIDE_XL:
				v = View.inflate(context, R.layout.details_header_wide, null);
				break;
			case CENTERED: 
				v = View.inflate(context, R.layout.details_header_centered, null);
				break;
			default:
				v = View.inflate(context, R.layout.details_header, null);
				break;
		}

		// Empty prefix and suffix select the default theme. Both name and subtitle use the section
		// header text color.
		applyThemingOnHeaderView(context, v, "", "", R.color.section_header_textColor,
			R.color.section_header_textColor);

		return v;
	}

	/**
	 * Apply theme on Header like details header, add margins to header category,
	 * set header name and subtitle text color
	 * 
	 * @param context
	 * @param headerView
	 * @param themePrefix
	 * @param themeSuffix
	 * @param nameTextDefaultColor
	 *            : resource (R.color.xyz) to use
	 * @param subtitleTextDefaultColor
	 */
	public static void applyThemingOnHeaderView(Context context, View headerView, String themePrefix,
			String themeSuffix, int nameTextDefaultColor, int subtitleTextDefaultColor) {

		// Categories (date) margins
		TextView mTitleTV = (TextView) headerView.findViewById(R.id.details_header_text_category);
		// Each part is themed only if the inflated layout contains it, so every header layout can
		// be passed here.
		if (mTitleTV != null) {

			// get dimensions
			ViewGroup.LayoutParams lp = mTitleTV.getLayoutParams();
			int margins = Util.dpToPixel(Theme.getDimensionIntRes(R.integer.details_header_category_margin));

			// Margins are applied only for LinearLayout and RelativeLayout parents. Under any
			// other parent the category keeps its XML margins.
			if (lp instanceof LinearLayout.LayoutParams) {
				// Linear layout
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) lp;
				layoutParams.setMargins(margins, margins, margins, margins);
			} else if (lp instanceof RelativeLayout.LayoutParams) {
				// Relative layout
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) lp;
				layoutParams.setMargins(margins, margins, margins, margins);
			}
		}

		// Header name
		TextView mHeaderName = (TextView) headerView.findViewById(R.id.header_name);
		if (mHeaderName != null) {
			int detailHeaderNameTextColor = Theme.GetColor.with(context).prefix(themePrefix).suffix(themeSuffix)
				.res(nameTextDefaultColor).getColor();
			mHeaderName.setTextColor(detailHeaderNameTextColor);

			// Header name text size, bigger on tablets
			int titleDimension = Theme.getDimensionIntRes(R.integer.details_header_title_textSize);
			// Tablets get the themed size plus 6 sp, e.g. 18 becomes 24.
			if (Util.isTablet()) {
				titleDimension += 6;
			}
			mHeaderName.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleDimension);
		}

		// Header subtitle
		TextView mHeaderSubtitle = (TextView) headerView.findViewById(R.id.subtitle);
		if (mHeaderSubtitle != null) {
			// The subtitle is shown by default. The setting can turn it off, in which case it is
			// hidden rather than themed.
			boolean showDetailsHeaderSubTitle = Settings.getBoolean("CONFIG_show_details_header_subtitle", true);
			if (showDetailsHeaderSubTitle) {
				int detailHeaderSubtitleTextColor = Theme.GetColor.with(context).prefix(themePrefix)
					.suffix(themeSuffix).res(subtitleTextDefaultColor).getColor();
				mHeaderSubtitle.setTextColor(detailHeaderSubtitleTextColor);

				// Subtitle mHeaderSubtitle
				mHeaderSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					Theme.getDimensionIntRes(R.integer.details_header_subtitle_textSize));
			} else {
				mHeaderSubtitle.setVisibility(View.GONE);
			}
		}
	}

	public static View makeEmptyListViewItem(Context context, int heightInDp) {
		final View view = new View(context);
		// AbsListView.LayoutParams are used because a ListView requires this params type on the
		// views it holds, e.g. as an empty header or footer spacer.
		final AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, Util.dpToPixel(heightInDp));
		view.setLayoutParams(params);
		return view;
	}

	/**
	 * Add padding manually.
	 * The default {@link View#setPadding(int, int, int, int)} resets the current
	 * padding
	 * value existing on the view
	 * 
	 * @param view
	 *            {@link View} on which we want the new padding applied
	 * @param left
	 *            The left padding in pixels
	 * @param top
	 *            The top padding in pixels
	 * @param right
	 *            The right padding in pixels
	 * @param bottom
	 *            The bottom padding in pixels
	 */
	public static void addPadding(final View view, final int left, final int top, final int right, final int bottom) {
		// Adds to the existing padding rather than replacing it. Negative values shrink it.
		view.setPadding(view.getPaddingLeft() + left, view.getPaddingTop() + top, view.getPaddingRight() + right,
			view.getPaddingBottom() + bottom);
	}

	public static void addMargin(final ViewGroup.MarginLayoutParams layoutParams, final int left, final int top,
			final int right,
			final int bottom) {
		// Adds to the existing margins in the same way that addPadding adds to padding.
		layoutParams.setMargins(layoutParams.leftMargin + left, layoutParams.topMargin + top, layoutParams.rightMargin
			+ right, layoutParams.bottomMargin + bottom);
	}

	/**
	 * Tint a {@link Drawable} with ColorFilter
	 * 
	 * @param context
	 *            The {@link Context}
	 * @param drawable
	 *            {@link Drawable} in which will color filter will be set
	 * @param color
	 *            color resource to set to the drawable color
	 */
	public static void tintDrawableWithResourceColor(Context context, Drawable drawable, int color) {
		int mColor = context.getResources().getColor(color);
		tintDrawableWithColor(drawable, mColor);
	}

	/**
	 * @param drawable
	 *            {@link Drawable} in which will color filter will be set
	 * @param color
	 *            color to apply to the drawable, ignored if 0
	 */
	public static void tintDrawableWithColor(Drawable drawable, int color) {
		// A color of 0 is treated as "no tint" and leaves the drawable unchanged, so fully
		// transparent black can never be applied. MULTIPLY darkens the drawable's existing pixels
		// by the color rather than replacing them.
		if (color != 0) {
			drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		}
	}

	/**
	 * Set text on TextView and hide it if text is empty or null
	 * 
	 * @param textView
	 * @param text
	 */
	public static void setTvText(TextView textView, String text) {
		if (TextUtils.isEmpty(text)) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			textView.setText(text);
		}
	}

	/**
	 * Set text on TextView by providing a res id and hides it if the String
	 * representing the resource is empty or null
	 * 
	 * @param textView
	 * @param textRes
	 * @param context
	 */
	public static void setTvTextRes(TextView textView, int textRes, Context context) {
		// With a null context nothing happens and the view keeps its current visibility.
		if (context != null) {
			String text = context.getString(textRes);
			if (TextUtils.isEmpty(text)) {
				textView.setVisibility(View.GONE);
			} else {
				textView.setVisibility(View.VISIBLE);
				textView.setText(text);
			}
		}

	}

	/**
	 * 
	 * @param imageview
	 *            {@link ImageView} to animate
	 * @param fromAlpha
	 * @param toAlpha
	 * @param duration
	 */
	public static void addFadinAnim(ImageView imageview, float fromAlpha, float toAlpha, long duration) {
		AlphaAnimation animAlpha = new AlphaAnimation(fromAlpha, toAlpha);
		animAlpha.setDuration(duration);
		// fillAfter keeps the final alpha after the animation ends instead of snapping back.
		animAlpha.setFillAfter(true);
		imageview.startAnimation(animAlpha);
	}

	/**
	 * 
	 * @param colorText
	 *            color in hexa, with or without #
	 * @return the parsed color, black if it can't be parsed
	 */
	public static int parseHexaColor(final @Nullable String colorText) {
		// Passing Color.BLACK as the default keeps the unboxed int result non-null.
		return parseHexaColor(colorText, Color.BLACK);
	}

	/**
	 * 
	 * @param colorText
	 *            color in hexa, with or without #
	 * @param defaultColor
	 *            default color
	 * @return the parsed color, or the default color if it can't be parsed
	 */
	public static @Nullable
	Integer parseHexaColor(final @Nullable String colorText, final @Nullable Integer defaultColor) {
		Integer color = defaultColor;
		// Strings of five characters or fewer are never parsed and return the default. A missing
		// "#" is added, so "FF0000" is parsed as "#FF0000". Parse failures are logged and also
		// return the default, which may be null in this overload.
		if (!TextUtils.isEmpty(colorText) && colorText.length() > 5) {
			String mColorText = colorText;
			if (!mColorText.startsWith("#")) {
				mColorText = "#" + mColorText;
			}
			try {
				color = Color.parseColor(mColorText);
			} catch (Exception e) {
				Log.e(TAG, "parseHexaColor: " + mColorText, e);
			}
		}
		return color;
	}

	public static void applyListStyle(Activity a, ListView lv, boolean setBackgroundColor) {
		if (setBackgroundColor) {
			Reflect.setViewBackgroundDrawable(lv, Theme.DrawableBuilder.with(a).res(R.color.default_main_bg).build());
		}
		// A cache color hint of 0 (transparent) keeps the list from painting a solid color behind
		// rows while scrolling over a themed background.
		lv.setCacheColorHint(0);
		lv.setFadingEdgeLength(a.getResources().getInteger(R.integer.listFadingEdgeLength));
		lv.setFastScrollEnabled(true);
		// One pixel between rows, regardless of density.
		lv.setDividerHeight(1);
	}

	/**
	 * Display a custom crouton with info style on top
	 * 
	 * @param stringRes
	 */
	public static void displayInfoMsgOnUI(int stringRes) {
		displayMsgOnUI(stringRes, Style.INFO);
	}

	/**
	 * Display a custom crouton with info style on top
	 * 
	 * @param text
	 */
	public static void displayInfoMsgOnUI(String text) {
		displayMsgOnUI(text, Style.INFO);
	}

	/**
	 * Display a custom crouton with generic alert style on top
	 */
	public static void displayGenericAlertMsgOnUI() {
		displayMsgOnUI(R.string.generic_error_msg, Style.ALERT);
	}

	/**
	 * Display a custom crouton with alert style on top
	 * 
	 * @param stringRes
	 */
	public static void displayAlertMsgOnUI(int stringRes) {
		displayMsgOnUI(stringRes, Style.ALERT);
	}

	/**
	 * Display a custom crouton with alert style on top
	 * 
	 * @param text
	 */
	public static void displayAlertMsgOnUI(String text) {
		displayMsgOnUI(text, Style.ALERT);
	}

	/**
	 * Display a custom crouton with you ui thread
	 * More comfortable way to display a crouton msg on top of the activity, from a
	 * background thread
	 * 
	 * @param text
	 *            the Text to show
	 * @param style
	 *            The style to apply to the crouton
	 */
	public static void displayMsgOnUI(String text, Style style) {
		CroutonBuilder.with(text).withStyle(style).post();

	}

	/**
	 * Display a custom crouton with you ui thread
	 * More comfortable way to display a crouton msg on top of the activity, from a
	 * background thread
	 * 
	 * @param stringRes
	 *            the ressource id of the String to show
	 * @param style
	 *            The style to apply to the crouton
	 */
	public static void displayMsgOnUI(int stringRes, Style style) {
		CroutonBuilder.with(stringRes).withStyle(style).post();
	}

	/**
	 * Display a custom crouton with alert style from activity UI thread
	 * 
	 * @param stringRes
	 */
	public static void showCroutonAlert(int stringRes) {
		CroutonBuilder.with(stringRes).asAlert().withoutRunOnUiThread().post();

	}

	/**
	 * Display a custom crouton with alert style from activity UI thread
	 * 
	 * @param string
	 */
	public static void showCroutonAlert(String string) {
		CroutonBuilder.with(string).asAlert().withoutRunOnUiThread().post();
	}

	/**
	 * Display a custom crouton with info style from activity UI thread
	 * 
	 * @param stringRes
	 */
	public static void showCroutonInfo(int stringRes) {
		CroutonBuilder.with(stringRes).asInfo().withoutRunOnUiThread().post();
	}

	/**
	 * Display a custom crouton with info style from activity UI thread
	 * 
	 * @param string
	 */
	public static void showCroutonInfo(String string) {
		CroutonBuilder.with(string).asInfo().withoutRunOnUiThread().post();
	}

	/**
	 * Run code on ui thread
	 * 
	 * @param a
	 * @param runnable
	 * @deprecated use {@link Util#runOnUiThread(Activity, Runnable)} instead
	 */
	@Deprecated
	public static void runOnUiThread(Activity a, Runnable runnable) {
		Util.runOnUiThread(a, runnable);
	}

	/**
	 * Helper to handle the difference between core and gears Default placeholder
	 * {@link Drawable}
	 * 
	 * @param context
	 * @param type
	 *            the {@link PLACEHOLDER_TYPE} specializing the placeholder type to
	 *            fetch
	 * @return the placeholder drawable or null if none is found
	 */
	public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE type) {
		return getPlaceholderDrawable(context, type, "");
	}

	/**
	 * Helper to handle the difference between core and gears Default placeholder
	 * {@link Drawable}
	 * 
	 * @param context
	 * @param type
	 *            the {@link PLACEHOLDER_TYPE} specializing the placeholder type to
	 *            fetch
	 * @param themePrefix
	 *            The theme prefix to use
	 * @return the placeholder drawable or null if none is found
	 */
	public static Drawable getPlaceholderDrawable(Context context, PLACEHOLDER_TYPE type, String themePrefix) {
		Drawable placeholder;
		switch (type) {
			// Speaker and exhibitor placeholders are looked up by their own name first, with the
			// index placeholder as the resource.
			case SPEAKER:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.name("placeholder_generic_speaker").res(R.drawable.placeholder_generic_index).build();
				break;
			case EXHIBITOR:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.name("placeholder_generic_exhibitor").res(R.drawable.placeholder_generic_index).build();
				break;
			// Attendees and leads share the same placeholder.
			case ATTENDEE:
			case LEAD:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.res(R.drawable.placeholder_generic_attendee).build();
				break;
			case EVENT:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.res(R.drawable.placeholder_generic_event).build();
				break;
			case INDEX:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.res(R.drawable.placeholder_generic_index).build();
				break;
			case VENUE:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.res(R.drawable.placeholder_generic_venue).build();
				break;
			// DETAILS_EVENT, and any other type not listed, gets the generic placeholder.
			case GENERIC:
			default:
				placeholder = Theme.DrawableBuilder.with(context).prefix(themePrefix)
					.res(R.drawable.placeholder_generic).build();
				break;
		}
		return placeholder;

	}

	/**
	 * the type of the placeholder drawable to fetch
	 */
	public enum PLACEHOLDER_TYPE {
		GENERIC, EVENT, INDEX, VENUE, ATTENDEE, SPEAKER, EXHIBITOR, LEAD, DETAILS_EVENT
	};

	/**
	 * Helper to show a {@link Crouton}
	 */
	public static class CroutonBuilder {
		/**
		 * The configuration builder
		 */
		private Configuration.Builder mConfigurationBuilder;

		/**
		 * The {@link Crouton#Crouton(Activity, int)} viewgroup
		 */
		private ViewGroup mViewGroup;

		/**
		 * The resource ID
		 */
		private int mTextResId;

		/**
		 * The crouton text
		 */
		private String mTextString;

		/**
		 * Croutons attach to the activity's crouton_place container unless another id or ViewGroup
		 * is given.
		 */
		private Integer mViewGroupId = R.id.crouton_place;

		/**
		 * The {@link Crouton#Crouton(Activity, Style)} {@link Style}
		 */
		protected Style mStyle;
		/**
		 * The {@link Crouton#Crouton(Activity, Style)} {@link Style.Builder}
		 */
		protected Style.Builder mStyleBuilder;

		/**
		 * Whether the crouton stays until it is dismissed
		 */
		private boolean mAsInfinite;
		private boolean mRunOnUiThread = true;

		private View mCustomView;
		private Integer mBackgroundColor;
		private Integer mTitleTextColor;
		private Integer mMessageTextColor;
		private String mTitle;
		private String mIconUrl;
		private Drawable mIconDrawable;
		
		private List<InteractiveNotifAction> mInteractiveActions;
		private Integer mInteractiveBtnTextColor;
		private View.OnClickListener mOnClickListener;

		public static CroutonBuilder with(final int textResId) {
			return new CroutonBuilder(textResId);
		}

		public static CroutonBuilder with(final String textString) {
			return new CroutonBuilder(textString);
		}

		public CroutonBuilder(final int textResId) {
			mTextResId = textResId;
		}

		public CroutonBuilder(final String textString) {
			mTextString = textString;
		}

		public CroutonBuilder withStyle(final Style style) {
			mStyle = style;
			return this;
		}

		public CroutonBuilder withViewGroupId(final Integer viewGroupId) {
			mViewGroupId = viewGroupId;
			return this;
		}

		public CroutonBuilder withViewGroup(final ViewGroup viewGroup) {
			mViewGroup = viewGroup;
			return this;
		}

		public CroutonBuilder asInfo() {
			return withStyle(Style.INFO);
		}

		public CroutonBuilder asAlert() {
			return withStyle(Style.ALERT);
		}

		public CroutonBuilder asConfirm() {
			return withStyle(Style.CONFIRM);
		}

		public CroutonBuilder withoutRunOnUiThread() {
			this.mRunOnUiThread = false;
			return this;
		}

		public CroutonBuilder withBackgroundColor(Integer bg) {
			this.mBackgroundColor = bg;
			return this;
		}

		public CroutonBuilder withTitleTextColor(Integer titleTextColor) {
			this.mTitleTextColor = titleTextColor;
			return this;
		}

		public CroutonBuilder withMessageTextColor(Integer messageTextColor) {
			this.mMessageTextColor = messageTextColor;
			return this;
		}

		public CroutonBuilder withTitle(String title) {
			this.mTitle = title;
			return this;
		}

		public CroutonBuilder withIconUrl(String iconUrl) {
			this.mIconUrl = iconUrl;
			return this;
		}

		public CroutonBuilder withIconDrawable(Drawable iconDrawable) {
			this.mIconDrawable = iconDrawable;
			return this;
		}


		public CroutonBuilder withInteractiveActions(List<InteractiveNotifAction> mInteractiveActions) {
			this.mInteractiveActions = mInteractiveActions;
			return this;
		}


		public CroutonBuilder withInteractiveBtnTextColor(Integer mInteractiveBtnTextColor) {
			this.mInteractiveBtnTextColor = mInteractiveBtnTextColor;
			return this;
		}

		public CroutonBuilder asInfinite() {
			if (mConfigurationBuilder == null) {
				mConfigurationBuilder = new Configuration.Builder();
			}
			//Setup the configuration to infinite
			mConfigurationBuilder.setDuration(-1);

			//Inflate same view for each infinite crouton shown
			mCustomView = View.inflate(Controller.getContext(), R.layout.infinite_crouton, null);

			mAsInfinite = true;
			return this;
		}
		
		public CroutonBuilder withOnClickListener(View.OnClickListener onClickListener) {
			mOnClickListener = onClickListener;
			return this;
		}

		/**
		 * Send a message to post a crouton to be displayed
		 */
		public void post() {
			// The builder itself is the event posted on the bus. Whatever receives it is expected
			// to call show with the current activity.
			BusProvider.post(this);
		}

		/**
		 * Show a crouton message on top of the activity
		 * 
		 * @param activity
		 *            The activity to show the crouton on top of
		 */
		public void show(final Activity activity) {
			// Defaults to true, so callers on a background thread can show croutons.
			// withoutRunOnUiThread is for callers already on the UI thread and shows immediately.
			if (mRunOnUiThread) {
				Util.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						doShow(activity);
					}
				});
			} else {
				doShow(activity);
			}
		}

		private void doShow(final Activity activity) {

			// Get visible dialog fragment if there is one
			DialogFragment dialogFragment = (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_WITH_CROUTON);
			if (dialogFragment != null) {
				// Find dialog fragment view and the crouton place in it
				Dialog dialog = dialogFragment.getDialog();
				if (dialog != null) {
					final ViewGroup dialogCroutonPlace = (ViewGroup) dialog.findViewById(R.id.dialog_crouton_place);
					// If crouton place was found then show the crouton there
					if (dialogCroutonPlace != null) {
						mViewGroup = dialogCroutonPlace;
					}
				}
			}

			// Clears any croutons already shown or queued, so only the newest message is visible.
			Crouton.cancelAllCroutons();

			// In case we did not define the viewgroup id, we attach to crouton place
			if (mViewGroupId == null) {
				mViewGroupId = R.id.crouton_place;
			}

			// Custom view for infinite croutons
			if (mAsInfinite) {
				// The custom view is filled in just before showing, so every with... call made
				// after asInfinite still takes effect.
				initInfiniteCustomView();
			}

			Crouton crouton;
			if (mCustomView != null) {

				mCustomView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// A caller's click listener replaces the default tap behaviour. Without
						// one, tapping anywhere on the crouton dismisses it.
						if (mOnClickListener != null) {
							mOnClickListener.onClick(view);
						} else {
							Crouton.cancelAllCroutons();
						}
					}
				});
				
				// Try to create the Crouton with its ViewGroup or its IdRes
				if (mViewGroup != null) {
					// The custom view is used as the whole crouton, so the style set on this
					// builder does not apply here.
					crouton = Crouton.make(activity, mCustomView, mViewGroup);
				} else {
					crouton = Crouton.make(activity, mCustomView, mViewGroupId);
				}
			} else {
				// Build the style if a style builder was given
				if (mStyleBuilder != null) {
					mStyle = mStyleBuilder.build();
				}

				// Try to create the Crouton with its ViewGroup or its IdRes
				if (mViewGroup != null) {
					// A non-null text string wins over the resource id. The resource id is 0 when
					// the String constructor was used.
					if (mTextString != null) {
						crouton = Crouton.makeText(activity, mTextString, mStyle, mViewGroup);
					} else {
						crouton = Crouton.makeText(activity, mTextResId, mStyle, mViewGroup);
					}
				} else if (mTextString != null) {
					crouton = Crouton.makeText(activity, mTextString, mStyle, mViewGroupId);
				} else {
					crouton = Crouton.makeText(activity, mTextResId, mStyle, mViewGroupId);
				}
			}

			// Apply the configuration if one was built
			if (mConfigurationBuilder != null) {
				crouton.setConfiguration(mConfigurationBuilder.build());
			}

			// Try to show the Crouton
			crouton.show();
		}

		/**
		 * Initialize the infinite crouton custom view with field params
		 */
		private void initInfiniteCustomView() {

			// Set icon image
			ImageView iconIV = (ImageView) mCustomView.findViewById(R.id.infinite_crouton_icon);
			// The icon is shown if either a drawable or a non-empty URL is set. The drawable then
			// serves as the placeholder while the URL loads.
			if (mIconDrawable != null || !TextUtils.isEmpty(mIconUrl)) {
				ImageUtil.PopulateImageView.with(iconIV, mIconUrl).placeholder(mIconDrawable).run();
			} else {
				// hide since null or empty
				iconIV.setVisibility(View.GONE);
			}

			// Set title
			TextView titleTV = (TextView) mCustomView.findViewById(R.id.infinite_crouton_title);
			// Only a null title hides the title view. An empty title keeps an empty, visible line.
			if (mTitle != null) {
				titleTV.setText(mTitle);
			} else {
				titleTV.setVisibility(View.GONE);
			}
			if (mTitleTextColor != null) {
				titleTV.setTextColor(mTitleTextColor);
			}

			// Set message
			TextView messageTV = (TextView) mCustomView.findViewById(R.id.infinite_crouton_message);
			if (mTextString != null) {
				messageTV.setText(mTextString);
			} else {
				messageTV.setText(mTextResId);
			}
			if (mMessageTextColor != null) {
				messageTV.setTextColor(mMessageTextColor);
			}

			// Expand the touch area of the closeBtn
			ImageButton closeBtn = (ImageButton) mCustomView.findViewById(R.id.infinite_crouton_close);
			// Enlarges the tap area of the small close button beyond its drawn bounds.
			Util.touchDelegate(closeBtn, 40);

			// Set close button action to cancel all croutons
			closeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Crouton.cancelAllCroutons();
				}
			});

			// Tint close button with title text color
			if (mTitleTextColor != null) {
				Drawable icCloseBtn = closeBtn.getBackground();
				tintDrawableWithColor(icCloseBtn, mTitleTextColor);
			}

			// Background color
			if (mBackgroundColor != null) {
				mCustomView.setBackgroundColor(mBackgroundColor);
			}

			// Interactive Actions
			if (mInteractiveActions != null && !mInteractiveActions.isEmpty()) {
				LinearLayout btnsContainer = (LinearLayout) mCustomView.findViewById(R.id.infinite_crouton_buttons_container);
				btnsContainer.setVisibility(View.VISIBLE);
				for (InteractiveNotifAction interactiveAction : mInteractiveActions) {
					// Inflating against the container, without attaching, resolves the button's
					// XML attributes for that parent. The WRAP_CONTENT params passed to addView
					// then decide its size.
					TextView interactiveButton = (TextView) LayoutInflater.from(Controller.getContext())
							.inflate(R.layout.infinite_crouton_interactive_btn, btnsContainer, false);
					
					interactiveButton.setText(interactiveAction.getTitle());
					if (mInteractiveBtnTextColor != null) {
						interactiveButton.setTextColor(mInteractiveBtnTextColor);
					}
					interactiveButton.setOnClickListener(interactiveAction.getOnClickListener());
					btnsContainer.addView(interactiveButton, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		}

	}

	/**
	 * Helper that builds and/or gets a section header view
	 * 
	 * @param context
	 *            the {@link Context} to inflate the view from
	 * @param title
	 *            The title to display
	 */
	public static class MakeSectionHeaderItem {

		private Context mContext;
		private String mTitle;
		private int mSidePadding;
		/**
		 * Empty prefix and suffix select the unprefixed theme values.
		 */
		private String mThemePrefix = "";
		private String mThemeSuffix = "";

		private MakeSectionHeaderItem(final Context context, String title) {
			mContext = context;
			mTitle = title;
		}

		public static MakeSectionHeaderItem with(Context context, String title) {
			return new MakeSectionHeaderItem(context, title);
		}

		public static MakeSectionHeaderItem with(Context context, int titleRes) {
			return new MakeSectionHeaderItem(context, context.getString(titleRes));
		}

		public MakeSectionHeaderItem sidePadding(int sidePadding) {
			mSidePadding = sidePadding;
			return this;
		}

		public MakeSectionHeaderItem prefix(String themePrefix) {
			mThemePrefix = themePrefix;
			return this;
		}

		public MakeSectionHeaderItem suffix(String themeSuffix) {
			mThemeSuffix = themeSuffix;
			return this;
		}

		public View getView() {
			return makeSectionHeaderItem(mContext, mTitle, mSidePadding, mThemePrefix, mThemeSuffix);
		}

		public HeaderView getHeader() {
			return new HeaderView(mContext, mTitle, mSidePadding, mThemePrefix, mThemeSuffix);
		}

	}

	/**
	 * Helper that builds and/or gets a row view
	 * 
	 * @param context
	 *            the {@link Context} to inflate the view from
	 * @param title
	 *            The title to display
	 */
	public static class MakeRowItem {

		private Context mContext;
		private int mSerial;
		private String mTitle;
		private String mSubTitle;
		private String mThumbnailUrl;
		private View.OnClickListener mOnClickListener;
		private int mLayoutRes;
		private Drawable mThumbnailDefaultDrawable;
		/**
		 * Rows show their divider unless setShowDivider(false) is called.
		 */
		private boolean mShowDivider = true;

		private MakeRowItem(final Context context, final String title) {
			mContext = context;
			mTitle = title;
		}

		public static MakeRowItem with(Context context, String title) {
			return new MakeRowItem(context, title);
		}

		public static MakeRowItem with(Context context, int titleRes) {
			return new MakeRowItem(context, context.getString(titleRes));
		}

		public MakeRowItem setSubtitle(String subtitle) {
			mSubTitle = subtitle;
			return this;
		}

		public MakeRowItem setThumbnailUrl(String thumbnailUrl) {
			mThumbnailUrl = thumbnailUrl;
			return this;
		}

		public MakeRowItem setOnClickListener(View.OnClickListener onClickListener) {
			mOnClickListener = onClickListener;
			return this;
		}

		public MakeRowItem setThumbnailDefault(Drawable thumbnailDefaultDrawable) {
			mThumbnailDefaultDrawable = thumbnailDefaultDrawable;
			return this;
		}

		public MakeRowItem setThumbnailDefault(int thumbnailDefaultRes) {
			// With a null context the resource is ignored and any earlier default drawable is
			// kept.
			if (mContext != null) {
				mThumbnailDefaultDrawable = mContext.getResources().getDrawable(thumbnailDefaultRes);
			}
			return this;
		}

		public MakeRowItem setSerial(int serial) {
			mSerial = serial;
			return this;
		}

		public MakeRowItem setLayout(int layoutRes) {
			mLayoutRes = layoutRes;
			return this;
		}

		public MakeRowItem setShowDivider(boolean showDivider) {
			mShowDivider = showDivider;
			return this;
		}

		public View getView() {
			View v;
			// A null or empty subtitle selects the one-line row. Any other subtitle selects the
			// two-line row.
			if (TextUtils.isEmpty(mSubTitle)) {
				// A layout of 0 means none was set. The default is written back into the builder,
				// so later getView calls reuse it even if the subtitle changes.
				if (mLayoutRes == 0) {
					mLayoutRes = R.layout.row_1line;
				}
				v = makeRow1LineItem(mContext, mThumbnailUrl, mThumbnailDefaultDrawable, mTitle, mSerial,
						mOnClickListener, mLayoutRes, mShowDivider);
			} else {
				if (mLayoutRes == 0) {
					mLayoutRes = R.layout.row_2lines;
				}
				v = makeRow2LineItem(mContext, mThumbnailUrl, mThumbnailDefaultDrawable, mTitle, mSubTitle, mSerial,
						mOnClickListener, mLayoutRes, mShowDivider);
			}
			return v;
		}
	}

	/**
	 * Slide Down View
	 * 
	 * @param v
	 */
	public static void expand(final View v) {
		// Measures the view before it is shown so the final height of the slide is known. The
		// height is then forced to 0 and the view made VISIBLE, in that order, so it does not
		// appear at full size for a frame before the animation starts.
		v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Each frame sets the height to the matching share of the measured height, e.g.
				// 300 px at interpolatedTime 0.5 gives 150 px. The last frame (time 1) switches to
				// WRAP_CONTENT instead of the fixed number, so the view can still resize later
				// when its content changes.
				v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the animation framework that layout bounds change on every frame, so the
				// parent is laid out again while the height grows.
				return true;
			}
		};

		// 1dp/ms
		a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}
}
