/*
 * Scans the MediaStore for image and video files and groups them into albums, either as a flat
 * list keyed by bucket id or as a directory tree browsed from one storage volume. A single query
 * pass goes through addAlbums, which both merges rows into albums and fills a map from each
 * directory path to its child nodes. buildTree keeps that map and derives the storage volume list
 * from it, so it must run before the active volume is checked or labelled. The chosen volume and
 * the per-volume tree settings persist in default shared preferences. Results are JSON arrays of
 * LocalAlbum objects, and tree nodes carry ids that getTreeAlbums resolves back to a directory.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

/**
 * All members live in the companion object, so the tree and the volume list are shared by every
 * caller in the process.
 */
class LoadLocalAlbums {

    companion object {

        /**
         * Chooses between the full file path column and the relative path column; query and
         * addAlbums both read it, so they always request and parse the same column.
         */
        @JvmField
        val USE_DATA_COLUMN = true
        /**
         * Maps a directory path such as "/storage/emulated/0" to its children keyed by folder
         * name; each child is either a node with a "tree." bucket or the album whose media sit
         * directly in that folder. loadAlbums rebuilds it on every call, and getTreeAlbums builds
         * it when it is still null.
         */
        var sStorageTree: HashMap<String, HashMap<String, LocalAlbum>>? = null
        /**
         * Volume roots derived from the tree; buildTree replaces the list on each call, and until
         * then the selection and labelling methods see it empty.
         */
        @JvmField
        var sStorageVolumes = ArrayList<String>()
        /**
         * Bucket id, media type, bucket name and modification time; query appends one path column
         * to these.
         */
        private val PROJECTION_BUCKET: Array<String> = arrayOf(
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_MODIFIED
        )

        /**
         * Returns the persisted volume path, or null when none is stored.
         */
        @JvmStatic
        fun activeStorage(context: Context): String? {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            return sharedPref.getString("active_storage", null)
        }

        /**
         * Storing null removes the key, so the next activeStorage call returns null.
         */
        @JvmStatic
        fun setActiveStorage(context: Context, storage: String?) {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            with (sharedPref.edit())
            {
                putString("active_storage", storage)
                apply()
            }
        }

        /**
         * Returns either the children of the active volume's directory, when that volume is
         * browsed as a tree, or one JSON album per bucket found on it.
         */
        @JvmStatic
        fun loadAlbums(context: Context): JSONArray {
            val aAlbums = JSONArray()
            // Must come first, because building the tree refreshes sStorageVolumes, which
            // checkActiveStorage reads.
            sStorageTree = buildTree(context)
            var active = activeStorage(context)
            active = checkActiveStorage(context, active)
            var tree = false
            if (active != null) {
                tree = useTree(context, active)
            }
            Logger.log("Casey - load albums $tree for $active")
            if (tree) {
                val parent = getTreeParent(active!!)
                return getTreeAlbums(context, parent)
            }
            val addedAlbums = HashMap<String, LocalAlbum>()
            val rootTree = HashMap<String, HashMap<String, LocalAlbum>>()
            val uri = MediaStore.Files.getContentUri("external")
            // A second query, this time keeping only rows whose path starts with the active
            // volume; with active null every row is kept.
            addAlbums(query(context, uri), addedAlbums, rootTree, active)
            // Only bucket albums are returned, each dated by the newest file in it; intermediate
            // tree nodes never enter addedAlbums.
            for ((key, value) in addedAlbums) {
                val album = value
                val jAlbum = JSONObject()
                LocalAlbum.toJSON(album, jAlbum)
                aAlbums.put(jAlbum)
            }
            Logger.log("Loaded ${aAlbums.length()} local root albums")
            return aAlbums
        }

        /**
         * Example: "/storage/1234-ABCD" becomes "tree.%2Fstorage%2F1234-ABCD", the same form
         * addAlbums gives tree nodes, so getTreeAlbums can decode it back to the path.
         */
        @JvmStatic
        fun getTreeParent(volume: String): String {
            return "tree.${Uri.encode(volume)}"
        }

        /**
         * Turns the stored volume into one present in sStorageVolumes, picking a default when
         * needed, and persists the outcome.
         */
        @JvmStatic
        fun checkActiveStorage(context: Context, active: String?): String? {
            var active = active
            var removed = false
            // A stored path that is no longer a volume falls back to the first volume that
            // prefixes it, so a stored "/storage/emulated/0/DCIM" becomes "/storage/emulated/0";
            // with no such volume it is cleared.
            if (active != null && !sStorageVolumes.contains(active)) {
                Logger.log("Casey - active storage not found $active")
                for (s in sStorageVolumes) {
                    if (active!!.startsWith(s)) {
                        Logger.log("Casey - switching to $s")
                        active = s
                        removed = true
                        break
                    }
                }
                if (!removed) {
                    active = null
                }
            }
            if (active == null) {
                val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                // Each volume is tested in list order against the rules below, and the first
                // volume matching any rule wins; with an empty list active stays null.
                for (s in sStorageVolumes) {
                    if (sStorageVolumes.size == 1) {
                        Logger.log("Casey - selecting only storage volume: $s")
                        active = s
                        break
                    } else if (!SharedConstants.isTV(context) && dcim.startsWith(s)) {
                        active = s
                        Logger.log("Casey - selecting dcim storage volume: $s")
                        break
                    } else if (s.startsWith("/storage/emulated/0")) {
                        active = s
                        Logger.log("Casey - selecting: $s")
                        break
                    } else if (sStorageVolumes.last() == s) {
                        active = s
                        Logger.log("Casey - selecting last storage volume: $s")
                        break
                    }
                }
            }
            // The result is persisted even when null, which clears the stored key.
            setActiveStorage(context, active)
            return active
        }

        /**
         * An explicit per-volume override wins when set; otherwise emulated storage and the volume
         * holding the public DCIM folder get flat albums, and any other volume is browsed as a
         * tree. Both keys use the encoded volume path.
         */
        @JvmStatic
        fun useTree(context: Context, storage: String): Boolean {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            var tree = false
            val overridePref = sharedPref.getBoolean("use_tree_override${Uri.encode(storage)}", false)
            if (overridePref) {
                tree = sharedPref.getBoolean("use_tree_${Uri.encode(storage)}", false)
            } else {
                val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).absolutePath
                if (storage.startsWith("/storage/emulated") || dcim.startsWith(storage)) {
                    tree = false
                } else {
                    tree = true
                }
            }
            return tree
        }

