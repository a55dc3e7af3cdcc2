/*
 * Runs the map screen, which shows this device's position and other receivers' positions, and lets
 * the user start and stop the locating service. onCreate builds its helpers in order: preferences,
 * dialogs, status panel, the LocationHub with its belief listener, the close receiver, the map
 * layer, and a four-thread scheduler that flags redraws and cycles notification icons. It then
 * starts the service. Service state lives in the options-menu title, the start switch and the
 * lazily created LocatingManager, and setServiceRunning keeps them in step. AssistListener
 * callbacks feed positions, receivers and status events to the map and the status panel. onDestroy
 * saves preferences and tears down the receiver, the manager and the scheduler.
 */
package de.syralio.assist.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.syralio.assist.AppState;
import de.syralio.assist.LocatingManager;
import de.syralio.assist.LocatingService;
import de.syralio.assist.LocationHub;
import de.syralio.assist.data.Belief;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.Receiver;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.audio.AudioConfig;
import de.syralio.assist.io.device.ForegroundNotifier;
import de.syralio.assist.io.device.VersionInfo;
import de.syralio.assist.io.event.AssistListener;
import de.syralio.assist.io.event.BeliefListener;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.android.ui.activity.overlay.PermissionRequester;
import de.syralio.assist.android.ui.activity.overlay.PreferencesStore;
import de.syralio.assist.android.ui.activity.overlay.StatusPanel;
import de.syralio.assist.android.ui.support.DeveloperModeUnlocker;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.android.ui.support.MenuController;
import de.syralio.assist.android.ui.support.SettingsDialogs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MapActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
    DeveloperModeUnlocker.UnlockListener, AssistListener {

  private static final String TAG = MapActivity.class.getSimpleName();
  /**
   * A broadcast sender must hold this permission to reach closeReceiver; registerReceiver in
   * onCreate uses it.
   */
  private static final String CLOSE_PERMISSION = "de.syralio.assist.demo.permission.CLOSE_APP";

  /**
   * Slot id of this device as decimal text, updated from DEVICE_SLOT_ID events; the belief
   * listener skips the entry under this key.
   */
  private String ownId = "";
  private PreferencesStore preferencesStore;

  private CloseReceiver closeReceiver;
  private LocatingManager locatingController;
  private StatusPanel serviceMonitor = null;
  private SettingsDialogs settingsDialogs;

  private LocationHub fusionController;
  private ForegroundNotifier notificationHelper;

  /**
   * Server addresses from preferences, offered as choices in the server dialog; loadPreferences
   * refills the list.
   */
  private ArrayList<String> recentServers = new ArrayList<String>(2);

  /**
   * Created in onCreate and stopped with shutdownNow in onDestroy; the redraw tick, the icon
   * cycling and the periodic execute-all task all run on it.
   */
  ScheduledThreadPoolExecutor scheduler;
  DeveloperModeUnlocker developerModeUnlocker;
  NavigationView navigationView;
  /**
   * Looked up by getStartSwitch on first use, which attaches its change listener at the same time.
   */
  SwitchCompat startSwitch = null;
  MapLayerController mapView;
  /**
   * Stays null until onCreateOptionsMenu runs; until then updateMenuState changes nothing.
   */
  Menu optionsMenu;
  /**
   * True from startFusion until the next getFusionValue.
   */
  boolean fusionRunning = false;
  private boolean initialized = false;
  /**
   * Handle of the periodic execute-all task; it is cancelled before a new one is scheduled, so
   * this class keeps at most one running.
   */
  ScheduledFuture<?> scheduledTask;

  @Override
  public void updatePosition(Position position) {
    mapView.showOwnPosition(position.getLatitude(), position.getLongitude(), position.getSpeed(), true);
  }

  /**
   * Adds every receiver in the set to the map layer, then redraws once; the update is ignored
   * while the map layer does not exist yet.
   */
  @Override
  public void updateReceivers(ReceiverSet receivers) {
    if (mapView != null) {
      Iterator<Receiver> iterator = receivers.iterator();
      while (iterator.hasNext()) {
        mapView.addReceiver(iterator.next());
      }

      mapView.drawReceivers();
    }
  }

  /**
   * setServiceRunning(true) calls startService again only while the menu title still reads Start,
   * so a start begun from the menu does not repeat here.
   */
  @Override
  public void onServiceStarted() {
    this.getMapView().showServiceStarted();

    getLocatingController().requestReceiverDetails();

    setServiceRunning(true);
  }

  /**
   * The view updates are posted to the UI thread. If the menu still reads Stop,
   * setServiceRunning(false) also runs stopService, which stops the panel and the manager and
   * unchecks the switch.
   */
  @Override
  public void onServiceStopped() {
    Log.v("FC1", "Service Stopped");
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        MapActivity.this.setServiceRunning(false);
        MapActivity.this.mapView.showServiceStopped();
      }
    });
  }

  @Override
  public void onStatusEvent(ServiceEvent event) {
    // This device's slot is the key of its own entry among all positions. Positions drawn before
    // a new slot was known may hold this device's own; the next poll draws the others again.
    if (event != null && event.getType() == ServiceEvent.EventType.DEVICE_SLOT_ID) {
      // Compares text forms: code 7 against an ownId of "7" counts as unchanged, so a repeated
      // slot event does not clear the map.
      boolean changed = !ownId.equals("" + event.getCode());
      ownId = "" + event.getCode();
      if (changed && mapView != null) {
        mapView.clearPositions();
      }
    }
    // Every event, slot events included, goes to the status panel once the panel exists.
    if (serviceMonitor != null) {
      serviceMonitor.handleMessage(event, this);
    }
  }

  public MapLayerController getMapView() {
    return mapView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.i("Activity", "Create");

    super.onCreate(savedInstanceState);
    setContentView(R.layout.left_menu_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    // request permissions
    new PermissionRequester(this);

    // Preferences are loaded before anything reads recentServers or the UI settings.
    preferencesStore = new PreferencesStore().open(this);
    loadPreferences();

    settingsDialogs = new SettingsDialogs(this);
    developerModeUnlocker = new DeveloperModeUnlocker(this, this.getApplicationContext());

    serviceMonitor = new StatusPanel(this);

    // Resets shared state for this run: wifi scanning off and the server not yet verified.
    AppState.getInstance().wifiScanEnabled = false;
    AppState.getInstance().serverVerified = false;
    AppState.getInstance().password = "noMoreContagtPlease";

    // Only shows a warning; the hub below is created whatever imuEnabled holds.
    if (!AppState.getInstance().imuEnabled) {
      Toast.makeText(this, "Fusion disabled", Toast.LENGTH_LONG).show();
    }
    // Must exist before the first getLocatingController call, because the manager receives this
    // hub in its constructor and would otherwise get null.
    fusionController = new LocationHub(this, getApplication());

    fusionController.setBeliefListener(new BeliefListener() {
      @Override
      public void onBeliefs(Map<String, Belief> beliefs) {
        // draw all receivers except this device on the map
        Set<String> set = beliefs.keySet();

        Log.v("FC-890", "Execute all command received. Positions: " + set.size());

        // One entry whose map call throws IOException is printed and skipped, and the remaining
        // entries are still drawn.
        for (String s : set) {
          if (!s.equals(ownId)) {
            final Belief belief = beliefs.get(s);
            try {
              mapView.showReceiverPosition(s, belief.getPosition().getLatitude(),
                  belief.getPosition().getLongitude(),
                  belief.getPosition().getSpeed());

            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    });

    // The notifier gets this activity's class and the launcher icon; the icon cycling below runs
    // on the shared scheduler.
    notificationHelper =
        new ForegroundNotifier(this.getClass(), getApplication(), true, R.mipmap.ic_launcher);

    closeReceiver = new CloseReceiver();
    // Unregistered in onDestroy. Receiving this broadcast exits the app, so only a sender holding
    // the app's own signature permission (its notification) reaches it.
    this.registerReceiver(closeReceiver, new IntentFilter("action_close_app"), CLOSE_PERMISSION, null);
    // Created before the redraw tick starts, because that tick writes the map layer's
    // redrawPending flag.
    mapView = new MapLayerController(this);

    if (scheduler != null) {
      Log.e(getClass().getSimpleName(), "Scheduler not null");
    }
    // Four core threads serve the redraw tick, the icon cycling, the fusion timer and the
    // execute-all task.
    scheduler = new ScheduledThreadPoolExecutor(4);
    // Allow the map layer to redraw every 300 ms
    scheduler.scheduleAtFixedRate(
        new Runnable() {
          @Override
          public void run() {
            // Only a flag is set from the pool thread; no view is touched here.
            MapActivity.this.mapView.redrawPending = true;
          }
        },
        0,
        300,
        TimeUnit.MILLISECONDS);

    // Hands the shared scheduler to the notifier together with three icons to cycle through.
    notificationHelper.cycleIcons(
        scheduler,
        R.mipmap.notification_icon_beta,
        R.mipmap.notification_icon_beta2,
        R.mipmap.notification_icon_beta1);

    // Reading the address and setting it back creates the manager here, before startService, and
    // reapplies its current server address.
    getLocatingController().setServerAddress(getLocatingController().getServerAddress());

    // startService checks the switch, whose listener calls setServiceRunning(true). No options
    // menu exists yet, so that call changes nothing, and the menu later takes its title from the
    // switch.
    startService();

    // The flag is set before the stub runs, so later creates that share this DeveloperSettings
    // instance skip it.
    if (!DeveloperSettings.getInstance().firstRunDone) {
      DeveloperSettings.getInstance().firstRunDone = true;

      showLicensesStub();
    }

    // With autoRotate on, lockLandscape may turn system auto-rotation on, then fixes this activity
    // to landscape.
    if (!DeveloperSettings.getInstance().autoRotate) {
      handleRotationSkipped();
    } else {
      Toast.makeText(getApplicationContext(), "Auto rotation activated.", Toast.LENGTH_SHORT).show();
      lockLandscape();
    }


    navigationView = findViewById(R.id.nav_view);
    // The menu controller needs mapView and the unlocker, so this call comes after both are
    // created.
    MenuController.init(this,
        navigationView, fusionController, mapView, developerModeUnlocker);

    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    android.support.v7.app.ActionBarDrawerToggle toggle =
        new android.support.v7.app.ActionBarDrawerToggle(
            this,
            drawer,
            toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
          @Override
          public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            applySettingsToMenu(navigationView.getMenu());
          }
        };
    // The toggle is synced even when the layout has no drawer; it is only left unregistered.
    if (drawer != null) {
      drawer.setDrawerListener(toggle);
    }
    toggle.syncState();

    if (navigationView != null) {
      navigationView.setNavigationItemSelectedListener(this);
      refreshMenuChecks(navigationView.getMenu());
    }

    boolean autoRotationEnabled = isAutoRotationEnabled();
    Log.v("onCreate", "Ori " + (autoRotationEnabled ? "en" : "dis") + "abled");
  }

  /**
   * Reads the system accelerometer-rotation setting: 1 means on, any other value means off, and a
   * missing setting counts as off.
   */
  private boolean isAutoRotationEnabled() {
    boolean value = true;
    try {
      value = Settings.System
          .getInt(getContentResolver(),
              Settings.System.ACCELEROMETER_ROTATION) == 1;
    } catch (Settings.SettingNotFoundException e) {
      value = false;
    }

    return value;
  }

  /**
   * Creates the manager on the first call from the application and fusionController, then returns
   * the same instance on every later call.
   */
  public LocatingManager getLocatingController() {
    if (locatingController == null) {
      locatingController = new LocatingManager(this.getApplication(), fusionController);
    }

    return locatingController;
  }

  @Override
  protected void onResume() {
    Log.i("Activity", "Resume");

    if (mapView != null) {
      mapView.resume();
    }

    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.i("Activity", "Pausing");

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    Log.i("Activity", "Destroy");

    Log.i("Activity", "isChangingConfigurations() " + isChangingConfigurations()
        + " isFinishing() " + isFinishing());

    // savePreferences goes through getLocatingController, so it runs before the manager is shut
    // down and still reads its current server address.
    savePreferences();

    // The field is nulled after unregistering, so a repeated call skips this step.
    if (closeReceiver != null) {
      unregisterReceiver(closeReceiver);
      closeReceiver = null;
    }

    // The activity a configuration change creates starts its own manager, so this one is shut
    // down on every destroy. The field is checked instead of the getter so that no manager is
    // created just to be shut down.
    if (locatingController != null) {
      getLocatingController().shutdown();
    }

    // shutdownNow cancels the tasks queued on this pool, including the redraw tick and any
    // execute-all task.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }

    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    this.getMenuInflater().inflate(R.menu.menu_syralio_debugging, menu);

    // Stored so that later service-state changes can retitle the start/stop item.
    optionsMenu = menu;
    // The service may have started before the menu existed: the title shows its state.
    menu.findItem(R.id.action_service_start_stop).setTitle(getStartSwitch().isChecked() ? "Stop Service" : "Start Service");

    // The app and library version titles are filled in each time the menu is created.
    VersionInfo versionInfo = new VersionInfo(this);

    MenuItem version = menu.findItem(R.id.version);
    version.setTitle("Version: " + versionInfo.getAppVersion());

    MenuItem library = menu.findItem(R.id.libraryversion);
    library.setTitle("Library: " + versionInfo.getLibraryVersion());

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    final int id = item.getItemId();

    if (id == R.id.action_settings) {
      showServerDialog();
    }

    // The current title decides the action: a title starting with Stop turns the service off, and
    // any other title turns it on. Each id is tested separately, and the item still goes to super.
    if (id == R.id.action_service_start_stop) {
      if (item.getTitle().toString().startsWith("Stop")) {
        setServiceRunning(false);
      } else {
        setServiceRunning(true);
      }
    }

    if (id == R.id.licenses) {
      showLicenses();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Menu, switch and service callbacks all go through this method. Turning off also resets the
   * slot and parameter texts, even when no options menu exists yet.
   */
  private void setServiceRunning(boolean mode) {
    updateMenuState(mode);

    if (!mode) {
      ((TextView) this.findViewById(R.id.slotID)).setText("None");
      ((TextView) this.findViewById(R.id.params_text)).setText("");
    }
  }

  private void updateMenuState(boolean mode) {
    if (optionsMenu != null) {
      setServiceState(mode, optionsMenu.findItem(R.id.action_service_start_stop));
    }
  }

  /**
   * Acts only on a change. Mode true with a Start title becomes Stop plus startService; mode false
   * with a Stop title becomes Start plus stopService; any other case does nothing. The title
   * changes before the call, so the switch listener that the call triggers sees the new title and
   * stops there.
   */
  private void setServiceState(boolean mode, MenuItem menuItem) {
    if (mode) {
      if (menuItem.getTitle().toString().startsWith("Start")) {
        menuItem.setTitle("Stop Service");
        startService();
      }
    } else if (menuItem.getTitle().toString().startsWith("Stop")) {
      menuItem.setTitle("Start Service");
      stopService();
    }
  }

  /**
   * On first use, finds the switch and attaches a listener that sends every checked change,
   * whether from the user or from code, to setServiceRunning.
   */
  private SwitchCompat getStartSwitch() {
    if (startSwitch == null) {
      startSwitch = this.findViewById(R.id.start_switch);

      startSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          setServiceRunning(isChecked);
        }
      });
    }

    return startSwitch;
  }

  /**
   * Flipping the switch already fires its listener with the new state. When a menu exists, the
   * second call finds the title matching and does nothing more.
   */
  public void onStartStopClicked(View view) {
    getStartSwitch().setChecked(!getStartSwitch().isChecked());
    setServiceRunning(getStartSwitch().isChecked());
  }

  /**
   * Starts the manager, checks the switch and starts the status panel; onCreate and
   * setServiceState call it.
   */
  private void startService() {
    getLocatingController().start();
    getStartSwitch().setChecked(true);
    serviceMonitor.start(this);
  }

  private void stopService() {
    // The panel stops first, so the disconnect event of the stop's own logout leaves it "Stoped".
    serviceMonitor.stop(this);
    getLocatingController().stop();
    getStartSwitch().setChecked(false);
  }

  // -- Persistence ------------------------------------------------------------------

  private void savePreferences() {
    preferencesStore.saveServerUri(getLocatingController().getServerAddress());
    preferencesStore.saveUiSettings();
  }

  /**
   * Replaces recentServers with the stored addresses, in the order the store returns them.
   */
  private void loadPreferences() {
    recentServers.clear();
    for (String server : preferencesStore.loadServerUris()) {
      recentServers.add(server);
    }
    preferencesStore.loadUiSettings();
  }

  /**
   * Enables motion input and starts tracing on the hub, then checks the fusion item in the drawer;
   * getFusionValue ends the tracing.
   */
  public void startFusion() {

    if (fusionController != null) {
      fusionController.setMotionEnabled(true);
      fusionController.startTracing();

      fusionRunning = true;

      MenuController.setMenuItemChecked(
          navigationView.getMenu().findItem(R.id.enable_fusion), true);

      scheduler.schedule(new Runnable() {
        @Override
        public void run() {
          MapActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
          });
        }
      }, 5, TimeUnit.SECONDS);
    }
  }

  /**
   * Works only in developer mode. The dialog's choice either replaces any running execute-all task
   * with a new one or cancels it and clears the drawn positions.
   */
  public void startPeriodicExecution() {

    if (DeveloperSettings.getInstance().developerMode) {
      SettingsDialogs.showAllPositionsDialog(
          new SettingsDialogs.AllPositionsListener() {
            @Override
            public void onPositionsChanged(boolean enabled, double interval) {
              if (enabled) {

                if (scheduledTask != null) {
                  scheduledTask.cancel(true);
                }

                // The manager restarts before the new task's first send.
                getLocatingController().restart();

                // The first send comes after 5000 ms, then one every interval seconds: an interval
                // of 2.5 gives a period of 2500 ms. The cast truncates, and an interval of 0.0004
                // gives 0 ms, at which scheduleAtFixedRate throws IllegalArgumentException.
                scheduledTask = scheduler.scheduleAtFixedRate(
                    new Runnable() {
                      @Override
                      public void run() {
                        runOnUiThread(new Runnable() {
                          @Override
                          public void run() {
                            getLocatingController().sendCommand(LocatingService.Command.EXECUTE_ALL_CONTEXT);
                            Log.v("FC-890", "Execute all command send");
                          }
                        });
                      }
                    },
                    5000,
                    (long) (1000.0 * interval),
                    TimeUnit.MILLISECONDS);
              } else {
                if (scheduledTask != null) {
                  scheduledTask.cancel(true);
                }

                // Cancelling the task does not erase what it drew, so the drawn positions are
                // cleared here.
                if (mapView != null) {
                  mapView.clearPositions();
                }
              }
            }
          });
    } else {
      Toast.makeText(
          getApplicationContext(),
          "This action requires to have\n  developer mode enabled",
          Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Works only in developer mode; the zoom is posted to the UI thread when the dialog's click
   * fires.
   */
  public void zoomMap() {
    if (DeveloperSettings.getInstance().developerMode) {
      SettingsDialogs.showZoomDialog(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              MapActivity.this.runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {
                      MapActivity.this.mapView.zoom();
                    }
                  });
            }
          });
    } else {
      Toast.makeText(
          getApplicationContext(),
          "This action requires to have\n  developer mode enabled",
          Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Ends tracing on the hub and returns the value it reports; unlike startFusion, this method has
   * no null check on fusionController.
   */
  public float getFusionValue() {

    fusionRunning = false;

    return fusionController.stopTracing();
  }

  /**
   * Called by CloseReceiver; it runs the destroy cleanup and then ends the process.
   */
  public void exitApp() {
    onDestroy();
    System.exit(0);
  }

  // --Options Menu items----------------------------------------------------------------------
  public void showServerDialog() {
    SettingsDialogs.showServerDialog(
        recentServers,
        getLocatingController(),
        new SettingsDialogs.ServerListener() {
          @Override
          public void onServerChosen(String serverAddress) {
            // A new server's session starts from no receivers.
            mapView.clearReceivers();
            if (serviceMonitor != null) {
              serviceMonitor.setServerText(serverAddress);
            }
          }
        });
  }

  private void showLicenses() {
    SettingsDialogs.showLicenses();
  }

  private void showLicensesStub() {
  }

  private void handleRotationSkipped() {
  }

  /**
   * Turns system auto-rotation on only when it is off and this app may write system settings;
   * either way, this activity is then fixed to landscape.
   */
  public void lockLandscape() {

    if (!isAutoRotationEnabled() && Settings.System.canWrite(this)) {
      setAutoRotation(this, true);
    }

    this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
  }

  /**
   * Writes 1 or 0 to the system setting; without write-settings access the platform throws
   * SecurityException, which is why lockLandscape checks canWrite first.
   */
  public static void setAutoRotation(Context context, boolean enable) {
    Settings.System.putInt(
        context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enable ? 1 : 0);
  }

  public void setFusionEnabled(boolean enabled) {
    if (fusionController != null) {
      fusionController.setMotionEnabled(enabled);
    }
  }

  /**
   * Sends the task to the background instead of finishing this activity.
   */
  @Override
  public void onBackPressed() {
    Log.i(getClass().getSimpleName(), "onBackPressed--");
    moveTaskToBack(true);
  }

  // -- Drawer menu --
  private void refreshMenuChecks(Menu menu) {
    MenuController.refreshMenuChecks(menu);
  }

  private void applySettingsToMenu(Menu menu) {
    MenuController.applySettingsToMenu(menu);
  }

  /**
   * Returning true marks the item as the selected one in the drawer.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {

    MenuController.onMenuItemSelected(item);

    return true;
  }

  public void logClicked(MenuItem item) {
    onNavigationItemSelected(item);
  }

  @Override
  public void onUnlocked() {

    MenuController.setDeveloperMode(true);
  }

  /**
   * Registered in onCreate for the close action; any delivered broadcast ends the app through
   * exitApp.
   */
  public class CloseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      MapActivity.this.exitApp();
    }
  }

  public void onIconClicked(View view) {
    developerModeUnlocker.onTap();
  }

  /**
   * Ids not listed here do nothing.
   */
  public void itemClicked(MenuItem item) {

    switch (item.getItemId()) {
      case R.id.nav_open_directory:
        openFileManager();
        break;
      case R.id.set_server_address:
        showServerDialog();
        break;
      case R.id.open_soundAnalyzer:
        openSoundAnalyzer();
        break;
      case R.id.nav_admin_pw:
        startPeriodicExecution();
        break;
      case R.id.nav_zoom:
        zoomMap();
        break;

    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // Volume keys adjust the AudioConfig.streamType stream only after unlock. Returning true consumes
    // the key; otherwise default handling applies.
    if (this.developerModeUnlocker != null && this.developerModeUnlocker.isUnlocked()) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
          AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audio.adjustStreamVolume(
              AudioConfig.streamType, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
          return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
          AudioManager audio2 = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audio2.adjustStreamVolume(
              AudioConfig.streamType, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
          return true;
        default:
          break;
      }
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * Opens a chooser for a mail to one preset recipient with an empty subject and body.
   */
  public void onEmailClicked(View view) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setType("vnd.android.cursor.item/email");
    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"android@vendor.example"});
    intent.putExtra(Intent.EXTRA_SUBJECT, "");
    intent.putExtra(Intent.EXTRA_TEXT, "");
    startActivity(Intent.createChooser(intent, "Send mail using..."));
  }

  /**
   * Tries one fixed file-manager package first, and openFolderWithApp falls back to a folder-view
   * intent.
   */
  public void openFileManager() {

    openFolderWithApp("com.cyanogenmod.filemanager");
  }

  /**
   * Launches a fixed sound-analyzer package if it has a launch intent; otherwise nothing happens.
   */
  public void openSoundAnalyzer() {

    launchPackage("com.zephyr.soundAnalyserPRO");
  }

  /**
   * When the package cannot be launched, falls back in two steps: first a folder type, then any
   * type, with a toast when neither resolves to an app.
   */
  void openFolderWithApp(String appName) {

    if (!launchPackage(appName)) {
      final String root =
          Environment.getExternalStorageDirectory()
              + File.separator
              + "Fusion"
              + File.separator;

      Uri uri = Uri.parse(root);

      // Fall back to any app that can open the folder
      Intent openDirectory = new Intent(Intent.ACTION_VIEW);
      openDirectory.setDataAndType(uri, "resource/folder");

      if (openDirectory.resolveActivityInfo(getPackageManager(), 0) != null) {
        startActivity(openDirectory);
      } else {
        openDirectory.setDataAndType(uri, "*/*");

        if (openDirectory.resolveActivityInfo(getPackageManager(), 0) != null) {
          startActivity(openDirectory);
        } else {
          Toast.makeText(this, "No file explorer app installed", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  /**
   * Returns true only when the package has a launch intent and the activity was started; false
   * means the package is missing or not launchable.
   */
  private boolean launchPackage(String appName) {

    boolean launchSuccess = false;
    final Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appName);

    if (launchIntent != null) {
      startActivity(launchIntent);
      launchSuccess = true;
    }

    return launchSuccess;
  }
}
