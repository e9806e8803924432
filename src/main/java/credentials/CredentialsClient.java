/*
 * Connects to a remote credentials service through the BaseServiceClient machinery, supplying the
 * descriptor, start action, minimum service version and start bundle that the base class asks for.
 * The caller's options, or the defaults when null, are copied with a session id added, and that
 * copy is what the service receives on start.
 */
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import api.ApiClient;
import auth.AuthApi;
import client.BaseServiceClient;
import client.ClientSettings;

public final class CredentialsClient extends BaseServiceClient {
    private final AuthApi.CredentialsOptions options;

    public CredentialsClient(Context context,
                             Looper looper,
                             ClientSettings clientSettings,
                             AuthApi.CredentialsOptions options,
                             ApiClient.ConnectionCallbacks connectedListener,
                             ApiClient.ConnectionFailedListener connectionFailedListener) {
        super(context, looper, 68, clientSettings, connectedListener, connectionFailedListener);

        AuthApi.CredentialsOptions.Builder builder = new AuthApi.CredentialsOptions.Builder(options == null ? AuthApi.CredentialsOptions.DEFAULT : options);
        // A session id from SessionIdGenerator is set on each construction, even when callers pass
        // the same options object.
        builder.setSessionId(SessionIdGenerator.generate());
        this.options = new AuthApi.CredentialsOptions(builder);
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int getMinApkVersion() {
        return 12800000;
    }

    @Override
    protected final IInterface asInterface(IBinder iBinder) {
        if (iBinder == null) {
            return null;
        }
        IInterface local = iBinder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        // When the binder is in this process and already holds a CredentialsServiceProxy, that
        // object is reused; otherwise the binder is wrapped in a new proxy.
        return local instanceof CredentialsServiceProxy ?
                (CredentialsServiceProxy) local : new CredentialsServiceProxy(iBinder);
    }

    @Override
    protected final Bundle getStartBundle() {
        return this.options.toBundle();
    }
}
