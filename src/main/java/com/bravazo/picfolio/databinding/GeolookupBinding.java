/*
 * Binds the geolookup layout: an EditText, a Button and a ListView inside a LinearLayout root,
 * which is also exposed as mainLayout. inflate creates the tree and calls bind. bind resolves the
 * three children by ID and throws an exception naming the first one that is missing.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class GeolookupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView listview;

  /**
   * Same object as rootView, not a separate child.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final EditText search;

  @NonNull
  public final Button searchButton;

  private GeolookupBinding(@NonNull LinearLayout rootView, @NonNull ListView listview,
      @NonNull LinearLayout mainLayout, @NonNull EditText search, @NonNull Button searchButton) {
    this.rootView = rootView;
    this.listview = listview;
    this.mainLayout = mainLayout;
    this.search = search;
    this.searchButton = searchButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GeolookupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GeolookupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; with attachToParent true, parent must be non-null
    // for addView below.
    View root = inflater.inflate(R.layout.geolookup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GeolookupBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      id = R.id.listview;
      ListView listview = ViewBindings.findChildViewById(rootView, id);
      if (listview == null) {
        break missingId;
      }

      // mainLayout is the root itself, taken by cast rather than by lookup. A root that is not a
      // LinearLayout throws ClassCastException here, after listview was found but before search
      // and searchButton are checked.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.searchButton;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      return new GeolookupBinding((LinearLayout) rootView, listview, mainLayout, search,
          searchButton);
    }
    // Reached only on a break. For example, a layout without the search field reports the resource
    // name of R.id.search.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
