/*
 * Looks up the app's own PackageInfo with no flags and returns its versionName, or an empty string
 * when the package lookup fails.
 */
package me.welvelor.web.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersionUtil {

    /**
     * @return 应用的 versionName，取不到时为空字符串
     */
    public static String getVerName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
