package app.network;

import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

/**
 * Builds the NetworkRequest that ConnectivityManagerAdapter asks for: Wi-Fi, and with a
 * WifiNetworkRequest the printer's own network, which has no internet.
 */
public class NetworkRequestAdapter {
    private final WifiNetworkRequest wifiNetworkRequest;

    public NetworkRequestAdapter(WifiNetworkRequest wifiNetworkRequest) {
        this.wifiNetworkRequest = wifiNetworkRequest;
    }

    public NetworkRequest createNetworkRequest() {
        NetworkRequest.Builder builder = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        if (wifiNetworkRequest != null) {
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(wifiNetworkRequest.buildSpecifier());
        }
        return builder.build();
    }
}
