/*
 * Keeps the map layers of MapActivity in step with three inputs: position callbacks, the receiver
 * list and the EXTENSION data. updateExtension must run first with a non-zero origin, because
 * project returns null until then and drawReceivers returns early. Worker-thread entry points
 * project on the caller's thread and post the map changes, so the marker, circle and line fields
 * are only touched inside posted runnables, while the volatile fields are read across threads.
 * Lines of sight need all three inputs: a visible own marker, a reception JSON, and polylines that
 * drawReceivers creates for the markers ReceiverMarkers has placed. Toggle setters store their
 * flag, so layers created later start in the current state.
 */
package de.syralio.assist.android.ui.activity.overlay;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.syralio.assist.BitmapLoader;
import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.android.ui.support.BitmapCache;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.data.Receiver;
import de.syralio.assist.io.net.rpc.result.Installation;
import de.syralio.assist.sensor.GeoCalculator;

import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * The map of MapActivity and its layers. Positions arrive as x/y metres of the installation and
 * are projected to lat/lng from the installation's origin (sent in the EXTENSION data); until the
 * origin is known nothing is drawn. Layers on the map:
 * own marker (title OWN_TITLE) with its uncertainty circle, the trajectory line, the receivers'
 * markers (title = receiver name) with one line of sight per receiver, markers and circles of the
 * other devices (title = device id, coloured per id), the IMU marker (title IMU_TITLE), the dead
 * zone circle and the installation's map image as ground overlay.
 * Map changes run on the UI thread.
 */
public class MapLayerController {

    private static final String TAG = MapLayerController.class.getSimpleName();

    public static final String OWN_TITLE = "own";
    public static final String IMU_TITLE = "imu";
    /** Camera zoom at zoom level 1 when the installation has no camera. */
    static final float DEFAULT_ZOOM = 18.0f;
    /** Radius in metres of the dead zone mark. */
    static final double DEAD_ZONE_RADIUS = 5.0;

    /** x/y metres to lat/lng from the installation's origin. */
    public final Projection projection = new Projection();
    /** Raised by MapActivity every 300 ms; an own position is drawn only when it is set. */
    public volatile boolean redrawPending = false;
    /** Whether IMU positions are shown; a new IMU marker starts with this visibility. */
    public volatile boolean imuShown;

    private final MapActivity activity;
    /**
     * Created with the controller and handed out by getMap; every layer in this class is added to
     * it.
     */
    private final GoogleMap map = new GoogleMap();
    /**
     * Holds the receivers and their markers; drawReceivers reads its markersByKey to decide which
     * lines of sight to create.
     */
    private final ReceiverMarkers receiverMarkers = new ReceiverMarkers();
    /**
     * Not final: clearReceivers disables it and replaces it with an empty manager, which forgets
     * the old line names.
     */
    private PolylineManager polylineManager = new PolylineManager();
    /**
     * Added once in the constructor; from then on, only its points and visibility change.
     */
    private final Polyline trajectory;
    /**
     * Grows by one point for each drawn own position, and is emptied only by showServiceStarted.
     */
    private final ArrayList<LatLng> trajectoryPoints = new ArrayList<>();
    /**
     * Keyed by device id. A marker and its circle are always added and cleared together, so both
     * maps hold the same keys.
     */
    private final HashMap<String, Marker> deviceMarkers = new HashMap<>();
    private final HashMap<String, Circle> deviceCircles = new HashMap<>();

    private Marker ownMarker;
    private Circle uncertaintyCircle;
    private Marker imuMarker;
    private Circle deadZoneMark;
    private GroundOverlay mapOverlay;

    /**
     * These flags mirror the toggles and are written inside posted runnables, so layers created
     * later read the current state.
     */
    private boolean mapVisible;
    private boolean losVisible;
    private boolean trajectoryVisible;
    private boolean uncertaintyVisible;
    /**
     * Volatile because updatePosition reads it on the caller's thread, while setImuEnabled writes
     * it directly rather than on the UI thread.
     */
    private volatile boolean imuEnabled;
    /**
     * When true, the first own position drawn adds the dead-zone circle if none exists yet.
     */
    private boolean deadZone = false;

