package com.bravazo.photos2;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.bravazo.photos2.data.SmugImage;

import java.util.List;

/**
 * Contextual action bar for multi-select in ThumbnailActivity. Every menu action is handed to the
 * activity.
 */
@TargetApi(11)
public class MultiSelectActionMode implements ActionMode.Callback {
    private ThumbnailActivity m_activity = null;

    public MultiSelectActionMode(ThumbnailActivity activity) {
        m_activity = activity;
    }

    // Called when the action mode is created; startActionMode() was called
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate a menu resource providing context menu items
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.multiplemenu, menu);
        return true;
    }

    // Called each time the action mode is shown. Always called after onCreateActionMode, but
    // may be called multiple times if the mode is invalidated.
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        List<SmugImage> selected = m_activity.getSelection();
        MenuItem selectAll = menu.findItem(R.id.selectAll);
        MenuItem moveMultiple = menu.findItem(R.id.moveMultiple);
        MenuItem deleteMultiple = menu.findItem(R.id.deleteMultiple);
        MenuItem shareMultiple = menu.findItem(R.id.shareMultiple);

        // Move, delete and share need at least one selected image.
        if (selected.size() == 0) {
            moveMultiple.setEnabled(false);
            deleteMultiple.setEnabled(false);
            shareMultiple.setEnabled(false);
        }
        else {
            moveMultiple.setEnabled(true);
            deleteMultiple.setEnabled(true);
            shareMultiple.setEnabled(true);
        }
        // When isSelectAll returns true the item reads "select all", otherwise "deselect all".
        if (m_activity.isSelectAll())
            selectAll.setTitle(R.string.select_all);
        else
            selectAll.setTitle(R.string.deselect_all);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_activity);
        // In read-only mode move and delete are hidden entirely, while share stays available.
        if (prefs.getBoolean("readonly", false)) {
            moveMultiple.setVisible(false);
            deleteMultiple.setVisible(false);
        }
        return false;
    }

    // Called when the user exits the action mode
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Runs however the mode ends, so multiselect is always switched off in the activity.
        m_activity.disableMultiselect();
    }

    // Called when the user selects a contextual menu item
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.cancel:
                // disableMultiselect runs twice on this path, here and again from
                // onDestroyActionMode after finish, so it must tolerate repeat calls.
                m_activity.disableMultiselect();
                mode.finish(); // Action picked, so close the CAB
                break;
            case R.id.selectAll:
                // The mode stays open after select all so the user can go on acting on the
                // selection.
                m_activity.onOptionsItemSelected(item);
                break;
            case R.id.moveMultiple:
                m_activity.moveMultiple();
                mode.finish(); // Action picked, so close the CAB
                break;
            case R.id.deleteMultiple:
                m_activity.deleteMultiple();
                mode.finish(); // Action picked, so close the CAB
                break;
            case R.id.shareMultiple:
                m_activity.shareMultiple();
                mode.finish(); // Action picked, so close the CAB
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

}
