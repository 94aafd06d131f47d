/*
 * Runs a multi-page onboarding wizard inside a single activity, each page being a layout inflated
 * into the shared wizardFrame. onCreate picks the first page from intent extras and remote flags,
 * and next() then advances by switching on _current: trial goes to limit, then photo, slideshow
 * and widgets, each gated by a RemoteConfig flag. Connect and reminder end the wizard directly.
 * Page text, backgrounds and the sign-in, folder and purchase actions are delegated to the static
 * sHandler, which must be set before launch; every show method, next, skip and onActivityResult
 * finishes the activity when it is null. The photo, slideshow and widget pages write the user's
 * choices straight into the default SharedPreferences.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesUtil
import com.bravazo.sharedlibrary.databinding.WizardBinding
import com.bravazo.sharedlibrary.databinding.WizardLimitBinding
import com.bravazo.sharedlibrary.databinding.WizardMessageBinding
import com.bravazo.sharedlibrary.databinding.WizardPhotoBinding
import com.bravazo.sharedlibrary.databinding.WizardSlideshowBinding
import com.bravazo.sharedlibrary.databinding.WizardWidgetsBinding

class WizardActivity : AppCompatActivity() {

	/**
	 * Sign-in route handed to Handler.connect; doConnect picks it from the checked radio button
	 * and whether the device is a TV.
	 */
	enum class METHOD { BROWSER, COMPUTER, GOOGLE }

	/**
	 * Hooks with do-nothing defaults that return empty strings or 0, so a subclass overrides only
	 * what its pages use. For limitIsLoaded, showLimitInternal reads 0 as still loading, a
	 * negative value as finish the wizard, and a positive value as show the choices.
	 */
	open class Handler {
		open fun connectDescription(): String { return "" }
		open fun trialDescription(): String { return "" }
		open fun reminderDescription(): String { return "" }
		open fun summaryDescription(): String { return "" }
		open fun connect(method: METHOD) {}
		open fun connectBackground(): Int { return 0 }
		open fun trialBackground(): Int { return 0 }
		open fun reminderBackground(): Int { return 0 }
		open fun limitBackground(): Int { return 0 }
		open fun limitChoices(view: View) {}
		open fun pickFolder(wizard: WizardActivity) {}
		open fun pickCompleted() {}
		open fun showTip(activity: WizardActivity): Boolean {return false}
		open fun onPurchase(wizard: WizardActivity) {}
		open fun limitIsLoaded(): Int { return 0 }
		open fun pickEverything() {}
		open fun pickAlbums() {}
		open fun pickPhotos() {}
		open fun pickPictures() {}
		open fun pickPhotostream() {}
		open fun pickRecent() {}
		open fun pickNext() {}
		open fun onBack() {}
		open fun showPage(page: String) {}
	}

	companion object {
		@JvmField
		var sHandler: Handler? = null
		const val START_REQUEST = 2221
		/**
		 * Each page key is used in three ways: as the name of the boolean intent extra that
		 * enables that page, as the value of _current, and as the argument to Handler.showPage.
		 */
		const val CONNECT = "page_connect"
		const val TRIAL = "page_trial"
		const val REMINDER = "page_reminder"
		const val LIMIT = "page_limit"
		const val PHOTO = "page_photo"
		const val SLIDESHOW = "page_slideshow"
		const val WIDGETS = "page_widgets"
		const val SUMMARY = "page_summary"
	}

	/**
	 * The root binding is set in onCreate. Each page binding is assigned only by its show method,
	 * so reading one before that page is shown throws UninitializedPropertyAccessException; the
	 * _current checks keep those reads on the right page.
	 */
	private lateinit var binding: WizardBinding
	private lateinit var message_binding: WizardMessageBinding
	private lateinit var limit_binding: WizardLimitBinding
	private lateinit var photo_binding: WizardPhotoBinding
	private lateinit var slideshow_binding: WizardSlideshowBinding
	private lateinit var widget_binding: WizardWidgetsBinding
	/**
	 * Stays empty until a show method sets it. An empty or unmatched value makes next() take its
	 * final branch, which clears the handler and finishes.
	 */
	var _current = ""

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
		window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

		binding = WizardBinding.inflate(layoutInflater)
		setContentView(binding.root)

		// The stored calibrate value becomes equal padding in pixels on all four sides of the
		// frame; for example, 24 insets each edge by 24px, and the default 0 adds no inset.
		val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
		val size = prefs.getInt("calibrate", 0)
		binding.wizardFrame.setPadding(size, size, size, size)

		// The first enabled page in this order becomes the start page. Widgets and summary are
		// never start pages. If nothing matches, no page is shown, _current stays empty, and Next
		// simply ends the wizard.
		if (hasConnect()) {
			showConnect()
		} else if (hasTrial()) {
			showTrial()
		} else if (hasReminder()) {
			showReminder()
		} else if (hasLimit()) {
			showLimit()
		} else if (hasPhotos()) {
			showPhoto()
		} else if (hasSlideshow()) {
			showSlideshow()
		}


		// Both buttons are wired after the first page exists, and both decide what to do by
		// reading _current at click time.
		binding.wizardSkip.setOnClickListener { skip() }
		binding.wizardNext.setOnClickListener { next() }
	}

	/**
	 * Advances from the page in _current. Before showing the next page it hides the current page's
	 * view; views are never removed, so they stack up hidden in wizardFrame. A finish that follows
	 * setResult(RESULT_OK) reports success, while the branches that call finish alone leave the
	 * result at the activity's default.
	 */
	fun next() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}

		if (_current == CONNECT) {
			Analytics.logEvent("onboard_connect_next")
			// On a TV with the Google option checked, Play Services is checked first. When an
			// update is required and a dialog is available, the dialog is shown and the wizard
			// stays on this page so Next can be pressed again. Otherwise it connects at once,
			// skipping the tip step.
			if (googleSSO() && message_binding.connectGoogle.isChecked) {
				if (SharedConstants.isTV(this)) {
					val gps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
					if (gps == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
						Analytics.logEvent("onboard_connect_update")
						val googleApiAvailability = GoogleApiAvailability.getInstance()
						val errdiag = googleApiAvailability.getErrorDialog(this, gps, 3034)
						if (errdiag != null) {
							errdiag.show()
							return
						}
					}
					doConnect()
					return
				}
			}
			// The wizard connects here only when showTip returns false; a true result leaves it on
			// the connect page.
			if (!sHandler!!.showTip(this)) {
				doConnect()
			}
		} else if (_current == TRIAL) {
			Analytics.logEvent("onboard_trial_next")
			message_binding.root.visibility = View.GONE
			// After the trial page, the limit page appears only when the show_limit flag is on;
			// otherwise the wizard ends with success.
			if (RemoteConfig.bool("show_limit")) {
				showLimit()
			} else {
				setResult(RESULT_OK)
				finish()
			}
		} else if (_current == REMINDER) {
			Analytics.logEvent("onboard_reminder_next")
			finish()
		} else if (_current == LIMIT) {
			Analytics.logEvent("onboard_limit_next")
			// The handler's pickNext runs before the limit view is hidden and before the wizard
			// decides where to go next.
			sHandler?.pickNext()
			limit_binding.root.visibility = View.GONE
			if (hasPhotos()) {
				showPhoto()
			} else {
				setResult(RESULT_OK)
				finish()
			}
		} else if (_current == PHOTO) {
			Analytics.logEvent("onboard_photo_next")
			photo_binding.root.visibility = View.GONE
			if (hasSlideshow()) {
				showSlideshow()
			} else {
				setResult(RESULT_OK)
				finish()
			}
		} else if (_current == SLIDESHOW) {
			Analytics.logEvent("onboard_slideshow_next")
			slideshow_binding.root.visibility = View.GONE
			if (hasWidgets()) {
				showWidgets()
			} else {
				setResult(RESULT_OK)
				finish()
			}
		} else if (_current == WIDGETS) {
			Analytics.logEvent("onboard_widgets_next")
			widget_binding.root.visibility = View.GONE
			// Widgets is the last page, so the handler is released before the successful finish.
			sHandler = null
			setResult(RESULT_OK)
			finish()
		} else {
			// Covers an empty _current and SUMMARY, which has no branch of its own.
			sHandler = null
			finish()
		}
	}

	/**
	 * Every condition must hold: the remote flag is on, the store constant is off, the device
	 * maker is not the one excluded by name, and the device is neither rooted nor an emulator.
	 * Beyond that, the first flavour check qualifies on any device, while the second qualifies
	 * only off TV.
	 */
	fun googleSSO(): Boolean {
		return (RemoteConfig.bool("google_sso") &&
			!SharedConstants.AMAZON_STORE &&
			"Huawei" != Build.MANUFACTURER &&
			!SharedConstants.ROOTED &&
			!SharedConstants.EMULATOR &&
			(SharedConstants.isPixfolio() ||
					(SharedConstants.isGFolio() &&
							!SharedConstants.isTV(this))))
	}

	/**
	 * True when any of the three remote flags is on together with its matching flavour check; the
	 * last two flags share the same flavour check, so either one enables the browser route.
	 */
	fun allowTVBrowser(): Boolean {
		return (
				(RemoteConfig.bool("microsoft_browser") && SharedConstants.isSkyfolio()) ||
						(RemoteConfig.bool("flickr_browser") && SharedConstants.isFlickFolio()) ||
						(RemoteConfig.bool("flickr_direct") && SharedConstants.isFlickFolio())
				)
	}

	/**
	 * On the reminder page, showReminder relabels Skip as the purchase button, so here it calls
	 * onPurchase with the exit animation suppressed. On every page the wizard then ends with
	 * RESULT_OK; the handler is left for onDestroy to clear.
	 */
	fun skip() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		if (_current == REMINDER) {
			overridePendingTransition(0, 0)
			sHandler?.onPurchase(this)
		}
		setResult(RESULT_OK)
		finish()
	}

	/**
	 * Checks are ordered: Google wins whenever it is allowed and checked. On TV, browser is used
	 * only when allowed and checked, and everything else connects by computer. Off TV, the
	 * computer radio decides between computer and browser. Every branch clears the handler before
	 * finishing, so the back and destroy hooks no longer reach it.
	 */
	fun doConnect() {
		if (googleSSO() && message_binding.connectGoogle.isChecked) {
			sHandler?.connect(METHOD.GOOGLE)
			sHandler = null
			finish()
			return
		}
		if (SharedConstants.isTV(this)) {
			if (allowTVBrowser() && message_binding.connectBrowser.isChecked) {
				sHandler?.connect(METHOD.BROWSER)
				sHandler = null
				finish()
				return
			} else {
				sHandler?.connect(METHOD.COMPUTER)
			}
		} else {
			if (message_binding.connectComputer.isChecked) {
				sHandler?.connect(METHOD.COMPUTER)
			} else {
				sHandler?.connect(METHOD.BROWSER)
			}
		}
		sHandler = null
		finish()
	}

	fun showConnect() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_connect_show")

		_current = CONNECT
		val description = sHandler!!.connectDescription()
		showMessage(description, sHandler!!.connectBackground())

		// The Play Services status is read once here. The Google option is offered only on SUCCESS
		// or SERVICE_VERSION_UPDATE_REQUIRED; the update case is handled when Next is pressed.
		val gps = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)
		Logger.log("googleSSO: ${googleSSO()} Google Play Services: $gps")

		if (googleSSO() &&
			(SharedConstants.isPixfolio() || SharedConstants.isGFolio()) &&
			(gps == ConnectionResult.SUCCESS || gps == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED)
		) {
			message_binding.connectMethod.visibility = View.VISIBLE
			if (SharedConstants.isTV(this)) {
				message_binding.connectBrowser.visibility = View.GONE
				message_binding.connectComputer.text = resources.getString(R.string.connect_other_account)
			}
			// performClick selects the default radio without user input; on TV, the computer radio
			// is relabelled for signing in with another account.
			message_binding.connectGoogle.performClick()
		} else if (SharedConstants.isTV(this)) {
			if (allowTVBrowser()) {
				message_binding.connectMethod.visibility = View.VISIBLE
				message_binding.connectBrowser.visibility = View.VISIBLE
				message_binding.connectComputer.visibility = View.VISIBLE
				message_binding.connectGoogle.visibility = View.GONE
				message_binding.connectBrowser.performClick()
			} else {
				message_binding.connectMethod.visibility = View.GONE
			}
		} else {
			message_binding.connectMethod.visibility = View.VISIBLE
			message_binding.connectGoogle.visibility = View.GONE
			message_binding.connectBrowser.performClick()
		}
		// This remote flag overrides the chooser set up above: it hides the chooser and preselects
		// browser for that flavour on API 25 (N_MR1) and above, and computer otherwise.
		if (RemoteConfig.bool("flickr_direct")) {
			if (SharedConstants.isFlickFolio() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
				message_binding.connectBrowser.performClick()
			} else {
				message_binding.connectComputer.performClick()
			}
			message_binding.connectMethod.visibility = View.GONE
		}
	}

	fun showTrial() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_trial_show")
		_current = TRIAL
		val description = sHandler!!.trialDescription()
		showMessage(description, sHandler!!.trialBackground())
	}

	/**
	 * The reminder page reuses the message layout but repurposes both buttons. The Skip changes
	 * must come after showMessage, because showMessage hides Skip.
	 */
	fun showReminder() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_reminder_show")
		_current = REMINDER
		val description = sHandler!!.reminderDescription()
		showMessage(description, sHandler!!.reminderBackground())
		binding.wizardNext.text = resources.getString(R.string.trial_reminder_continue)
		binding.wizardSkip.text = resources.getString(R.string.trial_reminder_purchase)
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardNext.requestFocus()
	}

	/**
	 * Inflates a fresh message view on every call, replacing message_binding and anchoring the
	 * view at the bottom-left of the frame. On TV, focus that lands on the scroll view is passed
	 * to Next so D-pad navigation does not stall inside the text.
	 */
	fun showMessage(subtitle: String, background: Int) {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		val params = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.gravity = Gravity.LEFT or Gravity.BOTTOM
		message_binding = WizardMessageBinding.inflate(layoutInflater)
		val frame = binding.wizardFrame
		frame.addView(message_binding.root, params)
		message_binding.messageSubtitle.text = subtitle
		binding.wizardSkip.visibility = View.GONE
		binding.wizardBackground.setImageResource(background)
		if (SharedConstants.isTV(this)) {
			message_binding.messageScrollview.setOnFocusChangeListener { view, isFocused ->
				if (isFocused) {
					if (view == message_binding.messageScrollview) {
						binding.wizardNext.requestFocus()
					}
				}
			}
		}
	}

	/**
	 * Flavour-specific strings overwrite the default title and subtitle. _current is set before
	 * showLimitInternal and showPage so that both see LIMIT.
	 */
	fun showLimit() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_limit_show")
		// make it visible
		val params = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.gravity = Gravity.LEFT or Gravity.BOTTOM
		limit_binding = WizardLimitBinding.inflate(layoutInflater)
		val frame = binding.wizardFrame
		frame.addView(limit_binding.root, params)
		limit_binding.messageTitle.text = resources.getString(R.string.welcome_starting_folder_title)
		limit_binding.messageSubtitle.text = resources.getString(R.string.welcome_starting_folder_desc)
		if (SharedConstants.isPixfolio()) {
			limit_binding.messageTitle.text = resources.getString(R.string.pixfolio_welcome_starting_folder_title)
			limit_binding.messageSubtitle.text = resources.getString(R.string.pixfolio_welcome_starting_folder_desc)
			limit_binding.limitEverything.text = resources.getString(R.string.pixfolio_welcome_starting_folder_everything)
			limit_binding.limitPick.text = resources.getString(R.string.pixfolio_welcome_starting_folder_pick)
		}
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardNext.requestFocus()
		binding.wizardBackground.setImageResource(sHandler!!.limitBackground())
		_current = LIMIT
		showLimitInternal()
		sHandler!!.showPage(_current)
	}

	/**
	 * While limitIsLoaded returns 0, a dialog that cannot be dismissed or cancelled is shown and
	 * the value is polled every 500 ms. Once it is nonzero, the dialog is dismissed and this
	 * method runs again to take the other branches.
	 */
	fun showLimitInternal() {
		if (sHandler!!.limitIsLoaded() == 0) {
			// wait for folder loader to finish before enabling the widgets
			val dialog =
				MaterialDialog.Builder(this).content(R.string.welcome_loading)
					.autoDismiss(false).cancelable(false).build()
			SharedConstants.roundCorners(dialog)

			dialog.show()
			// Written as android.os.Handler because the nested Handler class shadows that name
			// inside this activity.
			val handler = android.os.Handler()
			var action: (() -> Unit)? = null
			// The lambda reposts itself through the nullable var it is stored in; an exception
			// thrown inside a poll is caught, and no further poll is posted.
			action = {
				try {
					if (sHandler?.limitIsLoaded() == 0) {
						handler.postDelayed({ action?.invoke() }, 500)
					} else {
						dialog.dismiss()
						showLimitInternal()
					}
				} catch (e: Throwable) {
				}
			}

			handler.postDelayed({ action?.invoke() }, 500)
		} else if (sHandler!!.limitIsLoaded() < 0) {
			finish()
		} else {
			sHandler!!.limitChoices(limit_binding.root)
			limit_binding.limitMethod.visibility = View.VISIBLE
			// The default choice is clicked before any listener is attached, so showing the page
			// does not call pickEverything; only later changes reach the handler.
			limit_binding.limitEverything.performClick()
			limit_binding.limitEverything.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickEverything()
			}
			limit_binding.limitAlbums.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickAlbums()
			}
			limit_binding.limitPhotos.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickPhotos()
			}
			limit_binding.limitPictures.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickPictures()
			}
			limit_binding.limitPhotostream.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickPhotostream()
			}
			limit_binding.limitRecent.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickRecent()
			}
			limit_binding.limitPick.setOnCheckedChangeListener { _, isChecked ->
				if (isChecked) sHandler!!.pickFolder(this)
			}
			if (SharedConstants.isTV(this)) {
				limit_binding.messageLater.visibility = View.GONE
			}
			binding.wizardNext.requestFocus()
		}
	}


	/**
	 * Each pair of radios gets its listeners before performClick, so the defaults (crop "size",
	 * background "blur" for both keys) are written to preferences as soon as the page is shown,
	 * even if the user changes nothing.
	 */
	fun showPhoto() {
		Logger.log("Morgan - show photo page")
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_photo_show")
		val params = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.gravity = Gravity.LEFT or Gravity.BOTTOM
		photo_binding = WizardPhotoBinding.inflate(layoutInflater)
		val frame = binding.wizardFrame
		frame.addView(photo_binding.root, params)
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardBackground.setImageResource(R.drawable.gates)
		_current = PHOTO
		val context = this
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		photo_binding.cropSimilar.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putString("cropToFill", "size")
				editor.apply()
			}
		}
		photo_binding.cropNone.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putString("cropToFill", "never")
				editor.apply()
			}
		}
		photo_binding.cropSimilar.performClick()
		photo_binding.backgroundBlur.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putString("slideBackground", "blur")
				editor.putString("slideshowBackground", "blur")
				editor.apply()
			}
		}
		photo_binding.backgroundBlack.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putString("slideBackground", "black")
				editor.putString("slideshowBackground", "black")
				editor.apply()
			}
		}
		photo_binding.backgroundBlur.performClick()
		// Below API 25 the background choice is hidden, but the blur default written just above
		// remains stored.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
			photo_binding.backgroundTitle.visibility = View.GONE
			photo_binding.backgroundMethod.visibility = View.GONE
		}
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardNext.requestFocus()
		sHandler!!.showPage(_current)
		if (SharedConstants.isTV(this)) {
			photo_binding.messageScrollview.setOnFocusChangeListener { view, isFocused ->
				if (isFocused) {
					if (view == photo_binding.messageScrollview) {
						binding.wizardNext.requestFocus()
					}
				}
			}
		}
	}

	/**
	 * The two resource arrays are parallel: the stored value's position in the key array picks the
	 * label. For example, a value at index 2 returns label 2. A value missing from the key array
	 * gives index -1, and the lookup throws ArrayIndexOutOfBoundsException.
	 */
	fun getPreferenceLabel(context: Context, preferenceKey: String, keyArrayResId: Int, labelArrayResId: Int): String {
		val keyArray = context.resources.getStringArray(keyArrayResId)
		val labelArray = context.resources.getStringArray(labelArrayResId)
		return labelArray[keyArray.indexOf(preferenceKey)]
	}

	/**
	 * Preselects the item whose value matches the stored preference, using the first value when
	 * nothing is stored. Choosing an item saves the value at that index, runs the callback, and
	 * returns true to accept the selection.
	 */
	fun showListPreferenceDialog(
		context: Context,
		preferenceKey: String,
		title: String,
		entries: Array<CharSequence>,
		entryValues: Array<CharSequence>,
		callback: () -> Unit  // Callback for when the preference changes
	) {
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)
		val currentValue = preferences.getString(preferenceKey, entryValues[0].toString())
		val selectedIndex = entryValues.indexOf(currentValue.toString())

		MaterialDialog.Builder(context)
			.title(title)
			.items(entries.toList())   // Show labels
			.itemsCallbackSingleChoice(selectedIndex) { _, _, which, _ ->
				val editor = preferences.edit()
				editor.putString(preferenceKey, entryValues[which].toString())  // Save the actual value
				editor.apply()

				callback()  // Update button label dynamically
				true
			}
			.show()
	}

	/**
	 * The buttons show the label of the stored value through getPreferenceLabel, using the
	 * defaults "3" and "normalfade", so those defaults must appear in their value arrays. Here
	 * timeKeys and transitionKeys hold the stored values, and timeValues and transitionValues the
	 * labels.
	 */
	fun showSlideshow() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_slideshow_show")
		// make it visible
		val params = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.gravity = Gravity.LEFT or Gravity.BOTTOM
		slideshow_binding = WizardSlideshowBinding.inflate(layoutInflater)
		val frame = binding.wizardFrame
		frame.addView(slideshow_binding.root, params)
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardBackground.setImageResource(R.drawable.umbrellas)
		_current = SLIDESHOW
		val context = this
		val preferences = PreferenceManager.getDefaultSharedPreferences(context)

		// Setup Display Time Button
		val timeKeys = resources.getTextArray(R.array.slideshowTimeValues)
		val timeValues = resources.getTextArray(R.array.slideshowTimes)
		slideshow_binding.buttonDisplay.text = getPreferenceLabel(this, preferences.getString("slideshowInterval", "3")!!, R.array.slideshowTimeValues, R.array.slideshowTimes)
		slideshow_binding.buttonDisplay.setOnClickListener {
			val title = resources.getString(R.string.photo_display_time)
			showListPreferenceDialog(
				this,
				"slideshowInterval",
				title,
				timeValues,  // Display labels
				timeKeys    // Actual stored values
			) {
				// Update button label when value changes
				slideshow_binding.buttonDisplay.text = getPreferenceLabel(this, preferences.getString("slideshowInterval", "3")!!, R.array.slideshowTimeValues, R.array.slideshowTimes)
			}
		}

		val transitionKeys = resources.getTextArray(R.array.slideshowAnimationValues)
		val transitionValues = resources.getTextArray(R.array.slideshowAnimations)
		slideshow_binding.buttonTransition.text = getPreferenceLabel(this, preferences.getString("slideshowAnimation", "normalfade")!!, R.array.slideshowAnimationValues, R.array.slideshowAnimations)
		slideshow_binding.buttonTransition.setOnClickListener {
			val title = resources.getString(R.string.slideshow_transitions)

			showListPreferenceDialog(
				this,
				"slideshowAnimation",
				title,
				transitionValues,  // Display labels
				transitionKeys     // Actual stored values
			) {
				// Update button label when value changes
				slideshow_binding.buttonTransition.text = getPreferenceLabel(this, preferences.getString("slideshowAnimation", "normalfade")!!, R.array.slideshowAnimationValues, R.array.slideshowAnimations)
			}
		}

		// The listeners are attached before muteNo is clicked, so showing the page stores
		// slideshowMuteVideos as false.
		slideshow_binding.muteNo.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putBoolean("slideshowMuteVideos", false)
				editor.apply()
			}
		}

		slideshow_binding.muteYes.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				val editor = preferences.edit()
				editor.putBoolean("slideshowMuteVideos", true)
				editor.apply()
			}
		}
		slideshow_binding.muteNo.performClick()

		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardNext.requestFocus()
		sHandler!!.showPage(_current)
	}

	/**
	 * Each option first clears every widget key and then sets its own, which keeps the options
	 * exclusive. widgetNone is clicked after the listeners exist, so showing the page wipes any
	 * earlier widget keys.
	 */
	fun showWidgets() {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		Analytics.logEvent("onboard_widget_show")
		// make it visible
		val params = FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		)
		params.gravity = Gravity.LEFT or Gravity.BOTTOM
		widget_binding = WizardWidgetsBinding.inflate(layoutInflater)
		val frame = binding.wizardFrame
		frame.addView(widget_binding.root, params)
		// Skip is hidden here and made visible again below, so it ends up visible. Next is
		// relabelled as the finish button.
		binding.wizardSkip.visibility = View.GONE
		binding.wizardBackground.setImageResource(R.drawable.whaleshark)
		_current = WIDGETS

		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		widget_binding.widgetClock.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				clearWidgetSettings()

				val editor = preferences.edit()
				editor.putBoolean("slideshowClock", true)
				editor.apply()
			}
		}

		widget_binding.widgetClockWeather.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				clearWidgetSettings()

				val editor = preferences.edit()
				editor.putBoolean("slideshowClock", true)
				editor.putBoolean("weatherForecast", true)
				editor.apply()
			}
		}

		widget_binding.widgetClockInfo.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				clearWidgetSettings()

				val editor = preferences.edit()
				editor.putBoolean("slideshowInfoClock", true)
				editor.putBoolean("slideshowAlbumTitle", true)
				editor.putBoolean("slideshowDateTaken", true)
				editor.apply()
			}
		}

		widget_binding.widgetNone.setOnCheckedChangeListener { _, isChecked ->
			if (isChecked) {
				clearWidgetSettings()
			}
		}
		widget_binding.widgetNone.performClick()
		binding.wizardNext.text = resources.getString(R.string.wizard_finish)
		binding.wizardSkip.visibility = View.VISIBLE
		binding.wizardNext.requestFocus()
		sHandler!!.showPage(_current)
	}

	/**
	 * Removes the union of the keys that any widget option sets.
	 */
	fun clearWidgetSettings() {
		val preferences = PreferenceManager.getDefaultSharedPreferences(this)
		val editor = preferences.edit()
		editor.remove("slideshowClock")
		editor.remove("weatherForecast")
		editor.remove("slideshowInfoClock")
		editor.remove("slideshowAlbumTitle")
		editor.remove("slideshowDateTaken")
		editor.apply()
	}

	/**
	 * Only logs the event and sets _current. next() has no SUMMARY branch, so Next from here takes
	 * the fallback branch.
	 */
	fun showSummary() {
		Analytics.logEvent("onboard_summary_show")
		_current = SUMMARY
	}

	/**
	 * Page switches read from the launching intent default to false when the extra is absent.
	 */
	fun hasConnect(): Boolean {
		return intent.getBooleanExtra(CONNECT, false)
	}

	fun hasTrial(): Boolean {
		return intent.getBooleanExtra(TRIAL, false)
	}

	fun hasReminder(): Boolean {
		return intent.getBooleanExtra(REMINDER, false)
	}

	fun hasLimit(): Boolean {
		return intent.getBooleanExtra(LIMIT, false)
	}

	/**
	 * Unlike the intent-driven pages, the photo, slideshow and widget pages are switched by remote
	 * flags alone.
	 */
	fun hasPhotos(): Boolean {
		return RemoteConfig.bool("wizard_photos")
	}

	fun hasSlideshow(): Boolean {
		return RemoteConfig.bool("wizard_slideshow")
	}

	fun hasWidgets(): Boolean {
		return RemoteConfig.bool("wizard_widgets")
	}

	fun hasSummary(): Boolean {
		return intent.getBooleanExtra(SUMMARY, false)
	}

	/**
	 * The default back handling runs first, then the handler hook; the safe call tolerates a
	 * handler that has already been cleared.
	 */
	@Deprecated("Deprecated in Java")
	override fun onBackPressed() {
		Analytics.logEvent("onboard_on_back")
		super.onBackPressed()
		sHandler?.onBack()
	}

	/**
	 * Clears the static handler however the activity ends, so a destroyed wizard no longer holds
	 * it.
	 */
	override fun onDestroy() {
		sHandler = null
		super.onDestroy()
	}

	/**
	 * A successful request 33 with data shows the picked title on the pick radio, reports
	 * pickCompleted, and returns without calling super. Any other result for request 33 re-checks
	 * the everything option, and its listener from showLimitInternal then calls pickEverything.
	 * All other request codes go to super.
	 */
	@Deprecated("Deprecated in Java")
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (sHandler == null) {
			Logger.log("sHandler was null, so returning from wizard")
			finish()
			return
		}
		if (requestCode == 33 && resultCode == RESULT_OK && data != null) {
			val selected = data.getStringExtra("title")
			if (selected != null) {
				Logger.log("Picked folder $selected")
				limit_binding.limitPick.text = selected
			}
			sHandler!!.pickCompleted()
			binding.wizardNext.requestFocus()
			return
		} else if (requestCode == 33) {
			Analytics.logEvent("onboard_pick_folder_cancelled")
			limit_binding.limitEverything.performClick()
		}
		super.onActivityResult(requestCode, resultCode, data)
	}

}
