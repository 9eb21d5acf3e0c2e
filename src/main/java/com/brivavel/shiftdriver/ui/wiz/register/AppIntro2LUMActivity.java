/*
 * Runs a five-slide registration wizard in a pager: welcome, fleet join, request sent, vehicle
 * details and vehicle photo. Next moves forward one page, except on the vehicle-details page,
 * where it checks the form and saves the vehicle through DriverAPI in the background before moving
 * on, keeping the saved result in mVehicleResponse. Done then uploads the photo that
 * onActivityResult stored, against that saved vehicle's id, and closes the activity on success. A
 * page-change listener and affiliationRequested keep the paging lock and the Next/Done visibility
 * in step with the current page.
 */
package com.brivavel.shiftdriver.ui.wiz.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.fleet.FleetJoinTourFragment;
import com.brivavel.shiftdriver.ui.util.ChoosePhotoHelper;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.vehicle.VehicleDetailsEditTourFragment;
import com.github.paolorotolo.appintro.AppIntroViewPager;
import com.github.paolorotolo.appintro.DefaultIndicatorController;
import com.github.paolorotolo.appintro.IndicatorController;
import com.github.paolorotolo.appintro.PagerAdapter;

import java.io.File;
import java.util.List;
import java.util.Vector;

/**
 * Both listener interfaces declare affiliationRequested, so the single method at the end of the
 * class serves both.
 */
public class AppIntro2LUMActivity extends AppCompatActivity implements JoinFleetFragment.AffiliationRequestedListener, FleetJoinTourFragment.AffiliationRequestedListener {

    private static final String TAG = AppIntro2LUMActivity.class.getSimpleName();
    protected FrameLayout backgroundFrame;

    /**
     * All the slides.
     */
    protected List<Fragment> fragments = new Vector<>();

    /**
     * Contains all the slide dots.
     */
    protected List<ImageView> dots;

    /**
     * The ViewPagerAdapter that will supply the Fragments.
     */
    protected PagerAdapter mPagerAdapter;

    /**
     * Controller for the slide indicators.
     */
    protected IndicatorController mController;

    /**
     * The ViewPager.
     */
    protected AppIntroViewPager pager;

    /**
     * The Next button.
     */
    protected View nextButton;

    /**
     * The Done button.
     */
    protected View doneButton;

    /**
     * baseProgressButtonEnabled is the state restored when paging is unlocked away from the lock
     * page; progressButtonEnabled holds the last value passed to setProgressButtonEnabled.
     */
    protected boolean baseProgressButtonEnabled = true;
    protected boolean progressButtonEnabled = true;

    /**
     * Number of slides.
     */
    protected int slidesNumber;
    private static final int DEFAULT_SCROLL_DURATION_FACTOR = 1;


    /**
     * Vehicle returned by the last successful save; it stays null until then, and Done refuses to
     * upload while it is null.
     */
    private Vehicle mVehicleResponse;

    /**
     * Index of the fleet-join slide (second added, index 1); affiliationRequested jumps to the
     * page after it.
     */
    int pageNumberJoinFleet = 1;


    /**
     * Index of the vehicle-details slide (fourth added, index 3); Next on this page saves instead
     * of simply paging.
     */
    int pageNumberVehicleDetails = 3;


    /**
     * This is a file to save in case the driver would like to edit/add a photo for the vehicle
     */
    private File filePhoto;


    // flag that is used to indicate if this Activity should save a updateVehicle by default of if it should be a new createVehicle call
    // if true, this Activity will use updateVehicle calls
    // if false, this Activity will use createVehicle calls
    private boolean editVehicle;

