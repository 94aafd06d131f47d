/*
 * Binds the information layout, a LinearLayout root holding a clock and four slideshow text views,
 * all FontTextView. inflate builds the tree and passes its root to bind, which looks up the five
 * child IDs in order and stops at the first absent one with a NullPointerException naming it. The
 * root itself serves as informationLayout, so the binding's two LinearLayout references point at
 * one object.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.FontTextView;
import com.bravazo.sharedlibrary.R;

public final class InformationBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FontTextView infoClock;

    @NonNull
    public final LinearLayout informationLayout;

    @NonNull
    public final FontTextView slideshowAlbumTitle;

    @NonNull
    public final FontTextView slideshowCaption;

    @NonNull
    public final FontTextView slideshowDateTaken;

    @NonNull
    public final FontTextView slideshowFilename;

    private InformationBinding(@NonNull LinearLayout rootView, @NonNull FontTextView infoClock,
            @NonNull LinearLayout informationLayout, @NonNull FontTextView slideshowAlbumTitle,
            @NonNull FontTextView slideshowCaption, @NonNull FontTextView slideshowDateTaken,
            @NonNull FontTextView slideshowFilename) {
        this.rootView = rootView;
        this.infoClock = infoClock;
        this.informationLayout = informationLayout;
        this.slideshowAlbumTitle = slideshowAlbumTitle;
        this.slideshowCaption = slideshowCaption;
        this.slideshowDateTaken = slideshowDateTaken;
        this.slideshowFilename = slideshowFilename;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static InformationBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InformationBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so that bind receives the inflated root rather than parent.
        // attachToParent true needs a non-null parent, since addView is called on it.
        View root = inflater.inflate(R.layout.information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InformationBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing ID is reported below.
        int id;
        missingId: {
            id = R.id.infoClock;
            // Each ID must resolve to a FontTextView. A view of another class under the ID fails
            // the cast instead of reaching the missing-view error.
            FontTextView infoClock = ViewBindings.findChildViewById(rootView, id);
            if (infoClock == null) {
                break missingId;
            }

            // informationLayout is the cast root, not a lookup, so it is the object getRoot
            // returns. A root that is not a LinearLayout throws ClassCastException here, after
            // infoClock has been found.
            LinearLayout informationLayout = (LinearLayout) rootView;

            id = R.id.slideshowAlbumTitle;
            FontTextView slideshowAlbumTitle = ViewBindings.findChildViewById(rootView, id);
            if (slideshowAlbumTitle == null) {
                break missingId;
            }

            id = R.id.slideshowCaption;
            FontTextView slideshowCaption = ViewBindings.findChildViewById(rootView, id);
            if (slideshowCaption == null) {
                break missingId;
            }

            id = R.id.slideshowDateTaken;
            FontTextView slideshowDateTaken = ViewBindings.findChildViewById(rootView, id);
            if (slideshowDateTaken == null) {
                break missingId;
            }

            id = R.id.slideshowFilename;
            FontTextView slideshowFilename = ViewBindings.findChildViewById(rootView, id);
            if (slideshowFilename == null) {
                break missingId;
            }

            return new InformationBinding((LinearLayout) rootView, infoClock, informationLayout,
                    slideshowAlbumTitle, slideshowCaption, slideshowDateTaken, slideshowFilename);
        }
        // Only reached via a break. If slideshowCaption is absent, id holds R.id.slideshowCaption
        // and the message ends in id/slideshowCaption; slideshowDateTaken and slideshowFilename
        // are never searched.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
