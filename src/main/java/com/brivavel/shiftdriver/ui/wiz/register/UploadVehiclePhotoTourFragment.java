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
 */
public class UploadVehiclePhotoTourFragment extends Fragment {
    private ImageView imgVehiclePhoto;

    /**
     * The last photo handed in, kept so a recreated view shows it again.
     */
    private File filePhoto;

    /**
     * The wizard passes two parameters, as to its other slides; this slide uses neither.
     */
    public static UploadVehiclePhotoTourFragment newInstance(String param1, String param2) {
        return new UploadVehiclePhotoTourFragment();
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