    /**
     * Manages changes in the panels
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Hide Title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The title-bar request above has to happen before any content is set, or Android throws.
        setContentView(R.layout.activity_app_intro2_lum);

        nextButton = findViewById(R.id.next);
        doneButton = findViewById(R.id.done);
        backgroundFrame = (FrameLayout) findViewById(R.id.background);

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new PagerAdapter(getSupportFragmentManager(), fragments);
        pager = (AppIntroViewPager) findViewById(R.id.view_pager);
        pager.setAdapter(mPagerAdapter);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Captured as final so that the background save, when it finishes, advances from
                // the page where Next was pressed.
                final int currentItem = pager.getCurrentItem();
                if (currentItem == pageNumberVehicleDetails) {
                    // The cast relies on index 3 holding VehicleDetailsEditTourFragment, matching
                    // the addSlide order below; reordering the slides would throw
                    // ClassCastException here.
                    final VehicleDetailsEditTourFragment vehicleDetailsEditTourFragment = (VehicleDetailsEditTourFragment) mPagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                    // An invalid form does nothing here, so the user stays on the details page.
                    if (vehicleDetailsEditTourFragment.formIsValid()) {
                        // Get updated Vehicle from UI
                        final Vehicle vehicle = vehicleDetailsEditTourFragment.getVehicle();

                        // vehicle is valid, save it to API
                        new AsyncTask<Void, Void, Vehicle>() {
                            @Override
                            protected void onPreExecute() {
                                App.INSTANCE.startProgressBar(AppIntro2LUMActivity.this);
                            }

                            @Override
                            protected Vehicle doInBackground(Void... params) {
                                Vehicle mVehicleResponseValue;
                                try {
                                    // The first save creates and later saves update, so going back
                                    // and pressing Next again does not create a second vehicle;
                                    // the flag is set only after createVehicle returns without
                                    // throwing, so a failed create is retried as a create.
                                    if (editVehicle) {
                                        mVehicleResponseValue = DriverAPI.updateVehicle(AppIntro2LUMActivity.this, vehicle);
                                    } else {
                                        mVehicleResponseValue = DriverAPI.createVehicle(AppIntro2LUMActivity.this, vehicle);
                                        // vehicle was created, change this activity to
                                        // call updateVehicle instead of createVehicle
                                        editVehicle = true;
                                    }
                                } catch (Throwable t) {
                                    // Any failure, runtime errors included, becomes null, which
                                    // onPostExecute reports as a retry message.
                                    mVehicleResponseValue = null;
                                    Log.e(TAG, "error saving vehicle", t);
                                }
                                return mVehicleResponseValue;
                            }

                            @Override
                            protected void onPostExecute(Vehicle vehicleResponse) {
                                // Only a non-null response is kept and advances the page;
                                // otherwise the user stays put and sees the snackbar.
                                if (vehicleResponse != null) {
                                    mVehicleResponse = vehicleResponse;
                                    // saved with no exceptions, move to next page
                                    pager.setCurrentItem(currentItem + 1);
                                } else {
                                    SnackbarHelper.createSnackbarError(AppIntro2LUMActivity.this, getString(R.string.please_try_again));
                                }
                                // Runs in both branches so the progress bar never stays up.
                                App.INSTANCE.stopProgressBar();
                            }
                        }.execute(null, null);
                    }
                } else {
                    pager.setCurrentItem(currentItem + 1);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                final Context ctx = v.getContext();

                // The upload needs the saved vehicle's id, so it is blocked until a save has
                // succeeded.
                if (mVehicleResponse == null) {
                    SnackbarHelper.createSnackbarError(AppIntro2LUMActivity.this, "Please go back and fill out your Vehicle Details");
                } else {
                    new AsyncTask<Void, Void, String>() {

                        @Override
                        protected void onPreExecute() {
                            App.INSTANCE.startProgressBar(ctx);
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            String photoResp;
                            try {
                                // filePhoto is whatever onActivityResult last stored for the
                                // chosen photo.
                                photoResp = DriverAPI.updateVehiclePhoto(ctx,
                                        mVehicleResponse.getVehicleId(),
                                        filePhoto);
                            } catch (Exception e) {
                                photoResp = null;
                                Log.e(TAG, "Could not update photo");
                            }
                            return photoResp;
                        }

                        @Override
                        protected void onPostExecute(String photoResp) {
                            // A null or empty reply counts as failure; only a non-empty reply
                            // closes the wizard.
                            if (!TextUtils.isEmpty(photoResp)) {
                                finish();
                            } else {
                                SnackbarHelper.createSnackbarError(AppIntro2LUMActivity.this, getString(R.string.please_try_again));
                            }
                            App.INSTANCE.stopProgressBar();

                        }
                    }.execute(null, null);
                }
            }
        });


        // Update the indicator and the progress buttons when the page changes.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int position) {
                // The indicator only tracks position when there is more than one slide.
                if (slidesNumber > 1)
                    mController.selectPosition(position);

                // Away from the join-fleet page: if forward paging is locked and this is not the
                // lock page, the base button state is restored and paging is unlocked; otherwise
                // the current button state is reapplied so Next/Done visibility matches the new
                // position.
                if (position != pageNumberJoinFleet) {
                    if(!pager.isNextPagingEnabled()){
                        if(pager.getCurrentItem() != pager.getLockPage()) {
                            setProgressButtonEnabled(baseProgressButtonEnabled);
                            pager.setNextPagingEnabled(true);
                        } else{
                            setProgressButtonEnabled(progressButtonEnabled);
                        }
                    }else{
                        setProgressButtonEnabled(progressButtonEnabled);
                    }
                }



                // The same reconciliation runs for every page, the join-fleet page included.
                if(!pager.isNextPagingEnabled()){
                    if(pager.getCurrentItem() != pager.getLockPage()) {
                        setProgressButtonEnabled(baseProgressButtonEnabled);
                        pager.setNextPagingEnabled(true);
                    }else{
                        setProgressButtonEnabled(progressButtonEnabled);
                    }
                }else{
                    setProgressButtonEnabled(progressButtonEnabled);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        setScrollDurationFactor(DEFAULT_SCROLL_DURATION_FACTOR);

        // The order of these slides fixes the indices that pageNumberJoinFleet (1) and
        // pageNumberVehicleDetails (3) rely on.
        addSlide(WelcomeFragment.newInstance(null, null));

        addSlide(FleetJoinTourFragment.newInstance(null, null));
        addSlide(RequestSentFragment.newInstance(null, null));

        // Vehicle Details: make, model, year, license plate, state
        addSlide(VehicleDetailsEditTourFragment.newInstance(null, null));

        // Vehicle photo upload
        addSlide(UploadVehiclePhotoTourFragment.newInstance(null, null));

        // Counted after all slides are added; setProgressButtonEnabled compares against
        // slidesNumber - 1 (here 4) to choose between Done and Next.
        slidesNumber = fragments.size();
        initController(slidesNumber);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // ChoosePhotoHelper decides whether this result is a photo pick it handles; other results
        // are ignored.
        if (ChoosePhotoHelper.onActivityResult(requestCode, resultCode, data, this)) {

            // get file in background
            new AsyncTask<Void, Void, File>() {
                @Override
                protected void onPreExecute() {
                }

                @Override
                protected File doInBackground(Void... params) {
                    File file = null;
                    try {
                        // The file is resolved off the main thread; any failure is logged and
                        // leaves the result null.
                        file = ChoosePhotoHelper.getFileFromCameraData(data, AppIntro2LUMActivity.this);
                    } catch (Throwable t) {
                        Log.e(TAG, "error getting ChoosePhotoHelper.getFileFromCameraData", t);
                    }
                    return file;
                }

                @Override
                protected void onPostExecute(File file) {
                    if (file != null) {
                        filePhoto = file;
                        pager.getCurrentItem();
                        // The cast assumes the photo slide (index 4) is current when the pick
                        // returns.
                        final UploadVehiclePhotoTourFragment uploadVehiclePhotoTourFragment = (UploadVehiclePhotoTourFragment) mPagerAdapter.instantiateItem(pager, pager.getCurrentItem());
                        uploadVehiclePhotoTourFragment.updateFilePhoto(filePhoto);
                    } else {
                        SnackbarHelper.createSnackbarError(AppIntro2LUMActivity.this, getString(R.string.please_try_again));
                    }
                }
            }.execute(null, null);
        }
    }


    /**
     * Init AppIntro indicator.
     */
    private void initController(int slidesNumber) {
        // An existing controller is reused, but each call adds another indicator view to the
        // container.
        if (mController == null) {
            mController = new DefaultIndicatorController();
        }

        FrameLayout indicatorContainer = (FrameLayout) findViewById(R.id.indicator_container);
        indicatorContainer.addView(mController.newInstance(this));

        mController.initialize(slidesNumber);
    }

