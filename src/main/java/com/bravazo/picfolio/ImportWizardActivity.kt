/*
 * Runs a paged import wizard: a trial welcome or an intro page where the target folder is chosen,
 * then a start page that shows a picker link and code, then an importing screen with progress. The
 * string in _current records the page, and next() moves between pages, each of which inflates a
 * binding into the shared wizard frame. Once the start page appears, a Timer polls the picker
 * session through checkFinished on a background thread and posts UI work back with runOnUiThread.
 * When the session reports finished, showImport swaps the content view and starts
 * ImportGooglePhotosAsyncTask, and updateProgress and updateStorage post screen updates through
 * mHandler. Cancel, back and the account-change link pass mGoogleSession to
 * DeleteImportSessionAsyncTask before the activity finishes.
 */
package com.bravazo.picfolio

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.picfolio.databinding.ImportIntroBinding
import com.bravazo.picfolio.databinding.ImportStartBinding
import com.bravazo.picfolio.operations.SnapImageOperations
import com.bravazo.picfolio.operations.Bravazo
import com.bravazo.picfolio.tasks.DeleteImportSessionAsyncTask
import com.bravazo.picfolio.tasks.ImportGooglePhotosAsyncTask
import com.bravazo.sharedlibrary.IAP
import com.bravazo.sharedlibrary.RemoteConfig
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.SystemUtils
import com.bravazo.sharedlibrary.databinding.WizardBinding
import com.bravazo.sharedlibrary.databinding.WizardMessageBinding

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

