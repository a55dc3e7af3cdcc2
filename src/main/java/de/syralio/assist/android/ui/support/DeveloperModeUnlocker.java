/*
 * Runs a tap-to-unlock gesture for developer mode: each onTap call counts one tap, shows a hint
 * toast near the end, and unlocks once the count reaches REQUIRED_TAPS. The unlocked state is read
 * from DeveloperSettings at construction and written back on unlock, and listener.onUnlocked is
 * then called. A single delayed Handler check per burst decides whether counting goes on or starts
 * over.
 */
package de.syralio.assist.android.ui.support;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class DeveloperModeUnlocker {
	Context context;
	int tapCount = 0;
	int tapCountSnapshot = 0;
	Toast toast;
	Handler handler = null;
	boolean unlocked = false;
	final int REQUIRED_TAPS = 10;
	UnlockListener listener;
	
	
	public DeveloperModeUnlocker(UnlockListener listener, Context context) {
		this.listener = listener;
		this.context = context;
		this.unlocked = DeveloperSettings.getInstance().developerMode;
	}
	
	public void onTap() {
		if (unlocked)
			return;
		
		// The check comes before the increment, so the unlock happens on the tap after the count
		// reached 10, which is the eleventh tap of an unbroken series.
		if (tapCount >= REQUIRED_TAPS) {
			unlocked = true;
			DeveloperSettings.getInstance().developerMode = true;
			handler = null;
			
			if (toast != null)
				toast.cancel();
			toast = null;
			
			showUnlockedToast();
			listener.onUnlocked();
		} else {
			tapCount += 1;
			showTapHint();
			
			// reset the counter unless the user keeps tapping
			if (handler == null) {
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// Runs once, 2000 ms after the tap that created the handler. If more than
						// two taps came since the last snapshot, the count is kept; otherwise it
						// is reset. Either way the handler is cleared, so the next tap schedules a
						// new check.
						if (tapCount - tapCountSnapshot > 2) {
							tapCountSnapshot = tapCount;
				    		handler = null;
						} else {
							tapCountSnapshot = 0;
							tapCount = 0;
				    		handler = null;
						}
					}
				}, 2000);
			}
		}
	}
	
	private void showTapHint() {
		if (context != null) {
			// The first hint only builds the toast. Later taps show it only when tapCount is above
			// REQUIRED_TAPS - 3, that is from tap 8 on.
			if (toast == null) {
				toast = Toast.makeText(context, "Tab " + (REQUIRED_TAPS - tapCount) + " to unlock developer mode", Toast.LENGTH_SHORT);
			} else {
				if (tapCount > REQUIRED_TAPS - 3) {
					toast.show();
					toast.setText("Tab " + (REQUIRED_TAPS - tapCount + 1) + " to unlock developer mode");
				}
			}
		}
	}
	
	private void showUnlockedToast() {
		if (context != null) {
			if (toast == null) {
				toast = Toast.makeText(context, "Congratulations. Developer mode unlocked", Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}
	
	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
		
		if (!unlocked) {
			tapCount = 0;
			tapCountSnapshot = 0;
		}
	}
	
	public boolean isUnlocked() {
		return unlocked;
	}
	
	public interface UnlockListener {
		void onUnlocked();
	}
}
