/*
 * Builds MainActivity under Robolectric, finds its XWalkView, and then acts as the page. call
 * looks up the object added under an interface name and invokes a matching @JavascriptInterface
 * method by reflection. It then drains the main looper, so posted work has run before the result
 * returns. event and bridgeMessage read results back by scanning the view's loaded URLs from
 * newest to oldest with a regex and unescaping the captured text. idle is static so tests can
 * drain the looper after broadcasts without a page.
 */
package me.welvelor.cos.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 * Plays the page: calls the JavaScript interfaces that MainActivity added, as the web runtime
 * would, and reads what reached the page through the javascript: URLs loaded.
 */
class Page {

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final XWalkView view;

    Page(Intent intent) {
        // setup() takes the activity through create, start and resume, so its layout exists before
        // findViewById looks up the view.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        view = activity.findViewById(me.welvelor.cos.R.id.xwalk_view);
    }

    Page() {
        this(null);
    }

    Object call(String interfaceName, String methodName, Object... args) throws Exception {
        // An unknown interface name gives a null target, so getClass throws NullPointerException
        // rather than NoSuchMethodException.
        Object target = view.getJavascriptInterfaces().get(interfaceName);
        for (Method method : target.getClass().getMethods()) {
            // Only the name and argument count are matched, not parameter types; arguments of the
            // wrong type fail inside invoke with IllegalArgumentException.
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets invoke reach a public method declared in a class that is not itself public.
                method.setAccessible(true);
                Object result = method.invoke(target, args);
                // Without this, URLs that the method loads through the main looper would not yet
                // appear when the caller reads them.
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    Object direct(String methodName, Object... args) throws Exception {
        return call("HekrWebDirect", methodName, args);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The detail of the last CustomEvent of that name dispatched to the page, or null.
     */
    String event(String name) {
        // The name goes into the regex unescaped. The greedy group, anchored on "');document",
        // takes the whole quoted detail of a URL such as "...initCustomEvent('getClientId', false,
        // false, '[...]');document...".
        return last("initCustomEvent\\('" + name + "', false, false, '(.*)'\\);document");
    }

    /**
     * The last message that HekrWebBridge handed to WebViewJavascriptBridge, or null.
     */
    JSONObject bridgeMessage() throws Exception {
        String message = last("_handleMessageFromJava\\('(.*)'\\);");
        return message == null ? null : new JSONObject(message);
    }

    private String last(String regex) {
        List<String> urls = view.getLoadedUrls();
        Pattern pattern = Pattern.compile(regex);
        // Walks from the newest URL back, so the latest match wins; with no URLs or no match the
        // result is null.
        for (int i = urls.size() - 1; i >= 0; i--) {
            Matcher matcher = pattern.matcher(urls.get(i));
            if (matcher.find()) {
                return unescape(matcher.group(1));
            }
        }
        return null;
    }

    private static String unescape(String escaped) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < escaped.length(); i++) {
            char c = escaped.charAt(i);
            // A backslash is dropped and the next character is kept, with n, r and f mapped to
            // control characters; the text a\'b\n becomes a'b followed by a newline. A trailing
            // lone backslash throws StringIndexOutOfBoundsException.
            if (c == '\\') {
                c = escaped.charAt(++i);
                c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 'f' ? '\f' : c;
            }
            text.append(c);
        }
        return text.toString();
    }
}
