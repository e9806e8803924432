/*
 * Wraps Android's ConnectivityManager to request a network, bind the whole process to it when it
 * appears, and undo that binding when it is lost or never arrives. requestNetwork registers an
 * anonymous NetworkCallback that forwards availability, loss and timeout to the onNetwork hooks,
 * which bind or unbind and then tell an optional AvailabilityListener. Each registered callback is
 * also kept in a static list shared by all instances, so releaseCallbacks on any instance,
 * including a fresh one from getInstance, unregisters callbacks that earlier instances registered.
 */
package app.network;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.annotation.NonNull;

import com.velnofen.mobileprint.model.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityManagerAdapter {
    /**
     * Static and created by the first constructor call; it outlives each adapter and is emptied
     * only by releaseCallbacks.
     */
    private static List<ConnectivityManager.NetworkCallback> callbacks;

    private final ConnectivityManager connectivityManager;

    public interface AvailabilityListener
    {
        void onAvailable();
        void onUnavailable();
    }

    public ConnectivityManagerAdapter(ConnectivityManager connectivityManager)
    {
        this.connectivityManager = connectivityManager;
        if (callbacks == null) {
            callbacks = new ArrayList<>();
        }
    }

    public static ConnectivityManagerAdapter getInstance()
    {
        return new ConnectivityManagerAdapter(MyApplication.getConnectivityManager());
    }

    /**
     * Passing null clears the process binding, which the loss, timeout and unbind paths rely on.
     */
    public boolean bindToNetwork(Network network)
    {
        return connectivityManager.bindProcessToNetwork(network);
    }

    /**
     * Uses a 5000 ms timeout and no listener, so the caller hears nothing back, though the process
     * is still bound on success.
     */
    public void requestDefaultNetwork() {
        this.requestNetwork(new NetworkRequestAdapter(null), null, 5000);
    }

    /**
     * Returns false when no manager was supplied or there is no active network.
     */
    public boolean isConnected() {
        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Binding comes before the listener call, so a listener can open sockets at once and have them
     * go through the new network.
     */
    protected void onNetworkAvailable(Network network, AvailabilityListener listener) {
        Log.d("ConnectivityManagerAdapter", "onAvailableNetwork");
        bindToNetwork(network);
        if (listener == null) {
            return;
        }
        listener.onAvailable();
    }

    /**
     * Only unbinds; no listener is told about a loss.
     */
    protected void onNetworkLost(Network network) {
        Log.d("ConnectivityManagerAdapter", "onLostNetwork");
        bindToNetwork(null);
    }

    protected void onNetworkUnavailable(AvailabilityListener listener) {
        Log.d("ConnectivityManagerAdapter", "onUnavailableNetwork");
        bindToNetwork(null);
        if (listener == null) {
            return;
        }
        listener.onUnavailable();
    }

    public void releaseCallbacks()
    {
        // Unregisters every callback held in the shared list, then empties the list.
        for(ConnectivityManager.NetworkCallback callback: callbacks){
            try {
                connectivityManager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException e) {
                // Already unregistered itself on loss or timeout.
            }
        }
        callbacks.clear();
    }

    /**
     * Requests a network matching the activity's request and binds the process to it when
     * available. The listener gets onAvailable or onUnavailable, and may be null.
     */
    public void requestNetwork(NetworkRequestAdapter activity,
                                      final AvailabilityListener listener,
                                      int timeoutMills) {
        // Each call creates a new callback that captures its own listener, so several requests can
        // be pending at once, each reporting separately.
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@NonNull Network network) {
                super.onAvailable(network);
                ConnectivityManagerAdapter.this.onNetworkAvailable(network, listener);
            }

            @Override
            public void onBlockedStatusChanged(@NonNull Network network, boolean blocked) {
                super.onBlockedStatusChanged(network, blocked);
                Log.d("ConnectivityManagerAdapter", "onBlockedStatusChanged(network, blocked);");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities);
                Log.d("ConnectivityManagerAdapter", "onCapabilitiesChanged(network, networkCapabilities);");
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                super.onLinkPropertiesChanged(network, linkProperties);
                Log.d("ConnectivityManagerAdapter", "onLinkPropertiesChanged(network, linkProperties)");
            }

            @Override
            public void onLosing(@NonNull Network network, int maxMsToLive) {
                super.onLosing(network, maxMsToLive);
                Log.d("ConnectivityManagerAdapter", "onLosing(network, maxMsToLive)");
            }

            // Unregisters itself before unbinding so this request gets no further events; it still
            // stays in the shared list until releaseCallbacks.
            @Override
            public void onLost(@NonNull Network network) {
                super.onLost(network);
                Log.d("ConnectivityManagerAdapter", "onLost");
                connectivityManager.unregisterNetworkCallback(this);
                ConnectivityManagerAdapter.this.onNetworkLost(network);
            }

            // Android calls this when the timeout passes with no matching network; the callback
            // unregisters itself and reports onUnavailable.
            @Override
            public void onUnavailable() {
                super.onUnavailable();
                Log.d("ConnectivityManagerAdapter", "onUnavailable");
                connectivityManager.unregisterNetworkCallback(this);
                ConnectivityManagerAdapter.this.onNetworkUnavailable(listener);
            }
        };

        // Added to the list before registration, so releaseCallbacks can reach it even while the
        // request is still pending.
        callbacks.add(callback);
        connectivityManager.requestNetwork(activity.createNetworkRequest(), callback, timeoutMills);
    }

    public boolean unbindNetwork()
    {
        return bindToNetwork(null);
    }


}
