/*
 * Holds a printer name, its Wi-Fi connection setting and a request code, and decides whether the
 * app can go ahead with joining that printer's network. getState checks in order: no location
 * check below API 27, then whether any location provider is on, then whether fine location
 * permission is granted. shouldConnect compares the setting's SSID with the current Wi-Fi SSID.
 * Java serialization of an instance also writes the setting, so its type must be serializable too.
 */
package com.velnofen.mobileprint.model.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import java.io.Serializable;

public class NfcPrinterConnector implements Serializable {
    private final String name;
    private final WifiConnectionSetting setting;
    private final int requestCode;

    public NfcPrinterConnector(String name, WifiConnectionSetting setting, int requestCode) {
        this.name = name;
        this.setting = setting;
        this.requestCode = requestCode;
    }

    public boolean requireLocationPermission() {
        // True from API 27 upward; at 26 and below getState returns CONNECTABLE at once.
        return Build.VERSION.SDK_INT > 26;
    }

    public boolean isEnableLocationSettings(LocationManager locationManager) {
        // Either the GPS or the network provider being on counts as location enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean hasLocationPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean shouldConnect() {
        WifiManagerAdapter wm = WifiManagerAdapter.getDefaultManager();
        // True when the device is on any other SSID or none, so an equal SSID means no connection
        // is needed.
        return !setting.getSsid().equals(wm.getTrimedSSID());
    }

    public State getState(Context context) {
        if (!requireLocationPermission()) {
            return State.CONNECTABLE;
        }

        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        // Location services are checked before permission, so a device with both missing reports
        // LOCATION_SERVICE_DISABLED first.
        if (!isEnableLocationSettings(locationManager)) {
            return State.LOCATION_SERVICE_DISABLED;
        }

        if (!hasLocationPermission(context)) {
            return State.NEED_REQUEST_LOCATION_PERMISSION;
        }

        return State.CONNECTABLE;
    }

    public String getName() {
        return name;
    }

    public WifiConnectionSetting getSetting() {
        return setting;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public enum State {
        CONNECTABLE,
        LOCATION_SERVICE_DISABLED,
        NEED_REQUEST_LOCATION_PERMISSION
    }
}
