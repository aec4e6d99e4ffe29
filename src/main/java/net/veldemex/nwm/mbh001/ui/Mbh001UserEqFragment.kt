/*
 * Edits one of five user EQ presets: the preset picked by the "userEqIndex" argument is loaded
 * from MainActivity into a working copy, and the graph, the tabs and the plus/minus buttons change
 * its five bands in place. A Timer task compares the working copy with the last state sent and
 * sends either the single changed band or the whole set, then hands a copy back to MainActivity.
 * Names are checked as typed and applied at once, apart from the band updates. Status holds the
 * state that must survive view recreation and goes through the saved-instance Bundle.
 */
package net.veldemex.nwm.mbh001.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.edit
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import java.util.Timer
import java.util.TimerTask
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.EqInfo
import net.veldemex.nwm.mbh001.EqParam
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.util.getThemeColor
import net.veldemex.nwm.util.showView

internal class Mbh001UserEqFragment : Fragment(), TabLayout.OnTabSelectedListener, TextWatcher
{
    private lateinit var mainActivity: MainActivity
    private lateinit var preferences: SharedPreferences

    // Index of the preset, selected band, the copy from first opening (for Reset), the copy last
    // sent (for the timer's diff) and the clipping flag.
    private val status = Status()
    private var updateTimer: Timer? = null
    // A getter, so every read builds a new TimerTask. Its run() executes on the Timer's own
    // thread, not the main thread, and reads eqInfo and status from there.
    private val timerTask: TimerTask get() = object : TimerTask() {
        override fun run() {
            // Send the EQ filters that differ from the last written state:
            //  - If only one filter changed, send that filter only.
            //  - If more than one filter changed, send the whole EQ info.
            var nUpdates = 0
            // lastUpdatedIndex ends as the highest changed band and is only used when exactly one
            // band differs. Example: only band 2 changed gives nUpdates = 1 and lastUpdatedIndex =
            // 2.
            var lastUpdatedIndex = -1
            for (i in 0..4) {
                if (eqInfo.eqParams[i] != status.writtenEqInfo.eqParams[i]) {
                    lastUpdatedIndex = i
                    nUpdates++
                }
            }
            when (nUpdates) {
                0 -> {
                    // No change. There is nothing to do.
                }
                1 -> {
                    // One filter changed. Update that filter only.
                    val eqParam = eqInfo.eqParams[lastUpdatedIndex].clone()
                    // Bands go out numbered from 1, so index 2 is sent as Pair(3, eqParam).
                    mainActivity.sendRequest(
                        Mbh001Request(Mbh001RequestType.SetEqParam, Pair(lastUpdatedIndex + 1, eqParam))
                    )
                    // A separate clone is stored, so the written copy shares no object with the
                    // request or with the working copy.
                    status.writtenEqInfo.eqParams[lastUpdatedIndex] = eqParam.clone()
                }
                else -> {
                    // More than one filter changed. Update all filters.
                    val sentEqInfo = eqInfo.clone()
                    // The same request type carries the whole EqInfo here instead of a numbered
                    // band.
                    mainActivity.sendRequest(
                        Mbh001Request(Mbh001RequestType.SetEqParam, sentEqInfo)
                    )
                    // The whole set was sent, so the written copy becomes a full clone of the
                    // state sent.
                    status.writtenEqInfo = sentEqInfo.clone()
                }
            }
            // Runs on every tick, even when nothing changed, passing the preset index and a clone
            // of the working copy.
            mainActivity.updateMbh001UserEq(status.eqInfoIndex, eqInfo.clone())
        }
    }

    private lateinit var nameEditText: EditText
    private lateinit var nameUpdateButton: Button
    private lateinit var nameWarningText: TextView
    private lateinit var eqGraph: EqualizerGraph
    private lateinit var clippingWarningText: TextView
    private lateinit var indexTabLayout: TabLayout
    private lateinit var frequencyText: TextView
    private lateinit var frequencyMinusButton: View
    private lateinit var frequencyPlusButton: View
    private lateinit var gainText: TextView
    private lateinit var gainMinusButton: View
    private lateinit var gainPlusButton: View
    private lateinit var qText: TextView
    private lateinit var qPlusButton: View
    private lateinit var qMinusButton: View
    private lateinit var resetButton: Button

    // Working copy of the preset. Assigned in onCreateView only when the preset index is in 0..4.
    private lateinit var eqInfo: EqInfo

