/*
 * Binds the syncstats layout to fourteen typed fields: three buttons, seven text views and four
 * table rows. inflate builds the layout and passes its root to bind. bind requires all fourteen
 * children, looks them up in a fixed order and throws naming the first absent id. Every field is
 * final, so a binding keeps referring to the same views that sit in the tree returned by getRoot.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class SyncstatsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button button;

  @NonNull
  public final Button forcebutton;

  /**
   * Declared as a TextView here, while StartinglocationBinding binds the same R.id.galleries as a
   * TVSpinner. Each binding searches only its own root, so the shared id does not clash.
   */
  @NonNull
  public final TextView galleries;

  @NonNull
  public final TableRow galleriesRow;

  @NonNull
  public final TableRow photoRow;

  @NonNull
  public final TextView photos;

  @NonNull
  public final TextView statsLabel;

  @NonNull
  public final TextView status;

  @NonNull
  public final Button stopbutton;

  @NonNull
  public final TextView syncdate;

  @NonNull
  public final TableRow thumbnailRow;

  @NonNull
  public final TextView thumbnails;

  @NonNull
  public final TextView usage;

  @NonNull
  public final TableRow usageRow;

  /**
   * The fifteen parameters come in the same order bind passes them, so adding a view means
   * changing both together.
   */
  private SyncstatsBinding(@NonNull LinearLayout rootView, @NonNull Button button,
      @NonNull Button forcebutton, @NonNull TextView galleries, @NonNull TableRow galleriesRow,
      @NonNull TableRow photoRow, @NonNull TextView photos, @NonNull TextView statsLabel,
      @NonNull TextView status, @NonNull Button stopbutton, @NonNull TextView syncdate,
      @NonNull TableRow thumbnailRow, @NonNull TextView thumbnails, @NonNull TextView usage,
      @NonNull TableRow usageRow) {
    this.rootView = rootView;
    this.button = button;
    this.forcebutton = forcebutton;
    this.galleries = galleries;
    this.galleriesRow = galleriesRow;
    this.photoRow = photoRow;
    this.photos = photos;
    this.statsLabel = statsLabel;
    this.status = status;
    this.stopbutton = stopbutton;
    this.syncdate = syncdate;
    this.thumbnailRow = thumbnailRow;
    this.thumbnails = thumbnails;
    this.usage = usage;
    this.usageRow = usageRow;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncstatsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root has no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncstatsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done manually below, so attachToParent true requires a non-null parent or
    // addView throws.
    View root = inflater.inflate(R.layout.syncstats, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncstatsBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    // With fourteen lookups in order, a missing view is reported only if every earlier one was
    // found. For example, missing syncdate and usage gives the syncdate id.
    missingId: {
      id = R.id.button;
      // Each lookup's result type comes from the variable it is assigned to, so a view with this
      // id of another class throws ClassCastException instead of the missing-view error.
      Button button = ViewBindings.findChildViewById(rootView, id);
      if (button == null) {
        break missingId;
      }

      id = R.id.forcebutton;
      Button forcebutton = ViewBindings.findChildViewById(rootView, id);
      if (forcebutton == null) {
        break missingId;
      }

      id = R.id.galleries;
      TextView galleries = ViewBindings.findChildViewById(rootView, id);
      if (galleries == null) {
        break missingId;
      }

      id = R.id.galleriesRow;
      TableRow galleriesRow = ViewBindings.findChildViewById(rootView, id);
      if (galleriesRow == null) {
        break missingId;
      }

      id = R.id.photoRow;
      TableRow photoRow = ViewBindings.findChildViewById(rootView, id);
      if (photoRow == null) {
        break missingId;
      }

      id = R.id.photos;
      TextView photos = ViewBindings.findChildViewById(rootView, id);
      if (photos == null) {
        break missingId;
      }

      id = R.id.statsLabel;
      TextView statsLabel = ViewBindings.findChildViewById(rootView, id);
      if (statsLabel == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.stopbutton;
      Button stopbutton = ViewBindings.findChildViewById(rootView, id);
      if (stopbutton == null) {
        break missingId;
      }

      id = R.id.syncdate;
      TextView syncdate = ViewBindings.findChildViewById(rootView, id);
      if (syncdate == null) {
        break missingId;
      }

      id = R.id.thumbnailRow;
      TableRow thumbnailRow = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailRow == null) {
        break missingId;
      }

      id = R.id.thumbnails;
      TextView thumbnails = ViewBindings.findChildViewById(rootView, id);
      if (thumbnails == null) {
        break missingId;
      }

      id = R.id.usage;
      TextView usage = ViewBindings.findChildViewById(rootView, id);
      if (usage == null) {
        break missingId;
      }

      id = R.id.usageRow;
      TableRow usageRow = ViewBindings.findChildViewById(rootView, id);
      if (usageRow == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views. The root cast to LinearLayout
      // throws if the layout root is of another type.
      return new SyncstatsBinding((LinearLayout) rootView, button, forcebutton, galleries,
          galleriesRow, photoRow, photos, statsLabel, status, stopbutton, syncdate, thumbnailRow,
          thumbnails, usage, usageRow);
    }
    // id was set just before the lookup that broke out, so the message names exactly that view, in
    // the package:id/name form from getResourceName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
