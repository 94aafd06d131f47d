/*
 * Gives typed, final references to the views of the iap layout. Either inflate overload inflates
 * the layout and hands the new root to bind. bind looks up each required child by its ID in a
 * fixed order, casts the root to LinearLayout, and passes everything to the private constructor. A
 * lookup that returns null ends the search and becomes a NullPointerException naming that ID, so a
 * returned binding has every field set. Because the fields are final, a binding stays tied to the
 * one view tree it was built from.
 */
package com.bravazo.sharedlibrary.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.bravazo.sharedlibrary.R;

/**
 * Implementing ViewBinding lets generic code reach the root through getRoot without knowing which
 * layout this is.
 */
public final class IapBinding implements ViewBinding {
    /**
     * The root of the bound tree, exposed only through getRoot. bind sets both this field and
     * mainLayout to the same LinearLayout instance.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Each public field is non-null once a binding exists, because the constructor is private and
     * bind rejects any absent view before calling it.
     */
    @NonNull
    public final Button backButton;

    @NonNull
    public final Button bundleButton;

    @NonNull
    public final Button businessButton;

    /**
     * This container and the businessPlanTitle, businessPlanPrice and businessPlanBenefits views
     * are each searched from the root on their own, so bind does not check that those text views
     * sit inside this container.
     */
    @NonNull
    public final LinearLayout businessOffer;

    @NonNull
    public final TextView businessPlanBenefits;

    @NonNull
    public final TextView businessPlanPrice;

    @NonNull
    public final TextView businessPlanTitle;

    @NonNull
    public final TextView businessSubtitle;

    @NonNull
    public final TextView businessTitle;

    @NonNull
    public final Button cancelButton;

    @NonNull
    public final Button faqButtonTop;

    /**
     * bind does not look this up as a child; it fills it by casting the root, so it is the same
     * object getRoot returns.
     */
    @NonNull
    public final LinearLayout mainLayout;

    @NonNull
    public final LinearLayout mainOffer;

    @NonNull
    public final Button newTrialButton;

    /**
     * offer1, offer2 and offer3 each pair a LinearLayout with Title, Price and Benefits text
     * views. The same four-field pattern repeats for poffer1 to poffer3.
     */
    @NonNull
    public final LinearLayout offer1;

    @NonNull
    public final TextView offer1Benefits;

    @NonNull
    public final TextView offer1Price;

    @NonNull
    public final TextView offer1Title;

    @NonNull
    public final LinearLayout offer2;

    @NonNull
    public final TextView offer2Benefits;

    @NonNull
    public final TextView offer2Price;

    @NonNull
    public final TextView offer2Title;

    @NonNull
    public final LinearLayout offer3;

    @NonNull
    public final TextView offer3Benefits;

    @NonNull
    public final TextView offer3Price;

    @NonNull
    public final TextView offer3Title;

    /**
     * offerLayout and pofferLayout are separate lookups from the offer and poffer fields, so any
     * nesting among them comes from the layout file and is not checked here.
     */
    @NonNull
    public final LinearLayout offerLayout;

    @NonNull
    public final LinearLayout poffer1;

    @NonNull
    public final TextView poffer1Benefits;

    @NonNull
    public final TextView poffer1Price;

    @NonNull
    public final TextView poffer1Title;

    @NonNull
    public final LinearLayout poffer2;

    @NonNull
    public final TextView poffer2Benefits;

    @NonNull
    public final TextView poffer2Price;

    @NonNull
    public final TextView poffer2Title;

    @NonNull
    public final LinearLayout poffer3;

    @NonNull
    public final TextView poffer3Benefits;

    @NonNull
    public final TextView poffer3Price;

    @NonNull
    public final TextView poffer3Title;

    @NonNull
    public final LinearLayout pofferLayout;

    @NonNull
    public final Button purchaseBusiness;

    @NonNull
    public final Button purchaseButton;

    @NonNull
    public final Button restoreButton;

    @NonNull
    public final Button restoreButtonTop;

    /**
     * restoreEmail is the only EditText in this binding, which makes it the one field here meant
     * for typed input.
     */
    @NonNull
    public final EditText restoreEmail;

    @NonNull
    public final LinearLayout restoreOffer;

    @NonNull
    public final TextView restoreSubtitle;

    @NonNull
    public final TextView restoreTitle;

    @NonNull
    public final Button restoreVerifyButton;

