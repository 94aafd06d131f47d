/*
 * Wraps the gallery layout, whose FrameLayout root holds nineteen public view references: buttons,
 * text views, a progress bar, a rating bar, an image view and nested layouts. inflate always ends
 * in bind. bind resolves each view by ID in the alphabetical order of the fields and stops at the
 * first one that is absent. One field, framelayout, is not looked up: it is the root view itself,
 * so framelayout and getRoot() return the same object.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

public final class GalleryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottom;

  @NonNull
  public final ImageButton commentsbutton;

  @NonNull
  public final TextView count;

  /**
   * Same object as rootView; bind takes it from the root instead of searching for it.
   */
  @NonNull
  public final FrameLayout framelayout;

  @NonNull
  public final LinearLayout gallerylayout;

  @NonNull
  public final TextView header;

  @NonNull
  public final ProgressBar indeterminateProgress;

  @NonNull
  public final ImageButton infobutton;

  @NonNull
  public final ImageButton left;

  @NonNull
  public final TextView loading;

  @NonNull
  public final ImageButton mapbutton;

  /**
   * FloatingActionButton here is the class imported from com.shamanland.fab, so its methods are
   * that library's.
   */
  @NonNull
  public final FloatingActionButton menubutton;

  @NonNull
  public final FrameLayout progresslayout;

  @NonNull
  public final RatingBar ratingbar;

  @NonNull
  public final ImageButton right;

  @NonNull
  public final ImageView screen;

  @NonNull
  public final FrameLayout sleep;

  @NonNull
  public final TextView spacer;

  @NonNull
  public final ImageButton zoombutton;

  /**
   * Only bind calls this private constructor, and only after every lookup has succeeded, which is
   * why every field can be marked NonNull.
   */
  private GalleryBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottom,
      @NonNull ImageButton commentsbutton, @NonNull TextView count, @NonNull FrameLayout framelayout,
      @NonNull LinearLayout gallerylayout, @NonNull TextView header,
      @NonNull ProgressBar indeterminateProgress, @NonNull ImageButton infobutton,
      @NonNull ImageButton left, @NonNull TextView loading, @NonNull ImageButton mapbutton,
      @NonNull FloatingActionButton menubutton, @NonNull FrameLayout progresslayout,
      @NonNull RatingBar ratingbar, @NonNull ImageButton right, @NonNull ImageView screen,
      @NonNull FrameLayout sleep, @NonNull TextView spacer, @NonNull ImageButton zoombutton) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.commentsbutton = commentsbutton;
    this.count = count;
    this.framelayout = framelayout;
    this.gallerylayout = gallerylayout;
    this.header = header;
    this.indeterminateProgress = indeterminateProgress;
    this.infobutton = infobutton;
    this.left = left;
    this.loading = loading;
    this.mapbutton = mapbutton;
    this.menubutton = menubutton;
    this.progresslayout = progresslayout;
    this.ratingbar = ratingbar;
    this.right = right;
    this.screen = screen;
    this.sleep = sleep;
    this.spacer = spacer;
    this.zoombutton = zoombutton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut that inflates with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only so layout params match it. Attachment happens through addView,
    // which throws NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // Any failed lookup breaks out of the missingId block to the throw below, with id still
      // holding that view's ID.
      id = R.id.bottom;
      LinearLayout bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      id = R.id.commentsbutton;
      ImageButton commentsbutton = ViewBindings.findChildViewById(rootView, id);
      if (commentsbutton == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      // The root is cast here without a lookup. A root that is not a FrameLayout therefore throws
      // ClassCastException at this point, before the remaining lookups run.
      FrameLayout framelayout = (FrameLayout) rootView;

      id = R.id.gallerylayout;
      LinearLayout gallerylayout = ViewBindings.findChildViewById(rootView, id);
      if (gallerylayout == null) {
        break missingId;
      }

      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.indeterminate_progress;
      ProgressBar indeterminateProgress = ViewBindings.findChildViewById(rootView, id);
      if (indeterminateProgress == null) {
        break missingId;
      }

      id = R.id.infobutton;
      ImageButton infobutton = ViewBindings.findChildViewById(rootView, id);
      if (infobutton == null) {
        break missingId;
      }

      id = R.id.left;
      ImageButton left = ViewBindings.findChildViewById(rootView, id);
      if (left == null) {
        break missingId;
      }

      id = R.id.loading;
      TextView loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.mapbutton;
      ImageButton mapbutton = ViewBindings.findChildViewById(rootView, id);
      if (mapbutton == null) {
        break missingId;
      }

      // findChildViewById is generic and returns whatever type the variable asks for. A view of
      // another class under this ID therefore surfaces as ClassCastException, not as the
      // missing-view error.
      id = R.id.menubutton;
      FloatingActionButton menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.progresslayout;
      FrameLayout progresslayout = ViewBindings.findChildViewById(rootView, id);
      if (progresslayout == null) {
        break missingId;
      }

      id = R.id.ratingbar;
      RatingBar ratingbar = ViewBindings.findChildViewById(rootView, id);
      if (ratingbar == null) {
        break missingId;
      }

      id = R.id.right;
      ImageButton right = ViewBindings.findChildViewById(rootView, id);
      if (right == null) {
        break missingId;
      }

      id = R.id.screen;
      ImageView screen = ViewBindings.findChildViewById(rootView, id);
      if (screen == null) {
        break missingId;
      }

      id = R.id.sleep;
      FrameLayout sleep = ViewBindings.findChildViewById(rootView, id);
      if (sleep == null) {
        break missingId;
      }

      id = R.id.spacer;
      TextView spacer = ViewBindings.findChildViewById(rootView, id);
      if (spacer == null) {
        break missingId;
      }

      id = R.id.zoombutton;
      ImageButton zoombutton = ViewBindings.findChildViewById(rootView, id);
      if (zoombutton == null) {
        break missingId;
      }

      // rootView is cast again even though framelayout already holds it, so both arguments are the
      // same FrameLayout.
      return new GalleryBinding((FrameLayout) rootView, bottom, commentsbutton, count, framelayout,
          gallerylayout, header, indeterminateProgress, infobutton, left, loading, mapbutton,
          menubutton, progresslayout, ratingbar, right, screen, sleep, spacer, zoombutton);
    }
    // Reached only through a break, so id holds the first absent view. For example, a layout that
    // lacks only zoombutton gets past every earlier field and reports the resource name of
    // R.id.zoombutton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
