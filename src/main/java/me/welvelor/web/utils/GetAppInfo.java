/*
 * Collects the app's label, package name, versionName and versionCode into one JSON object and
 * returns it as text.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAppInfo {

    /**
     * @return 应用名称、包名和版本的 JSON 文本
     */
    public String getInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            jsonObject.put("appName", context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
            jsonObject.put("packageName", info.packageName);
            jsonObject.put("versionName", info.versionName);
            jsonObject.put("versionCode", info.versionCode);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }
}