        /**
         * Starts from the children of parent, which buildTree sets to the root "/", and follows
         * only directory nodes, skipping albums whose media sit directly there; each is expanded
         * to a full path and handed to buildStoragePaths.
         */
        @JvmStatic
        fun loadStorageVolumes(parent: String, tree: HashMap<String, HashMap<String, LocalAlbum>>): ArrayList<String> {
            val storageVolumes = ArrayList<String>()
            val children = tree[parent]

            if (children != null) {
                for ((key, value) in children) {
                    val s = key
                    val a = value
                    if (a.bucket.startsWith("tree.")) {
                        val storagePath: String
                        val pathToCheck = a.parentPath
                        // Root children have parentPath "/", so they become "/storage" rather than
                        // "//storage".
                        storagePath = if (pathToCheck != null && pathToCheck != "/") {
                            "${pathToCheck}${File.separator}$s"
                        } else {
                            "${File.separator}$s"
                        }
                        val storagePaths = ArrayList<String>()
                        buildStoragePaths(storagePath, storagePaths, tree)
                        for (s in storagePaths) {
                            storageVolumes.add(s)
                        }
                    }
                }
            }
            return storageVolumes
        }

        /**
         * Internal volumes get a localized label, numbered for emulated users 1 to 9; external
         * volumes get the generic label unless it would be ambiguous, and anything else is shown
         * as its path.
         */
        @JvmStatic
        fun labelForStorageVolume(context: Context, volume: String) : String {
            return if (volume.startsWith("/storage/emulated/0") || volume.startsWith("/data") || volume.startsWith("/mnt/sdcard")) {
                context.resources.getString(R.string.internal_storage)
            } else if (volume.startsWith("/storage/emulated/1")) {
                context.resources.getString(R.string.internal_storage_number, 1)
            } else if (volume.startsWith("/storage/emulated/2")) {
                context.resources.getString(R.string.internal_storage_number, 2)
            } else if (volume.startsWith("/storage/emulated/3")) {
                context.resources.getString(R.string.internal_storage_number, 3)
            } else if (volume.startsWith("/storage/emulated/4")) {
                context.resources.getString(R.string.internal_storage_number, 4)
            } else if (volume.startsWith("/storage/emulated/5")) {
                context.resources.getString(R.string.internal_storage_number, 5)
            } else if (volume.startsWith("/storage/emulated/6")) {
                context.resources.getString(R.string.internal_storage_number, 6)
            } else if (volume.startsWith("/storage/emulated/7")) {
                context.resources.getString(R.string.internal_storage_number, 7)
            } else if (volume.startsWith("/storage/emulated/8")) {
                context.resources.getString(R.string.internal_storage_number, 8)
            } else if (volume.startsWith("/storage/emulated/9")) {
                context.resources.getString(R.string.internal_storage_number, 9)
            } else if (externalCheck(volume)) {
                // A lone external volume gets the generic label; when another volume also looks
                // external, the raw path is returned so the two can be told apart.
                if (sStorageVolumes.size == 1) {
                    context.resources.getString(R.string.external_storage)
                } else {
                    var external = false
                    for (s in sStorageVolumes) {
                        if (s != volume) {
                            if (externalCheck(s)) {
                                external = true
                                break
                            }
                        }
                    }
                    if (external) {
                        volume
                    } else {
                        context.resources.getString(R.string.external_storage)
                    }
                }
            } else {
                volume
            }
        }

