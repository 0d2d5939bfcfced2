package com.briremex.libmisc;

/**
 * The listener for a TimedSet
 * See {@link TimedSet} for more information.
 */
@Deprecated
public interface TimedSetListener<E> {
    /** Called when an object in the TimedSet expires 
     * @param obj the object that expired 
     */
    public void objectExpired(E obj);
}
