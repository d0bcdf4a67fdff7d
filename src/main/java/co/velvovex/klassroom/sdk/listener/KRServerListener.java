/*
 * Callback interface for server status changes and for the success or failure of a server
 * connection, with the failure carrying a KRException.
 */
package co.velvovex.klassroom.sdk.listener;

import co.velvovex.klassroom.sdk.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.exception.KRException;

public interface KRServerListener
{   
    abstract public void onServerStatusChange(KRServerStatus status);
    
    abstract public void onServerConnectionSuccess();
    
    abstract public void onServerConnectionError(KRException e);
}
