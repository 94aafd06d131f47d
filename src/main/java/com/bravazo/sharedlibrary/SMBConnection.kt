/*
 * Models one SMB network share (server, share, user, password, domain) and converts it to and from
 * a tab-separated preference string, a HashMap and a JSONObject. The map and JSON forms also carry
 * PhotoUtils and LoadSMBPhotos keys, so a connection can sit in the same lists as photo entries.
 * Equality and hashing go by server and share only, and ordering compares the UNC-style text from
 * toString. addNetwork opens a form for adding or editing a connection, checks the input and hands
 * a candidate connection to TestSMBConnectionTask.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.text.Editable
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.sharedlibrary.tasks.TestSMBConnectionTask
import org.json.JSONException
import org.json.JSONObject

data class SMBConnection(val server: String,
                         val share: String,
                         val user: String,
                         val password: String,
                         val domain: String) : Comparable<SMBConnection> {

    /**
     * The PROP_ keys are shared by the map and JSON readers and writers, so renaming one changes
     * the stored format for both.
     */
    companion object {
        @JvmField val PROP_SERVER = "smb_server"
        @JvmField val PROP_SHARE = "smb_share"
        @JvmField val PROP_USER = "user"
        @JvmField val PROP_PASSWORD = "au"
        @JvmField val PROP_DOMAIN = "do"
        /**
         * Reads the string written by toPreference; returns null unless splitting on tabs gives
         * exactly five fields.
         */
        @JvmStatic fun fromPreference(preference: String): SMBConnection? {
            val arr = preference.split("\t")
            if (arr.size == 5)
                return SMBConnection(arr[0], arr[1], arr[2], arr[3], arr[4])
            else
                return null
        }

        /**
         * The server, share, user and password entries must be present Strings or the cast throws;
         * only a missing domain falls back to an empty string.
         */
        @JvmStatic fun fromMap(map: HashMap<String, Any>): SMBConnection {
            return SMBConnection(
                    map.get(PROP_SERVER) as String,
                    map.get(PROP_SHARE) as String,
                    map.get(PROP_USER) as String,
                    map.get(PROP_PASSWORD) as String,
                    map.get(PROP_DOMAIN) as String? ?: "")
        }

        /**
         * Mirrors fromMap for JSON input, using the same keys that toJSON writes.
         */
        @Throws(JSONException::class)
        @JvmStatic fun fromJSON(map: JSONObject): SMBConnection {
            return SMBConnection(
                    map.get(PROP_SERVER) as String,
                    map.get(PROP_SHARE) as String,
                    map.get(PROP_USER) as String,
                    map.get(PROP_PASSWORD) as String,
                    map.get(PROP_DOMAIN) as String? ?: "")
        }

        /**
         * Fills a caller-supplied map, so keys already in it are overwritten and other entries are
         * kept.
         */
        @JvmStatic fun toMap(connection: SMBConnection, map: HashMap<String, Any>) {
            // The id joins server, share and user, e.g. server "nas", share "photos", user "bob"
            // gives "anas.photos.bob".
            map[PhotoUtils.PROP_ID] = "a${connection.server}.${connection.share}.${connection.user}"
            map[PROP_SERVER] = connection.server
            map[PROP_SHARE] = connection.share
            map[PhotoUtils.PROP_NAME] = connection.toString()
            map[PhotoUtils.PROP_TITLE] = connection.toString()
            map[PROP_USER] = connection.user
            map[PROP_PASSWORD] = connection.password
            map[PROP_DOMAIN] = connection.domain
            map[PhotoUtils.PROP_LOCAL_TYPE] = PhotoUtils.TYPE_NETWORK
            map[LoadSMBPhotos.PROP_SMBTYPE] = LoadSMBPhotos.TYPE_CONNECTION
        }

        /**
         * Writes the same keys and values as the HashMap version; keep the two in step.
         */
        @Throws(JSONException::class)
        @JvmStatic fun toJSON(connection: SMBConnection, map: JSONObject) {
            map.put(PhotoUtils.PROP_ID, "a${connection.server}.${connection.share}.${connection.user}")
            map.put(PROP_SERVER, connection.server)
            map.put(PROP_SHARE, connection.share)
            map.put(PhotoUtils.PROP_NAME, connection.toString())
            map.put(PhotoUtils.PROP_TITLE, connection.toString())
            map.put(PROP_USER, connection.user)
            map.put(PROP_PASSWORD, connection.password)
            map.put(PROP_DOMAIN, connection.domain)
            map.put(PhotoUtils.PROP_LOCAL_TYPE, PhotoUtils.TYPE_NETWORK)
            map.put(LoadSMBPhotos.PROP_SMBTYPE, LoadSMBPhotos.TYPE_CONNECTION)
        }

        /**
         * Shows the add or edit form; edit is null for a new connection and holds the saved
         * connection when editing one.
         */
        @JvmStatic fun addNetwork(activity: Activity, localTabHelper: LocalTabHelper, edit: SMBConnection?) {
            // Declared before building so the listeners can reach the dialog once it exists
            var dialog: MaterialDialog? = null
            dialog = MaterialDialog.Builder(activity)
                    .customView(R.layout.add_network, true)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .showListener { _ ->
                        val specifyDomain: CheckBox = dialog!!.findViewById(R.id.specify_domain) as CheckBox
                        // Ticking the box shows the domain field and hides the box itself, so the
                        // choice cannot be reversed from the form.
                        specifyDomain.setOnCheckedChangeListener { buttonView, isChecked ->
                            if (isChecked) {
                                dialog?.findViewById(R.id.network_domain_layout)?.visibility = View.VISIBLE
                                dialog?.findViewById(R.id.specify_domain)?.visibility = View.GONE
                            } else {
                                dialog?.findViewById(R.id.network_domain_layout)?.visibility = View.GONE
                            }
                        }
                        // Prefills the form when editing; the domain field is opened only if the
                        // saved domain is non-blank.
                        if (edit !== null) {
                            (dialog?.findViewById(R.id.network_hostname) as EditText?)?.setText(Editable.Factory.getInstance().newEditable(edit.server))
                            (dialog?.findViewById(R.id.network_share) as EditText?)?.setText(Editable.Factory.getInstance().newEditable((edit.share)))
                            (dialog?.findViewById(R.id.network_user) as EditText?)?.setText(Editable.Factory.getInstance().newEditable(edit.user))
                            (dialog?.findViewById(R.id.network_password) as EditText?)?.setText(Editable.Factory.getInstance().newEditable(edit.password))
                            if (!edit.domain.isBlank()) {
                                (dialog!!.findViewById(R.id.specify_domain) as CheckBox).visibility = View.GONE
                                dialog?.findViewById(R.id.network_domain_layout)?.visibility = View.VISIBLE
                                (dialog?.findViewById(R.id.network_domain) as EditText?)?.setText(Editable.Factory.getInstance().newEditable(edit.domain))
                            }
                        }
                        dialog?.findViewById(R.id.network_hostname)?.requestFocus()
                    }
                    .onPositive { dialog, _ ->
                        val servername: EditText = dialog.findViewById(R.id.network_hostname) as EditText
                        val share: EditText = dialog.findViewById(R.id.network_share) as EditText
                        val user: EditText = dialog.findViewById(R.id.network_user) as EditText
                        val password: EditText = dialog.findViewById(R.id.network_password) as EditText
                        val domain: EditText = dialog.findViewById(R.id.network_domain) as EditText
                        // Backslashes and spaces are stripped from the host name, so "\\nas 1"
                        // becomes "nas1".
                        val s = servername.text.toString().replace("\\", "").replace(" ", "").trim();
                        val sh = LoadSMBPhotos.findSMBConnection(activity, s, share.text.toString().trim())
                        // Editing an entry may keep its own server and share, but not take those
                        // of another saved connection.
                        if (sh !== null && (edit == null || edit.server != s || edit.share != share.text.toString().trim())) {
                            SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.connection_exists, "$sh"))
                        } else if (s.isBlank() || share.text.isBlank()) {
                            SharedConstants.okDialog(dialog.context, activity.resources.getString(R.string.error_title), activity.resources.getString(R.string.error_no_hostname))
                        } else {
                            // The progress dialog cannot be cancelled or dismissed by touch while
                            // the connection test runs.
                            val dialogTest: MaterialDialog = MaterialDialog.Builder(dialog.context)
                                    .content(R.string.testing_connection)
                                    .cancelable(false)
                                    .canceledOnTouchOutside(false)
                                    .autoDismiss(false)
                                    .build()
                            SharedConstants.roundCorners(dialogTest)
                            dialogTest.show()
                            Analytics.logEvent("test_network")
                            // Every field except the password is trimmed, so leading or trailing
                            // spaces in a password are kept.
                            val connection = SMBConnection(s, share.text.toString().trim(), user.text.toString().trim(), password.text.toString(), domain.text.toString().trim())
                            // The form, the progress dialog and the original entry go to the task;
                            // because the form uses autoDismiss(false), it stays open after OK.
                            TestSMBConnectionTask(dialog, localTabHelper, connection, dialogTest, edit).execute()
                        }
                    }
                    .onNegative { dialog, _ ->
                        dialog.dismiss()
                    }
                    .cancelListener { _ ->
                        dialog?.dismiss()
                    }
                    .negativeText(R.string.cancel)
                    .autoDismiss(false)
                    .cancelable(true)
                    .build()
            SharedConstants.roundCorners(dialog)
            dialog.show()
        }
    }

    /**
     * Orders by the UNC-style string, so connections sort by server, then share.
     */
    override operator fun compareTo(other: SMBConnection): Int {
        return this.toString().compareTo(other.toString())
    }

    /**
     * Only server and share decide equality; two connections that differ in user, password or
     * domain are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }

        other as SMBConnection

        if (server != other.server) {
            return false
        }
        if (share != other.share) {
            return false
        }

        return true
    }

    /**
     * Hashes server and share together to match equals; concatenation means "ab"+"c" and "a"+"bc"
     * share a hash, which is allowed.
     */
    override fun hashCode(): Int {
        return (server + share).hashCode()
    }

    /**
     * Builds a Windows UNC path, e.g. server "nas", share "photos" gives \\nas\photos.
     */
    override fun toString(): String {
        return "\\\\${server}\\${share}"
    }

    /**
     * Five tab-separated fields in the order fromPreference expects.
     */
    fun toPreference(): String {
        return "${server}\t${share}\t${user}\t${password}\t${domain}"
    }

    /**
     * Returns a new map filled by the companion toMap.
     */
    fun toMap(): HashMap<String, Any> {
        val map: HashMap<String, Any> = HashMap()
        toMap(this, map)
        return map
    }
}
