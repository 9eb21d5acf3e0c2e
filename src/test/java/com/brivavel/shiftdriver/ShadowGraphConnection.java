package com.brivavel.shiftdriver;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Stands in for the device's HttpURLConnection under the Facebook SDK's Graph requests. The SDK
 * opens every Graph connection in chunked streaming mode; Android's connection sends a GET without
 * a body all the same, while the JVM's (Robolectric's host) then insists on writing one and fails
 * ("cannot write to a URLConnection if doOutput=false"). So the connection is opened as the SDK
 * opens it, minus the streaming mode (a POST body is buffered instead).
 */
@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphConnection {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
