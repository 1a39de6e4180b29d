/*
 * Turns one row of section metadata into a concrete details-page section for a single data object.
 * getDetailsSectionFrom stores the row cursor in shared state, then checkIfSectionVisible filters
 * it by access restriction and per-style rules. createSection then picks either a data-extension
 * section or a style-specific one. Every section built receives the row cursor, the view and the
 * data object, and non-null results are given the loader callback. Protected hooks such as
 * getSectionFrom, getHeaderSection, getMapSection and notRestricted let subclasses swap in other
 * sections or checks.
 */
package com.selbero.azimov.factories;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.selbero.azimov.Controller;
import com.selbero.azimov.interfaces.DetailsSection;
import com.selbero.azimov.interfaces.DetailsView;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.DetailsDisplay.DisplayStyle;
import com.selbero.azimov.model.DetailsDisplay.EStyle;
import com.selbero.azimov.model.DetailsDisplay.IStyle;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.pojo.sections.ActionLaunchSection;
import com.selbero.azimov.pojo.sections.AddTagsSection;
import com.selbero.azimov.pojo.sections.AddressSection;
import com.selbero.azimov.pojo.sections.CategoriesSection;
import com.selbero.azimov.pojo.sections.CommonFavoritesSection;
import com.selbero.azimov.pojo.sections.DataExtensionSection;
import com.selbero.azimov.pojo.sections.DeepMapSection;
import com.selbero.azimov.pojo.sections.FavoriteSection;
import com.selbero.azimov.pojo.sections.FriendScheduleSection;
import com.selbero.azimov.pojo.sections.HeaderSectionImpl;
import com.selbero.azimov.pojo.sections.InvalidSection;
import com.selbero.azimov.pojo.sections.LivePollSection;
import com.selbero.azimov.pojo.sections.LiveRadarSection;
import com.selbero.azimov.pojo.sections.LiveStreamSection;
import com.selbero.azimov.pojo.sections.LongHeaderSectionImpl;
import com.selbero.azimov.pojo.sections.MapSection;
import com.selbero.azimov.pojo.sections.NotesSection;
import com.selbero.azimov.pojo.sections.ParentObjSection;
import com.selbero.azimov.pojo.sections.ParticipantsSection;
import com.selbero.azimov.pojo.sections.RelatedSection;
import com.selbero.azimov.pojo.sections.ReminderSection;
import com.selbero.azimov.pojo.sections.ScheduleSection;
import com.selbero.azimov.pojo.sections.ShareMyScheduleSection;
import com.selbero.azimov.pojo.sections.ShareSection;
import com.selbero.azimov.pojo.sections.SponsorSection;
import com.selbero.azimov.pojo.sections.SubEventSection;
import com.selbero.azimov.pojo.sections.SubIndexByGroupSection;
import com.selbero.azimov.pojo.sections.SubIndexSection;
import com.selbero.azimov.pojo.sections.SubVenuesSection;
import com.selbero.azimov.pojo.sections.TagsSection;
import com.selbero.azimov.pojo.sections.TicketsSection;
import com.selbero.azimov.pojo.sections.TwitterSection;
import com.selbero.azimov.services.Restrictions;
import com.selbero.azimov.util.DeepMapSettings;
import com.selbero.azimov.view.FeedbackViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Populate and the return the concrete instances of the section
 * If more types of sections are required they should just return right section at getSectionFrom(style)
 * add more cases to EStyle enum and its there you go brand spanking such cool section added :)
 */
public class DetailsSectionFactory {

    /**
     * Object whose details page is being built; it is passed to every section and inspected by
     * hasDeepMap and checkIfSectionVisible.
     */
    protected final DataObject mDataObject;

    /**
     * View passed unchanged to each created section.
     */
    protected final DetailsView mView;

    /**
     * Row cursor of the section currently being built; it is replaced on each
     * getDetailsSectionFrom call and read by every helper below.
     */
    protected Cursor mSectionInfo;

    /**
     * Loader callback handed to each created section before it is returned.
     */
    private final LoaderManager.LoaderCallbacks<Cursor> mCallBack;

    /**
     * Reads only the cursor's current row, so the caller must position the cursor first; returns
     * null when the section is hidden. The base methods always build a section, so a null from
     * createSection can come only from an overriding factory method.
     */
    public DetailsSection getDetailsSectionFrom(final Cursor sectionInfo) {
        // Must be set before the visibility check and creation, since both read columns through
        // this field.
        mSectionInfo = sectionInfo;

        DetailsSection section = null;
        if (checkIfSectionVisible()) {
            section = createSection();
            if (section != null) {
                section.setLoaderCallback(mCallBack);
            }
        }
        return section;
    }

