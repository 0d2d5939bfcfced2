/*
 * Tests TimedSet, which holds objects each with its own lifetime in milliseconds and hands each
 * one that expires to a listener. It also holds waitFor, the polling helper that
 * ConnectionPoolTest uses too.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class TimedSetTest {

    /** Polls until the condition holds, failing after a generous ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 polls 10 ms apart give about ten seconds; the assertion after the loop
        // reports a timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void expiredObjectsReachTheListener() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        TimedSet<String> set = new TimedSet<>(expired::add);
        set.add("late", 60_000);
        set.add("soon", 50);
        assertTrue(set.contains("soon"));
        assertEquals(2, set.size());
        // "late" was added first, yet item-0 is "soon", so items are listed by expiry time.
        assertTrue(set.toString(0, 1), set.toString(0, 1).contains("[item-0=TimedObject[obj=soon"));

        waitFor(() -> expired.contains("soon"));
        assertFalse(set.contains("soon"));
        assertEquals(List.of("soon"), expired);
    }

    @Test
    public void objectRemovedBeforeItExpiresIsNotReported() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        TimedSet<String> set = new TimedSet<>(expired::add);
        set.add("removed", 50);
        set.add("kept", 300);
        // remove reports true only while the object is still held, and a removed object is never
        // passed to the listener.
        assertTrue(set.remove("removed"));
        assertFalse(set.remove("removed"));

        // "kept" expires at 300 ms, after the 50 ms "removed" would have, so its arrival proves
        // that deadline has passed.
        waitFor(() -> expired.contains("kept"));
        assertEquals(List.of("kept"), expired);
    }

    @Test
    public void containsSeesAnObjectWhileOthersComeAndGo() throws Exception {
        TimedSet<String> set = new TimedSet<>(obj -> { });
        set.add("kept", 60_000);
        Thread churn = new Thread(() -> {
            for (int i = 0; !Thread.currentThread().isInterrupted(); i++) {
                // Lifetimes of 0 to 99 ms and removal of the item added 50 steps earlier keep
                // expiries and removals running constantly; early removals name items that never
                // existed.
                set.add("other" + i, i % 100);
                set.remove("other" + (i - 50));
            }
        });
        churn.start();
        try {
            for (int i = 0; i < 200_000; i++) {
                assertTrue(set.contains("kept"));
            }
        } finally {
            // The churn loop checks its interrupt flag, so interrupt ends it and join waits for it
            // to finish.
            churn.interrupt();
            churn.join();
        }
    }
}
