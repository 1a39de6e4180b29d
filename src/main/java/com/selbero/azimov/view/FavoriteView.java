package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.R;
import com.selbero.azimov.Settings;
import com.selbero.azimov.enums.FavoriteStatus;
import com.selbero.azimov.factories.FavoriteFactory;
import com.selbero.azimov.interfaces.Favorite;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.FavoriteStatusChange;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

public class FavoriteView extends RelativeLayout implements Favorite.FavoriteObserver{

	/**
	 * Local constant for tag logs
	 */
	private static final String TAG = FavoriteView.class.getCanonicalName();
	
	/**
	 * Image Representing the star of the view
	 */
	private ImageView mImgIcon;
	
	/**
	 * Local class variable hold that reference to the favorite self-object
	 */
	private Favorite mFavorite;
	
	/**
	 * Variable which trigger the separator
	 */
	private boolean mShowSeparator = true;
	
	/**
	 * Separator view
	 */
	private View mSeparator;
	
	/**
	 * Holder for onclick listener
	 */
	private OnClickListener mOnClickDelegate;
	
	/**
	 * Object Constructor
	 * @param context The parent context
	 */
	public FavoriteView(Context context) {
		super(context);
		// Only this constructor forces clickability. The XML constructors take it from attributes.
		setClickable(true);
		createView();
	}

	/**
	 * Object Constructor
	 * @param context The parent context
	 * @param attrs AttrubutesSet
	 */
	public FavoriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createView();
	}

	/**
	 * Object Constructor
	 * @param context The parent context
	 * @param attrs AttrubutesSet
	 * @param defStyle Style attribute from applied theme
	 */
	public FavoriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createView();
	}
	
	/**
	 * Method which return the current status of the view
	 * @return FavoriteStatus Enum
	 */
	public FavoriteStatus getStatus(){
		// Throws NullPointerException before initFavoriteViewWith has run.
		return getFavorite().getStatus();
	}
	
	/**
	 * Private method which instantiate the view
	 */
	private void createView(){
		 LayoutInflater inflater = LayoutInflater.from(getContext());
		 View view = inflater.inflate(R.layout.view_favorite, this, true);
		 mImgIcon = (ImageView)view.findViewById(R.id.img_fav);
		 mSeparator = view.findViewById(R.id.view_separator);

		 // Skips reading Settings in the layout editor preview.
		 if (!isInEditMode()) {
			updateSeparatorWidth();
		 }
	}

	private void updateSeparatorWidth() {
		// The separator is widened to 3dp when category colours are enabled. Otherwise the layout
		// width is kept.
		if (Settings.getBoolean("CONFIG_enable_category_color_in_schedule", false)) {
			mSeparator.getLayoutParams().width = Util.dpToPixel(3);
		}
	}
	
	/**
	 * Initializes the favorite view for the given object
	 */
	public void initFavoriteViewWith(DataObject dataObject, String base, Activity activity) {
		// activity must be a FragmentActivity, or the cast throws ClassCastException.
		initFavoriteViewWith(dataObject, base, (FragmentActivity)activity, FavoriteFactory.getInstance(), true);
	}

	/**
	 * Initializes the favorite view for the given object
	 */
	public void initFavoriteViewWith(DataObject dataObject, String base, Activity activity, boolean hasSeparator) {
		initFavoriteViewWith(dataObject, base, (FragmentActivity)activity, FavoriteFactory.getInstance(), hasSeparator);
	}
	
	/**
	 * Resets the favorite view with the provided data
	 * @param dataObject The DataObject which will controlled from the FavoriteView
	 * @param base The base string which will define its origin
	 * @param activity The parent activity of the view
	 * @param factory FavoriteFactory
	 * @param separator Flag which defined if the view must have separator
	 */
	public final void initFavoriteViewWith(DataObject dataObject, String base, final FragmentActivity activity, FavoriteFactory factory, boolean separator){
		
		setTag(dataObject.serial());
		final Favorite favorite = factory.getFavorite(dataObject);
		// This only fails if getFavorite replaced this view's tag in between. serial() must be
		// non-null, or equals throws.
		if(getTag().equals(dataObject.serial())){
			mFavorite = favorite;
			getFavorite().setBaseName(base);
			getFavorite().setObserver(this);
			updateIcon();
			// A null delegate makes the view non-clickable, but a listener set by an earlier init
			// is not removed.
			mOnClickDelegate = getFavorite().getOnClick(activity, this);
			if(mOnClickDelegate != null){
				// The wrapper reads mOnClickDelegate at click time, so a re-init switches clicks
				// to the newest delegate.
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						mOnClickDelegate.onClick(v);
					}
				});
			}else{
				setClickable(false);
			}
			// false leaves the separator's current visibility untouched rather than hiding it.
			if(separator){
				showSeparator();
			}
		}
	}
	
	/**
	 * Method which update the view for the separator
	 */
	private void showSeparator(){
		// The result is stored back into mShowSeparator. Once it is false, later inits never
		// reshow the separator until showSeparator(true) is called.
		showSeparator(getFavorite().hasSeparator() && mShowSeparator);
	}
	
	/**
	 * Public method which control the visibility of the separator 
	 */
	public void showSeparator(boolean show){
		mShowSeparator = show;
		mSeparator.setVisibility(ViewUtil.getVisibility(show));
	}

	/**
	 * Public method which set the color of the separator 
	 */
	public void setSeparatorColor(int color) {
		mSeparator.setBackgroundColor(color);
	}

	/**
	 * Protected method which update the view icon 
	 */
	protected void updateIcon(){
		Drawable image = getFavorite().getIcon();
		mImgIcon.setImageDrawable(image);
	}

	/**
	 * Bus events arrive only while attached. They are ignored before any init, while mFavorite is
	 * still null.
	 */
	@Subscribe
	public void onFavoriteChange(FavoriteStatusChange change) {
		if (getFavorite() != null) {
			getFavorite().onFavouriteStatusChanged(change, this);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registered on attach and unregistered on detach, so each registration is paired.
		BusProvider.getInstance().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		BusProvider.unregister(this);
		super.onDetachedFromWindow();
	}

	/**
	 * Public delegate method from the favorite controlled object
	 */
	public void onFavoriteStatusChanged(){
		updateIcon();
	}
	
	private Favorite getFavorite() {
		return mFavorite;
	}
}
