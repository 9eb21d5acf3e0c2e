package com.brivavel.shiftdriver.ui;

import android.content.Context;
import android.content.Intent;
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
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorDetailEntityDao;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntity;
import com.brivavel.shiftdriver.model.aa.LoggingInterceptorEntityDao;
import com.brivavel.shiftdriver.ui.rv.FastScroller;
import com.brivavel.shiftdriver.ui.rv.ScrollingLinearLayoutManager;

import java.util.List;

/**
 * Lists logged HTTP entries. The "crumbs" extra picks which set of entries is shown and which
 * title the action bar gets.
 */
public class LoggingInterceptorRVActivity extends AppCompatActivity{
    private ActionBar actionBar;
    private RecyclerView rv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logging_interceptor);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        rv = (RecyclerView) findViewById(R.id.rv);
        // Vertical and not reversed, so the first list element sits at the top.
        rv.setLayoutManager(new ScrollingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false, 1000));

        FastScroller fastScroller = (FastScroller) findViewById(R.id.fastscroller);
        fastScroller.setRecyclerView(rv);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Entries are reloaded on every resume, so coming back from the detail screen shows
        // anything logged in the meantime. Without the "crumbs" extra, entities stays null, no
        // adapter is set and the title is left as is.
        Intent intent = getIntent();
        List<LoggingInterceptorEntity> entities = null;
        if (intent.hasExtra("crumbs")) {
            // An extra that is present but not a boolean reads as the default false and shows the
            // HTTP set.
            Boolean crumbs = intent.getBooleanExtra("crumbs", false);
            if (crumbs) {
                entities = LoggingInterceptorEntityDao.getAllTimestampDescCrumbs();
            } else {
                entities = LoggingInterceptorEntityDao.getAllTimestampDescNoCrumbs();
            }
            if (actionBar != null) {
                actionBar.setTitle(crumbs ? "Crumbs" : "HTTP");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        if (entities != null) {
            rv.setAdapter(new LoggingInterceptorEntityAdapter(entities));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_logging_interceptor, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        final int id = item.getItemId();
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            handled = true;
        } else if (id == R.id.action_top) {
            // Position 0 is the first row the DAO returned.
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
     * Wraps a fixed list that is never changed here. A refresh needs a new adapter, as onResume
     * creates.
     */
    static class LoggingInterceptorEntityAdapter extends RecyclerView.Adapter<LoggingInterceptorEntityAdapter.ViewHolder> {
        private final List<LoggingInterceptorEntity> entities;

        private LoggingInterceptorEntityAdapter(List<LoggingInterceptorEntity> entities) {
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
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final LoggingInterceptorEntity entity = entities.get(position);
            // timestamp must be non-null because toString is called on it directly.
            holder.txt1.setText(String.format("%s", entity.timestamp.toString()));
            holder.txt2.setText(String.format("%s %s %s", entity.method, entity.uri, entity.statusCode));
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();

                    Intent intent = new Intent(context, LoggingInterceptorDetailActivity.class);

                    // The position is read at click time rather than captured at bind time, so the
                    // tap opens the entry that holds that row now.
                    LoggingInterceptorEntity entitySelected = entities.get(holder.getAdapterPosition());

                    // The full log is fetched only when a row is clicked, so the list rows hold
                    // just the summary fields.
                    intent.putExtra("log", LoggingInterceptorDetailEntityDao.get(entitySelected.getId()).log);
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return entities.size();
        }
    }
}
