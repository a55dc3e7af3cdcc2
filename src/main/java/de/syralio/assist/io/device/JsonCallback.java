/*
 * Single-method callback that receives a JSONObject result.
 */
package de.syralio.assist.io.device;

import org.json.JSONObject;

public interface JsonCallback {
    public void onJson(JSONObject jsonResult);
}
