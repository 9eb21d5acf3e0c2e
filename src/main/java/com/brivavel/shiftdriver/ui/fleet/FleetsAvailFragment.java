/*
 * Shows the available fleets as a swipe-to-refresh list loaded from DriverAPI on a background
 * task. It reloads when the dirty flag is set at onResume or when the user pulls down. A row's
 * accept button sends an affiliation request for that fleet; on success the host activity is told
 * through AffiliationRequestedListener and the row is removed. Tapping a row opens
 * FleetDetailsActivity for it. The adapter mutates the list it is given in place, so a reload
 * swaps in a whole new list and removals act on whichever list is current.
 */
package com.brivavel.shiftdriver.ui.fleet;

import android.app.Activity;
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

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.affiliation.json.Affiliation;
import com.brivavel.shiftdriver.model.fleet.json.Fleet;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link AffiliationRequestedListener}
 * interface.
 */
public class FleetsAvailFragment extends Fragment {
    private static final String TAG = FleetsAvailFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private RecyclerView rv;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private RVAdapter adapter;
    private AffiliationRequestedListener affiliationRequestedListener;


    /**
     * Starts true so the first onResume loads the list. It is cleared only after a successful load
     * and set again by the host activity, so a failed load is retried on the next resume.
     */
    boolean dirty = true;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public FleetsAvailFragment() {
        // The adapter exists from construction, before any view; until the first load it has no
        // list and reports zero rows.
        adapter = new RVAdapter();
    }

