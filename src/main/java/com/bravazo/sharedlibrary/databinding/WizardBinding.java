/*
 * Binds the wizard layout's FrameLayout root and six required children: a background ImageView, a
 * footer LinearLayout, a footer message TextView, a wizardFrame FrameLayout, and next and skip
 * Buttons. inflate creates the tree and passes it to bind. bind looks each child up by ID, casts
 * the root and builds the instance, or throws naming the first missing ID.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

public final class WizardBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView wizardBackground;

  @NonNull
  public final LinearLayout wizardFooter;

  @NonNull
  public final TextView wizardFooterMessage;

  /**
   * Typed as FrameLayout, the same class as the root; findChildViewById never matches rootView
   * itself, so this must be a descendant carrying its own ID.
   */
  @NonNull
  public final FrameLayout wizardFrame;

  @NonNull
  public final Button wizardNext;

  @NonNull
  public final Button wizardSkip;

  private WizardBinding(@NonNull FrameLayout rootView, @NonNull ImageView wizardBackground,
      @NonNull LinearLayout wizardFooter, @NonNull TextView wizardFooterMessage,
      @NonNull FrameLayout wizardFrame, @NonNull Button wizardNext, @NonNull Button wizardSkip) {
    this.rootView = rootView;
    this.wizardBackground = wizardBackground;
    this.wizardFooter = wizardFooter;
    this.wizardFooterMessage = wizardFooterMessage;
    this.wizardFrame = wizardFrame;
    this.wizardNext = wizardNext;
    this.wizardSkip = wizardSkip;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WizardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates detached with the parent's layout parameters, then attaches only when asked; a null
    // parent with attachToParent true throws at addView.
    View root = inflater.inflate(R.layout.wizard, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WizardBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    // If wizard_background and wizard_skip are both absent, id still holds wizard_background when
    // the block is left, so only that one is named in the exception.
    missingId: {
      id = R.id.wizard_background;
      ImageView wizardBackground = ViewBindings.findChildViewById(rootView, id);
      if (wizardBackground == null) {
        break missingId;
      }

      id = R.id.wizard_footer;
      LinearLayout wizardFooter = ViewBindings.findChildViewById(rootView, id);
      if (wizardFooter == null) {
        break missingId;
      }

      id = R.id.wizard_footer_message;
      TextView wizardFooterMessage = ViewBindings.findChildViewById(rootView, id);
      if (wizardFooterMessage == null) {
        break missingId;
      }

      id = R.id.wizard_frame;
      FrameLayout wizardFrame = ViewBindings.findChildViewById(rootView, id);
      if (wizardFrame == null) {
        break missingId;
      }

      id = R.id.wizard_next;
      Button wizardNext = ViewBindings.findChildViewById(rootView, id);
      if (wizardNext == null) {
        break missingId;
      }

      id = R.id.wizard_skip;
      Button wizardSkip = ViewBindings.findChildViewById(rootView, id);
      if (wizardSkip == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the wizard layout's root is not a FrameLayout.
      return new WizardBinding((FrameLayout) rootView, wizardBackground, wizardFooter,
          wizardFooterMessage, wizardFrame, wizardNext, wizardSkip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
