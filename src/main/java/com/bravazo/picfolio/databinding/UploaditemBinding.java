/*
 * Binds the uploaditem layout, a LinearLayout root holding four text views, an image and a
 * checkbox, and exposes each as a final field. Both inflate methods build the tree from
 * R.layout.uploaditem and delegate to bind, which looks up all six ids and throws at the first
 * absent one. Only the private constructor assigns the fields, so every binding holds exactly the
 * views found by bind.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class UploaditemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView caption;

  /**
   * check is a CheckBox in this layout, while UploadingitemBinding binds the same id as an
   * ImageView, so each layout must use the class its binding declares.
   */
  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView gallery;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView keywords;

  @NonNull
  public final TextView size;

  private UploaditemBinding(@NonNull LinearLayout rootView, @NonNull TextView caption,
      @NonNull CheckBox check, @NonNull TextView gallery, @NonNull ImageView image,
      @NonNull TextView keywords, @NonNull TextView size) {
    this.rootView = rootView;
    this.caption = caption;
    this.check = check;
    this.gallery = gallery;
    this.image = image;
    this.keywords = keywords;
    this.size = size;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploaditemBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent and not attached; the caller adds getRoot() where it
    // is needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploaditemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater create the right layout params,
    // and the addView below attaches only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.uploaditem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploaditemBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // Because id is set before each lookup, breaking out leaves it on the first missing view in
    // this order, for example size when the other five are found.
    missingId: {
      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.gallery;
      TextView gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.keywords;
      TextView keywords = ViewBindings.findChildViewById(rootView, id);
      if (keywords == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      return new UploaditemBinding((LinearLayout) rootView, caption, check, gallery, image,
          keywords, size);
    }
    // Runs only after a failed lookup, so id names that view; getResourceName gives its full
    // package:type/entry name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
