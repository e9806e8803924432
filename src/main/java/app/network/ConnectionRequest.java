/*
 * Bundles a target SSID, its Wi-Fi credentials and an integer mode into a serializable value, and
 * checks whether the device is ready to connect. checkConnectable first asks LocationManager
 * whether a location provider is on, then checks each location permission listed by
 * PermissionList, returning the first unmet condition as a ConnectableResult.
 */
package app.network;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import java.io.Serializable;
import java.util.Arrays;

import app.print2.PermissionList;

public class ConnectionRequest implements Serializable {
    private final String ssid;
    private final int mode;
    private final WifiCredentials credentials;

    public ConnectionRequest(final String ssid, WifiCredentials credentials, final int mode) {
        this.ssid = ssid;
        this.credentials = credentials;
        this.mode = mode;
    }

    private static Integer checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    private static boolean isGranted(Integer result) {
        return result == PackageManager.PERMISSION_GRANTED;
    }

    public String getSsid() {
        return ssid;
    }

    public int getMode() {
        return mode;
    }

    public WifiCredentials getCredentials() {
        return credentials;
    }

    /**
     * Order matters: with location off the result is LOCATION_SERVICE_DISABLED even when
     * permissions are also missing, so callers turn on the service before asking for permissions.
     */
    public ConnectableResult checkConnectable(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!isLocationEnabled(lm)) {
            return ConnectableResult.LOCATION_SERVICE_DISABLED;
        }

        if (!hasLocationPermissions(context)) {
            return ConnectableResult.NEED_REQUEST_LOCATION_PERMISSION;
        }

        return ConnectableResult.CONNECTABLE;
    }

    /**
     * allMatch over an empty permission list yields true, so a list with no entries counts as
     * granted.
     */
    public boolean hasLocationPermissions(Context context) {
        String[] locationPermissions = PermissionList.getLocationPermissions();

        return Arrays.stream(locationPermissions)
                .map(each -> checkPermission(context, each))
                .allMatch(each -> isGranted(each));
    }

    /**
     * Either the GPS or the network provider being on counts as enabled.
     */
    public boolean isLocationEnabled(LocationManager manager) {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

public enum ConnectableResult {
        CONNECTABLE,
        LOCATION_SERVICE_DISABLED,
        NEED_REQUEST_LOCATION_PERMISSION
    }
}
