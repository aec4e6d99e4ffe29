/*
 * Fragment that lets the user pick the MBH001 auto power-off time from five rows, with state kept
 * in a three-slot Status of current, previous and next values. On first creation it sends a
 * GetAutoPowerOffTime request, and the reply arrives through onAutoPowerOffTimeObtained, which
 * fills in the time and redraws. A row click sends SetAutoPowerOffTime, shows the new choice at
 * once and marks it pending in nextTime. onAutoPowerOffTimeUpdated then either commits that choice
 * or rolls back to the previous value. Status survives recreation through the saved-state Bundle.
 */
package net.veldemex.nwm.mbh001.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.AutoPowerOffTime
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType

class Mbh001AutoPowerOffTimeFragment : Fragment() {

    // region Inner Types

    companion object {
        const val CTAG: String = "Mbh001AutoPowerOffTimeFragment"
    }

    /**
     * currentTime is what the rows show, previousTime is the value to fall back to if a set
     * request fails, and nextTime is non-null only while a set request is pending.
     */
    private class Status {
        companion object {
            const val KEY_CURRENT_TIME: String = "Mbh001AutoPowerOffTime_CurrentTime"
            const val KEY_PREVIOUS_TIME: String = "Mbh001AutoPowerOffTime_PreviousTime"
            const val KEY_NEXT_TIME: String = "Mbh001AutoPowerOffTime_NextTime"
        }

        var currentTime: AutoPowerOffTime? = null
        var previousTime: AutoPowerOffTime? = null
        var nextTime: AutoPowerOffTime? = null

