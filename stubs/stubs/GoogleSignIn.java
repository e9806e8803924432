package stubs;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google sign-in (a sign-in service, not rebuilt). On a device the app's
 * GoogleAccountCredential gets its access token from Play Services, which Robolectric lacks; this
 * Robolectric shadow answers that one call: the account chosen in the account picker
 * (setSelectedAccountName, an account the device holds) gets a fresh token, which the Drive
 * stand-in ({@link DriveServer}) accepts; a refused account gets a GoogleAuthException; no account
 * (the device's accounts are not readable) an IllegalArgumentException.
 * Tests use it with {@code @Config(shadows = GoogleSignIn.class, instrumentedPackages = GoogleSignIn.PACKAGE)}.
 */
@Implements(GoogleAccountCredential.class)
public class GoogleSignIn {

    public static final String PACKAGE = "com.google.api.client.googleapis.extensions.android.gms.auth";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();
    private static final Set<String> refused = ConcurrentHashMap.newKeySet();

    @RealObject
    private GoogleAccountCredential credential;

    /** Sign-in refuses this account from now on. */
    public static void refuse(String accountName) {
        refused.add(accountName);
    }

    /** Sign-in grants every account again. */
    public static void reset() {
        refused.clear();
    }

    /** Whether the token was given out by this stand-in. */
    public static boolean isValid(String token) {
        return tokens.containsKey(token);
    }

    @Implementation
    public String getToken() throws GoogleAuthException {
        String account = credential.getSelectedAccountName();
        if (account == null) {
            throw new IllegalArgumentException("no account");
        }
        if (refused.contains(account)) {
            throw new GoogleAuthException("sign-in refused for " + account);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }
}
