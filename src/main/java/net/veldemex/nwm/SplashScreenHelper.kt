/*
 * Holds back a view's drawing for a fixed number of seconds by cancelling each pre-draw pass until
 * the deadline, then unregisters itself and calls onClose.
 */
package net.veldemex.nwm

import android.view.View
import android.view.ViewTreeObserver
import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.min

class SplashScreenHelper(
    private var content: View,
    private val duration: Int,
    private val onClose: (() -> Unit)? = null
) : ViewTreeObserver.OnPreDrawListener {
    private var endTime: LocalDateTime = LocalDateTime.now().plusSeconds(duration.toLong())

    init {
        content.viewTreeObserver.addOnPreDrawListener(this)
    }

    override fun onPreDraw(): Boolean {
        val remaining = Duration.between(LocalDateTime.now(), endTime)
        val nanos = remaining.toNanos()
        if (nanos > 0) {
            // Each sleep runs on the drawing thread and is capped at 100 ms; with 250 ms left it
            // sleeps 100, with under 1 ms left it sleeps 0 and checks again.
            Thread.sleep(min(100L, nanos / 1_000_000))
            return false
        }

        content.viewTreeObserver.removeOnPreDrawListener(this)
        onClose?.invoke()
        return true
    }
}
