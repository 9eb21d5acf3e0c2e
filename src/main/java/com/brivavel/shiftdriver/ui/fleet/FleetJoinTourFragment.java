/*
 * Lists the fleets a driver can join and lets them send a join request from each row. refreshData
 * runs on every resume and on every pull-to-refresh. It fetches the available fleets, wraps each
 * in a FleetRow and hands the list to the inner adapter on the UI thread. The adapter binds each
 * row's logo, name and address. Tapping a row's accept icon posts an affiliation request, reports
 * the result to the host activity through AffiliationRequestedListener and removes that row;
 * tapping the row itself opens the fleet's details. The adapter's fleetRows list is read by
 * binding and by the click callbacks, and is only replaced or shortened on the main thread.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.content.Context;
import android.content.Intent;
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
import com.brivavel.shiftdriver.api.DriverAPIRequestBuilder;
import com.brivavel.shiftdriver.model.affiliation.AffiliationFactory;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.FleetFactory;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FleetJoinTourFragment extends Fragment {

    private static final String TAG = FleetJoinTourFragment.class.getSimpleName();

    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;

    private String mParam2;
    /**
     * Created with the fragment rather than the view, so the same adapter and its rows survive
     * view re-creation and are reattached by setupRecyclerView.
     */
    private RVAdapter adapter = new RVAdapter();
    private RecyclerView rv;

    /**
     * Assigned in onCreateView, and refreshData dereferences it at once, so refreshData must not
     * run before the view exists.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;


    /**
     * A public no-argument constructor lets the framework re-create the fragment; parameters
     * travel in the arguments bundle built by newInstance instead.
     */
    public FleetJoinTourFragment() {
        // empty constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FleetJoinTourFragment.
     */
    public static FleetJoinTourFragment newInstance(String param1, String param2) {
        FleetJoinTourFragment fragment = new FleetJoinTourFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments set here are restored when the framework re-creates the fragment, and onCreate
        // reads them back.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is fetched again every time the fragment returns to the foreground, for example
        // after coming back from the fleet details screen.
        refreshData();
    }

    public void refreshData() {
        // unless setRefreshing(true) is explicitly called
        // the SwipeRefreshLayout will not display the animation of pulling to refresh.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        });

        // Every view change in this callback is wrapped in runOnUiThread, so it runs on the main
        // thread whichever thread delivers the result.
        OkHttpClientHelper.HttpCallback callback = new OkHttpClientHelper.HttpCallback() {
            @Override
            public void onFailure(Response response, Throwable throwable) {
                Log.e(TAG, "Error", throwable);
                // UI work is skipped if the fragment was detached while the request was in flight,
                // because getActivity() would then be null and getString throws when the fragment
                // is not added.
                if (getActivity() != null && isAdded()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Stops the spinner started at the top of refreshData; the rows from
                            // the previous load stay on screen.
                            mSwipeRefreshLayout.setRefreshing(false);
                            SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                        }
                    });
                }
            }

            @Override
            public void onSuccess(Response response) {
                try {
                    // Reading the body can throw IOException, which is routed to onFailure with a
                    // null response, so a read error shows the same retry message as a network
                    // error.
                    Fleet[] availFleets = FleetFactory.create(response.body().string());

                    // The list is sized to the fleet count; an empty array gives an empty list and
                    // a blank RecyclerView.
                    final List<FleetRow> fleetRows = new ArrayList<>(availFleets.length);
                    for (int i = 0; i < availFleets.length; i++) {
                        fleetRows.add(new FleetRow(availFleets[i]));
                    }

                    if (getActivity() != null && isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                // The whole list is replaced, hence notifyDataSetChanged instead
                                // of per-item notifications; an accept request still running
                                // against a row of the old list will then find nothing to remove.
                                adapter.setFleetRows(fleetRows);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                } catch (IOException e) {
                    onFailure(null, e);
                }
            }
        };

        Request request = DriverAPIRequestBuilder.availFleets(getActivity());
        OkHttpClientHelper.getInstance().enqueue(request, callback);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the plain constructor instead of
        // newInstance, and the two fields then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, because the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.fragment_join_fleet_percent_rel, container, false);

        rv = (RecyclerView) view.findViewById(R.id.rv);

        // The layout manager and adapter are attached here; rows only appear once refreshData
        // fills the adapter.
        setupRecyclerView(rv);

        // Adding an OnRefreshListener to the SwipeRefreshLayout.
        // The one method defined by the OnRefreshListener interface is called when the refresh is initiated.
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_red_light,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // Pull-to-refresh runs the same load as onResume, which also shows the spinner again.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        return view;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // The default LinearLayoutManager stacks the rows vertically, one under another.
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Set in onAttach from the host context and called after each successful affiliation request.
     */
    private AffiliationRequestedListener affiliationRequestedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement AffiliationRequestedListener; otherwise this cast
        // throws ClassCastException as soon as the fragment attaches.
        affiliationRequestedListener = (AffiliationRequestedListener) context;
    }

    /**
     * Implemented by the host activity to receive the affiliation the server returned for a join
     * request made from this list.
     */
    public interface AffiliationRequestedListener {
        void affiliationRequested(Affiliation affiliation);
    }


    public interface AffiliationJoinedListener {
        void affiliationJoined(Affiliation affiliation);
    }


    // The adapter
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {
        /**
         * Null until the first successful load, and getItemCount treats null as zero rows. Accept
         * callbacks remove entries from this same list, so it must only be changed on the main
         * thread.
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
                // The accept icon is made visible in every row, whatever the default set in the
                // row layout.
                imgAccept.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fleet_rv_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Listeners are set again on every bind. They look up their row through the holder's
            // current adapter position, not through this position parameter.
            FleetRow fleetRow = fleetRows.get(position);
            final Fleet fleet = fleetRow.getFleet();

            // With a logo URL, Picasso shows the placeholder while it downloads. Without one, the
            // placeholder itself is loaded, so a recycled row never keeps the previous fleet's
            // logo. In both cases the image is fitted to the view and cropped to a circle.
            if (!TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(fleet.getLogoUrlSmall())
                        .fit().placeholder(R.drawable.ph_fleet_big)
                        .transform(new CircleTransformation())
                        .into(holder.imgFleetLogo);
            } else if (TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(R.drawable.ph_fleet_big)
                        .fit()
                        .transform(new CircleTransformation())
                        .into(holder.imgFleetLogo);
            }
            holder.txtTitle.setText(fleet.getName());
            holder.txtDetail.setText(fleet.getAddress());

            holder.imgAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row being removed has no position any more.
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // The progress bar started here is stopped on the UI thread in both the
                    // success and the failure callback below.
                    App.INSTANCE.startProgressBar(v.getContext());
                    // The position is read when the click happens, not at bind time, because
                    // earlier removals shift rows. The row is looked up again to remove it, as
                    // other rows may have gone, or the list been reloaded, while the request ran.
                    final int holderAdapterPosition = holder.getAdapterPosition();
                    // Get fleet
                    final FleetRow fleetRowSelected = fleetRows.get(holderAdapterPosition);
                    // The id of this fleet is what the affiliation request sends.
                    Fleet fleetSelected = fleetRowSelected.getFleet();

                    /**
                     * Request affiliation
                     */
                    Request request = DriverAPIRequestBuilder.createAffiliation(getActivity(), fleetSelected.getId());
                    OkHttpClientHelper.HttpCallback callback = new OkHttpClientHelper.HttpCallback() {
                        @Override
                        public void onFailure(Response response, Throwable throwable) {
                            Log.e(TAG, "Error", throwable);

                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        App.INSTANCE.stopProgressBar();
                                        SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onSuccess(Response response) {
                            try {
                                // Reading the body can throw IOException, which the catch below
                                // hands to onFailure with a null response.
                                String jsonstr = response.body().string();

                                // A null result from createSingle counts as a failed request: the
                                // retry message is shown and the row stays in the list.
                                final Affiliation affiliationResponse = AffiliationFactory.createSingle(jsonstr);

                                if (getActivity() != null && isAdded()) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            App.INSTANCE.stopProgressBar();
                                            if (affiliationResponse != null) {

                                                // callback
                                                affiliationRequestedListener.affiliationRequested(affiliationResponse);

                                                // Remove row from fleets list
                                                final int index = fleetRows.indexOf(fleetRowSelected);
                                                // indexOf falls back to FleetRow's inherited
                                                // identity equals. If a refresh replaced the list
                                                // meanwhile, the old row is not found and nothing is
                                                // removed. For example, with rows [A, B, C], accept
                                                // is tapped on B and A is removed by an earlier
                                                // request; B is now found at 0 and removed there.
                                                if (index >= 0) {
                                                    fleetRows.remove(index);

                                                    // Notify the adapter that data has changed
                                                    adapter.notifyItemRemoved(index);
                                                    // Rows from the removed index onward are rebound,
                                                    // because their positions have shifted down by one.
                                                    adapter.notifyItemRangeChanged(index, fleetRows.size());
                                                }
                                            } else {
                                                SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                                            }
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                onFailure(null, e);
                            }
                        }
                    };

                    OkHttpClientHelper.getInstance().enqueue(request, callback);
                }
            });

            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Context context = v.getContext();
                    Intent intent = new Intent(context, FleetDetailsActivity.class);
                    // The row's Fleet goes into the intent as the fleet extra, and requestStatus
                    // is set to avail, for FleetDetailsActivity to read.
                    intent.putExtra("fleet", fleetRows.get(holder.getAdapterPosition()).getFleet());
                    intent.putExtra("requestStatus", "avail");

                    TransitionsHelper.performSegue(getActivity(), 500, intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return (fleetRows != null ? fleetRows.size() : 0);
        }

        /**
         * Only swaps the list reference. The caller must notify the adapter afterwards, as
         * refreshData does right after calling it.
         */
        public void setFleetRows(List<FleetRow> fleetRows) {
            this.fleetRows = fleetRows;
        }
    }


}
