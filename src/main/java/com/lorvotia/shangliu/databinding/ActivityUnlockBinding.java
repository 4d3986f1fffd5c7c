/*
 * Turns the activity_unlock layout into a typed holder for its unlock button, password field and
 * error text, rooted at a ScrollView. Both inflate overloads finish in bind. bind checks the three
 * IDs in order and either returns the holder or throws, naming the first missing ID.
 */
package com.lorvotia.shangliu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.lorvotia.shangliu.R;

/**
 * Built only by bind after all three lookups succeed, so its fields are never null.
 */
public final class ActivityUnlockBinding implements ViewBinding {

    private final ScrollView rootView;

    public final MaterialButton btnUnlock;
    public final EditText etUnlockPassword;
    public final TextView tvUnlockError;

    private ActivityUnlockBinding(ScrollView rootView, MaterialButton btnUnlock,
            EditText etUnlockPassword, TextView tvUnlockError) {
        this.rootView = rootView;
        this.btnUnlock = btnUnlock;
        this.etUnlockPassword = etUnlockPassword;
        this.tvUnlockError = tvUnlockError;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityUnlockBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root has no container layout params and is not attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityUnlockBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to the addView call below, so the inflater is always told false. A
        // parent passed without attaching only lends its layout params.
        View root = inflater.inflate(R.layout.activity_unlock, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityUnlockBinding bind(@NonNull View rootView) {
        int id;
        // A break from any failed lookup skips the return and reaches the throw, with id still
        // holding the ID that was not found. If btnUnlock and tvUnlockError are both absent, only
        // btnUnlock is reported.
        missingId: {
            id = R.id.btnUnlock;
            MaterialButton btnUnlock = ViewBindings.findChildViewById(rootView, id);
            if (btnUnlock == null) {
                break missingId;
            }

            id = R.id.etUnlockPassword;
            EditText etUnlockPassword = ViewBindings.findChildViewById(rootView, id);
            if (etUnlockPassword == null) {
                break missingId;
            }

            id = R.id.tvUnlockError;
            TextView tvUnlockError = ViewBindings.findChildViewById(rootView, id);
            if (tvUnlockError == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a ScrollView; otherwise it throws
            // ClassCastException.
            return new ActivityUnlockBinding((ScrollView) rootView, btnUnlock, etUnlockPassword,
                    tvUnlockError);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
