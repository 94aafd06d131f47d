/*
 * Binds the views of the slideshowalbums layout to typed fields, so callers need not look them up
 * by id. Either inflate overload creates the layout and passes its root to bind. bind finds each
 * required child in a fixed order, then either builds the binding or throws naming the first id it
 * could not find. The result holds the root and eight view references, and the private constructor
 * makes bind the only way to get one.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class SlideshowalbumsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton allAlbums;

  @NonNull
  public final Button deselectall;

  @NonNull
  public final ListView list;

  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final LinearLayout selectButtons;

  @NonNull
  public final Button selectall;

  @NonNull
  public final RadioButton singleAlbum;

  @NonNull
  public final TextView slideshowalbumsHeading;

  private SlideshowalbumsBinding(@NonNull LinearLayout rootView, @NonNull RadioButton allAlbums,
      @NonNull Button deselectall, @NonNull ListView list, @NonNull LinearLayout mainLayout,
      @NonNull LinearLayout selectButtons, @NonNull Button selectall,
      @NonNull RadioButton singleAlbum, @NonNull TextView slideshowalbumsHeading) {
    this.rootView = rootView;
    this.allAlbums = allAlbums;
    this.deselectall = deselectall;
    this.list = list;
    this.mainLayout = mainLayout;
    this.selectButtons = selectButtons;
    this.selectall = selectall;
    this.singleAlbum = singleAlbum;
    this.slideshowalbumsHeading = slideshowalbumsHeading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SlideshowalbumsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SlideshowalbumsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is left to the next step. Because of that, attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.slideshowalbums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SlideshowalbumsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.allAlbums;
      // ViewBindings.findChildViewById searches below rootView, skips rootView itself, and returns
      // null when no descendant has the id.
      RadioButton allAlbums = ViewBindings.findChildViewById(rootView, id);
      if (allAlbums == null) {
        break missingId;
      }

      id = R.id.deselectall;
      Button deselectall = ViewBindings.findChildViewById(rootView, id);
      if (deselectall == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root view itself fills mainLayout, so it needs no lookup and no missing check. A root
      // that is not a LinearLayout fails here with a ClassCastException.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.selectButtons;
      LinearLayout selectButtons = ViewBindings.findChildViewById(rootView, id);
      if (selectButtons == null) {
        break missingId;
      }

      id = R.id.selectall;
      Button selectall = ViewBindings.findChildViewById(rootView, id);
      if (selectall == null) {
        break missingId;
      }

      id = R.id.singleAlbum;
      RadioButton singleAlbum = ViewBindings.findChildViewById(rootView, id);
      if (singleAlbum == null) {
        break missingId;
      }

      id = R.id.slideshowalbums_heading;
      TextView slideshowalbumsHeading = ViewBindings.findChildViewById(rootView, id);
      if (slideshowalbumsHeading == null) {
        break missingId;
      }

      return new SlideshowalbumsBinding((LinearLayout) rootView, allAlbums, deselectall, list,
          mainLayout, selectButtons, selectall, singleAlbum, slideshowalbumsHeading);
    }
    // Reached only through a break, when id still holds the id assigned just before the failed
    // lookup. getResourceName turns it into a full name, so a missing list gives "Missing required
    // view with ID: com.bravazo.picfolio:id/list".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
