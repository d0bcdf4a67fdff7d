/*
 * Receives connection updates from the server: each change of status, a connection that succeeds,
 * and one that fails along with its exception.
 */
package co.velvovex.klassroom.sdk.klassroom.listener;

import co.velvovex.klassroom.sdk.klassroom.enumeration.KRServerStatus;
import co.velvovex.klassroom.sdk.klassroom.exception.KRException;

public interface KRServerListener {
     void onServerStatusChange(KRServerStatus status);
     void onServerConnectionSuccess();
     void onServerConnectionError(KRException e);
}
