/*
 * Keeps receivers by name and one map marker per receiver, placed through the controller's
 * projection. updateMarkers drives the work: for each stored receiver it either moves the existing
 * marker or passes the key to addMarker. addMarker builds the marker options on the calling thread
 * and adds the marker on the UI thread. markersByKey is package-visible so PolylineManager can
 * start its lines at marker positions, and the shared visibility field makes markers created later
 * follow the last setVisible call.
 */
package de.syralio.assist.android.ui.activity.overlay;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.syralio.assist.data.Position;
import de.syralio.assist.data.Receiver;
import de.syralio.assist.demo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class ReceiverMarkers {

    private BitmapDescriptor markerIcon = null;
    private int visibility = View.VISIBLE;
    private ArrayList<Marker> markers = new ArrayList<>();

    private HashMap<String, Receiver> receivers = new HashMap<>();
    HashMap<String, Marker> markersByKey = new HashMap<>();

    public ReceiverMarkers(){
        markerIcon = BitmapDescriptorFactory.fromResource(R.mipmap.receiver);
    }

    public void addReceiver(Receiver newRec){
        // The first receiver stored under a name is kept; a later one with the same name is
        // ignored, so its position is never read.
        if(!receivers.keySet().contains(newRec.getName())) {
            receivers.put(newRec.getName(), newRec);
        }
    }

    private void addMarker(final String key, final MapLayerController controller, Activity activity){
        // The marker is recorded in markers and markersByKey only inside the posted runnable, so
        // the key stays absent until the UI thread has run it.
        if(!markersByKey.containsKey(key)) {
            final MarkerOptions options = new MarkerOptions()
                    .icon(markerIcon)
                    .anchor(.5f, .5f);
            try {
                options.position(controller.projection.toLatLng(
                        receivers.get(key).getPosition().getLatitude(),
                        receivers.get(key).getPosition().getLongitude()));

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Marker marker = controller.getMap().addMarker(options);
                        marker.setAlpha(1.0f);
                        // New markers take the current visibility, so a setVisible(false) made
                        // before creation still applies to them.
                        marker.setVisible(visibility == View.VISIBLE);
                        marker.setTitle(key);
                        markers.add(marker);
                        markersByKey.put(key, marker);

                    }
                });
            } catch (ExceptionInInitializerError exc) {}
        }
    }

    /**
     * Set if the receiver markers should be rendered or not.
     * @param isVisible  boolean
     */
    public void setVisible(boolean isVisible){
        visibility = isVisible ? View.VISIBLE : View.INVISIBLE;
        // Only markers already created are changed here; ones still queued read visibility when
        // their runnable runs.
        for (String key: markersByKey.keySet()) {
            markersByKey.get(key).setVisible(visibility == View.VISIBLE);
        }
    }

    public void updateMarkers(MapLayerController controller, Activity activity){

        Iterator<String> iterator = receivers.keySet().iterator();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            if (markersByKey.containsKey(key)) {
                Position infoposition = receivers.get(key).getPosition();
                // Receiver coordinates go through the same projection that addMarker uses before
                // the marker is moved.
                LatLng markerposition = controller.projection.toLatLng(
                        infoposition.getLatitude(),
                        infoposition.getLongitude());
                Log.v("Rece", key +  " " + markerposition.toString());
                markersByKey.get(key).setPosition(markerposition);
            } else {
                addMarker(key, controller, activity);
            }
        }
    }

    /**
     * Removes each marker from the map, then empties all three collections, so updateMarkers
     * creates nothing until receivers are added again.
     */
    public void clear(){
        for (Marker m : markers) {
            m.setVisible(false);
            m.remove();
        }
        markersByKey.clear();
        receivers.clear();
        markers.clear();
    }

}
