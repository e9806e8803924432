/*
 * Holds whether a user-chosen subnet is used for SNMP search, along with its address and mask, and
 * turns that into a broadcast destination. getDestination asks WifiManagerAdapter's default
 * manager for a broadcast address built from the stored pair when enabled, or for its default
 * broadcast address otherwise.
 */
package com.velnofen.mobileprint.model.network.snmp;

import com.velnofen.mobileprint.model.network.WifiManagerAdapter;

public class SnmpSubnetSetting {
    private final boolean enable;
    private final String address;
    private final String subnetMask;

    public SnmpSubnetSetting(boolean enable) {
        this(enable, null, null);
    }

    public SnmpSubnetSetting(boolean enable, String address, String subnetMask) {
        this.enable = enable;
        this.address = address;
        this.subnetMask = subnetMask;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getAddress() {
        return address;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDestination() {
        if (isEnable()) {
            return WifiManagerAdapter.getDefaultManager().getBroadcastAddress(getAddress(), getSubnetMask());
        } else {
            return WifiManagerAdapter.getDefaultManager().getBroadcastAddress();
        }
    }
}
