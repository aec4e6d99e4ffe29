package net.veldemex.nwm

/**
 * Runs the block directly in the caller's coroutine context.
 */
private suspend fun runLaunchIOBlock(aBlock: suspend () -> Unit) = aBlock()
