package com.briremex.libmisc;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.PriorityQueue;

import org.apache.log4j.Logger;

/** This class uses a background thread to remove an object from a set when a given
 * amount of time has passed.
 */
@Deprecated
public class TimedSet<E> {
    private static Logger LOGGER = Logger.getLogger(TimedSet.class);

    /**
     * Ordered by expiry time. Every public method and the waiter thread lock on this queue.
     */
    final PriorityQueue< TimedSet<E>.TimedObject<E> > queue
        = new PriorityQueue< TimedSet<E>.TimedObject<E> >();
    TimedSetWaiter waiter = new TimedSetWaiter();
    TimedSetListener<E> listener;

    /** Constructs a TimedSet
     * @param listener the class who's method, objectExpired will be called.
     */
    public TimedSet(TimedSetListener<E> listener) {
        this.listener = listener;
        // Daemon, so pending expiries do not keep the JVM alive. Each TimedSet starts its own
        // thread, and the thread stops only when interrupted.
        waiter.setDaemon(true);
        waiter.setName("TimedSet waiter");
        waiter.start();
    }

    /** Add an object to this set along with the time that it should expire. At this
     * time the listener will be notified that the object expired.
     *
     * @param obj the object to be added. This object should implement equals and hashCode
     *    or there may be un-expected results.
     * @param time the number of millisconds that this object should stay around.
     *    When the object expires the object will be sent back via the
     *    {@link TimedSetListener#objectExpired(Object)} method
     */
    public void add(E obj, long time) {
        // Expiry is fixed at this point: add(x, 500) at clock 1000 expires at 1500. Adding an
        // equal object again keeps both entries.
        TimedSet<E>.TimedObject<E> timed_obj = new TimedObject<E>(obj, time);

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Adding " + obj + " to die in " + time + "ms");
        }

        synchronized (queue) {
            queue.add(timed_obj);
            // Wakes the waiter so it re-times its wait when the new entry expires before the
            // current head.
            queue.notifyAll();
        }
    }

    /** Removes the given object from this set
     * @param obj to be removed
     * @return true if obj was found in the set.
     */
    public boolean remove(E obj) {
        // equals ignores expiry, so the 0 is arbitrary. removeAll drops every entry equal to obj.
        TimedSet<E>.TimedObject<E> timed_obj = new TimedObject<E>(obj, 0);
        Collection< TimedSet<E>.TimedObject<E> > c =
            Collections.singletonList(timed_obj);
        boolean removed;
        synchronized (queue) {
            removed = queue.removeAll(c);
            queue.notifyAll();
        }

        if (LOGGER.isTraceEnabled() && removed) {
            LOGGER.trace("Removed " + obj + " from the timed set");
        }
        return removed;
    }

    public boolean contains(E obj) {
        TimedSet<E>.TimedObject<E> timed_obj = new TimedObject<E>(obj, 0);
        synchronized (queue) {
            return queue.contains(timed_obj);
        }
    }

    /** This class waits and expires objects
     */
    private class TimedSetWaiter extends Thread {
        @Override
        public void run() {
            try {
                while (true) {
                    waitForAnObjectToExpire();
                    // Drains every entry already due. An early or spurious wakeup just finds
                    // nothing due and waits again.
                    while (true) {
                        E obj;
                        synchronized (queue) {
                            TimedSet<E>.TimedObject<E> timed_obj = queue.peek();
                            if (timed_obj == null) {
                                break;
                            } else if (timed_obj.getMillisLeft() > 0) {
                                break;
                            } else {
                                timed_obj = queue.poll();
                                obj = timed_obj.getObject();
                            }
                        }
                        if ( LOGGER.isTraceEnabled() ) {
                            LOGGER.trace("Expiring " + obj);
                        }
                        // Called outside the lock so other threads can use the set while the
                        // callback runs.
                        listener.objectExpired(obj);
                    }
                }
            } catch (InterruptedException e) {
                return;
            }
        }

        private void waitForAnObjectToExpire() throws InterruptedException {
            synchronized (queue) {
                TimedObject< E > timed_obj = queue.peek();
                if (timed_obj != null) {
                    long time = timed_obj.getMillisLeft();
                    // wait(0) would block until notified, so an overdue head skips the wait and is
                    // drained at once.
                    if (time > 0) {
                        queue.wait(time);
                    }
                } else {
                    queue.wait();
                }
            }
        }
    }

    /**
     * obj must not be null, because equals and hashCode call its methods.
     */
    private class TimedObject< T > implements Comparable< TimedSet<E>.TimedObject< T > > {
        T obj;
        Date time;

        public TimedObject(T obj, long time) {
            this.obj = obj;
            this.time = new Date(time + System.currentTimeMillis());
        }

        /** The time that this TimedObject has left until it should expire */
        public long getMillisLeft() {
            return time.getTime() - System.currentTimeMillis();
        }

        /** The object contained in this TimedObject. Use this when this TimedObject expires
         * to know which object expired.
         */
        public T getObject() {
            return obj;
        }

        /** Orders by expiry time; objects that are equal compare as 0. */
        public int compareTo(TimedSet<E>.TimedObject< T > obj) {
            // Checking equality first keeps compareTo consistent with equals. After that, expiry
            // time orders entries and the hash breaks ties.
            if (this.equals(obj)) {
                return 0;
            }

            int time_cmp = this.time.compareTo(obj.time);
            if (time_cmp != 0) {
                return time_cmp;
            }

            return this.hashCode() - obj.hashCode();
        }

        @Override
        public int hashCode() {
            return obj.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if ( this == other ) return true;

            if ( other == null ) return false;
            if ( this.getClass() != other.getClass() ) return false;
            TimedSet<E>.TimedObject<?> other_timed_set = (TimedSet<E>.TimedObject<?>) other;
            return this.obj.equals( other_timed_set.getObject() );
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();

            buf.append("TimedObject[");

            buf.append("obj=");
            buf.append(obj);
            buf.append(",\r\n");

            buf.append("time=");
            buf.append(time);

            buf.append("]");

            return buf.toString();
        }
    }

    public int size() {
        synchronized (queue) {
            return queue.size();
        }
    }

    public String toString(int start, int end) {
        synchronized (queue) {
            StringBuilder buf = new StringBuilder();
            buf.append("TimedSet[");

            if (queue == null) {
                return "null";
            } if (queue.isEmpty()) {
                return "empty";
            } else {
                // The iterator follows the heap layout, not expiry order, so start and end count
                // positions in that layout.
                Iterator< TimedSet<E>.TimedObject<E> > items = queue.iterator();
                int count = -1;
                while (items.hasNext()) {
                    TimedSet<E>.TimedObject<E> item = items.next();
                    count ++;
                    if (count < start) continue;
                    if (count >= end) break;

                    buf.append("\r\n");
                    buf.append("[item-");
                    buf.append(count);
                    buf.append("=");
                    buf.append(item);
                    buf.append("]");
                }
            }

            buf.append("]");
            return buf.toString();
        }
    }
}