    companion object {
        const val CTAG = "Mbh001UserEqFragment"

        /**
         * The key holds no preset index, so the last chosen band tab is shared by all five presets
         * and kept in SharedPreferences across launches.
         */
        const val KEY_TAB_POSITION = "${CTAG}_TabPosition"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The fragment has to be hosted by MainActivity, or this cast throws.
        mainActivity = context as MainActivity
        preferences = mainActivity.getSharedPreferences(MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun onDetach() {
        // Cancelling the timer first stops the task from calling mainActivity after detach.
        stopUpdateTimer()
        super.onDetach()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mbh001_user_eq, container, false)

        nameEditText = view.findViewById(R.id.mbh001usereq_name_text)
        nameUpdateButton = view.findViewById(R.id.mbh001usereq_name_update_button)
        nameWarningText = view.findViewById(R.id.mbh001usereq_name_warning_text)
        eqGraph = view.findViewById(R.id.mbh001usereq_graph)
        clippingWarningText = view.findViewById(R.id.mbh001usereq_clipping_warning_text)
        indexTabLayout = view.findViewById(R.id.mbh001usereq_tablayout)
        frequencyText = view.findViewById(R.id.mbh001usereq_frequency_text)
        frequencyMinusButton = view.findViewById(R.id.mbh001usereq_frequency_minus)
        frequencyPlusButton = view.findViewById(R.id.mbh001usereq_frequency_plus)
        gainText = view.findViewById(R.id.mbh001usereq_gain_text)
        gainMinusButton = view.findViewById(R.id.mbh001usereq_gain_minus)
        gainPlusButton = view.findViewById(R.id.mbh001usereq_gain_plus)
        qText = view.findViewById(R.id.mbh001usereq_q_text)
        qMinusButton = view.findViewById(R.id.mbh001usereq_q_minus)
        qPlusButton = view.findViewById(R.id.mbh001usereq_q_plus)
        resetButton = view.findViewById(R.id.mbh001usereq_reset_button)

        nameUpdateButton.setOnClickListener { onNameUpdateButtonClicked() }
        frequencyMinusButton.setOnClickListener { onFrequencyButtonClicked(-1) }
        frequencyPlusButton.setOnClickListener { onFrequencyButtonClicked(1) }
        gainMinusButton.setOnClickListener { onGainButtonClicked(-1) }
        gainPlusButton.setOnClickListener { onGainButtonClicked(1) }
        // The Q offsets are inverted: the minus button adds 1 to qIndex and the plus button
        // subtracts 1.
        qMinusButton.setOnClickListener { onQButtonClicked(1) }
        qPlusButton.setOnClickListener { onQButtonClicked(-1) }
        resetButton.setOnClickListener { onResetButtonClicked() }

        // On first creation the index comes from the arguments; after recreation Status, with its
        // original and written copies, comes from the Bundle.
        if (savedInstanceState == null) {
            val arguments = requireArguments()
            status.eqInfoIndex = arguments.getInt("userEqIndex", -1)
        }
        else {
            status.loadFromBundle(savedInstanceState)
        }
        // Only 0..4 are accepted. Otherwise the fragment navigates up, skips all setup and never
        // starts the timer.
        if ((status.eqInfoIndex < 0) || (status.eqInfoIndex >= 5)) {
            Log.w("nwm", "${CTAG}.onCreateView: Invalid userEqIndex (${status.eqInfoIndex}). Going back.")
            mainActivity.navigateUp()
        }
        else {
            // The working copy is reloaded from MainActivity even after recreation, so it holds
            // what the timer last pushed. The original and written copies are set only on first
            // creation, so Reset still goes back to the state at first opening and nothing is
            // resent.
            eqInfo = mainActivity.getMbh001UserEq()[status.eqInfoIndex].clone()
            if (savedInstanceState == null) {
                status.originalEqInfo = eqInfo.clone()
                status.writtenEqInfo = eqInfo.clone()
                // eqInfo already carries this name, so this only fills the text box, with no
                // update or toast.
                updateName(eqInfo.name)
            }
            nameEditText.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onNameUpdateButtonClicked()
                    true
                }
                else {
                    false
                }
            }
            // The hint shows the preset's default title whenever the name is empty.
            nameEditText.hint = getDefaultName()

            // Load selected eqParam index
            var selectedEqParamIndex = indexTabLayout.selectedTabPosition
            try {
                // SharedPreferences.getInt throws if the key holds another type; in that case the
                // tab's own position is kept.
                selectedEqParamIndex = preferences.getInt(KEY_TAB_POSITION, selectedEqParamIndex)
            }
            catch (ignored: Exception) { }
            // Clamped to 0..4; for example -1 (no tab selected) becomes 0.
            selectedEqParamIndex = max(0, min(4, selectedEqParamIndex))
            // This happens before the tab listener is added, so the restored tab is not written
            // back to preferences.
            indexTabLayout.selectTab(indexTabLayout.getTabAt(selectedEqParamIndex))
            status.eqParamIndex = selectedEqParamIndex

            // The graph is given the working eqInfo object itself. Both callbacks move their work
            // onto the main thread through launchMain; picking a band on the graph selects its
            // tab, which then fires onTabSelected.
            eqGraph.setEqInfo(
                eqInfo,
                { eqParamIndex, _ ->
                    mainActivity.launchMain {
                        if ((eqParamIndex >= 0) && (eqParamIndex < 5)) {
                            indexTabLayout.selectTab(indexTabLayout.getTabAt(eqParamIndex))
                        }
                        updateView()
                    }
                },
                { clippingWarning ->
                    mainActivity.launchMain {
                        status.clippingWarning = clippingWarning
                        showView(clippingWarningText, status.clippingWarning)
                    }
                }
            )
            // Added after the initial setText at 168 and selectTab at 188, so those calls trigger
            // no validation or preference write.
            nameEditText.addTextChangedListener(this)
            indexTabLayout.addOnTabSelectedListener(this)

            mainActivity.enableSwipeDrawer(true)
            mainActivity.enableRotation(true)
            updateView()
            // Called after the text listener is attached, so setText runs validateName and sets
            // the warning and button state for the loaded name.
            updateName(eqInfo.name)

            startUpdateTimer()
        }

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    fun onDisconnected() {
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    private fun onNameUpdateButtonClicked() {
        val name = nameEditText.text.toString()
        // Names that fail validation are not applied, and focus and keyboard stay as they are.
        if (validateName(name)) {
            updateName(name)
            nameEditText.clearFocus()
            mainActivity.closeKeyboard()
        }
    }

    // Changes only the working copy of the selected band; the timer sends it within one period.
    // The frequency index stays in 1..200, so 200 + 1 stays 200.
    private fun onFrequencyButtonClicked(frequencyOffset: Int) {
        Log.i("nwm", "$CTAG.onFrequencyButtonClicked: offset=$frequencyOffset")
        if ((status.eqParamIndex >= 0) && (status.eqParamIndex < 5)) {
            eqGraph.updateEqParam(status.eqParamIndex) {
                EqParam(
                    it.filterType,
                    max(1, min(200, it.freqIndex + frequencyOffset)),
                    it.gainIndex,
                    it.qIndex
                )
            }
            Log.i("nwm", "$CTAG.onFrequencyButtonClicked: ${eqInfo.eqParams[status.eqParamIndex]}")
            updateView()
        }
    }

    // The gain index stays in 1..121, so 1 - 1 stays 1.
    private fun onGainButtonClicked(gainOffset: Int) {
        Log.i("nwm", "$CTAG.onGainButtonClicked: offset=$gainOffset")
        if ((status.eqParamIndex >= 0) && (status.eqParamIndex < 5)) {
            eqGraph.updateEqParam(status.eqParamIndex) {
                EqParam(
                    it.filterType,
                    it.freqIndex,
                    max(1, min(121, it.gainIndex + gainOffset)),
                    it.qIndex
                )
            }
            Log.i("nwm", "$CTAG.onGainButtonClicked: ${eqInfo.eqParams[status.eqParamIndex]}")
            updateView()
        }
    }

    // The Q index stays in 1..42.
    private fun onQButtonClicked(qOffset: Int) {
        Log.i("nwm", "$CTAG.onQButtonClicked: offset=$qOffset")
        if ((status.eqParamIndex >= 0) && (status.eqParamIndex < 5)) {
            eqGraph.updateEqParam(status.eqParamIndex) {
                EqParam(
                    it.filterType,
                    it.freqIndex,
                    it.gainIndex,
                    max(1, min(42, it.qIndex + qOffset))
                )
            }
            Log.i("nwm", "$CTAG.onQButtonClicked: ${eqInfo.eqParams[status.eqParamIndex]}")
            updateView()
        }
    }

    private fun onResetButtonClicked() {
        Log.i("nwm", "$CTAG.onResetButtonClicked")
        // Restores the five bands from the first-opened copy but not the name. Clones keep later
        // edits from changing that copy, and the timer sends the restored bands on its next run.
        for (i in 0..<5) {
            eqInfo.eqParams[i] = status.originalEqInfo.eqParams[i].clone()
        }
        updateView()
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        if ((tab != null) && (tab.position >= 0) && (tab.position < 5)) {
            status.eqParamIndex = tab.position
            updateView()
            // commit = true writes at once on the calling (main) thread.
            preferences.edit(commit = true) {
                putInt(KEY_TAB_POSITION, tab.position)
            }
        }
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    // Handled the same as a new selection: refreshes the view and stores the position.
    override fun onTabReselected(tab: TabLayout.Tab?) {
        if ((tab != null) && (tab.position >= 0) && (tab.position < 5)) {
            status.eqParamIndex = tab.position
            updateView()
            preferences.edit(commit = true) {
                putInt(KEY_TAB_POSITION, tab.position)
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Runs on every edit to show or clear the warning and enable the button; the name is
        // applied only through onNameUpdateButtonClicked.
        validateName(s.toString())
    }

    private fun validateName(name: String): Boolean {
        var isValid = true
        var errorMessage = ""
        val textColor: Int?
        val hintColor: Int?
        val backgroundTintColor: Int?
        val errorTextColor: Int?

        if (name.length > 16) {
            isValid = false
            textColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorTextColor)
            hintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorHintColor)
            backgroundTintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxErrorBackgroundColor)
            errorTextColor = getThemeColor(mainActivity, R.attr.nwmErrorTextColor)
            errorMessage = mainActivity.resources.getString(R.string.mbh001usereq_name_too_long)
        }
        else {
            textColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalTextColor)
            hintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalHintColor)
            backgroundTintColor = getThemeColor(mainActivity, R.attr.nwmTextBoxNormalBackgroundColor)
            errorTextColor = getThemeColor(mainActivity,R.attr.nwmErrorTextColor)
        }

