/*
 * A read-only view of a service event: an integer code, a category from the nested enum, text and
 * optional JSON data.
 */
package de.syralio.assist.io.event;

import org.json.JSONObject;

public interface ServiceEvent {

    /**
     * UNDEFINED is the type EventBuilder reports when no type is set.
     */
    public enum EventType {
        UNDEFINED,
        CONNECTION,
        LOGOUT,
        STATUS,
        AUDIOSIGNAL,
        SERVER,
        DEVICE_SLOT_ID,
        PYRAMID_EXTENSION,
        EXTENSION,
        IMU_POSITION,
        LOS_RECEPTION,
        PARAMS,
        INFO,
        BLE,
        LOST_INTERNET_CONNECTION
    }

    public int getCode();

    public EventType getType();

    public String getText();

    public JSONObject getData();

}
