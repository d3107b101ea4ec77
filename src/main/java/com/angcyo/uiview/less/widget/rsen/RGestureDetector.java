/*
 * Detects double taps on a view by passing its touch events through a gesture detector and calling
 * the listener when one is found.
 */
package com.angcyo.uiview.less.widget.rsen;

import android.support.annotation.NonNull;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RGestureDetector {
    public interface OnDoubleTapListener {
        void onDoubleTap();
    }

    /**
     * Replaces any touch listener already set on the view, since a view holds only one.
     */
    public static void onDoubleTap(@NonNull View view, @NonNull final OnDoubleTapListener listener) {
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                listener.onDoubleTap();
                return super.onDoubleTap(e);
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                // Returning false leaves each event to the view's own handling, such as clicks.
                return false;
            }
        });
    }
}
