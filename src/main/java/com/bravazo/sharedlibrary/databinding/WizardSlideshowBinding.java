/*
 * Gives typed access to the slideshow wizard layout. inflate builds the views and bind finds the
 * display and transition buttons and the two mute radio buttons by id. If any is absent, it throws
 * NullPointerException naming the first missing one.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Binds R.layout.wizard_slideshow: a LinearLayout root with the display time and transition buttons and the two mute radio buttons.
 */
public final class WizardSlideshowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonDisplay;

  @NonNull
  public final Button buttonTransition;

  @NonNull
  public final RadioButton muteNo;

  @NonNull
  public final RadioButton muteYes;

  private WizardSlideshowBinding(@NonNull LinearLayout rootView, @NonNull Button buttonDisplay, @NonNull Button buttonTransition, @NonNull RadioButton muteNo, @NonNull RadioButton muteYes) {
    this.rootView = rootView;
    this.buttonDisplay = buttonDisplay;
    this.buttonTransition = buttonTransition;
    this.muteNo = muteNo;
    this.muteYes = muteYes;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardSlideshowBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout with no parent and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardSlideshowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand, so bind always gets the layout's own
    // root and not the parent.
    View root = inflater.inflate(R.layout.wizard_slideshow, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardSlideshowBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so after a break id names the missing view. The lookups
    // run in a fixed order and stop at the first gap.
    missingId: {
      id = R.id.button_display;
      Button buttonDisplay = ViewBindings.findChildViewById(rootView, id);
      if (buttonDisplay == null) {
        break missingId;
      }

      id = R.id.button_transition;
      Button buttonTransition = ViewBindings.findChildViewById(rootView, id);
      if (buttonTransition == null) {
        break missingId;
      }

      id = R.id.mute_no;
      RadioButton muteNo = ViewBindings.findChildViewById(rootView, id);
      if (muteNo == null) {
        break missingId;
      }

      id = R.id.mute_yes;
      RadioButton muteYes = ViewBindings.findChildViewById(rootView, id);
      if (muteYes == null) {
        break missingId;
      }

      // Runs only when all four are found. The root must be a LinearLayout, or the cast throws.
      return new WizardSlideshowBinding((LinearLayout) rootView, buttonDisplay, buttonTransition, muteNo, muteYes);
    }
    // Turns the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
