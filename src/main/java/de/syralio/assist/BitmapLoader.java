/*
 * Downloads an image and decodes it into a Bitmap. openStream makes a first request only to read
 * the status code and follow one 301, 302 or 303 redirect by hand. It then disconnects, opens a
 * second connection to the resulting URL and returns that stream, which downloadBitmap decodes and
 * closes.
 */
package de.syralio.assist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class BitmapLoader{
    public static Bitmap downloadBitmap(URL url) throws IOException {
        // Returns null when the connection is not HTTP, or when BitmapFactory cannot decode the
        // stream. The stream is closed either way.
        try (InputStream in = openStream(url)) {
            return in != null ? BitmapFactory.decodeStream(in) : null;
        }
    }

    private static InputStream openStream(URL url) throws IOException {
        URLConnection conn = url.openConnection();

        HttpURLConnection httpConn = toHttpConnection(conn);
        // Non-HTTP connections count as HTTP_OK, so they skip the redirect check. For HTTP,
        // getResponseCode is what sends the first request.
        int status = httpConn == null ? HttpURLConnection.HTTP_OK : httpConn.getResponseCode();

        // follow a single redirect
        if (status != HttpURLConnection.HTTP_OK) {
            // Only these three codes change url. Any other non-OK status leaves it as it is, so
            // the same address is opened again below.
            if (status == HttpURLConnection.HTTP_MOVED_TEMP
                    || status == HttpURLConnection.HTTP_MOVED_PERM
                    || status == HttpURLConnection.HTTP_SEE_OTHER) {

                String newUrl = httpConn.getHeaderField("Location");
                url = new URL(newUrl);
            }
        }
        if (httpConn != null) {
            httpConn.disconnect();
        }

        // A fresh connection is opened because the first one was disconnected. The status of this
        // second request is not checked here.
        conn = url.openConnection();
        httpConn = toHttpConnection(conn);
        return httpConn == null ? null : httpConn.getInputStream();
    }

    private static HttpURLConnection toHttpConnection(URLConnection conn) {
        // HttpsURLConnection extends HttpURLConnection, so both branches return the same object.
        // Other schemes, such as file:, give null.
        if (conn instanceof HttpsURLConnection) {
            return (HttpsURLConnection) conn;
        } else if (conn instanceof HttpURLConnection)
            return (HttpURLConnection) conn;

        return null;
    }
}
