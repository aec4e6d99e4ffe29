/*
 * Runs the activity's startup as a suspend function. On a fresh start it picks the first state and
 * layout history from whether the EULA and policy were agreed, and enables back handling. Then,
 * with or without saved state, it shows the last layout in history, fills the EULA and policy
 * texts from status and restores the checkbox. Last, it starts a firmware fetch, polls the drawer
 * view until it initialises, and fetches news only when that succeeds.
 */
package net.veldemex.nwm

import android.os.Bundle
import android.text.Html
import android.util.Log
import kotlinx.coroutines.delay
import net.veldemex.nwm.dialog.AppErrorDialog

internal class OnCreateCoroutine(
    private val savedInstanceState: Bundle?,
    private val activity: MainActivity,
    private val tag: String
) : suspend () -> Unit {
    override suspend fun invoke() {
        // With saved state, the existing history is reused and only the views below are refilled.
        if (savedInstanceState == null) {
            if (activity.status.agreedEulaVersion == null || activity.status.agreedPolicyVersion == null) {
                activity.status.currentState = MainActivity.State.START
                activity.status.layoutHistory.add(MainActivity.Layout.START)
            } else {
                // HOME is the first history entry and shows at once; the agreement layout pushed
                // after it when the EULA or the policy was updated lets back return to HOME.
                activity.status.currentState = MainActivity.State.HOME
                activity.status.layoutHistory.add(activity.setLayout(MainActivity.Layout.HOME))
                val state = activity.loadEulaAndPolicy()
                activity.status.currentState = state
                if (state != MainActivity.State.HOME) activity.status.layoutHistory.add(activity.getLayoutForState(state))
            }

            // A single entry leaves nothing to go back to; HOME plus an agreement layout gives
            // size 2 and enables it.
            activity.onBackLayoutCallback.isEnabled = activity.status.layoutHistory.size >= 2
        }

        activity.setLayout(activity.status.layoutHistory.last())

        activity.eulaText.text =
            if (activity.status.eulaText == null) activity.resources.getString(R.string.drawer_load_error)
            else Html.fromHtml(activity.status.eulaText, 0)

        activity.policyText.text =
            if (activity.status.policyText == null) activity.resources.getString(R.string.drawer_load_error)
            else Html.fromHtml(activity.status.policyText, 0)

        activity.setEulaCheckState(activity.status.eulaChecked)

        activity.fetchLatestFirmware { _ ->
        }

        // Retry until the drawer view is ready, giving up after ten attempts
        var retryCount = 0
        // Ten failed checks with 500 ms waits between them take about 4.5 s before the error
        // dialog.
        while (!activity.drawerView.onCreate(activity.authenticator)) {
            retryCount++
            if (retryCount >= 10) {
                Log.e("nwm", "$tag: It took too long time to create DrawerView.")
                AppErrorDialog().show(activity)
                break
            }
            Log.w("nwm", "$tag: Waiting for DrawerView to be ready.")
            delay(500)
        }

        // retryCount reaches 10 only on the give-up path, so news is fetched only once the drawer
        // is ready.
        if (retryCount < 10) {
            activity.fetchNews { _ ->
            }
        }
    }
}
