/*
 * Shows the driver's affiliated fleet vehicles in a pull-to-refresh list, marks the one in use,
 * and lets the driver put a vehicle into or out of use. refreshData fetches the in-use and
 * affiliated vehicle arrays on a background thread, flags each affiliated row whose id is among
 * the in-use ids, and hands the rows to the nested adapter. Tapping a row's radial icon calls
 * affiliateDriverToVehicle with the stored driver id, or 0 to release the vehicle. It then
 * rewrites the inUse flags of the adapter's shared row list and notifies the host activity, which
 * must implement VehicleFragmentPutInUseListener. Tapping the row itself opens a details screen.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * The hosting activity is cast to VehicleFragmentPutInUseListener in onAttach, so only such
 * activities can host this fragment.
 */
public class VehiclesFleetListFragment extends Fragment {

    public static final String VEHICLES_AFFILIATED = "VEHICLES_AFFILIATED";
    private final static String TAG = VehiclesFleetListFragment.class.getSimpleName();
    /**
     * Starts true so the first onResume loads data, and is cleared only after a successful load. A
     * failed load therefore runs again on the next resume. Pull-to-refresh ignores this flag.
     */
    boolean dirty = true;
    private RecyclerView rv;
    private VehicleFragmentPutInUseListener vehicleFragmentPutInUseListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created with the fragment rather than the view, so the same adapter and its rows are
     * reattached by setupRecyclerView whenever onCreateView runs again.
     */
    private RVAdapter adapter = new RVAdapter();

    public VehiclesFleetListFragment() {
        // Required empty public constructor
    }

