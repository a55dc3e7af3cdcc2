/*
 * Turns results and errors into Android Messages and sends them through a Messenger supplied after
 * construction. Nothing is sent until setMessenger is called; before that, or after it is set to
 * null, both callbacks return silently. Results go out with what 9148 and arg1 holding the status
 * ordinal, and subclasses override toMessage to add payloads. Errors go out with what 3275, arg1
 * -1 and a bundle of text details.
 */
package de.syralio.assist.io;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import de.syralio.assist.LocatingService;

import org.a.a.c;

public abstract class ResultSender<Result> implements ResultHandler<Result> {

    private static final String TAG = ResultSender.class.getSimpleName();
    private final LocatingService.ParcelType status;
    /**
     * Not final: it is read again on every callback, so replacing it redirects later messages.
     */
    private Messenger messenger;

    public ResultSender(LocatingService.ParcelType status) {
        this.status = status;
    }

    @Override
    public void onResult(Result result) {
        if(messenger != null) {
            sendMessage(toMessage(result));
        }
    }

    @Override
    public void onError(c error) {
        if(messenger != null) {
            Message errorMessage = Message.obtain();
            errorMessage.what = 3275;
            errorMessage.arg1 = -1;
            Bundle b = new Bundle();
            // If getCause() yields null, the NullPointerException is caught and the error is still
            // sent, with the message alone in its data bundle.
            try {
                b.putString("msg", error.getMessage());
                b.putString("cause", error.getCause().getMessage());
                b.putString("name", error.getCause().getClass().getSimpleName());
            } catch (NullPointerException e) {
                // skip error exception details
            }
            errorMessage.setData(b);
            sendMessage(errorMessage);
        }
    }

    public void setMessenger(Messenger messenger) {
        this.messenger = messenger;
    }

    protected LocatingService.ParcelType getStatus() {
        return status;
    }

    /**
     * Builds only the header fields; an override can call this and then attach its own data before
     * the message is sent.
     */
    protected Message toMessage(Result result){
        Message message = Message.obtain();
        message.what = 9148;
        // The ordinal depends on the declaration order of the ParcelType constants, so reordering
        // them changes the value receivers see.
        message.arg1 = status.ordinal();
        return message;
    }

    /**
     * A RemoteException, such as one raised when the receiving side has died, is logged and
     * dropped, and the caller is not told.
     */
    private void sendMessage(Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "Failed to send result", e);
        }
    }

}
