/*
 * Drives MainActivity through the Page helper and checks the photo and QR flows end to end. In the
 * photo test, the test plays the camera app by writing into the EXTRA_OUTPUT URI, then delivers
 * the activity result and reads the page's answer event. The QR test runs CaptureActivity with
 * fabricated preview frames, and the last test covers closing the capture screen.
 */
package me.welvelor.cos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;

import me.welvelor.cos.R;
import me.welvelor.cos.utils.ImageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * takePhoto and scanQRCode from the page, and the capture screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {

    @Test
    public void photoFromTheCameraAppReachesThePageAsBase64() throws Exception {
        Page page = new Page();
        page.direct("takePhoto", "k1", "1");
        ShadowActivity shadow = shadowOf(page.activity);
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(output)) {
            // A 1200×900 PNG is written through the output URI, and the answer is expected to
            // decode to an image 400 pixels wide.
            Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // No result intent is passed: the photo is read from the file, not from the result data.
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Page.idle();
        JSONObject answer = new JSONObject(page.event("photo"));
        assertEquals("k1", answer.getString("key"));
        assertEquals(400, ImageUtil.getBitmapFromBase64(answer.getString("image")).getWidth());

        page.direct("takePhoto", "k2", "1");
        // A cancelled camera still answers with its key, but without an image entry because the
        // image is null.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Page.idle();
        answer = new JSONObject(page.event("photo"));
        assertEquals("k2", answer.getString("key"));
        assertFalse(answer.has("image"));

        page.direct("takePhoto", "k3", "1");
        camera = shadow.getNextStartedActivityForResult().intent;
        try (OutputStream out = page.activity.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // Bytes that are not an image make ImageUtil fail, which also yields an answer with no
            // image.
            out.write("not an image".getBytes());
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        Page.idle();
        answer = new JSONObject(page.event("photo"));
        assertEquals("k3", answer.getString("key"));
        assertFalse(answer.has("image"));
    }

    @Test
    public void qrCodeReadFromACameraFrameReachesThePage() throws Exception {
        Page page = new Page();
        page.direct("scanQRCode", "k3");
        Intent scan = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // Granting CAMERA before the activity starts makes onResume open the camera directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        Camera.Size size = capture.mCamera.getParameters().getPreviewSize();
        // Encoded at the preview size so the code and the frame line up pixel for pixel.
        BitMatrix code = new QRCodeWriter().encode("light:on", BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 frames hold width×height luminance bytes plus half as many chroma bytes; only the
        // luminance plane is filled, with dark modules as 0 and light ones as 255.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // An all-zero frame holds no code, so the activity must stay open.
        shadowOf(capture.mCamera).invokePreviewCallback(new byte[frame.length]);
        assertFalse(capture.isFinishing());
        shadowOf(capture.mCamera).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        ShadowActivity result = shadowOf(capture);
        // The capture screen's result is handed to MainActivity by hand, as the system would
        // deliver it.
        shadowOf(page.activity).receiveResult(scan, result.getResultCode(), result.getResultIntent());
        Page.idle();
        JSONObject answer = new JSONObject(page.event("qrcode"));
        assertEquals("k3", answer.getString("key"));
        assertEquals("light:on", answer.getString("text"));
    }

    @Test
    public void captureScreenClosesByItsButtonOrWithoutTheCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With camera permission granted the screen opens normally, and the close button alone
        // must finish it.
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        capture.findViewById(R.id.capture_close).performClick();
        assertTrue(capture.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        // With permission denied, onResume asks for CAMERA instead of opening the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        // A denial in the permission result makes the screen finish.
        capture.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(capture.isFinishing());
    }
}
