/*
 * Declares an empty support-library fragment holding only a logging tag.
 */
package com.jaltatia.ecobici.fragment;

import androidx.fragment.app.Fragment;

public class FragmentWithMapFragment extends Fragment {  

	private static final String TAG = FragmentWithMapFragment.class.getName();
}
