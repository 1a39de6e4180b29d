package com.selbero.azimov.model;

import java.util.Locale;

/**
 * Styles of the details sections (the "style" column of details_display). A style's name is its
 * constant in lower case, e.g. SESSION_LIVE_POLLS is "session_live_polls".
 */
public class DetailsDisplay {

    public interface IStyle {
        String getName();
    }

    public enum EStyle implements IStyle {
        HEADER,
        HEADER_CENTERED_TITLE,
        HEADER_LONGBREATHED_TITLE_AND_CATEGORY,
        ADD_FAVORITE,
        ADD_REMINDER,
        ADD_TAG,
        SCHEDULE,
        NOTES,
        PARENT_OBJS,
        VENUE_MAP,
        PARTICIPANTS,
        SESSION_LIVE_STREAM,
        SESSION_LIVE_RADAR,
        SESSION_LIVE_POLLS,
        SESSION_LIVE_TWITTER,
        ACTION_ADDRESS,
        ACTION_TICKETS,
        ACTION_LAUNCH_EXTERNAL,
        SHARE,
        SHARE_MY_SCHEDULE,
        CATEGORIES,
        SUBEVENTS,
        SUBVENUES,
        SUBINDEX_COMBINED,
        SUBINDEX_BY_GROUP,
        TAGS,
        SPONSORS,
        FRIEND_COMMON_FAVORITES,
        FRIEND_SCHEDULE,
        RELATED,
        FEEDBACK,
        /**
         * Any name that is not a known style.
         */
        INVALID;

        @Override
        public String getName() {
            return name().toLowerCase(Locale.US);
        }

        @Override
        public String toString() {
            return getName();
        }
    }

    public static class DisplayStyle {

        private final IStyle mStyle;

        private DisplayStyle(IStyle style) {
            mStyle = style;
        }

        /**
         * @param name a style name such as "header"; null or unknown names give EStyle.INVALID
         */
        public static DisplayStyle with(String name) {
            IStyle style = EStyle.INVALID;
            if (name != null) {
                try {
                    style = EStyle.valueOf(name.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    // unknown style
                }
            }
            return new DisplayStyle(style);
        }

        public IStyle getStyle() {
            return mStyle;
        }
    }
}
