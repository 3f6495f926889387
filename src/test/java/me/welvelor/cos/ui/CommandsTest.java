/*
 * Runs MainActivity's other bridge commands through the Page helper and reads each reply from the
 * page's event for that command. A loopback HTTP server serves a small zip holding index.html for
 * the upgrade tests. One path blocks until the test ends, so an upgrade can be cancelled
 * mid-download. The remaining tests cover window and device actions, stored cloud state, sign-in
 * and location, and the encrypted log archive.
 */
package me.welvelor.cos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page's other commands, each answered through its CustomEvent.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    /**
     * Holds /slow.zip requests until stopServer counts it down, so that download never completes
     * during the cancel test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private byte[] h5Zip;

    @Before
    public void serveH5Package() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>v2</html>".getBytes());
        }
        h5Zip = bytes.toByteArray();
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.zip")) {
                try {
                    // An interruption is ignored, and the response is then sent as usual.
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            // Every path returns the same zip with its exact length, so the size and MD5 a test
            // passes decide the outcome.
            exchange.sendResponseHeaders(200, h5Zip.length);
            exchange.getResponseBody().write(h5Zip);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Releases any handler still waiting so its thread can finish when the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, for an event different from previous;
     * passing the last answer skips the stale value left by the earlier call.
     */
    private static String await(Page page, String name, String previous) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            Page.idle();
            String event = page.event(name);
            if (event != null && !event.equals(previous)) {
                return event;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No " + name + " event");
    }

    @Test
    public void upgradeH5UsesOnlyAPackageThatPassesItsChecks() throws Exception {
        Page page = new Page();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(h5Zip)));
        // The size is right but the hash is made up, so installH5 passes the size check and fails
        // at MD5; afterwards the dialog is gone and nothing has been unpacked.
        page.direct("upgradeH5", "v2", url("/h5.zip"), "0123456789abcdef0123456789abcdef", (long) h5Zip.length);
        JSONObject answer = new JSONObject(await(page, "upgradeH5", null));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getString("error").startsWith("MD5"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(page.activity.getFilesDir(), "h5").exists());

        // The hash is right but the size is one byte too large, so the size check fails first.
        page.direct("upgradeH5", "v2", url("/h5.zip"), md5, h5Zip.length + 1L);
        answer = new JSONObject(await(page, "upgradeH5", answer.toString()));
        assertTrue(answer.getString("error").startsWith("Size"));

        // Both checks pass: the package is unpacked, the page reloads from files/h5, and a new
        // Page starts there too.
        page.direct("upgradeH5", "v2", url("/h5.zip"), md5, (long) h5Zip.length);
        answer = new JSONObject(await(page, "upgradeH5", answer.toString()));
        assertTrue(answer.getBoolean("success"));
        File index = new File(page.activity.getFilesDir(), "h5/index.html");
        assertEquals("<html>v2</html>", new String(Files.readAllBytes(index.toPath())));
        assertTrue(page.view.getLoadedUrls().contains("file://" + index.getPath()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("file://" + index.getPath(), new Page().view.getLoadedUrls().get(0));
    }

    @Test
    public void cancellingTheUpgradeDialogFinishesTheFlow() throws Exception {
        Page page = new Page();
        // An empty MD5 and a size of 1 would fail anyway, but the slow path keeps the download
        // from ending before the dialog is cancelled.
        page.direct("upgradeH5", "v3", url("/slow.zip"), "", 1L);
        Dialog dialog = ShadowDialog.getLatestDialog();
        int loaded = page.view.getLoadedUrls().size();
        dialog.cancel();
        Page.idle();
        assertFalse(dialog.isShowing());
        // Cancelling loads exactly one more URL, the bundled start page, since no package was
        // unpacked.
        assertEquals(loaded + 1, page.view.getLoadedUrls().size());
        assertEquals("file:///android_asset/index.html", page.view.getLoadedUrls().get(loaded));
    }

    @Test
    public void windowAndDeviceCommandsAct() throws Exception {
        Page page = new Page();
        page.direct("setStatusBarColor", "{\"color\":\"#ff0000\"}");
        // "#ff0000" parses to the same value as Color.RED.
        assertEquals(Color.RED, page.activity.getWindow().getStatusBarColor());
        page.direct("alert");
        assertTrue(shadowOf(page.activity.getSystemService(Vibrator.class)).isVibrating());
        page.direct("jumpToControl", "{\"url\":\"file:///android_asset/control.html\"}");
        assertTrue(page.view.getLoadedUrls().contains("file:///android_asset/control.html"));
        page.direct("openURL", "{\"url\":\"https://example.com/help\"}");
        Intent browser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
    }

    @Test
    public void cloudSettingsAndSessionAreKept() throws Exception {
        Page page = new Page();
        // initSDK and login are stored separately, and the login reply carries both as nested
        // objects.
        page.direct("initSDK", "{\"appKey\":\"k\"}");
        page.direct("login", "{\"token\":\"t1\"}");
        JSONObject held = new JSONObject(page.event("login"));
        assertEquals("k", held.getJSONObject("initSDK").getString("appKey"));
        assertEquals("t1", held.getJSONObject("login").getString("token"));
        // logout blanks only login, so initSDK stays in the reply.
        page.direct("logout");
        held = new JSONObject(page.event("logout"));
        assertFalse(held.has("login"));
        assertTrue(held.has("initSDK"));
    }

    @Test
    public void signInIsRefusedAndLocationIsTheLastKnown() throws Exception {
        Page page = new Page();
        // SignInService is expected to refuse, giving success false and an error.
        page.direct("oauthBind", "{\"type\":\"wechat\"}");
        JSONObject answer = new JSONObject(page.event("oauthBind"));
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.has("error"));

        page.direct("getLocation");
        // Before the permission is granted and with no known location, the reply carries an error
        // instead of coordinates.
        assertTrue(new JSONObject(page.event("getLocation")).has("error"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.25);
        location.setLongitude(120.5);
        LocationManager manager = (LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE);
        // A single GPS location is set, so it is the newest, and its coordinates come back
        // unchanged.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        page.direct("getLocation");
        answer = new JSONObject(page.event("getLocation"));
        assertEquals(30.25, answer.getDouble("latitude"), 0);
        assertEquals(120.5, answer.getDouble("longitude"), 0);
    }

    @Test
    public void logLinesGoIntoAPasswordProtectedZip() throws Exception {
        Page page = new Page();
        page.direct("log", "{\"line\":\"page ready\"}");
        // An empty password is expected to produce an error reply and no archive path.
        page.direct("createLogZip", "");
        assertTrue(new JSONObject(page.event("createLogZip")).has("error"));
        page.direct("createLogZip", "secret");
        String path = new JSONObject(page.event("createLogZip")).getString("path");
        File out = Files.createTempDirectory("logs").toFile();
        // The archive opens with the same password and must report itself as encrypted.
        try (ZipFile zip = new ZipFile(path, "secret".toCharArray())) {
            assertTrue(zip.isEncrypted());
            zip.extractAll(out.getPath());
        }
        // The folder was added by name, so the log sits at log/app.log in the extracted tree.
        String log = new String(Files.readAllBytes(new File(out, "log/app.log").toPath()));
        // The "log" command writes through LogUtil with tag H5, which produces the form "tag:
        // message".
        assertTrue(log.contains("H5: {\"line\":\"page ready\"}"));
    }
}
