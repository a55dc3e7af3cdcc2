/*
 * A mutable ServiceEvent whose with-methods each set one field and return this, so calls chain in
 * any order. Fields that are never set keep their defaults: an empty message, the UNDEFINED type,
 * code -1 and no data.
 */
package de.syralio.assist.io.event;

import org.json.JSONObject;

public class EventBuilder implements ServiceEvent {

    private String message = "";
    private EventType type = EventType.UNDEFINED;
    private int id = -1;
    private JSONObject data = null;

    public EventBuilder withType(EventType type) {
        this.type = type;
        return this;
    }

    public EventBuilder withCode(int id) {
        this.id = id;
        return this;
    }

    public EventBuilder withData(JSONObject data) {
        this.data = data;
        return this;
    }

    public EventBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public int getCode() {
        return id;
    }

    public EventType getType() {
        return type;
    }

    @Override
    public String getText() {
        return this.message;
    }

    @Override
    public JSONObject getData() {
        return data;
    }

    @Override
    public String toString() {
        // Null data prints as an empty string, so an event built with no setters renders as "-1
        // UNDEFINED" followed by two spaces.
        return id + " " + type + " " + message + " " + (null == data ? "" : data.toString());
    }

}
