/*
 * Holds typed references to the twelve required child views of the tvreview layout and to its
 * FrameLayout root, so callers can reach them without further lookups. Either inflate overload
 * builds the view tree and hands it to bind. Code that already has an inflated tree calls bind
 * directly. bind finds each child by ID, casts the root and calls the private constructor. A tree
 * missing any listed ID yields no binding, only an exception naming the first absent ID.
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

public final class TvreviewBinding implements ViewBinding {
  /**
   * Kept private and typed as FrameLayout; getRoot returns it with that narrower type, which bind
   * guarantees by casting the root view.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button amazonMaybeLater;

  @NonNull
  public final LinearLayout googlePlay;

  @NonNull
  public final Button maybeLater;

  @NonNull
  public final Button openGooglePlay;

  @NonNull
  public final LinearLayout qr;

  @NonNull
  public final ImageView qrView;

  @NonNull
  public final TextView qrlabel;

  @NonNull
  public final LinearLayout qrlayout;

  @NonNull
  public final TextView reviewLink;

  @NonNull
  public final TextView reviewSubtitle;

  @NonNull
  public final TextView reviewTitle;

  @NonNull
  public final TextView thanks;

  private TvreviewBinding(@NonNull FrameLayout rootView, @NonNull Button amazonMaybeLater,
      @NonNull LinearLayout googlePlay, @NonNull Button maybeLater, @NonNull Button openGooglePlay,
      @NonNull LinearLayout qr, @NonNull ImageView qrView, @NonNull TextView qrlabel,
      @NonNull LinearLayout qrlayout, @NonNull TextView reviewLink,
      @NonNull TextView reviewSubtitle, @NonNull TextView reviewTitle, @NonNull TextView thanks) {
    this.rootView = rootView;
    this.amazonMaybeLater = amazonMaybeLater;
    this.googlePlay = googlePlay;
    this.maybeLater = maybeLater;
    this.openGooglePlay = openGooglePlay;
    this.qr = qr;
    this.qrView = qrView;
    this.qrlabel = qrlabel;
    this.qrlayout = qrlayout;
    this.reviewLink = reviewLink;
    this.reviewSubtitle = reviewSubtitle;
    this.reviewTitle = reviewTitle;
    this.thanks = thanks;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater give the root the parent's layout
    // parameters while keeping it detached, so bind receives the layout's own root rather than the
    // parent.
    View root = inflater.inflate(R.layout.tvreview, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent, otherwise this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvreviewBinding bind(@NonNull View rootView) {
    // Looks up each required child; on the first one missing, breaks out with its ID.
    int id;
    // The labeled block lets any failed lookup jump past the return to the throw below, with id
    // still holding the ID being sought; lookups run in this fixed order, so if both qrlabel and
    // thanks are absent only qrlabel is reported.
    missingId: {
      id = R.id.amazon_maybe_later;
      // findChildViewById searches below rootView, not rootView itself; the result is cast to the
      // declared type, so a view with this ID of another class fails with ClassCastException
      // instead of reaching the null check.
      Button amazonMaybeLater = ViewBindings.findChildViewById(rootView, id);
      if (amazonMaybeLater == null) {
        break missingId;
      }

      id = R.id.google_play;
      LinearLayout googlePlay = ViewBindings.findChildViewById(rootView, id);
      if (googlePlay == null) {
        break missingId;
      }

      id = R.id.maybe_later;
      Button maybeLater = ViewBindings.findChildViewById(rootView, id);
      if (maybeLater == null) {
        break missingId;
      }

      id = R.id.open_google_play;
      Button openGooglePlay = ViewBindings.findChildViewById(rootView, id);
      if (openGooglePlay == null) {
        break missingId;
      }

      id = R.id.qr;
      LinearLayout qr = ViewBindings.findChildViewById(rootView, id);
      if (qr == null) {
        break missingId;
      }

      id = R.id.qrView;
      ImageView qrView = ViewBindings.findChildViewById(rootView, id);
      if (qrView == null) {
        break missingId;
      }

      id = R.id.qrlabel;
      TextView qrlabel = ViewBindings.findChildViewById(rootView, id);
      if (qrlabel == null) {
        break missingId;
      }

      id = R.id.qrlayout;
      LinearLayout qrlayout = ViewBindings.findChildViewById(rootView, id);
      if (qrlayout == null) {
        break missingId;
      }

      id = R.id.review_link;
      TextView reviewLink = ViewBindings.findChildViewById(rootView, id);
      if (reviewLink == null) {
        break missingId;
      }

      id = R.id.review_subtitle;
      TextView reviewSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewSubtitle == null) {
        break missingId;
      }

      id = R.id.review_title;
      TextView reviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (reviewTitle == null) {
        break missingId;
      }

      id = R.id.thanks;
      TextView thanks = ViewBindings.findChildViewById(rootView, id);
      if (thanks == null) {
        break missingId;
      }

      // The cast requires the inflated root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new TvreviewBinding((FrameLayout) rootView, amazonMaybeLater, googlePlay, maybeLater,
          openGooglePlay, qr, qrView, qrlabel, qrlayout, reviewLink, reviewSubtitle, reviewTitle,
          thanks);
    }
    // getResourceName turns the numeric ID into its package:id/name form, so a missing thanks view
    // gives a message ending in id/thanks rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
