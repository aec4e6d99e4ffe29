/*
 * Runs a firmware update for an MBH001 device. It downloads a firmware file from the URL given in
 * the fragment's arguments, passes the file's path to the activity to transfer, and then follows
 * the public callbacks (progress, aborted, applying, succeeded, error) to the end. Every step goes
 * through setState, which moves the FirmwareUpdateState held in a Status object, and through
 * updateView, which redraws the labels and buttons from that state, with UI work posted through
 * launchMain. A shared abortFlag lets the cancel button and onDetach stop the flow between the
 * download and the transfer. A timer started on applying turns a success report that never arrives
 * into an error.
 */
package net.veldemex.nwm.mbh001.ui

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.delay
import net.veldemex.nwm.MainActivity
import net.veldemex.nwm.R
import net.veldemex.nwm.mbh001.Mbh001Request
import net.veldemex.nwm.mbh001.Mbh001RequestType
import net.veldemex.nwm.util.FirmwareDownloader
import net.veldemex.nwm.util.showView
import java.io.File
import java.net.URL
import java.util.Timer
import java.util.TimerTask

class Mbh001FirmwareUpdateFragment : Fragment() {

    /**
     * Holds the update's mutable state and round-trips it through a Bundle; nulls are written as
     * "" or 0, so after a restore they come back as "" or 0, not null.
     */
    internal class Status {
        companion object {
            const val KEY_CURRENT_STATUS =
                "Mbh001FirmwareUpdateFragment_CurrentStatus"
            const val KEY_DOWNLOAD_URL =
                "Mbh001FirmwareUpdateFragment_DownloadUrl"
            const val KEY_CURRENT_VERSION =
                "Mbh001FirmwareUpdateFragment_CurrentVersion"
            const val KEY_LATEST_VERSION =
                "Mbh001FirmwareUpdateFragment_LatestVersion"
            const val KEY_FIRMWARE_FILE =
                "Mbh001FirmwareUpdateFragment_FirmwareFile"
            const val KEY_ABORT_FLAG =
                "Mbh001FirmwareUpdateFragment_AbortFlag"
        }

        var currentStatus = FirmwareUpdateState.None
        var downloadUrl: String? = null
        var currentVersion: Int? = null
        var latestVersion: Int? = null
        var firmwareFile: File? = null
        var abortFlag = false

        /**
         * A null bundle leaves every field at its default; an empty or unknown status name makes
         * valueOf throw and falls back to None.
         */
        fun loadFromBundle(bundle: Bundle?) {
            if (bundle != null) {
                currentStatus = try {
                    val name = bundle.getString(KEY_CURRENT_STATUS, "")
                    FirmwareUpdateState.valueOf(name)
                } catch (e: Exception) {
                    FirmwareUpdateState.None
                }
                downloadUrl = bundle.getString(KEY_DOWNLOAD_URL, "")
                currentVersion = bundle.getInt(KEY_CURRENT_VERSION, 0)
                latestVersion = bundle.getInt(KEY_LATEST_VERSION, 0)
                val path = bundle.getString(KEY_FIRMWARE_FILE, "")
                // An empty path means no file, matching saveToBundle, which writes "" for a null
                // file.
                firmwareFile = if (path.isEmpty()) null else File(path)
                abortFlag = bundle.getBoolean(KEY_ABORT_FLAG, false)
            }
        }

        /**
         * A null version and a version of 0 are stored the same way and cannot be told apart on
         * restore.
         */
        fun saveToBundle(bundle: Bundle) {
            bundle.putString(KEY_CURRENT_STATUS, currentStatus.toString())
            bundle.putString(KEY_DOWNLOAD_URL, downloadUrl ?: "")
            bundle.putInt(KEY_CURRENT_VERSION, currentVersion ?: 0)
            bundle.putInt(KEY_LATEST_VERSION, latestVersion ?: 0)
            bundle.putString(KEY_FIRMWARE_FILE, firmwareFile?.absolutePath ?: "")
            bundle.putBoolean(KEY_ABORT_FLAG, abortFlag)
        }
    }

