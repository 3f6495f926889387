/*
 * Scans QR codes from the camera preview and returns the first decoded text as the activity result
 * under RESULT_TEXT. The camera is opened in onResume once the CAMERA permission is held, or after
 * it is granted, and is released in onPause. The preview surface arrives separately through the
 * SurfaceHolder callbacks, and the preview starts only when both the camera and the surface are
 * ready. Every preview frame goes to onPreviewFrame, which tries to decode it and finishes the
 * activity on the first success.
 */
package me.welvelor.cos.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import me.welvelor.cos.R;
import me.welvelor.support.utils.LogUtil;

/**
 * 扫描二维码：解码相机的预览帧，读到的第一段文字作为结果返回。
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String RESULT_TEXT = "text";
    private static final String TAG = "CaptureActivity";
    private static final int REQUEST_CAMERA = 1;

    private final QRCodeReader mReader = new QRCodeReader();
    private SurfaceHolder mHolder;
    /**
     * Set and cleared by the surface callbacks; startPreview refuses to run while it is false.
     */
    private boolean mHasSurface;
    /**
     * Read once when the camera opens; onPreviewFrame uses it to interpret the bytes of every
     * frame.
     */
    private Camera.Size mPreviewSize;
    /**
     * Package-visible and null whenever the camera is not open; the tests reach the camera through
     * it.
     */
    Camera mCamera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.capture_close).setOnClickListener(new CaptureActivityClickListener(this));
        mHolder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, counts as a denial and closes
        // the screen.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCamera != null) {
            // The callback is cleared before release so onPreviewFrame is not called for a camera
            // that is being released.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    private void openCamera() {
        // Both onResume and the permission result call this, so an already open camera is kept
        // rather than opened twice.
        if (mCamera != null) {
            return;
        }
        // Camera.open() returns null when the device has no back-facing camera.
        mCamera = Camera.open();
        if (mCamera == null) {
            LogUtil.e(TAG, "No back-facing camera");
            finish();
            return;
        }
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback(this);
        startPreview();
    }

    private void startPreview() {
        // Called from both openCamera and surfaceCreated; whichever of the two comes second
        // actually starts the preview.
        if (mCamera != null && mHasSurface) {
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                LogUtil.e(TAG, "No preview: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame is treated as planar YUV whose first width×height bytes are luminance; the
        // crop covers the whole frame and is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
                0, 0, mPreviewSize.width, mPreviewSize.height, false);
        try {
            String text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // Further callbacks are stopped so later frames do not decode again and set the result
            // a second time.
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra(RESULT_TEXT, text));
            finish();
        } catch (ReaderException e) {
            // 这一帧里没有可读的二维码
        } finally {
            // The reader is reset after every frame, whether a code was found or not, so no state
            // carries into the next decode.
            mReader.reset();
        }
    }
}
