/*
 * Callback that receives JSON objects one at a time, then a completion call.
 */
package de.syralio.assist.io.callbacks;

import org.json.JSONObject;

public interface DataListener {
    void onData(JSONObject data);
    void onDone();
}
