package com.brivavel.io.okhttp;

import com.brivavel.shiftdriver.App;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Runs requests asynchronously on the shared App client (with its LoggingInterceptor). Both
 * callbacks run on OkHttp's worker thread, so callers switch to the UI thread themselves.
 */
public class OkHttpClientHelper {

    /**
     * onSuccess gets only 2xx responses, with the body still unread. onFailure gets the response
     * of a non-2xx status (its body already read into the error message), or null when no
     * response came.
     */
    public interface HttpCallback {

        void onFailure(Response response, Throwable throwable);

        void onSuccess(Response response);

    }

    private static OkHttpClientHelper instance;

    private OkHttpClientHelper() {
    }

    public static synchronized OkHttpClientHelper getInstance() {
        if (instance == null) {
            instance = new OkHttpClientHelper();
        }
        return instance;
    }

    public void enqueue(Request request, final HttpCallback httpCallback) {
        App.INSTANCE.okHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request req, IOException ioe) {
                httpCallback.onFailure(null, ioe);
            }

            @Override
            public void onResponse(Response response) {
                if (response.isSuccessful()) {
                    httpCallback.onSuccess(response);
                    return;
                }
                // As in DriverAPI, a non-2xx status fails with the response body as message.
                Throwable error;
                try {
                    error = new RuntimeException(response.body().string());
                } catch (IOException e) {
                    error = e;
                }
                httpCallback.onFailure(response, error);
            }
        });
    }

}
