/*
 * Stand-in for the Crosswalk web view (a renderer that no registry serves): a plain view that keeps
 * the JavaScript interfaces added and the URLs loaded, in order, and renders nothing.
 */
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {

    private final Map<String, Object> javascriptInterfaces = new LinkedHashMap<>();
    private final List<String> loadedUrls = new ArrayList<>();

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addJavascriptInterface(Object object, String name) {
        javascriptInterfaces.put(name, object);
    }

    /**
     * Only appends the URL to the list; nothing is fetched or run, unlike Crosswalk, which loads
     * the page or runs the javascript: URL.
     */
    public void loadUrl(String url) {
        loadedUrls.add(url);
    }

    public Map<String, Object> getJavascriptInterfaces() {
        return javascriptInterfaces;
    }

    public List<String> getLoadedUrls() {
        return loadedUrls;
    }
}
