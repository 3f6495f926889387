package me.welvelor.web;

/**
 * 处理来自 js 的请求
 */
public interface BridgeHandler {

    /**
     * @param data     js 传来的数据，JSONObject 或 String
     * @param function 把结果返回给 js，可能为 null
     */
    void handle(Object data, BridgeCallback function);
}
