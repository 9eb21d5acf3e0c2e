package com.brivavel.shiftdriver.ui.wiz.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivavel.shiftdriver.R;

/**
 * First slide of the registration wizard: a greeting and what the next slides ask for.
 */
public class WelcomeFragment extends Fragment {

    /**
     * The wizard passes two parameters, as to its other slides; this slide uses neither.
     */
    public static WelcomeFragment newInstance(String param1, String param2) {
        return new WelcomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }
}
