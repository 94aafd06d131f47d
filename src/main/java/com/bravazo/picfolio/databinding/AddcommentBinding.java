/*
 * Binds the add comment layout, exposing its add button, comment input, image, topmost layout and
 * transparency view as typed fields. The inflate overloads end in bind, which must find all five
 * children below the root before it builds an instance. If one is missing, it throws a
 * NullPointerException naming the first id it could not find.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AddcommentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button add;

  @NonNull
  public final EditText comment;

  @NonNull
  public final ImageView image;

  @NonNull
  public final LinearLayout topmost;

  /**
   * Held as a plain View because bind looks it up without a narrower type.
   */
  @NonNull
  public final View transparency;

  /**
   * Called only by bind once all five lookups have returned views.
   */
  private AddcommentBinding(@NonNull LinearLayout rootView, @NonNull Button add,
      @NonNull EditText comment, @NonNull ImageView image, @NonNull LinearLayout topmost,
      @NonNull View transparency) {
    this.rootView = rootView;
    this.add = add;
    this.comment = comment;
    this.image = image;
    this.topmost = topmost;
    this.transparency = transparency;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AddcommentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by hand after inflating, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static AddcommentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.addcomment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks add, comment, image, topmost and transparency in that order, storing each id before its
   * lookup. If comment and image were both absent, id would hold R.id.comment when the block is
   * left, so only comment is reported.
   */
  @NonNull
  public static AddcommentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.add;
      Button add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.comment;
      EditText comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.topmost;
      LinearLayout topmost = ViewBindings.findChildViewById(rootView, id);
      if (topmost == null) {
        break missingId;
      }

      id = R.id.transparency;
      View transparency = ViewBindings.findChildViewById(rootView, id);
      if (transparency == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a layout with another root type fails with
      // ClassCastException.
      return new AddcommentBinding((LinearLayout) rootView, add, comment, image, topmost,
          transparency);
    }
    // Only reached through a break, so id names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
