/*
 * Gives typed access to the three buttons and the divider of the local_tabs layout, whose root
 * must be a LinearLayout. inflate creates the tree and passes its root to bind. bind finds each
 * child by id, takes the root itself as localTabLayout, and builds the binding. The first missing
 * id stops binding with a NullPointerException naming it.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class LocalTabsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonLocal;

  @NonNull
  public final Button buttonNetwork;

  @NonNull
  public final Button buttonService;

  @NonNull
  public final LinearLayout localTabLayout;

  @NonNull
  public final TextView networkDivider;

  private LocalTabsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonLocal,
      @NonNull Button buttonNetwork, @NonNull Button buttonService,
      @NonNull LinearLayout localTabLayout, @NonNull TextView networkDivider) {
    this.rootView = rootView;
    this.buttonLocal = buttonLocal;
    this.buttonNetwork = buttonNetwork;
    this.buttonService = buttonService;
    this.localTabLayout = localTabLayout;
    this.networkDivider = networkDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LocalTabsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocalTabsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.local_tabs, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null or addView throws NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LocalTabsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.buttonLocal;
      Button buttonLocal = ViewBindings.findChildViewById(rootView, id);
      if (buttonLocal == null) {
        break missingId;
      }

      id = R.id.buttonNetwork;
      Button buttonNetwork = ViewBindings.findChildViewById(rootView, id);
      if (buttonNetwork == null) {
        break missingId;
      }

      id = R.id.buttonService;
      Button buttonService = ViewBindings.findChildViewById(rootView, id);
      if (buttonService == null) {
        break missingId;
      }

      // Taken by cast because the root is not searched as its own child; a root that is not a
      // LinearLayout throws ClassCastException here.
      LinearLayout localTabLayout = (LinearLayout) rootView;

      // The id is network_divider while the field is networkDivider; lookup uses only the id, so
      // renaming the field alone leaves binding working.
      id = R.id.network_divider;
      TextView networkDivider = ViewBindings.findChildViewById(rootView, id);
      if (networkDivider == null) {
        break missingId;
      }

      return new LocalTabsBinding((LinearLayout) rootView, buttonLocal, buttonNetwork, buttonService,
          localTabLayout, networkDivider);
    }
    // id holds the failing lookup; for example, if only buttonService is absent, the message names
    // buttonService's id resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
