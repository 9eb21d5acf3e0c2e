/*
 * Shows the driver's own vehicles in a pull-to-refresh list and lets the driver mark one of them
 * as in use or release it. refreshData fetches the driver's vehicles and the vehicles currently in
 * use on a background thread, merges them into VehicleRow objects flagged inUse, and gives that
 * list to the single RVAdapter, which binds the rows and handles their clicks. Tapping a row's
 * radial icon calls DriverAPI to attach or detach the driver, rewrites the inUse flags across all
 * rows and notifies the host activity through VehicleFragmentPutInUseListener. Tapping elsewhere
 * on a row opens VehicleDetailsActivity. The swipe layout must exist before any background task
 * starts, since both tasks show its spinner, and the host activity must implement the listener.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.vehicle.json.Vehicle;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A simple {@link Fragment} subclass. Use the {@link VehiclesYoursListFragment#newInstance} factory
 * method to create an instance of this fragment.
 */
public class VehiclesYoursListFragment extends Fragment {
    public static final String VEHICLES_LIST_FRAGMENT = "VehiclesYoursListFragment";
    private static final String TAG = VehiclesYoursListFragment.class.getSimpleName();

    public static final String VEHICLES_DRIVER = "VEHICLES_DRIVER";
    public static final String VEHICLES_FLEET = "VEHICLES_FLEET";
    private RecyclerView rv;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private VehicleFragmentPutInUseListener vehicleFragmentPutInUseListener;

    /**
     * Starts true so the first onResume loads data, and is cleared only after a successful load,
     * so a failed load is tried again on the next resume; pull-to-refresh reloads whatever its
     * value.
     */
    boolean dirty = true;

    /**
     * Created with the fragment rather than in onCreateView, so the same adapter and its rows are
     * reattached if the view is rebuilt; it holds no rows until the first successful refresh.
     */
    private RVAdapter adapter = new RVAdapter();
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VehiclesYoursListFragment.
     */
    public static VehiclesYoursListFragment newInstance() {
        VehiclesYoursListFragment fragment = new VehiclesYoursListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (dirty) {
            refreshData();
        }
    }

