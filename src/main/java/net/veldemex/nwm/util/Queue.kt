package net.veldemex.nwm.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Queue<E>
{
    private val lock = ReentrantLock()
    private val notEmpty = lock.newCondition()
    private val queue = mutableListOf<E>()

    /**
     * Adds [element] to the end of the queue and wakes up waiting readers.
     */
    fun put(element: E)
    {
        lock.withLock {
            queue.add(element)
            notEmpty.signalAll()
        }
    }

    /**
     * Returns the next element in the queue or null if no element
     * was retrieved by the time the timeout expired.
     * @param timeoutMs If 0, the call immediately returns the first
     * element in the queue, or null if the queue is empty.
     */
    fun get(timeoutMs: Long): E?
    {
        var isTimeout: Boolean
        lock.withLock {
            if (queue.isEmpty())
            {
                if (timeoutMs <= 0L)
                {
                    return null
                }
                isTimeout = !notEmpty.await(timeoutMs, TimeUnit.MILLISECONDS)
                if (isTimeout)
                {
                    return null
                }
            }
            return queue.removeAt(0)
        }
    }
}