        /**
         * && binds tighter than ||, so the first test means under /storage/ and not emulated:
         * "/storage/1234-ABCD" passes, "/storage/emulated/0" does not. Any path containing "ext"
         * or "remov" also passes.
         */
        @JvmStatic
        fun externalCheck(volume: String): Boolean {
            return volume.startsWith("/storage/") && !volume.contains("emulated") ||
                    volume.startsWith("/mnt/extSdcard") ||
                    volume.startsWith("/mnt/sdcard1") ||
                    volume.contains("ext") ||
                    volume.contains("remov")
        }

        /**
         * True when any known volume lies under /storage/emulated/.
         */
        @JvmStatic
        fun hasInternal(): Boolean {
            for (s in sStorageVolumes) {
                if (s.startsWith("/storage/emulated/")) {
                    return true
                }
            }
            return false
        }

        /**
         * Walks down from parent and adds to paths the directories taken as volume roots. Example:
         * with files under /storage/emulated/0/DCIM and /storage/emulated/0/Pictures, "/storage"
         * descends to "/storage/emulated", then to "/storage/emulated/0", whose two children make
         * it the recorded volume.
         */
        @JvmStatic
        fun buildStoragePaths(parent: String, paths: ArrayList<String>, tree: HashMap<String, HashMap<String, LocalAlbum>>) {
            val children = tree[parent]
            if (children != null) {
                for ((key, value) in children) {
                    val child = "${value.parentPath!!}${File.separator}$key"
                    // Descends through a folder with a single child and through the /storage, /mnt
                    // and /storage/emulated containers, which are searched for volumes rather than
                    // recorded themselves.
                    if (children.size == 1 || parent == "/storage" || parent == "/mnt" || parent == "/storage/emulated") {
                        val grandChild = tree[child]
                        if (grandChild != null) {
                            buildStoragePaths(child, paths, tree)
                        } else if (children.size == 1 && !paths.contains(parent)) {
                            paths.add(parent)
                        }
                    } else {
                        // The first branching directory outside the containers is taken as a
                        // volume root; break stops it being visited once per child.
                        if (!paths.contains(parent)) {
                            paths.add(parent)
                        }
                        break
                    }
                }
            } else {
                // A path with no entry in the tree is kept as given.
                paths.add(parent)
            }
        }

