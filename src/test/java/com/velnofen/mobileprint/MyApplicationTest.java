/*
 * Checks that the application object Robolectric creates is a MyApplication, and that its startup
 * has done three things: read the maximum printer length from resources, created the print
 * notification channel, and written at least one entry into the user-auth preferences.
 */
package com.velnofen.mobileprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;

import com.velnofen.mobileprint.model.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void applicationStartsWithTheAppsResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertEquals(app.getResources().getInteger(R.integer.max_printer_length), MyApplication.getMaxPrinterLength());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null when no channel with that id exists, so a non-null
        // result shows that startup registered the channel.
        assertNotNull(manager.getNotificationChannel("channel_print"));
        assertTrue(app.getSharedPreferences("userAuth_preference", Context.MODE_PRIVATE).getAll().size() > 0);
    }
}
