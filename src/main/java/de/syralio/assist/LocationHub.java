/*
 * Routes location data between the LocatingService, a PositionEngine and app listeners. Motion
 * samples from MotionSensor are fed into the engine, whose positions go to the AssistListener
 * given at construction or otherwise to positionListener. The ServiceCallback built in
 * createCallbacks and returned by getCallbacks passes service contexts to the engine, or straight
 * to listeners when the engine is disabled. It also forwards receivers, connection changes,
 * configs, messages, slots, events and beliefs. startTracing and stopTracing bracket a recording
 * of IMU positions that DataLogger writes to a file.
 */
package de.syralio.assist;

import android.app.Application;
import android.os.Message;

import de.syralio.assist.data.Belief;
import de.syralio.assist.data.DeviceContext;
import de.syralio.assist.data.Position;
import de.syralio.assist.data.ReceiverSet;
import de.syralio.assist.io.event.AssistListener;
import de.syralio.assist.io.event.BeliefListener;
import de.syralio.assist.io.event.ConfigListener;
import de.syralio.assist.io.event.ContextListener;
import de.syralio.assist.io.event.EventBuilder;
import de.syralio.assist.io.event.EventDispatcher;
import de.syralio.assist.io.event.MessageListener;
import de.syralio.assist.io.event.PositionListener;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.io.event.SlotListener;
import de.syralio.assist.signal.MotionSensor;
import de.syralio.assist.signal.PositionEngine;
import de.syralio.assist.signal.motion.Sample;
import de.syralio.assist.signal.motion.Sensors;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationHub {

    private BeliefListener beliefListener = null;
    private PositionListener positionListener = null;
    private ContextListener contextListener = null;

    private PositionEngine positionEngine;

    private LocatingService.ServiceCallback callbacks;

    private MotionSensor motionSensor;
    private ConfigListener configListener = null;
    private MessageListener messageListener = null;
    private SlotListener slotListener = null;
    private EventDispatcher eventListener = null;

    private boolean engineEnabled = true;
    /**
     * Buffer of "lat;lon" lines, filled only while recording is true and emptied by stopTracing.
     */
    ArrayList<String> trace = new ArrayList<>(1000);
    boolean recording = false;
    DataLogger logger;
    public LocationHub(AssistListener listener, Application application) {
        logger = new DataLogger(application.getApplicationContext());
        // The engine is built before the motion sensor because the sample callback forwards
        // straight into positionEngine. startMotion runs last, so sampling begins only once
        // everything exists.
        positionEngine = new PositionEngine(application, createPositionCallback(listener));
        motionSensor = new MotionSensor(application, new Sensors.SampleCallback() {
            @Override
            public void onSamples(Sample[] values) {
                positionEngine.processSamples(values);
            }
        });
        this.createCallbacks(listener);
        startMotion();
    }

    private PositionEngine.PositionCallback createPositionCallback(final AssistListener listener) {
        return new PositionEngine.PositionCallback() {
            @Override
            public void onPosition(Position position) {
                // The AssistListener takes precedence; positionListener receives positions only
                // when no AssistListener was given.
                if (listener != null) {
                    listener.updatePosition(position);
                } else if (positionListener != null) {
                    positionListener.onPosition(position);
                }
            }

            @Override
            public void onImuPosition(Position position, int score) {
                if (listener != null) {
                    // Only a score of 1 produces an event or a trace line; any other score is
                    // dropped. Without an AssistListener, IMU positions are ignored entirely,
                    // including tracing.
                    if(score==1){
                        // The position fields are repackaged under other keys: latitude as x,
                        // longitude as y, altitude as z, speed as sigma and accuracy as t.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("x", position.getLatitude());
                            json.put("y", position.getLongitude());
                            json.put("z", position.getAltitude());
                            json.put("sigma", position.getSpeed());
                            json.put("t", position.getAccuracy());
                            // Trace lines have the form "lat;lon\n" and are written out by
                            // stopTracing.
                            if(recording){
                                trace.add(position.getLatitude()+";"+position.getLongitude()+"\n");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The event is sent even if a put failed, carrying whatever keys were
                        // already added.
                        listener.onStatusEvent(new EventBuilder().withData(json).withType(ServiceEvent.EventType.IMU_POSITION));
                    }

                }
            }
        };
    }

    public LocationHub setBeliefListener(BeliefListener listener) {
        this.beliefListener = listener;
        return this;
    }

    public LocationHub setMotionEnabled(boolean enabled) {
        motionSensor.setEnabled(enabled);
        return this;
    }

    // start sniffing (IMU only)
    public LocationHub startMotion() {
        // Reads the IMU flag at call time, so sampling follows the current AppState value;
        // setMotionEnabled sets the sensor directly instead.
        motionSensor.setEnabled(AppState.getInstance().imuEnabled);
        return this;
    }


    private void createCallbacks(final AssistListener listener) {
        callbacks = new LocatingService.ServiceCallback() {

            @Override
            public void onContext(DeviceContext context) {
                if (contextListener != null) {
                    contextListener.onContext(context);
                }
                // The context listener always sees the context. After that, the engine processes
                // it when enabled; otherwise the raw context position goes to the AssistListener,
                // or else to positionListener.
                if (engineEnabled) {
                    positionEngine.onContext(context);
                } else if(listener != null){
                    listener.updatePosition(context.getPosition());
                } else if(positionListener!= null){
                    positionListener.onPosition(context.getPosition());
                }
            }

            @Override
            public void onReceivers(ReceiverSet data) {
                if (listener != null) {
                    listener.updateReceivers(data);
                }
            }

            @Override
            public void onDisconnected() {
                if (listener != null) {
                    listener.onServiceStopped();
                }
            }

            @Override
            public void onConnected() {
                if (listener != null) {
                    listener.onServiceStarted();
                }
            }

            @Override
            public void onConfig(Configuration config) {
                if (configListener != null) {
                    configListener.onConfig(config);
                }
            }

            @Override
            public void onMessage(Message msg) {
                if (messageListener != null) {
                    messageListener.onMessage(msg);
                }
            }

            @Override
            public void onSlot(int slot) {
                if (slotListener != null) {
                    slotListener.onSlot(slot);
                }
            }

            @Override
            public void onEvent(ServiceEvent event) {
                // The AssistListener takes precedence over the event dispatcher; an event reaches
                // only one of them.
                if (listener != null) {
                    listener.onStatusEvent(event);
                } else if (eventListener != null) {
                    eventListener.dispatch(event);
                }
            }

            @Override
            public void onBeliefs(Map<String, Belief> beliefs) {
                if (beliefListener != null) {
                    beliefListener.onBeliefs(beliefs);
                }
            }
        };
    }


    public void startPositioning() {
        this.positionEngine.start();
    }

    public void startTracing(){
        recording = true;
        // Recording starts and the engine is stopped; shutdown in LocatingManager restarts it
        // through startPositioning.
        positionEngine.stop();
    }

    public float stopTracing(){
        recording = false;
        if(logger!=null){
            // Writes to the "Data" folder under a timestamp plus "imu", one line per recorded IMU
            // position.
            logger.log(trace,"imu");
        }
        // The next trace starts empty.
        trace.clear();
        // Returns the engine's score after the trace has been written and cleared.
        return positionEngine.getScore();
    }

    public LocatingService.ServiceCallback getCallbacks() {
        return callbacks;
    }

    /**
     * Only affects how onContext routes incoming contexts.
     */
    public void setEngineEnabled(boolean enabled) {
        this.engineEnabled = enabled;
    }
}
