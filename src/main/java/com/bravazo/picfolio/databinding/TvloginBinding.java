/*
 * Gives typed access to the five views of the tvlogin layout: three TextViews and two
 * LinearLayouts under a FrameLayout root. inflate creates the tree and calls bind. bind finds each
 * id in the order code, code_label, layout, qrlabel, qrlayout and builds the binding only when all
 * five exist. Otherwise it throws a NullPointerException that names the first absent id.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class TvloginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView code;

  @NonNull
  public final TextView codeLabel;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView qrlabel;

  @NonNull
  public final LinearLayout qrlayout;

  /**
   * Three TextView and two LinearLayout parameters are passed by position, so mixing up two of the
   * same type at the call site still compiles.
   */
  private TvloginBinding(@NonNull FrameLayout rootView, @NonNull TextView code,
      @NonNull TextView codeLabel, @NonNull LinearLayout layout, @NonNull TextView qrlabel,
      @NonNull LinearLayout qrlayout) {
    this.rootView = rootView;
    this.code = code;
    this.codeLabel = codeLabel;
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
  public static TvloginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params during inflation; a true attachToParent then calls
   * parent.addView, so it needs a non-null parent.
   */
  @NonNull
  public static TvloginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.tvlogin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A view with a matching id but another class fails with ClassCastException at its assignment,
   * not with the missing-view error.
   */
  @NonNull
  public static TvloginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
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

      // The root is cast to FrameLayout only after all five lookups succeed, so a wrong root type
      // shows up last.
      return new TvloginBinding((FrameLayout) rootView, code, codeLabel, layout, qrlabel, qrlayout);
    }
    // id still holds the lookup that failed; getResourceName turns it into the full name shown in
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
