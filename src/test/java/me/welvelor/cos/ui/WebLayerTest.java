/*
 * Each test builds a fresh Page and checks the web layer through it. It covers the interfaces and
 * first URL at start, replies from the HekrWebBridge message dispatcher, and data kept by
 * HekrWebDirect. It also covers HekrWebDirect's fixed answers and ImageUtil's base64 round trip.
 * NATIVE graphics mode makes Bitmap compression and decoding real, so pixel sizes can be asserted.
 */
package me.welvelor.cos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import me.welvelor.cos.utils.ImageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, the bridge's messaging, page data and page questions, and ImageUtil.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebLayerTest {

    /**
     * Also the README's start command: prints what the screen holds.
     */
    @Test
    public void startShowsThePageWithBothInterfaces() {
        Page page = new Page();
        System.out.println("Screen: " + page.view.getClass().getName()
                + ", interfaces " + page.view.getJavascriptInterfaces().keySet()
                + ", pages loaded " + page.view.getLoadedUrls());
        // The view keeps interfaces in the order they were added, so this also fixes HekrWebBridge
        // ahead of HekrWebDirect.
        assertEquals("[HekrWebBridge, HekrWebDirect]", page.view.getJavascriptInterfaces().keySet().toString());
        assertEquals("file:///android_asset/index.html", page.view.getLoadedUrls().get(0));
    }

    @Test
    public void bridgeMessageReachesItsHandlerAndAnswersUnderTheCallbackId() throws Exception {
        Page page = new Page();
        // Argument order is data, two nulls, callbackId and handlerName. The setDomain handler's
        // reply comes back under a "setDomain" key inside responseData, tagged with the same
        // callbackId.
        page.call("HekrWebBridge", "_handleMessageFromJs", "{\"domain\":\"example.test\"}", null, null, "cb_1", "setDomain");
        JSONObject answer = page.bridgeMessage();
        assertEquals("cb_1", answer.getString("responseId"));
        assertEquals("example.test", answer.getJSONObject("responseData").getJSONObject("setDomain").getString("domain"));

        // With no handler name, the data itself returns as responseData.
        page.call("HekrWebBridge", "_handleMessageFromJs", "{\"a\":1}", null, null, "cb_2", null);
        answer = page.bridgeMessage();
        assertEquals("cb_2", answer.getString("responseId"));
        assertEquals(1, answer.getJSONObject("responseData").getInt("a"));

        int loaded = page.view.getLoadedUrls().size();
        // An unknown handler loads no URL, so no reply at all is sent for cb_3.
        page.call("HekrWebBridge", "_handleMessageFromJs", "{}", null, null, "cb_3", "noSuchHandler");
        assertEquals(loaded, page.view.getLoadedUrls().size());
    }

    @Test
    public void pageDataIsKept() throws Exception {
        Page page = new Page();
        // Before any putData the answer is "{}"; string equality shows the stored text is returned
        // exactly as put.
        assertEquals("{}", page.direct("getData"));
        page.direct("putData", "{\"room\":\"kitchen\"}");
        assertEquals("{\"room\":\"kitchen\"}", page.direct("getData"));
    }

    @Test
    public void pageQuestionsAreAnswered() throws Exception {
        Page page = new Page();
        assertEquals("Android", page.direct("platform"));
        assertEquals("Java return result", page.direct("callFromJs"));
        // These answers are JSON strings, so each is parsed before a field is checked.
        assertEquals("1.0", new JSONObject((String) page.direct("getVersion")).getString("version"));
        assertEquals("Android", new JSONObject((String) page.direct("getOS")).getString("type"));
        assertEquals("me.welvelor.cos", new JSONObject((String) page.direct("getAppId")).getString("appId"));
        JSONObject info = new JSONObject((String) page.direct("appInfo"));
        assertEquals("COS", info.getString("appName"));
        assertEquals("1.0", info.getString("versionName"));
    }

    @Test
    public void imageTurnsIntoReducedBase64AndBack() throws Exception {
        File file = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 900 by 600 PNG at full quality.
            Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String base64 = ImageUtil.getBitmapBase64(file.getPath());
        // The base64 must be a single unwrapped line.
        assertFalse(base64.contains("\n"));
        Bitmap bitmap = ImageUtil.getBitmapFromBase64(base64);
        // Dimensions are halved: 900 by 600 comes back as 450 by 300.
        assertEquals(450, bitmap.getWidth());
        assertEquals(300, bitmap.getHeight());
        // Valid base64 whose bytes are not an image decodes to null rather than throwing.
        assertNull(ImageUtil.getBitmapFromBase64("bm90IGFuIGltYWdl"));
        // Both an empty path and a missing file must throw IOException with "not found" in its
        // message; any return instead fails the test.
        for (String path : new String[]{"", file.getPath() + ".missing"}) {
            try {
                ImageUtil.getBitmapBase64(path);
                fail(path);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("not found"));
            }
        }
    }
}