    /**
     * Null until an EXTENSION with a non-zero origin arrives; updateExtension compares new origins
     * against it, and drawReceivers waits for it.
     */
    private LatLng origin;
    /**
     * Stays null before the first origin, and zoom does nothing while it is null.
     */
    private LatLng cameraTarget;
    private float baseZoom = DEFAULT_ZOOM;
    private float bearing = 0.0f;
    private String mapUrl;
    private JSONObject losReception;
    /** Last own position (x, y, sigma), drawn again on resume. */
    private volatile double[] lastOwn;

    public MapLayerController(MapActivity activity) {
        this.activity = activity;
        DeveloperSettings settings = DeveloperSettings.getInstance();
        mapVisible = settings.mapVisibility;
        losVisible = settings.losVisibility;
        trajectoryVisible = settings.showTrajectory;
        uncertaintyVisible = settings.showUncertainty;
        imuShown = settings.showImu;
        imuEnabled = settings.showImu;
        receiverMarkers.setVisible(settings.showReceivers);
        polylineManager.setEnabled(losVisible);
        // Starts with no points and with its visibility taken from the settings.
        trajectory = map.addPolyline(new PolylineOptions().color(Color.BLUE).width(3.0f).visible(trajectoryVisible));
    }

    public GoogleMap getMap() {
        return map;
    }

    // -- positions ---------------------------------------------------------------------------

    /**
     * The own position from the locating service. It is kept, but drawn only when a redraw is
     * pending, so the map is redrawn at most once per tick.
     */
    public void showOwnPosition(double x, double y, double sigma, boolean assist) {
        // Stored even when not drawn, so resume can redraw the latest value.
        lastOwn = new double[]{x, y, sigma};
        if (redrawPending) {
            // Cleared before drawing, so calls between two ticks only update lastOwn; with
            // positions every 100 ms and ticks every 300 ms, one position in three is drawn.
            redrawPending = false;
            updatePosition(x, y, sigma, assist);
        }
    }

