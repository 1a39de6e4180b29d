/*
 * Collects the text, picture and optional button for an empty-state screen through chained
 * setters, then inflates the empty_message layout, fills it and inserts it into an EmptyView. The
 * setters only store values; nothing reaches a view until build or buildView runs, so all of them
 * must be called first. The constructor makes a default EmptyView from the Controller context
 * unless withEmptyView replaces it. That same view is the parent passed to the inflater.
 */
package com.selbero.azimov.builders;

import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.azimov.view.emptyview.EmptyView;

public class EmptyViewBuilder {

    private EmptyView emptyView;

    private FragmentActivity mActivity;
    private View.OnClickListener mOnClickListener;
    private String mButtonText;
    private boolean mHasButton;

    private String title = "";
    private String subtitle = "";
    private Drawable picture;

    public EmptyViewBuilder() {
        emptyView = new EmptyView(Controller.getContext());
    }

    /**
     * Must be called before build, which adds the inflated content to whichever view is held at
     * that point.
     */
    public EmptyViewBuilder withEmptyView(EmptyView emptyView) {
        this.emptyView = emptyView;
        return this;
    }

    public EmptyViewBuilder title(String title) {
        this.title = title;
        return this;
    }

    /**
     * A non-positive id is ignored and leaves the previous title in place, so a caller can pass 0
     * to mean no title.
     */
    public EmptyViewBuilder title(int titleId) {
        if (titleId > 0) {
            this.title = Controller.getContext().getString(titleId);
        }
        return this;
    }

    public EmptyViewBuilder subtitle(int subtitleId) {
        if (subtitleId > 0) {
            this.subtitle = Controller.getContext().getString(subtitleId);
        }
        return this;
    }

    public EmptyViewBuilder subtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public EmptyViewBuilder picture(Drawable drawable) {
        this.picture = drawable;
        return this;
    }

    /**
     * Replaces any earlier button setup. The listener reads mActivity at click time, so a later
     * call with another activity changes what a click opens.
     */
    public EmptyViewBuilder loginEnabled(FragmentActivity activity) {
        mHasButton = true;
        mActivity = activity;
        mButtonText = Controller.getContext().getString(R.string.login);
        mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttendeeApi.getInstance().login(mActivity, null);
            }
        };
        return this;
    }
    /**
     * Overrides loginEnabled if called after it, since both write the same three fields; unlike
     * title and subtitle, the id is not checked for being positive.
     */
    public EmptyViewBuilder withButton(View.OnClickListener listener, int textId) {
        mOnClickListener = listener;
        mButtonText = Controller.getContext().getString(textId);
        mHasButton = true;
        return this;
    }

    public EmptyView build() {
        // The content is inserted at index 0, so it sits before any children the EmptyView already
        // has.
        emptyView.addView(0, buildView());
        return emptyView;
    }

    public View buildView() {
        LayoutInflater inflater =
                LayoutInflater.from(Controller.getContext());
        // Passing emptyView with attachToRoot false gives the layout its parent's layout params
        // without adding it; build does the adding.
        View view = inflater.inflate(R.layout.empty_message, emptyView, false);
        View emptyMessageView = view.findViewById(R.id.empty_message);
        // The message container starts hidden whatever the builder holds, so the text, picture and
        // button filled in below stay invisible until something shows it.
        emptyMessageView.setVisibility(View.GONE);

        TextView emptyTitleTV = (TextView) emptyMessageView.findViewById(R.id.empty_title);
        ViewUtil.setTvText(emptyTitleTV, title);

        TextView emptySubtitleTV = (TextView) emptyMessageView.findViewById(R.id.empty_subtitle);
        ViewUtil.setTvText(emptySubtitleTV, subtitle);

        ImageView emptyPictureIV = (ImageView) emptyMessageView.findViewById(R.id.empty_picture);

        if (picture != null) {
            emptyPictureIV.setImageDrawable(picture);
        } else {
            // If no picture available
            emptyPictureIV.setVisibility(View.GONE);
        }

        Button bnUtil = (Button) emptyMessageView.findViewById(R.id.bn_utility);
        // The button is shown only after loginEnabled or withButton has been called; otherwise it
        // is hidden.
        if (mHasButton) {
            bnUtil.setVisibility(View.VISIBLE);
            bnUtil.setOnClickListener(mOnClickListener);
            bnUtil.setText(mButtonText);
        } else {
            bnUtil.setVisibility(View.GONE);
        }
        return view;
    }
}
