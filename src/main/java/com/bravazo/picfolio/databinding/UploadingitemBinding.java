/*
 * Binds the uploadingitem layout, a LinearLayout root holding eight required children: text views,
 * two images, a progress bar and an image button. inflate builds the tree from
 * R.layout.uploadingitem and passes it to bind, which resolves each id once and constructs the
 * binding only when all eight are found. The fields are final, so a binding keeps pointing at the
 * same views for its whole life. Reusing the views means keeping the binding rather than calling
 * bind again.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class UploadingitemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton cancelitem;

  /**
   * Here caption is a TextView, while UploadBinding binds the same id as an EditText. Each binding
   * searches only its own tree, so the declared type must match this layout.
   */
  @NonNull
  public final TextView caption;

  /**
   * An ImageView in this layout; UploaditemBinding binds the check id as a CheckBox instead.
   */
  @NonNull
  public final ImageView check;

  @NonNull
  public final TextView gallery;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView keywords;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView size;

  private UploadingitemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton cancelitem,
      @NonNull TextView caption, @NonNull ImageView check, @NonNull TextView gallery,
      @NonNull ImageView image, @NonNull TextView keywords, @NonNull ProgressBar progress,
      @NonNull TextView size) {
    this.rootView = rootView;
    this.cancelitem = cancelitem;
    this.caption = caption;
    this.check = check;
    this.gallery = gallery;
    this.image = image;
    this.keywords = keywords;
    this.progress = progress;
    this.size = size;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UploadingitemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent and no attachment, the caller must place getRoot() in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadingitemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only for layout params, and attachment happens by hand
    // below. attachToParent true therefore requires a non-null parent.
    View root = inflater.inflate(R.layout.uploadingitem, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UploadingitemBinding bind(@NonNull View rootView) {
    // CHECKSTYLE:OFF
    // id holds the first required view that could not be found
    int id;
    // id is updated before every lookup, so when a lookup returns null the break leaves id on that
    // first missing view. For example, if cancelitem, caption and check resolve but gallery does
    // not, the message names gallery.
    missingId: {
      id = R.id.cancelitem;
      ImageButton cancelitem = ViewBindings.findChildViewById(rootView, id);
      if (cancelitem == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      id = R.id.check;
      ImageView check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.gallery;
      TextView gallery = ViewBindings.findChildViewById(rootView, id);
      if (gallery == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.keywords;
      TextView keywords = ViewBindings.findChildViewById(rootView, id);
      if (keywords == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      // Reached only after all eight lookups succeed; the cast still throws ClassCastException if
      // the root is not a LinearLayout.
      return new UploadingitemBinding((LinearLayout) rootView, cancelitem, caption, check, gallery,
          image, keywords, progress, size);
    }
    // Runs only after a break, so id is always the id that failed. getResourceName expands it to
    // package:type/entry for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    // CHECKSTYLE:ON
  }
}
