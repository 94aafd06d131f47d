/*
 * Binds the album thumbnail layout, exposing its image, caption, video image and its FrameLayout
 * root. The inflate overloads end in bind, which finds the three child views and reuses the root
 * itself as framelayout. A missing child stops binding with a NullPointerException that names the
 * first id not found.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AlbumthumbnailBinding implements ViewBinding {
  /**
   * Unlike most of these layouts, the root here is a FrameLayout, and bind casts to that type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView albumimage;

  @NonNull
  public final TextView caption;

  /**
   * Same object as the root view, set by a cast, not by an id lookup.
   */
  @NonNull
  public final FrameLayout framelayout;

  @NonNull
  public final ImageView video;

  private AlbumthumbnailBinding(@NonNull FrameLayout rootView, @NonNull ImageView albumimage,
      @NonNull TextView caption, @NonNull FrameLayout framelayout, @NonNull ImageView video) {
    this.rootView = rootView;
    this.albumimage = albumimage;
    this.caption = caption;
    this.framelayout = framelayout;
    this.video = video;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AlbumthumbnailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is attached by hand after inflating, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static AlbumthumbnailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.albumthumbnail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks albumimage, then caption, then video; the root cast for framelayout between them cannot
   * fail the lookup chain.
   */
  @NonNull
  public static AlbumthumbnailBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.albumimage;
      ImageView albumimage = ViewBindings.findChildViewById(rootView, id);
      if (albumimage == null) {
        break missingId;
      }

      id = R.id.caption;
      TextView caption = ViewBindings.findChildViewById(rootView, id);
      if (caption == null) {
        break missingId;
      }

      // A lookup among the views below rootView would not match the root itself, so the root is
      // reused directly.
      FrameLayout framelayout = (FrameLayout) rootView;

      id = R.id.video;
      ImageView video = ViewBindings.findChildViewById(rootView, id);
      if (video == null) {
        break missingId;
      }

      return new AlbumthumbnailBinding((FrameLayout) rootView, albumimage, caption, framelayout,
          video);
    }
    // Only reached through a break, so id holds the id of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
