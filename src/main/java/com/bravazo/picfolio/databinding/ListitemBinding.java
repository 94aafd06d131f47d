/*
 * Holds typed references to the seven named child views of the listitem layout, whose root is a
 * LinearLayout. inflate inflates that layout and passes it to bind, and bind finds each child by
 * ID in a fixed order, throwing a NullPointerException that names the first one missing, so a
 * returned instance never has a null field. Unlike the info binding, no field here refers to the
 * root itself.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class ListitemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView albumsubtext;

  @NonNull
  public final TextView albumsubtext2;

  @NonNull
  public final TextView albumtext;

  @NonNull
  public final ImageView check;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout imageLayout;

  @NonNull
  public final ImageView subnail;

  private ListitemBinding(@NonNull LinearLayout rootView, @NonNull TextView albumsubtext,
      @NonNull TextView albumsubtext2, @NonNull TextView albumtext, @NonNull ImageView check,
      @NonNull ImageView image, @NonNull FrameLayout imageLayout, @NonNull ImageView subnail) {
    this.rootView = rootView;
    this.albumsubtext = albumsubtext;
    this.albumsubtext2 = albumsubtext2;
    this.albumtext = albumtext;
    this.check = check;
    this.image = image;
    this.imageLayout = imageLayout;
    this.subnail = subnail;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ListitemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ListitemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater gets parent only to build layout parameters; attaching happens below, so the
    // returned root is the item layout and not parent.
    View root = inflater.inflate(R.layout.listitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each call searches the tree again and caches nothing, so binding the same view twice yields
   * two instances that hold the same views.
   */
  @NonNull
  public static ListitemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.albumsubtext;
      TextView albumsubtext = ViewBindings.findChildViewById(rootView, id);
      if (albumsubtext == null) {
        break missingId;
      }

      id = R.id.albumsubtext2;
      TextView albumsubtext2 = ViewBindings.findChildViewById(rootView, id);
      if (albumsubtext2 == null) {
        break missingId;
      }

      id = R.id.albumtext;
      TextView albumtext = ViewBindings.findChildViewById(rootView, id);
      if (albumtext == null) {
        break missingId;
      }

      // check, image and subnail are all ImageViews, so IDs swapped among them in the layout would
      // not be caught here.
      id = R.id.check;
      ImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.imageLayout;
      FrameLayout imageLayout = ViewBindings.findChildViewById(rootView, id);
      if (imageLayout == null) {
        break missingId;
      }

      id = R.id.subnail;
      ImageView subnail = ViewBindings.findChildViewById(rootView, id);
      if (subnail == null) {
        break missingId;
      }

      // The cast throws a ClassCastException if the root is any other kind of view, and it runs
      // only after all seven lookups pass.
      return new ListitemBinding((LinearLayout) rootView, albumsubtext, albumsubtext2, albumtext,
          check, image, imageLayout, subnail);
    }
    // id still holds the ID whose lookup returned null, so the message names that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
