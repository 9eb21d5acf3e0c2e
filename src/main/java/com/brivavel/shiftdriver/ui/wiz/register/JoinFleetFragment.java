/*
 * Shows the fleets a driver can still join and lets the driver ask to join one. Each resume or
 * pull-to-refresh fetches the available fleets over HTTP, wraps each in a row and hands the list
 * to the inner adapter on the UI thread. Tapping a row's accept icon creates an affiliation on a
 * worker thread. On success the host activity is told, and the fleet's row is dropped from the
 * list. The host must implement the listener interface, since onAttach casts its context to it.
 * Tapping elsewhere on a row opens that fleet's details, and both the refresh path and the accept
 * path change the adapter's list only on the UI thread.
 */
package com.brivavel.shiftdriver.ui.wiz.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.brivavel.io.okhttp.OkHttpClientHelper;
import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.api.DriverAPIRequestBuilder;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.FleetFactory;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.fleet.FleetDetailsActivity;
import com.brivavel.shiftdriver.ui.fleet.FleetRow;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link JoinFleetFragment.AffiliationRequestedListener} interface
 * to handle interaction events.
 * Use the {@link JoinFleetFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JoinFleetFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final static String TAG = JoinFleetFragment.class.getSimpleName();


    /**
     * Set in onAttach from the host context. The accept handler calls it after a successful
     * affiliation.
     */
    private AffiliationRequestedListener affiliationRequestedListener;
    /**
     * Copied from the arguments in onCreate. Stays null when the fragment was made without
     * arguments.
     */
    private String mParam1;
    private String mParam2;
    private RecyclerView rv;
    /**
     * Created with the fragment, before any view exists. Refresh results can be set on it, and the
     * recycler view built in onCreateView picks up this same instance.
     */
    private RVAdapter adapter = new RVAdapter();
    /**
     * Assigned in onCreateView and used by refreshData, so refreshData must not run before the
     * view exists. onResume comes after onCreateView in the fragment lifecycle.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment JoinFleetFragment.
     */
    public static JoinFleetFragment newInstance(String param1, String param2) {
        // Both values go into the arguments bundle rather than fields, so they survive the
        // framework recreating the fragment through the empty constructor.
        JoinFleetFragment fragment = new JoinFleetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so returning from the fleet details screen shows a current list.
        refreshData();
    }

    public void refreshData() {

        // Posted to the view's queue so the indicator is set once the view is attached and laid
        // out.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });


        // The request runs asynchronously. Every view change in the callbacks goes through
        // runOnUiThread, so it works whichever thread the helper calls back on.
        OkHttpClientHelper.getInstance()
            .enqueue(DriverAPIRequestBuilder.availFleets(getActivity()), new OkHttpClientHelper.HttpCallback() {
                @Override
                public void onFailure(Response response, Throwable throwable) {
                    Log.e(TAG, "Error", throwable);
                    // The fragment may have been detached while the request ran. Without an
                    // activity there is nothing to update, and getString would throw
                    // IllegalStateException.
                    if (getActivity() == null || !isAdded()) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                        }
                    });
                }

                @Override
                public void onSuccess(Response response) {
                    try {
                        // Reading the body can throw IOException. That is routed to onFailure with
                        // a null response, so the user sees the same retry message as for a
                        // network error.
                        String jsonstr = response.body().string();
                        Fleet[] availFleets = FleetFactory.create(jsonstr);

                        // Rows are built off the UI thread and only handed to the adapter inside
                        // the UI runnable. A zero-length fleet array gives an empty list, which
                        // clears the shown rows.
                        final List<FleetRow> fleetRows = new ArrayList<FleetRow>(availFleets.length);
                        for (int i = 0; i < availFleets.length; i++) {
                            fleetRows.add(new FleetRow(availFleets[i]));
                        }

                        // When detached, the result is dropped and the indicator is left as it is.
                        if (getActivity() != null && isAdded()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    // Replaces the list object rather than copying into it. Later
                                    // removals by the accept handler act on this same list.
                                    adapter.setFleetRows(fleetRows);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }


                    } catch (IOException e) {
                        onFailure(null, e);
                    }
                }
            });



    }

    /**
     * Used by the framework to recreate the fragment; values arrive through setArguments instead.
     */
    public JoinFleetFragment() {
        // Required empty public constructor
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
        View view = inflater.inflate(R.layout.fragment_join_fleet_percent_rel, container, false);
        rv = (RecyclerView) view.findViewById(R.id.rv);
        setupRecyclerView(rv);

        // Get the SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
            android.R.color.holo_red_light, android.R.color.holo_green_light,
            android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // Pull-to-refresh reuses the same load as onResume.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        // set up the RecyclerView
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host does not implement the listener, so that
        // requirement shows up as soon as the fragment is attached.
        affiliationRequestedListener = (AffiliationRequestedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

        /**
         * Null until the first successful refresh, and getItemCount treats null as empty. The list
         * is replaced on each refresh and shrunk in place when a fleet is accepted.
         */
        List<FleetRow> fleetRows;

        class ViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final ImageView imgFleetLogo;
            public final TextView txtTitle;
            public final TextView txtDetail;
            public final ImageView imgAccept;
            public String pickup;
            public String dropoff;
            public String time;
            public String total;

            public ViewHolder(View view) {
                super(view);
                this.view = view;
                imgFleetLogo = (ImageView) view.findViewById(R.id.img_fleet_logo);
                txtTitle = (TextView) view.findViewById(R.id.txt_title);
                txtDetail = (TextView) view.findViewById(R.id.txt_detail);
                imgAccept = (ImageView) view.findViewById(R.id.img_accept);
                // The accept icon is made visible for every row, whatever the item layout's
                // default.
                imgAccept.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fleet_rv_item, parent, false);
            RVAdapter.ViewHolder viewHolder = new RVAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The accept handler uses the row and fleet captured here. It therefore acts on the
            // fleet bound at this time, not on whatever the position holds later.
            final FleetRow fleetRow = fleetRows.get(position);

            final Fleet fleet = fleetRow.getFleet();

            // A fleet with a small logo URL gets that image, with the placeholder shown while it
            // loads. Otherwise the placeholder itself is loaded through Picasso, so it gets the
            // same fit and circle transform.
            if (!TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso
                    .with(holder.view.getContext())
                    .load(fleet.getLogoUrlSmall())
                    .fit()
                    .placeholder(R.drawable.ph_fleet_big)
                    .transform(new CircleTransformation())
                    .into(holder.imgFleetLogo);

            } else if (TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso
                    .with(holder.view.getContext())
                    .load(R.drawable.ph_fleet_big)
                    .fit()
                    .transform(new CircleTransformation())
                    .into(holder.imgFleetLogo);
            }

            holder.txtTitle.setText(fleet.getName());

            holder.txtDetail.setText(fleet.getAddress());

            // A new listener is set on each bind, replacing the one from the holder's previous
            // row.
            holder.imgAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed has no position any more.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The progress bar is stopped in onPostExecute on both success and failure.
                    App.INSTANCE.startProgressBar(v.getContext());

                    // Runs on the thread pool executor rather than the default serial one, so the
                    // request does not wait behind other queued tasks.
                    new AsyncTask<Void, Void, Affiliation>() {

                        @Override
                        protected Affiliation doInBackground(Void... params) {
                            Long fleetIdSeleected = fleet.getId();

                            Affiliation affiliation;
                            try {
                                // Any failure, including a runtime error, becomes a null result,
                                // which onPostExecute reports with a retry message.
                                affiliation = DriverAPI.createAffiliation(getActivity(), fleetIdSeleected);
                            } catch (Throwable t) {
                                Log.e(TAG, "Error createFleetAffiliation", t);
                                affiliation = null;
                            }

                            return affiliation;
                        }

                        @Override
                        protected void onPostExecute(final Affiliation affiliation) {
                            App.INSTANCE.stopProgressBar();

                            // On success the listener is notified first. The fleet is then removed
                            // from this list, so it is no longer offered for joining. Its row is
                            // looked up now, as other rows may have gone, or the list been
                            // reloaded, while the request ran.
                            if (affiliation != null) {
                                affiliationRequestedListener.affiliationRequested(affiliation);

                                final int index = fleetRows.indexOf(fleetRow);
                                if (index >= 0) {
                                    fleetRows.remove(index);
                                    adapter.notifyItemRemoved(index);
                                    // Notifies from the removed index onward, with a count equal
                                    // to the new list size. Removing index 1 of 4 rows passes (1,
                                    // 3).
                                    adapter.notifyItemRangeChanged(index, fleetRows.size());
                                }

                            } else if (isAdded()) {
                                SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                            }

                        }


                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);


                }
            });

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps while the row is being removed. Its position would then be
                    // NO_POSITION, and the list lookup below would fail.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Context context = v.getContext();

                    Intent intent = new Intent(context, FleetDetailsActivity.class);
                    // The fleet is read by current position, so rows shifted by earlier removals
                    // still open their own fleet. The "avail" status travels with it.
                    intent.putExtra("fleet", fleetRows.get(holder.getAdapterPosition()).getFleet());
                    intent.putExtra("requestStatus", "avail");

                    TransitionsHelper.performSegue(getActivity(), 500, intent);
                }
            });

        }

        @Override
        public int getItemCount() {
            return fleetRows != null ? fleetRows.size() : 0;
        }

        public void setFleetRows(List<FleetRow> fleetRows) {
            this.fleetRows = fleetRows;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface AffiliationRequestedListener {
        /**
         * Called on the UI thread with the affiliation the server created, before the fleet's row
         * is removed from the list.
         */
        void affiliationRequested(Affiliation affiliation);
    }
}
