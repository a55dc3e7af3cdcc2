package de.syralio.assist.android.ui.support;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import de.syralio.assist.AppState;
import de.syralio.assist.LocatingManager;
import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.demo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the map activity's dialogs: server address, licenses, the all-positions request and zoom
 * level. Every show method uses the static activity, which only the constructor assigns, so an
 * instance must be created first. interval and allPositions are also static; they keep the last
 * submitted values between openings of the all-positions dialog and prefill it.
 */
public class SettingsDialogs {

	private static MapActivity activity;
	/**
	 * Default interval, and also the lowest value the all-positions dialog accepts.
	 */
	private static double interval = 1.0;
	private static boolean allPositions = false;
	
	public SettingsDialogs(MapActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Request user to add the server and port via input
	 * 
	 */
	public static void showServerDialog(final List<String> recentServers, final LocatingManager locatingManager, final ServerListener listener) {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);

		LayoutInflater inflater = activity.getLayoutInflater();
		final View view = inflater.inflate(R.layout.settings_popup, null);
		
		final TextView portField = (TextView)view.findViewById(R.id.serverPort);
		final TextView serverField = (TextView)view.findViewById(R.id.server);
		
		final AutoCompleteTextView serverText = (AutoCompleteTextView)view.findViewById(R.id.server);

		// The entries are appended to the caller's list itself, so they stay in it after the
		// dialog. The contains checks keep them from being added twice.
		if(DeveloperSettings.getInstance().developerMode) {
			// add predefined server addresses to simplify the access
			if(!recentServers.contains("http://playground.example:8383")) {
				recentServers.add("http://playground.example:8383");
			}
			if(!recentServers.contains("http://192.168.3.54:8383")) {
				recentServers.add("http://192.168.3.54:8383");
			}
		}
		
		List<String> shortUrls = new ArrayList<String>(recentServers.size());
		for(String serverAddress : recentServers) {
			final int endPosition = serverAddress.lastIndexOf(":");
			final int startPosition = serverAddress.indexOf(":");
			if(endPosition != startPosition) {
				shortUrls.add(serverAddress.substring(0, endPosition));
			} else {
				shortUrls.add(serverAddress);
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_singlechoice, shortUrls);
		serverText.setAdapter(adapter);
		// Suggestions appear after the first typed character.
		serverText.setThreshold(1);
		
		// The buttons get null listeners here. Their real handlers are attached after show(),
		// because the buttons exist only once the dialog is shown, and this way a click does not
		// dismiss the dialog automatically.
		alertDialog.setView(view)
			.setPositiveButton("OK", null)
			.setNeutralButton("Default", null);
		
		final AlertDialog dialog = alertDialog.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView serverTxt = (TextView)dialog.findViewById(R.id.server);
				TextView portTxt = (TextView)dialog.findViewById(R.id.serverPort);
				// Host and port are joined with a colon. connect runs before the listener is told,
				// and the dialog is then closed by hand.
				String server = serverTxt.getText().toString() + ":" + portTxt.getText().toString();
				locatingManager.connect(server);
				if (listener != null) {
					listener.onServerChosen(server);
				}
				dialog.dismiss();
				
			}
		});
			
			
		// Refills both fields with defaults; the dialog stays open.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				portField.setText("8383");
				serverField.setText("http://server.example");
			}
		});

		dialog.findViewById(R.id.deletePort).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				portField.setText("");
			}
		});
		
		dialog.findViewById(R.id.deleteServer).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				serverField.setText("");
			}
		});
		
		// initialize field with current host and port
		final TextView adress = (TextView)dialog.findViewById(R.id.server);
		// The fields are prefilled from the manager's current address, which must contain a colon
		// for splitHostPort.
		String[] host = splitHostPort(locatingManager.getServerAddress());
		adress.setText(host[0]);
		final TextView port = (TextView)dialog.findViewById(R.id.serverPort);
		port.setText(host[1]);
	}
	
	private static String[] splitHostPort(String host) 
	{
		int pos = host.lastIndexOf(":");
		return new String[] {host.substring(0, pos), host.substring(pos + 1, host.length())}; 
	}
	
	public interface ServerListener
	{
		public void onServerChosen(String server);
	}
	
	
	public static void showLicenses() {
		new MaterialDialog.Builder(activity)
		.title("Licenses")
		.customView(R.layout.licenses, true)
		.positiveText(R.string.ok)
		.titleColorRes(R.color.material_red_400)
		.titleGravity(GravityEnum.CENTER)
		.positiveColorRes(R.color.material_red_400)
		.contentColorRes(android.R.color.white)
		.dividerColorRes(R.color.grey)
		.widgetColor(android.graphics.Color.WHITE)
		.linkColorAttr(android.R.attr.textColorSecondaryInverse)
		.theme(Theme.DARK)
		.show();
	}


	public static void showAllPositionsDialog(final AllPositionsListener listener) {
		final MaterialDialog allPositionsDialog = new MaterialDialog.Builder(activity)
		.title("All Positions")
		.customView(R.layout.layout_all_context, true)
		.positiveText(R.string.submit)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
				
				// The password field and the switch have null fallbacks, but the interval field is
				// cast and read directly.
				EditText passwordText = materialDialog.getCustomView().findViewById(R.id.password);
				String pw = (passwordText != null ? passwordText.getText().toString() : "");
				// The password text is stored in AppState.password and prefilled from there
				// the next time the dialog opens.
				AppState.getInstance().password = pw;
				
				SwitchCompat switchAll = materialDialog.getCustomView().findViewById(R.id.allPositionsSwitch);
				allPositions = switchAll != null ? switchAll.isChecked() : false;
				
				String intervalText = ((EditText)materialDialog.getCustomView().findViewById(R.id.intervalText)).getText().toString();
				
				// Values below 1.0 are raised to it, and unparsable text falls back to it. For
				// example, "0.5" gives 1.0, "abc" gives 1.0 and "2.5" stays 2.5.
				try {
					interval = Double.parseDouble(intervalText);
					interval = interval < 1.0 ? 1.0 : interval;
				} catch(NumberFormatException ex) {
					interval = 1.0;
				}
				
				// The listener receives the static values just stored, which also become the next
				// prefill.
				listener.onPositionsChanged(allPositions, interval);
			}
		})
		.negativeText(android.R.string.cancel)
		.build();
		
		String pw = AppState.getInstance().password;
		// password must not be null. An empty value is shown as "pw".
		pw = pw.equals("") ? "pw" : pw;
		
		((EditText)allPositionsDialog.getCustomView().findViewById(R.id.password)).setText(pw);
		((EditText)allPositionsDialog.getCustomView().findViewById(R.id.intervalText)).setText(""+interval);
		((SwitchCompat)allPositionsDialog.getCustomView().findViewById(R.id.allPositionsSwitch)).setChecked(allPositions);
		
		EditText intervalEdit = allPositionsDialog.getCustomView().findViewById(R.id.intervalText);
		// Focuses the interval field and asks for the soft keyboard so the user can type at once.
		intervalEdit.requestFocus();
		
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(intervalEdit, InputMethodManager.SHOW_IMPLICIT);
		
		allPositionsDialog.setCanceledOnTouchOutside(false);
		allPositionsDialog.show();
	}
	
	public static void showZoomDialog(final View.OnClickListener listener) {
		final MaterialDialog dialog = new MaterialDialog.Builder(activity)
		.title("Set zoom level")
		.positiveText(R.string.submit)
		.customView(R.layout.dialog_zoom, true)
		.onPositive(new MaterialDialog.SingleButtonCallback() {
			
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				
				NumberPicker picker = (NumberPicker)dialog.getCustomView().findViewById(R.id.zoom_picker);
				// Maps picker values 1 to 4 onto zoom factors 1, 2, 4 and 8.
				int zoom = (int)Math.pow(2, picker.getValue() - 1);
				
				DeveloperSettings.getInstance().zoomLevel = zoom;
				// The listener gets the dialog's custom view, not a button.
				listener.onClick(dialog.getCustomView());
			}
		})
		.negativeText(android.R.string.cancel)
		.build();
		
		NumberPicker picker = (NumberPicker)dialog.getCustomView().findViewById(R.id.zoom_picker);
		picker.setMinValue(1);
		picker.setMaxValue(4);
		picker.setWrapSelectorWheel(true);
		// The reverse mapping: a zoomLevel of 8 has three trailing zeros, which gives 3 + 1 = 4. A
		// value that is not a power of two lands on its lowest set bit; 6 selects 2.
		picker.setValue(Integer.numberOfTrailingZeros(DeveloperSettings.getInstance().zoomLevel) + 1);
		
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	
	public interface AllPositionsListener
	{
		public void onPositionsChanged(boolean allPositions, double interval);
	}
	
}
