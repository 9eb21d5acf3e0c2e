/*
 * Wraps the driver back end's HTTP API as blocking static calls on OkHttp, plus a Play Store
 * version scrape and a Slack webhook reporter. Most endpoint methods build a URL from the
 * driver_api_endpoint string resource, send JSON through one of the shared GET, POST, PUT, PATCH
 * or DELETE helpers, and turn the returned body into model objects with the matching factory. The
 * sign-in, sign-up and confirm methods save the client token and driver profile into default
 * SharedPreferences. Each of the five helpers reads that token back for the Authorization and
 * Client-Token headers, so a successful sign-in has to come before calls that demand a token. The
 * sign-out methods delete the server session first and only then clear the saved keys.
 */
package com.brivavel.shiftdriver.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.brivavel.io.okhttp.LoggingInterceptor;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.affiliation.AffiliationFactory;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.auth.AuthFactory;
import com.brivavel.shiftdriver.model.auth.DriverFactory;
import com.brivavel.shiftdriver.model.auth.json.Auth;
import com.brivavel.shiftdriver.model.auth.json.Driver;
import com.brivavel.shiftdriver.model.authcheck.AuthCheckFactory;
import com.brivavel.shiftdriver.model.authcheck.json.AuthCheck;
import com.brivavel.shiftdriver.model.authnew.AuthNewFactory;
import com.brivavel.shiftdriver.model.authnew.SignupException;
import com.brivavel.shiftdriver.model.authnew.json.AuthNew;
import com.brivavel.shiftdriver.model.authnew.json.Entity;
import com.brivavel.shiftdriver.model.crumb.CrumbFactory;
import com.brivavel.shiftdriver.model.crumb.json.Crumb;
import com.brivavel.shiftdriver.model.doc.DocumentFactory;
import com.brivavel.shiftdriver.model.doc.json.Document;
import com.brivavel.shiftdriver.model.fleet.FleetFactory;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.model.ride.RideFactory;
import com.brivavel.shiftdriver.model.ride.json.Ride;
import com.brivavel.shiftdriver.model.vehicle.VehicleFactory;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.model.xaction.EntityTotalFactory;
import com.brivavel.shiftdriver.model.xaction.TransactionFactory;
import com.brivavel.shiftdriver.model.xaction.json.EntityTotal;
import com.brivavel.shiftdriver.model.xaction.json.Transaction;
import com.brivavel.util.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Holds only static methods, and its one static field is the constant log tag; each request builds
 * its own OkHttpClient with a LoggingInterceptor attached.
 */
public class DriverAPI {
    private static final String TAG = DriverAPI.class.getSimpleName();

    /**
     * Posts {"text": message} as JSON to the given webhook URL through POST. Any exception is
     * logged and becomes a null return, so callers never see a failure from this method.
     */
    public static String slackWebHook(Context ctx, String url, String message) {
        HashMap<String, Object> payload = new HashMap<>();
        payload.put("text", message);
        String json = new Gson().toJson(payload);
        String res = null;
        try {
            res = POST(ctx, url, json);
        } catch (Exception e) {
            Log.e(TAG, "Error", e);
        }
        return res;
    }

