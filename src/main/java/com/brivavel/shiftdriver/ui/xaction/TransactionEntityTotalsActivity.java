/*
 * Lists a running total for each fleet stored on the device and opens that fleet's transactions
 * when a row is tapped. Each resume or pull-to-refresh runs a task that reads the stored fleet
 * entities, indexes them by fleet id and asks the API for totals for those fleets, all on a worker
 * thread. On success the UI thread swaps in the new id-to-entity map together with the totals. The
 * adapter therefore pairs each list of totals with the map built in the same load. Each row
 * matches its total to an entity by id and shows the fleet's name and logo with the amount,
 * formatted with a currency symbol and colored by sign.
 */
package com.brivavel.shiftdriver.ui.xaction;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.model.aa.FleetEntity;
import com.brivavel.shiftdriver.model.aa.FleetEntityDao;
import com.brivavel.shiftdriver.model.xaction.json.EntityTotal;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionEntityTotalsActivity extends AppCompatActivity {

    private final static String TAG = TransactionEntityTotalsActivity.class.getSimpleName();

    private RecyclerView rv;
    /**
     * Built with the activity, so the recycler view and every refresh task share one instance.
     */
    private RVAdapter adapter = new RVAdapter();
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Set from the worker thread on each load and passed to the totals request. Rows use the map
     * instead of this list.
     */
    private List<FleetEntity> fleetEntities;
    /**
     * Maps fleetId to its entity. Each successful refresh replaces it on the UI thread, together
     * with the totals, and rows look up their entity by EntityTotal id.
     */
    private Map<Long, FleetEntity> fleetEntitiesMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions_entity_totals);


        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);

        // Setup the Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The up arrow set here is handled in onOptionsItemSelected by finishing the activity.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        // Get the SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // Pull-to-refresh runs the same load as onResume.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }
        });


        rv = (RecyclerView) findViewById(R.id.rv);
        setupRecyclerView(rv);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers the first display, since onResume follows onCreate. Coming back from a
        // fleet's transactions reloads the totals.
        refreshData();
    }

    private void refreshData() {

        // A new task runs on each call. Overlapping refreshes each build their own map, and the
        // last to finish sets the shown data.
        new AsyncTask<Void, Void, List<EntityTotal>>() {

            /** Filled on the worker thread; the rows read it only once onPostExecute hands it over. */
            private final Map<Long, FleetEntity> entitiesMap = new HashMap<>();

            @Override
            protected void onPreExecute() {
                // Posted so the indicator is set after the layout is attached, which matters on
                // the first load from onResume.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected List<EntityTotal> doInBackground(Void... params) {
                List<EntityTotal> entityTotals;

                try {

                    // Runs on a background thread. A new map each time, so entities no longer in
                    // the store stop matching any total.
                    fleetEntities = FleetEntityDao.fleets();

                    for (FleetEntity fleetEntity : fleetEntities) {
                        // With duplicate fleet ids, the entity read last stays in the map.
                        entitiesMap.put(fleetEntity.fleetId, fleetEntity);
                    }
                    entityTotals = DriverAPI.transactionsEntityTotals(TransactionEntityTotalsActivity.this, fleetEntities);
                } catch (Throwable t) {
                    // Any exception, from the local store or the request, is logged and turns into
                    // a null result.
                    Log.e(TAG, "Error transactionsEntityTotals", t);
                    entityTotals = null;
                }

                return entityTotals;
            }

            @Override
            protected void onPostExecute(List<EntityTotal> entityTotals) {

                if (entityTotals != null) {
                    // On failure the old map and totals stay, so the list keeps showing the
                    // previous load.
                    fleetEntitiesMap = entitiesMap;
                    adapter.setEntityTotals(entityTotals);
                    adapter.notifyDataSetChanged();
                } else {
                    SnackbarHelper.createSnackbarError(TransactionEntityTotalsActivity.this,
                            TransactionEntityTotalsActivity.this.getString(R.string.please_try_again));
                }
                // The indicator is stopped on both the success and failure paths.
                mSwipeRefreshLayout.setRefreshing(false);




            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items. The up arrow is still delivered to onOptionsItemSelected.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;
        if (item.getItemId() == android.R.id.home) {
            // The up arrow closes this screen instead of navigating to a declared parent.
            finish();
            res = true;
        } else {
            res = super.onOptionsItemSelected(item);
        }


        return res;
    }

    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {

        /**
         * Null until the first successful load, and getItemCount then reports zero.
         */
        private List<EntityTotal> entityTotals;

        class ViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final ImageView imgFleetLogo;
            public final TextView txtTitle;
            public final TextView txtDetail;

            public ViewHolder(View view) {
                super(view);
                this.view = view;
                imgFleetLogo = (ImageView) view.findViewById(R.id.img_fleet_logo);
                txtTitle = (TextView) view.findViewById(R.id.txt_title);
                txtDetail = (TextView) view.findViewById(R.id.txt_detail);
            }
        }

        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.transaction_entity_total_rv_item, parent, false);
            RVAdapter.ViewHolder viewHolder = new RVAdapter.ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RVAdapter.ViewHolder holder, int position) {
            EntityTotal entityTotal = entityTotals.get(position);

            // Looked up in the activity's map, which was swapped in together with this list, so
            // ids refer to the same load.
            FleetEntity fleetEntity = fleetEntitiesMap.get(entityTotal.getId());

            // Holders are recycled, so the row is reset first: a total with no matching entity
            // shows no logo, text or click handler of the row bound before.
            Picasso.with(holder.view.getContext()).cancelRequest(holder.imgFleetLogo);
            holder.imgFleetLogo.setImageResource(R.drawable.ph_fleet_small);
            holder.txtTitle.setText(null);
            holder.txtDetail.setText(null);
            holder.view.setOnClickListener(null);
            if (fleetEntity != null) {
                // The small logo is preferred, with the full logo as fallback. If both are empty
                // the placeholder stays.
                if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                    Picasso
                            .with(holder.view.getContext())
                            .load(fleetEntity.fleetLogoUrlSmall)
                            .fit()
                            .transform(new CircleTransformation())
                            .into(holder.imgFleetLogo);

                } else if (!TextUtils.isEmpty(fleetEntity.fleetLogoUrl)) {
                    Picasso
                            .with(holder.view.getContext())
                            .load(fleetEntity.fleetLogoUrl)
                            .fit()
                            .transform(new CircleTransformation())
                            .into(holder.imgFleetLogo);
                }

                holder.txtTitle.setText(fleetEntity.fleetName);

                // Formatted to two places in the default locale. Where the decimal separator is a
                // point, 12.5 shows as 12.50 and -3 as -3.00.
                String pricestr = String.format("%.2f", entityTotal.getTotal());

                // An empty currency code leaves the bare number. A non-empty code must be a valid
                // ISO 4217 code, since Currency.getInstance throws IllegalArgumentException
                // otherwise.
                if (entityTotal.getCurrency().length() > 0) {
                    Currency currency = Currency.getInstance(entityTotal.getCurrency());

                    String curencySymbol = currency.getSymbol();

                    // The symbol is prefixed without a space. A total of 12.5 in USD shows as
                    // $12.50 where the default locale's USD symbol is $.
                    pricestr = String.format("%s%s", curencySymbol, pricestr);

                }

                holder.txtDetail.setText(pricestr);

                // Zero counts as non-negative and is shown in green.
                if (entityTotal.getTotal() >= 0.00) {
                    holder.txtDetail.setTextColor(getResources().getColor(R.color.transactions_green));
                } else {
                    holder.txtDetail.setTextColor(getResources().getColor(R.color.transactions_red));
                }

                holder.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();

                        Intent intent = new Intent(context, TransactionsActivity.class);

                        // Read by the current position at tap time, not the position the row was
                        // bound at.
                        EntityTotal entityTotalSelected = entityTotals.get(holder.getAdapterPosition());
                        FleetEntity fleetEntitySelected = fleetEntitiesMap.get(entityTotalSelected.getId());

                        intent.putExtra("fleetEntity", fleetEntitySelected);
                        intent.putExtra("entityTotal", entityTotalSelected);

                        TransitionsHelper.performSegue(TransactionEntityTotalsActivity.this, 500, intent);
                    }
                });
            }

        }

        @Override
        public int getItemCount() {
            return entityTotals != null ? entityTotals.size() : 0;
        }

        public void setEntityTotals(List<EntityTotal> entityTotals) {
            this.entityTotals = entityTotals;
        }
    }
}
