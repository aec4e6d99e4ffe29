/*
 * Adapts a plain suspend block into a coroutine body that receives a scope and ignores it.
 */
package net.veldemex.nwm

import kotlinx.coroutines.CoroutineScope

internal class LaunchMainBlock(
    private val block: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        block()
    }
}
