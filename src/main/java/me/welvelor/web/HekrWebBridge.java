/*
 * Carries JSON messages in both directions between Java and the page in an XWalkView. Outgoing
 * calls and replies are built as maps, turned into a JSONObject and run on the main thread as a
 * call to WebViewJavascriptBridge._handleMessageFromJava. The page calls _handleMessageFromJs.
 * When that call has a callbackId, it answers an entry that _sendData stored in
 * mResponseCallbacks. Otherwise it is a request, routed to a handler registered by name or to the
 * default handler. Named handlers must be registered before the page calls them.
 */
package me.welvelor.web;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONObjectInstrumentation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.welvelor.web.utils.BridgeUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * 实现基本的交互功能，只支持返回 JSON 格式数据。没有通知回调。
 */
@NBSInstrumented
class HekrWebBridge implements Serializable {

    private static final String TAG = "HekrWebBridge";
    private static final long serialVersionUID = -6104743252737638559L;
    /**
     * 处理来自 js 的请求
     */
    private BridgeHandler mMessageHandler;
    /**
     * Filled by registerHandler and read by _handleMessageFromJs. A request naming a handler that
     * has no entry is dropped after a log line.
     */
    private Map<String, BridgeHandler> mMessageHandlers;
    /**
     * 待 js 回调的结果
     */
    private Map<String, BridgeCallback> mResponseCallbacks;
    private XWalkView mXWalkView;
    /**
     * Counter behind the java_cb_ ids. It starts at 0 and is incremented before use, so the first
     * id is java_cb_1.
     */
    private long mUniqueId;
    /**
     * Bound to the main looper of the given Context, so handler calls and loadUrl both run on the
     * UI thread.
     */
    private Handler mHandler;

    HekrWebBridge(Context context, XWalkView mXWalkView, BridgeHandler mMessageHandler) {
        mHandler = new Handler(context.getMainLooper());
        this.mXWalkView = mXWalkView;
        this.mMessageHandler = mMessageHandler;
        mMessageHandlers = new HashMap<>();
        mResponseCallbacks = new ConcurrentHashMap<>();
        mUniqueId = 0;
    }

    /**
     * 注册处理 js 发过来的请求
     *
     * @param handlerName h5 name
     * @param handler     callback
     */
    void registerHandler(String handlerName, BridgeHandler handler) {
        // A second registration under the same name replaces the first.
        mMessageHandlers.put(handlerName, handler);
    }

    /**
     * Reply object given to a Java handler when the page sent a responseCallbackId. Calling it
     * sends the data back tagged with that id.
     */
    private class CallbackJs implements BridgeCallback {

        private final String callbackIdJs;

        CallbackJs(String callbackIdJs) {
            this.callbackIdJs = callbackIdJs;
        }

        @Override
        public void callback(Object data) {
            _callbackJs(this.callbackIdJs, data);
        }
    }

    /**
     * java 执行结果返回给 js
     *
     * @param callbackId  callback唯一id
     * @param responseData 结果数据
     */
    private void _callbackJs(String callbackId, Object responseData) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("responseId", callbackId);
        // org.json drops a key whose value is null, so a null reply reaches the page with only
        // responseId.
        map.put("responseData", responseData);
        _dispatchMessage(map);
    }

    private void send(Object data) {
        send(data, null);
    }

    private void send(Object data, BridgeCallback callback) {
        _sendData(data, callback, null);
    }

    private void _sendData(Object data, BridgeCallback callback, String handlerName) {
        Log.i(TAG, "data:" + data);
        Map<String, Object> map = new HashMap<>(3);
        map.put("data", data);
        // Only a call with a callback gets an id. Without one, no callbackId is sent and no reply
        // is tracked.
        if (callback != null) {
            //callback唯一id
            String callbackId = "java_cb_" + (++mUniqueId);
            mResponseCallbacks.put(callbackId, callback);
            map.put("callbackId", callbackId);
        }
        if (handlerName != null) {
            map.put("handlerName", handlerName);
        }
        _dispatchMessage(map);
    }

    /**
     * 调用JS方法，需要JS中先添加对应方法
     *
     * @param handlerName h5 name
     * @param data        需要传递的数据
     * @param callback    回调类
     */
    void callHandler(String handlerName, Object data, BridgeCallback callback) {
        _sendData(data, callback, handlerName);
    }

    /**
     * 调用JS方法，无需回调
     *
     * @param handlerName h5 name
     */
    void callHandler(String handlerName) {
        callHandler(handlerName, null, null);
    }

    /**
     * 调用JS方法，无需回调
     *
     * @param handlerName h5 name
     * @param data        需要传递的数据
     */
    void callHandler(String handlerName, Object data) {
        callHandler(handlerName, data, null);
    }

    /**
     * 不能删除
     */
    @JavascriptInterface
    public void _handleMessageFromJs(String data, String callbackId, String responseData,
                                     String responseCallbackId, String handlerName) {
        // A callbackId means the page is answering an earlier _sendData call rather than making a
        // request.
        if (callbackId != null) {
            BridgeCallback responseCallback = mResponseCallbacks.get(callbackId);
            try {
                // The literal text undefined means the page sent no value. Anything else is first
                // parsed as a JSON object.
                if (responseCallback != null && !TextUtils.equals("undefined", responseData)) {
                    responseCallback.callback(NBSJSONObjectInstrumentation.init(responseData));
                }
            } catch (JSONException e) {
                // Text that is not a JSON object is passed to the callback as the raw string,
                // unless it is empty.
                if (responseCallback != null && !TextUtils.isEmpty(responseData)) {
                    responseCallback.callback(responseData);
                }
                e.printStackTrace();
            }

            // Removed whether or not a callback was found, so an id is answered at most once.
            mResponseCallbacks.remove(callbackId);
        } else {
            BridgeCallback responseCallback = null;
            // With a responseCallbackId, the handler gets a CallbackJs, so its reply reaches the
            // page under that id.
            if (responseCallbackId != null) {
                responseCallback = new CallbackJs(responseCallbackId);
            }

            BridgeHandler handler;
            if (handlerName != null) {
                handler = mMessageHandlers.get(handlerName);
                if (handler == null) {
                    Log.e(TAG, "WVJB Warning: No handler for " + handlerName);
                    return;
                }
            } else {
                // Requests without a name go to the default handler given to the constructor.
                handler = mMessageHandler;
            }
            try {
                Log.i(TAG, "data:" + data + "finalResponseCallback:" + responseCallback);
                final BridgeHandler finalHandler = handler;
                final BridgeCallback finalResponseCallback = responseCallback;
                // Parsing and handling run on the main thread. If data is not a JSON object,
                // parsing throws and the handler is never called; only a log entry is written.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = NBSJSONObjectInstrumentation.init(data);
                            finalHandler.handle(jsonObject, finalResponseCallback);
                        } catch (Exception e) {
                            Log.e(TAG, "WebViewJavascriptBridge: WARNING: java handler threw. " + e.getMessage());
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

    private void _dispatchMessage(Map<String, Object> map) {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The JSON text goes through BridgeUtil.doubleEscapeString before it is placed inside the
        // single-quoted argument of the javascript: URL.
        final String javascriptCommand =
                String
                        .format(
                                "javascript:WebViewJavascriptBridge._handleMessageFromJava('%s');",
                                BridgeUtil.doubleEscapeString(NBSJSONObjectInstrumentation.toString(jsonObject)));
        // All messages are posted to the same main-thread Handler, so they reach the page in the
        // order they were dispatched.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mXWalkView != null && !TextUtils.isEmpty(javascriptCommand)) {
                        mXWalkView.loadUrl(javascriptCommand);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
