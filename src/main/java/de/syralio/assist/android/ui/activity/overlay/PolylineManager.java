package de.syralio.assist.android.ui.activity.overlay;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Draws one Polyline per key, from the key's receiver marker to a given position.
 */
public class PolylineManager {

    /** Initialized keys **/
    public ArrayList<String> names = new ArrayList<>();
    /** One polyline per initialized key **/
    private ArrayList<Polyline> polylines = new ArrayList<>();

    public HashSet<String> identifiers = new HashSet<>();

    /**
     * Adds one polyline per key to the map.
     *
     * @param nodes keys of the lines
     * @param googleMap map to draw on
     */
    public void addPolylines(Set<String> nodes, GoogleMap googleMap) {
        // Each key adds one entry to names and one polyline, so index i in names matches index i
        // in polylines. A duplicate key adds a second pair. New lines start with no points.
        for (final String key : nodes) {
            /** every time we add a new line, add it to the identifier list */
            names.add(key);

            /** and add it to the drawable polylines */
            final Polyline polyline = googleMap.addPolyline(new PolylineOptions().color(Color.GREEN)
                    .width(4.0f).geodesic(false).visible(true).zIndex(3.0f));
            polyline.setPoints(new ArrayList<LatLng>());
            polylines.add(polyline);
        }
    }

    /**
     * Only runs while enabled. Keys are matched to polylines by position in names, so both lists
     * must stay in step.
     */
    public void updatePolylines(JSONObject reception, LatLng ownPosition, ReceiverMarkers receiverMarkers){
        if(enabled){
            int index = 0;
            for (String key: names) {
                    // this key is present, draw an edge to it.
                    if (reception.has(key) && index < polylines.size()) {
                        try {
                            // Exactly two points: this key's receiver marker first, then ownPosition.
                            ArrayList<LatLng> latLngs = new ArrayList<>(2);
                            latLngs.add(receiverMarkers.markersByKey.get(key).getPosition());
                            latLngs.add(ownPosition);

                            polylines.get(index).setPoints(latLngs);
                            polylines.get(index).setVisible(true);
                            // value below 0.5, paint it green
                            if (reception.getDouble(key) < 0.5) {
                                polylines.get(index).setColor(Color.GREEN);
                            // otherwise paint it red
                            }else {
                                polylines.get(index).setColor(Color.RED);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // deactivate element
                        polylines.get(index).setVisible(false);
                    }
                // Advances for every key, drawn or not, to stay aligned with polylines.
                index++;
            }
        }
    }

    private boolean enabled;

    public void setEnabled(boolean enable){
        // Disabling also walks all polylines. Enabling only sets the flag, so the lines change
        // again on the next updatePolylines call.
        if(enable) enable(); else disable();
    }

    private void enable() { enabled = true; }
    private void disable() {
        enabled = false;
        for(int i = 0; i < polylines.size(); ++i){
            polylines.get(i).setVisible(false);
        }
    }

}
