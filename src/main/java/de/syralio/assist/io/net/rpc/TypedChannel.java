package de.syralio.assist.io.net.rpc;

import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;

import de.syralio.assist.LocatingService;
import de.syralio.assist.io.ResultSender;

/**
 * A result sender that attaches the result to the message as a parcelable,
 * keyed by the name of its type.
 */
public class TypedChannel<Result extends Parcelable>
        extends ResultSender<Result> {

    public TypedChannel(LocatingService.ParcelType type) {
        super(type);
    }

    @Override
    protected Message toMessage(Result result) {
        Bundle bundle = new Bundle(1);
        Message message = super.toMessage(result);
        // Readers must fetch the result under getStatus().name(). setData replaces any data bundle
        // that super.toMessage attached.
        bundle.putParcelable(getStatus().name(), result);
        message.setData(bundle);
        return message;
    }
}
