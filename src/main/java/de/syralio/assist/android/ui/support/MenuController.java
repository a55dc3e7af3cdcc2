/*
 * Connects the navigation drawer's switches to DeveloperSettings, the map layer controller and the
 * map activity. onMenuItemSelected flips a switch, pushes the new state to the controller or
 * activity, and stores it in DeveloperSettings. applySettingsToMenu copies the stored settings
 * into the menu views at setup. refreshMenuChecks only resets the items' checked flags.
 * updateMenuItemView keeps an item and its embedded SwitchCompat in step, and every change of a
 * check goes through it.
 */
package de.syralio.assist.android.ui.support;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.syralio.assist.AppState;
import de.syralio.assist.LocationHub;
import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.android.ui.activity.overlay.MapLayerController;
import de.syralio.assist.demo.R;

/**
 * All state is static. init must run before any other call, because activity, navigationView and
 * unlocker are used without null checks.
 */
public class MenuController {
	
	private static Activity activity;
	private static MapLayerController mapController;
	private static DeveloperModeUnlocker unlocker;
	private static NavigationView navigationView;
	private static LocationHub locationHub;
	
	public static void init(Activity activity, NavigationView navigationView, LocationHub locationHub, MapLayerController mapController, DeveloperModeUnlocker unlocker) {
		MenuController.activity = activity;
		MenuController.navigationView = navigationView;
		MenuController.locationHub = locationHub; 
		MenuController.mapController = mapController;
		MenuController.unlocker = unlocker;
	}
	
