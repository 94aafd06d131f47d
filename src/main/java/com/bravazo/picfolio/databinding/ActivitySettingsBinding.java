/*
 * Binds the settings screen layout, exposing its list, the root layout and a warning area with its
 * text. Both inflate overloads lead to bind, which finds the list and the two warning views,
 * reuses the root as mainLayout, and throws a NullPointerException naming the first id it cannot
 * find.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Found through the platform id android.R.id.list, not an id from this app's R class.
   */
  @NonNull
  public final ListView list;

  /**
   * Same object as the root view, not a separate child.
   */
  @NonNull
  public final LinearLayout mainLayout;

  @NonNull
  public final FrameLayout warningLayout;

  @NonNull
  public final TextView warningLayoutText;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ListView list,
      @NonNull LinearLayout mainLayout, @NonNull FrameLayout warningLayout,
      @NonNull TextView warningLayoutText) {
    this.rootView = rootView;
    this.list = list;
    this.mainLayout = mainLayout;
    this.warningLayout = warningLayout;
    this.warningLayoutText = warningLayoutText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is added to parent by hand, so attachToParent true requires a non-null parent.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run as list, then warning_layout, then warning_layout_text; the first that returns
   * null leaves its id in id for the exception.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // Uses the platform R class, so the layout must declare this list with the framework id.
      id = android.R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // Taken from the root by a cast, not by a lookup, so it can never be the missing view.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.warning_layout;
      FrameLayout warningLayout = ViewBindings.findChildViewById(rootView, id);
      if (warningLayout == null) {
        break missingId;
      }

      id = R.id.warning_layout_text;
      TextView warningLayoutText = ViewBindings.findChildViewById(rootView, id);
      if (warningLayoutText == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, list, mainLayout, warningLayout,
          warningLayoutText);
    }
    // Only reached through a break, so getResourceName resolves the id that failed, including the
    // platform one for list.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
