/*
 * One tutorial page, identified by a zero-based page number read from its arguments. The image,
 * title and body text are all looked up by resource name. The image name is built from the page
 * number. The title and body names come from ConstantsMain arrays at that index. The bullet
 * matching the page is set to the "on" dot, which marks the current page in a row of five.
 */
package com.jaltatia.ecobici.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.jaltatia.ecobici.R;
import com.jaltatia.ecobici.util.ConstantsMain;

public class TutorialSlidePageFragment extends Fragment {
    /**
     * The argument key for the page number this fragment represents.
     */
    public static final String ARG_PAGE = "page";

    /**
     * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
     */
    private int mPageNumber;

    /**
     * Factory method for this fragment class. Constructs a new fragment for the given page number.
     */
    public static TutorialSlidePageFragment create(int pageNumber) {
        // Pages must be built through this factory. onCreate reads the page number from the
        // arguments, and a fragment made without them fails there.
        TutorialSlidePageFragment fragment = new TutorialSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment; the page
     * number then comes back from the saved arguments.
     */
    public TutorialSlidePageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout containing an image, a title and body text.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.tutorial_screen_slide_page, container, false);

        // Set the image for this page.
        ImageView tutorialImage = rootView.findViewById(R.id.tutorial_image);
        // Page numbers start at 0 but the images are numbered from 1, so page 0 uses
        // "tutorial_image1" and page 4 uses "tutorial_image5".
        String img_resource_name = "tutorial_image"+(mPageNumber+1);
        Drawable drawableFromResourceName = getDrawableResourceByName(img_resource_name);
        tutorialImage.setImageDrawable(drawableFromResourceName);

        // The page number indexes the arrays directly, so it must be below their length or an
        // ArrayIndexOutOfBoundsException is thrown.
        String title_resource_name = ConstantsMain.tutorialTitlesIds[mPageNumber];
        String title = getStringResourceByName(title_resource_name);
        TextView title_text = rootView.findViewById(R.id.title_text);
        title_text.setText(title);

        String desc_resource_name = ConstantsMain.tutorialDescIds[mPageNumber];
        String desc = getStringResourceByName(desc_resource_name);
        TextView tutorial_text = rootView.findViewById(R.id.tutorial_text);
        tutorial_text.setText(desc);

        ImageView bullet1 = rootView.findViewById(R.id.bullet1);
        ImageView bullet2 = rootView.findViewById(R.id.bullet2);
        ImageView bullet3 = rootView.findViewById(R.id.bullet3);
        ImageView bullet4 = rootView.findViewById(R.id.bullet4);
        ImageView bullet5 = rootView.findViewById(R.id.bullet5);

        // Only the current page's dot is changed; the others keep the image set in the layout. A
        // page number outside 0 to 4 lights none.
        switch (mPageNumber) {
            case 0:
                bullet1.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slider_dot_on));
                break;
            case 1:
                bullet2.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slider_dot_on));
                break;
            case 2:
                bullet3.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slider_dot_on));
                break;
            case 3:
                bullet4.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slider_dot_on));
                break;
            case 4:
                bullet5.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.slider_dot_on));
                break;

        }

        return rootView;
    }


    /**
     * getIdentifier returns 0 when no string of that name exists in the app package, and
     * getString(0) then throws Resources.NotFoundException. Every name in the ConstantsMain arrays
     * must therefore match a string resource.
     */
    private String getStringResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        int resId = getResources()
                .getIdentifier(aString, "string", packageName);
        return getString(resId);
    }

    /**
     * Same lookup for drawables. A missing name gives id 0, and ContextCompat.getDrawable then
     * throws Resources.NotFoundException.
     */
    private Drawable getDrawableResourceByName(String aString) {
        String packageName = getActivity().getPackageName();
        int resId = getResources().getIdentifier(aString, "drawable", packageName);
        return ContextCompat.getDrawable(getContext(),resId);
    }

}
