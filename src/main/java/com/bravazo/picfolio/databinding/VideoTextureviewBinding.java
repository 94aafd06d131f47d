/*
 * Binds the video_textureview layout to typed fields: a FrameLayout root that also serves as
 * content, a PlayerView, two ImageViews and an error TextView. inflate builds the tree without
 * attaching it, adds it to parent only when attachToParent is true, and then calls bind. bind
 * checks the four children in a fixed order and throws a NullPointerException naming the first
 * missing id.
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
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class VideoTextureviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout content;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ImageView screen;

  @NonNull
  public final ImageView videoBackground;

  @NonNull
  public final TextView videoError;

  private VideoTextureviewBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
      @NonNull PlayerView playerView, @NonNull ImageView screen,
      @NonNull ImageView videoBackground, @NonNull TextView videoError) {
    this.rootView = rootView;
    this.content = content;
    this.playerView = playerView;
    this.screen = screen;
    this.videoBackground = videoBackground;
    this.videoError = videoError;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VideoTextureviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoTextureviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced to false here so that the layout root, not the parent, comes back
    // and can be passed to bind.
    View root = inflater.inflate(R.layout.video_textureview, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoTextureviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Each id is assigned before its lookup, so when the block is left by a break, id names the
    // view that was absent.
    missingId: {
      // content is simply the cast root, so it is the same object getRoot returns; a root of
      // another type fails with ClassCastException here.
      FrameLayout content = (FrameLayout) rootView;

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.screen;
      ImageView screen = ViewBindings.findChildViewById(rootView, id);
      if (screen == null) {
        break missingId;
      }

      id = R.id.video_background;
      ImageView videoBackground = ViewBindings.findChildViewById(rootView, id);
      if (videoBackground == null) {
        break missingId;
      }

      id = R.id.video_error;
      TextView videoError = ViewBindings.findChildViewById(rootView, id);
      if (videoError == null) {
        break missingId;
      }

      return new VideoTextureviewBinding((FrameLayout) rootView, content, playerView, screen,
          videoBackground, videoError);
    }
    // Converts the failing id to its resource name so the message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
