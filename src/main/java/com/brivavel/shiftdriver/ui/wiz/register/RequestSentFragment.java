package com.brivavel.shiftdriver.ui.wiz.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivavel.shiftdriver.R;

/**
 * Third slide of the registration wizard, shown once the fleet join request has gone out.
 */
public class RequestSentFragment extends Fragment {

    /**
     * The wizard passes two parameters, as to its other slides; this slide uses neither.
     */
    public static RequestSentFragment newInstance(String param1, String param2) {
        return new RequestSentFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_request_sent, container, false);
    }
}
