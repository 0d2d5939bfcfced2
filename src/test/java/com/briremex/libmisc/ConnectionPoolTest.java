package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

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
        assertSame("connection", pool.getItem(Set.of("user", "host")).getConnection());
        assertNull(pool.get(Set.of("other")));

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName("com.briremex.libmisc.mbeans:type=ConnectionPool[expiry]");
        assertEquals(1, server.getAttribute(name, "PoolSize"));

        pool.finish(keys);
        pool.finish(keys);
        assertEquals(0, pool.getIdleConnectionSize()); // still taken once
        pool.finish(keys);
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
        assertSame("connection", pool.get(keys));
        assertEquals(0, pool.getIdleConnectionSize());

        pool.add(Set.of("marker"), "marker");
        pool.finish(Set.of("marker"));
        TimedSetTest.waitFor(() -> expired.contains("marker"));
        assertSame("connection", pool.remove(keys));
        assertEquals(List.of("marker"), expired);
        assertNull(pool.remove(keys));
    }
}
