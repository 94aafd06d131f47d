/*
 * Binds the startinglocation layout: a TVSpinner, a label, a save button and a nested linear
 * layout, plus the root again as mainLayout. bind looks up the four children in order, reuses the
 * root for mainLayout, and throws naming the first missing id. The inflate overloads build the
 * layout and defer to bind.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;
import com.bravazo.picfolio.TVSpinner;

public final class StartinglocationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The lookup in bind returns this type by generic inference, so a view with this id of another
   * class fails with a ClassCastException at the assignment.
   */
  @NonNull
  public final TVSpinner galleries;

  @NonNull
  public final TextView locationLabel;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Button save;

  @NonNull
  public final LinearLayout topmost;

  /**
   * Private constructor; bind passes the same object as both rootView and mainLayout.
   */
  private StartinglocationBinding(@NonNull LinearLayout rootView, @NonNull TVSpinner galleries,
      @NonNull TextView locationLabel, @NonNull LinearLayout mainLayout, @NonNull Button save,
      @NonNull LinearLayout topmost) {
    this.rootView = rootView;
    this.galleries = galleries;
    this.locationLabel = locationLabel;
    this.mainLayout = mainLayout;
    this.save = save;
    this.topmost = topmost;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartinglocationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartinglocationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives layout params only, and attaching happens on the next lines, so with
    // attachToParent true a null parent throws.
    View root = inflater.inflate(R.layout.startinglocation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartinglocationBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.galleries;
      TVSpinner galleries = ViewBindings.findChildViewById(rootView, id);
      if (galleries == null) {
        break missingId;
      }

      id = R.id.locationLabel;
      TextView locationLabel = ViewBindings.findChildViewById(rootView, id);
      if (locationLabel == null) {
        break missingId;
      }

      // mainLayout gets no lookup: it is the root cast to LinearLayout, which findChildViewById
      // could not return because it skips the root.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.topmost;
      LinearLayout topmost = ViewBindings.findChildViewById(rootView, id);
      if (topmost == null) {
        break missingId;
      }

      return new StartinglocationBinding((LinearLayout) rootView, galleries, locationLabel,
          mainLayout, save, topmost);
    }
    // id still names the lookup that failed, for example R.id.save when the button is absent, and
    // that id is turned into a resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
