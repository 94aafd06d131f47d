/*
 * Binds the album layout, giving typed access to its image, four text lines, category label, check
 * box and description. Both inflate overloads end in bind, which looks up all seven child views
 * below the root in a fixed order. Only when every lookup succeeds is an instance built; otherwise
 * a NullPointerException names the first id that was not found.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AlbumBinding implements ViewBinding {
  /**
   * Cast from the root passed to bind, so the layout's root must be a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView albumimage;

  @NonNull
  public final TextView albumsubtext;

  @NonNull
  public final TextView albumsubtext2;

  @NonNull
  public final TextView albumtext;

  @NonNull
  public final TextView category;

  @NonNull
  public final CheckBox check;

  @NonNull
  public final TextView description;

  /**
   * Reachable only through bind, which passes views that were all found.
   */
  private AlbumBinding(@NonNull LinearLayout rootView, @NonNull ImageView albumimage,
      @NonNull TextView albumsubtext, @NonNull TextView albumsubtext2, @NonNull TextView albumtext,
      @NonNull TextView category, @NonNull CheckBox check, @NonNull TextView description) {
    this.rootView = rootView;
    this.albumimage = albumimage;
    this.albumsubtext = albumsubtext;
    this.albumsubtext2 = albumsubtext2;
    this.albumtext = albumtext;
    this.category = category;
    this.check = check;
    this.description = description;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is given to the inflater for layout params only; the root is attached by hand when
   * attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static AlbumBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run albumimage, albumsubtext, albumsubtext2, albumtext, category, check, description,
   * each setting id first. If albumsubtext2 were missing, the block is left with id equal to
   * R.id.albumsubtext2 and the later four views are never looked up.
   */
  @NonNull
  public static AlbumBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.albumimage;
      ImageView albumimage = ViewBindings.findChildViewById(rootView, id);
      if (albumimage == null) {
        break missingId;
      }

      id = R.id.albumsubtext;
      TextView albumsubtext = ViewBindings.findChildViewById(rootView, id);
      if (albumsubtext == null) {
        break missingId;
      }

      id = R.id.albumsubtext2;
      TextView albumsubtext2 = ViewBindings.findChildViewById(rootView, id);
      if (albumsubtext2 == null) {
        break missingId;
      }

      id = R.id.albumtext;
      TextView albumtext = ViewBindings.findChildViewById(rootView, id);
      if (albumtext == null) {
        break missingId;
      }

      id = R.id.category;
      TextView category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

      id = R.id.check;
      CheckBox check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // All seven lookups succeeded when control gets here.
      return new AlbumBinding((LinearLayout) rootView, albumimage, albumsubtext, albumsubtext2,
          albumtext, category, check, description);
    }
    // Only reached through a break, so id still holds the id whose lookup returned null;
    // getResourceName gives it in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
