package com.brivavel.shiftdriver.ui;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.model.aa.PubNubRideEntity;
import com.brivavel.shiftdriver.model.aa.PubNubRideEntityDao;
import com.brivavel.shiftdriver.ui.rv.FastScroller;
import com.brivavel.shiftdriver.ui.rv.ScrollingLinearLayoutManager;

import java.util.List;

/**
 * Lists PubNubRideEntity rows as a read-only list with the same scrolling and top/bottom menu
 * actions as the logging screen.
 */
public class PubNubRideEntityActivity extends AppCompatActivity {
    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the logging interceptor layout, so the toolbar, rv and fastscroller ids must stay
        // the same in both screens.
        setContentView(R.layout.activity_logging_interceptor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("PubNubRideEntity");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        rv = (RecyclerView) findViewById(R.id.rv);
        rv.setLayoutManager(new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1000));

        FastScroller fastScroller = (FastScroller) findViewById(R.id.fastscroller);
        fastScroller.setRecyclerView(rv);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on every resume. A null result leaves the list without an adapter.
        List<PubNubRideEntity> entities = PubNubRideEntityDao.getAllDescRideStatusDispatchedErrorCallback();

        if (entities != null) {
            rv.setAdapter(new PubNubRideEntityAdapter(entities));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pub_nub_ride_entity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        final int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes to the declared parent activity in the same task.
            NavUtils.navigateUpFromSameTask(this);
            handled = true;
        } else if (id == R.id.action_top) {
            rv.smoothScrollToPosition(0);
            handled = true;
        } else if (id == R.id.action_bottom) {
            // the last row; no adapter is set while nothing was loaded
            if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) {
                rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Unlike the logging adapter, rows here set no click listener and open no detail screen.
     */
    static class PubNubRideEntityAdapter extends RecyclerView.Adapter<PubNubRideEntityAdapter.ViewHolder> {
        private final List<PubNubRideEntity> entities;

        private PubNubRideEntityAdapter(List<PubNubRideEntity> entities) {
            this.entities = entities;
        }

        public static final class ViewHolder extends RecyclerView.ViewHolder {
            private final View mView;

            private final TextView txt1;
            private final TextView txt2;

            private ViewHolder(View view) {
                super(view);
                mView = view;
                txt1 = (TextView) view.findViewById(android.R.id.text1);
                txt2 = (TextView) view.findViewById(android.R.id.text2);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            PubNubRideEntity entity = entities.get(position);
            holder.txt1.setText(String.format("%s", entity.timestamp.toString()));
            // String.format prints "null" for any null field instead of throwing. Only timestamp
            // must be non-null.
            holder.txt2.setText(String.format("%s %s %s", entity.rideStatus, entity.rideStatusOngoing, entity.rideKind));
        }

        @Override
        public int getItemCount() {
            return entities.size();
        }
    }
}