        /**
         * Queries every image and video row with no volume filter, so the tree spans all storage;
         * root "/" is the starting parent for volume discovery.
         */
        @JvmStatic
        fun buildTree(context: Context): HashMap<String, HashMap<String, LocalAlbum>> {
            val tree = HashMap<String, HashMap<String, LocalAlbum>>()
            val addedAlbums = HashMap<String, LocalAlbum>()
            val uri = MediaStore.Files.getContentUri("external")
            addAlbums(query(context, uri), addedAlbums, tree, null)
            val parent = File.separator
            var storageVolumes = loadStorageVolumes(parent, tree)
            sStorageVolumes = storageVolumes
            if (sStorageVolumes.isEmpty()) {
                Logger.log("Casey - no storage volumes found")
            }
            for (s in sStorageVolumes) {
                Logger.log("Casey - storage volume: $s")
            }
            return tree
        }

        /**
         * Logs each key of the map on its own line after the given indent.
         */
        @JvmStatic
        fun printTree(map: Map<*, *>, indent: String = "") {
            for ((key, value) in map) {
                Logger.log("Casey - $indent$key")
                if (value is Map<*, *>) {
                }
            }
        }

        /**
         * Logs the subtree under parent depth first, indenting by the number of path segments;
         * "/storage" splits into two parts, giving two spaces.
         */
        @JvmStatic
        fun logTree(parent: String, tree: HashMap<String, HashMap<String, LocalAlbum>>) {

            val count = parent.split(File.separator).size
            var s = "Casey -"
            for (i in 0 until count) {
                s += " "
            }
            val children = tree[parent]
            if (children != null) {
                for ((key, value) in children) {
                    val a = value
                    val parentCheck = a.parentPath
                    // The child path is rebuilt as in loadStorageVolumes, so root children become
                    // "/name" before recursing.
                    if (parentCheck != null && parentCheck != "/") {
                        Logger.log(s + parentCheck + File.separator + key)
                        logTree("$parentCheck${File.separator}$key", tree)
                    } else {
                        Logger.log("$s${File.separator}$key")
                        logTree("${File.separator}$key", tree)
                    }
                }
            }
        }

        /**
         * Example: "tree.%2Fstorage%2Femulated%2F0" decodes to "/storage/emulated/0", and that
         * directory's children are returned as JSON, both sub-folder nodes and albums.
         */
        @JvmStatic
        fun getTreeAlbums(context: Context, parent: String): JSONArray {
            val aAlbums = JSONArray()
            val sParent = parent.split(".", limit = 2)
            // Only ids that contain a "." are looked up, using everything after the first ".".
            // Anything else returns an empty array.
            if (sParent.size == 2) {
                // Lets a tree id be resolved even if loadAlbums has not yet run in this process.
                if (sStorageTree == null) {
                    sStorageTree = buildTree(context)
                }
                val path = Uri.decode(sParent[1])
                val children = sStorageTree!![path]
                if (children != null) {
                    for ((key, value) in children) {
                        val a = value
                        val jAlbum = JSONObject()
                        LocalAlbum.toJSON(a, jAlbum)
                        aAlbums.put(jAlbum)
                    }
                }
            }
            return aAlbums
        }

        /**
         * Selects only rows whose media type is image or video; the cursor may be null, and
         * addAlbums closes it.
         */
        @JvmStatic
        private fun query(context: Context, uri: Uri): Cursor? {
            var columnProjection : Array<String>
            if (USE_DATA_COLUMN) {
                @Suppress("DEPRECATION")
                columnProjection = PROJECTION_BUCKET.clone().plus(MediaStore.Images.ImageColumns.DATA)
            } else {
                columnProjection = PROJECTION_BUCKET.clone().plus(MediaStore.Images.ImageColumns.RELATIVE_PATH)
            }
            return context.contentResolver.query(
                uri,
                columnProjection,
                MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " OR " +
                        MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, null, null
            )
        }

