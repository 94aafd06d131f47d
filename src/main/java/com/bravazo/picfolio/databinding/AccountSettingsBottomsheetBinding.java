/*
 * Holds typed references to the views of the account settings bottom sheet layout, so callers
 * reach each menu entry without their own id lookups. A caller either inflates the layout with one
 * of the inflate overloads or passes an already inflated root to bind. Both paths end in bind,
 * which must resolve all thirteen child views before it builds an instance. All fields are final
 * and set once in the private constructor, so a binding always refers to the view tree it was
 * bound to. If any required view is absent, no binding is made and a NullPointerException naming
 * the first missing id is thrown.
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

public final class AccountSettingsBottomsheetBinding implements ViewBinding {
  /**
   * Top view of the inflated layout, handed out by getRoot; bind casts the root it receives to
   * LinearLayout, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountSection;

  @NonNull
  public final LinearLayout accounts;

  @NonNull
  public final BottomSheetItem actionAddaccount;

  @NonNull
  public final BottomSheetItem actionChangelocation;

  @NonNull
  public final BottomSheetItem actionEditaccount;

  @NonNull
  public final BottomSheetItem actionImportgooglephotos;

  @NonNull
  public final BottomSheetItem actionLogout;

  @NonNull
  public final BottomSheetItem actionMigrateaccount;

  /**
   * Declared as a plain View because bind looks it up without a narrower type, unlike the
   * BottomSheetItem and LinearLayout fields around it.
   */
  @NonNull
  public final View actionNoaccountsSeperator;

  @NonNull
  public final BottomSheetItem actionSelectfolders;

  @NonNull
  public final BottomSheetItem actionSettings;

  @NonNull
  public final BottomSheetItem actionShowtree;

  @NonNull
  public final LinearLayout nestedLayout;

  /**
   * Reachable only through bind, which calls it after every lookup has returned a non-null view.
   */
  private AccountSettingsBottomsheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountSection, @NonNull LinearLayout accounts,
      @NonNull BottomSheetItem actionAddaccount, @NonNull BottomSheetItem actionChangelocation,
      @NonNull BottomSheetItem actionEditaccount, @NonNull BottomSheetItem actionImportgooglephotos,
      @NonNull BottomSheetItem actionLogout, @NonNull BottomSheetItem actionMigrateaccount,
      @NonNull View actionNoaccountsSeperator, @NonNull BottomSheetItem actionSelectfolders,
      @NonNull BottomSheetItem actionSettings, @NonNull BottomSheetItem actionShowtree,
      @NonNull LinearLayout nestedLayout) {
    this.rootView = rootView;
    this.accountSection = accountSection;
    this.accounts = accounts;
    this.actionAddaccount = actionAddaccount;
    this.actionChangelocation = actionChangelocation;
    this.actionEditaccount = actionEditaccount;
    this.actionImportgooglephotos = actionImportgooglephotos;
    this.actionLogout = actionLogout;
    this.actionMigrateaccount = actionMigrateaccount;
    this.actionNoaccountsSeperator = actionNoaccountsSeperator;
    this.actionSelectfolders = actionSelectfolders;
    this.actionSettings = actionSettings;
    this.actionShowtree = actionShowtree;
    this.nestedLayout = nestedLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root is left detached and its layout attributes are not resolved
   * against any container.
   */
  @NonNull
  public static AccountSettingsBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent goes to the inflater only so the root's layout params can be built for it, while
   * attaching is always false there and done by hand below; attachToParent true therefore needs a
   * non-null parent.
   */
  @NonNull
  public static AccountSettingsBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.account_settings_bottomsheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches the views below rootView in a fixed order, storing each id in id before its lookup,
   * so the first null result leaves the labelled block with id still naming that view. For
   * example, if account_section is found but accounts is not, id holds R.id.accounts and the
   * thrown message ends with a name such as com.bravazo.picfolio:id/accounts.
   */
  @NonNull
  public static AccountSettingsBottomsheetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.account_section;
      LinearLayout accountSection = ViewBindings.findChildViewById(rootView, id);
      if (accountSection == null) {
        break missingId;
      }

      id = R.id.accounts;
      LinearLayout accounts = ViewBindings.findChildViewById(rootView, id);
      if (accounts == null) {
        break missingId;
      }

      id = R.id.action_addaccount;
      BottomSheetItem actionAddaccount = ViewBindings.findChildViewById(rootView, id);
      if (actionAddaccount == null) {
        break missingId;
      }

      id = R.id.action_changelocation;
      BottomSheetItem actionChangelocation = ViewBindings.findChildViewById(rootView, id);
      if (actionChangelocation == null) {
        break missingId;
      }

      id = R.id.action_editaccount;
      BottomSheetItem actionEditaccount = ViewBindings.findChildViewById(rootView, id);
      if (actionEditaccount == null) {
        break missingId;
      }

      id = R.id.action_importgooglephotos;
      BottomSheetItem actionImportgooglephotos = ViewBindings.findChildViewById(rootView, id);
      if (actionImportgooglephotos == null) {
        break missingId;
      }

      id = R.id.action_logout;
      BottomSheetItem actionLogout = ViewBindings.findChildViewById(rootView, id);
      if (actionLogout == null) {
        break missingId;
      }

      id = R.id.action_migrateaccount;
      BottomSheetItem actionMigrateaccount = ViewBindings.findChildViewById(rootView, id);
      if (actionMigrateaccount == null) {
        break missingId;
      }

      id = R.id.action_noaccounts_seperator;
      View actionNoaccountsSeperator = ViewBindings.findChildViewById(rootView, id);
      if (actionNoaccountsSeperator == null) {
        break missingId;
      }

      id = R.id.action_selectfolders;
      BottomSheetItem actionSelectfolders = ViewBindings.findChildViewById(rootView, id);
      if (actionSelectfolders == null) {
        break missingId;
      }

      id = R.id.action_settings;
      BottomSheetItem actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.action_showtree;
      BottomSheetItem actionShowtree = ViewBindings.findChildViewById(rootView, id);
      if (actionShowtree == null) {
        break missingId;
      }

      id = R.id.nested_layout;
      LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
      if (nestedLayout == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded.
      return new AccountSettingsBottomsheetBinding((LinearLayout) rootView, accountSection,
          accounts, actionAddaccount, actionChangelocation, actionEditaccount,
          actionImportgooglephotos, actionLogout, actionMigrateaccount, actionNoaccountsSeperator,
          actionSelectfolders, actionSettings, actionShowtree, nestedLayout);
    }
    // Reached only through a break, so id is the view that was not found; getResourceName gives it
    // in package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
