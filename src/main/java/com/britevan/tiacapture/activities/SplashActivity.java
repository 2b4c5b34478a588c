package com.britevan.tiacapture.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * The launcher. It opens prefs, which holds the session that the other screens read.
 */
public class SplashActivity extends Activity {

    public static SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("TiaCapture", MODE_PRIVATE);
    }
}
