/*
 * Lets the user pick a doctor and upload a captured image or video file to the server as a signed
 * multipart POST, with a progress bar. onCreate reads the file path and two flags from the
 * launching Intent, starts DownloadJSON to fill the doctor spinner, and wires the upload and
 * cancel buttons. Picking a spinner item sets doctorId, which UploadFileToServer sends with the
 * file and the session and user ids read from SplashActivity.prefs. Success, failure and cancel
 * are shown through showAlert, whose OK button returns to CaptureActivity; failures reported only
 * by a toast leave the user on this screen.
 */
package com.britevan.tiacapture.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.britevan.tiacapture.R;
import com.britevan.tiacapture.entities.AndroidMultiPartEntity;
import com.britevan.tiacapture.entities.Doctor;
import com.britevan.tiacapture.utils.Base64;
import com.britevan.tiacapture.utils.HttpOperations;
import com.britevan.tiacapture.utils.Signature;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadActivity extends Activity {

    /**
     * Set from the app name in onCreate and used as the prefix of every log tag here; it is null
     * until onCreate runs.
     */
    private static String TAG ;
    private ProgressBar progressBar;
    /**
     * Set from the launching Intent; the upload task rebuilds sourceFile from it on each run.
     */
    String filePath = null;
    String doctorId;

    boolean isImage;
    boolean isEncrypted;
    private TextView txtPercentage;
    /**
     * Filled from entity.getContentLength() just before the request runs; the progress listener
     * divides bytes sent by it.
     */
    long totalSize = 0;
    /**
     * doctorList and doctor are filled in the same loop, so spinner position i always names
     * doctor.get(i).
     */
    ArrayList<String> doctorList;
    ArrayList<Doctor> doctor;
    JSONArray jsonarray ;

    /**
     * Shared by onCreate, the upload task and the cancel path, which deletes it.
     */
    File sourceFile ;
    /**
     * Holds the most recent upload task so the cancel button can reach it.
     */
    UploadFileToServer uploadFileToServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_doctor);

        TAG = getString(R.string.app_name);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtPercentage = (TextView) findViewById(R.id.txtPercentage);


        // Receiving the data from previous activity
        Intent i = getIntent();

        // image or video path that is captured in previous activity
        filePath = i.getStringExtra("filePath");
        // The Intent must carry filePath: the File constructor throws NullPointerException on a
        // null path.
        sourceFile = new File(filePath);

        // A missing extra counts as true for both flags; when the extra is present its own value
        // wins and the default passed to getBooleanExtra is not used.
        if(i.hasExtra("isImage")){
            isImage = i.getBooleanExtra("isImage",true);
        }else{

            isImage = true;
        }

        if(i.hasExtra("isEncrypted")){
            isEncrypted = i.getBooleanExtra("isEncrypted",true);
        }else{

            isEncrypted = true;
        }

        // Prints an empty string when no user_id is stored.
        Log.d(TAG+" User ID",SplashActivity.prefs.getString("user_id", ""));



        // Downloading data asynchronously
        new DownloadJSON().execute();

        // uploading the file to server
        findViewById(R.id.btnupload_file).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // An AsyncTask instance can execute only once, so each tap builds a new
                        // task; overwriting the field points the cancel button at the latest one.
                        uploadFileToServer = new UploadFileToServer();
                        uploadFileToServer.execute();
                    }
                });

        findViewById(R.id.btnCancel_Upload).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        // The running upload, if any, is aborted; without one, a new task only
                        // deletes the file and shows the alert.
                        if(uploadFileToServer == null){
                            uploadFileToServer=new UploadFileToServer();
                        }
                        uploadFileToServer.taskCancelUpload();


                    }
                });


    }


    /**
     * Returns 14 digits (year, month, day, hour, minute, second, no separators) in GMT rather than
     * the device's zone; the same text goes into the signed string and the DATED header.
     */
    private String getDate() throws Exception {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatGmt.format(new Date());
    }

    /**
     * Builds the string that gets signed: method, date and device id, each followed by a newline,
     * e.g. "POST\n" + date + "\n" + id + "\n". HttpOperations.getHeader builds the same layout.
     */
    private String getHeader(String method, String date, String deviceID) {
        String lineEnd = "\n";
        return method + lineEnd + date + lineEnd + deviceID + lineEnd;
    }

    /**
     * The device's ANDROID_ID; it is used both in the signed string and in the DEVICEID header.
     */
    private String getAndroidId() {
        return Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Background Async Task to upload file
     * */
    private class UploadFileToServer extends AsyncTask<Void, Integer, String> {
        /**
         * Kept as fields so taskCancelUpload, called on the UI thread, can abort the request; both
         * are null until doInBackground runs.
         */
        HttpClient httpclient;
        HttpPost httppost;

        @Override
        protected void onPreExecute() {
            // setting progress bar to zero
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        /**
         * Runs on the UI thread for each publishProgress call; progress[0] is a percentage from 0
         * to 100.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Making progress bar visible
            progressBar.setVisibility(View.VISIBLE);

            // updating progress bar value
            progressBar.setProgress(progress[0]);

            // updating percentage value
            txtPercentage.setText(String.valueOf(progress[0]) + "%");
        }

        @Override
        protected String doInBackground(Void... params) {

            String responseString = null;
            httpclient = new DefaultHttpClient();
            // The script name is appended to SERVER_URL directly, with no separator added here.
            httppost = new HttpPost(HttpOperations.SERVER_URL + "fileupload.php");

            // Rebuilt from filePath so each attempt reads the path given at launch.
            sourceFile = new File(filePath);




            // Any failure here, including signing, leaves responseString null. onPostExecute then
            // reports the failure and keeps the file.
            try {
                String date = getDate();
                String deviceID = getAndroidId();
                String signature_content = getHeader("POST", date, deviceID);

                // Signs the header string with SIGNATURE_KEY; the DATED and DEVICEID headers below
                // carry the same date and device id that went into it.
                String signature = Signature.calculateHMAC(signature_content, HttpOperations.SIGNATURE_KEY);


                httppost.addHeader("DATED", date);
                httppost.addHeader("DEVICEID", deviceID);
                httppost.addHeader("AUTH", "PROCESSPROXY:" + signature);

                // Basic auth over the SERVER_AUTH text taken as UTF-8 bytes and encoded with the
                // NO_WRAP flag.
                httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(HttpOperations.SERVER_AUTH.getBytes("UTF-8"), Base64.NO_WRAP));


                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(
                        new AndroidMultiPartEntity.ProgressListener() {

                            @Override
                            public void transferred(long num) {
                                // The cast to float keeps the division from truncating to zero:
                                // 512000 of 2048000 bytes gives 0.25 × 100 = 25; publishProgress
                                // hands the value to onProgressUpdate on the UI thread.
                                publishProgress((int) ((num / (float) totalSize) * 100));

                            }
                        });




                // The file and the text fields go out as form parts named myimage, sessionId,
                // userId, doctorId, file_type and isEncrypted; the stored ids fall back to "" when
                // absent.
                entity.addPart("myimage", new FileBody(sourceFile));
                entity.addPart("sessionId", new StringBody(SplashActivity.prefs.getString("session_id", "")));
                entity.addPart("userId", new StringBody(SplashActivity.prefs.getString("user_id", "")));
                entity.addPart("doctorId", new StringBody(doctorId));
                // file_type is "image" or "video" according to the isImage flag.
                if(isImage){

                    entity.addPart("file_type",new StringBody("image"));
                }
                else {
                    entity.addPart("file_type",new StringBody("video"));
                }
                // The flag is sent as the text "True" or "False".
                if(isEncrypted){
                    entity.addPart("isEncrypted",new StringBody("True"));
                }
                else{
                    entity.addPart("isEncrypted",new StringBody("False"));
                }

                // Measured after every part is added and before execute, so the listener already
                // has the total when bytes start flowing.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                // Making server call
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                // Server response
                responseString = EntityUtils.toString(r_entity);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return responseString;

        }


        @Override
        protected void onPostExecute(String result) {
            // Logs the text "null" when the request failed.
            Log.d(TAG, "Response from server: " + result);

            // A null result means the request failed, so the failure is shown and the file stays on
            // disk for another try.
            if(result != null) {
                try {
                    JSONObject result_json = new JSONObject(result);
                    // getString throws if "code" or "status" is missing. The JSONException catch
                    // then skips the delete and reports the failure.
                    String statusCode = result_json.getString("code");
                    Log.d(TAG+" Status code ",statusCode);
                    String status = result_json.getString("status");
                    Log.d(TAG+"Status ",status);


                    // The delete comes before the code check, so the file is removed whether the
                    // server reports 100 or any other code.
                    sourceFile.delete();

                    // "100" is the success code here, as in DownloadJSON.
                    if (statusCode.contentEquals("100")) {
                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                showAlert("File Uploaded Successfully.");
                            }
                        });



                    } else {

                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                showAlert("File Uploading Failed. Please Try Again.");
                            }
                        });
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "File Uploading Failed. Please Try Again.", Toast.LENGTH_LONG).show();
                }

            }
            else {
                // Reached when doInBackground returned null; the file is kept.
                Toast.makeText(getApplicationContext(), "File Uploading Failed. Please Try Again.", Toast.LENGTH_LONG).show();
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Code here will be called after function is cancelled
            sourceFile.delete();
            super.onCancelled();
            Log.d(TAG,"File Upload Cancelled");
        }
        /**
         * Deletes the current file, aborts the request if this instance holds one, and shuts down
         * the client's connections. The task is cancelled, so onPostExecute shows nothing. It then
         * shows the cancel alert, which leads back to CaptureActivity.
         */
        public void taskCancelUpload() {

            // Marks the task cancelled and interrupts the background thread if it is running, so
            // onPostExecute is skipped.
            cancel(true);

            if (sourceFile != null) {
                sourceFile.delete();
            }
            if(httppost != null){

                // Aborting makes a blocked execute in doInBackground throw an IOException, which
                // its catch absorbs.
                httppost.abort();
                httppost = null;
            }

            if(httpclient != null){

                // Closes the connections held by this task's client.
                httpclient.getConnectionManager().shutdown();
            }

            httpclient = null;
            showAlert("File Upload Cancelled.");
        }


    }



    /**
     * Fetches the doctor list on a background thread into the parallel lists, then binds the names
     * to the spinner on the UI thread.
     */
    private class DownloadJSON extends AsyncTask<Void, Void, Void> {



        @Override
        protected Void doInBackground(Void... args) {

            // New lists on each run keep onPostExecute from ever seeing null: a failed or empty
            // fetch leaves an empty spinner.
            doctor = new ArrayList<Doctor>();
            doctorList = new ArrayList<String>();

            HttpOperations httpOperations = new HttpOperations(UploadActivity.this.getBaseContext());

            // Sends the stored session id, or "" when none is stored; the result is null on any
            // request failure.
            String result = httpOperations.doGetDoctorList(SplashActivity.prefs.getString("session_id", ""));

            Log.d(TAG+"API Doctor JSON ",String.valueOf(result));


            if (result != null) {
                try {
                    JSONObject jsonobject = new JSONObject(result);

                    String statusCode = jsonobject.getString("code");
                    // Only code "100" fills the lists; any other code shows "No Data Found.", and
                    // a missing code throws JSONException, which is only logged.
                    if (statusCode != null && statusCode.equals("100")) {

                        jsonarray = jsonobject.getJSONArray("doctorList");

                        // optString gives "" for a missing id or name instead of throwing, so each
                        // entry adds exactly one item to both lists and their indices stay
                        // aligned.
                        for (int i = 0; i < jsonarray.length(); i++) {
                            // Reuses jsonobject for the entry; the outer response object is no
                            // longer needed.
                            jsonobject = jsonarray.getJSONObject(i);
                            // Create a bean class for doctor
                            Doctor doctorpop = new Doctor();
                            doctorpop.setDoctor_Id(jsonobject.optString("id"));
                            doctorpop.setDoctor_name(jsonobject.optString("name"));
                            // Populate the data from the json array to the ArrayList
                            doctor.add(doctorpop);
                            doctorList.add(jsonobject.optString("name"));
                        }
                    }
                    else {
                        // doInBackground is off the UI thread, so the toast is posted to it.
                        runOnUiThread(new Runnable() {
                            public void run()
                            {
                                Toast toast = Toast.makeText(getApplicationContext(), "No Data Found.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });

                    }
                }
                catch (JSONException e) {
                    Log.e(TAG+"Error", e.getMessage());
                    e.printStackTrace();
                }
            }
            else {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), "Network Error", Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
            return null;
        }



        @Override
        protected void onPostExecute(Void args) {

            Spinner mySpinner=(Spinner) findViewById(R.id.spinner);
            // The adapter shows doctorList in order, so a spinner position is also an index into
            // doctor.
            mySpinner.setAdapter(new ArrayAdapter<String>(UploadActivity.this, android.R.layout.simple_spinner_dropdown_item, doctorList));


            mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {

                    // doctorId stays null until a selection arrives; it is read when the upload
                    // builds its doctorId part.
                    doctorId = doctor.get(position).getDoctor_Id();


                    Log.d(TAG+" Doctor ID ",doctorId);


                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });


        }
    }



    /**
     * Shows a dialog that can't be dismissed without OK; OK starts CaptureActivity with NEW_TASK
     * and CLEAR_TASK, which replaces the existing task stack, and then finishes this activity.
     */
    private void showAlert(String message) {
        Log.d(TAG+" Alert Message ",message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setTitle("Tia Capture")
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent();
                                intent.setClass(UploadActivity.this, CaptureActivity.class);
                                intent
                                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                UploadActivity.this.finish();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
