/*
 * Holds the app's shared constants: preference and intent keys, ride status strings, service
 * endpoint strings, numeric payload and invitation codes, and the set of emails that turns on
 * developer mode. Only two values are not literals. DROID_DEV_MODE is copied from
 * BuildConfig.DEBUG, and the email set is filled once by a static initializer when the class
 * loads. Other code reads these values through the class, for example App.devMode and the logging
 * interceptor.
 */
package com.brivavel.shiftdriver;

import java.util.HashSet;
import java.util.Set;

public class Constants {
    /**
     * A compile-time copy of BuildConfig.DEBUG. It is false in the release build shown, which
     * turns off the interceptor's Logcat output.
     */
    public static final boolean DROID_DEV_MODE = BuildConfig.DEBUG;

    //
    // AUTH
    //

    public final static String HTTP = "HTTP";
    public static final String CRUMBS = "CRUMBS";
    public static final String LOGS = "LOGS";
    public static final String AUTH_ORIGIN_OAUTH_TOKEN = "access_token";
    public static final String AUTH_ORIGIN_USER_ID = "auth_origin_user_id";
    public static final String AUTH_ORIGIN_USER_NAME = "auth_origin_user_name";
    /**
     * Preference key that App.devMode and App.me read; when it is unset they see an empty string.
     */
    public static final String AUTH_ORIGIN_EMAIL = "auth_origin_email";
    public static final String AUTH_ORIGIN_NAME = "auth_origin_name";
    public static final String AUTH_BRAND = "shift";
    public static final String AUTH_RECORD_DRIVER_ID = "auth_record_driver_id";
    public static final String AUTH_RECORD_DRIVER_NAME = "auth_record_driver_name";
    public static final String AUTH_RECORD_DRIVER_EMAIL = "auth_record_driver_email";
    public static final String AUTH_DRIVER_API_TOKEN_EXPIRY_DATE = "AUTH_DRIVER_API_TOKEN_EXPIRY_DATE";
    public static final String AUTH_RECORD_LOGO_URL = "auth_record_logo_url";
    public static final String AUTH_RECORD_LOGO_URL_SMALL = "auth_record_logo_url_small";
    public static final String SIGNUP_GO_TO = "SIGNUP_GO_TO";
    public static final String SIGNIN_CONFIRMED = "SIGNIN_CONFIRMED";

    //
    // DATE FORMAT STRINGS
    //
    public static final String DATE_FORMAT_SERVER = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    //
    // PUBNUB CHANNELS
    //
    public static final String PUBNUB_DISPATCHED = "PUBNUB DISPATCHED";

    //
    // BROADCASTRECEIVER TAGS FOR INTENT
    //
    public static final String MAP_LOADED = "MAP_LOADED";
    public static final String MAP_FAILED = "MAP_FAILED";
    public static final String BROADCAST_INTENT_FILTER_CONN_CHANGE = "BROADCAST_INTENT_FILTER_CONN_CHANGE";
    public static final String INTENT_DIRTY = "DIRTY";

    //
    // DRIVER PREFERENCES
    //
    public static final String DRIVER_AVAILABLE = "DRIVER_AVAILABLE";
    /**
     * DRIVER_AVAILABLE stores the availability label text, and VEHICLE_IN_USE stores a long id for
     * which Long.MIN_VALUE means unset.
     */
    public static final String VEHICLE_IN_USE = "VEHICLE_IN_USE";


    //
    // RIDE_STATUS
    //
    public static final String RIDE_STATUS_PENDING = "pending";
    /**
     * Ride status values are lower-case strings, so comparisons against them succeed only on
     * exact, case-sensitive text.
     */
    public static final String RIDE_STATUS_CONFIRMED = "confirmed";
    public static final String RIDE_STATUS_DISPATCHED = "dispatched";
    public static final String RIDE_STATUS_ONGOING = "ongoing";
    public static final String RIDE_STATUS_ONGOING_STAGE_PICKUP = "pickup";
    public static final String RIDE_STATUS_ONGOING_STAGE_START = "start";
    public static final String RIDE_STATUS_ONGOING_STAGE_POB = "pob";
    public static final String RIDE_STATUS_CANCELLED = "cancelled";
    public static final String RIDE_STATUS_DONE = "done";

    //
    // PRIVATE PREFS VALUES
    //
    public static final String RIDE_ARRIVED_PICKUP_START_TIME = "RIDE_ARRIVED_PICKUP_START_TIME";

    //
    // GOOGLE MAPS
    //
    public static String GOOGLE_MAPS_DIRECTIONS = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * These two endpoint strings are not final, so unlike the other constants they can be
     * reassigned at runtime.
     */
    public static String GOOGLE_MAPS_PLACE_DETAILS = "https://maps.googleapis.com/maps/api/place/details/json";
    public static final int GOOGLE_MAPS_ZOOM = 12;

    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * protected, so it is visible only within this package and to subclasses, unlike the public
     * constants.
     */
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    /**
     * App.devMode checks this with contains. HashSet matching is exact and case-sensitive, so an
     * email that differs in case does not enable developer mode.
     */
    public static final Set<String> SET_DEV_MODE_EMAILS;
    static {
        SET_DEV_MODE_EMAILS = new HashSet<>();
        SET_DEV_MODE_EMAILS.add("dev.alpha@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.bravo@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.charlie@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.delta@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.echo@mail.example");
        // Adding an equal string again leaves the set unchanged, since a HashSet keeps one copy of
        // each value.
        SET_DEV_MODE_EMAILS.add("dev.charlie@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.foxtrot@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.golf@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.hotel@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.india@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.juliet@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.kilo@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.lima@mail.example");
        SET_DEV_MODE_EMAILS.add("dev.mike@mail.example");
    }


    public static final String PUBNUB_PAYLOAD_RIDE_KIND_ONDEMAND = "ondemand";
    public static final String PUBNUB_PAYLOAD_RIDE_KIND_SCHEDULED = "scheduled";


    /**
     * Plain int codes 1 through 5, one for each payload kind, with no enum guarding the range.
     */
    public static final int PUBNUB_PAYLOAD_KIND_AFFILIATION = 1;
    public static final int PUBNUB_PAYLOAD_KIND_DRIVER = 2;
    public static final int PUBNUB_PAYLOAD_KIND_BOOKING = 3;
    public static final int PUBNUB_PAYLOAD_KIND_RIDE = 4;
    public static final int PUBNUB_PAYLOAD_KIND_VEHICLE = 5;

    /**
     * Invitation status codes start at 0 for pending, whereas the payload kind codes start at 1.
     */
    public static final int FLEET_INVITATION_STATUS_PENDING = 0;
    public static final int FLEET_INVITATION_STATUS_ACCEPTED = 1;
    public static final int FLEET_INVITATION_STATUS_REJECTED = 2;

    //
    // SLACK
    //


    public static final String SLACK_WEBHOOK_LOGIN = "https://hooks.slack.com/services/SLACK_WEBHOOK_LOGIN_PLACEHOLDER";

    /**
     * Slack incoming-webhook endpoints: a JSON payload posted to such an address adds a message to
     * the channel the hook is tied to.
     */
    public static final String SLACK_WEBHOOK_BOOKING = "https://hooks.slack.com/services/SLACK_WEBHOOK_BOOKING_PLACEHOLDER";

    public static final String SLACK_WEBHOOK_GEN = "https://hooks.slack.com/services/SLACK_WEBHOOK_GEN_PLACEHOLDER";


}