    /**
     * Sets the fixed collaborators; the row cursor is supplied later, per call to
     * getDetailsSectionFrom.
     */
    public DetailsSectionFactory(final DataObject dataObject,
            final DetailsView view,
            final LoaderManager.LoaderCallbacks<Cursor> callback) {
        mDataObject = dataObject;
        mView = view;
        mCallBack = callback;
    }


    /**
     * Data-extension detection takes precedence: a row with a data extension key or
     * url/feedback_set options becomes a DataExtensionSection regardless of its style column.
     */
    private DetailsSection createSection() {
        DetailsSection section;
        if (isDataExtensionAdapter()) {
            section = getDataExtensionSection();
        } else {
            section = getSectionFromStyle();
        }
        return section;
    }

    /**
     * @return Data extension section
     */
    protected DetailsSection getDataExtensionSection() {
        // Overridable hook that receives the same row, so the section can read its extension key
        // and options.
        return new DataExtensionSection(mSectionInfo, mView, mDataObject);
    }

    /**
     * @return concrete instance of section based on style
     */
    private DetailsSection getSectionFromStyle() {
        // Column 2 holds the style name, which DisplayStyle resolves to a style; the cast below
        // throws ClassCastException if that style is not an EStyle.
        final String styleString = mSectionInfo.getString(2);
        IStyle iStyle = DisplayStyle.with(styleString).getStyle();

        return getSectionFrom((EStyle) iStyle);
    }

