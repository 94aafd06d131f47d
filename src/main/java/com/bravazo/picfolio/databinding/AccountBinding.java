/*
 * Holds direct references to the views of the account layout, which are three buttons, an image
 * and a user text under a root LinearLayout. inflate builds the layout, adds it to a parent if
 * asked, and passes it to bind. bind finds each child by id and creates the binding only if all
 * five are present.
 */
package com.bravazo.picfolio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.picfolio.R;

public final class AccountBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button delete;

    @NonNull
    public final ImageView image;

    @NonNull
    public final Button login;

    @NonNull
    public final Button select;

    @NonNull
    public final TextView user;

    private AccountBinding(@NonNull LinearLayout rootView, @NonNull Button delete,
            @NonNull ImageView image, @NonNull Button login, @NonNull Button select,
            @NonNull TextView user) {
        this.rootView = rootView;
        this.delete = delete;
        this.image = image;
        this.login = login;
        this.select = select;
        this.user = user;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters here, and the root is added by hand only when
        // requested, so a true flag needs a non-null parent.
        View root = inflater.inflate(R.layout.account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AccountBinding bind(@NonNull View rootView) {
        int id;
        // A failed lookup leaves its id in id and breaks out of the block, so the exception below
        // names the first missing view.
        missingId: {
            id = R.id.delete;
            Button delete = ViewBindings.findChildViewById(rootView, id);
            if (delete == null) {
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

            id = R.id.select;
            Button select = ViewBindings.findChildViewById(rootView, id);
            if (select == null) {
                break missingId;
            }

            id = R.id.user;
            TextView user = ViewBindings.findChildViewById(rootView, id);
            if (user == null) {
                break missingId;
            }

            // The root must itself be a LinearLayout for this cast.
            return new AccountBinding((LinearLayout) rootView, delete, image, login, select, user
            );
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
