/*
 * Binds the import_intro layout so that its folder controls and message views can be reached as
 * non-null typed fields. Both inflate overloads inflate the layout and pass the root to bind. bind
 * checks eleven child IDs in sequence and throws on the first one that is absent. It builds the
 * binding only when every check passes, with the root required to be a LinearLayout.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class ImportIntroBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView folderLabel;

  @NonNull
  public final LinearLayout folderLayout;

  @NonNull
  public final RadioGroup folderLimit;

  @NonNull
  public final TextView folderLine;

  @NonNull
  public final EditText folderName;

  @NonNull
  public final RadioButton limitCreate;

  @NonNull
  public final RadioButton limitPick;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final TextView needFolder;

  /**
   * Private, so the only path to an instance is bind, which supplies only views it has verified as
   * non-null.
   */
  private ImportIntroBinding(@NonNull LinearLayout rootView, @NonNull TextView folderLabel,
      @NonNull LinearLayout folderLayout, @NonNull RadioGroup folderLimit,
      @NonNull TextView folderLine, @NonNull EditText folderName, @NonNull RadioButton limitCreate,
      @NonNull RadioButton limitPick, @NonNull ScrollView messageScrollview,
      @NonNull TextView messageSubtitle, @NonNull TextView messageTitle,
      @NonNull TextView needFolder) {
    this.rootView = rootView;
    this.folderLabel = folderLabel;
    this.folderLayout = folderLayout;
    this.folderLimit = folderLimit;
    this.folderLine = folderLine;
    this.folderName = folderName;
    this.limitCreate = limitCreate;
    this.limitPick = limitPick;
    this.messageScrollview = messageScrollview;
    this.messageSubtitle = messageSubtitle;
    this.messageTitle = messageTitle;
    this.needFolder = needFolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ImportIntroBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience overload that inflates the layout detached, without parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImportIntroBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when a parent is given; the parent only shapes the
    // root's layout params, and attaching is done by hand below.
    View root = inflater.inflate(R.layout.import_intro, parent, false);
    if (attachToParent) {
      // attachToParent true with a null parent makes addView throw NullPointerException, so
      // callers must pair true with a real parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImportIntroBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup jumps past the constructor call to the throw below, with id left at the
    // missing view's ID.
    missingId: {
      id = R.id.folder_label;
      TextView folderLabel = ViewBindings.findChildViewById(rootView, id);
      if (folderLabel == null) {
        break missingId;
      }

      id = R.id.folder_layout;
      LinearLayout folderLayout = ViewBindings.findChildViewById(rootView, id);
      if (folderLayout == null) {
        break missingId;
      }

      // The lookup is typed by assignment; a view with this ID but of another class surfaces as
      // ClassCastException, not as a missing-view error.
      id = R.id.folder_limit;
      RadioGroup folderLimit = ViewBindings.findChildViewById(rootView, id);
      if (folderLimit == null) {
        break missingId;
      }

      id = R.id.folder_line;
      TextView folderLine = ViewBindings.findChildViewById(rootView, id);
      if (folderLine == null) {
        break missingId;
      }

      id = R.id.folder_name;
      EditText folderName = ViewBindings.findChildViewById(rootView, id);
      if (folderName == null) {
        break missingId;
      }

      id = R.id.limit_create;
      RadioButton limitCreate = ViewBindings.findChildViewById(rootView, id);
      if (limitCreate == null) {
        break missingId;
      }

      id = R.id.limit_pick;
      RadioButton limitPick = ViewBindings.findChildViewById(rootView, id);
      if (limitPick == null) {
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

      id = R.id.need_folder;
      TextView needFolder = ViewBindings.findChildViewById(rootView, id);
      if (needFolder == null) {
        break missingId;
      }

      // The root is cast only after all eleven lookups succeed, so a layout missing a child
      // reports that child before any root-type mismatch is detected.
      return new ImportIntroBinding((LinearLayout) rootView, folderLabel, folderLayout, folderLimit,
          folderLine, folderName, limitCreate, limitPick, messageScrollview, messageSubtitle,
          messageTitle, needFolder);
    }
    // For example, if folder_label through limit_create are all found but limit_pick is absent, id
    // holds R.id.limit_pick here, and its resource name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
