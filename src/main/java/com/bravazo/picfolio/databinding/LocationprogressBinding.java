/*
 * Holds typed references to the views of the locationprogress layout: a cancel Button, a
 * ProgressBar and four TextViews inside a LinearLayout root. inflate inflates the layout and
 * passes it to bind, which finds each child by ID in a fixed order and throws a
 * NullPointerException that names the first one missing. mainLayout is the root itself, so it and
 * getRoot() return the same object.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class LocationprogressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final TextView newLocation;

  @NonNull
  public final TextView oldLocation;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView progressAlbums;

  @NonNull
  public final TextView progressImages;

  private LocationprogressBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull LinearLayout mainLayout, @NonNull TextView newLocation,
      @NonNull TextView oldLocation, @NonNull ProgressBar progress,
      @NonNull TextView progressAlbums, @NonNull TextView progressImages) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.mainLayout = mainLayout;
    this.newLocation = newLocation;
    this.oldLocation = oldLocation;
    this.progress = progress;
    this.progressAlbums = progressAlbums;
    this.progressImages = progressImages;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocationprogressBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocationprogressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the inflater returns the layout's own root, which bind needs,
    // while parent still supplies layout parameters.
    View root = inflater.inflate(R.layout.locationprogress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocationprogressBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      // Cast before the remaining lookups run, so a root that is not a LinearLayout fails with
      // ClassCastException even when later views exist, while a missing cancel is still reported
      // first.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.newLocation;
      TextView newLocation = ViewBindings.findChildViewById(rootView, id);
      if (newLocation == null) {
        break missingId;
      }

      id = R.id.oldLocation;
      TextView oldLocation = ViewBindings.findChildViewById(rootView, id);
      if (oldLocation == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressAlbums;
      TextView progressAlbums = ViewBindings.findChildViewById(rootView, id);
      if (progressAlbums == null) {
        break missingId;
      }

      id = R.id.progressImages;
      TextView progressImages = ViewBindings.findChildViewById(rootView, id);
      if (progressImages == null) {
        break missingId;
      }

      // Reached only after all six lookups succeed; rootView and mainLayout are passed as the same
      // object.
      return new LocationprogressBinding((LinearLayout) rootView, cancel, mainLayout, newLocation,
          oldLocation, progress, progressAlbums, progressImages);
    }
    // id holds the last ID tried, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
