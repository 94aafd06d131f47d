/*
 * Binds the altlogin layout, exposing an inner layout and two text views for a verification code
 * and a verification URL. The inflate overloads end in bind, which must find all three views below
 * the FrameLayout root before it builds an instance. If one is missing, it throws a
 * NullPointerException naming the first missing id.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AltloginBinding implements ViewBinding {
  /**
   * Cast from the view given to bind, so the layout's root must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout layout;

  @NonNull
  public final TextView verifycode;

  @NonNull
  public final TextView verifyurl;

  /**
   * Called only from bind after all three lookups returned views.
   */
  private AltloginBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout layout,
      @NonNull TextView verifycode, @NonNull TextView verifyurl) {
    this.rootView = rootView;
    this.layout = layout;
    this.verifycode = verifycode;
    this.verifyurl = verifyurl;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AltloginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is attached by hand after inflating, so attachToParent true needs a non-null parent.
   */
  @NonNull
  public static AltloginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.altlogin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up layout, verifycode and verifyurl in that order; the first null result leaves that
   * view's id in id.
   */
  @NonNull
  public static AltloginBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.layout;
      LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
      if (layout == null) {
        break missingId;
      }

      id = R.id.verifycode;
      TextView verifycode = ViewBindings.findChildViewById(rootView, id);
      if (verifycode == null) {
        break missingId;
      }

      id = R.id.verifyurl;
      TextView verifyurl = ViewBindings.findChildViewById(rootView, id);
      if (verifyurl == null) {
        break missingId;
      }

      return new AltloginBinding((FrameLayout) rootView, layout, verifycode, verifyurl);
    }
    // Only reached through a break, so id names the view that could not be found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
