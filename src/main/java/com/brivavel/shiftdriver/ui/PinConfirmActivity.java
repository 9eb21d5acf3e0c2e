package com.brivavel.shiftdriver.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivavel.shiftdriver.App;
import com.brivavel.shiftdriver.R;
import com.brivavel.shiftdriver.api.DriverAPI;
import com.brivavel.shiftdriver.ui.util.TransitionsHelper;

public class PinConfirmActivity extends AppCompatActivity {
    private static final String TAG = PinConfirmActivity.class.getSimpleName();

    private TextView txtConfirmationMessage;
    private EditText editPin1, editPin2, editPin3, editPin4, editPin5, editPin6;
    private Button btnPinConfirm;

    private String email;

    /**
     * Blocks a second submission while a request is in flight. It is set in onClick and cleared in
     * onPostExecute, or straight away when the form is incomplete.
     */
    private volatile boolean clicked;

    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // && binds tighter than ||, so this fires on an Enter key event or on the Done action.
            // Returning false lets the default editor handling still run.
            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                Log.i(TAG, "Enter pressed");
                btnPinConfirm.performClick();
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_confirm);

        TransitionsHelper.initActivityTransitionsSlideRight(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.icn_back);
            actionBar.setTitle("");
        }

        txtConfirmationMessage = (TextView) findViewById(R.id.txt_confirmation_message);

        // If the "email" extra is missing this is null, and the message shows "null".
        email = getIntent().getStringExtra("email");
        String message = String.format(getString(R.string.confirm_email_pin), email);
        txtConfirmationMessage.setText(message);

        editPin1 = (EditText) findViewById(R.id.edit_pin1);
        editPin1.requestFocus();
        editPin1.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Focus moves forward as soon as this box has text. Deleting text never moves
                // focus back.
                if (s.length() > 0) {
                    editPin2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit, so the button is enabled only while all six boxes
                // have text.
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        editPin2 = (EditText) findViewById(R.id.edit_pin2);
        editPin2.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    editPin3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        editPin3 = (EditText) findViewById(R.id.edit_pin3);
        editPin3.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    editPin4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        editPin4 = (EditText) findViewById(R.id.edit_pin4);
        editPin4.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    editPin5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        editPin5 = (EditText) findViewById(R.id.edit_pin5);
        editPin5.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (s.length() > 0) {
                    editPin6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        editPin6 = (EditText) findViewById(R.id.edit_pin6);
        editPin6.setOnEditorActionListener(editorActionListener);
        editPin6.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // The last box has no next box to move focus to.
                if (s.length() > 0) {

                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                btnPinConfirm.setEnabled(formIsValid());
            }
        });

        btnPinConfirm = (Button) findViewById(R.id.btn_pin_confirm);

        btnPinConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context ctx = v.getContext();

                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the guard, so every tap dismisses it, even a tap
                // that is ignored.
                inputManager.hideSoftInputFromWindow(PinConfirmActivity.this.getCurrentFocus().
                        getWindowToken(), 0);

                if (clicked) {
                    return;
                }

                clicked = true;

                if (formIsValid()) {
                    // The PIN is the six box texts joined in order. For example
                    // "1","2","3","4","5","6" gives "123456".
                    final String pin = String.format("%s%s%s%s%s%s",
                            editPin1.getText().toString(),
                            editPin2.getText().toString(),
                            editPin3.getText().toString(),
                            editPin4.getText().toString(),
                            editPin5.getText().toString(),
                            editPin6.getText().toString());

                    AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {
                        @Override
                        protected void onPreExecute() {
                            App.INSTANCE.startProgressBar(ctx);
                        }

                        @Override
                        protected String doInBackground(Void... params) {
                            String result = null;

                            try {
                                DriverAPI.authConfirmPin(ctx, email, pin);
                                result = getString(R.string.success);
                            } catch (Throwable t) {
                                Log.e(TAG, "authConfirmPin failed", t);
                                // Only a failure whose message contains "exists" maps to the
                                // confirm_email text, which onPostExecute shows. Any other failure
                                // leaves the result null and shows please-try-again.
                                if (t.getMessage() != null && t.getMessage().trim().contains("exists")) {
                                    result = getString(R.string.confirm_email);
                                }
                            }

                            return result;
                        }

                        @Override
                        protected void onPostExecute(String msg) {
                            App.INSTANCE.stopProgressBar();

                            // Success is detected by comparing against the localized success
                            // string, so the two getString calls must use the same resource.
                            if (!TextUtils.isEmpty(msg) && msg.equals(getString(R.string.success))) {
                                Log.d(TAG, "onPostExecute auth valid");

                                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout), getString(R.string.pin_confirm_success), Snackbar.LENGTH_SHORT);
                                View viewSnackbar = snackbar.getView();
                                viewSnackbar.setBackgroundColor(Color.WHITE);
                                TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
                                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                tv.setTextColor(getResources().getColor(android.R.color.holo_blue_dark));

                                // The map opens when the snackbar view detaches, that is after it
                                // is dismissed or times out, so the confirmation stays visible
                                // first.
                                snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                                    @Override
                                    public void onViewAttachedToWindow(View v) {
                                    }

                                    @Override
                                    public void onViewDetachedFromWindow(View v) {
                                        Log.d(TAG, "starting Map");
                                        Intent intentMap = new Intent(ctx, MapActivity.class);
                                        startActivity(intentMap);
                                    }
                                });

                                snackbar.show();
                            } else {
                                Snackbar snackbar = Snackbar.make(findViewById(R.id.coordLayout),
                                        Html.fromHtml(String.format("<b>%s</b>", TextUtils.isEmpty(msg) ? getString(R.string.please_try_again) : msg)), Snackbar.LENGTH_LONG);
                                View viewSnackbar = snackbar.getView();
                                viewSnackbar.setBackgroundColor(Color.WHITE);
                                TextView tv = (TextView) viewSnackbar.findViewById(R.id.snackbar_text);
                                tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                tv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                                snackbar.show();
                            }

                            // Cleared after every outcome, including success, so another tap can
                            // send the PIN again.
                            clicked = false;
                        }
                    };

                    // Runs on the thread pool instead of the default serial executor.
                    // doInBackground ignores the Void arguments.
                    asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null);
                } else {
                    clicked = false;
                }
            }
        });

        // Resumes an enter transition postponed for this activity. Before transitions existed on
        // the platform this call does nothing.
        ActivityCompat.startPostponedEnterTransition(this);
    }

    /**
     * True only when each of the six boxes is non-empty. Content and length are not checked.
     */
    private boolean formIsValid() {
        return (!TextUtils.isEmpty(editPin1.getText().toString()) &&
                !TextUtils.isEmpty(editPin2.getText().toString()) &&
                !TextUtils.isEmpty(editPin3.getText().toString()) &&
                !TextUtils.isEmpty(editPin4.getText().toString()) &&
                !TextUtils.isEmpty(editPin5.getText().toString()) &&
                !TextUtils.isEmpty(editPin6.getText().toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // finishAfterTransition exists only from Lollipop on. Older versions simply finish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAfterTransition();
            } else {
                finish();
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
