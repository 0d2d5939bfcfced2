/*
 * Read-only management view of a connection pool: size, idle count, lock state and connection
 * descriptions.
 */
package com.briremex.libmisc;

@Deprecated
public interface ConnectionPoolMBean {
    public String getLockInfo();
	public int getPoolSize();
	public int getIdleConnectionSize();
	public String getIdleConnectionInfo(int start, int num);
	public String getActiveConnectionInfo(int start, int num);
}
