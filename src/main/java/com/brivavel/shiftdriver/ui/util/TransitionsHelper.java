/*
 * Sets up activity window transitions: performSegue starts an activity with a scene transition
 * animation, and the init methods set a Slide as the enter and return transition of an activity's
 * window. Every method acts only when SDK_INT is at least LOLLIPOP, where these transition APIs
 * exist.
 */
package com.brivavel.shiftdriver.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.Window;

public class TransitionsHelper {
    /**
     * Starts the given intent for a result with a scene transition, passing the status bar and
     * navigation bar backgrounds under the window's transition names so they are carried as shared
     * elements.
     */
    public static void performSegue(Activity src, int requestCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View viewStatusBar = src.findViewById(android.R.id.statusBarBackground);
            View viewNavBar = src.findViewById(android.R.id.navigationBarBackground);
            // findViewById may return null for either system bar view; the fallback builds a scene
            // transition with no shared elements.
            if (viewStatusBar != null && viewNavBar != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(src, Pair.create(viewStatusBar,
                                Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME),
                                Pair.create(viewNavBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                ActivityCompat.startActivityForResult(src, intent, 500,
                        options.toBundle());
            } else {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(src);
                ActivityCompat.startActivityForResult(src, intent, 500,
                        options.toBundle());
            }
        }
    }

    /**
     * Behaves like the Intent overload, but first builds an explicit Intent for the target class.
     */
    public static void performSegue(Activity src, Class target, int requestCode) {
        Intent intent = new Intent(src, target);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View viewStatusBar = src.findViewById(android.R.id.statusBarBackground);
            View viewNavBar = src.findViewById(android.R.id.navigationBarBackground);
            if (viewStatusBar != null && viewNavBar != null) {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(src, Pair.create(viewStatusBar,
                                Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME),
                                Pair.create(viewNavBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                ActivityCompat.startActivityForResult(src, intent, 500,
                        options.toBundle());
            } else {
                ActivityOptionsCompat options = ActivityOptionsCompat.
                        makeSceneTransitionAnimation(src);
                ActivityCompat.startActivityForResult(src, intent, 500,
                        options.toBundle());
            }
        }
    }

    /**
     * Fixed variant of initActivityTransitionsSlide with Gravity.RIGHT and a 175 millisecond
     * duration.
     */
    public static void initActivityTransitionsSlideRight(Activity src) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide(Gravity.RIGHT);
            transition.setDuration(175);
            // Excluding the status bar background keeps it from sliding along with the content.
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            src.getWindow().setEnterTransition(transition);
            // The same Slide is reused as the return transition, so on leaving the content slides
            // back out toward the same edge.
            src.getWindow().setReturnTransition(transition);
        }
    }

    /**
     * gravity is a Gravity edge constant passed to Slide, and duration is in milliseconds.
     */
    public static void initActivityTransitionsSlide(Activity src, int gravity, int duration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Slide transition = new Slide(gravity);
            transition.setDuration(duration);
            transition.excludeTarget(android.R.id.statusBarBackground, true);
            src.getWindow().setEnterTransition(transition);
            src.getWindow().setReturnTransition(transition);
        }
    }
}
