/*
 * Runs a migration wizard that goes from a welcome page to a storage estimate, and then either to
 * a full import or to a choice between picking albums and picking photos. The `_current` page key
 * decides what the Next button does. calculateSpace starts an estimating MigrationAsyncTask, and
 * showResults takes such a task and builds the results page from it. The import paths replace the
 * layout with an importing screen and start a second task, whose progress arrives through
 * updateProgress and updateStorage. The estimating task is kept in the companion's mLastTask,
 * which the album import and the progress label both read after showResults.
 */
package com.bravazo.picfolio

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.picfolio.databinding.MigrationResultsBinding
import com.bravazo.picfolio.databinding.MigrationWelcomeBinding
import com.bravazo.picfolio.tasks.MigrationAsyncTask
import com.bravazo.sharedlibrary.RemoteConfig
import com.bravazo.sharedlibrary.SharedConstants
import com.bravazo.sharedlibrary.SystemUtils
import com.bravazo.sharedlibrary.databinding.WizardBinding

class MigrationWizardActivity : AppCompatActivity() {
    /**
     * Page key compared in next(). It starts at WELCOME, and in this class only showResults
     * changes it, to one of the two results keys.
     */
    var _current = WELCOME
    private lateinit var welcome_binding: MigrationWelcomeBinding
    private lateinit var results_binding: MigrationResultsBinding
    private lateinit var binding: WizardBinding
    /**
     * Holds only an import task, never the estimating one. While it is non-null, Back asks before
     * cancelling. stopProgress and the confirm button clear it.
     */
    var mMigratingTask: MigrationAsyncTask? = null
    /**
     * Created in onCreate on the main thread. updateProgress and updateStorage post through it so
     * that their view changes run on that thread.
     */
    var mHandler: Handler? = null
    var mProgressDialog: MaterialDialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        binding = WizardBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mHandler = Handler()
        val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
        // The "calibrate" preference is a pixel inset applied to all four sides of the wizard
        // frame. The default of 0 leaves no inset.
        val padding = prefs.getInt("calibrate", 0)
        binding.wizardFrame.setPadding(padding, padding, padding, padding)
        // Must run after binding is inflated, because it adds the welcome view into
        // binding.wizardFrame.
        showMessage()
        binding.wizardSkip.text = resources.getString(com.bravazo.photos2.R.string.cancel)
        // Skip is relabelled as cancel and ends the wizard without setting a result.
        binding.wizardSkip.setOnClickListener { finish() }
        binding.wizardNext.setOnClickListener { next() }
    }

    /**
     * For example, on RESULTS_CANNOT_IMPORT with selectAlbums checked it opens
     * MigrateAlbumsActivity, and otherwise it returns 888 to the caller. Any other page key ends
     * the activity.
     */
    fun next() {
        if (_current == WELCOME) {
            calculateSpace()
        } else if (_current == RESULTS_CAN_IMPORT) {
            importAll()
        } else if (_current == RESULTS_CANNOT_IMPORT) {
            // results_binding is only initialized in showResults, which is also the only place
            // that sets a results key, so this page check keeps the lateinit read valid.
            if (results_binding.selectAlbums.isChecked) {
                selectAlbums()
            } else {
                selectPhotos()
            }
        } else {
            finish()
        }
    }

    fun showMessage() {
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.LEFT
        welcome_binding = MigrationWelcomeBinding.inflate(layoutInflater)
        binding.wizardFrame.addView(welcome_binding.root, params)
        binding.wizardSkip.visibility = View.VISIBLE
        binding.wizardBackground.setImageResource(com.bravazo.photos2.R.drawable.matsumoto)
        // Only on TV, focus that lands on the message scroll view is passed on to Next.
        if (SharedConstants.isTV(this)) {
            // On TV, move focus from the message text to the Next button
            welcome_binding.messageScrollview.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (hasFocus) {
                    if (v == welcome_binding.messageScrollview) {
                        binding.wizardNext.requestFocus()
                    }
                }
            }
        }
    }

    fun calculateSpace() {
        // Kept in mProgressDialog so that stopProgress can dismiss it when the estimate comes
        // back.
        mProgressDialog = MyProgressDialog.show(
            this,
            null,
            getString(com.bravazo.photos2.R.string.migration_calculating),
            true,
            false
        )
        // This task is not stored in mMigratingTask, so pressing Back during the estimate skips
        // the cancel dialog.
        MigrationAsyncTask(this, true).execute()
    }

    fun stopProgress() {
        // Clearing this also means Back on the results page goes straight to the default
        // behaviour.
        mMigratingTask = null
        if (mProgressDialog != null) {
            mProgressDialog!!.dismiss()
        }
    }

    fun showResults(task: MigrationAsyncTask) {
        stopProgress()
        // The welcome view is hidden, not removed, and the results view is added to the same
        // frame.
        welcome_binding.root.visibility = View.GONE
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.gravity = Gravity.BOTTOM or Gravity.LEFT
        results_binding = MigrationResultsBinding.inflate(layoutInflater)
        binding.wizardFrame.addView(results_binding.root, params)
        binding.wizardSkip.visibility = View.VISIBLE
        binding.wizardBackground.setImageResource(com.bravazo.photos2.R.drawable.gates)
        if (SharedConstants.isTV(this)) {
            results_binding.messageScrollview.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (hasFocus) {
                    if (v == results_binding.messageScrollview) {
                        binding.wizardNext.requestFocus()
                    }
                }
            }
        }
        // Stored for later use: importSelectedAlbums recounts its mTotalImages, and updateProgress
        // divides by that total.
        mLastTask = task
        // Picks one of three messages. fitsEasily gives a text with no sizes. mFilteredSlideshow
        // gives the slideshow wording with the required and free sizes. Otherwise it gives the
        // plain wording with the same two sizes.
        if (task.doesFit()) {
            _current = RESULTS_CAN_IMPORT
            if (task.fitsEasily()) {
                results_binding.migrationMessage.text =
                    resources.getString(com.bravazo.photos2.R.string.migration_can_import_definite)
            } else if (task.mFilteredSlideshow) {
                results_binding.migrationMessage.text = resources.getString(
                    com.bravazo.photos2.R.string.migration_can_import_slideshow,
                    SystemUtils.convertBytesToReadableSizeNoDecimals(task.calculateRequiredStorage()),
                    SystemUtils.convertBytesToReadableSizeNoDecimals(task.storageFree())
                )
            } else {
                results_binding.migrationMessage.text = resources.getString(
                    com.bravazo.photos2.R.string.migration_can_import,
                    SystemUtils.convertBytesToReadableSizeNoDecimals(task.calculateRequiredStorage()),
                    SystemUtils.convertBytesToReadableSizeNoDecimals(task.storageFree())
                )
            }
            // The video note appears only when there are videos. Its second argument is the
            // remote-config number, turned into a string.
            if (task.numberOfVideos() > 0) {
                results_binding.migrationMessage2.text = resources.getString(
                    com.bravazo.photos2.R.string.migration_videos,
                    SystemUtils.convertBytesToReadableSizeNoDecimals(task.calculateRequiredVideoStorage()),
                    "" + RemoteConfig.number("estimated_video_size_for_length")
                )
            }
            results_binding.migrationMessage3.text =
                resources.getString(com.bravazo.photos2.R.string.migration_select_import)
            binding.wizardNext.text = resources.getString(com.bravazo.photos2.R.string.action_import)
        } else {
            // When the estimate does not fit, the video line is hidden, and Next leads to album or
            // photo selection instead of importing.
            _current = RESULTS_CANNOT_IMPORT
            results_binding.migrationMessage.text = resources.getString(
                com.bravazo.photos2.R.string.migration_cannot_import,
                SystemUtils.convertBytesToReadableSizeNoDecimals(task.calculateRequiredStorage()),
                SystemUtils.convertBytesToReadableSizeNoDecimals(task.storageFree())
            )
            results_binding.migrationMessage2.visibility = View.GONE
            if (task.mCanSelectAlbums) {
                results_binding.migrationMessage3.text =
                    resources.getString(com.bravazo.photos2.R.string.migration_select_how)
                results_binding.migrationMessage3.visibility = View.VISIBLE
                results_binding.selectImport.visibility = View.VISIBLE
                // performClick presets the choice that next() reads through
                // selectAlbums.isChecked. Albums are the default whenever album selection is
                // allowed.
                results_binding.selectAlbums.performClick()
            } else {
                results_binding.migrationMessage3.text =
                    resources.getString(com.bravazo.photos2.R.string.migration_select_photos)
                results_binding.migrationMessage3.visibility = View.VISIBLE
                results_binding.selectPhotos.performClick()
                // Without album selection, the chooser is hidden and photos are preselected.
                results_binding.selectImport.visibility = View.GONE
            }
        }
    }

    fun selectAlbums() {
        val myIntent = Intent()
        myIntent.setClass(this, MigrateAlbumsActivity::class.java)
        // Request code 880 is matched in onActivityResult to start the selected-album import.
        startActivityForResult(myIntent, 880)
    }

    // Hands photo selection back to the calling activity
    fun selectPhotos() {
        // The caller has to check for the result code 888.
        setResult(888)
        finish()
    }

    fun importAll() {
        results_binding.root.visibility = View.GONE
        binding.root.visibility = View.GONE
        // This replaces the whole content view, so from here the binding views are gone, and the
        // progress methods look up importing-layout views by id.
        setContentView(R.layout.importing)
        val task = MigrationAsyncTask(this, false)
        mMigratingTask = task
        task.execute()
    }

    fun importSelectedAlbums() {
        results_binding.root.visibility = View.GONE
        binding.root.visibility = View.GONE
        setContentView(R.layout.importing)
        // Recount the total from the selected albums only
        mLastTask!!.mTotalImages = 0
        // For example, selected albums with counts 10 and 5 give a total of 15. An album whose id
        // is missing from mAlbumImageCount adds nothing. This needs mLastTask set by showResults.
        for (album in MigrateAlbumsActivity.mSelectedToMigrate) {
            val count = mLastTask!!.mAlbumImageCount[album["id"]]
            if (count != null) {
                mLastTask!!.mTotalImages += count
            }
        }
        // The third argument, true, is passed only on the selected-album path.
        val task = MigrationAsyncTask(this, false, true)
        mMigratingTask = task
        task.execute()
    }

    fun updateProgress(progress: Long) {
        if (mHandler != null) {
            mHandler!!.post {
                // Read inside the posted block, so it sees the total as it stands when the block
                // runs.
                val count = mLastTask!!.mTotalImages
                val countText = findViewById<TextView>(R.id.importing_xofy)
                countText.text = getString(com.bravazo.photos2.R.string.import_importing_xofy, progress, count)
                val progressBar = findViewById<ProgressBar>(R.id.progress)
                if (count > 0) {
                    // For example, 30 of 120 gives 25. A count of 0 skips the update, because
                    // 30/0.0 is Infinity, which toInt turns into Int.MAX_VALUE.
                    progressBar.progress = (progress.toDouble() / count * 100.0).toInt()
                }
            }
        }
    }

    fun updateStorage(storageFree: Long) {
        if (mHandler != null) {
            mHandler!!.post {
                val storageLine = findViewById<TextView>(R.id.storageLine)
                // A negative value blanks the storage line instead of showing a size.
                if (storageFree >= 0) {
                    storageLine.text =
                        getString(
                            com.bravazo.photos2.R.string.import_storage_remaining,
                            SystemUtils.convertBytesToReadableSize(storageFree)
                        )
                } else {
                    storageLine.text = ""
                }
            }
        }
    }

    override fun onBackPressed() {
        // A confirmation appears only while an import task is held.
        if (mMigratingTask != null) {
            try {
                val dialog: MaterialDialog = MaterialDialog.Builder(this)
                    .title(com.bravazo.photos2.R.string.action_import)
                    .content(com.bravazo.photos2.R.string.cancel_import)
                    .positiveText(com.bravazo.photos2.R.string.answer_yes).onPositive(
                        object : MaterialDialog.SingleButtonCallback {
                            override fun onClick(dialog: MaterialDialog, which: DialogAction) {
                                // Cancels with interrupt set to true, then clears the field so
                                // that the next Back press does not ask again.
                                mMigratingTask?.cancel(true)
                                mMigratingTask = null
                                dialog.dismiss()
                                // Runs the default Back behaviour of the activity, skipping this
                                // override so the dialog is not shown again.
                                super@MigrationWizardActivity.onBackPressed()
                            }
                        })
                    .negativeText(com.bravazo.photos2.R.string.answer_no).positiveFocus(true).autoDismiss(true).build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
                // Returns so the default Back does not run before the user answers.
                return
            } catch (ex: Throwable) {
            }
        }
        // Reached when no import is running, or when building or showing the dialog threw.
        super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK from the album picker starts the import. Every other result goes to the
        // default handling.
        if (requestCode == 880 && resultCode == Activity.RESULT_OK) {
            importSelectedAlbums()
            return
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        const val START_REQUEST = 2231
        const val WELCOME = "page_welcome"
        const val RESULTS_CAN_IMPORT = "page_results_import"
        const val RESULTS_CANNOT_IMPORT = "page_results_cannot_import"

        @JvmStatic
        var mLastTask: MigrationAsyncTask? = null
    }
}
