/*
 * Holds plain public mutable fields in one instance that every caller shares through getInstance.
 * MapLayerController copies the layer flags only in its constructor but reads zoomLevel on every
 * zoom, so only a zoomLevel change reaches an existing controller without a setter call.
 */
package de.syralio.assist.android.ui.support;

/**
 * The UI flags of the app, one instance per process. The drawer toggles and dialogs change them,
 * MapLayerController starts its layers from them, and PreferencesStore saves and restores the
 * layer, developer, rotation, fusion and zoom flags.
 */
public class DeveloperSettings {

    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final DeveloperSettings instance = new DeveloperSettings();

    public static DeveloperSettings getInstance() {
        return instance;
    }

    /** Set once the first-run steps of MapActivity have been done in this process. */
    public boolean firstRunDone = false;
    public boolean developerMode = false;

    // map layers
    public boolean mapVisibility = true;
    public boolean losVisibility = true;
    public boolean showReceivers = true;
    public boolean showTrajectory = true;
    public boolean showUncertainty = true;
    public boolean showImu = false;

    public boolean autoRotate = false;
    public boolean enableFusion = false;
    public boolean enableLog = false;
    /** Simulates a dead zone: the locating engine is off and the map marks it. */
    public boolean disableAssist = false;

    /** Map zoom factor 1, 2, 4 or 8 (picked in the zoom dialog). */
    public int zoomLevel = 1;
}