    @NonNull
    public final TextView smallPrint;

    /**
     * subtitle and title are the last two lookups in bind, so an absent one is reported only when
     * every other ID has resolved.
     */
    @NonNull
    public final TextView subtitle;

    @NonNull
    public final TextView title;

    /**
     * The constructor is private, so bind is the only way to build an instance. It stores each
     * argument in the field of the same name and makes no checks of its own; it relies on bind's
     * null checks.
     */
    private IapBinding(@NonNull LinearLayout rootView, @NonNull Button backButton, @NonNull Button bundleButton,
            @NonNull Button businessButton, @NonNull LinearLayout businessOffer,
            @NonNull TextView businessPlanBenefits, @NonNull TextView businessPlanPrice,
            @NonNull TextView businessPlanTitle, @NonNull TextView businessSubtitle,
            @NonNull TextView businessTitle, @NonNull Button cancelButton, @NonNull Button faqButtonTop,
            @NonNull LinearLayout mainLayout, @NonNull LinearLayout mainOffer, @NonNull Button newTrialButton,
            @NonNull LinearLayout offer1, @NonNull TextView offer1Benefits, @NonNull TextView offer1Price,
            @NonNull TextView offer1Title, @NonNull LinearLayout offer2, @NonNull TextView offer2Benefits,
            @NonNull TextView offer2Price, @NonNull TextView offer2Title, @NonNull LinearLayout offer3,
            @NonNull TextView offer3Benefits, @NonNull TextView offer3Price, @NonNull TextView offer3Title,
            @NonNull LinearLayout offerLayout, @NonNull LinearLayout poffer1, @NonNull TextView poffer1Benefits,
            @NonNull TextView poffer1Price, @NonNull TextView poffer1Title, @NonNull LinearLayout poffer2,
            @NonNull TextView poffer2Benefits, @NonNull TextView poffer2Price, @NonNull TextView poffer2Title,
            @NonNull LinearLayout poffer3, @NonNull TextView poffer3Benefits, @NonNull TextView poffer3Price,
            @NonNull TextView poffer3Title, @NonNull LinearLayout pofferLayout, @NonNull Button purchaseBusiness,
            @NonNull Button purchaseButton, @NonNull Button restoreButton, @NonNull Button restoreButtonTop,
            @NonNull EditText restoreEmail, @NonNull LinearLayout restoreOffer,
            @NonNull TextView restoreSubtitle, @NonNull TextView restoreTitle,
            @NonNull Button restoreVerifyButton, @NonNull TextView smallPrint, @NonNull TextView subtitle,
            @NonNull TextView title) {
        this.rootView = rootView;
        this.backButton = backButton;
        this.bundleButton = bundleButton;
        this.businessButton = businessButton;
        this.businessOffer = businessOffer;
        this.businessPlanBenefits = businessPlanBenefits;
        this.businessPlanPrice = businessPlanPrice;
        this.businessPlanTitle = businessPlanTitle;
        this.businessSubtitle = businessSubtitle;
        this.businessTitle = businessTitle;
        this.cancelButton = cancelButton;
        this.faqButtonTop = faqButtonTop;
        // mainLayout receives the same reference as rootView here.
        this.mainLayout = mainLayout;
        this.mainOffer = mainOffer;
        this.newTrialButton = newTrialButton;
        this.offer1 = offer1;
        this.offer1Benefits = offer1Benefits;
        this.offer1Price = offer1Price;
        this.offer1Title = offer1Title;
        this.offer2 = offer2;
        this.offer2Benefits = offer2Benefits;
        this.offer2Price = offer2Price;
        this.offer2Title = offer2Title;
        this.offer3 = offer3;
        this.offer3Benefits = offer3Benefits;
        this.offer3Price = offer3Price;
        this.offer3Title = offer3Title;
        this.offerLayout = offerLayout;
        this.poffer1 = poffer1;
        this.poffer1Benefits = poffer1Benefits;
        this.poffer1Price = poffer1Price;
        this.poffer1Title = poffer1Title;
        this.poffer2 = poffer2;
        this.poffer2Benefits = poffer2Benefits;
        this.poffer2Price = poffer2Price;
        this.poffer2Title = poffer2Title;
        this.poffer3 = poffer3;
        this.poffer3Benefits = poffer3Benefits;
        this.poffer3Price = poffer3Price;
        this.poffer3Title = poffer3Title;
        this.pofferLayout = pofferLayout;
        this.purchaseBusiness = purchaseBusiness;
        this.purchaseButton = purchaseButton;
        this.restoreButton = restoreButton;
        this.restoreButtonTop = restoreButtonTop;
        this.restoreEmail = restoreEmail;
        this.restoreOffer = restoreOffer;
        this.restoreSubtitle = restoreSubtitle;
        this.restoreTitle = restoreTitle;
        this.restoreVerifyButton = restoreVerifyButton;
        this.smallPrint = smallPrint;
        this.subtitle = subtitle;
        this.title = title;
    }