    /**
     * Draws a position: with assist the own marker, its uncertainty circle (radius from the
     * smoothed error), the trajectory and the lines of sight; without it the IMU estimate.
     */
    public void updatePosition(double x, double y, final double error, final boolean assist) {
        // IMU positions are dropped before projection when IMU is disabled; assist positions
        // always pass this check.
        if (!assist && !imuEnabled) {
            return;
        }
        // Projected on the caller's thread; a null result stops here, before anything is posted.
        final LatLng position = project(x, y);
        if (position == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (assist) {
                    drawOwnPosition(position, error);
                } else {
                    drawImuPosition(position);
                }
            }
        });
    }

    private void drawOwnPosition(LatLng position, double error) {
        if (ownMarker == null) {
            // Anchored at its centre, so the marker sits on the position rather than above it.
            ownMarker = map.addMarker(new MarkerOptions().position(position).anchor(.5f, .5f));
            ownMarker.setTitle(OWN_TITLE);
        } else {
            ownMarker.setPosition(position);
        }
        // Shown on every draw, because showServiceStopped hides it.
        ownMarker.setVisible(true);

        // The radius is the error run through SignalSmoother.computeRadius with 1 and then through
        // SignalSmoother.smooth; the circles of other devices use computeRadius alone.
        float radius = SignalSmoother.smooth(SignalSmoother.computeRadius(error, 1));
        if (uncertaintyCircle == null) {
            uncertaintyCircle = map.addCircle(new CircleOptions().center(position).radius(radius)
                    .fillColor(Color.argb(64, 0, 0, 255)).visible(uncertaintyVisible));
        } else {
            uncertaintyCircle.setCenter(position);
            uncertaintyCircle.setRadius(radius);
            uncertaintyCircle.setVisible(uncertaintyVisible);
        }

        // setPoints gets the whole list every time, so the line shows every drawn position since
        // the service started.
        trajectoryPoints.add(position);
        trajectory.setPoints(trajectoryPoints);
        trajectory.setVisible(trajectoryVisible);

        // A dead zone enabled before any own marker existed is marked here, at the first drawn
        // position.
        if (deadZone && deadZoneMark == null) {
            markDeadZone();
        }
        // Lines of sight follow the marker that was just moved.
        drawLinesOfSight();
    }

    private void drawImuPosition(LatLng position) {
        if (imuMarker == null) {
            imuMarker = map.addMarker(new MarkerOptions().position(position)
                    .icon(BitmapDescriptorFactory.defaultMarker(hueOf(Color.MAGENTA))).anchor(.5f, .5f));
            imuMarker.setTitle(IMU_TITLE);
            // A new marker takes the current imuShown; later changes reach it only through
            // setImuVisible.
            imuMarker.setVisible(imuShown);
        } else {
            imuMarker.setPosition(position);
        }
    }

    /**
     * Another device's position (all-positions): a marker and a circle of radius sigma in the
     * colour of its id.
     */
    public void showReceiverPosition(final String id, double x, double y, final double sigma) throws IOException {
        final LatLng position = project(x, y);
        if (position == null) {
            return;
        }
        final int color = ColorUtil.pickColor(id);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Marker marker = deviceMarkers.get(id);
                Circle circle = deviceCircles.get(id);
                // Marker and circle are created together, so a known marker always has a known
                // circle.
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions().position(position)
                            .icon(BitmapDescriptorFactory.defaultMarker(hueOf(color))).anchor(.5f, .5f));
                    marker.setTitle(id);
                    deviceMarkers.put(id, marker);
                    // Filled with the id's colour at alpha 64; unlike the own circle, the radius
                    // is not smoothed.
                    circle = map.addCircle(new CircleOptions().center(position)
                            .radius(SignalSmoother.computeRadius(sigma, 1))
                            .fillColor(Color.argb(64, Color.red(color), Color.green(color), Color.blue(color))));
                    deviceCircles.put(id, circle);
                } else {
                    marker.setPosition(position);
                    circle.setCenter(position);
                    circle.setRadius(SignalSmoother.computeRadius(sigma, 1));
                }
            }
        });
    }

    /** Removes the other devices' markers and circles. */
    public void clearPositions() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (Marker marker : deviceMarkers.values()) {
                    marker.remove();
                }
                for (Circle circle : deviceCircles.values()) {
                    circle.remove();
                }
                // Cleared after removal, so the next position of any id creates a fresh marker and
                // circle.
                deviceMarkers.clear();
                deviceCircles.clear();
            }
        });
    }

    // -- receivers and lines of sight ----------------------------------------------------------

    /** Forgets the receivers and their lines of sight, and removes their markers. */
    public void clearReceivers() {
        receiverMarkers.clear();
        // The old manager is disabled before it is dropped; the new one has no lines until
        // drawReceivers creates them.
        polylineManager.setEnabled(false);
        polylineManager = new PolylineManager();
        polylineManager.setEnabled(losVisible);
    }

    public void addReceiver(Receiver receiver) {
        receiverMarkers.addReceiver(receiver);
    }

    /**
     * Places the receivers' markers at their projected positions (nothing before the origin is
     * known) and gives every receiver with a marker its line of sight.
     */
    public void drawReceivers() {
        // Receiver markers need the projection, so drawing waits for the origin; updateExtension
        // calls this method again once it sets the origin.
        if (origin == null) {
            return;
        }
        receiverMarkers.updateMarkers(this, activity);
        // posted after the markers ReceiverMarkers posts, so their keys are in markersByKey
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only receivers that have a marker but no line yet get a polyline, so existing
                // lines are kept.
                Set<String> newKeys = new HashSet<>(receiverMarkers.markersByKey.keySet());
                newKeys.removeAll(polylineManager.names);
                polylineManager.addPolylines(newKeys, map);
                // Applied again after adding, so new lines follow the current toggle.
                polylineManager.setEnabled(losVisible);
                drawLinesOfSight();
            }
        });
    }

    /** The reception per receiver name: below 0.5 the line to it is green, otherwise red. */
    public void updateLosReception(final JSONObject reception) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Kept so that later own positions and toggles redraw with the latest reception.
                losReception = reception;
                drawLinesOfSight();
            }
        });
    }

    private void drawLinesOfSight() {
        // Nothing is drawn without reception data or a shown own marker; the marker is hidden
        // while the service is stopped.
        if (losReception == null || ownMarker == null || !ownMarker.isVisible()) {
            return;
        }
        // every key in polylineManager.names has a marker (drawReceivers adds only those)
        polylineManager.updatePolylines(losReception, ownMarker.getPosition(), receiverMarkers);
    }

    // -- installation -------------------------------------------------------------------------

    /**
     * The EXTENSION data. A new installation origin moves the projection, the camera and the
     * receivers; a new map URL loads the image (cached) and lays it on the map.
     */
    public void updateExtension(JSONObject extension) {
        final Installation installation = new Installation(extension);
        // An origin of lat 0 and lng 0 is treated as absent, so such an EXTENSION changes nothing,
        // not even the map image.
        if (installation.getLat() == 0.0 && installation.getLng() == 0.0) {
            return;
        }
        final LatLng newOrigin = new LatLng(installation.getLat(), installation.getLng());
        // On the first call origin is null, so equals is false; an unchanged origin skips the
        // camera and receiver updates.
        if (!newOrigin.equals(origin)) {
            projection.setOrigin(newOrigin);
            Installation.Camera camera = installation.getCamera();
            // A camera moves the target only if its lat or lng is non-zero; its zoom and bearing
            // apply whenever the camera exists.
            boolean cameraOrigin = camera != null && (camera.lat != 0.0 || camera.lng != 0.0);
            cameraTarget = cameraOrigin ? new LatLng(camera.lat, camera.lng) : newOrigin;
            baseZoom = camera != null ? (float) camera.zoom : DEFAULT_ZOOM;
            bearing = camera != null ? (float) camera.bearing : 0.0f;
            // Set before zoom and drawReceivers, because drawReceivers returns early while origin
            // is null.
            origin = newOrigin;
            zoom();
            drawReceivers();
            // The next own position is drawn at once, in the new frame.
            redrawPending = true;
        }
        Installation.MapInfo info = installation.getMap();
        // The image is loaded only when the URL changes; sending the same URL again does not
        // reload it.
        if (info != null && info.url != null && !info.url.equals(mapUrl)) {
            mapUrl = info.url;
            loadMapImage(info);
        }
    }

    private void loadMapImage(final Installation.MapInfo info) {
        // Loading runs on its own thread; only adding the overlay is posted to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    URL url = new URL(info.url);
                    // The cache is tried first; a miss downloads the image.
                    bitmap = BitmapCache.load(url);
                    if (bitmap == null) {
                        bitmap = BitmapLoader.downloadBitmap(url);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Map image not loaded from " + info.url, e);
                }
                // A failed load returns here and leaves any earlier overlay in place.
                if (bitmap == null) {
                    return;
                }
                final BitmapDescriptor image = BitmapDescriptorFactory.fromBitmap(bitmap);
                // The installation's scale is metres per image pixel.
                final float width = (float) (info.width * bitmap.getWidth());
                final float height = (float) (info.height * bitmap.getHeight());
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mapOverlay != null) {
                            // Only one overlay exists at a time; the old one is removed before the
                            // new one is added.
                            mapOverlay.remove();
                        }
                        // position(latLng, width, height) places the image's anchor, which is its
                        // centre by default, at info.lat and info.lng, with the size in metres.
                        mapOverlay = map.addGroundOverlay(new GroundOverlayOptions().image(image)
                                .position(new LatLng(info.lat, info.lng), width, height)
                                .bearing((float) info.rotation).visible(mapVisible));
                    }
                });
            }
        }).start();
    }

    // -- camera ---------------------------------------------------------------------------------

    /** Applies DeveloperSettings.zoomLevel (1, 2, 4, 8: each doubling is one camera zoom step). */
    public void zoom() {
        if (cameraTarget == null) {
            return;
        }
        // Levels below 1 count as 1, so the zoom never goes below baseZoom.
        int level = Math.max(1, DeveloperSettings.getInstance().zoomLevel);
        // Adds log2 of the level: levels 1, 2, 4 and 8 add 0, 1, 2 and 3, so with baseZoom 18,
        // level 4 gives 20.
        final float zoom = baseZoom + (float) (Math.log(level) / Math.log(2));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                map.moveCamera(cameraTarget, zoom, bearing);
            }
        });
    }

    /** Redraws the last own position. */
    public void resume() {
        zoom();
        if (lastOwn != null) {
            // Forces the draw, because showOwnPosition draws only while this flag is set.
            redrawPending = true;
            // The assist flag is not stored, so the redraw always passes true.
            showOwnPosition(lastOwn[0], lastOwn[1], lastOwn[2], true);
        }
    }

    // -- service state --------------------------------------------------------------------------

    /** A new run starts a new trajectory. */
    public void showServiceStarted() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Drops the points of the previous run and gives the line the empty list.
                trajectoryPoints.clear();
                trajectory.setPoints(trajectoryPoints);
                // Turns back on the lines of sight that showServiceStopped disabled.
                polylineManager.setEnabled(losVisible);
            }
        });
    }

    /** Without service there is no own position: its marker, circle and lines are hidden. */
    public void showServiceStopped() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ownMarker != null) {
                    ownMarker.setVisible(false);
                }
                if (uncertaintyCircle != null) {
                    uncertaintyCircle.setVisible(false);
                }
                // Lines are disabled rather than removed, so showServiceStarted or setLosVisible
                // can bring them back.
                polylineManager.setEnabled(false);
            }
        });
    }

    // -- layer toggles -------------------------------------------------------------------------

    /** The installation's map image. */
    public void setMapVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored so that an overlay loaded later starts with this visibility.
                mapVisible = visible;
                if (mapOverlay != null) {
                    mapOverlay.setVisible(visible);
                }
            }
        });
    }

    public void setLosVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                losVisible = visible;
                polylineManager.setEnabled(visible);
                // Redraws at once, so the lines do not wait for the next position.
                drawLinesOfSight();
            }
        });
    }

    public void setReceiversVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No flag is stored here; ReceiverMarkers keeps the visibility itself.
                receiverMarkers.setVisible(visible);
            }
        });
    }

    public void setTrajectoryVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                trajectoryVisible = visible;
                trajectory.setVisible(visible);
            }
        });
    }

    public void setUncertaintyVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                uncertaintyVisible = visible;
                if (uncertaintyCircle != null) {
                    uncertaintyCircle.setVisible(visible);
                }
            }
        });
    }

    /** Disabled, IMU positions are ignored and the IMU marker is removed. */
    public void setImuEnabled(final boolean enabled) {
        // Written before posting, so updatePosition drops IMU positions at once, even before the
        // marker is removed.
        imuEnabled = enabled;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!enabled && imuMarker != null) {
                    // Removed rather than hidden; after re-enabling, the next IMU position creates
                    // a new marker with the current imuShown.
                    imuMarker.remove();
                    imuMarker = null;
                }
            }
        });
    }

    public void setImuVisible(final boolean visible) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // imuShown is not changed here, so a marker created after a removal takes whatever
                // imuShown holds.
                if (imuMarker != null) {
                    imuMarker.setVisible(visible);
                }
            }
        });
    }

    /** Marks (or unmarks) the simulated dead zone with a grey circle at the own position. */
    public void setDeadZone(final boolean deadZone) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MapLayerController.this.deadZone = deadZone;
                // Any old mark is removed first, so enabling twice still leaves one circle, at the
                // current own position.
                if (deadZoneMark != null) {
                    deadZoneMark.remove();
                    deadZoneMark = null;
                }
                // Without an own marker, drawOwnPosition adds the mark at the first position.
                if (deadZone && ownMarker != null) {
                    markDeadZone();
                }
            }
        });
    }

    private void markDeadZone() {
        // The circle stays where the own marker was when it was added; later positions do not move
        // it.
        deadZoneMark = map.addCircle(new CircleOptions().center(ownMarker.getPosition())
                .radius(DEAD_ZONE_RADIUS).fillColor(Color.argb(96, 128, 128, 128)));
    }

    // -- helpers -------------------------------------------------------------------------------

    /** null while the installation's origin is unknown. */
    private LatLng project(double x, double y) {
        try {
            // Projection.toLatLng signals a missing origin with ExceptionInInitializerError, which
            // is turned into null here.
            return projection.toLatLng(x, y);
        } catch (ExceptionInInitializerError e) {
            Log.v(TAG, "No installation origin yet, position not drawn");
            return null;
        }
    }

    private static float hueOf(int color) {
        float[] hsv = new float[3];
        // Only the hue is kept, because defaultMarker takes a hue in degrees from 0 to 360;
        // magenta gives 300.
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * x/y metres (x east, y north) to lat/lng from the installation's origin.
     */
    public static class Projection {

        /**
         * One calculator is shared by setOrigin and toLatLng; both are synchronized on the
         * Projection, so a conversion never overlaps an origin change.
         */
        private final GeoCalculator calculator = new GeoCalculator();

        synchronized void setOrigin(LatLng origin) {
            calculator.setOrigin(origin.latitude, origin.longitude);
        }

        /**
         * @throws ExceptionInInitializerError while no origin is set
         */
        public synchronized LatLng toLatLng(double x, double y) {
            double[] latLng = calculator.offsetFromOrigin(x, y);
            // offsetFromOrigin returns the latitude at index 0 and the longitude at index 1.
            return new LatLng(latLng[0], latLng[1]);
        }
    }
}
