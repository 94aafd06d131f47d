/*
 * Holds direct references to the account bottom sheet's views, which are thirteen BottomSheetItem
 * actions and a nested LinearLayout under a root LinearLayout. inflate builds the layout and
 * passes it to bind. bind finds each child by id in a fixed order and builds the binding only if
 * all fourteen are found; otherwise it throws, naming the first missing id. Callers then reach the
 * actions through the public final fields and the root through getRoot.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.BottomSheetItem;
import com.bravazo.picfolio.R;

public final class AccountBottomsheetBinding implements ViewBinding {
    /**
     * The inflated root view, returned by getRoot; all the fields below are its descendants.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final BottomSheetItem actionAccounts;

    @NonNull
    public final BottomSheetItem actionAddbusiness;

    @NonNull
    public final BottomSheetItem actionChangelocation;

    @NonNull
    public final BottomSheetItem actionForceoffline;

    @NonNull
    public final BottomSheetItem actionImportgooglephotos;

    @NonNull
    public final BottomSheetItem actionNewFolder;

    @NonNull
    public final BottomSheetItem actionRefresh;

    @NonNull
    public final BottomSheetItem actionSendlogs;

    @NonNull
    public final BottomSheetItem actionSettings;

    @NonNull
    public final BottomSheetItem actionShowalbums;

    @NonNull
    public final BottomSheetItem actionShowhidden;

    @NonNull
    public final BottomSheetItem actionShowrecent;

    @NonNull
    public final BottomSheetItem actionUploads;

    /**
     * A LinearLayout inside the root, found by its own id in the same way as the action items.
     */
    @NonNull
    public final LinearLayout nestedLayout;

    /**
     * Private, so a binding can only come from bind, which has already checked that every view
     * exists.
     */
    private AccountBottomsheetBinding(@NonNull LinearLayout rootView,
            @NonNull BottomSheetItem actionAccounts, @NonNull BottomSheetItem actionAddbusiness,
            @NonNull BottomSheetItem actionChangelocation,
            @NonNull BottomSheetItem actionForceoffline,
            @NonNull BottomSheetItem actionImportgooglephotos,
            @NonNull BottomSheetItem actionNewFolder, @NonNull BottomSheetItem actionRefresh,
            @NonNull BottomSheetItem actionSendlogs, @NonNull BottomSheetItem actionSettings,
            @NonNull BottomSheetItem actionShowalbums, @NonNull BottomSheetItem actionShowhidden,
            @NonNull BottomSheetItem actionShowrecent, @NonNull BottomSheetItem actionUploads,
            @NonNull LinearLayout nestedLayout) {
        this.rootView = rootView;
        this.actionAccounts = actionAccounts;
        this.actionAddbusiness = actionAddbusiness;
        this.actionChangelocation = actionChangelocation;
        this.actionForceoffline = actionForceoffline;
        this.actionImportgooglephotos = actionImportgooglephotos;
        this.actionNewFolder = actionNewFolder;
        this.actionRefresh = actionRefresh;
        this.actionSendlogs = actionSendlogs;
        this.actionSettings = actionSettings;
        this.actionShowalbums = actionShowalbums;
        this.actionShowhidden = actionShowhidden;
        this.actionShowrecent = actionShowrecent;
        this.actionUploads = actionUploads;
        this.nestedLayout = nestedLayout;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's XML layout parameters are not resolved against any
     * container.
     */
    @NonNull
    public static AccountBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent while attachToParent is false lets the root take the parent's layout
        // parameters without being attached; addView runs only when asked, and a null parent with
        // true fails there.
        View root = inflater.inflate(R.layout.account_bottomsheet, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountBottomsheetBinding bind(@NonNull View rootView) {
        // Holds the id of the current lookup so that, after a break, it names the view that was
        // not found.
        int id;
        // The labeled block stands in for fourteen nested checks: each failed lookup jumps to the
        // throw below, and the return is reached only when every view exists.
        missingId: {
            id = R.id.action_accounts;
            // findChildViewById searches rootView's descendants for the id and returns null when
            // none match.
            BottomSheetItem actionAccounts = ViewBindings.findChildViewById(rootView, id);
            if (actionAccounts == null) {
                break missingId;
            }

            id = R.id.action_addbusiness;
            BottomSheetItem actionAddbusiness = ViewBindings.findChildViewById(rootView, id);
            if (actionAddbusiness == null) {
                break missingId;
            }

            id = R.id.action_changelocation;
            BottomSheetItem actionChangelocation = ViewBindings.findChildViewById(rootView, id);
            if (actionChangelocation == null) {
                break missingId;
            }

            id = R.id.action_forceoffline;
            BottomSheetItem actionForceoffline = ViewBindings.findChildViewById(rootView, id);
            if (actionForceoffline == null) {
                break missingId;
            }

            id = R.id.action_importgooglephotos;
            BottomSheetItem actionImportgooglephotos = ViewBindings.findChildViewById(rootView, id);
            if (actionImportgooglephotos == null) {
                break missingId;
            }

            id = R.id.action_new_folder;
            BottomSheetItem actionNewFolder = ViewBindings.findChildViewById(rootView, id);
            if (actionNewFolder == null) {
                break missingId;
            }

            id = R.id.action_refresh;
            BottomSheetItem actionRefresh = ViewBindings.findChildViewById(rootView, id);
            if (actionRefresh == null) {
                break missingId;
            }

            id = R.id.action_sendlogs;
            BottomSheetItem actionSendlogs = ViewBindings.findChildViewById(rootView, id);
            if (actionSendlogs == null) {
                break missingId;
            }

            id = R.id.action_settings;
            BottomSheetItem actionSettings = ViewBindings.findChildViewById(rootView, id);
            if (actionSettings == null) {
                break missingId;
            }

            id = R.id.action_showalbums;
            BottomSheetItem actionShowalbums = ViewBindings.findChildViewById(rootView, id);
            if (actionShowalbums == null) {
                break missingId;
            }

            id = R.id.action_showhidden;
            BottomSheetItem actionShowhidden = ViewBindings.findChildViewById(rootView, id);
            if (actionShowhidden == null) {
                break missingId;
            }

            id = R.id.action_showrecent;
            BottomSheetItem actionShowrecent = ViewBindings.findChildViewById(rootView, id);
            if (actionShowrecent == null) {
                break missingId;
            }

            id = R.id.action_uploads;
            BottomSheetItem actionUploads = ViewBindings.findChildViewById(rootView, id);
            if (actionUploads == null) {
                break missingId;
            }

            id = R.id.nested_layout;
            LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
            if (nestedLayout == null) {
                break missingId;
            }

            // The root is cast to LinearLayout, so the layout's outer view must be one.
            return new AccountBottomsheetBinding((LinearLayout) rootView, actionAccounts,
                    actionAddbusiness, actionChangelocation, actionForceoffline,
                    actionImportgooglephotos, actionNewFolder, actionRefresh, actionSendlogs,
                    actionSettings, actionShowalbums, actionShowhidden, actionShowrecent,
                    actionUploads, nestedLayout);
        }
        // getResourceName turns the numeric id back into its full resource name for the message,
        // e.g. one ending in id/action_refresh when that item is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
