/*
 * Gives typed access to the thirteen views of the thumbnails bottom sheet layout: twelve
 * BottomSheetItem entries and one nested LinearLayout. inflate builds the tree and passes the root
 * to bind. bind looks up each id in turn and builds the binding only once all of them are found.
 * The fields are final and public, so callers reach the entries directly, for example to attach
 * click handlers, and cannot swap them out.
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

public final class ThumbnailsBottomsheetBinding implements ViewBinding {
  /**
   * The inflated root; bind casts it to LinearLayout only after every child lookup has passed.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BottomSheetItem actionDelete;

  @NonNull
  public final BottomSheetItem actionExport;

  @NonNull
  public final BottomSheetItem actionHideshow;

  @NonNull
  public final BottomSheetItem actionImportgooglephotos;

  @NonNull
  public final BottomSheetItem actionMultiselect;

  @NonNull
  public final BottomSheetItem actionNewFolder;

  @NonNull
  public final BottomSheetItem actionOffline;

  @NonNull
  public final BottomSheetItem actionReload;

  @NonNull
  public final BottomSheetItem actionSendlogs;

  @NonNull
  public final BottomSheetItem actionSettings;

  @NonNull
  public final BottomSheetItem actionSort;

  @NonNull
  public final BottomSheetItem actionUpload;

  /**
   * Unlike the root in the other thumbnail bindings, this LinearLayout is a child found by id, not
   * the root itself.
   */
  @NonNull
  public final LinearLayout nestedLayout;

  /**
   * Arguments are matched by position, and twelve of them share the type BottomSheetItem, so
   * swapping two at the call in bind still compiles but wires each field to the wrong entry.
   */
  private ThumbnailsBottomsheetBinding(@NonNull LinearLayout rootView,
      @NonNull BottomSheetItem actionDelete, @NonNull BottomSheetItem actionExport,
      @NonNull BottomSheetItem actionHideshow, @NonNull BottomSheetItem actionImportgooglephotos,
      @NonNull BottomSheetItem actionMultiselect, @NonNull BottomSheetItem actionNewFolder,
      @NonNull BottomSheetItem actionOffline, @NonNull BottomSheetItem actionReload,
      @NonNull BottomSheetItem actionSendlogs, @NonNull BottomSheetItem actionSettings,
      @NonNull BottomSheetItem actionSort, @NonNull BottomSheetItem actionUpload,
      @NonNull LinearLayout nestedLayout) {
    this.rootView = rootView;
    this.actionDelete = actionDelete;
    this.actionExport = actionExport;
    this.actionHideshow = actionHideshow;
    this.actionImportgooglephotos = actionImportgooglephotos;
    this.actionMultiselect = actionMultiselect;
    this.actionNewFolder = actionNewFolder;
    this.actionOffline = actionOffline;
    this.actionReload = actionReload;
    this.actionSendlogs = actionSendlogs;
    this.actionSettings = actionSettings;
    this.actionSort = actionSort;
    this.actionUpload = actionUpload;
    this.nestedLayout = nestedLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut for building the layout detached, with no parent to supply layout params.
   */
  @NonNull
  public static ThumbnailsBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by addView after inflation rather than by the inflater, so a true
   * attachToParent with a null parent fails at parent.addView.
   */
  @NonNull
  public static ThumbnailsBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.thumbnails_bottomsheet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each failed lookup jumps to the shared throw at the end, so the caller sees a
   * NullPointerException naming one id, never a null field.
   */
  @NonNull
  public static ThumbnailsBottomsheetBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The order of the checks decides which id gets reported: if action_export and action_upload
    // are both missing, action_export is named because it is checked second.
    missingId: {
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

      id = R.id.action_hideshow;
      BottomSheetItem actionHideshow = ViewBindings.findChildViewById(rootView, id);
      if (actionHideshow == null) {
        break missingId;
      }

      id = R.id.action_importgooglephotos;
      BottomSheetItem actionImportgooglephotos = ViewBindings.findChildViewById(rootView, id);
      if (actionImportgooglephotos == null) {
        break missingId;
      }

      id = R.id.action_multiselect;
      BottomSheetItem actionMultiselect = ViewBindings.findChildViewById(rootView, id);
      if (actionMultiselect == null) {
        break missingId;
      }

      id = R.id.action_new_folder;
      BottomSheetItem actionNewFolder = ViewBindings.findChildViewById(rootView, id);
      if (actionNewFolder == null) {
        break missingId;
      }

      id = R.id.action_offline;
      BottomSheetItem actionOffline = ViewBindings.findChildViewById(rootView, id);
      if (actionOffline == null) {
        break missingId;
      }

      id = R.id.action_reload;
      BottomSheetItem actionReload = ViewBindings.findChildViewById(rootView, id);
      if (actionReload == null) {
        break missingId;
      }

      id = R.id.action_sendlogs;
      BottomSheetItem actionSendlogs = ViewBindings.findChildViewById(rootView, id);
      if (actionSendlogs == null) {
        break missingId;
      }

      id = R.id.action_settings;
      BottomSheetItem actionSettings = ViewBindings.findChildViewById(rootView, id);
      if (actionSettings == null) {
        break missingId;
      }

      id = R.id.action_sort;
      BottomSheetItem actionSort = ViewBindings.findChildViewById(rootView, id);
      if (actionSort == null) {
        break missingId;
      }

      id = R.id.action_upload;
      BottomSheetItem actionUpload = ViewBindings.findChildViewById(rootView, id);
      if (actionUpload == null) {
        break missingId;
      }

      // Checked last, so it is reported only when all twelve action entries were found.
      id = R.id.nested_layout;
      LinearLayout nestedLayout = ViewBindings.findChildViewById(rootView, id);
      if (nestedLayout == null) {
        break missingId;
      }

      // The root is cast only here, so a root that is not a LinearLayout throws ClassCastException
      // after all thirteen lookups succeed, not before them.
      return new ThumbnailsBottomsheetBinding((LinearLayout) rootView, actionDelete, actionExport,
          actionHideshow, actionImportgooglephotos, actionMultiselect, actionNewFolder,
          actionOffline, actionReload, actionSendlogs, actionSettings, actionSort, actionUpload,
          nestedLayout);
    }
    // id holds the lookup that broke out of the block, resolved to its full resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
