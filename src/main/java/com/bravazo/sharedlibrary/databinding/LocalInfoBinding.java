/*
 * Holds typed references to the views of the local_info layout so callers can fill them without
 * doing their own lookups. inflate builds the view tree from R.layout.local_info and hands its
 * root to bind, which checks each required id in turn and passes every view it finds to the
 * private constructor. The resulting object exposes only those final references and the root. bind
 * also accepts a tree inflated elsewhere, as long as its root is a FrameLayout that contains every
 * listed id. A missing id stops binding with a NullPointerException naming that id, and a view of
 * the wrong class stops it with a ClassCastException.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Instances exist only through bind, because the constructor is private. Every field is final, so
 * a binding keeps pointing at the same views for its whole life.
 */
public final class LocalInfoBinding implements ViewBinding {
  /**
   * bind stores the same object here and in mainLayout, so the two fields always refer to one
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Fields come in groups by name prefix. dateCreated, dateModified, dateTaken, dimensions,
   * length, path and size each have a value TextView, a Label TextView and a TableRow. aperture,
   * camera, exposureTime, focalLength, iso and lens have only a TextView and a row. fileName has a
   * value and a label but no row.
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
  public final TextView dateCreated;

  @NonNull
  public final TextView dateCreatedLabel;

  @NonNull
  public final TableRow dateCreatedRow;

  @NonNull
  public final TextView dateModified;

  @NonNull
  public final TextView dateModifiedLabel;

  @NonNull
  public final TableRow dateModifiedRow;

  @NonNull
  public final TextView dateTaken;

  @NonNull
  public final TextView dateTakenLabel;

  @NonNull
  public final TableRow dateTakenRow;

  @NonNull
  public final TextView dimensions;

  @NonNull
  public final TextView dimensionsLabel;

  @NonNull
  public final TableRow dimensionsRow;

  @NonNull
  public final TextView exposureTime;

  @NonNull
  public final TableRow exposureTimeRow;

  @NonNull
  public final TextView fileName;

  @NonNull
  public final TextView fileNameLabel;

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

  @NonNull
  public final TextView length;

  @NonNull
  public final TextView lengthLabel;

  @NonNull
  public final TableRow lengthRow;

  @NonNull
  public final TextView lens;

  @NonNull
  public final TableRow lensRow;

  /**
   * This view is not looked up by id: bind sets it to the root itself, so it is the same object
   * that getRoot returns.
   */
  @NonNull
  public final FrameLayout mainLayout;

  @NonNull
  public final TextView path;

  @NonNull
  public final TextView pathLabel;

  @NonNull
  public final TableRow pathRow;

  @NonNull
  public final ScrollView scrollLayout;

  @NonNull
  public final TextView size;

  @NonNull
  public final TextView sizeLabel;

  @NonNull
  public final TableRow sizeRow;

  @NonNull
  public final TableRow titleNameRow;

  /**
   * Typed as a plain View, so bind accepts any view class for this id and no cast can fail for it.
   */
  @NonNull
  public final View transparency;

