/*
 * Drives the sign-in, capture and sign-out screens under Robolectric, against a TestServer created
 * before each test and stopped after it. Sign-in tests fill in the form, press the button and wait
 * for either an activity start or a toast, then check the posted body and the stored prefs.
 * Capture tests run no camera: they read the output Uri from the started intent, write bytes there
 * themselves and feed back a result.
 */
package com.britevan.tiacapture.activities;

import static com.britevan.tiacapture.activities.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void startServer() throws Exception {
        server = new TestServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * With a stored session the splash would finish without inflating the form, so this helper
     * needs prefs to have no session.
     */
    private void signIn(String user, String password) throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ((EditText) splash.findViewById(R.id.txtUserName)).setText(user);
        ((EditText) splash.findViewById(R.id.txtPassword)).setText(password);
        splash.findViewById(R.id.btnSignIn).performClick();
        // The request runs on a background thread, so waitFor keeps idling the main looper until
        // onPostExecute has started an activity or shown a toast. peek leaves the intent queued
        // for nextStartedActivity.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null);
    }

    private String nextStartedActivity() {
        // getNextStartedActivity removes the intent from the queue, so each call yields the next
        // start, or null once none remain.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void signInStoresSessionAndLaterStartsSkipTheForm() throws Exception {
        server.answers.put("login.php", "{\"code\":\"100\",\"status\":\"OK\",\"session_id\":\"s-9\",\"user_id\":4}");
        signIn("ann", "pass word");

        String body = server.bodies.get("login.php");
        // The form is URL-encoded, so the space in "pass word" arrives as +.
        assertTrue(body.contains("login_username=ann") && body.contains("login_password=pass+word"));
        assertEquals(CaptureActivity.class.getName(), nextStartedActivity());
        assertEquals("s-9", SplashActivity.prefs.getString("session_id", ""));
        // The server sends user_id as the number 4, and it is read back as the string "4".
        assertEquals("4", SplashActivity.prefs.getString("user_id", ""));

        // A second launch with the stored session finishes at once and starts CaptureActivity
        // instead of showing the form.
        assertTrue(Robolectric.setupActivity(SplashActivity.class).isFinishing());
        assertEquals(CaptureActivity.class.getName(), nextStartedActivity());
    }

    @Test
    public void signInErrorsShowToastsAndStay() throws Exception {
        server.answers.put("login.php", "{\"code\":\"101\",\"status\":\"Wrong user name or password.\"}");
        signIn("ann", "wrong");
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());

        // Stopping the server makes the request fail, which gives the Network Error toast. The
        // reset clears the earlier toast; without it, waitFor in signIn would return at once.
        server.stop();
        ShadowToast.reset();
        signIn("ann", "pass");
        assertEquals("Network Error", ShadowToast.getTextOfLatestToast());
        // Neither failed sign-in started an activity or stored a session.
        assertNull(nextStartedActivity());
        assertEquals("", SplashActivity.prefs.getString("session_id", ""));
    }

    @Test
    public void capturedPhotoOrVideoGoesToUpload() throws Exception {
        CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
        // Each row holds the button id, the expected intent action, a directory fragment expected
        // in the output path, and the expected isImage.
        Object[][] cases = {{R.id.btnCapturePicture, MediaStore.ACTION_IMAGE_CAPTURE, "/TiaCapture/images/", true},
                {R.id.btnRecordVideo, MediaStore.ACTION_VIDEO_CAPTURE, "/TiaCapture/videos/", false}};
        for (Object[] c : cases) {
            capture.findViewById((int) c[0]).performClick();
            Intent camera = shadowOf(capture).getNextStartedActivityForResult().intent;
            assertEquals(c[1], camera.getAction());
            Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertTrue(output.getPath().contains((String) c[2]));
            // Writes the file the way the camera app would, since no camera runs under
            // Robolectric.
            Files.write(new File(output.getPath()).toPath(), "captured".getBytes());
            // Passing the original camera intent lets Robolectric match the pending request, so
            // the right request code reaches onActivityResult.
            shadowOf(capture).receiveResult(camera, Activity.RESULT_OK, null);

            Intent upload = shadowOf(app).getNextStartedActivity();
            assertEquals(UploadActivity.class.getName(), upload.getComponent().getClassName());
            assertEquals(output.getPath(), upload.getStringExtra("filePath"));
            // The default is the opposite of the expected value, so a missing extra fails the
            // check.
            assertEquals(c[3], upload.getBooleanExtra("isImage", !(boolean) c[3]));
            assertFalse(upload.getBooleanExtra("isEncrypted", true));
        }
    }

    @Test
    public void cancelledCaptureStays() {
        CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
        capture.findViewById(R.id.btnCapturePicture).performClick();
        // A RESULT_CANCELED reply must leave the capture screen open and start nothing.
        shadowOf(capture).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertNull(nextStartedActivity());
        assertFalse(capture.isFinishing());
    }

    @Test
    public void signOutEndsSessionAndShowsForm() throws Exception {
        Robolectric.setupActivity(SplashActivity.class);
        // The splash has to be set up first because prefs is static and assigned only in its
        // onCreate. commit writes at once, before CaptureActivity starts.
        SplashActivity.prefs.edit().putString("session_id", "s-1").putString("user_id", "7").commit();
        server.answers.put("logout.php", "{\"code\":\"100\",\"status\":\"Signed out\"}");
        CaptureActivity capture = Robolectric.setupActivity(CaptureActivity.class);
        capture.findViewById(R.id.btnSignOut).performClick();
        // finish is called in onPostExecute after the prefs are cleared, so waiting on isFinishing
        // also means the session is gone.
        waitFor(capture::isFinishing);

        // The logout body carries only the session id.
        assertEquals("session_id=s-1", server.bodies.get("logout.php"));
        assertFalse(SplashActivity.prefs.contains("session_id") || SplashActivity.prefs.contains("user_id"));
        assertEquals(SplashActivity.class.getName(), nextStartedActivity());
    }
}
