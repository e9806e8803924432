package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingsStoreTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void protocolMigrationKeepsOlderInstallsOnRawAndNewOnesOnIpps() {
        CommonSettingsStore settings = new CommonSettingsStore(context);
        // The app's start already ran the migration on the fresh install.
        assertTrue(settings.getPreferences().contains("Protocol"));
        assertEquals("IPPS", settings.getProtocol());

        // Settings from a version without the protocol entry print RAW, as that version did.
        settings.getPreferences().edit().remove("Protocol").putString("copy", "2").commit();
        settings.migrateProtocol();
        assertEquals("RAW", settings.getProtocol());

        // A protocol the user chose stays, and restoring the defaults goes back to IPPS.
        settings.setProtocol("IPP");
        settings.migrateProtocol();
        assertEquals("IPP", settings.getProtocol());
        settings.clear();
        settings.migrateProtocol();
        assertEquals("IPPS", settings.getProtocol());
    }
}