        /**
         * A null bundle means a fresh creation, so all three fields stay null until the device
         * answers; a missing key is read as -1 before being passed to fromInt.
         */
        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                currentTime = AutoPowerOffTime.fromInt(bundle.getInt(KEY_CURRENT_TIME, -1))
                previousTime = AutoPowerOffTime.fromInt(bundle.getInt(KEY_PREVIOUS_TIME, -1))
                nextTime = AutoPowerOffTime.fromInt(bundle.getInt(KEY_NEXT_TIME, -1))
            }
        }

        /**
         * Null fields are stored as -1, so all three keys are always written.
         */
        fun saveToBundle(bundle: Bundle) {
            bundle.putInt(KEY_CURRENT_TIME, currentTime?.id ?: -1)
            bundle.putInt(KEY_PREVIOUS_TIME, previousTime?.id ?: -1)
            bundle.putInt(KEY_NEXT_TIME, nextTime?.id ?: -1)
        }
    }

    // endregion

    // region Member Variables

    private lateinit var mainActivity: MainActivity
    private val status: Status = Status()
    private lateinit var noneButton: View
    private lateinit var noneRadioButton: RadioButton
    private lateinit var min5Button: View
    private lateinit var min5RadioButton: RadioButton
    private lateinit var min10Button: View
    private lateinit var min10RadioButton: RadioButton
    private lateinit var min30Button: View
    private lateinit var min30RadioButton: RadioButton
    private lateinit var min60Button: View
    private lateinit var min60RadioButton: RadioButton

    // endregion

    // region Inherited Functions

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = context as MainActivity
        // Restoring here, before onCreateView calls updateView, lets a recreated fragment draw the
        // saved choice straight away.
        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_mbh001_auto_power_off_time, container, false)
        noneButton = rootView.findViewById(R.id.mbh001_poweroff_none)
        noneRadioButton = rootView.findViewById(R.id.mbh001_poweroff_none_radiobutton)
        min5Button = rootView.findViewById(R.id.mbh001_poweroff_min5)
        min5RadioButton = rootView.findViewById(R.id.mbh001_poweroff_min5_radiobutton)
        min10Button = rootView.findViewById(R.id.mbh001_poweroff_min10)
        min10RadioButton = rootView.findViewById(R.id.mbh001_poweroff_min10_radiobutton)
        min30Button = rootView.findViewById(R.id.mbh001_poweroff_min30)
        min30RadioButton = rootView.findViewById(R.id.mbh001_poweroff_min30_radiobutton)
        min60Button = rootView.findViewById(R.id.mbh001_poweroff_min60)
        min60RadioButton = rootView.findViewById(R.id.mbh001_poweroff_min60_radiobutton)
        noneButton.setOnClickListener { onButtonClicked(AutoPowerOffTime.NONE) }
        min5Button.setOnClickListener { onButtonClicked(AutoPowerOffTime.MIN5) }
        min10Button.setOnClickListener { onButtonClicked(AutoPowerOffTime.MIN10) }
        min30Button.setOnClickListener { onButtonClicked(AutoPowerOffTime.MIN30) }
        min60Button.setOnClickListener { onButtonClicked(AutoPowerOffTime.MIN60) }
        // The radio buttons ignore touches so that clicks go to the row views and checked state
        // changes only through updateView.
        noneRadioButton.isClickable = false
        min5RadioButton.isClickable = false
        min10RadioButton.isClickable = false
        min30RadioButton.isClickable = false
        min60RadioButton.isClickable = false

        // Only a fresh creation queries the device; after recreation the restored Status is shown
        // instead.
        if (savedInstanceState == null) {
            val request = Mbh001Request(Mbh001RequestType.GetAutoPowerOffTime)
            mainActivity.sendRequest(request)
        }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        // Until a time is known, currentTime is null, so every row is disabled and every radio
        // button is invisible.
        updateView()

        return rootView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDetach() {
        val request = Mbh001Request(Mbh001RequestType.GetAutoPowerOffTime)
        mainActivity.sendRequest(request)
        super.onDetach()
    }

    // endregion

    // region Functions

    fun onDisconnected() {
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    /**
     * A null time counts as a failed read and disconnects. A non-null time sets both current and
     * previous, so a later rollback returns to the value the device reported.
     */
    fun onAutoPowerOffTimeObtained(time: AutoPowerOffTime?) {
        if (time == null) {
            Log.w("nwm", "${CTAG}.onAutoPowerOffTimeObtained: Failed to get auto power off time. Disconnecting.")
            mainActivity.disconnectMbh001()
        } else {
            status.currentTime = time
            status.previousTime = time
            // The view update is posted through launchMain.
            mainActivity.launchMain { updateView() }
        }
    }

    /**
     * Both branches clear nextTime, which lets onButtonClicked accept clicks again. On success no
     * redraw is needed, because onButtonClicked already showed the choice. For example, with
     * previous MIN5 and a click on MIN30, a failure resets current to MIN5, redraws and shows a
     * toast.
     */
    fun onAutoPowerOffTimeUpdated(result: Boolean) {
        if (result) {
            status.previousTime = status.currentTime
            status.nextTime = null
        } else {
            status.currentTime = status.previousTime
            status.nextTime = null
            mainActivity.launchMain { updateView() }
            mainActivity.showToast(R.string.mbh001poweroff_update_ng)
        }
    }

    private fun updateView() {
        // With no context the fragment is not attached, so the views are not touched; this can
        // happen when a redraw posted through launchMain runs after detach.
        if (context == null) {
            return
        }
        val hasCurrentTime = status.currentTime != null
        noneRadioButton.isChecked = status.currentTime == AutoPowerOffTime.NONE
        noneRadioButton.isEnabled = hasCurrentTime
        noneRadioButton.visibility = if (status.currentTime == null) View.INVISIBLE else View.VISIBLE
        noneButton.isEnabled = hasCurrentTime
        min5RadioButton.isChecked = status.currentTime == AutoPowerOffTime.MIN5
        min5RadioButton.isEnabled = hasCurrentTime
        min5RadioButton.visibility = if (status.currentTime == null) View.INVISIBLE else View.VISIBLE
        min5Button.isEnabled = hasCurrentTime
        min10RadioButton.isChecked =status.currentTime == AutoPowerOffTime.MIN10
        min10RadioButton.isEnabled = hasCurrentTime
        min10RadioButton.visibility = if (status.currentTime == null) View.INVISIBLE else View.VISIBLE
        min10Button.isEnabled = hasCurrentTime
        min30RadioButton.isChecked = status.currentTime == AutoPowerOffTime.MIN30
        min30RadioButton.isEnabled = hasCurrentTime
        min30RadioButton.visibility = if (status.currentTime == null) View.INVISIBLE else View.VISIBLE
        min30Button.isEnabled = hasCurrentTime
        min60RadioButton.isChecked = status.currentTime == AutoPowerOffTime.MIN60
        min60RadioButton.isEnabled = hasCurrentTime
        min60RadioButton.visibility = if (status.currentTime == null) View.INVISIBLE else View.VISIBLE
        min60Button.isEnabled = hasCurrentTime
    }

    private fun onButtonClicked(time: AutoPowerOffTime) {
        // Clicks are dropped while a request is pending or when the time is already selected. For
        // example, with current MIN10, a click on MIN30 sets previous to MIN10, next to MIN30,
        // sends the request and shows MIN30. A click on NONE before the reply is then ignored.
        if ((status.nextTime == null) && (status.currentTime != time)) {
            status.previousTime = status.currentTime
            status.nextTime = time
            val request = Mbh001Request(Mbh001RequestType.SetAutoPowerOffTime, time)
            mainActivity.sendRequest(request)
            // currentTime is changed before the reply so the redraw shows the new choice
            // immediately; onAutoPowerOffTimeUpdated reverts it if the device rejects it.
            status.currentTime = time
            updateView()
        }
    }

    // endregion
}
