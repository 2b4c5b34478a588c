package com.britevan.tiacapture.activities;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.britevan.tiacapture.utils.HttpOperations;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.RuntimeEnvironment;

/**
 * The tests' web service on the address compiled into TiaCaptureLib. It answers each path from
 * answers, but only requests whose signed headers check out, and keeps the last body per path.
 * It gives the device the ANDROID_ID that it expects in DEVICEID. While a test holds hold, answers
 * wait.
 */
class TestServer {

    private static final String DEVICE_ID = "test-device";

    final Map<String, String> answers = new ConcurrentHashMap<>();
    final Map<String, String> bodies = new ConcurrentHashMap<>();
    final ReentrantLock hold = new ReentrantLock();
    private final HttpServer server;

    TestServer() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        URI base = URI.create(HttpOperations.SERVER_URL);
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext(base.getPath(), exchange -> {
            String path = exchange.getRequestURI().getPath().substring(base.getPath().length());
            bodies.put(path, new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1));
            hold.lock();
            hold.unlock();
            String answer = signed(exchange.getRequestHeaders()) ? answers.get(path)
                    : "{\"code\":\"401\",\"status\":\"Bad signature\"}";
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private static boolean signed(Headers headers) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(HttpOperations.SIGNATURE_KEY.getBytes(UTF_8), "HmacSHA1"));
            String data = "POST\n" + headers.getFirst("DATED") + "\n" + headers.getFirst("DEVICEID") + "\n";
            String auth = Base64.getEncoder().encodeToString(HttpOperations.SERVER_AUTH.getBytes(UTF_8));
            return DEVICE_ID.equals(headers.getFirst("DEVICEID"))
                    && headers.getFirst("DATED").matches("\\d{14}")
                    && ("PROCESSPROXY:" + Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(UTF_8))))
                    .equals(headers.getFirst("AUTH"))
                    && ("Basic " + auth).equals(headers.getFirst("Authorization"));
        } catch (Exception e) {
            return false;
        }
    }

    /** The value of a form field in a multipart body, or null. */
    static String part(String body, String name) {
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)\r\n").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Lets the app's background work and the main looper run until done holds, 10 s at most. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
