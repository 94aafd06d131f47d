/*
 * Gives typed access to the views of the transparent thumbnails layout. It matches the plain
 * thumbnails binding but adds a required navbar view. inflate creates the tree and calls bind,
 * which checks ten ids in order and uses the root itself as mainLayout. The result is either a
 * binding whose fields all point at views, or a NullPointerException that names the first id it
 * could not find.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

public final class ThumbnailsTransparentBinding implements ViewBinding {
  /**
   * Same object as mainLayout; getRoot returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyfolder;

  @NonNull
  public final GridView grid;

  @NonNull
  public final LinearLayout headerLayout;

  /**
   * Filled from the root view by a cast, not by an id lookup, so it can never be the cause of the
   * missing-view error.
   */
  @NonNull
  public final LinearLayout mainLayout;

  /**
   * Typed as plain View, so a view of any class with this id passes the lookup and no cast can
   * fail for it.
   */
  @NonNull
  public final View navbar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final LinearLayout trialLayout;

  @NonNull
  public final TextView trialText;

  @NonNull
  public final FloatingActionButton uploadbutton;

  @NonNull
  public final LinearLayout yearLayout;

  @NonNull
  public final HorizontalScrollView yearLayoutScroll;

  /**
   * Positional constructor with several parameters of the same type; bind must pass them in
   * exactly this order.
   */
  private ThumbnailsTransparentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyfolder, @NonNull GridView grid, @NonNull LinearLayout headerLayout,
      @NonNull LinearLayout mainLayout, @NonNull View navbar,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout trialLayout,
      @NonNull TextView trialText, @NonNull FloatingActionButton uploadbutton,
      @NonNull LinearLayout yearLayout, @NonNull HorizontalScrollView yearLayoutScroll) {
    this.rootView = rootView;
    this.emptyfolder = emptyfolder;
    this.grid = grid;
    this.headerLayout = headerLayout;
    this.mainLayout = mainLayout;
    this.navbar = navbar;
    this.swipeRefresh = swipeRefresh;
    this.trialLayout = trialLayout;
    this.trialText = trialText;
    this.uploadbutton = uploadbutton;
    this.yearLayout = yearLayout;
    this.yearLayoutScroll = yearLayoutScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ThumbnailsTransparentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, only supplies layout params during inflation; attaching happens by
   * addView, which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static ThumbnailsTransparentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.thumbnails_transparent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view with the right id but the wrong class causes ClassCastException at its assignment
   * rather than the missing-view error.
   */
  @NonNull
  public static ThumbnailsTransparentBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Checks run top to bottom and stop at the first gap; with navbar and grid both absent, grid
    // is reported, since it comes earlier.
    missingId: {
      id = R.id.emptyfolder;
      TextView emptyfolder = ViewBindings.findChildViewById(rootView, id);
      if (emptyfolder == null) {
        break missingId;
      }

      id = R.id.grid;
      GridView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.headerLayout;
      LinearLayout headerLayout = ViewBindings.findChildViewById(rootView, id);
      if (headerLayout == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, so the checks after it
      // are never reached.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.navbar;
      View navbar = ViewBindings.findChildViewById(rootView, id);
      if (navbar == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.trial_layout;
      LinearLayout trialLayout = ViewBindings.findChildViewById(rootView, id);
      if (trialLayout == null) {
        break missingId;
      }

      id = R.id.trial_text;
      TextView trialText = ViewBindings.findChildViewById(rootView, id);
      if (trialText == null) {
        break missingId;
      }

      id = R.id.uploadbutton;
      FloatingActionButton uploadbutton = ViewBindings.findChildViewById(rootView, id);
      if (uploadbutton == null) {
        break missingId;
      }

      id = R.id.year_layout;
      LinearLayout yearLayout = ViewBindings.findChildViewById(rootView, id);
      if (yearLayout == null) {
        break missingId;
      }

      id = R.id.year_layout_scroll;
      HorizontalScrollView yearLayoutScroll = ViewBindings.findChildViewById(rootView, id);
      if (yearLayoutScroll == null) {
        break missingId;
      }

      return new ThumbnailsTransparentBinding((LinearLayout) rootView, emptyfolder, grid,
          headerLayout, mainLayout, navbar, swipeRefresh, trialLayout, trialText, uploadbutton,
          yearLayout, yearLayoutScroll);
    }
    // Only a break reaches this point, so id names the view that was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
