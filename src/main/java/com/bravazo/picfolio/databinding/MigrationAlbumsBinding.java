/*
 * Binds the views of the album migration layout, which holds a heading, a list and three buttons
 * inside a button row, to final fields. inflate creates the layout and forwards the root to bind.
 * bind resolves six children by id, takes the root as mainLayout, and throws naming the first id
 * it cannot find.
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

/**
 * Each field is set once by the private constructor; the root is also exposed as mainLayout.
 */
public final class MigrationAlbumsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button deselectall;

  @NonNull
  public final TextView heading;

  @NonNull
  public final ListView list;

  /**
   * Comes from the root cast, not from an id lookup.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final Button select;

  @NonNull
  public final LinearLayout selectButtons;

  @NonNull
  public final Button selectall;

  private MigrationAlbumsBinding(@NonNull LinearLayout rootView, @NonNull Button deselectall,
      @NonNull TextView heading, @NonNull ListView list, @NonNull LinearLayout mainLayout,
      @NonNull Button select, @NonNull LinearLayout selectButtons, @NonNull Button selectall) {
    this.rootView = rootView;
    this.deselectall = deselectall;
    this.heading = heading;
    this.list = list;
    this.mainLayout = mainLayout;
    this.select = select;
    this.selectButtons = selectButtons;
    this.selectall = selectall;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MigrationAlbumsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching happens through addView only when attachToParent is true; parent must then be
   * non-null.
   */
  @NonNull
  public static MigrationAlbumsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.migration_albums, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order of checks: deselectall, heading, list, select, selectButtons, selectall. If list is
   * missing, the exception names list and select onward are not checked.
   */
  @NonNull
  public static MigrationAlbumsBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.deselectall;
      Button deselectall = ViewBindings.findChildViewById(rootView, id);
      if (deselectall == null) {
        break missingId;
      }

      id = R.id.heading;
      TextView heading = ViewBindings.findChildViewById(rootView, id);
      if (heading == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The child lookup does not match the root, so mainLayout is obtained by casting the root
      // directly.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.select;
      Button select = ViewBindings.findChildViewById(rootView, id);
      if (select == null) {
        break missingId;
      }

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

      // Every argument is non-null here, because each of the six lookups passed its check.
      return new MigrationAlbumsBinding((LinearLayout) rootView, deselectall, heading, list,
          mainLayout, select, selectButtons, selectall);
    }
    // Turns the failing integer id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
