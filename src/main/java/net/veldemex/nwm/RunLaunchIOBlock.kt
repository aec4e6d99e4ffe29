/*
 * Runs the given block directly in the caller's coroutine context.
 */
package net.veldemex.nwm

internal suspend fun runLaunchIOBlock(aBlock: suspend () -> Unit) = aBlock()
