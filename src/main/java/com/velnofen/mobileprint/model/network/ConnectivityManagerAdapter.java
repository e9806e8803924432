/*
 * Wraps Android's ConnectivityManager so callers can request a network, have the whole process
 * bound to it when it arrives, and release every request later. Each call to requestNetwork
 * registers a system callback and records it in a static list shared by all instances. On
 * availability the process is bound to that network and the caller's optional callback is told. On
 * loss or timeout the callback unregisters itself, clears the binding, and on timeout reports
 * unavailability. releaseNetworkCallback unregisters whatever remains in the list and empties it.
 */
package com.velnofen.mobileprint.model.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velnofen.mobileprint.model.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityManagerAdapter {
    private static final String TAG = "ConnectivityManagerAdapter";

    public interface NetworkCallback {
        void onAvailable();

        void onUnavailable();
    }

    private final ConnectivityManager manager;

    /**
     * Static, so callbacks registered through any instance are released by releaseNetworkCallback
     * on any instance; entries stay here even after unregistering themselves in onLost or
     * onUnavailable.
     */
    private static List<ConnectivityManager.NetworkCallback> callbackList;

    public ConnectivityManagerAdapter(ConnectivityManager manager) {
        this.manager = manager;
        // Created lazily by the first constructed instance; later instances reuse the same list
        // rather than replacing it.
        if (callbackList == null) {
            callbackList = new ArrayList<>();
        }
    }

    public static ConnectivityManagerAdapter getDefaultManager() {
        return new ConnectivityManagerAdapter(MyApplication.getConnectivityManager());
    }

    public boolean isConnected() {
        // A null manager is reported as no connection instead of throwing.
        if (manager == null) return false;

        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void bindToWifi() {
        // Requests a network built from a null specifier, with no caller callback and a 5000 ms
        // timeout, so success only binds the process and failure only clears the binding.
        requestNetwork(new NetworkRequestAdapter(null), null, 5000);
    }

    public void requestNetwork(NetworkRequestAdapter networkRequest,
                               final NetworkCallback callback, int timeoutMs) {
        // Every override calls super first; only onAvailable, onLost and onUnavailable change
        // state, the rest just log.
        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                onAvailableNetwork(network, callback);
            }

            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                Log.d(TAG, "onLost");
                // Unregisters itself before clearing the process binding, so a lost network
                // produces no further events; no caller callback is told about the loss.
                manager.unregisterNetworkCallback(this);

                onLostNetwork(network);
            }

            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d(TAG, "onUnavailable");
                // onUnavailable fires when no matching network appears within timeoutMs; the
                // request is dropped and the caller is told.
                manager.unregisterNetworkCallback(this);

                onUnavailableNetwork(callback);
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                Log.d(TAG, "onCapabilitiesChanged(network, networkCapabilities);");
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                Log.d(TAG, "onBlockedStatusChanged(network, blocked);");
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.d(TAG, "onLosing(network, maxMsToLive)");
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Log.d(TAG, "onLinkPropertiesChanged(network, linkProperties)");
            }
        };

        // Recorded before the system request so releaseNetworkCallback can unregister it even if
        // no event has arrived yet.
        callbackList.add(networkCallback);
        manager.requestNetwork(networkRequest.getNetworkRequest(), networkCallback, timeoutMs);
    }

    public void releaseNetworkCallback() {
        // Callbacks that already unregistered themselves throw IllegalArgumentException here; that
        // is logged and the loop carries on, so one stale entry does not stop the rest being
        // released.
        for (ConnectivityManager.NetworkCallback c : callbackList) {
            try {
                manager.unregisterNetworkCallback(c);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "callback already unregistered");
            }
        }
        callbackList.clear();
    }

    protected void onAvailableNetwork(Network network, NetworkCallback callback) {
        Log.d(TAG, "onAvailableNetwork");
        // Binding happens before the caller is notified, so when onAvailable runs, new sockets in
        // this process already go over the network.
        bindProcessToNetwork(network);

        if (callback == null) return;
        callback.onAvailable();
    }

    protected void onLostNetwork(Network network) {
        Log.d(TAG, "onLostNetwork");
        // Passing null removes the process binding, returning traffic to the default network.
        bindProcessToNetwork(null);
    }

    protected void onUnavailableNetwork(NetworkCallback callback) {
        Log.d(TAG, "onUnavailableNetwork");
        bindProcessToNetwork(null);

        if (callback == null) return;
        callback.onUnavailable();
    }

    public boolean bindProcessToNetwork(@Nullable Network network) {
        return manager.bindProcessToNetwork(network);
    }

    public boolean resetBindProcessToNetwork() {
        return bindProcessToNetwork(null);
    }
}