    @SuppressWarnings("unused")
    public static FleetsAvailFragment newInstance(String param1, String param2) {
        FleetsAvailFragment fragment = new FleetsAvailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (dirty) {
            refreshData();
        }
    }
    /**
     * Both onPreExecute and onPostExecute use mSwipeRefreshLayout, which onCreateView sets, so
     * this must not run before the view exists.
     */
    public void refreshData() {


        new AsyncTask<Void, Void, List<FleetRow>>() {
            @Override
            protected void onPreExecute() {
                // The spinner is switched on through the layout's message queue, so it runs after
                // any pending layout pass rather than at once.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected List<FleetRow> doInBackground(Void... voids) {
                List<FleetRow> fleetRows;
                try {
                    // An empty array gives an empty list, which still counts as success and clears
                    // the rows; only a thrown error gives null.
                    Fleet[] availFleets = DriverAPI.availFleets(getActivity());
                    fleetRows = new ArrayList<FleetRow>(availFleets.length);
                    for (int i = 0; i < availFleets.length; i++) {
                        fleetRows.add(new FleetRow(availFleets[i]));
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Error availFleets", t);
                    fleetRows = null;
                }
                return fleetRows;
            }

            @Override
            protected void onPostExecute(List<FleetRow> fleetRows) {
                // Results that arrive after the fragment was detached are dropped. On failure
                // dirty stays true and a retry message is shown.
                if (getActivity() != null && isAdded()) {

                    if (fleetRows != null) {
                        dirty = false;
                        adapter.setFleetRows(fleetRows);
                        adapter.notifyDataSetChanged();
                    } else {
                        SnackbarHelper.createSnackbarError(getActivity(), getString(R.string.please_try_again));
                    }
                }
                // The spinner is stopped in every case, attached or not, success or failure.
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rv, container, false);

        rv = (RecyclerView) view.findViewById(R.id.rv);
        setupRecyclerView(rv);


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // A pull-down always reloads, whatever the dirty flag says.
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
        recyclerView.setAdapter(adapter);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host does not implement
        // AffiliationRequestedListener, so a wrong host fails on attach rather than on the first
        // accept.
        affiliationRequestedListener = (AffiliationRequestedListener) activity;
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface AffiliationRequestedListener {
        void affiliationRequested(Affiliation affiliation);
    }


    /**
     * Not static, so the click handlers can reach the fragment's activity, listener and adapter.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

        List<FleetRow> fleetRows;


        RVAdapter() {
        }

        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fleet_rv_item, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // fleet and fleetRow are captured at bind time; the accept task uses them after its
            // request, when the row's position may have changed.
            final FleetRow fleetRow = fleetRows.get(position);


            final Fleet fleet = fleetRow.fleet;
            // A non-empty small logo URL is loaded with the placeholder shown meanwhile; otherwise
            // the placeholder drawable itself is loaded. Both are fitted to the view and cut to a
            // circle.
            if (!TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(fleet.getLogoUrlSmall()).fit().placeholder(R.drawable.ph_fleet_big).transform(new CircleTransformation()).into(holder.imgFleetLogo);
            } else if (TextUtils.isEmpty(fleet.getLogoUrlSmall())) {
                Picasso.with(holder.view.getContext()).load(R.drawable.ph_fleet_big).fit().transform(new CircleTransformation()).into(holder.imgFleetLogo);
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
                    // The progress bar started here is stopped in onPostExecute, whatever the
                    // outcome.
                    App.INSTANCE.startProgressBar(v.getContext());
                    new AsyncTask<Void, Void, Affiliation>() {

                        @Override
                        protected Affiliation doInBackground(Void... voids) {
                            Long fleetIdSeleected = fleet.getId();
                            Affiliation affiliation = null;
                            try {
                                // The request uses the fleet id captured at bind time; any error
                                // becomes null, which onPostExecute treats as a failure.
                                affiliation = DriverAPI.createAffiliation(getActivity(), fleetIdSeleected);
                            } catch (Throwable t) {
                                Log.e(TAG, "Error createFleetAffiliation", t);
                                affiliation = null;
                            }
                            return affiliation;
                        }

                        protected void onPostExecute(Affiliation affiliation) {
                            App.INSTANCE.stopProgressBar();

                            if (affiliation != null) {
                                // The host is told before the row is removed, so the joined and
                                // pending tabs are flagged even if the row is no longer in the
                                // list.
                                affiliationRequestedListener.affiliationRequested(affiliation);
                                // The row is looked up now: other rows may have gone, or the list
                                // been reloaded, while the request ran.
                                final int index = fleetRows.indexOf(fleetRow);
                                if (index >= 0) {
                                    fleetRows.remove(index);
                                    adapter.notifyItemRemoved(index);
                                    // Rows from the removed index on are rebound so their
                                    // positions match. With five rows and the one at index 1
                                    // accepted, four remain and the change is reported from index
                                    // 1 with a count of 4.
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
                    if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    Context context = v.getContext();
                    Intent intent = new Intent(context, FleetDetailsActivity.class);
                    // The fleet is read at the row's current position, not the one captured at
                    // bind. The extra "requestStatus" is set to "avail" for the details screen.
                    intent.putExtra("fleet", fleetRows.get(holder.getAdapterPosition()).getFleet());
                    intent.putExtra("requestStatus", "avail");
                    TransitionsHelper.performSegue(getActivity(), 500, intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero until setFleetRows is first called.
            return fleetRows != null ? fleetRows.size() : 0;
        }

        /**
         * Keeps the given list itself and triggers no redraw. refreshData notifies the adapter
         * after calling this, and accept later removes rows from this same list.
         */
        public void setFleetRows(List<FleetRow> fleetRows) {
            this.fleetRows = fleetRows;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public final View view;
            public final ImageView imgFleetLogo;
            public final TextView txtTitle;
            public final TextView txtDetail;
            public final ImageView imgAccept;
            public String pickup;
            public String dropoff;
            public String total;
            public String time;

            public ViewHolder(View view) {
                super(view);
                this.view = view;
                imgFleetLogo = (ImageView) view.findViewById(R.id.img_fleet_logo);
                txtTitle = (TextView) view.findViewById(R.id.txt_title);
                txtDetail = (TextView) view.findViewById(R.id.txt_detail);
                imgAccept = (ImageView) view.findViewById(R.id.img_accept);
                // The accept button is shown on every row of this list.
                imgAccept.setVisibility(View.VISIBLE);
            }


        }
    }
}