        /**
         * Merges rows into one album per bucket id and, for each row with a path, adds every
         * folder on that path to tree under its parent directory. The cursor is closed whether or
         * not reading succeeds.
         */
        @JvmStatic
        private fun addAlbums(cursor: Cursor?, addedAlbums: HashMap<String, LocalAlbum>, tree: HashMap<String, HashMap<String, LocalAlbum>>, active: String?) {
            try {
                if (cursor != null && cursor.count > 0 && cursor.moveToFirst()) {
                    val dateIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_MODIFIED)
                    val nameIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME)
                    val bucketIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID)
                    val dataIndex: Int
                    if (USE_DATA_COLUMN) {
                        @Suppress("DEPRECATION")
                        dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
                    } else {
                        dataIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH)
                    }
                    // A continue inside this do-while still evaluates the moveToNext condition, so
                    // skipped rows move on to the next row.
                    do {
                        var dateAdded: Long? = null
                        if (!cursor.isNull(dateIndex)) {
                            dateAdded = cursor.getLong(dateIndex)
                        }

                        var name: String? = null
                        if (!cursor.isNull(nameIndex)) {
                            name = cursor.getString(nameIndex)
                        }

                        var bucketID: String? = null
                        if (!cursor.isNull(bucketIndex)) {
                            bucketID = cursor.getString(bucketIndex)
                        }

                        var dataPathString: String? = null
                        if (!cursor.isNull(dataIndex)) {
                            dataPathString = cursor.getString(dataIndex)
                        }

                        // With an active volume, rows without a path or outside that prefix are
                        // dropped before any album is made.
                        if (active != null && (dataPathString == null || !dataPathString.startsWith(active))) {
                            continue
                        }

                        // Rows missing the bucket, the name or the date are logged and skipped,
                        // and they add nothing to the tree.
                        val date: Long
                        var album: LocalAlbum?
                        if (bucketID != null && name != null && dateAdded != null) {
                            // The column holds seconds; scaling to milliseconds turns 5 into 5000.
                            date = dateAdded * 1000
                            album = addedAlbums[bucketID]
                            if (album == null) {
                                album = LocalAlbum(bucketID, name, date, null)
                                addedAlbums[bucketID] = album
                            } else if (date > album.date) {
                                album.date = date
                            }
                        } else {
                            Logger.log("Empty album $name $bucketID $dateAdded")
                            continue
                        }
                        if (dataPathString != null) {
                            var parts = dataPathString.split(File.separator)
                            // the data column holds the file path, so the last part is the file name
                            if (USE_DATA_COLUMN) {
                                parts = parts.dropLast(1)
                            }
                            // Example: "/storage/emulated/0/DCIM/Camera/a.jpg" leaves the parts
                            // "", "storage", "emulated", "0", "DCIM" and "Camera"; the empty first
                            // part is skipped, "storage" to "DCIM" become tree nodes, and "Camera"
                            // becomes the album with parentPath "/storage/emulated/0/DCIM".
                            var parentPath = File.separator
                            for ((index, part) in parts.withIndex()) {

                                if (part == "") {
                                    continue
                                }
                                val currentAlbum: LocalAlbum
                                // The last remaining part is the folder holding the file, so it is
                                // the bucket album itself.
                                if (index == parts.lastIndex) {
                                    album!!.parentPath = parentPath
                                    currentAlbum = album
                                } else {
                                    val treePath = if (parentPath == File.separator) {
                                        "$parentPath$part"
                                    } else {
                                        "$parentPath${File.separator}$part"
                                    }
                                    currentAlbum = LocalAlbum(
                                        "tree.${Uri.encode(treePath)}",
                                        part,
                                        0,
                                        parentPath)
                                }
                                var childHash = tree[parentPath]
                                if (childHash == null) {
                                    childHash = HashMap<String, LocalAlbum>()
                                    tree[parentPath] = childHash
                                }
                                // An existing node is kept, but the album always replaces whatever
                                // sits at its folder name, so a folder that directly holds media
                                // appears as its album rather than as a tree node.
                                if (!(childHash[part] != null) || index == parts.lastIndex) {
                                    childHash[part] = currentAlbum!!
                                }
                                // Avoids a doubled separator when extending from the root.
                                if (parentPath == File.separator) {
                                    parentPath = "$parentPath$part"
                                } else {
                                    parentPath = "$parentPath${File.separator}$part"
                                }
                            }
                        }

                    } while (cursor.moveToNext())
                }
            } finally {
                if (cursor != null) {
                    cursor.close()
                }
            }
        }
    }
}
