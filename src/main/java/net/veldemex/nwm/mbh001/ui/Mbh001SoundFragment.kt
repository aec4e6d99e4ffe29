/*
 * Shows the headset's equalizer presets one at a time and lets the user step through them, sending
 * each choice to the headset. Indices 0–4 are built-in presets, 5–9 are the five user slots, and
 * 10 means the headset's equalizer matched none of them. On first creation the fragment asks the
 * headset for its current equalizer, and onEqInfoObtained stores the matching index as both
 * selected and active. Prev/next change only selectedIndex and send SetEqParam; onEqParamUpdated
 * then copies it into activeIndex, and while the two differ the buttons stay hidden. A failed
 * fetch or set disconnects the headset, and both indices survive recreation through the
 * saved-instance Bundle.
 */
package net.veldemex.nwm.mbh001.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.EqInfo
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType

class Mbh001SoundFragment : Fragment() {
    companion object {
        const val CTAG = "Mbh001SoundFragment";
    }

    private lateinit var mainActivity: MainActivity;

    /**
     * Holds selectedIndex (what the screen shows) and activeIndex (what the headset last
     * confirmed); both start at -1.
     */
    private val status : Status = Status();

    private lateinit var prevButton: View;
    private lateinit var nextButton: View;
    private lateinit var eqTitle: TextView;
    private lateinit var eqText: TextView;
    private lateinit var eqGraph: EqualizerGraph;
    private lateinit var customizeButton: Button;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be MainActivity; otherwise the cast throws ClassCastException.
        mainActivity = context as MainActivity;
        // Restored before onCreateView calls updateView, so after a rotation the screen redraws
        // from the saved indices. With a null bundle both stay -1.
        status.loadFromBundle(savedInstanceState);
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_mbh001_sound, container, false);

        prevButton = view.findViewById(R.id.mbh001_sound_prev_button);
        nextButton = view.findViewById(R.id.mbh001_sound_next_button);
        eqTitle = view.findViewById(R.id.mbh001_sound_equalizer_title);
        eqText = view.findViewById(R.id.mbh001_sound_equalizer_text);
        eqGraph = view.findViewById(R.id.mbh001_sound_equalizer_graph);
        customizeButton = view.findViewById(R.id.mbh001_sound_customize_button);

        prevButton.setOnClickListener { onPrevButtonClicked() }
        nextButton.setOnClickListener { onNextButtonClicked() }
        customizeButton.setOnClickListener { onCustomizeButtonClicked() }

        if (savedInstanceState == null) {
            // Send get_eq_info command to headset when first launched.
            val request = Mbh001Request(Mbh001RequestType.GetEqInfo);
            mainActivity.sendRequest(request);
        }

        mainActivity.enableSwipeDrawer(true);
        mainActivity.enableRotation(true);

        // On a first launch both indices are still -1, so updateView takes its else branch: every
        // button is hidden and the texts are empty until the headset answers.
        updateView();
        return view;
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState);
        super.onSaveInstanceState(outState);
    }

    fun onDisconnected() {
        val activity = requireActivity() as MainActivity;
        activity.navigate(R.id.action_global_homeFragment);
    }

    private fun onPrevButtonClicked() {
        val oldSelectedIndex = status.selectedIndex;
        var newSelectedIndex: Int;

        // Only 1–10 can step back, so 10 -> 9 and 5 -> 4. Index 0 has no predecessor, and -1 stays
        // unchanged.
        if (1 <= oldSelectedIndex && oldSelectedIndex < 11) {
            newSelectedIndex = oldSelectedIndex - 1;
        } else {
            newSelectedIndex = oldSelectedIndex;
        }

        // Acts only on a real change. updateView runs before the request, while selectedIndex
        // differs from activeIndex, so the buttons disappear until onEqParamUpdated confirms.
        if (oldSelectedIndex != newSelectedIndex) {
            status.selectedIndex = newSelectedIndex;
            Log.i("nwm", "$CTAG.onPrevButtonClicked: ${oldSelectedIndex} -> ${newSelectedIndex}");
            updateView();

            // Send set_eq_param command to headset now that the button is pressed.
            val eqInfo = getEqInfo(newSelectedIndex);
            // getEqInfo returns null only for 10 or out-of-range values. Prev yields at most 9, so
            // the !! cannot fail here.
            val request = Mbh001Request(Mbh001RequestType.SetEqParam, eqInfo!!);
            mainActivity.sendRequest(request);
        }
    }

    private fun onNextButtonClicked() {
        val oldSelectedIndex = status.selectedIndex;
        var newSelectedIndex: Int;

        // Indices 0–8 advance, and 10 wraps to 0. Index 9, the last user slot, stays put, which
        // matches its next button being hidden. Next never yields 10, so the !! below holds.
        if (0 <= oldSelectedIndex && oldSelectedIndex < 9) {
            newSelectedIndex = oldSelectedIndex + 1;
        } else if (oldSelectedIndex == 10) {
            newSelectedIndex = 0;
        } else {
            newSelectedIndex = oldSelectedIndex;
        }

        if (oldSelectedIndex != newSelectedIndex) {
            status.selectedIndex = newSelectedIndex;
            Log.i("nwm", "$CTAG.onNextButtonClicked: ${oldSelectedIndex} -> ${newSelectedIndex}");
            updateView();

            // Send set_eq_param command to headset now that the button is pressed.
            val eqInfo = getEqInfo(newSelectedIndex);
            val request = Mbh001Request(Mbh001RequestType.SetEqParam, eqInfo!!);
            mainActivity.sendRequest(request);
        }
    }

    private fun onCustomizeButtonClicked() {
        // Customizing is offered only for the user slots 5–9. These map to userEqIndex 0–4, e.g.
        // selected 7 passes 2.
        if (5 <= status.selectedIndex && status.selectedIndex < 10) {
            Log.i("nwm", "$CTAG.onCustomizeButtonClicked: ${status.selectedIndex}");

            // Use a Bundle to pass arguments to action_mbh001SoundFragment_to_mbh001UserEqFragment.
            val bundle = Bundle();
            bundle.putInt("userEqIndex", status.selectedIndex - 5);
            mainActivity.navigate(R.id.action_mbh001SoundFragment_to_mbh001UserEqFragment, bundle);
        }
    }

    fun onEqInfoObtained(eqInfo: EqInfo?) {
        if (eqInfo == null) {
            // Command failed. Disconnect headset.
            mainActivity.disconnectMbh001(true);
        } else {
            // eqInfo can be one of the built-in or the user equalizers.

            val index = findEqInfo(eqInfo);
            // An unmatched equalizer gives 10. Setting both indices to the same value clears the
            // applying state, so the buttons show again.
            status.selectedIndex = index;
            status.activeIndex = index;

            // View updates are posted through launchMain.
            mainActivity.launchMain {
                updateView();
            };
        }
    }

    fun onEqParamUpdated(result: Boolean) {
        if (!result) {
            // SetEqParam failed. Disconnect headset.
            Log.w("nwm", "$CTAG.onEqParamUpdated: SetEqParam failed. Disconnecting.")
            mainActivity.disconnectMbh001(true);
        } else {
            // Marks the pending selection as applied, which makes the buttons visible again on the
            // next redraw.
            status.activeIndex = status.selectedIndex;

            mainActivity.launchMain {
                updateView();
            };
        }
    }

    private fun updateView() {
        // Stops when the fragment is not attached, since the posted callbacks can reach this after
        // the view is gone.
        if (context == null) return;
        val userEqInfos = mainActivity.getMbh001UserEq();

        // Columns per index: prev shown, next shown, customize shown, user-given title, title
        // resource, text resource, and the EqInfo for the graph. For 5–9 the user list must hold
        // at least five entries, or the lookup throws.
        val eqValues = when (status.selectedIndex) {
            0 -> arrayOf(false, true,  false, null,                    R.string.mbh001sound_eq_balanced_title, R.string.mbh001sound_eq_balanced_text, EqInfo.EQ_BALANCED)
            1 -> arrayOf(true,  true,  false, null,                    R.string.mbh001sound_eq_bass_title,     R.string.mbh001sound_eq_bass_text,     EqInfo.EQ_MORE_BASS)
            2 -> arrayOf(true,  true,  false, null,                    R.string.mbh001sound_eq_treble_title,   R.string.mbh001sound_eq_treble_text,   EqInfo.EQ_MORE_TREBLE)
            3 -> arrayOf(true,  true,  false, null,                    R.string.mbh001sound_eq_voice_title,    R.string.mbh001sound_eq_voice_text,    EqInfo.EQ_CLEAR_VOICE)
            4 -> arrayOf(true,  true,  false, null,                    R.string.mbh001sound_eq_dynamic_title,  R.string.mbh001sound_eq_dynamic_text,  EqInfo.EQ_DYNAMIC)
            5 -> arrayOf(true,  true,  true,  userEqInfos[0].name,    R.string.mbh001sound_eq_user1_title,   R.string.mbh001sound_eq_user_text,     userEqInfos[0])
            6 -> arrayOf(true,  true,  true,  userEqInfos[1].name,    R.string.mbh001sound_eq_user2_title,   R.string.mbh001sound_eq_user_text,     userEqInfos[1])
            7 -> arrayOf(true,  true,  true,  userEqInfos[2].name,    R.string.mbh001sound_eq_user3_title,   R.string.mbh001sound_eq_user_text,     userEqInfos[2])
            8 -> arrayOf(true,  true,  true,  userEqInfos[3].name,    R.string.mbh001sound_eq_user4_title,   R.string.mbh001sound_eq_user_text,     userEqInfos[3])
            9 -> arrayOf(true,  false, true,  userEqInfos[4].name,    R.string.mbh001sound_eq_user5_title,   R.string.mbh001sound_eq_user_text,     userEqInfos[4])
           10 -> arrayOf(true,  true,  false, null,                    R.string.mbh001sound_eq_none_title,     R.string.mbh001sound_eq_none_text,     null)
            else-> arrayOf(false,false, false, null,                    null,                                   null,                                  null)
        } as Array<Any?>
        val prevEnabled = eqValues[0];
        val nextEnabled = eqValues[1];
        val customizeEnabled = eqValues[2];
        val title = eqValues[3];
        val titleID = eqValues[4];
        val textID = eqValues[5];
        val eqInfo = eqValues[6];

        // True while a SetEqParam is outstanding, e.g. selected 3 with active still 2. All three
        // buttons are hidden then, so a second change cannot be started.
        val applying = status.selectedIndex != status.activeIndex;
        prevButton.visibility = if (prevEnabled as Boolean && !applying) View.VISIBLE else View.INVISIBLE;
        nextButton.visibility = if (nextEnabled as Boolean && !applying) View.VISIBLE else View.INVISIBLE;
        customizeButton.visibility = if (customizeEnabled as Boolean && !applying) View.VISIBLE else View.INVISIBLE;

        // A non-empty user name wins over the slot's resource title. Built-ins have a null name
        // and fall through to their resource.
        if (title != null && title is String && title.length > 0) {
            eqTitle.text = title;
        } else if (titleID != null) {
            eqTitle.text = mainActivity.resources.getString(titleID as Int);
        } else {
            eqTitle.text = "";
        }

        if (textID != null) {
            eqText.text = mainActivity.resources.getString(textID as Int);
        } else {
            eqText.text = "";
        }

        // The graph gets null for index 10 and for out-of-range indices.
        eqGraph.setEqInfo(eqInfo as EqInfo?, null, null);
    }

    /**
     * Maps a headset equalizer back to an index using equals. Built-ins are checked first, so a
     * user slot equal to a built-in preset resolves to the built-in index. Anything unmatched
     * gives 10.
     */
    private fun findEqInfo(eqInfo: EqInfo) : Int {
        val userEqInfos = mainActivity.getMbh001UserEq();

        if (eqInfo == EqInfo.EQ_BALANCED) return 0;
        if (eqInfo == EqInfo.EQ_MORE_BASS) return 1;
        if (eqInfo == EqInfo.EQ_MORE_TREBLE) return 2;
        if (eqInfo == EqInfo.EQ_CLEAR_VOICE) return 3;
        if (eqInfo == EqInfo.EQ_DYNAMIC) return 4;

        if (eqInfo == userEqInfos[0]) return 5;
        if (eqInfo == userEqInfos[1]) return 6;
        if (eqInfo == userEqInfos[2]) return 7;
        if (eqInfo == userEqInfos[3]) return 8;
        if (eqInfo == userEqInfos[4]) return 9;

        return 10;
    }

    /**
     * The inverse of findEqInfo for 0–9. Any other index, including 10 and -1, gives null.
     */
    private fun getEqInfo(index: Int) : EqInfo? {
        val userEqInfos = mainActivity.getMbh001UserEq();

        return when (index) {
            0 -> EqInfo.EQ_BALANCED;
            1 -> EqInfo.EQ_MORE_BASS;
            2 -> EqInfo.EQ_MORE_TREBLE;
            3 -> EqInfo.EQ_CLEAR_VOICE;
            4 -> EqInfo.EQ_DYNAMIC;
            5 -> userEqInfos[0];
            6 -> userEqInfos[1];
            7 -> userEqInfos[2];
            8 -> userEqInfos[3];
            9 -> userEqInfos[4];
            else -> null;
        }
    }

    private class Status {
        companion object {
            /**
             * The keys carry the CTAG prefix, which keeps them apart from other entries in the
             * same saved-state Bundle.
             */
            const val KEY_SELECTED_INDEX = "${CTAG}_SelectedIndex";
            const val KEY_ACTIVE_INDEX   = "${CTAG}_ActiveIndex";
        }

        var selectedIndex: Int = -1; // -1 (unset) or a value between 0 and 10.
        var activeIndex: Int = -1;   // -1 (unset) or a value between 0 and 10.

        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                // A missing key reads as -1, and stored values are clamped to -1..10, e.g. 15
                // becomes 10 and -5 becomes -1.
                selectedIndex = Math.max(-1, Math.min(10, bundle.getInt(KEY_SELECTED_INDEX, -1)));
                activeIndex   = Math.max(-1, Math.min(10, bundle.getInt(KEY_ACTIVE_INDEX, -1)));
            }
        }

        fun saveToBundle(bundle: Bundle) {
            bundle.putInt(KEY_SELECTED_INDEX, selectedIndex);
            bundle.putInt(KEY_ACTIVE_INDEX, activeIndex);
        }
    }
}
