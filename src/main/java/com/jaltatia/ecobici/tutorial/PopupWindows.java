package com.jaltatia.ecobici.tutorial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Base of the tutorial pop-ups: holds the PopupWindow and its content and size until preShow
 * applies them. Subclasses call mWindow.showAtLocation after preShow.
 */
public class PopupWindows {

    protected PopupWindow mWindow;
    private View contentView;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean dismissOnTouch = true;

    public PopupWindows(Context context) {
        mWindow = new PopupWindow(context);
        // A touch outside the content dismisses the pop-up only when dismissOnTouch is set;
        // otherwise it is swallowed here before the window handles it.
        mWindow.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE
                        || (event.getAction() == MotionEvent.ACTION_DOWN
                        && (event.getX() < 0 || event.getX() >= v.getWidth() || event.getY() < 0 || event.getY() >= v.getHeight()));
                return outside && !dismissOnTouch;
            }
        });
    }

    protected void preShow() {
        mWindow.setContentView(contentView);
        mWindow.setWidth(width);
        mWindow.setHeight(height);
        mWindow.setFocusable(true);
        mWindow.setOutsideTouchable(true);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public void setContentView(View root) {
        contentView = root;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDismissOnTouch(boolean dismissOnTouch) {
        this.dismissOnTouch = dismissOnTouch;
    }

    public void dismiss() {
        mWindow.dismiss();
    }
}
