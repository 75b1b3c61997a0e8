/*
 * Checks StartupTracker's tick rules and its version-change check. Each simulated start makes a
 * new tracker on the same context and ends with recordStartup, so the start count lives in
 * storage, not in any one instance. A step skipped by a rule counts as success.
 */
package info.garrevo.mytalkingpet.startup;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds a step that logs its name and returns the given result, so a test can see both
     * whether it ran and what it reported.
     */
    private StartupStep recording(final List<String> log, final String name, final boolean result) {
        return new StartupStep() {
            @Override
            public boolean execute() {
                log.add(name);
                return result;
            }
        };
    }

    @Test
    public void tickRulesRunStepsOnTheirTicksAndReportSkipsAsSuccess() {
        List<Integer> everyFifth = new ArrayList<>();
        List<Integer> offsetTwo = new ArrayList<>();
        // Eleven simulated starts, numbered as ticks 0 to 10.
        for (int tick = 0; tick < 11; tick++) {
            StartupTracker tracker = new StartupTracker(context);
            List<String> log = new ArrayList<>();
            // With a period of 5, the step runs on ticks 0, 5 and 10.
            tracker.checkEveryNthTick(5, recording(log, "fifth", true));
            // With offset 2 in a period of 5, the step runs on ticks 2 and 7 and returns its own
            // false. On every other tick the skip reports true.
            boolean result = tracker.checkTickOffset(5, 2, recording(log, "offset", false));
            if (log.contains("fifth")) everyFifth.add(tick);
            if (log.contains("offset")) offsetTwo.add(tick);
            else assertTrue(result);
            tracker.recordStartup();
        }
        assertEquals(java.util.Arrays.asList(0, 5, 10), everyFifth);
        assertEquals(java.util.Arrays.asList(2, 7), offsetTwo);
    }

    @Test
    public void versionChangeStepsRunOnFirstStartOnly() {
        List<String> log = new ArrayList<>();
        StartupTracker first = new StartupTracker(context);
        // On the first start the step runs, and its false result is returned.
        assertFalse(first.checkIfVersionChanged(recording(log, "copy", false)));
        first.recordStartup();
        // the same instance keeps the state it read
        first.checkIfVersionChanged(recording(log, "again", true));

        // A new tracker reads the recorded version, sees no change and skips "later", which
        // reports true.
        StartupTracker second = new StartupTracker(context);
        assertTrue(second.checkIfVersionChanged(recording(log, "later", false)));
        assertEquals(java.util.Arrays.asList("copy", "again"), log);
    }
}
