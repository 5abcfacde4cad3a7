/*
 * Shows the privacy policy as a full-screen, non-cancelable dialog whose HTML text has clickable
 * links. newInstance stores allowClose under the fromMenu key. Only when that flag is false does
 * an accept button appear; it records acceptance in preferences, dismisses the dialog and notifies
 * the listener set through setPrivacyPolicyAcceptListener.
 */
package com.jaltatia.ecobici.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

public class PrivacyPolicyDialogFragment extends DialogFragment {

    /**
     * Set by the caller after newInstance; while it is null, acceptance is still saved but no one
     * is notified.
     */
    private PrivacyPolicyAcceptListener listener;

    public interface PrivacyPolicyAcceptListener {
        void privacyPolicyAccepted();
    }

    /**
     * Instances are created through newInstance; the system uses this constructor to recreate a
     * shown dialog.
     */
    public PrivacyPolicyDialogFragment()
    {
    }

    public static PrivacyPolicyDialogFragment newInstance(boolean allowClose) {

        PrivacyPolicyDialogFragment fragment = new PrivacyPolicyDialogFragment();

        Bundle args = new Bundle();
        // True, or a missing bundle, hides the accept button.
        args.putBoolean("fromMenu", allowClose);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.privacy_policy_fragment, container, false);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView textView = (TextView) v.findViewById(R.id.text);
        Button acceptButton = (Button) v.findViewById(R.id.accept_button);
        // FROM_HTML_MODE_LEGACY keeps the legacy block spacing, and the movement method set next
        // makes the links respond to taps.
        textView.setText(Html.fromHtml(getString(R.string.privacy_policy_content), Html.FROM_HTML_MODE_LEGACY));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A missing bundle or a missing key counts as true, so only an explicit false shows the
        // button.
        if (getArguments() == null || getArguments().getBoolean("fromMenu",true)) {
            acceptButton.setVisibility(View.GONE);
        } else {
            // The shown flag is saved before dismissing, then the listener, if any, is notified. A
            // dialog the system recreated has none.
            acceptButton.setOnClickListener((View v2) -> {
                SharedPreferencesUtils.setPrivacyPolicyShown(getContext());
                dismiss();
                if (listener != null) listener.privacyPolicyAccepted();
            });
        }
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and taps outside the dialog cannot close it.
        setCancelable(false);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to full screen on each resume; the match_parent set in
        // onCreateView only sizes the content view.
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(params);
        }
    }

    public void setPrivacyPolicyAcceptListener(PrivacyPolicyAcceptListener listener) {
        this.listener = listener;
    }

}
