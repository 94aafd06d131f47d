/*
 * Binds the wizard_limit layout, made of a LinearLayout root, a limit_method RadioGroup, seven
 * RadioButtons, a ScrollView and three TextViews. Both inflate overloads end in bind. bind looks
 * up the twelve children in a fixed order, casts each to its field type and the root to
 * LinearLayout, and passes them to the private constructor. Every field is final and set once. Any
 * missing ID stops binding with an exception naming it.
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

public final class WizardLimitBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton limitAlbums;

  @NonNull
  public final RadioButton limitEverything;

  /**
   * Typed as RadioGroup while its neighbours are RadioButtons; bind checks only that each ID
   * exists below the root with the right class, not how the buttons are nested.
   */
  @NonNull
  public final RadioGroup limitMethod;

  @NonNull
  public final RadioButton limitPhotos;

  @NonNull
  public final RadioButton limitPhotostream;

  @NonNull
  public final RadioButton limitPick;

  @NonNull
  public final RadioButton limitPictures;

  @NonNull
  public final RadioButton limitRecent;

  @NonNull
  public final TextView messageLater;

  /**
   * The message_scrollview ID is also bound by other wizard bindings; because the lookup is
   * confined to this rootView, only the copy in this tree is bound.
   */
  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  private WizardLimitBinding(@NonNull LinearLayout rootView, @NonNull RadioButton limitAlbums,
      @NonNull RadioButton limitEverything, @NonNull RadioGroup limitMethod,
      @NonNull RadioButton limitPhotos, @NonNull RadioButton limitPhotostream,
      @NonNull RadioButton limitPick, @NonNull RadioButton limitPictures,
      @NonNull RadioButton limitRecent, @NonNull TextView messageLater,
      @NonNull ScrollView messageScrollview, @NonNull TextView messageSubtitle,
      @NonNull TextView messageTitle) {
    this.rootView = rootView;
    this.limitAlbums = limitAlbums;
    this.limitEverything = limitEverything;
    this.limitMethod = limitMethod;
    this.limitPhotos = limitPhotos;
    this.limitPhotostream = limitPhotostream;
    this.limitPick = limitPick;
    this.limitPictures = limitPictures;
    this.limitRecent = limitRecent;
    this.messageLater = messageLater;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent supplies layout parameters while inflation stays detached; addView follows only if
    // attachToParent is true, and then parent must not be null.
    View root = inflater.inflate(R.layout.wizard_limit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardLimitBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    // Lookups run from limit_albums through message_title; when several are missing, id holds the
    // earliest in that order at the break, so with limit_pick and message_later both absent the
    // exception names limit_pick.
    missingId: {
      id = R.id.limit_albums;
      RadioButton limitAlbums = ViewBindings.findChildViewById(rootView, id);
      if (limitAlbums == null) {
        break missingId;
      }

      id = R.id.limit_everything;
      RadioButton limitEverything = ViewBindings.findChildViewById(rootView, id);
      if (limitEverything == null) {
        break missingId;
      }

      id = R.id.limit_method;
      // A view with this ID that is not a RadioGroup fails the cast on assignment with
      // ClassCastException rather than being treated as missing.
      RadioGroup limitMethod = ViewBindings.findChildViewById(rootView, id);
      if (limitMethod == null) {
        break missingId;
      }

      id = R.id.limit_photos;
      RadioButton limitPhotos = ViewBindings.findChildViewById(rootView, id);
      if (limitPhotos == null) {
        break missingId;
      }

      id = R.id.limit_photostream;
      RadioButton limitPhotostream = ViewBindings.findChildViewById(rootView, id);
      if (limitPhotostream == null) {
        break missingId;
      }

      id = R.id.limit_pick;
      RadioButton limitPick = ViewBindings.findChildViewById(rootView, id);
      if (limitPick == null) {
        break missingId;
      }

      id = R.id.limit_pictures;
      RadioButton limitPictures = ViewBindings.findChildViewById(rootView, id);
      if (limitPictures == null) {
        break missingId;
      }

      id = R.id.limit_recent;
      RadioButton limitRecent = ViewBindings.findChildViewById(rootView, id);
      if (limitRecent == null) {
        break missingId;
      }

      id = R.id.message_later;
      TextView messageLater = ViewBindings.findChildViewById(rootView, id);
      if (messageLater == null) {
        break missingId;
      }

      id = R.id.message_scrollview;
      ScrollView messageScrollview = ViewBindings.findChildViewById(rootView, id);
      if (messageScrollview == null) {
        break missingId;
      }

      id = R.id.message_subtitle;
      TextView messageSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (messageSubtitle == null) {
        break missingId;
      }

      id = R.id.message_title;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new WizardLimitBinding((LinearLayout) rootView, limitAlbums, limitEverything,
          limitMethod, limitPhotos, limitPhotostream, limitPick, limitPictures, limitRecent,
          messageLater, messageScrollview, messageSubtitle, messageTitle);
    }
    // The name comes from the view's own Resources, so the message carries the full
    // package:id/name string instead of the integer ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
