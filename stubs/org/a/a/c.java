// Stand-in for the JSON-RPC client library's exception: a call that did not yield a result.
package org.a.a;

/**
 * Thrown by {@link b#b(String, org.json.JSONObject)}. getCause() tells why: the transport error
 * (HttpHostConnectException, UnknownHostException, ConnectTimeoutException, SocketTimeoutException,
 * ...), an HttpResponseException for an HTTP status other than 200, a JSONException for a body
 * that is no JSON-RPC response, or a ClientProtocolException for an "error" answer of the server.
 */
public class c extends Exception {

    public c(String message, Throwable cause) {
        super(message, cause);
    }
}
