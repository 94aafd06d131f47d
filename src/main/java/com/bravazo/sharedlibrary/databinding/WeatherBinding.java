/*
 * Binds the weather layout: inflate builds it, and bind finds the day and temp FontTextViews and
 * the weather TextView beneath a LinearLayout root and stores them for callers. A tree lacking any
 * of the three IDs throws a NullPointerException naming the first absent one, checked in the order
 * day, temp, weather.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.FontTextView;
import com.bravazo.sharedlibrary.R;

public final class WeatherBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FontTextView day;

  @NonNull
  public final FontTextView temp;

  @NonNull
  public final TextView weather;

  private WeatherBinding(@NonNull LinearLayout rootView, @NonNull FontTextView day,
      @NonNull FontTextView temp, @NonNull TextView weather) {
    this.rootView = rootView;
    this.day = day;
    this.temp = temp;
    this.weather = weather;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WeatherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WeatherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates against parent without attaching, so layout parameters come from parent; a true
    // attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.weather, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WeatherBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    missingId: {
      id = R.id.day;
      // day and temp must be FontTextView instances; a plain TextView carrying this ID fails the
      // cast at this assignment instead of being reported as missing.
      FontTextView day = ViewBindings.findChildViewById(rootView, id);
      if (day == null) {
        break missingId;
      }

      id = R.id.temp;
      FontTextView temp = ViewBindings.findChildViewById(rootView, id);
      if (temp == null) {
        break missingId;
      }

      id = R.id.weather;
      TextView weather = ViewBindings.findChildViewById(rootView, id);
      if (weather == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a LinearLayout.
      return new WeatherBinding((LinearLayout) rootView, day, temp, weather);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
