/*
 * Binds the views of the uploadprepare layout to typed final fields, so callers can reach each
 * view without looking it up again. Both inflate overloads build the view tree without attaching
 * it, add it to the parent only on request, and then pass it to bind. bind looks up fifteen child
 * ids in a fixed order and builds the binding only when all of them are found. The root must be a
 * LinearLayout because bind casts it. A missing id throws a NullPointerException that names the
 * resource, so the layout file and these fields must change together.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class UploadprepareBinding implements ViewBinding {
  /**
   * Top view of the inflated layout; it is private so that only getRoot hands it out.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button cancel;

  @NonNull
  public final Button deselectall;

  @NonNull
  public final Button editStart;

  @NonNull
  public final Button editmultiple;

  @NonNull
  public final ListView list;

  @NonNull
  public final ImageButton menubutton;

  @NonNull
  public final LinearLayout multiplelayout;

  @NonNull
  public final ImageButton multiplemenubutton;

  @NonNull
  public final TextView nophotos;

  @NonNull
  public final Button remove;

  @NonNull
  public final Button removeStart;

  @NonNull
  public final Button selectall;

  @NonNull
  public final LinearLayout selectlayout;

  @NonNull
  public final LinearLayout singlelayout;

  @NonNull
  public final Button upload;

  /**
   * The constructor is private, so instances come only from bind, which has already checked that
   * no argument is null.
   */
  private UploadprepareBinding(@NonNull LinearLayout rootView, @NonNull Button cancel,
      @NonNull Button deselectall, @NonNull Button editStart, @NonNull Button editmultiple,
      @NonNull ListView list, @NonNull ImageButton menubutton, @NonNull LinearLayout multiplelayout,
      @NonNull ImageButton multiplemenubutton, @NonNull TextView nophotos, @NonNull Button remove,
      @NonNull Button removeStart, @NonNull Button selectall, @NonNull LinearLayout selectlayout,
      @NonNull LinearLayout singlelayout, @NonNull Button upload) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.deselectall = deselectall;
    this.editStart = editStart;
    this.editmultiple = editmultiple;
    this.list = list;
    this.menubutton = menubutton;
    this.multiplelayout = multiplelayout;
    this.multiplemenubutton = multiplemenubutton;
    this.nophotos = nophotos;
    this.remove = remove;
    this.removeStart = removeStart;
    this.selectall = selectall;
    this.selectlayout = selectlayout;
    this.singlelayout = singlelayout;
    this.upload = upload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the tree is built with no parent layout params and is not
   * attached anywhere.
   */
  @NonNull
  public static UploadprepareBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UploadprepareBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here while forcing attach to false lets the inflater use the parent's layout
    // params, and it returns the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.uploadprepare, parent, false);
    // parent must be non-null when attachToParent is true, because it is dereferenced directly
    // here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Searches beneath rootView by id and returns the binding only if all fifteen views exist with
   * the expected types.
   */
  @NonNull
  public static UploadprepareBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Each lookup sets id before it searches, so after a break the variable holds the id that
    // failed. Only the first missing view in this order is reported; if both list and upload were
    // absent, the message would name list.
    missingId: {
      id = R.id.cancel;
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.deselectall;
      Button deselectall = ViewBindings.findChildViewById(rootView, id);
      if (deselectall == null) {
        break missingId;
      }

      id = R.id.editStart;
      Button editStart = ViewBindings.findChildViewById(rootView, id);
      if (editStart == null) {
        break missingId;
      }

      id = R.id.editmultiple;
      Button editmultiple = ViewBindings.findChildViewById(rootView, id);
      if (editmultiple == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.menubutton;
      ImageButton menubutton = ViewBindings.findChildViewById(rootView, id);
      if (menubutton == null) {
        break missingId;
      }

      id = R.id.multiplelayout;
      LinearLayout multiplelayout = ViewBindings.findChildViewById(rootView, id);
      if (multiplelayout == null) {
        break missingId;
      }

      id = R.id.multiplemenubutton;
      ImageButton multiplemenubutton = ViewBindings.findChildViewById(rootView, id);
      if (multiplemenubutton == null) {
        break missingId;
      }

      id = R.id.nophotos;
      TextView nophotos = ViewBindings.findChildViewById(rootView, id);
      if (nophotos == null) {
        break missingId;
      }

      id = R.id.remove;
      Button remove = ViewBindings.findChildViewById(rootView, id);
      if (remove == null) {
        break missingId;
      }

      id = R.id.removeStart;
      Button removeStart = ViewBindings.findChildViewById(rootView, id);
      if (removeStart == null) {
        break missingId;
      }

      id = R.id.selectall;
      Button selectall = ViewBindings.findChildViewById(rootView, id);
      if (selectall == null) {
        break missingId;
      }

      id = R.id.selectlayout;
      LinearLayout selectlayout = ViewBindings.findChildViewById(rootView, id);
      if (selectlayout == null) {
        break missingId;
      }

      id = R.id.singlelayout;
      LinearLayout singlelayout = ViewBindings.findChildViewById(rootView, id);
      if (singlelayout == null) {
        break missingId;
      }

      id = R.id.upload;
      Button upload = ViewBindings.findChildViewById(rootView, id);
      if (upload == null) {
        break missingId;
      }

      // The root is cast, not looked up, so a layout whose root is not a LinearLayout fails here
      // with ClassCastException after all the lookups succeed.
      return new UploadprepareBinding((LinearLayout) rootView, cancel, deselectall, editStart,
          editmultiple, list, menubutton, multiplelayout, multiplemenubutton, nophotos, remove,
          removeStart, selectall, selectlayout, singlelayout, upload);
    }
    // Turns the numeric id into its qualified resource name so the error message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
