/*
 * Binds a client to LocatingService through Android Messengers and relays the service's callbacks
 * to a LocatingService.ServiceCallback. The constructor installs slot, event and belief listeners
 * in LocatingService's static fields, so the most recently built connection receives them. While
 * no service Messenger exists, commands from sendMessage are queued. onServiceConnected sends a
 * NOP, flushes the queue in order, and marks the connection ready only if every queued message was
 * sent. onServiceDisconnected drops the Messenger and any queued commands.
 */
package de.syralio.assist;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import de.syralio.assist.data.Belief;
import de.syralio.assist.io.event.BeliefListener;
import de.syralio.assist.io.event.EventDispatcher;
import de.syralio.assist.io.event.ServiceEvent;
import de.syralio.assist.io.event.SlotListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Connection to {@link LocatingService}. Commands issued before the service is bound
 * are queued and delivered once the connection is established.
 */
public final class LocatingServiceConnection implements ServiceConnection {
    private static final String TAG = LocatingServiceConnection.class.getSimpleName();
    private Messenger serviceMessenger;
    private boolean connected;
    private boolean ready;
    private Context context;
    private final LocatingService.ServiceCallback callback;
    private LocatingService.ReplyHandler replyReceiver;
    private final Intent serviceIntent;
    private final List<Message> pendingMessages;

    public LocatingServiceConnection(Context context, LocatingService.ServiceCallback callback) {
        this.context = context;
        this.callback = callback;
        replyReceiver = new LocatingService.ReplyHandler(callback);
        serviceIntent = new Intent(context, LocatingService.class);
        LocatingService.slotListener = new SlotListener() {
            @Override
            public void onSlot(int slot) {
                callback.onSlot(slot);
            }
        };
        LocatingService.eventDispatcher = new EventDispatcher() {
            @Override
            public void dispatch(ServiceEvent event) {
                callback.onEvent(event);
                // After the event is forwarded, a lost internet connection triggers a PING_ONLY
                // command. If the service is not bound yet, that command is queued like any other.
                if (event != null && event.getType() == ServiceEvent.EventType.LOST_INTERNET_CONNECTION) {
                    LocatingServiceConnection.this.sendAction(LocatingService.Command.PING_ONLY);
                }
            }
        };
        LocatingService.beliefListener = new BeliefListener() {
            @Override
            public void onBeliefs(Map<String, Belief> beliefs) {
                callback.onBeliefs(beliefs);
            }
        };
        pendingMessages = new ArrayList<>(5);
    }

    public LocatingServiceConnection(Context context, LocationHub client) {
        this(context, client.getCallbacks());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serviceMessenger = new Messenger(binder);
        connected = true;
        // The NOP goes out directly because serviceMessenger is already set, so it comes before
        // every queued command. Its delivery result is not checked.
        sendAction(LocatingService.Command.NOP);
        // deliver the commands queued while the service was not bound
        Message message = null;
        Message failed = null;
        Iterator<Message> iterator = pendingMessages.listIterator();
        boolean allSent = true;
        while (iterator.hasNext()) {
            message = iterator.next();
            // allSent turns false at the first failure, so later failures do not replace the
            // recorded message. Each message is removed from the queue whether it was sent or not.
            if (!deliver(message) && allSent) {
                failed = message;
                allSent = false;
            }
            iterator.remove();
        }
        // After a failure, ready keeps its previous value and onConnected is not called.
        if (allSent) {
            callback.onConnected();
            setReady(true);
        } else {
            // This reports the first queued message that failed.
            callback.onMessage(failed);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        connected = false;
        ready = false;
        serviceMessenger = null;
        callback.onDisconnected();
        // Commands queued while unbound are dropped here. Commands sent after this point queue
        // again until the next onServiceConnected.
        pendingMessages.clear();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void sendAction(LocatingService.Command command) {
        sendMessage(command, null, null);
    }

    void sendMessage(LocatingService.Command command, String key, Parcelable parcelable) {
        Message message = Message.obtain();
        // what is the hash code of a fixed string and is the same for every command. arg1 carries
        // the command as LocatingService.Command.ordinalOf encodes it.
        message.what = "syralio".hashCode();
        message.arg1 = LocatingService.Command.ordinalOf(command);
        // Each message carries a reply Messenger from replyReceiver, which was built with the same
        // callback.
        message.replyTo = replyReceiver.createMessenger();
        // With a null parcelable, no Bundle is attached and key is ignored.
        if (parcelable != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(key, parcelable);
            message.setData(bundle);
        }
        if (serviceMessenger != null) {
            // While bound, a failed send is only logged by deliver, and the message is not queued.
            deliver(message);
        } else {
            pendingMessages.add(message);
        }
    }

    private boolean deliver(Message message) {
        // Returns false both when no Messenger is set and when send throws RemoteException.
        boolean sent = false;
        if (this.serviceMessenger != null) {
            try {
                this.serviceMessenger.send(message);
                sent = true;
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to message LocatingService.", e);
            }
        }
        return sent;
    }
}
