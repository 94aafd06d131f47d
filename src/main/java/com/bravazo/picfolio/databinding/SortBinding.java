/*
 * Binds the sort layout's two radio buttons, their radio group and a spinner to typed fields.
 * inflate builds the layout and passes its root to bind, which looks the four children up in order
 * and throws naming the first missing id. getRoot returns that root as a LinearLayout.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class SortBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton ascending;

  @NonNull
  public final RadioButton descending;

  @NonNull
  public final RadioGroup radioLayout;

  @NonNull
  public final Spinner sortTypes;

  /**
   * Private constructor, so instances only come from bind once every lookup has returned a view.
   */
  private SortBinding(@NonNull LinearLayout rootView, @NonNull RadioButton ascending,
      @NonNull RadioButton descending, @NonNull RadioGroup radioLayout,
      @NonNull Spinner sortTypes) {
    this.rootView = rootView;
    this.ascending = ascending;
    this.descending = descending;
    this.radioLayout = radioLayout;
    this.sortTypes = sortTypes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SortBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is still passed so the root gets layout params from it, while attaching is done
    // by hand below. attachToParent true with a null parent therefore throws at addView.
    View root = inflater.inflate(R.layout.sort, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SortBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // The order of the four lookups decides which id is reported: if both descending and
    // sort_types are missing, the message names descending.
    missingId: {
      id = R.id.ascending;
      RadioButton ascending = ViewBindings.findChildViewById(rootView, id);
      if (ascending == null) {
        break missingId;
      }

      id = R.id.descending;
      RadioButton descending = ViewBindings.findChildViewById(rootView, id);
      if (descending == null) {
        break missingId;
      }

      id = R.id.radio_layout;
      RadioGroup radioLayout = ViewBindings.findChildViewById(rootView, id);
      if (radioLayout == null) {
        break missingId;
      }

      id = R.id.sort_types;
      Spinner sortTypes = ViewBindings.findChildViewById(rootView, id);
      if (sortTypes == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a LinearLayout. Any other root type throws
      // ClassCastException here rather than the missing-view error.
      return new SortBinding((LinearLayout) rootView, ascending, descending, radioLayout,
          sortTypes);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
