/*
 * Binds the import_start layout, giving typed, non-null access to its message texts and the views
 * listing import methods. Callers inflate through one of the two inflate overloads or hand an
 * existing root to bind. bind resolves nine child IDs in a fixed order and throws as soon as one
 * cannot be found. A binding is created only after all nine resolve, with the root cast to
 * LinearLayout.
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

public final class ImportStartBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView importFooter;

  @NonNull
  public final TextView importLocal;

  @NonNull
  public final TextView importMethod1;

  @NonNull
  public final TextView importMethod1Subtext;

  @NonNull
  public final TextView importMethod2;

  @NonNull
  public final LinearLayout importMethods;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  /**
   * Private; bind is the only caller and passes views it has already checked for null.
   */
  private ImportStartBinding(@NonNull LinearLayout rootView, @NonNull TextView importFooter,
      @NonNull TextView importLocal, @NonNull TextView importMethod1,
      @NonNull TextView importMethod1Subtext, @NonNull TextView importMethod2,
      @NonNull LinearLayout importMethods, @NonNull ScrollView messageScrollview,
      @NonNull TextView messageSubtitle, @NonNull TextView messageTitle) {
    this.rootView = rootView;
    this.importFooter = importFooter;
    this.importLocal = importLocal;
    this.importMethod1 = importMethod1;
    this.importMethod1Subtext = importMethod1Subtext;
    this.importMethod2 = importMethod2;
    this.importMethods = importMethods;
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
  public static ImportStartBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the caller decides later where the root goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is fixed at false so that attaching can be controlled by attachToParent;
    // the parent only supplies layout params.
    View root = inflater.inflate(R.layout.import_start, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; otherwise addView throws
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportStartBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so breaking out of this block leaves it naming the view
    // that was not found.
    missingId: {
      id = R.id.import_footer;
      TextView importFooter = ViewBindings.findChildViewById(rootView, id);
      if (importFooter == null) {
        break missingId;
      }

      id = R.id.import_local;
      TextView importLocal = ViewBindings.findChildViewById(rootView, id);
      if (importLocal == null) {
        break missingId;
      }

      id = R.id.import_method1;
      TextView importMethod1 = ViewBindings.findChildViewById(rootView, id);
      if (importMethod1 == null) {
        break missingId;
      }

      id = R.id.import_method1_subtext;
      TextView importMethod1Subtext = ViewBindings.findChildViewById(rootView, id);
      if (importMethod1Subtext == null) {
        break missingId;
      }

      id = R.id.import_method2;
      TextView importMethod2 = ViewBindings.findChildViewById(rootView, id);
      if (importMethod2 == null) {
        break missingId;
      }

      id = R.id.import_methods;
      LinearLayout importMethods = ViewBindings.findChildViewById(rootView, id);
      if (importMethods == null) {
        break missingId;
      }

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

      // Runs only when all nine lookups succeeded; a root that is not a LinearLayout then throws
      // ClassCastException.
      return new ImportStartBinding((LinearLayout) rootView, importFooter, importLocal,
          importMethod1, importMethod1Subtext, importMethod2, importMethods, messageScrollview,
          messageSubtitle, messageTitle);
    }
    // Resolves the ID to its resource name for the message. For example, a layout lacking
    // import_method2 gets through the first four lookups, then leaves with id equal to
    // R.id.import_method2.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
