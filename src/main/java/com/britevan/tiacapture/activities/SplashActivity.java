/*
 * Chooses at launch between reusing a stored session and asking the user to sign in. The click
 * handler first checks connectivity. SignIn then posts the credentials on a background thread and
 * parses the JSON reply on the main thread. On success it writes session_id and user_id to prefs
 * before opening CaptureActivity.
 */
package com.britevan.tiacapture.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.britevan.tiacapture.R;
import com.britevan.tiacapture.utils.HttpOperations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. It opens prefs, which holds the session that the other screens read. With a
 * session stored it goes straight to CaptureActivity; otherwise it shows the sign-in form.
 */
public class SplashActivity extends Activity {

    /**
     * Static so that other activities can reach it without a Context. It is assigned only in
     * onCreate, so this activity must have been created in the process before anyone reads it.
     */
    public static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("TiaCapture", MODE_PRIVATE);

        // Any non-empty session_id counts as signed in; the server is not asked whether it is
        // still valid.
        if (!prefs.getString("session_id", "").isEmpty()) {
            openCapture();
            return;
        }
        // The layout is set only when there is no session; the early return skips it because the
        // activity finishes at once.
        setContentView(R.layout.activity_splash);

        findViewById(R.id.btnSignIn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Offline, no task is started. A request that fails anyway returns null
                        // and gets the same toast.
                        if (HttpOperations.isNetworkOnline(SplashActivity.this)) {
                            new SignIn().execute(
                                    ((EditText) findViewById(R.id.txtUserName)).getText().toString(),
                                    ((EditText) findViewById(R.id.txtPassword)).getText().toString());
                        } else {
                            showToast("Network Error");
                        }
                    }
                });
    }

    private void openCapture() {
        startActivity(new Intent(this, CaptureActivity.class));
        // finish removes the splash, so Back from the capture screen does not return to it.
        finish();
    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Signs in with user name and password. Code "100" stores the session; any other code shows
     * the server's status.
     */
    private class SignIn extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... args) {
            // Returns the raw reply text, or null when the request fails; onPostExecute treats
            // null as a network error.
            return new HttpOperations(getApplicationContext()).doLogin(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result == null) {
                showToast("Network Error");
                return;
            }
            try {
                JSONObject json = new JSONObject(result);
                // A reply without code, session_id, user_id or status throws JSONException. That
                // is only logged, so the form stays without any message.
                if (json.getString("code").equals("100")) {
                    // getString turns a numeric user_id such as 4 into the stored string "4".
                    prefs.edit().putString("session_id", json.getString("session_id"))
                            .putString("user_id", json.getString("user_id")).apply();
                    openCapture();
                } else {
                    showToast(json.getString("status"));
                }
            } catch (JSONException e) {
                Log.e(getString(R.string.app_name), e.getMessage());
            }
        }
    }
}
