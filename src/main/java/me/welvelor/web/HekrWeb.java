/*
 * Builds the two JavaScript interfaces over one XWalkView and gives both the same handlers, so a
 * request reaches the same BridgeHandler whichever object the page calls. Calls into the page go
 * only through the HekrWebBridge object, and destroy acts only on HekrWebDirect.
 */
package me.welvelor.web;

import android.content.Context;

import org.xwalk.core.XWalkView;

/**
 * 在 XWalkView 上创建 HekrWebBridge 和 HekrWebDirect，并把它们作为 JavaScript 接口加入页面。
 */
public class HekrWeb {

    /**
     * addJavascriptInterface exposes the two objects to page scripts under these names.
     */
    public static final String BRIDGE_NAME = "HekrWebBridge";
    public static final String DIRECT_NAME = "HekrWebDirect";

    private final HekrWebBridge mBridge;
    private final HekrWebDirect mDirect;

    public HekrWeb(Context context, XWalkView xWalkView, BridgeHandler defaultHandler) {
        mBridge = new HekrWebBridge(context, xWalkView, defaultHandler);
        mDirect = new HekrWebDirect(context, xWalkView, defaultHandler);
        xWalkView.addJavascriptInterface(mBridge, BRIDGE_NAME);
        xWalkView.addJavascriptInterface(mDirect, DIRECT_NAME);
    }

    /**
     * 两个接口都把名为 handlerName 的请求交给 handler
     */
    public void registerHandler(String handlerName, BridgeHandler handler) {
        mBridge.registerHandler(handlerName, handler);
        mDirect.registerHandler(handlerName, handler);
    }

    /**
     * 通过 WebViewJavascriptBridge 调用 js，js 的应答交给 callback
     */
    public void callHandler(String handlerName, Object data, BridgeCallback callback) {
        mBridge.callHandler(handlerName, data, callback);
    }

    /**
     * 页面销毁时调用
     */
    public void destroy() {
        mDirect.destroy();
    }
}
