/*
 * Binds the importing layout, exposing its background image, text views, inner layout and progress
 * bar as non-null fields. The inflate overloads inflate the layout and pass its root to bind. bind
 * resolves six child IDs in order, throws on the first one that is missing, and otherwise wraps
 * the root, which must be a FrameLayout.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class ImportingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final TextView importImporting;

  @NonNull
  public final TextView importingXofy;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView storageLine;

  /**
   * Private, so instances come only from bind after each view has passed its null check.
   */
  private ImportingBinding(@NonNull FrameLayout rootView, @NonNull ImageView background,
      @NonNull TextView importImporting, @NonNull TextView importingXofy,
      @NonNull LinearLayout layout, @NonNull ProgressBar progress, @NonNull TextView storageLine) {
    this.rootView = rootView;
    this.background = background;
    this.importImporting = importImporting;
    this.importingXofy = importingXofy;
    this.layout = layout;
    this.progress = progress;
    this.storageLine = storageLine;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false; the parent, when present, only provides layout params, and
    // attaching is handled just below.
    View root = inflater.inflate(R.layout.importing, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException at this call.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportingBinding bind(@NonNull View rootView) {
    int id;
    // On a null lookup, control breaks to the throw after this block, with id still set to the ID
    // being searched for.
    missingId: {
      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.import_importing;
      TextView importImporting = ViewBindings.findChildViewById(rootView, id);
      if (importImporting == null) {
        break missingId;
      }

      id = R.id.importing_xofy;
      TextView importingXofy = ViewBindings.findChildViewById(rootView, id);
      if (importingXofy == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.storageLine;
      TextView storageLine = ViewBindings.findChildViewById(rootView, id);
      if (storageLine == null) {
        break missingId;
      }

      // Reached only after all six lookups returned views; the root must be a FrameLayout or the
      // cast throws ClassCastException.
      return new ImportingBinding((FrameLayout) rootView, background, importImporting,
          importingXofy, layout, progress, storageLine);
    }
    // For example, if background, import_importing and importing_xofy are found but layout is not,
    // id equals R.id.layout and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
