/*
 * Binds the uploadlocation layout, a LinearLayout root with ten required children, including two
 * spinners, a free-text field, two labels, two inner layouts and cancel, save and floating create
 * buttons. Either inflate method builds the tree from R.layout.uploadlocation and hands it to
 * bind. bind resolves the ids one by one and either returns a fully populated binding or throws
 * naming the first absent id. The private constructor sets every final field once, and getRoot
 * hands back the root that bind cast to LinearLayout.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

public final class UploadlocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  /**
   * The type is FloatingActionButton from com.shamanland.fab, so the view under the create id must
   * be of that class or bind throws ClassCastException when assigning it.
   */
  @NonNull
  public final FloatingActionButton create;

  @NonNull
  public final EditText custom;

  @NonNull
  public final Spinner galleries;

  @NonNull
  public final TextView locationLabel;

  /**
   * A second Spinner alongside galleries; bind needs both ids present, and they must be distinct
   * views.
   */
  @NonNull
  public final Spinner locations;

  @NonNull
  public final Button save;

  @NonNull
  public final LinearLayout spinnerlayout;

  @NonNull
  public final TextView topLabel;

  @NonNull
  public final LinearLayout topmost;

  private UploadlocationBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull FloatingActionButton create, @NonNull EditText custom, @NonNull Spinner galleries,
      @NonNull TextView locationLabel, @NonNull Spinner locations, @NonNull Button save,
      @NonNull LinearLayout spinnerlayout, @NonNull TextView topLabel,
      @NonNull LinearLayout topmost) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.create = create;
    this.custom = custom;
    this.galleries = galleries;
    this.locationLabel = locationLabel;
    this.locations = locations;
    this.save = save;
    this.spinnerlayout = spinnerlayout;
    this.topLabel = topLabel;
    this.topmost = topmost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadlocationBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the caller is responsible for adding getRoot() to a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadlocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params only, and the root is attached by hand below when
    // requested. attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.uploadlocation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadlocationBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // Lookups run in the order shown, and id is stored before each one. A break therefore leaves
    // id on the first missing view; with cancel, create and custom found but galleries absent, the
    // exception names galleries.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.create;
      FloatingActionButton create = ViewBindings.findChildViewById(rootView, id);
      if (create == null) {
        break missingId;
      }

      id = R.id.custom;
      EditText custom = ViewBindings.findChildViewById(rootView, id);
      if (custom == null) {
        break missingId;
      }

      id = R.id.galleries;
      Spinner galleries = ViewBindings.findChildViewById(rootView, id);
      if (galleries == null) {
        break missingId;
      }

      id = R.id.locationLabel;
      TextView locationLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationLabel == null) {
        break missingId;
      }

      id = R.id.locations;
      Spinner locations = ViewBindings.findChildViewById(rootView, id);
      if (locations == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.spinnerlayout;
      LinearLayout spinnerlayout = ViewBindings.findChildViewById(rootView, id);
      if (spinnerlayout == null) {
        break missingId;
      }

      id = R.id.topLabel;
      TextView topLabel = ViewBindings.findChildViewById(rootView, id);
      if (topLabel == null) {
        break missingId;
      }

      id = R.id.topmost;
      LinearLayout topmost = ViewBindings.findChildViewById(rootView, id);
      if (topmost == null) {
        break missingId;
      }

      // All ten children have been found by this point, so each field of the returned binding is
      // non-null.
      return new UploadlocationBinding((LinearLayout) rootView, cancel, create, custom, galleries,
          locationLabel, locations, save, spinnerlayout, topLabel, topmost);
    }
    // Runs only after a break, so id always holds the id that could not be found. getResourceName
    // expands it to a package:type/entry string for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
