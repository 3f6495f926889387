/*
 * Hosts the web page in an XWalkView and answers its requests. Each request name registered on
 * HekrWeb runs a handler here that acts on the device and replies through the BridgeCallback with
 * a JSON object. Photo and QR requests start another activity and keep the callback pending until
 * onActivityResult. Page upgrades download and unpack a zip on a background thread, then reload
 * the page from the unpacked copy. Cloud settings are stored through SpUtil and returned as one
 * combined state, and push messages from the launching intent are forwarded to the page.
 */
package me.welvelor.cos.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import me.welvelor.cos.R;
import me.welvelor.cos.utils.ImageUtil;
import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.BridgeCallback;
import me.welvelor.web.HekrWeb;
import me.welvelor.web.utils.SpUtil;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.XWalkView;

import signin.SignInService;

/**
 * 显示页面，并处理页面发来的请求。
 */
public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_QRCODE = 2;
    /**
     * 设备云的设置和会话，按请求名保存
     */
    private static final String[] CLOUD_KEYS = {"initSDK", "enableLAN", "setDomain", "setConnectHosts", "login"};

    private XWalkView mXWalkView;
    private HekrWeb mHekrWeb;
    private ProgressDialog mProgressDialog;
    /**
     * 等待拍照或扫码结果的请求
     */
    private BridgeCallback mPendingCallback;
    private String mPendingKey;
    /**
     * Target file of the current photo request, read back in onActivityResult.
     */
    private File mPhotoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LogUtil must be initialised before any handler logs; otherwise lines reach only Logcat
        // and createLogZip has no folder to archive.
        LogUtil.init(this);
        setContentView(R.layout.activity_main);
        mXWalkView = findViewById(R.id.xwalk_view);
        // The default handler receives requests with no registered name; it logs them and echoes
        // the data back unchanged.
        mHekrWeb = new HekrWeb(this, mXWalkView, (data, callback) -> {
            LogUtil.d(TAG, "Message without handler name: " + data);
            if (callback != null) {
                callback.callback(data);
            }
        });
        mHekrWeb.registerHandler("photo", this::takePhoto);
        mHekrWeb.registerHandler("qrcode", (data, callback) -> {
            waitForResult(data, callback);
            startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_QRCODE);
        });
        mHekrWeb.registerHandler("setStatusBarColor", (data, callback) -> {
            try {
                // json() turns non-object data into an empty object, so a missing color gives an
                // empty string; a color that parseColor rejects is logged instead of applied.
                getWindow().setStatusBarColor(Color.parseColor(json(data).optString("color")));
            } catch (IllegalArgumentException e) {
                LogUtil.e(TAG, "Unknown color: " + data);
            }
        });
        mHekrWeb.registerHandler("onAlert", (data, callback) -> ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300));
        mHekrWeb.registerHandler("upgradeH5", this::upgradeH5);
        mHekrWeb.registerHandler("jumpToControl", (data, callback) -> mXWalkView.loadUrl(json(data).optString("url")));
        // Each lambda captures its own key, so each handler stores the raw request text under its
        // own name and answers with the combined state. For example, after initSDK {"appKey":"k"}
        // and login {"token":"t1"}, the reply holds both as nested objects.
        for (String key : CLOUD_KEYS) {
            mHekrWeb.registerHandler(key, (data, callback) -> {
                SpUtil.putString(this, key, data.toString());
                reply(callback, cloudState());
            });
        }
        mHekrWeb.registerHandler("logout", (data, callback) -> {
            // Storing an empty string makes cloudState skip login while the other settings stay.
            SpUtil.putString(this, "login", "");
            reply(callback, cloudState());
        });
        mHekrWeb.registerHandler("oauthBind", (data, callback) -> {
            boolean bound = SignInService.bind(json(data));
            // The error entry is null when the bind succeeds, and putOpt drops null values, so a
            // successful reply holds only success.
            reply(callback, pairs("success", bound, "error", bound ? null : "Third-party sign-in refused"));
        });
        mHekrWeb.registerHandler("getLocation", (data, callback) -> {
            Location location = lastLocation();
            reply(callback, location == null ? pairs("error", "No location known")
                    : pairs("latitude", location.getLatitude(), "longitude", location.getLongitude()));
        });
        mHekrWeb.registerHandler("openURL", (data, callback) ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json(data).optString("url")))));
        mHekrWeb.registerHandler("log", (data, callback) -> LogUtil.d("H5", data.toString()));
        mHekrWeb.registerHandler("createLogZip", this::createLogZip);
        // startPage picks the unpacked upgrade when one exists, otherwise the bundled page.
        mXWalkView.loadUrl(startPage());
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this newest intent instead of the one that created the
        // activity.
        setIntent(intent);
        handlePush(intent);
    }

    @Override
    protected void onDestroy() {
        mHekrWeb.destroy();
        super.onDestroy();
    }

    /**
     * 点击推送通知打开时，把消息交给页面
     */
    private void handlePush(Intent intent) {
        // Only an intent carrying a Message extra is treated as a push; its Channel extra is
        // passed along with it.
        String message = intent.getStringExtra("Message");
        if (message != null) {
            mHekrWeb.callHandler("onPushMessage", pairs("message", message, "channel", intent.getStringExtra("Channel")),
                    data -> LogUtil.d(TAG, "Push message answered: " + data));
        }
    }

    /**
     * 升级后的页面存在时从它开始，否则从应用自带的页面开始
     */
    private String startPage() {
        // The file exists only after installH5 has unpacked a package into files/h5; otherwise the
        // page from the start_page string is used.
        File page = new File(getFilesDir(), "h5/index.html");
        return page.exists() ? Uri.fromFile(page).toString() : getString(R.string.start_page);
    }

    private void waitForResult(Object data, BridgeCallback callback) {
        // The key from the request is echoed in the reply so the page can match answers to
        // requests.
        mPendingKey = json(data).optString("key");
        mPendingCallback = callback;
    }

    private void takePhoto(Object data, BridgeCallback callback) {
        File dir = new File(getCacheDir(), "photos");
        dir.mkdirs();
        // Each photo gets a new file under cache/photos, named with the current time in
        // milliseconds.
        mPhotoFile = new File(dir, System.currentTimeMillis() + ".jpg");
        // The authority is the package name plus ".fileprovider", and the URI lets the camera app
        // write into the app's private cache.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", mPhotoFile);
        waitForResult(data, callback);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pending callback is taken and cleared first so a later result cannot answer the same
        // request twice.
        BridgeCallback callback = mPendingCallback;
        mPendingCallback = null;
        if (requestCode == REQUEST_PHOTO) {
            // Stays null when the camera app is cancelled or the file cannot be read as an image;
            // pairs then leaves the image entry out entirely.
            String image = null;
            if (resultCode == RESULT_OK) {
                try {
                    image = ImageUtil.getBitmapBase64(mPhotoFile.getPath());
                } catch (IOException e) {
                    LogUtil.e(TAG, "No photo: " + e.getMessage());
                }
            }
            reply(callback, pairs("key", mPendingKey, "image", image));
        } else if (requestCode == REQUEST_QRCODE) {
            // The result intent is read only on RESULT_OK, since a cancelled scan may return no
            // intent.
            String text = resultCode == RESULT_OK ? data.getStringExtra(CaptureActivity.RESULT_TEXT) : null;
            reply(callback, pairs("key", mPendingKey, "text", text));
        }
    }

    private void upgradeH5(Object data, BridgeCallback callback) {
        JSONObject request = json(data);
        String tag = request.optString("tag");
        // The dialog is created on the UI thread before the download thread starts; the
        // mProgressDialog field is shared with onFinish.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.upgrading));
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new MainActivityCancelListener(this));
        mProgressDialog.show();
        // Download and unpacking run off the UI thread; both replies are posted back with
        // runOnUiThread because they touch the dialog and the view.
        new Thread(() -> {
            try {
                installH5(request.optString("url"), request.optString("md5"), request.optLong("size"));
                // The tag is stored only after installH5 returned without throwing, that is, after
                // the size check, the MD5 check and extraction all passed.
                SpUtil.putString(this, "h5_tag", tag);
                runOnUiThread(() -> {
                    reply(callback, pairs("tag", tag, "success", true));
                    onFinish();
                });
            } catch (IOException e) {
                LogUtil.e(TAG, "Page package not used: " + e.getMessage());
                runOnUiThread(() -> {
                    // Null-checked because onFinish clears this field.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    reply(callback, pairs("tag", tag, "success", false, "error", e.getMessage()));
                });
            }
        }).start();
    }

    /**
     * 下载页面包，检查大小和 MD5，再解压到应用的 h5 目录
     */
    private void installH5(String url, String md5, long size) throws IOException {
        // Every download goes to the same cache file, overwriting any earlier one.
        File zip = new File(getCacheDir(), "h5.zip");
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so that every failure leaves this method as an IOException, which upgradeH5
            // turns into a failure reply.
            throw new IOException(e);
        }
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(zip)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream; each chunk is written and hashed together,
            // so the digest covers exactly the bytes in the file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                digest.update(buffer, 0, n);
            }
        }
        // Size is checked before the hash: a wrong size gives an error starting with "Size", and a
        // hash mismatch with the right size gives one starting with "MD5".
        if (zip.length() != size) {
            throw new IOException("Size " + zip.length() + " is not " + size);
        }
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads it with leading
        // zeros to 32 hex digits; the comparison ignores case, so an upper-case md5 still matches.
        String actual = String.format("%032x", new BigInteger(1, digest.digest()));
        if (!actual.equalsIgnoreCase(md5)) {
            throw new IOException("MD5 " + actual + " is not " + md5);
        }
        // Extraction happens only after both checks pass, so a rejected package never reaches
        // files/h5.
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.extractAll(new File(getFilesDir(), "h5").getPath());
        }
    }

    /**
     * 结束升级：关闭进度框并重新载入页面
     */
    void onFinish() {
        // Dismissing the dialog and clearing the field lets a second call skip it.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Reloads through startPage, so a freshly unpacked files/h5/index.html is shown; otherwise
        // the bundled page loads again.
        mXWalkView.loadUrl(startPage());
    }

    private JSONObject cloudState() {
        JSONObject state = new JSONObject();
        for (String key : CLOUD_KEYS) {
            // getString returns "" for a key that was never set, so unset keys and a logged-out
            // login are both skipped.
            String value = SpUtil.getString(this, key);
            if (!TextUtils.isEmpty(value)) {
                try {
                    // nextValue turns stored JSON back into nested objects, so {"token":"t1"}
                    // comes back as an object rather than text; text that does not parse is kept
                    // as a plain string.
                    state.put(key, new JSONTokener(value).nextValue());
                } catch (JSONException e) {
                    pairs(state, key, value);
                }
            }
        }
        return state;
    }

    private Location lastLocation() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location last = null;
        try {
            // getProviders(true) lists only enabled providers, and the location with the largest
            // getTime among them wins.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws, and the null result becomes an error
            // reply in getLocation.
            LogUtil.e(TAG, "No location permission");
        }
        return last;
    }

    private void createLogZip(Object data, BridgeCallback callback) {
        File zip = new File(getCacheDir(), "log.zip");
        // Deleting first makes every call build a new archive from the current contents of the log
        // folder.
        zip.delete();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        // The password comes from the page; the folder is added as a whole, so its entries are
        // stored under its own name.
        try (ZipFile zipFile = new ZipFile(zip, json(data).optString("password").toCharArray())) {
            zipFile.addFolder(LogUtil.getLogDir(), parameters);
            reply(callback, pairs("path", zip.getPath()));
        } catch (IOException e) {
            // Any IOException from zip4j becomes an error reply instead of a path.
            reply(callback, pairs("error", e.getMessage()));
        }
    }

    private static JSONObject json(Object data) {
        // Requests may carry a String, so anything that is not a JSONObject becomes an empty
        // object, and every optString on it yields "".
        return data instanceof JSONObject ? (JSONObject) data : new JSONObject();
    }

    private static JSONObject pairs(Object... keysAndValues) {
        return pairs(new JSONObject(), keysAndValues);
    }

    /**
     * The arguments alternate key and value, and putOpt skips null values, so pairs("key", "k2",
     * "image", null) gives {"key":"k2"}.
     */
    private static JSONObject pairs(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.putOpt((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void reply(BridgeCallback callback, JSONObject answer) {
        // The page may send no callback, and replies are then dropped.
        if (callback != null) {
            callback.callback(answer);
        }
    }
}