    /**
     * Calls playStoreVersionIO up to two times. If both attempts throw, the failure goes to a
     * Slack webhook and to Crashlytics together with the stored auth_origin_email, and
     * Double.MIN_VALUE is returned as the not-known marker. That value is the smallest positive
     * double, not a negative number, so it still compares as greater than zero.
     */
    public static Double playStoreVersion(Context ctx) {
        Double version;
        try {
            version = playStoreVersionIO(ctx);
        } catch (Throwable t) {
            try {
                version = playStoreVersionIO(ctx);
            } catch (Throwable t1) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                String auth_origin_email = settings.getString("auth_origin_email", null);
                try {
                    // The report sits in its own try so that a throwing webhook post cannot skip
                    // the Crashlytics log and the fallback value below.
                    slackWebHook(ctx, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH",
                                    String.format("%s playStoreVersion failed\n%s", auth_origin_email, Log.getStackTraceString(t))
                    );
                } catch (Throwable t2) {
                    //ignore
                }
                Crashlytics.logException(new RuntimeException(String.format("%s playStoreVersion failed", auth_origin_email), t));
                version = Double.MIN_VALUE;
            }
        }
        return version;
    }

    /**
     * Downloads the public Play Store page for this app's package name and scrapes the version
     * text that follows the softwareVersion marker. Non-2xx responses, a page without the marker,
     * and text that does not parse as a number all throw.
     */
    public static Double playStoreVersionIO(Context ctx) throws Exception {
        // Package names ending in "dev" skip the network and return the same Double.MIN_VALUE
        // marker that playStoreVersion uses for failure.
        if(ctx.getPackageName().endsWith("dev")){
            return Double.MIN_VALUE;
        }

        final String PLAY_STORE_ROOT_WEB = "https://play.google.com/store/apps/details?id=";
        // The trailing space belongs to the marker, so the text taken after it starts directly at
        // the version digits.
        final String PLAY_STORE_HTML_TAGS_TO_GET_RIGHT_POSITION = "itemprop=\"softwareVersion\"> ";
        final String PLAY_STORE_HTML_TAGS_TO_REMOVE_USELESS_CONTENT = "  </div> </div>";
        final String url = PLAY_STORE_ROOT_WEB+ctx.getPackageName();

        OkHttpClient client;
        Request request;
        request = new Request.Builder()
                .url(url)
                .header("Content-Type", "text/html")
                .build();
        client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        // execute() blocks the current thread until the page arrives, so this must run off the
        // Android main thread.
        response = client.newCall(request).execute();

        // A non-2xx status becomes an IOException, which playStoreVersion handles like any other
        // failure and retries once.
        if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
        // Get response headers.
        Headers responseHeaders = response.headers();
        // The headers are only written to standard output and play no part in the result.
        for (int i = 0; i < responseHeaders.size(); i++) {
            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }
        String raw = response.body().string();
        System.out.println();

        //parse html
        String versionDownloadable = null;
        String line;
        BufferedReader reader = new BufferedReader(new StringReader(raw));
        // Scans line by line and stops at the first line that holds the marker. Example: for a
        // line ending in itemprop="softwareVersion"> 2.5  </div> </div>, lastIndexOf finds the
        // marker, and the substring after it is "2.5  </div> </div>". Splitting that on the
        // closing-tag text keeps "2.5", which becomes 2.5.
        while ((line = reader.readLine()) != null) {
            if(line.contains(PLAY_STORE_HTML_TAGS_TO_GET_RIGHT_POSITION)){
                int offset = PLAY_STORE_HTML_TAGS_TO_GET_RIGHT_POSITION.length();
                int ins = line.lastIndexOf(PLAY_STORE_HTML_TAGS_TO_GET_RIGHT_POSITION);
                versionDownloadable = line.substring(ins + offset).split(PLAY_STORE_HTML_TAGS_TO_REMOVE_USELESS_CONTENT)[0];
                break;
            }
        }
        // A page without the marker is reported to the webhook and Crashlytics here and then
        // thrown. playStoreVersion then retries, so a page that keeps lacking the marker is
        // reported more than once.
        if(versionDownloadable == null){
            slackWebHook(ctx, "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH", "Could not parse playStoreVersion");
            Crashlytics.logException(new RuntimeException("Could not parse playStoreVersion"));
            throw new RuntimeException("Could not parse playStoreVersion");
        }
        Log.i(TAG, "versionDownloadable");

        // Double.valueOf throws NumberFormatException for text such as "1.2.3", which also sends
        // playStoreVersion into its retry path.
        return Double.valueOf(versionDownloadable);
    }

    /**
     * Signs in by email by posting email, domain and the brand resource to /auth/signin. It makes
     * its own OkHttp call rather than using POST, so no stored token is sent and individual status
     * codes can be checked. Only a response whose state is "confirmed" saves a new session. Any
     * other state returns the parsed AuthNew and leaves the earlier preferences in place.
     */
    public static AuthNew authSigninEmail(Context ctx, String email, String domain) throws Exception {
        String jsonstr;

        HashMap<String, Object> content = new HashMap<>();
        content.put("email", email);
        content.put("domain", domain);
        content.put("brand", ctx.getString(R.string.brand));
        String payload = new Gson().toJson(content);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(String.format("%s/auth/signin", ctx.getString(R.string.driver_api_endpoint)))
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;
        response = client.newCall(request).execute();
        // The body is read before the status checks so that its text can become the exception
        // message.
        jsonstr = response.body().string();

        // 400 and 404 become SignupException. They are tested before isSuccessful so that they do
        // not fall into the generic RuntimeException branch.
        if(response.code() == 400 || response.code() == 404){
            SignupException except = new SignupException();
            throw except;
        }
        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        AuthNew auth = AuthNewFactory.create(jsonstr);
        // A null state from the factory would throw NullPointerException at this comparison.
        if (auth.getState().equals("confirmed")) {
            //success
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            String driverApiClientToken = auth.getToken();
            // Every key written in this block is one that authSignout removes. POST, GET, PUT,
            // PATCH and DELETE read the client token back from this key.
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            editor.putString("auth_origin_email", auth.getEmail());
            // For email sign-in, auth_origin_name holds the email string resource, and
            // authSigninRefreshToken later compares the stored name against that resource.
            editor.putString("auth_origin_name", ctx.getString(R.string.email));
            editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
            editor.putLong("auth_record_driver_id", auth.getEntityId());
            editor.putString("auth_record_driver_name", auth.getEntity().getName());
            editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
            editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
            // Both logo keys receive the same logo URL from the entity.
            editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            // commit() writes synchronously, so the next request can read the new token as soon as
            // this returns.
            editor.commit();
            // Crashlytics identifies email users by the API client token.
            Crashlytics.setUserIdentifier(driverApiClientToken);
            Crashlytics.setUserEmail(auth.getEmail());
            Crashlytics.setUserName(auth.getEntity().getName());
        }
        return auth;
    }

    /**
     * Uses the same request and error handling as authSigninEmail, but for an OAuth origin. The
     * payload carries the origin token, the lower-cased origin name and the app id.
     * auth_origin_user_id is only stored on the device and is never sent.
     */
    public static AuthNew authSigninSocial(
            Context ctx, String email, String auth_origin_oauth_token, String auth_origin_name, String auth_origin_app_id, String auth_origin_user_id, String domain) throws Exception {
        String jsonstr;

        HashMap<String, Object> content = new HashMap<>();
        content.put("email", email);
        content.put("origin_oauth_token", auth_origin_oauth_token);
        // toLowerCase() throws NullPointerException before any request is made if auth_origin_name
        // is null.
        content.put("origin_name", auth_origin_name.toLowerCase());
        content.put("origin_app_id", auth_origin_app_id);
        content.put("domain", domain);
        content.put("brand", ctx.getString(R.string.brand));
        String payload = new Gson().toJson(content);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(String.format("%s/auth/signin", ctx.getString(R.string.driver_api_endpoint)))
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;
        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        if(response.code() == 400 || response.code() == 404){
            SignupException except = new SignupException();
            throw except;
        }
        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }
        AuthNew auth = AuthNewFactory.create(jsonstr);
        if (auth.getState().equals("confirmed")) {
            //success
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            String driverApiClientToken = auth.getToken();
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            // Unlike the email flow, this stores the origin name exactly as passed, without
            // lower-casing it, and also saves the origin user id and the OAuth access token.
            // authSigninRefreshToken reads auth_origin_name and auth_origin_user_id back to choose
            // the Crashlytics identifier.
            editor.putString("auth_origin_user_id", auth_origin_user_id);
            editor.putString("auth_origin_email", auth.getEmail() );
            editor.putString("auth_origin_name", auth_origin_name );
            editor.putString("access_token", auth_origin_oauth_token);
            editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
            editor.putLong("auth_record_driver_id", auth.getEntityId());
            editor.putString("auth_record_driver_name", auth.getEntity().getName());
            editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
            editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
            editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            editor.commit();
            // Crashlytics identifies social users by the origin user id instead of the client
            // token.
            Crashlytics.setUserIdentifier(auth_origin_user_id);
            Crashlytics.setUserEmail(auth.getEmail());
            Crashlytics.setUserName(auth.getEntity().getName());
        }
        return auth;
    }

    /**
     * Renews the session by posting an empty JSON body to /auth/signin with the saved client token
     * in both Client-Token and Authorization. It throws before any request when no token is saved.
     * It shares the 400/404 and non-2xx handling of the other sign-in calls.
     */
    public static AuthNew authSigninRefreshToken(Context ctx) throws Exception {
        String jsonstr;
        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);
        if (TextUtils.isEmpty(driverApiClientToken)) {
            throw new RuntimeException("DriverApi ClientToken is empty");
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "");
        Request request = new Request.Builder()
                .url(String.format("%s/auth/signin", ctx.getString(R.string.driver_api_endpoint)))
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Client-Token", driverApiClientToken)
                .header("Authorization", driverApiClientToken)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;
        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        if(response.code() == 400 || response.code() == 404){
            SignupException except = new SignupException();
            throw except;
        }
        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }
        AuthNew auth = AuthNewFactory.create(jsonstr);
        // On "confirmed", the new token replaces the old one both in preferences and in the local
        // variable. auth_origin_name is overwritten with the email string resource even if the
        // session began with a social sign-in.
        if (auth.getState().equals("confirmed")) {
            //success
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            driverApiClientToken = auth.getToken();
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            editor.putString("auth_origin_email", auth.getEmail());
            editor.putString("auth_origin_name", ctx.getString(R.string.email));
            editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
            editor.putLong("auth_record_driver_id", auth.getEntityId());
            editor.putString("auth_record_driver_name", auth.getEntity().getName());
            editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
            editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
            editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            editor.commit();
        }
        {
            // After a confirmed refresh the stored name is the email resource, so the email branch
            // runs with the new token. The facebook branch runs only when the state was not
            // confirmed and the earlier stored name equals the facebook resource. Any other stored
            // name leaves the identifier unchanged.
            String auth_origin_name = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("auth_origin_name", "");
            if(auth_origin_name.equals(ctx.getString(R.string.email))) {
                Crashlytics.setUserIdentifier(driverApiClientToken);
            } else if(auth_origin_name.equals(ctx.getString(R.string.facebook))) {
                Crashlytics.setUserIdentifier(PreferenceManager.getDefaultSharedPreferences(ctx)
                        .getString("auth_origin_user_id", ""));
            }
        }
        // These two calls run whether or not the state was confirmed, so they read the parsed
        // response in every case.
        Crashlytics.setUserEmail(auth.getEmail());
        Crashlytics.setUserName(auth.getEntity().getName());
        return auth;
    }

    /**
     * Creates an email account at /auth/signup, sending the full name and the driver Entity nested
     * under "driver". Nothing is saved to preferences here; in this class a stored token comes
     * only from a sign-in or confirm call.
     */
    public static AuthNew authSignupEmail(
            Context ctx, String email, String firstName, String lastName, String domain, Entity entity) throws Exception {
        String jsonstr;

        // Example: "A" and "B" give "A B". A null part is formatted as the text "null".
        String name = String.format("%s %s", firstName, lastName);
        HashMap<String, Object> content = new HashMap<>();
        content.put("email", email);
        content.put("name", name);
        content.put("domain", domain);
        content.put("driver", entity);
        content.put("brand", ctx.getString(R.string.brand));
        String payload = new Gson().toJson(content);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(String.format("%s/auth/signup", ctx.getString(R.string.driver_api_endpoint)))
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;
        AuthNew auth;
        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        // A 500 whose body contains AuthenticateUser returns null instead of throwing, so callers
        // must handle a null AuthNew. Any other non-2xx status throws with the body text.
        if(response.code() == 500 && jsonstr.contains("AuthenticateUser")){
            auth = null;
        } else if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        } else {
            auth = AuthNewFactory.create(jsonstr);
        }

        return auth;
    }

    /**
     * The social counterpart of authSignupEmail. The payload adds the origin OAuth token, the
     * lower-cased origin name and the app id. A successful response is saved with the same keys
     * authSigninSocial uses for a confirmed one, and no state check is made.
     */
    public static AuthNew authSignupSocial(
            Context ctx, String email, String firstName, String lastName, String auth_origin_oauth_token,
            String auth_origin_name, String auth_origin_app_id, String auth_origin_user_id,
            String domain, Entity entity) throws Exception {
        String jsonstr;

        String name = String.format("%s %s", firstName, lastName);
        HashMap<String, Object> content = new HashMap<>();
        content.put("email", email);
        content.put("name", name);
        content.put("origin_oauth_token", auth_origin_oauth_token);
        content.put("origin_name", auth_origin_name.toLowerCase());
        content.put("origin_app_id", auth_origin_app_id);
        content.put("domain", domain);
        content.put("driver", entity);
        content.put("brand", ctx.getString(R.string.brand));
        String payload = new Gson().toJson(content);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(String.format("%s/auth/signup", ctx.getString(R.string.driver_api_endpoint)))
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;
        AuthNew auth;

        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        // The same 500 AuthenticateUser case returns null and skips every preference write.
        if(response.code() == 500 && jsonstr.contains("AuthenticateUser")){
            auth = null;
        } else if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        } else {
            auth = AuthNewFactory.create(jsonstr);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            String driverApiClientToken = auth.getToken();
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            editor.putString("auth_origin_user_id", auth_origin_user_id);
            editor.putString("auth_origin_email", auth.getEmail() );
            editor.putString("auth_origin_name", auth_origin_name );
            editor.putString("access_token", auth_origin_oauth_token);
            editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
            editor.putLong("auth_record_driver_id", auth.getEntityId());
            editor.putString("auth_record_driver_name", auth.getEntity().getName());
            editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
            editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
            editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            editor.commit();
            Crashlytics.setUserIdentifier(auth_origin_user_id);
            Crashlytics.setUserEmail(auth.getEmail());
            Crashlytics.setUserName(auth.getEntity().getName());
        }

        return auth;
    }

    /**
     * Ends the session at /auth/signout through DELETE. DELETE throws when no token is saved or
     * the server answers non-2xx, and in either case the method exits before any key is removed.
     * On success it removes each key the auth* sign-in methods write, plus VEHICLE_IN_USE and
     * DRIVER_AVAILABLE, then returns true.
     */
    public static boolean authSignout(Context ctx) throws Exception {
        String url = String.format("%s/auth/signout", ctx.getString(R.string.driver_api_endpoint));

        DELETE(ctx, url);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(ctx.getString(R.string.driver_api_client_token));
        editor.remove("auth_origin_user_id");
        editor.remove("auth_origin_email");
        editor.remove("auth_origin_name");
        editor.remove("access_token");
        editor.remove("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE");
        editor.remove("auth_record_driver_id");
        editor.remove("auth_record_driver_name");
        editor.remove("auth_record_driver_email");
        editor.remove("auth_record_logo_url");
        editor.remove("auth_record_logo_url_small");
        editor.remove("VEHICLE_IN_USE");
        editor.remove("DRIVER_AVAILABLE");
        editor.remove(ctx.getString(R.string.signed_up));
        editor.commit();

        return true;
    }

    /**
     * Confirms a PIN for an email address by posting to /auth/confirmpin, then saves the returned
     * session the same way a confirmed email sign-in does. There is no state check, so any 2xx
     * body is treated as a full session. POST throws on non-2xx, so nothing is saved in that case.
     */
    public static AuthNew authConfirmPin(Context ctx, String email, String pin) throws Exception {
        String jsonstr;

        HashMap<String, String> content = new HashMap<>();
        content.put("email", email);
        content.put("pin", pin);
        String payload = new Gson().toJson(content);
        String url = String.format("%s/auth/confirmpin", ctx.getString(R.string.driver_api_endpoint));

        jsonstr = POST(ctx, url, payload);

        AuthNew auth = AuthNewFactory.create(jsonstr);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        String driverApiClientToken = auth.getToken();
        editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
        editor.putString("auth_origin_email", auth.getEmail());
        editor.putString("auth_origin_name", ctx.getString(R.string.email));
        editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
        editor.putLong("auth_record_driver_id", auth.getEntityId());
        editor.putString("auth_record_driver_name", auth.getEntity().getName());
        editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
        editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
        editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
        editor.putBoolean(ctx.getString(R.string.signed_up), true);
        editor.commit();
        Crashlytics.setUserIdentifier(driverApiClientToken);
        Crashlytics.setUserEmail(auth.getEmail());
        Crashlytics.setUserName(auth.getEntity().getName());

        return auth;
    }

    /**
     * Works like authConfirmPin, but the only value sent is confirm_token, posted to
     * /auth/confirmemail.
     */
    public static AuthNew authConfirmEmail(Context ctx, String confirmToken) throws Exception {
        String jsonstr;

        HashMap<String, String> content = new HashMap<>();
        content.put("confirm_token", confirmToken);
        String payload = new Gson().toJson(content);
        String url = String.format("%s/auth/confirmemail", ctx.getString(R.string.driver_api_endpoint));

        jsonstr = POST( ctx, url, payload);

        AuthNew auth = AuthNewFactory.create(jsonstr);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();
        String driverApiClientToken = auth.getToken();
        editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
        editor.putString("auth_origin_email", auth.getEmail());
        editor.putString("auth_origin_name", ctx.getString(R.string.email));
        editor.putString("AUTH_DRIVER_API_TOKEN_EXPIRY_DATE", auth.getExpires());
        editor.putLong("auth_record_driver_id", auth.getEntityId());
        editor.putString("auth_record_driver_name", auth.getEntity().getName());
        editor.putString("auth_record_driver_email", auth.getEntity().getEmail());
        editor.putString("auth_record_logo_url", auth.getEntity().getLogoUrl());
        editor.putString("auth_record_logo_url_small", auth.getEntity().getLogoUrl() );
        editor.putBoolean(ctx.getString(R.string.signed_up), true);
        editor.commit();
        Crashlytics.setUserIdentifier(driverApiClientToken);
        Crashlytics.setUserEmail(auth.getEmail());
        Crashlytics.setUserName(auth.getEntity().getName());

        return auth;
    }

    /**
     * Asks /auth/check whether an account exists for an OAuth origin. The origin is nested as
     * {"origin": {...}}, with the user id sent under auth_origin_entity_id. A null parse result
     * counts as false, but transport and non-2xx errors still throw from POST.
     */
    public static boolean authCheck(
            Context ctx,
            String auth_origin_oauth_token,
            String auth_origin_name,
            String auth_origin_user_id)
            throws Exception {

        HashMap<String, String> origin = new HashMap<>();
        origin.put("auth_origin_oauth_token", auth_origin_oauth_token);
        origin.put("auth_origin_name", auth_origin_name.toLowerCase());
        origin.put("auth_origin_entity_id", auth_origin_user_id);
        String payload;
        {
            HashMap<String, Object> content = new HashMap<>();
            content.put("origin", origin);
            payload = new Gson().toJson(content);
        }
        String url = String.format("%s/auth/check", ctx.getString(R.string.driver_api_endpoint));

        String jsonstr = POST(
                ctx, url, payload);

        AuthCheck authCheck = AuthCheckFactory.create(jsonstr);

        return authCheck != null && authCheck.getExists();
    }

    /**
     * Logs in an OAuth origin against /auth with the same request shape as authCheck. The POST is
     * retried once after any Throwable, and a second failure propagates to the caller.
     */
    public static void login(
            Context ctx,
            String auth_origin_oauth_token,
            String auth_origin_name,
            String auth_origin_user_id)
            throws Exception {

        HashMap<String, String> origin = new HashMap<>();
        origin.put("auth_origin_oauth_token", auth_origin_oauth_token);
        origin.put("auth_origin_name", auth_origin_name.toLowerCase());
        origin.put("auth_origin_entity_id", auth_origin_user_id);
        String payload;
        {
            HashMap<String, Object> content = new HashMap<>();
            content.put("origin", origin);
            payload = new Gson().toJson(content);
        }
        String url = String.format("%s/auth", ctx.getString(R.string.driver_api_endpoint));

        String jsonstr;
        try {
            jsonstr = POST( ctx, url, payload);
        } catch(Throwable t) {
            //retry
            jsonstr = POST( ctx, url, payload);
        }

        // The Auth response wraps its token in an object, and getValue() gives the client token
        // string. The origin values are stored as given, under keys read from string resources
        // rather than the literal names the auth* methods use. signout() is the method that clears
        // these keys.
        Auth auth = AuthFactory.create(jsonstr);
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ctx.getString(R.string.auth_origin_user_id), auth_origin_user_id);
            editor.putString(ctx.getString(R.string.auth_origin_oauth_token), auth_origin_oauth_token);
            editor.putString(ctx.getString(R.string.auth_origin_name), auth_origin_name);
            String driverApiClientToken = auth.getToken().getValue();
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            editor.commit();
        }
    }

    /**
     * Sends the same origin block as login plus the Driver object under "driver" to /signup, with
     * no retry. The session is stored the same way as in login, and the parsed Auth is returned.
     */
    public static Auth signup(
            Context ctx,
            String auth_origin_oauth_token,
            String auth_origin_name,
            String auth_origin_user_id,
            Driver driver)
            throws Exception {

        HashMap<String, String> origin = new HashMap<>();
        origin.put("auth_origin_oauth_token", auth_origin_oauth_token);
        origin.put("auth_origin_name", auth_origin_name.toLowerCase());
        origin.put("auth_origin_entity_id", auth_origin_user_id);
        String payload;
        {
            HashMap<String, Object> content = new HashMap<>();
            content.put("origin", origin);
            content.put("driver", driver);
            payload = new Gson().toJson(content);
        }
        String url = String.format("%s/signup", ctx.getString(R.string.driver_api_endpoint));

        String jsonstr = POST(
                ctx, url, payload);

        Auth auth = AuthFactory.create(jsonstr);
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ctx.getString(R.string.auth_origin_user_id), auth_origin_user_id);
            editor.putString(ctx.getString(R.string.auth_origin_oauth_token), auth_origin_oauth_token);
            editor.putString(ctx.getString(R.string.auth_origin_name), auth_origin_name);
            String driverApiClientToken = auth.getToken().getValue();
            editor.putString(ctx.getString(R.string.driver_api_client_token), driverApiClientToken);
            editor.putBoolean(ctx.getString(R.string.signed_up), true);
            editor.commit();
        }

        return auth;
    }

    /**
     * Sends DELETE to /auth, then sets the resource-keyed values to null and signed_up to false;
     * on Android, putString with null removes the key. As with authSignout, a DELETE failure
     * throws before any preference changes.
     */
    public static boolean signout(Context ctx) throws Exception {
        String url = String.format("%s/auth", ctx.getString(R.string.driver_api_endpoint));

        DELETE(ctx, url);

        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(ctx.getString(R.string.auth_origin_user_id), null);
            editor.putString(ctx.getString(R.string.auth_origin_oauth_token), null);
            editor.putString(ctx.getString(R.string.auth_origin_name), null);
            editor.putString(ctx.getString(R.string.driver_api_client_token), null);
            editor.putBoolean(ctx.getString(R.string.signed_up), false);
            editor.commit();
        }

        return true;
    }

    /**
     * Returns the raw JSON text from /appdata/all without parsing it.
     */
    public static String appDataAll(Context ctx) throws Exception {
        String jsonstr;
        String url = String.format("%s/appdata/all", ctx.getString(R.string.driver_api_endpoint));

        jsonstr = GET(ctx, url);

        return jsonstr;
    }

    /**
     * Confirms a notification token with one retry. After the second failure the error is logged,
     * sent to Crashlytics, and posted to a Slack webhook on a new thread, so this method does not
     * wait for the report.
     */
    public static boolean notificationsConfirmSafeIgnore(final Context ctx, String token) {
        try {
            notificationsConfirm(ctx, token);//safely ignore errors
            return true;
        } catch (Throwable t1) {
            try {
                notificationsConfirm(ctx, token);//safely ignore errors
                return true;
            } catch (final Throwable t2) {
                Log.e(TAG, "dispatchRide /notifications/confirm", t2);
                Crashlytics.logException(t2);

                // t2 and ctx are final so that the anonymous thread can capture them; a webhook
                // failure inside the thread is only printed.
                new Thread() {
                    @Override
                    public void run(){
                        try {
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                            String auth_origin_email = settings.getString("auth_origin_email", "no email");
                            DriverAPI.slackWebHook(ctx,
                                    "https://hooks.slack.com/services/YOUR_WEBHOOK_PATH",
                                    auth_origin_email + "  " + App.INSTANCE.getPackageName() + "\n" + Log.getStackTraceString(t2));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        }
        // failures are reported but never reported back to the caller
        return true;
    }

    /**
     * Posts an empty body to /notifications/confirm/{token} and returns the raw response text.
     * Errors propagate, which is what notificationsConfirmSafeIgnore catches.
     */
    public static String notificationsConfirm(Context ctx, String token) throws Exception {
        String jsonstr;
        String url = String.format("%s/notifications/confirm/%s", ctx.getString(R.string.driver_api_endpoint), token);
        jsonstr = POST( ctx, url, "");

        return jsonstr;
    }

    /**
     * Fetches one ride by id. rideId must be non-null because toString() is called on it.
     */
    public static Ride ride(Context ctx, Long rideId) throws Exception {
        String jsonstr;
        String url = String.format("%s/rides/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString());

        jsonstr = GET(ctx, url);
        Ride ride = RideFactory.create(jsonstr);

        return ride;
    }

    /**
     * Lists rides from /rides and parses the array with createMultiple.
     */
    public static Ride[] rides(Context ctx) throws Exception {
        String jsonstr;
        String url = String.format("%s/rides", ctx.getString(R.string.driver_api_endpoint));

        jsonstr = GET(ctx, url);
        Ride ride[] = RideFactory.createMultiple(jsonstr);

        return ride;
    }

    /**
     * Sends an action as a PUT with an empty body to /rides/{id}/{action}, for example id 42 and
     * action "done" give {endpoint}/rides/42/done. The updated ride is parsed from the response.
     * PUT throws when no token is saved.
     */
    public static Ride putRideAction(Context ctx, Long rideId, String action) throws Exception {
        String jsonstr;
        String url = String.format("%s/rides/%s/%s", ctx.getString(R.string.driver_api_endpoint), rideId.toString(), action);

        jsonstr = PUT(ctx, url, "");
        Ride ride = RideFactory.create(jsonstr);

        return ride;
    }


    /**
     * Overload for a caller that already holds the full action URL, which is used exactly as
     * given.
     */
    public static Ride putRideAction(Context ctx, String url) throws Exception {
        String jsonstr;

        jsonstr = PUT(ctx, url, "");
        Ride ride = RideFactory.create(jsonstr);

        return ride;
    }

    /**
     * Posts the whole Crumb as Gson JSON to /crumbs/new and returns a Crumb parsed from the
     * response, not the object that was passed in.
     */
    public static Crumb crumbsNew(Context ctx, Crumb crumb) throws Exception {
        String jsonstr;
        String payload = new Gson().toJson(crumb);
        String url = String.format("%s/crumbs/new", ctx.getString(R.string.driver_api_endpoint));

        jsonstr = POST(ctx, url, payload);

        Crumb crumbResponse = CrumbFactory.create(jsonstr);

        return crumbResponse;
    }



    /**
     * Sets or clears a vehicle's driver with a PATCH to /vehicles/{id}?fields=driver_id whose body
     * holds only driver_id, then records the vehicle in use on the device. A driverId of 0 clears
     * VEHICLE_IN_USE, and any other value stores the vehicle id. driverId must be non-null because
     * equals is called on it after the request.
     */
    public static Vehicle affiliateDriverToVehicle(Context ctx, Vehicle p_vehicle, Long driverId) throws Exception {
        HashMap<String, Object> content = new HashMap<>();
        content.put( "driver_id" , driverId );
        String payload = new Gson().toJson(content);

        String url = String.format("%s/vehicles/%s?fields=driver_id", ctx.getString(R.string.driver_api_endpoint), p_vehicle.getVehicleId());
        String jsonstr = PATCH(ctx, url, payload);

        // p_vehicle is replaced by the parsed response, so the id stored below is the one the
        // server returned.
        p_vehicle = VehicleFactory.createSingle(jsonstr);

        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
            SharedPreferences.Editor editor = settings.edit();

            if (driverId.equals(0L)) {
                // Within one editor the later remove replaces this put, so the key ends up absent
                // rather than holding Long.MIN_VALUE.
                editor.putLong("VEHICLE_IN_USE", Long.MIN_VALUE);
                editor.remove("VEHICLE_IN_USE");
            } else {
                editor.putLong("VEHICLE_IN_USE", p_vehicle.getVehicleId());
            }
            editor.commit();
        }
        return p_vehicle;
    }

    /**
     * Creates a vehicle by posting the Gson form of p_vehicle to /vehicles and returns the
     * server's copy. POST sends the token only when one is saved.
     */
    public static Vehicle createVehicle(Context ctx, Vehicle p_vehicle) throws Exception {
        String payload = new Gson().toJson(p_vehicle);

        String url = String.format("%s/vehicles", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = POST(ctx, url, payload);

        Vehicle vehicle = VehicleFactory.createSingle(jsonstr);
        return vehicle;
    }


    /**
     * Replaces a vehicle with a PUT of the full object to /vehicles/{id}, taking the id from
     * p_vehicle itself.
     */
    public static Vehicle updateVehicle(Context ctx, Vehicle p_vehicle) throws Exception {
        String payload = new Gson().toJson(p_vehicle);

        String url = String.format("%s/vehicles/%s", ctx.getString(R.string.driver_api_endpoint), p_vehicle.getVehicleId());
        String jsonstr = PUT(ctx, url, payload);

        Vehicle vehicle = VehicleFactory.createSingle(jsonstr);
        return vehicle;
    }

    //fleet driver
    public static Driver getDriver(Context ctx, Long driverId) throws Exception {
        // Reads from /fleets/{driverId}, the same path pattern fleet() uses, but parses the body
        // as a Driver.
        String url = String.format("%s/fleets/%s", ctx.getString(R.string.driver_api_endpoint), driverId);
        String jsonstr = GET(ctx, url);

        Driver p_driver = DriverFactory.create(jsonstr);
        return p_driver;
    }
    //fleet driver
    public static Driver updateDriver(Context ctx, Driver p_driver) throws Exception {
        // Sends the whole Driver as a PUT to /fleets with no id in the path. The parsed response
        // replaces p_driver.
        String payload = new Gson().toJson(p_driver);

        String url = String.format("%s/fleets", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = PUT(ctx, url, payload);

        p_driver = DriverFactory.create(jsonstr);
        return p_driver;
    }

    /**
     * Uploads the driver photo to /driver/photo through uploadPhoto and returns the raw response
     * text.
     */
    public static String updateDriverPhoto(Context ctx, File file) throws Exception {
        String url = String.format("%s/driver/photo", ctx.getString(R.string.driver_api_endpoint));

        return uploadPhoto(ctx,url,file);
    }

    /**
     * Same upload for a vehicle, addressed as /vehicles/{vehicleId}/photo.
     */
    public static String updateVehiclePhoto(Context ctx, Long vehicleId, File file) throws Exception {
        String url = String.format("%s/vehicles/%s/photo", ctx.getString(R.string.driver_api_endpoint), vehicleId);

        return uploadPhoto(ctx,url,file);
    }

    /**
     * Posts the file as a single multipart form part named "photo". The MIME type comes from the
     * file extension, for example "car.png" gives image/png. Token headers are added only when a
     * token is saved, and a non-2xx response throws with the body text.
     */
    private static String uploadPhoto(Context ctx, String url, File file) throws Exception {
        String jsonstr;

        String ext = FileUtils.getFileExtension(file);
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);

        // MimeTypeMap returns null for extensions it does not map, and those fall back to
        // image/jpeg.
        if(fileType == null){
            fileType = "image/jpeg";
        }
        final MediaType MEDIA_TYPE_IMG = MediaType.parse(fileType);

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"photo\"; filename="+file.getName()),
                        RequestBody.create(MEDIA_TYPE_IMG, file))
                .build();

        Request.Builder builder = new Request.Builder()
                .url(url).post(requestBody);
        if(!TextUtils.isEmpty(driverApiClientToken)) {
            builder.addHeader("Authorization", driverApiClientToken);
            builder.addHeader("Client-Token", driverApiClientToken);
        }
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

    /**
     * Uploads a document to /docs as a two-part form: the file under "doc" and the Gson form of
     * p_document as JSON under "data". The response is parsed into the stored Document.
     */
    public static Document uploadDocument(Context ctx, File file, Document p_document) throws Exception {
        String url = String.format("%s/docs", ctx.getString(R.string.driver_api_endpoint));

        // Hyphens become underscores, for example "id-card-front.pdf" is sent as
        // "id_card_front.pdf". The MIME type is still taken from the original file's extension,
        // and unknown types default to application/pdf below.
        String filename = file.getName().replace("-" , "_");
        String ext = FileUtils.getFileExtension(file);
        String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);

        if(fileType == null){
            fileType = "application/pdf";
        }
        final MediaType MEDIA_TYPE_PDF = MediaType.parse(fileType);
        String payload = new Gson().toJson(p_document);

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"doc\"; filename="+filename),
                        RequestBody.create(MEDIA_TYPE_PDF, file))
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"data\";"),
                        RequestBody.create(MediaType.parse("application/json"), payload))
                .build();

        Request.Builder builder = new Request.Builder()
                .url(url).post(requestBody);
        if(!TextUtils.isEmpty(driverApiClientToken)) {
            builder.addHeader("Authorization", driverApiClientToken);
            builder.addHeader("Client-Token", driverApiClientToken);
        }
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        String jsonstr = response.body().string();

        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }
        Document document = DocumentFactory.createSingle(jsonstr);
        return document;
    }

    /**
     * Lists only the driver's own documents by adding from_fleets=false; documentsAll leaves the
     * flag out.
     */
    public static Document[] documentsYours(Context ctx) throws Exception {
        String url = String.format("%s/docs/all?from_fleets=false", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Document[] documents = DocumentFactory.create(jsonstr);
        return documents;
    }

    public static Document[] documentsAll(Context ctx) throws Exception {
        String url = String.format("%s/docs/all", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Document[] documents = DocumentFactory.create(jsonstr);
        return documents;
    }

    /**
     * Returns true whenever it returns at all; a failed DELETE throws instead of giving false.
     */
    public static Boolean deleteDocument(Context ctx, Long documentId) throws Exception {
        String url = String.format("%s/docs/id/%s", ctx.getString(R.string.driver_api_endpoint), documentId);
        DELETE(ctx, url);

        return true;
    }

    /**
     * Same rule as deleteDocument: true on success, and an exception from DELETE otherwise.
     */
    public static Boolean deleteVehicle(Context ctx, Long vehicleId) throws Exception {
        String url = String.format("%s/vehicles/%s", ctx.getString(R.string.driver_api_endpoint), vehicleId);
        DELETE(ctx, url);

        return true;
    }

    /**
     * Lists vehicles from /vehicles/in/use. driverVehicles and vehiclesAffiliated have the same
     * shape on their own paths, and each parses with VehicleFactory.create.
     */
    public static Vehicle[] vehiclesInUse(Context ctx) throws Exception {
        String url = String.format("%s/vehicles/in/use", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Vehicle[] vehicles = VehicleFactory.create(jsonstr);
        return vehicles;
    }

    /**
     * Lists the vehicles at /vehicles, the same collection path that createVehicle posts to.
     */
    public static Vehicle[] driverVehicles(Context ctx) throws Exception {
        String url = String.format("%s/vehicles", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Vehicle[] vehicles = VehicleFactory.create(jsonstr);
        return vehicles;
    }

    /**
     * Lists the vehicles at /vehicles/affiliated.
     */
    public static Vehicle[] vehiclesAffiliated(Context ctx) throws Exception {
        String url = String.format("%s/vehicles/affiliated", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Vehicle[] vehicles = VehicleFactory.create(jsonstr);
        return vehicles;
    }

    //fetches the entity totals of all given fleets in one request
    public static List<EntityTotal> transactionsEntityTotals(Context ctx, List<FleetEntity> fleetEntities) throws Exception {
        // Joins all fleet ids with commas into one path segment, for example fleets 3, 7 and 12
        // give {endpoint}/entity_totals/3,7,12. An empty input makes no request and returns a new
        // empty ArrayList. A non-empty input returns Arrays.asList over the parsed array, which is
        // fixed-size, so callers cannot add or remove items in that case.
        List<EntityTotal> list = null;
        if(fleetEntities.size() > 0) {
            StringBuilder fleetIds = new StringBuilder();
            // The first id is appended before the loop so that commas go only between ids.
            fleetIds.append(fleetEntities.get(0).fleetId);
            for (int i = 1; i < fleetEntities.size(); i++) {
                FleetEntity item = fleetEntities.get(i);
                fleetIds.append(",").append(item.fleetId);
            }
            String url = String.format("%s/entity_totals/%s", ctx.getString(R.string.driver_api_endpoint), fleetIds.toString());
            String jsonstr = GET(ctx, url);
            EntityTotal[] entityTotals = EntityTotalFactory.create(jsonstr);
            list = Arrays.asList(entityTotals);
        } else {
            list = new ArrayList<>();
        }
        return list;
    }


    public static List<Transaction> transactions(Context ctx, Long sellingFleetId) throws Exception {
        // A null sellingFleetId is formatted into the query as the text "null".
        String url = String.format("%s/transactions?selling_entity=%s", ctx.getString(R.string.driver_api_endpoint), sellingFleetId);
        String jsonstr = GET(ctx, url);

        // Arrays.asList gives a fixed-size list backed by the parsed array.
        List<Transaction> transactions = Arrays.asList(TransactionFactory.create(jsonstr));
        return transactions;
    }

    /**
     * Creates an affiliation by posting an Affiliation whose only field set here is the buying
     * fleet, then returns the server's version.
     */
    public static Affiliation createAffiliation(Context ctx, final Long fleetId) throws Exception {
        Affiliation affiliationBody = new Affiliation();
        affiliationBody.setBuyingFleet(fleetId);
        String payload = new Gson().toJson(affiliationBody);
        String url = String.format("%s/affiliations", ctx.getString(R.string.driver_api_endpoint));

        String jsonstr = POST(ctx, url, payload);

        Affiliation affiliationResponse = AffiliationFactory.createSingle(jsonstr);
        return affiliationResponse;
    }

    /**
     * Fetches one fleet from /fleets/{fleetId} and parses it as a single Fleet.
     */
    public static Fleet fleet(Context ctx, Long fleetId) throws Exception {
        String url = String.format("%s/fleets/%s", ctx.getString(R.string.driver_api_endpoint), fleetId);
        String jsonstr = GET(ctx, url);

        Fleet fleet = FleetFactory.createFleetSingle(jsonstr);
        return fleet;
    }

    /**
     * Returns the fleets already affiliated, from /affiliations/fleets.
     */
    public static Fleet[] affiliatedFleets(Context ctx) throws Exception {
        String url = String.format("%s/affiliations/fleets", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Fleet affiliations[] = FleetFactory.create(jsonstr);
        return affiliations;
    }

    /**
     * Returns the raw affiliation records from /affiliations/all, parsed by AffiliationFactory
     * rather than as fleets.
     */
    public static Affiliation[] affiliatedAll(Context ctx) throws Exception {
        String url = String.format("%s/affiliations/all", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Affiliation affiliations[] = AffiliationFactory.create(jsonstr);
        return affiliations;
    }

    /**
     * Returns the fleets whose affiliation is pending, parsed the same way as affiliatedFleets.
     */
    public static Fleet[] pendingFleets(Context ctx) throws Exception {
        String url = String.format("%s/affiliations/pending/fleets", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Fleet fleet[] = FleetFactory.create(jsonstr);
        return fleet;
    }

    /**
     * Returns the fleets from /affiliations/available, parsed the same way as affiliatedFleets.
     */
    public static Fleet[] availFleets(Context ctx) throws Exception {
        String url = String.format("%s/affiliations/available", ctx.getString(R.string.driver_api_endpoint));
        String jsonstr = GET(ctx, url);

        Fleet fleet[] = FleetFactory.create(jsonstr);
        return fleet;
    }

    /**
     * Shared PATCH helper. Unlike GET and POST, it will not send without a token: a missing key
     * yields the default "", so both a missing and an empty token throw here before any network
     * work. The token goes into both Authorization and Client-Token, and a non-2xx status throws a
     * RuntimeException carrying the response body.
     */
    public static String PATCH(Context ctx, String url, String payload) throws Exception {
        String jsonstr;

        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), "");
        if(TextUtils.isEmpty(driverApiClientToken)){
            throw new RuntimeException("DriverApi ClientToken is empty");
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(url)
                .patch(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", driverApiClientToken)
                .header("Client-Token", driverApiClientToken)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        jsonstr = response.body().string();
        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

    /**
     * Same contract as PATCH with the PUT verb. putRideAction passes "" as the payload to send an
     * empty JSON-typed body.
     */
    public static String PUT(Context ctx, String url, String payload) throws Exception {
        String jsonstr;

        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), "");
        if(TextUtils.isEmpty(driverApiClientToken)){
            throw new RuntimeException("DriverApi ClientToken is empty");
        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request request = new Request.Builder()
                .url(url)
                .put(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", driverApiClientToken)
                .header("Client-Token", driverApiClientToken)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        jsonstr = response.body().string();


        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

    /**
     * Has no request body but keeps the token rule and error handling of PATCH and PUT. It returns
     * the body text, which every caller in this class ignores.
     */
    public static String DELETE(Context ctx, String url) throws Exception {
        String jsonstr;

        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), "");
        if(TextUtils.isEmpty(driverApiClientToken)){
            throw new RuntimeException("DriverApi ClientToken is empty");
        }

        Request request = new Request.Builder()
                .url(url)
                .delete()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("Authorization", driverApiClientToken)
                .header("Client-Token", driverApiClientToken)
                .build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        jsonstr = response.body().string();

        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

    /**
     * Shared POST helper used both before and after sign-in. The token headers are added only when
     * a non-empty token is saved; otherwise the request goes out without them. A non-2xx response
     * throws with the body text as the message, and a 2xx response returns the raw body for the
     * caller's factory to parse.
     */
    public static String POST(Context ctx, String url, String payload) throws Exception {
        String jsonstr;

        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), payload);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(body)
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
        if(!TextUtils.isEmpty(driverApiClientToken)) {
            builder.addHeader("Authorization", driverApiClientToken);
            builder.addHeader("Client-Token", driverApiClientToken);
        }
        Request request = builder.build();


        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        // execute() runs on the current thread and blocks, so every method here that reaches a
        // helper must be called off the Android main thread.
        response = client.newCall(request).execute();
        jsonstr = response.body().string();
        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

    /**
     * Shared GET helper with the same optional-token rule as POST and the same non-2xx exception.
     */
    public static String GET(Context ctx, String url) throws Exception {
        String jsonstr;

        String driverApiClientToken = PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(ctx.getString(R.string.driver_api_client_token), null);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .header("Content-Type", "application/json");
        if(!TextUtils.isEmpty(driverApiClientToken)) {
            builder.addHeader("Authorization", driverApiClientToken);
            builder.addHeader("Client-Token", driverApiClientToken);
        }
        Request request = builder.build();

        OkHttpClient client = new OkHttpClient();
        client.interceptors().add(new LoggingInterceptor());
        Response response = null;

        response = client.newCall(request).execute();
        // string() reads the whole body into memory once, before the status check, so error
        // responses keep their text in the exception.
        jsonstr = response.body().string();

        if (!response.isSuccessful()) {
            RuntimeException except = new RuntimeException(jsonstr);
            throw except;
        }

        return jsonstr;
    }

}
