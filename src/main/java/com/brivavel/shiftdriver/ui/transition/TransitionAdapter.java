package com.brivavel.shiftdriver.ui.transition;

import android.transition.Transition;

/**
 * Empty {@link Transition.TransitionListener}, so a caller overrides only the callbacks it needs.
 */
public class TransitionAdapter implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
