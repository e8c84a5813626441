/*
 * Chooses which protocol handler serves a peripheral from the prefix of its name, then starts
 * authentication with that handler. Every successful lookup also records its handler as current,
 * and peripheralDisconnected later relies on that. An update point with no site salt stored goes
 * to the default handler, which flags a site-key retrieval. When that link drops and the salt has
 * been stored in the meantime, the same device is reconnected through the site handler. logout is
 * passed on to every handler.
 */
package co.gartevo.credential.sdk;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Used by the SDK to manage which protocol handler to use when connecting to a WL card or update point
 */

class ICTBLEProtocolManager {

    private static final String TAG = ICTBLEProtocolManager.class.getName();
    /**
     * Iteration order here is unspecified, but lookups still give one answer because no prefix
     * begins with another.
     */
    private final Map<String, List<ICTBLEProtocol>> protocolMappings = new ConcurrentHashMap<>();
    /**
     * Holds each distinct handler once, for logout; the TSEC handler is mapped under three
     * prefixes.
     */
    private final ArrayList<ICTBLEProtocol> protocolHandlers = new ArrayList<>();
    private final BLECredentialManager bleCredentialManager;
    private final OnAuthenticatorEventListener delegate;

    private ICTBLEProtocol currentProtocolHandler;

    // Special requests
    private boolean isRetrievingSiteKey;
    private BluetoothDevice lastConnectedPeripheral;
    private String lastConnectedPeripheralName;
    private boolean isReconnecting;

    ICTBLEProtocolManager(BLECredentialManager bleCredentialManager, ICTEventStoreManager eventStoreManager, OnAuthenticatorEventListener listener) {
        this.bleCredentialManager = bleCredentialManager;
        delegate = listener;

        ICTTSECProtocolHandler tsecProtocolHandler = new ICTTSECProtocolHandler(bleCredentialManager, listener);
        ICTUpdatePointProtocolHandler updatePointProtocolHandler = new ICTUpdatePointProtocolHandler(bleCredentialManager, eventStoreManager, listener);
        ICTWirelessLockProtocolHandler wirelessLockProtocolHandler = new ICTWirelessLockProtocolHandler(bleCredentialManager, eventStoreManager, listener);
        ICTUpdatePointDefaultProtocolHandler updatePointDefaultProtocolHandler = new ICTUpdatePointDefaultProtocolHandler(bleCredentialManager, listener);

        protocolHandlers.add(tsecProtocolHandler);
        protocolHandlers.add(updatePointProtocolHandler);
        protocolHandlers.add(wirelessLockProtocolHandler);
        protocolHandlers.add(updatePointDefaultProtocolHandler);

        protocolMappings.put(ICTBLEConstants.ICTPeripheralNameTSEC, Collections.singletonList(tsecProtocolHandler));
        protocolMappings.put(ICTBLEConstants.ICTPeripheralNameTSL, Collections.singletonList(tsecProtocolHandler));
        protocolMappings.put(ICTBLEConstants.ICTPeripheralNameOnlineLock, Collections.singletonList(tsecProtocolHandler));

        // The order is relied on: index 0 needs the site salt, and index 1 is the default handler
        // used without it.
        List<ICTBLEProtocol> updatePointHandlers = new ArrayList<>();
        updatePointHandlers.add(updatePointProtocolHandler);
        updatePointHandlers.add(updatePointDefaultProtocolHandler);

        protocolMappings.put(ICTBLEConstants.ICTPeripheralNameUpdatePoint, updatePointHandlers);
        protocolMappings.put(ICTBLEConstants.ICTPeripheralNameWirelessLock, Collections.singletonList(wirelessLockProtocolHandler));
    }

    boolean canHandlePeripheral(String peripheralName) {
        ICTBLEProtocol handler = findHandlerForName(peripheralName);
        // Also replaces currentProtocolHandler as a side effect of the lookup.
        return handler != null && handler.canAuthenticate();
    }

    void authenticatePeripheral(BluetoothDevice peripheral, String peripheralName) {
        Log.d(TAG, "WLProcess: Find handler for " + peripheralName);
        ICTBLEProtocol handler = findHandlerForName(peripheralName);
        if (handler instanceof ICTUpdatePointDefaultProtocolHandler) {
            isRetrievingSiteKey = true;
        }

        // Expects a name that some prefix matches, which canHandlePeripheral checks; otherwise the
        // lookup returns null.
        handler.authenticatePeripheral(peripheral);
        lastConnectedPeripheral = peripheral;
        lastConnectedPeripheralName = peripheralName;

        // Default reconnection to false
        isReconnecting = false;
    }

    void peripheralDisconnected() {
        Log.d(TAG, "WLProcess: Peripheral disconnected");
        // The lookup runs again here. Example: an update point first seen with no site salt got
        // the default handler. If the salt was stored during that session, this call now returns
        // the update point handler and makes it current, so the reconnect below uses it. If the
        // salt is still missing, the default handler comes back and no reconnect happens.
        ICTBLEProtocol handler = findHandlerForName(lastConnectedPeripheralName);
        if (isRetrievingSiteKey && handler instanceof ICTUpdatePointProtocolHandler) {
            if (lastConnectedPeripheral != null) {
                isReconnecting = true;

                // Site Key request, reconnect using the update point handler so we can reconnect
                currentProtocolHandler.authenticatePeripheral(lastConnectedPeripheral);
            }
        } else {
            isReconnecting = false;
        }

        // Cleared in every case, so one site-key retrieval triggers at most one reconnect.
        isRetrievingSiteKey = false;
    }

    boolean isReconnecting() {
        return isReconnecting;
    }

    private ICTBLEProtocol findHandlerForName(String name) {
        for (String key : protocolMappings.keySet()) {
            if (name.startsWith(key)) {
                List<ICTBLEProtocol> protocols = protocolMappings.get(key);
                if (ICTBLEConstants.ICTPeripheralNameUpdatePoint.equals(key)) {
                    String siteSalt = bleCredentialManager.getSalt(ICTBLEConstants.ICTKeyReferenceSiteVendor);
                    // A null salt and an empty salt both count as not yet synced.
                    if (siteSalt == null || siteSalt.length() <= 0) {
                        // Site key has not been synced yet. Only default handler can be used
                        ICTBLEProtocol handler = protocols.get(1);
                        setCurrentProtocolHandler(handler);
                        return handler;
                    }
                }

                ICTBLEProtocol handler = protocols.get(0);
                setCurrentProtocolHandler(handler);
                return handler;
            }
        }

        return null;
    }

    private void setCurrentProtocolHandler(ICTBLEProtocol handler) {
        currentProtocolHandler = handler;
    }

    void logout() {
        for (ICTBLEProtocol handler : protocolHandlers) {
            handler.logout();
        }
    }
}
