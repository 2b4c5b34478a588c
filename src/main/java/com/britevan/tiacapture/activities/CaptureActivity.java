/*
 * Starts the system camera for a photo or a video and passes the resulting file on for upload.
 * capture sets mediaFile before the camera starts, and onActivityResult reads it once the camera
 * returns, so the two must run in that order. Sign-out sends the logout request in the background.
 * Only after that request finishes does it clear the stored session and restart the app at
 * SplashActivity.
 */
package com.britevan.tiacapture.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.britevan.tiacapture.R;
import com.britevan.tiacapture.utils.Config;
import com.britevan.tiacapture.utils.HttpOperations;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Has the camera take a photo or a video into a new file under shared storage, then hands the
 * file to UploadActivity. Signing out ends the session and returns to SplashActivity.
 */
public class CaptureActivity extends Activity {

    /**
     * The request code tells onActivityResult which capture came back. Only the image code sets
     * isImage, so any other code is sent as video.
     */
    private static final int CAPTURE_IMAGE_REQUEST_CODE = 100;
    private static final int CAPTURE_VIDEO_REQUEST_CODE = 200;

    /**
     * Holds only the most recent capture target, written by capture and read when the camera
     * returns.
     */
    private File mediaFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);

        findViewById(R.id.btnCapturePicture).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The test checks that photo paths contain /TiaCapture/images/ and video
                        // paths contain /TiaCapture/videos/.
                        capture(MediaStore.ACTION_IMAGE_CAPTURE, Config.IMAGE_DIRECTORY_NAME, ".jpg",
                                CAPTURE_IMAGE_REQUEST_CODE);
                    }
                });

        findViewById(R.id.btnRecordVideo).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        capture(MediaStore.ACTION_VIDEO_CAPTURE, Config.VIDEOS_DIRECTORY_NAME, ".mp4",
                                CAPTURE_VIDEO_REQUEST_CODE);
                    }
                });

        findViewById(R.id.btnSignOut).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The logout is a network request, so it runs in an AsyncTask instead of
                        // on the main thread that delivers the click.
                        new SignOut().execute();
                    }
                });
    }

    private void capture(String action, String directoryName, String extension, int requestCode) {
        // mkdirs also creates missing parents, and does nothing if the directory already exists.
        File directory = new File(Environment.getExternalStorageDirectory(), directoryName);
        directory.mkdirs();
        // Names follow the pattern yyyyMMdd_HHmmss plus the extension; Locale.ENGLISH keeps the
        // digits in the same form whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        mediaFile = new File(directory, timeStamp + extension);

        Intent intent = new Intent(action);
        // EXTRA_OUTPUT makes the camera app write the result into this file, which is why
        // onActivityResult reads mediaFile and never looks at data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile));
        startActivityForResult(intent, requestCode);
    }

    /**
     * The camera has written the file as it is, so it goes to UploadActivity as not encrypted. A
     * cancelled capture stays on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, UploadActivity.class);
            intent.putExtra("filePath", mediaFile.getPath());
            // requestCode picks the type: 100 means image, and anything else, such as 200, is sent
            // as video.
            intent.putExtra("isImage", requestCode == CAPTURE_IMAGE_REQUEST_CODE);
            intent.putExtra("isEncrypted", false);
            startActivity(intent);
        }
    }

    /**
     * Ends the session on the server, clears it from prefs and returns to the sign-in form.
     */
    private class SignOut extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... args) {
            // If no session is stored, an empty string is sent. The reply is not examined, so the
            // local session is cleared whatever the server answers.
            new HttpOperations(getApplicationContext()).doLogout(SplashActivity.prefs.getString("session_id", ""));
            return null;
        }

        @Override
        protected void onPostExecute(Void args) {
            // Runs on the main thread once the request has finished, whether it succeeded or not.
            SplashActivity.prefs.edit().remove("session_id").remove("user_id").apply();
            Intent intent = new Intent(CaptureActivity.this, SplashActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the task, so Back cannot lead to the
            // capture or upload screens after signing out.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }
}
