/*
 * Binds the uploaddata layout, a LinearLayout root with fifteen required children, so callers
 * reach each of them as a final field. The two inflate methods build the tree from
 * R.layout.uploaddata and hand it to bind. bind looks up each id in turn and builds the binding
 * only when all fifteen are found, otherwise it throws at the first absent one. The private
 * constructor assigns every field once, and getRoot returns the same LinearLayout that bind cast.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.shamanland.fab.FloatingActionButton;
import com.bravazo.picfolio.R;

public final class UploaddataBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final EditText caption;

  /**
   * The type is FloatingActionButton from com.shamanland.fab, not a framework widget, so the view
   * under this id must be that class or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final FloatingActionButton create;

  @NonNull
  public final Spinner galleries;

  @NonNull
  public final TextView galleriesLabel;

  @NonNull
  public final TextView galleriesLabelTop;

  /**
   * A separate android.widget.Gallery view, not the galleries Spinner. Both ids must be present
   * for bind to succeed.
   */
  @NonNull
  public final Gallery gallery;

  @NonNull
  public final EditText keywords;

  @NonNull
  public final TextView keywordsLabel;

  @NonNull
  public final TextView note;

  @NonNull
  public final RelativeLayout presetLayout;

  @NonNull
  public final Button save;

  @NonNull
  public final LinearLayout spinnerlayout;

  @NonNull
  public final LinearLayout topmost;

  @NonNull
  public final CheckBox usePreset;

  private UploaddataBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull EditText caption, @NonNull FloatingActionButton create, @NonNull Spinner galleries,
      @NonNull TextView galleriesLabel, @NonNull TextView galleriesLabelTop,
      @NonNull Gallery gallery, @NonNull EditText keywords, @NonNull TextView keywordsLabel,
      @NonNull TextView note, @NonNull RelativeLayout presetLayout, @NonNull Button save,
      @NonNull LinearLayout spinnerlayout, @NonNull LinearLayout topmost,
      @NonNull CheckBox usePreset) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.caption = caption;
    this.create = create;
    this.galleries = galleries;
    this.galleriesLabel = galleriesLabel;
    this.galleriesLabelTop = galleriesLabelTop;
    this.gallery = gallery;
    this.keywords = keywords;
    this.keywordsLabel = keywordsLabel;
    this.note = note;
    this.presetLayout = presetLayout;
    this.save = save;
    this.spinnerlayout = spinnerlayout;
    this.topmost = topmost;
    this.usePreset = usePreset;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploaddataBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with no parent and no attachment, so the caller
    // places getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploaddataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false so the inflater can build matching layout
    // params, then the root is added by hand. attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.uploaddata, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploaddataBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // The lookups run in the order shown and id is updated before each one, so a break leaves id
    // on the first missing view. If cancel through gallery are found but keywords is not, the
    // exception names keywords.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.caption;
      EditText caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.create;
      // This lookup's generic type makes the result a FloatingActionButton, so a plain framework
      // button under the create id fails here with ClassCastException rather than through the null
      // check.
      FloatingActionButton create = ViewBindings.findChildViewById(rootView, id);
      if (create == null) {
        break missingId;
      }

      id = R.id.galleries;
      Spinner galleries = ViewBindings.findChildViewById(rootView, id);
      if (galleries == null) {
        break missingId;
      }

      id = R.id.galleriesLabel;
      TextView galleriesLabel = ViewBindings.findChildViewById(rootView, id);
      if (galleriesLabel == null) {
        break missingId;
      }

      id = R.id.galleriesLabelTop;
      TextView galleriesLabelTop = ViewBindings.findChildViewById(rootView, id);
      if (galleriesLabelTop == null) {
        break missingId;
      }

      id = R.id.gallery;
      Gallery gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.keywords;
      EditText keywords = ViewBindings.findChildViewById(rootView, id);
      if (keywords == null) {
        break missingId;
      }

      id = R.id.keywordsLabel;
      TextView keywordsLabel = ViewBindings.findChildViewById(rootView, id);
      if (keywordsLabel == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.presetLayout;
      RelativeLayout presetLayout = ViewBindings.findChildViewById(rootView, id);
      if (presetLayout == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.spinnerlayout;
      LinearLayout spinnerlayout = ViewBindings.findChildViewById(rootView, id);
      if (spinnerlayout == null) {
        break missingId;
      }

      id = R.id.topmost;
      LinearLayout topmost = ViewBindings.findChildViewById(rootView, id);
      if (topmost == null) {
        break missingId;
      }

      id = R.id.usePreset;
      CheckBox usePreset = ViewBindings.findChildViewById(rootView, id);
      if (usePreset == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups returned non-null, so every field of the new binding
      // is set.
      return new UploaddataBinding((LinearLayout) rootView, cancel, caption, create, galleries,
          galleriesLabel, galleriesLabelTop, gallery, keywords, keywordsLabel, note, presetLayout,
          save, spinnerlayout, topmost, usePreset);
    }
    // This line runs only after a break, so id always holds the id that was searched for and not
    // found. getResourceName turns that int into its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
