/*
 * Gives typed access to the overlay layout: eight positioned LinearLayout containers, the root
 * LinearLayout itself and a trialLabel TextView. inflate builds the tree from R.layout.overlay and
 * hands the root to bind, which looks up each child by id in a fixed order and passes the views to
 * the private constructor. The first missing id stops binding with a NullPointerException that
 * names it, so a binding is never created with any field absent.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class OverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomCenterLayout;

  @NonNull
  public final LinearLayout bottomLeftLayout;

  @NonNull
  public final LinearLayout bottomRightLayout;

  @NonNull
  public final LinearLayout leftLayout;

  /**
   * Same object as rootView; bind fills it by casting the root rather than by id lookup.
   */
  @NonNull
  public final LinearLayout overlayLayout;

  @NonNull
  public final LinearLayout rightLayout;

  @NonNull
  public final LinearLayout topCenterLayout;

  @NonNull
  public final LinearLayout topLeftLayout;

  @NonNull
  public final LinearLayout topRightLayout;

  @NonNull
  public final TextView trialLabel;

  /**
   * Ten parameters share the LinearLayout type, so the compiler cannot catch a swapped argument;
   * this parameter order and the call in bind must stay in step.
   */
  private OverlayBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomCenterLayout,
      @NonNull LinearLayout bottomLeftLayout, @NonNull LinearLayout bottomRightLayout,
      @NonNull LinearLayout leftLayout, @NonNull LinearLayout overlayLayout,
      @NonNull LinearLayout rightLayout, @NonNull LinearLayout topCenterLayout,
      @NonNull LinearLayout topLeftLayout, @NonNull LinearLayout topRightLayout,
      @NonNull TextView trialLabel) {
    this.rootView = rootView;
    this.bottomCenterLayout = bottomCenterLayout;
    this.bottomLeftLayout = bottomLeftLayout;
    this.bottomRightLayout = bottomRightLayout;
    this.leftLayout = leftLayout;
    this.overlayLayout = overlayLayout;
    this.rightLayout = rightLayout;
    this.topCenterLayout = topCenterLayout;
    this.topLeftLayout = topLeftLayout;
    this.topRightLayout = topRightLayout;
    this.trialLabel = trialLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OverlayBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so that the returned view is the layout root bind expects, even when
    // the caller asks to attach.
    View root = inflater.inflate(R.layout.overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OverlayBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.bottomCenterLayout;
      LinearLayout bottomCenterLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomCenterLayout == null) {
        break missingId;
      }

      id = R.id.bottomLeftLayout;
      LinearLayout bottomLeftLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLeftLayout == null) {
        break missingId;
      }

      id = R.id.bottomRightLayout;
      LinearLayout bottomRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomRightLayout == null) {
        break missingId;
      }

      id = R.id.leftLayout;
      LinearLayout leftLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftLayout == null) {
        break missingId;
      }

      // The root is taken by cast rather than looked up, since the lookup searches only children;
      // a root of another class throws ClassCastException once the four lookups before it have
      // passed.
      LinearLayout overlayLayout = (LinearLayout) rootView;

      id = R.id.rightLayout;
      LinearLayout rightLayout = ViewBindings.findChildViewById(rootView, id);
      if (rightLayout == null) {
        break missingId;
      }

      id = R.id.topCenterLayout;
      LinearLayout topCenterLayout = ViewBindings.findChildViewById(rootView, id);
      if (topCenterLayout == null) {
        break missingId;
      }

      id = R.id.topLeftLayout;
      LinearLayout topLeftLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLeftLayout == null) {
        break missingId;
      }

      id = R.id.topRightLayout;
      LinearLayout topRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (topRightLayout == null) {
        break missingId;
      }

      id = R.id.trialLabel;
      TextView trialLabel = ViewBindings.findChildViewById(rootView, id);
      if (trialLabel == null) {
        break missingId;
      }

      // Every local is non-null at this point, which is what allows the fields to be declared
      // @NonNull.
      return new OverlayBinding((LinearLayout) rootView, bottomCenterLayout, bottomLeftLayout,
          bottomRightLayout, leftLayout, overlayLayout, rightLayout, topCenterLayout, topLeftLayout,
          topRightLayout, trialLabel);
    }
    // For example, if topLeftLayout and trialLabel are both missing, the lookup order stops at
    // topLeftLayout, so only that id appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
