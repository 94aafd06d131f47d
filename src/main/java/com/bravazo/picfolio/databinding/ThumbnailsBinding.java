/*
 * Gives typed access to the views of the thumbnails layout, so callers do not have to look up ids
 * again. Both inflate overloads build the view tree and hand its root to bind. bind resolves each
 * required child by id in a fixed order and either returns a complete binding or throws. Every
 * reference is final and set once in the private constructor, so a binding never switches to other
 * views. mainLayout and the root are the same LinearLayout object.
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

public final class ThumbnailsBinding implements ViewBinding {
  /**
   * Root of the inflated tree, returned by getRoot; it is the same object that mainLayout holds.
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
   * Not found by id: bind fills it with the root view itself, cast to LinearLayout.
   */
  @NonNull
  public final LinearLayout mainLayout;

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

  private ThumbnailsBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyfolder,
      @NonNull GridView grid, @NonNull LinearLayout headerLayout, @NonNull LinearLayout mainLayout,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout trialLayout,
      @NonNull TextView trialText, @NonNull FloatingActionButton uploadbutton,
      @NonNull LinearLayout yearLayout, @NonNull HorizontalScrollView yearLayoutScroll) {
    this.rootView = rootView;
    this.emptyfolder = emptyfolder;
    this.grid = grid;
    this.headerLayout = headerLayout;
    this.mainLayout = mainLayout;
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

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * unattached.
   */
  @NonNull
  public static ThumbnailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, and a given parent only supplies layout params;
   * attaching then happens through addView, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static ThumbnailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.thumbnails, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Either every required view is found or the call ends in an exception, so no half-filled
   * binding escapes. A view with a matching id but a different class fails with ClassCastException
   * at its assignment instead of taking the null path.
   */
  @NonNull
  public static ThumbnailsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Lookups run in field order, so when both grid and year_layout_scroll are absent, the message
    // names grid.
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

      // The root is cast rather than searched for, so a root that is not a LinearLayout throws
      // ClassCastException here, before the later ids are checked.
      LinearLayout mainLayout = (LinearLayout) rootView;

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

      return new ThumbnailsBinding((LinearLayout) rootView, emptyfolder, grid, headerLayout,
          mainLayout, swipeRefresh, trialLayout, trialText, uploadbutton, yearLayout,
          yearLayoutScroll);
    }
    // Reached only through a break, so id still holds the id that failed; getResourceName turns it
    // into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