    /**
     * Returns the root as a LinearLayout, which narrows the View return type declared by
     * ViewBinding.getRoot.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static IapBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and attachToParent false, so the addView branch is never
        // reached from here. With no parent, LayoutInflater ignores the root's layout_ attributes,
        // and the caller must add the root to a container itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static IapBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when attaching. With true, LayoutInflater would return the
        // parent rather than the inflated root, and bind needs the root. Parent is still passed so
        // the root gets layout params generated for that container.
        View root = inflater.inflate(R.layout.iap, parent, false);
        // When attachToParent is true, parent must be non-null, because addView is called on it
        // directly. Attaching happens before bind, so if bind then throws, the root remains added
        // to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        // All lookups happen in bind, so both inflate overloads fail in the same way when a view
        // is absent.
        return bind(root);
    }

    /**
     * bind accepts any view whose tree matches the iap layout, not only one built by inflate. Each
     * ID must resolve to a view of the declared class, and the root must be a LinearLayout.
     */
    @NonNull
    public static IapBinding bind(@NonNull View rootView) {
        // Each required child is looked up in turn; the first missing ID is reported below.
        int id;
        // Breaking out of this labeled block skips the return and lands on the error code after
        // it, with id still holding the ID that failed. A full pass returns from inside the block,
        // so the code after it runs only on a miss.
        missingId: {
            // Lookups run in this order and stop at the first null. If both back_button and title
            // are absent, only back_button is named in the error and title is never searched.
            id = R.id.back_button;
            // findChildViewById searches below rootView and returns the match typed to the
            // receiving variable. A view with this ID but of another class fails with
            // ClassCastException rather than the missing-view error.
            Button backButton = ViewBindings.findChildViewById(rootView, id);
            if (backButton == null) {
                break missingId;
            }

            id = R.id.bundle_button;
            Button bundleButton = ViewBindings.findChildViewById(rootView, id);
            if (bundleButton == null) {
                break missingId;
            }

            id = R.id.business_button;
            Button businessButton = ViewBindings.findChildViewById(rootView, id);
            if (businessButton == null) {
                break missingId;
            }

            id = R.id.business_offer;
            LinearLayout businessOffer = ViewBindings.findChildViewById(rootView, id);
            if (businessOffer == null) {
                break missingId;
            }

            id = R.id.business_plan_benefits;
            TextView businessPlanBenefits = ViewBindings.findChildViewById(rootView, id);
            if (businessPlanBenefits == null) {
                break missingId;
            }

            id = R.id.business_plan_price;
            TextView businessPlanPrice = ViewBindings.findChildViewById(rootView, id);
            if (businessPlanPrice == null) {
                break missingId;
            }

            id = R.id.business_plan_title;
            TextView businessPlanTitle = ViewBindings.findChildViewById(rootView, id);
            if (businessPlanTitle == null) {
                break missingId;
            }

            id = R.id.business_subtitle;
            TextView businessSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (businessSubtitle == null) {
                break missingId;
            }

            id = R.id.business_title;
            TextView businessTitle = ViewBindings.findChildViewById(rootView, id);
            if (businessTitle == null) {
                break missingId;
            }

            id = R.id.cancel_button;
            Button cancelButton = ViewBindings.findChildViewById(rootView, id);
            if (cancelButton == null) {
                break missingId;
            }

            id = R.id.faq_button_top;
            Button faqButtonTop = ViewBindings.findChildViewById(rootView, id);
            if (faqButtonTop == null) {
                break missingId;
            }

            // mainLayout has no lookup, so it can never produce a missing ID. A root that is not a
            // LinearLayout throws ClassCastException here, after the first eleven lookups have
            // passed.
            LinearLayout mainLayout = (LinearLayout) rootView;

            id = R.id.main_offer;
            LinearLayout mainOffer = ViewBindings.findChildViewById(rootView, id);
            if (mainOffer == null) {
                break missingId;
            }

            id = R.id.new_trial_button;
            Button newTrialButton = ViewBindings.findChildViewById(rootView, id);
            if (newTrialButton == null) {
                break missingId;
            }

            // The offer1 group comes first: the container, then benefits, price and title, each
            // required. offer2 and offer3 follow in the same order.
            id = R.id.offer1;
            LinearLayout offer1 = ViewBindings.findChildViewById(rootView, id);
            if (offer1 == null) {
                break missingId;
            }

            id = R.id.offer1_benefits;
            TextView offer1Benefits = ViewBindings.findChildViewById(rootView, id);
            if (offer1Benefits == null) {
                break missingId;
            }

            id = R.id.offer1_price;
            TextView offer1Price = ViewBindings.findChildViewById(rootView, id);
            if (offer1Price == null) {
                break missingId;
            }

            id = R.id.offer1_title;
            TextView offer1Title = ViewBindings.findChildViewById(rootView, id);
            if (offer1Title == null) {
                break missingId;
            }

            id = R.id.offer2;
            LinearLayout offer2 = ViewBindings.findChildViewById(rootView, id);
            if (offer2 == null) {
                break missingId;
            }

            id = R.id.offer2_benefits;
            TextView offer2Benefits = ViewBindings.findChildViewById(rootView, id);
            if (offer2Benefits == null) {
                break missingId;
            }

            id = R.id.offer2_price;
            TextView offer2Price = ViewBindings.findChildViewById(rootView, id);
            if (offer2Price == null) {
                break missingId;
            }

            id = R.id.offer2_title;
            TextView offer2Title = ViewBindings.findChildViewById(rootView, id);
            if (offer2Title == null) {
                break missingId;
            }

            id = R.id.offer3;
            LinearLayout offer3 = ViewBindings.findChildViewById(rootView, id);
            if (offer3 == null) {
                break missingId;
            }

            id = R.id.offer3_benefits;
            TextView offer3Benefits = ViewBindings.findChildViewById(rootView, id);
            if (offer3Benefits == null) {
                break missingId;
            }

            id = R.id.offer3_price;
            TextView offer3Price = ViewBindings.findChildViewById(rootView, id);
            if (offer3Price == null) {
                break missingId;
            }

            id = R.id.offer3_title;
            TextView offer3Title = ViewBindings.findChildViewById(rootView, id);
            if (offer3Title == null) {
                break missingId;
            }

            id = R.id.offer_layout;
            LinearLayout offerLayout = ViewBindings.findChildViewById(rootView, id);
            if (offerLayout == null) {
                break missingId;
            }

            // The poffer groups repeat the offer pattern: container, benefits, price, title for
            // poffer1, poffer2 and poffer3, then pofferLayout after them.
            id = R.id.poffer1;
            LinearLayout poffer1 = ViewBindings.findChildViewById(rootView, id);
            if (poffer1 == null) {
                break missingId;
            }

            id = R.id.poffer1_benefits;
            TextView poffer1Benefits = ViewBindings.findChildViewById(rootView, id);
            if (poffer1Benefits == null) {
                break missingId;
            }

            id = R.id.poffer1_price;
            TextView poffer1Price = ViewBindings.findChildViewById(rootView, id);
            if (poffer1Price == null) {
                break missingId;
            }

            id = R.id.poffer1_title;
            TextView poffer1Title = ViewBindings.findChildViewById(rootView, id);
            if (poffer1Title == null) {
                break missingId;
            }

            id = R.id.poffer2;
            LinearLayout poffer2 = ViewBindings.findChildViewById(rootView, id);
            if (poffer2 == null) {
                break missingId;
            }

            id = R.id.poffer2_benefits;
            TextView poffer2Benefits = ViewBindings.findChildViewById(rootView, id);
            if (poffer2Benefits == null) {
                break missingId;
            }

            id = R.id.poffer2_price;
            TextView poffer2Price = ViewBindings.findChildViewById(rootView, id);
            if (poffer2Price == null) {
                break missingId;
            }

            id = R.id.poffer2_title;
            TextView poffer2Title = ViewBindings.findChildViewById(rootView, id);
            if (poffer2Title == null) {
                break missingId;
            }

            id = R.id.poffer3;
            LinearLayout poffer3 = ViewBindings.findChildViewById(rootView, id);
            if (poffer3 == null) {
                break missingId;
            }

            id = R.id.poffer3_benefits;
            TextView poffer3Benefits = ViewBindings.findChildViewById(rootView, id);
            if (poffer3Benefits == null) {
                break missingId;
            }

            id = R.id.poffer3_price;
            TextView poffer3Price = ViewBindings.findChildViewById(rootView, id);
            if (poffer3Price == null) {
                break missingId;
            }

            id = R.id.poffer3_title;
            TextView poffer3Title = ViewBindings.findChildViewById(rootView, id);
            if (poffer3Title == null) {
                break missingId;
            }

            id = R.id.poffer_layout;
            LinearLayout pofferLayout = ViewBindings.findChildViewById(rootView, id);
            if (pofferLayout == null) {
                break missingId;
            }

            id = R.id.purchase_business;
            Button purchaseBusiness = ViewBindings.findChildViewById(rootView, id);
            if (purchaseBusiness == null) {
                break missingId;
            }

            id = R.id.purchase_button;
            Button purchaseButton = ViewBindings.findChildViewById(rootView, id);
            if (purchaseButton == null) {
                break missingId;
            }

            id = R.id.restore_button;
            Button restoreButton = ViewBindings.findChildViewById(rootView, id);
            if (restoreButton == null) {
                break missingId;
            }

            id = R.id.restore_button_top;
            Button restoreButtonTop = ViewBindings.findChildViewById(rootView, id);
            if (restoreButtonTop == null) {
                break missingId;
            }

            id = R.id.restore_email;
            // Declared as EditText, so this ID must name an EditText or a subclass of it, or the
            // assignment throws ClassCastException.
            EditText restoreEmail = ViewBindings.findChildViewById(rootView, id);
            if (restoreEmail == null) {
                break missingId;
            }

            id = R.id.restore_offer;
            LinearLayout restoreOffer = ViewBindings.findChildViewById(rootView, id);
            if (restoreOffer == null) {
                break missingId;
            }

            id = R.id.restore_subtitle;
            TextView restoreSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (restoreSubtitle == null) {
                break missingId;
            }

            id = R.id.restore_title;
            TextView restoreTitle = ViewBindings.findChildViewById(rootView, id);
            if (restoreTitle == null) {
                break missingId;
            }

            id = R.id.restore_verify_button;
            Button restoreVerifyButton = ViewBindings.findChildViewById(rootView, id);
            if (restoreVerifyButton == null) {
                break missingId;
            }

            id = R.id.small_print;
            TextView smallPrint = ViewBindings.findChildViewById(rootView, id);
            if (smallPrint == null) {
                break missingId;
            }

            id = R.id.subtitle;
            TextView subtitle = ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = R.id.title;
            // This is the last lookup; reaching the return below means every required ID resolved.
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            // The root is cast again here and also passed as mainLayout, so rootView and
            // mainLayout end up as the same instance.
            return new IapBinding((LinearLayout) rootView, backButton, bundleButton, businessButton,
                    businessOffer, businessPlanBenefits, businessPlanPrice, businessPlanTitle,
                    businessSubtitle, businessTitle, cancelButton, faqButtonTop, mainLayout, mainOffer,
                    newTrialButton, offer1, offer1Benefits, offer1Price, offer1Title, offer2,
                    offer2Benefits, offer2Price, offer2Title, offer3, offer3Benefits, offer3Price,
                    offer3Title, offerLayout, poffer1, poffer1Benefits, poffer1Price, poffer1Title,
                    poffer2, poffer2Benefits, poffer2Price, poffer2Title, poffer3, poffer3Benefits,
                    poffer3Price, poffer3Title, pofferLayout, purchaseBusiness, purchaseButton,
                    restoreButton, restoreButtonTop, restoreEmail, restoreOffer, restoreSubtitle,
                    restoreTitle, restoreVerifyButton, smallPrint, subtitle, title);
        }
        // Reached only by a break. getResourceName turns the failed id into a full name of the
        // form package:id/entry, so an absent restore_email gives a message ending in
        // id/restore_email. getResourceName itself throws Resources.NotFoundException if
        // rootView's resources cannot resolve the ID.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing here instead of returning null means callers never receive a binding with a
        // null field. concat joins the fixed prefix and the resource name into the message.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
