/*
 * Holds direct references to the views of the filegallery_item layout so that callers do not
 * repeat lookups. Both inflate overloads build the layout and pass its root to bind. bind can also
 * be called on its own with a view that was inflated elsewhere. It finds each of the six child
 * views by ID and builds the instance. Every public field is final and non-null, and getRoot
 * returns the layout's top FrameLayout.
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

import com.jaiselrahman.filepicker.view.SquareImage;
import com.bravazo.picfolio.R;

public final class FilegalleryItemBinding implements ViewBinding {
  /**
   * Top view of the layout. bind casts the given view to FrameLayout, so a layout whose top view
   * has another type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView fileDuration;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final ImageView fileOpenCamera;

  @NonNull
  public final ImageView fileOpenVideoCamera;

  @NonNull
  public final ImageView fileSelected;

  @NonNull
  public final SquareImage fileThumbnail;

  private FilegalleryItemBinding(@NonNull FrameLayout rootView, @NonNull TextView fileDuration,
      @NonNull TextView fileName, @NonNull ImageView fileOpenCamera,
      @NonNull ImageView fileOpenVideoCamera, @NonNull ImageView fileSelected,
      @NonNull SquareImage fileThumbnail) {
    this.rootView = rootView;
    this.fileDuration = fileDuration;
    this.fileName = fileName;
    this.fileOpenCamera = fileOpenCamera;
    this.fileOpenVideoCamera = fileOpenVideoCamera;
    this.fileSelected = fileSelected;
    this.fileThumbnail = fileThumbnail;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FilegalleryItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is attached
    // to nothing.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilegalleryItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root. Attaching is
    // done separately, which keeps the returned root as the inflated view rather than the parent.
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.filegallery_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilegalleryItemBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its ID.
    int id;
    missingId: {
      // Each step stores the ID before its lookup, so after a break id still names the view that
      // was missing. For example, if file_name is absent, id holds R.id.file_name when control
      // leaves the block.
      id = R.id.file_duration;
      TextView fileDuration = ViewBindings.findChildViewById(rootView, id);
      if (fileDuration == null) {
        break missingId;
      }

      id = R.id.file_name;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.file_open_camera;
      ImageView fileOpenCamera = ViewBindings.findChildViewById(rootView, id);
      if (fileOpenCamera == null) {
        break missingId;
      }

      id = R.id.file_open_video_camera;
      ImageView fileOpenVideoCamera = ViewBindings.findChildViewById(rootView, id);
      if (fileOpenVideoCamera == null) {
        break missingId;
      }

      id = R.id.file_selected;
      ImageView fileSelected = ViewBindings.findChildViewById(rootView, id);
      if (fileSelected == null) {
        break missingId;
      }

      id = R.id.file_thumbnail;
      SquareImage fileThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (fileThumbnail == null) {
        break missingId;
      }

      return new FilegalleryItemBinding((FrameLayout) rootView, fileDuration, fileName,
          fileOpenCamera, fileOpenVideoCamera, fileSelected, fileThumbnail);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
