/*
 * Escapes text so it can be placed inside a JavaScript string literal.
 */
package me.welvelor.web.utils;

public class BridgeUtil {

    /**
     * 转义文本，使其能放进 js 的单引号或双引号字符串里
     */
    public static String doubleEscapeString(String javascriptString) {
        // Backslashes are doubled first so the backslashes added by later steps are not doubled
        // again; for example, a"b becomes a\"b.
        return javascriptString
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\f", "\\f")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }
}