    /**
     * setState treats Completed, Error, DownloadError and Aborted as final: once reached, the
     * state never changes again.
     */
    internal enum class FirmwareUpdateState {
        None, Downloading, DownloadError, Transferring, Applying, Completed, Aborting, Aborted, Error
    }

    companion object {
        const val CTAG = "Mbh001FirmwareUpdateFragment"
        /**
         * 60000 ms, so the Applying state may last 60 seconds before the reboot timer turns it
         * into Error.
         */
        const val REBOOT_TIMEOUT_MS = 60000L
    }

    /**
     * Non-null only between startTimer and stopTimer.
     */
    private var rebootTimer: Timer? = null

    internal lateinit var mainActivity: MainActivity
    internal var status = Status()

    /**
     * Null until the first progress callback and reset by startUpdating; while it is null,
     * updateView shows the preparing message instead of a percentage.
     */
    private var progressValue: Int? = null

    private lateinit var downloader: FirmwareDownloader
    private lateinit var percentageText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var messageText: TextView
    private lateinit var cancelButton: Button
    private lateinit var homeButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws ClassCastException if the host context is not a MainActivity.
        mainActivity = context as MainActivity
        downloader = FirmwareDownloader(mainActivity)

        // On first creation the bundle is null, so status keeps its defaults (None, no file,
        // abortFlag false).
        status.loadFromBundle(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_mbh001_firmware_update, container, false)

        percentageText = view.findViewById(R.id.mbh001firmwareupdate_percentage)
        progressBar = view.findViewById(R.id.mbh001firmwareupdate_progress)
        messageText = view.findViewById(R.id.mbh001firmwareupdate_message)
        cancelButton = view.findViewById(R.id.mbh001firmwareupdate_cancel_button)
        homeButton = view.findViewById(R.id.mbh001firmwareupdate_home_button)

        // Sets the bar's range to 0..100, so transfer progress is read as a percentage.
        progressBar.min = 0
        progressBar.max = 100

        // Only a fresh start reads the arguments and begins downloading; a recreated fragment gets
        // its status back but resumes no work, so it leaves through navigateUp.
        if (savedInstanceState == null) {
            val args = requireArguments()
            status.downloadUrl = args.getString("downloadUrl")
            // Missing version arguments default to 0.
            status.currentVersion = args.getInt("currentVersion", 0)
            status.latestVersion = args.getInt("latestVersion", 0)

            startDownloading()

        } else {
            mainActivity.navigateUp()
        }

        cancelButton.setOnClickListener {
            onCancelButtonClicked()
        }
        homeButton.setOnClickListener {
            onHomeButtonClicked()
        }

        // Swiping the drawer and rotation are turned off; a rotation-driven recreation would
        // otherwise hit the navigateUp branch above.
        mainActivity.enableSwipeDrawer(false)
        mainActivity.enableRotation(false)

