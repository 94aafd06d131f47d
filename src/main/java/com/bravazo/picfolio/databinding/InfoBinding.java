/*
 * Holds typed references to the views of the info layout, so callers can reach them without
 * repeated lookups. A caller gets an instance from one of the two inflate methods, which inflate
 * R.layout.info and pass the result to bind, or by calling bind on a view tree it already has.
 * bind looks up each required child by ID and stops at the first one it cannot find, throwing a
 * NullPointerException that names that ID, so a returned instance has every field set. After
 * construction the fields never change, and mainLayout is the same object that getRoot returns.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

/**
 * Final, and built only through its static methods; each instance wraps one inflated tree and
 * holds no other state.
 */
public final class InfoBinding implements ViewBinding {
  /**
   * Top of the bound tree; bind fills it by casting the view it was given rather than by searching
   * for it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar actionbar;

  @NonNull
  public final FrameLayout actionbarLayout;

  /**
   * Each value view like this one has a matching TableRow field (here apertureRow), and bind looks
   * up both separately, so a layout that keeps the text but drops its row still fails to bind.
   */
  @NonNull
  public final TextView aperture;

  @NonNull
  public final TableRow apertureRow;

  @NonNull
  public final TextView camera;

  @NonNull
  public final TableRow cameraRow;

  @NonNull
  public final TextView dateTaken;

  @NonNull
  public final TableRow dateTakenRow;

  /**
   * dimensions, fileName and size each pair a value TextView with a label TextView and have no
   * TableRow field of their own.
   */
  @NonNull
  public final TextView dimensions;

  @NonNull
  public final TextView dimensionsLabel;

  @NonNull
  public final TextView exposureTime;

  @NonNull
  public final TableRow exposureTimeRow;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileNameLabel;

  @NonNull
  public final TextView flash;

  @NonNull
  public final TableRow flashRow;

  @NonNull
  public final TextView focalLength;

  @NonNull
  public final TableRow focalLengthRow;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView iso;

  @NonNull
  public final TableRow isoRow;

  /**
   * Not found by ID: bind takes it from rootView itself, so it and getRoot() return the same
   * object.
   */
  @NonNull
  public final LinearLayout mainLayout;

  /**
   * mapRow and photostreamRow are required rows with no TextView partner; the buttons viewmap and
   * viewstream are bound as fields of their own.
   */
  @NonNull
  public final TableRow mapRow;

  @NonNull
  public final TextView owner;

  @NonNull
  public final TableRow ownerRow;

  @NonNull
  public final TableRow photostreamRow;

  @NonNull
  public final ScrollView scrollLayout;

  @NonNull
  public final TextView size;

  @NonNull
  public final TextView sizeLabel;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView titleLabel;

  @NonNull
  public final TextView titleName;

  @NonNull
  public final TableRow titleNameRow;

  @NonNull
  public final TableRow titleRow;

  /**
   * Bound only as a plain View, so callers must cast before using any subtype-specific method.
   */
  @NonNull
  public final View transparency;

  @NonNull
  public final Button viewmap;

  @NonNull
  public final Button viewstream;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null;
   * it only stores the references and does no lookups.
   */
  private InfoBinding(@NonNull LinearLayout rootView, @NonNull Toolbar actionbar,
      @NonNull FrameLayout actionbarLayout, @NonNull TextView aperture,
      @NonNull TableRow apertureRow, @NonNull TextView camera, @NonNull TableRow cameraRow,
      @NonNull TextView dateTaken, @NonNull TableRow dateTakenRow, @NonNull TextView dimensions,
      @NonNull TextView dimensionsLabel, @NonNull TextView exposureTime,
      @NonNull TableRow exposureTimeRow, @NonNull TextView fileName, @NonNull TextView fileNameLabel,
      @NonNull TextView flash, @NonNull TableRow flashRow, @NonNull TextView focalLength,
      @NonNull TableRow focalLengthRow, @NonNull ImageView image, @NonNull TextView iso,
      @NonNull TableRow isoRow, @NonNull LinearLayout mainLayout, @NonNull TableRow mapRow,
      @NonNull TextView owner, @NonNull TableRow ownerRow, @NonNull TableRow photostreamRow,
      @NonNull ScrollView scrollLayout, @NonNull TextView size, @NonNull TextView sizeLabel,
      @NonNull TextView title, @NonNull TextView titleLabel, @NonNull TextView titleName,
      @NonNull TableRow titleNameRow, @NonNull TableRow titleRow, @NonNull View transparency,
      @NonNull Button viewmap, @NonNull Button viewstream) {
    this.rootView = rootView;
    this.actionbar = actionbar;
    this.actionbarLayout = actionbarLayout;
    this.aperture = aperture;
    this.apertureRow = apertureRow;
    this.camera = camera;
    this.cameraRow = cameraRow;
    this.dateTaken = dateTaken;
    this.dateTakenRow = dateTakenRow;
    this.dimensions = dimensions;
    this.dimensionsLabel = dimensionsLabel;
    this.exposureTime = exposureTime;
    this.exposureTimeRow = exposureTimeRow;
    this.fileName = fileName;
    this.fileNameLabel = fileNameLabel;
    this.flash = flash;
    this.flashRow = flashRow;
    this.focalLength = focalLength;
    this.focalLengthRow = focalLengthRow;
    this.image = image;
    this.iso = iso;
    this.isoRow = isoRow;
    this.mainLayout = mainLayout;
    this.mapRow = mapRow;
    this.owner = owner;
    this.ownerRow = ownerRow;
    this.photostreamRow = photostreamRow;
    this.scrollLayout = scrollLayout;
    this.size = size;
    this.sizeLabel = sizeLabel;
    this.title = title;
    this.titleLabel = titleLabel;
    this.titleName = titleName;
    this.titleNameRow = titleNameRow;
    this.titleRow = titleRow;
    this.transparency = transparency;
    this.viewmap = viewmap;
    this.viewstream = viewstream;
  }

