/*
 * Binds the account sort bottom sheet layout, exposing its nested layout and three sort entries
 * (created date, modified date, name) as typed fields. Both inflate overloads end in bind, which
 * resolves the four child views in order and only then builds the instance. A missing view stops
 * binding with a NullPointerException that names the first id not found.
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

public final class AccountSortBottomsheetBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout nestedLayout;

  @NonNull
  public final BottomSheetItem sortDatecreated;

  @NonNull
  public final BottomSheetItem sortDatemodified;

  @NonNull
  public final BottomSheetItem sortName;

  /**
   * Called only from bind after all four views were found.
   */
  private AccountSortBottomsheetBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout nestedLayout, @NonNull BottomSheetItem sortDatecreated,
      @NonNull BottomSheetItem sortDatemodified, @NonNull BottomSheetItem sortName) {
    this.rootView = rootView;
    this.nestedLayout = nestedLayout;
    this.sortDatecreated = sortDatecreated;
    this.sortDatemodified = sortDatemodified;
    this.sortName = sortName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountSortBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attach set to false and adds the root to parent afterwards when asked, so a true
   * flag needs a non-null parent.
   */
  @NonNull
  public static AccountSortBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.account_sort_bottomsheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Keeps the id of the lookup in progress in id; if sort_datemodified were absent, the loop of
   * checks stops there and the exception names sort_datemodified, even if sort_name is also
   * missing.
   */
  @NonNull
  public static AccountSortBottomsheetBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.nested_layout;
      LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
      if (nestedLayout == null) {
        break missingId;
      }

      id = R.id.sort_datecreated;
      BottomSheetItem sortDatecreated = ViewBindings.findChildViewById(rootView, id);
      if (sortDatecreated == null) {
        break missingId;
      }

      id = R.id.sort_datemodified;
      BottomSheetItem sortDatemodified = ViewBindings.findChildViewById(rootView, id);
      if (sortDatemodified == null) {
        break missingId;
      }

      id = R.id.sort_name;
      BottomSheetItem sortName = ViewBindings.findChildViewById(rootView, id);
      if (sortName == null) {
        break missingId;
      }

      // All four lookups returned views when control gets here.
      return new AccountSortBottomsheetBinding((LinearLayout) rootView, nestedLayout,
          sortDatecreated, sortDatemodified, sortName);
    }
    // Only reached through a break, so id still holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