        // At this point on a fresh start, startDownloading has already set the Downloading state.
        updateView()

        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        status.saveToBundle(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Setting abortFlag makes a pending download or transfer start end in Aborted instead of going
     * on. The reboot timer is then cancelled and cleanup depends on the state: Completed only
     * re-reads the firmware revision, pre-apply states stop the update and go home only without a
     * connected device, and Applying or Error also disconnect and always go home.
     */
    override fun onDetach() {
        Log.i("nwm", "$CTAG.onDetach")
        status.let {
            it.abortFlag = true
            stopTimer()
            @Suppress("KotlinConstantConditions")
            when (it.currentStatus) {
                FirmwareUpdateState.Completed -> {
                    mainActivity.sendRequest(Mbh001Request(Mbh001RequestType.GetFirmwareRevision))
                }
                // The device has not started applying here, so the connection is kept; the app
                // leaves for home only if no device is connected.
                FirmwareUpdateState.Aborted,
                FirmwareUpdateState.None,
                FirmwareUpdateState.Transferring,
                FirmwareUpdateState.Downloading,
                FirmwareUpdateState.DownloadError -> {
                    mainActivity.stopMbh001FirmwareUpdate()
                    if (mainActivity.getConnectedDevice() == null)
                        mainActivity.navigate(R.id.action_global_homeFragment)
                }
                // Applying or failed: the device state is uncertain, so it is disconnected and the
                // app always returns home.
                FirmwareUpdateState.Applying,
                FirmwareUpdateState.Error -> {
                    mainActivity.stopMbh001FirmwareUpdate()
                    mainActivity.disconnectMbh001(true)
                    mainActivity.navigate(R.id.action_global_homeFragment)
                }
                FirmwareUpdateState.Aborting -> {
                    mainActivity.stopMbh001FirmwareUpdate()
                    if (mainActivity.getConnectedDevice() == null)
                        mainActivity.navigate(R.id.action_global_homeFragment)
                }
            }

        }

        super.onDetach()
    }

    /**
     * Creates a one-shot timer; the task runs on the Timer's own thread, so it posts updateView
     * through launchMain, while setState runs on that thread.
     */
    private fun startTimer() {
        Log.i("nwm", "$CTAG.startTimer: Starting reboot timer.")
        val rebootTask = object : TimerTask() {
            override fun run() {
                Log.w("nwm", "$CTAG.timerTask: Reboot timer expired.")
                // Cancelling from inside the task lets the current run finish and clears the
                // field.
                stopTimer()
                setState(FirmwareUpdateState.Error)
                mainActivity.launchMain {
                    updateView()
                }
            }
        }
        rebootTimer = Timer()
        rebootTimer!!.schedule(rebootTask, REBOOT_TIMEOUT_MS)
    }

    /**
     * Does nothing when no timer is running.
     */
    private fun stopTimer() {
        if (rebootTimer != null) {
            Log.i("nwm", "$CTAG.stopTimer: Stopped reboot timer.")
            rebootTimer?.cancel()
            rebootTimer = null
        }
    }

    /**
     * Returns early when detached, because the views and resources need a context. Each state sets
     * the two labels and the visibility of the bar and buttons. For example, Transferring with
     * progressValue 42 shows the percentage string built from 42 and the bar at 42.
     */
    internal fun updateView() {
        if (context == null)
            return

        when (status.currentStatus) {
            FirmwareUpdateState.None -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = ""
                cancelButton.visibility = View.INVISIBLE
                homeButton.visibility = View.INVISIBLE
            }
            FirmwareUpdateState.Downloading -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_downloading)
                cancelButton.visibility = View.VISIBLE
                homeButton.visibility = View.INVISIBLE
            }
            FirmwareUpdateState.DownloadError -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_download_error)
                cancelButton.visibility = View.INVISIBLE
                homeButton.visibility = View.VISIBLE
            }
            // Stays in the preparing view until the first progress value arrives.
            FirmwareUpdateState.Transferring -> {
                if (progressValue == null) {
                    percentageText.text = ""
                    progressBar.visibility = View.INVISIBLE
                    messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_preparing)
                } else {
                    percentageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_percentage, progressValue!!)
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = progressValue!!
                    messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_transferring)
                }
                cancelButton.visibility = View.VISIBLE
                homeButton.visibility = View.INVISIBLE
            }
            FirmwareUpdateState.Aborting -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_aborting)
                cancelButton.visibility = View.VISIBLE
                homeButton.visibility = View.INVISIBLE
            }
            FirmwareUpdateState.Aborted -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_aborted)
                cancelButton.visibility = View.INVISIBLE
                homeButton.visibility = View.VISIBLE
            }
            FirmwareUpdateState.Applying -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_applying)
                cancelButton.visibility = View.VISIBLE
                homeButton.visibility = View.INVISIBLE
            }
            FirmwareUpdateState.Completed -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_completed)
                cancelButton.visibility = View.INVISIBLE
                homeButton.visibility = View.VISIBLE
            }
            FirmwareUpdateState.Error -> {
                percentageText.text = ""
                progressBar.visibility = View.INVISIBLE
                messageText.text = mainActivity.resources.getString(R.string.mbh001firmwareupdate_message_error)
                cancelButton.visibility = View.INVISIBLE
                homeButton.visibility = View.VISIBLE
            }
        }

        // Label visibility follows from the text set above: an empty text hides the label.
        percentageText.visibility = if (percentageText.text.isEmpty()) View.INVISIBLE else View.VISIBLE
        messageText.visibility = if (messageText.text.isNotEmpty()) View.VISIBLE else View.INVISIBLE

        showView(messageText, messageText.text.isNotEmpty())
    }

    /**
     * Does nothing if the state is unchanged. From a final state, any request keeps the current
     * state: a timer firing Error after Completed leaves Completed. The cancel button is
     * re-enabled only on the first move from None to Downloading and is disabled on Applying or
     * Aborting. Both changes are posted through launchMain because callers such as the reboot
     * timer run off the main thread.
     */
    internal fun setState(state: FirmwareUpdateState) {
        if (status.currentStatus != state) {
            // never go backwards from below states
            @Suppress("KotlinConstantConditions")
            val newState = when (status.currentStatus) {
                FirmwareUpdateState.Completed -> FirmwareUpdateState.Completed
                FirmwareUpdateState.Error -> FirmwareUpdateState.Error
                FirmwareUpdateState.DownloadError -> FirmwareUpdateState.DownloadError
                FirmwareUpdateState.Aborted -> FirmwareUpdateState.Aborted

                FirmwareUpdateState.None,
                FirmwareUpdateState.Downloading,
                FirmwareUpdateState.Transferring,
                FirmwareUpdateState.Applying,
                FirmwareUpdateState.Aborting -> state
            }

            if (status.currentStatus == FirmwareUpdateState.None &&
                newState == FirmwareUpdateState.Downloading){
                mainActivity.launchMain {
                    cancelButton.isEnabled = true
                }
            }
            else if(newState == FirmwareUpdateState.Applying ||
                newState == FirmwareUpdateState.Aborting) {
                mainActivity.launchMain {
                    cancelButton.isEnabled = false
                }
            }
            Log.i("nwm", "$CTAG.setState: ${status.currentStatus} -> $newState")
            status.currentStatus = newState
        }
    }

    /**
     * Sets Downloading, redraws, waits 500 ms, then downloads. The downloader's callback gets the
     * file or null. Null leads to DownloadError. If abortFlag was set by cancel or detach, a file
     * that arrives is discarded and the state becomes Aborted. Otherwise the file is stored and
     * the transfer starts.
     */
    private fun startDownloading() {
        Log.i("nwm", "$CTAG.startDownloading")
        setState(FirmwareUpdateState.Downloading)

        val tag = "$CTAG.startDownloading"
        mainActivity.launchMain {
            @Suppress("BlockingMethodInNonBlockingContext")
            try {
                updateView()
                delay(500)

                // A null or malformed URL throws here and ends in DownloadError through the catch
                // below.
                val downloadUrl = URL(status.downloadUrl)
                Log.i("nwm", "$tag: Downloading: $downloadUrl")

                // View updates inside this callback are posted through launchMain, not run
                // directly.
                downloader.download(downloadUrl) {
                    if (it == null) {
                        Log.w("nwm", "$tag: Downloading firmware failed.")
                        setState(FirmwareUpdateState.DownloadError)
                        mainActivity.launchMain {
                            updateView()
                        }
                    } else {
                        Log.i("nwm", "$tag: Downloading firmware succeeded.")
                        // A cancel during the download put the state in Aborting; this check
                        // completes it to Aborted.
                        if (status.abortFlag) {
                            Log.w("nwm", "$tag: Aborted firmware update.")
                            setState(FirmwareUpdateState.Aborted)
                            mainActivity.launchMain {
                                updateView()
                            }
                        } else {
                            status.firmwareFile = it
                            startUpdating()
                        }
                    }
                }

            } catch (ex: Exception) {
                Log.w("nwm", "$tag: Downloading firmware failed (URL): $ex")
                setState(FirmwareUpdateState.DownloadError)
                updateView()
            }
        }
    }

    /**
     * Sets Transferring, clears progress and redraws. After 500 ms it checks abortFlag again,
     * catching a cancel or detach during the delay, then passes the file path to the activity, or
     * "" if no file is stored. Any exception ends in Error.
     */
    internal fun startUpdating() {
        Log.i("nwm", "$CTAG.startUpdating")
        setState(FirmwareUpdateState.Transferring)
        progressValue = null

        val tag = "$CTAG.startUpdating"
        mainActivity.launchMain {
            @Suppress("BlockingMethodInNonBlockingContext")
            try {
                updateView()
                delay(500)

                // The cancel button is active in Transferring, so abortFlag can be set during the
                // delay above.
                if (status.abortFlag) {
                    Log.w("nwm", "$tag: Aborted firmware update.")
                    setState(FirmwareUpdateState.Aborted)
                    updateView()
                } else {
                    mainActivity.startMbh001FirmwareUpdate(status.firmwareFile?.absolutePath ?: "")
                }

            } catch (ex: Exception) {
                Log.w("nwm", "$tag: Updating firmware failed: $ex")
                setState(FirmwareUpdateState.Error)
                updateView()
            }
        }
    }

    /**
     * The button is disabled at once, so repeated taps do nothing. Only Downloading and
     * Transferring react; in every other state the tap has no effect and the button stays
     * disabled.
     */
    private fun onCancelButtonClicked() {
        cancelButton.isEnabled = false

        when (status.currentStatus) {
            FirmwareUpdateState.Downloading -> {
                // Only marks the abort; Aborted is set later when the download callback sees
                // abortFlag, or DownloadError if the download fails.
                setState(FirmwareUpdateState.Aborting)
                status.abortFlag = true
                mainActivity.launchMain {
                    updateView()
                }
            }
            FirmwareUpdateState.Transferring -> {
                setState(FirmwareUpdateState.Aborting)
                status.abortFlag = true
                // The transfer is stopped through the activity; Aborted is then expected through
                // onFirmwareTransferAborted.
                mainActivity.stopMbh001FirmwareUpdate()
                mainActivity.launchMain {
                    updateView()
                }
            }
            @Suppress("KotlinConstantConditions")
            FirmwareUpdateState.None,
            FirmwareUpdateState.Completed,
            FirmwareUpdateState.Applying,
            FirmwareUpdateState.DownloadError,
            FirmwareUpdateState.Aborting,
            FirmwareUpdateState.Aborted,
            FirmwareUpdateState.Error -> {}
        }

    }

    private fun onHomeButtonClicked() {
        mainActivity.navigate(R.id.action_global_homeFragment)
    }

    fun onFirmwareTransferStarted() {
        Log.i("nwm", "$CTAG.onFirmwareTransferStarted")
    }

    /**
     * Stores the value as given and redraws. The bar is bounded to 0..100, but the percentage text
     * shows the raw value. Both are shown only while the state is Transferring.
     */
    fun onFirmwareTransferProgress(progress: Int) {
        progressValue = progress
        mainActivity.launchMain {
            updateView()
        }
    }

    fun onFirmwareTransferAborting() {
        Log.i("nwm", "$CTAG.onFirmwareTransferAborting")
    }

    /**
     * Ignored by setState if the update has already reached a final state.
     */
    fun onFirmwareTransferAborted() {
        Log.i("nwm", "$CTAG.onFirmwareTransferAborting")
        setState(FirmwareUpdateState.Aborted)
        mainActivity.launchMain {
            updateView()
        }
    }

    /**
     * Applying also disables cancel through setState. The 60 s timer started here must be stopped
     * by onFirmwareUpdateSucceeded or onError, or it sets Error.
     */
    fun onFirmwareApplying() {
        Log.i("nwm", "$CTAG.onFirmwareTransferAborting")
        setState(FirmwareUpdateState.Applying)
        mainActivity.launchMain {
            updateView()
        }
        startTimer()
    }

    /**
     * Stops the reboot timer and requests the firmware revision again before marking the update
     * Completed.
     */
    fun onFirmwareUpdateSucceeded() {
        Log.i("nwm", "$CTAG.onFirmwareTransferAborting")
        stopTimer()
        // refresh version
        mainActivity.sendRequest(Mbh001Request(Mbh001RequestType.GetFirmwareRevision))
        setState(FirmwareUpdateState.Completed)
        mainActivity.launchMain {
            updateView()
        }
    }

    /**
     * Stops the timer; the Error state is ignored if the update has already reached another final
     * state.
     */
    fun onError() {
        Log.i("nwm", "$CTAG.onError")
        stopTimer()
        setState(FirmwareUpdateState.Error)
        mainActivity.launchMain {
            updateView()
        }
    }
}
