package de.syralio.assist.android.ui.activity.overlay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import de.syralio.assist.AppState;
import de.syralio.assist.android.ui.support.DeveloperSettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Wraps the activity's private preferences. open must run before any load or save, because prefs
 * is null until then.
 */
public class PreferencesStore {

    private SharedPreferences prefs;

    private String serverUris;
    private HashSet<String> serverUriSet = new LinkedHashSet<>();

    private int maxUris = 3;

    public PreferencesStore(){

    }

    public PreferencesStore open(Activity activity){
        prefs = activity.getPreferences(android.content.Context.MODE_PRIVATE);
        return this;
    }

    /**
     * Server URIs are stored as one string joined by the euro sign. All entries are returned, but
     * only the last maxUris enter serverUriSet, in stored order. Example: "a€b€c€d" returns four
     * entries and adds b, c and d. An empty stored value yields one empty entry, which also enters
     * the set.
     */
    public String[] loadServerUris(){
        String[] uris = new String[0];
        try {
            serverUris = prefs.getString("syralio_server_uris_key", "");
            uris = serverUris.split("\u20ac");
            // maxUris only ever shrinks, so a short list on one call limits every later call.
            if(maxUris > uris.length) maxUris = uris.length;

            for(int i = uris.length - maxUris; i < uris.length; ++i){
                serverUriSet.add(uris[i]);
            }
        } catch(Exception e){
            // ignore and return what was read so far
        }
        return uris;
    }

    private boolean [] layerFlags = new boolean[]{false,false,false,false,false,false};

    /**
     * A missing key keeps the current DeveloperSettings value, so a first start leaves the
     * defaults as they are. Key names must match saveUiSettings exactly, including the capital Z
     * of the zoom key.
     */
    public void loadUiSettings(){
        DeveloperSettings developerSettings = DeveloperSettings.getInstance();
        developerSettings.mapVisibility = prefs.getBoolean("syralio_uisettings_key_map", developerSettings.mapVisibility);
        developerSettings.losVisibility = prefs.getBoolean("syralio_uisettings_key_los", developerSettings.losVisibility);
        developerSettings.showReceivers = prefs.getBoolean("syralio_uisettings_key_receiver", developerSettings.showReceivers);
        developerSettings.showImu = prefs.getBoolean("syralio_uisettings_key_imu", developerSettings.showImu);
        developerSettings.showTrajectory = prefs.getBoolean("syralio_uisettings_key_trajectory", developerSettings.showTrajectory);
        developerSettings.showUncertainty = prefs.getBoolean("syralio_uisettings_key_uncertainty", developerSettings.showUncertainty);
        developerSettings.developerMode = prefs.getBoolean("syralio_uisettings_key_developer", developerSettings.developerMode);
        developerSettings.autoRotate = prefs.getBoolean("syralio_uisettings_key_rotation", developerSettings.autoRotate);
        developerSettings.enableFusion = AppState.getInstance().imuEnabled = prefs.getBoolean("syralio_uisettings_key_fusion", developerSettings.enableFusion);
        developerSettings.zoomLevel = prefs.getInt("syralio_uisettings_key_Zoom", developerSettings.zoomLevel);
    }

    public void saveUiSettings(){
        DeveloperSettings developerSettings = DeveloperSettings.getInstance();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("syralio_uisettings_key_map", developerSettings.mapVisibility);
        editor.putBoolean("syralio_uisettings_key_los", developerSettings.losVisibility);
        editor.putBoolean("syralio_uisettings_key_receiver", developerSettings.showReceivers);
        editor.putBoolean("syralio_uisettings_key_imu", developerSettings.showImu);
        editor.putBoolean("syralio_uisettings_key_trajectory", developerSettings.showTrajectory);
        editor.putBoolean("syralio_uisettings_key_uncertainty", developerSettings.showUncertainty);
        editor.putBoolean("syralio_uisettings_key_developer", developerSettings.developerMode);
        editor.putBoolean("syralio_uisettings_key_rotation", developerSettings.autoRotate);
        editor.putBoolean("syralio_uisettings_key_fusion", developerSettings.enableFusion);
        editor.putInt("syralio_uisettings_key_Zoom", developerSettings.zoomLevel);
        // apply writes in the background and does not report failure.
        editor.apply();
    }

    /**
     * add a server uri to the serverUriSet
     * @param serverUri server uri
     */
    public void saveServerUri(String serverUri) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if(!serverUriSet.contains(serverUri)) serverUriSet.add(serverUri);
            // The stored string is rebuilt from the whole set, in insertion order, so the newest
            // entries stay last.
            String unionAll = "";
            Iterator<String> i = serverUriSet.iterator();
            // The separator goes only between entries, so a then b gives "a€b".
            if (i.hasNext()) unionAll += i.next();
            while (i.hasNext())
                unionAll += "\u20ac" + i.next();

            editor.putString("syralio_server_uris_key", unionAll);
            editor.apply();
        } catch(Exception e){
            Log.e(this.getClass().getSimpleName(), e.getMessage());
        }
    }

}
