/*
 * Gives the page inside an XWalkView a set of methods it can call directly, and sends results back
 * by firing DOM CustomEvents named after a handler. Most of these methods pack their arguments
 * into a JSON string and pass it through _handleMessageFromJs to the BridgeHandler registered
 * under a fixed name. That handler gets a CallbackJs which replies with an event of the same name.
 * A few methods instead return a JSON string synchronously. Push client ids arrive as sticky
 * EventBus events; each is sent to the page and kept in mPushMap so getClientId can resend it. The
 * constructor registers with EventBus, and destroy must be called to unregister.
 */
package me.welvelor.web;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.sdk.utils.AppIdUtil;
import me.welvelor.support.event.ClientIdEvent;
import me.welvelor.support.utils.LogUtil;
import me.welvelor.web.utils.AppVersionUtil;
import me.welvelor.web.utils.BridgeUtil;
import me.welvelor.web.utils.GetAppInfo;
import me.welvelor.web.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * 实现交互功能，供 js 直接调用。
 */
@NBSInstrumented
public class HekrWebDirect implements Serializable {

    private static final String TAG = "HekrWebDirect";
    private static final long serialVersionUID = -6104743252737638559L;
    /**
     * 处理来自 js 的请求
     */
    private BridgeHandler mMessageHandler;
    /**
     * Looked up by the fixed names the JS-facing methods pass, such as photo, login or upgradeH5.
     * A name with no registered handler makes that call end after a log line.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * 待 js 回调的结果
     */
    private Map<String, BridgeCallback> mResponseCallbacks;
    private XWalkView mXWalkView;
    private Handler mHandler;
    /**
     * 保存推送渠道和 Client ID
     */
    private Map<String, String> mPushMap;

