/*
 * Drives the contextual action bar for multi-selection in a ThumbnailActivity. Creating the mode
 * inflates the multi-select menu, and each prepare pass reshapes the items from the activity's
 * current selection, album and preferences. Clicks go to the activity's move, delete, share and
 * cancel handlers, and destroying the mode turns multi-select off. All state lives in the
 * activity; this callback only holds a reference to it.
 */
package com.bravazo.picfolio;

import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

import com.bravazo.picfolio.data.SnapImage;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.PhotoUtils;

import java.util.List;

public class MultiSelectActionMode  implements ActionMode.Callback {
    /**
     * Source of the selection and target of every menu action; set once by the constructor.
     */
    private ThumbnailActivity m_activity = null;

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.multiplemenu, menu);
        return true;
    }

    public MultiSelectActionMode(ThumbnailActivity activity) {
        m_activity = activity;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // The menu is rebuilt from the live selection on each prepare pass, so invalidating the
        // mode after a selection change refreshes the enabled states and the count in the title.
        List<SnapImage> selected = m_activity.getSelection();
        MenuItem selectAll = menu.findItem(R.id.selectAll);
        MenuItem move = menu.findItem(R.id.moveMultiple);
        MenuItem delete = menu.findItem(R.id.deleteMultiple);
        MenuItem share = menu.findItem(R.id.shareMultiple);
        // An empty selection disables move, delete and share; any non-empty one enables all three.
        if (selected.size() == 0) {
            move.setEnabled(false);
            delete.setEnabled(false);
            share.setEnabled(false);
        } else {
            move.setEnabled(true);
            delete.setEnabled(true);
            share.setEnabled(true);
        }
        // The select-all item's title is chosen from the activity's isSelectAll state on each
        // pass.
        if (m_activity.isSelectAll()) {
            selectAll.setTitle(R.string.menu_selectall);
        } else {
            selectAll.setTitle(R.string.menu_deselectall);
        }
        MenuItem importer = menu.findItem(R.id.moveMultiple);
        importer.setVisible(false);

        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(m_activity);
        // For the photos service, delete is hidden when the readonly preference is set or the SDK
        // helper reports the service as dead.
        if (LocalTabHelper.isServicePhotos(m_activity)) {
            boolean readOnly = s.getBoolean("readonly", false);
            if (readOnly || SDKHelper.isPicasaDead()) {
                delete.setVisible(false);
            }
        }
        mode.setTitle(String.format(m_activity.getResources().getString(R.string.ef_selected), selected.size()));
        boolean filesOnly = true;
        boolean folderFound = false;
        // filesOnly drops to false at the first item whose data is not a service item, and the
        // scan stops at the first folder. For example, [service image, folder] gives filesOnly
        // true and folderFound true, so the branch below still runs.
        for (SnapImage si : selected) {
            if (!PhotoUtils.isService(si.m_data)) {
                filesOnly = false;
            }
            if ("folder".equals(si.get("type"))) {
                folderFound = true;
                break;
            }
        }
        if (!filesOnly || folderFound) {
            if (Build.VERSION.SDK_INT == 29) {
                delete.setVisible(false);
            }
            importer.setVisible(false);
            delete.setTitle(com.bravazo.photos2.R.string.action_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        // Runs last, so for an imported album it overrides every earlier change: delete becomes a
        // visible, enabled remove-import action.
        if (m_activity.getSmugAlbum().isImported()) {
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            delete.setTitle(com.bravazo.photos2.R.string.remove_import);
            delete.setEnabled(true);
            delete.setVisible(true);
        }
        return false;
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.moveMultiple:
                m_activity.moveMultiple();
                mode.finish(); // Action picked, so close the CAB
                return true;
            case R.id.deleteMultiple:
                m_activity.deleteMultiple();
                mode.finish(); // Action picked, so close the CAB
                return true;
            case R.id.shareMultiple:
                m_activity.shareMultiple();
                mode.finish(); // Action picked, so close the CAB
                return true;
            case R.id.cancel:
                m_activity.disableMultiselect();
                mode.finish(); // Action picked, so close the CAB
                return true;
            case R.id.selectAll:
                // Select all is handed to the activity's options handler and leaves the mode open,
                // unlike the other actions.
                m_activity.onOptionsItemSelected(item);
                return true;
            default:
                return false;
        }
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Also reached after each mode.finish() above, so for the cancel item disableMultiselect
        // runs twice.
        m_activity.disableMultiselect();
    }
}
