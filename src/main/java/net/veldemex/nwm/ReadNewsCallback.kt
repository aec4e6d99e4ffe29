/*
 * Handles the result of marking one news item read or unread. On success it logs and, when the
 * item became read, lowers the unread count, never below zero, and saves status to shared
 * preferences; marking unread leaves the count alone. It then requests a drawer refresh. On
 * failure it only logs.
 */
package net.veldemex.nwm

import android.content.Context
import android.util.Log

class ReadNewsCallback(
    private val tag: String,
    private val newsId: Int,
    private val newRead: Boolean,
    private val activity: MainActivity
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (success) {
            Log.i("nwm", "$tag: Succeeded: ID=$newsId")

            if (newRead) {
                if (activity.status.unreadNewsCount > 0) {
                    activity.status.unreadNewsCount--
                    val sharedPref = activity.getSharedPreferences(
                        MainActivity.SHARED_PREFERENCES_NAME,
                        Context.MODE_PRIVATE
                    )
                    activity.status.saveToPreferences(sharedPref)
                }
            }

            activity.launchMain {
                activity.drawerView.updateView()
            }
        } else {
            Log.w("nwm", "$tag: Failed: ID=$newsId")
        }
    }
}
