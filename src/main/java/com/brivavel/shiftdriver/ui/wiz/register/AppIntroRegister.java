/*
 * Sets up an AppIntro registration flow with four slides, in this order: fleet availability, fleet
 * join, vehicle details and vehicle photo. Both swipe locks are left off. The base-class
 * callbacks, affiliationRequested and vehiclePutInUse are empty; only affiliationJoined acts, and
 * it clears the swipe locks again.
 */
package com.brivavel.shiftdriver.ui.wiz.register;

import android.os.Bundle;

import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.ui.fleet.FleetJoinTourFragment;
import com.brivavel.shiftdriver.ui.fleet.FleetsAvailTourFragment;
import com.brivavel.shiftdriver.ui.vehicle.VehicleDetailsEditTourFragment;
import com.brivavel.shiftdriver.ui.vehicle.VehicleFragmentPutInUseListener;
import com.brivavel.shiftdriver.ui.vehicle.VehiclePhotoUploadTourFragment;
import com.github.paolorotolo.appintro.AppIntro;

public class AppIntroRegister extends AppIntro implements FleetsAvailTourFragment.AffiliationRequestedListener, FleetJoinTourFragment.AffiliationRequestedListener, FleetJoinTourFragment.AffiliationJoinedListener, VehicleFragmentPutInUseListener {

    private static final String TAG = AppIntroRegister.class.getSimpleName();

    @Override
    public void init(Bundle savedInstanceState) {

        // Fleet Availability / Fleet Join Request
        addSlide(FleetsAvailTourFragment.newInstance("", ""));
        addSlide(FleetJoinTourFragment.newInstance("", ""));


        // Vehicle Details: make, model, year, license plate, state
        addSlide(VehicleDetailsEditTourFragment.newInstance("", ""));


        // Vehicle photo upload
        addSlide(VehiclePhotoUploadTourFragment.newInstance("", ""));


        // Turning both locks off lets the user swipe freely between slides, forward included.
        setSwipeLock(false);
        setNextPageSwipeLock(false);
    }

    @Override
    public void onSkipPressed() {
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onDonePressed() {
    }

    @Override
    public void onSlideChanged() {
    }

    /**
     * Called when an affiliation is joined; unlocks swiping.
     */
    @Override
    public void affiliationJoined(Affiliation affiliation) {
        // Returns both locks to the state that init leaves them in.
        setSwipeLock(false);
        setNextPageSwipeLock(false);
    }

    @Override
    public void affiliationRequested(Affiliation affiliation) {

    }

    @Override
    public void vehiclePutInUse() {

    }
}
