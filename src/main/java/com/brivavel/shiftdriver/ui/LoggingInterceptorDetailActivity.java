package com.brivavel.shiftdriver.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.brivavel.shiftdriver.R;

/**
 * Shows the full text of one logged HTTP entry, handed over in the "log" extra by
 * LoggingInterceptorRVActivity.
 */
public class LoggingInterceptorDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logging_interceptor_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("Log");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView txtLog = (TextView) findViewById(R.id.txt_log);
        txtLog.setText(getIntent().getStringExtra("log"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the list as it was left; the list screen needs its "crumbs"
            // extra, which a freshly started parent would not get.
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
