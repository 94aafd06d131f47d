/*
 * Binds the thumbnail_sort_bottomsheet layout: an apply button, two linear layouts and five
 * BottomSheetItem views with sort ids. The inflate overloads create the layout and hand the root
 * to bind. bind finds the eight children in order and throws naming the first missing id. The
 * built binding keeps the root as a LinearLayout and exposes each child through a final field.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.BottomSheetItem;
import com.bravazo.picfolio.R;

public final class ThumbnailSortBottomsheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button applySort;

  @NonNull
  public final LinearLayout bottomSheetFooter;

  @NonNull
  public final LinearLayout nestedLayout;

  @NonNull
  public final BottomSheetItem sortDatetaken;

  @NonNull
  public final BottomSheetItem sortDefault;

  @NonNull
  public final BottomSheetItem sortFilename;

  @NonNull
  public final BottomSheetItem sortFilesize;

  @NonNull
  public final BottomSheetItem sortFiletype;

  /**
   * Private, so every instance comes from bind with all eight children already found.
   */
  private ThumbnailSortBottomsheetBinding(@NonNull LinearLayout rootView,
      @NonNull Button applySort, @NonNull LinearLayout bottomSheetFooter,
      @NonNull LinearLayout nestedLayout, @NonNull BottomSheetItem sortDatetaken,
      @NonNull BottomSheetItem sortDefault, @NonNull BottomSheetItem sortFilename,
      @NonNull BottomSheetItem sortFilesize, @NonNull BottomSheetItem sortFiletype) {
    this.rootView = rootView;
    this.applySort = applySort;
    this.bottomSheetFooter = bottomSheetFooter;
    this.nestedLayout = nestedLayout;
    this.sortDatetaken = sortDatetaken;
    this.sortDefault = sortDefault;
    this.sortFilename = sortFilename;
    this.sortFilesize = sortFilesize;
    this.sortFiletype = sortFiletype;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailSortBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached root with no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ThumbnailSortBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only shapes the root's layout params, and attaching follows below, so
    // attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.thumbnail_sort_bottomsheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ThumbnailSortBottomsheetBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order is apply_sort, bottom_sheet_footer, nested_layout, then the five sort items. If
    // two views are missing, only the earlier one is named.
    missingId: {
      id = R.id.apply_sort;
      Button applySort = ViewBindings.findChildViewById(rootView, id);
      if (applySort == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_footer;
      LinearLayout bottomSheetFooter = ViewBindings.findChildViewById(rootView, id);
      if (bottomSheetFooter == null) {
        break missingId;
      }

      id = R.id.nested_layout;
      LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
      if (nestedLayout == null) {
        break missingId;
      }

      id = R.id.sort_datetaken;
      // The lookup is typed by this variable, so a view with this id that is not a BottomSheetItem
      // throws ClassCastException rather than the missing-view error.
      BottomSheetItem sortDatetaken = ViewBindings.findChildViewById(rootView, id);
      if (sortDatetaken == null) {
        break missingId;
      }

      id = R.id.sort_default;
      BottomSheetItem sortDefault = ViewBindings.findChildViewById(rootView, id);
      if (sortDefault == null) {
        break missingId;
      }

      id = R.id.sort_filename;
      BottomSheetItem sortFilename = ViewBindings.findChildViewById(rootView, id);
      if (sortFilename == null) {
        break missingId;
      }

      id = R.id.sort_filesize;
      BottomSheetItem sortFilesize = ViewBindings.findChildViewById(rootView, id);
      if (sortFilesize == null) {
        break missingId;
      }

      id = R.id.sort_filetype;
      BottomSheetItem sortFiletype = ViewBindings.findChildViewById(rootView, id);
      if (sortFiletype == null) {
        break missingId;
      }

      // Reached only when all eight lookups returned views. The cast requires the layout's root to
      // be a LinearLayout.
      return new ThumbnailSortBottomsheetBinding((LinearLayout) rootView, applySort,
          bottomSheetFooter, nestedLayout, sortDatetaken, sortDefault, sortFilename, sortFilesize,
          sortFiletype);
    }
    // id still holds the id of the failed lookup, for example R.id.sort_filesize when that item is
    // missing, and getResourceName spells it out for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
