/*
 * Binds the views of the migration welcome layout (a scroll view plus a title and a subtitle text)
 * to final fields. inflate creates the layout and forwards the root to bind. bind either builds
 * the instance through the private constructor or throws naming the first id it cannot find.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

/**
 * Holds three child views and the root; nothing is mutable after construction.
 */
public final class MigrationWelcomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  /**
   * Called only by bind, after all three lookups succeed.
   */
  private MigrationWelcomeBinding(@NonNull LinearLayout rootView,
      @NonNull ScrollView messageScrollview, @NonNull TextView messageSubtitle,
      @NonNull TextView messageTitle) {
    this.rootView = rootView;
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
  public static MigrationWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, because the root is added with addView
   * after inflation.
   */
  @NonNull
  public static MigrationWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.migration_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order message_scrollview, message_subtitle, message_title. If only
   * message_title is absent, the first two pass and the exception names message_title.
   */
  @NonNull
  public static MigrationWelcomeBinding bind(@NonNull View rootView) {
    // id is set before each lookup so a missing view can be reported by its resource name.
    int id;
    missingId: {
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

      // The root is cast to LinearLayout here; a layout with another top-level view class throws a
      // ClassCastException.
      return new MigrationWelcomeBinding((LinearLayout) rootView, messageScrollview, messageSubtitle,
          messageTitle);
    }
    // The package:type/entry name of the failing id is what appears in the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