    HekrWebDirect(Context context, XWalkView mXWalkView, BridgeHandler mMessageHandler) {
        // Tied to the main looper, so handler work and loadUrl always run on the UI thread,
        // whichever thread the page calls in on.
        mHandler = new Handler(context.getMainLooper());
        this.mXWalkView = mXWalkView;
        this.mMessageHandler = mMessageHandler;
        mMessageHandlers = new HashMap<>();
        mResponseCallbacks = new HashMap<>();
        // Keyed by channel, so a later id for the same channel replaces the earlier one.
        mPushMap = new ConcurrentHashMap<>();
        // Registering delivers any ClientIdEvent already posted as sticky, so an id published
        // before this page opened still reaches onMessageEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * 页面销毁时调用，不再接收 Client ID 事件
     */
    void destroy() {
        // Until this runs, EventBus keeps holding this object and keeps calling onMessageEvent.
        EventBus.getDefault().unregister(this);
    }

    /**
     * 注册处理 js 发过来的请求
     *
     * @param handlerName h5 name
     * @param handler     callback
     */
    void registerHandler(String handlerName, BridgeHandler handler) {
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * Replies by firing a CustomEvent with the handler's own name, so the page listens for the
     * name it called. For example, a photo handler's result arrives as a photo event.
     */
    private class CallbackJs implements BridgeCallback {

        private final String handlerName;

        CallbackJs(String handlerName) {
            this.handlerName = handlerName;
        }

        @Override
        public void callback(Object data) {
            _callbackJs(this.handlerName, data);
        }
    }

    /**
     * java 执行结果返回给 js
     *
     * @param handlerName h5 name
     * @param data        返回结果数据
     */
    private void _callbackJs(String handlerName, Object data) {
        // A JSONObject becomes its JSON text, and a String is sent as it is.
        String s = data.toString();
        Log.i(TAG, "data:" + s);
        _dispatchMessage(handlerName, s);
    }

    /**
     * Same path as _callbackJs, used for calls that Java starts rather than for replies.
     */
    private void _sendData(String handlerName, Object data) {
        String s = data.toString();
        Log.i(TAG, "data:" + s);
        _dispatchMessage(handlerName, s);
    }

    /**
     * 调用 JS 方法
     *
     * @param handlerName h5 name
     * @param data        传递的数据
     */
    void callHandler(String handlerName, Object data) {
        _sendData(handlerName, data);
    }

    /**
     * 接收来自 js 的调用
     */
    private void _handleMessageFromJs(String data, String callbackId, String responseData, String handlerName) {
        // Every JS-facing method in this class passes a null callbackId, so their requests take
        // the else branch.
        if (callbackId != null) {
            BridgeCallback responseCallback = mResponseCallbacks.get(callbackId);
            try {
                if (!TextUtils.equals("undefined", responseData)) {
                    responseCallback.callback(NBSJSONObjectInstrumentation.init(responseData));
                }
            } catch (JSONException e) {
                if (responseCallback != null && !TextUtils.isEmpty(responseData)) {
                    responseCallback.callback(responseData);
                }
                e.printStackTrace();
            }

            mResponseCallbacks.remove(callbackId);
        } else {
            BridgeCallback responseCallback = null;
            // Any named request gets a reply object bound to that same name.
            if (handlerName != null) {
                responseCallback = new CallbackJs(handlerName);
            }

            BridgeHandler handler;
            if (handlerName != null) {
                handler = mMessageHandlers.get(handlerName);
                if (handler == null) {
                    Log.e(TAG, "WVJB Warning: No handler for " + handlerName);
                    return;
                }
            } else {
                handler = mMessageHandler;
            }
            try {
                Log.i(TAG, "handlerName:" + handlerName + "finalResponseCallback:" + responseCallback);
                final BridgeHandler finalHandler = handler;
                final BridgeCallback finalResponseCallback = responseCallback;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The text is inspected before handing it over. An object is passed as
                            // a JSONObject, and an array is logged and reaches no handler. Any
                            // other value, such as a bare string or number, is passed as the
                            // original text. Example: "{}" gives an empty JSONObject, while "[1]"
                            // is dropped.
                            Object json = new JSONTokener(data).nextValue();
                            if (json instanceof JSONObject) {
                                JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);
                                finalHandler.handle(jsonObject, finalResponseCallback);
                            } else if (json instanceof JSONArray) {
                                Log.d(TAG, json.toString());
                                Log.d(TAG, "JsonArray, no callback");
                            } else {
                                finalHandler.handle(data, finalResponseCallback);
                            }
                        } catch (JSONException e) {
                            // Text that is not valid JSON lands here and reaches the handler as
                            // the raw string. This includes the empty string sent by alert, logout
                            // and getLocation.
                            finalHandler.handle(data, finalResponseCallback);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception exception) {
                Log.e(TAG, "WebViewJavascriptBridge: WARNING: java handler threw. " + exception.getMessage());
                exception.printStackTrace();
            }
        }
    }

    private void _dispatchMessage(String handlerName, String data) {
        // The escaped name is used both as the event type and in initCustomEvent, without bubbling
        // or cancelling. The data string becomes the event's detail, so page code reads it from
        // event.detail.
        final String javascriptCommand =
                String
                        .format(
                                "javascript:var event = new CustomEvent('%s');event.initCustomEvent('%s', false, false, '%s');document.dispatchEvent(event);"
                                , BridgeUtil.doubleEscapeString(handlerName), BridgeUtil.doubleEscapeString(handlerName), BridgeUtil.doubleEscapeString(data));
        // Posted to the main looper, so each event fires after any dispatched earlier.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        LogUtil.d(TAG, javascriptCommand);
                        mXWalkView.loadUrl(javascriptCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * js 调用
     */
    @JavascriptInterface
    public void takePhoto(String key, String count) {
        JSONObject json = new JSONObject();
        try {
            // putOpt skips null values, so a missing key or count leaves that field out of the
            // JSON.
            json.putOpt("key", key);
            json.putOpt("count", count);
            _handleMessageFromJs(NBSJSONObjectInstrumentation.toString(json), null, null, "photo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * js 调用
     */
    @JavascriptInterface
    public void scanQRCode(String callback) {
        JSONObject json = new JSONObject();
        try {
            // The callback argument is sent to the qrcode handler under the field key, not
            // callback.
            json.putOpt("key", callback);
            _handleMessageFromJs(NBSJSONObjectInstrumentation.toString(json), null, null, "qrcode");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void video(String param) {

    }

    @JavascriptInterface
    public void putData(String param) {
        LogUtil.d(TAG, "PutData: " + param);
        // Stored under the single web_data key, so each call overwrites the previous value, which
        // getData reads back.
        SpUtil.putString(mXWalkView.getContext(), "web_data", param);
    }

    @JavascriptInterface
    public String getData() {
        String data = SpUtil.getString(mXWalkView.getContext(), "web_data");
        LogUtil.d(TAG, "GetData: " + data);
        // An empty or missing value is returned as {} instead of an empty string.
        if (!TextUtils.isEmpty(data)) {
            return data;
        }
        return "{}";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String callFromJs() {
        return "Java return result";
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public String platform() {
        return "Android";
    }

    /**
     * 获取客户端 ID
     */
    @JavascriptInterface
    public void getClientId() {
        // Answers through an event rather than a return value. Every stored channel and id is sent
        // as a getClientId event. Example: channel a with id 1 gives
        // [{"clientId":"1","channel":"a"}], and with nothing stored the event carries [].
        try {
            JSONArray jsonArray = new JSONArray();
            for (Map.Entry<String, String> entry : mPushMap.entrySet()) {
                System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());

                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("clientId", entry.getValue());
                jsonObject.putOpt("channel", entry.getKey());
                jsonArray.put(jsonObject);
            }

            String s = NBSJSONArrayInstrumentation.toString(jsonArray);
            LogUtil.d(TAG, s);
            _dispatchMessage("getClientId", s);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void setStatusBarColor(String json) {
        _handleMessageFromJs(json, null, null, "setStatusBarColor");
    }

    @JavascriptInterface
    public void alert() {
        // Sends empty data, which is not valid JSON, so the onAlert handler receives an empty
        // string.
        _handleMessageFromJs("", null, null, "onAlert");
    }

    @JavascriptInterface
    public void upgradeH5(String tag, String url, String md5, long size) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("tag", tag);
            json.putOpt("url", url);
            json.putOpt("md5", md5);
            // size goes into the JSON as a number, not a string.
            json.putOpt("size", size);
            _handleMessageFromJs(NBSJSONObjectInstrumentation.toString(json), null, null, "upgradeH5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void jumpToControl(String json) {
        _handleMessageFromJs(json, null, null, "jumpToControl");
    }

    @JavascriptInterface
    public void initSDK(String json) {
        _handleMessageFromJs(json, null, null, "initSDK");
    }

    @JavascriptInterface
    public void enableLAN(String json) {
        _handleMessageFromJs(json, null, null, "enableLAN");
    }

    @JavascriptInterface
    public void login(String json) {
        _handleMessageFromJs(json, null, null, "login");
    }

    @JavascriptInterface
    public void logout() {
        _handleMessageFromJs("", null, null, "logout");
    }

    @JavascriptInterface
    public void getLocation() {
        _handleMessageFromJs("", null, null, "getLocation");
    }

    @JavascriptInterface
    public void oauthBind(String json) {
        _handleMessageFromJs(json, null, null, "oauthBind");
    }

    @JavascriptInterface
    public void setDomain(String json) {
        _handleMessageFromJs(json, null, null, "setDomain");
    }

    @JavascriptInterface
    public void setConnectHosts(String json) {
        _handleMessageFromJs(json, null, null, "setConnectHosts");
    }

    @JavascriptInterface
    public String getVersion() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Returned synchronously. If the put fails, the page still gets a JSON object,
            // possibly {}.
            jsonObject.put("version", AppVersionUtil.getVerName(mXWalkView.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return NBSJSONObjectInstrumentation.toString(jsonObject);
    }

    @JavascriptInterface
    public String getOS() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "Android");
            jsonObject.put("version", Build.VERSION.RELEASE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return NBSJSONObjectInstrumentation.toString(jsonObject);
    }

    @JavascriptInterface
    public String getAppId() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("appId", AppIdUtil.getAppId(mXWalkView.getContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return NBSJSONObjectInstrumentation.toString(jsonObject);
    }

    @JavascriptInterface
    public void openURL(String json) {
        _handleMessageFromJs(json, null, null, "openURL");
    }

    @JavascriptInterface
    public void log(String json) {
        _handleMessageFromJs(json, null, null, "log");
    }

    @JavascriptInterface
    public String appInfo() {
        return new GetAppInfo().getInfo(mXWalkView.getContext());
    }

    @JavascriptInterface
    public void createLogZip(String password) {
        JSONObject json = new JSONObject();
        try {
            // A null password leaves the field out of the JSON sent to the createLogZip handler.
            json.putOpt("password", password);
            _handleMessageFromJs(NBSJSONObjectInstrumentation.toString(json), null, null, "createLogZip");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sticky subscription on the main thread. It also runs once at registration for an event that
     * was posted earlier.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(ClientIdEvent event) {
        String clientId = event.getClientId();
        String channel = event.getChannel();
        // Both values must be non-empty; otherwise nothing is sent or stored. The sticky event is
        // still removed below either way.
        if (!(TextUtils.isEmpty(clientId) || TextUtils.isEmpty(channel))) {
            try {
                LogUtil.d(TAG, "Send client id: " + clientId);
                LogUtil.d(TAG, "Channel: " + channel);

                JSONArray jsonArray = new JSONArray();

                JSONObject jsonObject = new JSONObject();
                jsonObject.putOpt("clientId", clientId);
                jsonObject.putOpt("channel", channel);
                jsonArray.put(jsonObject);

                String s = NBSJSONArrayInstrumentation.toString(jsonArray);
                LogUtil.d(TAG, s);
                // Sent at once as a one-element array in the same shape getClientId uses, then
                // stored so later getClientId calls include it.
                _dispatchMessage("getClientId", s);
                mPushMap.put(channel, clientId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Removing the sticky event stops it from being delivered again to instances that register
        // later.
        EventBus.getDefault().removeStickyEvent(event);
    }

}
