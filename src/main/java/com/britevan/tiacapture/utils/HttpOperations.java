/*
 * Sends signed form requests to the web service and returns the raw response body. The static
 * initializer loads a native library, which supplies the base URL, the Basic auth text and the
 * signing key as constants before any instance exists. doLogin, doGetDoctorList and doLogout each
 * put their fields in a map and pass it with an APIS entry to sendRequest. sendRequest signs the
 * method, a GMT date and the device id, then POSTs or GETs according to the entry. Static helpers
 * cover URL encoding, stream reading and a connectivity check.
 */
package com.britevan.tiacapture.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class HttpOperations {
    /**
     * Assigned once in the static block from the native getters; UploadActivity reads them
     * directly.
     */
    public final static String
            SERVER_URL, SERVER_AUTH, SIGNATURE_KEY;

    private Context ctx;

    public HttpOperations(Context ctx) {
        this.ctx = ctx;
    }

    static {
        // If the library can't be loaded, loadLibrary throws and the class fails to initialize, so
        // no constant or method here can be used.
        System.loadLibrary("TiaCaptureLib");
        SERVER_URL = getServerUrl();
        SERVER_AUTH = getHeaderAuth();
        SIGNATURE_KEY = getSignatureKey();
    }

    public static native String getServerUrl();    /*Base URL of web service.*/

    public static native String getHeaderAuth();      /*Authentication header.*/

    public static native String getSignatureKey(); /*Secret signature key.*/

    /**
     * Joins key=value pairs with "&", encoding each side with the one-argument URLEncoder.encode;
     * e.g. {"a": "x y"} gives "a=x+y". A null map gives "", and pair order follows HashMap
     * iteration, which is unspecified.
     */
    public static String encodeUrl(HashMap<String, String> parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String key : parameters.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key) + "="
                    + URLEncoder.encode(parameters.get(key)));
        }
        return sb.toString();
    }

    /**
     * Copies the stream one byte at a time, closes it and decodes the bytes as UTF-8; a null
     * stream gives "".
     */
    public static String readStream(InputStream in) throws Exception {
        if (in != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                bos.write(ch);
            }
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } else {
            return "";
        }
    }

    /**
     * Same layout as UploadActivity.getHeader: method, date and device id, each followed by "\n".
     */
    private String getHeader(String method, String date, String deviceID) {
        String LINE_END = "\n";
        return method + LINE_END + date + LINE_END + deviceID + LINE_END;
    }

    private String getDate() throws Exception {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormatGmt.format(new Date());
    }

    /**
     * Like doGetDoctorList and doLogout, returns sendRequest's body text, or null when any step
     * fails.
     */
    public String doLogin(String user, String password) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("login_username", user);
        data.put("login_password", password);
        return sendRequest(data, APIS.API_LOGIN);
    }

    public String doGetDoctorList(String sessionId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("session_id",sessionId);
        return sendRequest(data, APIS.API_GET_DOCTOR_LIST);
    }

    public String doLogout(String sessionId) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("session_id",sessionId);
        return sendRequest(data, APIS.API_LOGOUT);
    }

    /**
     * Uses a new client per call; any exception, including signing, is printed and turns into a
     * null return. The signature covers only method, date and device id, not the path or the
     * parameters.
     */
    public String sendRequest(HashMap<String, String> data, APIS api) {
        HttpClient httpclient = new DefaultHttpClient();
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (String key : data.keySet()) {
                nameValuePairs.add(new BasicNameValuePair(key, data.get(key)));
            }

            String current_date = getDate();
            String device_id = getDeviceId();
            String signature_header = getHeader(api.method, current_date, device_id);
            String signature = Signature.calculateHMAC(signature_header, SIGNATURE_KEY);
            // The comparison is exact and case-sensitive; any other method value takes the GET
            // branch.
            if (api.method.equals("POST")) {
                HttpPost httppost = new HttpPost(SERVER_URL + api.toString());
                httppost.addHeader("DATED", current_date);
                httppost.addHeader("DEVICEID", device_id);
                httppost.addHeader("AUTH", "PROCESSPROXY:" + signature);
                // Only the POST branch adds Basic auth; the body is the map sent as a UTF-8 form.
                httppost.addHeader("Authorization", "Basic " + Base64.encodeToString(SERVER_AUTH.getBytes("UTF-8"), Base64.NO_WRAP));
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
                HttpResponse response = httpclient.execute(httppost);
                return readStream(response.getEntity().getContent());
            } else {
                // For GET the map goes into the query string, with Uri.Builder doing the encoding.
                Uri.Builder builder = Uri.parse(SERVER_URL + api.toString()).buildUpon();
                for (String key : data.keySet()) {
                    builder.appendQueryParameter(key, data.get(key));
                }
                HttpGet httpGet = new HttpGet(builder.build().toString());
                httpGet.addHeader("DATED", current_date);
                httpGet.addHeader("DEVICEID", device_id);
                httpGet.addHeader("AUTH", "PROCESSPROXY:" + signature);
                HttpResponse response = httpclient.execute(httpGet);
                return readStream(response.getEntity().getContent());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads ANDROID_ID through the Context passed to the constructor.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(ctx.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Reports true if the mobile or the Wi-Fi network is connected. Any exception, such as
     * a missing service, gives false.
     */
    public static boolean isNetworkOnline(Context ctx) {
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first; Wi-Fi is checked only when mobile is absent or not
            // connected.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    status = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Each entry pairs a script path with an HTTP method; toString returns the path, which
     * sendRequest appends to SERVER_URL, and method decides the request type and goes into the
     * signed string.
     */
    enum APIS {
        API_LOGIN("login.php", "POST"),
        API_GET_DOCTOR_LIST("get_doctor.php", "POST"),
        API_LOGOUT("logout.php", "POST");
        private final String api_name;
        private final String method;

        APIS(String text, String method) {
            this.api_name = text;
            this.method = method;
        }

        @Override
        public String toString() {
            return api_name;
        }
    }
}
