package com.britevan.tiacapture.activities;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