    public static VehiclesFleetListFragment newInstance() {
        VehiclesFleetListFragment fragment = new VehiclesFleetListFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    /**
     * onResume follows onCreateView, so mSwipeRefreshLayout is already set when refreshData uses
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dirty) {
            refreshData();
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so it is not queued behind other AsyncTasks started with plain
     * execute, such as the in-use toggle below.
     */
    public void refreshData() {
            new AsyncTask<Void, Void, SimpleArrayMap<String, List<VehicleRow>>>() {

                @Override
                protected void onPreExecute() {
                    // Posting defers the call until the view's message queue runs it, so the
                    // spinner shows even if the layout has not finished yet.
                    mSwipeRefreshLayout.post(new Runnable() {
                        @Override public void run() {
                            mSwipeRefreshLayout.setRefreshing(true);
                        }
                    });
                }

                @Override
                protected SimpleArrayMap<String, List<VehicleRow>> doInBackground(Void... params) {
                    SimpleArrayMap<String, List<VehicleRow>> results;
                    try {
                        // Both calls block, which is why they run here in doInBackground and not
                        // on the main thread.
                        Vehicle[] vInUse = DriverAPI.vehiclesInUse(getActivity());
                        Vehicle[] vAffil = DriverAPI.vehiclesAffiliated(getActivity());

                        // A set of in-use ids makes each affiliated lookup a hash check. Example:
                        // in-use ids {7} and affiliated ids 3, 7, 9 give three rows, and only the
                        // row for 7 has inUse true. An in-use vehicle that is not affiliated
                        // produces no row.
                        Set<Long> set = new HashSet<>();
                        for (Vehicle v : vInUse) {
                            set.add(v.getVehicleId());
                        }
                        List<VehicleRow> vehicleRowsFleet = new ArrayList<>();
                        for (Vehicle v : vAffil) {
                            VehicleRow vr = new VehicleRow(v);
                            vehicleRowsFleet.add(vr);
                            if (set.contains(v.getVehicleId())) {
                                vr.inUse = true;
                            }
                        }

                        // The single list is stored under "VEHICLES_FLEET", the same key
                        // onPostExecute reads back.
                        results = new SimpleArrayMap<>();
                        results.put("VEHICLES_FLEET", vehicleRowsFleet);
                    } catch (Throwable t) {
                        Log.e(TAG, "Error driverVehicles", t);
                        results = null;
                    }
                    return results;
                }

                @Override
                protected void onPostExecute(SimpleArrayMap<String, List<VehicleRow>> results) {
                    // The task can finish after the fragment is detached. In that case the rows
                    // and the snackbar are skipped, and only the spinner is stopped.
                    if (getActivity() != null && isAdded()) {
                        if (results != null) {
                            final List<VehicleRow> vehicleRowsFleet = results.get("VEHICLES_FLEET");
                            dirty = false;
                            adapter.setVehicleRows(vehicleRowsFleet);
                            adapter.notifyDataSetChanged();
                        } else {
                            SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                        }
                    }
                    // Reached on success, failure and detachment alike, so the spinner never stays
                    // on after a load.
                    mSwipeRefreshLayout.setRefreshing(false);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.rv, container, false);

        rv = (RecyclerView) view.findViewById(R.id.rv);
        setupRecyclerView(rv);

        // Set up progress before call
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // Each pull starts a new load whatever the dirty flag says.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshData();
                    }
                }
        );
        return view;
    }


    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Throws ClassCastException if the activity does not implement
     * VehicleFragmentPutInUseListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        vehicleFragmentPutInUseListener = (VehicleFragmentPutInUseListener) activity;
    }

    /**
     * Binds VehicleRow items to vehicle_rv_item views. The toggle task changes the inUse flags of
     * these same row objects in place and then redraws from them.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {
        /**
         * Stays null until the first successful load, and getItemCount reports 0 meanwhile.
         */
        private List<VehicleRow> vehicleRows;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vehicle_rv_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final VehicleRow vehicleRow = vehicleRows.get(position);
            final Vehicle vehicle = vehicleRow.vehicle;

            // Set up vehicle picture
            if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlMedium())) {
                // The medium photo is preferred, then the small one. With neither, the placeholder
                // drawable itself is loaded. Each case is fitted to the view and cropped to a
                // circle.
                Picasso.with(holder.view.getContext()).load(vehicle.getPhotoUrlMedium())
                        .fit()
                        .placeholder(R.drawable.ph_vehicle_small)
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(vehicle.getPhotoUrlSmall())
                        .fit()
                        .placeholder(R.drawable.ph_vehicle_small)
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else {
                Picasso.with(holder.view.getContext()).load(R.drawable.ph_vehicle_small)
                        .fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            }

            // Set up Title
            holder.txtTitle.setText(vehicle.getModel());

            // Set up Detail
            holder.txtDetail.setText(vehicle.getMake());

            // The icon is reset to inactive first because a recycled holder may still show the
            // active icon of the row it last displayed.
            holder.imgRadial.setImageResource(R.drawable.icn_radial_inactive);
            if (vehicleRow.inUse) {
                holder.imgRadial.setImageResource(R.drawable.icn_radial_active);
            }

            holder.imgRadial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Context ctx = v.getContext();

                    // While a ride is active, the dialog is the only effect, and no API call or
                    // flag change happens.
                    if (App.INSTANCE.onActiveRide()) {
                        new MaterialDialog.Builder(ctx)
                                .title(getString(R.string.currently_on_active_ride))
                                .content(getString(R.string.wait_complete_current_booking))
                                .positiveText(android.R.string.ok)
                                .show();
                    } else {
                        // The position is read at click time from the holder, not from the bound
                        // position, so it matches the row the holder shows now.
                        final VehicleRow vehicleRowSelected = vehicleRows.get(holder.getAdapterPosition());
                        final Vehicle vehicleSelected = vehicleRowSelected.getVehicle();


                        // Captured before the task starts, because doInBackground flips the row's
                        // flag. onPostExecute needs the value from before the change to choose its
                        // message.
                        final boolean inUse = vehicleRowSelected.inUse;
                        /** AsyncTask Item Click **/
                        new AsyncTask<Void, Void, Vehicle>() {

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
                                Vehicle vehicle;
                                try {
                                    // Releasing sends 0 as the driver id. Assigning sends the id
                                    // stored under "auth_record_driver_id", or 0 if that
                                    // preference is missing.
                                    if (inUse) {
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, 0L);
                                        vehicleRowSelected.inUse = false;
                                    } else {
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
                                        long currentDriverId = prefs.getLong("auth_record_driver_id", 0L);
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, currentDriverId);
                                        // After the net call was made successfully
                                        for (VehicleRow vr : vehicleRows) {
                                            // Clears every row's flag before marking the tapped
                                            // one, so after a successful assignment exactly one
                                            // row is in use. Example: A in use, tap B, then A
                                            // becomes false and B becomes true. Flags change only
                                            // after the API call returns without throwing.
                                            if (vr.inUse) {
                                                vr.inUse = false;
                                            }
                                        }
                                        vehicleRowSelected.inUse = true;
                                    }

                                    // Notify the host that the vehicle in use has changed
                                    vehicleFragmentPutInUseListener.vehiclePutInUse();
                                } catch (Throwable t) {
                                    // On failure the row flags stay as they were, the host is not
                                    // notified, and the null result leads to the retry snackbar.
                                    Log.e(TAG, "Error affiliateDriverToVehicle", t);
                                    vehicle = null;
                                }
                                return vehicle;
                            }

                            @Override
                            protected void onPostExecute(Vehicle vehicle) {
                                // Guards against the fragment being detached while the request was
                                // running, since getActivity and getString need an attached
                                // fragment.
                                if (getActivity() != null && isAdded()) {
                                    if (vehicle != null) {
                                        // Redraws every row from the updated flags, so the icon on
                                        // the previously active row also turns inactive.
                                        adapter.notifyDataSetChanged();
                                        // The message uses the make and model of the vehicle
                                        // returned by the server, followed by a localized status
                                        // string.
                                        if (inUse) {
                                            SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout),
                                                    String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), ctx.getString(R.string.no_longer_in_use)), Snackbar.LENGTH_SHORT);
                                        } else {
                                            // Sets the tapped holder's icon directly, in addition
                                            // to the full redraw above.
                                            holder.imgRadial.setImageResource(R.drawable.icn_radial_active);
                                            SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout),
                                                    String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), ctx.getString(R.string.in_use)), Snackbar.LENGTH_SHORT);
                                        }

                                    } else {
                                        SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                                    }
                                }

                                // Runs whether the request succeeded, failed or the fragment was
                                // detached.
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }.execute(null, null);
                    }
                }
            });

            // Opens VehicleDetailsActivity with the row's vehicle and its current inUse flag.
            // isFleetVehicle is fixed to true because every row here comes from the affiliated
            // fleet list.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final Context context = v.getContext();
                    final Intent i = new Intent(context, VehicleDetailsActivity.class);
                    final VehicleRow vrSelected = vehicleRows.get(holder.getAdapterPosition());
                    i.putExtra("vehicle", vrSelected.getVehicle());
                    i.putExtra("inUse", vrSelected.inUse);
                    i.putExtra("isFleetVehicle", true);
                    TransitionsHelper.performSegue(getActivity(), 500, i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return vehicleRows != null ? vehicleRows.size() : 0;
        }

        /**
         * Looks up the item's child views once per holder, so binding does not repeat findViewById
         * for each row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final ImageView imgVehicle;
            public final TextView txtTitle;
            public final TextView txtDetail;
            public final ImageView imgRadial;
            public String pickup;
            public String dropoff;
            public String total;
            public String time;

            public ViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                imgVehicle = (ImageView) itemView.findViewById(R.id.img_vehicle);
                txtTitle = (TextView) itemView.findViewById(R.id.txt_title);
                txtDetail = (TextView) itemView.findViewById(R.id.txt_detail);
                imgRadial = (ImageView) itemView.findViewById(R.id.img_radial);
            }
        }

        /**
         * Stores the list reference as given, with no copy. The caller must call
         * notifyDataSetChanged afterwards, as refreshData does.
         */
        public void setVehicleRows(final List<VehicleRow> vehicleRows) {
            this.vehicleRows = vehicleRows;
        }
    }
}
