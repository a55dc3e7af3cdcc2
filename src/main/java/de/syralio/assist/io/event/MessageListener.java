/*
 * A callback that receives raw Android Message objects.
 */
package de.syralio.assist.io.event;

import android.os.Message;

public interface MessageListener {

    void onMessage(Message message);

}
