/*
 * Binds the views of the transparent main layout to typed, final fields. It mirrors MainBinding
 * field for field and in lookup order, so that layout must carry the same ids with compatible view
 * classes. The inflate overloads create the root and hand it to bind. bind checks each required
 * child and returns an instance only when all are present; otherwise it throws naming the first
 * missing id. The root is cast to LinearLayout, so a differently typed root fails with a
 * ClassCastException.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

/**
 * Immutable holder of view references; it keeps no state of its own beyond them.
 */
public final class MainTransparentBinding implements ViewBinding {
  /**
   * Same object as mainLayout; bind supplies the root for both parameters.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button betaButton;

  @NonNull
  public final ImageButton betaClose;

  @NonNull
  public final LinearLayout betaSignup;

  @NonNull
  public final TextView emptyfolder;

  @NonNull
  public final GridView grid;

  @NonNull
  public final LinearLayout headerLayout;

  /**
   * Not found by id: bind assigns it the root view itself.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout migrateLayout;

  @NonNull
  public final TextView migrateText;

  @NonNull
  public final FrameLayout sharedLocalTabs;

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
   * Only bind calls this, after every id lookup has returned a view.
   */
  private MainTransparentBinding(@NonNull LinearLayout rootView, @NonNull Button betaButton,
      @NonNull ImageButton betaClose, @NonNull LinearLayout betaSignup,
      @NonNull TextView emptyfolder, @NonNull GridView grid, @NonNull LinearLayout headerLayout,
      @NonNull LinearLayout mainLayout, @NonNull LinearLayout migrateLayout,
      @NonNull TextView migrateText, @NonNull FrameLayout sharedLocalTabs,
      @NonNull SwipeRefreshLayout swipeRefresh, @NonNull LinearLayout trialLayout,
      @NonNull TextView trialText, @NonNull FloatingActionButton uploadbutton,
      @NonNull LinearLayout yearLayout, @NonNull HorizontalScrollView yearLayoutScroll) {
    this.rootView = rootView;
    this.betaButton = betaButton;
    this.betaClose = betaClose;
    this.betaSignup = betaSignup;
    this.emptyfolder = emptyfolder;
    this.grid = grid;
    this.headerLayout = headerLayout;
    this.mainLayout = mainLayout;
    this.migrateLayout = migrateLayout;
    this.migrateText = migrateText;
    this.sharedLocalTabs = sharedLocalTabs;
    this.swipeRefresh = swipeRefresh;
    this.trialLayout = trialLayout;
    this.trialText = trialText;
    this.uploadbutton = uploadbutton;
    this.yearLayout = yearLayout;
    this.yearLayoutScroll = yearLayoutScroll;
  }

  /**
   * Gives back the root passed to bind; after inflate this is the new layout's top view.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no container; the root is neither attached nor given
   * parent-derived layout params.
   */
  @NonNull
  public static MainTransparentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches (its third argument is false); when attachToParent is true, the
   * root is added with addView afterwards. A null parent combined with attachToParent true throws
   * at that addView call.
   */
  @NonNull
  public static MainTransparentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.main_transparent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the ids in a fixed order; the first null breaks out of the labeled block with id left
   * at that resource. For example, with beta_button, beta_close and beta_signup found but
   * emptyfolder absent, the exception names emptyfolder. Views later in the order are never
   * checked in that case.
   */
  @NonNull
  public static MainTransparentBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.beta_button;
      Button betaButton = ViewBindings.findChildViewById(rootView, id);
      if (betaButton == null) {
        break missingId;
      }

      id = R.id.beta_close;
      ImageButton betaClose = ViewBindings.findChildViewById(rootView, id);
      if (betaClose == null) {
        break missingId;
      }

      id = R.id.beta_signup;
      LinearLayout betaSignup = ViewBindings.findChildViewById(rootView, id);
      if (betaSignup == null) {
        break missingId;
      }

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

      // The root is mainLayout itself; the child lookup skips the root, so a cast is used here and
      // no id is consulted.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.migrate_layout;
      LinearLayout migrateLayout = ViewBindings.findChildViewById(rootView, id);
      if (migrateLayout == null) {
        break missingId;
      }

      id = R.id.migrate_text;
      TextView migrateText = ViewBindings.findChildViewById(rootView, id);
      if (migrateText == null) {
        break missingId;
      }

      id = R.id.shared_local_tabs;
      FrameLayout sharedLocalTabs = ViewBindings.findChildViewById(rootView, id);
      if (sharedLocalTabs == null) {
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
      // The layout must declare this view with the com.shamanland.fab class, or the assignment
      // throws a ClassCastException.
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

      // Reached only after fifteen successful lookups; the root is cast again for the rootView
      // parameter.
      return new MainTransparentBinding((LinearLayout) rootView, betaButton, betaClose, betaSignup,
          emptyfolder, grid, headerLayout, mainLayout, migrateLayout, migrateText, sharedLocalTabs,
          swipeRefresh, trialLayout, trialText, uploadbutton, yearLayout, yearLayoutScroll);
    }
    // The resource name, in package:type/entry form, makes the error readable where the raw
    // integer id would not be.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
