/*
 * Binds the accounts layout, giving typed access to its add button, header text and list. The
 * inflate overloads end in bind, which finds the three child views in order, reuses the root
 * itself as mainLayout, and throws a NullPointerException naming the first missing id.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AccountsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button add;

  @NonNull
  public final TextView headertext;

  @NonNull
  public final ListView list;

  /**
   * Same object as the root; bind fills it by casting rootView, not by an id lookup.
   */
  @NonNull
  public final LinearLayout mainLayout;

  private AccountsBinding(@NonNull LinearLayout rootView, @NonNull Button add,
      @NonNull TextView headertext, @NonNull ListView list, @NonNull LinearLayout mainLayout) {
    this.rootView = rootView;
    this.add = add;
    this.headertext = headertext;
    this.list = list;
    this.mainLayout = mainLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AccountsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done by hand after inflating, so attachToParent true requires a non-null parent.
   */
  @NonNull
  public static AccountsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.accounts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first of add, headertext and list that cannot be found below rootView, with id
   * holding that view's id for the message.
   */
  @NonNull
  public static AccountsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.add;
      Button add = ViewBindings.findChildViewById(rootView, id);
      if (add == null) {
        break missingId;
      }

      id = R.id.headertext;
      TextView headertext = ViewBindings.findChildViewById(rootView, id);
      if (headertext == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      // The root is used directly because a lookup among the views below rootView would not match
      // the root itself.
      LinearLayout mainLayout = (LinearLayout) rootView;

      return new AccountsBinding((LinearLayout) rootView, add, headertext, list, mainLayout);
    }
    // Only reached through a break, so id identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