    /**
     * Maps each style to its section class. Styles not listed, FEEDBACK among them, fall to
     * default and get an InvalidSection, unless the row was already routed to a data-extension
     * section.
     */
    protected DetailsSection getSectionFrom(EStyle style) {
        DetailsSection section;
        switch (style) {
            // Both header styles go through the overridable getHeaderSection.
            case HEADER:
                //noinspection fallthrough
            case HEADER_CENTERED_TITLE: {
                section = getHeaderSection();
                break;
            }
            case HEADER_LONGBREATHED_TITLE_AND_CATEGORY: {
                section = new LongHeaderSectionImpl(mSectionInfo, mView, mDataObject);
                break;
            }
            case ADD_FAVORITE: {
                section = new FavoriteSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SCHEDULE: {
                section = new ScheduleSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case NOTES: {
                section = new NotesSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case PARENT_OBJS: {
                section = new ParentObjSection(mSectionInfo, mView, mDataObject);
                break;
            }
            // A venue map may become a deep map section; see getMapSection.
            case VENUE_MAP: {
                section = getMapSection();
                break;
            }
            case PARTICIPANTS: {
                section = new ParticipantsSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SESSION_LIVE_STREAM: {
                section = new LiveStreamSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SESSION_LIVE_RADAR: {
                section = new LiveRadarSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SESSION_LIVE_POLLS: {
                section = new LivePollSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SESSION_LIVE_TWITTER: {
                section = new TwitterSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case ACTION_ADDRESS: {
                section = new AddressSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case ACTION_TICKETS: {
                section = new TicketsSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SHARE: {
                section = new ShareSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case CATEGORIES: {
                section = new CategoriesSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SUBEVENTS: {
                section = new SubEventSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SUBVENUES: {
                section = new SubVenuesSection(mSectionInfo, mView, mDataObject);
                break;
            }
            case SHARE_MY_SCHEDULE:
                section = new ShareMyScheduleSection(mSectionInfo, mView, mDataObject);
                break;
            case ADD_REMINDER:
                section = new ReminderSection(mSectionInfo, mView, mDataObject);
                break;
            case SUBINDEX_COMBINED:
                section = new SubIndexSection(mSectionInfo, mView, mDataObject);
                break;
            case SUBINDEX_BY_GROUP:
                section = new SubIndexByGroupSection(mSectionInfo, mView, mDataObject);
                break;

            case ADD_TAG:
                section = new AddTagsSection(mSectionInfo, mView, mDataObject);
                break;
            case TAGS:
                section = new TagsSection(mSectionInfo, mView, mDataObject);
                break;
            case SPONSORS:
                section = new SponsorSection(mSectionInfo, mView, mDataObject);
                break;
            case ACTION_LAUNCH_EXTERNAL:
                section = new ActionLaunchSection(mSectionInfo, mView, mDataObject);
                break;
            case FRIEND_COMMON_FAVORITES:
                section = new CommonFavoritesSection(mSectionInfo, mView, mDataObject);
                break;
            case FRIEND_SCHEDULE:
                section = new FriendScheduleSection(mSectionInfo, mView, mDataObject);
                break;
            case RELATED:
                section = new RelatedSection(mSectionInfo, mView, mDataObject);
                break;
            // InvalidSection is built without the row, view or object.
            default: {
                section = new InvalidSection();
                break;
            }
        }
        return section;
    }

    /**
     * Declared as HeaderSectionImpl so subclasses can override it with a different header while
     * keeping that type.
     */
    protected HeaderSectionImpl getHeaderSection() {
        return new HeaderSectionImpl(mSectionInfo, mView, mDataObject);
    }

    /**
     * Gets the default map section for objects except for those whose venue is in a deepmap
     *
     * @return Map section for objects with deepmap or other objects
     */
    protected DetailsSection getMapSection() {
        // A deep map needs both the global DeepMapSettings switch and a venue located in a deep
        // map region. The settings check runs first, so hasDeepMap is skipped when the feature is
        // off.
        DetailsSection section;
        if (DeepMapSettings.getInstance().isEnabled() && hasDeepMap()) {
            section = new DeepMapSection(mSectionInfo, mView, mDataObject);
        } else {
            section = new MapSection(mSectionInfo, mView, mDataObject);
        }
        return section;
    }

    /**
     * @return true if the object has venue that is part of a deepmap
     */
    protected boolean hasDeepMap() {
        // Resolves the relevant venue by object type: a venue checks itself, an event uses its
        // venueSerial, and an event_type index uses its venue field. Any other type returns false,
        // and each cast relies on isType agreeing with the object's class.
        boolean hasDeepMap = false;
        if (mDataObject.isType("venue")) {
            hasDeepMap = ((Venue) mDataObject).isRegionInDeepMap();
        } else if (mDataObject.isType("event")) {
            long venueSerial = ((Event) mDataObject).venueSerial();
            // A Venue is built from the serial only to query its region.
            Venue venue = new Venue(venueSerial);
            hasDeepMap = venue.isRegionInDeepMap();
        } else if (mDataObject.isType("event_type")) {
            long venue = ((Index) mDataObject).venue();
            hasDeepMap = new Venue(venue).isRegionInDeepMap();
        }

        return hasDeepMap;
    }

    /**
     * Parses the style options column. Null, empty or malformed JSON all yield an empty object, so
     * the has() calls in isDataExtensionAdapter return false rather than throw.
     */
    private static JSONObject getStyleOptions(final String styleOpts) {
        JSONObject obj = new JSONObject();
        if (!TextUtils.isEmpty(styleOpts)) {
            try {
                obj = new JSONObject(styleOpts);
            } catch (JSONException e) { /* Nothing */ }
        }
        return obj;
    }

    /**
     * Column 3 is the data extension key name and column 4 the style options JSON. A row counts as
     * a data extension when the key is non-empty or the options contain a url or feedback_set key,
     * e.g. options {"feedback_set": 1} with an empty key still qualify.
     */
    private boolean isDataExtensionAdapter() {
        final String dataExtKeyName = mSectionInfo.getString(3);
        final String styleOptsString = mSectionInfo.getString(4);
        final JSONObject styleOpts = getStyleOptions(styleOptsString);


        return !TextUtils.isEmpty(dataExtKeyName)
                || styleOpts.has("url")
                || styleOpts.has("feedback_set");
    }

    /**
     * Hide certain section if they are not required
     *
     * @return true if to be displayed
     */
    protected boolean checkIfSectionVisible() {
        // Column 5 holds the access restriction and is checked first, so a restricted row is
        // hidden without its style being looked at.
        final String accessRestriction = mSectionInfo.getString(5);
        boolean isVisible = notRestricted(accessRestriction);
        if (isVisible) {
            // For events, only FEEDBACK sections get an extra check; every other style stays
            // visible.
            if (mDataObject instanceof Event) {
                final String styleString = mSectionInfo.getString(2);
                IStyle iStyle = DisplayStyle.with(styleString).getStyle();
                // equals is called on the constant, so a null style simply compares false.
                if (EStyle.FEEDBACK.equals(iStyle)) {
                    final Event event = (Event) mDataObject;
                    isVisible = FeedbackViewGroup.isFeedbackVisible(event);
                }
            } else {
                // For non-event objects the style is parsed again, and this cast can throw like
                // the one in getSectionFromStyle.
                final String styleString = mSectionInfo.getString(2);
                IStyle iStyle = DisplayStyle.with(styleString).getStyle();
                EStyle eStyle = (EStyle) iStyle;
                // An ADD_REMINDER section is always hidden for non-event objects; every other
                // style remains visible.
                if (EStyle.ADD_REMINDER == eStyle) {
                    isVisible = false;
                }
            }
        }
        return isVisible;
    }

    /**
     * Delegates to the Restrictions singleton with the application context, and is overridable so
     * subclasses can change the rule.
     */
    protected boolean notRestricted(final String accessRestriction) {
        return Restrictions.getInstance().isAllowed(Controller.getContext(), accessRestriction);
    }
}
