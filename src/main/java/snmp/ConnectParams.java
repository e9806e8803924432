package snmp;

import com.velnofen.mobileprint.model.network.snmp.SnmpConfiguration;

/**
 * SNMP request settings of the app.* classes: SnmpConfiguration under the names its callers use.
 * The host is a bare address that requests suffix with "/161"; the timeout is in milliseconds.
 */
public class ConnectParams extends SnmpConfiguration {

    public ConnectParams(String host, String community, int timeout, int retries) {
        super(host, community, timeout, retries);
    }

    public String getHost() {
        return getDestination();
    }

    public String getIpAddress() {
        return getDestination();
    }

    public String getCommunity() {
        return getCommunityName();
    }

    public int getTimeoutMillis() {
        return getTimeout();
    }
}