@Suppress("DEPRECATION")
class ImportWizardActivity : AppCompatActivity() {
    /**
     * The page bindings are lateinit and are valid only after showMessage, showIntro or
     * showStartImport inflate them; next() on INTRO and onActivityResult read intro_binding, which
     * showIntro always sets before either can run.
     */
    private lateinit var binding: WizardBinding
    private lateinit var intro_binding: ImportIntroBinding
    private lateinit var start_binding: ImportStartBinding
    private lateinit var message_binding: WizardMessageBinding
    var mProgressDialog: MaterialDialog? = null
    /**
     * Created on the main thread in onCreate, so updateProgress and updateStorage can be called
     * from any thread and still touch views on the main thread.
     */
    var mHandler: Handler? = null
    var mImportTask: ImportGooglePhotosAsyncTask? = null
    /**
     * Launch extras: the URL opened by the browser link, the code shown on the start page, and the
     * session id that is polled and later passed to the delete task.
     */
    var mGoogleUrl: String? = null
    var mGoogleCode: String? = null
    var mGoogleSession: String? = null
    /**
     * Written by checkFinished on the timer thread and read by the timer task; null after a check
     * means no session came back, which ends polling with the invalid dialog.
     */
    var mLastSession: PickerSession? = null
    var mTimerTask: TimerTask? = null
    private var mTimer: Timer? = null
    /**
     * Set each time scheduleTimer runs, so the timeout is measured from the last (re)schedule, not
     * from when the start page first appeared.
     */
    var mStartTime: Long = 0
    /**
     * Set when the browser link is tapped, so that returning to the activity restarts polling at
     * once.
     */
    var mCheckImportOnResume: Boolean = false
    var _current = TRIAL
    /**
     * Target folder, either preset from the intent or filled in by next() from the typed name or
     * the album picked in AlbumSelector.
     */
    var mFolderTitle: String? = null
    var mFolderId: String? = null
    /**
     * When true and no folder is preset, the intro page offers a choice between picking an
     * existing album and creating a new one instead of a plain name field.
     */
    var mHasFolders = false
    /**
     * Filled from the AlbumSelector result, but copied into mFolderId and mFolderTitle only if
     * limitPick is still checked when Next is pressed.
     */
    var mPickedAlbumId: String? = null
    var mPickedAlbumTitle: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this
        // Keeps the display awake while the wizard waits for the picker and while importing runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        binding = WizardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mHandler = Handler()
        val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // A stored "calibrate" value pads all four sides of the frame equally; with no value
        // stored it defaults to 0, which means no padding.
        val padding = prefs.getInt("calibrate", 0)
        binding.wizardFrame.setPadding(padding, padding, padding, padding)
        mHasFolders = intent.getBooleanExtra("hasFolders", false)
        mFolderId = intent.getStringExtra("albumId")
        mFolderTitle = intent.getStringExtra("albumTitle")
        mGoogleUrl = intent.getStringExtra("pickUrl")
        mGoogleCode = intent.getStringExtra("code")
        mGoogleSession = intent.getStringExtra("sessionId")
        // With the TRIAL extra the trial message is shown first and its Next button leads to the
        // intro page; otherwise the intro page is shown directly.
        if (intent.getBooleanExtra("TRIAL", false))
            showTrial()
        else
            showIntro()
        binding.wizardSkip.text = resources.getString(com.bravazo.photos2.R.string.cancel)
        // Cancel hands the session to the delete task only when one was passed in, then finishes
        // without setting a result.
        binding.wizardSkip.setOnClickListener {
            if (mGoogleSession != null) {
                DeleteImportSessionAsyncTask(activity, Bravazo.INSTANCE, mGoogleSession).execute()
            }
            finish()
        }
        binding.wizardNext.setOnClickListener { next() }
    }

    override fun onResume() {
        super.onResume()
        Bravazo.log("Kim - onresume: $mCheckImportOnResume mTimerTask: $mTimerTask")
        // Only resumes polling if a task was already scheduled from the start page; immediate=true
        // runs the first check at once instead of waiting for import_login_delay.
        if (mCheckImportOnResume && mTimerTask != null) {
            scheduleTimer(true)
        }
    }

    /**
     * Cancels both the task and its Timer so that no further polls are scheduled against a
     * destroyed activity.
     */
    override fun onDestroy() {
        mTimerTask?.cancel()
        mTimer?.cancel()
        super.onDestroy()
    }

    fun next() {
        val activity = this
        if (_current == INTRO) {
            // On the intro page, when the album choice is shown one of its two options must be
            // checked, and a visible name field must be non-blank; either failure shows a dialog
            // and stays on the page.
            if (intro_binding.folderLimit.visibility == View.VISIBLE && !intro_binding.limitPick.isChecked && !intro_binding.limitCreate.isChecked) {
                Constants.showOKDialog(activity, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.need_folder_choose)
                return
            }

            if (intro_binding.folderLayout.visibility == View.VISIBLE) {
                val folder = intro_binding.folderName.text.toString()
                if (folder.trim().isEmpty()) {
                    Constants.showOKDialog(activity, com.bravazo.photos2.R.string.error_title, com.bravazo.photos2.R.string.enter_folder_name)
                    return
                }
                mFolderTitle = folder
                // The id is the URL-encoded name, so a typed "My Pics" gives title "My Pics" and
                // id "My%20Pics".
                mFolderId = Uri.encode(folder)
            }
            // This runs after the name-field step, so a checked pick option overrides any typed
            // name with the selected album's id and title.
            if (intro_binding.folderLimit.visibility == View.VISIBLE) {
                if (intro_binding.limitPick.isChecked) {
                    mFolderTitle = mPickedAlbumTitle
                    mFolderId = mPickedAlbumId
                }
            }
            showStartImport()
        } else if (_current == TRIAL) {
            showIntro()
        } else {
            if (mGoogleSession != null) {
                DeleteImportSessionAsyncTask(activity, Bravazo.INSTANCE, mGoogleSession).execute()
            }
            finish()
        }
    }

    fun showTrial() {
        // Remaining trial time is converted to whole days, truncated, plus one; with 36 hours left
        // toDays gives 1, so the message shows 2.
        var num = TimeUnit.MILLISECONDS.toDays(IAP.trialRemaining(this)) + 1
        _current = TRIAL
        var text = resources.getString(com.bravazo.photos2.R.string.welcome_to_trial, num)
        if (RemoteConfig.bool("personal_trial"))
            text = resources.getString(com.bravazo.photos2.R.string.welcome_to_trial2, num)
        showMessage(text, if (SDKHelper.isTV(this)) com.bravazo.photos2.R.drawable.me6 else com.bravazo.photos2.R.drawable.me4)
    }

    /**
     * Adds a message card at the bottom left of the frame and hides Cancel, so Next is the only
     * button on this page.
     */
    fun showMessage(subtitle: String, background: Int) {
        val activity = this
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.LEFT
        message_binding = WizardMessageBinding.inflate(layoutInflater)
        binding.wizardFrame.addView(message_binding.root, params)
        message_binding.messageSubtitle.text = subtitle
        binding.wizardSkip.visibility = View.GONE
        binding.wizardBackground.setImageResource(background)

        if (SharedConstants.isTV(this)) {
            // On TV, focus that lands on the scroll view is passed to Next so that D-pad
            // navigation reaches the button.
            message_binding.messageScrollview.setOnFocusChangeListener { view, b ->
                if (b) {
                    if (view === activity.message_binding.messageScrollview)
                        activity.binding.wizardNext.requestFocus()
                }
            }
        }
    }


    fun showIntro() {
        _current = INTRO
        val activity = this
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.LEFT
        intro_binding = ImportIntroBinding.inflate(layoutInflater)
        binding.wizardFrame.addView(intro_binding.root, params)

        intro_binding.messageTitle.text = resources.getString(com.bravazo.photos2.R.string.action_import)
        val preferences = PreferenceManager.getDefaultSharedPreferences(baseContext)
        val pickerAccount = preferences.getString("picker_user", "")
        val reason = resources.getString(com.bravazo.photos2.R.string.import_dialog_reason)
        val f = intent.getBooleanExtra("start", false)
        // The account line with its change link appears unless the "start" extra is true and a
        // current account that is not migrated to picker exists.
        if (!f && (Bravazo.INSTANCE == null || Bravazo.INSTANCE.account == null || Bravazo.INSTANCE.account.isMigratedToPicker)) {

            val from = reason + "\n\n" + resources.getString(com.bravazo.photos2.R.string.import_from_account, pickerAccount)
            val change = resources.getString(com.bravazo.photos2.R.string.import_change_account)
            // The link text follows the reason and account line after a single space, and the span
            // covers only that text: if from is 40 characters, the span runs from 41 to 41 plus
            // change.length.
            val span = SpannableString("$from $change")
            span.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    try {
                        // Tapping the link hands the session to the delete task and finishes with
                        // result code 444; any exception thrown here is ignored.
                        DeleteImportSessionAsyncTask(activity, Bravazo.INSTANCE, mGoogleSession).execute()
                        setResult(444)
                        finish()
                    } catch (e: Throwable) {
                    }

                }
            }, from.length + 1, from.length + 1 + change.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            intro_binding.messageSubtitle.text = span
            intro_binding.messageSubtitle.movementMethod = LinkMovementMethod.getInstance()
        } else {
            intro_binding.messageSubtitle.text = reason
        }
        // Three folder modes: a preset folder is only shown as a line, hasFolders offers
        // pick-or-create, and otherwise the name field is shown pre-filled with the default folder
        // name.
        if (mFolderId != null && mFolderTitle != null) {
            intro_binding.needFolder.visibility = View.GONE
            intro_binding.folderLine.text = resources.getString(com.bravazo.photos2.R.string.import_folder, mFolderTitle)
            intro_binding.folderLine.visibility = View.VISIBLE
        } else if (mHasFolders) {
            intro_binding.folderLimit.visibility = View.VISIBLE
            intro_binding.limitPick.requestFocus()
            // Fires on every check, so checking the pick option again opens AlbumSelector again;
            // the result comes back in onActivityResult under request code 33.
            intro_binding.limitPick.setOnCheckedChangeListener { _, b ->
                if (b) {
                    val intent = Intent()
                    intent.setClass(activity, AlbumSelector::class.java)
                    intent.putExtra("action", AlbumSelector.ACTION_PICK_FOR_IMPORT)
                    startActivityForResult(intent, 33)
                }
            }
            intro_binding.folderLayout.visibility = View.GONE
            // Creating a new folder toggles the name field, which next() then validates as
            // non-blank.
            intro_binding.limitCreate.setOnCheckedChangeListener { _, b ->
                if (b) {
                    activity.intro_binding.folderLayout.visibility = View.VISIBLE
                    activity.intro_binding.folderName.requestFocus()
                } else {
                    activity.intro_binding.folderLayout.visibility = View.GONE
                }
            }
        } else {
            intro_binding.folderLayout.visibility = View.VISIBLE
            intro_binding.folderName.setText(com.bravazo.photos2.R.string.photos_folder)
            intro_binding.folderName.requestFocus()
        }
        binding.wizardSkip.visibility = View.VISIBLE
        binding.wizardBackground.setImageResource(com.bravazo.photos2.R.drawable.eiger2)

        if (SharedConstants.isTV(this)) {
            intro_binding.messageScrollview.setOnFocusChangeListener { view, b ->
                if (b) {
                    if (view === activity.intro_binding.messageScrollview)
                        activity.binding.wizardNext.requestFocus()
                }
            }
            // On TV the soft keyboard is closed whenever Next gains focus, so it does not stay
            // open after leaving the name field.
            binding.wizardNext.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    SystemUtils.closeKeyboard(v)
                }
            }
        }
    }

    fun showStartImport() {
        _current = START_IMPORT

        // The intro view is hidden rather than removed, so intro_binding stays valid.
        intro_binding.root.visibility = View.GONE
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.LEFT
        start_binding = ImportStartBinding.inflate(layoutInflater)
        binding.wizardFrame.addView(start_binding.root, params)

        start_binding.messageTitle.text = resources.getString(com.bravazo.photos2.R.string.action_import)

        // TV shows only the URL and code as text; other devices also get a list of methods and a
        // link that opens mGoogleUrl in a browser.
        if (SDKHelper.isTV(this)) {
            start_binding.messageSubtitle.text = resources.getString(com.bravazo.photos2.R.string.import_code_tv, resources.getString(com.bravazo.photos2.R.string.import_import_url), mGoogleCode)
            start_binding.importMethods.visibility = View.GONE
        } else {
            start_binding.messageSubtitle.text = resources.getString(com.bravazo.photos2.R.string.import_methods)
            start_binding.importMethods.visibility = View.VISIBLE

            start_binding.importMethod1Subtext.text = resources.getString(com.bravazo.photos2.R.string.import_code, resources.getString(com.bravazo.photos2.R.string.import_import_url), mGoogleCode)

            val importLocal = resources.getString(com.bravazo.photos2.R.string.local_browser_import)
            val span = SpannableString(importLocal)
            span.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    try {
                        // The flag is set before the browser is started, so onResume restarts
                        // polling even if opening the link throws, which is silently ignored.
                        mCheckImportOnResume = true
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(mGoogleUrl)))
                    } catch (e: Throwable) {
                    }

                }
            }, 0, importLocal.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            start_binding.importLocal.text = span
            start_binding.importLocal.movementMethod = LinkMovementMethod.getInstance()
        }

        val importDoNotClose = resources.getString(com.bravazo.photos2.R.string.import_selecting_url)
        if (SDKHelper.isTV(this)) {
            start_binding.importFooter.text = resources.getString(com.bravazo.photos2.R.string.import_footer_tv, importDoNotClose)
        } else
            start_binding.importFooter.text = resources.getString(com.bravazo.photos2.R.string.import_footer, importDoNotClose)

        binding.wizardFooter.visibility = View.VISIBLE
        binding.wizardFooterMessage.text = resources.getString(com.bravazo.photos2.R.string.import_waiting)
        // Skip and Next are hidden, so this page is left only by back or by the outcome of
        // polling.
        binding.wizardSkip.visibility = View.GONE
        binding.wizardNext.visibility = View.GONE

        binding.wizardBackground.setImageResource(com.bravazo.photos2.R.drawable.whaleshark)

        // Polling starts after the configured delay rather than at once.
        scheduleTimer(false)
    }

    /**
     * Replaces any earlier task and Timer and resets mStartTime. The first check comes after
     * import_login_delay seconds, or at once when immediate, then repeats every
     * import_login_repeat seconds; with a delay of 10 and a repeat of 5, checks run at 10 s, 15 s,
     * 20 s and so on.
     */
    fun scheduleTimer(immediate: Boolean) {
        val activity = this@ImportWizardActivity
        mStartTime = System.currentTimeMillis()
        if (mTimerTask != null)
            mTimerTask!!.cancel()
        mTimerTask = object : TimerTask() {
            override fun run() {
                // Runs on the Timer thread. While offline it only shows a toast, and that tick
                // neither checks the session nor tests the timeout.
                if (!SDKHelper.isConnected(activity)) {
                    runOnUiThread {
                        Toast.makeText(activity, com.bravazo.photos2.R.string.error_no_internet_available, Toast.LENGTH_SHORT).show()
                    }
                } else if (checkFinished()) {
                    mTimerTask!!.cancel()
                    // A finished session needs nothing here because checkFinished already posted
                    // showImport; a null session shows the invalid dialog, which finishes the
                    // activity.
                    if (mLastSession == null) {
                        runOnUiThread {
                            Constants.showOKDialog(activity, R.string.app_name, com.bravazo.photos2.R.string.import_invalid) { dialog, which -> finish() }
                        }
                    }
                } else {
                    val timeout: Long

                    if (mLastSession != null) {
                        // A session reporting under 1000 ms of timeoutIn sets the timeout to 0, so
                        // any elapsed time above 0 ms ends the wait on this tick; otherwise the
                        // limit is 30 minutes (1,800,000 ms), and 1,800,001 ms elapsed would show
                        // the timeout dialog.
                        if (mLastSession!!.timeoutIn < 1000L)
                            timeout = 0L
                        else
                            timeout = 1800000L
                    } else {
                        timeout = 1800000L
                    }

                    if (System.currentTimeMillis() - mStartTime > timeout) {

                        runOnUiThread {
                            Constants.showOKDialog(activity, R.string.app_name, com.bravazo.photos2.R.string.import_timeout) { dialog, which -> finish() }
                        }
                        mTimerTask!!.cancel()
                    } else {
                        if (mLastSession != null) {
                            val session = mLastSession
                            // The session's preferred poll interval is only logged, and the
                            // schedule keeps the remote-config repeat.
                            Bravazo.log("Kim - google preferred interval of " + session!!.pollInterval)
                        }
                    }
                }
            }
        }
        // The old Timer is cancelled before a new one is made, so only one Timer thread polls at a
        // time.
        mTimer?.cancel()
        mTimer = Timer()
        if (immediate) {
            mTimer!!.scheduleAtFixedRate(mTimerTask, 0, RemoteConfig.number("import_login_repeat") * 1000L)
        } else {
            mTimer!!.scheduleAtFixedRate(mTimerTask, RemoteConfig.number("import_login_delay") * 1000L, RemoteConfig.number("import_login_repeat") * 1000L)
        }
    }

    /**
     * Called on the Timer thread; it returns true for no session or a finished one, and for a
     * finished one it also posts showImport to the UI thread. If the check throws, the error is
     * logged, false is returned so the next tick retries, and mLastSession keeps its earlier
     * value.
     */
    fun checkFinished(): Boolean {

        try {
            mLastSession = SnapImageOperations.checkPickerSession(this, Bravazo.INSTANCE, mGoogleSession)
            if (mLastSession == null) {
                return true
            } else if (mLastSession!!.finished) {
                runOnUiThread {
                    Bravazo.log("Kim - picker finished for " + mLastSession!!.id)
                    showImport()
                }
                return true
            }
        } catch (t: Throwable) {
            Bravazo.log("", t)
        }

        return false
    }

    fun showImport() {

        _current = IMPORT
        // After setContentView, findViewById in updateProgress and updateStorage searches the
        // importing layout instead of the wizard.
        start_binding.root.visibility = View.GONE
        binding.root.visibility = View.GONE

        setContentView(R.layout.importing)

        // A non-null mImportTask from here on makes back ask for confirmation instead of leaving
        // at once.
        mImportTask = ImportGooglePhotosAsyncTask(this, Bravazo.INSTANCE, mGoogleSession, mFolderId, true)
        mImportTask!!.execute()
    }

    fun stopProgress() {
        if (mProgressDialog != null)
            mProgressDialog!!.dismiss()
    }

    /**
     * Posts to the main thread. The percentage is truncated, so 3 of 8 gives 37.5, shown as 37;
     * the bar is left unchanged when total is 0 or negative, but the x-of-y text is still updated.
     */
    fun updateProgress(x: Long, total: Long) {
        val activity = this
        if (mHandler != null) {
            mHandler!!.post {
                val xofy = activity.findViewById<TextView>(R.id.importing_xofy)
                xofy.text = getString(com.bravazo.photos2.R.string.import_importing_xofy, x, total)

                val progress = activity.findViewById<ProgressBar>(R.id.progress)
                if (total > 0) {
                    val percent = ((x.toDouble() / total) * 100.0).toInt()
                    progress.progress = percent
                }
            }
        }
    }

    /**
     * A negative byte count clears the line; 0 or more shows the readable size.
     */
    fun updateStorage(bytes: Long) {
        val activity = this
        if (mHandler != null) {
            mHandler!!.post {
                val storageLine = activity.findViewById<TextView>(R.id.storageLine)
                if (bytes >= 0L) {
                    storageLine.text = getString(com.bravazo.photos2.R.string.import_storage_remaining, SystemUtils.convertBytesToReadableSize(bytes))
                } else
                    storageLine.text = ""
            }
        }
    }

    fun importAll() {
    }

    /**
     * During an import, back asks for confirmation: Yes cancels the task with interruption, hands
     * the session to the delete task and finishes, and No (focused by default) keeps importing.
     * Otherwise back hands the session to the delete task and behaves as usual.
     */
    override fun onBackPressed() {
        val activity = this
        if (mImportTask != null) {
            val dialog = MaterialDialog.Builder(activity)
                .title(com.bravazo.photos2.R.string.import_google_photos)
                .content(com.bravazo.photos2.R.string.importing_stop_warning)
                .positiveText(R.string.dialog_yes)
                .onPositive { dialog1, which ->
                    if (mImportTask != null) {
                        mImportTask!!.cancel(true)
                    }
                    DeleteImportSessionAsyncTask(activity, Bravazo.INSTANCE, mGoogleSession).execute()
                    finish()
                }
                .negativeText(R.string.dialog_no)
                .negativeFocus(true).build()
            SharedConstants.roundCorners(dialog)
            dialog.show()
        } else {
            DeleteImportSessionAsyncTask(activity, Bravazo.INSTANCE, mGoogleSession).execute()
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 33 comes from the pick option. A result with a title labels the option with the
        // album name and stores its id and title. A cancelled result, or one with no data,
        // unchecks the option, so next() again requires a choice.
        if (requestCode == 33) {
            val folder: String?
            if (resultCode == Activity.RESULT_OK && data != null) {
                folder = data.getStringExtra("title")
                if (folder != null) {
                    intro_binding.limitPick.text = folder
                    mPickedAlbumId = data.getStringExtra("id")
                    mPickedAlbumTitle = folder
                }
                binding.wizardNext.requestFocus()
            } else
                intro_binding.limitPick.isChecked = false
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val START_REQUEST = 1292

        /**
         * Page keys stored in _current and compared in next().
         */
        const val TRIAL = "page_trial"
        const val INTRO = "page_intro"
        const val START_IMPORT = "page_start"
        const val IMPORT = "page_import"
    }
}
