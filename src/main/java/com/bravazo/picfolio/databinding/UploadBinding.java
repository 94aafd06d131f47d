/*
 * Gives typed, final references to seven child views of the upload layout, whose root is a
 * ScrollView, so callers use fields instead of repeated id lookups. Both inflate methods build the
 * tree from R.layout.upload and pass it to bind. bind resolves every child once and throws if any
 * is absent, so a returned binding has all fields set. bind can also wrap a tree that was inflated
 * elsewhere, as long as its root is a ScrollView.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class UploadBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final EditText caption;

  @NonNull
  public final Spinner galleries;

  @NonNull
  public final TextView galleriesLabel;

  @NonNull
  public final ImageView image;

  @NonNull
  public final EditText keywords;

  @NonNull
  public final LinearLayout topmost;

  @NonNull
  public final Button upload;

  private UploadBinding(@NonNull ScrollView rootView, @NonNull EditText caption,
      @NonNull Spinner galleries, @NonNull TextView galleriesLabel, @NonNull ImageView image,
      @NonNull EditText keywords, @NonNull LinearLayout topmost, @NonNull Button upload) {
    this.rootView = rootView;
    this.caption = caption;
    this.galleries = galleries;
    this.galleriesLabel = galleriesLabel;
    this.image = image;
    this.keywords = keywords;
    this.topmost = topmost;
    this.upload = upload;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing a null parent means the root gets no layout params from a container, and the caller
    // must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent goes to the inflater only so it can build layout params for the root; attaching
    // is done by hand below. Passing attachToParent as true therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.upload, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // id is set before each lookup, so breaking out of this block leaves it holding the first
    // missing view in this order. For example, if caption is found and galleries is not, the
    // message names galleries.
    missingId: {
      id = R.id.caption;
      EditText caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.galleries;
      Spinner galleries = ViewBindings.findChildViewById(rootView, id);
      if (galleries == null) {
        break missingId;
      }

      id = R.id.galleriesLabel;
      TextView galleriesLabel = ViewBindings.findChildViewById(rootView, id);
      if (galleriesLabel == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.keywords;
      EditText keywords = ViewBindings.findChildViewById(rootView, id);
      if (keywords == null) {
        break missingId;
      }

      id = R.id.topmost;
      LinearLayout topmost = ViewBindings.findChildViewById(rootView, id);
      if (topmost == null) {
        break missingId;
      }

      id = R.id.upload;
      Button upload = ViewBindings.findChildViewById(rootView, id);
      if (upload == null) {
        break missingId;
      }

      // Every child has been found by this point, but the cast still needs the root to be a
      // ScrollView; any other root class throws ClassCastException.
      return new UploadBinding((ScrollView) rootView, caption, galleries, galleriesLabel, image,
          keywords, topmost, upload);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
