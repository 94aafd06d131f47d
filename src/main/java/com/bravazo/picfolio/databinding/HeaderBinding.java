/*
 * Wraps the inflated header layout and exposes its controls as typed, non-null fields. Both
 * inflate overloads inflate the layout resource and pass the root to bind. bind looks up each
 * required child by ID in a fixed order and throws at the first one it cannot find. Only when
 * every lookup succeeds does it call the private constructor. The root view itself also serves as
 * the header field, so the layout's top element must be a FrameLayout.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class HeaderBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton clearsearch;

  @NonNull
  public final FrameLayout header;

  @NonNull
  public final FrameLayout headerAccount;

  @NonNull
  public final ImageButton layoutButton;

  @NonNull
  public final ImageButton ratingFilter;

  @NonNull
  public final Button searchButton;

  @NonNull
  public final EditText searchField;

  @NonNull
  public final LinearLayout searchLayout;

  @NonNull
  public final LinearLayout sortButton;

  @NonNull
  public final ImageView sortDirection;

  @NonNull
  public final FrameLayout sortLayout;

  @NonNull
  public final TextView sortTitle;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private HeaderBinding(@NonNull FrameLayout rootView, @NonNull ImageButton clearsearch,
      @NonNull FrameLayout header, @NonNull FrameLayout headerAccount,
      @NonNull ImageButton layoutButton, @NonNull ImageButton ratingFilter,
      @NonNull Button searchButton, @NonNull EditText searchField,
      @NonNull LinearLayout searchLayout, @NonNull LinearLayout sortButton,
      @NonNull ImageView sortDirection, @NonNull FrameLayout sortLayout,
      @NonNull TextView sortTitle) {
    this.rootView = rootView;
    this.clearsearch = clearsearch;
    this.header = header;
    this.headerAccount = headerAccount;
    this.layoutButton = layoutButton;
    this.ratingFilter = ratingFilter;
    this.searchButton = searchButton;
    this.searchField = searchField;
    this.searchLayout = searchLayout;
    this.sortButton = sortButton;
    this.sortDirection = sortDirection;
    this.sortLayout = sortLayout;
    this.sortTitle = sortTitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The outermost view of the layout, which callers add to a parent or set as content; the child
    // fields all sit inside it.
    return rootView;
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HeaderBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is always false here, so a given parent is used only to build layout params for
    // the root, and attaching happens explicitly below.
    View root = inflater.inflate(R.layout.header, parent, false);
    if (attachToParent) {
      // parent must be non-null when attachToParent is true, or this call throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    int id;
    // A labeled block: a failed lookup breaks out to the error path after it, and id still holds
    // the ID that was being searched for at that moment.
    missingId: {
      id = R.id.clearsearch;
      ImageButton clearsearch = ViewBindings.findChildViewById(rootView, id);
      if (clearsearch == null) {
        break missingId;
      }

      // This is a cast of the root, not a child lookup, so a root that is not a FrameLayout fails
      // here with ClassCastException.
      FrameLayout header = (FrameLayout) rootView;

      id = R.id.header_account;
      FrameLayout headerAccount = ViewBindings.findChildViewById(rootView, id);
      if (headerAccount == null) {
        break missingId;
      }

      id = R.id.layout_button;
      ImageButton layoutButton = ViewBindings.findChildViewById(rootView, id);
      if (layoutButton == null) {
        break missingId;
      }

      id = R.id.ratingFilter;
      ImageButton ratingFilter = ViewBindings.findChildViewById(rootView, id);
      if (ratingFilter == null) {
        break missingId;
      }

      id = R.id.searchButton;
      Button searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchField;
      EditText searchField = ViewBindings.findChildViewById(rootView, id);
      if (searchField == null) {
        break missingId;
      }

      id = R.id.search_layout;
      LinearLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.sort_button;
      LinearLayout sortButton = ViewBindings.findChildViewById(rootView, id);
      if (sortButton == null) {
        break missingId;
      }

      id = R.id.sort_direction;
      ImageView sortDirection = ViewBindings.findChildViewById(rootView, id);
      if (sortDirection == null) {
        break missingId;
      }

      id = R.id.sort_layout;
      FrameLayout sortLayout = ViewBindings.findChildViewById(rootView, id);
      if (sortLayout == null) {
        break missingId;
      }

      id = R.id.sort_title;
      TextView sortTitle = ViewBindings.findChildViewById(rootView, id);
      if (sortTitle == null) {
        break missingId;
      }

      // Reached only when all eleven child lookups returned non-null views.
      return new HeaderBinding((FrameLayout) rootView, clearsearch, header, headerAccount,
          layoutButton, ratingFilter, searchButton, searchField, searchLayout, sortButton,
          sortDirection, sortLayout, sortTitle);
    }
    // Turns the numeric ID into its resource name so the message is readable. For example, if
    // clearsearch is found but header_account is not, the block exits with id equal to
    // R.id.header_account, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
