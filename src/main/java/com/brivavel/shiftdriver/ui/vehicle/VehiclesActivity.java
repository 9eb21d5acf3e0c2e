/*
 * Builds a two-tab pager from FleetsActivity's adapter, holding the driver's list and the fleet
 * list, and keeps both fragments in fields so later callbacks can reach them. The list fragments
 * report a vehicle put in use through VehicleFragmentPutInUseListener, and both lists are
 * refreshed then. The add button and an "EDIT" result both start VehicleDetailsEditActivity with
 * request code 500. Results come back through onActivityResult, which goes by the result's action
 * alone.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.ui.fleet.FleetsActivity;

/**
 * Hosts the driver's own vehicles and the fleet vehicles in two tabs, and the way to add a
 * vehicle.
 */
public class VehiclesActivity extends AppCompatActivity implements VehicleFragmentPutInUseListener {

    /**
     * Both fields are assigned only in onCreate. vehiclePutInUse and onActivityResult dereference
     * them, so those must not run before onCreate.
     */
    private VehiclesYoursListFragment vehiclesYoursListFragment;
    private VehiclesFleetListFragment vehiclesFleetListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are added in tab order: the driver's own vehicles come first, the fleet
        // vehicles second.
        FleetsActivity.Adapter adapter = new FleetsActivity.Adapter(getSupportFragmentManager());
        vehiclesYoursListFragment = VehiclesYoursListFragment.newInstance();
        adapter.addFragment(vehiclesYoursListFragment, getString(R.string.activity_vehicles_yours));
        vehiclesFleetListFragment = VehiclesFleetListFragment.newInstance();
        adapter.addFragment(vehiclesFleetListFragment, getString(R.string.activity_vehicles_fleet));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is set before the TabLayout is bound, so the tabs are built from its pages.
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        ((FloatingActionButton) findViewById(R.id.fab_add_vehicle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor's result returns to onActivityResult. That method does not check
                // requestCode, so any result carrying "EDIT" or "DIRTY" is acted on.
                startActivityForResult(new Intent(VehiclesActivity.this, VehicleDetailsEditActivity.class), 500);
            }
        });
    }

    /**
     * A vehicle put in use or released changes the in-use mark in both lists.
     */
    @Override
    public void vehiclePutInUse() {
        vehiclesYoursListFragment.refreshData();
        vehiclesFleetListFragment.refreshData();
    }

    /**
     * "EDIT" from the details screen opens the editor with its vehicle; "DIRTY" reloads both lists
     * when they resume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results with no intent are ignored.
        if (resultCode == RESULT_OK && data != null) {
            if ("EDIT".equals(data.getAction())) {
                Intent intent = new Intent(this, VehicleDetailsEditActivity.class);
                // The extra is passed on unchanged. If the details screen sent no vehicle, the
                // editor receives a null extra.
                intent.putExtra("vehicle", data.getSerializableExtra("vehicle"));
                startActivityForResult(intent, 500);
            } else if ("DIRTY".equals(data.getAction())) {
                // The lists are only marked here, not reloaded.
                vehiclesYoursListFragment.dirty = true;
                vehiclesFleetListFragment.dirty = true;
            }
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up finishes this activity rather than starting a parent, so the user returns to
        // whichever screen opened it.
        finish();
        return true;
    }
}
