/*
 * Drives the map screen's status panel. bindViews looks up the text views once, and handleMessage
 * turns each ServiceEvent into text for them or forwards its data to the activity's map view. View
 * writes from handleMessage, start and stop are posted with runOnUiThread, so events may arrive on
 * any thread. The started flag set by start and stop is checked inside setStatusWhileStarted's
 * runnable, so Connected and Disconnected replace the status line only between a start and a stop,
 * while Pending, Started and Stopped are always written.
 */
package de.syralio.assist.android.ui.activity.overlay;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import de.syralio.assist.android.ui.activity.MapActivity;
import de.syralio.assist.android.ui.support.DeveloperSettings;
import de.syralio.assist.demo.R;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.io.net.rpc.result.PositionImpl;

import org.json.JSONException;

public class StatusPanel {

    /** TextView for the general status message text. */
    private TextView statusText = null;
    /**
     * findViewById returns null when the layout lacks the id, so serverText and both slot views
     * are null-checked before use.
     */
    private TextView serverText = null;
    private TextView slotId = null;
    private TextView slotIdTitle = null;
    private TextView paramsText = null;
    private TextView mutedText = null;
    private TextView pollText = null;

    /**
     * Holds the last HTML written to the status line; PARAMS events also store their text here.
     */
    private String statusHtml = "";

    boolean started =  false;

    /**
     * bindViews must run first, because setupServerClick attaches its listener to the serverText
     * that bindViews found.
     */
    public StatusPanel(final MapActivity activity) {
        bindViews(activity);
        setupServerClick(activity);
    }

    private void bindViews(Activity activity) {
        statusText = activity.findViewById(R.id.status_text);
        serverText = activity.findViewById(R.id.server_text);
        slotId = activity.findViewById(R.id.slotID);
        slotIdTitle = activity.findViewById(R.id.slotIDTitle);
        paramsText = activity.findViewById(R.id.params_text);
        mutedText = activity.findViewById(R.id.muted_text);
        pollText = activity.findViewById(R.id.poll_text);
    }

