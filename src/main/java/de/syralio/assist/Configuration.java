/*
 * Holds the server URL, user id, request timeout, audio recorder and a location. Each constructor
 * chains into the four-argument one, and a new AudioSignalImpl is supplied when none is given. The
 * fields are package-private, so Configuration$$Parcelable reads and writes them directly.
 */
package de.syralio.assist;

import de.syralio.assist.data.Login;
import de.syralio.assist.io.audio.AudioSignalImpl;
import de.syralio.assist.io.audio.Chirp;
import de.syralio.assist.io.audio.Signal;
import de.syralio.assist.io.net.rpc.RpcConfig;

/**
 * Server connection settings, request timeout and audio signal settings.
 */
public class Configuration implements RpcConfig
{
    String serverUrl, userId;

    long timeoutMillis;
    AudioSignalImpl recorder;
    /**
     * No constructor sets location, so it stays null unless it is assigned through the field, as
     * the parcel reader does.
     */
    Chirp location;

    public Configuration() {
        // Chains to a 300 ms timeout, a new AudioSignalImpl and an empty user id.
        this( "http://server.example:8383", "" );
    }

    public Configuration( String serverUrl ) {
        this( serverUrl, 300, "" );
    }

    public Configuration( String serverUrl, String userId ) {
        this( serverUrl, 300, userId );
    }

    public Configuration( String serverUrl, long timeoutMillis, String userId ) {
        this( serverUrl, timeoutMillis, new AudioSignalImpl(), userId );
    }

    public Configuration( String serverUrl, long timeoutMillis, AudioSignalImpl recorder, String userId ) {
        this.serverUrl = serverUrl;
        this.timeoutMillis = timeoutMillis;
        this.recorder = recorder;
        this.userId = userId;
    }

    public Signal getRecorder() {
        return recorder;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl( String serverUrl ) {
        this.serverUrl = serverUrl;
    }

    @Override
    public String getCookie() {
        // The RpcConfig cookie is the user id itself.
        return userId;
    }

    public void setUserId( String userId ) {
        this.userId = userId;
    }

    public void setLogin( Login login ) {
        // Both the user id and the server URL are overwritten from the login.
        setUserId( login.getUserId() );
        setServerUrl( login.getServerUrl() );
    }

    public void setTimeoutSeconds( double timeoutSeconds ) {
        // Seconds become milliseconds with the fraction cut off: 1.5 gives 1500, and 0.0004 gives
        // 0.
        this.timeoutMillis = (long) ( 1000 * timeoutSeconds );
    }

    public void setRecorder( AudioSignalImpl recorder ) {
        this.recorder = recorder;
    }

}
