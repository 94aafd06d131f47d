/*
 * Binds the startimport layout, whose root is a FrameLayout, to six typed fields: three text
 * views, a button and two linear layouts. Either inflate overload creates the layout and calls
 * bind. bind requires all six children and throws a NullPointerException naming the first id it
 * fails to find. Callers reach the views through the fields and the whole tree through getRoot.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class StartimportBinding implements ViewBinding {
  /**
   * Typed as FrameLayout, so getRoot returns it without a cast at the call site.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView code;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final Button importButton;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView qrlabel;

  @NonNull
  public final LinearLayout qrlayout;

  /**
   * Reachable only from bind, after all six lookups have succeeded.
   */
  private StartimportBinding(@NonNull FrameLayout rootView, @NonNull TextView code,
      @NonNull TextView codeLabel, @NonNull Button importButton, @NonNull LinearLayout layout,
      @NonNull TextView qrlabel, @NonNull LinearLayout qrlayout) {
    this.rootView = rootView;
    this.code = code;
    this.codeLabel = codeLabel;
    this.importButton = importButton;
    this.layout = layout;
    this.qrlabel = qrlabel;
    this.qrlayout = qrlayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StartimportBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no layout params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StartimportBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below, so attachToParent true
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.startimport, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StartimportBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // Lookups run in the order code, code_label, import_button, layout, qrlabel, qrlayout. If
    // several views are absent, only the first of these appears in the exception.
    missingId: {
      id = R.id.code;
      TextView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.code_label;
      TextView codeLabel = ViewBindings.findChildViewById(rootView, id);
      if (codeLabel == null) {
        break missingId;
      }

      id = R.id.import_button;
      Button importButton = ViewBindings.findChildViewById(rootView, id);
      if (importButton == null) {
        break missingId;
      }

      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.qrlabel;
      TextView qrlabel = ViewBindings.findChildViewById(rootView, id);
      if (qrlabel == null) {
        break missingId;
      }

      id = R.id.qrlayout;
      LinearLayout qrlayout = ViewBindings.findChildViewById(rootView, id);
      if (qrlayout == null) {
        break missingId;
      }

      // No child here is the root itself, so the root is cast only once, to FrameLayout.
      return new StartimportBinding((FrameLayout) rootView, code, codeLabel, importButton, layout,
          qrlabel, qrlayout);
    }
    // id holds the id of the failed lookup, for example R.id.qrlabel when only that view is
    // missing. getResourceName gives its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
