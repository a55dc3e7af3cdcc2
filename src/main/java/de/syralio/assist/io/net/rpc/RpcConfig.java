/*
 * Supplies the server URL each RPC client is built from, and the session cookie.
 */
package de.syralio.assist.io.net.rpc;

public interface RpcConfig {
    
    public String getServerUrl();
    
    public String getCookie();
}
