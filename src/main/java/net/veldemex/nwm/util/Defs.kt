package net.veldemex.nwm.util

/**
 * Constants shared across the app.
 */
object Defs {
    // The tag that every log line of the app is written under.
    const val NwmTag = "nwm"
}
