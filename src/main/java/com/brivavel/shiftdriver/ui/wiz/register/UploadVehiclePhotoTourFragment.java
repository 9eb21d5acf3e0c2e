package com.brivavel.shiftdriver.ui.wiz.register;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.ui.util.ChoosePhotoHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Last slide of the registration wizard: the driver picks a photo of the vehicle. The pick goes
 * to the host activity's onActivityResult, which hands the file back through updateFilePhoto and
 * uploads it on Done.
 * Use the {@link UploadVehiclePhotoTourFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UploadVehiclePhotoTourFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private ImageView imgVehiclePhoto;

    /**
     * The last photo handed in, kept so a recreated view shows it again.
     */
    private File filePhoto;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment UploadVehiclePhotoTourFragment.
     */
    public static UploadVehiclePhotoTourFragment newInstance(String param1, String param2) {
        UploadVehiclePhotoTourFragment fragment = new UploadVehiclePhotoTourFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upload_vehicle_photo_tour, container, false);

        imgVehiclePhoto = (ImageView) view.findViewById(R.id.img_vehicle_photo);
        if (filePhoto != null) {
            Picasso.with(getActivity()).load(filePhoto).into(imgVehiclePhoto);
        }

        Button btnChoosePhoto = (Button) view.findViewById(R.id.btn_choose_photo);
        btnChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the activity, so the result reaches AppIntro2LUMActivity.
                ChoosePhotoHelper.openImageIntent(v, getActivity());
            }
        });

        return view;
    }

    /**
     * Shows the photo the driver picked.
     */
    public void updateFilePhoto(File file) {
        filePhoto = file;
        if (imgVehiclePhoto != null) {
            Picasso.with(getActivity()).load(filePhoto).into(imgVehiclePhoto);
        }
    }
}
