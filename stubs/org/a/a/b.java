// Stand-in for the JSON-RPC client library: a JSON-RPC 2.0 client over HTTP POST with Apache HttpClient.
package org.a.a;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A client for one server URL. Each call of b(String, JSONObject) posts one request and waits for
 * its answer.
 */
public class b {

    private static final AtomicInteger ids = new AtomicInteger();

    private final String url;
    private final org.a.a.e.a version;
    private int connectTimeout = 0;
    private int readTimeout = 0;

    private b(String url, org.a.a.e.a version) {
        this.url = url;
        this.version = version;
    }

    /**
     * Creates a client for the given URL. The URL is only used when a call is made, so a bad URL
     * shows up there (an IllegalArgumentException, or a c whose cause tells what failed).
     */
    public static b a(String url, org.a.a.e.a version, Context context) {
        return new b(url, version);
    }

    /** Connect timeout in ms, 0 = none. */
    public void b(int ms) {
        connectTimeout = ms;
    }

    /** Read timeout in ms, 0 = none. */
    public void a(int ms) {
        readTimeout = ms;
    }

    /**
     * Calls the method and returns the "result" of the answer as org.json parses it (JSONObject,
     * JSONArray, String, Number, Boolean), or null for a JSON null.
     */
    public Object b(String method, JSONObject params) throws c {
        final int id = ids.incrementAndGet();
        final JSONObject request = new JSONObject();
        try {
            request.put("jsonrpc", version.toString());
            request.put("method", method);
            request.put("params", params != null ? params : new JSONObject());
            request.put("id", id);
        } catch (JSONException e) {
            throw new c("Cannot build request for " + method, e);
        }

        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams httpParams = client.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        final String body;
        HttpPost post = null;
        try {
            post = new HttpPost(url);
            final StringEntity entity = new StringEntity(request.toString(), "UTF-8");
            entity.setContentType("application/json");
            post.setEntity(entity);
            post.setHeader("Accept", "application/json");
            final HttpResponse response = client.execute(post);
            final int status = response.getStatusLine().getStatusCode();
            body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
            if (status != 200) {
                throw new c("Calling " + method + " at " + url + " failed",
                        new HttpResponseException(status, response.getStatusLine().getReasonPhrase()));
            }
        } catch (ConnectException e) {
            // A refused connection is told as the host that could not be reached, with the
            // socket's exception as its cause, as Android's HttpClient tells it (HttpClient 4.5
            // passes the bare ConnectException on).
            final HttpHost host = new HttpHost(post.getURI().getHost(), post.getURI().getPort(), post.getURI().getScheme());
            throw new c("Calling " + method + " at " + url + " failed",
                    e instanceof HttpHostConnectException ? e : new HttpHostConnectException(host, e));
        } catch (IOException e) {
            throw new c("Calling " + method + " at " + url + " failed", e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        final JSONObject answer;
        try {
            answer = new JSONObject(body);
        } catch (JSONException e) {
            throw new c("Answer to " + method + " is no JSON-RPC response", e);
        }
        final Object error = answer.opt("error");
        if (error != null && error != JSONObject.NULL) {
            String text = String.valueOf(error);
            if (error instanceof JSONObject) {
                text = ((JSONObject) error).optInt("code") + " " + ((JSONObject) error).optString("message");
            }
            throw new c("Server answered " + method + " with an error: " + text,
                    new ClientProtocolException(text));
        }
        if (!answer.has("result")) {
            throw new c("Answer to " + method + " has no result",
                    new JSONException("No result in " + body));
        }
        final Object result = answer.opt("result");
        return result == JSONObject.NULL ? null : result;
    }
}
