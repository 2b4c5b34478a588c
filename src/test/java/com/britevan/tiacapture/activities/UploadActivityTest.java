/*
 * Tests UploadActivity against TestServer. Before each test a session is signed in and a small
 * file is written to the cache directory. open starts the activity with the extras CaptureActivity
 * sends for a photo and waits for the doctor list to fill the spinner. The tests then press upload
 * or cancel, wait for the result dialog, and check the multipart body, the progress views, file
 * deletion and the return to CaptureActivity.
 */
package com.britevan.tiacapture.activities;

import static com.britevan.tiacapture.activities.TestServer.part;
import static com.britevan.tiacapture.activities.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.britevan.tiacapture.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private File file;

    @Before
    public void signedIn() throws Exception {
        // Creating the splash assigns the static prefs; with no session yet it shows the form and
        // stays. commit then writes the session synchronously, before UploadActivity reads it.
        Robolectric.setupActivity(SplashActivity.class);
        SplashActivity.prefs.edit().putString("session_id", "s-1").putString("user_id", "7").commit();
        server = new TestServer();
        // Every test starts with a two-doctor answer, which a test may replace before calling
        // open.
        server.answers.put("get_doctor.php", "{\"code\":\"100\",\"status\":\"OK\",\"doctorList\":"
                + "[{\"id\":\"11\",\"name\":\"Dr Ames\"},{\"id\":\"12\",\"name\":\"Dr Bell\"}]}");
        // The file's known content lets the test find its bytes in the upload body and check that
        // it was deleted.
        file = new File(app.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), "photo-bytes".getBytes());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private UploadActivity open() throws Exception {
        Intent intent = new Intent(app, UploadActivity.class).putExtra("filePath", file.getPath())
                .putExtra("isImage", true).putExtra("isEncrypted", false);
        // setup runs create, start and resume, which sends the doctor request.
        UploadActivity activity = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
        Spinner spinner = activity.findViewById(R.id.spinner);
        // The adapter appears once the doctor list has arrived. If none appears, waitFor stops at
        // its time limit and open returns anyway.
        waitFor(() -> spinner.getAdapter() != null);
        return activity;
    }

    private String pressAndWaitForAlert(UploadActivity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private void assertOkOpensCapture() {
        // Pressing OK on the result dialog must start CaptureActivity. Idling the looper lets the
        // click's work run before the check.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void doctorsFromTheServerFillTheSpinner() throws Exception {
        Spinner spinner = open().findViewById(R.id.spinner);

        assertEquals(2, spinner.getAdapter().getCount());
        // Items are the doctor names in server order, so index 1 is Dr Bell, whose id is 12.
        assertEquals("Dr Bell", spinner.getAdapter().getItem(1));
        assertEquals("session_id=s-1", server.bodies.get("get_doctor.php"));
    }

    @Test
    public void uploadSendsFileAndFieldsToChosenDoctor() throws Exception {
        server.answers.put("fileupload.php", "{\"code\":\"100\",\"status\":\"Stored\"}");
        UploadActivity activity = open();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Idling lets the selection take effect before upload is pressed, so the body should carry
        // doctor id 12.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("File Uploaded Successfully.", pressAndWaitForAlert(activity, R.id.btnupload_file));
        String body = server.bodies.get("fileupload.php");
        // TestServer decodes the body as ISO-8859-1, so the plain-text file bytes can be found as
        // a string.
        assertTrue(body.contains("filename=\"photo.jpg\"") && body.contains("photo-bytes"));
        assertEquals("s-1", part(body, "sessionId"));
        assertEquals("7", part(body, "userId"));
        assertEquals("12", part(body, "doctorId"));
        assertEquals("image", part(body, "file_type"));
        // isEncrypted is sent as the capitalised string False.
        assertEquals("False", part(body, "isEncrypted"));
        // The progress views must end at the full body, shown as 100 and 100%.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) activity.findViewById(R.id.txtPercentage)).getText().toString());
        assertFalse(file.exists());
        assertOkOpensCapture();
    }

    @Test
    public void cancelDeletesTheFile() throws Exception {
        assertEquals("File Upload Cancelled.", pressAndWaitForAlert(open(), R.id.btnCancel_Upload));
        assertFalse(file.exists());
        assertOkOpensCapture();
    }

    @Test
    public void cancelAbortsTheRunningUpload() throws Exception {
        server.answers.put("fileupload.php", "{\"code\":\"100\",\"status\":\"Stored\"}");
        UploadActivity activity = open();
        // Holding the lock stops the server from answering, so the upload is still running when
        // cancel is pressed.
        server.hold.lock();
        activity.findViewById(R.id.btnupload_file).performClick();
        // TestServer records the body before it waits on hold, so its presence means the request
        // has reached the server.
        waitFor(() -> server.bodies.containsKey("fileupload.php"));

        assertEquals("File Upload Cancelled.", pressAndWaitForAlert(activity, R.id.btnCancel_Upload));
        // Releasing the hold lets the server answer the cancelled request.
        server.hold.unlock();
        // Tasks run one at a time, so this one ends after the upload's own end has been posted.
        AsyncTask<Void, Void, Void> later = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }
        }.execute();
        waitFor(() -> later.getStatus() == AsyncTask.Status.FINISHED);
        // The cancel message must still be the latest dialog, so the upload's late reply did not
        // put up a success dialog over it.
        assertEquals("File Upload Cancelled.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void failedUploadIsReported() throws Exception {
        server.answers.put("fileupload.php", "{\"code\":\"102\",\"status\":\"Disk full\"}");

        // A code other than 100 gets the generic failure message, not the server's status.
        assertEquals("File Uploading Failed. Please Try Again.", pressAndWaitForAlert(open(), R.id.btnupload_file));
    }

    @Test
    public void doctorListErrorsShowToasts() throws Exception {
        // A doctor-list code other than 100 shows No Data Found instead of the server's status.
        server.answers.put("get_doctor.php", "{\"code\":\"101\",\"status\":\"Session expired\"}");
        open();
        assertEquals("No Data Found.", ShadowToast.getTextOfLatestToast());

        // With the server stopped the doctor request fails, and the Network Error toast is shown.
        server.stop();
        open();
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
    }
}
