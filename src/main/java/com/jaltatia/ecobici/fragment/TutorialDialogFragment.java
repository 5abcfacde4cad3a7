/*
 * Tutorial shown as a dialog. It holds a swipeable five-page pager, a close button and a "don't
 * show again" checkbox. Every time its view is created, it raises the stored count of dialog
 * showings by one. Ticking the checkbox saves a preference to stop showing the dialog. Each page
 * is built by TutorialSlidePageFragment.create with its position.
 */
package com.jaltatia.ecobici.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.SharedPreferencesUtils;

public class TutorialDialogFragment extends DialogFragment {

    /**
     * The number of tutorial pages.
     */
    private static final int NUM_PAGES = 5;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing 0 as the theme keeps the default dialog theme; only the title bar is removed.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The count goes up on every view creation, e.g. a stored 2 becomes 3. A recreated view,
        // such as after rotation, therefore counts again.
        int dialogCount = SharedPreferencesUtils.getCountDialog(getActivity());
        SharedPreferencesUtils.saveCountDialog(getActivity(), ++dialogCount);
        View v = inflater.inflate(R.layout.dialog_tutorial, container, false);

        ImageView close = (ImageView) v.findViewById(R.id.btnclose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        CheckBox checkBox = (CheckBox) v.findViewById(R.id.check_show_dialog);


        // Only checking writes a value (false). Unchecking writes nothing, so a false already
        // saved stays saved.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CheckBox checkBox = (CheckBox) v;
                // Stop showing the tutorial dialog

                if (checkBox.isChecked()) {

                    SharedPreferencesUtils.saveShowDialog(getActivity(), false);
                }

            }
        });

        ViewPager2 viewPager = v.findViewById(R.id.pager);
        // The adapter is bound to this dialog fragment, so the page fragments belong to its child
        // fragment manager and follow its lifecycle.
        FragmentStateAdapter pagerAdapter = new ScreenSlidePagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        return v;

    }

    /**
     * Pages 0 to NUM_PAGES-1 each come from TutorialSlidePageFragment.create.
     */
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
            return NUM_PAGES;
        }
    }
}
