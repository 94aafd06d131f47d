/*
 * Gives typed access to the upload2 layout: a fragment container, a progress bar inside a progress
 * frame, and an upload button, under a LinearLayout root. inflate builds the tree and passes the
 * root to bind. bind finds the four ids in order and builds the binding only when all are present;
 * the first missing one is reported in a NullPointerException.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

public final class Upload2Binding implements ViewBinding {
  /**
   * The inflated root; bind casts it to LinearLayout when building the binding.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final FrameLayout progressLayout;

  @NonNull
  public final FloatingActionButton uploadbutton;

  /**
   * fragmentContainer and progressLayout are both FrameLayout and are passed by position, so
   * swapping them at the call still compiles but reverses the two fields.
   */
  private Upload2Binding(@NonNull LinearLayout rootView, @NonNull FrameLayout fragmentContainer,
      @NonNull ProgressBar progress, @NonNull FrameLayout progressLayout,
      @NonNull FloatingActionButton uploadbutton) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.progress = progress;
    this.progressLayout = progressLayout;
    this.uploadbutton = uploadbutton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Upload2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by addView after inflating, so a true attachToParent with a null parent
   * fails at that call.
   */
  @NonNull
  public static Upload2Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.upload2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Upload2Binding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Checks stop at the first absent id; if progress and uploadbutton are both missing, progress
    // is reported because it is checked earlier.
    missingId: {
      id = R.id.fragment_container;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressLayout;
      FrameLayout progressLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressLayout == null) {
        break missingId;
      }

      id = R.id.uploadbutton;
      FloatingActionButton uploadbutton = ViewBindings.findChildViewById(rootView, id);
      if (uploadbutton == null) {
        break missingId;
      }

      // The root is cast only here, after all four lookups, so a root that is not a LinearLayout
      // throws ClassCastException at this point.
      return new Upload2Binding((LinearLayout) rootView, fragmentContainer, progress, progressLayout,
          uploadbutton);
    }
    // Only a break reaches here, with id set to the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
