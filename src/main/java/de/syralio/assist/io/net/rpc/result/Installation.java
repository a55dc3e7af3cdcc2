/*
 * Reads an installation description from a server reply: its name, origin coordinates, camera
 * settings and map overlay info, all nested under "installation". A null reply, or one without
 * that key, leaves zero coordinates and a null name, camera and map. Parsing runs top to bottom in
 * one try block, so the first JSONException or NullPointerException stops it and is only printed;
 * fields set before the failure remain. Camera and MapInfo are inner classes whose public fields
 * the constructor fills directly.
 */
package de.syralio.assist.io.net.rpc.result;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installation of a locating system: its location, camera and map settings
 */
public class Installation {
    /**
     * Zero until an origin with both lat and lng is parsed, or until the setters are called.
     */
    private double lat, lng;
    private String name;
    private MapInfo map;
    private Camera camera;

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public MapInfo getMap() {
        return this.map;
    }

    public Camera getCamera() {
        return this.camera;
    }

    public class Camera {
        public double zoom, bearing, lat, lng;
    }

    public class MapInfo {
        public double lat, lng, height, width, rotation;
        public String url;
    }

    public Installation(JSONObject response) {

        if (response != null) {
            boolean containsInstallation = response.has("installation");
            try {
                if (containsInstallation) {
                    JSONObject installation = response.getJSONObject("installation");

                    // check if there is a name to it
                    if (installation.has("name")) {
                        name = installation.getString("name");
                        Log.v(getClass().getSimpleName(), "System in " + name);
                    }
                    // check for the location
                    if (installation.has("origin")) {
                        // Both coordinates must be present; an origin with only lat leaves lat and
                        // lng at zero.
                        if (installation.getJSONObject("origin").has("lat") &&
                                installation.getJSONObject("origin").has("lng"))
                            try {
                                lat = installation.getJSONObject("origin").getDouble("lat");
                                lng = installation.getJSONObject("origin").getDouble("lng");
                            } catch (NumberFormatException e1) {
                                Log.v(getClass().getSimpleName(), e1.getLocalizedMessage());
                            }
                    }
                    // check for the camera
                    if (installation.has("camera")) {
                        JSONObject cam = installation.getJSONObject("camera");
                        // The camera is assigned before zoom and bearing are read. A camera JSON
                        // missing "zoom" therefore leaves a camera with zero values, and map
                        // parsing is skipped.
                        camera = new Camera();
                        camera.zoom = cam.getDouble("zoom");
                        camera.bearing = cam.getDouble("bearing");
                        // The camera origin is optional, but when present it needs both lat and
                        // lng.
                        if (cam.has("origin")) {
                            JSONObject origin = cam.getJSONObject("origin");
                            camera.lat = origin.getDouble("lat");
                            camera.lng = origin.getDouble("lng");
                        }
                    }
                    // check for the map info
                    if (installation.has("map")) {
                        JSONObject mapObj = installation.getJSONObject("map");
                        // Each map section is optional; absent ones leave zero values and a null
                        // url.
                        map = new MapInfo();
                        // lat + lng
                        if (mapObj.has("origin")) {
                            JSONObject origin = mapObj.getJSONObject("origin");
                            map.lat = origin.getDouble("lat");
                            map.lng = origin.getDouble("lng");
                        }
                        // width + height
                        if (mapObj.has("scale")) {
                            // Width is set before height is read, so a scale missing "height"
                            // keeps the width and ends parsing.
                            JSONObject scale = mapObj.getJSONObject("scale");
                            map.width = scale.getDouble("width");
                            map.height = scale.getDouble("height");
                        }
                        // rotation
                        if (mapObj.has("rotation")) {
                            map.rotation = mapObj.getDouble("rotation");
                        }
                        // url to map
                        if (mapObj.has("URL")) {
                            map.url = mapObj.getString("URL");
                        }
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // The caller is not told of the failure and receives a partly filled object.
                e.printStackTrace();
            }
        }

    }
}