    /**
     * Adds a {@link Fragment} as a slide.
     *
     * @param fragment The Fragment to be added
     */
    public void addSlide(@NonNull Fragment fragment) {
        fragments.add(fragment);
        // Tells the pager the slide list changed so the new slide is shown.
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Modify the enabled state of the next button.
     *
     * @param progressButtonEnabled true if you want the user be able to progress, false otherwise
     */

    public void setProgressButtonEnabled(boolean progressButtonEnabled) {

        this.progressButtonEnabled = progressButtonEnabled;

        // With 5 slides: on page 4 Done shows and Next hides; on page 2 Next shows and Done hides;
        // when disabled, both hide.
        if (progressButtonEnabled) {
            if (pager.getCurrentItem() == slidesNumber - 1) {
                setButtonState(nextButton, false);
                setButtonState(doneButton, true);
            } else {
                setButtonState(nextButton, true);
                setButtonState(doneButton, false);
            }
        } else {
            setButtonState(nextButton, false);
            setButtonState(doneButton, false);
        }
    }

    private void setButtonState(View button, boolean show) {
        if (show) {
            button.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the button's layout space, so the other controls do not shift.
            button.setVisibility(View.INVISIBLE);
        }
    }

    protected void setScrollDurationFactor(int scrollDurationFactor) {
        pager.setScrollDurationFactor(scrollDurationFactor);
    }

    @Override
    public void affiliationRequested(final Affiliation affiliation) {
        // Unlocks paging and the buttons, then jumps to index 2, the request-sent slide.
        pager.setNextPagingEnabled(true);
        setProgressButtonEnabled(true);
        pager.setCurrentItem(pageNumberJoinFleet + 1);
    }
}
