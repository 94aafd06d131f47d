/*
 * Binds the wizard_photo layout: two RadioGroups (background_method and crop_method), four
 * RadioButtons, three title TextViews and a ScrollView under a LinearLayout root. inflate builds
 * the tree and defers to bind. bind looks up the ten children in a fixed order, casts them and the
 * root, and builds the instance. The first missing ID aborts binding with a NullPointerException
 * naming it.
 */
package com.bravazo.sharedlibrary.databinding;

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

import com.bravazo.sharedlibrary.R;

public final class WizardPhotoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton backgroundBlack;

  @NonNull
  public final RadioButton backgroundBlur;

  /**
   * One of two RadioGroups; bind does not tie background_black or background_blur to this group,
   * it only checks that each ID resolves to a view of its field type.
   */
  @NonNull
  public final RadioGroup backgroundMethod;

  @NonNull
  public final TextView backgroundTitle;

  @NonNull
  public final RadioGroup cropMethod;

  @NonNull
  public final RadioButton cropNone;

  @NonNull
  public final RadioButton cropSimilar;

  @NonNull
  public final TextView cropTitle;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView photoTitle;

  /**
   * Reached only through bind, so every argument has already been found non-null.
   */
  private WizardPhotoBinding(@NonNull LinearLayout rootView, @NonNull RadioButton backgroundBlack,
      @NonNull RadioButton backgroundBlur, @NonNull RadioGroup backgroundMethod,
      @NonNull TextView backgroundTitle, @NonNull RadioGroup cropMethod,
      @NonNull RadioButton cropNone, @NonNull RadioButton cropSimilar,
      @NonNull TextView cropTitle, @NonNull ScrollView messageScrollview,
      @NonNull TextView photoTitle) {
    this.rootView = rootView;
    this.backgroundBlack = backgroundBlack;
    this.backgroundBlur = backgroundBlur;
    this.backgroundMethod = backgroundMethod;
    this.backgroundTitle = backgroundTitle;
    this.cropMethod = cropMethod;
    this.cropNone = cropNone;
    this.cropSimilar = cropSimilar;
    this.cropTitle = cropTitle;
    this.messageScrollview = messageScrollview;
    this.photoTitle = photoTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Detached inflation with the parent's layout parameters; addView below runs only when
    // attachToParent is true, and then parent must be non-null.
    View root = inflater.inflate(R.layout.wizard_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardPhotoBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    // Lookups run background_black, background_blur, background_method, background_title,
    // crop_method, crop_none, crop_similar, crop_title, message_scrollview, photo_title; with
    // crop_none and photo_title both missing, id holds crop_none at the break and only it is
    // reported.
    missingId: {
      id = R.id.background_black;
      RadioButton backgroundBlack = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlack == null) {
        break missingId;
      }

      id = R.id.background_blur;
      RadioButton backgroundBlur = ViewBindings.findChildViewById(rootView, id);
      if (backgroundBlur == null) {
        break missingId;
      }

      id = R.id.background_method;
      RadioGroup backgroundMethod = ViewBindings.findChildViewById(rootView, id);
      if (backgroundMethod == null) {
        break missingId;
      }

      id = R.id.background_title;
      TextView backgroundTitle = ViewBindings.findChildViewById(rootView, id);
      if (backgroundTitle == null) {
        break missingId;
      }

      id = R.id.crop_method;
      // As with every lookup here, a view with this ID of the wrong class causes
      // ClassCastException on assignment rather than the missing-view message.
      RadioGroup cropMethod = ViewBindings.findChildViewById(rootView, id);
      if (cropMethod == null) {
        break missingId;
      }

      id = R.id.crop_none;
      RadioButton cropNone = ViewBindings.findChildViewById(rootView, id);
      if (cropNone == null) {
        break missingId;
      }

      id = R.id.crop_similar;
      RadioButton cropSimilar = ViewBindings.findChildViewById(rootView, id);
      if (cropSimilar == null) {
        break missingId;
      }

      id = R.id.crop_title;
      TextView cropTitle = ViewBindings.findChildViewById(rootView, id);
      if (cropTitle == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.photo_title;
      TextView photoTitle = ViewBindings.findChildViewById(rootView, id);
      if (photoTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the wizard_photo root is not a LinearLayout.
      return new WizardPhotoBinding((LinearLayout) rootView, backgroundBlack, backgroundBlur,
          backgroundMethod, backgroundTitle, cropMethod, cropNone, cropSimilar, cropTitle,
          messageScrollview, photoTitle);
    }
    // Converts the numeric ID to its package:id/name resource name, so the exception text
    // identifies the layout entry that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
