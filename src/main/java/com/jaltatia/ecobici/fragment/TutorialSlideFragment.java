/*
 * Full-screen version of the tutorial. It sets the screen title and shows the same five pages,
 * built by TutorialSlidePageFragment, in a ViewPager2 inside a DrawerLayout root. There is no
 * close button and no preference handling here.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltatia.ecobici.R;

public class TutorialSlideFragment extends Fragment {

    /**
     * The number of tutorial pages.
     */
    private static final int NUM_PAGES = 5;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next tutorial pages.
     */
    private ViewPager2 mPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getResources().getString(R.string.how_to_title));

        // Inflate the tutorial layout.
        DrawerLayout rootView = (DrawerLayout)
                inflater.inflate(R.layout.tutorial_activity_screen_slide, container, false);

        // Instantiate a ViewPager and its adapter.
        mPager = rootView.findViewById(R.id.pager);
        // Binding the adapter to this fragment puts the page fragments in its child fragment
        // manager.
        ScreenSlidePagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        mPager.setAdapter(pagerAdapter);

        return rootView;

    }

    private static class ScreenSlidePagerAdapter extends FragmentStateAdapter {
        public ScreenSlidePagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @Override
        public Fragment createFragment(int position) {
            return TutorialSlidePageFragment.create(position);
        }

        @Override
        public int getItemCount() {
            // This must not exceed the length of ConstantsMain's tutorial title and description
            // arrays, because each page indexes them by its position.
            return NUM_PAGES;
        }
    }
}