    /**
     * Uses THREAD_POOL_EXECUTOR, so this load can run alongside the radial-click task, which goes
     * through execute() instead; when a load finishes it replaces the adapter's whole list.
     */
    public void refreshData() {
        (new AsyncTask<Void, Void, SimpleArrayMap<String, List<VehicleRow>>>() {

            @Override
            protected void onPreExecute() {
                // Posted to the view's message queue, so the spinner is switched on after pending
                // layout work, as on the first onResume right after onCreateView.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected SimpleArrayMap<String, List<VehicleRow>> doInBackground(Void... params) {
                // Stays null if anything below throws; onPostExecute treats null as the error case
                // and shows the retry snackbar.
                SimpleArrayMap<String, List<VehicleRow>> map = null;
                try {
                    Vehicle[] vehiclesInUse = DriverAPI.vehiclesInUse(getActivity());

                    Vehicle[] vehicles = DriverAPI.driverVehicles(getActivity());
                    // IDs of vehicles currently in use, looked up once per driver vehicle; for
                    // example, in-use IDs {7} and driver vehicles 3, 7 and 9 give rows flagged
                    // false, true, false.
                    Set<Long> setVehicleIdsInUse = new HashSet<>();

                    for(int i=0; i<vehiclesInUse.length; i++) {
                        Vehicle vehicle = vehiclesInUse[i];
                        setVehicleIdsInUse.add(vehicle.getVehicleId());
                    }

                    List<VehicleRow> driverVehicles = new ArrayList<>();
                    for(int i=0; i<vehicles.length; i++) {
                        Vehicle vehicle = vehicles[i];
                        VehicleRow vehicleRow = new VehicleRow(vehicle);
                        driverVehicles.add(vehicleRow);
                        if (setVehicleIdsInUse.contains(vehicle.getVehicleId())) {
                            vehicleRow.inUse = true;
                        }
                    }

                    // Only the VEHICLES_DRIVER key is filled here, and onPostExecute reads only
                    // that key.
                    map = new SimpleArrayMap<>();
                    map.put(VehiclesYoursListFragment.VEHICLES_DRIVER, driverVehicles);

                } catch (Throwable t) {
                    // Any Throwable from either DriverAPI call or the loops drops the partial
                    // result, so the adapter keeps its previous rows.
                    Log.e(TAG, "Error driverVehicles", t);
                }
                return map;
            }

            @Override
            protected void onPostExecute(SimpleArrayMap<String, List<VehicleRow>> simpleArrayMap) {

                // All UI work is skipped if the fragment was detached while the request ran,
                // because getString and the snackbar need the activity; the spinner is then not
                // reset by this task.
                if (getActivity() != null && VehiclesYoursListFragment.this.isAdded()) {

                    if (simpleArrayMap!=null) {
                        List<VehicleRow> vehicleRowsDriver = simpleArrayMap.get(VehiclesYoursListFragment.VEHICLES_DRIVER);
                        // The flag is cleared only on success, so later resumes stop reloading
                        // until it is set again.
                        VehiclesYoursListFragment.this.dirty = false;

                        // vehicles
                        VehiclesYoursListFragment.this.adapter.setVehicleRows(vehicleRowsDriver);
                        // A full rebind, because the adapter now points at a newly built list.
                        VehiclesYoursListFragment.this.adapter.notifyDataSetChanged();
                    } else {
                        SnackbarHelper.createSnackbarError(VehiclesYoursListFragment.this.getActivity(), VehiclesYoursListFragment.this.getString(R.string.please_try_again));
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rv, container, false);

        rv = (RecyclerView) view.findViewById(R.id.rv);
        // The adapter is attached here, before any data arrives; getItemCount reports 0 until
        // setVehicleRows is called.
        setupRecyclerView(rv);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // The swipe gesture always reloads, ignoring the dirty flag.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {

        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        recyclerView.setAdapter(adapter);

    }

    /**
     * Binds VehicleRow items to vehicle_rv_item views and owns both click handlers; its list is
     * shared with the click tasks, which flip inUse flags on the same row objects.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {
            public final View view;

            public final ImageView imgVehicle;
            public final TextView txtTitle;
            public final TextView txtDetail;
            public final ImageView imgRadial;
            public String dropoff;
            public String total;
            public String time;
            public String pickup;

            public ViewHolder(View view) {
                super(view);
                this.view = view;

                this.imgVehicle = (ImageView) view.findViewById(R.id.img_vehicle);

                this.txtTitle = (TextView) view.findViewById(R.id.txt_title);
                this.txtDetail = (TextView) view.findViewById(R.id.txt_detail);
                this.imgRadial = (ImageView) view.findViewById(R.id.img_radial);
            }

        }

        /**
         * Null until setVehicleRows is first called; getItemCount returns 0 meanwhile, so
         * onBindViewHolder is not asked for any position.
         */
        private List<VehicleRow> vehicleRows;

        public RVAdapter() {

        }


        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            final View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.vehicle_rv_item, viewGroup, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int i) {
            // The bound index is used only for drawing; the click handlers look the row up again
            // at click time.
            final VehicleRow vehicleRow = vehicleRows.get(i);

            final Vehicle vehicle = vehicleRow.vehicle;

            // Prefers the medium photo, falls back to the small one, then to the placeholder
            // drawable; each branch sizes the image to the view with fit() and crops it to a
            // circle.
            if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlMedium())) {
                Picasso.with(holder.view.getContext()).load(vehicle.getPhotoUrlMedium()).fit()
                        .placeholder(R.drawable.ph_vehicle_small)
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(vehicle.getPhotoUrlSmall()).fit()
                        .placeholder(R.drawable.ph_vehicle_small)
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else {
                Picasso.with(holder.view.getContext()).load(R.drawable.ph_vehicle_small).fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            }

            holder.txtTitle.setText(vehicle.getModel());

            holder.txtDetail.setText(vehicle.getMake());

            // Reset to inactive first because a recycled holder may still show the active icon
            // from a row it bound earlier.
            holder.imgRadial.setImageResource(R.drawable.icn_radial_inactive);
            if (vehicleRow.inUse) {
                holder.imgRadial.setImageResource(R.drawable.icn_radial_active);
            }

            holder.imgRadial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final Context ctx = v.getContext();
                    // While a ride is active, switching vehicles is refused with a dialog and no
                    // API call is made.
                    boolean onActiveRide = App.INSTANCE.onActiveRide();
                    if (onActiveRide) {
                        // show error
                        new MaterialDialog.Builder(ctx)
                                .title(getString(R.string.currently_on_active_ride))
                                .content(getString(R.string.wait_complete_current_booking))
                                .positiveText(android.R.string.ok)
                                .show();

                    } else {
                        // The position is read at click time, not taken from the bound index,
                        // because rows can move after binding. inUse is captured now and decides
                        // whether this click detaches or attaches. Right after a data-set change the
                        // position is unknown until the next layout, and the tap is dropped.
                        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                            return;
                        }
                        final VehicleRow vehicleRowSelected = vehicleRows.get(holder.getAdapterPosition());
                        final Vehicle vehicleSelected = vehicleRowSelected.getVehicle();
                        final boolean inUse = vehicleRowSelected.inUse;
                        (new AsyncTask<Void, Void, Vehicle>() {

                            // This task is started with execute(), which runs AsyncTask work one
                            // at a time on the serial executor, so repeated radial taps are
                            // handled in order.
                            @Override
                            protected void onPreExecute() {
                                mSwipeRefreshLayout.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSwipeRefreshLayout.setRefreshing(true);
                                    }
                                });
                            }

                            @Override
                            protected Vehicle doInBackground(Void... params) {
                                try {
                                    Vehicle vehicleResponse = null;

                                    // if currently in use, bring to not in use
                                    if (inUse) {
                                        // Affiliating with driver ID 0 detaches the vehicle; the
                                        // row flag is cleared only after the call returns, so if
                                        // the call throws, the flags stay unchanged.
                                        vehicleResponse = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, 0L);
                                        vehicleRowSelected.inUse = false;

                                    } else {

                                        // bring current vehicle in use
                                        Long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0);
                                        // The driver ID is read from default shared preferences
                                        // under auth_record_driver_id and falls back to 0 when the
                                        // key is absent.
                                        vehicleResponse = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, driverId);

                                        // set all vehicles as not currently in use
                                        for (VehicleRow row : adapter.vehicleRows) {
                                            // Only one row may be in use at a time, so every flag
                                            // is cleared before the selected row is set; these are
                                            // the adapter's live rows, changed here on the
                                            // background thread.
                                            if (row.inUse) {
                                                row.inUse = false;
                                            }
                                        }

                                        // set current vehicle as in use
                                        vehicleRowSelected.inUse = true;

                                    }

                                    // Runs on the background thread after either branch succeeds
                                    // and before onPostExecute; it is not reached if the API call
                                    // threw.
                                    vehicleFragmentPutInUseListener.vehiclePutInUse();

                                    return vehicleResponse;
                                } catch (Throwable t) {
                                    Log.e(TAG, "Error affiliateDriverToVehicle", t);
                                }
                                // Reached only after a caught Throwable; onPostExecute reports
                                // null as an error.
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Vehicle v) {

                                if (getActivity() != null && VehiclesYoursListFragment.this.isAdded()) {

                                    if (v != null) {
                                        // Rebinds every row so the previously active vehicle's
                                        // radial icon turns inactive along with this one's new
                                        // state.
                                        VehiclesYoursListFragment.this.adapter.notifyDataSetChanged();

                                        if (inUse) {
                                            // The message is make, model and the localized text
                                            // joined by spaces; a vehicle with make Ford and model
                                            // Focus gives "Ford Focus " followed by the
                                            // no_longer_in_use string.
                                            SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout),
                                                    String.format("%s %s %s", v.getMake(), v.getModel(), ctx.getString(R.string.no_longer_in_use)), Snackbar.LENGTH_SHORT);

                                        } else {

                                            // Set on this holder directly as well, so the tapped
                                            // icon shows active at once, ahead of the rebind.
                                            holder.imgRadial.setImageResource(R.drawable.icn_radial_active);

                                            SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout),
                                                    String.format("%s %s %s", v.getMake(), v.getModel(), ctx.getString(R.string.in_use)), Snackbar.LENGTH_SHORT);

                                        }


                                    } else {
                                        SnackbarHelper.createSnackbarError(VehiclesYoursListFragment.this.getActivity(), VehiclesYoursListFragment.this.getString(R.string.please_try_again));
                                    }

                                }

                                // Unlike refreshData, the spinner is stopped here whether or not
                                // the fragment is still attached.
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                        }).execute(null, null);

                    }
                }
            });

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, VehicleDetailsActivity.class);

                    // Checked after the intent is built but before any row is read; a tap that has
                    // no adapter position, as right after a data-set change, opens nothing.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    final VehicleRow currentVehicleRow = vehicleRows.get(holder.getAdapterPosition());

                    // The details screen gets the vehicle, its inUse flag as of this tap, and
                    // isFleetVehicle, which is always false from this list.
                    intent.putExtra("vehicle", currentVehicleRow.getVehicle());
                    intent.putExtra("inUse", currentVehicleRow.inUse);
                    intent.putExtra("isFleetVehicle", false);

                    TransitionsHelper.performSegue(getActivity(), 500, intent);

                }
            });
        }


        @Override
        public int getItemCount() {
            // Null rows count as an empty list, so the RecyclerView can lay out before the first
            // load finishes.
            return vehicleRows != null ? vehicleRows.size() : 0;
        }

        public void setVehicleRows(List<VehicleRow> vehicleRows) {
            // Keeps the caller's list reference, so the click tasks' inUse changes act on the same
            // rows this adapter draws; the caller must call notifyDataSetChanged afterwards.
            this.vehicleRows = vehicleRows;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement VehicleFragmentPutInUseListener or this cast throws
        // ClassCastException; the radial-click task calls it without a null check.
        vehicleFragmentPutInUseListener = (VehicleFragmentPutInUseListener) activity;
    }
}
