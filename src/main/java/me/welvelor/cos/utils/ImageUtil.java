package me.welvelor.cos.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import com.networkbench.agent.impl.instrumentation.NBSBitmapFactoryInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import me.welvelor.support.utils.LogUtil;

@NBSInstrumented
public class ImageUtil {

    private static final String TAG = ImageUtil.class.getSimpleName();

    /**
     * Decodes the file at reduced size, compresses it to PNG and returns single-line Base64;
     * throws IOException for an empty or missing path, or a file that is not an image.
     */
    public static String getBitmapBase64(String path) throws IOException {
        return getBitmapBase64(scalePhoto(path));
    }

    public static Bitmap getBitmapFromBase64(String base64Str) {
        byte[] bytes = base64ToBytes(base64Str);
        // Null options gives a plain decode; the result is null when the bytes are not an image.
        return getBitmapFromBytes(bytes, null);
    }

    /**
     * Gets the image and processes it into base64 coding
     *
     * @param bitmap Image
     * @return Base64
     */
    private static String getBitmapBase64(Bitmap bitmap) {
        byte[] data = getBitmapArray(bitmap);
        return bytesToBase64(data);
    }

    /**
     * Gets the byte [] of the image
     *
     * @param bitmap Image
     * @return byte[]
     */
    private static byte[] getBitmapArray(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Common tools, turn byte[] into base64
     *
     * @param bytes bytes
     * @return base64
     */
    private static String bytesToBase64(byte[] bytes) {
        // NO_WRAP keeps the output on one line so it fits in a single string field.
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Common tools,Turn base64 into byte[]
     *
     * @param base64 base64
     * @return byte[]
     */
    private static byte[] base64ToBytes(String base64) {
        // DEFAULT accepts line breaks in the input, so wrapped and unwrapped text both decode.
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * Common tools, byte[] turn into image
     *
     * @param bytes bytes
     * @return Bitmap
     */
    private static Bitmap getBitmapFromBytes(byte[] bytes, BitmapFactory.Options opts) {
        if (bytes != null)
            if (opts != null) {
                return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length, opts);
            } else {
                return NBSBitmapFactoryInstrumentation.decodeByteArray(bytes, 0, bytes.length);
            }
        return null;
    }

    /**
     * Gets the zoom ratio based on the resulting size
     *
     * @param filePath File path
     * @return Bitmap
     */
    private static Bitmap scalePhoto(String filePath) throws IOException {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            throw new IOException("File is not found");
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        //Only read the image bounds
        opts.inJustDecodeBounds = true;
        // This pass only fills outWidth and outHeight; no pixels are allocated and the return
        // value is not needed.
        NBSBitmapFactoryInstrumentation.decodeFile(filePath, opts);
        //The original width and height
        int srcWidth = opts.outWidth;
        int srcHeight = opts.outHeight;
        //Sample size that scales the shorter side towards 300 pixels
        int ratio = Math.min(srcWidth / 300, srcHeight / 300);
        // Must be reset, or the second decode would also return no pixels.
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = ratio;
        opts.inPurgeable = true;

        Bitmap bitmap = NBSBitmapFactoryInstrumentation.decodeFile(filePath, opts);
        if (bitmap == null) {
            throw new IOException("File is not an image");
        }
        LogUtil.e(TAG, "Bitmap: " + bitmap.getHeight() + "===" + bitmap.getWidth());

        return bitmap;
    }
}
