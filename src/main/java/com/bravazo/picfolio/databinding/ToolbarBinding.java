/*
 * Gives typed access to the toolbar layout, whose FrameLayout root holds one required Toolbar.
 * inflate builds the tree and bind resolves the single id, so the only missing-view error this
 * binding can raise names actionbar.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

/**
 * actionbarLayout and the root are the same FrameLayout.
 */
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Toolbar actionbar;

  @NonNull
  public final FrameLayout actionbarLayout;

  private ToolbarBinding(@NonNull FrameLayout rootView, @NonNull Toolbar actionbar,
      @NonNull FrameLayout actionbarLayout) {
    this.rootView = rootView;
    this.actionbar = actionbar;
    this.actionbarLayout = actionbarLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, since attaching is done by parent.addView after
   * inflation.
   */
  @NonNull
  public static ToolbarBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.actionbar;
      Toolbar actionbar = ViewBindings.findChildViewById(rootView, id);
      if (actionbar == null) {
        break missingId;
      }

      // Taken from the root by a cast, not by id; a root of another type throws ClassCastException
      // here.
      FrameLayout actionbarLayout = (FrameLayout) rootView;

      return new ToolbarBinding((FrameLayout) rootView, actionbar, actionbarLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