    /**
     * Sets up the server text click listener.
     *
     * @param activity the parent activity
     */
    private void setupServerClick(final MapActivity activity) {
        if (serverText != null) {
            serverText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.showServerDialog();
                }
            });
        }
    }

    /**
     * Dispatches on the event type; events with no type, and types with no case, change nothing.
     * Several cases act only on one code value.
     */
    public void handleMessage(ServiceEvent event, final MapActivity activity){
        if(event == null || event.getType() == null){
            return;
        }
        Log.v("MSG", event != null ? event.toString() : "");
        switch (event.getType()) {
            case SERVER:
                // Only code -1 shows Pending; a SERVER event with any other code is ignored.
                if (event.getCode() == -1) {
                    showPending(activity);
                }
                break;

            case LOST_INTERNET_CONNECTION:
                showDisconnected(activity);
                break;
            case LOGOUT:
                // A LOGOUT counts as a disconnect only with code 0, while LOST_INTERNET_CONNECTION
                // always does.
                if(event.getCode() == 0) {
                    showDisconnected(activity);
                }
                break;

            case PARAMS:
                if(event.getCode() == 0) {
                    // The text is passed as a String, so unlike the status line it is shown
                    // without Html.fromHtml parsing.
                    statusHtml = event.getText();
                    setStyledTextOnUi(activity, paramsText, statusHtml, TextView.BufferType.SPANNABLE);
                }
                break;

            case UNDEFINED:
                // Any code other than -1 shows Connected, still gated by started.
                if(event.getCode() != -1)
                    showConnected(activity);
                break;
            case DEVICE_SLOT_ID:
                showConnected(activity);
                // The server address comes from the activity's locating controller, or is empty
                // when there is none.
                if (serverText != null)
                    setTextOnUi(activity, serverText, "Server: " + (activity.getLocatingController() == null ? "" : activity.getLocatingController().getServerAddress()));
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        if (slotId != null && slotIdTitle != null) {
                            // setTranslationZ exists only from API 21, so older devices skip the
                            // lift.
                            if (Build.VERSION.SDK_INT >= 21) {
                                slotId.setTranslationZ(2.0f);
                                slotIdTitle.setTranslationZ(2.0f);
                            }
                            // Concatenating with an empty string turns the code into text;
                            // TextView.setText(int) would instead treat it as a string resource
                            // id.
                            slotId.setText("" + event.getCode());

                        }
                    }
                });
                break;
            case EXTENSION:
                // EXTENSION and LOS_RECEPTION pass the raw event data to the map view and are
                // dropped when no map view exists yet.
                if(activity.getMapView() != null) {
                    activity.getMapView().updateExtension(event.getData());
                }
                break;

            case LOS_RECEPTION:
                if(activity.getMapView() != null) {
                    activity.getMapView().updateLosReception(event.getData());
                }
                break;
            case IMU_POSITION:
                // only show the IMU estimate if its layer is enabled
                if(DeveloperSettings.getInstance().showImu){
                    if(activity.getMapView() != null) {
                        try {
                            // The event data is parsed into a position; on a JSONException the
                            // stack trace is printed and this estimate is skipped.
                            PositionImpl est = new PositionImpl(event.getData());
                            activity.getMapView().updatePosition(est.getLatitude(), est.getLongitude(), est.getSpeed(), false);
                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case INFO:
                if(event.getCode() == 0) {
                    // INFO text is split on tabs: the first field goes to mutedText, and the
                    // second goes to pollText cut to five characters plus " s", so "0.123456"
                    // shows "0.123 s" and "2.5" shows "2.5 s". With fewer than two fields neither
                    // view changes.
                    String [] info = event.getText().split("\t");
                    if(info.length >= 2) {
                        setStyledTextOnUi(activity, mutedText, info[0], TextView.BufferType.SPANNABLE);
                        String poll = info[1].substring(0, (info[1].length() < 5 ? info[1].length() : 5)) + " s";
                        setStyledTextOnUi(activity, pollText, poll, TextView.BufferType.SPANNABLE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Unlike the helpers below, this writes the view directly, so callers must already be on the
     * UI thread.
     */
    public void setServerText(String uri) {
        if(serverText != null)
            serverText.setText(uri);
    }


    /**
     * Posts the write to the UI thread, where Android requires view changes; the runnable captures
     * the view and text as final values.
     */
    private static void setTextOnUi(Activity activity, final TextView view,
                                    final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    private static void setStyledTextOnUi(Activity activity, final TextView view,
                                          final CharSequence text, final TextView.BufferType t) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                view.setText(text, t);
            }
        });
    }

    private void showDisconnected(Activity activity){
        Log.v("MSG", "LOST_INTERNET_CONNECTION");
        // The status line is gated by started, but the params line is cleared even after a stop.
        setStatusWhileStarted(activity, "Status: <font color='red'>Disonnected</font>.");
        setStyledTextOnUi(activity, paramsText, "", TextView.BufferType.SPANNABLE);
    }

    private void showPending(Activity activity){
        Log.v("MSG", "LOST_INTERNET_CONNECTION");
        // Pending is written without checking started, so it can replace a Stopped status.
        statusHtml = "Status: <font color='red'>Pending...</font>.";
        setStyledTextOnUi(activity, statusText, Html.fromHtml(statusHtml), TextView.BufferType.SPANNABLE);
    }

    private void showConnected(Activity activity){
        Log.v("MSG", "INTERNET_CONNECTION");
        // Like Disconnected, Connected is shown only while started: a late answer keeps a stop.
        setStatusWhileStarted(activity, "Status: <font color='green'>Connected</font>.");
    }

    /**
     * started is read on the UI thread, where start and stop set it, so a write posted before a
     * stop and run after it leaves the stop's status in place.
     */
    private void setStatusWhileStarted(Activity activity, final String html) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(started) {
                    statusHtml = html;
                    statusText.setText(Html.fromHtml(html), TextView.BufferType.SPANNABLE);
                }
            }
        });
    }

    /**
     * Setting started lets later connect and disconnect events replace the status line.
     */
    public void start(Activity activity){
        statusHtml = "Status: <font color='green'>Started</font>.";
        // statusHtml changes at once while the view update is queued; started turns true only
        // after posting, on the calling thread.
        setStyledTextOnUi(activity, statusText, Html.fromHtml(statusHtml), TextView.BufferType.SPANNABLE);
        started = true;
    }

    /**
     * With started cleared, later connect and disconnect events leave this status in place;
     * disconnects only clear the params.
     */
    public void stop(Activity activity){
        statusHtml = "Status: <font color='red'>Stoped</font>.";
        setStyledTextOnUi(activity, statusText, Html.fromHtml(statusHtml), TextView.BufferType.SPANNABLE);
        setStyledTextOnUi(activity, paramsText, "", TextView.BufferType.SPANNABLE);
        started = false;
    }


}