	/**
	 * Each case toggles first and then reads item.isChecked(), so every later read sees the new
	 * state. When mapController is null the item is not toggled, and the click has no effect.
	 */
	public static void onMenuItemSelected(MenuItem item) {
		
		switch(item.getItemId()) {
		case R.id.mapVisibilty: 
			if(mapController != null) {
				toggleItem(item);
				mapController.setMapVisible(item.isChecked());
				DeveloperSettings.getInstance().mapVisibility = item.isChecked();
			}
			break;
		case R.id.losVisibilty:
			if(mapController != null) {
				toggleItem(item);
				mapController.setLosVisible(item.isChecked());
				DeveloperSettings.getInstance().losVisibility = item.isChecked();
			}
			break;
		case R.id.showReceivers:
			if(mapController != null) {
				toggleItem(item);
				mapController.setReceiversVisible(item.isChecked());
				DeveloperSettings.getInstance().showReceivers = item.isChecked();
			}
			break;
		case R.id.showTrajectory:
			if(mapController != null) {
				toggleItem(item);
				mapController.setTrajectoryVisible(item.isChecked());
				DeveloperSettings.getInstance().showTrajectory = item.isChecked();
			}
			break;
		case R.id.showUncertainty:
			if(mapController != null) {
				toggleItem(item);
				mapController.setUncertaintyVisible(item.isChecked());
				DeveloperSettings.getInstance().showUncertainty = item.isChecked();
			}
			
			break;
		case R.id.auto_rotate:
			if(mapController != null) {
				toggleItem(item);
				
				// Only switching on calls lockLandscape; switching off just records the setting.
				if(item.isChecked() == true) {
					((MapActivity)activity).lockLandscape();
				}
				
				DeveloperSettings.getInstance().autoRotate = item.isChecked();
			}
			break;
		case R.id.enable_fusion:
			if(mapController != null) {
				toggleItem(item);
				
				// setFusionEnabled is called only when the item becomes checked, so it always
				// receives true here.
				if(item.isChecked() == true) {
					((MapActivity)activity).setFusionEnabled(item.isChecked());
				}
				
				// The chained assignment writes the same value to both
				// DeveloperSettings.enableFusion and AppState.imuEnabled.
				DeveloperSettings.getInstance().enableFusion = AppState.getInstance().imuEnabled = item.isChecked();
			}
			break;
		case R.id.showIMU:
			// Without developer mode the item is left untoggled and only the toast appears.
			if(mapController != null && DeveloperSettings.getInstance().developerMode == true) {
				toggleItem(item);
				mapController.setImuEnabled(item.isChecked());			
				mapController.setImuVisible(item.isChecked());
				mapController.imuShown = item.isChecked();
				DeveloperSettings.getInstance().showImu = item.isChecked();
			} else {
				Toast.makeText(activity.getApplicationContext(), "This action requires to have\n  developer mode enabled", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_enable_log:
			if(locationHub != null && DeveloperSettings.getInstance().developerMode == true) {
				toggleItem(item);
				DeveloperSettings.getInstance().enableLog = item.isChecked();
				
				// Checking starts fusion. Unchecking reads getFusionValue and reports that number
				// as the log size in kb.
				if(item.isChecked() == true) {
					((MapActivity)activity).startFusion();
				} else {
					float logSize = ((MapActivity)activity).getFusionValue(); 
					Toast.makeText(activity, "Successfully created file with size " + logSize + "kb", Toast.LENGTH_SHORT).show();
				} 
			} else {
				Toast.makeText(activity.getApplicationContext(), "This action requires to have\n  developer mode enabled", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.developer_mode_switch:
			// the developer mode can only be switched off here
			if(item.isChecked() == true) {
				setDeveloperMode(item.isChecked() == false);
				unlocker.setUnlocked(item.isChecked() == true);
			} else {
				Toast.makeText(activity.getApplicationContext(), "Can not enable developer mode", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.disable_assist:
			// No mapController check here. The toast appears even when applyDeadZone skips the
			// engine and map for lack of locationHub or mapController.
			toggleItem(item);
			setDeadZone(item.isChecked());
			DeveloperSettings.getInstance().disableAssist = item.isChecked();
			break;
		}
	}
	
	/**
	 * Inverts the current check, routed through updateMenuItemView so that any embedded switch
	 * follows.
	 */
	private static void toggleItem(MenuItem item) {
		updateMenuItemView(item, !item.isChecked());
	}
	
	/**
	 * Looks for a view with the item's id in the activity and falls back to the item's action
	 * view. Only a LinearLayout whose first child is a SwitchCompat gets its switch set. The
	 * item's own checked flag is always set.
	 */
	private static void updateMenuItemView(MenuItem item, boolean checked) {
		int id = item.getItemId();
		View v = activity.findViewById(id);
		
		if (v == null)
			v = item.getActionView();
		
		if (v != null && v instanceof LinearLayout) {
			if (((LinearLayout)v).getChildCount() > 0) {
				View child = ((LinearLayout)v).getChildAt(0);
				if (child != null && child instanceof SwitchCompat)
					((SwitchCompat)child).setChecked(checked);
			}
		}
		
		item.setChecked(checked);
	}
	
	/**
	 * The toast reflects the requested state even when applyDeadZone changes nothing.
	 */
	private static void setDeadZone(boolean deadZone) {
		applyDeadZone(deadZone);
		
		if(deadZone == true)  {
			Toast.makeText(activity, "Simulating dead zone of ASSIST", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(activity, "Restoring ASSIST", Toast.LENGTH_SHORT).show();
		}
	}
	
	private static void applyDeadZone(boolean deadZone) {
		// The engine is switched off exactly when the dead zone is on, so the two calls always
		// carry opposite values.
		if(locationHub != null && mapController != null) {
			locationHub.setEngineEnabled(!deadZone);
			mapController.setDeadZone(deadZone);
		}
	}
	
	/**
	 * Most items take their state from DeveloperSettings. The developer mode and disable_assist
	 * items work the other way: the menu's current check is written into the settings and pushed
	 * to the unlocker or the dead zone.
	 */
	public static void applySettingsToMenu(Menu menu) {
		MenuItem item;
		if( (item = menu.findItem(R.id.menu_enable_log)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().enableLog);
		}
        
        
        //----------------------------------
        // visibility options
        //----------------------------------
		if( (item = menu.findItem(R.id.mapVisibilty)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().mapVisibility);
		}
		if( (item = menu.findItem(R.id.showReceivers)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().showReceivers);
		}
		if( (item = menu.findItem(R.id.showTrajectory)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().showTrajectory);
		}
		if( (item = menu.findItem(R.id.showUncertainty)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().showUncertainty);
		}
		if( (item = menu.findItem(R.id.losVisibilty)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().losVisibility);
		}
		// Sets mapVisibilty to the check it already received above from mapVisibility.
		if( (item = menu.findItem(R.id.mapVisibilty)) != null) {
			updateMenuItemView(item, item.isChecked());
		}
		if( (item = menu.findItem(R.id.auto_rotate)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().autoRotate);
		}
		if( (item = menu.findItem(R.id.enable_fusion)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().enableFusion);
		}
		if( (item = menu.findItem(R.id.showIMU)) != null) {
			updateMenuItemView(item, DeveloperSettings.getInstance().showImu);
			// mapController is used here without a null check, so it must be set before a menu
			// containing showIMU is applied.
			mapController.imuShown = DeveloperSettings.getInstance().showImu;
		}
		if( (item = menu.findItem(R.id.developer_mode_switch)) != null) {
			updateMenuItemView(item, item.isChecked());
			DeveloperSettings.getInstance().developerMode = item.isChecked();
			unlocker.setUnlocked(item.isChecked());
		}
		if( (item = menu.findItem(R.id.disable_assist)) != null) {
			updateMenuItemView(item, item.isChecked());
			applyDeadZone(item.isChecked());
			DeveloperSettings.getInstance().disableAssist = item.isChecked();
		}
	}
	
	/**
	 * Unlike applySettingsToMenu, this sets only the items' flags; it does not touch the switch
	 * widgets or call any controller.
	 */
	public static void refreshMenuChecks(Menu menu) {
		MenuItem item;
		
		if( (item = menu.findItem(R.id.menu_enable_log)) != null)
			item.setChecked(DeveloperSettings.getInstance().enableLog);
        
        
        //----------------------------------
        // visibility options
        //----------------------------------
		if( (item = menu.findItem(R.id.showIMU)) != null)
			item.setChecked(DeveloperSettings.getInstance().showImu);
		if( (item = menu.findItem(R.id.showReceivers)) != null)
			item.setChecked(DeveloperSettings.getInstance().showReceivers);
		if( (item = menu.findItem(R.id.showTrajectory)) != null)
			item.setChecked(DeveloperSettings.getInstance().showTrajectory);
		if( (item = menu.findItem(R.id.showUncertainty)) != null)
			item.setChecked(DeveloperSettings.getInstance().showUncertainty);
		if( (item = menu.findItem(R.id.losVisibilty)) != null)
			item.setChecked(DeveloperSettings.getInstance().losVisibility);
		if( (item = menu.findItem(R.id.mapVisibilty)) != null)
			item.setChecked(DeveloperSettings.getInstance().mapVisibility);
		if( (item = menu.findItem(R.id.developer_mode_switch)) != null)
			item.setChecked(DeveloperSettings.getInstance().developerMode);
		if( (item = menu.findItem(R.id.disable_assist)) != null)
			item.setChecked(DeveloperSettings.getInstance().disableAssist);
		if( (item = menu.findItem(R.id.auto_rotate)) != null)
			item.setChecked(DeveloperSettings.getInstance().autoRotate);
		if( (item = menu.findItem(R.id.enable_fusion)) != null)
			item.setChecked(DeveloperSettings.getInstance().enableFusion);
	}

	public static void setDeveloperMode(boolean developerMode) {
		DeveloperSettings.getInstance().developerMode = developerMode;
		// Finds the item through navigationView, so callers don't need to hold a MenuItem.
		MenuItem item = navigationView.getMenu().findItem(R.id.developer_mode_switch);
		
		if (item != null)
			updateMenuItemView(item, developerMode);
	}

	public static void setMenuItemChecked(MenuItem item, boolean checked) {
		updateMenuItemView(item, checked);
	}
}