        // If any theme colour can't be resolved, the colours stay as they were, but the message
        // and button state below are still updated.
        if ((textColor != null) && (hintColor != null) && (backgroundTintColor != null) && (errorTextColor != null)) {
            nameEditText.setTextColor(textColor)
            nameEditText.setHintTextColor(hintColor)
            nameEditText.backgroundTintList = ColorStateList.valueOf(backgroundTintColor)
            nameWarningText.setTextColor(errorTextColor)
        }
        nameWarningText.text = errorMessage
        showView(nameWarningText, errorMessage.isNotEmpty())
        nameUpdateButton.isEnabled = isValid

        return isValid
    }

    private fun updateName(name: String?) {
        // A null name becomes an empty box, so the hint is shown.
        nameEditText.setText(name ?: "")
        // Compared with the current name; for example an empty box against a null name counts as a
        // change and stores "". The name goes to MainActivity at once rather than through the
        // timer, which compares only bands.
        if (eqInfo.name != name) {
            eqInfo = EqInfo(name, eqInfo.eqParams)
            mainActivity.updateMbh001UserEq(status.eqInfoIndex, eqInfo.clone())
            mainActivity.showToast(R.string.mbh001usereq_name_updated)
        }
    }

    private fun getDefaultName(): String {
        // Maps preset index 0..4 to its title. The only caller runs after the index check, so the
        // else branch is not reached from here.
        return when (status.eqInfoIndex) {
            0 -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user1_title)
            }
            1 -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user2_title)
            }
            2 -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user3_title)
            }
            3 -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user4_title)
            }
            4 -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user5_title)
            }
            else -> {
                mainActivity.resources.getString(R.string.mbh001sound_eq_user_title)
            }
        }
    }

    private fun updateView() {
        if ((status.eqParamIndex >= 0) && (status.eqParamIndex < 5)) {
            val eqParam = eqInfo.eqParams[status.eqParamIndex]
            val frequency = eqParam.frequency()
            val gain = eqParam.gain()
            val q = eqParam.bandWidth()
            // Frequency is shown as a whole number.
            frequencyText.text = frequency.roundToInt().toString()
            // Gain is rounded to one decimal: 3.456 gives 34.56, then 35, then 3.5.
            gainText.text = (gain * 10.0).roundToInt().toDouble().div(10).toString()
            // Q is rounded to two decimals: 0.7071 gives 70.71, then 71, then 0.71.
            qText.text = (q * 100.0).roundToInt().toDouble().div(100).toString()
            // Redraws the graph, since the band values may have changed in place.
            eqGraph.invalidate()
            showView(clippingWarningText, status.clippingWarning)
        }
    }

    private fun startUpdateTimer() {
        Log.i("nwm", "$CTAG.startUpdateTimer")
        // A recreated view replaces the running Timer. Each Timer gets a new task, since a
        // TimerTask cannot be scheduled twice.
        updateTimer?.cancel()
        updateTimer = Timer()
        // First run after 100 ms, then every 300 ms as a fixed-delay schedule.
        updateTimer?.schedule(
            timerTask,
            100L,
            300L
        )
    }

    private fun stopUpdateTimer() {
        Log.i("nwm", "$CTAG.stopUpdateTimer")
        // cancel() stops further runs; a run already in progress still finishes.
        updateTimer?.cancel()
        updateTimer = null
    }

    private class Status {
        companion object {
            const val KEY_USEREQ_EQINFO_INDEX = "${CTAG}_EqInfoIndex"
            const val KEY_USEREQ_EQPARAM_INDEX = "${CTAG}_EqParamIndex"
            /**
             * The name is stored apart from the byte form. Only the original copy gets it back on
             * load; the written copy is parsed with a null name.
             */
            const val KEY_USEREQ_ORIGINAL_NAME = "${CTAG}_OriginalName"
            const val KEY_USEREQ_ORIGINAL_EQINFO = "${CTAG}_OriginalEqInfo"
            const val KEY_USEREQ_WRITTEN_EQINFO = "${CTAG}_WrittenEqInfo"
            const val KEY_CLIPPING_WARNING = "${CTAG}_ClippingWarning"
        }

        var eqInfoIndex = -1
        var eqParamIndex = -1
        var originalEqInfo = EqInfo.EQ_DEFAULT
        var writtenEqInfo = EqInfo.EQ_DEFAULT
        var clippingWarning = false

        fun loadFromBundle(state: Bundle?) {
            if (state != null) {
                eqInfoIndex = state.getInt(KEY_USEREQ_EQINFO_INDEX, -1)
                eqParamIndex = state.getInt(KEY_USEREQ_EQPARAM_INDEX, -1)
                val originalName = state.getString(KEY_USEREQ_ORIGINAL_NAME, null)
                // A missing array becomes an empty one, and EQ_DEFAULT is used whenever parse
                // returns null.
                val originalEqInfoBytes = state.getByteArray(KEY_USEREQ_ORIGINAL_EQINFO) ?: ByteArray(0)
                originalEqInfo = EqInfo.parse(originalName, originalEqInfoBytes) ?: EqInfo.EQ_DEFAULT
                val writtenEqInfoBytes = state.getByteArray(KEY_USEREQ_WRITTEN_EQINFO) ?: ByteArray(0)
                writtenEqInfo = EqInfo.parse(null, writtenEqInfoBytes) ?: EqInfo.EQ_DEFAULT
                // A missing flag reads as false.
                clippingWarning = state.getBoolean(KEY_CLIPPING_WARNING)
            }
        }

        fun saveToBundle(state: Bundle) {
            state.putInt(KEY_USEREQ_EQINFO_INDEX, eqInfoIndex)
            state.putInt(KEY_USEREQ_EQPARAM_INDEX, eqParamIndex)
            // Removing the key makes a null name come back as null on load.
            if (originalEqInfo.name == null) {
                state.remove(KEY_USEREQ_ORIGINAL_NAME)
            }
            else {
                state.putString(KEY_USEREQ_ORIGINAL_NAME, originalEqInfo.name)
            }
            // Each copy is written into a 15-byte buffer from offset 0.
            state.putByteArray(KEY_USEREQ_ORIGINAL_EQINFO, ByteArray(15) { 0x00 }.also { originalEqInfo.toByteArray(it, 0) })
            state.putByteArray(KEY_USEREQ_WRITTEN_EQINFO, ByteArray(15) { 0x00 }.also { writtenEqInfo.toByteArray(it, 0) })
            state.putBoolean(KEY_CLIPPING_WARNING, clippingWarning)
        }
    }
}
