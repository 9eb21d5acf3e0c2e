package com.brivavel.shiftdriver.ui.booking;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.ui.fleet.FleetsActivity;

import java.util.List;

/**
 * Hosts the offers and completed bookings tabs. A load by either tab, or by this screen, fills
 * both lists.
 */
public class BookingsActivity extends AppCompatActivity implements BookingsOffersFragment.RidesOffersRefreshListener,
        BookingsCompletedFragment.RidesCompletedRefreshListener {
    private static final String TAG = BookingsActivity.class.getSimpleName();

    private BookingsOffersFragment bookingsOffersFragment;
    private BookingsCompletedFragment bookingsCompletedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FleetsActivity.Adapter adapter = new FleetsActivity.Adapter(getSupportFragmentManager());
        bookingsOffersFragment = BookingsOffersFragment.newInstance("", "");
        adapter.addFragment(bookingsOffersFragment, getString(R.string.activity_bookings_offers));
        bookingsCompletedFragment = BookingsCompletedFragment.newInstance("", "");
        adapter.addFragment(bookingsCompletedFragment, getString(R.string.activity_bookings_completed));
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(adapter);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        refreshData();
    }

    private void refreshData() {
        new AsyncTask<Void, Void, SimpleArrayMap<String, List<RideRow>>>() {
            @Override
            protected SimpleArrayMap<String, List<RideRow>> doInBackground(Void... voids) {
                try {
                    return RideRowHelper.filterAcceptedOffersCompleted(DriverAPI.rides(BookingsActivity.this));
                } catch (Throwable t) {
                    Log.e(TAG, "rides failed", t);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SimpleArrayMap<String, List<RideRow>> rideRows) {
                bookingsOffersFragment.refreshAdapter(rideRows);
                bookingsCompletedFragment.refreshAdapter(rideRows);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void ridesOffersRefresh(final SimpleArrayMap<String, List<RideRow>> rideRows) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookingsCompletedFragment.refreshAdapter(rideRows);
            }
        });
    }

    @Override
    public void ridesCompletedRefresh(final SimpleArrayMap<String, List<RideRow>> rideRows) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bookingsOffersFragment.refreshAdapter(rideRows);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && "DIRTY".equals(data.getAction())) {
            refreshData();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
