/*
 * Checks ObjectStore's keyed storage on the application context. Strings, flags and presence
 * checks round-trip, and objects saved by class load back as equal field values. A missing key or
 * a stored value that cannot be parsed gives back the caller's default.
 */
package info.garrevo.mytalkingpet.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObjectStoreTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void stringsFlagsAndKeysRoundTrip() {
        // An absent key returns the default passed in, which here is null.
        assertNull(ObjectStore.getString(app, "key_token", null));
        ObjectStore.putString(app, "key_token", "abc");
        assertEquals("abc", ObjectStore.getString(app, "key_token", null));

        assertFalse(ObjectStore.isFlagSet(app, "key_flag"));
        ObjectStore.setFlag(app, "key_flag");
        assertTrue(ObjectStore.isFlagSet(app, "key_flag"));

        // contains and remove work on the same keys that putString writes.
        assertTrue(ObjectStore.contains(app, "key_token"));
        ObjectStore.remove(app, "key_token");
        assertFalse(ObjectStore.contains(app, "key_token"));
    }

    @Test
    public void objectsRoundTripAndUnreadableOnesGiveTheDefault() {
        UsageStats stats = new UsageStats();
        stats.exportCount = 3;
        stats.accountType = "paid";
        ObjectStore.save(app, "key_stats", stats);

        UsageStats loaded = ObjectStore.load(app, "key_stats", UsageStats.class, null);
        assertEquals(3, loaded.exportCount);
        assertEquals("paid", loaded.accountType);
        // A field that was never set still loads as null, so loading does not fill in values that
        // were never saved.
        assertNull(loaded.pro);

        UsageStats fallback = new UsageStats();
        // assertSame proves the very default instance is returned, not a copy or a new object.
        assertSame(fallback, ObjectStore.load(app, "key_missing", UsageStats.class, fallback));
        // A plain string under a key can be read by load, so both share one storage. Malformed
        // JSON gives the default instead of throwing.
        ObjectStore.putString(app, "key_broken", "{not json");
        assertSame(fallback, ObjectStore.load(app, "key_broken", UsageStats.class, fallback));
    }
}
