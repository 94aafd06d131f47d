/*
 * Builds a row of three source tabs (cloud service, network, local device) inside a host activity
 * and keeps the chosen tab in the default shared preferences under "local_tab". The constructor
 * inflates the tab views into one of two container frames, chosen by screen type. It saves the
 * default text colour and then restores the saved tab through activateTab, which goes through
 * selectTab. selectTab may open a permission prompt or a network setup flow instead of switching.
 * Otherwise it stores the tab, restyles every button and tells the Callback. The companion
 * functions build per-tab preference keys and file names from the same stored value, so sort
 * orders, view modes and starting locations stay separate for each source.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.text.Html
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.bravazo.sharedlibrary.databinding.LocalTabsBinding
import java.util.Locale

class LocalTabHelper(val activity: Activity, val callback: Callback) {
    /**
     * selectTab calls at most one of showLocal, showNetwork or showService after a completed
     * switch, remove calls showService, and refresh only forwards to refresh.
     */
    interface Callback {
        fun showLocal()
        fun showNetwork()
        fun showService()
        fun refresh()
    }

    private val binding: LocalTabsBinding
    /**
     * Unselected text colour, read from the inflated local button before any tab is highlighted.
     * Every selectTab call resets all three buttons to this colour.
     */
    private val color_2: Int

    init {
        // TV and large-tablet layouts put the tabs in the top container, all others in the side
        // container. remove() must pick the same container with the same test.
        val resource = if (isTopTabLayout(activity))
            R.id.shared_tv_tabs
        else
            R.id.shared_local_tabs
        val tabs: FrameLayout = activity.findViewById(resource)
        binding = LocalTabsBinding.inflate(activity.layoutInflater)
        // In the top layout the buttons sit in one horizontal bar, so labels are forced onto one
        // line and centred vertically.
        if (isTopTabLayout(activity)) {
            binding.localTabLayout.gravity = Gravity.CENTER_VERTICAL
            binding.buttonLocal.setSingleLine()
            binding.buttonService.setSingleLine()
            binding.buttonNetwork.setSingleLine()
        } else
            binding.localTabLayout.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        tabs.addView(binding.root)
        tabs.visibility = View.VISIBLE
        // This must run before activateTab, or it would capture the accent colour of an already
        // selected button.
        color_2 = binding.buttonLocal.currentTextColor
        // The network button's visibility is settled before the saved tab is applied. activateTab
        // can run callbacks while the constructor is still executing, so the caller's reference to
        // this helper is not yet assigned during those calls.
        enableNetworkTab()
        activateTab()
        binding.buttonLocal.setOnClickListener {
            Analytics.logEvent("tab_local")
            selectTab(TYPE_LOCAL)
        }
        binding.buttonNetwork.setOnClickListener {
            Analytics.logEvent("tab_network")
            selectTab(TYPE_NETWORK)
        }
        binding.buttonService.setOnClickListener {
            Analytics.logEvent("tab_service")
            selectTab(TYPE_SERVICE)
        }
    }

    /**
     * The network tab shows when the "show_network_tab" preference is set or an active connection
     * exists. Call this again after either changes.
     */
    fun enableNetworkTab() {
        if (showNetworkTab(activity)) {
            binding.networkDivider.visibility = View.VISIBLE
            binding.buttonNetwork.visibility = View.VISIBLE
        } else {
            binding.networkDivider.visibility = View.GONE
            binding.buttonNetwork.visibility = View.GONE
        }
    }

    /**
     * Clears and hides the container found by the same test as init, then shows service content.
     * The stored "local_tab" value is left as it was.
     */
    fun remove() {
        val resource = if (isTopTabLayout(activity))
            R.id.shared_tv_tabs
        else
            R.id.shared_local_tabs
        val tabs: FrameLayout = activity.findViewById(resource)
        tabs.removeAllViews()
        tabs.visibility = View.GONE
        callback.showService()
    }

    fun isLocalActive(): Boolean {
        // A missing "local_tab" key reads as TYPE_SERVICE, so on first run the service tab counts
        // as active.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("local_tab", TYPE_SERVICE) == TYPE_LOCAL
    }

    fun isNetworkActive(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("local_tab", TYPE_SERVICE) == TYPE_NETWORK
    }

    fun isServiceActive(): Boolean {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("local_tab", TYPE_SERVICE) == TYPE_SERVICE
    }

    fun activateTab() {
        // Re-applies the stored tab, including the permission and connection checks in selectTab.
        selectTab(PreferenceManager.getDefaultSharedPreferences(activity).getInt("local_tab", TYPE_SERVICE))
    }

    fun allCaps(): Boolean {
        // Uppercase labels apply when SharedConstants.isEnglish() is true or the default locale's
        // language is German, French or Spanish. Comparing with Locale(...).language keeps the
        // check in the same normalised form as Locale.getDefault().
        return (SharedConstants.isEnglish() || Locale("de").language == Locale.getDefault().language ||
                Locale("fr").language == Locale.getDefault().language ||
                Locale("es").language == Locale.getDefault().language)
    }

    fun selectTab(tab: Int) {
        if (tab == TYPE_LOCAL) {
            // Without local photo permission the tab does not switch. The preference, styling and
            // callbacks stay unchanged, and the user only gets a prompt whose Yes button requests
            // the permission.
            if (!LoadLocalPhotos.hasLocalPhotosPermission(activity)) {
                try {
                    val dialog = MaterialDialog.Builder(activity)
                            .title(R.string.local_photos)
                            .content(R.string.local_photos_prompt)
                            .positiveText(R.string.answer_yes)
                            .onPositive { dialog, which ->
                                LoadLocalPhotos.askLocalPhotosPermission(activity)
                            }
                            .negativeText(R.string.answer_no)
                            .positiveFocus(true)
                            .autoDismiss(true).build()
                    SharedConstants.roundCorners(dialog)
                    dialog.show()
                } catch (e: Throwable) {
                    LoadLocalPhotos.askLocalPhotosPermission(activity)
                }
                return
            }
        }
        if (tab == TYPE_NETWORK) {
            // With no active network connection, network setup starts with this helper passed in,
            // and the switch stops here.
            if (LoadSMBPhotos.activeConnection(activity) == null) {
                SMBConnection.addNetwork(activity, this, null)
                return
            }
        }

        // The tab is saved before the callbacks below, so companion helpers that read "local_tab"
        // already see the new tab inside showLocal, showNetwork or showService.
        var edit = PreferenceManager.getDefaultSharedPreferences(activity).edit()
        edit.putInt("local_tab", tab)
        edit.apply()

        // First every button is reset to plain text, 0.8 alpha, color_2 and the locale's caps
        // setting. Then only the chosen one is highlighted. The highlighted button keeps the 0.8
        // alpha.
        val serviceText = getServiceText()
        binding.buttonLocal.text = activity.resources.getString(R.string.tab_local)
        binding.buttonLocal.alpha = 0.8f
        binding.buttonLocal.setTextColor(color_2)
        binding.buttonLocal.isAllCaps = allCaps()

        binding.buttonNetwork.text = activity.resources.getString(R.string.tab_network)
        binding.buttonNetwork.alpha = 0.8f
        binding.buttonNetwork.setTextColor(color_2)
        binding.buttonNetwork.isAllCaps = allCaps()

        binding.buttonService.text = serviceText
        binding.buttonService.alpha = 0.8f
        binding.buttonService.isAllCaps = allCaps()
        binding.buttonService.setTextColor(color_2)
        // The side layout gets a 16 dp bottom margin under each button, scaled to the screen
        // density. The top layout keeps its XML margins.
        if (!isTopTabLayout(activity)) {
            (binding.buttonLocal.layoutParams as LinearLayout.LayoutParams).bottomMargin = SystemUtils.scaleToDPI(activity, 16)
            (binding.buttonNetwork.layoutParams as LinearLayout.LayoutParams).bottomMargin = SystemUtils.scaleToDPI(activity, 16)
            (binding.buttonService.layoutParams as LinearLayout.LayoutParams).bottomMargin = SystemUtils.scaleToDPI(activity, 16)
        }
        // The chosen button gets a bold, underlined label in the accent colour, and its name is
        // recorded as a Crashlytics custom key. Any other value, such as TYPE_IMPORTED, is still
        // saved but highlights nothing and calls no callback.
        if (tab == TYPE_LOCAL) {
            FirebaseCrashlytics.getInstance().setCustomKey("tab", "local")
            binding.buttonLocal.text = Html.fromHtml("<b><u>" + activity.resources.getString(R.string.tab_local) + "</u></b>")
            binding.buttonLocal.setTextColor(activity.resources.getColor(R.color.shared_accent))
            callback.showLocal()
        } else if (tab == TYPE_NETWORK) {
            FirebaseCrashlytics.getInstance().setCustomKey("tab", "network")
            binding.buttonNetwork.text = Html.fromHtml("<b><u>" + activity.resources.getString(R.string.tab_network) + "</u></b>")
            binding.buttonNetwork.setTextColor(activity.resources.getColor(R.color.shared_accent))
            callback.showNetwork()
        } else if (tab == TYPE_SERVICE) {
            FirebaseCrashlytics.getInstance().setCustomKey("tab", "service")
            binding.buttonService.text = Html.fromHtml("<b><u>" + serviceText + "</u></b>")
            binding.buttonService.setTextColor(activity.resources.getColor(R.color.shared_accent))
            callback.showService()
        }
    }

    fun refresh() {
        callback.refresh()
    }

    /**
     * The first matching app-variant check decides the label, and the OneDrive label is the
     * fallback when none match.
     */
    fun getServiceText(): String {
        if (SharedConstants.isDFolio()) {
            return activity.resources.getString(R.string.tab_dropbox)
        } else if (SharedConstants.isFlickFolio()) {
            return activity.resources.getString(R.string.tab_flickr)
        } else if (SharedConstants.isGFolio()) {
            return activity.resources.getString(R.string.tab_googledrive)
        } else if (SharedConstants.isPixfolio()) {
            return activity.resources.getString(R.string.tab_googlephotos)
        } else {
            return activity.resources.getString(R.string.tab_onedrive)
        }
    }

    companion object {
        /**
         * Tab ids run 0 to 3: service, network, local, imported. Only the first three have
         * buttons, and these numbers are what gets stored in "local_tab".
         */
        const val TYPE_SERVICE = 0
        const val TYPE_NETWORK = TYPE_SERVICE + 1
        const val TYPE_LOCAL = TYPE_NETWORK + 1
        const val TYPE_IMPORTED = TYPE_LOCAL + 1

        @JvmStatic
        fun isLocalPhotos(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE) == TYPE_LOCAL
        }

        @JvmStatic
        fun isNetworkPhotos(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE) == TYPE_NETWORK
        }

        @JvmStatic
        fun isServicePhotos(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE) == TYPE_SERVICE
        }

        @JvmStatic
        fun activeTab(context: Context): Int {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE)
        }

        @JvmStatic
        fun refreshVariable(context: Context, tab: Int): String {
            // Gives "albums" for the service tab and appends the id for the others, for example
            // tab 2 gives "albums2".
            if (tab == TYPE_SERVICE)
                return "albums"
            return "albums" + tab
        }

        @JvmStatic
        fun selectAlbumVariable(context: Context, tab: Int): String {
            // The service tab keeps the bare key. A network tab with a connection uses server and
            // share joined without a separator. Any other case, including a network tab with no
            // connection, uses the active local storage if there is one. For example, tab 2 with
            // storage "X" gives "ssAlbums_2_X", and with no storage gives "ssAlbums_2".
            if (tab == TYPE_SERVICE)
                return "ssAlbums"
            if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null)
                    return "ssAlbums_" + connection.server + connection.share
            }
            val tree = LoadLocalAlbums.activeStorage(context)
            if (tree != null)
                return "ssAlbums_" + tab + "_" + tree
            return "ssAlbums_" + tab
        }

        @JvmStatic
        fun selectedAlbumVariable(context: Context, tab: Int): String {
            // Same key scheme as selectAlbumVariable, with the "slideshowSelectedAlbums" prefix.
            if (tab == TYPE_SERVICE)
                return "slideshowSelectedAlbums"
            if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null)
                    return "slideshowSelectedAlbums_" + connection.server + connection.share
            }
            val tree = LoadLocalAlbums.activeStorage(context)
            if (tree != null)
                return "slideshowSelectedAlbums_" + tab + "_" + tree
            return "slideshowSelectedAlbums_" + tab
        }

        @JvmStatic
        fun albumFileVariable(context: Context, tab: Int): String {
            // Imported is checked first and has one fixed name. Service names depend on the app
            // variant. In the local-storage form the storage string passes through Uri.encode,
            // unlike the preference keys above, so "a b" becomes "ALBUMS_2_a%20b".
            if (tab == TYPE_IMPORTED) {
                return "IMPORTED"
            }
            if (tab == TYPE_SERVICE) {
                if (SharedConstants.isPixfolio())
                    return "GPALBUMS"
                return "ALBUMS"
            }
            if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null)
                    return "ALBUMS_" + connection.server + connection.share
            }
            val tree = LoadLocalAlbums.activeStorage(context)
            if (tree != null)
                return "ALBUMS_" + tab + "_" + Uri.encode(tree)
            return "ALBUMS_" + tab
        }

        @JvmStatic
        fun sortThumbnailsVariable(context: Context, tab: Int): String {
            // On the service tab the FlickFolio variant uses keys ending in "2". Any tab id other
            // than service, imported or network, local included, falls through to the local key.
            if (tab == TYPE_SERVICE) {
                if (SharedConstants.isFlickFolio())
                    return "sortThumbnails2"
                return "sortThumbnails"
            }
            if (tab == TYPE_IMPORTED)
                return "sortImportedThumbnails"
            if (tab == TYPE_NETWORK)
                return "sortNetworkThumbnails"
            return "sortLocalThumbnails"
        }

        @JvmStatic
        fun reverseSortThumbnailsVariable(context: Context, tab: Int): String {
            // Same mapping as sortThumbnailsVariable, with the "reverse" prefix.
            if (tab == TYPE_SERVICE) {
                if (SharedConstants.isFlickFolio())
                    return "reverseSortThumbnails2"
                return "reverseSortThumbnails"
            }
            if (tab == TYPE_IMPORTED)
                return "reverseSortImportedThumbnails"
            if (tab == TYPE_NETWORK)
                return "reverseSortNetworkThumbnails"
            return "reverseSortLocalThumbnails"
        }

        @JvmStatic
        fun sortAlbumsVariable(context: Context, tab: Int): String {
            // No imported branch here, so TYPE_IMPORTED shares the local album sort key.
            if (tab == TYPE_SERVICE) {
                if (SharedConstants.isFlickFolio())
                    return "sortAlbums2"
                return "sortAlbums"
            }
            if (tab == TYPE_NETWORK)
                return "sortNetworkAlbums"
            else
                return "sortLocalAlbums"
        }

        @JvmStatic
        fun reverseSortAlbumsVariable(context: Context, tab: Int): String {
            // Mirrors sortAlbumsVariable, so imported albums share the local reverse-sort key.
            if (tab == TYPE_SERVICE) {
                if (SharedConstants.isFlickFolio())
                    return "reverseSortAlbums2"
                return "reverseSortAlbums"
            }
            if (tab == TYPE_NETWORK)
                return "reverseSortNetworkAlbums"
            return "reverseSortLocalAlbums"
        }

        @JvmStatic
        fun isList(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val tab = prefs.getInt("local_tab", TYPE_SERVICE)
            if (tab == TYPE_LOCAL) {
                return prefs.getBoolean("localAlwaysList", false)
            }
            if (tab == TYPE_NETWORK) {
                return prefs.getBoolean("networkAlwaysList", true)
            } else {
                return prefs.getBoolean("alwaysList", false)
            }
        }

        @JvmStatic
        fun setList(context: Context, list: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = prefs.edit()
            val tab = prefs.getInt("local_tab", TYPE_SERVICE)
            if (tab == TYPE_LOCAL) {
                edit.putBoolean("localAlwaysList", list)
            } else if (tab == TYPE_NETWORK) {
                edit.putBoolean("networkAlwaysList", list)
            } else {
                edit.putBoolean("alwaysList", list)
            }
            edit.apply()
        }

        @JvmStatic
        fun isThumbnails(context: Context): Boolean {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val tab = prefs.getInt("local_tab", TYPE_SERVICE)
            if (tab == TYPE_LOCAL) {
                return prefs.getBoolean("localThumbnails", true)
            }
            if (tab == TYPE_NETWORK) {
                return prefs.getBoolean("networkThumbnails", false)
            } else {
                return prefs.getBoolean("albumThumbnails", true)
            }
        }

        @JvmStatic
        fun setThumbnails(context: Context, thumbnails: Boolean) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = prefs.edit()
            val tab = prefs.getInt("local_tab", TYPE_SERVICE)
            if (tab == TYPE_LOCAL) {
                edit.putBoolean("localThumbnails", thumbnails)
            } else if (tab == TYPE_NETWORK) {
                edit.putBoolean("networkThumbnails", thumbnails)
            } else {
                edit.putBoolean("albumThumbnails", thumbnails)
            }
            edit.apply()
        }

        @JvmStatic
        fun getLocalStartingLocation(context: Context, defaultLocation: String): String {
            return getLocalStartingLocation(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE), defaultLocation)
        }

        @JvmStatic
        fun getLocalStartingLocation(context: Context, tab: Int, defaultLocation: String): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (tab == TYPE_LOCAL) {
               val tree  = LoadLocalAlbums.activeStorage(context)
                if (tree != null)
                    return prefs.getString(tree + "_local_starting_location", Uri.encode(tree) + "__" + defaultLocation)!!
            } else if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null)
                    return prefs.getString(connection.toString() + "_starting_location", Uri.encode(connection.toString()) + "__" + defaultLocation)!!
            }
            return defaultLocation
        }

        @JvmStatic
        fun getLocalStartingLocationTitle(context: Context, defaultTitle: String): String {
            return getLocalStartingLocationTitle(context, PreferenceManager.getDefaultSharedPreferences(context).getInt("local_tab", TYPE_SERVICE), defaultTitle)
        }

        @JvmStatic
        fun getLocalStartingLocationTitle(context: Context, tab: Int, defaultTitle: String): String {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            if (tab == TYPE_LOCAL) {
                val title  = LoadLocalAlbums.activeStorage(context)
                if (title != null)
                    return prefs.getString(title + "_local_starting_location_title", defaultTitle)!!
            } else if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null)
                    return prefs.getString(connection.toString() + "_starting_location_title", defaultTitle)!!
            }
            return defaultTitle
        }

        @JvmStatic
        fun setLocalStartingLocation(context: Context, location: String, title: String, parentPath: String?) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val edit = prefs.edit()
            val tab = prefs.getInt("local_tab", TYPE_SERVICE)
            if (tab == TYPE_LOCAL) {
               val tree  = LoadLocalAlbums.activeStorage(context)
                if (tree != null) {
                    if (location.equals("root"))
                        edit.putString(tree + "_local_starting_location", Uri.encode(tree) + "__root")
                    else
                        edit.putString(tree + "_local_starting_location", location)
                    edit.putString(tree + "_local_starting_path", parentPath)

                    edit.putString(tree + "_local_starting_location_title", title)
                }
            } else if (tab == TYPE_NETWORK) {
                val connection = LoadSMBPhotos.activeConnection(context)
                if (connection != null) {
                    if (location.equals("root"))
                        edit.putString(connection.toString() + "_starting_location", Uri.encode(connection.toString()) +"__root")
                    else
                        edit.putString(connection.toString() + "_starting_location", location)
                    edit.putString(connection.toString() + "_starting_location_title", title)
                }
            }
            edit.apply()
        }

        @JvmStatic
        fun getParentPath(context: Context, id: String): String? {
            val tree = LoadLocalAlbums.activeStorage(context)
            if (tree != null) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                return prefs.getString( tree + "_local_starting_path", null)
            }
            return null
        }

        @JvmStatic
        fun isTopTabLayout(context: Context): Boolean {
            if (!SharedConstants.isTV(context)) {
                if (SharedConstants.isTablet(context)) {
                    val minDP = SystemUtils.minDpiDisplaySize(context)
                    Logger.log("min dpi display " + minDP)
                }
            }
            return SharedConstants.isTV(context) || SharedConstants.isTablet(context) && SystemUtils.minDpiDisplaySize(context) >= 720
        }

        @JvmStatic
        fun showNetworkTab(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_network_tab", false) || LoadSMBPhotos.activeConnection(context) != null
        }
    }
}
