/*
 * Tutorial pop-up as wide as the display: init inflates the layout, lets a subclass fill the image
 * list through registerImages, sizes the window and wires a ViewPager2 whose page changes drive
 * showPos. showPos lights the matching pagination dot and swaps between two help boxes. show plays
 * an entry animation and places the window at the bottom of the activity's decor view, and dismiss
 * starts an exit animation before the base dismiss. Because registerImages runs from the
 * constructor, a subclass override runs before that subclass's own field initializers.
 */
package com.jaltatia.ecobici.tutorial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.jaltatia.ecobici.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialPopup extends PopupWindows {

    private final Context mContext;
    private static final String TAG = TutorialPopup.class.toString();
    protected View mRootView;
    private List<Integer> imagesId;
    /**
     * Static, so the size computed by the most recently built pop-up is shared by every instance
     * and read again in show.
     */
    private static int width = 0;
    private static int height = 0;
    private LinearLayout linear;
    /**
     * Stays 0 when the theme does not resolve actionBarSize.
     */
    private float actionBarHeight;


    static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View v) {
            super(v);
        }
    }


    /**
     * Non-static so it reads the outer imagesId list directly; the page count is that list's size.
     */
    class PageAdapterSlider extends RecyclerView.Adapter<ViewHolder> {
        private final Context mContext;

        public PageAdapterSlider(Context context) {
            mContext = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            ImageView iv = new ImageView(mContext);
            // Each page is a bare ImageView that fills the page and scales its image to fit.
            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // set the view's size, margins, paddings and layout parameters
            return new ViewHolder(iv);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            ((ImageView)holder.itemView).setImageResource(imagesId.get(position));
        }

        @Override
        public int getItemCount() {

            return imagesId.size();
        }
    }

    public TutorialPopup(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private LinearLayout helpBox1;

    private LinearLayout helpBox2;
    private void init() {
        // Any exception during setup is logged and swallowed, leaving the pop-up only partly set
        // up.
        try {
            LayoutInflater inflater =
                    (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mRootView = inflater.inflate(R.layout.tutorial_popup, null);


            imagesId = new ArrayList<Integer>();

            linear = (LinearLayout) mRootView.findViewById(R.id.tutorial_popup_pagination);

            helpBox1 = (LinearLayout) mRootView.findViewById(R.id.help_box1);

            helpBox2 = (LinearLayout) mRootView.findViewById(R.id.help_box2);

            ImageView btnClose = (ImageView) mRootView.findViewById(R.id.close_help);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG,"dismiss TutorialPopup");
                    dismiss();
                }
            });

            // Filled before the adapter is created; the adapter reads the list on demand.
            registerImages(imagesId);

            setDismissOnTouch(false);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();

            TypedValue tv = new TypedValue();
            if (mContext.getTheme()
                    .resolveAttribute(android.R.attr.actionBarSize, tv, true))
            {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,mContext.getResources().getDisplayMetrics());
            }

            int statusBarHeight = getStatusBarHeight();

            width = display.getWidth();
            // Leaves room for the action bar and status bar, e.g. a 1920 px display with a 168 px
            // action bar and a 72 px status bar gives 1920 - 168 - 72 = 1680.
            height = (int) (display.getHeight() - actionBarHeight -  statusBarHeight);

            setWidth(width);
            setHeight(height);

            PageAdapterSlider adapter = new PageAdapterSlider(mContext);


            ViewPager2 pager = (ViewPager2) mRootView.findViewById(R.id.tutorial_popup_pager);


            pager.setAdapter(adapter);

            pager.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            // Keeps dots and help boxes in step with the page the user swipes to.
            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

                @Override
                public void onPageSelected(int position) {
                    Log.d("onPageSelected", "onPageSelected" + position);
                    TutorialPopup.this.showPos(position);
                }
            });

            setContentView(mRootView);

            // Puts the dots and help boxes in the page-0 state during setup.
            showPos(0);
        } catch (Exception e) {
            Log.e("TutorialPopup", "Error loading tutorial: " + e.toString());
        }
    }

    public void show() {
        final Animation animationIN = AnimationUtils.loadAnimation(mContext, R.anim.incoming);
        mRootView.startAnimation(animationIN);
        preShow();

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        int marginLeft = (display.getWidth() - width) / 2;
        int marginTop = (display.getHeight() - height) / 2;
        // The pop-up is anchored to the activity's window, whose token it needs to be shown.
        View v = ((Activity) mContext).getWindow().getDecorView();

        // Bottom gravity with zero offsets puts the pop-up flush with the bottom edge, so with the
        // reduced height a top strip as tall as the action bar plus status bar stays uncovered.
        mWindow.showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void dismiss(){
        final Animation animationOut = AnimationUtils.loadAnimation(mContext, R.anim.outcoming);
        mRootView.startAnimation(animationOut);
        super.dismiss();
    }

    private void showPos(int position) {
        // Every pagination child must be an ImageView; the child at position gets the on dot and
        // all others the off dot, so position 1 of three dots gives off, on, off.
        for (int i = 0; i < linear.getChildCount(); i++)
            ((ImageView) linear.getChildAt(i)).setImageResource(i == position ? R.drawable.slider_dot_on : R.drawable.slider_dot_off);
        // Only positions 0 and 1 switch the help boxes; any later page leaves them as they were.
        if(position == 0) {
            helpBox1.setVisibility(View.VISIBLE);
            helpBox2.setVisibility(View.GONE);
        } else if(position == 1) {
            helpBox1.setVisibility(View.GONE);
            helpBox2.setVisibility(View.VISIBLE);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's status_bar_height dimension by name; the result stays 0 when no
        // such resource id is found.
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Hook for subclasses; if nothing is added, the pager has no pages.
     */
    protected void registerImages(List<Integer> imagesId) {

    }

    protected void registerTitle(List<Integer> titleId) {


    }

    protected void registerText(List<Integer> textId) {


    }

}
