package com.brivavel.shiftdriver.api;

import android.content.Context;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.model.fleet.FleetFactory;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;

import java.io.IOException;

/**
 * {@link com.brivavel.shiftdriver.api.DriverAPI} Http requests are to be
 * done here with OkHttp headers and attributes
 *
 */
public class DriverAPIOKHttp {

    /**
     * Callback for the asynchronous requests in this class; availFleets hands onSuccess a Fleet[]
     * typed as Object. onFailure gets the response of a non-2xx status, or null when no response
     * came.
     */
    public interface HttpCallback {

        public void onFailure(com.squareup.okhttp.Response response,
                              Throwable error);

        public void onSuccess(Object response);

    }

    /**
     * <p>
     * Returns the list of {@link com.brivavel.shiftdriver.model.fleet.json.Fleet}s
     * </p>
     */
    public static void
        availFleets(Context ctx,
                    final HttpCallback httpCallback) {

        com.squareup.okhttp.Call call =
            App
                .INSTANCE
                    .okHttpClient()
                        .newCall(
                            DriverAPIRequestBuilder.availFleets(ctx));

        // enqueue returns at once and OkHttp runs both callbacks on its own worker thread, so
        // httpCallback must switch to the main thread before touching views.
        call.enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(com.squareup.okhttp.Request request, IOException ioe) {

                httpCallback.onFailure(null, ioe);

            }

            @Override
            public void onResponse(com.squareup.okhttp.Response resp) throws IOException {
                // string() reads the whole body into memory and can be read only once.
                String body = resp.body().string();
                if (!resp.isSuccessful()) {
                    // as in DriverAPI, a non-2xx status fails with the response body as message
                    httpCallback.onFailure(resp, new RuntimeException(body));
                    return;
                }
                Fleet[] fleets = FleetFactory.create(body);

                httpCallback.onSuccess(fleets);
            }
        });
    }

}
