/*
 * Binds the views of the migration results layout: a scroll view, three message texts and a radio
 * group with two radio buttons. The inflate overloads create the layout and pass its root to bind.
 * bind looks up all seven by id and builds the instance through the private constructor only if
 * each is found; otherwise it throws naming the first missing id. The root must be a LinearLayout
 * for the cast in bind to succeed.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

/**
 * Immutable set of view references; unlike the main bindings, it has no field aliasing the root.
 */
public final class MigrationResultsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView migrationMessage;

  @NonNull
  public final TextView migrationMessage2;

  @NonNull
  public final TextView migrationMessage3;

  /**
   * Looked up on its own by id; bind does not check that it lies inside selectImport.
   */
  @NonNull
  public final RadioButton selectAlbums;

  @NonNull
  public final RadioGroup selectImport;

  @NonNull
  public final RadioButton selectPhotos;

  /**
   * Reachable only from bind, once all seven views are found.
   */
  private MigrationResultsBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView messageScrollview, @NonNull TextView migrationMessage,
      @NonNull TextView migrationMessage2, @NonNull TextView migrationMessage3,
      @NonNull RadioButton selectAlbums, @NonNull RadioGroup selectImport,
      @NonNull RadioButton selectPhotos) {
    this.rootView = rootView;
    this.messageScrollview = messageScrollview;
    this.migrationMessage = migrationMessage;
    this.migrationMessage2 = migrationMessage2;
    this.migrationMessage3 = migrationMessage3;
    this.selectAlbums = selectAlbums;
    this.selectImport = selectImport;
    this.selectPhotos = selectPhotos;
  }

  /**
   * Returns the root passed to bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MigrationResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only shapes the root's layout params during inflation; the root is added to it only
   * when attachToParent is true, which then requires a non-null parent.
   */
  @NonNull
  public static MigrationResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.migration_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks run in this order: message_scrollview, migration_message, migration_message2,
   * migration_message3, select_albums, select_import, select_photos. If migration_message2 is
   * absent, the block exits on the third check with id still holding that resource, so the
   * exception names migration_message2.
   */
  @NonNull
  public static MigrationResultsBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by its resource name.
    int id;
    missingId: {
      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.migration_message;
      TextView migrationMessage = ViewBindings.findChildViewById(rootView, id);
      if (migrationMessage == null) {
        break missingId;
      }

      id = R.id.migration_message2;
      TextView migrationMessage2 = ViewBindings.findChildViewById(rootView, id);
      if (migrationMessage2 == null) {
        break missingId;
      }

      id = R.id.migration_message3;
      TextView migrationMessage3 = ViewBindings.findChildViewById(rootView, id);
      if (migrationMessage3 == null) {
        break missingId;
      }

      id = R.id.select_albums;
      RadioButton selectAlbums = ViewBindings.findChildViewById(rootView, id);
      if (selectAlbums == null) {
        break missingId;
      }

      id = R.id.select_import;
      RadioGroup selectImport = ViewBindings.findChildViewById(rootView, id);
      if (selectImport == null) {
        break missingId;
      }

      id = R.id.select_photos;
      RadioButton selectPhotos = ViewBindings.findChildViewById(rootView, id);
      if (selectPhotos == null) {
        break missingId;
      }

      // All seven arguments are non-null here; the cast of the root throws if the layout's top
      // view is not a LinearLayout.
      return new MigrationResultsBinding((LinearLayout) rootView, messageScrollview,
          migrationMessage, migrationMessage2, migrationMessage3, selectAlbums, selectImport,
          selectPhotos);
    }
    // Uses the resource name of the first failing id, in package:type/entry form, in the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
