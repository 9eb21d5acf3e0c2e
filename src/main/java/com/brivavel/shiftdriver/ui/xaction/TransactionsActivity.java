/*
 * Shows one fleet's transactions as a list, with the incoming and outgoing amounts summed in a
 * header. onCreate reads the fleet and a total from intent extras and fills the header from the
 * fleet. onResume and a swipe gesture both call refreshData. It loads fleets and transactions in
 * the background, then hands the list to the adapter and writes both sums on the main thread.
 * refreshData reads fleetEntity.fleetId, so without a "fleetEntity" extra the load throws, is
 * caught, and an error snackbar appears instead.
 */
package com.brivavel.shiftdriver.ui.xaction;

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
import com.brivavel.shiftdriver.model.xaction.json.Transaction;
import com.brivavel.shiftdriver.ui.util.SnackbarHelper;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;
import com.brivavel.shiftdriver.ui.util.picasso.CircleTransformation;
import com.squareup.picasso.Picasso;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionsActivity extends AppCompatActivity {
    private static final String TAG = TransactionsActivity.class.getSimpleName();

    private ImageView imgFleetLogo;
    private TextView txtFleetName;
    private TextView txtTotalPlus;
    private TextView txtTotalMinus;
    private RecyclerView rv;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created with the activity so setupRecyclerView can attach it before any data exists; its
     * list stays null until the first successful load, and getItemCount reports 0 meanwhile.
     */
    private RVAdapter adapter = new RVAdapter();

    private List<FleetEntity> fleetEntities;
    /**
     * Keyed by fleetId and rebuilt from the DAO list on every refresh.
     */
    private Map<Long, FleetEntity> fleetEntitiesMap = new HashMap<>();

    /**
     * Set only from the "fleetEntity" extra; every refresh fetches transactions for its fleetId.
     */
    private FleetEntity fleetEntity;
    private EntityTotal entityTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        TransitionsHelper.initActivityTransitionsSlide(this, Gravity.RIGHT, 150);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // enable action bar controls
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_red_light, android.R.color.holo_green_light,
                android.R.color.holo_orange_light);
        mSwipeRefreshLayout.setEnabled(true);
        // A pull gesture runs the same load as onResume.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        rv = (RecyclerView) findViewById(R.id.rv);
        setupRecyclerView(rv);

        final Intent intent = getIntent();
        // Each extra is read only when present, so a missing one leaves its field null and bind
        // skips the header.
        if (intent != null) {
            if (intent.getSerializableExtra("fleetEntity") != null) {
                fleetEntity = (FleetEntity) intent.getSerializableExtra("fleetEntity");
            }
            if(intent.getSerializableExtra("entityTotal") != null) {
                entityTotal = (EntityTotal) intent.getSerializableExtra("entityTotal");
            }
        }

        imgFleetLogo = (ImageView) findViewById(R.id.img_fleet_logo);
        txtFleetName = (TextView) findViewById(R.id.txt_fleet_name);

        txtTotalPlus = (TextView) findViewById(R.id.txt_total_plus);
        txtTotalMinus = (TextView) findViewById(R.id.txt_total_minus);

        // Runs after the views are looked up, since it writes into them.
        bind();
    }

    private void bind() {
        if (fleetEntity != null) {
            // The small logo URL wins; the full one is the fallback, and with neither the image
            // view is left untouched.
            if(!TextUtils.isEmpty(fleetEntity.fleetLogoUrlSmall)) {
                Picasso.with(this).load(fleetEntity.fleetLogoUrlSmall).fit().transform(new CircleTransformation()).into(imgFleetLogo);
            } else if(!TextUtils.isEmpty(fleetEntity.fleetLogoUrl)) {
                Picasso.with(this).load(fleetEntity.fleetLogoUrl).fit().transform(new CircleTransformation()).into(imgFleetLogo);
            }
            txtFleetName.setText(fleetEntity.fleetName);
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Loading here rather than in onCreate means the list is fetched again every time the
        // activity returns to the foreground, including the first start.
        refreshData();
    }

    private void refreshData() {
        // Runs on the thread pool, so a swipe during a resume load can start a second task; each
        // one writes its own result when it finishes.
        new AsyncTask<Void, Void, List<Transaction>>() {
            @Override
            protected void onPreExecute() {
                // Posted to the layout's queue instead of set directly, so it runs after the work
                // already pending on the main thread.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(true);
                    }
                });
            }

            @Override
            protected List<Transaction> doInBackground(Void... params) {
                List<Transaction> transactions = null;
                // Any failure, from the DAO, the API or a null fleetEntity, is logged and turned
                // into a null result, which onPostExecute treats as an error.
                try {
                    fleetEntities = FleetEntityDao.fleets();

                    // Cleared first so fleets that are gone since the last refresh do not remain
                    // in the map.
                    if (fleetEntitiesMap != null) {
                        fleetEntitiesMap.clear();
                    }

                    for (FleetEntity fe : fleetEntities) {
                        fleetEntitiesMap.put(fe.fleetId, fe);
                    }

                    transactions = DriverAPI.transactions(TransactionsActivity.this, fleetEntity.fleetId);

                } catch (Throwable t) {
                    Log.e(TAG, "Error transactions", t);
                    transactions = null;
                }

                return transactions;
            }

            @Override
            protected void onPostExecute(List<Transaction> transactions) {
                if (transactions != null) {
                    adapter.setTransactions(transactions);

                    // Positives are summed as they are and negatives by magnitude. For example,
                    // totals 12.50, -3.00 and 4.00 give plus 16.50 and minus 3.00.
                    double sumPositives = 0;
                    double sumNegatives = 0;
                    if (!transactions.isEmpty()) {
                        for (Transaction transaction : transactions) {
                            // A total of exactly zero counts toward the positive sum.
                            if(transaction.getTotal() >= 0.00) {
                                sumPositives += transaction.getTotal();
                            } else {
                                sumNegatives -= transaction.getTotal();
                            }
                        }

                        // The currency of the first transaction gives the symbol for both sums.
                        // Currency.getInstance expects an ISO 4217 code.
                        Transaction t = transactions.get(0);
                        String symbol = Currency.getInstance(t.getCurrency()).getSymbol();

                        // With symbol "€" and 16.5, the result is "€16.50"; %.2f follows the
                        // default locale, so the decimal separator can be a comma.
                        String pricestr = String.format("%.2f",sumPositives);
                        pricestr = String.format("%s%s",symbol,pricestr);
                        txtTotalPlus.setText(pricestr);

                        pricestr = String.format("%.2f",sumNegatives);
                        pricestr = String.format("%s%s",symbol,pricestr);
                        txtTotalMinus.setText(pricestr);
                    } else {
                        // With no transaction there is no currency to take a symbol from, so a
                        // bare "0" is shown.
                        txtTotalPlus.setText("0");
                        txtTotalMinus.setText("0");
                    }
                    // Needed because setTransactions only swaps the reference and does not tell
                    // the RecyclerView.
                    adapter.notifyDataSetChanged();

                } else {
                    SnackbarHelper.createSnackbarError(TransactionsActivity.this, getString(R.string.please_try_again));
                }

                // Stops the spinner on both the success and the error path.
                mSwipeRefreshLayout.setRefreshing(false);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class, so binding can call the activity's getResources and getString.
     */
    class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {
        private List<Transaction> transactions;


        @Override
        public RVAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transactions_rv_item, parent, false);
            RVAdapter.ViewHolder holder = new RVAdapter.ViewHolder(view);
            return holder;
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            public final View view;
            public final TextView txtId;
            public final TextView txtTotal;
            public final TextView txtAddress;
            public final TextView txtPaymentMethod;


            public ViewHolder(View view) {
                super(view);
                this.view = view;
                txtId = (TextView) view.findViewById(R.id.txt_id);
                txtTotal = (TextView) view.findViewById(R.id.txt_total);
                txtAddress = (TextView) view.findViewById(R.id.txt_address);
                txtPaymentMethod = (TextView) view.findViewById(R.id.txt_payment_method);
            }
        }

        @Override
        public void onBindViewHolder(RVAdapter.ViewHolder holder, int position) {
            // Only reached while transactions is non-null, because getItemCount returns 0
            // otherwise.
            Transaction transaction = transactions.get(position);

            // An id of 42 shows as "#ID 42".
            holder.txtId.setText(String.format("#ID %s", transaction.getId()));
            if(transaction.getPickupLocation() != null && transaction.getPickupLocation().getLocation() != null) {
                holder.txtAddress.setText(transaction.getPickupLocation().getLocation());
            } else {
                // A recycled row would otherwise keep the address of the transaction bound before.
                holder.txtAddress.setText("");
            }
            // Formatted like the header sums. A total of -3 in USD gives "$-3.00", with the sign
            // after the symbol.
            String pricestr = String.format("%.2f", transaction.getTotal());
            String symbol = Currency.getInstance(transaction.getCurrency()).getSymbol();
            pricestr = String.format("%s%s", symbol, pricestr);
            holder.txtTotal.setText(pricestr);
            // Uses the same split as the header sums: zero and above is green, below zero is red.
            if(transaction.getTotal() >= 0.00) {
                holder.txtTotal.setTextColor(getResources().getColor(R.color.transactions_green));
            } else {
                holder.txtTotal.setTextColor(getResources().getColor(R.color.transactions_red));
            }
            // Every row shows the same payment method string, whatever the transaction holds.
            holder.txtPaymentMethod.setText(getString(R.string.transaction_cc));
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        @Override
        public int getItemCount() {
            return transactions  != null ? transactions.size() : 0;
        }

        /**
         * Keeps the caller's list itself; the caller must call notifyDataSetChanged afterwards.
         */
        public void setTransactions(List<Transaction> transactions) {
            this.transactions = transactions;
        }
    }
}
