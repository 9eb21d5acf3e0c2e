/*
 * Records each HTTP exchange that passes through an OkHttp client. It builds one text log of the
 * request's URL, headers, method and body, lets the chain run, then appends the elapsed time,
 * response headers, status code and body. Reading the response body consumes it, so a new response
 * carrying the same bytes is returned in its place. When App.INSTANCE.devMode() is true the log is
 * stored as a summary row plus a detail row linked by the summary row's id. Logcat output also
 * depends on Constants.DROID_DEV_MODE, and responses outside 2xx go out as errors under an ERROR:
 * prefix.
 */
package com.brivavel.io.okhttp;

import android.util.Log;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntityDao;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntityDao;
import com.brivavel.util.StopClock;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Date;

import okio.Buffer;

public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "LoggingInterceptor";
    /**
     * Decodes the response body text when its content type is missing or names no charset.
     */
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Timing starts before the request text is built, so the reported duration covers that
        // formatting as well as the round trip through chain.proceed.
        StopClock stopClock = new StopClock(StopClock.Unit.seconds);
        stopClock.startClock();

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Sending request %s %n%s", request.url(), request.headers()));
        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));

        sb.append("METHOD=").append(request.method());
        sb.append(System.getProperty("line.separator"));

        sb.append("Request Body");
        sb.append(System.getProperty("line.separator"));
        // Only POST, PUT and PATCH bodies are rendered here; other methods add an empty string,
        // see bodyToString.
        sb.append(bodyToString(request));

        sb.append(System.getProperty("line.separator"));
        sb.append(System.getProperty("line.separator"));

        // An IOException from the network leaves this method here, before anything is stored or
        // logged, so a failed call leaves no record.
        Response response = chain.proceed(request);

        stopClock.stopClock();

        // Uses response.request(), which is the request that produced this response and can differ
        // from the original after a redirect.
        sb.append(String.format("Received response for %s in %s %n%s",
                response.request().url(), stopClock.toString(), response.headers()));

        sb.append(System.getProperty("line.separator"));

        ResponseBody responseBody = response.body();
        // bytes() reads the whole body into memory, so a large response is held in full here. The
        // log text decodes it as string() would: the content type's charset, else UTF-8.
        byte[] responseBodyBytes = responseBody.bytes();
        MediaType contentType = responseBody.contentType();
        String responseBodyString = new String(responseBodyBytes, contentType != null ? contentType.charset(UTF_8) : UTF_8);

        // the body can only be read once, so hand the same bytes on to the caller
        Response newResponse = response.newBuilder()
                .body(ResponseBody.create(contentType, responseBodyBytes))
                .build();

        sb.append("Response Code=").append(response.code());
        sb.append(System.getProperty("line.separator"));
        sb.append("Response Body:");
        sb.append(System.getProperty("line.separator"));
        sb.append(responseBodyString);

        LoggingInterceptorEntity entity = new LoggingInterceptorEntity();
        entity.timestamp = new Date();
        // Only the URL path goes on the summary row; the host and query string appear only in the
        // detail log text.
        entity.uri = request.uri().getPath();
        entity.method = request.method();
        entity.statusCode = response.code();

        // isSuccessful holds for codes 200 through 299, so a 304 or a 404, for example, takes this
        // error branch.
        if (!response.isSuccessful()) {
            StringBuilder sbError = new StringBuilder("ERROR:");
            sbError.append(System.getProperty("line.separator"));
            sbError.append(sb.toString());

            if (App.INSTANCE.devMode()) {
                // The summary row has to be saved first, because its returned id becomes the
                // detail row's parentId.
                Long parentId = LoggingInterceptorEntityDao.save(entity);

                LoggingInterceptorDetailEntity detailEntity = new LoggingInterceptorDetailEntity();
                detailEntity.parentId = parentId;
                // The detail row reuses the summary's timestamp rather than taking a new Date, so
                // both rows carry the same time.
                detailEntity.timestamp = entity.timestamp;
                detailEntity.log = sbError.toString();
                LoggingInterceptorDetailEntityDao.save(detailEntity);
            }
            // DROID_DEV_MODE copies BuildConfig.DEBUG, which is false in the release build shown,
            // so Logcat output is off there whatever devMode returns.
            if (Constants.DROID_DEV_MODE) {
                Log.e(TAG, sbError.toString());
            }
        } else {
            if (App.INSTANCE.devMode()) {
                Long parentId = LoggingInterceptorEntityDao.save(entity);

                LoggingInterceptorDetailEntity detailEntity = new LoggingInterceptorDetailEntity();
                detailEntity.parentId = parentId;
                detailEntity.timestamp = entity.timestamp;
                detailEntity.log = sb.toString();
                LoggingInterceptorDetailEntityDao.save(detailEntity);
            }
            if (Constants.DROID_DEV_MODE) {
                Log.i(TAG, sb.toString());
            }
        }

        // The rebuilt response must be returned, not the original, because the original body has
        // already been read.
        return newResponse;
    }


    /**
     * Renders the request body as text for POST, PUT and PATCH; any other method gives an empty
     * string.
     */
    private static String bodyToString(final Request request){
        String ret = "";
        try {

            if (request.method().equals("POST") || request.method().equals("PUT") || request.method().equals("PATCH")) {
                // Fallback text that is returned only if writeTo throws an IOException; otherwise
                // readUtf8 replaces it.
                ret = "did not work";
                Request copy = request.newBuilder().build();
                final Buffer buffer = new Buffer();
                // writeTo serialises the body into the in-memory buffer, and it is then read as
                // UTF-8 whatever charset the body declares.
                copy.body().writeTo(buffer);
                ret = buffer.readUtf8();
            }
        } catch (final IOException e) {
            // keep the fallback text
        }

        return ret;
    }
}
