/*
 * Binds the video layout: a FrameLayout root holding a PlayerView, two ImageViews and an error
 * TextView. inflate builds the tree unattached, optionally adds it to the parent, and passes it to
 * bind. bind looks up the four children in order and throws a NullPointerException naming the
 * first id that is missing.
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

public final class VideoBinding implements ViewBinding {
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

  private VideoBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout content,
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
  public static VideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VideoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Giving the parent with attach set to false applies the parent's layout params but returns
    // the layout root; attachment is left to the branch below.
    View root = inflater.inflate(R.layout.video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VideoBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // id is set before each lookup, so a break leaves it holding the missing view's id for the
    // message.
    missingId: {
      // content is the root itself cast to FrameLayout, so content and getRoot return the same
      // object; a different root type throws ClassCastException here before any lookup.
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

      return new VideoBinding((FrameLayout) rootView, content, playerView, screen, videoBackground,
          videoError);
    }
    // getResourceName turns the numeric id into a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
