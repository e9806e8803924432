/*
 * Callback interface through which a DeviceStatus result reaches its receiver.
 */
package app.print;

import app.device.DeviceStatus;

public interface DeviceStatusCallback {
    void onDeviceStatus(DeviceStatus deviceStatus);
}