  /**
   * Meets ViewBinding with the narrower LinearLayout return type, so callers need no cast; the
   * value is the view that bind received.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so no parent can supply the root element's layout parameters; use the
   * three-argument form when the result goes into a known container.
   */
  @NonNull
  public static InfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent, the addView
   * call throws a NullPointerException.
   */
  @NonNull
  public static InfoBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters suited to
    // parent but leaves attaching to the explicit addView below, so bind always gets the layout's
    // own root and not parent.
    View root = inflater.inflate(R.layout.info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks views in a fixed order and reports only the first one missing; for example, if both
   * aperture and iso are absent, the message names aperture. A root that is not a LinearLayout
   * gets a ClassCastException instead, raised at the mainLayout cast after the twenty lookups
   * before it have run.
   */
  @NonNull
  public static InfoBinding bind(@NonNull View rootView) {
    // Set before each search, so that after a break it still holds the ID of the view that was not
    // found.
    int id;
    // Labeled block: any break jumps past the return to the error path below, so the code after
    // the block runs only when a lookup fails.
    missingId: {
      id = R.id.actionbar;
      // The generic result is assigned straight to Toolbar, so a view that has this ID but another
      // type fails with ClassCastException rather than returning null.
      Toolbar actionbar = ViewBindings.findChildViewById(rootView, id);
      if (actionbar == null) {
        break missingId;
      }

      id = R.id.actionbarLayout;
      FrameLayout actionbarLayout = ViewBindings.findChildViewById(rootView, id);
      if (actionbarLayout == null) {
        break missingId;
      }

      id = R.id.aperture;
      TextView aperture = ViewBindings.findChildViewById(rootView, id);
      if (aperture == null) {
        break missingId;
      }

      id = R.id.apertureRow;
      TableRow apertureRow = ViewBindings.findChildViewById(rootView, id);
      if (apertureRow == null) {
        break missingId;
      }

      id = R.id.camera;
      TextView camera = ViewBindings.findChildViewById(rootView, id);
      if (camera == null) {
        break missingId;
      }

      id = R.id.cameraRow;
      TableRow cameraRow = ViewBindings.findChildViewById(rootView, id);
      if (cameraRow == null) {
        break missingId;
      }

      id = R.id.dateTaken;
      TextView dateTaken = ViewBindings.findChildViewById(rootView, id);
      if (dateTaken == null) {
        break missingId;
      }

      id = R.id.dateTakenRow;
      TableRow dateTakenRow = ViewBindings.findChildViewById(rootView, id);
      if (dateTakenRow == null) {
        break missingId;
      }

      id = R.id.dimensions;
      TextView dimensions = ViewBindings.findChildViewById(rootView, id);
      if (dimensions == null) {
        break missingId;
      }

      id = R.id.dimensionsLabel;
      TextView dimensionsLabel = ViewBindings.findChildViewById(rootView, id);
      if (dimensionsLabel == null) {
        break missingId;
      }

      id = R.id.exposureTime;
      TextView exposureTime = ViewBindings.findChildViewById(rootView, id);
      if (exposureTime == null) {
        break missingId;
      }

      id = R.id.exposureTimeRow;
      TableRow exposureTimeRow = ViewBindings.findChildViewById(rootView, id);
      if (exposureTimeRow == null) {
        break missingId;
      }

      id = R.id.fileName;
      TextView fileName = ViewBindings.findChildViewById(rootView, id);
      if (fileName == null) {
        break missingId;
      }

      id = R.id.fileNameLabel;
      TextView fileNameLabel = ViewBindings.findChildViewById(rootView, id);
      if (fileNameLabel == null) {
        break missingId;
      }

      id = R.id.flash;
      TextView flash = ViewBindings.findChildViewById(rootView, id);
      if (flash == null) {
        break missingId;
      }

      id = R.id.flashRow;
      TableRow flashRow = ViewBindings.findChildViewById(rootView, id);
      if (flashRow == null) {
        break missingId;
      }

      id = R.id.focalLength;
      TextView focalLength = ViewBindings.findChildViewById(rootView, id);
      if (focalLength == null) {
        break missingId;
      }

      id = R.id.focalLengthRow;
      TableRow focalLengthRow = ViewBindings.findChildViewById(rootView, id);
      if (focalLengthRow == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.iso;
      TextView iso = ViewBindings.findChildViewById(rootView, id);
      if (iso == null) {
        break missingId;
      }

      id = R.id.isoRow;
      TableRow isoRow = ViewBindings.findChildViewById(rootView, id);
      if (isoRow == null) {
        break missingId;
      }

      // The root itself serves as mainLayout, so no search is made; it is cast here, partway
      // through the checks, and cast again when the instance is built.
      LinearLayout mainLayout = (LinearLayout) rootView;

      id = R.id.mapRow;
      TableRow mapRow = ViewBindings.findChildViewById(rootView, id);
      if (mapRow == null) {
        break missingId;
      }

      id = R.id.owner;
      TextView owner = ViewBindings.findChildViewById(rootView, id);
      if (owner == null) {
        break missingId;
      }

      id = R.id.ownerRow;
      TableRow ownerRow = ViewBindings.findChildViewById(rootView, id);
      if (ownerRow == null) {
        break missingId;
      }

      id = R.id.photostreamRow;
      TableRow photostreamRow = ViewBindings.findChildViewById(rootView, id);
      if (photostreamRow == null) {
        break missingId;
      }

      id = R.id.scrollLayout;
      ScrollView scrollLayout = ViewBindings.findChildViewById(rootView, id);
      if (scrollLayout == null) {
        break missingId;
      }

      id = R.id.size;
      TextView size = ViewBindings.findChildViewById(rootView, id);
      if (size == null) {
        break missingId;
      }

      id = R.id.sizeLabel;
      TextView sizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (sizeLabel == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titleLabel;
      TextView titleLabel = ViewBindings.findChildViewById(rootView, id);
      if (titleLabel == null) {
        break missingId;
      }

      id = R.id.titleName;
      TextView titleName = ViewBindings.findChildViewById(rootView, id);
      if (titleName == null) {
        break missingId;
      }

      id = R.id.titleNameRow;
      TableRow titleNameRow = ViewBindings.findChildViewById(rootView, id);
      if (titleNameRow == null) {
        break missingId;
      }

      id = R.id.titleRow;
      TableRow titleRow = ViewBindings.findChildViewById(rootView, id);
      if (titleRow == null) {
        break missingId;
      }

      id = R.id.transparency;
      // Typed as View, so any kind of view with this ID passes; only whether it exists is checked.
      View transparency = ViewBindings.findChildViewById(rootView, id);
      if (transparency == null) {
        break missingId;
      }

      id = R.id.viewmap;
      Button viewmap = ViewBindings.findChildViewById(rootView, id);
      if (viewmap == null) {
        break missingId;
      }

      id = R.id.viewstream;
      Button viewstream = ViewBindings.findChildViewById(rootView, id);
      if (viewstream == null) {
        break missingId;
      }

      // Reached only when all 36 ID lookups returned non-null views.
      return new InfoBinding((LinearLayout) rootView, actionbar, actionbarLayout, aperture,
          apertureRow, camera, cameraRow, dateTaken, dateTakenRow, dimensions, dimensionsLabel,
          exposureTime, exposureTimeRow, fileName, fileNameLabel, flash, flashRow, focalLength,
          focalLengthRow, image, iso, isoRow, mainLayout, mapRow, owner, ownerRow, photostreamRow,
          scrollLayout, size, sizeLabel, title, titleLabel, titleName, titleNameRow, titleRow,
          transparency, viewmap, viewstream);
    }
    // Turns the numeric ID left in id into its full resource name, so the message names the
    // missing view instead of giving a number.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull contract of bind; nothing here catches
    // the exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
