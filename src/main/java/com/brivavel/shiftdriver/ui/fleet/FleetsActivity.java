/*
 * Shows three fleet lists as tabs of a ViewPager: joined at position 0, available at 1 and pending
 * at 2. It keeps them current through each fragment's dirty flag. Flags are raised when a child
 * activity returns the "DIRTY" action, when the available tab reports a new affiliation, or when
 * an accepted-invitation event arrives over EventBus. They are acted on when the joined or pending
 * tab is selected, or at once for an accepted invitation if the joined tab is showing. The
 * activity listens to EventBus only between onResume and onPause.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.brivavel.shiftdriver.Constants;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.eventbus.AffiliationEvent;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FleetsActivity extends AppCompatActivity implements FleetsAvailFragment.AffiliationRequestedListener {
    protected final static String TAG = FleetsActivity.class.getSimpleName();
    /**
     * Keys of the map built by refreshData, one per list.
     */
    public static final String FLEETS_AVAIL = "FLEETS_AVAIL";
    public static final String FLEETS_AFFILIATED = "FLEETS_AFFILIATED";
    public static final String FLEETS_PENDING = "FLEETS_PENDING";

    private Adapter adapter;

    private ViewPager viewPager;

    /**
     * Set by setupViewPager to the restored or newly created page fragments; the result, callback
     * and event handlers write their dirty flags directly.
     */
    private FleetsAvailFragment fleetsAvailFragment;
    private FleetsPendingFragment fleetsPendingFragment;
    private FleetsJoinedFragment fleetsJoinedFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fleets);

        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The pager, the page fragments and the page listener are all set up only when the layout
        // holds a pager.
        if (viewPager != null) {
            setupViewPager();

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // viewPager page index that changed state
                    positionSelected = position;
                    // Only the joined (0) and pending (2) tabs are reloaded here, and only when
                    // flagged; the available fragment checks its own flag in its onResume.
                    switch (position) {
                        case 0:
                            if(fleetsJoinedFragment.dirty){
                                fleetsJoinedFragment.refreshData();
                            }
                            break;
                        case 2:
                            if(fleetsPendingFragment.dirty){
                                fleetsPendingFragment.refreshData();
                            }
                            break;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }


            });
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // Releases the entering transition now that the toolbar, pager and tabs are in place.
        ActivityCompat.startPostponedEnterTransition(this);

    }
    @Override
    protected void onResume() {
        super.onResume();
        // The check keeps a resume from registering the activity a second time; onPause
        // unregisters it, so events sent while paused do not reach it.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);

        // The slide-out animation is set only when the activity is closing, not on a plain pause.
        if (isFinishing()) {
            overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity reports changed affiliations by returning RESULT_OK with the action
        // "DIRTY". Each fragment that exists is then flagged, and it reloads at its next check
        // rather than now.
        if (resultCode == RESULT_OK) {
            if(data.getAction() != null && data.getAction().equals("DIRTY")) {
                if (fleetsJoinedFragment != null) {
                    fleetsJoinedFragment.dirty = true;
                }

                if (fleetsPendingFragment != null) {
                    fleetsPendingFragment.dirty = true;
                }

                if (fleetsAvailFragment != null) {
                    fleetsAvailFragment.dirty = true;
                }
            }
        }
    }

    /**
     * Fetches the affiliated, pending and available fleets in turn on a background thread, wraps
     * each array into a FleetRow list and stores the lists under the three keys above.
     */
    void refreshData() {
        new AsyncTask<Void, Void, SimpleArrayMap<String, List<FleetRow>>>() {

            protected SimpleArrayMap<String, List<FleetRow>> doInBackground(Void... voids) {
                SimpleArrayMap<String, List<FleetRow>> simpleArrayMap;
                try {
                    Fleet[] affiliatedFleets = DriverAPI.affiliatedFleets(FleetsActivity.this);
                    Fleet[] pendingFleets = DriverAPI.pendingFleets(FleetsActivity.this);
                    Fleet[] availFleets = DriverAPI.availFleets(FleetsActivity.this);
                    List<FleetRow> affiliatedFleetRows = new ArrayList<FleetRow>(affiliatedFleets.length);
                    List<FleetRow> pendingFleetRows = new ArrayList<FleetRow>(pendingFleets.length);
                    List<FleetRow> availFleetRows = new ArrayList<FleetRow>(availFleets.length);
                    for (int i = 0; i < affiliatedFleets.length; i++) {
                        affiliatedFleetRows.add(new FleetRow(affiliatedFleets[i]));
                    }
                    for (int i = 0; i < pendingFleets.length; i++) {
                        pendingFleetRows.add(new FleetRow(pendingFleets[i]));
                    }
                    for (int i = 0; i < availFleets.length; i++) {
                        availFleetRows.add(new FleetRow(availFleets[i]));
                    }
                    simpleArrayMap = new SimpleArrayMap<>();
                    simpleArrayMap.put(FLEETS_AFFILIATED, affiliatedFleetRows);
                    simpleArrayMap.put(FLEETS_PENDING, pendingFleetRows);
                    simpleArrayMap.put(FLEETS_AVAIL, availFleetRows);

                } catch (Throwable t) {
                    t.printStackTrace();
                    simpleArrayMap = null;
                }
                return simpleArrayMap;
            }


            protected void onPostExecute(SimpleArrayMap<String, List<FleetRow>> simpleArrayMap) {
                if (simpleArrayMap != null) {
                    if (simpleArrayMap.size() == 2) {

                    } else {

                    }

                } else {

                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    /**
     * The order of the addFragment calls fixes the tab positions. It must match the indices passed
     * to restored() and the cases in onPageSelected, or a restored fragment would be cast to the
     * wrong type.
     */
    private void setupViewPager() {
        adapter = new Adapter(getSupportFragmentManager());
        // On a first start all three lookups are null and new instances are made with empty
        // arguments.
        fleetsJoinedFragment = restored(0) != null ? (FleetsJoinedFragment) restored(0) : FleetsJoinedFragment.newInstance("","");
        adapter.addFragment(fleetsJoinedFragment, getString(R.string.activity_fleets_joined));
        fleetsAvailFragment = restored(1) != null ? (FleetsAvailFragment) restored(1) : FleetsAvailFragment.newInstance("","");
        adapter.addFragment(fleetsAvailFragment, getString(R.string.activity_fleets_available));
        fleetsPendingFragment = restored(2) != null ? (FleetsPendingFragment) restored(2) : FleetsPendingFragment.newInstance("","");
        adapter.addFragment(fleetsPendingFragment, getString(R.string.activity_fleets_pending));
        viewPager.setAdapter(adapter);


    }

    /**
     * After a rotation or a process restore the pager shows the fragments the manager restored,
     * under the pager's tag for each position, and not new ones. Null on a first start.
     */
    private Fragment restored(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /**
     * Keeps prebuilt fragments and their titles in two parallel lists indexed by tab position. The
     * base class calls getItem only for a position that has no fragment under its tag yet.
     */
    public static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }

    /**
     * Last page index from onPageSelected; it starts at 0, the pager's first page. It decides
     * whether an accepted invitation reloads the joined list at once.
     */
    private int positionSelected;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        if (id == android.R.id.home) {
            // On Lollipop and later the exit plays the reverse activity transition; older versions
            // just finish. Either way the call then falls through to the base class.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void affiliationRequested(Affiliation affiliation) {
        // Called by the available tab after the server created an affiliation. The joined and
        // pending lists may now differ, so both are flagged; the available tab removes its own
        // row.
        fleetsJoinedFragment.dirty = true;
        fleetsPendingFragment.dirty = true;
    }

    /**
     * EventBus calls a method with this name on a background thread, so the work is posted to the
     * UI thread, where fragment state and views are touched.
     */
    public void onEventBackgroundThread(final AffiliationEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only accepted invitations are handled. The joined list is flagged and reloaded
                // at once only if it is the visible tab; otherwise onPageSelected reloads it when
                // that tab is chosen.
                if (event.getFleetInvitationStatus() == Constants.FLEET_INVITATION_STATUS_ACCEPTED) {
                    if (fleetsJoinedFragment != null) {
                        fleetsJoinedFragment.dirty = true;
                        if (positionSelected == 0){
                            fleetsJoinedFragment.refreshData();
                        }
                    }
                }
            }
        });
    }
}
