/*
 * A reusable no-argument predicate that returns false on every call.
 */
package net.veldemex.nwm

object AlwaysFalse : () -> Boolean {
    override fun invoke(): Boolean {
        return false
    }
}
