/*
 * Gives typed access to the gallery_bottomsheet layout: a LinearLayout root, a nested LinearLayout
 * and thirteen BottomSheetItem views. Callers get an instance through inflate or bind; inflate
 * builds the tree and hands it to bind. bind resolves each view by ID in field order and throws a
 * NullPointerException naming the first ID it cannot find. The resulting object only holds
 * references and does no work of its own, so any state lives in the views.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.BottomSheetItem;
import com.bravazo.picfolio.R;

public final class GalleryBottomsheetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field name matches the ID acion_folder_thumbnail letter for letter, so callers must use
   * acionFolderThumbnail.
   */
  @NonNull
  public final BottomSheetItem acionFolderThumbnail;

  @NonNull
  public final BottomSheetItem actionCopy;

  @NonNull
  public final BottomSheetItem actionDelete;

  @NonNull
  public final BottomSheetItem actionExport;

  @NonNull
  public final BottomSheetItem actionInfo;

  @NonNull
  public final BottomSheetItem actionMove;

  @NonNull
  public final BottomSheetItem actionRefresh;

  @NonNull
  public final BottomSheetItem actionSettings;

  @NonNull
  public final BottomSheetItem actionShare;

  @NonNull
  public final BottomSheetItem actionShareLink;

  @NonNull
  public final BottomSheetItem actionShowtitle;

  @NonNull
  public final BottomSheetItem actionWallpaper;

  @NonNull
  public final BottomSheetItem actionZoom;

  /**
   * Found by its own ID, nested_layout, unlike rootView, which bind takes as given.
   */
  @NonNull
  public final LinearLayout nestedLayout;

  /**
   * Private, and called only from bind once all fourteen views have been found, so no field is
   * ever null.
   */
  private GalleryBottomsheetBinding(@NonNull LinearLayout rootView,
      @NonNull BottomSheetItem acionFolderThumbnail, @NonNull BottomSheetItem actionCopy,
      @NonNull BottomSheetItem actionDelete, @NonNull BottomSheetItem actionExport,
      @NonNull BottomSheetItem actionInfo, @NonNull BottomSheetItem actionMove,
      @NonNull BottomSheetItem actionRefresh, @NonNull BottomSheetItem actionSettings,
      @NonNull BottomSheetItem actionShare, @NonNull BottomSheetItem actionShareLink,
      @NonNull BottomSheetItem actionShowtitle, @NonNull BottomSheetItem actionWallpaper,
      @NonNull BottomSheetItem actionZoom, @NonNull LinearLayout nestedLayout) {
    this.rootView = rootView;
    this.acionFolderThumbnail = acionFolderThumbnail;
    this.actionCopy = actionCopy;
    this.actionDelete = actionDelete;
    this.actionExport = actionExport;
    this.actionInfo = actionInfo;
    this.actionMove = actionMove;
    this.actionRefresh = actionRefresh;
    this.actionSettings = actionSettings;
    this.actionShare = actionShare;
    this.actionShareLink = actionShareLink;
    this.actionShowtitle = actionShowtitle;
    this.actionWallpaper = actionWallpaper;
    this.actionZoom = actionZoom;
    this.nestedLayout = nestedLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attachment happens through addView, which
    // requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.gallery_bottomsheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryBottomsheetBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // Lookups follow field order. If both action_copy and action_zoom are absent, the error
      // names action_copy, because it is checked first.
      id = R.id.acion_folder_thumbnail;
      BottomSheetItem acionFolderThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (acionFolderThumbnail == null) {
        break missingId;
      }

      id = R.id.action_copy;
      BottomSheetItem actionCopy = ViewBindings.findChildViewById(rootView, id);
      if (actionCopy == null) {
        break missingId;
      }

      id = R.id.action_delete;
      BottomSheetItem actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.action_export;
      BottomSheetItem actionExport = ViewBindings.findChildViewById(rootView, id);
      if (actionExport == null) {
        break missingId;
      }

      id = R.id.action_info;
      BottomSheetItem actionInfo = ViewBindings.findChildViewById(rootView, id);
      if (actionInfo == null) {
        break missingId;
      }

      id = R.id.action_move;
      BottomSheetItem actionMove = ViewBindings.findChildViewById(rootView, id);
      if (actionMove == null) {
        break missingId;
      }

      id = R.id.action_refresh;
      BottomSheetItem actionRefresh = ViewBindings.findChildViewById(rootView, id);
      if (actionRefresh == null) {
        break missingId;
      }

      id = R.id.action_settings;
      BottomSheetItem actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.action_share;
      BottomSheetItem actionShare = ViewBindings.findChildViewById(rootView, id);
      if (actionShare == null) {
        break missingId;
      }

      id = R.id.action_share_link;
      BottomSheetItem actionShareLink = ViewBindings.findChildViewById(rootView, id);
      if (actionShareLink == null) {
        break missingId;
      }

      id = R.id.action_showtitle;
      BottomSheetItem actionShowtitle = ViewBindings.findChildViewById(rootView, id);
      if (actionShowtitle == null) {
        break missingId;
      }

      id = R.id.action_wallpaper;
      BottomSheetItem actionWallpaper = ViewBindings.findChildViewById(rootView, id);
      if (actionWallpaper == null) {
        break missingId;
      }

      id = R.id.action_zoom;
      BottomSheetItem actionZoom = ViewBindings.findChildViewById(rootView, id);
      if (actionZoom == null) {
        break missingId;
      }

      id = R.id.nested_layout;
      LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
      if (nestedLayout == null) {
        break missingId;
      }

      // The root cast throws ClassCastException unless bind received a LinearLayout. It runs only
      // after all fourteen lookups have succeeded.
      return new GalleryBottomsheetBinding((LinearLayout) rootView, acionFolderThumbnail,
          actionCopy, actionDelete, actionExport, actionInfo, actionMove, actionRefresh,
          actionSettings, actionShare, actionShareLink, actionShowtitle, actionWallpaper, actionZoom,
          nestedLayout);
    }
    // Reached only through a break; getResourceName turns the stored id into a readable
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
