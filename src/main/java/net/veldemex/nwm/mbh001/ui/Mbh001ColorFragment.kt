/*
 * Lets the user pick one of six charging colors for an MBH001 device by sending requests through
 * MainActivity. The Status holder is restored from saved state in onCreate, and only a fresh view
 * asks the device for the current color. Replies arrive through the public callbacks
 * onChargingColorObtained and onChargingColorUpdated. A click changes the shown color at once,
 * sends a set request and keeps the prior color so that a failed reply can roll the choice back.
 * updateView redraws every button from Status and hides the radio buttons until a color is known.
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
import net.veldemex.nwm.mbh001.ChargingColor
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType

class Mbh001ColorFragment : Fragment() {

    /**
     * Holds the shown color (chargingColor), the last color the device confirmed (previousColor)
     * and the color of an outstanding set request (nextColor). While nextColor is non-null, clicks
     * are ignored.
     */
    private class Status {

        companion object {
            const val KEY_CHARGING_COLOR = "Mbh001ColorFragment_ChargingColor"
            const val KEY_PREVIOUS_COLOR = "Mbh001ColorFragment_PreviousColor"
            const val KEY_NEXT_COLOR     = "Mbh001ColorFragment_NextColor"
        }

        var chargingColor: ChargingColor? = null
        var previousColor: ChargingColor? = null
        var nextColor: ChargingColor? = null

        /**
         * A missing key reads as -1, the same marker saveToBundle writes for null, and each int
         * goes through ChargingColor.fromInt. With a null bundle, all three fields keep their
         * current values.
         */
        fun loadFromBundle(savedInstanceState: Bundle?) {
            if (savedInstanceState != null) {
                chargingColor = ChargingColor.fromInt(savedInstanceState.getInt(KEY_CHARGING_COLOR, -1))
                previousColor = ChargingColor.fromInt(savedInstanceState.getInt(KEY_PREVIOUS_COLOR, -1))
                nextColor = ChargingColor.fromInt(savedInstanceState.getInt(KEY_NEXT_COLOR, -1))
            }
        }

        /**
         * Stores each color's id, or -1 when the color is null, so that loadFromBundle can rebuild
         * the same three fields after recreation.
         */
        fun saveToBundle(outState: Bundle) {
            outState.putInt(KEY_CHARGING_COLOR, chargingColor?.id ?: -1)
            outState.putInt(KEY_PREVIOUS_COLOR, previousColor?.id ?: -1)
            outState.putInt(KEY_NEXT_COLOR, nextColor?.id ?: -1)
        }
    }

    private lateinit var mainActivity: MainActivity

    private lateinit var greenButton: View
    private lateinit var greenRadioButton: RadioButton
    private lateinit var blueButton: View
    private lateinit var blueRadioButton: RadioButton
    private lateinit var cyanButton: View
    private lateinit var cyanRadioButton: RadioButton
    private lateinit var magentaButton: View
    private lateinit var magentaRadioButton: RadioButton
    private lateinit var yellowButton: View
    private lateinit var yellowRadioButton: RadioButton
    private lateinit var whiteButton: View
    private lateinit var whiteRadioButton: RadioButton

    private val status = Status()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The host must be a MainActivity. Any other host makes this cast throw, and every request
        // and callback below depends on this reference.
        mainActivity = context as MainActivity

        status.loadFromBundle(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_mbh001_color, container, false)

        greenButton = view.findViewById(R.id.mbh001_color_green_button)
        greenRadioButton = view.findViewById(R.id.mbh001_color_green_radiobutton)
        blueButton = view.findViewById(R.id.mbh001_color_blue_button)
        blueRadioButton = view.findViewById(R.id.mbh001_color_blue_radiobutton)
        cyanButton = view.findViewById(R.id.mbh001_color_cyan_button)
        cyanRadioButton = view.findViewById(R.id.mbh001_color_cyan_radiobutton)
        magentaButton = view.findViewById(R.id.mbh001_color_magenta_button)
        magentaRadioButton = view.findViewById(R.id.mbh001_color_magenta_radiobutton)
        yellowButton = view.findViewById(R.id.mbh001_color_yellow_button)
        yellowRadioButton = view.findViewById(R.id.mbh001_color_yellow_radiobutton)
        whiteButton = view.findViewById(R.id.mbh001_color_white_button)
        whiteRadioButton = view.findViewById(R.id.mbh001_color_white_radiobutton)

        greenButton.setOnClickListener { onButtonClicked(ChargingColor.GREEN) }
        blueButton.setOnClickListener { onButtonClicked(ChargingColor.BLUE) }
        cyanButton.setOnClickListener { onButtonClicked(ChargingColor.CYAN) }
        magentaButton.setOnClickListener { onButtonClicked(ChargingColor.MAGENTA) }
        yellowButton.setOnClickListener { onButtonClicked(ChargingColor.YELLOW) }
        whiteButton.setOnClickListener { onButtonClicked(ChargingColor.WHITE) }

        // The radio buttons only display state. Taps land on the surrounding button views, so
        // every change goes through onButtonClicked and its pending-request check.
        greenRadioButton.isClickable = false
        blueRadioButton.isClickable = false
        cyanRadioButton.isClickable = false
        magentaRadioButton.isClickable = false
        yellowRadioButton.isClickable = false
        whiteRadioButton.isClickable = false

        // Only a fresh start queries the device. After recreation, the restored Status is shown
        // without a new request.
        if (savedInstanceState == null) {
            val request = Mbh001Request(Mbh001RequestType.GetChargingColor)
            mainActivity.sendRequest(request)
        }

        mainActivity.enableSwipeDrawer(true)
        mainActivity.enableRotation(true)

        // On a fresh start chargingColor is still null, so every button is disabled and the radio
        // buttons are invisible until onChargingColorObtained supplies a color.
        updateView()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDetach() {
        // Asks the device for its charging color once more as the fragment leaves its activity.
        mainActivity.sendRequest(Mbh001Request(Mbh001RequestType.GetChargingColor))
        super.onDetach()
    }

    fun onDisconnected() {
        (requireActivity() as MainActivity).navigate(R.id.action_global_homeFragment)
    }

    /**
     * A null color is treated as a failed read and disconnects the device. Otherwise the color
     * becomes both the shown and the confirmed color, and the redraw is handed to
     * mainActivity.launchMain rather than called directly.
     */
    fun onChargingColorObtained(color: ChargingColor?) {
        if (color == null) {
            Log.w(
                "nwm",
                "Mbh001ColorFragment.onChargingColorObtained: Failed to get charging color. " +
                        "Disconnecting."
            )
            mainActivity.disconnectMbh001()
        } else {
            status.chargingColor = color
            status.previousColor = color

            mainActivity.launchMain {
                updateView()
            }
        }
    }

    /**
     * Example: the shown color is GREEN and the user clicks BLUE, which leaves previous GREEN,
     * next BLUE and shown BLUE. If the result is true, previous becomes BLUE and next is cleared,
     * with no redraw because BLUE is already displayed. If it is false, the shown color reverts to
     * GREEN, next is cleared, the view is redrawn and a toast reports the failure.
     */
    fun onChargingColorUpdated(result: Boolean) {
        if (result) {
            status.previousColor = status.chargingColor
            status.nextColor = null
        } else {
            status.chargingColor = status.previousColor
            status.nextColor = null

            mainActivity.launchMain {
                updateView()
            }

            mainActivity.showToast(R.string.mbh001color_update_ng)
        }
    }

    private fun updateView() {
        // Skips the redraw when the fragment has no context, for example when a reply arrives
        // after it has been detached.
        context ?: return

        val chargingColorIsNull: Boolean = (status.chargingColor == null)

        val buttonVisibility: Int =
            if (status.chargingColor == null) View.INVISIBLE else View.VISIBLE

        // Exactly one radio button is checked when a color is known; when it is null, none is
        // checked and all are hidden and disabled.
        greenRadioButton.isChecked = (status.chargingColor == ChargingColor.GREEN)
        greenRadioButton.isEnabled = !chargingColorIsNull
        greenRadioButton.visibility = buttonVisibility
        greenButton.isEnabled = !chargingColorIsNull

        blueRadioButton.isChecked = (status.chargingColor == ChargingColor.BLUE)
        blueRadioButton.isEnabled = !chargingColorIsNull
        blueRadioButton.visibility = buttonVisibility
        blueButton.isEnabled = !chargingColorIsNull

        cyanRadioButton.isChecked = (status.chargingColor == ChargingColor.CYAN)
        cyanRadioButton.isEnabled = !chargingColorIsNull
        cyanRadioButton.visibility = buttonVisibility
        cyanButton.isEnabled = !chargingColorIsNull

        magentaRadioButton.isChecked = (status.chargingColor == ChargingColor.MAGENTA)
        magentaRadioButton.isEnabled = !chargingColorIsNull
        magentaRadioButton.visibility = buttonVisibility
        magentaButton.isEnabled = !chargingColorIsNull

        yellowRadioButton.isChecked = (status.chargingColor == ChargingColor.YELLOW)
        yellowRadioButton.isEnabled = !chargingColorIsNull
        yellowRadioButton.visibility = buttonVisibility
        yellowButton.isEnabled = !chargingColorIsNull

        whiteRadioButton.isChecked = (status.chargingColor == ChargingColor.WHITE)
        whiteRadioButton.isEnabled = !chargingColorIsNull
        whiteRadioButton.visibility = buttonVisibility
        whiteButton.isEnabled = !chargingColorIsNull
    }

    /**
     * Does nothing while a set request is pending or when the clicked color is already shown. The
     * confirmed color is saved to previousColor before the optimistic change, so that
     * onChargingColorUpdated can restore it on failure.
     */
    private fun onButtonClicked(color: ChargingColor) {
        if (status.nextColor == null) {
            if (status.chargingColor != color) {
                status.previousColor = status.chargingColor
                status.nextColor = color
                val request = Mbh001Request(Mbh001RequestType.SetChargingColor, color)
                mainActivity.sendRequest(request)
                status.chargingColor = color
                updateView()
            }
        }
    }

    companion object {
        const val CTAG: String = "Mbh001ColorFragment"
    }
}
