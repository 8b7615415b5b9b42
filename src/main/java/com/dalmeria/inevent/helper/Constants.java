/*
 * App-wide settings for this build: feature flags, package and database names, request and result
 * codes exchanged between screens, message-origin and enrollment-status values, and numeric
 * limits.
 */
package com.dalmeria.inevent.helper;

import com.dalmeria.inevent.R;

public class Constants {
    public static final boolean HAS_SPLASH_IMAGE = true;

    public static final boolean INITIAL_DEMO = true;

    public static final int INTENT_UPLOAD_FOTOS_REQUEST = 91890;
    public static final int IS_STAFF = 6;
    public static final int API_LIMIT = 20;
    public static final String PACKAGE_NAME = "com.basf.spring.retreat";
    /**
     * The only non-final field here, so unlike the rest it can be reassigned at runtime.
     */
    public static int COMPANY_ID = 4281;

    public static final int VIDEO_PRESENTATION = 0;
    public static final boolean HAS_VIDEO_PRESENTATION = false;

    /*
     * Redirect intent parameters
     */
    public static final int FOR_REFRESH = 1;
    public static final int FOR_SELECTION_LECTURE = 2;
    public static final int FOR_SELECTION_PEOPLE = 3;
    public static final int FOR_SEND_MESSAGE = 4;
    public static final int FOR_LINKEDIN_LINKAGE = 5;

    public static final int FOR_ANSWER = 6;
    public static final int FOR_ANSWER_OK = 106;
    public static final int FOR_ANSWER_NOT_OK = 107;

    /**
     * Result codes match their requests by name, not by a fixed offset. FOR_SEND_MESSAGE (4) pairs
     * with 103, while FOR_LINKEDIN_LINKAGE (5) pairs with 105.
     */
    public static final int FOR_REFRESH_OK = 100;
    public static final int FOR_SELECTION_LECTURE_OK = 101;
    public static final int FOR_SELECTION_PEOPLE_OK = 102;
    public static final int FOR_SEND_MESSAGE_OK = 103;
    public static final int FOR_LINKEDIN_LINKAGE_OK = 105;

    /*
     * Message origin constants
     */
    public final static int MESSAGE_EVENT = 0;
    public final static int MESSAGE_ACTIVITY = 1;
    public final static int MESSAGE_PERSON = 2;

    /*
     * Theme constants
     */
    public final static boolean LIGHT = true;
    public final static boolean LOGO_AS_BACKGROUND = true;

    /*
     * Event constants
     */
    public final static int EVENT_ID = -1;

    /*
     * Whitelabel constants
     */
    public final static boolean EXPORT_WHITELABEL = true;

    /*
     * Database constants
     */
    public final static int DATABASE_CONFIG = R.raw.orm_config;
    /**
     * The same string as PACKAGE_NAME with a .db suffix.
     */
    public final static String DATABASE_NAME = "com.basf.spring.retreat.db";

    /*
     * Enrollment status constants
     */
    public final static int ENROLLMENT_NOT_ENROLLED = -1;
    /**
     * Enrollment states range from -1 (not enrolled) through 0 (enrolled, not approved) to 1
     * (approved).
     */
    public final static int ENROLLMENT_NOT_APPROVED = 0;
    public final static int ENROLLMENT_APPROVED = 1;
}
