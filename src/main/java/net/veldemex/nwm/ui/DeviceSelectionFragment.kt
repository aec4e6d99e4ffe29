/*
 * Shows a device selection screen with one button, which moves the user to the pairing screen
 * through the hosting activity's navigate call.
 */
package net.veldemex.nwm.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R

class DeviceSelectionFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_device_selection, container, false)
        view.findViewById<Button>(R.id.deviceselection_mbh001_button).setOnClickListener {
            onMbh001ButtonClicked()
        }
        return view
    }

    private fun onMbh001ButtonClicked() {
        // The as? cast gives null when the context is missing or is not a MainActivity, and the
        // click is then ignored.
        val mainActivity = context as? MainActivity
        mainActivity?.navigate(R.id.action_deviceSelectionFragment_to_mbh001PairingFragment)
    }
}
