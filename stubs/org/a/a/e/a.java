// Stand-in for the JSON-RPC client library's protocol version choice.
package org.a.a.e;

/**
 * The JSON-RPC protocol version a client speaks. Its text goes into the "jsonrpc" member of each
 * request.
 */
public enum a {
    VERSION_2("2.0");

    private final String text;

    a(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
