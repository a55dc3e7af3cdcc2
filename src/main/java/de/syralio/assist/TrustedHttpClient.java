/*
 * An Apache HttpClient subclass registers an http scheme on port 80 with plain sockets and an
 * https scheme on port 443. The https socket factory is built from a BKS key store loaded from a
 * raw resource, with its password read from a string resource. The context and both schemes are
 * kept in static fields: the schemes are built once and then registered with each new instance's
 * connection manager. createSslSocketFactory reads the static context, so the constructor must
 * assign it first.
 */
package de.syralio.assist;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

public class TrustedHttpClient extends DefaultHttpClient {

    private static Context context = null;
    private static HttpParams httpParams = null;
    private static SchemeRegistry schemeRegistry = null;
    private static Scheme httpsScheme = null;
    private static Scheme httpScheme = null;
    private static String tag = "MyHttpClient";

    public TrustedHttpClient(Context ctx) {

        // Overwritten by every construction; it must be set before createSslSocketFactory runs
        // because that method reads it.
        TrustedHttpClient.context = ctx;

        // Create the required schemes for HTTP and HTTPS requests.
        if (TrustedHttpClient.httpScheme == null || TrustedHttpClient.httpsScheme == null) {
            TrustedHttpClient.httpScheme = new Scheme("http",
                    PlainSocketFactory.getSocketFactory(), 80);
            TrustedHttpClient.httpsScheme = new Scheme("https",
                    createSslSocketFactory(), 443);
        }

        // Register both schemes
        getConnectionManager().getSchemeRegistry().register(
                TrustedHttpClient.httpScheme);
        getConnectionManager().getSchemeRegistry().register(
                TrustedHttpClient.httpsScheme);
    }

    private SSLSocketFactory createSslSocketFactory() {
        SSLSocketFactory result = null;
        KeyStore trustStore;
        try {
            try {

                trustStore = KeyStore.getInstance("BKS");
                // trust store bundled as raw resource
                InputStream truststoreStream = TrustedHttpClient.context
                        .getResources().openRawResource(R.raw.certs);

                trustStore.load(truststoreStream, TrustedHttpClient.context
                        .getString(R.string.store_pass).toCharArray());
                truststoreStream.close();
                // create SSL socket factory

                result = new SSLSocketFactory(trustStore);
            } catch (UnrecoverableKeyException e) {
                Log.d(tag, e.getMessage());
                result = null;
            } catch (KeyStoreException e) {
                Log.d(tag, e.getMessage());
                result = null;
            } catch (KeyManagementException e) {
                Log.d(tag, e.getMessage());
                result = null;
            } catch (NoSuchAlgorithmException e) {
                Log.d(tag, e.getMessage());
                result = null;
            } catch (IOException e) {
                Log.d(tag, e.getMessage());
                result = null;
            } catch (Exception e) {
                Log.d(tag, e.getMessage());
                result = null;
            }
        } catch (Throwable ignored) {
            // failures while logging (e.g. a null message) are ignored
        }
        // Null whenever loading the store or building the factory failed; the cause was only
        // logged at debug level.
        return result;
    }

}
