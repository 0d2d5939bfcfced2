/*
 * Keeps connections keyed by a set of objects and counts how many callers currently hold each one.
 * When a count drops to zero the item goes into a timed idle set; if it is still unused and still
 * mapped when its time runs out, PoolCleaner drops it from the map and passes the raw connection
 * to the chained listener. Callers pair add, get or getItem with finish. One ReentrantLock guards
 * the map and every count change, and each item's own lock is taken after it. The pool also
 * registers itself as a JMX MBean that reports lock state, sizes and paged listings.
 */
package com.briremex.libmisc;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

@Deprecated
public class ConnectionPool<E> implements ConnectionPoolMBean {
	private static Logger LOGGER = Logger.getLogger(ConnectionPool.class);
	private ReentrantLock lock;
	/**
	 * Keys are compared by Set equality, so two sets with the same elements find the same item;
	 * changing a key set after add breaks lookup in the Hashtable.
	 */
	private Hashtable<Set<? extends Object>, ConnectionPoolItem<E>> pool;
	private TimedSet<ConnectionPoolItem<E>> idle_connections;
	private PoolCleaner cleaner;
	private long idle_timeout;
	private TimedSetListener<E> chained_listener;
	private String description;

	public ConnectionPool(String description) {
		this.lock = new ReentrantLock();
		this.cleaner = new PoolCleaner();
		this.pool = new Hashtable<Set<? extends Object>, ConnectionPoolItem<E>>();
		// The cleaner is the idle set's listener, so expiry of an idle item is handled by
		// PoolCleaner.objectExpired.
		this.idle_connections = new TimedSet<ConnectionPoolItem<E>>(cleaner);
		// The default is 60,000 ms. setIdleTime affects only items that become idle afterwards,
		// because the timeout is read when the count reaches zero.
		this.idle_timeout = (60 * 1000);
		this.description = description;
		try {
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			// setDescription does not change this registered name. A description that is not valid
			// in an ObjectName, or a second pool with the same description, makes registration
			// fail, and that is only logged.
			ObjectName name = new ObjectName(
					"com.briremex.libmisc.mbeans:type=ConnectionPool[" + this.description + "]");
			mbs.registerMBean(this, name);
		} catch (Exception e) {
			LOGGER.error("Unable to register connection pool MBean", e);
		}
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setIdleTime(long millis) {
		idle_timeout = millis;
	}

	public void setChainedListener(TimedSetListener<E> listener) {
		chained_listener = listener;
	}

	public void add(Set<? extends Object> keys, E connection) throws InterruptedException {
		ConnectionPoolItem<E> item = new ConnectionPoolItem<E>(keys, connection);
		// The new item starts with one reference, so the adding caller must call finish. Any item
		// already stored under equal keys is replaced.
		incrementReferences(item);
		try {
			lock.lockInterruptibly();
			pool.put(keys, item);
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	/**
	 * This drops only the mapping and leaves the item's count and idle-set entry as they are; it
	 * returns null for unknown keys.
	 */
	public E remove(Set<? extends Object> keys) throws InterruptedException {
		ConnectionPoolItem<E> removed = null;
		try {
			lock.lockInterruptibly();
			removed = pool.remove(keys);
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
		if (removed == null) {
			return null;
		}
		return removed.getConnection();
	}

	public E get(Set<? extends Object> keys) throws InterruptedException {
		ConnectionPoolItem<E> item = null;
		try {
			lock.lockInterruptibly();
			item = pool.get(keys);
			if (item != null) {
				// The count is raised while the pool lock is held, so the cleaner, which checks
				// for zero references under the same lock, cannot expire the item between lookup
				// and use.
				incrementReferences(item);
			}
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}		
		if (item == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Connection not found for ["+keys+"], returning null");
			}
			return null;
		}
		return item.getConnection();
	}
	
	public ConnectionPoolItem<E> getItem(Set<? extends Object> keys) throws InterruptedException {
		ConnectionPoolItem<E> item = null;
		try {
			lock.lockInterruptibly();
			item = pool.get(keys);
			if (item != null) {
				incrementReferences(item);
			}
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
		if (item == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Connection not found for ["+keys+"], returning null");
			}
			return null;
		}
		return item;
	}
	
	public void finish(Set<? extends Object> keys) throws InterruptedException {
		ConnectionPoolItem<E> item = null; 
		
		try {
			lock.lockInterruptibly();
			item = pool.get(keys);
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
		
		if (item == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Finishing a connection that wasn't added");
			}
			return;
		}
		
		// decrementReferences takes the pool lock again itself, so it runs after this method's
		// lock is released.
		decrementReferences(item);
	}
	
	@Deprecated
	public void lockInterruptibly() throws InterruptedException
	{
		// Callers may hold the pool lock across several calls because the lock is reentrant.
		lock.lockInterruptibly();
	}
	
	@Deprecated
	public void unlock()
	{
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
	
	private void incrementReferences(ConnectionPoolItem<E> item) throws InterruptedException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Incrementing");
		}
		try {
			lock.lockInterruptibly();
			item.lockInterruptibly();
			// An item with zero references is sitting in the idle set. For example, a count of 0
			// means it is removed from the set and then raised to 1, so it cannot expire while in
			// use.
			if (item.getReferences() == 0) {
				idle_connections.remove(item);
			}
			item.incrementReferences();
		}
		finally {
			item.unlock();
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	private void decrementReferences(ConnectionPoolItem<E> item) throws InterruptedException {
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Decrementing");
		}
		try {
			lock.lockInterruptibly();
			item.lockInterruptibly();
			item.decrementReferences();
			if (item.getReferences() == 0) {
				idle_connections.add(item, idle_timeout);
			}
		}
		finally {
			item.unlock();
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	private class PoolCleaner implements TimedSetListener<ConnectionPoolItem<E>> {
		/*
		 * Called when an idle item times out: removes it from our map and
		 * passes the actual connection on to the chained listener.
		 */
		public void objectExpired(ConnectionPoolItem<E> item) {
			try {
				Set<? extends Object> keys = item.getKeys();
				try {
					lock.lockInterruptibly();
					// The two-argument remove succeeds only if the keys still map to this exact
					// item, so an item that was taken again or replaced under the same keys is
					// left in place.
					ConnectionPoolItem<E> connection = item.getReferences() == 0 && pool.remove(keys, item) ? item : null;
					if (connection != null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.trace("Expiring from pool: " + connection);
						}
						if (chained_listener != null) {
							E real_connection = connection.getConnection();
							chained_listener.objectExpired(real_connection);
						}
					}
				}
				finally {
					if (lock.isHeldByCurrentThread()) {
						lock.unlock();
					}
				}
			}
			catch (InterruptedException e){
				// the notification will not be delivered
			}
		}
	}
	
	@Override
	public String getLockInfo()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("[Hold Count = ");
		buf.append(lock.getHoldCount());
		buf.append("]");
		buf.append("[Queue Length = ");
		buf.append(lock.getQueueLength());
		buf.append("]");
		buf.append("[Is Locked = ");
		buf.append(lock.isLocked());
		buf.append("]\r\n");
		return buf.toString();
	}
	
	@Override
	public int getPoolSize() {
		return pool.size();
	}
	
	/**
	 * Pages through the keys in Hashtable order without taking the lock. start skips keys of
	 * either kind, while num limits only the matching entries. For example, with start=2 and
	 * num=1, the first two keys are skipped and one matching entry, labelled 0, is printed.
	 */
	public String getPoolInfo(boolean isIdle, int start, int num) {
		if (start < 0) start = 0;
		
		if (pool == null) {
			return "null";
		}
		if (pool.isEmpty())
		{
			return "empty";
		}
		StringBuilder buf = new StringBuilder();
		Enumeration<Set<? extends Object>> keys = pool.keys();
		int count = -1;
		int running_count = 0;
		while (keys.hasMoreElements()) {
			Set<? extends Object> key = keys.nextElement();
			count++;
			if (count < start) { continue; }
			// With num of zero or less, a non-empty pool yields an empty string.
			if (running_count >= num) { break; }
			ConnectionPoolItem<E> item = pool.get(key);
			boolean isIdleTmp = idle_connections.contains(item);
			if (isIdle == isIdleTmp)
			{
				buf.append("[");
				buf.append(running_count);
				buf.append(" = ");
				buf.append(item);
				buf.append("]\r\n");
				running_count++;
			}
		}
		return buf.toString();
	}
	
	@Override
	public int getIdleConnectionSize() {
		return idle_connections.size();
	}
	
	@Override
	public String getActiveConnectionInfo(int start, int num) {
		return getPoolInfo(false, start, num);
	}
	
	@Override
	public String getIdleConnectionInfo(int start, int num) {
		return getPoolInfo(true, start, num);
	}
}
