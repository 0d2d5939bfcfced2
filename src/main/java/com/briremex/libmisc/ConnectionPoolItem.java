/*
 * Holds one pooled connection with the key set it was filed under, a count of current holders and
 * how long it has been checked out. Every accessor takes the item's reentrant lock interruptibly
 * and drops it in a finally block, and callers can span several calls with lockInterruptibly and
 * unlock. A first increment stamps a checkout time, and a decrement back to zero turns that into
 * the usage time.
 */
package com.briremex.libmisc;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

@Deprecated
public class ConnectionPoolItem<E> {
	private static Logger LOGGER = Logger.getLogger(ConnectionPoolItem.class);
	private Set<? extends Object> keys;
	private ReentrantLock lock;		// Item's lock
	private E connection;
	private long ref_count;
	private long usage_time;
	/**
	 * Millisecond timestamp of the current checkout, or 0 when no holder remains.
	 */
	private long checkout_time;
	
	public ConnectionPoolItem(Set<? extends Object> keys, E connection) {
		this.keys = keys;
		this.connection = connection;
		this.lock = new ReentrantLock();
	}
	
	public Set<? extends Object> getKeys() throws InterruptedException {
		try {
			lock.lockInterruptibly();
			return keys;
		}
		finally {
			// If lockInterruptibly is interrupted before acquiring, unlocking would throw
			// IllegalMonitorStateException, so the release happens only when the lock is held.
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	public E getConnection() throws InterruptedException {
		try {
			lock.lockInterruptibly();
			return connection;
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
	
	public E setConnection(E connection) throws InterruptedException {
		try {
			lock.lockInterruptibly();
			E old = this.connection;
			this.connection = connection;
			return old;
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	/**
	 * The accessors re-enter this same lock, so a caller holding it can chain several calls
	 * without another thread getting in between.
	 */
	public void lockInterruptibly() throws InterruptedException
	{
		lock.lockInterruptibly();
	}
	
	public void unlock()
	{
		if (lock.isHeldByCurrentThread()) {
			lock.unlock();
		}
	}
	
	long getReferences() throws InterruptedException {
		try {
			lock.lockInterruptibly();
			return ref_count;
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	void incrementReferences() throws InterruptedException {
		try {
			lock.lockInterruptibly();
			ref_count++;
			if (checkout_time == 0) {
					checkout_time = System.currentTimeMillis();
			}
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}
	
	void decrementReferences() throws InterruptedException {
		try {
			lock.lockInterruptibly();
			ref_count--;
			if (ref_count == 0) {
				// Overwrites rather than adds: checked out at 1000 ms and released at 1500 ms
				// gives 500, whatever earlier spans were.
				usage_time = System.currentTimeMillis() - checkout_time;
        	checkout_time = 0;
			}
		}
		finally {
			if (lock.isHeldByCurrentThread()) {
				lock.unlock();
			}
		}
	}

	long getUsageTime() {
		// Mid-checkout, adds the running time: usage_time 500 with 200 ms elapsed returns 700.
		if (checkout_time > 0) {
			return usage_time + (System.currentTimeMillis() - checkout_time);
		}
		return usage_time;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		try
		{
			buf.append("ConnectionPoolItem[");
			buf.append("lock={holdCount=");
			buf.append(this.lock.getHoldCount());
			buf.append(",queueLength=");
			buf.append(this.lock.getQueueLength());
			buf.append(",");
			buf.append("locked=");
			buf.append(this.lock.isLocked());
			buf.append("}");
			buf.append(",\r\nref_count=");
			buf.append(this.ref_count);
			buf.append(",\r\nkeys={");
			if (this.keys == null)
			{
				buf.append("null");
			} else if (this.keys.size() == 0) {
				buf.append("empty");
			} else {
				Iterator<? extends Object> iter = this.keys.iterator();
				while (iter.hasNext())
				{
					buf.append("\r\n");
					buf.append(iter.next());
					if (iter.hasNext()) {
						buf.append(",");
					}
				}
			}
			buf.append("}");
			buf.append(",\r\nconnection=");
			buf.append(this.connection);
			buf.append(",\r\nusage=");
			buf.append(this.getUsageTime());
			buf.append("]");
		}
		catch (Exception e)
		{
			// A failing key or connection toString is logged and reported along with the partial
			// buffer instead of propagating.
			LOGGER.error(e);
			return "Had exception in toString, Exception = "+e.toString()+" buf = "+buf.toString();
		}
		return buf.toString();
	}
	
}
