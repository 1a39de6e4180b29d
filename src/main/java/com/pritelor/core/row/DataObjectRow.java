/*
 * Shows one DataObject in a list row: its favorite state, start date and time, title and subtitle,
 * and it also takes part in checked-item selection. After inflation it looks up its child views,
 * any of which may be missing, and setObj stores the object and refreshes whichever children
 * exist. The shared favorite click listener walks up from the tapped button to its row, enqueues a
 * favorite update for that row's object and redraws the row once authenticated. The Factory reuses
 * a recycled row or inflates a new one, then binds the adapter's item at that position.
 */
package com.pritelor.core.row;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.pritelor.core.AppError;
import com.pritelor.core.auth.ActionFavoriteUpdate;
import com.pritelor.core.auth.AuthAction;
import com.pritelor.core.model.DataObject;
import com.pritelor.core.util.ViewUtil;
import com.pritelor.core.view.ThemedTextView;
import com.selbero.azimov.R;

public class DataObjectRow extends LinearLayout implements Checkable {
	
	/**
	 * Merged into the drawable state in onCreateDrawableState, so background selectors can style
	 * checked rows.
	 */
	private boolean mChecked;
	
	@Nullable
	private ImageButton mFavoriteButton;
	@Nullable
	private ThemedTextView mDate;
	@Nullable
	private ThemedTextView mName;
	@Nullable
	private ThemedTextView mSubtitle;
	
	@Nullable
	private DataObject mObj;
	
	public DataObjectRow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {

		//get individual elements
		
		mFavoriteButton = (ImageButton) ViewUtil.checkedViewById(this, R.id.favorite, ImageButton.class);
		// The listener is static and holds no row; it finds the row from the clicked view, so one
		// instance serves every row.
		if (mFavoriteButton != null) {
			mFavoriteButton.setOnClickListener(sFavoriteClickListener);
		}
		
		mDate = (ThemedTextView) ViewUtil.checkedViewById(this, R.id.date, ThemedTextView.class);
		mName = (ThemedTextView) ViewUtil.checkedViewById(this, R.id.name, ThemedTextView.class);
		mSubtitle = (ThemedTextView) ViewUtil.checkedViewById(this, R.id.subtitle, ThemedTextView.class);
	}

	@Override
	public void setChecked(boolean checked) {
		// Redraws only when the state really changes.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}
	
	@Override
	public boolean isChecked() {
		return mChecked;
	}
	
	@Override
	public void toggle() {
		mChecked = !mChecked;
		refreshDrawableState();
	}
	
	private static final int[] CHECKED_STATE_SET = {
		android.R.attr.state_checked
	};
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// Asks for one extra slot so that mergeDrawableStates has room to append state_checked.
		int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
	
	//****************
    //* Data
    //****************

	public void setObj(@Nullable DataObject obj) {
		mObj = obj;
		update();
	}
	 
	
	private void update() {
		if (mFavoriteButton != null) {
			// With a null object the button shows the unfavorited image and every text field is
			// cleared to null.
			mFavoriteButton.setImageResource((mObj != null && mObj.isFavorite())? R.drawable.btn_favorite_1 : R.drawable.btn_favorite_0);
		}
		
		if (mDate != null) {
			mDate.setText((mObj == null)? null : mObj.getStartTimeAndDateDisplay());
		}
		
		if (mName != null) {
			mName.setText((mObj == null)? null : mObj.getCellTitle());
		}
		
		if (mSubtitle != null) {
			mSubtitle.setText((mObj == null)? null : mObj.getCellSubtitle());
		}
	}
	
	//****************
    //* Clicking
    //****************

	private static OnClickListener sFavoriteClickListener = new OnClickListener() {
		@Override
		public void onClick(final @NonNull View v) {
			// If the button is not inside a DataObjectRow, row is null and the click does nothing.
			final DataObjectRow row = (DataObjectRow) ViewUtil.getParentWithClass(v, DataObjectRow.class);
			final DataObject obj = (row == null) ? null : row.mObj;
			if (obj != null) {
				AuthAction action = new ActionFavoriteUpdate(ViewUtil.getActivity(v), obj, true, new AuthAction.IListener() {
					@Override
					public void complete(@NonNull AuthAction action, boolean authenticated, @Nullable AppError error) {
						// Only an authenticated result redraws the row; unauthenticated with no
						// error changes nothing.
						if (authenticated) {
							row.update();
						}
						else if (error != null) {
							AppError.showError(error);
						}
					}
				});
				
				action.enqueue();
			}
		}
	};

	//****************
    //* Factory
    //****************
	
	/**
	 * Row factory that inflates the given layout and binds the adapter's DataObject to it.
	 */
	public static class Factory implements IRowFactory {

		private final LayoutInflater mLayoutInflater;
		private final int mResId;
		
		public Factory(Context context, @LayoutRes int resId) {
			mLayoutInflater = LayoutInflater.from(context);
			mResId = resId;
		}
		
		@Override
		public View getRow(BaseAdapter adapter, int pos, View row, ViewGroup parent) {
			if (row == null) {
				row = mLayoutInflater.inflate(mResId, parent, false);
			}
			
			// The layout's root must be a DataObjectRow and the adapter's items must be
			// DataObjects, or these casts throw ClassCastException.
			DataObjectRow objRow = (DataObjectRow)row;
			objRow.setObj((DataObject)adapter.getItem(pos));
			
			return row;
		}
		
	}
}
