/*
 * Holds typed references to the views of the login layout: two EditTexts, a CheckBox, two Buttons,
 * an ImageView and a RelativeLayout under a LinearLayout root. inflate inflates the layout and
 * passes it to bind, which finds each child by ID in a fixed order and throws a
 * NullPointerException that names the first one missing, so a returned instance has no null field.
 * The root is kept in a private field and reached only through getRoot.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class LoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox altLogin;

  @NonNull
  public final Button altlaunch;

  @NonNull
  public final ImageView image;

  @NonNull
  public final Button login;

  @NonNull
  public final EditText password;

  @NonNull
  public final RelativeLayout presetLayout;

  @NonNull
  public final EditText userid;

  private LoginBinding(@NonNull LinearLayout rootView, @NonNull CheckBox altLogin,
      @NonNull Button altlaunch, @NonNull ImageView image, @NonNull Button login,
      @NonNull EditText password, @NonNull RelativeLayout presetLayout, @NonNull EditText userid) {
    this.rootView = rootView;
    this.altLogin = altLogin;
    this.altlaunch = altlaunch;
    this.image = image;
    this.login = login;
    this.password = password;
    this.presetLayout = presetLayout;
    this.userid = userid;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so that the returned view is the login layout's root rather than
    // parent, which is what bind expects.
    View root = inflater.inflate(R.layout.login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoginBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is set before each search, so that after a break it names the view that was not found.
      id = R.id.altLogin;
      CheckBox altLogin = ViewBindings.findChildViewById(rootView, id);
      if (altLogin == null) {
        break missingId;
      }

      id = R.id.altlaunch;
      Button altlaunch = ViewBindings.findChildViewById(rootView, id);
      if (altlaunch == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.login;
      Button login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.presetLayout;
      RelativeLayout presetLayout = ViewBindings.findChildViewById(rootView, id);
      if (presetLayout == null) {
        break missingId;
      }

      id = R.id.userid;
      EditText userid = ViewBindings.findChildViewById(rootView, id);
      if (userid == null) {
        break missingId;
      }

      // Reached only after all seven lookups succeed; the LinearLayout cast is the one check left
      // and throws ClassCastException for any other root type.
      return new LoginBinding((LinearLayout) rootView, altLogin, altlaunch, image, login, password,
          presetLayout, userid);
    }
    // getResourceName turns the numeric ID into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
