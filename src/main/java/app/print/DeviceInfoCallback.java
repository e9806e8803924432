/*
 * Callback interface through which a DeviceInfo result reaches its receiver.
 */
package app.print;

import app.device.DeviceInfo;

public interface DeviceInfoCallback {
    void onDeviceInfo(DeviceInfo deviceInfo);
}
