/*
 * A single method that hands a result object back across the bridge.
 */
package me.welvelor.web;

/**
 * 把结果交给另一端
 */
public interface BridgeCallback {

    void callback(Object data);
}
