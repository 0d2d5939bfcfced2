/*
 * Exercises ConnectionPool, which hands out connections stored under a set of keys, counts how
 * often each is taken, and once one has sat idle past the idle time after its last finish, drops
 * it and passes it to the chained listener. Most tests set a short idle time, record expired
 * connections in a list, and wait with TimedSetTest.waitFor for a "marker" connection to expire.
 * The marker is finished last, so by the time it is reported, any earlier idle item that was going
 * to expire would have been reported too. The last test races get, add and finish in two threads
 * with no idle time.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class ConnectionPoolTest {

    @Test
    public void idleConnectionExpiresToTheChainedListener() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        ConnectionPool<String> pool = new ConnectionPool<>("expiry");
        pool.setIdleTime(50);
        pool.setChainedListener(expired::add);
        Set<String> keys = Set.of("host", "user");
        pool.add(keys, "connection");
        assertSame("connection", pool.get(keys));
        // The same members in another order find the same item, since the keys are compared as a
        // set.
        assertSame("connection", pool.getItem(Set.of("user", "host")).getConnection());
        assertNull(pool.get(Set.of("other")));

        // The pool registers an MBean whose name carries the pool's name in brackets, and its
        // PoolSize attribute counts the one connection added.
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.briremex.libmisc.mbeans:type=ConnectionPool[expiry]");
        assertEquals(1, server.getAttribute(name, "PoolSize"));

        // The connection was taken three times above, so the first two finishes leave it in use
        // and only the third makes it idle.
        pool.finish(keys);
        pool.finish(keys);
        assertEquals(0, pool.getIdleConnectionSize()); // still taken once
        pool.finish(keys);
        // Expiry arrives on another thread, so the test polls instead of asserting at once.
        TimedSetTest.waitFor(() -> expired.contains("connection"));
        assertNull(pool.get(keys));
        assertEquals(0, pool.getPoolSize());
    }

    @Test
    public void connectionTakenAgainBeforeExpiryStays() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        ConnectionPool<String> pool = new ConnectionPool<>("reuse");
        pool.setIdleTime(200);
        pool.setChainedListener(expired::add);
        Set<String> keys = Set.of("reused");
        pool.add(keys, "connection");
        pool.finish(keys);
        // Taking an idle connection again removes it from the idle count, and the marker below
        // shows its pending expiry never fires.
        assertSame("connection", pool.get(keys));
        assertEquals(0, pool.getIdleConnectionSize());

        pool.add(Set.of("marker"), "marker");
        pool.finish(Set.of("marker"));
        TimedSetTest.waitFor(() -> expired.contains("marker"));
        // remove hands back the stored connection once; the second call finds nothing.
        assertSame("connection", pool.remove(keys));
        assertEquals(List.of("marker"), expired);
        assertNull(pool.remove(keys));
    }

    @Test
    public void expiryOfAReplacedOrRemovedIdleItemSparesTheNewConnection() throws Exception {
        List<String> expired = new CopyOnWriteArrayList<>();
        ConnectionPool<String> pool = new ConnectionPool<>("successor");
        pool.setIdleTime(100);
        pool.setChainedListener(expired::add);
        Set<String> replaced = Set.of("replaced");
        Set<String> removed = Set.of("removed");
        // "old" goes idle and is then replaced by "new" under the same keys, while "gone" goes
        // idle, is removed and "added" takes its keys; neither old timer may expire the newer
        // connection.
        pool.add(replaced, "old");
        pool.finish(replaced);
        pool.add(replaced, "new");
        pool.add(removed, "gone");
        pool.finish(removed);
        pool.remove(removed);
        pool.add(removed, "added");

        pool.add(Set.of("marker"), "marker");
        pool.finish(Set.of("marker"));
        TimedSetTest.waitFor(() -> expired.contains("marker"));
        assertSame("new", pool.get(replaced));
        assertSame("added", pool.get(removed));
        // Only the marker is reported, so the replaced and removed items are not passed to the
        // listener either.
        assertEquals(List.of("marker"), expired);
    }

    /**
     * The timeout turns a deadlock between expiry and get or finish into a failure instead of a
     * hung build.
     */
    @Test(timeout = 30_000)
    public void expiryRacingGetAndFinishNeitherHangsNorExpiresATakenConnection() throws Exception {
        Set<String> expired = ConcurrentHashMap.newKeySet();
        ConnectionPool<String> pool = new ConnectionPool<>("race");
        // A zero idle time makes each finish start an expiry at once, so it races the same
        // worker's next get as often as possible.
        pool.setIdleTime(0);
        pool.setChainedListener(expired::add);
        AtomicInteger made = new AtomicInteger();
        Queue<String> taken = new ConcurrentLinkedQueue<>();
        Thread[] workers = new Thread[2];
        for (int t = 0; t < workers.length; t++) {
            Set<String> keys = Set.of("worker" + t);
            workers[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 20_000; i++) {
                        String connection = pool.get(keys);
                        // A null result means the previous connection has expired, so a fresh,
                        // uniquely numbered one is added.
                        if (connection == null) {
                            connection = "connection" + made.incrementAndGet();
                            pool.add(keys, connection);
                        }
                        // A connection already reported as expired while this worker holds it was
                        // handed out after expiry began; it is collected for the final assertion.
                        if (expired.contains(connection)) {
                            taken.add(connection);
                        }
                        pool.finish(keys);
                    }
                } catch (InterruptedException e) {
                    // get or finish can throw InterruptedException; the flag is restored and the
                    // worker ends.
                    Thread.currentThread().interrupt();
                }
            });
            // Daemon workers cannot keep the JVM alive if a hang trips the timeout.
            workers[t].setDaemon(true);
            workers[t].start();
        }
        for (Thread worker : workers) {
            worker.join();
        }
        assertTrue("expired while taken: " + taken, taken.isEmpty());
    }
}
