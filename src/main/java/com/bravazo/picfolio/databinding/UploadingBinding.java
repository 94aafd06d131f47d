/*
 * Binds the uploading layout, a LinearLayout root holding three buttons, a ListView, a text view
 * and an inner LinearLayout, and exposes each of them as a final field. inflate builds the tree
 * from R.layout.uploading and delegates to bind. bind resolves all six ids and throws on the first
 * absent one, so a returned binding never holds a null reference.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class UploadingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button clear;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView nophotos;

  @NonNull
  public final Button retry;

  @NonNull
  public final LinearLayout singlelayout;

  private UploadingBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button clear, @NonNull ListView list, @NonNull TextView nophotos,
      @NonNull Button retry, @NonNull LinearLayout singlelayout) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.clear = clear;
    this.list = list;
    this.nophotos = nophotos;
    this.retry = retry;
    this.singlelayout = singlelayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadingBinding inflate(@NonNull LayoutInflater inflater) {
    // The root is inflated without a parent and is not attached, so the caller adds getRoot() to
    // the view hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against the parent without attaching lets the inflater produce the parent's layout
    // params. The manual addView below then attaches the root only when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.uploading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadingBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // Each step records its id before the lookup, so a break reports the first view that is absent
    // in this order; with cancel and clear present but list absent, the message names list.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.clear;
      Button clear = ViewBindings.findChildViewById(rootView, id);
      if (clear == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.nophotos;
      TextView nophotos = ViewBindings.findChildViewById(rootView, id);
      if (nophotos == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.singlelayout;
      LinearLayout singlelayout = ViewBindings.findChildViewById(rootView, id);
      if (singlelayout == null) {
        break missingId;
      }

      return new UploadingBinding((LinearLayout) rootView, cancel, clear, list, nophotos, retry,
          singlelayout);
    }
    // Called only on failure, so id names the missing view; getResourceName turns it into a full
    // package:type/entry string for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
