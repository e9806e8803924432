/*
 * Creates the SNMP printer search task. It targets the Wi-Fi DHCP broadcast address and reads the
 * community name, timeout and retry count from the SettingsStore.
 */
package app.print2;

import app.network.WifiManagerAdapter;

import settings.SettingsStore;

import snmp.ConnectParams;

public class SearchTaskFactory {
    private final String community;

    public SearchTaskFactory() {
        this("SNMP");
    }

    public SearchTaskFactory(String community) {
        this.community = community;
    }

    public CancellableTask createSearchTask(SettingsStore settingsStore) {
        String dhcpBroadcast = WifiManagerAdapter.getInstance().getDhcpBroadcast();
        // The returned task has not been started. The caller sets its callback and then calls
        // start.
        return new SnmpSearchTask(new ConnectParams(dhcpBroadcast,
                settingsStore.getSnmpCommunityName(), settingsStore.getTimeoutMillis(), settingsStore.getRetryCount()));
    }
}
