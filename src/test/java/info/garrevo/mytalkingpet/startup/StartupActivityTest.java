/*
 * Runs StartupActivity under Robolectric with the content server unreachable. One test checks that
 * a fresh install copies the default templates, stores the messaging token and ends without
 * opening another screen. The other checks that a stored reminder is scheduled as an alarm at
 * start, and that delivering the alarm's intent to NotificationPublisher posts it.
 */
package info.garrevo.mytalkingpet.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import info.garrevo.mytalkingpet.shared.NotificationPublisher;
import info.garrevo.mytalkingpet.shared.ObjectStore;
import info.garrevo.mytalkingpet.startup.content.OnlineContentManager;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void noContentServer() {
        // nothing listens here: the skin step fails at once and the start goes on to the licence
        OnlineContentManager.contentInfoUrl = "http://127.0.0.1:1/campaigns";
    }

    @Test
    public void freshInstallCopiesTheTemplatesStoresTheTokenThenTheLicenceRefusalEndsTheStart() throws Exception {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();

        // The templates are already copied by the end of setup, before the loop waits on the rest
        // of the start.
        assertTrue(new File(app.getFilesDir(), "default_templates/templates.json").exists());
        assertTrue(new File(app.getFilesDir(), "default_templates/template_dog.png").exists());

        // Up to 3000 rounds of 100 ms of looper time plus 10 ms of real sleep, so background
        // threads can progress. The loop ends early once the activity finishes.
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(activity.isFinishing());
        // No next activity was started, because the refusal ended the start instead of moving on.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The token was stored even though the start as a whole was refused.
        assertNotNull(ObjectStore.getString(app, "key_firebase_token", null));
    }

    @Test
    public void aStoredReminderIsScheduledAtStartAndPosted() {
        // The reminder text is stored under its key before the start, so the start finds it and
        // schedules it.
        ObjectStore.putString(app, "key_notification_1", "Your pet misses you");
        Robolectric.buildActivity(StartupActivity.class).setup();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Exactly one alarm for the one stored reminder.
        assertEquals(1, scheduled.size());
        // The saved intent is what the alarm would deliver, so handing it to the receiver acts as
        // the alarm firing.
        Intent fired = shadowOf(scheduled.get(0).operation).getSavedIntent();

        new NotificationPublisher().onReceive(app, fired);

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification goes on the "reminders" channel and carries the stored text.
        assertEquals("reminders", posted.get(0).getChannelId());
        assertEquals("Your pet misses you", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The flag records that the reminder has been scheduled.
        assertTrue(ObjectStore.isFlagSet(app, "key_notification_scheduled"));
    }
}
