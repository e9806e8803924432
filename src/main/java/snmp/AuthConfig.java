/*
 * Holds an enabled flag with an optional user and password and turns them into a string through
 * WifiManagerAdapter. When enabled, the password is wrapped in an Ipv4Validator and its text is
 * passed with the user to getBroadcast. When disabled, the result comes from getDhcpBroadcast and
 * neither the user nor the password is read. The one-argument constructor leaves both null.
 */
package snmp;

import app.network.Ipv4Validator;
import app.network.WifiManagerAdapter;

public class AuthConfig {
    private final boolean enabled;
    private final String user;
    private final String password;

    public AuthConfig(boolean enabled) {
        this(enabled, null, null);
    }

    public AuthConfig(boolean enabled, String user, String password) {
        this.enabled = enabled;
        this.user = user;
        this.password = password;
    }

    public String getUser() {
        return this.user;
    }

    public String getEncodedCredentials() {
        if (this.isEnabled()) {
            Ipv4Validator ipAddress = new Ipv4Validator(this.getPassword());
            return WifiManagerAdapter.getInstance().getBroadcast(this.getUser(), ipAddress.toString());
        } else {
            return WifiManagerAdapter.getInstance().getDhcpBroadcast();
        }
    }

    public String getPassword() {
        return this.password;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
