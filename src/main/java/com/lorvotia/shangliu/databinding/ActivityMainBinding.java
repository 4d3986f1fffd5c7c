/*
 * Turns the activity_main layout into a typed holder for its connect button, device-token field,
 * smart-split switch, title, status, host, port and detail texts and the dot view, with a
 * ScrollView as root. Both inflate overloads end in bind. bind looks up every required view by ID
 * and either builds the holder through the private constructor or throws, naming the first ID it
 * could not find. Callers then reach the views through the public final fields and the root
 * through getRoot.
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
import com.google.android.material.materialswitch.MaterialSwitch;
import com.lorvotia.shangliu.R;

/**
 * Instances are created only by bind after every lookup has succeeded, so each public field is
 * non-null once a caller holds a binding.
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * This field stays private and is reached through getRoot. bind casts the root to ScrollView,
     * so the layout's top element must be one.
     */
    private final ScrollView rootView;

    public final MaterialButton btnConnect;
    public final EditText etDeviceToken;
    public final MaterialSwitch swSmartSplit;
    public final TextView tvDetail;
    public final TextView tvHost;
    public final TextView tvPort;
    public final TextView tvStatus;
    public final TextView tvTitle;
    public final View viewDot;

    private ActivityMainBinding(ScrollView rootView, MaterialButton btnConnect,
            EditText etDeviceToken, MaterialSwitch swSmartSplit, TextView tvDetail, TextView tvHost,
            TextView tvPort, TextView tvStatus, TextView tvTitle, View viewDot) {
        this.rootView = rootView;
        this.btnConnect = btnConnect;
        this.etDeviceToken = etDeviceToken;
        this.swSmartSplit = swSmartSplit;
        this.tvDetail = tvDetail;
        this.tvHost = tvHost;
        this.tvPort = tvPort;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
        this.viewDot = viewDot;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no layout params from a container and is not
        // attached to any view.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is always told false, even when attaching, so here a parent only supplies
        // layout params. The addView call below does the attaching, and bind then runs on the same
        // root either way.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Set before each lookup so that, when a lookup breaks out of the block, it still holds
        // the ID of the view that was missing.
        int id;
        // Any break skips the return and falls through to the error path, so reaching the
        // constructor means all nine lookups succeeded. Lookups run in field order: if both
        // etDeviceToken and tvHost are missing, the error names etDeviceToken.
        missingId: {
            id = R.id.btnConnect;
            MaterialButton btnConnect = ViewBindings.findChildViewById(rootView, id);
            if (btnConnect == null) {
                break missingId;
            }

            id = R.id.etDeviceToken;
            EditText etDeviceToken = ViewBindings.findChildViewById(rootView, id);
            if (etDeviceToken == null) {
                break missingId;
            }

            id = R.id.swSmartSplit;
            MaterialSwitch swSmartSplit = ViewBindings.findChildViewById(rootView, id);
            if (swSmartSplit == null) {
                break missingId;
            }

            id = R.id.tvDetail;
            TextView tvDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvDetail == null) {
                break missingId;
            }

            id = R.id.tvHost;
            TextView tvHost = ViewBindings.findChildViewById(rootView, id);
            if (tvHost == null) {
                break missingId;
            }

            id = R.id.tvPort;
            TextView tvPort = ViewBindings.findChildViewById(rootView, id);
            if (tvPort == null) {
                break missingId;
            }

            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.viewDot;
            View viewDot = ViewBindings.findChildViewById(rootView, id);
            if (viewDot == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a ScrollView, even when every
            // child was found.
            return new ActivityMainBinding((ScrollView) rootView, btnConnect, etDeviceToken,
                    swSmartSplit, tvDetail, tvHost, tvPort, tvStatus, tvTitle, viewDot);
        }
        // Converts the numeric ID left in id into its resource name for the exception message. For
        // example, the message carries the name of R.id.tvStatus if that view was absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
