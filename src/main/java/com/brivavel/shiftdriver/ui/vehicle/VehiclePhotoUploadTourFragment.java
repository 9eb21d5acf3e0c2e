/*
 * Lists the driver's affiliated vehicles and lets the driver choose which one is in use.
 * refreshData fetches the in-use and affiliated vehicles on a worker thread, joins them by vehicle
 * id into VehicleRow objects, and hands that list to the adapter. Tapping a row's radial icon
 * affiliates or releases that vehicle through DriverAPI in a second background task, updates the
 * inUse flags on those same shared rows, and redraws the list. Tapping the row itself opens
 * VehicleDetailsActivity. The swipe-refresh spinner is shown while either task runs.
 */
package com.brivavel.shiftdriver.ui.vehicle;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import android.widget.Button;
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
 * A {@link Fragment} subclass.
 * Use the {@link VehiclePhotoUploadTourFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VehiclePhotoUploadTourFragment extends Fragment {


    /**
     * Log tag used by both background tasks when they catch an error.
     */
    private static final String TAG = VehiclePhotoUploadTourFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;
    private RVAdapter adapter;
    private RecyclerView rv;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Starts true so the first onResume loads data. Only a successful load sets it to false, so
     * after a failed load the next resume tries again.
     */
    boolean dirty = true;
    private Vehicle vehicle;
    /**
     * When set, it is notified from the toggle task's doInBackground, so the callback runs on the
     * worker thread, and only if the affiliate call did not throw.
     */
    private VehicleFragmentPutInUseListener vehicleFragmentPutInUseListener;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * The adapter is built here, not in onCreateView, so it outlives view recreation and keeps the
     * rows from earlier loads.
     */
    public VehiclePhotoUploadTourFragment() {
        // Required empty public constructor
        adapter = new RVAdapter();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment VehiclePhotoUploadTourFragment.
     */
    public static VehiclePhotoUploadTourFragment newInstance(String param1, String param2) {
        // Arguments put in the bundle are kept when the framework recreates the fragment, and
        // onCreate reads them back from there.
        VehiclePhotoUploadTourFragment fragment = new VehiclePhotoUploadTourFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the no-arg constructor instead of
        // newInstance, and then both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view =  inflater.inflate(R.layout.fragment_vehicle_photo_upload_tour, container, false);
        rv = (RecyclerView) view.findViewById(R.id.rv);
        setupRecyclerView(rv);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        // A pull always reloads, even when dirty is already false.
        mSwipeRefreshLayout.setEnabled(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });


        Button btnCreateNewVehicle = (Button) view.findViewById(R.id.btn_create_new_vehicle);
        btnCreateNewVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // A LinearLayoutManager with no orientation argument gives a vertical list.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only until a load succeeds. Coming back to the screen after that shows the
        // cached rows, and only a swipe fetches again.
        if (dirty) {
            refreshData();
        }
    }

    public void refreshData() {
        // The result is a map with the single key "VEHICLES_FLEET", or null on any failure.
        AsyncTask<Void, Void, SimpleArrayMap<String, List<VehicleRow>>> task = new AsyncTask<Void, Void, SimpleArrayMap<String, List<VehicleRow>>>() {


            @Override
            protected void onPreExecute() {
                // Posting defers the call to the spinner view's UI message queue instead of
                // running it immediately here.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected SimpleArrayMap<String, List<VehicleRow>> doInBackground(Void... params) {
                SimpleArrayMap<String, List<VehicleRow>> results = null;
                try {

                    // These two network calls run one after the other on the worker thread, and an
                    // exception from either one goes to the catch below.
                    Vehicle[] vehiclesInUse = DriverAPI.vehiclesInUse(getActivity());
                    Vehicle[] affiliated = DriverAPI.vehiclesAffiliated(getActivity());

                    // A set of ids gives constant-time lookups in the loop below, and duplicate
                    // ids collapse into one entry.
                    Set<Long> vehicleIdsInUse = new HashSet<>();
                    for (Vehicle v : vehiclesInUse) {
                        vehicleIdsInUse.add(v.getVehicleId());
                    }

                    List<VehicleRow> vehicleRows = new ArrayList<>();
                    // Example: affiliated ids 5, 7 and 9 with id 7 in use give three rows, and
                    // only row 7 has inUse true. An in-use vehicle that is not affiliated gets no
                    // row.
                    for (Vehicle vehicle : affiliated) {
                        VehicleRow vehicleRow = new VehicleRow(vehicle);
                        vehicleRows.add(vehicleRow);
                        if (vehicleIdsInUse.contains(vehicle.getVehicleId())) {
                            vehicleRow.inUse = true;
                        }
                    }
                    results = new SimpleArrayMap<>();
                    results.put("VEHICLES_FLEET", vehicleRows);

                } catch (Throwable t) {
                    // Catching Throwable turns any failure, including a null array hitting the
                    // loops, into a null result.
                    Log.e(TAG, "Error driverVehicles", t);
                    results = null;
                }
                return results;
            }

            @Override
            protected void onPostExecute(SimpleArrayMap<String, List<VehicleRow>> results) {
                // The fragment may have been detached while the request ran. The result is then
                // dropped, but the spinner is still stopped below.
                if (getActivity() != null && isAdded()) {
                    if (results != null) {
                        List<VehicleRow> fleetVehicleRows = results.get("VEHICLES_FLEET");
                        dirty = false;
                        // The adapter keeps this list reference, so the toggle task later changes
                        // the same VehicleRow objects in place.
                        adapter.setVehicleRows(fleetVehicleRows);
                        adapter.notifyDataSetChanged();
                    } else {
                        // On failure the rows already shown stay as they are, and dirty stays
                        // true.
                        SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                    }
                }
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };
        // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks. The toggle task uses
        // execute(), which queues on the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }



    /**
     * The uri is forwarded only while mListener is non-null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference on detach stops it from outliving the host.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    /**
     * An inner class, so its click handlers can reach the fragment's adapter, mSwipeRefreshLayout,
     * getString and getActivity.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

        class ViewHolder extends RecyclerView.ViewHolder {

            public String pickup, dropoff, time, total;
            public final View view;
            public final ImageView imgVehicle;
            public final TextView txtTitle;
            public final TextView txtDetail;
            public final ImageView imgRadial;


            public ViewHolder(View view) {
                super(view);
                this.view = view;
                imgVehicle = (ImageView) view.findViewById(R.id.img_vehicle);
                txtTitle = (TextView) view.findViewById(R.id.txt_title);
                txtDetail = (TextView) view.findViewById(R.id.txt_detail);
                imgRadial = (ImageView) view.findViewById(R.id.img_radial);

            }
        }

        /**
         * Null until the first successful load, and getItemCount treats null as empty.
         */
        private List<VehicleRow> vehicleRows;

        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vehicle_rv_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The image source is the medium URL if it is non-empty, otherwise the small URL,
            // otherwise a placeholder drawable. Each one is fitted to the view and cropped to a
            // circle.
            VehicleRow vehicleRow = vehicleRows.get(position);
            final Vehicle vehicle = vehicleRow.vehicle;
            if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlMedium())) {
                Picasso.with(holder.view.getContext())
                        .load(vehicle.getPhotoUrlMedium())
                        .fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else if (!TextUtils.isEmpty(vehicleRow.vehicle.getPhotoUrlSmall())){
                Picasso.with(holder.view.getContext())
                        .load(vehicle.getPhotoUrlSmall())
                        .fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            } else {
                // The placeholder goes through Picasso too, which replaces a load still pending
                // on this recycled ImageView.
                Picasso.with(holder.view.getContext())
                        .load(R.drawable.ph_vehicle_small)
                        .fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgVehicle);
            }
            holder.txtTitle.setText(vehicle.getModel());

            holder.txtDetail.setText(vehicle.getMake());
            // Reset to inactive first because holders are recycled. Without this, a row bound
            // after an in-use row could keep the active icon.
            holder.imgRadial.setImageResource(R.drawable.icn_radial_inactive);
            if (vehicleRow.inUse) {
                holder.imgRadial.setImageResource(R.drawable.icn_radial_active);
            }
            holder.imgRadial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context ctx = v.getContext();
                    // While App reports an active ride, the tap only shows a dialog and the in-use
                    // vehicle stays unchanged.
                    if (App.INSTANCE.onActiveRide()) {
                        new MaterialDialog.Builder(ctx)
                                .title(getString(R.string.currently_on_active_ride))
                                .content(getString(R.string.wait_complete_current_booking))
                                .positiveText(android.R.string.ok)
                                .show();
                    } else {
                        // The position is read at click time, not captured at bind time, because
                        // rows may have moved since this holder was bound.
                        final VehicleRow vehicleRowSelected = vehicleRows.get(holder.getAdapterPosition());
                        final Vehicle vehicleSelected = vehicleRowSelected.getVehicle();
                        // Captured before the task starts, so it fixes both the branch taken in
                        // doInBackground and which message onPostExecute shows, even though the
                        // row's flag is flipped in between.
                        final boolean inUse = vehicleRowSelected.inUse;
                        AsyncTask<Void, Void, Vehicle> task = new AsyncTask<Void, Void, Vehicle>() {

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
                                Vehicle vehicle = null;
                                try {
                                    if (inUse) {
                                        // A driver id of 0 releases the vehicle
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, 0L);
                                        vehicleRowSelected.inUse = false;
                                    } else {
                                        // The driver id comes from default shared preferences,
                                        // with 0L if the key is absent.
                                        Long driverId = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("auth_record_driver_id", 0L);
                                        vehicle = DriverAPI.affiliateDriverToVehicle(ctx, vehicleSelected, driverId);
                                        // Clears every other row so at most one row is in use
                                        // locally. Example: rows A (in use), B and C, tap C, and
                                        // then A is false and C is true. These lines are skipped
                                        // if the API call throws.
                                        for (VehicleRow vr : vehicleRows) {
                                            if (vr.inUse) {
                                                vr.inUse = false;
                                            }
                                        }
                                        vehicleRowSelected.inUse = true;

                                    }
                                    if (vehicleFragmentPutInUseListener != null) {
                                        vehicleFragmentPutInUseListener.vehiclePutInUse();
                                    }
                                } catch (Throwable t) {
                                    Log.e(TAG, "Error affiliateDriverToVehicle", t);
                                    // A null return value tells onPostExecute to show the retry
                                    // error.
                                    vehicle = null;
                                }
                                return vehicle;
                            }

                            @Override
                            protected void onPostExecute(Vehicle vehicle) {
                                // The user may have left the screen while the request ran.
                                if (getActivity() == null || !isAdded()) {
                                    // Returning early here also leaves the spinner running on a
                                    // view that is no longer shown.
                                    return;
                                }
                                if (vehicle != null) {
                                    // Rebinding every row redraws the radial icons from the inUse
                                    // flags updated in doInBackground.
                                    adapter.notifyDataSetChanged();
                                    if (inUse) {
                                        // The message is built as "make model suffix" from the
                                        // vehicle returned by the server.
                                        SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout), String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), ctx.getString(R.string.no_longer_in_use)), Snackbar.LENGTH_SHORT);
                                    } else {
                                        // Sets this holder's icon directly in addition to the full
                                        // rebind above.
                                        holder.imgRadial.setImageResource(R.drawable.icn_radial_active);
                                        SnackbarHelper.createSnackbarMessage(getActivity().findViewById(R.id.coordLayout), String.format("%s %s %s", vehicle.getMake(), vehicle.getModel(), ctx.getString(R.string.in_use)), Snackbar.LENGTH_SHORT);
                                    }
                                } else {
                                    SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        };
                        // Queued on AsyncTask's serial default executor.
                        task.execute(null, null);
                    }
                }
            });

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    Intent intent = new Intent(context, VehicleDetailsActivity.class);
                    // The detail screen gets the vehicle, its current in-use flag, and
                    // isFleetVehicle, which this screen always sets to true.
                    final VehicleRow vehicleRowSelected = vehicleRows.get(holder.getAdapterPosition());
                    intent.putExtra("vehicle", vehicleRowSelected.getVehicle());
                    intent.putExtra("inUse", vehicleRowSelected.inUse);
                    intent.putExtra("isFleetVehicle", true);
                    TransitionsHelper.performSegue(getActivity(), 500, intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // No rows yet means an empty list, not a crash.
            return vehicleRows != null ? vehicleRows.size() : 0;
        }

        /**
         * Replaces the reference only. The caller must call notifyDataSetChanged afterwards, as
         * refreshData does.
         */
        public void setVehicleRows(List<VehicleRow> vehicleRows) {
            this.vehicleRows = vehicleRows;
        }

    }
}
