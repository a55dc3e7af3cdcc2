/*
 * Callback with three separate channels: an int, a DeviceContext or a JSON object.
 */
package de.syralio.assist.io.callbacks;

import de.syralio.assist.data.DeviceContext;

import org.json.JSONObject;

public interface ResultListener {
    void onValue(int value);
    void onContext(DeviceContext context);
    void onJson(JSONObject jsonResult);
}