  private LocalInfoBinding(@NonNull FrameLayout rootView, @NonNull TextView aperture,
      @NonNull TableRow apertureRow, @NonNull TextView camera, @NonNull TableRow cameraRow,
      @NonNull TextView dateCreated, @NonNull TextView dateCreatedLabel,
      @NonNull TableRow dateCreatedRow, @NonNull TextView dateModified,
      @NonNull TextView dateModifiedLabel, @NonNull TableRow dateModifiedRow,
      @NonNull TextView dateTaken, @NonNull TextView dateTakenLabel, @NonNull TableRow dateTakenRow,
      @NonNull TextView dimensions, @NonNull TextView dimensionsLabel,
      @NonNull TableRow dimensionsRow, @NonNull TextView exposureTime,
      @NonNull TableRow exposureTimeRow, @NonNull TextView fileName,
      @NonNull TextView fileNameLabel, @NonNull TextView focalLength,
      @NonNull TableRow focalLengthRow, @NonNull ImageView image, @NonNull TextView iso,
      @NonNull TableRow isoRow, @NonNull TextView length, @NonNull TextView lengthLabel,
      @NonNull TableRow lengthRow, @NonNull TextView lens, @NonNull TableRow lensRow,
      @NonNull FrameLayout mainLayout, @NonNull TextView path, @NonNull TextView pathLabel,
      @NonNull TableRow pathRow, @NonNull ScrollView scrollLayout, @NonNull TextView size,
      @NonNull TextView sizeLabel, @NonNull TableRow sizeRow, @NonNull TableRow titleNameRow,
      @NonNull View transparency) {
    this.rootView = rootView;
    this.aperture = aperture;
    this.apertureRow = apertureRow;
    this.camera = camera;
    this.cameraRow = cameraRow;
    this.dateCreated = dateCreated;
    this.dateCreatedLabel = dateCreatedLabel;
    this.dateCreatedRow = dateCreatedRow;
    this.dateModified = dateModified;
    this.dateModifiedLabel = dateModifiedLabel;
    this.dateModifiedRow = dateModifiedRow;
    this.dateTaken = dateTaken;
    this.dateTakenLabel = dateTakenLabel;
    this.dateTakenRow = dateTakenRow;
    this.dimensions = dimensions;
    this.dimensionsLabel = dimensionsLabel;
    this.dimensionsRow = dimensionsRow;
    this.exposureTime = exposureTime;
    this.exposureTimeRow = exposureTimeRow;
    this.fileName = fileName;
    this.fileNameLabel = fileNameLabel;
    this.focalLength = focalLength;
    this.focalLengthRow = focalLengthRow;
    this.image = image;
    this.iso = iso;
    this.isoRow = isoRow;
    this.length = length;
    this.lengthLabel = lengthLabel;
    this.lengthRow = lengthRow;
    this.lens = lens;
    this.lensRow = lensRow;
    this.mainLayout = mainLayout;
    this.path = path;
    this.pathLabel = pathLabel;
    this.pathRow = pathRow;
    this.scrollLayout = scrollLayout;
    this.size = size;
    this.sizeLabel = sizeLabel;
    this.sizeRow = sizeRow;
    this.titleNameRow = titleNameRow;
    this.transparency = transparency;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Required by ViewBinding; the return type is narrowed to FrameLayout, so callers need no
    // cast.
    return rootView;
  }

  @NonNull
  public static LocalInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to resolve against, so the tree
    // gets no parent layout params and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LocalInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, so that inflate returns the layout's own root
    // rather than the parent, which is what bind needs; the parent still supplies layout params
    // for the root.
    View root = inflater.inflate(R.layout.local_info, parent, false);
    // Attaching happens here instead. Passing attachToParent true with a null parent throws
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static LocalInfoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // The labeled block lets each failed lookup jump past the constructor call to the error code
    // below, with id still holding the failing id. The block ends in a return, so leaving it is
    // only possible through break.
    missingId: {
      // Lookups run in this fixed order and stop at the first miss, so if both aperture and camera
      // are absent, the message names only aperture.
      id = R.id.aperture;
      // findChildViewById searches the root's children and their descendants, not the root itself,
      // and returns null when nothing has the id. Its generic result is cast on assignment, so a
      // view of another class throws ClassCastException here instead of reaching the null check.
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

      id = R.id.dateCreated;
      TextView dateCreated = ViewBindings.findChildViewById(rootView, id);
      if (dateCreated == null) {
        break missingId;
      }

      id = R.id.dateCreatedLabel;
      TextView dateCreatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateCreatedLabel == null) {
        break missingId;
      }

      id = R.id.dateCreatedRow;
      TableRow dateCreatedRow = ViewBindings.findChildViewById(rootView, id);
      if (dateCreatedRow == null) {
        break missingId;
      }

