/*
 * Checks two app-level behaviours under Robolectric. The first is that the splash activity shows
 * one of two images depending on whether the current month is December, then starts the intellect
 * screen after a delay and finishes itself. The second is that the download_file receiver, sent a
 * notification id and text, shows a toast of both joined and cancels that notification. Each test
 * idles the main looper by hand so that posted work runs before its assertions.
 */
package com.solralix.intellectual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void splashShowsTheMonthsImageThenOpensTheMainScreen() throws Exception {
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected image comes from the host clock, so the test passes in any month: in
        // December imageView5 is shown and imageView4 hidden, otherwise the reverse.
        boolean december = Calendar.getInstance().get(Calendar.MONTH) == Calendar.DECEMBER;
        assertEquals(december ? View.VISIBLE : View.GONE, splash.findViewById(R.id.imageView5).getVisibility());
        assertEquals(december ? View.GONE : View.VISIBLE, splash.findViewById(R.id.imageView4).getVisibility());

        // Real time must pass before the looper is idled, because the splash's start of the next
        // screen is posted with a delay; this only works if that delay fits within 1500 ms.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(intellect.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void dismissingANotificationToastsAndCancelsIt() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Notification 7 is posted first so that the receiver has something to cancel.
        manager.notify(7, new Notification.Builder(app, "intellectual").setSmallIcon(R.drawable.logo3).build());

        app.sendBroadcast(new Intent(app, download_file.class)
                .putExtra("notification_id", 7).putExtra("notification", "Download complete"));
        shadowOf(Looper.getMainLooper()).idle();

        // The toast joins id and message with no separator, so 7 and "Download complete" give
        // "7Download complete".
        assertEquals("7Download complete", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(manager).getNotification(7));
    }
}
