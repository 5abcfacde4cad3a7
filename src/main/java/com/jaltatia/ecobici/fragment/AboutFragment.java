/*
 * Sets the activity title, inflates about_fragment, then fills about_version from the
 * about_screen_version string with the build's version name.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.BuildConfig;
import com.jaltatia.ecobici.R;

/**
 * The about screen: what the app does and its version.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.about_screen_title));
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        TextView version = view.findViewById(R.id.about_version);
        // VERSION_NAME is generated at build time, so the text follows the version the app was
        // built with and needs no code change.
        version.setText(getString(R.string.about_screen_version, BuildConfig.VERSION_NAME));
        return view;
    }
}