      id = R.id.dateModified;
      TextView dateModified = ViewBindings.findChildViewById(rootView, id);
      if (dateModified == null) {
        break missingId;
      }

      id = R.id.dateModifiedLabel;
      TextView dateModifiedLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateModifiedLabel == null) {
        break missingId;
      }

      id = R.id.dateModifiedRow;
      TableRow dateModifiedRow = ViewBindings.findChildViewById(rootView, id);
      if (dateModifiedRow == null) {
        break missingId;
      }

      id = R.id.dateTaken;
      TextView dateTaken = ViewBindings.findChildViewById(rootView, id);
      if (dateTaken == null) {
        break missingId;
      }

      id = R.id.dateTakenLabel;
      TextView dateTakenLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateTakenLabel == null) {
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

      id = R.id.dimensionsRow;
      TableRow dimensionsRow = ViewBindings.findChildViewById(rootView, id);
      if (dimensionsRow == null) {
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

      id = R.id.length;
      TextView length = ViewBindings.findChildViewById(rootView, id);
      if (length == null) {
        break missingId;
      }

      id = R.id.lengthLabel;
      TextView lengthLabel = ViewBindings.findChildViewById(rootView, id);
      if (lengthLabel == null) {
        break missingId;
      }

      id = R.id.lengthRow;
      TableRow lengthRow = ViewBindings.findChildViewById(rootView, id);
      if (lengthRow == null) {
        break missingId;
      }

      id = R.id.lens;
      TextView lens = ViewBindings.findChildViewById(rootView, id);
      if (lens == null) {
        break missingId;
      }

      id = R.id.lensRow;
      TableRow lensRow = ViewBindings.findChildViewById(rootView, id);
      if (lensRow == null) {
        break missingId;
      }

      // The root is not its own child, so id lookup cannot find it and it is taken by cast
      // instead. A root that is not a FrameLayout throws ClassCastException here, after the
      // earlier lookups have passed.
      FrameLayout mainLayout = (FrameLayout) rootView;

      id = R.id.path;
      TextView path = ViewBindings.findChildViewById(rootView, id);
      if (path == null) {
        break missingId;
      }

      id = R.id.pathLabel;
      TextView pathLabel = ViewBindings.findChildViewById(rootView, id);
      if (pathLabel == null) {
        break missingId;
      }

      id = R.id.pathRow;
      TableRow pathRow = ViewBindings.findChildViewById(rootView, id);
      if (pathRow == null) {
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

      id = R.id.sizeRow;
      TableRow sizeRow = ViewBindings.findChildViewById(rootView, id);
      if (sizeRow == null) {
        break missingId;
      }

      id = R.id.titleNameRow;
      TableRow titleNameRow = ViewBindings.findChildViewById(rootView, id);
      if (titleNameRow == null) {
        break missingId;
      }

      id = R.id.transparency;
      // transparency only needs to exist; any View subclass with this id is accepted.
      View transparency = ViewBindings.findChildViewById(rootView, id);
      if (transparency == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. rootView is cast again for the root field, so
      // rootView and mainLayout receive the same object.
      return new LocalInfoBinding((FrameLayout) rootView, aperture, apertureRow, camera, cameraRow,
          dateCreated, dateCreatedLabel, dateCreatedRow, dateModified, dateModifiedLabel,
          dateModifiedRow, dateTaken, dateTakenLabel, dateTakenRow, dimensions, dimensionsLabel,
          dimensionsRow, exposureTime, exposureTimeRow, fileName, fileNameLabel, focalLength,
          focalLengthRow, image, iso, isoRow, length, lengthLabel, lengthRow, lens, lensRow,
          mainLayout, path, pathLabel, pathRow, scrollLayout, size, sizeLabel, sizeRow,
          titleNameRow, transparency);
    }
    // id still holds the last id tried, which is the missing one; getResourceName turns it into
    // the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers of bind and inflate never receive a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
