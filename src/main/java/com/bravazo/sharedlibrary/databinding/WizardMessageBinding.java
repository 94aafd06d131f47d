/*
 * Binds the wizard_message layout: three RadioButtons, a connect_method RadioGroup, a ScrollView
 * and two TextViews under a LinearLayout root. inflate produces the tree, and bind fills the seven
 * final fields by ID lookup. If an ID is absent, bind instead throws a NullPointerException naming
 * the first one, so a successful binding always holds all seven views.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class WizardMessageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton connectBrowser;

  @NonNull
  public final RadioButton connectComputer;

  @NonNull
  public final RadioButton connectGoogle;

  /**
   * bind checks only that a RadioGroup with this ID exists below the root; whether the three
   * connect buttons sit inside it is decided by the layout, not here.
   */
  @NonNull
  public final RadioGroup connectMethod;

  @NonNull
  public final ScrollView messageScrollview;

  @NonNull
  public final TextView messageSubtitle;

  @NonNull
  public final TextView messageTitle;

  /**
   * Private so instances come only from bind, after every view has passed its null check.
   */
  private WizardMessageBinding(@NonNull LinearLayout rootView,
      @NonNull RadioButton connectBrowser, @NonNull RadioButton connectComputer,
      @NonNull RadioButton connectGoogle, @NonNull RadioGroup connectMethod,
      @NonNull ScrollView messageScrollview, @NonNull TextView messageSubtitle,
      @NonNull TextView messageTitle) {
    this.rootView = rootView;
    this.connectBrowser = connectBrowser;
    this.connectComputer = connectComputer;
    this.connectGoogle = connectGoogle;
    this.connectMethod = connectMethod;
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
  public static WizardMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent lends layout parameters without attaching; attachment follows only when requested,
    // and then parent must be non-null.
    View root = inflater.inflate(R.layout.wizard_message, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardMessageBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    // The first failed check jumps out of the block with id unchanged; a tree with connect_browser
    // and connect_computer but no connect_google reports connect_google.
    missingId: {
      id = R.id.connect_browser;
      RadioButton connectBrowser = ViewBindings.findChildViewById(rootView, id);
      if (connectBrowser == null) {
        break missingId;
      }

      id = R.id.connect_computer;
      RadioButton connectComputer = ViewBindings.findChildViewById(rootView, id);
      if (connectComputer == null) {
        break missingId;
      }

      id = R.id.connect_google;
      RadioButton connectGoogle = ViewBindings.findChildViewById(rootView, id);
      if (connectGoogle == null) {
        break missingId;
      }

      id = R.id.connect_method;
      RadioGroup connectMethod = ViewBindings.findChildViewById(rootView, id);
      if (connectMethod == null) {
        break missingId;
      }

      // The same message_scrollview ID is bound by other wizard bindings; the search stays within
      // this rootView, so only its own copy matters.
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

      // The root cast fails with ClassCastException if the root is not a LinearLayout.
      return new WizardMessageBinding((LinearLayout) rootView, connectBrowser, connectComputer,
          connectGoogle, connectMethod, messageScrollview, messageSubtitle, messageTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
