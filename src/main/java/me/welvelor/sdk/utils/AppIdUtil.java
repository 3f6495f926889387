/*
 * Returns the application ID as the context's package name, with no lookup.
 */
package me.welvelor.sdk.utils;

import android.content.Context;

public class AppIdUtil {

    /**
     * @return 应用 ID，即应用的包名
     */
    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
