package net.veldemex.nwm.util

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Thread-safe first-in first-out queue; get blocks until an element arrives or the timeout ends.
 */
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
            // Wakes every waiting reader; only one gets each element, and the others wait again.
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
        var remainingNs = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        lock.withLock {
            // Another reader may take the element first, or the wait may end spuriously, so the
            // list is checked again after each wake-up.
            while (queue.isEmpty())
            {
                // A timeout of zero or less returns at once when the queue is empty.
                if (remainingNs <= 0L)
                {
                    return null
                }
                // awaitNanos returns the time still left, so repeated wake-ups do not extend the
                // total wait.
                remainingNs = notEmpty.awaitNanos(remainingNs)
            }
            return queue.removeAt(0)
        }
    }
}
