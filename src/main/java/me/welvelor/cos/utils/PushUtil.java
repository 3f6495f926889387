/*
 * Flattens a JSON array of objects into one JSONObject holding every key of every element, each
 * value read back as a string.
 */
package me.welvelor.cos.utils;

import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.networkbench.agent.impl.instrumentation.NBSJSONArrayInstrumentation;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@NBSInstrumented
public class PushUtil {


    //华为透传消息处理
    public static JSONObject HuaWeiMsg(String str) {
        JSONObject pushMsg = new JSONObject();
        try {
            // The input must be a JSON array text; a bare object or malformed text throws
            // JSONException and leaves the result empty.
            JSONArray json = NBSJSONArrayInstrumentation.init(str);
            for (int i = 0; i < json.length(); i++) {
                JSONObject pushObj = (JSONObject) json.get(i);
                Iterator<String> iterator = pushObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = pushObj.getString(key);
                    // Later elements overwrite earlier ones on the same key, so
                    // [{"a":"1"},{"a":"2","b":"3"}] yields {"a":"2","b":"3"}.
                    pushMsg.put(key, value);
                }
            }
        } catch (JSONException e) {
            // After a failure the keys merged so far are returned, so the caller gets a partial or
            // empty object rather than null.
            e.printStackTrace();
        }
        return pushMsg;
    }
}
