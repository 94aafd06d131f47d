/*
 * Gives typed access to the widget wizard layout. inflate builds the views and bind finds the four
 * widget choice radio buttons by id. If any is absent, it throws NullPointerException naming the
 * first missing one.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Binds R.layout.wizard_widgets: a LinearLayout root with four radio buttons, one per widget choice.
 */
public final class WizardWidgetsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton widgetClock;

  @NonNull
  public final RadioButton widgetClockInfo;

  @NonNull
  public final RadioButton widgetClockWeather;

  @NonNull
  public final RadioButton widgetNone;

  private WizardWidgetsBinding(@NonNull LinearLayout rootView, @NonNull RadioButton widgetClock, @NonNull RadioButton widgetClockInfo, @NonNull RadioButton widgetClockWeather, @NonNull RadioButton widgetNone) {
    this.rootView = rootView;
    this.widgetClock = widgetClock;
    this.widgetClockInfo = widgetClockInfo;
    this.widgetClockWeather = widgetClockWeather;
    this.widgetNone = widgetNone;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardWidgetsBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds the layout with no parent and leaves it unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardWidgetsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching and adds the view by hand, so bind always gets the layout's own
    // root and not the parent.
    View root = inflater.inflate(R.layout.wizard_widgets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardWidgetsBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so after a break id names the missing view. The lookups
    // run in a fixed order and stop at the first gap.
    missingId: {
      id = R.id.widget_clock;
      RadioButton widgetClock = ViewBindings.findChildViewById(rootView, id);
      if (widgetClock == null) {
        break missingId;
      }

      id = R.id.widget_clock_info;
      RadioButton widgetClockInfo = ViewBindings.findChildViewById(rootView, id);
      if (widgetClockInfo == null) {
        break missingId;
      }

      id = R.id.widget_clock_weather;
      RadioButton widgetClockWeather = ViewBindings.findChildViewById(rootView, id);
      if (widgetClockWeather == null) {
        break missingId;
      }

      id = R.id.widget_none;
      RadioButton widgetNone = ViewBindings.findChildViewById(rootView, id);
      if (widgetNone == null) {
        break missingId;
      }

      // Runs only when all four are found. The root must be a LinearLayout, or the cast throws.
      return new WizardWidgetsBinding((LinearLayout) rootView, widgetClock, widgetClockInfo, widgetClockWeather, widgetNone);
    }
    // Turns the id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
